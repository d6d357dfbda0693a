/*
 * Base for fragments that caches the host activity as mContext, plus the shared DBUtil and User
 * instances, in onCreate, so these fields are null before onCreate runs. Subclasses must implement
 * render and may override onClick, which does nothing here.
 */
package com.quaretix.learning.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quaretix.learning.bean.User;
import com.quaretix.learning.db.DBUtil;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = "BaseFragment";
	public Context mContext;
	public DBUtil mDBUtil;
	public User mUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mDBUtil = DBUtil.getInstance(mContext);
		mUser = User.getInstance(mContext);
	}
	
	public volatile boolean mIsRenderred = false;
	public volatile boolean mIsFirstShowPage = false;
	
	public abstract void render(final boolean flush);
	
	@Override
	public void onClick(View v) {
	}
}
