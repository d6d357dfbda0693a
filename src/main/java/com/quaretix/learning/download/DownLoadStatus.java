/*
 * Integer codes for a download's lifecycle, from not downloaded (-1) through failed, downloading,
 * waiting and paused to succeeded (4).
 */
package com.quaretix.learning.download;

public class DownLoadStatus {
    public static final int STATE_NOT_DOWN = -1;//未下载
    public static final int STATE_FAILED = 0;//下载失败
    public static final int STATE_DOWNLOADING = 1;//下载中
    public static final int STATE_WAIT = 2; //等待下载(只有在网络变化的时候才会进入到这个状态）
    public static final int STATE_PAUSE = 3; //下载暂停
    public static final int STATE_SUCCESS = 4; //下载成功
}
