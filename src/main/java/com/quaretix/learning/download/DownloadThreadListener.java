/*
 * Called on the download thread itself, not the main thread. onProgressUpdate and onFailed run
 * while holding a lock on the listener.
 */
package com.quaretix.learning.download;

/**
 * What one DownloadThread reports to its DownloadTask: bytes written since the last report, the end
 * of its range, or a failure code (DownloadTask.FAILE_*).
 */
public interface DownloadThreadListener {
	void onProgressUpdate(long length);

	void onSuccess();

	void onFailed(int errorCode);
}
