/*
 * Hosts the main screen as a FragmentTabHost that is switched by a bottom RadioGroup rather than
 * by the host's own tab widget. Checking a radio button shows the tab with the matching tag, and
 * setTab re-checks buttons by position, which lets FGHome ask for a tab through its ChangeTab
 * callback. After the layout is built, onCreate starts NoticeService, posts a version check after
 * 2 s and an offline-file sync after 3 s; a server reply naming a different version opens a
 * non-cancelable update dialog. The back key is intercepted so that exiting needs confirmation and
 * then kills the process.
 */
package com.quaretix.learning.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quaretix.learning.Config;
import com.quaretix.learning.R;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.download.DownLoadManager;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.service.NoticeService;
import com.quaretix.learning.ui.check.FGCheck;
import com.quaretix.learning.ui.home.FGHome;
import com.quaretix.learning.ui.lesson.FGLesson;
import com.quaretix.learning.ui.more.FGMore;
import com.quaretix.learning.ui.more.UIUtils;
import com.quaretix.learning.ui.team.FGTeam;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import org.json.JSONObject;

public class ACMainGroup extends BaseFragmentAC {
	private FragmentTabHost mTabHost;

	private final static String TAB_HOME = "tab_home";
	private final static String TAB_LESSON = "tab_lesson";
	private final static String TAB_CHECK = "tab_check";
	private final static String TAB_TEAM = "tab_team";
	private final static String TAB_MORE = "tab_more";
	private static final String TAG = "ACMainGroup";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_main_group);
		LogUtil.d(TAG, "===onCreate===");
		Intent intent = new Intent(this, NoticeService.class);
		startService(intent);
		initView();
		 // The returned instance is discarded; only what getInstance itself does with this
		 // activity matters here.
		 DownLoadManager.getInstance(this);
		 // mGroup serves as the handler for both delayed tasks, so initView must run first or this
		 // line throws NullPointerException; the delays put the update check at 2000 ms and the
		 // offline sync at 3000 ms after startup.
		 mGroup.postDelayed(new Runnable() {
			@Override
			public void run() {
				//检测更新
				updateVersion();
				
			}
		}, 2000);
		 
		 
	 
		mGroup.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 同步离线文件
				LogUtil.d("hy", "mainview 同步");
				UIUtils.syncOffline(mContext);
			}
		}, 3000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "===onResume===");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private RadioGroup mGroup;
	private RadioButton mRadioButton0;
	private RadioButton mRadioButton1;
	private RadioButton mRadioButton2;
	private RadioButton mRadioButton3;
	private RadioButton mRadioButton4;

	private void initView() {
		mGroup = (RadioGroup) findViewById(R.id.ac_main_radiogroup);
		// The listener is attached before any tab exists, but the first check comes from the
		// setChecked call after the last addTab, so its setCurrentTabByTag calls find their tags.
		mGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mRadioButton0 = (RadioButton) findViewById(R.id.radio_button0);
		mRadioButton1 = (RadioButton) findViewById(R.id.radio_button1);
		mRadioButton2 = (RadioButton) findViewById(R.id.radio_button2);
		mRadioButton3 = (RadioButton) findViewById(R.id.radio_button3);
		mRadioButton4 = (RadioButton) findViewById(R.id.radio_button4);
		// setTab later casts every child of mGroup to RadioButton, so the group must hold only
		// radio buttons, in tab order.
		for (int i = 0; i < mGroup.getChildCount(); i++) {
			mGroup.getChildAt(i).setOnClickListener(this);
		}
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The indicators carry only the tag text; users switch tabs through the RadioGroup.
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME),
				FGHome.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_LESSON).setIndicator(TAB_LESSON),
				FGLesson.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_CHECK).setIndicator(TAB_CHECK),
				FGCheck.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_TEAM).setIndicator(TAB_TEAM),
				FGTeam.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MORE).setIndicator(TAB_MORE),
				FGMore.class, null);
		// If this changes the check state, mOnCheckedChangeListener runs and shows TAB_HOME.
		mRadioButton0.setChecked(true);
		// FGHome passes a position, not a view id: for example, 2 checks the third child of
		// mGroup, which fires onCheckedChanged with that child's id and shows TAB_CHECK when that
		// child is radio_button2.
		FGHome.setmChangeTab(new FGHome.ChangeTab() {
			@Override
			public void onClickTab(int checkID) {
				setTab(checkID);
			}
		});
	}

	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each case pairs a button id with a tab tag and the same position, and setTab then
			// leaves only that position checked.
			switch (checkedId) {
			case R.id.radio_button0:
				mTabHost.setCurrentTabByTag(TAB_HOME);
				setTab(0);
				break;
			case R.id.radio_button1:
				mTabHost.setCurrentTabByTag(TAB_LESSON);
				setTab(1);
				break; 
			case R.id.radio_button2:
				mTabHost.setCurrentTabByTag(TAB_CHECK);
				setTab(2);
				break;
			case R.id.radio_button3:
				mTabHost.setCurrentTabByTag(TAB_TEAM);
				setTab(3);
				break;
			case R.id.radio_button4:
				mTabHost.setCurrentTabByTag(TAB_MORE);
				setTab(4);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		LogUtil.d("hy", " main onBackPressed");
		super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LogUtil.d("hy", " main back");
		// Only the first ACTION_DOWN of BACK, with repeat count 0, is consumed and replaced by the
		// exit dialog; repeats, key-ups and all other keys go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("确定退出程序吗?");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((Activity) mContext).finish();
						// After finish, killProcess ends this app's process at once.
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public void setTab(int selectPos) {
		// A position outside 0 to count-1 leaves every button unchecked.
		int count = mGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			RadioButton tab = (RadioButton) mGroup.getChildAt(i);
			if (i != selectPos) {
				tab.setChecked(false);
			} else {
				tab.setChecked(true);
			}
		}
	}
	
	private void updateVersion(){
		String url = "https://app-server.example/mobileapp/android/Version/updateVersion.do";
		// The query string carries the session token from User and a fixed platform value.
		url += "?m0biletoken="+User.getInstance(mContext).m0biletoken+"&m0bile=Android4.1";
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
			
			@Override
			public void onload(JSONObject data) {
				 // A null reply is ignored; showSessionTimeout is given the whole reply before the
				 // nested "data" object is read, and a missing "data" ends handling.
				 if(data!=null){
					 Utils.showSessionTimeout(mContext, data);
					 JSONObject obj = data.optJSONObject("data");
					 if(obj == null){
						 return;
					 }
					 if(!TextUtils.isEmpty(obj.optString("error"))){
						 LogUtil.showToast(mContext, obj.optString("error"));
					 }else{
						 Version v = new Version(obj);
						 // Versions are compared as text, not as numbers: if VERSION_CODE() is
						 // "11", an upgrade of "12" or of "10" shows the dialog, while "11" or an
						 // empty value shows nothing.
						 if(!TextUtils.isEmpty(v.upgrade) && !Config.VERSION_CODE().equals(v.upgrade)){
							 showUpdateDialog(v);
						 }
					 }
				 }
			}
			
			@Override
			public void onFailed(String error) {
				// An empty failure message produces no toast.
				if(!TextUtils.isEmpty(error)){
					 LogUtil.showToast(mContext, error);
				 }
			}
		});
	}
	
	
	/**
	 * Holds one update reply; optString yields "" for missing keys, so the fields are never null,
	 * and the JSON keys differ from the field names (context to desc, address to url,
	 * forcedUpgrade to isForce).
	 */
	static class Version {
		public String upgrade;
		public String desc;
		public String url;
		public String isForce;
		private Version(){
			
		}
		private Version(JSONObject obj){
			upgrade = obj.optString("upgrade");
			desc = obj.optString("context");
			url = obj.optString("address");
			isForce = obj.optString("forcedUpgrade");
		}
	}
	
	private void showUpdateDialog(final Version v){
		final String isForce = v.isForce;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// setCancelable(false) below means back and outside touches cannot close the dialog, so
		// the user must choose one of the two buttons.
		builder.setTitle("版本更新提示")
		.setIcon(R.drawable.ic_launcher)
	
		.setMessage(v.desc)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String url = v.url;
								// With an empty url nothing is opened, but the dialog still
								// closes.
								if (!TextUtils.isEmpty(url)) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										mContext.startActivity(intent);
										// finish runs only after startActivity succeeds; if no app
										// can handle the link, the exception is printed and this
										// screen stays open.
										finish();
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						})
				.setNegativeButton("关闭", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the exact text "true" forces an exit; any other value, including
						// "", just closes the dialog.
						if ("true".equals(isForce)) {
							System.exit(0);
						}
					}
				}).setCancelable(false);
     
		builder.create().show();

	}
	
	/**
	 * Stored in the default shared preferences under "APK_URL", and commit writes synchronously;
	 * getApkUrl returns null until a value has been saved.
	 */
	public final void saveApkUrl(String url) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		pref.edit().putString("APK_URL", url).commit();
	}

	public final String getApkUrl() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return pref.getString("APK_URL", null);
	}
}
