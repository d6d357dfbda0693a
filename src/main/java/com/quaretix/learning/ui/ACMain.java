/*
 * Builds the main screen as a five-tab FragmentTabHost that shows the home, lesson, check, team
 * and more fragments. onCreate loads the layout, initialises Config with the application context,
 * starts NoticeService and then builds the tabs. The three parallel arrays mTabFragments,
 * mTabImages and mTabTexts are read with the same index, so they must keep the same length and
 * order.
 */
package com.quaretix.learning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaretix.learning.Config;
import com.quaretix.learning.R;
import com.quaretix.learning.service.NoticeService;
import com.quaretix.learning.ui.check.FGCheck;
import com.quaretix.learning.ui.home.FGHome;
import com.quaretix.learning.ui.lesson.FGLesson;
import com.quaretix.learning.ui.more.FGMore;
import com.quaretix.learning.ui.team.FGTeam;
import com.quaretix.learning.utils.LogUtil;

public class ACMain extends BaseFragmentAC {
	private static final String TAG = "ACMain";
	private FragmentTabHost mTabHost;
	private LayoutInflater layoutInflater;

	/**
	 * Index i here goes with the drawable and the label at index i in the next two arrays;
	 * initView takes its loop count from this array, so a shorter image or text array would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private Class mTabFragments[] = new Class[] { FGHome.class, FGLesson.class,
			FGCheck.class, FGTeam.class, FGMore.class };
	private int mTabImages[] = new int[] { R.drawable.selector_home_btn_0,
			R.drawable.selector_home_btn_1, R.drawable.selector_home_btn_2,
			R.drawable.selector_home_btn_3, R.drawable.selector_home_btn_4 };
	private String mTabTexts[] = new String[] { "首页", "我的课程", "我的考试", "我的班级",
			"更多" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_main);
		Config.init(getApplicationContext());
		LogUtil.d(TAG, "===onCreate===");
		Intent intent = new Intent(this, NoticeService.class);
		startService(intent);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "===onResume===");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void initView() {
		layoutInflater = LayoutInflater.from(this);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab; R.id.realtabcontent is the container that holds the
		// selected tab's fragment.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int count = mTabFragments.length;
		for (int i = 0; i < count; i++) {
			// The label is also the tab tag, so onTabChanged receives the label text as tabId, and
			// the labels must be unique.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTabTexts[i]).setIndicator(
					getTabItemView(i));
			mTabHost.addTab(tabSpec, mTabFragments[i], null);
			// getChildAt(i) works because indicators are added in loop order, so the i-th widget
			// child belongs to the i-th tab.
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.selector_home_bg);
		}
		mTabHost.setOnTabChangedListener(mOnTabChangeListener);
		FGHome.setmChangeTab(new FGHome.ChangeTab() {
			@Override
			public void onClickTab(int checkID) {
			}
		});
	}

	private TabHost.OnTabChangeListener mOnTabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			LogUtil.d(TAG, "tabId---->" + tabId);

		}
	};

	private View getTabItemView(int index) {
		// Inflated with a null parent and then handed to setIndicator, which attaches it to the
		// tab widget.
		View view = layoutInflater.inflate(R.layout.fragement_tab_item_view,
				null);

		ImageView imageView = (ImageView) view.findViewById(R.id.tab_item_icon);
		imageView.setImageResource(mTabImages[index]);

		TextView textView = (TextView) view.findViewById(R.id.tab_item_name);
		textView.setText(mTabTexts[index]);

		return view;
	}
}
