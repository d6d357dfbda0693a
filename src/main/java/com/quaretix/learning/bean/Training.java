/*
 * Serializable so that a whole Training can be put into an Intent or a Bundle. Every field is a
 * public String that is null until set.
 */
package com.quaretix.learning.bean;

import java.io.Serializable;

/**
 * A training class, or a lesson or questionnaire of one.
 */
public class Training implements Serializable {
	/**
	 * Declared explicitly, so the stream id does not change with the class's computed default.
	 */
	private static final long serialVersionUID = 1L;

	public String trainclassId;
	public String beginDate;
	public String endDate;
	public String trainName;
	public String sponsorName;
	public String isOnline;
	public String sign;
	public String lessonName;
	public String lessonId;
	public String domainId;
	public String passedstatus;
	public String beginTime;
	public String endTime;
	public String teacherName;
	public String teacherId;
	public String totalTime;
	public String tclessonId;
	public String stuSubmit;
	public String refObjType;
}
