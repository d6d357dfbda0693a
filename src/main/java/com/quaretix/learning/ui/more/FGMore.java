/*
 * Builds the "more" settings screen as a fragment, with a user card, a push switch, a downloads
 * entry, an offline-sync row, the version text and a login/logout row. initView wires every row to
 * onClick, which routes each tap to its action, and onResume refreshes the login state and the
 * last-sync time. Offline sync reads stored play records from OfflineDBManager and posts them as
 * one "data" form field. It then blanks the synced rows and stores the sync time under
 * key_sync_offline, which onResume reads back. The push choice is kept under setting_push and
 * mirrored in mPushMode.
 */
package com.quaretix.learning.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaretix.learning.Config;
import com.quaretix.learning.R;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.CustomHalfProgressDialog;
import com.quaretix.learning.control.TitleViewPushMsg;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.ACMainGroup;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.JsonUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;
import com.quaretix.learning.utils.image.ImageCallback;
import com.quaretix.learning.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FGMore extends BaseFragment {
	private static final String TAG = "FGMore";
	private View mRootView;
	private TitleViewPushMsg titleView;
	private View mUserRoot;
	private ImageView mUserIcon;
	private TextView mUserName;
	private TextView mUserDesc;
	private ImageView mPushIcon;
	private TextView mVersionDesc;
	private TextView mLogin;
	/**
	 * Mirrors the stored setting_push value, "open" or "close"; initPush loads it and updatePush
	 * flips and saves it, so the field and the stored value stay in step.
	 */
	private String mPushMode;
	private TextView mSyncDesc;

	/**
	 * Created once together with the root view and shown for the whole offline sync, from before
	 * the request is built until the callback or the nothing-to-send branch dismisses it.
	 */
	private CustomHalfProgressDialog mLoading;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "===onCreate===");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is cached across view re-creations, so initView and its listeners run
		// only once per fragment instance.
		if (mRootView == null) {
			mLoading = new CustomHalfProgressDialog(mContext);
			mRootView = inflater.inflate(R.layout.fg_more, null);
			LogUtil.d(TAG, "===onCreateView===");
			initView(mRootView);
		}
		// A cached view may still be attached to the container from an earlier pass, and a View
		// that has a parent cannot be returned and added again, so it is detached first.
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}
		return mRootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtil.d(TAG, "===onActivityCreated===");
		super.onActivityCreated(savedInstanceState);
		mVersionDesc.setText(Config.VERSION_NAME());

	}

	@Override
	public void onResume() {
		LogUtil.d(TAG, "===onResume===");
		super.onResume();
		titleView.updatePushMsg();
		// Re-run on every resume so the user card and the login row text follow a login or logout
		// done in another activity.
		updateUserInfo();
		// key_sync_offline holds the epoch millis written after a successful sync entry; before
		// any sync the label keeps its layout text.
		if (!TextUtils.isEmpty(mDBUtil.getValue("key_sync_offline"))) {
			mSyncDesc.setText(Utils.formatTime("yyyy-MM-dd HH:mm",Long.parseLong(mDBUtil.getValue("key_sync_offline"))));
		}
	}

	@Override
	public void onPause() {
		LogUtil.d(TAG, "===onPause===");
		super.onPause();
	}

	private void initView(View v) {

		titleView = (TitleViewPushMsg) v.findViewById(R.id.fg_more_title);
		titleView.getmBack().setVisibility(View.GONE);

		mUserRoot = v.findViewById(R.id.fg_more_user_item);
		mUserRoot.setOnClickListener(this);
		mUserIcon = (ImageView) v.findViewById(R.id.fg_more_user_icon);
		mUserName = (TextView) v.findViewById(R.id.fg_more_user_name);
		mUserDesc = (TextView) v.findViewById(R.id.fg_more_user_desc);

		View downItem=v.findViewById(R.id.fg_more_down_item);
		downItem.setOnClickListener(this);
		mPushIcon = (ImageView) v.findViewById(R.id.fg_more_push_img);
		View pushItem=v.findViewById(R.id.fg_more_push_item);
		pushItem.setOnClickListener(this);
		View updateItem=v.findViewById(R.id.fg_more_update_item);
		updateItem.setOnClickListener(this);
		mSyncDesc = (TextView) v.findViewById(R.id.fg_more_update_desc);
		mVersionDesc = (TextView) v.findViewById(R.id.fg_more_version_desc);
		mLogin=(TextView) v.findViewById(R.id.fg_more_logout_item);
		
		// initPush needs mPushIcon, and updateUserInfo needs the user and login views, so both run
		// only after every lookup above.
		initPush();
		updateUserInfo();

		mLogin.setOnClickListener(this);
	}

	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fg_more_user_item:
			openUserInfo();
			break;
			
		case R.id.fg_more_down_item:
			Intent it =new Intent(mContext, ACDownload.class);
			startActivity(it);
			break;
			
		case R.id.fg_more_push_item:
			updatePush();
			break;
			
		case R.id.fg_more_update_item:
			syncOffline();
			break;
			
		case R.id.fg_more_logout_item:
			logout();
			break;

		default:
			break;

		}
		// The base class still receives every click, including ids not handled here.
		super.onClick(v);
	}

	private void initPush() {
		// An unset setting counts as "open", so push is on by default.
		mPushMode = mDBUtil.getValue("setting_push","open");
		if ("open".equals(mPushMode)) {
			mPushIcon.setImageResource(R.drawable.switch_icon_s);
		} else {
			mPushIcon.setImageResource(R.drawable.switch_icon_n);
		}
	}

	private void updateUserInfo() {
		if (!mUser.isLogin()) {
			mUserRoot.setVisibility(View.GONE);
			mLogin.setText(R.string.user_login_in);
		} else {
			mUserRoot.setVisibility(View.VISIBLE);
			mLogin.setText(R.string.user_login_out);
			mUserName.setText(mUser.name);
			mUserDesc.setText(getString(R.string.user_info_usercode, mUser.usercode));
			new ImageLoader(mContext).loadDrawable(mUser.photo, new ImageCallback() {
				@Override
				public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
					if(imageDrawable!=null){
						mUserIcon.setImageDrawable(imageDrawable);
					}
			
				}
			});
		}
	}

	private void updatePush() {
		if ("open".equals(mPushMode)) {
			mPushIcon.setImageResource(R.drawable.switch_icon_n);
			mPushMode = "close";
		} else {
			mPushIcon.setImageResource(R.drawable.switch_icon_s);
			mPushMode = "open";
		}
		mDBUtil.setValue("setting_push",mPushMode);
	}

	private void openUserInfo() {
		Intent i;
		// Login is judged here by an empty usId rather than mUser.isLogin(); when it is empty, the
		// login screen gets ACUserInfo as its next_activity extra.
		if(TextUtils.isEmpty(User.getInstance(mContext).usId)){
			i =new Intent(mContext, ACLogin.class);
			i.putExtra("next_activity", ACUserInfo.class);
		}else{
			 i =new Intent(mContext, ACUserInfo.class);
		}
		startActivity(i);
	}
	
	private void syncOffline(){
		// only downloaded games can be synced
		String[] projection = new String[]{};
		// Selects rows whose download_state is "4", newest _id first; this list only decides
		// whether the confirm dialog appears, while the upload itself reads OfflineDBManager.
		String selection = "download_state = ?";
		String[] selectionArgs = new String[]{"4"};
		String orderBy = "_id DESC";
		List<GameDownloadInfo> downloadedList=GameDBManager.getGameDownloadInfoList(mContext,projection,selection,selectionArgs,orderBy);
		if(downloadedList!=null&&downloadedList.size()>0){
			 new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("提示")
				.setMessage("确认要同步")
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						_syncOffline();
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create()
				.show();
		}else{
			LogUtil.showToast(mContext, "已下载文件为空，不能同步");
		}
	}
	
	/**
	 * Collects every offline record that has play time into one JSON payload, or returns null when
	 * none do. Each such record becomes an object with lesson ids, learnDate, exitplaytime,
	 * learntime and learncount, where empty values become "0", and each object goes under the
	 * "data" key of records. Example: three records with only one having play time "120" give one
	 * object with learntime "120"; three without play time give null.
	 */
	private String makeReplyAnswer(){
		JsonUtils records=new JsonUtils();
		String s=null;
		boolean isHaveLearnInfo=false;
		List<GameDownloadInfo> list=OfflineDBManager.getGameDownloadInfoList(mContext);
		if(list!=null&&list.size()>0){
			for(int i=0;i<list.size();i++){
				GameDownloadInfo info=list.get(i);
				if(!TextUtils.isEmpty( info.getPlayTimeTime())){
					isHaveLearnInfo=true;
					JsonUtils record= new JsonUtils();
					record.add("lessonId", info.getDownLoadId());
					record.add("coursewareId",info.getPlayCoursewareId());
					record.add("lessonOrigin",info.getPlayLessonOrigin());
					record.add("tclessonId",info.getPlayTclessonId());
					record.add("learnDate",info.getPlayCurrectTime());
					if(TextUtils.isEmpty(info.getPlayTimeEnd())){
						record.add("exitplaytime","0");
					}else{
						record.add("exitplaytime",info.getPlayTimeEnd());
					}
					if(TextUtils.isEmpty(info.getPlayTimeTime())){
						record.add("learntime","0");
					}else{
						record.add("learntime",info.getPlayTimeTime());
					}
					if(TextUtils.isEmpty(info.getPlayTimes())){
						record.add("learncount","0");
					}else{
						record.add("learncount",info.getPlayTimes());
					}
					records.add("data", record);
				}
			}
			LogUtil.d(TAG, "JSON:"+records.toString());
			// The flag, not the list size, decides the result, so a non-empty list with no play
			// time still returns null.
			if(isHaveLearnInfo)
				s=records.toString();
		}
		return s;
	}
	/**
	 * Returns null instead of an empty list when there is nothing to send; the caller treats null
	 * as already in sync.
	 */
	private ArrayList<NameValuePair> getRequestParams(){
		ArrayList<NameValuePair> params =new ArrayList<NameValuePair>();
		String answer=makeReplyAnswer();
		if(TextUtils.isEmpty(answer))
			params=null;
		else
			params.add(new BasicNameValuePair("data", answer));
		return params;
	}
	private void _syncOffline(){
		// Shown before the payload is built, so every branch below has to dismiss it.
		mLoading.show();
		// The current user's m0biletoken goes in the query string, and the records go in the POST
		// body.
		String url="https://learning.example/mobileapp/lms/student/Learnmobile/updateLearn.do?m0biletoken="+ User.getInstance(mContext).m0biletoken+"&m0bile=Android4.1";
		ArrayList<NameValuePair> params = getRequestParams();
		// No record has play time, so nothing is posted and the user is told the server is already
		// up to date.
		if(params==null){
			LogUtil.showToast(mContext, "已同步服务器至最新");
			mLoading.dismiss();
		}
		else{
			HttpPool.getInstance(mContext).submitPost(url, params, new HttpCallback() {

				@Override
				public void onload(JSONObject data) {
					mLoading.dismiss();
					if (data != null) {
						// Lets the shared helper react to a session timeout in the response before
						// the entries are processed.
						Utils.showSessionTimeout(mContext, data);
						JSONArray array=data.optJSONArray("data");
						
						if(array!=null&&array.length()>0){
							// Keeps the failure toast to one, however many entries fail, and
							// suppresses the success toast if any entry failed.
							boolean isShowFail=false;
							for(int i=0;i<array.length();i++){
								JSONObject obj=array.optJSONObject(i);
								// Entries without a status are skipped and count as neither
								// success nor failure.
								if(obj==null||TextUtils.isEmpty(obj.optString("status")))
								continue;
								if("同步失败".equals(obj.optString("status"))){
									if(!isShowFail){
										LogUtil.showToast(mContext, obj.optString("status")) ;
										isShowFail=true;										
									}
								}else{
									ContentValues values = new ContentValues();
									String learnDate=obj.optString("learnDate");
									values.put("play_time_time", "");
									values.put("play_times", "");
									// Any other status counts as success: play_time_time and
									// play_times are blanked for the row matched by lessonId and
									// learnDate, and the sync time is saved and shown.
									OfflineDBManager.updateGameDownloadInfo(mContext,obj.optString("lessonId"),learnDate, values);
									mDBUtil.setValue("key_sync_offline",System.currentTimeMillis()+"");
									mSyncDesc.setText(Utils.formatTime("yyyy-MM-dd HH:mm",System.currentTimeMillis()));
								}
							}
							// A null or empty data array gives no toast at all; the loading dialog
							// was already dismissed above.
							if(!isShowFail)
								LogUtil.showToast(mContext, "同步成功") ;								
						}		
					}
				}

				@Override
				public void onFailed(String error) {
					mLoading.dismiss();
					LogUtil.showToast(mContext, error);
				}
			});
		}
	}
	
	private void logout() {
		// The same row logs in when signed out and, after confirmation, logs out when signed in;
		// updateUserInfo sets its text to match.
		if (!mUser.isLogin()) {
			startActivity(new Intent(mContext, ACLogin.class));
		} else {
			showExitDialog();
		}
	}
	public void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("确定退出登录吗?");
		builder.setIcon(R.drawable.ic_launcher);
 
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// User data is cleared and the view refreshed before the host is finished,
						// and the cast needs mContext to be an Activity; the login screen then
						// opens with ACMainGroup as next_activity.
						mUser.clearData();
						updateUserInfo();
						((Activity) mContext).finish();
						Intent intent = new Intent(mContext, ACLogin.class);
						intent.putExtra("next_activity", ACMainGroup.class);
						startActivity(intent);

					}

				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		builder.create().show();

	}
}
