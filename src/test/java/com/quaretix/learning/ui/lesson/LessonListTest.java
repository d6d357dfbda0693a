/*
 * Tests the lesson lists: my lessons with their progress, the paged catalogue with its popular and
 * newest tabs, and search with its saved history. Catalogue tabs are fragment singletons taken
 * from getInstance(). They load 20 lessons plus a footer row and then load more when onScroll
 * reports the end of the list. pageThrough walks the 22 seeded lessons through that paging. The
 * row and index helpers find a lesson's row by id, skipping the footer. historyRows counts the
 * rows of the search_history table directly.
 */
package com.quaretix.learning.ui.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.db.DBUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My lessons (J11), the catalogue (J12) and search (J13) against the stand-in. */
public class LessonListTest extends LessonsBase {

	@Test
	public void myLessonsShowProgressAndOpenTheDetailOrTheCatalogue() {
		FragmentActivity a = host(new FGLesson());
		ListView list = a.findViewById(R.id.fg_lesson_listview);
		// Three rows: the student's seeded lessons.
		TestSupport.waitFor(() -> list.getCount() == 3);
		// The row is built straight from the adapter so that its fields can be read without a
		// layout.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("信息安全基础", text(row, R.id.fg_lesson_item_name));
		assertEquals("30.0%", text(row, R.id.fg_lesson_item_rate));
		assertEquals("学习时长 9分钟", text(row, R.id.fg_lesson_item_time));
		assertEquals(30, ((ProgressBar) row.findViewById(R.id.fg_lesson_item_bar)).getProgress());

		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ACLessonDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("101", detail.getStringExtra("id"));
		// 9 is a default outside the FROM_ constants, so a missing extra fails the assertion.
		assertEquals(ACLessonDetail.FROM_SELECT, detail.getIntExtra("from", 9));

		// For a student the title button offers buying and opens the catalogue.
		assertEquals("购买课程", text(a, R.id.ac_title_btn_right));
		a.findViewById(R.id.ac_title_btn_right).performClick();
		next(a, ACLessonSelect.class);
	}

	@Test
	public void catalogueTabsLoadAPageAndTheNextOnScrollUntilAllAreLoaded() throws Exception {
		ACLessonSelect a = start(ACLessonSelect.class, null);
		ListView popular = pageThrough(FGLessonSelectMoster.getInstance());
		// a lesson selected elsewhere reloads the tabs; the list hears of the emptied rows at once
		app.sendBroadcast(new Intent("action_update_selected").putExtra("isFinish", true));
		// Exactly one main-looper task is run, so the list is checked between the broadcast and
		// the reload's reply.
		shadowOf(Looper.getMainLooper()).runOneTask(); // the popular tab hears it; its reply is still to come
		// The adapter's count and the list's count must agree right after the rows are emptied.
		assertEquals(popular.getAdapter().getCount(), popular.getCount()); // else its next layout throws
		// 22 here means the tab reloaded and was paged through again, leaving no footer.
		TestSupport.waitFor(() -> popular.getCount() == 22);
		assertEquals("信息安全基础", ((Lesson) popular.getItemAtPosition(0)).title); // most selected first
		// The row's label reflects each lesson's state: selected, not for sale, or hidden for a
		// free lesson.
		assertEquals("已选", text(row(popular, "101"), R.id.ac_search_result_name_select));
		assertEquals("不出售", text(row(popular, "105"), R.id.ac_search_result_name_select));
		assertEquals(View.GONE, row(popular, "106").findViewById(R.id.ac_search_result_name_select).getVisibility());
		assertEquals("￥99.00", text(row(popular, "103"), R.id.ac_search_result_price)); // a student sees prices

		ShadowToast.reset();
		a.findViewById(R.id.ac_lesson_select_tab_text2).performClick();
		ListView newest = pageThrough(FGLessonSelectNewest.getInstance());
		Lesson first = (Lesson) newest.getItemAtPosition(0);
		assertEquals("商务礼仪", first.title); // published last
		// Clicking the first newest row opens lesson 106, which is free and not yet selected.
		newest.performItemClick(null, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("106", detail.getStringExtra("id"));
		assertEquals(ACLessonDetail.FROM_NONE, detail.getIntExtra("from", 9)); // free, not selected yet
	}

	@Test
	public void aPageAskedForAsTheCatalogueClosesLeavesTheNextOneAlone() throws Exception {
		ACLessonSelect a = start(ACLessonSelect.class, null);
		FGLessonSelectMoster tab = FGLessonSelectMoster.getInstance();
		ListView closed = tab.getView().findViewById(R.id.fg_team_listview);
		TestSupport.waitFor(() -> closed.getCount() == 21);
		// 1 + 20 = 21 equals the total, so the list counts as scrolled to its end.
		tab.onScroll(closed, 1, 20, 21); // at the end: the next page after half a second
		close(a);
		// The delayed load fires after the screen has closed; the reopened tab must still page
		// through all 22 lessons afterwards.
		Thread.sleep(1000); // that page load comes for the closed screen as the catalogue opens again
		start(ACLessonSelect.class, null);
		pageThrough(FGLessonSelectMoster.getInstance());
	}

	/**
	 * Builds a fresh row view for the lesson through the adapter, with no row to reuse.
	 */
	static View row(ListView list, String lessonId) {
		return list.getAdapter().getView(index(list, lessonId), null, list);
	}

	/**
	 * Skips entries that are not Lesson, such as the footer, and fails when no row has the id.
	 */
	static int index(ListView list, String lessonId) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Lesson && lessonId.equals(((Lesson) item).id)) return i;
		}
		throw new AssertionError("no row for " + lessonId);
	}

	@Test
	public void aReusedCatalogueRowDropsTheOtherLessonsPicture() {
		ACLessonSelect a = start(ACLessonSelect.class, null);
		ListView popular = FGLessonSelectMoster.getInstance().getView().findViewById(R.id.fg_team_listview);
		TestSupport.waitFor(() -> popular.getCount() == 21);
		reuseRow(popular);
		a.findViewById(R.id.ac_lesson_select_tab_text2).performClick();
		ListView newest = FGLessonSelectNewest.getInstance().getView().findViewById(R.id.fg_team_listview);
		TestSupport.waitFor(() -> newest.getCount() == 21);
		reuseRow(newest);
	}

	/** A row shows the first lesson's picture, then is reused for the second lesson, whose picture is still to come. */
	private static void reuseRow(ListView list) {
		// Row 0 starts with a placeholder drawable, which is replaced once its picture arrives.
		View row = list.getAdapter().getView(0, null, list);
		ImageView icon = row.findViewById(R.id.ac_search_result_icon);
		Drawable placeholder = icon.getDrawable();
		TestSupport.waitFor(() -> icon.getDrawable() != placeholder);
		Drawable picture = icon.getDrawable();
		// Passing the same row as convertView reuses it for lesson 1. The first picture must be
		// gone before lesson 1's picture has loaded.
		list.getAdapter().getView(1, row, list);
		assertNotSame(picture, icon.getDrawable());
	}

	@Test
	public void aTraineeSelectsLessonsAndSeesNoPrices() throws Exception {
		// Logging in again as the trainee replaces the student who was logged in by LessonsBase.
		TestSupport.login("trainee", "abc123");
		FragmentActivity a = host(new FGLesson());
		// A trainee's title button offers selecting lessons instead of buying them.
		assertEquals("选课", text(a, R.id.ac_title_btn_right));
		ListView mine = a.findViewById(R.id.fg_lesson_listview);
		TestSupport.waitFor(() -> mine.getCount() == 2);

		start(ACLessonSelect.class, null);
		ListView popular = FGLessonSelectMoster.getInstance().getView().findViewById(R.id.fg_team_listview);
		TestSupport.waitFor(() -> popular.getCount() == 21);
		// Lesson 103 shows a price to a student but hides it from a trainee.
		assertEquals(View.GONE, row(popular, "103").findViewById(R.id.ac_search_result_price).getVisibility());
	}

	/** 22 lessons: a page of 20 (and the footer), the next 2 on scrolling to the end, then the end. */
	private static ListView pageThrough(Fragment tab) throws InterruptedException {
		ListView list = tab.getView().findViewById(R.id.fg_team_listview);
		// 21 = a first page of 20 lessons plus the footer.
		TestSupport.waitFor(() -> list.getCount() == 21);
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) tab;
		scroll.onScroll(list, 1, 20, 21); // at the end: the next page after half a second
		Thread.sleep(1000);
		// The second scroll comes while the first page load is pending, and it must not cause a
		// duplicate load.
		scroll.onScroll(list, 1, 20, 21); // still at the end: asked again, handled while that page loads
		Thread.sleep(1000);
		TestSupport.waitFor(() -> list.getCount() == 23); // 22 and the footer: not yet all loaded
		// Position 22 is the footer; clicking it must start nothing or throw.
		list.performItemClick(null, 22, 0); // the footer opens nothing
		// Selecting the footer asks for more, finds none, shows the end toast and removes the
		// footer, leaving 22 rows.
		list.setSelection(22);
		waitToast("已全部加载完毕！ ");
		assertEquals(22, list.getCount());
		return list;
	}

	@Test
	public void searchListsMatchesKeepsTheTermInHistoryAndClearsIt() {
		ACSearch a = start(ACSearch.class, null);
		((EditText) a.findViewById(R.id.fragment_search_box_searchText)).setText("管理");
		// With text in the box, the cancel button turns into the search button.
		assertEquals("搜索", text(a, R.id.ac_search_cancel));
		a.findViewById(R.id.ac_search_cancel).performClick();
		ListView result = a.findViewById(R.id.ac_search_list_result);
		TestSupport.waitFor(() -> result.getVisibility() == View.VISIBLE);
		assertEquals(4, result.getCount());
		assertEquals("项目管理实务", ((Lesson) result.getItemAtPosition(0)).title);
		result.performItemClick(null, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("103", detail.getStringExtra("id"));
		// 9 is the default when the extra is missing. Lesson 103 is priced, so the detail opens
		// for buying.
		assertEquals(ACLessonDetail.FROM_BUY, detail.getIntExtra("from", 9)); // priced

		// The term is saved asynchronously, so the table is polled until it holds one row.
		TestSupport.waitFor(() -> historyRows() == 1);
		ACSearch again = start(ACSearch.class, null);
		ListView history = again.findViewById(R.id.ac_search_list_history);
		// The history list has the saved term plus a footer that clears it.
		assertEquals(2, history.getCount()); // the term and the clear footer
		assertEquals("管理", ((Lesson) history.getItemAtPosition(0)).title);
		history.performItemClick(null, 0, 0);
		ListView result2 = again.findViewById(R.id.ac_search_list_result);
		TestSupport.waitFor(() -> result2.getVisibility() == View.VISIBLE && result2.getCount() == 4);
		((EditText) again.findViewById(R.id.fragment_search_box_searchText)).setText("100%"); // taken as typed
		again.findViewById(R.id.ac_search_cancel).performClick();
		waitToast("暂无搜索结果");
		// A search with no match empties the shown results as well as showing the toast.
		assertEquals(0, result2.getCount());
		// The term with no results is still saved, making two history rows.
		TestSupport.waitFor(() -> historyRows() == 2);

		// The footer is outside the wrapped adapter's data, so it is built through the
		// HeaderViewListAdapter.
		View footer = ((HeaderViewListAdapter) history.getAdapter()).getView(1, null, history);
		footer.findViewById(R.id.search_history_foot_clear).performClick();
		// Clearing empties both the shown list and the table.
		assertEquals(0, history.getCount());
		assertEquals(0, historyRows());

		ACSearch empty = start(ACSearch.class, null);
		empty.findViewById(R.id.ac_search_cancel).performClick(); // its box is empty: cancel closes it
		assertTrue(empty.isFinishing());
	}

	private int historyRows() {
		// The cursor is closed after counting, so repeated polling does not leave cursors open.
		Cursor c = DBUtil.getInstance(app).selectData("SELECT * FROM search_history", new String[0]);
		int n = c.getCount();
		c.close();
		return n;
	}
}
