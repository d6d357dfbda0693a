/*
 * Collects key/value pairs into one org.json object that toString serialises. Every add goes
 * through put, which catches and logs any JSONException, so callers never see one.
 */
package com.quaretix.learning.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object key by key. A key added again becomes an array of its values, and a key
 * added with a JsonUtils is always an array of objects.
 */
public class JsonUtils {

	private final JSONObject mJson = new JSONObject();

	public void add(String key, String value) {
		put(key, value, false);
	}

	public void add(String key, int value) {
		put(key, value, false);
	}

	public void add(String key, JsonUtils value) {
		put(key, value.mJson, true);
	}

	private void put(String key, Object value, boolean array) {
		try {
			// A nested JsonUtils starts a one-element array. Later ones under that key are
			// appended by accumulate, since the value is then already a JSONArray.
			if (array && !mJson.has(key)) {
				mJson.put(key, new JSONArray().put(value));
			} else {
				mJson.accumulate(key, value);
			}
		} catch (JSONException e) {
			LogUtil.e("JsonUtils", e.toString());
		}
	}

	@Override
	public String toString() {
		return mJson.toString();
	}
}
