/*
 * Runs lesson downloads end to end against SchoolServer: FGDownloadUtils queues a task and the
 * bound service runs it. The recorder turns each DownloadListener callback into a string such as
 * "progress 101 512/2048", so tests can wait for exact events. Results are checked on the card, in
 * the GameDBManager row, and in the notification or toast. Each test starts from DownloadsBase's
 * fresh device and manager.
 */
package com.quaretix.learning.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.ui.more.ACDownload;
import com.quaretix.learning.ui.more.FGDownloadUtils;
import com.quaretix.learning.ui.more.GameInfoPo;
import com.quaretix.learning.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** J23: a lesson's download through DownLoadManager, the bound DownLoadService and DownloadTask. */
public class DownloadTest extends DownloadsBase {

	private final List<String> events = new ArrayList<String>();

	private final DownloadListener recorder = new DownloadListener() {
		public void onSuccess(String id, String path, String type) {
			events.add("success " + id + " " + path);
		}

		public void onFailed(String id, int errorCode, String type) {
			events.add("failed " + id + " " + errorCode);
		}

		public void onProgress(String id, long received, long total, String type) {
			events.add("progress " + id + " " + received + "/" + total);
		}

		public void onStatusChange(String id, int status, String type) {
			events.add("status " + id + " " + status);
		}

		public void onPauseAll() {
		}
	};

	/** The lesson detail's download button, as ACLessonDetail fills it from show.do. */
	private static GameInfoPo lesson(String id, String title, String url) {
		GameInfoPo po = new GameInfoPo();
		po.mGameId = id;
		po.mGameName = title;
		po.mGameDownloadUrl = url;
		po.mGameImgUrl = "http://learning.example/upload/pic/lesson-" + id + ".png";
		po.mCoursewareId = "cw" + id;
		po.mLessonOrigin = "1";
		po.mTclessonId = "0";
		return po;
	}

	@Test
	public void lessonDownloadsToServedBytesAndListsAsDownloaded() throws Exception {
		// bind() waits for the service and for its first read of stored rows, so the recorder is
		// listening before the task is queued.
		bind().addDownloadListener(recorder);
		assertTrue(FGDownloadUtils.addGameDownloadTask(app, lesson("101", ZIP_TITLE, ZIP), false));
		TestSupport.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("success")));

		// The name comes from title, id and the URL's extension: ZIP_TITLE + "_101.zip" in the
		// card's base folder.
		File zip = file(ZIP_TITLE, "101", ZIP);
		assertTrue(events.contains("status 101 1"));
		assertTrue(events.contains("success 101 " + zip.getPath()));
		// Byte-for-byte equality with a fresh fetch of the same URL shows that every part the
		// download wrote landed at its right offset.
		assertArrayEquals(served(ZIP), Files.readAllBytes(zip.toPath()));
		GameDownloadInfo row = GameDBManager.getGameDownloadInfo(app, "101");
		assertEquals(DownLoadStatus.STATE_SUCCESS, row.getDownLoadState());
		assertEquals(zip.length(), row.getCompleteSize());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The finish notification may come after the success callback, so it is awaited rather
		// than read at once; its id is the lesson id's hashCode.
		TestSupport.waitFor(() -> shadowOf(nm).getNotification("101".hashCode()) != null); // posted from the last thread
		Notification done = shadowOf(nm).getNotification("101".hashCode());
		assertEquals(ZIP_TITLE + "下载完成", done.tickerText.toString());
		// A second add for a finished lesson returns false and only toasts the title, two spaces
		// and the already-downloaded text.
		assertFalse(FGDownloadUtils.addGameDownloadTask(app, lesson("101", ZIP_TITLE, ZIP), false)); // once is enough
		assertEquals(ZIP_TITLE + "  " + app.getString(R.string.novel_already_downloaded), ShadowToast.getTextOfLatestToast());

		// the download list's finished tab lists it, unpacks the zip and starts its offline record
		ACDownload ac = Robolectric.buildActivity(ACDownload.class).setup().get();
		ac.findViewById(R.id.ac_download_tab_text2).performClick();
		ListView list = (ListView) ac.findViewById(R.id.fg_downloaded_listview);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(ZIP_TITLE, ((GameDownloadInfo) list.getAdapter().getItem(0)).getTitle());
		// unZip strips ".zip" from ZIP_TITLE + "_101.zip", giving the folder ZIP_TITLE + "_101"
		// beside it. The row's local URL must now point at that folder, not at the zip.
		File folder = new File(zip.getParent(), ZIP_TITLE + "_101");
		assertTrue(new File(folder, "enter.htm").isFile());
		assertEquals(folder.getAbsolutePath(), GameDBManager.getGameDownloadInfo(app, "101").getLocalUrl());
		assertNotNull(OfflineDBManager.getGameDownloadInfo(app, "101",
				Utils.formatTime("yyyy-MM-dd", System.currentTimeMillis())));
	}

	@Test
	public void failuresEndInStateZeroWithTheirCode() throws Exception {
		DownLoadManager manager = bind();
		manager.addDownloadListener(recorder);
		// With no mounted card the add is refused before any row is written, so the lookup for 101
		// gives null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FGDownloadUtils.addGameDownloadTask(app, lesson("101", ZIP_TITLE, ZIP), false);
		assertEquals(app.getString(R.string.download_not_sd), ShadowToast.getTextOfLatestToast());
		assertNull(GameDBManager.getGameDownloadInfo(app, "101"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// a URL the server does not have
		FGDownloadUtils.addGameDownloadTask(app, lesson("103", "项目管理实务", ZIP.replace("101", "103")), false);
		// Replacing 101 with 103 in ZIP gives .../offline/103.zip, which the server does not have.
		// FAILE_SERVER_ERROR must appear in both the callback and the row.
		TestSupport.waitFor(() -> events.contains("failed 103 " + DownloadTask.FAILE_SERVER_ERROR));
		GameDownloadInfo row = GameDBManager.getGameDownloadInfo(app, "103");
		assertEquals(DownLoadStatus.STATE_FAILED, row.getDownLoadState());
		assertEquals(DownloadTask.FAILE_SERVER_ERROR, row.getErrorCode());
		// Adding the failed lesson again does not restart it. It is still in the list, and the
		// toast says so.
		FGDownloadUtils.addGameDownloadTask(app, lesson("103", "项目管理实务", ZIP.replace("101", "103")), false);
		assertEquals("项目管理实务  " + app.getString(R.string.novel_in_download_list), ShadowToast.getTextOfLatestToast());

		// a card with less room than the file
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		// 100 blocks with none free or available leave no room. The task fails with
		// FAILE_NO_ENOUGH_SPACE, and the test checks that no file is left on the card.
		FGDownloadUtils.addGameDownloadTask(app, lesson("101", ZIP_TITLE, ZIP), false);
		TestSupport.waitFor(() -> events.contains("failed 101 " + DownloadTask.FAILE_NO_ENOUGH_SPACE));
		assertEquals(DownloadTask.FAILE_NO_ENOUGH_SPACE, GameDBManager.getGameDownloadInfo(app, "101").getErrorCode());
		assertFalse(file(ZIP_TITLE, "101", ZIP).exists());
	}

	@Test
	public void aCallbackStillOnItsWayWhenTheServiceIsLetGoReachesNoOne() throws Exception {
		// A waiting row with null ranges and no file. The service takes it up once bound, so the
		// test waits for one running task.
		GameDownloadInfo queued = stored("101", ZIP_TITLE, ZIP, DownLoadStatus.STATE_WAIT, served(ZIP), null);
		DownLoadManager manager = bind();
		manager.addDownloadListener(recorder);
		TestSupport.waitFor(() -> manager.getRunningTask() == 1);
		manager.pauseDownload(queued); // its status change goes out through the main thread
		manager.deleteDownloadTask(new String[] { "101" });
		// unbindService is posted rather than called, so it queues on the main looper behind what
		// the pause and delete already posted, and idle runs them in turn.
		new Handler(Looper.getMainLooper()).post(manager::unbindService); // nothing left: the service is let go
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());
	}

	@Test
	public void mobileDataAsksBeforeResuming() throws Exception {
		byte[] zip = served(ZIP);
		// A paused row whose three ranges are each half done, with those halves already in the
		// file.
		GameDownloadInfo paused = stored("101", ZIP_TITLE, ZIP, DownLoadStatus.STATE_PAUSE, zip, ranges(zip.length, 0.5));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the Wi-Fi from DownloadsBase with a connected mobile network, and with it the
		// resume must wait for the dialog.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		DownLoadManager manager = bind();
		manager.addDownloadListener(recorder);
		TestSupport.waitFor(() -> manager.getRunningTask() == 1);

		manager.startDownload(paused);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.download_service_alert_message), shadowOf(ask).getMessage().toString());
		assertFalse(events.contains("status 101 1"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("success")));
		// The finished file equals the served bytes, so each range went on from its stored offset
		// without losing the halves already written.
		assertArrayEquals(zip, Files.readAllBytes(file(ZIP_TITLE, "101", ZIP).toPath()));
	}
}
