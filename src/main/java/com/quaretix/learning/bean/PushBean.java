/*
 * Moves a notice between server JSON and local storage. The JSON constructor fills the four fields
 * the server sends, and the getters and setters carry all six fields to and from the table.
 */
package com.quaretix.learning.bean;

import org.json.JSONObject;

/**
 * A notice: one item of the server's notice list, and one row of the push table.
 */
public class PushBean {

	private String noticeId;
	private String title;
	private String noticeuserId;
	private String createdate;
	/**
	 * The read state is kept as a string, not a boolean.
	 */
	private String isread;
	private String user;

	public PushBean() {
	}

	/**
	 * optString yields an empty string rather than null for a missing key. isread and user are not
	 * read from the JSON, so they stay null here.
	 */
	public PushBean(JSONObject obj) {
		noticeId = obj.optString("noticeId");
		title = obj.optString("title");
		noticeuserId = obj.optString("noticeuserId");
		createdate = obj.optString("createdate");
	}

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNoticeuserId() {
		return noticeuserId;
	}

	public void setNoticeuserId(String noticeuserId) {
		this.noticeuserId = noticeuserId;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public String getIsread() {
		return isread;
	}

	public void setIsread(String isread) {
		this.isread = isread;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
