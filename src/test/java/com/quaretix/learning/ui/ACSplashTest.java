/*
 * Drives the splash activity under Robolectric against the local server that TestSupport starts,
 * and checks which screen it hands off to. The outcomes are the login screen (carrying ACMainGroup
 * as its next activity) or ACMainGroup, chosen by the stored login, the portal extras, the host
 * field and whether the activity was paused. The splash helper pumps the main looper until the
 * activity finishes, then reads the next started intent from the activity's shadow. setUp starts
 * the server before every test.
 */
package com.quaretix.learning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.ui.more.ACLogin;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J1 launch and J3 portal hand-off. */
@RunWith(RobolectricTestRunner.class)
public class ACSplashTest {

	@Before
	public void setUp() {
		// Every test's splash talks to this server, so it must be up before any activity is built.
		TestSupport.startServer();
	}

	/** Runs the splash past its fade (and the portal login, if any); returns what it opened. */
	private Intent splash(Intent intent) {
		// setup() runs create, start and resume, so the fade timer is already scheduled when the
		// loop begins.
		ACSplash ac = Robolectric.buildActivity(ACSplash.class, intent).setup().get();
		// The 15-second wall-clock cap bounds the loop. Each pass advances the paused main looper
		// by 500 ms of simulated time, then lets pending background work (such as a portal login)
		// post its result. An activity still not finishing at the cap fails the next assertion.
		long end = System.currentTimeMillis() + 15000;
		while (!ac.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			TestSupport.waitFor(() -> true);
		}
		assertTrue(ac.isFinishing());
		// The next started intent is consumed here, so a second call on the same activity would
		// get null.
		return shadowOf(ac).getNextStartedActivity();
	}

	private static String target(Intent i) {
		return i.getComponent().getClassName();
	}

	/** J1: no stored user -> ACLogin bound for ACMainGroup; a stored user -> ACMainGroup. */
	@Test
	public void launchOpensLoginThenMain() throws Exception {
		// The store holds no user yet, so the login screen is expected, told to go on to
		// ACMainGroup.
		Intent next = splash(new Intent());
		assertEquals(ACLogin.class.getName(), target(next));
		assertEquals(ACMainGroup.class, next.getSerializableExtra(ACLogin.NEXT_ACTIVITY));

		// After a login, a fresh splash finds the stored user and opens ACMainGroup directly.
		TestSupport.login("student", "123456");
		assertEquals(ACMainGroup.class.getName(), target(splash(new Intent())));
	}

	/** J1: the host field and OK go on at once and keep the host. */
	@Test
	public void okButtonGoesAtOnce() {
		ACSplash ac = Robolectric.buildActivity(ACSplash.class).setup().get();
		((TextView) ac.findViewById(R.id.ac_splash_host)).setText(" http://lms.example/ ");
		// The OK click finishes the activity synchronously, so no looper idling is needed before
		// the checks.
		ac.findViewById(R.id.ac_splash_ok).performClick();
		assertTrue(ac.isFinishing());
		assertEquals(ACLogin.class.getName(), target(shadowOf(ac).getNextStartedActivity()));
		// The spaces around the typed host are dropped before it is kept as the host string.
		assertEquals("http://lms.example/", ACSplash.getmHostStr());
	}

	private Intent fromPortal(String name) {
		return new Intent().putExtra("from", "xinhua").putExtra("name", name);
	}

	/** J3: a portal name logs in with the time number, then the main screen opens. */
	@Test
	public void portalHandOffLogsIn() {
		assertEquals(ACMainGroup.class.getName(), target(splash(fromPortal("trainee"))));
		User user = User.getInstance(RuntimeEnvironment.getApplication());
		// The portal hand-off stores the user the server returns for that name, id and name alike.
		assertEquals("1002", user.usId);
		assertEquals("trainee", user.name);
	}

	/** J1: paused (e.g. under a dialog) when the fade ends, the splash goes on once resumed. */
	@Test
	public void resumedAfterTheFadeGoesOn() {
		// The activity is paused before its fade can end, then made visible while still paused.
		ActivityController<ACSplash> c = Robolectric.buildActivity(ACSplash.class).create().start().resume().pause().visible();
		// Three seconds pass the fade, but a paused splash must not move on, so it is not
		// finishing yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(c.get().isFinishing());
		c.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(c.get().isFinishing());
	}

	/** J3: a refused portal login (unknown name) and a failed one (no request possible) both leave the splash for ACLogin. */
	@Test
	public void portalFailuresGoToLogin() {
		assertEquals(ACLogin.class.getName(), target(splash(fromPortal("nobody"))));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A name containing "|" yields the http_error_6 toast rather than a server refusal, and it
		// still lands on the login screen.
		assertEquals(ACLogin.class.getName(), target(splash(fromPortal("a|b"))));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.http_error_6), ShadowToast.getTextOfLatestToast());
		// Neither failure may leave a logged-in user behind.
		assertFalse(User.getInstance(RuntimeEnvironment.getApplication()).isLogin());
	}
}
