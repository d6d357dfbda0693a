/*
 * A ViewPager with unchanged behaviour. The two-argument constructor is the one that layout
 * inflation calls.
 */
package com.quaretix.learning.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager (ACMainViewPager), inflated from its layout.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
