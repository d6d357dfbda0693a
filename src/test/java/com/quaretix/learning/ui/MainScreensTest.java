/*
 * Checks the main screens with a logged-in student. ACMainGroup's radio buttons switch five tab
 * fragments, back asks before exiting, and a version check shows an update dialog. The home tab's
 * unread count, banner and tiles are covered, as are the More tab's user, push switch and logout,
 * and the ACMain and ACMainViewPager variants. setUp clears the notice table and reopens push,
 * because the app database survives between tests. The After hook nulls the static FGChecking and
 * FGChecked instances so each test's exams tab builds fresh pages.
 */
package com.quaretix.learning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.TabWidget;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.db.DBPushManager;
import com.quaretix.learning.db.DBUtil;
import com.quaretix.learning.service.NoticeService;
import com.quaretix.learning.ui.check.FGCheck;
import com.quaretix.learning.ui.check.FGChecked;
import com.quaretix.learning.ui.check.FGChecking;
import com.quaretix.learning.ui.home.FGHome;
import com.quaretix.learning.ui.lesson.FGLesson;
import com.quaretix.learning.ui.more.ACLogin;
import com.quaretix.learning.ui.more.ACUserInfo;
import com.quaretix.learning.ui.more.FGMore;
import com.quaretix.learning.ui.team.FGTeam;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5-J7 main screens, J6 home, and the More tab's parts of J4 and J8. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	/**
	 * RADIOS and TABS run in parallel: clicking RADIOS[i] must show a fragment of class TABS[i].
	 */
	private static final int[] RADIOS = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2,
			R.id.radio_button3, R.id.radio_button4 };
	private static final Class<?>[] TABS = { FGHome.class, FGLesson.class, FGCheck.class, FGTeam.class, FGMore.class };

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.login("student", "123456");
		DBPushManager.deleteAllPushMsg(app); // DBUtil's database outlives a test
		// The push switch test flips this setting, so it is reset to "open" for every test.
		DBUtil.getInstance(app).setValue("setting_push", "open");
	}

	@After
	public void dropExamPages() throws Exception { // FGCheck's pages are process-wide singletons: later tests get fresh ones
		for (Class<?> c : new Class<?>[] { FGChecking.class, FGChecked.class }) {
			// The static field "instance" is reached by reflection and set to null, so the next
			// getInstance builds a new page.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Fragment shown(FragmentActivity ac, int container) {
		// Pending work runs first, so the fragment read back is the one the last click committed.
		TestSupport.waitFor(() -> true);
		return ac.getSupportFragmentManager().findFragmentById(container);
	}

	private ACMainGroup group() {
		return Robolectric.buildActivity(ACMainGroup.class).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** J5: NoticeService starts, the radio buttons switch the five tabs, back asks, the newer server version shows the update dialog. */
	@Test
	public void groupTabsBackAndUpdate() {
		ACMainGroup ac = group();
		// Launching the group starts NoticeService. The started service intent is consumed here.
		assertEquals(NoticeService.class.getName(), shadowOf(ac).getNextStartedService().getComponent().getClassName());
		assertEquals(FGHome.class, shown(ac, android.R.id.tabcontent).getClass());
		// The loop runs from 4 down to 0 because home is already shown; every click then changes
		// the tab, and the last one returns to home.
		for (int i = 4; i >= 0; i--) {
			ac.findViewById(RADIOS[i]).performClick();
			assertEquals(TABS[i], shown(ac, android.R.id.tabcontent).getClass());
		}
		// Back opens a confirm dialog instead of finishing. The negative button dismisses it and
		// keeps the activity alive.
		ac.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出程序吗?", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> !exit.isShowing());
		assertFalse(ac.isFinishing());

		// 2.1 seconds of idle lets the delayed version check run. The wait then holds until a
		// newer dialog than the exit prompt is the latest one.
		idle(2100);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != exit);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新提示", shadowOf(update).getTitle().toString());
		assertEquals("发现新版本：修复已知问题，优化考试体验", shadowOf(update).getMessage().toString());
	}

	/** J6: the unread count follows the notice broadcast, the banner advances while shown, tiles switch tabs or open ACPush. */
	@Test
	public void homeCountBannerAndTiles() {
		ACMainGroup ac = group();
		View home = shown(ac, android.R.id.tabcontent).getView();
		assertEquals("0条未读", text(home, R.id.fg_home_msg_num));
		// Starting the service directly makes it poll the server, which returns two notices for
		// this user. The home count and the title badge follow through the notice broadcast.
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		TestSupport.waitFor(() -> "2条未读".equals(text(home, R.id.fg_home_msg_num)));
		assertEquals("2", text(home, R.id.ac_title_btn_right_num));

		Gallery banner = (Gallery) home.findViewById(R.id.banner_gallery);
		assertEquals(0, banner.getSelectedItemPosition());
		// After about 3 seconds shown, the banner advances from item 0 to item 1, and its caption
		// follows the selected item.
		idle(3100);
		assertEquals(1, banner.getSelectedItemPosition());
		assertEquals("随时随地学课程", text(home, R.id.banner_text));

		home.findViewById(R.id.fg_home_msg_root).performClick();
		assertEquals(ACPush.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.fg_home_check_root).performClick();
		// The check tile does not open an activity: it checks radio_button2 and so switches to the
		// exams tab.
		assertTrue(((RadioButton) ac.findViewById(R.id.radio_button2)).isChecked());
		assertEquals(FGCheck.class, shown(ac, android.R.id.tabcontent).getClass());
		idle(6100); // hidden: the banner stays
		assertEquals(1, banner.getSelectedItemPosition());
	}

	/** J4, J8: the More tab shows the user and opens the user info; its push switch stops the polling; logout clears the user. */
	@Test
	public void moreUserPushSwitchAndLogout() throws Exception {
		ACMainGroup ac = group();
		ac.findViewById(R.id.radio_button4).performClick();
		View more = shown(ac, android.R.id.tabcontent).getView();
		assertEquals("student", text(more, R.id.fg_more_user_name));
		assertEquals("员工编号：S1001", text(more, R.id.fg_more_user_desc));
		more.findViewById(R.id.fg_more_user_item).performClick();
		assertEquals(ACUserInfo.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());

		// The first click turns push off, so the poll started next must store nothing.
		more.findViewById(R.id.fg_more_push_item).performClick();
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		// A real one-second sleep gives a background poll time to finish, so a count of zero means
		// nothing was stored rather than not yet stored.
		Thread.sleep(1000);
		TestSupport.waitFor(() -> true);
		assertEquals(0, DBPushManager.getPushCount(app));
		// The second click turns push back on and writes "open" to the setting.
		more.findViewById(R.id.fg_more_push_item).performClick();
		assertEquals("open", DBUtil.getInstance(app).getValue("setting_push"));

		assertEquals("退出登录", text(more, R.id.fg_more_logout_item));
		more.findViewById(R.id.fg_more_logout_item).performClick();
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出登录吗?", shadowOf(logout).getMessage().toString());
		// Confirming logout finishes the group, clears the stored user and opens the login screen
		// bound back to ACMainGroup.
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ac.isFinishing());
		assertFalse(User.getInstance(app).isLogin());
		Intent login = shadowOf(ac).getNextStartedActivity();
		assertEquals(ACLogin.class.getName(), login.getComponent().getClassName());
		assertEquals(ACMainGroup.class, login.getSerializableExtra(ACLogin.NEXT_ACTIVITY));
	}

	/** J7: ACMain (icon tab bar) and ACMainViewPager open with the same five tabs. */
	@Test
	public void otherMainScreens() {
		ACMain main = Robolectric.buildActivity(ACMain.class).setup().get();
		// ACMain builds its five tabs in a FragmentTabHost, and clicking a tab view swaps the
		// fragment in realtabcontent.
		TabWidget bar = ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
		assertEquals(5, bar.getTabCount());
		assertEquals("我的考试", text(bar.getChildTabViewAt(2), R.id.tab_item_name));
		assertEquals(FGHome.class, shown(main, R.id.realtabcontent).getClass());
		bar.getChildTabViewAt(3).performClick();
		assertEquals(FGTeam.class, shown(main, R.id.realtabcontent).getClass());

		// In ACMainViewPager the radio buttons move the pager, and the pager moves the radio
		// buttons back. The home tile for More both selects page 4 and checks radio_button4.
		ACMainViewPager pager = Robolectric.buildActivity(ACMainViewPager.class).setup().get();
		ViewPager vp = (ViewPager) pager.findViewById(R.id.ac_main_viewpager);
		assertEquals(5, vp.getAdapter().getCount());
		pager.findViewById(R.id.radio_button1).performClick();
		assertEquals(1, vp.getCurrentItem());
		// The home fragment is taken as the first fragment the manager holds.
		View home = pager.getSupportFragmentManager().getFragments().get(0).getView();
		home.findViewById(R.id.fg_home_more_root).performClick();
		assertEquals(4, vp.getCurrentItem());
		assertTrue(((RadioButton) pager.findViewById(R.id.radio_button4)).isChecked());
	}
}
