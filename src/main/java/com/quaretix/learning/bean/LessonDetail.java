/*
 * A field-only holder for one lesson's detail. Every value is a public String that is null until
 * assigned, whether it holds a number, a flag or text, and the class does no parsing or checking
 * of its own.
 */
package com.quaretix.learning.bean;

/**
 * A lesson's detail, as the intro tab reads it from show.do.
 */
public class LessonDetail {
	public String id;
	public String pic;
	public String domainId;
	public String desc;
	public String category;
	public String regName;
	public String createTime;
	public String lessonTime;
	public String score;
	public String teacher;
	public String number;
	public String select;
	public String name;
	public String evtCount;
	public String starLevelNumber;
	public String lessonGkey;
	public String lessonOrigin;
	public String coursewareId;
	public String tclessonId;
	/**
	 * online and offline are strings rather than booleans, so any test against them compares text.
	 */
	public String online;
	public String offline;
	public String offlineMessage;
	public String filenameext;
	public String enterurlmobile;
	public String evlStatus;
	public String examStatus;
	public String evlDesc;
	public String examDesc;
	public String exitplaytime;
	public String iEnty;
	public String total_time;
	public String total_open_amount;
}
