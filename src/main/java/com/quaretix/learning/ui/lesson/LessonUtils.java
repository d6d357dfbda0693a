/*
 * Starts the ACLessonDetail screen with the extras each caller needs, or shows a toast instead
 * when lessonId is empty. The three methods differ only in their extras: a lesson origin with a
 * fixed from value, a team origin that also carries class identifiers, and a lesson origin whose
 * from comes from a selection code.
 */
package com.quaretix.learning.ui.lesson;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaretix.learning.utils.LogUtil;

public class LessonUtils {
	
	/**
	 * Marks the launch as coming from a lesson and sets from to ACLessonDetail.FROM_SELECT.
	 */
	public static void startLessonDetailSelected4Lesson(Context ctx, String lessonId, String domain_id){
		
		if (TextUtils.isEmpty(lessonId)){
			LogUtil.showToast(ctx, "暂无课程详情，请稍后重试");
		} else {			
			Intent intent = new Intent(ctx, ACLessonDetail.class);
			intent.putExtra("id", lessonId);
			intent.putExtra("domain_id", domain_id);
			intent.putExtra("from_lesson", "true");
			intent.putExtra("from", ACLessonDetail.FROM_SELECT);
			ctx.startActivity(intent);
		}
	}
	/**
	 * 跳转到班级的课程详情
	 */
	public static void startLessonDetailSelected4Team(Context ctx, String lessonId, String domain_id, String tclessonId, String trainclassId){
		
		if (TextUtils.isEmpty(lessonId)){
			LogUtil.showToast(ctx, "暂无课程详情，请稍后重试");
		} else {			
			// tclessonId and trainclassId are passed on exactly as given, even when empty.
			Intent intent = new Intent(ctx, ACLessonDetail.class);
			intent.putExtra("id", lessonId);
			intent.putExtra("tclessonId", tclessonId);
			intent.putExtra("trainclassId", trainclassId);
			intent.putExtra("from_team", "true");
			intent.putExtra("domain_id", domain_id);
			intent.putExtra("from", ACLessonDetail.FROM_SELECT);
			ctx.startActivity(intent);
		}
	}
	
	/**
	 * Maps select codes "-1" to "3" to the same integer in from; for example "2" puts 2. Any other
	 * value, null included, leaves from unset.
	 */
	public static void startLessonDetail4Lesson(Context ctx, String lessonId, String domain_id, String select){
		
		if (TextUtils.isEmpty(lessonId)){
			LogUtil.showToast(ctx, "暂无课程详情，请稍后重试");
		} else {			
			Intent intent = new Intent(ctx, ACLessonDetail.class);
			intent.putExtra("id", lessonId);
			intent.putExtra("from_lesson", "true");
			intent.putExtra("domain_id", domain_id);
			if ("-1".equals(select)){
				intent.putExtra("from", -1);
			} else if ("0".equals(select)) {
				intent.putExtra("from", 0);
			} else if ("1".equals(select)) {
				intent.putExtra("from", 1);
			} else if ("2".equals(select)) {
				intent.putExtra("from", 2);
			} else if ("3".equals(select)) {
				intent.putExtra("from", 3);
			}
			ctx.startActivity(intent);
		}
	}

}
