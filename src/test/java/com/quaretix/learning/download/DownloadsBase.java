package com.quaretix.learning.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.quaretix.learning.Config;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.db.GameDBManager;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device the download jobs run on: a logged-in user, a mounted card with room, Wi-Fi, and the
 * download service bound for real (robolectric.bindRealServices creates the declared service on
 * bindService, as the system does).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadsBase {
	static {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	public static final String ZIP = "http://learning.example/upload/offline/101.zip";
	public static final String VIDEO = "http://learning.example/upload/offline/102.mp4";
	public static final String ZIP_TITLE = "信息安全基础", VIDEO_TITLE = "办公软件进阶";

	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.login("student", "123456");
		school.SchoolServer.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// a process-wide singleton: each test starts as a fresh process, without one
		Field f = DownLoadManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		DownLoadManager.isBind = false;
	}

	/** Binds the service as ACMainGroup does at start, and waits for the connection. */
	protected DownLoadManager bind() {
		DownLoadManager manager = DownLoadManager.getInstance(app);
		TestSupport.waitFor(() -> DownLoadManager.isBind);
		return manager;
	}

	protected static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	protected File file(String title, String id, String url) {
		return new File(Config.BASE_FOLDER_SDCARD(app), title + "_" + id + url.substring(url.lastIndexOf('.')));
	}

	/**
	 * Stores a download row as the app leaves one (state, sizes, ranges) and, unless ranges is
	 * null, its file: the done part of each range holds the served bytes, the rest zeros.
	 */
	protected GameDownloadInfo stored(String id, String title, String url, int state, byte[] bytes, JSONArray ranges)
			throws Exception {
		GameDownloadInfo info = new GameDownloadInfo(id, url,
				"http://learning.example/upload/pic/lesson-" + id + ".png", DownLoadType.GAME_TYPE, title, null, state,
				bytes.length, 0, ranges == null ? null : ranges.toString(), null);
		if (ranges != null) {
			File file = file(title, id, url);
			file.getParentFile().mkdirs();
			try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				out.setLength(bytes.length);
				long done = 0;
				for (int i = 0; i < ranges.length(); i++) {
					DownloadThreadInfo r = new DownloadThreadInfo(ranges.getJSONObject(i));
					out.seek(r.getStartPos());
					out.write(bytes, (int) r.getStartPos(), (int) r.getCompeleteSize());
					done += r.getCompeleteSize();
				}
				info.setCompleteSize(done);
			}
		}
		GameDBManager.addGameDownloadInfo(app, info);
		return info;
	}

	/** DownloadTask's three ranges of n bytes, each done up to the given share. */
	protected static JSONArray ranges(int n, double share) {
		JSONArray a = new JSONArray();
		long per = n / 3;
		for (int i = 0; i < 3; i++) {
			long start = i * per, end = i == 2 ? n - 1 : (i + 1) * per - 1;
			DownloadThreadInfo r = new DownloadThreadInfo(start, end);
			r.setCompeleteSize((long) ((end - start + 1) * share));
			a.put(r.toJsonObject());
		}
		return a;
	}
}
