/*
 * The video URI comes from the Intent's data, and the lesson id and start position come from
 * extras. onResume seeks to the position and starts the timed session. onPause reads the position
 * and pauses playback. If a lesson id is present, it creates the day's record from the lesson's
 * download row on the first pause of a day and adds to that record afterwards.
 */
package com.quaretix.learning.ui.play;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quaretix.learning.R;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

/**
 * Plays a downloaded video from the position reached before and, on each pause, records the play
 * time, the play count and the position reached in this lesson's play record for the day.
 */
public class ActivityPlayerMedia extends Activity {

	private static final String TAG = "ActivityPlayerMedia";

	private VideoView mVideoView;
	private String mId;
	private int mPosition;
	private long mStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controllerplaying);
		mId = getIntent().getStringExtra(PlayerManager.LESSON_ID);
		// In milliseconds, as seekTo takes; the default 0 starts from the beginning.
		mPosition = getIntent().getIntExtra(PlayerManager.LESSON_PLAY_DURATION, 0);
		mVideoView = new VideoView(this);
		((FrameLayout) findViewById(R.id.controller_holder)).addView(mVideoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setVideoURI(getIntent().getData());
		LogUtil.d(TAG, "play " + getIntent().getData() + " from " + mPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a new timed session, so time spent in the background is not counted.
		mStart = System.currentTimeMillis();
		mVideoView.seekTo(mPosition);
		mVideoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is read before pausing, so the next resume and the record both use it.
		mPosition = mVideoView.getCurrentPosition();
		mVideoView.pause();
		if (!TextUtils.isEmpty(mId)) {
			savePlayRecord();
		}
	}

	private void savePlayRecord() {
		long stop = System.currentTimeMillis();
		// Whole seconds, truncated: a 90.8-second session counts as 90.
		long time = (stop - mStart) / 1000;
		String today = Utils.formatTime("yyyy-MM-dd", stop);
		String now = Utils.formatTime("yyyy-MM-dd HH:mm:ss", stop);
		GameDownloadInfo info = OfflineDBManager.getGameDownloadInfo(this, mId, today);
		if (info == null) {
			// With no record for today, a new one is based on the lesson's download row; if there
			// is no such row at all, nothing is saved.
			info = OfflineDBManager.getGameDownloadInfo(this, mId);
			if (info == null) {
				return;
			}
			info.setPlayTimeBegin(today);
			info.setPlayTimeTime("" + time);
			info.setPlayTimes("1");
			info.setPlayCurrectTime(now);
			info.setPlayTimeEnd("" + mPosition);
			OfflineDBManager.addGameDownloadInfo(this, info);
		} else {
			ContentValues values = new ContentValues();
			if (!TextUtils.isEmpty(info.getPlayTimeTime())) {
				// Adds to the day's total; for example, 120 stored plus 90 now saves 210.
				time += Long.parseLong(info.getPlayTimeTime());
			}
			values.put("play_time_time", time);
			String times = info.getPlayTimes();
			// An empty count becomes "1"; otherwise it grows by one, so "3" becomes "4".
			values.put("play_times", TextUtils.isEmpty(times) ? "1" : (Integer.parseInt(times) + 1) + "");
			values.put("play_time_currectTime", now);
			values.put("play_time_position", "" + mPosition);
			// Only today's row for this lesson is updated.
			OfflineDBManager.updateGameDownloadInfoSQL(this, values, "download_id = ? AND play_time_data = ? ",
					new String[] { mId, today });
		}
	}
}
