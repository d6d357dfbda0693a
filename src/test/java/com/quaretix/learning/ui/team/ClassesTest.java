/*
 * Runs the classes tab and the class detail screen, with its lessons and questionnaires tabs,
 * against the local server's seeded class data. Each test reaches the class detail through
 * openClass. It then finds the wanted tab's fragment and waits for its rows, because lists fill
 * after network replies. Questionnaires are answered through the exam screen, and answering one
 * changes later behaviour: its row and its lesson's entry report that it has already been done.
 * The last test posts learning time straight to updateLearn.do to set up a lesson completed on one
 * day and studied again later.
 */
package com.quaretix.learning.ui.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.http.HttpManager;
import com.quaretix.learning.ui.check.ACCheckExam;
import com.quaretix.learning.ui.check.ExamScreens;
import com.quaretix.learning.ui.lesson.ACLessonDetail;
import com.quaretix.learning.ui.lesson.LessonUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Classes tab, class detail and questionnaires (J20-J22) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClassesTest extends ExamScreens {

	/**
	 * Hosts the tab fragment, waits for its single class, taps it, and starts the detail activity
	 * from the intent that the tap produced.
	 */
	private ACTeamDetail openClass() {
		FGTeam team = new FGTeam();
		host(team);
		ListView lv = listOf(team);
		TestSupport.waitFor(() -> lv.getCount() == 1);
		lv.performItemClick(null, 0, 0);
		Intent i = nextStarted();
		assertEquals(ACTeamDetail.class.getName(), i.getComponent().getClassName());
		return start(ACTeamDetail.class, i);
	}

	/**
	 * Searches the detail's fragments by class and fails with that class's name if none is
	 * attached. The row count to wait for is passed in.
	 */
	private static ListView tab(ACTeamDetail d, Class<? extends Fragment> c, int rows) {
		for (Fragment f : d.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				ListView lv = listOf(f);
				TestSupport.waitFor(() -> lv.getCount() == rows);
				return lv;
			}
		}
		throw new AssertionError(c);
	}

	/** Answers the stand-in's questionnaire P2 and submits it. */
	private static void answerQuestionnaire(Intent i) {
		// Questionnaires hide the exam title bar and the save button. Only submit remains,
		// followed by a confirmation dialog and a thank-you dialog.
		ACCheckExam e = openExam(i);
		assertEquals(View.GONE, e.findViewById(R.id.ac_check_exam_title_root).getVisibility());
		assertEquals(View.GONE, e.findViewById(R.id.ac_check_exam_save).getVisibility());
		assertEquals("1、您对本次课程（培训）的总体评价：", text(e, R.id.ac_check_exam_content));
		option(e, R.id.ac_check_exam_radiogroup, 0).performClick();
		click(e, R.id.ac_check_exam_next);
		((EditText) e.findViewById(R.id.ac_check_exam_edittext)).setText("很好");
		click(e, R.id.ac_check_exam_submit);
		answerDialog("确认要提交？", DialogInterface.BUTTON_POSITIVE);
		answerDialog("提交成功，感谢您的参与", DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> true);
	}

	@Test
	public void j21_classTabListsClassesAndOpensDetail() {
		ACTeamDetail d = openClass();
		assertEquals("新员工入职培训", text(d, R.id.ac_team_detail_name));
		assertEquals("人力资源部", text(d, R.id.ac_team_detail_orgname));
		assertEquals("2024-06-01 ~ 2024-06-30", text(d, R.id.ac_team_detail_time));
	}

	@Test
	public void j22_lessonsAndQuestionnairesTabs() {
		ACTeamDetail d = openClass();
		ListView lessons = tab(d, FGTeamDetailLesson.class, 3);
		assertEquals("[在线] 信息安全基础", rowText(lessons, 0, R.id.fg_team_detail_item_title));
		assertEquals("最近一次学习日期：2024-05-10", rowText(lessons, 0, R.id.fg_team_detail_item_info));
		assertEquals("讲师：王老师", rowText(lessons, 0, R.id.fg_team_detail_item_desc));
		assertEquals("开课日期：2024-06-10 09:00 ~ 2024-06-10 11:00", rowText(lessons, 2, R.id.fg_team_detail_item_info));
		// Row 2 is the face-to-face lesson with an opening time. Tapping it starts nothing.
		lessons.performItemClick(null, 2, 2);
		assertNull(nextStarted());
		lessons.performItemClick(null, 0, 0);
		Intent i = nextStarted();
		assertEquals(ACLessonDetail.class.getName(), i.getComponent().getClassName());
		assertEquals("101", i.getStringExtra("id"));
		// Opening a lesson from a class passes the class context as extras: the from_team flag,
		// the class lesson id and the class id.
		assertEquals("true", i.getStringExtra("from_team"));
		assertEquals("3011", i.getStringExtra("tclessonId"));
		assertEquals("301", i.getStringExtra("trainclassId"));

		click(d, R.id.ac_team_detail_radio_button2);
		ListView evals = tab(d, FGTeamDetailComment.class, 2);
		assertEquals("培训班满意度调查", rowText(evals, 0, R.id.fg_team_detail_item_title));
		// Row 1 is a questionnaire already submitted, so the tap only shows the already-taken
		// toast.
		evals.performItemClick(null, 1, 1);
		assertEquals("已参与", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		evals.performItemClick(null, 0, 0);
		i = nextStarted();
		assertEquals(ACCheckExam.class.getName(), i.getComponent().getClassName());
		assertEquals("702", i.getStringExtra("id"));
		assertEquals("comment", i.getStringExtra("from"));
	}

	@Test
	public void j20_questionnairesFromClassAndLesson() {
		ACTeamDetail d = openClass();
		click(d, R.id.ac_team_detail_radio_button2);
		ListView evals = tab(d, FGTeamDetailComment.class, 2);
		evals.performItemClick(null, 0, 0);
		answerQuestionnaire(nextStarted());
		// After submitting, the list must reload from the server before row 0 reports stuSubmit
		// "1" and the next tap is refused.
		TestSupport.waitFor(() -> "1".equals(((com.quaretix.learning.bean.Training) evals.getAdapter().getItem(0)).stuSubmit));
		evals.performItemClick(null, 0, 0);
		assertEquals("已参与", ShadowToast.getTextOfLatestToast());

		Intent fromLesson = examIntent4Lesson("101");
		assertEquals("true", fromLesson.getStringExtra("from_lesson"));
		answerQuestionnaire(fromLesson);
		// Opening the same lesson questionnaire again makes the screen close itself with the
		// already-taken toast.
		ACCheckExam again = start(ACCheckExam.class, fromLesson);
		TestSupport.waitFor(again::isFinishing);
		assertEquals("您已参与过该评估", ShadowToast.getTextOfLatestToast());
	}

	/** The questionnaire a lesson detail opened from my lessons starts. */
	private static Intent examIntent4Lesson(String lessonId) {
		LessonUtils.startLessonDetailSelected4Lesson(start(Activity.class, null), lessonId, "11");
		ACLessonDetail d = start(ACLessonDetail.class, nextStarted());
		TestSupport.waitFor(() -> text(d, R.id.ac_lesson_detail_name).length() > 0);
		click(d, R.id.ac_lesson_detail_comment);
		return nextStarted();
	}

	/** A lesson completed on one day and studied again later shows the completion day. */
	@Test
	public void completedLessonShowsCompletionDate() throws Exception {
		// The first sync alone must bring the lesson to 100 percent. The server keeps the day a
		// lesson is first completed and later syncs do not move it, so the later, shorter sync
		// changes only the last-study day.
		sync("101", "2024-06-12 10:00:00", 1260);
		sync("101", "2024-06-20 10:00:00", 60);
		ListView lessons = tab(openClass(), FGTeamDetailLesson.class, 3);
		assertEquals("完成日期：2024-06-12", rowText(lessons, 0, R.id.fg_team_detail_item_info));
	}

	/**
	 * Posts the same form the app's sync sends, with one record. For example, sync("101", "…
	 * 10:00:00", 1260) adds 1260 seconds and one study count, and the server takes the record's
	 * day from the first ten characters of the date.
	 */
	private static void sync(String lessonId, String date, int secs) throws Exception {
		ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("m0bile", "Android4.1"));
		p.add(new BasicNameValuePair("m0biletoken", com.quaretix.learning.bean.User.getInstance(RuntimeEnvironment.getApplication()).m0biletoken));
		p.add(new BasicNameValuePair("data", "{\"data\":[{\"lessonId\":\"" + lessonId + "\",\"learnDate\":\"" + date
				+ "\",\"learntime\":" + secs + ",\"learncount\":1}]}"));
		new HttpManager(RuntimeEnvironment.getApplication())
				.SendAndWaitResponse(p, "http://learning.example/mobileapp/lms/student/Learnmobile/updateLearn.do?");
	}
}
