/*
 * A broadcast receiver whose onReceive body is empty, so any intent delivered to it causes no
 * action.
 */
package com.quaretix.learning.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BRBoot extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
