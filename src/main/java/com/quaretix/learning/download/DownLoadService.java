/*
 * Keeps an insertion-ordered cache of download records read from the database, runs at most one
 * DownloadTask at a time, and reports events to remote clients through registered callbacks.
 * Client requests arrive through the binder stub, where start, pause, add and delete change record
 * states, save them through DownloadManagerUtil, and pass work to executeTask. executeTask either
 * asks for mobile-data confirmation or hands the record to initTask, which builds the task and its
 * listener. Listener events and wifi changes go through mHandler, so client callbacks, dialogs and
 * the wifi restart are dispatched on the main thread. When a task finishes or fails,
 * runWaittingItem picks the next record, and notifications mirror progress, pauses, failures and
 * completions.
 */
package com.quaretix.learning.download;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.quaretix.learning.GVariables;
import com.quaretix.learning.R;
import com.quaretix.learning.ui.more.ACDownload;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownLoadService extends Service {
	
	/**
	 * Reuses the manager's tag so that logs from the service and the manager can be filtered
	 * together.
	 */
	private static final String TAG = DownLoadManager.TAG;
	/**
	 * onTransact compares the first package of the calling UID against this name and dispatches
	 * only on a match.
	 */
	private static final String PACKAGE_NAME = "com.quaretix.learning";
	private Context mContext;
	private NetworkChangeReceiver mNetworkChangeReceiver;
	private AlertDialog mAlertDialog;
	/**
	 * Keys into the notifications map; their hashCode values are also the notification ids, so
	 * each new pause/failure or progress notification replaces the previous one of its kind.
	 */
	private static final String NOTIFICATION_PAUSE_FAIL = "notification_pause_fail";
	private static final String NOTIFICATION_PROGRESS = "notification_progress";
	/**
	 * Upper bound checked by addDownload: with 100 records cached, size + 1 = 101 > 100, so the
	 * add is refused and false is returned.
	 */
	private static final int MAX_SIZE = 100;

	/**
	 * Holds the callbacks registered by clients; callBackToClient broadcasts to all of them.
	 */
	private final RemoteCallbackList<IDownCallback> mCallbacks = new RemoteCallbackList<IDownCallback>();
	/**
	 * Cache keyed by download id. Insertion order matters: getInfoWithStatus returns the
	 * earliest-inserted match, which sets the order in which waiting records are started. Most
	 * reads and writes happen while holding the service monitor.
	 */
	private LinkedHashMap<String, DownLoadInfo> mDownLoadInfoList = new LinkedHashMap<String, DownLoadInfo>();

	/**
	 * The one running task; null means idle, which runWaittingItem and startDownload check before
	 * starting anything.
	 */
	private DownloadTask mTask;
	/**
	 * Handler codes kept apart from 200–204, which are forwarded to clients as callbacks.
	 */
	private static final int SHOW_NET_DIALOG = 205;
	private static final int WIFI_HAS_CONNECTED = 206;
	
	
	@Override
	public void onCreate() {
		LogUtil.d(TAG, "service created");
		mContext = this;
		// Filling is done on a background thread, so the cache may still be empty when onCreate
		// returns.
		getDownloadInfoFromDB();
		// Connectivity broadcasts drive the pause-on-mobile and resume-on-wifi behaviour in
		// NetworkChangeReceiver.
		registReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(TAG, "service on onStartCommand");
		// Both shared notifications are cleared on every start command; START_STICKY asks the
		// system to recreate the service if it is killed.
		cancelAllNotification();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent t) {
		LogUtil.d(TAG, "service on bind");
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "service on destroy");
		// kill() unregisters every callback, so any later broadcast reaches no client.
		if (mCallbacks != null)
			mCallbacks.kill();
		if(mDownLoadInfoList!=null){
			mDownLoadInfoList.clear();
		}
		// unRegistReceiver clears the field after unregistering, so a repeated call does nothing.
		unRegistReceiver();
		cancelAllNotification();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.d(TAG, "service on unbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		LogUtil.d(TAG, "service on rebind");
		super.onRebind(intent);
	}

	/**
	 * Payload carried in Message.obj from listener threads to mHandler. Fields a code does not use
	 * are filled with -1 or "NA"; data holds a status for code 202 and an error code for 201.
	 */
	class ItemInfo {
		public ItemInfo(String id, String path, int data, long progress,
				long total, String type) {
			this.id = id;
			this.data = data;
			this.path = path;
			this.progress = progress;
			this.total = total;
			this.downLoadType = type;
		}

		public String id;
		public int data;
		public String path;
		public long progress;
		public long total;
		public String downLoadType;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, the main
	 * thread, so client callbacks, dialogs and the wifi restart are dispatched there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				callBackToClient(200, (ItemInfo) msg.obj);
				break;
			case 201:
				callBackToClient(201, (ItemInfo) msg.obj);
				break;
			case 202:
				callBackToClient(202, (ItemInfo) msg.obj);
				break;
			case 203:
				callBackToClient(203, (ItemInfo) msg.obj);
				break;
			case 204:
				callBackToClient(204, null);
				break;
			case SHOW_NET_DIALOG:
				showNetTipDialogs((DownLoadInfo)msg.obj,msg.arg1,msg.arg2);
				break;
			case WIFI_HAS_CONNECTED:
				reStartAllItem();
			default:
				break;
			}

		}
	};

	/**
	 * Translates a message code into one remote callback per registered client. Code 204 passes a
	 * null item because onPauseAll reads no item fields.
	 */
	private void callBackToClient(int what, ItemInfo item) {
		// beginBroadcast takes a snapshot of the registered callbacks and must be paired with
		// finishBroadcast below, or the next broadcast cannot begin.
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			// Catching per client means one dead client does not stop delivery to the rest.
			try {
				switch (what) {
				case 200:
					mCallbacks.getBroadcastItem(i).onSuccess(item.id, item.path, item.downLoadType);
					break;
				case 201:
					mCallbacks.getBroadcastItem(i).onFailed(item.id, item.data, item.downLoadType);
					break;
				case 202:
					mCallbacks.getBroadcastItem(i).onStatusChange(item.id, item.data, item.downLoadType);
					break;
				case 203:
					mCallbacks.getBroadcastItem(i).onProgress(item.id, item.progress, item.total, item.downLoadType);
					break;
				case 204:
					mCallbacks.getBroadcastItem(i).onPauseAll();
					break;
				}
			} catch (RemoteException e) {
				// the client is no longer reachable, skip it
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Messages sent from one thread are handled in send order, so a status change queued before a
	 * progress update reaches clients first.
	 */
	private void sendMessage(int what, ItemInfo item) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = item;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * title and msg are string resource ids, carried in arg1 and arg2 for showNetTipDialogs.
	 */
	private void sendMessage(int what, DownLoadInfo item,int title,int msg){
		Message message = new Message();
		message.what = what;
		message.obj = item;
		message.arg1 = title;
		message.arg2 = msg;
		mHandler.sendMessage(message);
	}
	/**
	 * 执行下载任务
	 */
	private void executeTask(DownLoadInfo info, boolean confirmMobileData) {
		if (info != null) {
			// On mobile data with confirmation requested, the record is not started here; the
			// dialog's OK button later calls back with confirmation off, so the user is asked once
			// per start.
			if (Utils.isMobile(mContext) && confirmMobileData) {
				sendMessageShowDialog(info, R.string.download_service_alert_title, R.string.download_service_alert_message);
			} else {
				// A video record with non-empty additional info returns here without a task being
				// created.
				if(info.getDownLoadType().equals("download_video_type") && !TextUtils.isEmpty(info.getAdditionalInfo()))
					return;
				initTask(info);
			}
		}
	}

	private void sendMessageShowDialog(DownLoadInfo info,int title,int msg){
		sendMessage(SHOW_NET_DIALOG, info, title, msg);
	}
	/**
	 * 提示下载信息
	 */
	private void showNetTipDialogs(final DownLoadInfo info, int titleResId,
			int messageResId) {
		// At most one dialog is shown; a request arriving while one is visible is dropped and that
		// record keeps its current state.
		if (mAlertDialog == null || !mAlertDialog.isShowing()) {
			mAlertDialog = new AlertDialog.Builder(mContext)
					.setTitle(titleResId)
					.setMessage(mContext.getResources().getString(messageResId))
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// OK marks the record waiting, tells clients, then starts it
									// with confirmation off so the dialog does not reappear.
									info.setDownLoadState(DownLoadStatus.STATE_WAIT);
									updateDownloadInfoList(info);
									sendMessage(
											202,
											new ItemInfo(info.getDownLoadId(),
													"NA",
													DownLoadStatus.STATE_WAIT, -1,
													-1, info.getDownLoadType()));
									executeTask(info, false);
								}
							})
					.setCancelable(false)
					.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									LogUtil.d(TAG, "showNetTipDialog...onClick...cancel");
									// Cancel moves the record to paused in both the cache and the
									// database and informs clients.
									if (info != null && info.getDownLoadState() == DownLoadStatus.STATE_DOWNLOADING
											|| info.getDownLoadState() == DownLoadStatus.STATE_WAIT
											|| info.getDownLoadState() == DownLoadStatus.STATE_FAILED) {
										info.setDownLoadState(DownLoadStatus.STATE_PAUSE);
										updateDownloadInfoList(info);
										DownloadManagerUtil
												.updateDownloadInfo(
														mContext,
														info.getDownLoadId(),
														"download_state",
														DownLoadStatus.STATE_PAUSE,
														info.getDownLoadType());
										sendMessage(
												202,
												new ItemInfo(info.getDownLoadId(),
														"NA",
														DownLoadStatus.STATE_PAUSE, -1,
														-1, info.getDownLoadType()));
									}
								}
							}).create();
			// A Service context has no activity window, so the dialog is given a system alert
			// window type in order to be shown at all.
			mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mAlertDialog.show();
		}
	}

	/**
	 * 初始化并且执行更新任务
	 * @param info  要更新的信息
	 */
	private synchronized void initTask(final DownLoadInfo info) {
		if (info != null) {

			// A paused record is not started; the next waiting or downloading record is tried
			// instead.
			if (info.getDownLoadState() == DownLoadStatus.STATE_PAUSE) {
				runWaittingItem();
			} else {
				// Any running task is paused before being replaced, which keeps at most one task
				// alive.
				if (mTask != null) {
					mTask.pause(true,DownLoadStatus.STATE_PAUSE, false);
					mTask = null;
				}
				LogUtil.d(TAG, "initTask ..........");
				mTask = new DownloadTask(mContext, info,
						new DownloadListener() {

							@Override
							public void onSuccess(String id, String filePath,
									String type) {
								// mTask is cleared before runWaittingItem below, since
								// runWaittingItem starts nothing while a task is still set.
								synchronized (DownLoadService.this) {
									if (mTask != null) {
										mTask.pause(true,DownLoadStatus.STATE_SUCCESS, false);
										mTask = null;
									}
								}
								// updateDownloadInfoList replaces only ids already cached, so a
								// record deleted during the download is not added back.
								updateDownloadInfoList(info);
								DownloadManagerUtil.updateDownloadInfo(mContext, id,"download_state",DownLoadStatus.STATE_SUCCESS,info.getDownLoadType());
								sendMessage(200, new ItemInfo(id, filePath, -1, -1, -1, type));
								runWaittingItem();
								sendLoadNotification(id, info.getTitle(), type);
								// Only novel downloads get a toast; the first condition already
								// holds whenever the second does.
								if (!type.equals("download_game_type") && type.equals("download_novel_type")) {
									LogUtil.showToast(mContext, "《" + info.getTitle() + "》下载完成");
								}
							}

							@Override
							public void onStatusChange(String id, int status,String type) {
								// Each status change is written to the cache and the database
								// before clients hear of it; a pause also posts the pause
								// notification with code -1, which keeps the pause text.
								info.setDownLoadState(status);
								updateDownloadInfoList(info);
								DownloadManagerUtil.updateDownloadInfo(mContext, id,
										"download_state",
										status,
										info.getDownLoadType());
								sendMessage(202, new ItemInfo(id, "NA", status, -1, -1, type));
								switch (status) {
								case DownLoadStatus.STATE_PAUSE:
									sendFailedNotification(id,info.getTitle(),-1, mContext.getResources().getString(R.string.download_manager_pause),type);
									break;
								}
							}

							@Override
							public void onProgress(String id, long cur, long total,String type) {
								// The progress notification is rebuilt on every call, with the
								// percentage from getDownloadProgress.
								sendMessage(203, new ItemInfo(id, "NA", -1, cur, total, type));
								sendUpdateNotification(id, info.getTitle(),
										DownloadManagerUtil.getDownloadProgress(
												cur, total), type);
							}

							@Override
							public void onFailed(String id, int errorCode,String type) {
								synchronized (DownLoadService.this) {
									if (mTask != null) {
										mTask.pause(true,DownLoadStatus.STATE_FAILED, false);
										mTask = null;
									}
								}
								updateDownloadInfoList(info);
								LogUtil.d(TAG, "----------------onFailed1");
								// This overload stores the failed state together with the error
								// code.
								DownloadManagerUtil.updateDownloadInfo(mContext, id,"download_state",info.getDownLoadType(),Integer.valueOf(DownLoadStatus.STATE_FAILED),Integer.valueOf(errorCode));
								sendMessage(201, new ItemInfo(id, "NA", errorCode, -1, -1, type));
								runWaittingItem();
								sendFailedNotification(id, info.getTitle(),errorCode, mContext.getResources().getString(R.string.download_manager_error),type);
							}

							@Override
							public void onPauseAll() {
							}

						});
				// The task is started only after mTask is assigned, so listener callbacks see the
				// new task.
				mTask.execute();
			}
		}
	}

	/**
	 * 运行正在等待的下载项
	 */
	private synchronized void runWaittingItem() {
		if (mTask == null) {
			if (null != getInfoWithStatus(DownLoadStatus.STATE_DOWNLOADING)) {
				executeTask(getInfoWithStatus(DownLoadStatus.STATE_DOWNLOADING), false);
			} else {
				executeTask(getInfoWithStatus(DownLoadStatus.STATE_WAIT), false);
			}
		}
	}

	/**
	 * 更新全部列表状态
	 */
	private void updateAllItemStatusToStatus(final int oldState,final int newState) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				if (mDownLoadInfoList != null) {
					Iterator<Map.Entry<String, DownLoadInfo>> iter = mDownLoadInfoList
							.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, DownLoadInfo> entry = iter.next();
						DownLoadInfo info = entry.getValue();
						if (info.getDownLoadState() == oldState) {
							info.setDownLoadState(newState);
							mDownLoadInfoList.put(info.getDownLoadId(), info);
						}
					}
				}
				ContentValues values = new ContentValues();
				values.put("download_state",DownLoadStatus.STATE_WAIT);
				String whereClause = "download_state=0";
				DownloadManagerUtil.updateDownloadInfoSQL(mContext, values,whereClause, null);
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				runWaittingItem();
			}

		};
	}
	/**
	 * 重新开始所有下载项
	 */
	private void reStartAllItem() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				synchronized (DownLoadService.this) {
					if (mDownLoadInfoList != null) {
						Iterator<Map.Entry<String, DownLoadInfo>> iter = mDownLoadInfoList
								.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<String, DownLoadInfo> entry = iter.next();
							DownLoadInfo info = entry.getValue();
							if (info.getDownLoadState() == DownLoadStatus.STATE_PAUSE
									|| info.getDownLoadState() == DownLoadStatus.STATE_FAILED) {
								info.setDownLoadState(DownLoadStatus.STATE_WAIT);
								// Replacing the value of an existing key is not a structural
								// change, so the iterator remains valid.
								mDownLoadInfoList.put(info.getDownLoadId(), info);
								sendMessage(202,
										new ItemInfo(info.getDownLoadId(),
												"NA",
												DownLoadStatus.STATE_WAIT, -1, -1,
												info.getDownLoadType()));
							}
						}
					}
				}
				LogUtil.d(TAG, "task size is " + mDownLoadInfoList.size());
				ContentValues values = new ContentValues();
				values.put("download_state", DownLoadStatus.STATE_WAIT);
				String whereClause = "download_state in (0,3)";
				DownloadManagerUtil.updateDownloadInfoSQL(mContext, values,whereClause, null);
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				runWaittingItem();
			}

		}.execute();

	}
	/**
	 * 暂停所有下载的项目
	 */
	private void pauseAll(final DownLoadInfo info) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				synchronized (DownLoadService.this) {
					if (mDownLoadInfoList != null) {
						Iterator<Map.Entry<String, DownLoadInfo>> iter = mDownLoadInfoList
								.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<String, DownLoadInfo> entry = iter.next();
							DownLoadInfo info = entry.getValue();
							if (info.getDownLoadState() == DownLoadStatus.STATE_DOWNLOADING
									|| info.getDownLoadState() == DownLoadStatus.STATE_WAIT
									|| info.getDownLoadState() == DownLoadStatus.STATE_FAILED) {
								info.setDownLoadState(DownLoadStatus.STATE_PAUSE);
								mDownLoadInfoList.put(info.getDownLoadId(), info);
							}
						}
					}
				}
				DownloadManagerUtil.updateDownloadIntoStateBatchPause(mContext);
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				sendMessage(204,new ItemInfo(info.getDownLoadId(), null, 0, 0, 0, info.getDownLoadType()));
				sendMessageShowDialog(info, R.string.download_service_alert_title, R.string.download_service_alert_message);
			}

		}.execute();
	}

	/**
	 * Binder entry points for clients; every state-changing method holds the service monitor, and
	 * the boolean methods other than addDownload return false in every path.
	 */
	private final IdownLoadInterface.Stub mBinder = new IdownLoadInterface.Stub() {
		
		@Override
		public boolean startDownload(DownLoadInfo info) throws RemoteException {
			synchronized (DownLoadService.this) {
				if (info != null) {
					// Idle with nothing waiting or downloading: start now, which may trigger the
					// mobile-data dialog. Otherwise the record is only marked waiting and saved,
					// to be picked up by runWaittingItem. Ids not in the cache are ignored.
					if (null == mTask && getRunningTaskFromList(false) <= 0) {
						DownLoadInfo cachedInfo = getInfoWithId(info.getDownLoadId());
						if (cachedInfo != null) {
							cachedInfo.setDownLoadState(DownLoadStatus.STATE_WAIT);
							updateDownloadInfoList(cachedInfo);
							sendMessage(202,
									new ItemInfo(info.getDownLoadId(),
											"NA",
											DownLoadStatus.STATE_WAIT, -1, -1,
											info.getDownLoadType()));
							executeTask(cachedInfo, true);
						}
					} else {
						DownLoadInfo cachedInfo = getInfoWithId(info.getDownLoadId());
						if (cachedInfo != null) {
							cachedInfo.setDownLoadState(DownLoadStatus.STATE_WAIT);
							updateDownloadInfoList(cachedInfo);
							DownloadManagerUtil.updateDownloadInfo(mContext,
									info.getDownLoadId(),
									"download_state",
									DownLoadStatus.STATE_WAIT,
									info.getDownLoadType());

							sendMessage(202,
									new ItemInfo(info.getDownLoadId(),
											"NA",
											DownLoadStatus.STATE_WAIT, -1, -1, info
													.getDownLoadType()));
						}
					}
				}
			}
			return false;
		}

		@Override
		public boolean pauseDownload(DownLoadInfo info) throws RemoteException {
			synchronized (DownLoadService.this) {
				if (info != null) {
					// A running record is stopped and the queue moves on; otherwise only a waiting
					// record is switched to paused, and records in other states stay as they are.
					if (mTask != null && mTask.isDownloading(info.getDownLoadId())) {
						DownLoadInfo downLoadInfo = mTask.pause(true,
								DownLoadStatus.STATE_PAUSE, false);
						updateDownloadInfoList(downLoadInfo);
						mTask = null;
						runWaittingItem();
					} else {
						DownLoadInfo cachedInfo = getInfoWithId(info.getDownLoadId());
						if (cachedInfo != null
								&& cachedInfo.getDownLoadState() == DownLoadStatus.STATE_WAIT) {
							cachedInfo.setDownLoadState(DownLoadStatus.STATE_PAUSE);
							updateDownloadInfoList(cachedInfo);
							DownloadManagerUtil.updateDownloadInfo(mContext,
									info.getDownLoadId(),
									"download_state",
									DownLoadStatus.STATE_PAUSE,
									info.getDownLoadType());
							sendMessage(202,
									new ItemInfo(info.getDownLoadId(),
											"NA",
											DownLoadStatus.STATE_PAUSE, -1, -1,
											info.getDownLoadType()));
						}
					}
				}
			}
			return false;
		}
		
		@Override
		public boolean addDownload(DownLoadInfo info) throws RemoteException {
			boolean ret = false;
			synchronized (DownLoadService.this) {
				// Size is checked before the record is added, so at most MAX_SIZE records are
				// cached.
				if (mDownLoadInfoList != null && mDownLoadInfoList.size() + 1 > MAX_SIZE) {
					ret = false;
				} else {
					// With nothing waiting or downloading, a waiting record starts at once without
					// the mobile prompt; it is started before being put in the cache, and
					// updateDownloadInfoList ignores ids that are not yet cached.
					if (getRunningTaskFromList(false) == 0
							&& info.getDownLoadState() == DownLoadStatus.STATE_WAIT) {
						executeTask(info, false);
					}
					if (mDownLoadInfoList != null && info != null) {
						mDownLoadInfoList.put(info.getDownLoadId(), info);
					}
					ret = true;
				}
			}
			return ret;
		}

		@Override
		public boolean deleteDownload(String[] ids) throws RemoteException {
			synchronized (DownLoadService.this) {
				if (mDownLoadInfoList != null && ids != null) {
					// Unknown ids are skipped. A running record is stopped with the last pause
					// flag set; since its id is already removed, updateDownloadInfoList does not
					// add it back.
					for (String id : ids) {
						if (mDownLoadInfoList.containsKey(id)) {
							mDownLoadInfoList.remove(id);
							if (mTask != null && mTask.isDownloading(id)) {
								DownLoadInfo downLoadInfo = mTask.pause(true,
										DownLoadStatus.STATE_PAUSE, true);
								updateDownloadInfoList(downLoadInfo);
								cancelAllNotification();
								mTask = null;
							}
						}
					}
					// The queue is advanced once, after all ids are handled.
					runWaittingItem();
					return false;
				}
			}
			return false;
		}

		@Override
		public void registerCallback(IDownCallback callback)
				throws RemoteException {
			// A null callback is ignored rather than registered.
			if (callback != null)
				mCallbacks.register(callback);
		}

		@Override
		public void unregisterCallback(IDownCallback callback)
				throws RemoteException {
			if (callback != null)
				mCallbacks.unregister(callback);
		}

		@Override
		public boolean updataDownload(DownLoadInfo info) throws RemoteException {
			// Makes no change and reports false.
			return false;
		}

		@Override
		public int getRunningTask() throws RemoteException {
			// Unlike the internal checks, this count includes paused records.
			return getRunningTaskFromList(true);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// The first package of the calling UID is used; a UID with no packages leaves the name
			// null, which never matches.
			String packageName = null;
			String[] packages = getPackageManager().getPackagesForUid(
					getCallingUid());
			if (packages != null && packages.length > 0) {
				packageName = packages[0];
			}

			if (PACKAGE_NAME.equals(packageName)) {
				return super.onTransact(code, data, reply, flags);
			}
			// A caller from another package gets false and the call is not dispatched to the
			// methods above.
			return false;
		}

	};

	/**
	 * Counts waiting and downloading records, plus paused ones when the flag is set. Example: one
	 * waiting, one paused and one in some other state give 1 without paused and 2 with.
	 */
	public synchronized int getRunningTaskFromList(boolean isContainPause) {
		int runningTask = 0;
		if (mDownLoadInfoList != null) {
			Iterator<Map.Entry<String, DownLoadInfo>> iter = mDownLoadInfoList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DownLoadInfo> entry = iter.next();
				DownLoadInfo info = entry.getValue();
				if(isContainPause){
					if (info.getDownLoadState() == DownLoadStatus.STATE_WAIT
							|| info.getDownLoadState() == DownLoadStatus.STATE_DOWNLOADING
							|| info.getDownLoadState() == DownLoadStatus.STATE_PAUSE) {
						runningTask++;
					}
				}else{
					if (info.getDownLoadState() == DownLoadStatus.STATE_WAIT
							|| info.getDownLoadState() == DownLoadStatus.STATE_DOWNLOADING) {
						runningTask++;
					}
				}
			}
		}
		LogUtil.d(TAG, "running task is " + runningTask);
		return runningTask;
	}

	/**
	 * 通过Id从列表中返回一个特定的缓存实例
	 */
	private synchronized DownLoadInfo getInfoWithId(String id) {
		// Returns the cached instance itself, so callers change the record in place.
		return mDownLoadInfoList != null ? mDownLoadInfoList.get(id) : null;
	}

	/**
	 * 更新下载实例到列表
	 */
	private synchronized void updateDownloadInfoList(DownLoadInfo info) {
		// Only replaces existing ids; it never adds a record, so deleted or unknown ids stay out
		// of the cache.
		if (mDownLoadInfoList != null
				&& mDownLoadInfoList.containsKey(info.getDownLoadId())) {
			mDownLoadInfoList.put(info.getDownLoadId(), info);
		}
	}

	/**
	 * 从数据库获取下载的列表
	 */
	private void getDownloadInfoFromDB() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				List<DownLoadInfo> list;
				try {
					list = DownloadManagerUtil
							.getDownloadInfoList(mContext);
					synchronized (DownLoadService.this) {
						mDownLoadInfoList.clear();
						for (int i = 0; i < list.size(); i++) {
							DownLoadInfo info = list.get(i);
							mDownLoadInfoList.put(info.getDownLoadId(), info);
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				return null;
			}

		}.execute();
	}

	/**
	 * 通过状态从缓存列表里面获取实例
	 */
	private synchronized DownLoadInfo getInfoWithStatus(int status) {
		// Returns the earliest-inserted record in the given state, or null when none matches.
		if (mDownLoadInfoList != null) {
			Iterator<Map.Entry<String, DownLoadInfo>> iter = mDownLoadInfoList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DownLoadInfo> entry = iter.next();
				DownLoadInfo info = entry.getValue();
				if (info.getDownLoadState() == status) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * 发送下载完成通知
	 */
	private void sendLoadNotification(String downloadId, String title, String type) {
		try {
			Intent contentIntent = null;
			// An unmatched type leaves contentIntent null; failures in this method are logged and
			// no notification is posted.
			if (type.equals("download_novel_type")) {
				contentIntent = new Intent(mContext,ACDownload.class);
			} else if (type.equals("download_video_type")) {
				contentIntent = new Intent(mContext, ACDownload.class);
				contentIntent.putExtra("isShowGroup", false);
				contentIntent.putExtra("title", getText(R.string.download_manager_video));
			} else if (type.equals("download_game_type")) {
				contentIntent = new Intent(mContext, ACDownload.class);
			}
			PendingIntent contentPI = PendingIntent.getActivity(mContext, 0, contentIntent,PendingIntent.FLAG_ONE_SHOT);
			String contentText = mContext.getResources().getString(R.string.novel_download_success);
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// The shared progress and pause/failure notifications are removed so they do not
			// remain next to the completion notice.
			cancelAllNotification();
			Notification notification = new Notification(R.drawable.ic_launcher,
					title + mContext.getResources().getString(R.string.novel_download_success),
					System.currentTimeMillis());
			notification.tickerText = title	+ mContext.getResources().getString(R.string.novel_download_success);
			notification.setLatestEventInfo(mContext, title, contentText,contentPI);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Uses the download id's hash as the notification id, so each finished download keeps
			// its own entry, unlike the two shared ids.
			notificationManager.notify(downloadId.hashCode(), notification);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}

	}

	/**
	 * 发送下载失败的通知
	 */
	private void sendFailedNotification(String downloadId, String title,int errorCode, String contentText, String type) {

		try {
			PendingIntent contentPI;
			Intent contentIntent = null;
			if (type.equals("download_novel_type")) {
				contentIntent = new Intent(mContext, ACDownload.class);
			} else if (type.equals("download_video_type")) {
				contentIntent = new Intent(mContext, ACDownload.class);
				contentIntent.putExtra("isShowGroup", false);
				contentIntent.putExtra("title", getText(R.string.download_manager_video));
			} else if (type.equals("download_game_type")) {
				contentIntent = new Intent(mContext, ACDownload.class);
			}

			contentPI = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT);
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			cancelAllNotification();
			// One Notification object is reused for pauses and failures and updated in place.
			Notification notification = notifications.get(NOTIFICATION_PAUSE_FAIL);
			if (notification == null) {
				notification = new Notification(R.drawable.ic_launcher,
						title + contentText, System.currentTimeMillis());
			}

			// The ticker always uses the text passed in, while the body may be replaced below.
			notification.tickerText = title + contentText;

			// Codes 10 to 19 swap the body for a code-specific string; any other code, including
			// -1 from a pause, keeps the passed text. Example: code 12 gives a ticker of title
			// plus the passed text and a body of download_error_code_12.
			switch (errorCode) {
			case 10:
				contentText = mContext.getResources().getString(R.string.download_error_code_10);
				break;
			case 11:
				contentText = mContext.getResources().getString(R.string.download_error_code_11);
				break;
			case 12:
				contentText = mContext.getResources().getString(R.string.download_error_code_12);
				break;
			case 13:
				contentText = mContext.getResources().getString(R.string.download_error_code_13);
				break;
			case 14:
				contentText = mContext.getResources().getString(R.string.download_error_code_14);
				break;
			case 15:
				contentText = mContext.getResources().getString( R.string.download_error_code_15);
				break;
			case 16:
				contentText = mContext.getResources().getString(R.string.download_error_code_16);
				break;
			case 17:
				contentText = mContext.getResources().getString(R.string.download_error_code_17);
				break;
			case 18:
				contentText = mContext.getResources().getString(R.string.download_error_code_18);
				break;
			case 19:
				contentText = mContext.getResources().getString(R.string.download_error_code_19);
				break;
			}

			notification.setLatestEventInfo(mContext, title, contentText, contentPI);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notifications.put(NOTIFICATION_PAUSE_FAIL, notification);
			notificationManager.notify(NOTIFICATION_PAUSE_FAIL.hashCode(),	notification);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}
	}

	/**
	 * 发送正在下载的通知
	 */
	private void sendUpdateNotification(String downloadId, String title, int percent,String type) {

		try {
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Only the pause/failure notification is removed, so a progress update replaces a
			// pause or failure notice.
			notificationManager.cancel(NOTIFICATION_PAUSE_FAIL.hashCode());
			Notification notification = notifications.get(NOTIFICATION_PROGRESS);
			if (notification == null) {
				notification = new Notification(android.R.drawable.stat_sys_download,
						mContext.getResources().getString(R.string.novel_downloading) + title, System.currentTimeMillis());
			}
			notification.tickerText = mContext.getResources().getString(R.string.novel_downloading) + title;
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_download);

			// The bar's maximum is 100, so percent is shown directly; for example, 37 fills the
			// bar to 37 and the label reads "37%".
			contentView.setProgressBar(R.id.fragment_download_toast_progress, 100, percent, false);
			contentView.setTextViewText(R.id.fragment_download_toast_title, mContext.getResources().getString(R.string.novel_downloading)	+ title);
			contentView.setTextViewText(R.id.tv_progress, percent + "%");
			contentView.setViewVisibility(R.id.fragment_download_toast_cancel, View.GONE);
			notification.contentView = contentView;
			// An ongoing event cannot be swiped away while the download runs.
			notification.flags = Notification.FLAG_ONGOING_EVENT;

			Intent contentIntent = null;
			if (type.equals("download_novel_type")) {
				contentIntent = new Intent(mContext, ACDownload.class);
			} else if (type.equals("download_video_type")) {
				contentIntent = new Intent(mContext, ACDownload.class);
				contentIntent.putExtra("isShowGroup", false);
				contentIntent.putExtra("title",getText(R.string.download_manager_video));
			} else if (type.equals("download_game_type")) {
				contentIntent = new Intent(mContext, ACDownload.class);
			}
			PendingIntent contentPI = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT);
			notification.contentIntent = contentPI;
			notifications.put(NOTIFICATION_PROGRESS,notification);
			notificationManager.notify(NOTIFICATION_PROGRESS.hashCode(), notification);
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}
	}

	/**
	 * Notification objects cached by key so that updates reuse them instead of building new ones.
	 */
	private HashMap<String, Notification> notifications = new HashMap<String, Notification>();

	/**
	 * 取消通知
	 */
	public void cancelAllNotification() {
		// Cancels only the two shared ids; per-download completion notifications stay. mContext
		// must already be set, which onCreate does.
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_PAUSE_FAIL.hashCode());
		manager.cancel(NOTIFICATION_PROGRESS.hashCode());
	}

	/**
	 * 注册广播
	 */
	private void registReceiver() {
		if (mNetworkChangeReceiver == null) {
			mNetworkChangeReceiver = new NetworkChangeReceiver();
		}
		// The action string equals ConnectivityManager.CONNECTIVITY_ACTION, which onReceive
		// checks.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mNetworkChangeReceiver, filter);
	}

	/**
	 * 注销广播
	 */
	private void unRegistReceiver() {
		if (mNetworkChangeReceiver != null) {
			unregisterReceiver(mNetworkChangeReceiver);
			mNetworkChangeReceiver = null;
		}
	}

	/**
	 * 网络状态改变广播
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The shared network type is reset to -1 on every broadcast, before the action is
			// checked.
			GVariables.NETWORK_TYPE = -1;
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (Utils.isNetworkAvailable(context)) {
					// On mobile data a running task is paused and pauseAll asks the user whether
					// to continue; with no task running nothing happens. Lost connectivity changes
					// nothing here.
					if (Utils.isMobile(context)) {
						synchronized (DownLoadService.this) {
							if (mTask != null) {
								DownLoadInfo info = mTask.pause(true,
										DownLoadStatus.STATE_PAUSE, false);
								updateDownloadInfoList(info);
								mTask = null;
								pauseAll(info);
							}
						}
					} else if (ConnectivityManager.TYPE_WIFI == Utils.getNetType(context)) {
						// On wifi the restart is posted to mHandler, which calls reStartAllItem.
						if (mHandler != null) {
							mHandler.sendEmptyMessage(WIFI_HAS_CONNECTED);
						}
					}
				}
			}
		}
	}
}
