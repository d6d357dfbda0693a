/*
 * Defines the SQLite schema as string constants: each nested class names one table, its columns
 * and the CREATE TABLE statement built from them, and the outer class exposes the content URI for
 * the provider authority. Every table takes its key column from BaseColumns._ID, declared INTEGER
 * PRIMARY KEY AUTOINCREMENT, so row ids only grow and are not reused after deletion. The two
 * download tables share their common column names through one package-private interface, then each
 * adds the same playback columns. Because every statement uses IF NOT EXISTS, running it against a
 * database that already has the table changes nothing, so editing a column list here does not
 * alter tables already created.
 */
package com.quaretix.learning.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class TableSchema {
    public static final String AUTHORITY = "com.quaretix.learning.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Key/value store where both columns reject null but neither is unique, so inserting the same
     * field twice leaves two rows.
     */
    public static class Configuration implements BaseColumns {
        public final static String TABLE_NAME = "configuration";
        public final static String KEY_NAME = "field";
        public final static String VALUE_NAME = "status";
        /**
         * The assembled statement reads CREATE TABLE IF NOT EXISTS configuration ( _id INTEGER
         * PRIMARY KEY AUTOINCREMENT,field TEXT NOT NULL,status TEXT NOT NULL).
         */
        public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ( " + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_NAME + " TEXT NOT NULL," + VALUE_NAME + " TEXT NOT NULL" + ")";

    }

    /**
     * One row per saved answer; the four id columns are required text, while answer may be null.
     */
    public static final class CacheExamSave implements BaseColumns{
        public static final String TABLE_NAME = "exam_save";

        public static final String RESULTID = "resultId";
        public static final String ARRANGEID = "arrangeId";
        public static final String PAPERID = "paperId";
        public static final String QUESTIONID = "questionId";
        public static final String ANSWER = "answer";
        public static final String CREATEDATE = "createDate";

        /**
         * When an insert omits createDate, SQLite's CURRENT_DATE fills it with the current UTC
         * date as YYYY-MM-DD text.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ( " + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + RESULTID + " TEXT  NOT NULL,"
                + ARRANGEID + " TEXT  NOT NULL,"
                + PAPERID + " TEXT  NOT NULL,"
                + QUESTIONID + " TEXT  NOT NULL,"
                + ANSWER + " TEXT,"
                + CREATEDATE+ " DATE DEFAULT CURRENT_DATE"
                +")";
    }

    public static final class SearchHistory implements BaseColumns {
        public final static String TABLE_NAME = "search_history";
        public final static String TITLE = "title";
        public final static String TIME = "time";
        /**
         * Only title is required; time has no default, so rows inserted without it hold null.
         */
        public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ( " + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TITLE + " TEXT NOT NULL," + TIME + " TEXT " + ")";
    }

    public static final class PushMsg implements BaseColumns {
        public static final String TABLE_NAME = "push_msg";
        public static final String NOTICEID = "noticeId";
        public static final String TITLE = "title";
        public static final String NOTICEUSERID = "noticeuserId";
        public static final String READ = "read";
        public static final String USER = "user";
        public static final String CREATEDATE = "createdate";

        /**
         * title and createdate are the only NOT NULL columns here; read, user and both id columns
         * accept null.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ( " + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NOTICEID + " TEXT,"
                + TITLE + " TEXT NOT NULL,"
                + NOTICEUSERID + " TEXT,"
                + READ + " TEXT,"
                + USER + " TEXT,"
                + CREATEDATE + " TEXT NOT NULL" + ")";
    }

    /**
     * Package-private, so code outside this package reaches these names only through OfflineFile
     * and DownloadGame, which inherit them, along with _ID from BaseColumns, by implementing this
     * interface.
     */
    interface DownloadBaseColumns extends BaseColumns {
        public static final String DOWNLOAD_ID = "download_id";
        public static final String TITLE = "title";
        public static final String SUMMARY = "summary";
        public static final String ICON_URL = "icon_url";
        public static final String DOWNLOAD_URL = "download_url";
        public static final String DOWNLOAD_TYPE = "download_type";
        public static final String DOWNLOAD_STATE = "download_state";
        /**
         * The size columns are declared TEXT below, so SQLite's TEXT affinity stores numeric
         * values written to them as text.
         */
        public static final String TOTAL_SIZE = "total_size";
        public static final String COMPLETE_SIZE = "complete_size";
        public static final String DOWNLOAD_THREAD_INFOS = "download_thread_infos";
        public static final String ADDITIONAL_INFO = "additional_info";

    }

    /**
     * Declares the same extra column constants, with the same values, as DownloadGame; the two
     * tables differ only in TABLE_NAME.
     */
    public static final class OfflineFile implements DownloadBaseColumns {
        public static final String TABLE_NAME = "offline_file";
        public static final String GAME_ERROR_CODE = "error_code";
        public static final String LOCAL_URL = "local_url";
        public static final String PLAY_TIME_DATA = "play_time_data";
        public static final String PLAY_TIME_TIME = "play_time_time";
        public static final String PLAY_TIME_POSITION = "play_time_position";
        public static final String PLAY_COURSEWAREID = "coursewareId";
        public static final String PLAY_LESSONORIGIN = "lessonOrigin";
        public static final String PLAY_TCLESSONID = "tclessonId";
        public static final String PLAY_TIME_CURECTTIME = "play_time_currectTime";
        public static final String PLAY_TIMES = "play_times";


        /**
         * Column order follows this statement rather than the interface: download_type comes
         * before download_url and icon_url. Every column besides _id is nullable TEXT.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ( " + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DOWNLOAD_ID + " TEXT ,"
                + TITLE + " TEXT ,"
               + SUMMARY + " TEXT ,"
                + DOWNLOAD_TYPE + " TEXT,"
                + DOWNLOAD_URL + " TEXT,"
                + ICON_URL + " TEXT,"
                + DOWNLOAD_STATE + " TEXT,"
                + TOTAL_SIZE + " TEXT,"
                + COMPLETE_SIZE + " TEXT,"
                + DOWNLOAD_THREAD_INFOS + " TEXT,"
                + ADDITIONAL_INFO + " TEXT,"
                + GAME_ERROR_CODE + " TEXT,"
                + LOCAL_URL + " TEXT,"
                + PLAY_TIME_DATA + " TEXT," + PLAY_TIME_TIME
                + " TEXT," + PLAY_TIME_POSITION + " TEXT,"
                + PLAY_COURSEWAREID + " TEXT,"
                + PLAY_LESSONORIGIN + " TEXT,"
                + PLAY_TCLESSONID + " TEXT,"
                + PLAY_TIME_CURECTTIME + " TEXT,"
                + PLAY_TIMES + " TEXT"
                + " )";
    }

    public static final class DownloadGame implements DownloadBaseColumns {
        public static final String TABLE_NAME = "download_game";
        public static final String GAME_ERROR_CODE = "error_code";
        public static final String LOCAL_URL = "local_url";
        public static final String PLAY_TIME_DATA = "play_time_data";
        public static final String PLAY_TIME_TIME = "play_time_time";
        public static final String PLAY_TIME_POSITION = "play_time_position";
        public static final String PLAY_COURSEWAREID = "coursewareId";
        public static final String PLAY_LESSONORIGIN = "lessonOrigin";
        public static final String PLAY_TCLESSONID = "tclessonId";
        public static final String PLAY_TIME_CURECTTIME = "play_time_currectTime";
        public static final String PLAY_TIMES = "play_times";


        /**
         * The column list matches OfflineFile.CREATE_TABLE exactly, so a change meant for both
         * tables has to be made in both strings.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ( " + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DOWNLOAD_ID + " TEXT ,"
                + TITLE + " TEXT ,"
                + SUMMARY + " TEXT ,"
                + DOWNLOAD_TYPE + " TEXT,"
                + DOWNLOAD_URL + " TEXT,"
                + ICON_URL + " TEXT,"
                + DOWNLOAD_STATE + " TEXT,"
                + TOTAL_SIZE + " TEXT,"
                + COMPLETE_SIZE + " TEXT,"
                + DOWNLOAD_THREAD_INFOS + " TEXT,"
                + ADDITIONAL_INFO + " TEXT,"
                + GAME_ERROR_CODE + " TEXT,"
                + LOCAL_URL + " TEXT,"
                + PLAY_TIME_DATA + " TEXT," + PLAY_TIME_TIME
                + " TEXT," + PLAY_TIME_POSITION + " TEXT,"
                + PLAY_COURSEWAREID + " TEXT,"
                + PLAY_LESSONORIGIN + " TEXT,"
                + PLAY_TCLESSONID + " TEXT,"
                + PLAY_TIME_CURECTTIME + " TEXT,"
                + PLAY_TIMES + " TEXT"
                + " )";
    }

}
