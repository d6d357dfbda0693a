/*
 * Shows the introduction tab of a lesson detail screen: it loads the lesson record from the server
 * and fills a summary that can be expanded or collapsed, plus category, publish date, class hours
 * and teacher rows. Lesson, course-record and class ids come from the host activity's intent in
 * onCreate; onCreateView binds the views and may trigger render, which guards initData so the
 * request runs once unless forced. A successful response is parsed into a LessonDetail, shown by
 * updateView and passed to an optional IUpdateView listener. A broadcast receiver registered in
 * onCreate and unregistered in onDestroy forces a reload when an update-check action arrives.
 */
package com.quaretix.learning.ui.lesson;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.LessonDetail;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import org.json.JSONObject;

public class FGLessonDetailIntro extends BaseFragment {

	private static final String TAG = "FGLessonDetailIntro";

	/**
	 * Shared instance returned by getInstance; its fields persist across uses of the same fragment
	 * object.
	 */
	private static FGLessonDetailIntro instance = null;

	/**
	 * True while the full summary is shown; onClick flips it and updateView resets it to the
	 * collapsed state.
	 */
	private boolean isShowAll = false;
	private TextView mExpandText;
	private ImageView mExpandIcon;
	private TextView mContent;
	private TextView mCategoryText;
	private TextView mPublishDateText;
	private TextView mClassHourText;
	private TextView mTeacherText;
	private LessonDetail lesson;
	private View mExpandRoot;
	private LinearLayout mContentLayout;
	/**
	 * The ids keep these defaults only until onCreate, which overwrites them with intent extras
	 * that are null when absent.
	 */
	private String mId = "";
	private String mTclessonId = "0";
	private String mTrainclassId = "0";// 班级Id

	private MyBR myBR;

	private CustomProgressDialog mCustomProgressDialog;
	private View mRootView;

	private IUpdateView mIUpdateView;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static FGLessonDetailIntro getInstance() {
		if (instance == null)
			instance = new FGLessonDetailIntro();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires mContext to be the hosting Activity, since the ids are read from its
		// launch intent.
		mId = ((Activity) mContext).getIntent().getStringExtra("id");
		mTclessonId = ((Activity) mContext).getIntent().getStringExtra(
				"tclessonId");
		mTrainclassId = ((Activity) mContext).getIntent().getStringExtra(
				"trainclassId");
		// Registered here and unregistered in onDestroy, so a broadcast can force a reload for as
		// long as the fragment exists.
		myBR = new MyBR();
		myBR.register(mContext);

		LogUtil.d(TAG, "onCreate");
		LogUtil.d(TAG, "mId:" + mId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		LogUtil.d(TAG, "onCreateView initView");

		mRootView = inflater.inflate(R.layout.fg_lesson_detail_intro, null);

		mExpandRoot = mRootView
				.findViewById(R.id.fg_lesson_detail_intro_zhaikai_root);
		mExpandRoot.setOnClickListener(this);
		mExpandText = (TextView) mRootView
				.findViewById(R.id.fg_lesson_detail_intro_zhaikai);
		mExpandIcon = (ImageView) mRootView
				.findViewById(R.id.fg_lesson_detail_intro_zhaikai_icon);
		mContentLayout = (LinearLayout) mRootView
				.findViewById(R.id.fg_lesson_detail_intro_content_root);
		mContentLayout.setOnClickListener(this);
		mContent = (TextView) mRootView
				.findViewById(R.id.fg_lesson_detail_intro_content);
		mCategoryText = (TextView) mRootView.findViewById(R.id.fg_lesson_detail_intro_r1);
		mPublishDateText = (TextView) mRootView.findViewById(R.id.fg_lesson_detail_intro_r3);
		mClassHourText = (TextView) mRootView.findViewById(R.id.fg_lesson_detail_intro_r4);
		mTeacherText = (TextView) mRootView.findViewById(R.id.fg_lesson_detail_intro_r6);

		// The teacher label and value are shown only for a real tclessonId: null, empty or "0"
		// hides both, while for example "123" shows them.
		if (!"0".equals(mTclessonId) && mTclessonId != null
				&& !"".equals(mTclessonId)) {
			mRootView.findViewById(R.id.fg_lesson_detail_intro_l6)
					.setVisibility(View.VISIBLE);
			mTeacherText.setVisibility(View.VISIBLE);
		} else {
			mRootView.findViewById(R.id.fg_lesson_detail_intro_l6)
					.setVisibility(View.GONE);
			mTeacherText.setVisibility(View.GONE);
		}

		mCustomProgressDialog = new CustomProgressDialog(mContext,
				R.layout.dialog_progress_upload);

		// Loads data when the view is created only if this page is the one first shown; otherwise
		// render is left to the caller.
		if (mIsFirstShowPage)
			render(false);

		return mRootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fg_lesson_detail_intro_zhaikai_root:
		case R.id.fg_lesson_detail_intro_content_root:
			// nothing to expand until the lesson data has loaded
			if (lesson == null)
				break;
			// Both the text and the content area toggle the summary; optString gave desc as ""
			// rather than null when the key was missing, so length() is safe.
			final String summary = lesson.desc;
			if (isShowAll) {
				isShowAll = false;
				// Collapsing re-applies the same 60-character cut as updateView: a 100-character
				// brief shows its first 60 characters plus "..." rendered as HTML, a short one
				// shows unchanged, and an empty one shows the no-content string.
				if (summary.length() > 60) {
					mContent.setText(Html.fromHtml(summary.substring(0, 60)
							+ "..."));
				} else {
					mContent.setText(summary.equals("") ? getResources()
							.getString(R.string.lesson_detail_no_content)
							: summary);
				}
				mExpandText.setText("展开");
				mExpandIcon.setBackgroundResource(R.drawable.icon_arrow_down);
			} else {
				isShowAll = true;
				// The expanded state sets the brief as plain text without HTML parsing.
				mContent.setText(summary.equals("") ? getResources().getString(
						R.string.lesson_detail_no_content) : summary);
				mExpandText.setText("收起");
				mExpandIcon.setBackgroundResource(R.drawable.icon_arrow_up);
			}

			break;
		}
		super.onClick(v);
	}

	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");
		// mIsRenderred makes repeated calls do nothing until onDestroy clears it, while isForce
		// (used by the broadcast receiver) always reloads.
		if (!mIsRenderred || isForce) {
			mIsRenderred = true;
			initData();
			LogUtil.d(TAG, "initData");
		}
	}

	@Override
	public void onPause() {
		LogUtil.d(TAG, "===onPause===");
		super.onPause();
	}

	@Override
	public void onResume() {
		LogUtil.d(TAG, "===onResume===");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "===onDestroy===");
		// Clearing the flag lets the next render on this reused instance fetch data again.
		mIsRenderred = false;
		if (myBR != null)
			myBR.unregister(mContext);
		super.onDestroy();
	}

	private void initData() {
		// Without a lesson id no request is sent; only a toast is shown.
		if (TextUtils.isEmpty(mId)) {
			LogUtil.showToast(mContext, "当前课程不存在，请稍后重试");
		} else {
			// A null course-record or class id is sent as 0, matching the field defaults.
			String url = "https://elearning.example/mobileapp/lms/student/Userselectlessonmobile/show.do?lessonId="
					+ mId
					+ "&tclessonId="
					+ (mTclessonId == null ? 0 : mTclessonId)
					+ "&trainclassId="
					+ (mTrainclassId == null ? 0 : mTrainclassId)
					+ "&m0biletoken=" + mUser.m0biletoken + "&m0bile=Android4.1";
			// The dialog is dismissed in both callbacks, so every request path closes it.
			mCustomProgressDialog.show();
			HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {

				@Override
				public void onload(JSONObject data) {
					mCustomProgressDialog.dismiss();
					if (data != null) {
						Utils.showSessionTimeout(mContext, data);
						JSONObject obj = data.optJSONObject("data");
						if (obj != null) {
							// A non-empty "error" value in the data object stops parsing and
							// leaves any previously loaded lesson and views unchanged.
							if (!TextUtils.isEmpty(obj.optString("error"))) {
								LogUtil.showToast(mContext,
										obj.optString("error"));
								return;
							}

							// A new object is built per response; missing keys become empty
							// strings through optString.
							lesson = new LessonDetail();
							lesson.id = obj.optString("lessonId");
							lesson.pic = obj.optString("pic");
							lesson.domainId = obj.optString("domainId");
							lesson.desc = obj.optString("brief");
							lesson.category = obj.optString("categoryNames");
							lesson.regName = obj.optString("domainName");
							lesson.createTime = obj.optString("publishdate");
							lesson.lessonTime = obj.optString("classHour");
							lesson.score = obj.optString("credit");
							lesson.teacher = obj.optString("teachers");
							lesson.number = obj.optString("sellessonCount");
							lesson.select = obj.optString("isSelected");
							lesson.name = obj.optString("name");

							lesson.evtCount = obj.optString("evtCount");
							lesson.starLevelNumber = obj
									.optString("starLevelNumber");
							lesson.lessonGkey = obj.optString("lessonGkey");
							lesson.lessonOrigin = obj.optString("lessonOrigin");
							lesson.coursewareId = obj.optString("coursewareId");
							lesson.tclessonId = obj.optString("tclessonId");

							lesson.online = obj.optString("online");
							lesson.offline = obj.optString("offline");
							lesson.offlineMessage = obj
									.optString("offlineMessage");
							lesson.filenameext = obj.optString("filenameext");
							lesson.enterurlmobile = obj
									.optString("enterurlmobile");
							lesson.evlStatus = obj.optString("evlStatus");
							lesson.examStatus = obj.optString("examStatus");
							lesson.evlDesc = obj.optString("evlMessage");
							lesson.examDesc = obj.optString("examMessage");

							lesson.exitplaytime = obj.optString("exitplaytime");
							lesson.iEnty = obj.optString("iEnty");
							lesson.total_time = obj.optString("total_time");
							lesson.total_open_amount = obj
									.optString("total_open_amount");

							updateView();
						}
					}
				}

				@Override
				public void onFailed(String error) {
					mCustomProgressDialog.dismiss();
					LogUtil.showToast(mContext, "我的培训班获取数据出错！ " + error);
				}
			});
		}
	}

	/**
	 * Set this before data loads; a listener set afterwards is only notified on the next
	 * successful load.
	 */
	public void setmIUpdateView(IUpdateView mIUpdateView) {
		this.mIUpdateView = mIUpdateView;
	}

	private void updateView() {
		// Same truncation rule as onClick: over 60 characters shows the first 60 plus "..." as
		// HTML, otherwise the text or the no-content string.
		final String summary = lesson.desc;
		if (summary.length() > 60) {
			mContent.setText(Html.fromHtml(summary.substring(0, 60) + "..."));
		} else {
			mContent.setText(summary.equals("") ? getResources().getString(
					R.string.lesson_detail_no_content) : summary);
		}
		mCategoryText.setText(lesson.category);
		mPublishDateText.setText(lesson.createTime);
		mClassHourText.setText(lesson.lessonTime);
		mTeacherText.setText(lesson.teacher);

		// Resets the toggle so the collapsed text just set and the label and arrow agree with
		// isShowAll.
		isShowAll = false;
		mExpandText.setText("展开");
		mExpandIcon.setBackgroundResource(R.drawable.icon_arrow_down);

		if (mIUpdateView != null)
			mIUpdateView.update(lesson);
	}

	/**
	 * Callback that receives the fully parsed lesson after each successful load, letting other
	 * parts of the screen reuse the same data.
	 */
	public interface IUpdateView {
		public void update(LessonDetail lesson);
	}

	/** Reloads the lesson data when an update-check broadcast arrives. */
	private class MyBR extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)
					&& action.equals("action_update_check"))
				render(true);
		}

		public void register(Context context) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_update_check");
			context.registerReceiver(this, filter);
		}

		public void unregister(Context context) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; it is caught so onDestroy always reaches super.onDestroy.
			try {
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {

			}
		}
	}
}
