/*
 * A countdown timer that writes the remaining time into an optional TextView on each tick and
 * calls an optional TimeCountCallback when it finishes. Without a TextView, ticks are only logged;
 * the two-argument constructor leaves both the view and the callback null.
 */
package com.quaretix.learning.control;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.quaretix.learning.utils.LogUtil;

/**
 * 定时器
 * 
 */
public class TimeCount extends CountDownTimer {

	private static final String TAG = "TimeCount";
	private TextView mTv;
	private TimeCountCallback mCallback;

	public TimeCount(long millisInFuture, long countDownInterval,
			TextView textview, TimeCountCallback finishCallback) {
		super(millisInFuture, countDownInterval);// 参数依次为总时长
		mTv = textview;
		mCallback = finishCallback;
	}

	public TimeCount(long millisInFuture, long countDownInterval) {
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
		// Splits the remaining milliseconds into hours, minutes and seconds, and the first modulo
		// drops whole days. For example, 3,725,000 ms gives 3725 s, which becomes hours 1, minutes
		// 2 and seconds 5.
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

		// Under one hour the text is zero-padded mm:ss, so 2 min 5 s reads 02:05; from one hour on
		// it uses the raw values, so 1 h 2 min 5 s reads 1:2:5.
		if (hours == 0)
			 mTv.setText("剩余时间: " + " " + minuteStr + ":" + secondStr);
		else
			mTv.setText("剩余时间: " + " " + hours + ":" + minutes + ":" + seconds);
	}

}
