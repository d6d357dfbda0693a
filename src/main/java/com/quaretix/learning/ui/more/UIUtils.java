/*
 * Runs the offline sync without any screen. syncOffline builds the same payload as the more screen
 * from OfflineDBManager records that have play time and posts it as a "data" form field. For each
 * successful entry it blanks that record's play counters and stores the sync time under
 * key_sync_offline. It shows no progress dialog and updates no label, only toasts.
 * getRequestParams runs before the post, and its null result means nothing is sent.
 */
package com.quaretix.learning.ui.more;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.quaretix.learning.bean.User;
import com.quaretix.learning.db.DBUtil;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.utils.JsonUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UIUtils {
	/**
	 * context is captured by the callback and used for toasts, the session check and database
	 * writes when the response arrives.
	 */
	public static void syncOffline(final Context context) {
		
		
		String url="https://learning.example/mobileapp/lms/student/Learnmobile/updateLearn.do?m0biletoken="+ User.getInstance(context).m0biletoken+"&m0bile=Android4.1";
		ArrayList<NameValuePair> params = getRequestParams(context);
		// When no record has play time, nothing is posted and no message is shown.
		if(params!=null){

			HttpPool.getInstance(context).submitPost(url, params, new HttpCallback() {

				@Override
				public void onload(JSONObject data) {
					if (data != null) {
						Utils.showSessionTimeout(context, data);
						JSONArray array=data.optJSONArray("data");
						
						if(array!=null&&array.length()>0){
							boolean isShowFail=false;
							for(int i=0;i<array.length();i++){
								JSONObject obj=array.optJSONObject(i);
								// Entries without a status are ignored; a failure status shows a
								// single toast and suppresses the success toast.
								if(obj==null||TextUtils.isEmpty(obj.optString("status")))
								continue;
								if("同步失败".equals(obj.optString("status"))){
									if(!isShowFail){
										LogUtil.showToast(context, obj.optString("status")) ;
										isShowFail=true;										
									}
								}else{
									ContentValues values = new ContentValues();
									String learnDate=obj.optString("learnDate");
									values.put("play_time_time", "");
									values.put("play_times", "");
									// Other statuses count as success: the record matched by
									// lessonId and learnDate has play_time_time and play_times
									// blanked, and the current time is saved.
									OfflineDBManager.updateGameDownloadInfo(context,obj.optString("lessonId"),learnDate, values);
									DBUtil.getInstance(context).setValue("key_sync_offline",System.currentTimeMillis()+"");
								}
							}
							if(!isShowFail)
								LogUtil.showToast(context, "同步成功") ;								
						}		
					}
				}

				@Override
				public void onFailed(String error) {
					LogUtil.showToast(context, error);
				}
			});
		}
	}
	/**
	 * Builds one JSON string with an object for each record that has play time, where an empty
	 * exit time, learn time or count defaults to "0". It returns null when no record qualifies,
	 * for example with an empty list or when every record lacks play time.
	 */
	private static String makeReplyAnswer(Context context){
		JsonUtils json=new JsonUtils();
		String result=null;
		boolean isHaveLearnInfo=false;
		List<GameDownloadInfo> list=OfflineDBManager.getGameDownloadInfoList(context);
		if(list!=null&&list.size()>0){
			for(int i=0;i<list.size();i++){
				GameDownloadInfo info=list.get(i);
				if(!TextUtils.isEmpty( info.getPlayTimeTime())){
					isHaveLearnInfo=true;
					JsonUtils lessonJson= new JsonUtils();
					lessonJson.add("lessonId", info.getDownLoadId());
					lessonJson.add("coursewareId",info.getPlayCoursewareId());
					lessonJson.add("lessonOrigin",info.getPlayLessonOrigin());
					lessonJson.add("tclessonId",info.getPlayTclessonId());
					lessonJson.add("learnDate",info.getPlayCurrectTime());
					if(TextUtils.isEmpty(info.getPlayTimeEnd())){
						lessonJson.add("exitplaytime","0");
					}else{
						lessonJson.add("exitplaytime",info.getPlayTimeEnd());
					}
					if(TextUtils.isEmpty(info.getPlayTimeTime())){
						lessonJson.add("learntime","0");
					}else{
						lessonJson.add("learntime",info.getPlayTimeTime());
					}
					if(TextUtils.isEmpty(info.getPlayTimes())){
						lessonJson.add("learncount","0");
					}else{
						lessonJson.add("learncount",info.getPlayTimes());
					}
					json.add("data", lessonJson);
				}
			}
			if(isHaveLearnInfo)
				result=json.toString();
		}
		return result;
	}
	/**
	 * Wraps the payload in a single "data" pair, or returns null so syncOffline skips the request.
	 */
	private static ArrayList<NameValuePair> getRequestParams(Context context){
		ArrayList<NameValuePair> params =new ArrayList<NameValuePair>();
		String answer=makeReplyAnswer(context);
		if(TextUtils.isEmpty(answer))
			params=null;
		else
			params.add(new BasicNameValuePair("data", answer));
		return params;
	}
}
