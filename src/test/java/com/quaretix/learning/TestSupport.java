/*
 * Helpers the other tests call. startServer runs before any request. waitFor pumps the main looper
 * while background threads finish. login gets a stored User through a real, synchronous
 * HttpManager round trip.
 */
package com.quaretix.learning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quaretix.learning.bean.User;
import com.quaretix.learning.http.HttpManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the stand-in school server, waiting for replies, and a logged-in user.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stand-in school server of stubs/ once per JVM. */
	public static void startServer() {
		school.SchoolServer.start();
	}

	/**
	 * Runs the main looper, where HttpPool and the services deliver their results, until the
	 * condition holds; fails after 15 s.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked between passes, so an overrun is noticed only after the current
		// idle and sleep. The sleep lets worker threads post their results before the next idle.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after the condition holds drains messages queued by the same step that
		// made it true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in at the stand-in with ACLogin's request and stores the user as ACLogin does. */
	public static User login(String name, String password) throws Exception {
		startServer();
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("m0bile", "Android4.1"));
		params.add(new BasicNameValuePair("j_username", name));
		params.add(new BasicNameValuePair("j_password", password));
		JSONObject reply = new HttpManager(context)
				.SendAndWaitResponse(params, "https://lms.example/mobileapp/login/login/loginValidation.do?");
		User user = User.getInstance(context);
		// getJSONObject throws JSONException when the reply has no data object, so a failed login
		// fails the calling test.
		user.saveData(reply.getJSONObject("data"), name, password);
		return user;
	}
}
