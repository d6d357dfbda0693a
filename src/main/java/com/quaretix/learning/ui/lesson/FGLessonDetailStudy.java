/*
 * Shows the study tab of a lesson detail screen: status, progress percentage and bar, study time,
 * and evaluation message for the current user. Ids and the team flag are read from the host
 * activity's intent in onCreate; onCreateView binds views and may call render, which runs initData
 * once unless forced. initData picks the team or personal endpoint, and the response fields are
 * stored in a LessonDetail whose fields are reused for different meanings before updateView
 * displays them.
 */
package com.quaretix.learning.ui.lesson;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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

public class FGLessonDetailStudy extends BaseFragment {
	private static final String TAG = "FGLessonDetailStudy";

	private static FGLessonDetailStudy instance = null;

	private LessonDetail lesson;
	private TextView mStatusText;
	private TextView mProgressText;
	private TextView mStudyTimeText;
	private TextView mEvaluationText;
	private ProgressBar mProgressBar;
	private String mId;
	private String tclessonId;
	/**
	 * Only the exact string "true" selects the team endpoint; null or any other value uses the
	 * personal one.
	 */
	private String from_team;

	private CustomProgressDialog mCustomProgressDialog;
	private View mRootView;

	public static FGLessonDetailStudy getInstance() {
		if (instance == null)
			instance = new FGLessonDetailStudy();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = ((Activity) mContext).getIntent();
		mId = intent.getStringExtra("id");
		from_team = intent.getStringExtra("from_team");
		tclessonId = intent.getStringExtra("tclessonId");
	}

	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "===onDestroy===");
		// Clearing the flag lets the next render on this reused instance request the data again.
		mIsRenderred = false;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fg_lesson_detail_study, null);
		mStatusText = (TextView) mRootView.findViewById(R.id.fg_lesson_detail_study_r1);
		mProgressText = (TextView) mRootView.findViewById(R.id.fg_lesson_detail_study_r2);
		mStudyTimeText = (TextView) mRootView.findViewById(R.id.fg_lesson_detail_study_r3);
		mEvaluationText = (TextView) mRootView.findViewById(R.id.fg_lesson_detail_study_r4);
		mProgressBar = (ProgressBar) mRootView
				.findViewById(R.id.fg_lesson_detail_study_bar);
		mCustomProgressDialog = new CustomProgressDialog(mContext,
				R.layout.dialog_progress_upload);

		// Loads immediately only when this page is the one first shown.
		if (mIsFirstShowPage)
			render(false);
		return mRootView;
	}

	@Override
	public void onClick(View v) {
		// No view ids are handled here; every click goes to the base class.
		switch (v.getId()) {
		}
		super.onClick(v);
	}

	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");
		if (!mIsRenderred || isForce) {
			mIsRenderred = true;
			initData();
			LogUtil.d(TAG, "initData");
		}
	}

	private void initData() {
		String url = "";

		// The team endpoint also needs tclessonId, which is appended as given even when null.
		if ("true".equals(from_team)) {
			url = "https://elearning.example/mobileapp/lms/student/Userselectlessonmobile/tcStudyDetail.do?lessonId="
					+ mId + "&tclessonId=" + tclessonId + "&m0biletoken="
					+ mUser.m0biletoken + "&m0bile=Android4.1";
		} else {

			url = "https://elearning.example/mobileapp/lms/student/Userselectlessonmobile/studyDetail.do?lessonId="
					+ mId + "&m0biletoken=" + mUser.m0biletoken
					+ "&m0bile=Android4.1";
		}

		mCustomProgressDialog.show();
		HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {

			@Override
			public void onload(JSONObject data) {
				mCustomProgressDialog.dismiss();
				if (data != null) {
					Utils.showSessionTimeout(mContext, data);
					JSONObject obj = data.optJSONObject("data");
					if (obj != null) {
						// Unlike the intro tab, any "error" key, even an empty one, aborts parsing
						// and keeps the previous views.
						if (obj.has("error")) {
							LogUtil.showToast(mContext, obj.optString("error"));
							return;
						}

						lesson = new LessonDetail();
						// LessonDetail fields are reused: desc holds the status, category the
						// progress percentage, lessonTime the minutes studied, and score the
						// evaluation message.
						lesson.desc = obj.optString("status");
						lesson.category = obj.optString("currentProgress");
						lesson.lessonTime = obj.optString("studyTime");
						lesson.score = obj.optString("evlMessage");
						updateView();
					}
				}
			}

			@Override
			public void onFailed(String error) {
				mCustomProgressDialog.dismiss();
				LogUtil.showToast(mContext, error);

			}
		});
	}

	private void updateView() {
		mStatusText.setText(lesson.desc);
		int progress = 0;
		String progressText = "0.0";
		// category must be numeric text; for "45.6" the bar gets 45 (truncated by the cast) and
		// the label "45.6%", while an empty value gives 0 and "0.0%".
		if (!TextUtils.isEmpty(lesson.category)) {
			progress = (int) Float.parseFloat(lesson.category);
			progressText = lesson.category;
		}
		mProgressText.setText(progressText + "%");
		mProgressBar.setProgress(progress);
		// The study time is shown with a minutes suffix appended.
		mStudyTimeText.setText(lesson.lessonTime + " 分钟");
		mEvaluationText.setText(lesson.score);
	}
}
