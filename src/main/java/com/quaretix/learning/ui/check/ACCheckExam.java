/*
 * Runs one exam or evaluation questionnaire screen: it downloads a paper, shows one question at a
 * time, records the answers in memory and posts them to the server either as a save or as a final
 * submit. parseData fills mPaper, builds the numbered answer-status row, starts the countdown and
 * renders the first question; Next and Previous then move mIndex and call updateChooseView again.
 * Clicks on options go through onClick into recordAnswer, and typed replies go through
 * textWatcher. Both write into the shared mPaper list and recolour the status row. submit
 * serialises the single-choice answers with makeReplyAnswer, updates the DBExamSave cache and
 * shows a result dialog through mHandler.
 */
package com.quaretix.learning.ui.check;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.CacheExamSaveBean;
import com.quaretix.learning.bean.Paper;
import com.quaretix.learning.bean.Paper.Choose;
import com.quaretix.learning.bean.Paper.Exam;
import com.quaretix.learning.bean.Paper.ExamReally;
import com.quaretix.learning.control.CustomHalfProgressDialog;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.TimeCount;
import com.quaretix.learning.control.TimeCountCallback;
import com.quaretix.learning.control.TitleViewPushMsg;
import com.quaretix.learning.db.DBExamSave;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseAC;
import com.quaretix.learning.utils.JsonUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works in two modes chosen by the "from" extra: FROM_COMMENT shows an evaluation questionnaire
 * without scores, without the Save button and without the Save choice on exit; any other value
 * runs a scored exam.
 */
public class ACCheckExam extends BaseAC{
	public static final String FROM_CHECK="check";
	public static final String FROM_COMMENT="comment";

	/**
	 * Holds the "id" extra, sent as lessonId or arrangeId depending on which load URL initData
	 * builds.
	 */
	private String mId="";
	private String mFrom="";
	private String mFromLesson="";
	/**
	 * Index into mExamReallyList of the item on screen, counting heading items of paperItemType
	 * TYPE_JUDGE that navigation skips over.
	 */
	private int mIndex=0;
	/**
	 * Number of heading items before mIndex. mIndex minus this value is the zero-based question
	 * number and the child index in mStatus.
	 */
	private int mHeadingsPassed=0;
	/**
	 * Counts only items of paperItemType TYPE_SINGLE, so Next stops at the last real question even
	 * when headings are in the list.
	 */
	private int mExamCount=0;
	/**
	 * Reset and recounted on every makeReplyAnswer call. It is sent as replyNum and, when above
	 * zero, as replyPercent.
	 */
	private int replyNum=0;
	/**
	 * Decides how a default click is read in recordAnswer. It is set to TYPE_SINGLE for single,
	 * judge and single-comment items, so all of those are read from the radio group.
	 */
	private String mCurrentType=TYPE_SINGLE;
	/**
	 * Set only by the Save choice of the back dialog, so that the save-success dialog closes the
	 * screen after OK.
	 */
	private boolean isForceExit=false;
	/**
	 * Cached answers keyed by questionId, loaded once in parseData. A cached value is only used
	 * for an item whose in-memory answer is still null.
	 */
	private Map<String, String> cacheExamSaveMap=null;
	private static final String TAG="ACCheckExam";
	private TitleViewPushMsg titleViewPushMsg;
	private LinearLayout mContentRoot;
	private View mSingleView;
	private RadioGroup mRadioGroup;
	private View mMultipleView;
	private LinearLayout mCheckBoxParentView;
	private View mReplyView;
	private EditText mEditText;
	private TextView mContent;
	private TextView mTotalTime;
	private TextView mLeftTime;
	private TextView mDo;
	private TextView mUndo;
	private LinearLayout mStatus;
	private TextView mSave;
	private CustomProgressDialog mCustomProgressDialog;
	private CustomHalfProgressDialog mCustomHalfProgressDialog;
	/**
	 * Kept so that a running countdown can be cancelled before a new one starts and in onDestroy.
	 */
	private TimeCount mTimeCount=null;
	private Paper mPaper;
	/**
	 * These strings are compared both with paperItemType and with the item's type reduced modulo
	 * 100 in updateChooseView.
	 */
	private static final String TYPE_SINGLE="1";
	private static final String TYPE_SINGLE_COMMENT="21";
	private static final String TYPE_MULTIPLE="2";
	private static final String TYPE_FILL="1000504";
	private static final String TYPE_JUDGE="3";
	private static final String TYPE_REPLY="5";
	private static final String TYPE_REPLY_COMMENT="22";
	/**
	 * Used as the Message arg1 that picks the result dialog, and as the type string in
	 * getRequestParams, where "1" adds finish=1.
	 */
	private static final int TYPE_SUBMIT=1;
	private static final int TYPE_SAVE=2;
	private static final int MSG_SUCCESS=1;
	private static final int MSG_FAILED=2;
	/**
	 * Created with no Looper argument while the activity is being built, so it handles messages on
	 * that thread. That is the thread on which submit's result dialog is shown.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			LogUtil.d(TAG, msg.what + "<--->" + msg.arg1 +"<--->"+msg.obj);
			switch (msg.what){
			case MSG_SUCCESS:
				handlerMsg(msg);
				break;
			 default:
				 break;
			 }
		}
	};
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener=new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int checkedButtonId=group.getCheckedRadioButtonId();
			LogUtil.d(TAG, "onCheckedChanged "+checkedButtonId+"    ==>"+checkedId);
			if(checkedId!=-1){
				int select=(Integer) ((RadioButton)mSingleView.findViewById(checkedId)).getTag();
				if(select<=mPaper.mExamList.get(0).mExamReallyList.get(mIndex-1).mChooseList.size()){
					mPaper.mExamList.get(0).mExamReallyList.get(mIndex-1).selectPosition=select+"";
				}
				String str=(String) ((RadioButton)mSingleView.findViewById(checkedId)).getText();
				LogUtil.d(TAG, "OnCheckedChangeListener--->"+str);
			}
		}
	};
	/**
	 * Shows the outcome of a successful request; arg1 carries the request type and obj carries the
	 * response's "data" object. Both branches broadcast "action_update_check" so that other
	 * screens can refresh.
	 */
	private void handlerMsg(Message msg){
		switch (msg.arg1) {
		// After a final submit the dialog shows the server's "msg" text and, because it cannot be
		// cancelled, OK is the only way out; OK closes the screen.
		case TYPE_SUBMIT:
			JSONObject json1 = (JSONObject) msg.obj;
			String strTip=json1.optString("msg");
			AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setMessage(strTip);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog=builder.create();
			dialog.show();
			mContext.sendBroadcast(new Intent("action_update_check"));
			break;
		// After a save the text is fixed, and the screen stays open unless the save came from the
		// back dialog.
		case TYPE_SAVE:
			JSONObject json = (JSONObject) msg.obj;
			json.optString("msg");
			AlertDialog.Builder builders=new AlertDialog.Builder(mContext);
			builders.setTitle("提示");
			builders.setMessage("保存成功");
			builders.setIcon(R.drawable.ic_launcher);
			builders.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(isForceExit){
						finish();
					}
				}
			});
			builders.setCancelable(false);
			AlertDialog dialogs=builders.create();
			dialogs.show();
			mContext.sendBroadcast(new Intent("action_update_check"));
			break;
		default:
			break;
		}
	}

	/**
	 * initView must run before initData: it creates the progress dialog that initData shows, and
	 * the views that parseData fills when the response arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_check_exam);
		Intent intent=getIntent();
		mId=intent.getStringExtra("id");
		mFrom=intent.getStringExtra("from");
		mFromLesson=intent.getStringExtra("from_lesson");
		initView();
		initData();
	}
	@Override
	public void onResume(){
		super.onResume();
		titleViewPushMsg.updatePushMsg();
	}
	@Override
	protected void onDestroy() {
		// Stops the countdown so that its finish callback cannot open the forced-submit dialog
		// after the activity is gone.
		if(mTimeCount!=null){
			mTimeCount.cancel();
		}
		super.onDestroy();

	}
	/**
	 * Creates both progress dialogs, sets the title by mode and wires the buttons. The activity
	 * itself is the click listener, so every control is handled in onClick.
	 */
	private void initView(){
		mCustomProgressDialog=new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
		mCustomHalfProgressDialog=new CustomHalfProgressDialog(mContext);
		titleViewPushMsg=(TitleViewPushMsg) findViewById(R.id.ac_check_exam_title);
		titleViewPushMsg.getmBack().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBackDialog();
			}
		});
		if(FROM_COMMENT.equals(mFrom)){
			titleViewPushMsg.setTitle("评估问卷");
		}else{
			titleViewPushMsg.setTitle("考试作答");
		}

		mContentRoot=(LinearLayout) findViewById(R.id.ac_check_exam_content_root1);

		LayoutInflater inflater=(LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// All three answer layouts are added to the content root once. updateChooseView only
		// toggles their visibility and refills their children.
		mSingleView=inflater.inflate(R.layout.ac_check_exam_single, null);
		mRadioGroup=(RadioGroup) mSingleView.findViewById(R.id.ac_check_exam_radiogroup);
		mContentRoot.addView(mSingleView);
		mMultipleView=inflater.inflate(R.layout.ac_check_exam_multiple, null);
		mCheckBoxParentView=(LinearLayout) mMultipleView.findViewById(R.id.ac_check_exam_multiple_root);
		mMultipleView.setVisibility(View.GONE);
		mContentRoot.addView(mMultipleView);
		mReplyView=inflater.inflate(R.layout.ac_check_exam_reply, null);
		mEditText=(EditText) mReplyView.findViewById(R.id.ac_check_exam_edittext);
		// Every change to the reply box, including programmatic setText calls in updateChooseView,
		// writes the text into the current item's answer.
		mEditText.addTextChangedListener(textWatcher);
		mReplyView.setVisibility(View.GONE);
		mContentRoot.addView(mReplyView);
		mContent=(TextView) findViewById(R.id.ac_check_exam_content);
		mTotalTime=(TextView) findViewById(R.id.ac_check_exam_totle_time);
		mLeftTime=(TextView) findViewById(R.id.ac_check_exam_left_time);
		mDo=(TextView) findViewById(R.id.ac_check_exam_do);
		mUndo=(TextView) findViewById(R.id.ac_check_exam_undo);
		mStatus=(LinearLayout) findViewById(R.id.ac_check_exam_status);
		mSave=(TextView) findViewById(R.id.ac_check_exam_save);
		findViewById(R.id.ac_check_exam_next).setOnClickListener(this);
		findViewById(R.id.ac_check_exam_save).setOnClickListener(this);
		findViewById(R.id.ac_check_exam_submit).setOnClickListener(this);
		if(FROM_COMMENT.equals(mFrom)){
			mSave.setVisibility(View.GONE);
		}
		findViewById(R.id.ac_check_exam_forward).setOnClickListener(this);
	}

	/**
	 * Builds the load URL from mFromLesson and mFrom, with the user's token appended, and shows a
	 * blocking progress dialog until the GET returns.
	 */
	private void initData(){
		String url="";
		if("true".equals(mFromLesson)){
			if(FROM_COMMENT.equals(mFrom)){
				url="https://learning.example/mobileapp/lms/eval/Evalmobile/enterEvalOfLesson.do?lessonId="+mId+"&m0biletoken="+mUser.m0biletoken+"&m0bile=Android4.1";
			}
		}else{
			if(FROM_COMMENT.equals(mFrom)){
				url="https://learning.example/mobileapp/lms/eval/Evalmobile/enter.do?arrangeId="+mId+"&m0bile=Android4.1&m0biletoken="+mUser.m0biletoken;
			}else{
				url="https://learning.example/exam/mobileapp/exam/examreply/ExamReplyMobile/enter.do?arrangeId="+mId+"&m0biletoken="+mUser.m0biletoken+ "&m0bile=Android4.1";
			}
		}
		mCustomProgressDialog.show();
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {

			@Override
			public void onload(JSONObject data) {
				mCustomProgressDialog.dismiss();
				LogUtil.d(TAG, "From Net Data:"+data);
				// A null response means the paper is not available in this mode: a mode-specific
				// toast is shown and the screen closes. A response without a "data" object only
				// dismisses the dialog.
				if(data!=null){
					JSONObject obj=data.optJSONObject("data");
					if(obj!=null){
						// A server "error" field is shown as a toast and the screen closes without
						// parsing.
						if(obj.has("error")){
							LogUtil.showToast(mContext, obj.optString("error"));
							finish();
						}else{
							parseData(data);
						}
					}
				}else{
					if(FROM_COMMENT.equals(mFrom)){
						LogUtil.showToast(mContext, "当前课程不支持评估");
					}else{
						LogUtil.showToast(mContext, "当前课程不支持考试");
					}
					finish();
				}
			}

			@Override
			public void onFailed(String error) {
				mCustomProgressDialog.dismiss();
				LogUtil.showToast(mContext, "访问网络出错: "+error);
			}
		});
	}
	/**
	 * Serialises answers for the server and the cache. Only TYPE_SINGLE items with a non-empty
	 * answer are included, each as r = answer, q = numeric questionId, t = "0", status = "saving".
	 * For example, two answered questions out of five give two "replies" entries and replyNum 2.
	 */
	private String makeReplyAnswer(){
		replyNum=0;
		JsonUtils data=new JsonUtils();
		for(int i=0;i<mPaper.mExamList.get(0).mExamReallyList.size();i++){
			String paperItemType=mPaper.mExamList.get(0).mExamReallyList.get(i).paperItemType;
			if(TYPE_SINGLE.equals(paperItemType)){
				if(!TextUtils.isEmpty(mPaper.mExamList.get(0).mExamReallyList.get(i).answer)){
				JsonUtils reply=new JsonUtils();
				reply.add("r", mPaper.mExamList.get(0).mExamReallyList.get(i).answer);
				// questionId must be a numeric string, otherwise Integer.parseInt throws.
				reply.add("q", Integer.parseInt((mPaper.mExamList.get(0).mExamReallyList.get(i).questionId)));
				reply.add("t", "0");
				reply.add("status", "saving");
				data.add("replies", reply);
				replyNum++;
				}	
			}
		}
		// replyPercent is omitted when nothing is answered, so a save with no answers sends only
		// an empty object.
		if(replyNum>0){
			data.add("replyPercent", replyNum);
		}
		LogUtil.d(TAG, "JSON:"+data.toString());
		return data.toString();
	}

	/**
	 * 拦截返回键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the first ACTION_DOWN of the back key is consumed, and it opens the exit dialog
		// instead of finishing at once. Key repeats, key-up events and other keys go to the
		// default dispatch.
		boolean done = false;
		switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
				if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
					showBackDialog();
					done = true;
				}			
				break;
			}
			return done ? true : super.dispatchKeyEvent(event);
	}
	
	/**
	 * Assembles the form fields for saveReplies. The paper ids come from mPaper, so this must only
	 * run after parseData has set it.
	 */
	private ArrayList<NameValuePair> getRequestParams(String type,String num,String content){
		ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("m0bile", "Android4.1"));
		params.add(new BasicNameValuePair("m0biletoken", mUser.m0biletoken));
		// Only a final submit, type "1", adds finish=1; a save leaves the result open on the
		// server.
		if("1".equals(type)){
			params.add(new BasicNameValuePair("finish","1"));
		}
		params.add(new BasicNameValuePair("partId","-1"));
		params.add(new BasicNameValuePair("focusExceed","0"));
		params.add(new BasicNameValuePair("replyNum",num));
		params.add(new BasicNameValuePair("resultId", mPaper.resultId));
		params.add(new BasicNameValuePair("paperId", mPaper.paperId));
		params.add(new BasicNameValuePair("arrangeId", mPaper.arrangeId));
		params.add(new BasicNameValuePair("userId", mUser.usId));		
		params.add(new BasicNameValuePair("data", content));
		return params;
	}
	
	/**
	 * Posts the current answers. Save and submit use the same URL per mode and differ only in the
	 * finish flag and in how the local cache is updated afterwards.
	 */
	private void submit(final int type){
		mCustomHalfProgressDialog.show();
		// makeReplyAnswer must run before replyNum is read on the next lines, because it recounts
		// replyNum.
		String answer=makeReplyAnswer();
		String url="";
		if(FROM_COMMENT.equals(mFrom)){
			url="https://learning.example/mobileapp/lms/eval/Evalmobile/saveReplies.do?";
		}else{
			url="https://learning.example/exam/mobileapp/exam/examreply/ExamReplyMobile/saveReplies.do?";
		}
		String num=String.valueOf(replyNum);
		HttpPool.getInstance(mContext).submitPost(url,getRequestParams(type+"",num,answer), new HttpCallback() {
			
			@Override
			public void onload(JSONObject data) {
				mCustomHalfProgressDialog.dismiss();
				// A server "error" inside "data" is only toasted. The cache is then left untouched
				// and no result dialog appears.
				if(data!=null&&data.optJSONObject("data")!=null){
					LogUtil.d(TAG, data.toString()+"");
					JSONObject obj=data.optJSONObject("data");
					if(obj.has("error")){
						LogUtil.showToast(mContext, obj.optString("error"));
					}else{
						// The answers are serialised a second time here so that the cache stores
						// what is in memory when the response arrives.
						String answerData=makeReplyAnswer();
						CacheExamSaveBean cacheExamSaveBean=new CacheExamSaveBean();
						cacheExamSaveBean.setResultId(mPaper.resultId);
						cacheExamSaveBean.setArrangeId(mPaper.arrangeId);
						cacheExamSaveBean.setPaperId(mPaper.paperId);
						// A final submit removes the cached row for this result, arrange and
						// paper, so no stale answers come back later. A save inserts or updates
						// one cache row per bean that DBExamSave derives from the answer JSON.
						if(type==TYPE_SUBMIT){
							if(DBExamSave.isExist(ACCheckExam.this, cacheExamSaveBean)){
								DBExamSave.deleteCacheExamSavePos(ACCheckExam.this, cacheExamSaveBean); 
							}
						}else{
							List<CacheExamSaveBean> list=DBExamSave.getJsontoBean(cacheExamSaveBean, answerData);
							for(int i=0;i<list.size();i++){
								CacheExamSaveBean bean=list.get(i);
								if(DBExamSave.isExistTwo(ACCheckExam.this, bean)){
									DBExamSave.updateCacheExamSave(ACCheckExam.this, bean,answerData);
								}else{
									DBExamSave.insertCacheExamSave(ACCheckExam.this, bean,answerData);
								}
							}
						}
						// The result dialog is shown through mHandler rather than directly from
						// the callback.
						Message message=new Message();
						message.obj=obj;
						message.what=MSG_SUCCESS;
						message.arg1=type;
						mHandler.sendMessage(message);
					}
				}else{
					LogUtil.showToast(mContext, "数据为空");
				}
			}
			
			@Override
			public void onFailed(String error) {
				mCustomHalfProgressDialog.dismiss();
				LogUtil.showToast(mContext, error);
			}
		});

	}
	/**
	 * Reads the on-screen control into the current item and recolours its status number. Only
	 * items of paperItemType TYPE_SINGLE are recorded; for any other type, answered stays false
	 * and the number turns black.
	 */
	private void recordAnswer(String type){
		boolean answered=false;
		if(type.equals(TYPE_SINGLE)||type.equals(TYPE_SINGLE_COMMENT)){
			int index=mIndex;
			if(TYPE_SINGLE.equals(mPaper.mExamList.get(0).mExamReallyList.get(index).paperItemType)){
				int checkID=mRadioGroup.getCheckedRadioButtonId();
				// If no radio button is checked, it returns before recolouring, so the status
				// colour stays as it was.
				if(checkID==-1){
					return;
				}
				// The plain tag is the zero-based option position, kept in selectPosition so that
				// the check can be restored when the user navigates back. The keyed tag is the
				// option's value, which becomes the answer.
				int selected=(Integer) ((RadioButton)mSingleView.findViewById(checkID)).getTag();
				if(selected<=mPaper.mExamList.get(0).mExamReallyList.get(index).mChooseList.size()){
					mPaper.mExamList.get(0).mExamReallyList.get(index).selectPosition=selected+"";
				}
				String str=(String) ((RadioButton)mSingleView.findViewById(checkID)).getText();
				String value=(String) ((RadioButton)mSingleView.findViewById(checkID)).getTag(R.id.exam_single_tag);
				LogUtil.d(TAG, "答案:"+mPaper.mExamList.get(0).mExamReallyList.get(index).selectPosition+" 直接答案："+value+"<-->"+str);
				answered=true;
				mPaper.mExamList.get(0).mExamReallyList.get(index).answer=value+"";
			}

		}else if(type.equals(TYPE_MULTIPLE)){
			// A multiple-choice answer is the sum of Utils.getOffsetValue over every checked
			// position. Each option's select flag is also stored so that the boxes can be
			// re-checked later.
			if(TYPE_SINGLE.equals(mPaper.mExamList.get(0).mExamReallyList.get(mIndex).paperItemType)){
				int offsetValue=0;
				int answerMultipleSelect=0;
				int size=mPaper.mExamList.get(0).mExamReallyList.get(mIndex).mChooseList.size();
				for(int i=0;i<size;i++){					
					mPaper.mExamList.get(0).mExamReallyList.get(mIndex).mChooseList.get(i).select=((CheckBox)mCheckBoxParentView.getChildAt(i)).isChecked();
					if(((CheckBox)mCheckBoxParentView.getChildAt(i)).isChecked()){
						offsetValue=Utils.getOffsetValue(i);
						answerMultipleSelect=answerMultipleSelect+offsetValue;
						answered=true;
						LogUtil.d(TAG, "多选答案:"+((CheckBox)mCheckBoxParentView.getChildAt(i)).getText()+" i:"+i+" 位移答案："+Utils.getOffsetValue(i));
					}
					
				}
				// When the sum is zero the answer is stored as an empty string, so makeReplyAnswer
				// leaves the item out.
				mPaper.mExamList.get(0).mExamReallyList.get(mIndex).answer=answerMultipleSelect!=0?answerMultipleSelect+"":"";
				
				LogUtil.d(TAG, "答案："+mIndex+"=="+answerMultipleSelect);
			}
		}
		setExamColor(answered);
	}
	/**
	 * Builds mPaper from the "data" object: paper timing, result id, and from "result" the arrange
	 * id, paper id and item list. All items go into a single Exam, so every other method reads
	 * mExamList.get(0).
	 */
	private void parseData(JSONObject data){
		JSONObject rootObj=data.optJSONObject("data");
		mPaper=new Paper();
		mPaper.allTime=rootObj.optString("paperAnswerTime");
		mPaper.resultId=rootObj.optString("resultId");
		mPaper.endTime=rootObj.optString("endTime");
		mPaper.serverTime=rootObj.optString("serverTime");
		JSONObject obj=rootObj.optJSONObject("result");
		mPaper.arrangeId=obj.optString("arrangeId");
		mPaper.paperId=obj.optString("paperId");
		JSONArray jsonArray=obj.optJSONArray("content");
		if(jsonArray!=null&&jsonArray.length()>0){

			Exam exam=new Exam();
			for(int j=0;j<jsonArray.length();j++){
				ExamReally examReally=new ExamReally();
				JSONObject itemObj=jsonArray.optJSONObject(j);
				String content=itemObj.optString("content");
				// Items with empty content are dropped before they reach the list, so they never
				// take up an index.
				if(content!=null&&!"".equals(content)){

					examReally.content=itemObj.optString("content");
					examReally.paperItemId=itemObj.optString("paperItemId");
					examReally.paperItemType=itemObj.optString("paperItemType");
					examReally.score=itemObj.optString("score");
					examReally.type=itemObj.optString("type");
					// Only TYPE_SINGLE items get question ids, choices and a place in mExamCount.
					// Other items are stored with content and type only.
					if(TYPE_SINGLE.equals(examReally.paperItemType)){
						examReally.parentId=itemObj.optString("parentId");
						examReally.questionId=itemObj.optString("questionId");
						examReally.answerTime=itemObj.optString("answerTime");
						exam.mExamReallyList.add(examReally);
						JSONArray choicesJsonArray=itemObj.optJSONArray("choices");
						if(choicesJsonArray!=null&&choicesJsonArray.length()>0){
							for(int k=0;k<choicesJsonArray.length();k++){
								Choose choose=new Choose();
								JSONObject choiceObj=choicesJsonArray.optJSONObject(k);
								choose.title=choiceObj.optString("title");
								// A choice without a value takes its one-based position, so the
								// third choice of a question becomes "3".
								if(TextUtils.isEmpty(choiceObj.optString("value"))){
									choose.value=String.valueOf(k+1);
								}else{
									choose.value=choiceObj.optString("value");
								}
								examReally.mChooseList.add(choose);
							}
						}
						mExamCount++;
					}else{
						exam.mExamReallyList.add(examReally);
					}
				}
			}
			mPaper.mExamList.add(exam);
		}else{
			LogUtil.showToast(mContext, "数据为空");
			finish();
			return;
		}
		if(FROM_COMMENT.equals(mFrom)){
			findViewById(R.id.ac_check_exam_title_root).setVisibility(View.GONE);
		}else{
			findViewById(R.id.ac_check_exam_title_root).setVisibility(View.VISIBLE);
		}
		CacheExamSaveBean cacheExamSaveBean=new CacheExamSaveBean();
		cacheExamSaveBean.setResultId(mPaper.resultId);
		cacheExamSaveBean.setArrangeId(mPaper.arrangeId);
		cacheExamSaveBean.setPaperId(mPaper.paperId);
		// The cache must be loaded before updateNormalView and updateChooseView, because both
		// colour and pre-fill items from it.
		cacheExamSaveMap=DBExamSave.getCacheExamSaveMap(ACCheckExam.this, cacheExamSaveBean);
		updateNormalView();
		// If the first item is a heading, the screen starts on the item after it and counts one
		// passed heading. For example, heading at index 0 gives mIndex 1, mHeadingsPassed 1 and
		// question number 1.
		String paperItemType=mPaper.mExamList.get(0).mExamReallyList.get(mIndex).paperItemType;
		if(TYPE_JUDGE.equals(paperItemType)){
			mIndex++;
			mHeadingsPassed++;
		}
		updateChooseView();
	}
	/**
	 * Adds one numbered TextView to mStatus per TYPE_SINGLE item, in list order. This is why child
	 * mIndex - mHeadingsPassed matches the current question.
	 */
	private void updateNormalView() {
		int num=0;
		for(int i=0;i<mPaper.mExamList.get(0).mExamReallyList.size();i++){
			ExamReally examReally=mPaper.mExamList.get(0).mExamReallyList.get(i);
			String paperItemType=examReally.paperItemType;
			if(TYPE_SINGLE.equals(paperItemType)){
				num++;
				TextView textview=new TextView(mContext);
				textview.setText(num+" ");
				textview.setTag(i);
				LogUtil.d(TAG, "更新非选项界面==="+i+"==="+"num=="+num);
				mStatus.addView(textview);
				// A number starts green when the cache holds a non-empty answer for its
				// questionId.
				if(cacheExamSaveMap!=null&&cacheExamSaveMap.size()>0){
					String answer=cacheExamSaveMap.get(examReally.questionId);
					if(!"".equals(answer)&&answer!=null){
						textview.setTextColor(getResources().getColor(R.color.green));
					}
				}
			}
		}
		mTotalTime.setText("总时间："+mPaper.allTime+"分钟");
		LogUtil.d(TAG,"考试剩余时间："+Long.parseLong(mPaper.endTime));
		LogUtil.d(TAG,"考试剩余时间："+Long.parseLong(mPaper.serverTime));
		// The remaining time is endTime minus serverTime. For example, endTime 1,000,000 and
		// serverTime 400,000 leave 600,000, which starts a countdown.
		long leftTime=Long.parseLong(mPaper.endTime)-Long.parseLong(mPaper.serverTime);
		LogUtil.d(TAG,"考试剩余时间："+leftTime);
		// Time that has already run out asks for a submit immediately instead of starting a
		// countdown.
		if(leftTime<=0){
			showForceSubmitDialog();
		}else{
			// More than 1000*60*60*24 (a day in milliseconds) hides both time labels and starts no
			// countdown.
			if(leftTime>(1000*60*60*24)){
				mTotalTime.setVisibility(View.GONE);
				mLeftTime.setVisibility(View.GONE);
			}else{
				// Any earlier countdown is cancelled so that only one timer can trigger the
				// forced-submit dialog.
				if(mTimeCount!=null){
					mTimeCount.cancel();
				}
				mTimeCount=new TimeCount(leftTime, 1000, mLeftTime, new TimeCountCallback() {

					@Override
					public void onTimeFinish() {
						showForceSubmitDialog();
					}
				});
				mTimeCount.start();
			}
		}
		mDo.setText("答题状态：");
		mUndo.setText("未答数量：");
	}

	/**
	 * Colours the status number for the current question. It assumes mIndex points at a counted
	 * question, so mIndex - mHeadingsPassed is a valid child of mStatus.
	 */
	private void setExamColor(boolean isDone){
		LogUtil.d(TAG, "mIndex==="+mIndex);
		if(isDone){
			((TextView)mStatus.getChildAt(mIndex-mHeadingsPassed)).setTextColor(getResources().getColor(R.color.green));
		}else{
			((TextView)mStatus.getChildAt(mIndex-mHeadingsPassed)).setTextColor(getResources().getColor(R.color.black));
		}
	}
	/**
	 * Redraws the question at mIndex and picks the matching answer layout. It also resets
	 * mCurrentType, which later clicks use in recordAnswer.
	 */
	private void updateChooseView() {
		LogUtil.d(TAG, "updateChooseView.............");
		mCurrentType=TYPE_SINGLE;
		Exam exam=mPaper.mExamList.get(0);
		ExamReally examReally=exam.mExamReallyList.get(mIndex);
		String type=exam.mExamReallyList.get(mIndex).type;
		// The item's type must be numeric. It is reduced modulo 100 before matching, so a type of
		// 105 is treated as "5", a reply question.
		type=Long.parseLong(type)%100+"";
		LogUtil.d("hy", "type:"+type);
		// Single, judge and single-comment items share the radio layout. Judge items only get a
		// different label in exam mode.
		if(type.equals(TYPE_SINGLE)||type.equals(TYPE_JUDGE)||type.equals(TYPE_SINGLE_COMMENT)){
			mCurrentType=TYPE_SINGLE;
			if(FROM_COMMENT.equals(mFrom)){
				mContent.setText((mIndex+1-mHeadingsPassed)+"、"+examReally.content);
			}else{
				mContent.setText((mIndex+1-mHeadingsPassed)+"、(单选题，"+examReally.score+"分 ) "+examReally.content);
				if(type.equals(TYPE_JUDGE)){
					mContent.setText((mIndex+1-mHeadingsPassed)+"、(判断题，"+examReally.score+"分 ) "+examReally.content);
				}
			}
			// The check is cleared before the old buttons are removed, so a stale checked id does
			// not carry over to the new group.
			mRadioGroup.clearCheck();
			mSingleView.setVisibility(View.VISIBLE);			
			mMultipleView.setVisibility(View.GONE);
			mReplyView.setVisibility(View.GONE);
			mRadioGroup.removeAllViews();
			String answer="";
			// The cache is consulted only while the item's in-memory answer is null. Once the user
			// has answered in this session, the cached value no longer overrides it.
			if(cacheExamSaveMap!=null&&cacheExamSaveMap.size()>0&&examReally.answer==null){
				answer=cacheExamSaveMap.get(examReally.questionId);
			}
			for(int i=0;i<examReally.mChooseList.size();i++){
				RadioButton radioButton=new RadioButton(mContext);
				radioButton.setTextColor(mContent.getResources().getColor(R.color.black));
				radioButton.setOnClickListener(this);
				mRadioGroup.addView(radioButton);
				if(i>=examReally.mChooseList.size()){
					radioButton.setVisibility(View.GONE);
				}else{
					radioButton.setTag(i);
					radioButton.setTag(R.id.exam_single_tag, examReally.mChooseList.get(i).value);
					radioButton.setVisibility(View.VISIBLE);
					// Restores a selection made earlier in this session from the saved zero-based
					// position.
					if(!TextUtils.isEmpty(examReally.selectPosition)&&Integer.parseInt(examReally.selectPosition)==i){
						mRadioGroup.check(radioButton.getId());
					}
					// Restores a cached answer by matching its value minus one against the button
					// position; for example, cached "3" checks the third button.
					if(!"".equals(answer)&&answer!=null&&Integer.parseInt(answer)-1==i){
						mRadioGroup.check(radioButton.getId());
					}
					radioButton.setText(Utils.numToUpperLetter(i+"")+"、"+examReally.mChooseList.get(i).title);
				}
			}
		}else if(type.equals(TYPE_MULTIPLE)){
			mCurrentType=TYPE_MULTIPLE;
			if(FROM_COMMENT.equals(mFrom)){
				mContent.setText((mIndex+1-mHeadingsPassed)+"、"+examReally.content);
			}else{
				mContent.setText((mIndex+1-mHeadingsPassed)+"、(多选题，"+examReally.score+"分 ) "+examReally.content);
			}
			// Holds the decoded bits of a cached multiple-choice answer. Each entry is compared
			// with Utils.getOffsetValue of an option position to decide whether that box starts
			// checked.
			Integer[] savedChoiceBits = new Integer[50];
			if(cacheExamSaveMap!=null&&cacheExamSaveMap.size()>0&&examReally.answer==null){
				String answer=cacheExamSaveMap.get(examReally.questionId);
				if(!"".equals(answer)&&answer!=null){
					savedChoiceBits=Utils.getEquipmentArray(Integer.parseInt(answer));
				}
			}
			mSingleView.setVisibility(View.GONE);
			mMultipleView.setVisibility(View.VISIBLE);
			mReplyView.setVisibility(View.GONE);
			mCheckBoxParentView.removeAllViews();
			for(int i=0;i<examReally.mChooseList.size();i++){
				CheckBox checkBox=new CheckBox(mContext);
				checkBox.setChecked(false);
				checkBox.setOnClickListener(this);
				mCheckBoxParentView.addView(checkBox);
				if(i>=examReally.mChooseList.size()){
					checkBox.setVisibility(View.GONE);
				}else{
					if(examReally.mChooseList.get(i).select){
						checkBox.setChecked(true);
					}
					checkBox.setText(Utils.numToUpperLetter(i+"")+"、"+examReally.mChooseList.get(i).title);
					checkBox.setVisibility(View.VISIBLE);
				}
				// A box is checked if the in-memory select flag says so or if its offset value
				// appears in the decoded cached bits.
				if(savedChoiceBits!=null&&savedChoiceBits.length>0){
					for(int j=0;j<savedChoiceBits.length;j++){
						if(savedChoiceBits[j]!=null&&savedChoiceBits[j]==Utils.getOffsetValue(i)){
							checkBox.setChecked(true);
						}
					}
				}
			}
		}else if(type.equals(TYPE_REPLY)||type.equals(TYPE_REPLY_COMMENT)){
			LogUtil.d(TAG, "TYPE_REPLY");
			mCurrentType=TYPE_REPLY;
			if(FROM_COMMENT.equals(mFrom)){
				mContent.setText((mIndex+1-mHeadingsPassed)+"、"+examReally.content);
			}else{
				mContent.setText((mIndex+1-mHeadingsPassed)+"、(简答题，"+examReally.score+"分 ) "+examReally.content);
			}
			// The reply text is filled in order: the in-memory answer first, then the cached
			// answer, which is only read when the in-memory answer is null. Each setText also
			// fires textWatcher, so whatever is shown is written back as the item's answer and
			// recolours its number.
			String answer="";
			if(cacheExamSaveMap!=null&&cacheExamSaveMap.size()>0&&examReally.answer==null){
				answer=cacheExamSaveMap.get(examReally.questionId);
			}
			mSingleView.setVisibility(View.GONE);
			mMultipleView.setVisibility(View.GONE);
			mEditText.setText(examReally.answer==null?"":examReally.answer);
			LogUtil.d(TAG, "mIndex:"+mIndex);
			LogUtil.d(TAG, "1:"+mPaper.mExamList.get(0).mExamReallyList.toString());
			LogUtil.d(TAG, "2:"+mPaper.mExamList.get(0).mExamReallyList.get(mIndex).answer);
			if(!TextUtils.isEmpty(mPaper.mExamList.get(0).mExamReallyList.get(mIndex).answer)){
				mEditText.setText(mPaper.mExamList.get(0).mExamReallyList.get(mIndex).answer);
			}
			if(!"".equals(answer)&&answer!=null){
				mEditText.setText(answer);
			}
			mReplyView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Keeps the current item's answer in step with the reply box. Programmatic and typed changes
	 * are treated the same, and an empty text turns the status number black.
	 */
	private TextWatcher textWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			LogUtil.d(TAG, "onTextChanged");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			LogUtil.d(TAG, "beforeTextChanged");
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			LogUtil.d(TAG, "afterTextChanged:"+s.toString());
			mPaper.mExamList.get(0).mExamReallyList.get(mIndex).answer=s.toString();
			setExamColor(!TextUtils.isEmpty(s.toString()));
		}
	};
	/**
	 * Handles both the fixed buttons and the option controls. Option buttons and boxes have no
	 * fixed ids, so they reach the default branch and are recorded with recordAnswer.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_check_exam_next:
			// The current question number is mIndex + 1 - mHeadingsPassed. When it reaches
			// mExamCount there is no next question, and the early return also skips super.onClick.
			if((mIndex+1-mHeadingsPassed)>=mExamCount){
				LogUtil.showToast(mContext, "当前已是最后一题");
				return;
			}else{
				// A heading directly after the current item is skipped together with the step, so
				// Next moves two places and counts one more passed heading.
				if(TYPE_JUDGE.equals(mPaper.mExamList.get(0).mExamReallyList.get(mIndex+1).paperItemType)){
					mIndex++;
					mHeadingsPassed++;
				}
				mIndex++;
			}
			updateChooseView();
			break;
		case R.id.ac_check_exam_forward:
			int firstIndex;
			// If a heading has been passed, the first question sits at index 1 rather than 0, so
			// going back stops there.
			if(mHeadingsPassed==0){
				firstIndex=0;
			}else{
				firstIndex=1;
			}
			if(mIndex<=firstIndex){
				LogUtil.showToast(mContext, "当前已是第一题");
				return;
			}else{
				// A heading directly before the current item is skipped on the way back as well,
				// and mHeadingsPassed goes down so the question number stays correct.
				if(TYPE_JUDGE.equals(mPaper.mExamList.get(0).mExamReallyList.get(mIndex-1).paperItemType)){
					mIndex--;
					mHeadingsPassed--;
				}
				mIndex--;
			}
			updateChooseView();
			break;
		case R.id.ac_check_exam_save:
			showSubmitDialog(TYPE_SAVE,"确认要保存？");
			break;
		case R.id.ac_check_exam_submit:
			showSubmitDialog(TYPE_SUBMIT,"确认要提交？");
			break;
		default:
			LogUtil.d(TAG, "default onClick");
			recordAnswer(mCurrentType);
			break;
		}
		// The click is passed on to BaseAC after this screen's own handling.
		super.onClick(v);
	}
	/**
	 * Shown when time has run out. It cannot be cancelled and offers only OK, which submits the
	 * answers as final.
	 */
	public void showForceSubmitDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("考试时间到，请提交答题！");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				submit(TYPE_SUBMIT);
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	/**
	 * Asks for confirmation before submit runs; type is TYPE_SAVE or TYPE_SUBMIT, and Cancel only
	 * closes the dialog.
	 */
	public void showSubmitDialog(final int type,String str){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage(str);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				submit(type);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}); 
		builder.setCancelable(false);
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	
	/**
	 * Offers three ways out: leave without sending, or cancel and stay. In exam mode there is also
	 * a Save that sends the answers and closes the screen once the save-success dialog is
	 * confirmed.
	 */
	public void showBackDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("确定要退出吗？\n提示：直接退出将无法保存当前作答记录");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		// Evaluation mode has no Save here, matching the hidden Save button in initView.
		if(!FROM_COMMENT.equals(mFrom)){
		builder.setNeutralButton("保存", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submit(TYPE_SAVE);
				isForceExit=true;
				dialog.dismiss();
			}
		});
		}
		builder.setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setCancelable(false);
		AlertDialog dialog=builder.create();
		dialog.show();
	}
}
