/*
 * Shows the details of one exam arrangement and controls entry to it. onCreate reads the launch
 * extras, builds the labelled rows in initView, then initData fetches the arrangement as JSON and
 * updateView fills the rows. The same fetch runs again whenever the receiver gets an update
 * broadcast. Tapping the start button calls getServerTime, which compares the stored begin time
 * with the server clock and either opens the exam through CheckUtils at once or counts down first.
 * onDestroy releases the countdown and the receiver.
 */
package com.quaretix.learning.ui.check;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.TimeCountCallback;
import com.quaretix.learning.control.enterTimeCountdown;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseAC;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ACCheckDetail extends BaseAC {
	/**
	 * Values of the "from" extra; only FROM_CHECKED changes behaviour, by hiding the start button
	 * in initView.
	 */
	public static final int FROM_CHECKING = 10;
	public static final int FROM_CHECKED = 11;
	
	public int mFrom = FROM_CHECKING;
	public String mId  = "";
	/**
	 * Team flag from the "team" extra; only the exact string "true" hides the begin and end time
	 * rows.
	 */
	private String mTeam = "";
	
	/**
	 * Countdown to the exam start, created by getServerTime and cancelled both before it is
	 * replaced and in onDestroy, so an old timer cannot launch the exam.
	 */
	private enterTimeCountdown mEnterTimeCountdown;
	private MyBR myBR;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_check_detail);
		
		// Extras are read before initView because the button and row visibility depend on mFrom
		// and mTeam; a missing "id" leaves mId null, which CheckUtils later rejects with a toast.
		Intent intent = getIntent();
		mFrom = intent.getIntExtra("from", FROM_CHECKING);
		mId = intent.getStringExtra("id");
		mTeam = intent.getStringExtra("team");
		myBR = new MyBR();
		myBR.register(mContext);
		
		// initView must run first: it creates mCustomProgressDialog, which initData shows
		// immediately.
		initView();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops a pending countdown from starting the exam after this screen is
		// gone.
		if(mEnterTimeCountdown != null) {
			mEnterTimeCountdown.cancel();
		}
		if(myBR != null) {
			myBR.unregister(mContext);
		}
	}

	public void updatePushMsg(Context context) {
		
	}
	
	private TextView mNameLabel,mBeginTimeLabel,mEndTimeLabel,mDurationLabel,mPassMarkLabel,mScoreLabel;
	private TextView mNameText,mBeginTimeText,mEndTimeText,mDurationText,mPassMarkText,mScoreText;
	private TextView mStartText;
	/**
	 * Each detail row reuses one layout, so its title and description views are found inside each
	 * row container by the same ids; the last row's divider is hidden.
	 */
	private void initView() {
		mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
		
		mNameLabel = (TextView) findViewById(R.id.ac_check_detail_item_1).findViewById(R.id.ac_user_info_title);
		mBeginTimeLabel = (TextView) findViewById(R.id.ac_check_detail_item_2).findViewById(R.id.ac_user_info_title);
		mEndTimeLabel = (TextView) findViewById(R.id.ac_check_detail_item_3).findViewById(R.id.ac_user_info_title);
		mDurationLabel = (TextView) findViewById(R.id.ac_check_detail_item_4).findViewById(R.id.ac_user_info_title);
		mPassMarkLabel = (TextView) findViewById(R.id.ac_check_detail_item_5).findViewById(R.id.ac_user_info_title);
		mScoreLabel = (TextView) findViewById(R.id.ac_check_detail_item_6).findViewById(R.id.ac_user_info_title);
		findViewById(R.id.ac_check_detail_item_6).findViewById(R.id.ac_user_info_line).setVisibility(View.INVISIBLE);
		mNameText = (TextView) findViewById(R.id.ac_check_detail_item_1).findViewById(R.id.ac_user_info_desc);
		mBeginTimeText = (TextView) findViewById(R.id.ac_check_detail_item_2).findViewById(R.id.ac_user_info_desc);
		mEndTimeText = (TextView) findViewById(R.id.ac_check_detail_item_3).findViewById(R.id.ac_user_info_desc);
		mDurationText = (TextView) findViewById(R.id.ac_check_detail_item_4).findViewById(R.id.ac_user_info_desc);
		mPassMarkText = (TextView) findViewById(R.id.ac_check_detail_item_5).findViewById(R.id.ac_user_info_desc);
		mScoreText = (TextView) findViewById(R.id.ac_check_detail_item_6).findViewById(R.id.ac_user_info_desc);
		
		mStartText = (TextView) findViewById(R.id.ac_check_detail_btn).findViewById(R.id.ac_check_btn);
		
		if(FROM_CHECKED == mFrom) {
			findViewById(R.id.ac_check_detail_btn).setVisibility(View.GONE);
		}
		
		// For team exams the begin and end rows, dividers included, are hidden, but initData still
		// stores beginTime and getServerTime still uses it.
		if("true".equals(mTeam)) {
			findViewById(R.id.ac_check_detail_item_2).findViewById(R.id.ac_user_info_line).setVisibility(View.GONE);
			findViewById(R.id.ac_check_detail_item_3).findViewById(R.id.ac_user_info_line).setVisibility(View.GONE);
			mBeginTimeLabel.setVisibility(View.GONE);
			mEndTimeLabel.setVisibility(View.GONE);
			mBeginTimeText.setVisibility(View.GONE);
			mEndTimeText.setVisibility(View.GONE);
		}
		
		mNameLabel.setText("名称");
		mBeginTimeLabel.setText("开始时间");
		mEndTimeLabel.setText("结束时间");
		mDurationLabel.setText("考试时长");
		mPassMarkLabel.setText("通过分数");
		mScoreLabel.setText("您的成绩");
	}
	
	/**
	 * Requests the arrangement by mId with the session token and shows the progress dialog until
	 * either callback dismisses it. A null body or a missing data object leaves the rows as they
	 * are, and an error text is shown as a toast. On success the begin time and isMobile are kept
	 * in fields for getServerTime, and the rows are filled.
	 */
	private void initData() {
		String url =  "https://training.example/exam/mobileapp/exam/examuser/Arrangemobile/info.do?arrangeId=" + mId +"&m0biletoken=" + mUser.m0biletoken + "&m0bile=Android4.1";
			mCustomProgressDialog.show();
			HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
				@Override
				public void onload(JSONObject data) {
					mCustomProgressDialog.dismiss();
					if (data != null) {
						Utils.showSessionTimeout(mContext, data);
						JSONObject obj = data.optJSONObject("data");
						if (obj == null) {
							return;
						}
						if(!TextUtils.isEmpty(obj.optString("error"))) {
							LogUtil.showToast(mContext, obj.optString("error"));
						} else {
							Lesson exam = new Lesson();
							exam.title = obj.optString("title");//name
							exam.time_start = obj.optString("beginTime");//exam time
							beginTime = obj.optString("beginTime");
							exam.time_end = obj.optString("endTime");
							exam.time_answer = obj.optString("paperAnswerTime");
							exam.score = obj.optString("mark");
							exam.passMark = obj.optString("passMark");
							// parseBoolean yields true only for "true" in any letter case, so a
							// missing flag makes the start button refuse entry.
							isMobile = Boolean.parseBoolean(obj.optString("isMobile"));
							
							updateView(exam);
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
	
	/**
	 * Set by initData; it stays false until a successful load, so a tap before the data arrives
	 * only shows the refusal toast.
	 */
	private boolean isMobile = false;
	private void updateView(Lesson exam) {
		mNameText.setText(exam.title);
		mBeginTimeText.setText(exam.time_start);
		mEndTimeText.setText(exam.time_end);
		mDurationText.setText(exam.time_answer);//time_answer
		mScoreText.setText(exam.score);//score
		mPassMarkText.setText(exam.passMark);//passMark
	}
	
	/**
	 * Only the start button is handled here; every click, that one included, is then passed on to
	 * BaseAC.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ac_check_detail_btn:
			if(isMobile) {
				getServerTime();
			} else {
				LogUtil.showToast(mContext, "该考试仅支持pc端考试！");
			}
			break;
		}
		super.onClick(v);
	}
	private CustomProgressDialog mCustomProgressDialog;
	/**
	 * Begin time as text from the server, parsed in getServerTime with the pattern yyyy-MM-dd
	 * HH:mm; an empty or unparsable value makes parsing throw and ends in the error toast.
	 */
	private String beginTime = "";
	
	/**
	 * Fetches the server clock so the wait is measured against server time rather than the device
	 * clock. serverTime must be epoch milliseconds for Long.parseLong to accept it, and delayTime
	 * is the begin time minus the server time.
	 */
	public void getServerTime(){
		 String url = "https://training.example/exam/mobileapp/exam/examreply/ExamReplyMobile/getServerTime.do?" +"m0biletoken=" + User.getInstance(mContext).m0biletoken + "&m0bile=Android4.1";
		 mCustomProgressDialog.show();
		 HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {	
					
					@Override
					public void onload(JSONObject data) {
						mCustomProgressDialog.dismiss();
						if (data != null) {
							Utils.showSessionTimeout(mContext, data);
							JSONObject obj = data.optJSONObject("data");
							if (obj != null) {
								if(obj.has("error")){
									LogUtil.showToast(mContext, obj.optString("error"));
								}else{
									String serverTime = obj.optString("serverTime");
									if(!"".equals(serverTime) && serverTime!= null){
										SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
										try {
											//开始时间减去服务器端时间
											Long delayTime = (sdf.parse(beginTime).getTime() - Long.parseLong(serverTime));
											// Example: a begin time 10 minutes after server time
											// gives 600000 ms, inside the window from 0 to 1800000
											// ms (30 minutes), so the button is disabled and a
											// countdown runs in 1000 ms steps. Any other delay,
											// whether the start has already passed or is 30
											// minutes or more away, opens the exam at once.
											if(delayTime>0 &&  delayTime< 1800000){
												findViewById(R.id.ac_check_detail_btn).setEnabled(false);
												findViewById(R.id.ac_check_detail_btn).setClickable(false);
												mStartText.setTextColor(0xff888888);
												if(mEnterTimeCountdown != null) {
													mEnterTimeCountdown.cancel();
												}
												
												mEnterTimeCountdown = new enterTimeCountdown(delayTime, 1000, mStartText, new TimeCountCallback() {
													@Override
													public void onTimeFinish() {
														mStartText.setText("开始考试");
														mEnterTimeCountdown.cancel();
														CheckUtils.startCheckExam(mContext, mId, "check");
														findViewById(R.id.ac_check_detail_btn).setEnabled(true);
														findViewById(R.id.ac_check_detail_btn).setClickable(true);
														mStartText.setTextColor(0xff000000);
													}
												});
												mEnterTimeCountdown.start();
											}else{
												CheckUtils.startCheckExam(mContext, mId, "check");
											}
										} catch (Exception e) {
											e.printStackTrace();
											LogUtil.showToast(mContext, "访问出错，请稍后再试");
										}
									}
								}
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
	
	/**
	 * Reloads the exam details on the "action_update_check" broadcast; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private class MyBR extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!TextUtils.isEmpty(action)) {
				if(action.equals("action_update_check")) {
					initData();
				}
			}
		}
		
		public void register(Context context) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_update_check");
			context.registerReceiver(this, filter);
		}
		
		public void unregister(Context context) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so a second unregister is ignored.
			try {
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
