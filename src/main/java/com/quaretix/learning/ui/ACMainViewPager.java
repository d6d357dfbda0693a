/*
 * Shows the main screen as a CustomViewPager of five fragments kept in step with a bottom
 * RadioGroup. Checking a button moves the pager; a page change starts or stops the home fragment's
 * advert handler, re-renders the page now shown and re-checks the buttons through setTab. The two
 * directions do not loop, because checking a button that is already checked, or selecting the page
 * already shown, changes nothing.
 */
package com.quaretix.learning.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quaretix.learning.Config;
import com.quaretix.learning.R;
import com.quaretix.learning.control.CustomViewPager;
import com.quaretix.learning.ui.check.FGCheck;
import com.quaretix.learning.ui.home.FGHome;
import com.quaretix.learning.ui.lesson.FGLesson;
import com.quaretix.learning.ui.more.FGMore;
import com.quaretix.learning.ui.team.FGTeam;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ACMainViewPager extends BaseFragmentAC {
	
	private CustomViewPager  mViewPager;
	/**
	 * The index order is shared with the pager pages and the radio positions; onPageSelected casts
	 * index 0 to FGHome, so FGHome must stay first.
	 */
	private List<BaseFragment> mFragments = new ArrayList<>();
	private Adapter mAdapter;
	private static final String TAG = "ACMain";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_main_viewpager);
		Config.init(getApplicationContext());
		LogUtil.d(TAG, "===onCreate===");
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
	
	private RadioGroup mGroup;
	private RadioButton mRadioButton0;
	private RadioButton mRadioButton1;
	private RadioButton mRadioButton2;
	private RadioButton mRadioButton3;
	private RadioButton mRadioButton4;
	private void initView() {
		mViewPager = (CustomViewPager ) findViewById(R.id.ac_main_viewpager);
		mFragments.add(new FGHome());
		mFragments.add(new FGLesson());
		mFragments.add(new FGCheck());
		mFragments.add(new FGTeam());
		mFragments.add(new FGMore());
		// WARN 没有监听 默认 第一次显示第一个fragment
		mFragments.get(0).mIsFirstShowPage = true;
		FragmentManager fm = getSupportFragmentManager();
		mAdapter = new Adapter(fm, mFragments);

		// With the limit equal to the page count (5), no page is destroyed while off screen, so
		// the advert and render calls reach fragments that still have their views.
		mViewPager.setOffscreenPageLimit(mAdapter.getCount());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		// On a fresh adapter this selects the page that is already current, so onPageSelected does
		// not fire; setTab is not called, and the button text colours keep their layout values
		// until the first page change.
		mViewPager.setCurrentItem(0);
		
		
		mGroup = (RadioGroup) findViewById(R.id.ac_main_radiogroup);
		// The listener is registered before button 0 is checked, so that check may call
		// setCurrentItem(0), which leaves the pager as it is.
		mGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mRadioButton0 = (RadioButton) findViewById(R.id.radio_button0);
		mRadioButton0.setChecked(true);
		mRadioButton1 = (RadioButton) findViewById(R.id.radio_button1);
		mRadioButton2 = (RadioButton) findViewById(R.id.radio_button2);
		mRadioButton3 = (RadioButton) findViewById(R.id.radio_button3);
		mRadioButton4 = (RadioButton) findViewById(R.id.radio_button4);
		FGHome.setmChangeTab(new FGHome.ChangeTab() {
			@Override
			public void onClickTab(int checkID) {
				// FGHome passes a page index from 0 to 4.
				mViewPager.setCurrentItem(checkID);
			}
		});
	}
	
	
	
	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			LogUtil.d(TAG, "checkedId-->"+checkedId);
			// The button id maps to a page index; the resulting page change calls setTab, which
			// checks this same button again without any further change.
			switch (checkedId) {
			case R.id.radio_button0:
				mViewPager.setCurrentItem(0);
				break;
			case R.id.radio_button1:
				mViewPager.setCurrentItem(1);
				break;
			case R.id.radio_button2:
				mViewPager.setCurrentItem(2);
				break;
			case R.id.radio_button3:
				mViewPager.setCurrentItem(3);
				break;
			case R.id.radio_button4:
				mViewPager.setCurrentItem(4);
				break;
			default:
				break;
			}
		}
	};
	
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// 开启/关闭 自动切换广告栏
			if (mViewPager.getCurrentItem() == 0) {
				((FGHome) mFragments.get(0)).resumeAdvHandler();
			} else {
				((FGHome) mFragments.get(0)).cancelAdvHandler();
			}

			// 重新 刷新 当前显示的item
			mFragments.get(mViewPager.getCurrentItem()).render(false);
			setTab(position);
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	

	class Adapter extends FragmentPagerAdapter {
		private List<BaseFragment> fragments;

		public Adapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances built in initView; FragmentPagerAdapter asks for an item only
			// when the fragment manager has no fragment for that position yet.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	

	/**
	 * Besides checking, this sets the text colour: full-alpha white 0xFFFFFFFF for the selected
	 * button and grey 0xFF777777 for the rest.
	 */
	public void setTab(int selectPos) {
		LogUtil.d(TAG, "selectPos-->"+selectPos);
		int count = mGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			RadioButton tab = (RadioButton) mGroup.getChildAt(i);
			if(i!=selectPos){
				tab.setChecked(false);
				tab.setTextColor(0xFF777777);
			}else{
				tab.setChecked(true);
				tab.setTextColor(0xFFFFFFFF);
			}
		}
	}
}
