/*
 * Stores today's offline play records and sends them to the server's updateLearn.do, either
 * through UIUtils.syncOffline or through the sync button on the download screen's finished tab.
 * Success is judged by the server's study minutes for lesson 101, read before and after, and by
 * what is left in the offline database. The server reports a status per record, so a record for an
 * unknown lesson makes the toast report failure while the known lesson's time is still counted and
 * cleared.
 */
package com.quaretix.learning.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.TitleViewNormal;
import com.quaretix.learning.db.DBUtil;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.DownLoadType;
import com.quaretix.learning.download.DownloadsBase;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.http.HttpManager;
import com.quaretix.learning.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J26: offline learning time goes to updateLearn.do, and the rows sent are cleared. */
public class SyncOfflineTest extends DownloadsBase {

	/**
	 * Computed once per test instance. The offline rows are keyed by this day, and the lookups
	 * below must use the same value.
	 */
	private final String today = Utils.formatTime("yyyy-MM-dd", System.currentTimeMillis());

	/** Today's play record of a downloaded lesson, as the players leave it. */
	private void played(String id, String seconds) {
		// 600 seconds of play adds 10 to the server's study minutes, because studyDetail.do
		// reports total seconds divided by 60.
		GameDownloadInfo info = new GameDownloadInfo(id, ZIP, null, DownLoadType.GAME_TYPE, "课程" + id, null, 4, 10, 10,
				null, null);
		info.setPlayTimeBegin(today);
		info.setPlayTimeTime(seconds);
		info.setPlayTimes("2");
		info.setPlayTimeEnd("300");
		info.setPlayCoursewareId("cw" + id);
		info.setPlayLessonOrigin("1");
		info.setPlayTclessonId("0");
		info.setPlayCurrectTime(Utils.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		OfflineDBManager.addGameDownloadInfo(app, info);
	}

	/**
	 * Asks the server directly with the logged-in user's token, bypassing the app, so the count
	 * reflects only what the sync has sent.
	 */
	private int studyMinutes(String lessonId) throws Exception {
		return new HttpManager(app).SendAndWaitResponse("http://elearning.example/mobileapp/lms/student/"
				+ "Userselectlessonmobile/studyDetail.do?lessonId=" + lessonId + "&m0bile=Android4.1&m0biletoken="
				+ User.getInstance(app).m0biletoken).getJSONObject("data").getInt("studyTime");
	}

	@Test
	public void playedTimeIsSentAndTheSentRowsCleared() throws Exception {
		played("101", "600");
		// The server answers this record with a failure status, and that decides the toast below.
		played("999", "60"); // a lesson the server no longer has
		int before = studyMinutes("101");
		long start = System.currentTimeMillis();

		UIUtils.syncOffline(app);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("同步失败", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 10, studyMinutes("101"));
		GameDownloadInfo sent = OfflineDBManager.getGameDownloadInfo(app, "101", today);
		// Only the rows the server accepted are emptied. 999's 60 seconds stay, to be sent again
		// by a later sync.
		assertEquals("", sent.getPlayTimeTime());
		assertEquals("", sent.getPlayTimes());
		assertEquals("60", OfflineDBManager.getGameDownloadInfo(app, "999", today).getPlayTimeTime());
		// The stored value is a millisecond time no earlier than the start of the sync.
		assertTrue(Long.parseLong(DBUtil.getInstance(app).getValue("key_sync_offline")) >= start); // the sync time shown

		// a second sync sends only what is still unsent: the lesson's time is not counted twice
		ShadowToast.reset();
		UIUtils.syncOffline(app);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The still-unsent 999 is posted again, but 101's cleared row adds nothing, so the minutes
		// stay at before + 10.
		assertEquals(before + 10, studyMinutes("101"));
	}

	@Test
	public void theDownloadedTabSyncsToo() throws Exception {
		played("101", "600");
		// A download row with a local path is what makes lesson 101 appear in the finished list,
		// which the sync button's tab shows.
		GameDownloadInfo done = new GameDownloadInfo("101", ZIP, "http://learning.example/upload/pic/lesson-101.png",
				DownLoadType.GAME_TYPE, "课程101", null, 4, 10, 10, null, null);
		done.setLocalUrl("/sdcard/课程101_101");
		GameDBManager.addGameDownloadInfo(app, done);
		int before = studyMinutes("101");

		ACDownload ac = Robolectric.buildActivity(ACDownload.class).setup().get();
		TextView sync = ((TitleViewNormal) ac.findViewById(R.id.ac_download_title)).getmRight();
		// The title's right-hand button is hidden on the first tab and shown only on the finished
		// tab.
		assertEquals(View.INVISIBLE, sync.getVisibility());
		ac.findViewById(R.id.ac_download_tab_text2).performClick();
		assertEquals(View.VISIBLE, sync.getVisibility());
		ListView finished = (ListView) ac.findViewById(R.id.fg_downloaded_listview);
		TestSupport.waitFor(() -> finished.getAdapter().getCount() == 1);
		sync.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Only lesson 101 is recorded here, and the server knows it, so the toast reports success
		// rather than the failure seen in the other test.
		assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 10, studyMinutes("101"));
	}
}
