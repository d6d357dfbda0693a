/*
 * Reads and writes the logged-in user's values in a private SharedPreferences file. The private
 * constructor loads every field; saveData writes a login reply and reloads; clearData removes the
 * session keys and reloads. Each getInstance builds a new object, so an instance taken earlier
 * does not see later saves. Missing keys load as empty strings, never as null.
 */
package com.quaretix.learning.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The logged-in user, kept in the SharedPreferences file "User" (which also holds ACLogin's
 * "checkbox"). Each getInstance reads the stored values afresh.
 */
public class User {

	private static final String PREF = "User";
	/**
	 * These are the keys that saveData copies from the reply and clearData removes. "name" is
	 * among them, but saveData then overwrites it with the login name.
	 */
	private static final String[] SESSION_KEYS = { "m0biletoken", "usId", "name", "usercode", "orgname", "mobile",
			"phone", "photo", "usertype1" };

	private final SharedPreferences mPref;

	public String m0biletoken;
	public String usId;
	public String name;
	public String password;
	public String originalName;
	public String usercode;
	public String orgname;
	public String mobile;
	public String phone;
	public String photo;
	public String usertype1;

	private User(Context context) {
		mPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		load();
	}

	public static User getInstance(Context context) {
		// Using the application context keeps the object from holding on to an Activity.
		return new User(context.getApplicationContext());
	}

	private void load() {
		m0biletoken = mPref.getString("m0biletoken", "");
		usId = mPref.getString("usId", "");
		name = mPref.getString("name", "");
		password = mPref.getString("password", "");
		originalName = mPref.getString("originalName", "");
		usercode = mPref.getString("usercode", "");
		orgname = mPref.getString("orgname", "");
		mobile = mPref.getString("mobile", "");
		phone = mPref.getString("phone", "");
		photo = mPref.getString("photo", "");
		usertype1 = mPref.getString("usertype1", "");
	}

	public boolean isLogin() {
		// The user counts as logged in when the stored token is non-empty; after clearData the
		// token is empty, so this returns false.
		return !TextUtils.isEmpty(m0biletoken);
	}

	public String getUserId() {
		return usId;
	}

	/**
	 * Stores the login reply's user fields with the name and password the user logged in with.
	 */
	public void saveData(JSONObject data, String loginName, String pw) {
		SharedPreferences.Editor e = mPref.edit();
		for (String key : SESSION_KEYS) {
			// optString stores an empty string for any key the reply lacks.
			e.putString(key, data.optString(key));
		}
		e.putString("name", loginName);
		e.putString("originalName", loginName);
		e.putString("password", pw);
		e.commit();
		load();
	}

	/**
	 * Logs out: the session's values go, the remembered login name and password stay.
	 */
	public void clearData() {
		SharedPreferences.Editor e = mPref.edit();
		for (String key : SESSION_KEYS) {
			e.remove(key);
		}
		e.commit();
		load();
	}
}
