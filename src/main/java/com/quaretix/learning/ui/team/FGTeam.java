/*
 * Lists the trainings returned for the current user's token and opens ACTeamDetail for the one
 * tapped. onCreateView builds the view once and caches it, then calls initData on every call.
 * initData clears mData, shows a progress dialog and sends a GET through HttpPool. Its callback
 * refills mData from the JSON "data" array and notifies the adapter. The adapter and click
 * listener both read mData by position, so rows and taps stay in step with the last load. render
 * only logs, so a refresh happens only through onCreateView.
 */
package com.quaretix.learning.ui.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.quaretix.learning.control.TitleViewPushMsg;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FGTeam extends BaseFragment {

	private static final String TAG = "FGTeam";

	private ListView mListView;
	private View mRootView;
	private TitleViewPushMsg mTitleView;
	private CustomProgressDialog mCustomProgressDialog;

	private Adapter mAdapter;
	private List<Training> mData = new ArrayList<Training>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mTitleView is assigned in onCreateView, which the fragment lifecycle runs before
		// onResume.
		mTitleView.updatePushMsg();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated only once and kept across onCreateView calls, so the list,
		// adapter and dialog are created once per fragment instance.
		if (mRootView == null) {
			this.mRootView = inflater.inflate(R.layout.fg_team, null);

			mTitleView = (TitleViewPushMsg) this.mRootView
					.findViewById(R.id.fg_team_title);
			mTitleView.getmBack().setVisibility(View.GONE);

			mCustomProgressDialog = new CustomProgressDialog(mContext,
					R.layout.dialog_progress_upload);

			mListView = (ListView) this.mRootView
					.findViewById(R.id.fg_team_listview);
			mListView.setOnItemClickListener(onItemClickListener);
			mAdapter = new Adapter(mContext);
			mListView.setAdapter(mAdapter);
		}

		ViewGroup parent = (ViewGroup) mRootView.getParent();
		// A kept view may still be attached to the container from the previous call, and a view
		// can have only one parent, so it is detached before being returned.
		if (parent != null) {
			parent.removeView(mRootView);
		}

		/* 因为onCreateView可能会多次调用，因此将initData放在这里，保证每次显示fragment时都会刷新列表 */
		this.initData();

		return this.mRootView;
	}

	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");
	}

	private void initData() {
		// Cleared before the request so a refill never adds to old rows; the adapter is not
		// notified until the reply arrives.
		mData.clear();
		String url = "https://training.example/mobileapp/tms/trainclass/Trainclassmobile/useracquiretrainclass.do?&m0biletoken="
				+ mUser.m0biletoken + "&m0bile=Android4.1";
		mCustomProgressDialog.show();
		// The dialog is dismissed on both outcomes, so each show here is matched by one dismiss.
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
			@Override
			public void onload(JSONObject data) {
				mCustomProgressDialog.dismiss();
				if (data != null) {
					// Every non-null reply goes to showSessionTimeout first, and the parsing below
					// still runs after it.
					Utils.showSessionTimeout(mContext, data);
					JSONArray array = data.optJSONArray("data");
					if (array != null && array.length() > 0) {
						// Each reply replaces the list rather than adding to it.
						mData.clear();
						for (int i = 0; i < array.length(); i++) {
							Training training = new Training();
							JSONObject obj = array.optJSONObject(i);
							// optString gives blank text for a missing key instead of throwing a
							// JSONException, so an incomplete object still yields a row.
							training.trainclassId = obj.optString("trainclassId");
							training.endDate = obj.optString("endDate");
							training.beginDate = obj.optString("beginDate");
							training.trainName = obj.optString("trainName");
							training.sponsorName = obj.optString("sponsorName");
							mData.add(training);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						// An empty or missing array only shows a toast; mData stays empty from the
						// clear at the start of initData.
						LogUtil.showToast(mContext, "暂无数据");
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
			// A row is inflated, and its text views cached in a ViewHolder tag, only when
			// convertView is null; recycled rows reuse the tag and skip findViewById.
			if (convertView == null) {
				vHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fg_team_item, null);
				vHolder.title = (TextView) convertView
						.findViewById(R.id.fg_team_item_title);
				vHolder.summary = (TextView) convertView
						.findViewById(R.id.fg_team_item_desc);
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}
			Training training = (Training) getItem(position);
			vHolder.title.setText(training.trainName);
			// A training beginning at A and ending at B shows as "A ~ B".
			vHolder.summary.setText(training.beginDate
					+ " ~ "
					+ training.endDate);
			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView summary;
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes mData directly, which matches the adapter's getItem.
			Training training = mData.get(position);
			if (training == null) {
				LogUtil.showToast(mContext, "暂无课程详情，请稍后再试");
			} else {
				Intent intent = new Intent(mContext, ACTeamDetail.class);
				// ACTeamDetail reads this same "training" key with getSerializableExtra, so the
				// key and the Serializable form must stay in step.
				intent.putExtra("training", training);
				FGTeam.this.startActivity(intent);
			}
		}
	};
}
