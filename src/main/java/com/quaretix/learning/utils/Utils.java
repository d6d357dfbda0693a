/*
 * Small helpers used across the app: ending a timed-out session, date formatting, UTF-8 Base64 in
 * both directions, bit masks for multiple-choice answers, and checks of the active network. The
 * network methods share getActiveNetwork, which gives null when either the connectivity service or
 * an active network is missing. So each caller handles null once.
 */
package com.quaretix.learning.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.quaretix.learning.bean.User;
import com.quaretix.learning.ui.more.ACLogin;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * A reply with sessionTimeout true means the server no longer knows this login: the user is
	 * told, logged out, and sent to ACLogin, which returns to the screen below once logged in.
	 */
	public static void showSessionTimeout(Context context, JSONObject data) {
		if (data == null || !data.optBoolean("sessionTimeout")) {
			return;
		}
		LogUtil.showToast(context, data.optString("error"));
		User.getInstance(context).clearData();
		Intent intent = new Intent(context, ACLogin.class);
		// The context may be the Application rather than an Activity, and Android starts an
		// activity from such a context only when NEW_TASK is set.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String formatTime(String pattern, long ms) {
		// Uses the default locale and time zone. A new formatter is made per call, so concurrent
		// callers never share a SimpleDateFormat, which is not thread-safe.
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}

	public static String encodeBase64(String str) {
		return Base64.encodeToString(str.getBytes(UTF8), Base64.NO_WRAP);
	}

	/** The decoded text, or str itself when it is not Base64 (still URL-encoded, say). */
	public static String decodeBase64(String str) {
		try {
			return new String(Base64.decode(str, Base64.DEFAULT), UTF8);
		} catch (IllegalArgumentException e) {
			return str;
		}
	}

	/**
	 * Drops the escaping backslashes a JSON string value may still carry ("http:\/\/..." to "http://...").
	 */
	public static String convertJsonStr(String str) {
		return str == null ? null : str.replace("\\", "");
	}

	/**
	 * The bit of option i in a multiple-choice answer: 0 gives 1, 1 gives 2, 2 gives 4.
	 */
	public static int getOffsetValue(int i) {
		return 1 << i;
	}

	/**
	 * The option bits set in a multiple-choice answer: 5 gives {1, 4}.
	 */
	public static Integer[] getEquipmentArray(int value) {
		List<Integer> bits = new ArrayList<Integer>();
		// Only bits 0 to 30 are examined, so a negative value's sign bit is never reported; 0
		// gives an empty array.
		for (int i = 0; i < 31; i++) {
			if ((value & getOffsetValue(i)) != 0) {
				bits.add(getOffsetValue(i));
			}
		}
		return bits.toArray(new Integer[bits.size()]);
	}

	/**
	 * "0" gives "A", "1" gives "B".
	 */
	public static String numToUpperLetter(String num) {
		// parseInt throws NumberFormatException for text that is not a number; "10" gives "K".
		return String.valueOf((char) ('A' + Integer.parseInt(num)));
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isMobile(Context context) {
		return getNetType(context) == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * The active network's ConnectivityManager type, or -1 when there is none.
	 */
	public static int getNetType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Like isNetworkAvailable this counts only a connected network, so one still connecting
		// also gives -1, and isMobile is then false.
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	public static boolean checkSDCard() {
		return FileUtil.checkSDCard();
	}
}
