/*
 * Drives the lesson detail through a download and offline study: it binds the download service,
 * opens lesson 101 as a selected lesson, clicks download, and waits for the study label to change
 * once the zip has been fetched and unpacked. It then checks that the unpacked folder holds
 * enter.htm and that the study click starts the SCORM player on that local page.
 */
package com.quaretix.learning.ui.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.download.DownloadsBase;
import com.quaretix.learning.ui.play.ActivityPlayerScorm;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J23 to J25 from the lesson detail: download the lesson there, then study it offline from there. */
public class DetailDownloadTest extends DownloadsBase {

	@Test
	public void aZipDownloadedFromTheDetailIsUnpackedAndStudiedOfflineInTheFlashPlayer() {
		bind(); // as ACMainGroup does at start
		// A plain activity is only the starter; the intent it was asked to start is read back and
		// built into the detail screen.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		LessonUtils.startLessonDetailSelected4Lesson(from, "101", "11");
		ActivityController<ACLessonDetail> c = Robolectric.buildActivity(ACLessonDetail.class,
				shadowOf(from).getNextStartedActivity()).setup();
		ACLessonDetail a = c.get();
		TextView study = a.findViewById(R.id.ac_lesson_detail_study);
		// The name comes from the detail's reply, so a filled name shows that the lesson has
		// loaded before its study label is read.
		TestSupport.waitFor(() -> ((TextView) a.findViewById(R.id.ac_lesson_detail_name)).length() > 0);
		assertEquals("在线学习", study.getText().toString());

		a.findViewById(R.id.ac_lesson_detail_download).performClick();
		// The label changes only when the download and the unpacking have both finished, so the
		// folder can be checked right after.
		TestSupport.waitFor(() -> study.getText().toString().equals("离线学习"));
		// The folder sits beside the downloaded zip and is named by the title and the lesson id
		// joined by an underscore: ZIP_TITLE + "_101" for lesson 101.
		File folder = new File(file(ZIP_TITLE, "101", ZIP).getParent(), ZIP_TITLE + "_101");
		assertTrue(new File(folder, "enter.htm").isFile());
		study.performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityPlayerScorm.class.getName(), play.getComponent().getClassName());
		// The player is given a file URL: the unpacked folder's absolute path followed by
		// /enter.htm.
		assertEquals("file://" + folder.getAbsolutePath() + "/enter.htm", play.getStringExtra("url"));
		c.destroy(); // its fragments are singletons
	}
}
