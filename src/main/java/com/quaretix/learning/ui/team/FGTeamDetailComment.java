/*
 * Second page of ACTeamDetail: lists the arrangements returned for the host's training and starts
 * CheckUtils' exam flow for any the user has not submitted. Loading is lazy. render loads on its
 * first call and afterwards only when forced. It is called from onCreateView when the page is
 * marked first, from the pager when the page is selected, and from the broadcast receiver. MyBR
 * listens for "action_update_check" from onCreate to onDestroy and forces a reload each time that
 * action arrives. Each arrangement is stored in a Training object, reusing its fields.
 */
package com.quaretix.learning.ui.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.quaretix.learning.ui.check.CheckUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FGTeamDetailComment extends BaseFragment {

	private static final String TAG = "FGTeamDetailComment";

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives for the whole fragment
	 * lifetime, not only while the view exists.
	 */
	private MyBR myBR;

	private ListView mListView;
	private View mRootView;
	private CustomProgressDialog mCustomProgressDialog;

	private Adapter mAdapter;
	private List<Training> mData = new ArrayList<Training>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myBR = new MyBR();
		myBR.register(mContext);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (myBR != null) {
			myBR.unregister(mContext);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Unlike FGTeam, the view is rebuilt on each call, with a new dialog and adapter bound to
		// the same mData.
		this.mRootView = inflater.inflate(R.layout.fg_team_detail_lesson,
				null);
		mCustomProgressDialog = new CustomProgressDialog(mContext,
				R.layout.dialog_progress_upload);
		mListView = (ListView) mRootView.findViewById(R.id.fg_team_listview);
		mListView.setOnItemClickListener(onItemClickListener);
		mAdapter = new Adapter(mContext);
		mListView.setAdapter(mAdapter);
		
		// ACTeamDetail sets this only on page 0, so for this page the first load normally comes
		// from onPageSelected.
		if (this.mIsFirstShowPage) {
			this.render(false);
        }

		return this.mRootView;
	}

	/**
	 * isForce 为true时，需要无条件刷新列表
	 */
	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");

		// On the first selection mIsRenderred is false, so the page loads. A later swipe back
		// calls render(false) and does nothing, and a broadcast calls render(true) and reloads.
		if (!mIsRenderred || isForce) {
			mIsRenderred = true;
			this.initData();

			LogUtil.d(TAG, "initData");
		}
	}

	private void initData() {
		// The cast needs the host to be ACTeamDetail with mTraining set; a null mTraining throws
		// here.
		String trainclassId = ((ACTeamDetail) mContext).mTraining.trainclassId;
		String url = "https://training.example/mobileapp/tms/trainclass/Trainclassmobile/tcevalarranges.do?trainclassId="
				+ trainclassId
				+ "&m0biletoken="
				+ mUser.m0biletoken
				+ "&m0bile=Android4.1";
		mCustomProgressDialog.show();

		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
			@Override
			public void onload(JSONObject data) {
				if (data != null) {
					mCustomProgressDialog.dismiss();
					Utils.showSessionTimeout(mContext, data);
					// A reply carrying an "error" key is shown as a toast and leaves mData and the
					// list unchanged.
					if (data.has("error")) {
						LogUtil.showToast(mContext, data.optString("error"));
					} else {
						JSONArray array = data.optJSONArray("data");
						if (array != null && array.length() > 0) {
							mData.clear();
							for (int i = 0; i < array.length(); i++) {
								Training training = new Training();
								JSONObject obj = array.optJSONObject(i);
								// Reply fields map onto Training: title to trainName, refname to
								// lessonName and arrangeId to lessonId. The adapter and click
								// listener read them under those names.
								training.trainName = obj.optString("title");
								training.lessonName = obj.optString("refname");
								training.lessonId = obj.optString("arrangeId");
								training.stuSubmit = obj.optString("stuSubmit");
								training.refObjType = obj.optString("refObjType");
								mData.add(training);
							}
							mAdapter.notifyDataSetChanged();
						} else {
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

	class Adapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public Adapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			if (convertView == null) {
				vHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.fg_team_detail_lesson_item, null);
				vHolder.title = (TextView) convertView
						.findViewById(R.id.fg_team_detail_item_title);
				vHolder.summary = (TextView) convertView
						.findViewById(R.id.fg_team_detail_item_desc);
				vHolder.icon = (ImageView) convertView
						.findViewById(R.id.fg_team_detail_item_icon);
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}
			Training questionnaire = (Training) getItem(position);
			vHolder.title.setText(questionnaire.trainName);
			vHolder.summary.setText(questionnaire.lessonName);

			// A stuSubmit of "1" marks a submitted item, which gets the finished icon. Any other
			// value, blank included, shows the arrow.
			if ("1".equals(questionnaire.stuSubmit)) {
				vHolder.icon.setImageResource(R.drawable.fg_team_detail_finished);
			} else {
				vHolder.icon.setImageResource(R.drawable.item_arrow_right);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView summary;
			ImageView icon;
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads through the adapter, so the position matches the row drawn from mData.
			Training questionnaire = (Training) mAdapter.getItem(position);
			// Taps on a submitted item only show a toast. Other items pass lessonId, which holds
			// the arrangeId, to CheckUtils with "comment" as the type string.
			if ("1".equals(questionnaire.stuSubmit)) {
				LogUtil.showToast(mContext, "已参与");
			} else {
				CheckUtils.startCheckExam(mContext, questionnaire.lessonId, "comment");
			}
		}
	};

	private class MyBR extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isEmpty also guards against a null action before equals is called.
			if (!TextUtils.isEmpty(action)
					&& action.equals("action_update_check")) {
				// Forces a reload even if the page has already rendered.
				FGTeamDetailComment.this.render(true);
			}
		}

		public void register(Context context) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action_update_check");
			context.registerReceiver(this, intentFilter);
		}

		public void unregister(Context context) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; ignoring it keeps onDestroy from crashing.
			try {
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				// already unregister
				;
			}
		}
	}
}
