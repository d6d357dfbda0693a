/*
 * The home tab fragment. Its view is inflated once and reused by later onCreateView calls. One
 * tile opens the notice list, and the others ask the ChangeTab listener to switch tabs. The banner
 * advances every three seconds through a main-thread Handler, which runs only while the fragment
 * is resumed and visible. A receiver, registered for the fragment's whole life, re-renders the
 * unread count whenever notices change.
 */
package com.quaretix.learning.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.br.BR;
import com.quaretix.learning.control.LowSpeedGallery;
import com.quaretix.learning.control.TitleViewPushMsg;
import com.quaretix.learning.db.DBPushManager;
import com.quaretix.learning.ui.ACPush;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.LogUtil;

/**
 * 首页: tiles that switch the main screen's tab, the unread notice count and the banner.
 */
public class FGHome extends BaseFragment {
	private static final String TAG = "FGHome";
	private static final int MSG_ADV_NEXT = 0x01;
	private static final long ADV_DELAY = 3000;
	/**
	 * Sets the banner's length: the adapter count, the indicator dots and the wrap-around step all
	 * use it.
	 */
	private static final String[] ADV_TITLES = new String[] { "欢迎使用移动学习", "随时随地学课程", "考试班级一手掌握" };

	/**
	 * Static, so the last listener set serves every instance and outlives any one fragment. A tile
	 * tap made while no listener is set does nothing.
	 */
	private static ChangeTab mChangeTab;

	private View mRootView;
	private TitleViewPushMsg mTitleView;
	private TextView mMsgNum;
	private LowSpeedGallery mGallery;
	private TextView mBannerText;
	private LinearLayout mIndicator;
	private MyBR myBR;

	/** checkID: the tab index, 0 home .. 4 more */
	public interface ChangeTab {
		void onClickTab(int checkID);
	}

	public static void setmChangeTab(ChangeTab changeTab) {
		mChangeTab = changeTab;
	}

	private final Handler mAdvHandler = new Handler(Looper.getMainLooper()) {
		// Each MSG_ADV_NEXT advances the gallery by one item and queues the next message, so a
		// single message keeps the loop running until it is removed.
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ADV_NEXT) {
				if (mGallery != null) {
					// Wraps to the start: with three titles, position 2 goes to (2 + 1) % 3 = 0.
					mGallery.setSelection((mGallery.getSelectedItemPosition() + 1) % ADV_TITLES.length);
				}
				sendEmptyMessageDelayed(MSG_ADV_NEXT, ADV_DELAY);
			}
		}
	};

	/** 开启自动切换广告栏 */
	public void resumeAdvHandler() {
		// Removing first keeps repeated calls from starting parallel loops that would advance the
		// banner faster.
		mAdvHandler.removeMessages(MSG_ADV_NEXT);
		mAdvHandler.sendEmptyMessageDelayed(MSG_ADV_NEXT, ADV_DELAY);
	}

	/** 关闭自动切换广告栏 */
	public void cancelAdvHandler() {
		mAdvHandler.removeMessages(MSG_ADV_NEXT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myBR = new MyBR();
		// A broadcast that arrives before the first onCreateView finds mRootView null, and render
		// then returns early.
		myBR.register(mContext);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAdvHandler();
		if (myBR != null)
			myBR.unregister(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and kept, so later calls reuse it with its state intact.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fg_home, null);
			initView(mRootView);
		}
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		// A kept view may still be attached to its old container, and adding a view that has a
		// parent throws, so it is detached first.
		if (parent != null) {
			parent.removeView(mRootView);
		}
		return mRootView;
	}

	private void initView(View v) {
		mTitleView = (TitleViewPushMsg) v.findViewById(R.id.ac_home_title);
		mTitleView.getmBack().setVisibility(View.GONE);
		mMsgNum = (TextView) v.findViewById(R.id.fg_home_msg_num);
		// The tiles are listed in tab order; onClick maps each id to a tab index.
		int[] tiles = { R.id.fg_home_msg_root, R.id.fg_home_lesson_root, R.id.fg_home_check_root,
				R.id.fg_home_team_root, R.id.fg_home_more_root };
		for (int id : tiles) {
			v.findViewById(id).setOnClickListener(this);
		}

		mGallery = (LowSpeedGallery) v.findViewById(R.id.banner_gallery);
		mBannerText = (TextView) v.findViewById(R.id.banner_text);
		mIndicator = (LinearLayout) v.findViewById(R.id.banner_indicator);
		// One indicator dot per title; their images are set only when a gallery item is selected.
		for (int i = 0; i < ADV_TITLES.length; i++) {
			ImageView point = new ImageView(mContext);
			point.setPadding(4, 0, 4, 0);
			mIndicator.addView(point);
		}
		mGallery.setAdapter(new AdvAdapter());
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Runs on every selection, whether from a swipe or from the handler, so the
				// caption and the checked dot follow the item shown.
				mBannerText.setText(ADV_TITLES[position]);
				for (int i = 0; i < mIndicator.getChildCount(); i++) {
					((ImageView) mIndicator.getChildAt(i)).setImageResource(i == position ? R.drawable.ic_point_checked
							: R.drawable.ic_point_normal);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		render(false);
		// A fragment that the pager keeps resumed off-screen has a false hint, so only the page
		// shown starts the rotation.
		if (getUserVisibleHint()) {
			resumeAdvHandler();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelAdvHandler();
	}

	@Override
	public void render(boolean flush) {
		LogUtil.d(TAG, "===render===");
		if (mRootView == null) {
			return;
		}
		mTitleView.updatePushMsg();
		// Counts unread notices in the local push table again on each render.
		mMsgNum.setText(getString(R.string.fg_home_push_msg_num, DBPushManager.getUnreadPushCount(mContext)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fg_home_msg_root:
			startActivity(new Intent(mContext, ACPush.class));
			break;
		case R.id.fg_home_lesson_root:
			changeTab(1);
			break;
		case R.id.fg_home_check_root:
			changeTab(2);
			break;
		case R.id.fg_home_team_root:
			changeTab(3);
			break;
		case R.id.fg_home_more_root:
			changeTab(4);
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	private void changeTab(int checkID) {
		if (mChangeTab != null) {
			mChangeTab.onClickTab(checkID);
		}
	}

	private class AdvAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ADV_TITLES.length;
		}

		@Override
		public Object getItem(int position) {
			return ADV_TITLES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every item shows the same drawable; only the caption changes with the position.
			ImageView iv = convertView == null ? new ImageView(mContext) : (ImageView) convertView;
			iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(R.drawable.fr_home_adv);
			return iv;
		}
	}

	private class MyBR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BR.ACTION_UPDATE_NOTICE.equals(intent.getAction())) {
				render(false);
			}
		}

		public void register(Context context) {
			context.registerReceiver(this, new IntentFilter(BR.ACTION_UPDATE_NOTICE));
		}

		public void unregister(Context context) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException;
				// swallowing it makes a repeated unregister harmless.
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
