/*
 * A frameless loading dialog: the one-argument constructor applies the Loading_Dialog_No_Frame
 * style, onCreate drops the title bar and inflates the half-progress layout, and setText replaces
 * the message only for non-empty text.
 */
package com.quaretix.learning.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.quaretix.learning.R;

public class CustomHalfProgressDialog extends Dialog {

	private TextView mText;
	private Context mContext;

	public CustomHalfProgressDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public CustomHalfProgressDialog(Context context) {
		super(context, R.style.Loading_Dialog_No_Frame);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		// initView must follow requestWindowFeature, because Android requires window features to
		// be requested before setContentView.
		initView();

	}

	private void initView() {
		setContentView(R.layout.dialog_progress_half_default);
		mText = (TextView) findViewById(R.id.fragment_loading_dialog_msg);
	}


	/**
	 * Call only after the dialog has been created, since mText is assigned in onCreate; null or
	 * empty text keeps the layout's default message.
	 */
	public void setText(String text){
		//如果为空则显示默认
		if (!TextUtils.isEmpty(text)){
			mText.setText(text);
		}
	}

}
