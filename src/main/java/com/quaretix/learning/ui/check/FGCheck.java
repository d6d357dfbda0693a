/*
 * Hosts a two-page exam list, FGChecking and FGChecked, in a ViewPager with two clickable tab
 * labels. onCreateView inflates and wires the layout once and caches it. Tab clicks and page
 * swipes both go through setTabTextColor, so the highlighted label and underline follow the
 * current page. Selecting a page asks that fragment to render, and the title view refreshes its
 * push message on every resume.
 */
package com.quaretix.learning.ui.check;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.control.TitleViewPushMsg;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FGCheck extends BaseFragment{
	private static final String TAG = "FGCheck";
	
	private View mRootView;
	private ViewPager mViewPager;
	/**
	 * Shared with the adapter, so the pager's pages are exactly this list; initView fixes the
	 * entries at index 0 and 1.
	 */
	private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();
	private TextView mTabText1,mTabText2;
	private TitleViewPushMsg mTitleView;
	
	private ImageView mLine1,mLine2;
	private Adapter mAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "===onCreate===");
	}

	@Override
	public void onResume() {
		super.onResume();
		mTitleView.updatePushMsg();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		LogUtil.d(TAG, "===onCreateView===");
		// The root view is built only on the first call; later calls keep it and ask the first
		// page to render with forceInit true.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fg_check_new, null);
			initView(mRootView);
			render(false);
		} else {
			mFragments.get(0).render(true);
		}
		
		// A cached view may still be attached to its previous container, and a view can have only
		// one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}
		return mRootView;
	}

	private void initView(View mRootView) {
		mTitleView = (TitleViewPushMsg) mRootView.findViewById(R.id.fg_check_title);
		mTitleView.getmBack().setVisibility(View.GONE);
		mViewPager = (ViewPager) mRootView.findViewById(R.id.fg_check_vp);
		mTabText1 = (TextView) mRootView.findViewById(R.id.fg_check_tab_text1);
		mTabText2 = (TextView) mRootView.findViewById(R.id.fg_check_tab_text2);
		mTabText1.setOnClickListener(this);
		mTabText2.setOnClickListener(this);
		mLine1 = (ImageView) mRootView.findViewById(R.id.fg_check_tab_line1);
		mLine2 = (ImageView) mRootView.findViewById(R.id.fg_check_tab_line2);
		
		mFragments.add(FGChecking.getInstance());
		mFragments.add(FGChecked.getInstance());
		mFragments.get(0).mIsFirstShowPage = true;
		FragmentManager fm = getChildFragmentManager();
		mAdapter = new Adapter(fm, mFragments);
		// A limit equal to the page count keeps both pages alive instead of recreating them on
		// swipe.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		setTabTextColor(0);
		initTabLineCursor(1);
	}
	
	public void initTabLineCursor(int figure){
		
	}
	
	@Override
	public void render(boolean forceInit) {
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int position) {
			LogUtil.d(TAG, "onPageScrollStateChanged===>"+position);
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			LogUtil.d(TAG, "onPageSelected===>"+position);
			// getCurrentItem already equals position here, so the newly shown page renders without
			// forcing init.
			mFragments.get(mViewPager.getCurrentItem()).render(false);
			setTabTextColor(position);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fg_check_tab_text1:
			// setCurrentItem fires onPageSelected only when the page actually changes; the direct
			// colour call also covers a click on the tab that is already current.
			if (mFragments.size() > 0) {
				mViewPager.setCurrentItem(0);
				setTabTextColor(0);
			}
			break;
		case R.id.fg_check_tab_text2:
			if (mFragments.size() > 0) {
				mViewPager.setCurrentItem(1);
				setTabTextColor(1);
			}
			break;
		}
	}
	
	/**
	 * Highlights the tab for position 0 or 1 and shows only its underline; any other position
	 * leaves the tabs unchanged.
	 */
	public void setTabTextColor(int position) {
		switch (position) {
		case 0:
			mTabText1.setTextColor(0xff3e9301);
			mTabText2.setTextColor(0xff222222);
			mLine1.setVisibility(View.VISIBLE);
			mLine2.setVisibility(View.INVISIBLE);
			break;
		case 1:
			mTabText2.setTextColor(0xff3e9301);
			mTabText1.setTextColor(0xff222222);
			mLine2.setVisibility(View.VISIBLE);
			mLine1.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	class Adapter extends FragmentPagerAdapter {

		/**
		 * Holds the fragment's own list rather than a copy.
		 */
		private List<BaseFragment> fragments;

		public Adapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragments.get(arg0);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
