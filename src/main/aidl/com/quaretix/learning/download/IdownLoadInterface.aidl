package com.quaretix.learning.download;

import com.quaretix.learning.download.DownLoadInfo;
import com.quaretix.learning.download.IDownCallback;

interface IdownLoadInterface {
	boolean startDownload(in DownLoadInfo info);
	boolean pauseDownload(in DownLoadInfo info);
	boolean addDownload(in DownLoadInfo info);
	boolean deleteDownload(in String[] ids);
	boolean updataDownload(in DownLoadInfo info);
	void registerCallback(IDownCallback callback);
	void unregisterCallback(IDownCallback callback);
	int getRunningTask();
}
