/*
 * Callbacks reporting one download's success, failure, byte progress or status change by id, plus
 * one notice when all downloads pause.
 */
package com.quaretix.learning.download;

public interface DownloadListener {
    public void onSuccess(String downloadId, String packageName,String filePath);


    public void onFailed(String downloadId, int errorCode,String errorMessage);


    public void onProgress(String downloadId, long receivedBytes,long totalBytes, String networkSpeed);


    public void onStatusChange(String downloadId, int status ,String message);


    public void onPauseAll();
}
