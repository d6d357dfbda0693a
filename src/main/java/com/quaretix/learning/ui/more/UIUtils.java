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
	public static void syncOffline(final Context mContext) {
		
		
		String url="https://learning.example/mobileapp/lms/student/Learnmobile/updateLearn.do?m0biletoken="+ User.getInstance(mContext).m0biletoken+"&m0bile=Android4.1";
		ArrayList<NameValuePair> params = getRequestParams(mContext);
		if(params!=null){

			HttpPool.getInstance(mContext).submitPost(url, params, new HttpCallback() {

				@Override
				public void onload(JSONObject data) {
					if (data != null) {
						Utils.showSessionTimeout(mContext, data);
						JSONArray array=data.optJSONArray("data");
						
						if(array!=null&&array.length()>0){
							boolean isShowFail=false;
							for(int i=0;i<array.length();i++){
								JSONObject obj=array.optJSONObject(i);
								if(obj==null||TextUtils.isEmpty(obj.optString("status")))
								continue;
								if("同步失败".equals(obj.optString("status"))){
									if(!isShowFail){
										LogUtil.showToast(mContext, obj.optString("status")) ;
										isShowFail=true;										
									}
								}else{
									ContentValues values = new ContentValues();
									String learnData=obj.optString("learnDate");
									values.put("play_time_time", "");
									values.put("play_times", "");
									OfflineDBManager.updateGameDownloadInfo(mContext,obj.optString("lessonId"),learnData, values);
									DBUtil.getInstance(mContext).setValue("key_sync_offline",System.currentTimeMillis()+"");
								}
							}
							if(!isShowFail)
								LogUtil.showToast(mContext, "同步成功") ;								
						}		
					}
				}

				@Override
				public void onFailed(String error) {
					LogUtil.showToast(mContext, error);
				}
			});
		}
	}
	private static String makeReplyAnswer(Context mContext){
		JsonUtils json1=new JsonUtils();
		String s=null;
		boolean isHaveLearnInfo=false;
		List<GameDownloadInfo> list=OfflineDBManager.getGameDownloadInfoList(mContext);
		if(list!=null&&list.size()>0){
			for(int i=0;i<list.size();i++){
				GameDownloadInfo info=list.get(i);
				if(!TextUtils.isEmpty( info.getPlayTimeTime())){
					isHaveLearnInfo=true;
					JsonUtils json_a= new JsonUtils();
					json_a.add("lessonId", info.getDownLoadId());
					json_a.add("coursewareId",info.getPlayCoursewareId());
					json_a.add("lessonOrigin",info.getPlayLessonOrigin());
					json_a.add("tclessonId",info.getPlayTclessonId());
					json_a.add("learnDate",info.getPlayCurrectTime());
					if(TextUtils.isEmpty(info.getPlayTimeEnd())){
						json_a.add("exitplaytime","0");
					}else{
						json_a.add("exitplaytime",info.getPlayTimeEnd());
					}
					if(TextUtils.isEmpty(info.getPlayTimeTime())){
						json_a.add("learntime","0");
					}else{
						json_a.add("learntime",info.getPlayTimeTime());
					}
					if(TextUtils.isEmpty(info.getPlayTimes())){
						json_a.add("learncount","0");
					}else{
						json_a.add("learncount",info.getPlayTimes());
					}
					json1.add("data", json_a);
				}
			}
			if(isHaveLearnInfo)
				s=json1.toString();
		}
		return s;
	}
	private static ArrayList<NameValuePair> getRequestParams(Context mContext){
		ArrayList<NameValuePair> params =new ArrayList<NameValuePair>();
		String answer=makeReplyAnswer(mContext);
		if(TextUtils.isEmpty(answer))
			params=null;
		else
			params.add(new BasicNameValuePair("data", answer));
		return params;
	}
}
