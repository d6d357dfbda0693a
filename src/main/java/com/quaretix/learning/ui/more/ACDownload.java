/*
 * Shows downloads on two swipeable pages, with in-progress items on the first page and finished
 * items on the second, and uploads offline learning records to the server. The pages are held in
 * mFragments and fed to a ViewPager; a tap on a tab text, or a swipe, moves the pager, and the
 * page listener recolours the tabs and slides the underline. The sync button in the title is
 * visible only while the second page shows. It asks for confirmation and then runs syncOffline,
 * which builds the request through getRequestParams and makeReplyAnswer from OfflineDBManager
 * records, posts it, and clears the synced play fields in the database. refersh is the callback
 * through which FGDownloading asks the finished page to re-render.
 */
package com.quaretix.learning.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.SdcardCapacityTipsView;
import com.quaretix.learning.control.TitleViewNormal;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.ui.BaseFragmentAC;
import com.quaretix.learning.utils.JsonUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ACDownload extends BaseFragmentAC implements FGDownloading.RefreshDownloaded {

	private static final String TAG = "ACDownload";
	/**
	 * The order is fixed: index 0 must be FGDownloading and index 1 FGDownloaded, because the sync
	 * check casts index 1 and refersh renders index 1.
	 */
	private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();
	private TextView mTabText1;
	private TextView mTabText2;
	private ImageView mTabLine;
	private ViewPager mViewPager;
	private Adapter mAdapter;
	private TitleViewNormal titleView;
	private SdcardCapacityTipsView mCapacityTipsView;
	private CustomProgressDialog mCustomProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_download);
		initView();
	}

	private void initView() {
		mCustomProgressDialog = new CustomProgressDialog(mContext,R.layout.dialog_progress_upload);
		titleView = (TitleViewNormal) findViewById(R.id.ac_download_title);
		titleView.getmRight().setVisibility(View.INVISIBLE);
		titleView.getmRight().setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.icon_sync), null, null,
				null);
		titleView.setRightListener(new TitleViewNormal.OnRightClickListener() {

			@Override
			public void onClick(View v) {
				// Syncing is offered only when the finished page reports downloaded files;
				// otherwise a toast explains that nothing can be synced.
				if(((FGDownloaded) mFragments.get(1)).hasDownloadedFiles()){
					new AlertDialog.Builder(mContext).setIcon(R.drawable.ic_launcher)
					.setTitle("提示").setMessage("确认要同步").setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							syncOffline();
						}
					}).setNegativeButton(R.string.dialog_cancel, null).create().show();
				}else{
					LogUtil.showToast(mContext,"已下载文件为空，不能同步");
				}
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.ac_download_vp);
		mTabText1 = (TextView) findViewById(R.id.ac_download_tab_text1);
		mTabText2 = (TextView) findViewById(R.id.ac_download_tab_text2);

		mTabText1.setOnClickListener(this);
		mTabText2.setOnClickListener(this);
		mCapacityTipsView =  (SdcardCapacityTipsView) findViewById(R.id.capacityTipsView);
		mFragments.add(new FGDownloading());
		mFragments.add(new FGDownloaded());
		mFragments.get(0).mIsFirstShowPage = true; // 当前显示页面不做渲染
		FragmentManager fm = getSupportFragmentManager();
		mAdapter = new Adapter(fm, mFragments);
		// With only two pages, a limit of one keeps the neighbouring page alive, so neither
		// fragment is torn down when switching tabs.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		setTabTextColor(0);

		LinearLayout layout = (LinearLayout) findViewById(R.id.ac_download_text_root);
		mTabLine = (ImageView) findViewById(R.id.ac_download_tab_line);
		initTabLineCursor();
	}

	/**
	 * 初始化TAB下划线位置--->铺满全屏,两个按钮
	 */
	public void initTabLineCursor() {

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// The screen is split into two tab halves, and the underline is half a tab wide and
		// centred in its half. For example, on a 1080-pixel screen the line is 270 wide with a 135
		// margin, which leaves 135 on each side inside a 540 half.
		mTabLineWidth = dm.widthPixels / 4;
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mTabLine
				.getLayoutParams();
		ll.width = mTabLineWidth;
		ll.leftMargin = mTabLineWidth / 2;
	}

	private int mTabLineWidth;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_download_tab_text1: {
			if (mFragments.size() > 0) {
				mViewPager.setCurrentItem(0);
				setTabTextColor(0);
			}
		}
			break;
		case R.id.ac_download_tab_text2: {
			if (mFragments.size() > 0) {
				mViewPager.setCurrentItem(1);
				setTabTextColor(1);
			}
		}
			break;
		default:
			break;
		}
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		// 当滑动页面，离开当前页，调用这个方法
		// position--->当前页 positionOffset---->离开当前页 positionOffsetPixels--->离开当前页的距离 (positionOffsetPixels+position *
		// moveWidth) 就是实际的位置坐标
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

			// 让下划线跟随着滑动偏移
			LogUtil.d(TAG, "" + mTabLine + "  " + position + "  " + positionOffset
					+ "  " + positionOffsetPixels);
			if (mTabLine != null) {
				LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mTabLine
						.getLayoutParams();
				// A page is two line widths wide, so the margin moves by 2*width per page plus the
				// fractional offset. With width 270, position 0 and offset 0.5 gives 135 + 0 + 270
				// = 405; position 1 and offset 0 gives 135 + 540 = 675.
				ll.leftMargin = mTabLineWidth / 2 + mTabLineWidth * position
						* 2 + (int) (mTabLineWidth * positionOffset * 2);
				mTabLine.setLayoutParams(ll);
				mTabLine.invalidate();
				LogUtil.d(TAG, "onPageScrolled----->" + ll.leftMargin);
			}
		}

		// 当页面被选择后，调用这个方法
		@Override
		public void onPageSelected(int position) {
			// Renders whichever page the pager now reports as current, then syncs the tab colours
			// and the visibility of the sync button.
			mFragments.get(mViewPager.getCurrentItem()).render(false);

			setTabTextColor(position);
		}

		// 状态, 0闲置，1 拖动中 ，2 自动滑向目标页
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	class Adapter extends FragmentPagerAdapter {

		private List<BaseFragment> fragments;

		public Adapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragments.get(arg0);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}

	/**
	 * Positions other than 0 and 1 change nothing. Page 1 is the only state in which the sync
	 * button is visible.
	 */
	public void setTabTextColor(int position) {
		switch (position) {
		case 0:
			titleView.getmRight().setVisibility(View.INVISIBLE);
			mTabText1.setTextColor(0xff3e9301);
			mTabText2.setTextColor(0xff222222);
			break;
		case 1:
			titleView.getmRight().setVisibility(View.VISIBLE);
			mTabText2.setTextColor(0xff3e9301);
			mTabText1.setTextColor(0xff222222);
			break;
		}
	}
	
	private void syncOffline(){
		// The dialog is shown before the request is built, so every exit path below must dismiss
		// it.
		mCustomProgressDialog.show();
		String url = "https://lms.example/mobileapp/lms/student/Learnmobile/updateLearn.do?m0biletoken="
				+ User.getInstance(mContext).m0biletoken
				+ "&m0bile=Android4.1";
		ArrayList<NameValuePair> formParams = getRequestParams();
		// A null parameter list means that no local record has learning time. The user is told the
		// server is already up to date and no request is sent.
		if (formParams == null) {
			LogUtil.showToast(mContext, "已同步服务器至最新");
			mCustomProgressDialog.dismiss();
		}else {
			HttpPool.getInstance(mContext).submitPost(
					url, formParams, new HttpCallback() {

						@Override
						public void onload(JSONObject data) {
							mCustomProgressDialog.dismiss();
							if (data != null) {
								// The response is first passed to the session-timeout check. Then
								// each entry in the data array is handled on its own.
								Utils.showSessionTimeout(mContext, data);
								JSONArray dataArray = data.optJSONArray("data");
								List<GameDownloadInfo> list = new ArrayList<GameDownloadInfo>();
								boolean isShowFail = false;
								if(dataArray!= null && dataArray.length()>0){
									for (int i = 0; i < dataArray.length(); i++) {
										JSONObject info = dataArray
												.optJSONObject(i);
										// Entries that are null or have an empty status are
										// skipped. A failed status is toasted only once, however
										// many entries fail.
										if (info!=null && !TextUtils.isEmpty(info.optString("status"))) {
											if ("同步失败".equals(info
													.optString("status"))) {
												if(!isShowFail){
													LogUtil.showToast(mContext,info.optString("status"));
													isShowFail = true;
												}
											}else{
												ContentValues values = new ContentValues();
												String lessonId = info.optString("lessonId");
												String learnDate = info.optString("learnDate");
												values.put("play_time_time", "");
												values.put("play_times", "");
												// A successful entry clears play_time_time and
												// play_times for the row matching its lessonId and
												// learnDate. makeReplyAnswer skips records with an
												// empty play_time_time, so the next sync will not
												// resend them.
												OfflineDBManager.updateGameDownloadInfo(mContext, lessonId, learnDate, values);
											}
										}
									}
									// The success toast appears only when the array had entries
									// and none failed. A null response or an empty array ends
									// silently after the dialog closes.
									if(!isShowFail){
										LogUtil.showToast(mContext,"同步成功");
									}
								}


							}
						}

						@Override
						public void onFailed(String message) {
							mCustomProgressDialog.dismiss();
							LogUtil.showToast(mContext,message);
						}

					});
		}
	
	}
	private ArrayList<NameValuePair> getRequestParams() {
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		String answer = makeReplyAnswer();
		// The whole request is one form field named data that carries the JSON text; an empty
		// answer yields null.
		if (TextUtils.isEmpty(answer))
			return null;
		list.add(new BasicNameValuePair("data", answer));

		return list;
	}
	
	/**
	 * Builds the upload JSON from local records that have a non-empty play time. Records with
	 * empty play time are skipped, and an empty end time or play count is sent as 0. It returns
	 * null when the database list is null or empty, or when no record qualified.
	 */
	private String makeReplyAnswer() {
		List<GameDownloadInfo> list = OfflineDBManager.getGameDownloadInfoList(mContext);
		String result = null;
		GameDownloadInfo info;
		if (list != null && list.size() > 0) {
			JsonUtils json = new JsonUtils();
			boolean isHaveLearnInfo = false;
			for (int i = 0; i < list.size(); i++) {
				info = list.get(i);
				if(!TextUtils.isEmpty(info.getPlayTimeTime())){
					isHaveLearnInfo = true;
					JsonUtils lessonJson = new JsonUtils();
					lessonJson.add("lessonId", info.getDownLoadId());
					lessonJson.add("coursewareId", info.getPlayCoursewareId());
					lessonJson.add("lessonOrigin", info.getPlayLessonOrigin());
					lessonJson.add("tclessonId", info.getPlayTclessonId());
					lessonJson.add("learnDate", info.getPlayCurrectTime());
					if(TextUtils.isEmpty(info.getPlayTimeEnd())){
						lessonJson.add("exitplaytime", "0");
					}else{
						lessonJson.add("exitplaytime", info.getPlayTimeEnd());
					}
					if(TextUtils.isEmpty(info.getPlayTimeTime())){
						lessonJson.add("learntime", "0");
					}else{
						lessonJson.add("learntime", info.getPlayTimeTime());
					}
					if(TextUtils.isEmpty(info.getPlayTimes())){
						lessonJson.add("learncount", "0");
					}else{
						lessonJson.add("learncount", info.getPlayTimes());
					}
					// Every qualifying record is added under the same data key of the outer
					// JsonUtils.
					json.add("data", lessonJson);
				}
			}

			LogUtil.d(TAG, "JSON:" + json.toString());
			
			if(isHaveLearnInfo)
				result = json.toString();
		}

		return result;
	}

	@Override
	public void refersh() {
		mFragments.get(1).render(true);
	}
	
}
