/*
 * Opens the exam screen for an exam id and passes the id and the caller tag as extras; an empty or
 * null id only shows a toast.
 */
package com.quaretix.learning.ui.check;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaretix.learning.utils.LogUtil;

public class CheckUtils {
	public static void startCheckExam(Context context, String id, String from) {
		if (TextUtils.isEmpty(id)) {
			LogUtil.showToast(context, "课程不存在，不能参加考试");
		} else {
			Intent intent = new Intent(context, ACCheckExam.class);
			intent.putExtra("id", id);
			intent.putExtra("from", from);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Same as startCheckExam, but it also marks the launch with from_lesson set to "true".
	 */
	public static void startCheckExam4Lesson(Context context, String id, String from) {
		if (TextUtils.isEmpty(id)) {
			LogUtil.showToast(context, "课程不存在，不能参加考试");
		} else {
			Intent intent = new Intent(context, ACCheckExam.class);
			intent.putExtra("id", id);
			intent.putExtra("from", from);
			intent.putExtra("from_lesson", "true");
			context.startActivity(intent);
		}
	}
}
