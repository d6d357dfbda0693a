/*
 * Checks the request path end to end. A form POST logs in and returns a m0biletoken, which a GET
 * then carries. Different failures come back as their own string resources, and a cut-off body
 * raises IOException. A stale token makes Utils.showSessionTimeout log the user out and open
 * ACLogin. The callback stores its result in loaded or failed.
 */
package com.quaretix.learning.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.ui.more.ACLogin;
import com.quaretix.learning.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * The app's HTTP path, HttpPool -> HttpRunnable -> HttpManager -> HttpCallback on the main
 * looper, against the stand-in school server, and the stored user it logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpPoolTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so both start null every time.
	 */
	private JSONObject loaded;
	private String failed;

	private final HttpCallback callback = new HttpCallback() {
		@Override
		public void onload(JSONObject data) {
			loaded = data;
		}

		@Override
		public void onFailed(String error) {
			failed = error;
		}
	};

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	private void get(String url) {
		HttpPool.getInstance(app).submitGet(url, callback);
		// Either field ends the wait. A test reads the one it expects, so a wrong outcome shows up
		// as a failed assertion or a null.
		TestSupport.waitFor(() -> loaded != null || failed != null);
	}

	@Test
	public void formPostLogsInAndGetUsesTheToken() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("m0bile", "Android4.1"));
		params.add(new BasicNameValuePair("j_username", "student"));
		params.add(new BasicNameValuePair("j_password", "123456"));
		HttpPool.getInstance(app).submitPost("http://lms.example/mobileapp/login/login/loginValidation.do?", params,
				callback);
		TestSupport.waitFor(() -> loaded != null || failed != null);
		// The token sits under data in the login reply; optString gives "" when it is missing,
		// which assertFalse catches.
		String token = loaded.optJSONObject("data").optString("m0biletoken");
		assertFalse(token.isEmpty());

		// Cleared so the wait below needs the second reply, not the login reply still held.
		loaded = null;
		get("http://learning.example/mobileapp/lms/student/Userselectlessonmobile/mobileList.do?m0biletoken=" + token
				+ "&m0bile=Android4.1");
		assertNotNull(loaded.optJSONArray("data"));
		assertFalse(loaded.optBoolean("sessionTimeout"));
	}

	@Test
	public void errorsReachOnFailedWithTheirMessages() {
		get("http://unknown-host.example/x.do");
		// An unknown host, an unknown path on a known host, and an image where JSON was expected
		// each map to their own message.
		assertEquals(app.getString(R.string.http_error_1), failed);

		failed = null;
		get("http://learning.example/no/such/call.do");
		assertEquals(app.getString(R.string.http_error_3), failed);

		failed = null;
		get("http://learning.example/upload/pic/lesson-101.png");
		assertEquals(app.getString(R.string.http_error_5), failed);
	}

	/** A body cut off midway (SendAndGetString's read) is an error, not a shorter text. */
	@Test(expected = IOException.class)
	public void aBodyCutOffIsAnError() throws Exception {
		// Yields the start of a JSON object, then throws SocketTimeoutException, an IOException,
		// on the next read, as a dropped connection would.
		InputStream cut = new SequenceInputStream(new ByteArrayInputStream("{\"data\":".getBytes()), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new SocketTimeoutException("Read timed out");
			}
		});
		HttpManager.convertStream2String(cut);
	}

	@Test
	public void anUnknownTokenLogsOutAndOpensLogin() throws Exception {
		User user = TestSupport.login("student", "123456");
		assertTrue(user.isLogin());
		assertTrue(User.getInstance(app).isLogin());

		get("http://learning.example/mobileapp/lms/student/Userselectlessonmobile/mobileList.do?m0biletoken=stale&m0bile=Android4.1");
		// The stale-token reply has sessionTimeout true. So this clears the login but keeps
		// originalName, and queues an ACLogin start on the application.
		Utils.showSessionTimeout(app, loaded);
		assertFalse(User.getInstance(app).isLogin());
		assertEquals("student", User.getInstance(app).originalName);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ACLogin.class.getName(), next.getComponent().getClassName());
	}
}
