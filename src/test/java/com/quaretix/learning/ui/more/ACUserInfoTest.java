/*
 * Logs in a user, opens the user info screen and checks the text rows and the photo it shows. The
 * Chinese department name and the phone numbers are the values stored for the "student" login. The
 * photo check waits, because the picture arrives from the network after the screen is set up.
 */
package com.quaretix.learning.ui.more;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J4: the user info screen shows the stored user and their photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmap decoding: no cached photo on the card yet
public class ACUserInfoTest {

	/**
	 * The placeholder's colour. The served photos are solid colours from a palette that does not
	 * include this value, so any other top-left pixel means the fetched photo has replaced the
	 * placeholder.
	 */
	private static final int PLACEHOLDER = 0xFF90A4AE; // fg_more_user_icon

	/**
	 * Each info row reuses the same child id for its value text, so the row is found first and the
	 * value is looked up inside it.
	 */
	private static String desc(ACUserInfo ac, int row) {
		return ((TextView) ac.findViewById(row).findViewById(R.id.ac_user_info_desc)).getText().toString();
	}

	@Test
	public void showsStoredUserAndPhoto() throws Exception {
		TestSupport.login("student", "123456");
		ACUserInfo ac = Robolectric.buildActivity(ACUserInfo.class).setup().get();
		assertEquals("S1001", desc(ac, R.id.ac_user_item_1));
		assertEquals("student", desc(ac, R.id.ac_user_item_2));
		assertEquals("信息技术部", desc(ac, R.id.ac_user_item_3));
		assertEquals("13800000001", desc(ac, R.id.ac_user_item_7));
		assertEquals("010-62000001", desc(ac, R.id.ac_user_item_8));
		ImageView icon = (ImageView) ac.findViewById(R.id.ac_user_icon);
		TestSupport.waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) != PLACEHOLDER);
	}
}
