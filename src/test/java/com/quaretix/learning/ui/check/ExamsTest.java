/*
 * Tests the exams tab, exam detail and taking an exam against school.SchoolServer, which the base
 * class resets before each test. The tab's two pages list ongoing and ended arrangements, and a
 * row opens ACCheckDetail. The detail either opens ACCheckExam, counts down, refuses with a toast
 * or shows a score. In ACCheckExam, answers are picked, cached in DBExamSave under paperKey() and
 * restored on reopen. Submitting grades them and clears the cache, and the timer forces a submit.
 */
package com.quaretix.learning.ui.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.CacheExamSaveBean;
import com.quaretix.learning.db.DBExamSave;
import com.quaretix.learning.db.DBUtil;
import com.quaretix.learning.ui.ACMainGroup;
import com.quaretix.learning.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Exams tab, exam detail and taking an exam (J17-J19) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExamsTest extends ExamScreens {

	private static Intent detailIntent(String id, int from) {
		return new Intent(app(), ACCheckDetail.class).putExtra("id", id).putExtra("from", from);
	}

	private static ACCheckDetail openDetail(String id, int from) {
		ACCheckDetail d = start(ACCheckDetail.class, detailIntent(id, from));
		// The detail counts as loaded once its first row has a value.
		TestSupport.waitFor(() -> detailValue(d, R.id.ac_check_detail_item_1).length() > 0);
		return d;
	}

	@Before
	public void dropSavedAnswers() { // the app's database outlives a test
		// The cached answers are removed under the same key the tests read them back with.
		DBExamSave.deleteCacheExamSavePos(app(), paperKey());
	}

	// ---- jobs ----

	@Test
	public void j17_examTabListsBothPagesAndOpensDetail() {
		// FGCheck hosts FGChecking and FGChecked. The tests reach them through their static
		// getInstance.
		FragmentActivity a = host(new FGCheck());
		ListView ing = listOf(FGChecking.getInstance());
		// The server lists three ongoing arrangements and one ended one.
		TestSupport.waitFor(() -> ing.getCount() == 3);
		assertEquals("月度考试（信息安全）", rowText(ing, 0, R.id.fg_team_detail_item_title));
		assertTrue(rowText(ing, 0, R.id.fg_team_detail_item_desc).endsWith("60分钟"));
		a.findViewById(R.id.fg_check_tab_text2).performClick();
		ListView ended = listOf(FGChecked.getInstance());
		TestSupport.waitFor(() -> ended.getCount() == 1);
		assertEquals("上月考试（已结束）", rowText(ended, 0, R.id.fg_team_detail_item_title));
		// An item click with a null view is enough to start the detail for that row.
		ended.performItemClick(null, 0, 0);
		Intent i = nextStarted();
		assertEquals(ACCheckDetail.class.getName(), i.getComponent().getClassName());
		assertEquals("504", i.getStringExtra("id"));
		assertEquals(ACCheckDetail.FROM_CHECKED, i.getIntExtra("from", 0));
		ing.performItemClick(null, 0, 0);
		assertEquals("501", nextStarted().getStringExtra("id"));
	}

	/** The exams tab's pages come back with the main screen when it is made anew while another tab shows. */
	@Test
	public void examPagesComeBackWithTheScreen() {
		ActivityController<ACMainGroup> c = Robolectric.buildActivity(ACMainGroup.class).setup();
		// Added to OPEN by hand, since it was not built through start, so tearDown destroys it.
		OPEN.add(c);
		click(c.get(), R.id.radio_button2);
		FGChecking before = FGChecking.getInstance();
		TestSupport.waitFor(() -> listOf(before).getCount() == 3);
		click(c.get(), R.id.radio_button0);
		// The screen is rebuilt while the home tab shows. Returning to the exams tab must bring
		// pages that are new objects yet still loaded and shown.
		c.recreate();
		click(c.get(), R.id.radio_button2);
		assertNotSame(before, FGChecking.getInstance());
		TestSupport.waitFor(() -> listOf(FGChecking.getInstance()).isShown() && listOf(FGChecking.getInstance()).getCount() == 3);
		click(c.get(), R.id.fg_check_tab_text2);
		TestSupport.waitFor(() -> listOf(FGChecked.getInstance()).isShown() && listOf(FGChecked.getInstance()).getCount() == 1);
		FGChecking shown = FGChecking.getInstance();
		// Calling tearDown here destroys the screen. getInstance then has to return another page
		// than the one just shown.
		tearDown();
		assertNotSame(shown, FGChecking.getInstance());
	}

	@Test
	public void j18_detailShowsArrangementAndOpensExam() {
		ACCheckDetail d = openDetail("501", ACCheckDetail.FROM_CHECKING);
		assertEquals("月度考试（信息安全）", detailValue(d, R.id.ac_check_detail_item_1));
		assertEquals("60", detailValue(d, R.id.ac_check_detail_item_4));
		assertEquals("60", detailValue(d, R.id.ac_check_detail_item_5));
		click(d, R.id.ac_check_detail_btn);
		// The exam starts asynchronously. peek waits without consuming the intent read next.
		TestSupport.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent i = nextStarted();
		assertEquals(ACCheckExam.class.getName(), i.getComponent().getClassName());
		assertEquals("501", i.getStringExtra("id"));
		assertEquals("check", i.getStringExtra("from"));
	}

	@Test
	public void detailBranches_countdownPcOnlyAndEnded() {
		// 502 has not begun, so the button turns into a countdown, is disabled, and starts
		// nothing.
		ACCheckDetail soon = openDetail("502", ACCheckDetail.FROM_CHECKING);
		click(soon, R.id.ac_check_detail_btn);
		TestSupport.waitFor(() -> text(soon, R.id.ac_check_btn).startsWith("开始考试（距考试剩余:"));
		assertFalse(soon.findViewById(R.id.ac_check_detail_btn).isEnabled());
		assertNull(nextStarted());

		// 503 only allows a PC, so a toast shows and nothing starts.
		ACCheckDetail pc = openDetail("503", ACCheckDetail.FROM_CHECKING);
		click(pc, R.id.ac_check_detail_btn);
		assertEquals("该考试仅支持pc端考试！", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		// For an ended exam the start button is gone and item 6 shows the score.
		ACCheckDetail ended = openDetail("504", ACCheckDetail.FROM_CHECKED);
		assertEquals(View.GONE, ended.findViewById(R.id.ac_check_detail_btn).getVisibility());
		assertEquals("80", detailValue(ended, R.id.ac_check_detail_item_6));
	}

	/** Answers the stand-in's paper P1: B; A; A+C; a written answer. */
	private static void answerPaper(ACCheckExam e) {
		// Picks option 1 on question 1 and option 0 on question 2, ticks boxes 0 and 2 on question
		// 3, and types question 4. A next press past the last question gives only a toast.
		assertTrue(text(e, R.id.ac_check_exam_content).startsWith("1、(单选题，30分 ) 以下哪个密码最安全？"));
		option(e, R.id.ac_check_exam_radiogroup, 1).performClick();
		click(e, R.id.ac_check_exam_next);
		option(e, R.id.ac_check_exam_radiogroup, 0).performClick();
		click(e, R.id.ac_check_exam_next);
		assertTrue(text(e, R.id.ac_check_exam_content).startsWith("3、(多选题，20分 )"));
		option(e, R.id.ac_check_exam_multiple_root, 0).performClick();
		option(e, R.id.ac_check_exam_multiple_root, 2).performClick();
		click(e, R.id.ac_check_exam_next);
		assertTrue(text(e, R.id.ac_check_exam_content).startsWith("4、(简答题，20分 )"));
		((EditText) e.findViewById(R.id.ac_check_exam_edittext)).setText("断网，杀毒，报告");
		click(e, R.id.ac_check_exam_next);
		assertEquals("当前已是最后一题", ShadowToast.getTextOfLatestToast());
	}

	private static int statusColor(Activity a, int i) {
		// A status cell's text color marks its question: green when answered, black when not.
		return ((TextView) option(a, R.id.ac_check_exam_status, i)).getCurrentTextColor();
	}

	private static CacheExamSaveBean paperKey() {
		// The result, arrangement and paper ids together key the cached answers of exam 501 in
		// DBExamSave.
		CacheExamSaveBean b = new CacheExamSaveBean();
		b.setResultId("R501-1001");
		b.setArrangeId("501");
		b.setPaperId("P1");
		return b;
	}

	private static boolean checked(Activity a, int root, int i) {
		return ((android.widget.CompoundButton) option(a, root, i)).isChecked();
	}

	private static void save(Activity a) {
		click(a, R.id.ac_check_exam_save);
		// Saving asks first, then reports success; both dialogs are answered positively.
		answerDialog("确认要保存？", DialogInterface.BUTTON_POSITIVE);
		answerDialog("保存成功", DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void j19_answerSaveReopenSubmit() {
		ACCheckDetail d = openDetail("501", ACCheckDetail.FROM_CHECKING);
		click(d, R.id.ac_check_detail_btn);
		TestSupport.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent examIntent = nextStarted();
		ACCheckExam e = openExam(examIntent);
		assertEquals("总时间：60分钟", text(e, R.id.ac_check_exam_totle_time));
		answerPaper(e);
		int green = e.getResources().getColor(R.color.green);
		// All four questions answered, so every status cell is green.
		for (int i = 0; i < 4; i++) assertEquals(green, statusColor(e, i));
		save(e);
		// A TreeMap sorts the keys so the string is stable. Single choices store index + 1 (1 →
		// "2", 0 → "1"). The boxes store the sum of their bit values: boxes 0 and 2 give 1 + 4 =
		// 5.
		assertEquals("{9001=2, 9002=1, 9003=5, 9004=断网，杀毒，报告}",
				new java.util.TreeMap<String, String>(DBExamSave.getCacheExamSaveMap(app(), paperKey())).toString());
		e.finish();

		// Reopening with the same intent restores every cached answer, each question's widgets
		// included.
		ACCheckExam again = openExam(examIntent);
		assertEquals(green, statusColor(again, 3));
		assertTrue(((RadioButton) option(again, R.id.ac_check_exam_radiogroup, 1)).isChecked());
		click(again, R.id.ac_check_exam_next);
		assertTrue(((RadioButton) option(again, R.id.ac_check_exam_radiogroup, 0)).isChecked());
		click(again, R.id.ac_check_exam_next);
		assertTrue(((CheckBox) option(again, R.id.ac_check_exam_multiple_root, 0)).isChecked());
		assertFalse(((CheckBox) option(again, R.id.ac_check_exam_multiple_root, 1)).isChecked());
		assertTrue(((CheckBox) option(again, R.id.ac_check_exam_multiple_root, 2)).isChecked());
		click(again, R.id.ac_check_exam_next);
		assertEquals("断网，杀毒，报告", text(again, R.id.ac_check_exam_edittext));
		// Forward steps back one question, here from 4 to 3.
		click(again, R.id.ac_check_exam_forward);
		assertTrue(text(again, R.id.ac_check_exam_content).startsWith("3、"));

		// the answers saved at the stand-in are graded: 30 + 30 + 20
		click(again, R.id.ac_check_exam_submit);
		answerDialog("确认要提交？", DialogInterface.BUTTON_POSITIVE);
		answerDialog("交卷成功，您的成绩为80分", DialogInterface.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		// A submitted paper's cached answers are deleted.
		assertFalse(DBExamSave.isExist(app(), paperKey()));
		assertEquals("80", detailValue(openDetail("501", ACCheckDetail.FROM_CHECKED), R.id.ac_check_detail_item_6));
	}

	@Test
	public void timerEndForcesSubmit() {
		ACCheckExam e = openExam(examIntent("501", "check"));
		option(e, R.id.ac_check_exam_radiogroup, 0).performClick();
		// After 59 minutes the exam still runs. Two more minutes pass the 60-minute limit, which
		// forces the submit dialog. Option 0 on question 1 scores 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
		assertTrue(text(e, R.id.ac_check_exam_left_time).startsWith("剩余时间:"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		answerDialog("考试时间到，请提交答题！", DialogInterface.BUTTON_POSITIVE);
		answerDialog("交卷成功，您的成绩为0分", DialogInterface.BUTTON_POSITIVE);
	}

	/** One answer alone still goes out as a replies array, so the cache and the stand-in keep it. */
	@Test
	public void singleAnswerSavedAsRepliesArray() {
		ACCheckExam e = openExam(examIntent("501", "check"));
		option(e, R.id.ac_check_exam_radiogroup, 1).performClick();
		save(e);
		// A single saved answer still reaches the cache as {9001=2}.
		assertEquals("{9001=2}", DBExamSave.getCacheExamSaveMap(app(), paperKey()).toString());
		Cursor saved = DBUtil.getInstance(app()).selectData("SELECT createDate FROM exam_save", null);
		// The save row's createDate is stored as a four-digit year, month and day.
		assertTrue(saved.moveToFirst() && saved.getString(0).matches("\\d{4}-\\d\\d-\\d\\d"));
		saved.close();
		click(e, R.id.ac_check_exam_submit);
		answerDialog("确认要提交？", DialogInterface.BUTTON_POSITIVE);
		// Question 1 correct alone scores 30.
		answerDialog("交卷成功，您的成绩为30分", DialogInterface.BUTTON_POSITIVE);
	}

	/** Unticking every box or emptying the written answer takes the answer back: not shown, not saved. */
	@Test
	public void clearedAnswersAreDropped() {
		ACCheckExam e = openExam(examIntent("501", "check"));
		option(e, R.id.ac_check_exam_radiogroup, 1).performClick();
		click(e, R.id.ac_check_exam_next);
		option(e, R.id.ac_check_exam_radiogroup, 0).performClick();
		click(e, R.id.ac_check_exam_next);
		// Clicking 0, 2, 0, 2 ticks then unticks both boxes, leaving question 3 with no answer.
		for (int i : new int[] { 0, 2, 0, 2 }) option(e, R.id.ac_check_exam_multiple_root, i).performClick();
		click(e, R.id.ac_check_exam_next);
		((EditText) e.findViewById(R.id.ac_check_exam_edittext)).setText("草稿");
		((EditText) e.findViewById(R.id.ac_check_exam_edittext)).setText("");
		// Emptying the typed text after a draft turns question 4's status back to black.
		assertEquals(e.getResources().getColor(R.color.black), statusColor(e, 3));
		click(e, R.id.ac_check_exam_forward);
		assertFalse(checked(e, R.id.ac_check_exam_multiple_root, 0) || checked(e, R.id.ac_check_exam_multiple_root, 2));
		save(e);
		// Only the two single-choice answers are saved. The cleared ones are absent, not stored as
		// empty.
		assertEquals("{9001=2, 9002=1}", new java.util.TreeMap<String, String>(DBExamSave.getCacheExamSaveMap(app(), paperKey())).toString());
	}

	/** After reopening, answers changed since the save stay shown when moving away and back. */
	@Test
	public void newerEditsOutliveSavedAnswers() {
		Intent i = examIntent("501", "check");
		ACCheckExam e = openExam(i);
		answerPaper(e);
		save(e);
		e.finish();
		ACCheckExam again = openExam(i);
		// After reopening: question 1 changes to option 0, question 2 is skipped, box 2 of
		// question 3 is unticked (leaving box 0), and question 4 is retyped. Moving back and forth
		// must show these edits, not the saved ones.
		option(again, R.id.ac_check_exam_radiogroup, 0).performClick();
		click(again, R.id.ac_check_exam_next);
		click(again, R.id.ac_check_exam_next);
		option(again, R.id.ac_check_exam_multiple_root, 2).performClick();
		click(again, R.id.ac_check_exam_next);
		((EditText) again.findViewById(R.id.ac_check_exam_edittext)).setText("重装系统");
		click(again, R.id.ac_check_exam_forward);
		assertTrue(checked(again, R.id.ac_check_exam_multiple_root, 0));
		assertFalse(checked(again, R.id.ac_check_exam_multiple_root, 2));
		click(again, R.id.ac_check_exam_next);
		assertEquals("重装系统", text(again, R.id.ac_check_exam_edittext));
		// Three forwards from question 4 lead back to question 1, which keeps option 0.
		for (int k = 0; k < 3; k++) click(again, R.id.ac_check_exam_forward);
		assertTrue(checked(again, R.id.ac_check_exam_radiogroup, 0));
	}

	@Test
	public void multipleChoiceBitsRoundTrip() {
		// Option offsets 0, 2 and 4 give bit values 1, 4 and 16, summing to 21. getEquipmentArray
		// splits 21 back into those three values.
		int sum = Utils.getOffsetValue(0) + Utils.getOffsetValue(2) + Utils.getOffsetValue(4);
		assertEquals(21, sum);
		assertEquals(Arrays.asList(1, 4, 16), Arrays.asList(Utils.getEquipmentArray(sum)));
	}
}
