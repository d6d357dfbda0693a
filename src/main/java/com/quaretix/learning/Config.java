/*
 * Collects app-wide values in static fields that the upper-case accessors return. init reads the
 * version code and name from the package manager and the screen size in pixels from the display
 * metrics. Before init first runs, the version strings are empty and both sizes are 0.
 */
package com.quaretix.learning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * App-wide settings read from the package and the device. init runs from every screen's onCreate
 * (BaseAC, BaseFragmentAC), so the values are set on every path into the app.
 */
public class Config {

	public static boolean DEBUG = false;

	private static String sVersionCode = "";
	private static String sVersionName = "";
	private static int sScreenWidth;
	private static int sScreenHeight;

	public static void init(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sVersionCode = String.valueOf(info.versionCode);
			sVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		sScreenWidth = dm.widthPixels;
		sScreenHeight = dm.heightPixels;
	}

	public static String USER_AGENT() {
		// Built on each call from the OS release and the device model, so it does not depend on
		// init.
		return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	public static String VERSION_CODE() {
		return sVersionCode;
	}

	public static String VERSION_NAME() {
		return sVersionName;
	}

	public static int SCREEN_WIDTH() {
		return sScreenWidth;
	}

	public static int SCREEN_HEIGHT() {
		return sScreenHeight;
	}

	/**
	 * The app's folder on external storage, for downloads and the image cache.
	 */
	public static String BASE_FOLDER_SDCARD(Context context) {
		// The result always ends with a separator, so a file name can be appended to it directly.
		return new File(Environment.getExternalStorageDirectory(), context.getPackageName()).getAbsolutePath() + File.separator;
	}
}
