package com.quaretix.learning.download;

interface IDownCallback {
	void onFailed(String id, int errorCode, String type);
	void onSuccess(String id, String path, String type);
	void onProgress(String id, long progress, long total, String type);
	void onStatusChange(String id, int status, String type);
	void onPauseAll();
}
