/*
 * Stores a finished download together with a play record, opens its lesson detail from "my
 * lessons", and taps the study button once it offers offline study. It then checks which player
 * starts and what that player plays. Pausing the player writes the play record for the current
 * day. The zip player adds whole seconds and a play count, and the video player also keeps its
 * position. The last test checks that a page's confirm box waits for the user's answer before the
 * page hears back.
 */
package com.quaretix.learning.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.VideoView;

import com.quaretix.learning.Config;
import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.DownLoadType;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.ui.lesson.ACLessonDetail;
import com.quaretix.learning.ui.lesson.LessonUtils;
import com.quaretix.learning.ui.lesson.LessonsBase;
import com.quaretix.learning.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J25's players, opened from a downloaded lesson's detail: what they play and the play record they keep. */
public class PlayerTest extends LessonsBase {

	private static final String TODAY = Utils.formatTime("yyyy-MM-dd", System.currentTimeMillis());

	/** A finished download as the app keeps it: the download row with its local path and a day's play record. */
	private String downloaded(String id, String title, String url, String local, String day, String position) {
		GameDownloadInfo info = new GameDownloadInfo(id, url, null, DownLoadType.GAME_TYPE, title, null, 4, 100, 100,
				null, null);
		info.setLocalUrl(local);
		GameDBManager.addGameDownloadInfo(app, info);
		info.setPlayTimeBegin(day);
		info.setPlayTimeEnd(position);
		info.setPlayTimes(position == null ? null : "1");
		OfflineDBManager.addGameDownloadInfo(app, info);
		return local;
	}

	/** Opens the lesson from my lessons and taps its study button, which offers offline study. */
	private Intent studyOffline(String id, Class<? extends Activity> player) {
		Activity from = start(Activity.class, null);
		LessonUtils.startLessonDetailSelected4Lesson(from, id, "11");
		ACLessonDetail a = next(from, ACLessonDetail.class);
		TestSupport.waitFor(() -> text(a, R.id.ac_lesson_detail_study).equals("离线学习"));
		a.findViewById(R.id.ac_lesson_detail_study).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(player.getName(), play.getComponent().getClassName());
		return play;
	}

	@Test
	public void aDownloadedZipPlaysItsUnpackedPageAndEachPauseAddsToTodaysPlayTime() throws Exception {
		// The stored record is for an earlier day with no position. The pause counts below
		// therefore start from nothing in today's row.
		String dir = downloaded("101", "信息安全基础", "http://learning.example/upload/offline/101.zip",
				new File(Config.BASE_FOLDER_SDCARD(app), "信息安全基础_101").getAbsolutePath(), "2024-06-01", null);
		Intent play = studyOffline("101", ActivityPlayerScorm.class);
		ActivityPlayerScorm p = start(ActivityPlayerScorm.class, play);
		assertEquals("file://" + dir + "/enter.htm", shadowOf((WebView) p.findViewById(R.id.webview_player)).getLastLoadedUrl());

		// More than a second, because play time is stored in whole seconds and a shorter wait
		// could record 0.
		Thread.sleep(1100);
		controllerOf(p).pause();
		GameDownloadInfo day = OfflineDBManager.getGameDownloadInfo(app, "101", TODAY);
		assertEquals("1", day.getPlayTimes());
		long first = Long.parseLong(day.getPlayTimeTime());
		assertTrue(first >= 1); // whole seconds
		controllerOf(p).resume();
		Thread.sleep(1100);
		controllerOf(p).pause();
		day = OfflineDBManager.getGameDownloadInfo(app, "101", TODAY);
		assertEquals("2", day.getPlayTimes());
		// Each pause adds one play and the seconds since the last resume, so after roughly two
		// seconds of play the time is at least first + 1.
		assertTrue(Long.parseLong(day.getPlayTimeTime()) >= first + 1);
	}

	@Test
	public void aDownloadedVideoStartsWhereItStoppedTodayAndKeepsWhereItStopsNow() {
		// Today's record already has one play at 4000 ms, so the video must open at 4000 and the
		// next pause makes the count 2.
		String file = downloaded("102", "办公软件进阶", "http://learning.example/upload/offline/102.mp4",
				new File(Config.BASE_FOLDER_SDCARD(app), "办公软件进阶_102.mp4").getAbsolutePath(), TODAY, "4000");
		Intent play = studyOffline("102", ActivityPlayerMedia.class);
		assertEquals(file, play.getDataString());
		ActivityPlayerMedia p = start(ActivityPlayerMedia.class, play);
		VideoView video = (VideoView) ((ViewGroup) p.findViewById(R.id.controller_holder)).getChildAt(0);
		assertEquals(file, shadowOf(video).getVideoURIString());
		assertEquals(4000, video.getCurrentPosition());
		assertTrue(video.isPlaying());

		video.seekTo(9000); // watched on to 9 s
		controllerOf(p).pause();
		// The pause saves the position reached, 9000 ms, through PlayerManager.
		assertEquals(9000, PlayerManager.getPlayPosition(app, "102"));
		assertEquals("2", OfflineDBManager.getGameDownloadInfo(app, "102", TODAY).getPlayTimes());
	}

	@Test
	public void aPageConfirmGetsTheButtonTheUserTaps() {
		// Opened with only a url extra, without a download id, since only the page's confirm box
		// matters here.
		ActivityPlayerScorm p = start(ActivityPlayerScorm.class, new Intent().putExtra("url", "file:///enter.htm"));
		WebView web = p.findViewById(R.id.webview_player);
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			int[] confirmed = { 0 };
			// The callback runs only when the result is confirmed, so the counter tells whether
			// the page was told yes.
			JsResult result = new JsResult(r -> confirmed[0]++);
			shadowOf(web).getWebChromeClient().onJsConfirm(web, "file:///enter.htm", "确定退出本课？", result);
			assertEquals(0, confirmed[0]); // the page waits for the user
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
			// Runs the work the dialog's button posted to the main looper before the result is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			boolean ok = button == DialogInterface.BUTTON_POSITIVE;
			assertEquals(ok ? 1 : 0, confirmed[0]);
			// The negative button must cancel the result rather than leave it unanswered.
			assertEquals(!ok, shadowOf(result).wasCancelled());
		}
	}
}
