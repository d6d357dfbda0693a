/*
 * Exposes the offline_file and download_game tables through a ContentProvider whose UriMatcher
 * turns each operation path into an integer code. Each request resolves the code first and then
 * picks the table: OFFLINE_GAME paths use offline_file and DOWNLOAD_GAME paths use download_game.
 * The DBHelper built in onCreate supplies the database for every call. Inserts, deletes and
 * updates report changes through the content resolver so that cursors from query can react.
 */
package com.quaretix.learning.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quaretix.learning.utils.LogUtil;

/**
 * This provider serves the download_game and offline_file tables under authority
 * com.quaretix.learning.provider. Each operation has its own path: query answers only the *_ALL
 * paths, insert only *_INSERT, delete only *_DELETE and update only *_UPDATE.
 */
public class DBProvider extends ContentProvider {

	private DBHelper mDbHelper;
	/**
	 * Each insert, delete and update sets this from getWritableDatabase at its start, so it holds
	 * the handle of the latest write call.
	 */
	private SQLiteDatabase mSqlDb;
	public static final String TAG = "DBProvider";
	public final static String PATH_OFFLINE_GAME_ALL = "offline_game_all";//查询所有
	public final static String PATH_OFFLINE_GAME_INSERT = "offline_game_insert";//增加
	public final static String PATH_OFFLINE_GAME_DELETE = "offline_game_delete";//删除
	public final static String PATH_OFFLINE_GAME_UPDATE = "offline_game_update";//更新

	public final static String PATH_DOWNLOAD_GAME_ALL = "download_game_all";//查询所有
	public final static String PATH_DOWNLOAD_GAME_INSERT = "download_game_insert";//增加
	public final static String PATH_DOWNLOAD_GAME_DELETE = "download_game_delete";//删除
	public final static String PATH_DOWNLOAD_GAME_UPDATE = "download_game_update";//更新

	/**
	 * The match codes only need to differ from one another and from UriMatcher.NO_MATCH; the 70s
	 * are offline_file paths and the 80s are download_game paths.
	 */
	private final static int OFFLINE_GAME_ALL = 70;
	private final static int OFFLINE_GAME_INSERT = 71;
	private final static int OFFLINE_GAME_DELETE = 72;
	private final static int OFFLINE_GAME_UPDATE = 73;

	private final static int DOWNLOAD_GAME_ALL = 80;
	private final static int DOWNLOAD_GAME_INSERT = 81;
	private final static int DOWNLOAD_GAME_DELETE = 82;
	private final static int DOWNLOAD_GAME_UPDATE = 83;

	private final static UriMatcher mUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {

		mUriMatcher.addURI("com.quaretix.learning.provider", PATH_DOWNLOAD_GAME_ALL, DOWNLOAD_GAME_ALL);
		mUriMatcher.addURI("com.quaretix.learning.provider", PATH_DOWNLOAD_GAME_INSERT, DOWNLOAD_GAME_INSERT);
		mUriMatcher.addURI("com.quaretix.learning.provider", PATH_DOWNLOAD_GAME_DELETE, DOWNLOAD_GAME_DELETE);
		mUriMatcher.addURI("com.quaretix.learning.provider", PATH_DOWNLOAD_GAME_UPDATE, DOWNLOAD_GAME_UPDATE);

		mUriMatcher.addURI("com.quaretix.learning.provider", PATH_OFFLINE_GAME_ALL, OFFLINE_GAME_ALL);
		mUriMatcher.addURI("com.quaretix.learning.provider", PATH_OFFLINE_GAME_INSERT, OFFLINE_GAME_INSERT);
		mUriMatcher.addURI("com.quaretix.learning.provider", PATH_OFFLINE_GAME_DELETE, OFFLINE_GAME_DELETE);
		mUriMatcher.addURI("com.quaretix.learning.provider", PATH_OFFLINE_GAME_UPDATE, OFFLINE_GAME_UPDATE);

	}

	@Override
	public boolean onCreate() {
		// These CREATE statements run on every provider start, beyond the ones DBHelper.onCreate
		// runs when the file is first made; if one throws, onCreate fails with it.
		mDbHelper = new DBHelper(getContext());
		mDbHelper.getReadableDatabase().execSQL(TableSchema.DownloadGame.CREATE_TABLE);
		mDbHelper.getReadableDatabase().execSQL(TableSchema.OfflineFile.CREATE_TABLE);
		mDbHelper.getReadableDatabase().execSQL(TableSchema.CacheExamSave.CREATE_TABLE);


		// Always true, since mDbHelper was assigned a new object just above.
		return mDbHelper != null;
	}



	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		LogUtil.d(TAG, "DBProvider ------------------------------ query uri: "
				+ uri);

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;

		// Any other path returns null before the database is queried.
		int match = mUriMatcher.match(uri);
		switch (match) {
			case OFFLINE_GAME_ALL:
				qb.setTables("offline_file");
				break;

			case DOWNLOAD_GAME_ALL:
				qb.setTables("download_game");
				break;

			default: return c;
		}


		c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

		if (c != null) {
			// Cursors of both tables watch the one TableSchema.CONTENT_URI, so a change notified
			// there or under a row id appended to it reaches cursors of either table.
			c.setNotificationUri(getContext().getContentResolver(),
                    TableSchema.CONTENT_URI);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		LogUtil.d(TAG, "DBProvider ------------------------------ insert uri: "
				+ uri);
		mSqlDb = mDbHelper.getWritableDatabase();

		long rowId;
		int match = mUriMatcher.match(uri);
		switch (match) {
			case DOWNLOAD_GAME_INSERT:
				rowId = mSqlDb.insert(
						"download_game", null,
						contentvalues);
				// SQLiteDatabase.insert returns -1 on failure, so only a real row id builds the
				// callback URI; row 12 gives CONTENT_URI/12. The URI does not name the table, so
				// equal row ids in the two tables give the same URI.
				if (rowId > 0) {
					Uri callBackUri = ContentUris.appendId(
							TableSchema.CONTENT_URI.buildUpon(), rowId)
							.build();
					getContext().getContentResolver().notifyChange(callBackUri,
							null);
					return callBackUri;
				}
				break;

			case OFFLINE_GAME_INSERT:
				rowId = mSqlDb.insert(
						"offline_file", null,
						contentvalues);
				if (rowId > 0) {
					Uri callBackUri = ContentUris.appendId(
							TableSchema.CONTENT_URI.buildUpon(), rowId)
							.build();
					getContext().getContentResolver().notifyChange(callBackUri,
							null);
					return callBackUri;
				}
				break;

			default:
				break;
		}

		// Reached for an unmatched path or a failed insert, so callers get a SQLException rather
		// than a null Uri.
		throw new SQLException("Failed to insert row into" + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LogUtil.d(TAG, "DBProvider ------------------------------ delete uri: "
				+ uri);
		int rowCount = 0;

		int match = mUriMatcher.match(uri);
		mSqlDb = mDbHelper.getWritableDatabase();
		switch (match) {
			case OFFLINE_GAME_DELETE:
				rowCount = mSqlDb.delete("offline_file",
						selection, selectionArgs);
				break;

			case DOWNLOAD_GAME_DELETE:
				rowCount = mSqlDb.delete("download_game",
						selection, selectionArgs);
				break;

			default:
				break;
		}

		// Notifies the request URI itself, such as the offline_game_delete path, not CONTENT_URI,
		// and does so even when no path matched and rowCount is still 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		LogUtil.d(TAG, "DBProvider ------------------------------ update uri: "
				+ uri);

		int rowCount = 0;

		int match = mUriMatcher.match(uri);
		mSqlDb = mDbHelper.getWritableDatabase();
		// With no default branch, an unmatched path leaves rowCount at 0 but still sends the
		// notification below.
		switch (match) {
			case OFFLINE_GAME_UPDATE:
				rowCount = mSqlDb.update("offline_file",
						values, selection, selectionArgs);
				break;

			case DOWNLOAD_GAME_UPDATE:
				rowCount = mSqlDb.update("download_game",
						values, selection, selectionArgs);
				break;

		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowCount;
	}

}
