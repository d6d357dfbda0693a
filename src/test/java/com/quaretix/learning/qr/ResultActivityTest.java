/*
 * Checks how ResultActivity shows a scanned result passed in the scan_result extra. Plain text
 * fills the text view under the text title and hides copyBtn. A web address hides searchBtn
 * instead. Both the send and copy buttons put the result on the clipboard. LifecycleLog records
 * pause and destroy, so a test can check that pausing only pauses.
 */
package com.quaretix.learning.qr;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaretix.learning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

	private ActivityController<ResultActivity> start(String result) {
		Intent i = new Intent().putExtra("scan_result", result);
		// setup() runs create, start and resume, so the views are ready when the test reads them.
		return Robolectric.buildActivity(ResultActivity.class, i).setup();
	}

	private String clip(ResultActivity ac) {
		ClipboardManager cm = (ClipboardManager) ac.getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the first clip item; with nothing copied, getPrimaryClip gives null and this
		// throws.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** J27: plain text shows under the text title; its send button copies it; pausing works (was super.onDestroy). */
	@Test
	public void textResultCopiesAndPauses() {
		ActivityController<ResultActivity> c = start("hello qr");
		ResultActivity ac = c.get();
		assertEquals("hello qr", ((TextView) ac.findViewById(R.id.result_text)).getText().toString());
		assertEquals(ac.getString(R.string.title_text), ((TextView) ac.findViewById(R.id.ac_title_text)).getText().toString());
		assertEquals(View.GONE, ac.findViewById(R.id.copyBtn).getVisibility());
		ac.findViewById(R.id.sendBtn).performClick();
		assertEquals("hello qr", clip(ac));
		assertEquals(ac.getString(R.string.copy2clipboard), ShadowToast.getTextOfLatestToast());
		final StringBuilder events = new StringBuilder();
		// Registered after setup, so launch callbacks are not logged and only what the pause
		// triggers appears.
		ac.getApplication().registerActivityLifecycleCallbacks(new LifecycleLog(events));
		c.pause();
		// Exactly "paused " means the pause did not also destroy the activity.
		assertEquals("paused ", events.toString());
	}

	/** A web address gets the copy button instead of search. */
	@Test
	public void urlResultCopyButton() {
		ResultActivity ac = start("http://www.example.com/a").get();
		assertEquals(View.GONE, ac.findViewById(R.id.searchBtn).getVisibility());
		ac.findViewById(R.id.copyBtn).performClick();
		assertEquals("http://www.example.com/a", clip(ac));
	}

	static class LifecycleLog implements Application.ActivityLifecycleCallbacks {
		private final StringBuilder log;
		LifecycleLog(StringBuilder log) { this.log = log; }
		public void onActivityCreated(Activity a, Bundle b) { }
		public void onActivityStarted(Activity a) { }
		public void onActivityResumed(Activity a) { }
		/**
		 * Only pause and destroy are logged, each as a word and a space.
		 */
		public void onActivityPaused(Activity a) { log.append("paused "); }
		public void onActivityStopped(Activity a) { }
		public void onActivitySaveInstanceState(Activity a, Bundle b) { }
		public void onActivityDestroyed(Activity a) { log.append("destroyed "); }
	}
}
