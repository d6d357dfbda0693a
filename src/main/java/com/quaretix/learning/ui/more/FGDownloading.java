/*
 * Shows the list of unfinished game downloads and keeps each row in step with download events.
 * DatasTask reads rows from the game download table on a worker thread. Its onPostExecute fills
 * mData and rebuilds mKeyData and mClickTimes, and the handler then binds or refreshes
 * DownloadingAdapter. While the fragment is resumed, mDownloadListener receives events of type
 * "download_game_type", finds the record through mKeyData and redraws its visible row through
 * getListPosView and refreshItemView. Taps switch a download between started and paused through
 * DownLoadManager, and deletions drop records from mData and mKeyData at once, then remove tasks,
 * database rows and files in DeleteDatasTask.
 */
package com.quaretix.learning.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.DownLoadInfo;
import com.quaretix.learning.download.DownLoadManager;
import com.quaretix.learning.download.DownLoadStatus;
import com.quaretix.learning.download.DownloadListener;
import com.quaretix.learning.download.DownloadManagerUtil;
import com.quaretix.learning.download.DownloadTask;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.FileUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;
import com.quaretix.learning.utils.image.ImageCallback;
import com.quaretix.learning.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @description: 下载管理里的正在下载Fragment页面。
 */
public class FGDownloading extends BaseFragment {

	private static final String TAG = "FGDownloading";
 
	private ListView mListView;

	/**
	 * Backing list that DownloadingAdapter reads directly; its positions are the positions used by
	 * mClickTimes, getListPosView and the context menu.
	 */
	private List<GameDownloadInfo> mData = new ArrayList<GameDownloadInfo>();
	/**
	 * Holds the same records as mData, keyed by download id, so listener callbacks find a record
	 * without scanning; entries are removed together with their mData rows when deleting or on
	 * success.
	 */
	private HashMap<String, GameDownloadInfo> mKeyData = new HashMap<String, GameDownloadInfo>();

	/**
	 * Last accepted tap time per list position, parallel to mData; createHashMapData fills it with
	 * 0 for each row, so the first tap on a row always passes the 500 ms check in clickItemView.
	 */
	private ArrayList<Long> mClickTimes = new ArrayList<Long>();

	/**
	 * Latest load task; initData cancels it only if it is still running before starting a new one.
	 */
	private DatasTask mDatasTask;
	private DeleteDatasTask mDeleteTask;
	private DownloadingAdapter mDownloadingAdapter;

	private DownLoadManager mDownLoadManager;

	private final int MSG_SUCCESS = 0x001;
	private final int UPDATE_CAPACITY_TIPS = 100;

	/**
	 * Created once by showMemoryCapacityDialog and reused, so repeated space failures share one
	 * dialog.
	 */
	private AlertDialog mDialog;

	private ProgressDialog mProgressDialog;
	/**
	 * Set in onAttach when the host activity implements the interface and null otherwise; both
	 * callers check for null before use.
	 */
	public RefreshDownloaded mRefreshDownloaded;

	/**
	 * Implemented by the host activity so it is told after a finished download's local path has
	 * been saved.
	 */
	public interface RefreshDownloaded {
		public void refersh();
	}

	/**
	 * On MSG_SUCCESS, binds an adapter if none exists and redraws the list; DatasTask posts this
	 * message after mData and mKeyData have been rebuilt.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (mDownloadingAdapter == null) {
					mDownloadingAdapter = new DownloadingAdapter();
					mListView.setAdapter(mDownloadingAdapter);
				}
				mDownloadingAdapter.notifyDataSetChanged();
				break;
			}
		};
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host that does not implement RefreshDownloaded is tolerated: the cast failure is
		// logged and mRefreshDownloaded stays null.
		try {
			mRefreshDownloaded = (RefreshDownloaded) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The manager is fetched with the application object here, so it is ready before onResume
		// registers the listener.
		mDownLoadManager = DownLoadManager.getInstance(getActivity()
				.getApplication());
		View view = inflater.inflate(R.layout.fg_downloading, null);

		mListView = (ListView) view.findViewById(R.id.fg_downloading_listview);
		mListView.setOnItemClickListener(onItemClickListener);
		// Long-pressing a row opens the delete menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		// The adapter is bound before any data arrives, so the list stays empty until DatasTask
		// posts MSG_SUCCESS.
		mDownloadingAdapter = new DownloadingAdapter();
		mListView.setAdapter(mDownloadingAdapter);

		LogUtil.d(TAG, "===onCreateView===");
		// When mIsFirstShowPage is set, the first load starts here; otherwise the load waits for a
		// render call.
		if (mIsFirstShowPage) {
			render(false);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.d(TAG, "===onActivityCreated===");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Events are received only between onResume and onPause, where the same listener is
		// removed, so rows are not updated while the fragment is in the background.
		mDownLoadManager.addDownloadListener(mDownloadListener);
		LogUtil.d(TAG, "===onResume===");
	}

	@Override
	public void onPause() {
		super.onPause();
		mDownLoadManager.removeDownloadListener(mDownloadListener);
		LogUtil.d(TAG, "===onPause===");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "===onDestroy===");
	}

	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===");
		// Loads once per fragment unless isForce is true; mIsRenderred keeps later render(false)
		// calls from starting another query.
		if (!mIsRenderred || isForce) {

			initData();
			LogUtil.d(TAG, "===initData===");
			mIsRenderred = true;
		}
	}

	/* 点击事件 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}

		super.onClick(v);
	}

	/**
	 * Chooses the plural message when more than one row is selected; confirming removes the
	 * selected rows from the list at once and deletes them in the background.
	 */
	public void showDeleteDialog(Context context) {
		int messageRes = R.string.download_list_title_delete_one;
		if (mDownloadingAdapter != null && mDownloadingAdapter.getSelectSize() > 1) {
			messageRes = R.string.download_list_title_delete_more;
		}
		new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher).setTitle(R.string.download_list_title_delete).setMessage(messageRes).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Selected rows are gathered first and removed after the loop, because removing
				// from mData while iterating it with for-each would throw
				// ConcurrentModificationException.
				ArrayList<GameDownloadInfo> removed = new ArrayList<GameDownloadInfo>();
				for (GameDownloadInfo it : mData) {
					if (it.isSelected()) {
						removed.add(it);
						mKeyData.remove(it.getDownLoadId());
					}
				}
				mData.removeAll(removed);
				mDownloadingAdapter.notifyDataSetChanged();
				deleteInBackground(removed);
				LogUtil.showToast(mContext, R.string.download_delete_run_tips);
			}
		}).setNegativeButton(R.string.dialog_cancel, null).create().show();
	}

	/**
	 * The progress dialog is shown only when checkAvailMemory returns true; it is created once and
	 * dismissed in DeleteDatasTask.onPostExecute. A null list starts no task.
	 */
	private void deleteInBackground(ArrayList<GameDownloadInfo> params) {
		if (params != null) {
			if (DownloadManagerUtil.checkAvailMemory(mContext)) {
				if (mProgressDialog == null) {
					mProgressDialog = DownloadManagerUtil.getProgressDialog(mContext);
				}
				mProgressDialog.show();
			}

			mDeleteTask = new DeleteDatasTask();
			mDeleteTask.execute(params);
		}
	}

	private void initData() {
		if (mDatasTask != null && mDatasTask.getStatus() == AsyncTask.Status.RUNNING) {
			mDatasTask.cancel(true);
		}
		mDatasTask = new DatasTask();
		mDatasTask.execute();
	}

	/**
	 * Reads the unfinished downloads on a worker thread and swaps them into mData on the UI
	 * thread.
	 */
	class DatasTask extends AsyncTask<String, Void, ArrayList<GameDownloadInfo>> {

		@Override
		protected ArrayList<GameDownloadInfo> doInBackground(String... args) {
		      /* 查询条件 */
		        String[] projection = new String[]{};

		        // Rows whose download_state equals the argument are left out; rows are sorted by
		        // highest _id first.
		        String selection = "download_state != ?";
		        String[] selectionArgs = new String[]{"4"};

		        /* 排序方式 */
		        String orderBy = "_id DESC";
			List<GameDownloadInfo> list = GameDBManager.getGameDownloadInfoList(mContext,projection, selection, selectionArgs, orderBy);
					
			// The rows are handed to the UI thread, which alone changes the list the adapter reads.
			return list != null ? new ArrayList<GameDownloadInfo>(list) : null;
		}

		@Override
		protected void onPostExecute(ArrayList<GameDownloadInfo> result) {
			super.onPostExecute(result);
			// mData is replaced, not merged: it is cleared even when result is null, so a null
			// result leaves an empty list.
			if (mData != null && mData.size() > 0) {
				mData.clear();
			}
			if (result != null) {
				mData.addAll(result);
			}
			// If the fragment is detached, mData is still updated, but the map and the views are
			// not touched.
			if (getActivity() == null) {
				return;
			}

			// The map and click times are rebuilt only for a non-empty list; when the new list is
			// empty they keep their earlier entries.
			if (mData != null && mData.size() > 0) {
				createHashMapData();
			}
			mHandler.sendEmptyMessage(MSG_SUCCESS);
		}
	}

	/**
	 * Runs removeAll on a worker thread for rows already dropped from the list, then dismisses the
	 * progress dialog on the UI thread.
	 */
	class DeleteDatasTask extends AsyncTask<ArrayList<GameDownloadInfo>, Void, String> {
		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(ArrayList<GameDownloadInfo>... params) {
			// params[0] is the list built by deleteInBackground. An empty or null list skips removal,
			// but onPostExecute still runs.
			if (params.length == 0) {
				return null;
			}

			ArrayList<GameDownloadInfo> arrayList = params[0];
			if (arrayList != null && arrayList.size() > 0) {
				removeAll(arrayList);
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// After detachment, neither the dialog nor the handler is touched.
			if (getActivity() == null) {
				return;
			}

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mHandler.sendEmptyMessage(UPDATE_CAPACITY_TIPS);
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads mData directly, so each change to mData has to be followed by notifyDataSetChanged on
	 * the UI thread.
	 */
	class DownloadingAdapter extends BaseAdapter {
		private LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public DownloadingAdapter() {
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift when rows above are removed.
			return position;
		}

		/**
		 * Counts rows whose selection flag is set; showDeleteDialog uses a count above 1 to choose
		 * the plural message.
		 */
		private int getSelectSize() {
			if (mData == null) {
				return 0;
			}

			int count = 0;
			for (int i = 0; i < mData.size(); i++) {
				if (mData.get(i).isSelected()) {
					count++;
				}
			}
			return count;
		}

		/**
		 * Returns true as soon as one row's selection flag equals selected, and false for an empty
		 * list.
		 */
		private boolean atLeastSelected(boolean selected) {
			for (GameDownloadInfo it : mData) {
				if (it.isSelected() == selected) {
					return true;
				}
			}
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadItemView downloadItemView;
			// A recycled view is reused only when it is a DownloadItemView; any other view, or
			// none, gets a new row.
			if (convertView != null && convertView instanceof DownloadItemView) {
				downloadItemView = (DownloadItemView) convertView;
			} else {
				downloadItemView = new DownloadItemView(mContext);
				convertView = downloadItemView;
			}

			initView(downloadItemView, position);

			return convertView;
		}

		/**
		 * Binds one row. It tags the row with the download id so onItemClick can find it with
		 * findViewWithTag, starts the icon load, wires the status icon to clickItemView, and hands
		 * the state-dependent text to refreshItemView.
		 */
		private void initView(final DownloadItemView itemView, final int position) {
			final GameDownloadInfo downloadInfo = mData.get(position);
			itemView.setTag(downloadInfo.getDownLoadId());
			itemView.downCheckBox.setChecked(downloadInfo.isSelected());

			itemView.downImage.setVisibility(View.VISIBLE);
			itemView.downImageLayout.setVisibility(View.VISIBLE);

			itemView.downImageClickView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			// A new loader is made for each bind; the callback sets the drawable only when one
			// came back, so after a failed load the row keeps whatever icon it showed before.
			ImageLoader imageLoader = new ImageLoader(mContext);
			imageLoader.loadDrawable(downloadInfo.getIconLoadUrl(), new ImageCallback() {
				@Override
				public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
					if (imageDrawable != null) {
						itemView.downImage.setImageDrawable(imageDrawable);
					}
				}
			});

			// The checkbox is hidden in this list even though its checked state is bound above.
			itemView.downCheckBox.setVisibility(View.GONE);
			itemView.downloadStatus.setVisibility(View.VISIBLE);
			itemView.downloadStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickItemView(downloadInfo, itemView, position);
				}
			});

			itemView.downloadProgress.setVisibility(View.VISIBLE);
			itemView.downloadSpeed.setVisibility(View.VISIBLE);
			itemView.downloadEndSize.setVisibility(View.GONE);

			// Concatenating with "" turns a null title into the text "null" rather than passing
			// null.
			itemView.downloadName.setText(downloadInfo.getTitle() + "");

			refreshItemView(downloadInfo, itemView);
		}

		class ViewHolder {
			ImageView icon;
			TextView title;
			TextView summary;
		}

	}

	/**
	 * Handles a finished download: marks the record successful, works out where its content is
	 * used from, moves the record out of this list and writes it to the offline database. For a
	 * .zip path, the local URL is the unzip output and is saved, and the host notified, only in
	 * the success callback; for any other path, it comes from getFilePath at once.
	 */
	public void updateSuccessListView(String id, String path) {
		try {
			// The row view is looked up before the record leaves mKeyData and mData, because
			// getListPosView needs both.
			DownloadItemView itemView = getListPosView(id);
			GameDownloadInfo downloadInfo = mKeyData.get(id);
			if (downloadInfo != null) {
				downloadInfo.setPath(path);
			
				downloadInfo.setDownLoadState(DownLoadStatus.STATE_SUCCESS);
				if (path.endsWith(".zip")) {
					FileUtils.unZip(path, new FileUtils.UnZipCallBack() {

						@Override
						public void success(String outPathString) {
							LogUtil.e(TAG, "outPathString:" + outPathString);
							downloadInfo.setLocalUrl(outPathString);
							FGDownloadUtils.saveLocalUrl(mContext, downloadInfo.getDownLoadId(), outPathString);
							if (mRefreshDownloaded != null) {
								mRefreshDownloaded.refersh();
							}
						}

						@Override
						public void failed() {
							LogUtil.d(TAG, "Zip failed");
						}
					});
				} else {
					String localUrl = DownloadManagerUtil.getFilePath(mContext, downloadInfo);
					downloadInfo.setLocalUrl(localUrl);
					FGDownloadUtils.saveLocalUrl(mContext, downloadInfo.getDownLoadId(), localUrl);
					if (mRefreshDownloaded != null) {
						mRefreshDownloaded.refersh();
					}
				}
		
			
				
				// The record leaves both the list and the map here, and the adapter is told, so
				// the row disappears.
				ArrayList<GameDownloadInfo> list = new ArrayList<GameDownloadInfo>();
				list.add(downloadInfo);
				mKeyData.remove(downloadInfo.getDownLoadId());
				mData.removeAll(list);
				mDownloadingAdapter.notifyDataSetChanged();
				LogUtil.showToast(mContext,downloadInfo.getTitle() + " 下载成功");
				// The current day in yyyy-MM-dd form is stored as the play start before the record
				// is written to the offline database.
				String date = Utils.formatTime("yyyy-MM-dd", System.currentTimeMillis());
				downloadInfo.setPlayTimeBegin(date);
				OfflineDBManager.addGameDownloadInfo(mContext, downloadInfo);
				if (itemView != null) {
					refreshItemView(downloadInfo, itemView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the new state and redraws the row when it is on screen; ids missing from mKeyData are
	 * ignored.
	 */
	public void updateStatusChangeListView(String id, int status) {
		try {
			DownloadItemView itemView = getListPosView(id);
			GameDownloadInfo downloadInfo = mKeyData.get(id);
			if (downloadInfo != null) {
				downloadInfo.setDownLoadState(status);
			
				if (itemView != null) {
					refreshItemView(downloadInfo, itemView);
					mHandler.sendEmptyMessageDelayed(UPDATE_CAPACITY_TIPS, 200);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Derives a speed from the stored completeSize and the new byte count. Only when that speed is
	 * non-negative are progress, speed and sizes updated; otherwise the stored values stay, and
	 * the row is still redrawn.
	 */
	public void updateProgressChangeListView(String id, long progress, long total) {
		try {
			DownloadItemView itemView = getListPosView(id);
			GameDownloadInfo downloadInfo = mKeyData.get(id);
			if (downloadInfo != null) {
				int downloadSpeed = DownloadManagerUtil.getDownloadSpeed(downloadInfo.getCompleteSize(), progress);
				if (downloadSpeed >= 0) {
					int downloadProgress = DownloadManagerUtil.getDownloadProgress(progress, total);
					downloadInfo.setDownloadProgress(downloadProgress);
					downloadInfo.setDownloadSpeed(downloadSpeed);
					downloadInfo.setCompleteSize(progress);
					downloadInfo.setTotalSize(total);
				}
				// getParent() != null skips a row view that has already been detached from the
				// list.
				if (itemView != null && itemView.getParent() != null) {
					refreshItemView(downloadInfo, itemView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the record failed with its error code and zero speed; the not-enough-space code also
	 * shows the shared capacity dialog.
	 */
	public void updateFailedChangeListView(String id, int errorCode) {
		try {
			LogUtil.d("tester", id + "---------Failed------------" + errorCode);
			DownloadItemView itemView = getListPosView(id);
			GameDownloadInfo downloadInfo = mKeyData.get(id);
			if (downloadInfo != null) {
				// 14: 存储空间不足
				if (DownloadTask.FAILE_NO_ENOUGH_SPACE == errorCode) {
					showMemoryCapacityDialog(mContext);
				}

				downloadInfo.setErrorCode(errorCode);
				downloadInfo.setDownloadSpeed(0);
				downloadInfo.setDownLoadState(DownLoadStatus.STATE_FAILED);
				if (itemView != null) {
					refreshItemView(downloadInfo, itemView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a download id to its on-screen row: the record's index in mData minus the first visible
	 * position gives the child index, so index 7 with first visible 5 is child 2. For an
	 * off-screen row, getChildAt gets an out-of-range index and returns null.
	 */
	public DownloadItemView getListPosView(String id) {
		DownloadItemView view = null;
		if (mListView != null && mKeyData != null && mData != null) {
			if (mKeyData.containsKey(id)) {
				GameDownloadInfo downloadInfo = mKeyData.get(id);
				int pos = mData.indexOf(downloadInfo);
				if (pos != -1 && pos < mData.size()) {
					int firstVisible = mListView.getFirstVisiblePosition();
					View v = mListView.getChildAt(pos - firstVisible);
					view = (DownloadItemView) v;
				}
			}
		}
		return view;
	}

	/**
	 * 显示存储容量不足的提示
	 * 
	 * @param context
	 */
	public void showMemoryCapacityDialog(Context context) {
		if (mDialog == null) {
			mDialog = DownloadManagerUtil.getMemoryCapacityDialog(mContext);
		}
		// Checking isShowing keeps a second failure from calling show on a dialog that is already
		// up.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * Rebuilds the id map and resets one click time per row, so mClickTimes has the same length
	 * and order as mData at that moment. If two rows share an id, the later row wins in the map.
	 */
	public void createHashMapData() {
		if (mData != null) {
			mKeyData.clear();
			mClickTimes.clear();
			for (GameDownloadInfo it : mData) {
				mKeyData.put(it.getDownLoadId(), it);
				mClickTimes.add(0L);
			}
		}
	}

	/**
	 * Debounces taps per position: a tap within 500 ms of the last accepted one for that position
	 * changes nothing but still redraws the row. Otherwise, failed and paused downloads become
	 * waiting and are started, while downloading and waiting ones become paused; any other state
	 * is left unchanged.
	 */
	public void clickItemView(GameDownloadInfo downloadInfo, DownloadItemView itemView, int position) {
		long lastClickTime = 0;
		// A position with no slot in mClickTimes counts as last tapped at 0, so the tap passes,
		// and its time is not recorded.
		if (mClickTimes != null && position < mClickTimes.size()) {
			lastClickTime = mClickTimes.get(position);
		}

		if ((System.currentTimeMillis() - lastClickTime) > 500) {
			if (position < mClickTimes.size()) {
				mClickTimes.set(position, System.currentTimeMillis());
			}
			LogUtil.d("tester", downloadInfo.getDownLoadId() + "---------------onclick");
			// 下载状态: 0 出错, 1 下载中, 2 等待, 3 暂停
			switch (downloadInfo.getDownLoadState()) {
			case DownLoadStatus.STATE_FAILED:
				// The state is set on the record before the manager call, so the refreshItemView
				// at the end shows the new state at once.
				downloadInfo.setDownLoadState(DownLoadStatus.STATE_WAIT);
				mDownLoadManager.startDownload(downloadInfo);
				break;
			case DownLoadStatus.STATE_DOWNLOADING:
				downloadInfo.setDownLoadState(DownLoadStatus.STATE_PAUSE);
				mDownLoadManager.pauseDownload(downloadInfo);
				break;
			case DownLoadStatus.STATE_WAIT:
				downloadInfo.setDownLoadState(DownLoadStatus.STATE_PAUSE);
				mDownLoadManager.pauseDownload(downloadInfo);
				break;
			case DownLoadStatus.STATE_PAUSE:
				downloadInfo.setDownLoadState(DownLoadStatus.STATE_WAIT);
				mDownLoadManager.startDownload(downloadInfo);
				break;
			}

		}
		refreshItemView(downloadInfo, itemView);
	}

	/**
	 * For a tapped row, a successful record only shows a toast. Any other record goes to
	 * clickItemView with the row found by its id tag, and nothing happens if that row is not on
	 * screen.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (mData == null && position >= mData.size()) {
				return;
			}
			GameDownloadInfo downloadInfo = mData.get(position);
			int downloadState = downloadInfo.getDownLoadState();
			// 4: 下载完成
			if (downloadState == DownLoadStatus.STATE_SUCCESS) {
				LogUtil.showToast(mContext, "下载已完成！请在【已完成】中打开此文件");
			} else {
				DownloadItemView itemView = (DownloadItemView) mListView.findViewWithTag(downloadInfo.getDownLoadId());
				if (itemView != null) {
					clickItemView(downloadInfo, itemView, position);
				}
			}
		}
	};

	/**
	 * Sets the icon, prompt, speed, progress and sizes from the record's state. Sizes read
	 * completed/total through getAvailableSize, and speed gets a "/s" suffix only while
	 * downloading; states outside these four leave the row as initView bound it.
	 */
	private void refreshItemView(GameDownloadInfo downloadInfo, DownloadItemView itemView) {
		switch (downloadInfo.getDownLoadState()) {
		case DownLoadStatus.STATE_WAIT:
			itemView.downloadStatus.setImageResource(R.drawable.download_wait_icon_bnt_selector);
			itemView.downloadPrompt.setText(getText(R.string.download_manager_wait));
			itemView.downloadSpeed.setText("");
			itemView.downloadProgress.setProgress(downloadInfo.getDownloadProgress());
			itemView.downloadSize.setText(DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getCompleteSize()) + "/" + DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getTotalSize()));
			break;
		case DownLoadStatus.STATE_DOWNLOADING:
			itemView.downloadStatus.setImageResource(R.drawable.download_pause_icon_bnt_selector);
			itemView.downloadProgress.setProgress(downloadInfo.getDownloadProgress());
			itemView.downloadSpeed.setText(DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getDownloadSpeed()) + "/s");
			itemView.downloadSize.setText(DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getCompleteSize()) + "/" + DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getTotalSize()));
			itemView.downloadPrompt.setText(getText(R.string.download_manager_list_download_loading));
			break;
		case DownLoadStatus.STATE_PAUSE:
			itemView.downloadStatus.setImageResource(R.drawable.download_start_icon_bnt_selector);
			itemView.downloadPrompt.setText(getText(R.string.download_manager_wifi_wait));
			itemView.downloadSpeed.setText("");
			itemView.downloadProgress.setProgress(downloadInfo.getDownloadProgress());
			itemView.downloadSize.setText(DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getCompleteSize()) + "/" + DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getTotalSize()));
			break;
		case DownLoadStatus.STATE_FAILED:
			itemView.downloadStatus.setImageResource(R.drawable.download_start_icon_bnt_selector);
			itemView.downloadSpeed.setText("");
			itemView.downloadProgress.setProgress(downloadInfo.getDownloadProgress());
			itemView.downloadSize.setText(DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getCompleteSize()) + "/" + DownloadManagerUtil.getAvailableSize(mContext, downloadInfo.getTotalSize()));
			// Failed rows show a message for each error code from 10 through 19; any other code
			// shows the generic error text.
			switch (downloadInfo.getErrorCode()) {
			case 10:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_10));
				break;
			case 11:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_11));
				break;
			case 12:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_12));
				break;
			case 13:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_13));
				break;
			case 14:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_14));
				break;
			case 15:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_15));
				break;
			case 16:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_16));
				break;
			case 17:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_17));
				break;
			case 18:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_18));
				break;
			case 19:
				itemView.downloadPrompt.setText(getText(R.string.download_error_code_19));
				break;
			default:
				itemView.downloadPrompt.setText(getText(R.string.download_manager_error));
				break;
			}
			break;
		}
	}

	/**
	 * Filters manager events by type: only "download_game_type" events reach the update methods,
	 * and events with a null type are dropped.
	 */
	DownloadListener mDownloadListener = new DownloadListener() {
		@Override
		public void onSuccess(String id, String path,String type) {
			if(type==null){
				return ;
			}
			if(type.equals("download_game_type")){
				updateSuccessListView(id, path);
			}
		}

		@Override
		public void onStatusChange(String id, int status, String type) {
			if(type==null){
				return ;
			}
			if(type.equals("download_game_type")){
				updateStatusChangeListView(id, status);
			}
		
		}

		@Override
		public void onProgress(String id, long progress, long total, String type) {
			if(type==null){
				return ;
			}
			if(type.equals("download_game_type")){
				updateProgressChangeListView(id, progress, total);
			}
		}

		@Override
		public void onFailed(String id, int errorCode, String type) {
			if(type==null){
				return ;
			}
			if(type.equals("download_game_type")){
				updateFailedChangeListView(id, errorCode);
			}
	
		}

		// Empties the list at once, then reloads it from the database through initData; DatasTask
		// posts MSG_SUCCESS when the new rows are in.
		@Override
		public void onPauseAll() {
			mData.clear();
			mDownloadingAdapter.notifyDataSetChanged();
			initData();
			mHandler.sendEmptyMessageDelayed(UPDATE_CAPACITY_TIPS, 200);
		}
	};

	/**
	 * Offers delete and delete-all only when the long-pressed position, after subtracting header
	 * views, falls inside the adapter's range; item ids 0 and 1 are handled in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position - mListView.getHeaderViewsCount();
		if (position >= 0 && position < mDownloadingAdapter.getCount()) {

			GameDownloadInfo gameDownloadInfo = (GameDownloadInfo) mDownloadingAdapter.getItem(position);
			if (gameDownloadInfo != null) {

				menu.setHeaderTitle("请选择：");
				menu.add(0, 0, 0, "删除");
				menu.add(0, 1, 0, "全部删除");
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Menu id 0 removes the long-pressed row and id 1 removes every row. Both drop the records
	 * from mData and mKeyData first, so the list updates at once, then delete the tasks, database
	 * rows and files in DeleteDatasTask.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position - mListView.getHeaderViewsCount();
		if (position >= 0 && position < mDownloadingAdapter.getCount()) {

			GameDownloadInfo gameDownloadInfo = (GameDownloadInfo) mDownloadingAdapter.getItem(position);

			if (gameDownloadInfo != null) {
				switch (item.getItemId()) {
				case 0:

					ArrayList<GameDownloadInfo> list = new ArrayList<GameDownloadInfo>();
					GameDownloadInfo removedItem = mData.get(position);
					list.add(removedItem);
					mKeyData.remove(removedItem.getDownLoadId());
					mData.removeAll(list);
					mDownloadingAdapter.notifyDataSetChanged();
					deleteInBackground(list);
					LogUtil.showToast(mContext, R.string.download_delete_run_tips);

					break;
				case 1: {
					// All rows are copied first because the loop iterates mData; removeAll then
					// empties it.
					ArrayList<GameDownloadInfo> removed = new ArrayList<GameDownloadInfo>();
					for (GameDownloadInfo it : mData) {
						removed.add(it);
						mKeyData.remove(it.getDownLoadId());
					}

					mData.removeAll(removed);
					mDownloadingAdapter.notifyDataSetChanged();
					deleteInBackground(removed);
					LogUtil.showToast(mContext, R.string.download_delete_run_tips);
				}
					break;
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * One row's view, inflated from the item layout into this LinearLayout; its public fields are
	 * the child views that initView and refreshItemView fill.
	 */
	public class DownloadItemView extends LinearLayout {

		public CheckBox downCheckBox;
		public ImageView downImage;
		public RelativeLayout downImageLayout;
		public View downImageClickView;
		public TextView downloadName;
		public TextView downloadEndSize;
		public TextView downloadSpeed;
		public TextView downloadPrompt;
		public ProgressBar downloadProgress;
		public TextView downloadSize;
		public ImageView downloadStatus;

		public DownloadItemView(Context context) {
			super(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.fr_downloading_game_item, this);

			downCheckBox = (CheckBox) view.findViewById(R.id.fr_download_item_checkbox);
			downImage = (ImageView) view.findViewById(R.id.download_item_icon);
			downImageLayout = (RelativeLayout) view.findViewById(R.id.download_item_img_layout);
			downImageClickView = view.findViewById(R.id.download_item_icon_click);
			downloadName = (TextView) view.findViewById(R.id.download_item_name);
			downloadSize = (TextView) view.findViewById(R.id.download_size);
			downloadSpeed = (TextView) view.findViewById(R.id.download_speed);
			downloadPrompt = (TextView) view.findViewById(R.id.download_prompt);
			downloadProgress = (ProgressBar) view.findViewById(R.id.download_progressBar);
			downloadStatus = (ImageView) view.findViewById(R.id.download_status);
			downloadEndSize = (TextView) view.findViewById(R.id.download_end_size);
		}
	}

	/**
	 * Runs on DeleteDatasTask's worker thread. It copies the records into a DownLoadInfo list,
	 * then cancels their tasks by id, deletes their database rows for the game type and deletes
	 * their files, in that order; an empty list returns before any of these.
	 */
	public void removeAll(ArrayList<GameDownloadInfo> arrayList) {
		List<DownLoadInfo> infos = new ArrayList<DownLoadInfo>();
		infos.addAll(arrayList);
		if (infos.size() == 0) {
			return;
		}

		// The manager is normally set in onCreateView; this fetches it when it is still null.
		if (mDownLoadManager == null) {
			mDownLoadManager = DownLoadManager.getInstance(getActivity().getApplication());
		}

		mDownLoadManager.deleteDownloadTask(DownloadManagerUtil.getListDownloadId(infos));
		DownloadManagerUtil.deleteDBData(mContext, infos, "download_game_type");
		DownloadManagerUtil.deleteFiles(mContext, infos);
	}

}
