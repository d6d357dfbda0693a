/*
 * Seeds four download rows: 101 and 104 paused part way, 103 in state 0, and 102 already finished.
 * It then drives the download screen's two lists against the served zip and video. A listener on
 * the bound manager records every status change as "id:state". The test waits on those entries and
 * on the list adapters, because downloading, unpacking and deleting all finish off the main
 * thread. The second test stores two finished rows plus a play record and checks which player each
 * finished row starts, with what extras.
 */
package com.quaretix.learning.ui.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.DownLoadManager;
import com.quaretix.learning.download.DownloadListener;
import com.quaretix.learning.download.DownloadThreadInfo;
import com.quaretix.learning.download.DownloadsBase;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.ui.play.ActivityPlayerMedia;
import com.quaretix.learning.ui.play.ActivityPlayerScorm;
import com.quaretix.learning.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** J24 the download manager's two lists, J25 offline play from the finished list. */
public class DownloadListTest extends DownloadsBase {

	/**
	 * Scans the adapter for the row whose download id matches and returns its position, or -1 when
	 * no row has that id.
	 */
	private static int position(ListView list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((GameDownloadInfo) list.getAdapter().getItem(i)).getDownLoadId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** The long-press menu's item on a row of the downloading list. */
	private static void longPressMenu(ACDownload ac, ListView list, String id, int itemId) {
		// The target view is null because the activity only needs the position. Passing -1 from
		// position() would point the menu at no row.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position(list, id), 0);
		// RoboMenuItem would otherwise return no menu info. The anonymous subclass hands the
		// activity the pressed row's position, as a real long-press would.
		ac.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void listsPauseResumeAndDelete() throws Exception {
		byte[] zip = served(ZIP), video = served(VIDEO);
		// Deriving the URLs from ZIP by swapping the id gives rows 103 and 104 their own URL and
		// file while still serving the same zip bytes.
		String url103 = ZIP.replace("101", "103"), url104 = ZIP.replace("101", "104");
		// Keeps 101's stored range JSON so that, after the pause below, an unchanged value proves
		// no byte was written.
		String ranges = stored("101", ZIP_TITLE, ZIP, 3, zip, ranges(zip.length, 0.5)).getDownLoadTheradInfos();
		stored("102", VIDEO_TITLE, VIDEO, 4, video, ranges(video.length, 1));
		stored("103", "项目管理实务", url103, 0, zip, ranges(zip.length, 0.2));
		stored("104", "消防安全知识", url104, 3, zip, ranges(zip.length, 0.3));
		// Filled from the manager's listener thread and read by waitFor, so entries arrive in the
		// order the manager reports them.
		final List<String> status = new ArrayList<String>();
		final DownLoadManager manager = bind();
		manager.addDownloadListener(new DownloadListener() {
			public void onStatusChange(String id, int s, String type) {
				status.add(id + ":" + s);
			}

			public void onSuccess(String id, String path, String type) {
			}

			public void onFailed(String id, int errorCode, String type) {
			}

			public void onProgress(String id, long received, long total, String type) {
			}

			public void onPauseAll() {
			}
		});
		// Rows 101 and 104 are the two stored with state 3. The manager counting two tasks shows
		// it has loaded them before the activity asks for its lists.
		TestSupport.waitFor(() -> manager.getRunningTask() == 2); // the service has read the paused rows

		ACDownload ac = Robolectric.buildActivity(ACDownload.class).setup().get();
		ListView loading = (ListView) ac.findViewById(R.id.fg_downloading_listview);
		// Three rows are 101, 103 and 104; 102 is finished. Waiting for the tag as well ensures
		// the row view for 101 has actually been laid out, not only counted.
		TestSupport.waitFor(() -> loading.getAdapter().getCount() == 3 && loading.findViewWithTag("101") != null);
		FGDownloading.DownloadItemView row = (FGDownloading.DownloadItemView) loading.findViewWithTag("101");
		assertEquals(ac.getString(R.string.download_manager_wifi_wait), row.downloadPrompt.getText().toString());

		// a tap resumes; a second tap while the task still asks for the length pauses it: no byte moves
		row.downloadStatus.performClick();
		// The prompt changes at once on the tap, before any network reply.
		assertEquals(ac.getString(R.string.download_manager_wait), row.downloadPrompt.getText().toString());
		Thread.sleep(600);
		row.downloadStatus.performClick();
		// State 3 is what the stored paused rows started with, so the pause brings 101 back to its
		// original state.
		TestSupport.waitFor(() -> status.contains("101:3"));
		assertEquals(3, GameDBManager.getGameDownloadInfo(app, "101").getDownLoadState());
		assertEquals(ranges, GameDBManager.getGameDownloadInfo(app, "101").getDownLoadTheradInfos());
		assertEquals(ac.getString(R.string.download_manager_wifi_wait), row.downloadPrompt.getText().toString());

		// the next tap resumes each range where it stopped, to the served bytes; the row moves to the finished list
		Thread.sleep(600);
		row.downloadStatus.performClick();
		// The downloading list drops from three rows to two only once 101 completes and moves to
		// the finished list.
		TestSupport.waitFor(() -> loading.getAdapter().getCount() == 2);
		File file = file(ZIP_TITLE, "101", ZIP);
		assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
		JSONArray done = new JSONArray(GameDBManager.getGameDownloadInfo(app, "101").getDownLoadTheradInfos());
		// Each stored range counts as complete when its size covers both ends. For example, start
		// 0 and end 99 need a complete size of 100.
		for (int i = 0; i < 3; i++) {
			DownloadThreadInfo r = new DownloadThreadInfo(done.getJSONObject(i));
			assertEquals(r.getEndPos() - r.getStartPos() + 1, r.getCompeleteSize());
		}
		// The finished zip is unpacked next to the downloaded file, into a folder named title_id
		// that holds the page the player opens.
		assertTrue(new File(file.getParent(), ZIP_TITLE + "_101/enter.htm").isFile());
		ac.findViewById(R.id.ac_download_tab_text2).performClick();
		ListView finished = (ListView) ac.findViewById(R.id.fg_downloaded_listview);
		// The finished list now holds the stored 102 and the just-completed 101.
		TestSupport.waitFor(() -> finished.getAdapter().getCount() == 2);

		// the finished list deletes a row with its file after asking
		finished.getAdapter().getView(position(finished, "102"), null, finished)
				.findViewById(R.id.downloaded_item_delete).performClick();
		// The delete button only asks; nothing is removed until the dialog's positive button is
		// pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> finished.getAdapter().getCount() == 1);
		assertFalse(file(VIDEO_TITLE, "102", VIDEO).exists());
		assertNull(GameDBManager.getGameDownloadInfo(app, "102"));

		// the downloading list's long-press menu deletes one, then all
		longPressMenu(ac, loading, "103", 0);
		// Deletion runs asynchronously, so the test waits on the file and only then checks the
		// list and the database.
		TestSupport.waitFor(() -> !file("项目管理实务", "103", url103).exists());
		assertEquals(1, loading.getAdapter().getCount());
		assertNull(GameDBManager.getGameDownloadInfo(app, "103"));
		// Menu item 1 deletes every row still downloading; only 104 is left, so the list ends
		// empty.
		longPressMenu(ac, loading, "104", 1);
		TestSupport.waitFor(() -> !file("消防安全知识", "104", url104).exists());
		assertEquals(0, loading.getAdapter().getCount());
		assertNull(GameDBManager.getGameDownloadInfo(app, "104"));
	}

	@Test
	public void finishedRowsOpenTheOfflinePlayers() throws Exception {
		byte[] zip = served(ZIP), video = served(VIDEO);
		stored("101", ZIP_TITLE, ZIP, 4, zip, ranges(zip.length, 1));
		GameDownloadInfo played = stored("102", VIDEO_TITLE, VIDEO, 4, video, ranges(video.length, 1));
		// A play record dated today with an end position of 4000 ms. The media player's intent
		// below must carry it as its starting duration.
		played.setPlayTimeBegin(Utils.formatTime("yyyy-MM-dd", System.currentTimeMillis()));
		played.setPlayTimeEnd("4000"); // played today up to 4 s
		OfflineDBManager.addGameDownloadInfo(app, played);
		bind();

		ACDownload ac = Robolectric.buildActivity(ACDownload.class).setup().get();
		ac.findViewById(R.id.ac_download_tab_text2).performClick();
		ListView finished = (ListView) ac.findViewById(R.id.fg_downloaded_listview);
		// Waits also for 101's local path in the database, so the row is clicked only after the
		// app has recorded where the zip was unpacked.
		TestSupport.waitFor(() -> finished.getAdapter().getCount() == 2
				&& GameDBManager.getGameDownloadInfo(app, "101").getLocalUrl() != null);

		int zipRow = position(finished, "101");
		finished.performItemClick(null, zipRow, zipRow);
		Intent flash = shadowOf(ac).getNextStartedActivity();
		String page = "file://" + new File(file(ZIP_TITLE, "101", ZIP).getParent(), ZIP_TITLE + "_101").getAbsolutePath()
				+ "/enter.htm";
		assertEquals(ActivityPlayerScorm.class.getName(), flash.getComponent().getClassName());
		assertEquals("101", flash.getStringExtra("id"));
		assertEquals(page, flash.getStringExtra("url"));
		// Starting the player from the captured intent shows that it loads exactly the URL it was
		// given.
		ActivityPlayerScorm player = Robolectric.buildActivity(ActivityPlayerScorm.class, flash).setup().get();
		assertEquals(page, shadowOf((WebView) player.findViewById(R.id.webview_player)).getLastLoadedUrl());

		int videoRow = position(finished, "102");
		finished.performItemClick(null, videoRow, videoRow);
		Intent media = shadowOf(ac).getNextStartedActivity();
		assertEquals(ActivityPlayerMedia.class.getName(), media.getComponent().getClassName());
		assertEquals(file(VIDEO_TITLE, "102", VIDEO).getPath(), media.getData().toString());
		assertEquals(4000, media.getIntExtra("lesson_play_duration", 0));
	}
}
