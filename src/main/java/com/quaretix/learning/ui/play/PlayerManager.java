/*
 * Starts the right player for a lesson depending on how it is delivered. Video goes to
 * ActivityPlayerMedia along with today's saved position, online content goes to any app that can
 * VIEW the URL, and offline content goes to ActivityPlayerScorm with "id" and "url" extras. Each
 * entry point shows a toast and returns without starting anything when the URL is empty.
 */
package com.quaretix.learning.ui.play;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.List;

public class PlayerManager {

	public static final String TAG = "PlayerManager";
	
	/**
	 * Extra keys under which playVideo passes the start position and the lesson id.
	 */
	public static final String LESSON_PLAY_DURATION = "lesson_play_duration";
	public static final String LESSON_ID = "lesson_id";

	/**
	 * 播放视频文件
	 */
	public static void playVideo(Context context, String lessonId, String url) {
		LogUtil.d(TAG, "URL:" + url);

		if (TextUtils.isEmpty(url)) {
			Toast.makeText(context, "播放地址不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(context, ActivityPlayerMedia.class);
		intent.setData(Uri.parse(url));
		
		//获取视频播放的时间,由指定的课程id决定
		int position = getPlayPosition(context, lessonId);
		intent.putExtra(LESSON_PLAY_DURATION, position);
		intent.putExtra(LESSON_ID, lessonId);
		
		context.startActivity(intent);
	}
	
	public static void playFlashOnline(Context context, String lessonId, String url) {
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(context, "播放地址不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent = new Intent();    
		// The URL is handed to any app that can view it, so ActivityPlayerScorm never runs and no
		// play record is written here.
		intent.setAction("android.intent.action.VIEW");    
		Uri uri = Uri.parse(url);
        intent.setData(uri);    
        context.startActivity(intent);
	}
	
	public static void playFlashOffline(Context context,String lessonId, String url){
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(context, "播放地址不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent = new Intent(context, ActivityPlayerScorm.class);
		// These keys must match the extras read in ActivityPlayerScorm.onCreate; the id also keys
		// the play record written on each pause.
		intent.putExtra("id", lessonId);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}
	
	/**
	 * 获取视频播放的时间，根据课程id
	 */
	public static int getPlayPosition(Context context, String lessonId) {
		int position = 0;
		String today = Utils.formatTime("yyyy-MM-dd", System.currentTimeMillis());
		String[] projection = {};
		String selection = "download_id = ? and play_time_data = ? ";
		String[] selectionArgs = { lessonId, today };
		String sortOrder = "_id DESC";
		List<GameDownloadInfo> list = OfflineDBManager.getGameDownloadInfoList(context, projection, selection, selectionArgs, sortOrder);
		if (null != list && list.size() > 0) {
			String time = list.get(0).getPlayTimeEnd();
			if (TextUtils.isEmpty(time)) {
				position = 0;
			} else {
				position = Integer.parseInt(time);
			}
		}
		return position;
	}

}
