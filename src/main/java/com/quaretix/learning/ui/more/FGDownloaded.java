/*
 * Shows the list of finished game downloads, lets the user play one or delete one. render starts
 * initData at most once unless forced. initData queries the database on a worker thread and posts
 * the rows to mHandler. The handler replaces mData, fills in missing local paths through
 * saveLocal, and refreshes the adapter. A tap plays the entry, and a row's delete button opens a
 * confirmation dialog. On confirm the entry is removed from the list, the download manager, both
 * databases and the files.
 */
package com.quaretix.learning.ui.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.DownLoadInfo;
import com.quaretix.learning.download.DownLoadManager;
import com.quaretix.learning.download.DownloadManagerUtil;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.ui.play.PlayerManager;
import com.quaretix.learning.utils.FileUtils;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;
import com.quaretix.learning.utils.image.ImageCallback;
import com.quaretix.learning.utils.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FGDownloaded extends BaseFragment {
	private static final String TAG = "FGDownloaded";

	private ListView mListView;
	private DownloadedAdapter mDownloadedAdapter;
	private DownLoadManager mDownLoadManager;
	/**
	 * Starts empty so the adapter can count rows before the query returns; the handler replaces it
	 * whole, and the delete dialog removes from it.
	 */
	private List<GameDownloadInfo> mData = new ArrayList<GameDownloadInfo>();

	private static final int MSG_SUCCESS = 1;
	private static final int MSG_FAILED = 2;

	/**
	 * A Handler built with no looper binds to the thread that creates the fragment, so
	 * handleMessage runs there and not on the query thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				// The query's rows replace the list here, on the thread that draws it. Entries
				// without a local path get one recorded before the list is redrawn.
				mData = (List<GameDownloadInfo>) msg.obj;
				saveLocal();
				if (mDownloadedAdapter != null) {
					mDownloadedAdapter.notifyDataSetChanged();
				}
				break;

			// A null or empty result also lands here, and mData keeps its previous contents.
			case MSG_FAILED:
				LogUtil.showToast(mContext, "暂无下载数据");
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "===onCreateView===");
		View view = inflater.inflate(R.layout.fg_downloaded, null);
		mListView = (ListView) view.findViewById(R.id.fg_downloaded_listview);
		mListView.setOnItemClickListener(onItemClickListener);
		registerForContextMenu(mListView);
		mDownloadedAdapter = new DownloadedAdapter();
		mListView.setAdapter(mDownloadedAdapter);
		// Data loads here only on the first page shown; otherwise it waits for a render call.
		if (mIsFirstShowPage)
			render(false);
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
		LogUtil.d(TAG, "===onResume===");
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.d(TAG, "===onPause===");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "===onDestroy===");
	}

	@Override
	public void render(boolean isForce) {
		LogUtil.d(TAG, "===render===" + isForce);
		// mIsRenderred is set as soon as the thread starts, so a second unforced call while the
		// query runs does not start another one.
		if (!mIsRenderred || isForce) {
			initData();
			LogUtil.d(TAG, "===initData===");
			mIsRenderred = true;
		}
	}

	/**
	 * The database query runs on a worker thread, then posts a message to bring the result back
	 * to the handler.
	 */
	private void initData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The query matches rows whose download_state is "4", newest _id first.
				String[] projection = {};
				String selection = "download_state = ?";
				// state 4: download finished
				String[] selectionArgs = { "4" };
				String sortOrder = "_id DESC";
				List<GameDownloadInfo> list = GameDBManager.getGameDownloadInfoList(
						mContext,
						projection,
						selection,
						selectionArgs,
						sortOrder);
				if(null != list && list.size() > 0){
					mHandler.sendMessage(mHandler.obtainMessage(MSG_SUCCESS, list));
				}else{
					mHandler.sendMessage(mHandler.obtainMessage(MSG_FAILED));
				}
			}
		}).start();
	}

	/**
	 * True when the last successful query returned rows and not all of them have been deleted.
	 */
	public boolean hasDownloadedFiles() {
		return (null != mData && mData.size() > 0);
	}

	/**
	 * Entries that already have a local path are left unchanged. For the others, a ".zip" download
	 * is unzipped and the extracted path is stored through the success callback; any other file
	 * keeps its downloaded path as its local path. Each such entry then gets a "yyyy-MM-dd" play
	 * start date and is added to the offline database.
	 */
	private void saveLocal() {
		if (mData != null && mData.size() > 0) {
			for (final GameDownloadInfo downloadInfo : mData) {
				final String path = downloadInfo.getLocalUrl();
				String filePath = DownloadManagerUtil.getFilePath(mContext,
						downloadInfo);
				if (TextUtils.isEmpty(path)) {
					if (downloadInfo.getDownLoadUrl().endsWith(".zip")) {
						FileUtils.unZip(filePath, new FileUtils.UnZipCallBack() {

							@Override
							public void success(String path) {
								downloadInfo.setLocalUrl(path);
								FGDownloadUtils.saveLocalUrl(mContext,
										downloadInfo.getDownLoadId(), path);
							}

							@Override
							public void failed() {
								LogUtil.d(TAG, "Zip failed:");
							}

						});

					} else {
						downloadInfo.setLocalUrl(filePath);
						FGDownloadUtils.saveLocalUrl(mContext,
								downloadInfo.getDownLoadId(), filePath);
					}
					String time = Utils.formatTime("yyyy-MM-dd",
							System.currentTimeMillis());
					downloadInfo.setPlayTimeBegin(time);
					OfflineDBManager.addGameDownloadInfo(mContext, downloadInfo);
				}
			}
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(
				AdapterView<?> parent,
				View view,
				int position,
				long id) {
			// Guards against a position that is no longer in mData.
			if (null == mData || position >= mData.size()) {
				return;
			}
			GameDownloadInfo info = mData.get(position);
			if (null != info) {
				LogUtil.d(TAG, "00------>" + info.getLocalUrl());
				// With no local path, the record is read again from the game database by download
				// id; this fresh copy is used only for this tap, and mData keeps the old one.
				if (TextUtils.isEmpty(info.getLocalUrl()))
					info = GameDBManager.getGameDownloadInfo(mContext,
							info.getDownLoadId());
				LogUtil.d(TAG, "01------>" + info.getLocalUrl());
				if (info.getDownLoadUrl().endsWith(".zip")) {
					String path = "file://" + info.getLocalUrl()
							+ File.separator + "enter.htm";
					PlayerManager.playFlashOffline(mContext,
							info.getDownLoadId(), path);
				} else {
					PlayerManager.playVideo(mContext, info.getDownLoadId(),
							info.getLocalUrl());
				}
			}
		}

	};

	class DownloadedAdapter extends BaseAdapter {
		/**
		 * The inflater is taken from mContext when the adapter is built in onCreateView, so
		 * mContext must be set by then.
		 */
		private LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public DownloadedAdapter() {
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
			// The row position is also its id.
			return position;
		}

		private class ViewHolder {
			TextView title;
			TextView summary;
			ImageView icon;
			TextView delete;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A new row inflates its views once and stores them in a ViewHolder tag; recycled rows
			// reuse them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.fr_downloaded_game_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.downloaded_item_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.downloaded_item_name);
				holder.summary = (TextView) convertView
						.findViewById(R.id.downloaded_item_size);
				holder.delete = (TextView) convertView
						.findViewById(R.id.downloaded_item_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GameDownloadInfo info = mData.get(position);
			holder.title.setText(info.getTitle());
			holder.summary.setText(DownloadManagerUtil.getAvailableSize(
					mContext, info.getTotalSize()));
			// The listener keeps the row position and reads mData only at click time.
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ArrayList<GameDownloadInfo> list = new ArrayList<GameDownloadInfo>();
					GameDownloadInfo clickedInfo = mData
							.get(position);
					if (clickedInfo == null) {
						LogUtil.showToast(mContext, "删除出错，请稍后再试");
						return;
					}
					list.add(clickedInfo);
					// Here the list always holds exactly the clicked entry.
					if (list != null && list.size() > 0) {
						ArrayList<DownLoadInfo> infos = new ArrayList<DownLoadInfo>();
						// Copies into a list of the base type, since showDeleteDialog takes
						// DownLoadInfo.
						infos.addAll(list);
						if (infos.size() == 0) {
							return;
						}
						showDeleteDialog(infos);
					}
				}

			});
			// A new ImageLoader is made for each row; the callback leaves the icon unchanged when
			// no drawable comes back.
			new ImageLoader(mContext).loadDrawable(
					info.getIconLoadUrl(),
					new ImageCallback() {

						@Override
						public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
							if (imageDrawable != null) {
								holder.icon.setImageDrawable(imageDrawable);
							}
						}

					});
			return convertView;
		}
	}

	/**
	 * On confirm, the entries first leave the list and the view, then the download task, both
	 * databases and the files are removed, using the same list.
	 */
	public void showDeleteDialog(final ArrayList<DownLoadInfo> list) {
		new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.download_list_title_delete)
				.setMessage(R.string.download_list_title_delete_one)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						mData.removeAll(list);
						mDownloadedAdapter.notifyDataSetChanged();
						// The download manager is fetched from the application once, on the first
						// delete, and kept.
						if (mDownLoadManager == null) {
							mDownLoadManager = DownLoadManager.getInstance(getActivity().getApplication());
						}
						mDownLoadManager
								.deleteDownloadTask(DownloadManagerUtil.getListDownloadId(list));
						OfflineDBManager.deleteGameDownloadInfo(mContext, list);
						GameDBManager.deleteGameDownloadInfo(mContext, list);
						DownloadManagerUtil.deleteFiles(mContext, list);
						LogUtil.showToast(mContext,
								R.string.download_delete_run_tips);
					}
				}).setNegativeButton(R.string.dialog_cancel, null).create()
				.show();
	}

}
