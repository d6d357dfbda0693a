/*
 * Startup screen that fades the logo in over two seconds, then opens ACMainGroup if the user is
 * logged in, or ACLogin with ACMainGroup as the next screen. When launched with the expected from
 * extra, it first logs in through the portal, and isFromXH holds navigation back until that
 * request ends. isPause and isStopped postpone navigation if the activity is paused when the
 * animation ends, and onResume resumes it. A manually entered host is stored statically and leads
 * to the same navigation.
 */
package com.quaretix.learning.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.more.ACLogin;
import com.quaretix.learning.utils.LogUtil;

import java.util.Date;

import org.json.JSONObject;

public class ACSplash extends BaseAC {
	private static final String TAG = "ACSplash";

	private static AutoCompleteTextView mHost;
	private Button mOk;

	/**
	 * Static so getmHostStr can be called without an instance. It stays null until the ok button
	 * is handled.
	 */
	private static String mHostStr;

	private boolean isPause = false;

	private boolean isStopped = false;

	private boolean isFromXH = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_splash);

		initView();

		loginFromXHPlatform();
	}

	private void initView() {
		mHost = (AutoCompleteTextView) findViewById(R.id.ac_splash_host);
		mOk = (Button) findViewById(R.id.ac_splash_ok);

		ImageView logo = (ImageView) findViewById(R.id.ac_splash_logo);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(2000);
		logo.startAnimation(alphaAnimation);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				loadRunner.run();
			}
		});
	}

	private final Runnable loadRunner = new Runnable() {

		@Override
		public void run() {
			LogUtil.d(TAG, "loadRunner.........");
			// While paused, this records that navigation is still owed so onResume can call run
			// again, instead of starting an activity in the background.
			if (isPause) {
				LogUtil.d(TAG, "loadRunner.........return");
				isStopped = true;
			} else {
				if (isFromXH) {
					LogUtil.d(TAG, "loadRunner.........from xh");
					// While the portal login is pending, this re-posts itself every second on the
					// decor view until the callback clears isFromXH.
					getWindow().getDecorView().postDelayed(loadRunner, 1000);
				} else {
					LogUtil.d(TAG, "loadRunner.........go go");
					Intent intent = new Intent();
					Class<?> activity;
					if (mUser.isLogin()) {
						activity = ACMainGroup.class;
					} else {
						activity = ACLogin.class;
						intent.putExtra("next_activity", ACMainGroup.class);
					}
					intent.setClass(ACSplash.this, activity);
					startActivity(intent);
					finish();
				}
			}
		}
	};

	public static String getmHostStr() {
		LogUtil.d("hy", "mHostStr:" + mHostStr);
		// A null or empty host falls back to the built-in default address.
		return TextUtils.isEmpty(mHostStr) ? "http://203.0.113.2:7008/exam/" : mHostStr;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_splash_ok:
			// The entry is trimmed, so an all-blank entry becomes empty and getmHostStr returns
			// the default.
			mHostStr = mHost.getText().toString().trim();
			go2MainView();
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	private void go2MainView() {
		Intent intent = new Intent();
		Class<?> activity;
		if (User.getInstance(mContext).isLogin()) {
			activity = ACMainGroup.class;
		} else {
			activity = ACLogin.class;
			intent.putExtra("next_activity", ACMainGroup.class);
		}
		intent.setClass(this, activity);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
		// Runs only when loadRunner bailed out during a pause; otherwise the animation end still
		// triggers navigation.
		if (isStopped) {
			isStopped = false;
			loadRunner.run();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	/**
	 * 验证是否通过门户平台登录
	 */
	private void loginFromXHPlatform() {
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		final String from = intent.getStringExtra("from");
		LogUtil.d(TAG, "AUTH==>" + name + " ,from: " + from);
		// Any other from value, including none, skips the portal login and leaves isFromXH false,
		// so navigation happens right after the animation.
		if (TextUtils.isEmpty(from) || !"xinhua".equals(from)) {
			return;
		}
		String url = "";
		String pw = "";
		if (TextUtils.isEmpty(name)) { // no name given: reuse the stored credentials
			if (mUser.isLogin()) {
				url = "https://portal.example/mobileapp/login/login/loginValidation.do" + "?j_username=" + Uri.encode(mUser.name)
						+ "&j_password=" + Uri.encode(mUser.password) + "&m0bile=Android4.1";
				name = mUser.name;
				pw = mUser.password;
			} else {
				return;
			}
		} else { // name given: authenticate with a time based number
			// Builds a value from the current time in milliseconds. No password is sent on this
			// path, so pw is stored empty.
			long pwd = 7 * 111 * (new Date().getTime());
			url = "https://portal.example/mobileapp/login/login/loginValidation.do" + "?j_username=" + name + "&pwdnumber="
					+ pwd + "&m0bile=Android4.1";
			pw = "";
		}
		// Set only after a URL is built, so loadRunner keeps waiting until the request finishes.
		isFromXH = true;
		login(url, name, pw);
	}

	/**
	 * 通过门户平台登录并存储用户信息
	 */
	private void login(String url, final String name, final String pw) {
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
			@Override
			public void onload(JSONObject data) {
				// A null response or a missing data object passes null to saveUserInfo, which then
				// stores nothing. Either way isFromXH is cleared, so the waiting loadRunner
				// proceeds.
				JSONObject obj = data == null ? null : data.optJSONObject("data");
				if (obj != null && obj.has("error")) {
					LogUtil.showToast(mContext, obj.optString("error"));
				} else {
					saveUserInfo(obj, name, pw);
				}
				isFromXH = false;
			}

			@Override
			public void onFailed(String error) {
				LogUtil.showToast(mContext, error);
				isFromXH = false;
			}
		});
	}

	private void saveUserInfo(JSONObject data, String name, String pw) {
		if (data != null) {
			// Stores the response with the credentials that were used. On the name path the
			// password is the empty string.
			mUser.saveData(data, name, pw);
			LogUtil.d(TAG, "Login:" + mUser.isLogin());
		}
	}
}
