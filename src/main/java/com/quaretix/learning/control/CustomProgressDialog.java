/*
 * A Dialog with a frameless style that shows a layout chosen by the caller. The layout id is kept
 * by the constructor and applied only in onCreate.
 */
package com.quaretix.learning.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.quaretix.learning.R;

/**
 * A frameless loading dialog showing the given layout.
 */
public class CustomProgressDialog extends Dialog {

	private final int mLayoutRes;

	public CustomProgressDialog(Context context, int layoutRes) {
		super(context, R.style.Loading_Dialog_No_Frame);
		mLayoutRes = layoutRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because the window rejects feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mLayoutRes);
	}
}
