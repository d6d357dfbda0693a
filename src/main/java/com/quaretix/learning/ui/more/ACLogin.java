/*
 * Logs a user in and then forwards to the activity that requested the login. On start, the screen
 * fills in the saved name and password from mUser when the remember preference is set. Tapping the
 * checkbox stores that choice in the User preferences. The login button checks the inputs and
 * posts the credentials together with device details. On success it saves the user through
 * mUser.saveData and sends MSG_SUCCESS to mHandler, which opens the class passed in the
 * NEXT_ACTIVITY extra and closes this screen.
 */
package com.quaretix.learning.ui.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quaretix.learning.Config;
import com.quaretix.learning.R;
import com.quaretix.learning.control.CustomHalfProgressDialog;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseAC;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 登陆
 */
public class ACLogin extends BaseAC {
	private static final String TAG = "ACLogin";
	private SharedPreferences mPref;
	private static final int MSG_SUCCESS = 0x01;
	private static final int MSG_FAILED = 2;
	/**
	 * Intent extra key whose value is the Activity Class to start once login succeeds.
	 */
	public static final String NEXT_ACTIVITY="next_activity";
	private String mPassword;
	private String mOriginalName;
	private AutoCompleteTextView mUserNameEdit;
	private EditText mPasswordEdit;
	private CheckBox mCheckbox;
	private CustomHalfProgressDialog mLoading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_login);
		initView();
	}

	/**
	 * Only MSG_SUCCESS is acted on, and the object attached to the message is not read.
	 */
	private  Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_SUCCESS:
				go2NextActivity();
				break;
				
			default:
				break;
			}
		};
	};


	private void initView() {
		
		mPref = mContext.getSharedPreferences("User", Context.MODE_PRIVATE);
		mUserNameEdit = (AutoCompleteTextView) findViewById(R.id.ac_login_edittext_username);
		mPasswordEdit = (EditText) findViewById(R.id.ac_login_edittext_password);
		mCheckbox = (CheckBox) findViewById(R.id.ac_login_line_checkbox);
		mLoading=new CustomHalfProgressDialog(mContext);
		// The preference is stored as the string true or false. A missing key counts as checked,
		// so a first launch fills the fields from mUser.
		if ("true".equals(mPref.getString("checkbox", "true"))) {
			mCheckbox.setChecked(true);
			mUserNameEdit.setText(mUser.originalName);
			mPasswordEdit.setText(mUser.password);
		} else {
			mCheckbox.setChecked(false);
			mUserNameEdit.setText("");
			mPasswordEdit.setText("");
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_login_line_checkbox: {
			SharedPreferences.Editor e = mPref.edit();
			if (mCheckbox.isChecked()) {
				e.putString("checkbox", "true");
			} else {
				e.putString("checkbox", "false");
			}
			// The choice is written at the moment the box is tapped, not when login succeeds.
			e.commit();
		}
			break;
		case R.id.ac_login_btn_login: { // 登录
			sendLogin();
		}
			break;
		case R.id.ac_login_btn_cancel: {  // 取消
			finish();
		}
			break;

		default:
			break;
		}
		
		// The base handler runs for every click after the local cases, including after cancel has
		// called finish().
		super.onClick(v);
	}

	private void sendLogin() {
		// Both fields are trimmed before the empty check, so whitespace-only input is rejected
		// before the dialog is shown. The same trimmed values are the ones sent and later saved.
		if(TextUtils.isEmpty(mUserNameEdit.getText().toString().trim())
				|| TextUtils.isEmpty(mPasswordEdit.getText().toString().trim())){
			LogUtil.showToast(mContext, "用户名或密码参数不能为空~");
			return;
		}
		mLoading.show();
		mOriginalName=mUserNameEdit.getText().toString().trim();
		mPassword=mPasswordEdit.getText().toString().trim();
		// 初始化请求URL
		String url="https://lms.example/mobileapp/login/login/loginValidation.do?";
		
		ArrayList<NameValuePair> nvps=new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("m0bile", "Android4.1"));
		nvps.add(new BasicNameValuePair("j_username", mOriginalName));
		nvps.add(new BasicNameValuePair("j_password", mPassword));
		// Sent as width*height, for example 720*1280.
		nvps.add(new BasicNameValuePair("display", Config.SCREEN_WIDTH()+"*"+Config.SCREEN_HEIGHT()));
		nvps.add(new BasicNameValuePair("os-build-model", Build.MODEL));
		nvps.add(new BasicNameValuePair("os-build-version-sdk",Build.VERSION.SDK_INT+""));
		nvps.add(new BasicNameValuePair("os-build-version-release", Build.VERSION.RELEASE));
		
		HttpPool.getInstance(mContext).submitPost(url, nvps, new HttpCallback() {
			@Override
			public void onload(JSONObject data) {
				removeLoading();
				// Three outcomes: no response or no data object gives a generic failure toast, a
				// data object with an error key shows that error text, and anything else is
				// treated as success.
				if(null!=data){
					JSONObject userInfo=data.optJSONObject("data");
					if(userInfo==null){
						LogUtil.showToast(mContext, "登录失败");
					}else if(userInfo.has("error")){
						// 登录出错
						String loginError=userInfo.optString("error");
						LogUtil.showToast(mContext, loginError);
					}else{
						// 登录成功--->保存数据
						saveUserInfo(userInfo);
						mHandler.sendMessage(mHandler.obtainMessage(MSG_SUCCESS, userInfo));
					}
				}else{
					LogUtil.showToast(mContext, "登录失败");
				}
			}

			@Override
			public void onFailed(String message) {
				removeLoading();
				// An empty failure message closes the dialog without any toast.
				if(!TextUtils.isEmpty(message))
					LogUtil.showToast(mContext, message);
			}
		});
	}

	private void saveUserInfo(JSONObject userInfo) {
		mUser.saveData(userInfo, mOriginalName, mPassword);
	}

	private void go2NextActivity(){
		// When the extra is missing, the screen simply finishes and control goes back to whatever
		// started it.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> nextActivityClass = (Class<? extends Activity>) getIntent()
				.getSerializableExtra(NEXT_ACTIVITY);

		LogUtil.d(TAG, "nextActivityClass:"+nextActivityClass);
		if (null != nextActivityClass) {
			Bundle extras = getIntent().getExtras();
			Intent i = new Intent(mContext, nextActivityClass);
			// All extras of the incoming intent are forwarded, including NEXT_ACTIVITY itself.
			i.putExtras(extras);
			startActivity(i);
		}
		finish();
	}
	
	private void removeLoading(){
		// Checks that the dialog exists and is showing, so the success and failure paths can both
		// call this without error.
		if(mLoading!=null && mLoading.isShowing()){
			mLoading.dismiss();
		}
	}
}
