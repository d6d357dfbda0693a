/*
 * Queues game downloads and records where finished ones are stored. addGameDownloadTask checks for
 * an SD card and for an existing record by game id, then builds a new record with
 * getGameDownloadInfo and hands it to DownloadManagerUtil. saveLocalUrl writes one local path into
 * two stores under the same download id.
 */
package com.quaretix.learning.ui.more;

import android.content.Context;

import com.quaretix.learning.R;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.DownLoadStatus;
import com.quaretix.learning.download.DownloadManagerUtil;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

public class FGDownloadUtils {

	/**
	 * Queues a game for download unless there is no SD card or the game already has a download
	 * record. Each of these outcomes shows its own toast; true means the game was queued.
	 */
	public static boolean addGameDownloadTask(Context context, GameInfoPo item,
			boolean isWaitWifiDownload) {
		boolean isSuccess = false;
		if (item != null) {
			// The SD card check comes first, so with no card nothing is looked up and the result
			// stays false.
			if (!Utils.checkSDCard()) {
				LogUtil.showToast(context, R.string.download_not_sd);
			} else {
				GameDownloadInfo info = GameDBManager.getGameDownloadInfo(
						context, item.mGameId);
				// Any existing record blocks a second task, finished or not; only the toast text
				// differs between the two cases.
				if (info != null) {
					// state 4: download finished
					if (info.getDownLoadState() == DownLoadStatus.STATE_SUCCESS) {
						LogUtil.showToast(context, item.mGameName
								+ "  "
								+ context.getResources().getString(
										R.string.novel_already_downloaded));
					} else {
						LogUtil.showToast(context, item.mGameName
								+ "  "
								+ context.getResources().getString(
										R.string.novel_in_download_list));
					}
				} else {
					// The new record starts in STATE_NOT_DOWN with both sizes at 0.
					info = getGameDownloadInfo(item);
					// If the built record has no download id, nothing is queued and no toast is
					// shown, so the result stays false.
					if (info.getDownLoadId() != null) {
						DownloadManagerUtil.addDownloadTask(context, info,
								isWaitWifiDownload);
						isSuccess = true;
						// The start toast is shown only when the task is not set to wait for
						// Wi-Fi.
						if (!isWaitWifiDownload) {
							LogUtil.showToast(
									context,
									""
											+ context
													.getResources()
													.getString(
															R.string.novel_start_download));
						}
					}
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Copies the item's id, download URL, image URL and name into a record tagged
	 * "download_game_type", then adds the courseware id, lesson origin and Tclesson id.
	 */
	public static GameDownloadInfo getGameDownloadInfo(GameInfoPo item) {
		GameDownloadInfo info = new GameDownloadInfo(item.mGameId,
				item.mGameDownloadUrl, item.mGameImgUrl, "download_game_type",
				item.mGameName, null, DownLoadStatus.STATE_NOT_DOWN, 0L, 0L, null, null);
		info.setPlayCoursewareId(item.mCoursewareId);
		info.setPlayLessonOrigin(item.mLessonOrigin);
		info.setPlayTclessonId(item.mTclessonId);
		return info;
	}

	/**
	 * The same "local_url" value goes to the download store, with the game type tag, and to the
	 * offline database, both keyed by downloadId.
	 */
	public static void saveLocalUrl(Context context, String downloadId,
			String local) {
		DownloadManagerUtil.updateDownloadInfo(context, downloadId,
				"local_url", local, "download_game_type");
		OfflineDBManager.updateGameDownloadInfo(context, downloadId,
				"local_url", local);
	}
}
