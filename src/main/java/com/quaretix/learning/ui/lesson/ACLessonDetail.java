/*
 * Shows a lesson's details in a pager of fragments and drives the bottom action button from the
 * intent's "from" mode: choose, buy, study online or, once a downloaded copy exists, study
 * offline. initView reads the intent extras, builds the page list and registers a callback on the
 * intro fragment. That callback fills the header and is the only place mLessonDetail and mId are
 * set, so clicks that arrive before it do nothing or show a toast. While the screen is resumed, a
 * download listener turns finished game-type downloads into a stored local copy and switches the
 * button to offline study. A successful selection or purchase broadcasts "action_update_selected"
 * with isFinish set and closes the screen.
 */
package com.quaretix.learning.ui.lesson;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.LessonDetail;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.RatingBarNoTouch;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.DownLoadManager;
import com.quaretix.learning.download.DownLoadStatus;
import com.quaretix.learning.download.DownLoadType;
import com.quaretix.learning.download.DownloadListener;
import com.quaretix.learning.download.DownloadManagerUtil;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.ui.BaseFragmentAC;
import com.quaretix.learning.ui.check.CheckUtils;
import com.quaretix.learning.ui.more.FGDownloadUtils;
import com.quaretix.learning.ui.more.GameInfoPo;
import com.quaretix.learning.ui.play.PlayerManager;
import com.quaretix.learning.utils.FileUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;
import com.quaretix.learning.utils.image.ImageCallback;
import com.quaretix.learning.utils.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ACLessonDetail extends BaseFragmentAC {

	private static final String TAG = "ACLessonDetail";

	/**
	 * Filled from the "from_lesson" extra and may become null when that extra is absent; it is
	 * only compared with "true".equals, so null simply picks the plain comment check.
	 */
	private String mFromLesson = "";
	/**
	 * FROM_BUY also serves as the request code for the buy screen, which is how onActivityResult
	 * recognises that result.
	 */
	public final static int FROM_NONE = -1;
	public final static int FROM_BUY = 0;
	public final static int FROM_SELECT = 1;
	public final static int FROM_NOTBUY = 3;
	public final static int FROM_ACTION = 2;
	public int mFrom = FROM_NONE;
	private String mId = "";
	/**
	 * mLocalId and mLocalUrl are set only once a downloaded record with a non-empty local URL is
	 * known; the offline branch of onClick reads them.
	 */
	private String mLocalId;
	private String mLocalUrl;
	private ImageView mIcon;
	private RatingBarNoTouch mRate;
	private TextView mName;
	private TextView selectedUserCount;

	private FragmentManager mFragmentManager;
	private BaseFragment mBaseFragment = null;
	private FragmentTransaction fragmentTransaction;
	private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();
	private Adapter mAdapter;
	private RadioGroup mRadioGroup;
	private View mCommentView;

	private static final int TAB_LESSON = 16;
	private static final int TAB_EXAM = 17;
	private static final int TAB_Comment = 18;
	private ViewPager mViewPager;
	private TextView mStudy;
	private LessonDetail mLessonDetail;
	private DownLoadManager mDownLoadManager;
	/**
	 * Rebuilt from the database on each finished download; when the query returns nothing, entries
	 * from the previous rebuild remain.
	 */
	private HashMap<String, GameDownloadInfo> mKeyData = new HashMap<String, GameDownloadInfo>();
	private String index;
	private CustomProgressDialog mCustomProgressDialog;
	private View mBottomRoot;
	/**
	 * A non-empty value hides the comment button, sends isSelected=0 for online study and is
	 * copied into download tasks, with "0" used when it is empty.
	 */
	private String tclessonId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_lesson_detail);
		mFragmentManager = getSupportFragmentManager();
		initView();
		// Obtained after initView; onResume relies on it being set, which holds because onCreate
		// always runs first.
		mDownLoadManager = DownLoadManager.getInstance(mContext);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Download events reach this screen only between onResume and onPause; the listener is
		// removed again there.
		mDownLoadManager.addDownloadListener(mDownloadListener);

	}

	@Override
	public void onPause() {
		super.onPause();
		mDownLoadManager.removeDownloadListener(mDownloadListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_lesson_detail_study:
			if (mLessonDetail != null) {
				// The offline label is only set when a local URL was found, so this branch runs
				// with mLocalId and mLocalUrl already filled.
				if (mStudy.getText().equals("离线学习")) {

					LogUtil.d(TAG, mLocalId + "<-------------->" + mLocalUrl);
					// Chosen by the lesson's offline package URL: a zip package was unpacked to a
					// folder and is played through that folder's enter.htm as a file URL, any
					// other file is played as a video from its stored path.
					if (mLessonDetail.offline.endsWith(".zip")) {
						String strLocalPath = "file://" + mLocalUrl
								+ File.separator + "enter.htm";
						PlayerManager.playFlashOffline(mContext, mLocalId,
								strLocalPath);
					} else {
						PlayerManager.playVideo(mContext, mLocalId, mLocalUrl);
					}
					return;

				} else {
					// Only FROM_SELECT lessons with online "1" open online study; FROM_NOTBUY and
					// FROM_ACTION, and online "0", fall through with no action.
					if (mFrom == FROM_SELECT && "1".equals(mLessonDetail.online)) {
						onlineStudy();
					} else if (mFrom == FROM_NONE || mFrom == FROM_BUY) {
						selectLesson();
					}
				}
			} else {
				return;
			}

			break;

		case R.id.ac_lesson_detail_radio_button0:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.ac_lesson_detail_radio_button1:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.ac_lesson_detail_radio_button2:
			// The third radio button is always the comment page, whose pager index depends on
			// whether the study page exists: with FROM_SELECT the pages are intro, study, comment,
			// so it is 2; otherwise intro, comment, so it is 1.
			if (mFrom == FROM_SELECT) {
				mViewPager.setCurrentItem(2);
			} else {
				mViewPager.setCurrentItem(1);
			}
			break;
		case R.id.ac_lesson_detail_comment:
			if (mLessonDetail == null) {
				return;
			} else if ("false".equals(mLessonDetail.evlStatus)) {
				LogUtil.showToast(mContext, mLessonDetail.evlDesc);
				return;
			} else {
				if ("true".equals(mFromLesson)) {
					CheckUtils.startCheckExam4Lesson(mContext, mId, "comment");
				} else {
					CheckUtils.startCheckExam(mContext, mId, "comment");
				}
			}

			break;

		case R.id.ac_lesson_detail_download: {
			if (mLessonDetail == null) {
				LogUtil.showToast(mContext, "此课件无法离线学习");
				return;
			}

			GameInfoPo gameInfoPo = new GameInfoPo();
			gameInfoPo.mGameId = mLessonDetail.id;
			gameInfoPo.mGameDownloadUrl = mLessonDetail.offline;
			gameInfoPo.mGameImgUrl = mLessonDetail.pic;
			gameInfoPo.mGameName = mLessonDetail.name;
			gameInfoPo.mCoursewareId = mLessonDetail.coursewareId;
			gameInfoPo.mLessonOrigin = mLessonDetail.lessonOrigin;
			// The download task needs a tclessonId value, so an empty one is sent as "0".
			gameInfoPo.mTclessonId = TextUtils.isEmpty(tclessonId) ? "0"
					: tclessonId;
			// An empty offline URL, or the literal text "null", means there is no offline package,
			// and the lesson's offlineMessage is shown instead of queuing a task.
			if (TextUtils.isEmpty(gameInfoPo.mGameDownloadUrl)
					|| gameInfoPo.mGameDownloadUrl.equals("null")) {
				LogUtil.showToast(mContext, mLessonDetail.offlineMessage);
				return;
			}

			FGDownloadUtils.addGameDownloadTask(mContext, gameInfoPo, false);
		}
			break;
		}

		// Branches that return early above skip this base handler.
		super.onClick(v);
	}

	private void initView() {
		mCustomProgressDialog = new CustomProgressDialog(mContext,
				R.layout.dialog_progress_upload);
		// FROM_NONE is used when the intent carries no "from" extra.
		mFrom = getIntent().getIntExtra("from", FROM_NONE);
		mFromLesson = getIntent().getStringExtra("from_lesson");
		index = getIntent().getStringExtra("index");
		tclessonId = getIntent().getStringExtra("tclessonId");
		mBottomRoot = findViewById(R.id.ac_lesson_detail_buttom_root);
		mIcon = (ImageView) findViewById(R.id.ac_lesson_detail_icon);
		mName = (TextView) findViewById(R.id.ac_lesson_detail_name);
		selectedUserCount = (TextView) findViewById(R.id.ac_lesson_detail_selectedUserCount);
		mRate = (RatingBarNoTouch) findViewById(R.id.ac_lesson_detail_rate);
		mRadioGroup = (RadioGroup) findViewById(R.id.ac_lesson_detail_radiogroup);
		mCommentView = findViewById(R.id.ac_lesson_detail_comment);
		if (tclessonId != null && !"".equals(tclessonId)) {
			mCommentView.setVisibility(View.GONE);
		}
		mStudy = (TextView) findViewById(R.id.ac_lesson_detail_study);
		mStudy.setOnClickListener(this);

		// Order sets the page indices that onClick and onPageSelected assume: intro at 0, study at
		// 1 only for FROM_SELECT, comment always last.
		mFragments.clear();

		mFragments.add(FGLessonDetailIntro.getInstance());
		RadioButton radioButtonStudy = (RadioButton) findViewById(R.id.ac_lesson_detail_radio_button1);

		// 自选
		if (mFrom == FROM_NONE) {
			mStudy.setText("选课");
			radioButtonStudy.setVisibility(View.GONE);
			mBottomRoot.setVisibility(View.GONE);
		} else if (mFrom == FROM_BUY) {
			mStudy.setText("购买");
			radioButtonStudy.setVisibility(View.GONE);
			mBottomRoot.setVisibility(View.GONE);
		} else if (mFrom == FROM_NOTBUY) {
			mStudy.setText("不出售");
			radioButtonStudy.setVisibility(View.GONE);
			mBottomRoot.setVisibility(View.GONE);
		} else if (mFrom == FROM_ACTION) {
			mStudy.setText("处理中");
			radioButtonStudy.setVisibility(View.GONE);
			mBottomRoot.setVisibility(View.GONE);
		} else if (mFrom == FROM_SELECT) {
			mStudy.setText("在线学习");
			mFragments.add(FGLessonDetailStudy.getInstance());
			radioButtonStudy.setVisibility(View.VISIBLE);
			mBottomRoot.setVisibility(View.VISIBLE);
		}
		mRate.setRating(0.0f);
		mViewPager = (ViewPager) findViewById(R.id.ac_lesson_detail_fgview);

		mFragments.add(FGLessonDetailComment.getInstance());

		LogUtil.d(TAG, "mFragments size ===>" + mFragments.size());

		// Flags only the intro page, which is the one shown first.
		mFragments.get(0).mIsFirstShowPage = true;
		FragmentManager fm = getSupportFragmentManager();
		mAdapter = new Adapter(fm, mFragments);
		// Using the full list size as the offscreen limit keeps every page created, so switching
		// tabs does not rebuild them.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);

		mViewPager.setOnPageChangeListener(onPageChangeListener);

		// Runs when the intro fragment has its LessonDetail; everything that depends on the lesson
		// data, including the button label, is decided here.
		FGLessonDetailIntro.getInstance().setmIUpdateView(
				new FGLessonDetailIntro.IUpdateView() {
					@Override
					public void update(LessonDetail lessonDetail) {
						mLessonDetail = lessonDetail;
						mId = lessonDetail.id;
						mName.setText(lessonDetail.name);
						selectedUserCount.setText(lessonDetail.number);
						LogUtil.d(TAG, "--->" + lessonDetail.online);
						if (mFrom == FROM_SELECT) {
							if ("0".equals(lessonDetail.online)) {
								mStudy.setText("不支持移动学习");
							} else {
								mStudy.setText("在线学习");
							}

							// Looks through stored download records for this lesson; the first
							// with a non-empty local URL switches the button to offline study and
							// supplies mLocalId and mLocalUrl.
							List<GameDownloadInfo> list = getDownloadList();
							if (list != null && list.size() > 0) {
								for (int i = 0; i < list.size(); i++) {
									LogUtil.d(TAG, "01-->" + i);
									GameDownloadInfo info = list.get(i);
									if (info.getDownLoadId().equals(mId)) {
										if (!TextUtils
												.isEmpty(info.getLocalUrl())) {
											mLocalId = mId;
											mLocalUrl = info.getLocalUrl();
											mStudy.setText("离线学习");
											LogUtil.d(TAG, "02-->" + i);
											break;
										}

									}

								}
							}
						}

						// The star level is parsed as a float, so "4.5" shows four and a half
						// stars; an empty value resets to zero.
						if (TextUtils.isEmpty(lessonDetail.starLevelNumber)) {
							mRate.setRating(0.0f);
						} else {
							mRate.setRating(Float
									.parseFloat(lessonDetail.starLevelNumber));
						}

						// The icon is only replaced when a drawable arrives; a failed load leaves
						// the current image.
						ImageLoader imageLoader = new ImageLoader(mContext);
						imageLoader.loadDrawable(lessonDetail.pic,
								new ImageCallback() {
									@Override
									public void imageLoaded(
											BitmapDrawable imageDrawable,
											String imageUrl) {
										if (imageDrawable != null) {
											mIcon.setImageDrawable(imageDrawable);
										}
									}
								});
					}
				});
	}

	private void onlineStudy() {
		// Returns without playing when the data is not loaded yet or the lesson has online "0".
		if (mLessonDetail == null || "0".equals(mLessonDetail.online)) {
			return;
		}

		String url = "";
		String isSelected = "1";
		// isSelected defaults to "1" and becomes "0" when a tclessonId was passed in.
		if (tclessonId != null && !"".equals(tclessonId)) {
			isSelected = "0";
		}
		url = "https://learning.example/mobileapp/android/LearnMobile/enter.do?le_id="
				+ mLessonDetail.id + "&tl_id=" + mLessonDetail.tclessonId
				+ "&isStation=0&tc_id=1&type=2&isEnty="
				+ mLessonDetail.iEnty + "&isSelected=" + isSelected
				+ "&strType=" + mLessonDetail.total_time
				+ "&total_open_amount=" + mLessonDetail.total_open_amount
				+ "&m0biletoken="
				+ User.getInstance(mContext).m0biletoken
				+ "&m0bile=Android4.1";

		PlayerManager.playFlashOnline(mContext, "", url);
	}

	private void selectLesson() {
		LogUtil.d(TAG, "mFrom-->" + mFrom);
		if (mFrom == FROM_NONE) {

			StringBuilder sb = new StringBuilder();
			sb.append("https://learning.example/mobileapp/lms/student/Userselectlessonmobile/selectlearnlesson.do?lessonId=")
					.append(mId)
					.append("&m0biletoken=")
					.append(User.getInstance(mContext).m0biletoken)
					.append("&m0bile=Android4.1");
			String url = sb.toString();
			// The dialog is shown before the request and dismissed in both onload and onFailed.
			mCustomProgressDialog.show();
			HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
				@Override
				public void onload(JSONObject data) {
					mCustomProgressDialog.dismiss();
					if (data != null) {
						// Every non-null response goes through showSessionTimeout before its
						// "data" object is read.
						Utils.showSessionTimeout(mContext, data);
						JSONObject obj = data.optJSONObject("data");
						if (obj != null) {
							// An "error" key in the data object marks a failed selection and its
							// text is shown; otherwise the status text is shown and the screen
							// closes. A null response or one without a "data" object only
							// dismisses the dialog.
							if (obj.has("error")) {
								String str = obj.optString("error");
								LogUtil.showToast(mContext, str);
							} else {
								// 成功后操作
								String statusStr = obj.optString("status");
								LogUtil.showToast(mContext, statusStr);
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isFinish", true);
								intent.putExtras(bundle);
								intent.setAction("action_update_selected");
								mContext.sendBroadcast(intent);
								finish();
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

		} else if (mFrom == FROM_BUY) {
			Intent intent = new Intent();
			intent.putExtra("index", index);
			intent.putExtra("le_id", mLessonDetail.id);
			intent.setClass(this, BuyLessonWebView.class);
			// Started for a result with request code FROM_BUY so onActivityResult can finish this
			// screen after a purchase.
			startActivityForResult(intent, FROM_BUY);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); // a fragment's request, such as a comment
		// Results for any other request code are left to the base class alone.
		if (requestCode != FROM_BUY) {
			return;
		}
		switch (resultCode) {
		// A completed purchase sends the same broadcast as a successful selection and closes the
		// screen; any other result code leaves it open.
		case RESULT_OK: {
			Intent intent = new Intent();
			intent.setAction("action_update_selected");
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFinish", true);
			intent.putExtras(bundle);
			mContext.sendBroadcast(intent);
			finish();
		}
			break;

		default:
			break;
		}
	}

	DownloadListener mDownloadListener = new DownloadListener() {

		@Override
		public void onFailed(String id, int errorId, String type) {

		}

		@Override
		public void onProgress(String id, long total, long itemTotal, String type) {

		}

		@Override
		public void onSuccess(String id, String path, String type) {
			// Only downloads of DownLoadType.GAME_TYPE are handled; a null type is ignored.
			if (type == null || !type.equals(DownLoadType.GAME_TYPE)) {
				return;
			}
			updateSuccessListView(id, path);
		}

		@Override
		public void onPauseAll() {

		}

		@Override
		public void onStatusChange(String id, int status, String type) {

		}

	};
	
	/**
	 * Reloads every stored record whose download_state is not -1, newest first, indexes them by
	 * id, then marks the record for id as successful and stores its local URL. Zip files are
	 * unpacked and the unpacked folder saved from the unzip callback; other files use the path
	 * DownloadManagerUtil reports.
	 */
	public void updateSuccessListView(String id, String path) {
		LogUtil.e(TAG, "updateSuccessListView:" + id + "<--->\n" + path);
		String[] projection = {};
		String selection = "download_state != ?";
		String[] selectionArgs = { "-1" };
		String orderBy = "_id DESC";
		List<GameDownloadInfo> list = GameDBManager.getGameDownloadInfoList(
				mContext, projection, selection, selectionArgs, orderBy);
		if (list != null && list.size() > 0) {
			mKeyData.clear();
			for (GameDownloadInfo it : list) {
				mKeyData.put(it.getDownLoadId(), it);
			}
		} else {
			LogUtil.e(TAG, "list is null");
		}
		// Any exception below is printed and the remaining steps skipped, so a label already
		// changed stays changed.
		try {
			final GameDownloadInfo downloadInfo = mKeyData.get(id);
			if (downloadInfo != null) {
				LogUtil.e(TAG, "downloadInfo:" + downloadInfo.getDownLoadState());
				downloadInfo.setPath(path);
				downloadInfo.setDownLoadState(DownLoadStatus.STATE_SUCCESS);
				if (path.endsWith(".zip")) {
					FileUtils.UnZipCallBack back = new FileUtils.UnZipCallBack() {

						@Override
						public void success(String outPathString) {
							LogUtil.e(TAG, "outPathString:" + outPathString);
							downloadInfo.setLocalUrl(outPathString);
							FGDownloadUtils.saveLocalUrl(mContext, downloadInfo.getDownLoadId(), outPathString);
						}

						@Override
						public void failed() {
							LogUtil.d(TAG, "Zip failed");
						}

					};

					FileUtils.unZip(path, back);

				} else {

					String localUrl = DownloadManagerUtil.getFilePath(mContext,
							downloadInfo);
					downloadInfo.setLocalUrl(localUrl);

					FGDownloadUtils.saveLocalUrl(mContext,
							downloadInfo.getDownLoadId(), localUrl);
				}
				// The play start is stored as a yyyy-MM-dd string of the current time.
				String date = Utils.formatTime("yyyy-MM-dd",
						System.currentTimeMillis());
				downloadInfo.setPlayTimeBegin(date);
				OfflineDBManager.addGameDownloadInfo(mContext, downloadInfo);

				// Only FROM_SELECT shows the offline label, but mLocalId and mLocalUrl are updated
				// in every mode.
				if (mFrom == FROM_SELECT) {
					mStudy.setText("离线学习");
				}
				mLocalId = id;
				// The local URL is read back from the stored record rather than from downloadInfo.
				mLocalUrl = GameDBManager
						.getGameDownloadInfo(mContext, id).getLocalUrl();
				LogUtil.d(TAG, "LOCAL:" + mLocalUrl);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Uses the same query as updateSuccessListView: every record except those with download_state
	 * -1, newest first.
	 */
	private List<GameDownloadInfo> getDownloadList() {
		String[] projection = {};
		String selection = "download_state != ?";
		String[] selectionArgs = { "-1" };
		String orderBy = "_id DESC";
		List<GameDownloadInfo> list = GameDBManager.getGameDownloadInfoList(
				mContext, projection, selection, selectionArgs, orderBy);

		return list;
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int tabIndex) {
			LogUtil.d(TAG, "onPageSelected===>" + tabIndex);

			// Re-renders the page just selected, since getCurrentItem already equals tabIndex
			// here.
			mFragments.get(mViewPager.getCurrentItem()).render(false);
			// Without the study page, page 1 is the comment page, shown by the third radio button
			if (mFrom == FROM_SELECT
					|| tabIndex != 1) {
				((RadioButton) mRadioGroup.getChildAt(tabIndex)).setChecked(true);
			} else {
				((RadioButton) mRadioGroup.getChildAt(tabIndex + 1)).setChecked(true);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Holds the same list object as mFragments, so getCount follows that list; it is filled
	 * completely before setAdapter is called.
	 */
	class Adapter extends FragmentPagerAdapter {
		private List<BaseFragment> fragments;

		public Adapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the shared instances built in initView rather than creating fragments.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}
}
