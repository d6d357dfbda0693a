/*
 * Client-side singleton that starts and binds DownLoadService, forwards task commands to it over
 * the IdownLoadInterface binder, and fans service events out to registered DownloadListeners. Each
 * command first calls isServiceConnection, which starts and binds the service when no binder is
 * held and otherwise returns at once; a command issued before the connection arrives is skipped
 * without error. Once connected, the manager registers mCallback with the service, and each event
 * is wrapped in an ItemInfo, posted to mHandler and delivered by callBack to every listener on the
 * handler's thread. unbindService tears this down only when no task is running; otherwise it posts
 * a notification and stays bound.
 */
package com.quaretix.learning.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;

import com.quaretix.learning.R;
import com.quaretix.learning.ui.more.ACDownload;
import com.quaretix.learning.utils.LogUtil;

import java.io.File;
import java.util.HashSet;

public class DownLoadManager {
	/**
	 * Message codes used by both mHandler and callBack; each value is distinct so both switches
	 * can dispatch on them.
	 */
	public static final int CALL_BACK_SUCCESS = 200;
	public static final int CALL_BACK_FAIL = 201;
	public static final int CALL_BACK_STATUS_CHANGE = 202;
	public static final int CALL_BACK_PROGRESS = 203;
	public static final int CALL_BACK_PAUSE_ALL = 204;
	/**
	 * Evaluates to 20,971,520 bytes.
	 */
	public static final int SMALL_TOTAL = 20*1024*1024;
	public static final int THREAD_COUNT = 3;
	/**
	 * getInstance creates it on the first call; unbindService sets it back to null.
	 */
	private static DownLoadManager mInstance;
	public static String  TAG = "DownLoadManager";

	private HashSet<DownloadListener> mListeners = new HashSet<DownloadListener>(); 
	/**
	 * Static and public, so it reflects the last connect or disconnect seen by any instance; it
	 * becomes true only when asInterface returns a binder.
	 */
	public static boolean isBind = false;
	private Context mContext;
	private IdownLoadInterface mService;
	private BindListener mBindListener;

	public interface BindListener {

		void bindSuccess();

		void onDisconnected();
	}

	/**
	 * onServiceConnected tells mBindListener before registering mCallback, so service events reach
	 * listeners only after bindSuccess has returned; registerCallback goes through
	 * isServiceConnection, which returns at once here because mService is already set.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IdownLoadInterface.Stub.asInterface(service);
			if (mService != null) {
				isBind = true;
				if (mBindListener != null) {
					mBindListener.bindSuccess();
				}
				registerCallback(mCallback);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mService makes the next command start and rebind the service through
			// isServiceConnection.
			mService = null;
			if (mBindListener != null) {
				mBindListener.onDisconnected();
			}
			isBind = false;
		}
	};

	
	/**
	 * One service event. data holds the error code for a failure and the status for a status
	 * change, and is -1 otherwise; path is a real file path only for success and "NA" otherwise;
	 * progress and total are -1 except for progress events.
	 */
	class ItemInfo{
		public String id;
		public int data;
		public String path;
		public long progress;
		public long total;
		public String downLoadType;
		public ItemInfo(String id, String path, int data, long progress,long total,String type) {
			this.id = id;
			this.data = data;
			this.path = path;
			this.progress = progress;
			this.total = total;
			downLoadType=type;
		}
	}
	
	/**
	 * Posts on every call, even from the handler's own thread, so delivery to listeners is
	 * asynchronous and follows posting order.
	 */
	private void sendMessage(int what, ItemInfo item) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = item;
		mHandler.sendMessage(msg);
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * first calls getInstance; that thread needs a Looper, and every listener callback runs on it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case CALL_BACK_SUCCESS:
				callBack(CALL_BACK_SUCCESS,(ItemInfo)msg.obj);
				LogUtil.d(TAG, "---DownLoadManager-->handler->DownLoadManager.CALL_BACK_SUCCESS");
				break;
			case CALL_BACK_FAIL:
				callBack(CALL_BACK_FAIL,(ItemInfo)msg.obj);
				break;
			case CALL_BACK_STATUS_CHANGE:
				callBack(CALL_BACK_STATUS_CHANGE,(ItemInfo)msg.obj);
				LogUtil.d(TAG, "---DownLoadManager-->handler->DownLoadManager.CALL_BACK_STATUS_CHANGE");
				break;
			case CALL_BACK_PROGRESS:
				callBack(CALL_BACK_PROGRESS,(ItemInfo)msg.obj);
				break;
			case CALL_BACK_PAUSE_ALL:
				callBack(CALL_BACK_PAUSE_ALL,null);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Only repackages service events; the listener calls happen later on mHandler's thread, not on
	 * the thread that invokes these methods.
	 */
	private IDownCallback mCallback = new IDownCallback.Stub() {

		@Override
		public void onFailed(String id, int errorCode,String type) throws RemoteException {
			// Example: onFailed("7", 3, t) posts ItemInfo with id "7", path "NA", data 3, progress
			// -1 and total -1.
			sendMessage(CALL_BACK_FAIL, new ItemInfo(id, "NA", errorCode, -1,-1,type));
		}

		@Override
		public void onSuccess(String id, String path, String type) throws RemoteException {
			sendMessage(CALL_BACK_SUCCESS, new ItemInfo(id, path, -1, -1,-1,type));
		}

		@Override
		public void onProgress(String id, long progress, long total, String type) throws RemoteException {
			sendMessage(CALL_BACK_PROGRESS, new ItemInfo(id, "NA", -1, progress,total,type));
		}

		@Override
		public void onStatusChange(String id, int status, String type) throws RemoteException {
			sendMessage(CALL_BACK_STATUS_CHANGE, new ItemInfo(id, "NA", status, -1,-1,type));
		}

		@Override
		public void onPauseAll() throws RemoteException {
			sendMessage(CALL_BACK_PAUSE_ALL, null);
		}

	};
	
	/**
	 * Keeps the application context so the singleton holds no Activity, then starts and binds the
	 * service at once, which sleeps the calling thread for 200 ms.
	 */
	private DownLoadManager(Context context) {
		mContext = context.getApplicationContext();
		isServiceConnection();
	}

	public static DownLoadManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownLoadManager(context);
		}
		return mInstance;
	}
	
	/**
	 * bindService returns before onServiceConnected runs, so mService can still be null after the
	 * 200 ms sleep. The method returns true only once the connection has arrived, and the sleep
	 * blocks the calling thread. startService keeps the
	 * service alive after unbinding until stopService is called.
	 */
	private boolean isServiceConnection() {
		if (mService == null) {
			Intent i = new Intent(mContext, DownLoadService.class);
			mContext.startService(i);
			mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			SystemClock.sleep(200);
		}
		return !(mService == null);
	}
	
	public void unbindService() {
		// getRunningTask also returns 0 when the service is unreachable or the call throws, and
		// any zero leads to full teardown: unregister, unbind, stop.
		int taskNum = this.getRunningTask();
		if (taskNum > 0) {
			// With tasks still running, the service stays bound and listeners stay registered;
			// only a notification is posted.
			this.sendRunningNotification(taskNum);
		} else {
			this.unregisterCallback(mCallback);
			if (mConnection != null && mContext != null) {
				mContext.unbindService(mConnection);
				Intent i = new Intent(mContext, DownLoadService.class);
				mContext.stopService(i);
				isBind = false;
				// Clearing mInstance makes the next getInstance call build and bind a new manager.
				// Once mListeners is null, add and remove do nothing on this instance.
				mInstance = null;
				if(mListeners!=null){
					mListeners.clear();
					mListeners = null;
				}
			}
		}
	}
	

	/**
	 * A RemoteException is only printed, and when the service is unreachable the callback is not
	 * registered and nothing reports it.
	 */
	private void registerCallback(IDownCallback callBack) {
		if (isServiceConnection()) {
			try {
				mService.registerCallback(callBack);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void unregisterCallback(IDownCallback callBack) {
		if (isServiceConnection()) {
			try {
				mService.unregisterCallback(callBack);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * HashSet ignores a listener already present, so adding the same one twice still yields one
	 * call per event.
	 */
	public void addDownloadListener(DownloadListener l) {
		if (mListeners != null) {
			mListeners.add(l);
		}
	}

	public void removeDownloadListener(DownloadListener l) {
		if (mListeners != null && mListeners.contains(l)) {
			mListeners.remove(l);
		}
	}

	private void callBack(int type,ItemInfo item) {
		// PAUSE_ALL is the only code that arrives with a null item. After unbindService, a message
		// still queued reaches no one.
		if (mListeners == null) {
			return;
		}
		// HashSet order is unspecified, so listeners are not called in registration order.
		// Listeners must not add or remove listeners from inside a callback, because the set is
		// being iterated here.
		for (DownloadListener l : mListeners) {
			switch (type) {
			case CALL_BACK_SUCCESS:
				LogUtil.d(TAG, "DownLoad Success "+item.path);
				l.onSuccess(item.id, item.path,item.downLoadType);
				break;
			case CALL_BACK_FAIL:
				LogUtil.d(TAG, "DownLoad Failed "+item.data);
				l.onFailed(item.id, item.data,item.downLoadType);
				break;
			case CALL_BACK_STATUS_CHANGE:
				LogUtil.d(TAG, "DownLoad Status "+item.data);
				l.onStatusChange(item.id, item.data,item.downLoadType);
				break;
			case CALL_BACK_PROGRESS:
				l.onProgress(item.id, item.progress, item.total,item.downLoadType); 
				break;
			case CALL_BACK_PAUSE_ALL:
				l.onPauseAll();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Every command below follows the same pattern: ensure a binder, forward the call, print and
	 * drop any RemoteException; no failure reaches the caller.
	 */
	public void startDownload(DownLoadInfo info) {
		if (isServiceConnection()) {
			try {
				mService.startDownload(info);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}

	
	public void pauseDownload(DownLoadInfo info) {
		if (isServiceConnection()) {
			try {
				mService.pauseDownload(info);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void addDownloadTask(DownLoadInfo  info) {
		if(isServiceConnection()){
			try {
				mService.addDownload(info);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteDownloadTask(String[] id){
		if (isServiceConnection()) {
			try {
				mService.deleteDownload(id);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	} 
	
	/**
	 * Forwards to the service's startDownload, the same call that startDownload makes.
	 */
	public void updateDownload(DownLoadInfo info) {
		if(isServiceConnection()){
			try {
				mService.startDownload(info);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns 0 both when no task runs and when the service cannot be reached, so callers cannot
	 * tell the two cases apart.
	 */
	public int getRunningTask() {
		if (isServiceConnection()) {
			try {
				return mService.getRunningTask();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Free space is available blocks times block size and must be strictly greater than size: with
	 * 4,096-byte blocks and 1,000 free blocks, 4,096,000 bytes are free, so a request of exactly
	 * 4,096,000 returns false. isSDCard selects external storage, otherwise the data partition,
	 * and both branches query StatFs the same way.
	 */
	public static boolean haveSpace(long size,boolean isSDCard) {
		File path;
		long blockSize;
		long blockCount;
		long availCount;
		
		if (isSDCard) {
			path = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(path.getPath());
			blockSize = sf.getBlockSize();
			blockCount = sf.getBlockCount();
			availCount = sf.getAvailableBlocks();
		} else {
			path = Environment.getDataDirectory();
			StatFs sf = new StatFs(path.getPath());
			blockSize = sf.getBlockSize();
			blockCount = sf.getBlockCount();
			availCount = sf.getAvailableBlocks();
		}

		// Logs free space in KB by integer division, so 4,096,000 bytes prints as 4000KB.
		LogUtil.d(TAG, "SDCARD SIZE :" + (availCount * blockSize / 1024) + "KB");
		if((availCount * blockSize)>size)
			return true;
		else
			return false;
	}
	
	/**
	 * Send notification
	 * 
	 * @param runningTaskNumber
	 */
	@SuppressWarnings("deprecation")
	private void sendRunningNotification(int runningTaskNumber) {
		// Any exception, such as a missing resource, is swallowed, so the caller cannot tell
		// whether the notification appeared.
		try {
			String tickerText = mContext.getResources().getString(R.string.download_notification_task_number, "" + runningTaskNumber);
			NotificationManager nm = (NotificationManager) mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			Notification n = new Notification(R.drawable.ic_launcher, tickerText, System.currentTimeMillis());
			Intent i = new Intent(mContext, ACDownload.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(mContext, 0, i, 0);
			n.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.download_service_running), tickerText, pi);
			n.flags = Notification.FLAG_AUTO_CANCEL;
			// Id 0 makes each call replace the earlier notification instead of adding another;
			// FLAG_AUTO_CANCEL clears it when tapped, which opens ACDownload in a new task.
			nm.notify(0, n);
		} catch (Exception e) {}
	}
}
