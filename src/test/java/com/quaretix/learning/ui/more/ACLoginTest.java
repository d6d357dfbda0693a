/*
 * Tests ACLogin against the server started by TestSupport. The open helper builds the screen with
 * ACUserInfo as its next activity, and type fills both fields and clicks login. One test covers a
 * good login that stores the user, remembers the fields and forgets them once the checkbox is
 * unchecked. The other covers the client-side check for empty fields and the server's error for a
 * wrong password.
 */
package com.quaretix.learning.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J2: ACLogin against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ACLoginTest {

	@Before
	public void setUp() {
		// Only the server is started, with no login, so each test begins logged out.
		TestSupport.startServer();
	}

	private ACLogin open() {
		// ACLogin is told which screen to open once the login succeeds.
		Intent i = new Intent().putExtra(ACLogin.NEXT_ACTIVITY, ACUserInfo.class);
		return Robolectric.buildActivity(ACLogin.class, i).setup().get();
	}

	private void type(ACLogin ac, String name, String pw) {
		((TextView) ac.findViewById(R.id.ac_login_edittext_username)).setText(name);
		((TextView) ac.findViewById(R.id.ac_login_edittext_password)).setText(pw);
		ac.findViewById(R.id.ac_login_btn_login).performClick();
	}

	private String text(ACLogin ac, int id) {
		return ((TextView) ac.findViewById(id)).getText().toString();
	}

	/** A good password stores the user and opens next_activity; the next ACLogin is pre-filled. */
	@Test
	public void loginOpensNextActivityAndRemembers() {
		ACLogin ac = open();
		type(ac, "student", "123456");
		// The login reply is asynchronous; the screen finishes only once it succeeds.
		TestSupport.waitFor(() -> ac.isFinishing());
		Intent next = shadowOf(ac).getNextStartedActivity();
		assertEquals(ACUserInfo.class.getName(), next.getComponent().getClassName());
		User user = User.getInstance(ac);
		assertTrue(user.isLogin());
		assertEquals("1001", user.usId);
		assertEquals("S1001", user.usercode);

		// A second screen opened after a successful login finds both fields filled in.
		ACLogin again = open();
		assertEquals("student", text(again, R.id.ac_login_edittext_username));
		assertEquals("123456", text(again, R.id.ac_login_edittext_password));
		again.findViewById(R.id.ac_login_line_checkbox).performClick(); // unchecked: forget
		assertFalse(((CheckBox) again.findViewById(R.id.ac_login_line_checkbox)).isChecked());
		// After the box is unchecked, a fresh screen opens with an empty username.
		assertEquals("", text(open(), R.id.ac_login_edittext_username));
	}

	/** Empty fields give a toast and no request; a wrong password gives the server's error. */
	@Test
	public void emptyFieldAndWrongPassword() {
		ACLogin ac = open();
		// A password of only a space counts as empty. The toast is shown at once with no request,
		// so it is read without waiting.
		type(ac, "student", " ");
		assertEquals("用户名或密码参数不能为空~", ShadowToast.getTextOfLatestToast());
		type(ac, "student", "wrong");
		// The server's reply comes later, so the test waits until the latest toast is no longer
		// the empty-fields one.
		TestSupport.waitFor(() -> !"用户名或密码参数不能为空~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(ac.isFinishing());
		assertNull(shadowOf(ac).getNextStartedActivity());
		assertFalse(User.getInstance(RuntimeEnvironment.getApplication()).isLogin());
	}
}
