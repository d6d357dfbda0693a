/*
 * Downloads one file over HTTP in three parallel byte ranges and can resume from progress saved
 * earlier. The constructor restores the saved ranges and completed size from DownLoadInfo.
 * doInBackground then runs on a worker thread and sends a GET only to read the content length.
 * onPostExecute runs on the main thread: it prepares the local file, splits it into ranges when no
 * usable saved ranges exist, and starts one DownloadThread per range. All threads report to one
 * shared listener, which sums bytes, limits progress callbacks, saves progress to the database now
 * and then, and detects completion; pause saves the ranges as JSON and stops the threads.
 */
package com.quaretix.learning.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quaretix.learning.utils.FileUtil;
import com.quaretix.learning.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs one download in two phases. doInBackground sends a GET only to learn the file length, and
 * onPostExecute splits the file into DOWNLOAD_THREAD_NUM byte ranges and starts one DownloadThread
 * per range. Progress from all threads is summed in mThreadListener.
 */
public class DownloadTask extends AsyncTask<Object, Object, Boolean> {
    public static final String TAG = DownLoadManager.TAG;

    //线程数
    private static final int DOWNLOAD_THREAD_NUM = 3;
    private Context mContext;
    private DownLoadInfo mInfo;
    /**
     * Byte range and progress for each thread. The constructor fills it from saved JSON, and it is
     * null when that JSON is missing or cannot be parsed. onPostExecute rebuilds it when a fresh
     * split is needed.
     */
    private DownloadThreadInfo[] mDownloadThreadInfos;
    private DownloadThread[] mDownloadThreads;
    /**
     * Bytes downloaded across all ranges. The thread listener adds to it, onPostExecute recomputes
     * it from the ranges, and release saves it.
     */
    private long mCompleteLength;
    private File mFile;

    private DownloadListener mDownloadListener;
    /**
     * Becomes true only once onPostExecute has started the threads. release uses it to decide
     * between saving progress and merely setting the cancel flag.
     */
    private boolean mDownloading;
    // 后台服务器文件是否已经更新
    private boolean isFileChange;
    /**
     * Failure codes passed to DownloadListener.onFailed through handleFailed.
     */
    public static final int FAILE_UNKNOWN_ERROR = 10;
    public static final int FAILE_INVALIDATE_URL = 11;
    public static final int FAILE_SERVER_ERROR = 12;
    public static final int FAILE_IOEXCEPTION = 13;
    public static final int FAILE_NO_ENOUGH_SPACE = 14;//剩余存储空间不足
    public static final int FAILE_THREAD_ERRO = 15;
    public static final int FAILE_GET_DOWNLOADURL_ERRO = 16;
    public static final int FAILE_THREAD_416_ERRO = 17;
    public static final int FAILE_THREAD_FILENOTFOUND_ERRO = 18;
    public static final int FAILE_THREAD_TIMEOUT_ERRO = 19;
    /**
     * Set by release when it runs before any thread has started, so that onPostExecute skips
     * splitting and starting threads.
     */
    private boolean cancel;
    private DownloadThreadListener mThreadListener;

    /**
     * Resume data comes from info. If the saved range JSON is null or malformed,
     * mDownloadThreadInfos stays null, and onPostExecute then splits the file from scratch.
     */
    public DownloadTask(Context context, DownLoadInfo info, DownloadListener listener) {
        mContext = context;
        mInfo = info;
        mDownloadListener = listener;
        //断点续传传递线程信息
        mDownloadThreadInfos = getInfoFromJson(info.getDownLoadTheradInfos());
        //断点续传传递完成大小
        mCompleteLength = info.getCompleteSize();
        LogUtil.d(TAG, "DownloadTask----------------mCompleteLength=" + mCompleteLength);

        // One listener shared by every DownloadThread. Its fields are set when the task is built,
        // so partitionSize follows the total size stored at that time, not the length later
        // fetched in doInBackground.
        mThreadListener = new DownloadThreadListener() {

            long lastUpdate = System.currentTimeMillis();
            long partitionSize = getPartition();
            // Starts at the stored completed size, so the first database save happens only after
            // partitionSize more bytes beyond the resume point.
            long lastSize = mInfo.getCompleteSize();

            @Override
            public void onProgressUpdate(long length) {
                // 只在下载中状态（1）累计进度
                if (mInfo.getDownLoadState() != DownLoadStatus.STATE_DOWNLOADING) {
                    return;
                }
                // length is the number of new bytes since that thread's previous report, not a
                // running total.
                mCompleteLength += length;
                // The sum is capped at the total. This way a small overshoot still reaches the
                // equality check below and completes the task.
                if (mCompleteLength > mInfo.getTotalSize()) {
                    //文件大小仅仅靠3个线程的进度累计获取不够准确
                    LogUtil.e(TAG, "current download length > total length");
                    mCompleteLength = mInfo.getTotalSize();
                }
                // Progress reaches the listener at most about once per second, however often the
                // threads report.
                if (System.currentTimeMillis() - lastUpdate > 1 * 1000) {
                    handleProgressChange();
                    lastUpdate = System.currentTimeMillis();
                }
                // Saves progress to the database after each step larger than partitionSize. With a
                // 10 MiB partition and lastSize 0, a save happens once mCompleteLength passes
                // 10,485,760, and lastSize moves to that value.
                if (mCompleteLength < mInfo.getTotalSize()
                        && mCompleteLength - lastSize > partitionSize) {
                    lastSize = mCompleteLength;
                    DownloadManagerUtil.updateDownloadProgress(mContext, mInfo.getDownLoadId(), mCompleteLength, getDownloadThreadInfos(), mInfo.getDownLoadType());
                }
                // Success is detected by byte count alone. A total of zero is excluded, so an
                // unknown or empty length never counts as done.
                if ((mCompleteLength == mInfo.getTotalSize())
                        && mInfo.getTotalSize() != 0) {
                    DownloadManagerUtil.updateDownloadProgress(mContext, mInfo.getDownLoadId(), mCompleteLength, getDownloadThreadInfos(), mInfo.getDownLoadType());
                    handleSuccess();
                }
            }

            @Override
            public void onSuccess() {
                LogUtil.d(TAG, "thread success");
            }

            @Override
            public void onFailed(int erroCode) {
                // 任何线程的failed将导致任务停止
                handleFailed(erroCode);
            }
        };
    }

    @Override
    protected Boolean doInBackground(Object... arg0) {
        //获取网络文件长度

        String downloadUrl = mInfo.getDownLoadUrl();
        LogUtil.d(TAG, "DownLoad url is " + downloadUrl);

        //正在下载
        setDownloadState(DownLoadStatus.STATE_DOWNLOADING);

        if (TextUtils.isEmpty(downloadUrl)) {
            LogUtil.e(TAG, "\u4e0b\u8f7d\u5730\u5740\u4e3a\u7a7a");
            handleFailed(FAILE_INVALIDATE_URL);
        } else {
            HttpClient client = null;
            HttpGet httpGet = null;
            HttpEntity entity = null;
            int responseCode = -1;
            try {
                client = new DefaultHttpClient();
                httpGet = new HttpGet();
                httpGet.setURI(new URI(downloadUrl));
                HttpResponse response = client.execute(httpGet);
                entity = response.getEntity();
                LogUtil.d(TAG
                        , "content type is" + entity.getContentType());

                responseCode = (response.getStatusLine().getStatusCode());
                if (responseCode == 200) {
                    // Only the headers are used here; the body is never read.
                    final long totalLength = entity.getContentLength();
                    // A length different from the stored one counts as a changed server file. The
                    // new total is saved to the database, and isFileChange later makes createFile
                    // discard the saved ranges and delete the local file. A first download, where
                    // the stored total differs from the new length, takes this path too.
                    if (mInfo.getTotalSize() != totalLength) {
                        //远端文件有变更
                        mInfo.setTotalSize(totalLength);
                        DownloadManagerUtil.updateDownloadInfo(mContext, mInfo.getDownLoadId(), "total_size", totalLength, mInfo.getDownLoadType());
                        isFileChange = true;
                    } else {
                        isFileChange = false;
                    }
                    // Sends the listener the current total, which may be new, before any bytes
                    // arrive.
                    handleProgressChange();
                    LogUtil.e(TAG
                            , "total length is :"
                                    + mInfo.getTotalSize() + "isFileChange===" + isFileChange);
                    return true;
                } else {
                    LogUtil.e(TAG
                            , "\u83b7\u53d6\u6587\u4ef6\u957f\u5ea6\u8fd4\u56de\u503c\u9519\u8bef\uff1aresponseCode : "
                                    + responseCode);
                    handleFailed(FAILE_SERVER_ERROR);
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
                LogUtil.e(TAG
                        , "\u83b7\u53d6\u4e0b\u8f7d\u5185\u5bb9\u957f\u5ea6\u51fa\u9519IOException"
                                + ioException.toString());
                handleFailed(FAILE_IOEXCEPTION);
            } catch (Exception e) {
                LogUtil.e(TAG
                        , "\u83b7\u53d6\u4e0b\u8f7d\u5185\u5bb9\u957f\u5ea6\u51fa\u9519\uff1a"
                                + e.toString());
                e.printStackTrace();
                handleFailed(FAILE_UNKNOWN_ERROR);
            } finally {
                // Aborting the request drops the unread body, and shutting down the manager frees
                // the connection.
                httpGet.abort();
                client.getConnectionManager().shutdown();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean backResult) {

        // 分段下载,包括断点续传
        if ((isFileChange || mDownloadThreadInfos == null
                || !FileUtil.existFile(mContext, mInfo.getTitle() + "_"+ mInfo.getDownLoadId(), mInfo.getDownLoadUrl()))
                && backResult && !cancel) {
            //如果存在文件则先清除再重建
            boolean enoughSpace = createFile();
            if (!enoughSpace) {
                // 剩余存储空间不足，创建本地文件失败
                LogUtil.e(TAG, "\u5269\u4f59\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u521b\u5efa\u672c\u5730\u6587\u4ef6\u5931\u8d25\u3002");
                // 任务停止
                mDownloading = false;
                handleFailed(FAILE_NO_ENOUGH_SPACE);
                return;
            } else {
                try {
                    if(mFile == null){
                        //保证不会出现空指针
                        createFile();
                    }
                    // Pre-sizes the file to the full length so that each thread can write at its
                    // own offset. The file is resized only when it is missing or has the wrong
                    // length.
                    if (!mFile.exists()
                            || mFile.length() != mInfo.getTotalSize()) {
                        //rws：文件内容和元数据的每次更新都同步写入存储设备
                        final RandomAccessFile randOut = new RandomAccessFile(mFile, "rws");
                        randOut.setLength(mInfo.getTotalSize());//内容很快就会被更新
                        randOut.close();
                    }
                } catch (FileNotFoundException e) {
                    LogUtil.e(TAG, "FileNotFoundException : " + e.toString());
                    e.printStackTrace();
                    handleFailed(FAILE_UNKNOWN_ERROR);
                    return;
                } catch (IOException e) {
                    LogUtil.e(TAG, "IOException : " + e.toString());
                    handleFailed(FAILE_IOEXCEPTION);
                    e.printStackTrace();
                    return;
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "IllegalArgumentException : " + e.toString());
                    handleFailed(FAILE_IOEXCEPTION);
                    e.printStackTrace();
                    return;
                }
                // 切割文件
                mDownloadThreadInfos = new DownloadThreadInfo[DOWNLOAD_THREAD_NUM];
                // New ranges start empty, so no earlier progress counts.
                mCompleteLength = 0;
                long per = mInfo.getTotalSize() / DOWNLOAD_THREAD_NUM;
                LogUtil.d(TAG
                        , "fen ge wen jian");
                for (int i = 0; i < DOWNLOAD_THREAD_NUM; i++) {
                    if (i == 0) {
                        mDownloadThreadInfos[i] = new DownloadThreadInfo(
                                i * per, (i + 1) * per - 1);
                    } else if (i != DOWNLOAD_THREAD_NUM - 1) {
                        //0-per-1  per=per*1-1 (per*1)-(per*2-1) (per*2)-(per*3-1)
                        mDownloadThreadInfos[i] = new DownloadThreadInfo(
                                i * per, (i + 1) * per - 1);
                    } else {
                        // 剩余的未分给前两个线程的最后一个线程补上
                        //0-per-1  per=per*1-1 (per*1)-(per*2-1) (per*2)-(per*3 +APK % 3 -1)
                        mDownloadThreadInfos[i] = new DownloadThreadInfo(
                                i * per, (i + 1) * per + mInfo.getTotalSize() % DOWNLOAD_THREAD_NUM - 1);
                    }
                }

                LogUtil.d(TAG, "onPostExecute----new------------mCompleteLength=" + mCompleteLength);
            }
        }

        // Starts threads with either the new ranges or the ones restored from saved JSON.
        if (backResult && !cancel) {

            // On the resume path the split block above is skipped, so the file object is created
            // here. isFileChange is false on that path, so createFile does not delete the file.
            if (mFile == null) {
                boolean enoughSpace = createFile();
                if (!enoughSpace) {
                    // 剩余存储空间不足，创建本地文件失败
                    LogUtil.e(TAG, "\u5269\u4f59\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u521b\u5efa\u672c\u5730\u6587\u4ef6\u5931\u8d25\u3002");
                    // 任务停止
                    mDownloading = false;
                    handleFailed(FAILE_NO_ENOUGH_SPACE);
                    return;
                }
            }

            if (mDownloadThreads == null) {
                mDownloadThreads = new DownloadThread[DOWNLOAD_THREAD_NUM];
            }

            // The completed size is rebuilt from each range's own progress rather than the stored
            // total. Restored JSON must hold at least DOWNLOAD_THREAD_NUM entries for this loop.
            mCompleteLength = 0;
            for (int i = 0; i < DOWNLOAD_THREAD_NUM; i++) {
                mCompleteLength += mDownloadThreadInfos[i].getCompeleteSize();
                // All threads share the same file and the same listener, and each writes only its
                // own range.
                mDownloadThreads[i] = new DownloadThread(
                        mDownloadThreadInfos[i], mInfo.getDownLoadUrl(), mFile);
                mDownloadThreads[i]
                        .setDownloadThreadListener(mThreadListener);
                mDownloadThreads[i].start();
                LogUtil.d(TAG, "thread start...");
            }
            LogUtil.d(TAG, "onPostExecute-jixu---------------mCompleteLength=" + mCompleteLength);
        }
        // Only started threads count as downloading; otherwise a later pause would save no ranges
        // over the stored ones.
        mDownloading = backResult && !cancel;
    }


    /**
     * 设置下载的状态
     *
     * @param downloadState 下载状态
     */
    public void setDownloadState(int downloadState) {
        if (mInfo != null)
            mInfo.setDownLoadState(downloadState);
        handleStatusChange(downloadState);
    }

    /**
     * Builds the path as cache directory plus title, an underscore, the id, and the URL suffix.
     * When isFileChange is set, it also clears the saved ranges and deletes any existing file, so
     * the download restarts at zero.
     */
    private boolean createFile() {
        LogUtil.d(TAG, "createFile... ");
        String dirPath = FileUtil.getDownCachePath(mContext, mInfo.getDownLoadType());
        if (dirPath != null) {
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            boolean haveEnoughSpace = DownLoadManager.haveSpace(mInfo.getTotalSize(), true);
            if (haveEnoughSpace) {
                mFile = new File(dirPath + mInfo.getTitle() + "_" + mInfo.getDownLoadId() + FileUtil.getSuffix(mInfo.getDownLoadUrl()));
                if (isFileChange) {
                    mDownloadThreadInfos = null;
                    if (mFile.exists()) {
                        mFile.delete();
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void cancel() {
        cancel = true;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * Marks the task failed, which also stops onProgressUpdate from counting further bytes. The
     * running threads are not stopped here.
     */
    private void handleFailed(int code) {
        LogUtil.e(TAG, "\u4e0b\u8f7d\u5931\u8d25\uff1a" + code);
        mInfo.setDownLoadState(DownLoadStatus.STATE_FAILED);
        if (mDownloadListener != null) {
            mDownloadListener.onFailed(mInfo.getDownLoadId(), code, mInfo.getDownLoadType());
        }
    }

    /**
     * Called from the thread listener once the byte count reaches the total. mFile must be set by
     * then.
     */
    private void handleSuccess() {
        mDownloading = false;
        mInfo.setDownLoadState(DownLoadStatus.STATE_SUCCESS);
        if (mDownloadListener != null) {
            mDownloadListener.onSuccess(mInfo.getDownLoadId(), mFile.getPath(), mInfo.getDownLoadType());
        }
    }

    private void handleStatusChange(int downloadStatus) {
        if (mDownloadListener != null) {
            mDownloadListener.onStatusChange(mInfo.getDownLoadId(),
                    downloadStatus, mInfo.getDownLoadType());
        }
        LogUtil.d(TAG, "handleStatusChange----------------------updateVideoDownloadInfo");
    }

    //更新进度时
    private void handleProgressChange() {
        // No progress is reported while paused, even if a pending update arrives.
        if (mDownloadListener != null) {
            if (mInfo.getDownLoadState() != DownLoadStatus.STATE_PAUSE) {
                mDownloadListener.onProgress(mInfo.getDownLoadId(),
                        mCompleteLength, mInfo.getTotalSize(), mInfo.getDownLoadType());
            }
        }
    }

    /**
     * Matches by download id only, whatever the current state.
     */
    public boolean isDownloading(String downLoadId) {
        return mInfo != null && mInfo.getDownLoadId().equals(downLoadId);
    }

    /**
     * @param isPause  是否停止下载线程并保存进度
     * @param status   要设置的下载状态
     * @param isDelete 是否为删除操作
     * @return DownLoadInfo 当前任务信息
     */
    public DownLoadInfo pause(boolean isPause, int status, boolean isDelete) {
        LogUtil.e(TAG, "pause current downloading program");
        if (isPause) {
            release();
        }
        mInfo.setDownLoadState(status);

        if (status == DownLoadStatus.STATE_SUCCESS ||
                status == DownLoadStatus.STATE_FAILED ||
                isDelete) {
            //完成、出错或删除时不通知状态变化
        } else {
            handleStatusChange(mInfo.getDownLoadState());
        }

        return mInfo;
    }

    /**
     * Before the threads start, it only sets the cancel flag, so onPostExecute starts nothing.
     * After they start, it writes the range JSON and completed size to info and the database, then
     * pauses every thread.
     */
    private void release() {
        if (!mDownloading) {
            cancel();
        } else {
            // 多线程暂存
            mInfo.setDownLoadTheradInfos(getDownloadThreadInfos());
            mInfo.setCompleteSize(mCompleteLength);
            LogUtil.d(TAG, "release------------save in to db=" + mCompleteLength);
            DownloadManagerUtil.updateDownloadProgress(mContext, mInfo.getDownLoadId(), mCompleteLength, getDownloadThreadInfos(), mInfo.getDownLoadType());
        }
        //停止所有下载线程
        if (mDownloadThreads != null) {
            for (int i = 0; i < DOWNLOAD_THREAD_NUM; i++) {
                if (mDownloadThreads[i] != null) {
                    mDownloadThreads[i].pause();
                }
            }
        }
        mDownloading = false;
    }

    /**
     * 获取线程信息
     *
     * @return String json文本
     */
    private String getDownloadThreadInfos() {
        // Pairs each running thread with its stored range by end position, which is unique per
        // range. The stored entry is replaced with the thread's live info, which carries its
        // current completed size. The result is null until the threads exist.
        JSONArray json = new JSONArray();

        if (mDownloadThreads != null && mDownloadThreadInfos != null) {

            for (int i = 0; i < mDownloadThreads.length; i++) {
                for (int j = 0; j < mDownloadThreadInfos.length; j++) {

                    if (mDownloadThreads[i].getDownLoadInfo() != null && mDownloadThreadInfos[j].getEndPos() == mDownloadThreads[i].getDownLoadInfo().getEndPos()) {
                        mDownloadThreadInfos[j] = mDownloadThreads[i].getDownLoadInfo();
                        json.put(mDownloadThreadInfos[j].toJsonObject());
                        LogUtil.d(TAG, "----------------getDownloadThreadInfos----------------------");
                        LogUtil.d(TAG, "-mDownloadThreadInfos[j]===c" + mDownloadThreadInfos[j].getCompeleteSize());
                        LogUtil.d(TAG, "------------mDownloadThreads[i].getDownLoadInfo()--c" + mDownloadThreads[i].getDownLoadInfo().getCompeleteSize());
                        break;
                    }
                }
            }
            return json.toString();
        } else {
            return null;
        }
    }

    /**
     * 从json里面获取信息
     *
     * @param json 线程信息的json文本
     * @return DownloadThreadInfo[]，解析失败时为null
     */
    private DownloadThreadInfo[] getInfoFromJson(String json) {
        // Null or malformed input yields null instead of throwing. The constructor relies on this
        // to fall back to a fresh split.
        DownloadThreadInfo[] info = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            info = new DownloadThreadInfo[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                info[i] = new DownloadThreadInfo(jsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * Bytes between database saves of progress: 4 MiB for files below SMALL_TOTAL, otherwise 10
     * MiB.
     */
    private long getPartition() {
        long partition;
        if (mInfo.getTotalSize() < DownLoadManager.SMALL_TOTAL) {
            partition = 4 * 1024 * 1024;
        } else {
            partition = 10 * 1024 * 1024;
        }
        return partition;
    }

}
