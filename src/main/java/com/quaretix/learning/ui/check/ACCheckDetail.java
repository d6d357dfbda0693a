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
	public static final int FROM_CHECKING = 10;
	public static final int FROM_CHECKED = 11;
	
	public int mFrom = FROM_CHECKING;
	public String mId  = "";
	private String mTeam = "";
	
	private enterTimeCountdown mEnterTimeCountdown;
	private MyBR myBR;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_check_detail);
		
		Intent intent = getIntent();
		mFrom = intent.getIntExtra("from", FROM_CHECKING);
		mId = intent.getStringExtra("id");
		mTeam = intent.getStringExtra("team");
		myBR = new MyBR();
		myBR.register(mContext);
		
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
		if(mEnterTimeCountdown != null) {
			mEnterTimeCountdown.cancel();
		}
		if(myBR != null) {
			myBR.unregister(mContext);
		}
	}

	public void updatePushMsg(Context context) {
		
	}
	
	private TextView tv1,tv2,tv3,tv4,tv5,tv6;
	private TextView td1,td2,td3,td4,td5,td6;
	private TextView btn;
	private void initView() {
		mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
		
		tv1 = (TextView) findViewById(R.id.ac_check_detail_item_1).findViewById(R.id.ac_user_info_title);
		tv2 = (TextView) findViewById(R.id.ac_check_detail_item_2).findViewById(R.id.ac_user_info_title);
		tv3 = (TextView) findViewById(R.id.ac_check_detail_item_3).findViewById(R.id.ac_user_info_title);
		tv4 = (TextView) findViewById(R.id.ac_check_detail_item_4).findViewById(R.id.ac_user_info_title);
		tv5 = (TextView) findViewById(R.id.ac_check_detail_item_5).findViewById(R.id.ac_user_info_title);
		tv6 = (TextView) findViewById(R.id.ac_check_detail_item_6).findViewById(R.id.ac_user_info_title);
		findViewById(R.id.ac_check_detail_item_6).findViewById(R.id.ac_user_info_line).setVisibility(View.INVISIBLE);
		td1 = (TextView) findViewById(R.id.ac_check_detail_item_1).findViewById(R.id.ac_user_info_desc);
		td2 = (TextView) findViewById(R.id.ac_check_detail_item_2).findViewById(R.id.ac_user_info_desc);
		td3 = (TextView) findViewById(R.id.ac_check_detail_item_3).findViewById(R.id.ac_user_info_desc);
		td4 = (TextView) findViewById(R.id.ac_check_detail_item_4).findViewById(R.id.ac_user_info_desc);
		td5 = (TextView) findViewById(R.id.ac_check_detail_item_5).findViewById(R.id.ac_user_info_desc);
		td6 = (TextView) findViewById(R.id.ac_check_detail_item_6).findViewById(R.id.ac_user_info_desc);
		
		btn = (TextView) findViewById(R.id.ac_check_detail_btn).findViewById(R.id.ac_check_btn);
		
		if(FROM_CHECKED == mFrom) {
			findViewById(R.id.ac_check_detail_btn).setVisibility(View.GONE);
		}
		
		if("true".equals(mTeam)) {
			findViewById(R.id.ac_check_detail_item_2).findViewById(R.id.ac_user_info_line).setVisibility(View.GONE);
			findViewById(R.id.ac_check_detail_item_3).findViewById(R.id.ac_user_info_line).setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
			tv3.setVisibility(View.GONE);
			td2.setVisibility(View.GONE);
			td3.setVisibility(View.GONE);
		}
		
		tv1.setText("名称");
		tv2.setText("开始时间");
		tv3.setText("结束时间");
		tv4.setText("考试时长");
		tv5.setText("通过分数");
		tv6.setText("您的成绩");
	}
	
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
							Lesson history = new Lesson();
							history.title = obj.optString("title");//name
							history.time_start = obj.optString("beginTime");//exam time
							beginTime = obj.optString("beginTime");
							history.time_end = obj.optString("endTime");
							history.time_answer = obj.optString("paperAnswerTime").toString();
							history.score = obj.optString("mark").toString();
							history.passMark = obj.optString("passMark").toString();
							isMobile = Boolean.parseBoolean(obj.optString("isMobile"));
							
							updateView(history);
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
	
	private boolean isMobile = false;
	private void updateView(Lesson history) {
		td1.setText(history.title);
		td2.setText(history.time_start);
		td3.setText(history.time_end);
		td4.setText(history.time_answer);//time_answer
		td6.setText(history.score);//score
		td5.setText(history.passMark);//passMark
	}
	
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
	private String beginTime = "";
	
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
											Long delyTime = (sdf.parse(beginTime).getTime() - Long.parseLong(serverTime));
											if(delyTime>0 &&  delyTime< 1800000){
												findViewById(R.id.ac_check_detail_btn).setEnabled(false);
												findViewById(R.id.ac_check_detail_btn).setClickable(false);
												btn.setTextColor(0xff888888);
												if(mEnterTimeCountdown != null) {
													mEnterTimeCountdown.cancel();
												}
												
												mEnterTimeCountdown = new enterTimeCountdown(delyTime, 1000, btn, new TimeCountCallback() {
													@Override
													public void onTimeFinish() {
														btn.setText("开始考试");
														mEnterTimeCountdown.cancel();
														CheckUtils.startCheckExam(mContext, mId, "check");
														findViewById(R.id.ac_check_detail_btn).setEnabled(true);
														findViewById(R.id.ac_check_detail_btn).setClickable(true);
														btn.setTextColor(0xff000000);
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
			try {
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
