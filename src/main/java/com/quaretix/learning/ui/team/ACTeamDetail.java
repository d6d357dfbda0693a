/*
 * Shows one training passed in through the intent: its name, sponsor and date range in header text
 * views, and two fragment pages in a ViewPager that a radio group mirrors. initView reads the
 * intent extra, builds the pages and wires the listeners. Radio clicks move the pager, and page
 * changes check the matching button and ask the selected page to render. A successful result for
 * request code 10 forces the first page to reload. The fragments read the public mTraining field,
 * so it must be set before they load data.
 */
package com.quaretix.learning.ui.team;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Training;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.ui.BaseFragmentAC;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ACTeamDetail extends BaseFragmentAC {

	private static final String TAG = "ACTeamDetail";

	private ViewPager mViewPager;
	private Adapter mAdapter;
	private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();

	private RadioGroup mRadioGroup;

	private TextView mName, mOrgname, mTime;
	public Training mTraining;
	/**
	 * onActivityResult checks for this request code; a result with any other code never triggers a
	 * reload.
	 */
	private static final int REQUESTCODE_QR = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_team_detail);
		this.initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Button 2 maps to page 1 and button 0 to page 0; setCurrentItem then fires
		// onPageSelected, which renders that page and checks the matching button.
		switch (v.getId()) {
		case R.id.ac_team_detail_radio_button2:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.ac_team_detail_radio_button0:
			mViewPager.setCurrentItem(0);
			break;
		}

		super.onClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (resultCode) {
		case RESULT_OK:
			LogUtil.d(TAG, "RESULT_OK");

			// Only page 0 is told to refresh, with true as the force flag.
			if (requestCode == REQUESTCODE_QR) {
				/* 通知刷新列表 */
				mFragments.get(0).render(true);
			}

			break;
		case RESULT_CANCELED:
			LogUtil.d(TAG, "RESULT_CANCELED");
			break;
		case RESULT_FIRST_USER:
			LogUtil.d(TAG, "RESULT_FIRST_USER");
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void initView() {
		// FGTeam's item click puts this extra; when it is absent, mTraining stays null and the
		// header keeps the layout's text.
		mTraining = (Training) this.getIntent().getSerializableExtra(
				"training");

		mName = (TextView) this.findViewById(R.id.ac_team_detail_name);
		mOrgname = (TextView) this.findViewById(R.id.ac_team_detail_orgname);
		mTime = (TextView) this.findViewById(R.id.ac_team_detail_time);
		mRadioGroup = (RadioGroup) this
				.findViewById(R.id.ac_team_detail_radiogroup);

		/* init data */
		mFragments.clear();
		mViewPager = (ViewPager) this.findViewById(R.id.ac_team_detail_fgview);
		mFragments.add(new FGTeamDetailLesson());
		mFragments.add(new FGTeamDetailComment());
		// The page listener is attached only after setCurrentItem(0), so no onPageSelected fires
		// for the first page; this flag lets page 0 load from its own onCreateView instead.
		mFragments.get(0).mIsFirstShowPage = true;
		FragmentManager fm = getSupportFragmentManager();
		mAdapter = new Adapter(fm, mFragments);
		// Keeping every page alive means a page's fragment, and the list it loaded, survives being
		// swiped away; with two pages the limit is 2.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		
		if (mTraining != null) {
			mName.setText(mTraining.trainName);
			mOrgname.setText(mTraining.sponsorName);
			mTime.setText(mTraining.beginDate
					+ " ~ "
					+ mTraining.endDate);
		}
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			LogUtil.d(TAG, "onPageSelected===>" + position);
			// For the comment page, render(false) loads only on its first showing. The radio
			// group's child at the same index is checked, so its children must be in page order.
			mFragments.get(mViewPager.getCurrentItem()).render(false);
			((RadioButton) mRadioGroup.getChildAt(position)).setChecked(true);
		}
	};

	/**
	 * Serves fragments from the shared mFragments list; FragmentPagerAdapter keeps created
	 * fragments in the FragmentManager, so getItem is only called the first time a position is
	 * needed.
	 */
	class Adapter extends FragmentPagerAdapter {

		private List<BaseFragment> fragments;

		public Adapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
