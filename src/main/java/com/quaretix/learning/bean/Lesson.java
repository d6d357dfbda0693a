/*
 * A plain holder with no methods, whose public fields are null until assigned. Numeric-looking
 * values such as score, totalTime and passMark are strings too, so readers parse them.
 */
package com.quaretix.learning.bean;

/**
 * A row of the lesson and exam lists.
 */
public class Lesson {
	public String id;
	public String domain_id;
	public String title;
	public String mark;
	public String select;
	public String time_answer;
	public String img_url;
	public String desc;
	public String comment;
	public String score;
	public String totalTime;
	public String selectdate;
	public String userselectlesson_id;
	public String lesson_code;
	public String status;
	public String currentProgress;
	public String currentTime;
	public String time_start;
	public String time_end;
	public String passMark;
}
