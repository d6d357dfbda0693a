/*
 * Tests notice polling with a logged-in student. NoticeService fetches the user's notices into
 * DBPushManager's table, posts one notification, feeds the title badge and schedules an alarm to
 * poll again. ACPush lists, marks read, opens and deletes notices; ACPushDetail loads one notice
 * from the server. setUp empties the table and reopens push so each test starts from no stored
 * notices. poll() is the shared first step: a test server poll that yields two unread notices.
 */
package com.quaretix.learning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.PushBean;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.TitleViewPushMsg;
import com.quaretix.learning.db.DBPushManager;
import com.quaretix.learning.db.DBUtil;
import com.quaretix.learning.service.NoticeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** J8-J10: notice polling, the list and the detail, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.login("student", "123456");
		DBPushManager.deleteAllPushMsg(app); // DBUtil's database outlives a test
		// Push must be "open", or the service would store nothing.
		DBUtil.getInstance(app).setValue("setting_push", "open");
	}

	private int unread() {
		return DBPushManager.getUnreadPushCount(app);
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void poll() {
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		// The server returns two notices for this user, so the poll is complete once two are
		// unread.
		TestSupport.waitFor(() -> unread() == 2);
	}

	/** J8: a start stores the user's notices, notifies once (opening ACPush), the badge counts them; the alarm polls again. */
	@Test
	public void serviceStoresNotifiesAndBadge() throws Exception {
		poll();
		// Two notices arrive but only one notification is posted.
		assertEquals(1, shadowOf(nm()).getAllNotifications().size());
		Notification n = shadowOf(nm()).getAllNotifications().get(0);
		// The saved intent inside the notification's PendingIntent is what a tap would start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ACPush.class.getName(), open.getComponent().getClassName());

		// TitleViewPushMsg needs a hosting activity. updatePushMsg reads the unread count into the
		// right-hand badge and shows it.
		TitleViewPushMsg title = new TitleViewPushMsg(Robolectric.buildActivity(ACPushDetail.class).setup().get());
		title.updatePushMsg();
		assertEquals("2", title.getmRightNum().getText().toString());
		assertEquals(View.VISIBLE, title.getmRightNum().getVisibility());

		// The table is emptied first, so a count back at 2 proves the alarm's poll ran.
		DBPushManager.deleteAllPushMsg(app);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm the service scheduled is fired by sending its PendingIntent, which starts
		// another poll.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		TestSupport.waitFor(() -> unread() == 2);
	}

	/** J9: the list, "all read", opening one, deleting one and all (context menu). */
	@Test
	public void pushListReadOpenDelete() {
		poll();
		ACPush ac = Robolectric.buildActivity(ACPush.class).setup().get();
		ListView list = (ListView) ac.findViewById(R.id.ac_push_listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, marker(list).getVisibility()); // the unread marker
		assertNotNull(marker(list).getDrawable());
		// The title's right button marks every notice read. The looper idle lets the list redraw
		// its markers as invisible.
		ac.findViewById(R.id.ac_title_btn_right).performClick();
		assertEquals(0, unread());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, marker(list).getVisibility());

		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(ac).getNextStartedActivity();
		assertEquals(ACPushDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(ACPushDetail.FROM_PUSH, detail.getIntExtra("from", -1));
		// The detail intent carries the clicked notice's stored id and the FROM_PUSH source.
		assertEquals("802-1001", detail.getStringExtra("id"));

		PushBean other = new PushBean(); // another user's notice with the same title stays
		other.setNoticeId("803");
		other.setTitle(((PushBean) list.getAdapter().getItem(0)).getTitle());
		other.setCreatedate("2024-05-01");
		other.setUser("1002");
		DBPushManager.addPushMsg(app, other);
		// Menu id 0 deletes only the chosen row. One row stays listed and in getAllPush, while
		// getPushCount counts 2 rows: that row plus the other user's notice with the same title.
		ac.onContextItemSelected(menuItem(list, 0, 0));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, DBPushManager.getAllPush(app).size());
		assertEquals(2, DBPushManager.getPushCount(app));
		// Menu id 1 deletes all; the total row count, the other user's row included, drops to 0.
		ac.onContextItemSelected(menuItem(list, 0, 1));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, DBPushManager.getPushCount(app));
	}

	/** J8: a full table drops its oldest notice alone, not every notice sharing that title. */
	@Test
	public void fullTableDropsOneNotice() {
		// The loop inserts MAX_PUSH_ITEM + 1 notices, all with the same title. The count ending at
		// exactly MAX_PUSH_ITEM shows the overflow removed one row, not every row with that title.
		for (int i = 0; i <= DBPushManager.MAX_PUSH_ITEM; i++) {
			PushBean p = new PushBean();
			p.setNoticeId("n" + i);
			p.setTitle("周报");
			p.setCreatedate("2024-05-01");
			p.setUser(User.getInstance(app).usId);
			DBPushManager.addPushMsg(app, p);
		}
		assertEquals(DBPushManager.MAX_PUSH_ITEM, DBPushManager.getPushCount(app));
	}

	private static ImageView marker(ListView list) {
		// Reads the unread-marker icon of the first visible row.
		return (ImageView) list.getChildAt(0).findViewById(R.id.ac_push_item_icon);
	}

	private MenuItem menuItem(ListView list, int pos, int id) {
		// Position and id are both set to pos, so the activity's context handler sees the row it
		// would get from a long press.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(pos), pos, pos);
		// RoboMenuItem is subclassed only to return that context info from getMenuInfo.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** J10: the detail shows show.do's title and content; an unknown id the server's error. */
	@Test
	public void detailFromServer() {
		ACPushDetail ac = Robolectric.buildActivity(ACPushDetail.class,
				new Intent().putExtra("from", ACPushDetail.FROM_PUSH).putExtra("id", "801-1001")).setup().get();
		TextView content = (TextView) ac.findViewById(R.id.ac_push_deatil_content);
		// The detail loads from the server asynchronously, so the content is awaited before it is
		// checked.
		TestSupport.waitFor(() -> content.length() > 0);
		assertTrue(content.getText().toString().startsWith("请各位同事于本月底前完成"));
		assertEquals("关于开展信息安全月学习的通知", ((TextView) ac.findViewById(R.id.ac_title_text)).getText().toString());

		// An id the server does not know yields a toast with the server's error message.
		Robolectric.buildActivity(ACPushDetail.class,
				new Intent().putExtra("from", ACPushDetail.FROM_PUSH).putExtra("id", "999-1001")).setup();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("消息不存在", ShadowToast.getTextOfLatestToast());
	}
}
