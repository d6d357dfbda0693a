/*
 * Lets the user search lessons, showing either the stored search history or the server's results
 * in two overlapping lists, only one visible at a time. Typing flips the right-hand button between
 * closing the screen and running a search. A search, started from that button or from a history
 * row, saves the query to the search_history table on a background thread and posts it through
 * HttpPool. The JSON reply is parsed into mDataResult, and MSG_RESULT is sent to mHandler, which
 * switches to the result list. Result rows open lesson details, and the history footer button
 * empties both the list and the table.
 */
package com.quaretix.learning.ui.lesson;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseAC;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ACSearch extends BaseAC {

	private static final String TAG = "ACSearch";

	/****取消**/
	private static final int StatusCancel = 10;
	/****搜索**/
	private static final int StatusSearch = 11;
	/**初始为取消**/
	private int mStatus = StatusCancel;
	/****历史记录**/
	private static final int ListStatusHistory = 20;
	/****搜索结果**/
	private static final int ListStatusSearch = 21;
	/**初始记录历史***/
	private static int mListStatus = ListStatusHistory;
	
	/**
	 * Passed to AdapterSearch to choose the row layout and the binding for each list.
	 */
	public static final int TYPE_HISTORY = 0;
	public static final int TYPE_RESULT = 1;
	private AdapterSearch mAdapterHistory;
	private AdapterSearch mAdapterResult;
	
	private static final int MSG_RESULT = 30;
	
	private TextView mCancel;
	private ImageView mBack;
	private EditText mInput;
	private Button mClean;
	private ImageView mDelete;
	private ListView mListViewHistory;
	private ListView mListViewResult;
	/**
	 * Both lists are shared by reference with their adapters, so code changes them in place and
	 * then calls notifyDataSetChanged.
	 */
	private ArrayList<Lesson> mDataHistory = new ArrayList<Lesson>();
	private ArrayList<Lesson> mDataResult = new ArrayList<Lesson>();

	private View mListViewHistoryFooter;

	private LayoutInflater mInflater;

	private CustomProgressDialog mCustomProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_search);
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initView() {
		mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
		mBack = (ImageView) findViewById(R.id.ac_search_back);
		mBack.setOnClickListener(this);
		mCancel = (TextView) findViewById(R.id.ac_search_cancel);
		mCancel.setOnClickListener(this);
		
		View v = findViewById(R.id.ac_search_include);
		mInput = (EditText) v.findViewById(R.id.fragment_search_box_searchText);
		mDelete = (ImageView) v.findViewById(R.id.fragment_search_box_delete);
		mDelete.setOnClickListener(this);
		// Hidden until checkInputStatus finds non-blank input.
		mDelete.setVisibility(View.INVISIBLE);
		
		mInput.addTextChangedListener(textWatcher);
		
		mListViewHistory = (ListView) findViewById(R.id.ac_search_list_history);
		mListViewHistory.setOnItemClickListener(onItemClickListenerHistory);
		mListViewResult = (ListView) findViewById(R.id.ac_search_list_result);
		mListViewResult.setOnItemClickListener(onItemClickListenerResult);
		mAdapterHistory = new AdapterSearch(mContext, mDataHistory, TYPE_HISTORY);
		mAdapterResult = new AdapterSearch(mContext, mDataResult, TYPE_RESULT);
		
		// The footer holds the clear-history button; it is inflated with no parent and attached to
		// the history list below.
		mListViewHistoryFooter = (LinearLayout) mInflater.inflate(R.layout.fragment_search_history_foot_clear, null);
		mClean = (Button) mListViewHistoryFooter.findViewById(R.id.search_history_foot_clear);
	    mClean.setOnClickListener(this);
		
		// The footer is added before setAdapter, because older Android versions accept footers
		// only before an adapter is set.
		mListViewHistory.addFooterView(mListViewHistoryFooter);
		mListViewHistory.setFooterDividersEnabled(true);
		mListViewHistory.setAdapter(mAdapterHistory);
		mListViewResult.setAdapter(mAdapterResult);
		
		setListType(mListStatus);
	}
	
	private void setListType(int index) {
		switch (index) {
		case ListStatusHistory:
			// Newest first: higher _id rows come from later inserts.
			String sql = "SELECT * FROM search_history ORDER BY _id DESC ";
			Cursor cursor = mDbUtil.selectData(sql, new String[]{});
			if (cursor != null) {
				// History is cleared only when a cursor came back, so a null cursor leaves the
				// previous entries in place.
				mDataHistory.clear();
				while (cursor.moveToNext()) {
					Lesson history = new Lesson();
					history.title = cursor.getString(cursor.getColumnIndex("title"));
					// History rows reuse the Lesson bean, keeping the stored time string in
					// time_answer; only the title is shown.
					history.time_answer = cursor.getString(cursor.getColumnIndex("time"));
					mDataHistory.add(history);
				}
				cursor.close();
			}
			
			mAdapterHistory.notifyDataSetChanged();
			
			// Drops the footer when there is no history, so the clear button disappears with an
			// empty list.
			updateFooterView();
			
			mListViewHistory.setVisibility(View.VISIBLE);
			mListViewResult.setVisibility(View.INVISIBLE);
			break;
		case ListStatusSearch:
			// The results were already filled by doSearch; this only refreshes and swaps the
			// visible list.
			mAdapterResult.notifyDataSetChanged();
			mListViewResult.setVisibility(View.VISIBLE);
			mListViewHistory.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on every keystroke, so the button label and delete icon always follow the
			// current text.
			checkInputStatus();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListenerHistory = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer also reports clicks here, at position equal to the item count; getItem
			// returns null for that, so with 3 entries a footer click at position 3 does nothing.
			Lesson item = mAdapterHistory.getItem(position);
			if (item != null && !TextUtils.isEmpty(item.title)) {
				doSearch(item.title);
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListenerResult = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Lesson lesson = mAdapterResult.getItem(position);
			if (lesson!=null) {
				LessonUtils.startLessonDetail4Lesson(mContext, lesson.id,
				        lesson.domain_id, lesson.select);
			}
		}
	};
	
	/**
	 * Built when the activity is constructed, so the Handler is bound to that thread's looper and
	 * the list switch runs there.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESULT:
				setListType(ListStatusSearch);
				break;

			default:
				break;
			}
		};
	};
	
	private void checkInputStatus() {
		// Input is trimmed first, so whitespace-only text counts as empty and keeps the button in
		// cancel mode.
		if (TextUtils.isEmpty(mInput.getText().toString().trim())) {
			mCancel.setText("取消");
			mDelete.setVisibility(View.INVISIBLE);
			mStatus = StatusCancel;
		} else {
			mCancel.setText("搜索");
			mDelete.setVisibility(View.VISIBLE);
			mStatus = StatusSearch;
		}
	}
	
	/**
	 * The same button closes the screen or searches, depending on the state last set by
	 * checkInputStatus.
	 */
	private void cancelOrSearch() {
		LogUtil.d(TAG, "input==>"+mInput.getText().toString().trim());
		switch (mStatus) {
		case StatusCancel:
			finish();
			break;
		case StatusSearch:
			//搜索
			doSearch(mInput.getText().toString().trim());
			break;

		default:
			break;
		}
	}
	
	/**
	 * 网络请求参数
	 */
	private ArrayList<NameValuePair> getRequestParams(String content) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("m0bile", "Android4.1"));
		params.add(new BasicNameValuePair("lessonName", content));
		return params;
	}
	
	private void doSearch(String content) {
		// Blank queries send nothing and are not saved to history.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		
		// The trimmed text is what goes into history, so saveInput2DB's duplicate check compares
		// trimmed titles.
		saveInput2DB(content.trim());
		mCustomProgressDialog.show();
		
		// The user's token travels as a query parameter, while the search text goes in the POST
		// body built by getRequestParams.
		String url = "https://lms.example/mobileapp/lms/lesson/Lessonmobile/mobileSelectLessonlist.do?m0biletoken="+mUser.m0biletoken;
		HttpPool.getInstance(mContext).submitPost(url ,getRequestParams(content), new HttpCallback() {
			
			@Override
			public void onload(JSONObject data) {
				mCustomProgressDialog.dismiss();
				if (data!=null) {
					mCustomProgressDialog.dismiss();
					Utils.showSessionTimeout(mContext, data);
					
					// If the reply has no data array, nothing changes: no toast, and the current
					// list stays visible.
					JSONArray array = data.optJSONArray("data");
					if (array!=null) {
						mDataResult.clear();
						for(int i=0;i<array.length();i++){
							Lesson lesson = new Lesson();
							JSONObject obj = array.optJSONObject(i);
							String _pageCount = obj.optString("pageCount");
							
							// Entries that carry a non-empty pageCount are skipped; optString
							// returns an empty string for a missing key, so ordinary lesson
							// entries pass. An array of two lessons plus one pageCount object
							// yields two results.
							if(_pageCount == null || "".equals(_pageCount)){
								lesson.id = obj.optString("lessonId");
								lesson.domain_id = obj.optString("domain_id");
								lesson.title = obj.optString("name");
								lesson.mark = obj.optString("starLevelNumber");
								lesson.select = obj.optString("isSelected");
								lesson.time_answer = obj.optString("publishdate");
								lesson.img_url = obj.optString("pic");
								lesson.desc = obj.optString("brief");
								lesson.comment = obj.optString("evtCount")+ "人评论，" + obj.optString("sellessonCount") + "人选课";
								mDataResult.add(lesson);
							}
						}
						// An empty result still switches to the result list, which then shows no
						// rows along with the toast.
						if (mDataResult.isEmpty()) {
							LogUtil.showToast(mContext, "暂无搜索结果");
						}
						mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT));
					} 
				} else {
					LogUtil.showToast(mContext, "暂无搜索结果");
				}
			}
			
			@Override
			public void onFailed(String error) {
				mCustomProgressDialog.dismiss();
				LogUtil.showToast(mContext, "搜索出错：" + error);
			}
		});
	}
	
	/**
	 * Runs off the main thread and inserts only when no row has this exact title. A repeated query
	 * therefore keeps its original time and _id, and so its old place in the newest-first history.
	 */
	private void saveInput2DB(final String content) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String sql = "SELECT * FROM search_history WHERE title = ? ";
				Cursor cursor = mDbUtil.selectData(sql, new String[]{content});
				if (cursor == null || cursor.getCount() <= 0) {
					ContentValues values = new ContentValues();
					values.put("title", content);
					// The insert time is stored as a millisecond count in text form.
					values.put("time", System.currentTimeMillis()+"");
					mDbUtil.insertData("search_history", values);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}).start();
	}
	
	private void cleanHistoryData() {
		// The in-memory list and footer are updated before the table is cleared, so the screen
		// reflects the change at once.
		mDataHistory.clear();
		updateFooterView();
		checkInputStatus();
		mAdapterHistory.notifyDataSetChanged();
		
		// Passes a null condition with no arguments, aiming at every row of the table.
		mDbUtil.deleteData("search_history", null, new String[]{});
	}
	
	
	private void updateFooterView() {
	    // Only removes the footer; the shown code never adds it back on this screen.
	    if (mDataHistory == null || mDataHistory.size() <= 0) {
	        mListViewHistory.removeFooterView(mListViewHistoryFooter);
	    }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_search_back:
			finish();
			break;
		case R.id.ac_search_cancel:
			cancelOrSearch();
			break;
		case R.id.fragment_search_box_delete:
			mInput.setText("");
			checkInputStatus();
			break;
		case R.id.search_history_foot_clear:
			//清除数据
			LogUtil.showToast(mContext, "清空数据");
			cleanHistoryData();
			break;
		default:
			break;
		}
		// Handled ids still reach the base class's onClick afterwards.
		super.onClick(v);
	}
}
