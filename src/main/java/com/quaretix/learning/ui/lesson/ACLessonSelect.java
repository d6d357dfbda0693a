/*
 * Shows a two-page ViewPager of lesson fragments, with two tab labels, a sliding indicator line
 * under them, and a title-bar button that opens ACSearch. initView fills the shared mFragments
 * list, hands it to the inner Adapter, and wires up the tab clicks and the page listener. A tab
 * click moves the pager; a page change recolors the labels and calls render(false) on the fragment
 * now shown. The indicator's size is set once after layout, and its left margin is recomputed on
 * every scroll event.
 */
package com.quaretix.learning.ui.lesson;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.control.TitleViewNormal;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.ui.BaseFragmentAC;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程精选界面
 */
public class ACLessonSelect extends BaseFragmentAC {

	private static final String TAG = "ACLessonSelect";

	private ViewPager mViewPager;
	private Adapter mAdapter;
	private TextView mTabText1;
	private TextView mTabText2;
	private ImageView mTabLine;

	private TitleViewNormal mTitleView;
	
	/**
	 * The Adapter holds this same list instance, so its order fixes page positions: index 0 is
	 * FGLessonSelectMoster and index 1 is FGLessonSelectNewest.
	 */
	private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "===onCreate===");
		setContentView(R.layout.ac_lesson_select);
		initView();
	}
	
	private void initView() {
		mTitleView = (TitleViewNormal) findViewById(R.id.ac_lesson_select_title);
		mTitleView.getmRight().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
		mTitleView.setRightListener(new TitleViewNormal.OnRightClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(mContext, ACSearch.class));
			}
		});
		
		mViewPager = (ViewPager) findViewById(R.id.ac_lesson_select_vp);
		mTabText1 = (TextView) findViewById(R.id.ac_lesson_select_tab_text1);
		mTabText2 = (TextView) findViewById(R.id.ac_lesson_select_tab_text2);
		
		mTabText1.setOnClickListener(this);
		mTabText2.setOnClickListener(this);
		
		mFragments.add(FGLessonSelectMoster.getInstance());
		mFragments.add(FGLessonSelectNewest.getInstance());

		// Only the first page gets this flag, since it is the page the pager opens on.
		mFragments.get(0).mIsFirstShowPage = true;
		
		FragmentManager fm = getSupportFragmentManager();

		mAdapter = new Adapter(fm, mFragments);
		// A limit equal to the page count keeps both fragments alive instead of destroying the
		// off-screen one.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		
		setTabTextColor(0);
		
		final LinearLayout tabTextRoot = (LinearLayout) findViewById(R.id.ac_lesson_select_text_root);
		mTabLine = (ImageView) findViewById(R.id.ac_lesson_select_tab_line);
		// Posted so it runs after layout, when the widths are no longer zero. The line is half as
		// wide as the first tab and inset by a quarter of it, which centers it: a 200px tab gives
		// a 100px line at a 50px margin.
		mTabText1.post(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabTextRoot.getChildAt(0).getWidth() /2, LinearLayout.LayoutParams.MATCH_PARENT);
				params.leftMargin = mTabText1.getWidth() / 4;
				mTabLine.setLayoutParams(params);
			}
		});
		
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			LogUtil.d(TAG, "onPageSelected===>"+position);
			
			// Reads the pager's current item rather than position; after a selection both name the
			// same page.
			mFragments.get(mViewPager.getCurrentItem()).render(false);
			
			setTabTextColor(position);
			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mTabLine != null) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTabLine.getLayoutParams();
				// Moves the line one tab width per page plus the scroll fraction, using the first
				// tab's width for every tab. With 200px tabs, position 0 at offset 0.5 gives 50 +
				// 0 + 100 = 150, and position 1 at rest gives 250.
				params.leftMargin = mTabText1.getWidth() / 4  + mTabText1.getWidth() * position + (int) (mTabText1.getWidth() * positionOffset);
				mTabLine.setLayoutParams(params);
				mTabLine.invalidate();
				LogUtil.d(TAG, "onPageScrolled----->"+params.leftMargin);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			LogUtil.d(TAG, "onPageScrollStateChanged===>"+state);
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_lesson_select_tab_text1:
			// Recolors at once instead of waiting for onPageSelected, which recolors again when
			// the page actually changes.
			if (mFragments.size() > 0) {
				mViewPager.setCurrentItem(0);
				setTabTextColor(0);
			}
			break;
		case R.id.ac_lesson_select_tab_text2:
			if (mFragments.size() > 0) {
				mViewPager.setCurrentItem(1);
				setTabTextColor(1);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 根据当前位置更新头部控件颜色
	 */
	public void setTabTextColor(int index) {
		// Any index other than 0 or 1 leaves both colors as they are.
		switch (index) {
		case 0:
			mTabText1.setTextColor(0xff3e9301);
			mTabText2.setTextColor(0xff222222);
			break;
		case 1:
			mTabText2.setTextColor(0xff3e9301);
			mTabText1.setTextColor(0xff222222);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Backs the pager with the prebuilt fragments: getItem hands back the existing instance for a
	 * position and never creates one.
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
