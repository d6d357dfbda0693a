/*
 * Shows one message's title and body, either directly from intent extras or, for push messages,
 * loaded from the server by id. onCreate reads the extras, builds the views with initView, then
 * branches on the from value. The server path shows a progress dialog until the callback arrives
 * and then hands the result to updateUI.
 */
package com.quaretix.learning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.TitleViewNormal;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import org.json.JSONObject;

public class ACPushDetail extends BaseAC {
	
	public static final int FROM_ADV = 0;
	public static final int FROM_PUSH = 1;
	
	/**
	 * Static, so every instance sees the last launch's source. onCreate reassigns it before it is
	 * used.
	 */
	private static int mFrom = FROM_ADV;
	
	private String mId = "";
	private String mTitle = "";
	private String mContent = "";
	
	private TitleViewNormal mTitleViewNormal;
	private TextView mContentTV;
	private CustomProgressDialog mCustomProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_push_deatil);
		Intent intent = getIntent();
		mId = intent.getStringExtra("id");
		mTitle = intent.getStringExtra("title");
		mContent = intent.getStringExtra("content");
		// A missing from extra defaults to FROM_ADV, which shows the title and content extras as
		// given, even if they are null.
		mFrom = intent.getIntExtra("from", FROM_ADV);
		
		initView();
		
		switch (mFrom) {
		case FROM_ADV:
			updateUI(mTitle, mContent);
			break;
		case FROM_PUSH:
			initData();
			break;
		// An unknown from value leaves the screen empty.
		default:
			break;
		}
	}
	
	private void initView() {
		mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
		mTitleViewNormal = (TitleViewNormal) findViewById(R.id.ac_push_deatil_title);
		mContentTV = (TextView) findViewById(R.id.ac_push_deatil_content);
		
	}
	
	private void initData() {
		String url = "https://portal.example/mobileapp/lms/notice/Studentmobile/show.do?noticeuserId=" + mId + "&m0biletoken=" + mUser.m0biletoken + "&m0bile=Android4.1";
		mCustomProgressDialog.show();
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
			@Override
			public void onload(JSONObject data) {
				mCustomProgressDialog.dismiss();
				// The dialog is dismissed on every outcome, and a null response shows nothing
				// else. A data object with an error key shows that error as a toast, and a missing
				// data object shows a no-details toast.
				if (data != null) {
					Utils.showSessionTimeout(mContext, data);
					JSONObject obj = data.optJSONObject("data");
					if (obj != null) {
						if (obj.has("error")) {
							LogUtil.showToast(mContext, obj.optString("error"));
						} else {
							updateUI(obj.optString("title"), obj.optString("content"));
						}
					} else {
						LogUtil.showToast(mContext, "暂无消息详情");
					}
				}
				
			}
			@Override
			public void onFailed(String error) {
				mCustomProgressDialog.dismiss();
				LogUtil.showToast(mContext, error);
			}
		});
	}
	
	private void updateUI(String title, String content) {
		mTitleViewNormal.setTitle(title);
		mContentTV.setText(content);
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
