/*
 * Shows a paged list of lessons fetched from a server and loads further pages as the user scrolls
 * to the bottom. initData requests a row range from startPage to endPage and appends the returned
 * lessons to mData, which the inner Adapter renders. onScroll starts a short-delay thread that
 * posts to the handler, and the handler decides whether another page remains before calling
 * initData again. A broadcast receiver can set isFinish, which makes initData clear the list and
 * reload every row loaded so far in one request.
 */
package com.quaretix.learning.ui.lesson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.RatingBarNoTouch;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;
import com.quaretix.learning.utils.image.ImageCallback;
import com.quaretix.learning.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FGLessonSelectMoster extends BaseFragment implements AbsListView.OnScrollListener{

	private final static String TAG = "FGLessonSelectMoster";
	private View mRootView;
	private ListView mListView;
	private List<Lesson> mData = new ArrayList<Lesson>();
	private Adapter mAdapter;
	/**
	 * startPage and endPage are the row range sent with each request; endPage becomes the next
	 * startPage.
	 */
	private int startPage = 0;
	private int endPage = 0;
	private CustomProgressDialog mCustomProgressDialog;
	/**
	 * Row count loaded so far; on a reload it becomes the size of the single request.
	 */
	private int _pageNum = 0;
	/**
	 * Total row count reported by the server; the handler uses it to find the last page.
	 */
	private int pageCount = 0;
	private int _currentPage = 1;
	private int rowNums = 20;
	LinearLayout layout;
	private ProgressBar progressBar;
	LinearLayout loadingLayout;
	private Thread mThread;
	/**
	 * Set false once every page is loaded, which stops onScroll from starting more loads.
	 */
	private boolean isReloadLoading = true;
	/**
	 * True only until the first scroll-triggered load starts; while true, requests show the
	 * progress dialog and the footer.
	 */
	private boolean isLoading = true;
	/**
	 * Set by the broadcast receiver; asks initData to clear and reload, and is reset when that
	 * request finishes.
	 */
	private boolean isFinish = false;
	/**
	 * True while no paging request is in flight, so the handler neither advances the page nor
	 * starts a second request.
	 */
	private boolean loadRunFlag = true;
	private LinearLayout.LayoutParams mWrapContentParams;
	private LinearLayout.LayoutParams mFillParentParams;
	private MyBR myBR;
	private static FGLessonSelectMoster instance = null;
	public static FGLessonSelectMoster getInstance(){
		if(instance == null){
			instance = new FGLessonSelectMoster();
		}
		return instance;
	}
	
	/**
	 * Builds the layout params that init later uses for the footer views.
	 */
	public FGLessonSelectMoster(){
		mWrapContentParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mFillParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myBR = new MyBR();
		myBR.register(mContext);
		LogUtil.d(TAG, "===onCreate===");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.d(TAG, "===onCreateView===");
		mRootView = inflater.inflate(R.layout.fg_team_detail_lesson, null);
		mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
		mListView = (ListView) mRootView.findViewById(R.id.fg_team_listview);
		mListView.setOnItemClickListener(onItemClickListener);
		mAdapter = new Adapter(mContext);
		mListView.setAdapter(mAdapter);
    	
    	// Paging state is reset so a re-created view starts again from the first page instead of
    	// appending to old rows.
    	mData.clear();
		startPage = 0;
		endPage = 0;
		pageCount = 0;
		_pageNum = 0;
		_currentPage = 1;
		isReloadLoading = true;
		isLoading = true;
		init();
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.d(TAG, "===onResume===");
	}

	@Override
	public void onPause() {
		LogUtil.d(TAG, "===onPause===");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "===onDestroy===");
		mIsRenderred = false;
		if(myBR != null){
			myBR.unregister(mContext);
		}
		super.onDestroy();
	}

	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");
		// Loads only once per fragment unless forced; the broadcast receiver forces a reload.
		if(!mIsRenderred || isForce){
			initData();
			LogUtil.d(TAG, "===initData===");
			mIsRenderred = true;
		}
	}

	/**
	 * Paging example: with endPage 0 the first call requests rows 0 to 20, and the next requests
	 * 20 to 40. If isFinish is set after 40 rows, the list is cleared and rows 0 to 40 are
	 * requested at once; if nothing was loaded yet, _pageNum 0 becomes 20.
	 */
	private void initData() {
		startPage = endPage;
		if(isFinish){
			mData.clear();
			mAdapter.notifyDataSetChanged();
			_pageNum = _pageNum==0?rowNums:_pageNum;
			startPage = 0;
		} else {
			_pageNum = startPage + rowNums;
		}
		endPage = _pageNum;
		String url = "https://learning.example/mobileapp/lms/lesson/Lessonmobile/mobileSelectLessonlist.do?orderName=1&startPage="+startPage+"&endPage="+endPage+"&m0biletoken="+mUser.m0biletoken+"&m0bile=Android4.1";
		LogUtil.d(TAG, "===mIsFirstShowPage==="+mIsFirstShowPage);
		if(isLoading || isFinish){
			mCustomProgressDialog.show();
		}
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
			
			@Override
			public void onload(JSONObject data) {
				// The dialog is dismissed under the same condition that showed it.
				if(isLoading || isFinish){
					mCustomProgressDialog.dismiss();
				}
				if(data != null){
					Utils.showSessionTimeout(mContext, data);
					JSONArray array = data.optJSONArray("data");
					if(array != null && array.length() >0){
						
						for(int i=0;i<array.length();i++){
							Lesson lesson = new Lesson();
							JSONObject obj = array.optJSONObject(i);
							String _pageCount = obj.optString("pageCount");
							// An entry carrying a non-empty pageCount holds the total row count
							// rather than a lesson, so it updates pageCount and adds no row.
							if(_pageCount != null && !"".equals(_pageCount)){
								pageCount = Integer.parseInt(_pageCount);
							} else {
								lesson.id = obj.optString("lessonId");
								lesson.domain_id = obj.optString("domain_id");
								lesson.title = obj.optString("name");
								lesson.mark = obj.optString("starLevelNumber");
								lesson.select = obj.optString("isSelected");
								lesson.time_answer = obj.optString("publishdate");
								lesson.img_url = obj.optString("pic");
								lesson.desc = obj.optString("brief");
								lesson.score = obj.optString("salesprice");
								lesson.comment = obj.optString("evtCount") + "人评论，"+ obj.optString("sellessonCount") +"人选课";
								mData.add(lesson);
							}
						}
						mAdapter.notifyDataSetChanged();
					} else {
						// An empty later page keeps the rows already shown; only an empty first
						// page clears the list.
						if (startPage == 0) mData.clear();
						mAdapter.notifyDataSetChanged();
						LogUtil.showToast(mContext, "暂无数据！ ");
					}
				} else {
					mData.clear();
					mAdapter.notifyDataSetChanged();
					LogUtil.showToast(mContext, "暂无数据！ ");
				}
				// Clears the in-flight state so the next scroll to the bottom can load again.
				loadRunFlag = true;
				if(isFinish) isFinish = false;
				
			}
			
			@Override
			public void onFailed(String error) {
				// A failed request also clears the in-flight and reload state; otherwise paging
				// would stay blocked.
				loadRunFlag = true;
				if(isLoading || isFinish){
					mCustomProgressDialog.dismiss();
				}
				if(isFinish) isFinish = false;
				LogUtil.showToast(mContext, error);
			}
		});
	}
	class Adapter extends BaseAdapter {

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

		/**
		 * Reuses the row view and its ViewHolder when convertView is given, so the findViewById
		 * lookups run only for new rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ac_search_result_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.ac_search_result_icon);
				holder.title = (TextView) convertView.findViewById(R.id.ac_search_result_name);
				holder.time = (TextView) convertView.findViewById(R.id.ac_search_result_time);
				holder.rate = (RatingBarNoTouch) convertView.findViewById(R.id.ac_search_result_rate);
				holder.comment = (TextView) convertView.findViewById(R.id.ac_search_result_comment);
				holder.desc = (TextView) convertView.findViewById(R.id.ac_search_result_desc);
				holder.selected = (TextView) convertView.findViewById(R.id.ac_search_result_name_select);
                holder.salePrice = (TextView)convertView.findViewById(R.id.ac_search_result_price);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Lesson lesson = (Lesson) getItem(position);
			holder.title.setText(lesson.title);
			holder.time.setText(lesson.time_answer);
			holder.comment.setText(lesson.comment);
			holder.desc.setText(lesson.desc);
			holder.rate.setRating(TextUtils.isEmpty(lesson.mark) ? 0 : Float.parseFloat(lesson.mark));
			// The price is shown only when the current user's usertype1 is 2.
			if(Integer.parseInt(User.getInstance(mContext).usertype1) == 2){
				holder.salePrice.setText("￥" + lesson.score);
            } else {
            	holder.salePrice.setVisibility(View.GONE);
            }
			holder.selected.setVisibility(View.VISIBLE);
			// isSelected codes 1, 2 and 3 each show their own label; any other value hides the
			// label.
			if("1".equals(lesson.select)){
				holder.selected.setText("已选");
			} else if("2".equals(lesson.select)){
				holder.selected.setText("处理中");
			} else if("3".equals(lesson.select)){
				holder.selected.setText("不出售");
			} else {
				holder.selected.setVisibility(View.GONE);
			}
			holder.icon.setImageResource(R.drawable.ic_launcher);
			// The URL is stored as a tag so that a late image load does not overwrite a row that
			// has since been reused for another lesson.
			holder.icon.setTag(lesson.img_url);
			 ImageLoader loader = new ImageLoader(mContext);
	         loader.loadDrawable(lesson.img_url, new ImageCallback() {
	               @Override
	               public void imageLoaded(BitmapDrawable imageDrawable,String imageUrl) {
	                     if (imageDrawable != null && imageUrl.equals(holder.icon.getTag())) {
	                    	 holder.icon.setImageDrawable(imageDrawable);
	                     }
	               }
	         });
			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
			TextView title;
			TextView time;
            TextView comment;
            TextView desc;
            TextView selected;
            RatingBarNoTouch rate;
            TextView salePrice;
		}
	}
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions outside the data, such as the footer row, are ignored.
			if (position < 0 || position >= mAdapter.getCount()){
				return;
			}
			Lesson lesson = (Lesson) mAdapter.getItem(position);
			if(lesson != null)
				LessonUtils.startLessonDetail4Lesson(mContext,lesson.id, lesson.domain_id, lesson.select);
		}

	};
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	/**
	 * Message 1 comes from the onScroll thread. Example: pageCount 45 with rowNums 20 gives 45 %
	 * 20 = 5, so totalPages is 2 + 1 = 3; pageCount 40 gives 2.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Drops messages that arrive after the fragment is detached or that came from
				// another list.
				if (msg.obj != mListView || !isAdded()) break;
				int totalPages ;
				if(pageCount%rowNums == 0){
					totalPages = pageCount/rowNums;
				} else {
					totalPages = pageCount/rowNums + 1;
				}
				// The page counter advances only when no request is in flight, so repeated scroll
				// events do not skip pages.
				if(loadRunFlag) _currentPage ++;
				if(_currentPage <= totalPages){
					if(loadRunFlag){
						loadRunFlag = false;
						initData();
					}
				} else {
					LogUtil.showToast(mContext, "已全部加载完毕！ ");
					isReloadLoading = false;
					// Once every page is loaded, the loading footer is removed for good.
					mListView.removeFooterView(loadingLayout);
				}
				break;
			}
		}

	};
	
	/**
	 * Builds the footer, a progress bar beside a loading text, hidden until the first
	 * scroll-triggered load.
	 */
	private void init() {

		layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		progressBar = new ProgressBar(mContext);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar, mWrapContentParams);

		TextView textView = new TextView(mContext);

		textView.setText("加载中...");
		textView.setGravity(Gravity.CENTER_VERTICAL);

		layout.addView(textView, mFillParentParams);

		layout.setGravity(Gravity.CENTER);
		layout.setVisibility(View.GONE);

		loadingLayout = new LinearLayout(mContext);
		loadingLayout.addView(layout, mWrapContentParams);
		loadingLayout.setGravity(Gravity.CENTER);
		loadingLayout.setVisibility(View.GONE);

		mListView.addFooterView(loadingLayout);

		// The adapter is set again after the footer is added, so the list includes the footer.
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		LogUtil.d(TAG, "===mIsFirstShowPage==="+mIsFirstShowPage);
		if(mIsFirstShowPage){
			render(false);
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last item, the footer included, is visible and the list has more than 20
		// items.
		if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 20){
			if(isReloadLoading){
				if(isLoading){
					layout.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.VISIBLE);
				}
				// Starts at most one delay thread at a time. After 500 ms the thread posts to the
				// handler, which runs initData on the main thread.
				if (mThread == null || !mThread.isAlive()) {
					mThread = new Thread() {
						@Override
						public void run() {
							try {
								// After the first scroll-triggered load starts, page loads no
								// longer show the dialog, and the footer is not made visible
								// again.
								isLoading = false;
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message message = new Message();
							message.what = 1;
							message.obj = view;
							handler.sendMessage(message);
						};
					};
					mThread.start();
				}
			}
		}
	}
	/**
	 * Listens for action_update_selected; when its isFinish extra is true, it forces a full reload
	 * of the list.
	 */
	private class MyBR extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!TextUtils.isEmpty(action)){
				if(action.equals("action_update_selected")){
					Bundle extras = intent.getExtras();
					if(extras != null){
						isFinish = extras.getBoolean("isFinish");
					}
					// A broadcast without extras leaves isFinish at its earlier value.
					if(isFinish){
						render(true);
					}
				}
			}
		}
		
		public void register(Context context){
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_update_selected");
			context.registerReceiver(this, filter);
		}
		/**
		 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		 * so that case is ignored.
		 */
		public void unregister(Context context){
			try {
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
			}
		}
		
	}
}
