/*
 * In onCreate, every plain screen gets an initialised Config, itself as mContext, a freshly read
 * User and the DBUtil instance. Subclasses call super.onCreate first so that these are ready.
 */
package com.quaretix.learning.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.quaretix.learning.Config;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.db.DBUtil;

/**
 * Base of the plain screens. Layout buttons reach onClick through android:onClick="onClick".
 */
public class BaseAC extends Activity implements View.OnClickListener {

	protected Context mContext;
	protected User mUser;
	protected DBUtil mDbUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.init(getApplicationContext());
		mContext = this;
		mUser = User.getInstance(this);
		mDbUtil = DBUtil.getInstance(this);
	}

	/**
	 * Does nothing here, so subclasses override it only to handle their own buttons.
	 */
	@Override
	public void onClick(View v) {
	}
}
