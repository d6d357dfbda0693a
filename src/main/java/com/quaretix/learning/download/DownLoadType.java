/*
 * String keys for a download's content kind; DownloadManagerUtil matches them with equals to
 * choose per-type handling.
 */
package com.quaretix.learning.download;

public class DownLoadType {
    public static final String VIDEO_TYPE = "download_video_type";//视频
    public static final String NOVEL_TYPE = "download_novel_type";//小说，为漫画添加
    public static final String GAME_TYPE = "download_game_type";
    public static final String APP_TYPE = "download_app_type";//app
}
