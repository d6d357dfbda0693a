package com.quaretix.learning.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.db.DBUtil;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.DownLoadType;
import com.quaretix.learning.download.DownloadsBase;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.http.HttpManager;
import com.quaretix.learning.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J26: offline learning time goes to updateLearn.do, and the rows sent are cleared. */
public class SyncOfflineTest extends DownloadsBase {

	private final String today = Utils.formatTime("yyyy-MM-dd", System.currentTimeMillis());

	/** Today's play record of a downloaded lesson, as the players leave it. */
	private void played(String id, String seconds) {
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

	private int studyMinutes(String lessonId) throws Exception {
		return new HttpManager(app).SendAndWaitResponse("http://elearning.example/mobileapp/lms/student/"
				+ "Userselectlessonmobile/studyDetail.do?lessonId=" + lessonId + "&m0bile=Android4.1&m0biletoken="
				+ User.getInstance(app).m0biletoken).getJSONObject("data").getInt("studyTime");
	}

	@Test
	public void playedTimeIsSentAndTheSentRowsCleared() throws Exception {
		played("101", "600");
		played("999", "60"); // a lesson the server no longer has
		int before = studyMinutes("101");
		long start = System.currentTimeMillis();

		UIUtils.syncOffline(app);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("同步失败", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 10, studyMinutes("101"));
		GameDownloadInfo sent = OfflineDBManager.getGameDownloadInfo(app, "101", today);
		assertEquals("", sent.getPlayTimeTime());
		assertEquals("", sent.getPlayTimes());
		assertEquals("60", OfflineDBManager.getGameDownloadInfo(app, "999", today).getPlayTimeTime());
		assertTrue(Long.parseLong(DBUtil.getInstance(app).getValue("key_sync_offline")) >= start); // the sync time shown

		// a second sync sends only what is still unsent: the lesson's time is not counted twice
		ShadowToast.reset();
		UIUtils.syncOffline(app);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(before + 10, studyMinutes("101"));
	}
}
