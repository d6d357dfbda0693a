/*
 * Static helpers that schedule and cancel alarms and show a notification. Each alarm is a
 * broadcast for the given action, built with request code 0 and no extras. Scheduling again for
 * the same action therefore replaces the earlier alarm, and clearAlarmTask cancels it by building
 * an equal PendingIntent. showNotify posts a single notification that opens ACPush.
 */
package com.quaretix.learning.ui;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quaretix.learning.R;
import com.quaretix.learning.utils.LogUtil;

import java.util.Calendar;

public class NoticeUtils {
	private static final String TAG = "NoticeUtils";
	private static final int START_ALARM_HOUR_0 = 12;
	/**
	 * Durations are in milliseconds and each fits in an int; for example, ONE_DAY_STEP is
	 * 86,400,000.
	 */
	private static final int SIX_HOUR_STEP = 1000*60*60*6;
	private static final int ONE_DAY_STEP = 1000*60*60*24;
	private static final int ONE_MINUTE_STEP = 1000*60;
	public static void setAlarmTask(Context context, final String action, long time) {
		setAlarmTask(context, action, time, false);
	}
	
	public static void setAlarmTask(Context context, final String action, long time, boolean isRepeat) {
		Intent intent = new Intent(action);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (isRepeat) {
			// Repeating mode fires first after time milliseconds from now and then every minute,
			// waking the device. One-shot mode uses RTC, which does not wake a sleeping device and
			// delivers the alarm at its next wake.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, ONE_MINUTE_STEP, pIntent);
			LogUtil.d(TAG, "repeat alarmManager");
		} else {
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + time, pIntent);
			LogUtil.d(TAG, "not repeat alarmManager");
		}
	}
	
	public static void setAlarmTaskByTime(Context context, final String action) {
		_setAlarmTaskByTime(context, action, START_ALARM_HOUR_0);
	}
	
	/**
	 * same Pendingintent
	 */
	private static void _setAlarmTaskByTime(Context context, final String action, int hour0) {
		Intent intent = new Intent(action);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	    // Adds 0 or 1 hour plus a random minute and second, so with hour0 of 12 the alarm falls
	    // between 12:00:00 and 13:59:59 today. If that moment has already passed, AlarmManager
	    // fires at once and then repeats.
	    int randomHour = (int) (Math.random() * 2);
	    int randomMinute = (int) (Math.random()*60);
	    int randomSeconds = (int) (Math.random()*60);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, hour0+randomHour);
		calendar.set(Calendar.MINUTE, randomMinute);
		calendar.set(Calendar.SECOND, randomSeconds);
		LogUtil.d(TAG, "setAlarmTaskByTime" + " randomHour: " + (hour0+randomHour) + ", randomMinute: " 
				+ randomMinute + ", randomSecond: " + randomSeconds);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Repeats every 24 hours from the chosen time and wakes the device.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), ONE_DAY_STEP, sender);
	}
	
	public static void clearAlarmTask(Context context, final String action) {
		clearAlarmTaskByTime(context, action);
	}
	
	/**
	 * same Pendingintent
	 */
	private static void clearAlarmTaskByTime(Context context, final String action) {
		Intent intent = new Intent(action);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		LogUtil.d(TAG, "clear alarm action: " + action);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showNotify(Context context, final String title, final String desc) {
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.when = System.currentTimeMillis();
		notification.tickerText = title;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The priority field exists only from Jelly Bean on, so older releases skip it. The
			// TargetApi annotation covers this guarded access.
			notification.priority = Notification.PRIORITY_HIGH;
		}
		// Assigned rather than OR-ed, so auto cancel is the only flag and tapping the notification
		// dismisses it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, ACPush.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent. NEW_TASK is
		// needed because an activity is started from a context that may not be an activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, desc, contentIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// The id is the hash of a constant string, so each new notification replaces the
			// previous one instead of stacking.
			notificationManager.notify("Notify".hashCode(), notification);
		} 
	}
	
}
