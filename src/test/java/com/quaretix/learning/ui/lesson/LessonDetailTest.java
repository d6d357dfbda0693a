/*
 * Tests the lesson detail screen against the seeded school server: its intro, study and comment
 * tabs, and the study and questionnaire buttons. It also covers a class lesson, selecting a free
 * lesson, posting a rated comment and buying. Each test opens the detail through LessonUtils from
 * a starter activity and builds the intent that was asked for. Replies arrive asynchronously, so
 * the tests wait on a field that only the reply fills in before asserting. Toasts are matched in
 * the order they are shown, through LessonsBase.waitToast.
 */
package com.quaretix.learning.ui.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.quaretix.learning.R;
import com.quaretix.learning.TestSupport;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.ui.check.ACCheckExam;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The lesson detail (J14), commenting (J15) and buying (J16) against the stand-in. */
public class LessonDetailTest extends LessonsBase {

	/** Opens a lesson's detail as a row of my lessons (select null) or of the catalogue does. */
	private ACLessonDetail open(Activity from, String id, String select) {
		// The fixed "11" is passed either way. The select value decides which study button the
		// detail offers; the tests below use "2" (in progress), "-1" (free, select it) and "0"
		// (buy).
		if (select == null) LessonUtils.startLessonDetailSelected4Lesson(from, id, "11");
		else LessonUtils.startLessonDetail4Lesson(from, id, "11", select);
		// next fails here unless the started intent targets ACLessonDetail.
		return next(from, ACLessonDetail.class);
	}

	private ACLessonDetail open(String id, String select) {
		// A blank Activity serves only as the starter whose started intent is read back.
		return open(start(Activity.class, null), id, select);
	}

	/**
	 * Switches to the comments tab and returns its list only once both the rows and the count
	 * label are filled.
	 */
	private static ListView comments(ACLessonDetail a) {
		a.findViewById(R.id.ac_lesson_detail_radio_button2).performClick();
		ListView list = a.findViewById(R.id.fg_team_listview);
		// the comments fragment is a singleton that keeps its last rows until this reply arrives
		TestSupport.waitFor(() -> list.getCount() > 0 && text(a, R.id.fg_team_commentNum).length() > 0);
		return list;
	}

	@Test
	public void detailTabsShowTheLessonAndItsButtonsStudyOnlineAndEvaluate() {
		ACLessonDetail a = open("101", null);
		// The name is the first field the reply fills in, so waiting on it makes the other header
		// and intro fields safe to read.
		TestSupport.waitFor(() -> text(a, R.id.ac_lesson_detail_name).equals("信息安全基础"));
		assertEquals("在线学习", text(a, R.id.ac_lesson_detail_study));
		assertEquals("2", text(a, R.id.ac_lesson_detail_selectedUserCount));
		assertEquals(4.0f, ((RatingBar) a.findViewById(R.id.ac_lesson_detail_rate)).getRating(), 0);
		assertEquals("信息安全", text(a, R.id.fg_lesson_detail_intro_r1));
		assertEquals("2024-03-01", text(a, R.id.fg_lesson_detail_intro_r3));
		assertTrue(text(a, R.id.fg_lesson_detail_intro_content).startsWith("介绍密码"));

		// The study tab has its own reply, so its rate field is waited on separately.
		a.findViewById(R.id.ac_lesson_detail_radio_button1).performClick();
		TestSupport.waitFor(() -> text(a, R.id.fg_lesson_detail_study_r2).equals("30.0%"));
		assertEquals("学习中", text(a, R.id.fg_lesson_detail_study_r1));
		assertEquals("9 分钟", text(a, R.id.fg_lesson_detail_study_r3));

		ListView list = comments(a);
		assertEquals("共1条评论", text(a, R.id.fg_team_commentNum));
		assertEquals("内容实用，案例清楚。", ((Lesson) list.getItemAtPosition(0)).desc);

		// For a lesson that allows mobile study, the button opens a VIEW intent whose URL starts
		// with the lesson id and ends with the logged-in user's token. Only the two ends of the
		// URL are checked.
		a.findViewById(R.id.ac_lesson_detail_study).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("https://learning.example/mobileapp/android/LearnMobile/enter.do?le_id=101&"));
		assertTrue(view.getDataString().endsWith("&m0biletoken=tok-1001&m0bile=Android4.1"));

		a.findViewById(R.id.ac_lesson_detail_comment).performClick(); // the lesson's questionnaire
		Intent eval = shadowOf(a).getNextStartedActivity();
		assertEquals(ACCheckExam.class.getName(), eval.getComponent().getClassName());
		assertEquals("101", eval.getStringExtra("id"));
		assertEquals("comment", eval.getStringExtra("from"));
	}

	@Test
	public void detailButtonsFollowTheLessonNoMobileStudyNoQuestionnaire() {
		// Lesson 104 is selected but not for mobile study, so its study click starts nothing.
		ACLessonDetail a = open("104", null); // selected, not for mobile study
		TestSupport.waitFor(() -> text(a, R.id.ac_lesson_detail_study).equals("不支持移动学习"));
		a.findViewById(R.id.ac_lesson_detail_study).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.ac_lesson_detail_comment).performClick();
		// waitToast looks only at toasts shown after the last match, so these two toasts must come
		// in this order.
		waitToast("该课程暂无评估");
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.ac_lesson_detail_radio_button2).performClick();
		waitToast("暂无评论");
	}

	@Test
	public void aDetailInProgressMarksTheCommentTabOnItsSecondPage() {
		ACLessonDetail a = open("105", "2");
		assertEquals("处理中", text(a, R.id.ac_lesson_detail_study));
		((ViewPager) a.findViewById(R.id.ac_lesson_detail_fgview)).setCurrentItem(1); // swiped to the comments
		assertTrue(((RadioButton) a.findViewById(R.id.ac_lesson_detail_radio_button2)).isChecked());
		waitToast("暂无评论");
	}

	@Test
	public void theQuestionnaireButtonWaitsForTheLesson() {
		// When the lesson fails to load, the questionnaire button has no lesson to open and starts
		// nothing.
		ACLessonDetail a = open("199", null); // a row whose lesson the school no longer has
		waitToast("课程不存在");
		a.findViewById(R.id.ac_lesson_detail_comment).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aClassLessonShowsItsTeacherStudiesThroughTheClassAndHasNoQuestionnaireButton() {
		Activity from = start(Activity.class, null);
		// Opened as a class lesson. The ids passed here reappear in the study URL below: "106" as
		// le_id and "3012" as tl_id.
		LessonUtils.startLessonDetailSelected4Team(from, "106", "10", "3012", "301");
		ACLessonDetail a = next(from, ACLessonDetail.class);
		// The button is hidden as soon as the screen starts, before any reply has arrived.
		assertEquals(View.GONE, a.findViewById(R.id.ac_lesson_detail_comment).getVisibility());
		TestSupport.waitFor(() -> text(a, R.id.fg_lesson_detail_intro_r6).equals("周老师"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fg_lesson_detail_intro_r6).getVisibility());
		a.findViewById(R.id.ac_lesson_detail_radio_button1).performClick();
		TestSupport.waitFor(() -> text(a, R.id.fg_lesson_detail_study_r1).equals("未学习"));
		assertEquals("0.0%", text(a, R.id.fg_lesson_detail_study_r2));
		a.findViewById(R.id.ac_lesson_detail_study).performClick();
		String url = shadowOf(a).getNextStartedActivity().getDataString();
		assertTrue(url.contains("le_id=106&tl_id=3012&") && url.contains("&isSelected=0&"));
	}

	@Test
	public void selectingAFreeLessonAddsItToMyLessons() {
		// The my-lessons tab stays open so that its reload after the selection can be watched.
		FragmentActivity tab = host(new FGLesson());
		ListView mine = tab.findViewById(R.id.fg_lesson_listview);
		TestSupport.waitFor(() -> mine.getCount() == 3);

		ACLessonDetail a = open(tab, "106", "-1");
		assertEquals("选课", text(a, R.id.ac_lesson_detail_study));
		// With select "-1" the lesson is not yet the user's, so the study tab is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.ac_lesson_detail_radio_button1).getVisibility());
		TestSupport.waitFor(() -> text(a, R.id.ac_lesson_detail_name).equals("商务礼仪"));
		a.findViewById(R.id.ac_lesson_detail_study).performClick();
		waitToast("选课成功");
		// A successful selection closes the detail.
		assertTrue(a.isFinishing());
		TestSupport.waitFor(() -> mine.getCount() == 4); // the tab reloads on the detail's broadcast
		assertEquals("商务礼仪", ((Lesson) mine.getItemAtPosition(3)).title);
	}

	@Test
	public void aRatedCommentPostsOverHttpsAndThenShowsInTheList() {
		ACLessonDetail a = open("101", null);
		// Called only for its wait, so that the comment entry is clicked after the comments have
		// loaded.
		comments(a).getCount();
		a.findViewById(R.id.fg_team_comment_root).performClick();
		Intent asked = shadowOf(a).getNextStartedActivity();
		ACLessonComment c = start(ACLessonComment.class, asked);
		View post = c.findViewById(R.id.ac_title_btn_right);
		RatingBar rating = c.findViewById(R.id.ac_lesson_comment_ratingbar);
		EditText content = c.findViewById(R.id.ac_lesson_comment_content);
		String text = "Nice"; // posted as Base64 "TmljZQ==", URL-encoded; read as Base64 itself it would be garbled
		content.setText(text);
		// The checks run in a fixed order: the rating is checked first, then the content, which is
		// rejected when it holds only spaces.
		post.performClick();
		waitToast("请先进行评分！");
		rating.setRating(5);
		content.setText("  ");
		post.performClick();
		waitToast("评论内容不能为空！");
		content.setText(text);
		post.performClick();
		waitToast("评论成功");
		// The comment screen reports success through RESULT_OK, which the detail later receives.
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// A second post from the same screen is refused.
		post.performClick();
		waitToast("您已经评论过了！");

		ListView list = a.findViewById(R.id.fg_team_listview);
		// Delivering the result makes the detail reload its comments while staying open.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null); // back from the comment screen
		assertFalse(a.isFinishing());
		TestSupport.waitFor(() -> list.getCount() == 2);
		assertEquals("共2条评论", text(a, R.id.fg_team_commentNum));
		// The new comment comes first, carrying the content as typed and the rating of 5 as its
		// mark.
		Lesson mine = (Lesson) list.getItemAtPosition(0);
		assertEquals("张明", mine.title);
		assertEquals(text, mine.desc);
		assertEquals("5", mine.mark);
		// Clearing the toasts takes lastToast out of the list, so waitToast's indexOf gives -1 and
		// the search starts from the first toast.
		ShadowToast.reset();
		a.findViewById(R.id.fg_team_comment_root).performClick();
		waitToast("您已经评论过了！");
		// Once the user has commented, the entry shows a toast and does not open the comment
		// screen again.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void buyingEndsUnpaidWithAFailureToast() throws Exception {
		// With select "0" the lesson is priced, so the study button offers buying.
		ACLessonDetail a = open("103", "0");
		assertEquals("购买", text(a, R.id.ac_lesson_detail_study));
		TestSupport.waitFor(() -> text(a, R.id.ac_lesson_detail_name).equals("项目管理实务"));
		a.findViewById(R.id.ac_lesson_detail_study).performClick();
		Intent asked = shadowOf(a).getNextStartedActivity();
		BuyLessonWebView buy = start(BuyLessonWebView.class, asked);
		WebView web = buy.findViewById(R.id.buyLesson);
		// The buy page is loaded with the lesson id and the user's token.
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page.contains("buyLearnLesson.do?lessonId=103&m0biletoken=tok-1001"));

		String html; // the browser's part: the page's way on, followed through the app's client
		// The page is read here directly, and its first link is handed to the app's WebViewClient,
		// as a click in the page would be.
		try (InputStream in = new URL(page).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Only the first href in the page is followed.
		Matcher next = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(next.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
		waitToast("购买失败");
		assertTrue(buy.isFinishing());
		// The buy screen finishes with RESULT_OK even when the purchase fails; once that result is
		// delivered, the detail closes too.
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}
}
