/*
 * Callback that TimeCount and enterTimeCountdown invoke from onFinish when their countdown ends.
 */
package com.quaretix.learning.control;

/**
 * 倒计时完成后回调.
 * 
 * 
 */
public interface TimeCountCallback {

	public void onTimeFinish();

}
