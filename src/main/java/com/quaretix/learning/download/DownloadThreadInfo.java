/*
 * An instance is built either fresh from two positions, with nothing done, or from its saved JSON.
 * toJsonObject writes the same three keys that the JSON constructor reads, so a round trip keeps
 * both the range and the progress.
 */
package com.quaretix.learning.download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thread's byte range of a download, both ends inclusive, and how many of its bytes are done.
 * Kept as JSON in download_thread_infos so a paused download resumes where each range stopped.
 */
public class DownloadThreadInfo {
	private long mStartPos;
	private long mEndPos;
	/**
	 * volatile, so a read from another thread sees the latest count written by the download
	 * thread.
	 */
	private volatile long mCompeleteSize;

	public DownloadThreadInfo(long startPos, long endPos) {
		mStartPos = startPos;
		mEndPos = endPos;
	}

	/**
	 * getLong throws when a key is missing or is not a number, so a damaged entry fails here
	 * instead of yielding a zero range.
	 */
	public DownloadThreadInfo(JSONObject json) throws JSONException {
		mStartPos = json.getLong("startPos");
		mEndPos = json.getLong("endPos");
		mCompeleteSize = json.getLong("compeleteSize");
	}

	public long getStartPos() {
		return mStartPos;
	}

	public long getEndPos() {
		return mEndPos;
	}

	public long getCompeleteSize() {
		return mCompeleteSize;
	}

	public void setCompeleteSize(long compeleteSize) {
		mCompeleteSize = compeleteSize;
	}

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("startPos", mStartPos);
			json.put("endPos", mEndPos);
			json.put("compeleteSize", mCompeleteSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
