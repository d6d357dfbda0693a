/*
 * Shows the exam arrangements for the training class held by the host ACTeamDetail activity as a
 * list, and opens an exam detail screen when a row is tapped. onCreateView builds the list and its
 * adapter, then render calls initData, which sends one GET request and fills mData from the JSON
 * reply. mData is shared by the request callback, the adapter and the click listener. The callback
 * changes it and then calls notifyDataSetChanged so the list redraws. render checks mIsRenderred,
 * so the request runs once per fragment unless it is forced.
 */
package com.quaretix.learning.ui.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Training;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.ui.check.ACCheckDetail;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FGTeamDetailExam extends BaseFragment{
	private static final String TAG = "FGTeamDetailExam";
	private View mRootView;
	private ListView mListView;
	private Adapter mAdapter;
	/**
	 * Backing list for Adapter. It is refilled in place rather than reassigned, so the adapter
	 * always reads the current rows.
	 */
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
		
		// Without this flag no request is made here, and nothing else in this class calls render.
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
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");
		// The flag is set before the request is sent, so a second render(false) while the first
		// request is pending does not send it again.
		if(!mIsRenderred || isForce){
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
		String trainclassId = ((ACTeamDetail) mContext).mTraining.trainclassId;
		String url = "https://learning.example/mobileapp/tms/trainclass/Trainclassmobile/tcexamarrange.do?trainclassId="
				+ trainclassId + "&m0biletoken="+ mUser.m0biletoken + "&m0bile=Android4.1";
		
		mCustomProgressDialog.show();
		
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {			
			@Override
			public void onload(JSONObject data) {
				if(data!=null){
					mCustomProgressDialog.dismiss();
					Utils.showSessionTimeout(mContext, data);
					if(data.has("error")){
						LogUtil.showToast(mContext, data.optString("error"));
					}else{
						JSONArray array = data.optJSONArray("data");
						// Old rows are cleared only when the new array has items. An empty or
						// missing array keeps the previous list on screen and shows a toast
						// instead.
						if(array!=null && array.length()>0){
							mData.clear();
							for (int i = 0; i < array.length(); i++) {
								Training training = new Training();
								JSONObject obj = array.optJSONObject(i);
								
								training.trainName = obj.optString("title");  //培训班标题
								training.lessonName = obj.optString("lessonName");
								// lessonId holds the arrange id here, and the click listener sends
								// it as the "id" extra.
								training.lessonId = obj.optString("arrangeId");
								// passedstatus holds the answer time, which getView prints with a
								// minutes unit. For example, begin 08:00, end 10:00 and a value of
								// 90 give "08:00 ~ 10:00 90" followed by the unit.
								training.passedstatus = obj.optString("paperAnswerTime");
								
								training.beginTime = obj.optString("beginTime");
								training.endTime = obj.optString("endTime");
								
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
			// The row id is just the position, so ids do not stay stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder = null;
			// A new row is inflated once and its TextViews are cached in a ViewHolder stored as
			// the tag. A recycled row reuses that holder and skips findViewById.
			if(convertView==null){
				vHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fg_team_detail_lesson_item, null);
				
				vHolder.title = (TextView) convertView.findViewById(R.id.fg_team_detail_item_title);
				vHolder.summary = (TextView) convertView.findViewById(R.id.fg_team_detail_item_desc);
				vHolder.info = (TextView) convertView.findViewById(R.id.fg_team_detail_item_info);//培训信息：日期 + 时长
				
				convertView.setTag(vHolder);
			}else{
				vHolder = (ViewHolder) convertView.getTag();
			}
			Training training = (Training) getItem(position);
			vHolder.title.setText(training.trainName);
			vHolder.summary.setText(training.lessonName);
			
			//考试时间为分钟
			vHolder.info.setText(training.beginTime + " ~ " + training.endTime + " " +  training.passedstatus + "分钟");
			
			return convertView;
		}

		private class ViewHolder{
			TextView title;
			TextView summary;
			TextView info;
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Training exam = (Training) mAdapter.getItem(position);
			String arrangeId = exam.lessonId;
			// A row without an arrange id shows an error toast instead of opening the detail
			// screen.
			if(TextUtils.isEmpty(arrangeId)){			
				LogUtil.showToast(mContext, "访问出错，请稍后再试");
			}else{
				Intent intent = new Intent(mContext, ACCheckDetail.class);
				intent.putExtra("id", arrangeId);
				// The "team" extra is the string "true", not a boolean, and "from" is the
				// FROM_CHECKING constant of ACCheckDetail.
				intent.putExtra("from", ACCheckDetail.FROM_CHECKING);
				intent.putExtra("team", "true");			
				startActivity(intent);
			}
		}
		
	};
}
