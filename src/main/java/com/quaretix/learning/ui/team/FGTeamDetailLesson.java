/*
 * Lists the lessons of the host ACTeamDetail activity's training class, marks each as online or
 * in-person, and opens the lesson detail when an online lesson is tapped. onCreateView sets up the
 * list and adapter, then render calls initData. initData sends one GET request, and its callback
 * refills the shared mData list and calls notifyDataSetChanged. The adapter and the click listener
 * both read rows from mData by position. mIsRenderred limits loading to once per fragment unless
 * the load is forced, and onDestroy clears that flag.
 */
package com.quaretix.learning.ui.team;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Training;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.ui.lesson.LessonUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FGTeamDetailLesson extends BaseFragment{
	private static final String TAG = "FGTeamDetailLesson";
	private View mRootView;
	private ListView mListView;
	private Adapter mAdapter;
	private List<Training> mData = new ArrayList<Training>();
	private CustomProgressDialog mCustomProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "===onCreate===");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fg_team_detail_lesson, null);
		mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
		
		initViews();
		
		if(mIsFirstShowPage){
			render(false);
		}
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.d(TAG, "===onResume===");
	}
	
	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "===onDestroy===");
		// Clearing the flag means the next render(false) on this instance loads again instead of
		// being skipped.
		mIsRenderred = false;
		
		super.onDestroy();
	}
	
	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");
		if(!mIsRenderred || isForce){
			// The flag is set before the request is sent, so repeated render(false) calls during a
			// pending request send nothing more.
			mIsRenderred = true;
			initData();
			LogUtil.d(TAG, "initData");
		}
	}
	
	private void initViews() {
		mListView = (ListView) mRootView.findViewById(R.id.fg_team_listview);
		mListView.setOnItemClickListener(onItemClickListener);
		mAdapter = new Adapter(mContext);
		mListView.setAdapter(mAdapter);
	}

	private void initData() {
		// The fragment must be attached to ACTeamDetail; any other host makes this cast throw
		// ClassCastException.
		String trainclassId = ((ACTeamDetail)mContext).mTraining.trainclassId;
		String url = "https://learning.example/mobileapp/tms/trainclass/Trainclassmobile/entertrainclass.do?trainclassId="
				+ trainclassId + "&m0biletoken="+ mUser.m0biletoken + "&m0bile=Android4.1";
		
		mCustomProgressDialog.show();
		
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {			
			@Override
			public void onload(JSONObject data) {
				// The dialog is dismissed before the null check, so it closes even when the reply
				// is null.
				mCustomProgressDialog.dismiss();
				if(data!=null){
					Utils.showSessionTimeout(mContext, data);
					if(data.has("error")){
						LogUtil.showToast(mContext, data.optString("error"));
					}else{
						JSONArray array = data.optJSONArray("data");
						// Old rows are cleared only when the new array has items. An empty or
						// missing array keeps the previous list and shows a toast.
						if(array!=null && array.length()>0){
							mData.clear();
							for (int i = 0; i < array.length(); i++) {
								Training training = new Training();
								JSONObject obj = array.optJSONObject(i);
								
								// isOnline stays a string and is compared only with the literal
								// "true". Any other value, including the empty string that
								// optString returns for a missing key, is treated as in-person.
								training.isOnline = obj.optString("isOnline");
								
								training.sign = obj.optString("sign");
								training.lessonName = obj.optString("lessonName");
								training.lessonId = obj.optString("lessonId");
								training.domainId = obj.optString("domainId");
								training.passedstatus = obj.optString("passedstatus");								
								
								training.beginTime = obj.optString("beginTime");
								training.endTime = obj.optString("endTime");
								
								training.teacherName = obj.optString("teacherName");
								training.teacherId = obj.optString("teacherId");
								
								training.totalTime = obj.optString("totalTime");
								// tclessonId and trainclassId are stored per row because the click
								// listener passes them on, together with lessonId and domainId.
								training.tclessonId = obj.optString("tclessonId");
								training.trainclassId = obj.optString("trainclassId");
								
								mData.add(training);
							}
							mAdapter.notifyDataSetChanged();
						}else{
							LogUtil.showToast(mContext, "暂无数据");
						}
					}
				}
			}
			@Override
			public void onFailed(String error) {
				mCustomProgressDialog.dismiss();
				LogUtil.showToast(mContext, error);
			}
		});
	}

	class Adapter extends BaseAdapter{

		private LayoutInflater mInflater;

		public Adapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;
			if(convertView==null){
				vHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fg_team_detail_lesson_item, null);
				
				vHolder.title = (TextView) convertView.findViewById(R.id.fg_team_detail_item_title);
				vHolder.summary = (TextView) convertView.findViewById(R.id.fg_team_detail_item_desc);
				vHolder.icon = (ImageView) convertView.findViewById(R.id.fg_team_detail_item_icon);
				vHolder.info = (TextView) convertView.findViewById(R.id.fg_team_detail_item_info);//课程日期信息
				// The info line is made visible once, at inflation, and no row ever hides it.
				vHolder.info.setVisibility(View.VISIBLE);
				convertView.setTag(vHolder);
			}else{
				vHolder = (ViewHolder) convertView.getTag();
			}
			Training lesson = (Training) getItem(position);
			// For an online row, the info line prefers endTime as a completion date, then falls
			// back to beginTime as a last-study date. If both are empty it shows the label alone.
			// For example, an empty endTime with a non-empty beginTime gives the last-study label
			// followed by beginTime.
			if("true".equals(lesson.isOnline)){
				vHolder.title.setText("[在线] " + lesson.lessonName);
				
				if(!TextUtils.isEmpty(lesson.endTime)){
					vHolder.info.setText("完成日期：" + lesson.endTime);
				}else if (!TextUtils.isEmpty(lesson.beginTime)) {					
					vHolder.info.setText("最近一次学习日期：" + lesson.beginTime);
				}else{				
					vHolder.info.setText("最近一次学习日期：");
				}
				// The arrow image is set only in the online branch.
				vHolder.icon.setImageResource(R.drawable.item_arrow_right);
			}else{
				
				vHolder.title.setText("[面授] " + lesson.lessonName);
				
				// In-person rows always print "beginTime ~ endTime", even when one side is empty.
				vHolder.info.setText("开课日期：" + lesson.beginTime + " ~ " + lesson.endTime);
				
			}
			// The teacher line is set for both kinds of row.
			vHolder.summary.setText("讲师：" + lesson.teacherName);
			
			return convertView;
		}

		private class ViewHolder{
			TextView title;
			TextView summary;
			ImageView icon;
			TextView info;
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Training lesson = (Training) mAdapter.getItem(position);
			// Only online lessons navigate; tapping an in-person row does nothing.
			if( "true".equals(lesson.isOnline)){
				// The trainclassId passed here is the one read from this row's JSON, not the one
				// held by the host activity.
				LessonUtils.startLessonDetailSelected4Team(mContext, lesson.lessonId,lesson.domainId,lesson.tclessonId, lesson.trainclassId);
			}
		}
		
	};
}
