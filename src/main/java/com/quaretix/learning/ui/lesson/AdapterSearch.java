/*
 * Feeds either search-result rows or history rows from one shared Lesson list, picking the layout
 * and binding by the type fixed at construction. getView inflates a row once, keeps its views in a
 * Holder stored as the row's tag, and rebinds that Holder on reuse. Result rows show text, a
 * rating, a selection label and an image loaded through ImageLoader. History rows show the title,
 * run through getMatchText and rendered as HTML.
 */
package com.quaretix.learning.ui.lesson;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.control.RatingBarNoTouch;
import com.quaretix.learning.utils.image.ImageCallback;
import com.quaretix.learning.utils.image.ImageLoader;

import java.util.List;

public class AdapterSearch extends BaseAdapter {
	private List<Lesson> mList;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mType = 0;
	public AdapterSearch(Context context, List<Lesson> list,int type) {
		this.mList = list;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mType = type;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Lesson getItem(int position) {
		// Out-of-range positions, such as the history list's footer, return null instead of
		// throwing.
		return position>=0&&position<mList.size()?mList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id; rows have no other stable key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		Lesson lesson = getItem(position);
		// A given adapter always has the same type, so a recycled convertView always carries the
		// matching layout and Holder.
		if(mType==ACSearch.TYPE_RESULT){
			 if(convertView==null){
				 convertView = mInflater.inflate(R.layout.ac_search_result_item, null);
				 holder = new Holder();
				 holder.icon = (ImageView)convertView.findViewById(R.id.ac_search_result_icon);
				 holder.name = (TextView)convertView.findViewById(R.id.ac_search_result_name);
				 holder.desc = (TextView)convertView.findViewById(R.id.ac_search_result_desc);
				 holder.time = (TextView)convertView.findViewById(R.id.ac_search_result_time);
				 holder.selected = (TextView)convertView.findViewById(R.id.ac_search_result_name_select);
				 holder.ratingBar = (RatingBarNoTouch) convertView.findViewById(R.id.ac_search_result_rate);
				 convertView.setTag(holder);
			 }else{
				 holder = (Holder)convertView.getTag();
			 }
			 getViewForResult(holder, position, lesson);
		}else if(mType == ACSearch.TYPE_HISTORY){
			//history
			 if(convertView==null){
				 convertView = mInflater.inflate(R.layout.ac_search_history_item, null);
				 holder =  new Holder();
				holder.name = (TextView)convertView.findViewById(R.id.ac_search_history_item_title);
				convertView.setTag(holder);
			 }else{
				 holder = (Holder)convertView.getTag();
			 }
			getViewForHistory(holder, position, lesson);
		}
		
		return convertView;
	}
	
	private void getViewForHistory(Holder holder,int position,Lesson history){
		// The title is parsed as HTML, so markup in a stored title, or the font tag added by
		// getMatchText, affects how it shows.
		holder.name.setText(Html.fromHtml(getMatchText(history.title)));
	}
	private void getViewForResult(final Holder holder,int position,Lesson lesson){
		holder.name.setText(lesson.title);
		holder.desc.setText(lesson.desc);
		holder.time.setText(lesson.time_answer);
		// An empty mark gives zero stars; otherwise the text is parsed as a float, so "4.5" gives
		// 4.5.
		holder.ratingBar.setRating(TextUtils.isEmpty(lesson.mark) ? 0 : Float.parseFloat(lesson.mark));
		// A new loader is made on each bind, and the callback writes into this Holder's icon; a
		// null drawable falls back to the launcher icon.
		ImageLoader imageLoader = new ImageLoader(mContext);
		imageLoader.loadDrawable(lesson.img_url, new ImageCallback() {
			@Override
			public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
				if(imageDrawable!=null){
					holder.icon.setImageDrawable(imageDrawable);
				}else{
					holder.icon.setImageResource(R.drawable.ic_launcher);
				}
			}
		});
		
		// Visibility is reset first because a recycled row may still be GONE from an earlier
		// lesson. Only select values "1", "2" and "3" show a label; anything else hides it.
		holder.selected.setVisibility(View.VISIBLE);
		if ("1".equals(lesson.select)) {
			holder.selected.setText("已选");
		} else if ("2".equals(lesson.select)){
			holder.selected.setText("处理中");
		} else if ("3".equals(lesson.select)){
			holder.selected.setText("不出售");
		} else {
			holder.selected.setVisibility(View.GONE);
		}
	}
	private String mTextInput;
	/**
	 * When both strings are non-empty, the first match of mTextInput is wrapped in a colored font
	 * tag; replaceFirst treats mTextInput as a regular expression. Otherwise the text is returned
	 * unchanged.
	 */
	public String getMatchText(String text){
		if(!TextUtils.isEmpty(mTextInput)&&!TextUtils.isEmpty(text)){
			String content = mTextInput;
			try{
				content = text.replaceFirst(mTextInput, "<font color = '#40ae00'>"+mTextInput+"</font>");
			}catch (Exception e) {
				e.printStackTrace();
			}
			return content;
		}
		return text;
	}
	/**
	 * History rows fill only name; the other fields are used by result rows alone.
	 */
	class Holder{
		public ImageView icon;
		public TextView selected;
		public TextView name;
		public TextView time;
		public TextView desc;
		public RatingBarNoTouch ratingBar;
	}
}
