/*
 * Each instance runs in its own thread for one range. It resumes at startPos plus the bytes
 * already done and requires that the file already exists. It accepts a 206 reply, or a 200 reply
 * when starting at byte 0, then copies the body into the file and updates the shared
 * DownloadThreadInfo after each buffer. The listener must be set before start, because run calls
 * it without a null check.
 */
package com.quaretix.learning.download;

import com.quaretix.learning.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads one range of a DownloadTask's file: a ranged GET from where the range stopped to its
 * end, written at that offset. Each buffer is reported under the listener's lock, which the task's
 * threads share, so their summed progress stays exact. After pause() nothing more is reported, and
 * a failure is reported once.
 */
public class DownloadThread extends Thread {
	private static final String TAG = DownLoadManager.TAG;
	private static final int BUFFER_SIZE = 8 * 1024;
	/**
	 * Twenty seconds, used both for connecting and for each socket read.
	 */
	private static final int TIMEOUT = 20 * 1000;

	private DownloadThreadInfo mInfo;
	private String mUrl;
	private File mFile;
	private DownloadThreadListener mListener;
	/**
	 * volatile, so a pause() from another thread is seen by the read loop without taking the lock.
	 */
	private volatile boolean mPause;

	public DownloadThread(DownloadThreadInfo info, String url, File file) {
		mInfo = info;
		mUrl = url;
		mFile = file;
	}

	public void setDownloadThreadListener(DownloadThreadListener listener) {
		mListener = listener;
	}

	public void pause() {
		mPause = true;
	}

	public DownloadThreadInfo getDownLoadInfo() {
		return mInfo;
	}

	@Override
	public void run() {
		// Resume point: for a range 0–999 with 400 bytes done, the download restarts at byte 400.
		long start = mInfo.getStartPos() + mInfo.getCompeleteSize();
		// A range that is already fully written reports success without sending any request.
		if (start > mInfo.getEndPos()) {
			mListener.onSuccess();
			return;
		}
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		HttpGet httpGet = null;
		InputStream in = null;
		RandomAccessFile out = null;
		try {
			// RandomAccessFile in "rw" mode would create a missing file, so this check is what
			// turns a missing file into a failure.
			if (!mFile.exists()) {
				throw new FileNotFoundException(mFile.getPath());
			}
			httpGet = new HttpGet(mUrl);
			// Both ends are inclusive, so "bytes=400-999" asks for 600 bytes.
			httpGet.addHeader("Range", "bytes=" + start + "-" + mInfo.getEndPos());
			HttpResponse response = client.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			// 416 means the server finds the range unsatisfiable, for example when it lies beyond
			// the file's end.
			if (code == 416) {
				failed(DownloadTask.FAILE_THREAD_416_ERRO);
				return;
			}
			// A server that ignores Range answers 200 with the whole file, usable only from byte 0.
			if (code != 206 && !(code == 200 && start == 0)) {
				LogUtil.e(TAG, "thread responseCode : " + code);
				failed(DownloadTask.FAILE_GET_DOWNLOADURL_ERRO);
				return;
			}
			in = response.getEntity().getContent();
			out = new RandomAccessFile(mFile, "rw");
			out.seek(start);
			byte[] buffer = new byte[BUFFER_SIZE];
			// Inclusive count: with start 400 and end 999, left is 600.
			long left = mInfo.getEndPos() - start + 1;
			int length;
			while (left > 0 && !mPause
					&& (length = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
				out.write(buffer, 0, length);
				left -= length;
				// Progress is counted only after the bytes are written. The pause check under the
				// lock keeps a buffer that lands after another thread's failure from being
				// reported.
				synchronized (mListener) {
					if (mPause) {
						return;
					}
					mInfo.setCompeleteSize(mInfo.getCompeleteSize() + length);
					mListener.onProgressUpdate(length);
				}
			}
			// left is also above 0 when the loop stopped on a pause; failed then stays silent,
			// because mPause is already set.
			if (left > 0) {
				// the body ended before the range did
				failed(DownloadTask.FAILE_THREAD_ERRO);
			} else {
				mListener.onSuccess();
			}
		} catch (FileNotFoundException e) {
			failed(DownloadTask.FAILE_THREAD_FILENOTFOUND_ERRO);
		} catch (ConnectTimeoutException e) {
			failed(DownloadTask.FAILE_THREAD_TIMEOUT_ERRO);
		} catch (SocketTimeoutException e) {
			failed(DownloadTask.FAILE_THREAD_TIMEOUT_ERRO);
		} catch (IOException e) {
			LogUtil.e(TAG, "thread IOException : " + e.toString());
			failed(DownloadTask.FAILE_THREAD_ERRO);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpGet != null) {
				// Aborting releases the connection even when the body was not fully read.
				httpGet.abort();
			}
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Reports once, and not after a pause: the task pauses every thread when one fails.
	 */
	private void failed(int errorCode) {
		// Setting mPause here also stops this thread's own read loop and keeps a second failure
		// code from being sent.
		synchronized (mListener) {
			if (!mPause) {
				mPause = true;
				mListener.onFailed(errorCode);
			}
		}
	}
}
