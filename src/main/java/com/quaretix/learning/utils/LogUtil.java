/*
 * Wraps android.util.Log so that d, e, i and v write only when Config.DEBUG is true and are silent
 * otherwise. Both showToast overloads always show a short toast, one from text and one from a
 * string resource id.
 */
package com.quaretix.learning.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.quaretix.learning.Config;

/**
 * Logging that stays quiet unless Config.DEBUG, and short toasts.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (Config.DEBUG) Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (Config.DEBUG) Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (Config.DEBUG) Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (Config.DEBUG) Log.v(tag, msg);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
