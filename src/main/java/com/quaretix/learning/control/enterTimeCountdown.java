/*
 * A countdown timer with the same arithmetic as TimeCount, but its text shows the time left before
 * the exam starts, wrapped in parentheses. It writes into an optional TextView on each tick, only
 * logs when there is none, and calls an optional TimeCountCallback on finish.
 */
package com.quaretix.learning.control;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.quaretix.learning.utils.LogUtil;

/**
 * 定时器
 *
 */
public class enterTimeCountdown extends CountDownTimer {

	private static final String TAG = "enterTimeCountdown";
	private TextView mTv;
	private TimeCountCallback mCallback;

	public enterTimeCountdown(long millisInFuture, long countDownInterval,
							  TextView textview, TimeCountCallback finishCallback) {
		super(millisInFuture, countDownInterval);// 参数依次为总时长
		mTv = textview;
		mCallback = finishCallback;
	}

	public enterTimeCountdown(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);// 参数依次为总时长

	}

	@Override
	public void onFinish() {
		LogUtil.d(TAG, "CountDownTimer onFinish");
		if (mCallback != null)
			mCallback.onTimeFinish();
	}

	@Override
	/**
	 * 单位为毫秒
	 */
	public void onTick(long millisUntilFinished) {
		// The first modulo drops whole days. For example, 90,061,000 ms is 90061 s, which wraps to
		// 3661 s and gives 1 h, 1 min and 1 s.
		long seconds = millisUntilFinished / 1000;
		long hours = seconds % (24 * 60 * 60);
		long minutes = hours % (60 * 60);
		seconds = minutes % 60;
		hours /= 60 * 60;
		minutes /= 60;

		String minuteStr = String.valueOf(minutes);
		String secondStr = String.valueOf(seconds);
		if (minutes < 10)
			minuteStr = "0" + minutes;
		if (seconds < 10)
			secondStr = "0" + seconds;

		if (mTv == null) {
			LogUtil.d(TAG, "" + hours + ":" + minutes + ":" + seconds);
			return;
		}

		// Under an hour the text is zero-padded mm:ss, so 59 s reads 00:59; from one hour on,
		// h:m:s is printed without padding.
		if (hours == 0)
			mTv.setText("开始考试（距考试剩余: " + " " + minuteStr + ":" + secondStr + "）");
		else
			mTv.setText("开始考试（距考试剩余: " + " " + hours + ":" + minutes + ":" + seconds + "）");
	}

}
