/*
 * Lets the user score a lesson with a rating bar and write a comment, then posts both to the
 * server. The lesson id and domain id come from the launching intent. Tapping the title's right
 * button checks the rating and text, Base64-encodes and then URL-encodes the text, and submits it
 * with the user's token. When the response carries no error, the activity returns RESULT_OK and
 * refuses further submissions.
 */
package com.quaretix.learning.ui.lesson;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.quaretix.learning.R;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.TitleViewNormal;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseAC;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 用户评论
 */
public class ACLessonComment extends BaseAC {

	private static final String TAG = "ACLessonComment";
	/** 头部（自定义） */
	private TitleViewNormal mTitleView;
	/** 用户评分 */
	private RatingBar mRatingBar;
	/** 用户评论内容 */
	private EditText mEditText;
	/** 自定义等待框 */
	private CustomProgressDialog mCustomProgressDialog;
	/** 是否评论 */
	private boolean hasCommented = false;

	/**
	 * Read from the intent extras "id" and "domain_id" and sent as lessonId and domainId; either
	 * is null if its extra is missing.
	 */
	private String mId, mDomain_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_lesson_comment);
		initView();
		initData();
	}

	private void initView() {
		mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
		// 初始化头部
		mTitleView = (TitleViewNormal) findViewById(R.id.ac_lesson_comment_title);
		mTitleView.getmRight().setText("发表");
		// rightClickListener is a field initializer, so it already exists when onCreate runs and a
		// non-null listener is registered here.
		mTitleView.setRightListener(rightClickListener);

		mRatingBar = (RatingBar) findViewById(R.id.ac_lesson_comment_ratingbar);

		mEditText = (EditText) findViewById(R.id.ac_lesson_comment_content);

		// Each new instance of the activity starts able to submit once.
		hasCommented = false;
	}

	private void initData() {
		mId = getIntent().getStringExtra("id");
		mDomain_id = getIntent().getStringExtra("domain_id");
	}

	private ArrayList<NameValuePair> getRequestParams(String content) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("m0bile", "Android4.1"));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("domainId", mDomain_id));
		// The float rating is truncated to an integer, so 3.5 stars is sent as "3" and 0.5 as "0".
		params.add(new BasicNameValuePair("score", (int) mRatingBar.getRating() + ""));
		params.add(new BasicNameValuePair("lessonId", mId));
		return params;
	}

	private void sendComment(String content) {
		// Both callbacks dismiss the dialog, so it closes whichever way the request ends.
		mCustomProgressDialog.show();
		String url = "https://learning.example/mobileapp/lms/student/Userevtlessonmobile/insert.do?m0biletoken="
				+ mUser.m0biletoken + "&m0bile=Android4.1";

		HttpPool.getInstance(mContext).submitPost(url, getRequestParams(content), new HttpCallback() {

			@Override
			public void onload(JSONObject data) {
				mCustomProgressDialog.dismiss();
				// If data is null or has no "data" object, the dialog closes with no message and
				// hasCommented stays false, so the user can tap again.
				if (data != null) {
					Utils.showSessionTimeout(mContext, data);
					JSONObject obj = data.optJSONObject("data");
					if (obj != null) {
						// A non-empty "error" is shown and nothing else changes, which leaves the
						// submission open to retry.
						if (!TextUtils.isEmpty(obj.optString("error"))) {
							LogUtil.showToast(mContext, obj.optString("error"));
						} else {
							LogUtil.showToast(mContext, obj.optString("msg"));
							setResult(RESULT_OK);
							// Set only on success, so later taps show the already-commented
							// message instead of posting again.
							hasCommented = true;
						}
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

	/** 右键点击事件 */
	private TitleViewNormal.OnRightClickListener rightClickListener = new TitleViewNormal.OnRightClickListener() {

		@Override
		public void onClick(View v) {
			// The rating is checked before the text, so with both missing only the rating prompt
			// appears.
			if (!hasCommented) {
				String content = mEditText.getText().toString().trim();
				if (mRatingBar.getRating() <= 0) {
					LogUtil.showToast(mContext, "请先进行评分！");
				} else if (TextUtils.isEmpty(content)) {
					LogUtil.showToast(mContext, "评论内容不能为空！");
				} else {
					LogUtil.d("hy", content);
					// The text is Base64-encoded first and the result is then URL-encoded; the
					// form sent is this double-encoded string.
					content = Utils.encodeBase64(content);
					content = URLEncoder.encode(content);
					LogUtil.d("hy", "-->" + content);
					LogUtil.d("hy", "content:" + Utils.decodeBase64(content));
					LogUtil.d("hy", "content:" + URLDecoder.decode(content));
					LogUtil.d("hy", "content:" + Utils.decodeBase64(URLDecoder.decode(content)));
					sendComment(content);
				}
			} else {
				LogUtil.showToast(mContext, "您已经评论过了！");
			}
		}
	};
}
