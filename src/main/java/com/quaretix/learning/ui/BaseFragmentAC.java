/*
 * Sets up Config and mContext in onCreate for the screens that host fragments. Unlike BaseAC, it
 * keeps no User and no DBUtil.
 */
package com.quaretix.learning.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quaretix.learning.Config;

/**
 * Base of the screens that hold fragments. Layout buttons reach onClick through
 * android:onClick="onClick".
 */
public class BaseFragmentAC extends FragmentActivity implements View.OnClickListener {

	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.init(getApplicationContext());
		mContext = this;
	}

	/**
	 * Does nothing here; subclasses override it to handle their layout's clicks.
	 */
	@Override
	public void onClick(View v) {
	}
}
