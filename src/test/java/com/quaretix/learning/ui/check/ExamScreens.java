/*
 * Base class for the exams and classes tests. Before each test it resets school.SchoolServer and
 * logs in the student. Every activity it starts is recorded in OPEN and destroyed after the test.
 * Its static helpers host fragments, start activities, read list rows and detail values, and
 * answer alert dialogs. Most helpers pump pending work through TestSupport.waitFor, so a later
 * read sees the result.
 */
package com.quaretix.learning.ui.check;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Shared by the exams and classes tests: stand-in reset and login, hosting screens, lists, dialogs. */
public abstract class ExamScreens {
	/**
	 * Static and shared by all subclasses: every controller built through start, plus any a test
	 * adds itself. tearDown destroys each one and clears the list.
	 */
	static final List<ActivityController<?>> OPEN = new ArrayList<ActivityController<?>>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUp() throws Exception {
		// The server is reset before login so saved answers and grades from an earlier test do not
		// carry over.
		school.SchoolServer.reset();
		TestSupport.login("student", "123456");
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : OPEN) c.destroy();
		OPEN.clear();
	}

	/** Hosts a fragment in a plain support FragmentActivity. */
	public static FragmentActivity host(Fragment f) {
		FragmentActivity a = start(FragmentActivity.class, null);
		// commitNow attaches the fragment synchronously, so its view exists when host returns.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		TestSupport.waitFor(() -> true);
		return a;
	}

	public static ListView listOf(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.fg_team_listview);
	}

	public static String rowText(ListView lv, int pos, int id) {
		// A row view is built fresh from the adapter with no recycled view, so any position can be
		// read, even one not laid out on screen.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	public static Intent nextStarted() {
		// The application's shadow records starts from any activity. Each call consumes one intent
		// and returns null once none are left.
		return shadowOf(app()).getNextStartedActivity();
	}

	public static <T extends Activity> T start(Class<T> c, Intent i) {
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		OPEN.add(ac);
		return ac.get();
	}

	/** The intent CheckUtils starts for an exam or a questionnaire. */
	public static Intent examIntent(String id, String from) {
		// A bare Activity serves only as the context CheckUtils starts from. The intent it started
		// is then taken from the application shadow.
		CheckUtils.startCheckExam(start(Activity.class, null), id, from);
		return nextStarted();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The latest alert once it says msg, then its button pressed. */
	public static void answerDialog(String msg, int button) {
		// The wait matches the message by prefix and only on a showing dialog, so a stale or
		// dismissed dialog is never pressed.
		TestSupport.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(msg);
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Pending work runs after the press so the dialog's effect is visible to the caller.
		TestSupport.waitFor(() -> true);
	}

	static String detailValue(Activity a, int item) {
		return ((TextView) a.findViewById(item).findViewById(R.id.ac_user_info_desc)).getText().toString();
	}

	public static ACCheckExam openExam(Intent i) {
		ACCheckExam a = start(ACCheckExam.class, i);
		// Questions load asynchronously; the exam counts as open once the question text is
		// non-empty.
		TestSupport.waitFor(() -> text(a, R.id.ac_check_exam_content).length() > 0);
		return a;
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		TestSupport.waitFor(() -> true);
	}

	public static View option(Activity a, int root, int i) {
		// Returns the i-th child of a container, such as an option in the radio group or the
		// multiple-choice box.
		return ((ViewGroup) a.findViewById(root)).getChildAt(i);
	}

}
