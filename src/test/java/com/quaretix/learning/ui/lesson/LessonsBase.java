/*
 * Base for the lesson screen tests. Before each test it resets the school server and logs in the
 * student. Every screen started through start() is recorded and destroyed after the test, because
 * the screens share fragment singletons. next() follows the intent that a screen asked to start,
 * and host() puts a single fragment into a bare activity. waitToast matches toasts in the order
 * shown, remembering the last match in a static field.
 */
package com.quaretix.learning.ui.lesson;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaretix.learning.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The lessons screens' tests: the student logged in at a freshly seeded stand-in, screens closed after. */
@RunWith(RobolectricTestRunner.class)
public abstract class LessonsBase {

	/**
	 * The Robolectric application of the current test.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers in start order; close() removes one so that it is not destroyed twice.
	 */
	private final List<ActivityController<?>> open = new ArrayList<ActivityController<?>>();

	@Before
	public void logIn() throws Exception {
		// Reseeds the server's data before logging in, so each test sees the same lessons,
		// comments and history.
		school.SchoolServer.reset();
		TestSupport.login("student", "123456");
	}

	/** The screens' fragments are process-wide singletons: a screen must be gone before the next one uses them. */
	@After
	public void closeScreens() {
		// Any screen still open is destroyed, so the next test's screens start with fresh fragment
		// state.
		for (ActivityController<?> c : open) c.destroy();
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs the activity through create, start, resume and visible.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		open.add(c);
		return c.get();
	}

	/** Closes the screen now, as the back key would. */
	protected void close(Activity a) {
		ActivityController<?> c = controllerOf(a);
		open.remove(c);
		// The lifecycle steps run in the order the back key would trigger them, ending with the
		// activity destroyed.
		c.pause().stop().destroy();
	}

	protected ActivityController<?> controllerOf(Activity a) {
		// Compares by identity; an activity that was not started through start() fails the test.
		for (ActivityController<?> c : open) if (c.get() == a) return c;
		throw new AssertionError("not started here");
	}

	/** Starts the screen the given one has just asked for, as the system would. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	protected FragmentActivity host(Fragment f) {
		FragmentActivity a = start(FragmentActivity.class, null);
		// commitNow adds the fragment synchronously, so its views exist when host returns.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return a;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The toast that met the last wait: the next wait looks at the toasts shown after it. */
	private static Toast lastToast;

	/** Waits for a toast of the text, even when another reply's toast comes after it. */
	protected static void waitToast(String text) {
		TestSupport.waitFor(() -> {
			// getShownToasts lists the application's toasts in the order they were shown.
			List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			// indexOf gives -1 when lastToast is null or no longer listed, so the search starts
			// from the first toast.
			for (int i = shown.indexOf(lastToast) + 1; i < shown.size(); i++) {
				// The toast's text is read from the shadow's "text" field by reflection.
				if (text.equals(ReflectionHelpers.getField(shadowOf(shown.get(i)), "text"))) {
					lastToast = shown.get(i);
					return true;
				}
			}
			return false;
		});
	}
}
