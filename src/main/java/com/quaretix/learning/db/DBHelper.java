/*
 * Opens the learning.db SQLite file at version 1 and, when the file is first created, runs the
 * CREATE statements for the configuration, push message, search history and exam-save tables.
 */
package com.quaretix.learning.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaretix.learning.utils.LogUtil;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";

	private static final String LESSON_DB_NAME = "learning.db";
	private static final int LESSON_DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, LESSON_DB_NAME, null, LESSON_DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.e(TAG, "onCreate");
		// All four tables are created in one transaction: if any statement throws,
		// setTransactionSuccessful is skipped and endTransaction in finally rolls back every
		// statement.
		db.beginTransaction();
		try {
			db.execSQL(TableSchema.Configuration.CREATE_TABLE);
			db.execSQL(TableSchema.PushMsg.CREATE_TABLE);
			db.execSQL(TableSchema.SearchHistory.CREATE_TABLE);
			db.execSQL(TableSchema.CacheExamSave.CREATE_TABLE);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.e(TAG, oldVersion + "<-->" + newVersion);
        // Runs only when the stored version is below LESSON_DB_VERSION; the ALTER runs first, then
        // onCreate executes the CREATE statements again.
        db.execSQL("ALTER TABLE configuration ADD COLUMN " + "xxx");
        onCreate(db);
	}

}
