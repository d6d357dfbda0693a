/*
 * Extends DownLoadInfo with fields the app keeps next to the download itself. The constructor
 * passes its eleven arguments unchanged to DownLoadInfo, and the rest are plain getter and setter
 * pairs. The play fields are strings even when they hold numbers, so readers parse them, as
 * ActivityPlayerMedia does with the play time and the play count.
 */
package com.quaretix.learning.download;

/**
 * A download row as the app keeps it: the task plus its error code, the unpacked or local path,
 * the offline play record (begin day, position, time, count, courseware, origin, class lesson, last
 * play time) and the list's progress, speed and selection.
 */
public class GameDownloadInfo extends DownLoadInfo {

	private int errorCode;
	private String localUrl;
	/**
	 * The record's day as yyyy-MM-dd, when ActivityPlayerMedia creates the record.
	 */
	private String playTimeBegin;
	/**
	 * ActivityPlayerMedia stores the video position here in milliseconds when it creates a record.
	 */
	private String playTimeEnd;
	/**
	 * Seconds played, which ActivityPlayerMedia sums over the day's pauses.
	 */
	private String playTimeTime;
	/**
	 * The play count as a string, starting at "1".
	 */
	private String playTimes;
	private String playCoursewareId;
	private String playLessonOrigin;
	private String playTclessonId;
	/**
	 * The time of the last save, formatted as yyyy-MM-dd HH:mm:ss.
	 */
	private String playCurrectTime;
	private int downloadProgress;
	private int downloadSpeed;
	private boolean selected;
	private String path;

	public GameDownloadInfo(String downLoadId, String downLoadUrl, String iconLoadUrl, String downLoadType, String title,
			String summary, int downLoadState, long totalSize, long completeSize, String downLoadTheradInfos,
			String additional) {
		super(downLoadId, downLoadUrl, iconLoadUrl, downLoadType, title, summary, downLoadState, totalSize, completeSize,
				downLoadTheradInfos, additional);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getPlayTimeBegin() {
		return playTimeBegin;
	}

	public void setPlayTimeBegin(String playTimeBegin) {
		this.playTimeBegin = playTimeBegin;
	}

	public String getPlayTimeEnd() {
		return playTimeEnd;
	}

	public void setPlayTimeEnd(String playTimeEnd) {
		this.playTimeEnd = playTimeEnd;
	}

	public String getPlayTimeTime() {
		return playTimeTime;
	}

	public void setPlayTimeTime(String playTimeTime) {
		this.playTimeTime = playTimeTime;
	}

	public String getPlayTimes() {
		return playTimes;
	}

	public void setPlayTimes(String playTimes) {
		this.playTimes = playTimes;
	}

	public String getPlayCoursewareId() {
		return playCoursewareId;
	}

	public void setPlayCoursewareId(String playCoursewareId) {
		this.playCoursewareId = playCoursewareId;
	}

	public String getPlayLessonOrigin() {
		return playLessonOrigin;
	}

	public void setPlayLessonOrigin(String playLessonOrigin) {
		this.playLessonOrigin = playLessonOrigin;
	}

	public String getPlayTclessonId() {
		return playTclessonId;
	}

	public void setPlayTclessonId(String playTclessonId) {
		this.playTclessonId = playTclessonId;
	}

	public String getPlayCurrectTime() {
		return playCurrectTime;
	}

	public void setPlayCurrectTime(String playCurrectTime) {
		this.playCurrectTime = playCurrectTime;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public int getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(int downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
