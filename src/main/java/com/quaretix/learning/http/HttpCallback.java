/*
 * The two outcomes of a request: the reply parsed as JSON, or an error message.
 */
package com.quaretix.learning.http;

import org.json.JSONObject;

/**
 * Result of an HttpPool request, delivered on the main thread.
 */
public interface HttpCallback {
	void onload(JSONObject data);

	void onFailed(String error);
}
