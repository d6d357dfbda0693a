/*
 * Stores and reads offline download records through a ContentResolver, addressing each operation
 * with its own path segment appended to TableSchema.CONTENT_URI. Adds map a GameDownloadInfo into
 * ContentValues and first run a count query so that no second row with the same download_id exists
 * (or, in the date-aware path, the same download_id and play_time_data). They return the new row
 * id parsed from the URI the provider hands back. Updates and deletes build a download_id where
 * clause and return the affected row count. Queries turn each cursor row back into a
 * GameDownloadInfo with its progress recomputed. In the insert, update, delete and list-query
 * paths, SQL, null-pointer and illegal-argument exceptions are logged and reported as 0 or null
 * instead of being thrown.
 */
package com.quaretix.learning.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.quaretix.learning.download.DownLoadInfo;
import com.quaretix.learning.download.DownLoadStatus;
import com.quaretix.learning.download.DownloadManagerUtil;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state: every method is static and gets the ContentResolver from the Context passed in.
 */
public class OfflineDBManager {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    public static final String TAG = "OfflineDBManager";

    /**  添加 start ***/

    /**
     * 添加多个下载信息
     *
     * @param context
     * @param gameDownloadInfos
     */
    public static void addGameDownloadInfo(Context context, List<DownLoadInfo> gameDownloadInfos) {
        // Size is read once, and each element goes through the DownLoadInfo overload because of
        // its static type, which selects the id-only duplicate check; per-record row ids and
        // failures are discarded.
        int size = gameDownloadInfos.size();
        for (int i = 0; i < size; i++) {
            addGameDownloadInfo(context, gameDownloadInfos.get(i));
        }
    }

    /**
     * 添加一个下载信息
     *
     * @param context
     * @param gameDownloadInfo
     */
    public static int addGameDownloadInfo(Context context, DownLoadInfo gameDownloadInfo) {
        //mDownLoadId 和 mTitle不能等于null
        if (judgeDownloadInfoAvailable(gameDownloadInfo)) {
            // Returns the new row id, or 0 when a row with this download_id already exists or the
            // provider call fails.
            return addGameDownloadInfoSQL(context, gameDownloadInfo);
        }
        // 0 also signals rejected input, so a caller cannot tell an invalid record from a
        // duplicate or a failed insert.
        return 0;
    }

    /**
     * 判断下载信息是否合法
     *
     * @param gameDownloadInfo
     * @return
     */
    private static boolean judgeDownloadInfoAvailable(DownLoadInfo gameDownloadInfo) {
        boolean flag = false;
        // Valid only when both the download id and the title are non-null and non-empty; for
        // example id "a1" with title "" gives false. The record itself must be non-null, since its
        // getters are called directly.
        flag = !TextUtils.isEmpty(gameDownloadInfo.getDownLoadId())
                && !TextUtils.isEmpty(gameDownloadInfo.getTitle());
        LogUtil.i(TAG, "=judgeDownloadInfoAvailability()=flag=" + flag);
        return flag;
    }

    /**
     * 添加一个下载信息<br>
     * 的SQL实现方式
     *
     * @param context
     * @param gameDownloadInfo
     * @return
     */
    private static int addGameDownloadInfoSQL(Context context, DownLoadInfo downLoadInfo) {
        ContentResolver resolver = context.getContentResolver();
        // The argument must actually be a GameDownloadInfo; otherwise the cast throws
        // ClassCastException, which is not among the exceptions caught below.
        GameDownloadInfo gameDownloadInfo=(GameDownloadInfo) downLoadInfo;
        ContentValues values = new ContentValues();
        values.put("download_id", gameDownloadInfo.getDownLoadId());
        setContentValuesWithGameDownloadInfo(gameDownloadInfo, values);
        int result = 0;
        try {
            //判断是否已经存在了
            int count = getGameDownloadInfoCount(context, downLoadInfo.getDownLoadId());
            if (count <= 0) {
                // The provider returns a URI whose last segment carries the new row id.
                Uri insertedUri = resolver.insert(Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_insert"), values);
                if (insertedUri != null) {
                    // A last segment such as "42" becomes 42; a non-numeric segment throws
                    // NumberFormatException, a subclass of IllegalArgumentException, so it is
                    // caught below and result stays 0.
                    result = Integer.valueOf(insertedUri.getLastPathSegment());
                }
            }
        } catch (SQLException e) {
            // Failures are only logged; result keeps 0, the same value a duplicate produces.
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        }
        LogUtil.i(TAG, "=addVideoDownloadInfo()=rowId=" + result);
        return result;
    }

    /**
     * 获取数据库中数据的条数
     *
     * @param context
     * @param gameDownloadInfoId
     * @return
     */
    private static int getGameDownloadInfoCount(Context context, String gameDownloadInfoId)
            throws SQLException, NullPointerException {
        ContentResolver resolver = context.getContentResolver();
        String selection = "download_id = ?";
        // String.valueOf turns a null id into the text "null", which is then bound as an ordinary
        // value.
        String[] selectionArgs = new String[]{String.valueOf(gameDownloadInfoId)};
        // The null projection fetches all columns, though only the row count is used.
        Cursor cursor=resolver.query(Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_all"), null, selection, selectionArgs, null);
        int result = 0;
        // A null cursor counts as 0, which the caller treats as no duplicate, so it goes on to
        // insert.
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        LogUtil.i(TAG, "=getVideoDownloadInfoCount()=indexCount=" + result);
        return result;
    }

    /**
     * 添加一个下载信息 带日期标识
     *
     * @param context
     * @param gameDownloadInfo
     */
    public static int addGameDownloadInfo(Context context, GameDownloadInfo gameDownloadInfo) {
        // Java picks this overload over the DownLoadInfo one whenever the argument's static type
        // is GameDownloadInfo, so such callers get the date-aware duplicate check; the list
        // overload above never reaches it.
        if (judgeDownloadInfoAvailable(gameDownloadInfo)) {
            return addGameDownloadInfoSQLDate(context, gameDownloadInfo);
        }
        return 0;
    }

    /**
     * 根据日期来插入
     *
     * @param context
     * @param gameDownloadInfo
     * @return
     */
    private static int addGameDownloadInfoSQLDate(Context context, GameDownloadInfo gameDownloadInfo) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("download_id", gameDownloadInfo.getDownLoadId());
        setContentValuesWithGameDownloadInfo(gameDownloadInfo, values);
        int result = 0;
        try {
            //判断是否已经存在了
            int count = getGameDownloadInfoCount(context, gameDownloadInfo.getDownLoadId(), gameDownloadInfo.getPlayTimeBegin());
            if (count <= 0) {
                Uri insertedUri = resolver.insert(Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_insert"), values);
                if (insertedUri != null) {
                    result = Integer.valueOf(insertedUri.getLastPathSegment());
                }
            }
        } catch (SQLException e) {
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        }
        LogUtil.i(TAG, "=addVideoDownloadInfo()=rowId=" + result);
        return result;
    }


    /**
     * Counts rows matching both the id and play_time_data. Unlike the insert path, it lets
     * exceptions from the query reach the caller, and a null date is bound as the text "null".
     */
    public static int getGameDownloadInfoCount(Context context, String downloadInfoId,String date)
            throws SQLException, NullPointerException {
        ContentResolver resolver = context.getContentResolver();
        String selection = "download_id = ? AND play_time_data = ? ";
        String[] selectionArgs = new String[]{String.valueOf(downloadInfoId), String.valueOf(date)};
        Cursor cursor=resolver.query(Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_all"), null, selection, selectionArgs, null);
        int result = 0;
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        LogUtil.i(TAG, "=getVideoDownloadInfoCount()=indexCount=" + result);
        return result;
    }

    /**
     * 设置ContentValues
     *
     * @param downLoadInfo
     * @param values
     */
    private static void setContentValuesWithGameDownloadInfo(GameDownloadInfo downLoadInfo, ContentValues values) {
        // Writes every stored column, including download_id, and null getter results become SQL
        // NULL. These column names must match those read back in changeCursorToDownLoadInfo, where
        // play_time_data is read into playTimeBegin and play_time_position into playTimeEnd.
        values.put("download_id", downLoadInfo.getDownLoadId());
        values.put("title", downLoadInfo.getTitle());
        values.put("summary", downLoadInfo.getSummary());
        values.put("download_type", downLoadInfo.getDownLoadType());
        values.put("download_url", downLoadInfo.getDownLoadUrl());
        values.put("icon_url", downLoadInfo.getIconLoadUrl());
        values.put("download_state", downLoadInfo.getDownLoadState());
        values.put("total_size", downLoadInfo.getTotalSize());
        values.put("complete_size", downLoadInfo.getCompleteSize());
        values.put("download_thread_infos", downLoadInfo.getDownLoadTheradInfos());
        values.put("additional_info", downLoadInfo.getAdditionalInfo());
        values.put("error_code", downLoadInfo.getErrorCode());
        values.put("local_url", downLoadInfo.getLocalUrl());
        // play_time_data is also the key of the date-aware count, update and lookup methods, so
        // changing what fills it changes which rows those methods match.
        values.put("play_time_data", downLoadInfo.getPlayTimeBegin());
        values.put("play_time_time", downLoadInfo.getPlayTimeTime());
        values.put("play_time_position", downLoadInfo.getPlayTimeEnd());
        values.put("coursewareId", downLoadInfo.getPlayCoursewareId());
        values.put("lessonOrigin", downLoadInfo.getPlayLessonOrigin());
        values.put("tclessonId", downLoadInfo.getPlayTclessonId());
        values.put("play_times", downLoadInfo.getPlayTimes());
        values.put("play_time_currectTime", downLoadInfo.getPlayCurrectTime());
    }

    /**  添加 end ***/

    /**  删除 start ***/

    /**
     * 删除一个下载信息
     *
     * @param context
     * @param gameDownloadInfo
     */
    public static int deleteGameDownloadInfo(Context context, DownLoadInfo gameDownloadInfo) {
        // Deletes by id only, so every row with that download_id is removed, across all
        // play_time_data values.
        return deleteGameDownloadInfo(context, gameDownloadInfo.getDownLoadId());
    }

    /**
     * 删除下载数据信息
     *
     * @param context
     * @param gameDownloadInfoId
     * @return
     */
    public static int deleteGameDownloadInfo(Context context, String gameDownloadInfoId) {
        String where = "download_id = ?";
        String[] whereArgs = new String[]{String.valueOf(gameDownloadInfoId)};
        // Returns the number of rows deleted, which is 0 when nothing matched or the call failed.
        return deleteGameDownloadInfoSQL(context, where, whereArgs);
    }

    /**
     * 批量删除数据信息
     * @param context
     * @param gameDownloadInfos
     */
    public static void deleteGameDownloadInfo(Context context, List<DownLoadInfo> gameDownloadInfos) {
        // Each record is deleted separately, and the per-record counts are discarded.
        int size = gameDownloadInfos.size();
        for (int i = 0; i < size; i++) {
            deleteGameDownloadInfo(context, gameDownloadInfos.get(i));
        }
    }

    /**
     * 删除一个下载信息 带附加条件
     *
     * @param context
     * @param gameDownloadInfo
     * @param selection
     */
    public static int deleteGameDownloadInfo(Context context, DownLoadInfo gameDownloadInfo, String selection) {
        return deleteGameDownloadInfo(context, gameDownloadInfo.getDownLoadId(), selection);
    }

    /**
     * 删除下载数据信息 带附加条件
     *
     * @param context
     * @param gameDownloadInfoId
     * @param selection
     * @return
     */
    public static int deleteGameDownloadInfo(Context context, String gameDownloadInfoId, String selection) {
        // The extra clause is appended verbatim after AND and gets no bound arguments, because
        // whereArgs has exactly one element for the id. For example "download_state = 4" gives
        // "download_id = ? AND download_state = 4", so the clause must not contain its own ?.
        String where = "download_id = ? AND " + selection;
        String[] whereArgs = new String[]{String.valueOf(gameDownloadInfoId)};
        return deleteGameDownloadInfoSQL(context, where, whereArgs);
    }

    /**
     * 删除一个数据信息
     *
     * @see #deleteGameDownloadInfo(Context, String)
     * @param where
     * @param whereParams
     * @return
     */
    private static int deleteGameDownloadInfoSQL(Context context, String where, String[] whereParams) {
        ContentResolver resolver = context.getContentResolver();
        int result = 0;
        try {
            // Sends the delete to the offline_game_delete segment.
            result = resolver.delete(Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_delete"), where, whereParams);
        } catch (SQLException e) {
            LogUtil.i(TAG, "==deleteVideoDownloadInfoSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==deleteVideoDownloadInfoSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==deleteVideoDownloadInfoSQL()==" + e);
        }
        LogUtil.i(TAG, "=deleteVideoDownloadInfoSQL()=deleteRow=" + result);
        return result;
    }

    /**  删除 end ***/

    /**  修改 start ***/

    /** 根据参数名中的任何一个参数来修改数据 **/

    /**
     * 修改下载信息中的一些属性
     * 例如 下载状态或者错误状态
     *
     * @param context
     * @param gameDownloadInfoId
     * @param paramKey
     * @param paramValue
     * @return
     */
    public static int updateGameDownloadInfo(Context context, String gameDownloadInfoId, String paramKey,
                                             Integer... paramValue) {
        // A call with no values, or with an explicitly null array, changes nothing and returns 0
        // without reaching the provider.
        if (paramValue == null || paramValue.length <= 0) {
            return 0;
        }
        ContentValues values = new ContentValues();
        // The first value goes to paramKey, and a second one, if given, always goes to error_code;
        // any further values are ignored. For example ("download_state", 4, 2) sets download_state
        // to 4 and error_code to 2.
        values.put(paramKey, paramValue[0]);
        if (paramValue.length > 1) {
            values.put("error_code", paramValue[1]);
        }
        return updateGameDownloadInfo(context, gameDownloadInfoId, values);
    }

    /**
     * 修改下载信息中的某一项long类型属性
     *
     * @param context
     * @param gameDownloadInfoId
     * @param paramKey
     * @param paramValue
     * @return
     */
    public static int updateGameDownloadInfo(Context context, String gameDownloadInfoId, String paramKey, long paramValue) {
        ContentValues values = new ContentValues();
        // Updates every row with this id, across all play_time_data values.
        values.put(paramKey, paramValue);
        return updateGameDownloadInfo(context, gameDownloadInfoId, values);
    }

    /**
     * 更新下载进度
     *
     * @param context
     * @param gameDownloadInfoId
     * @param downloadSize
     * @param threadInfos
     * @return
     */
    public static int updateGameDownloadProgress(Context context, String gameDownloadInfoId, long downloadSize,
                                                 String threadInfos) {
        ContentValues values = new ContentValues();
        // Writes only the two progress columns; total_size and download_state keep their stored
        // values.
        values.put("complete_size", downloadSize);
        values.put("download_thread_infos", threadInfos);
        return updateGameDownloadInfo(context, gameDownloadInfoId, values);
    }

    /**
     * 修改下载信息中的某一项String类型属性
     *
     * @param context
     * @param gameDownloadInfoId
     * @param paramKey
     * @param paramValue
     * @return
     */
    public static int updateGameDownloadInfo(Context context, String gameDownloadInfoId, String paramKey, String paramValue) {
        ContentValues values = new ContentValues();
        values.put(paramKey, paramValue);
        return updateGameDownloadInfo(context, gameDownloadInfoId, values);
    }

    /**
     * 批量把状态为 1、2、0 的下载信息改为状态 3
     *
     * @param context
     * @return
     */
    public static int updateGameDownloadIntoStateBatchPause(Context context) {
        ContentValues values = new ContentValues();
        // With null selectionArgs, the fixed state list applies to rows of every download id. The
        // return value is the number of rows switched to STATE_PAUSE.
        values.put("download_state", DownLoadStatus.STATE_PAUSE);
        String selection = "download_state in (1,2,0)";
        return updateGameDownloadInfoSQL(context, values, selection, null);
    }

    /**
     * 修改下载信息
     *
     * @param context
     * @param gameDownloadInfo
     * @return
     */
    public static int updateGameDownloadInfo(Context context, DownLoadInfo gameDownloadInfo) {
        ContentValues values = new ContentValues();
        // The cast requires a GameDownloadInfo. Every column is rewritten from the object, so a
        // field left null in it overwrites the stored value with NULL.
        setContentValuesWithGameDownloadInfo((GameDownloadInfo) gameDownloadInfo, values);
        return updateGameDownloadInfo(context, gameDownloadInfo.getDownLoadId(), values);
    }

    /**
     * 修改下载信息的所有属性
     *
     * @param context
     * @param downloadId
     * @param values
     * @return
     * @see #setContentValuesWithGameDownloadInfo(GameDownloadInfo, ContentValues)
     */
    public static int updateGameDownloadInfo(Context context, String downloadId, ContentValues values) {
        // Matches all rows with this id; to target a single play_time_data row, use the
        // four-argument overload below.
        String selection = "download_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(downloadId)};
        return updateGameDownloadInfoSQL(context, values, selection, selectionArgs);
    }

    /**
     * update的具体实现方式
     *
     * @see #updateGameDownloadInfo(Context, String, ContentValues)
     * @param values
     * @param selection        the part of sql statement after the 'where',not include the SQL keyword with value '?'
     * @param selectionArgs
     * @return
     */
    public static int updateGameDownloadInfoSQL(Context context, ContentValues values, String selection, String[] selectionArgs) {
        ContentResolver resolver = context.getContentResolver();
        int result = 0;
        try {
            // Shared by every update path. The selection may hold one ? per entry in
            // selectionArgs, or none when selectionArgs is null, as in the batch pause. Returns
            // the updated row count, which is also 0 on caught failures.
            result = resolver.update(Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_update"), values, selection, selectionArgs);
        } catch (SQLException e) {
            LogUtil.i(TAG, "==updateVideoDownloadInfoSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==updateVideoDownloadInfoSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==updateVideoDownloadInfoSQL()==" + e);
        }
        LogUtil.i(TAG, "=updateVideoDownloadInfoSQL()=updateRow=" + result);
        return result;
    }

    /**
     * Narrows the update to rows matching both the id and play_time_data, the same key the
     * date-aware insert uses.
     */
    public static int updateGameDownloadInfo(Context context, String downloadId, String playTimeData, ContentValues values) {
        String selection = "download_id = ? AND "+
                "play_time_data = ?";
        String[] selectionArgs = new String[]{String.valueOf(downloadId), String.valueOf(playTimeData)};
        return updateGameDownloadInfoSQL(context, values, selection, selectionArgs);
    }

    /**  修改 end ***/

    /**  查找 start ***/

    /**
     * 返回下载信息的列表
     *
     * @param context
     * @see #queryGameDownloadInfoListSQL(Context, String[], String, boolean, String[], String)
     * @return
     */
    public static List<GameDownloadInfo> getGameDownloadInfoList(Context context) throws SQLException,
            NullPointerException {
        // Rows with the highest _id come first.
        String orderBy = "_id DESC";
        return queryGameDownloadInfoListSQL(context, null, null, false, null, orderBy);
    }

    /**
     * 返回下载信息的列表[带条件]
     *
     * @see #getGameDownloadInfoList(Context)
     * @see #queryGameDownloadInfoListSQL(Context, String[], String, boolean, String[], String)
     * @param projectionIn
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    public static List<GameDownloadInfo> getGameDownloadInfoList(Context context, String[] projectionIn,
                                                                 String selection, String[] selectionArgs, String sortOrder) throws SQLException,
            NullPointerException {
        // A non-null projectionIn must include every column read in changeCursorToDownLoadInfo,
        // because getColumnIndex returns -1 for a missing column and reading index -1 throws.
        return queryGameDownloadInfoListSQL(context, projectionIn, selection, false, selectionArgs, sortOrder);
    }


    /**  查找 end ***/

    /**
     * 查找 实现方式
     *
     * @param projection    A list of which columns to return. Passing null will
     *                      return all columns, which is inefficient.
     * @param selection     A filter declaring which rows to return, formatted as an
     *                      SQL WHERE clause (excluding the WHERE itself). Passing null will
     *                      return all rows for the given URI.
     * @param selectionArgs You may include ?s in selection, which will be
     *                      replaced by the values from selectionArgs, in order that they
     *                      appear in the selection. The values will be bound as Strings.
     * @param sortOrder
     * @param needCount
     * @return
     */
    private static List<GameDownloadInfo> queryGameDownloadInfoListSQL(Context context, String[] projection, String selection, boolean needCount,
                                                                     String[] selectionArgs, String sortOrder) throws SQLException, NullPointerException {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {

            Uri uri = Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_all");
            // Exceptions from the query call are logged and leave cursor null; exceptions raised
            // later while rows are read are not caught here.
            cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);

        } catch (SQLException e) {
            LogUtil.i(TAG, "==queryVideoDownloadInfoListSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==queryVideoDownloadInfoListSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==queryVideoDownloadInfoListSQL()==" + e);
        }

        List<GameDownloadInfo> downLoadInfoLists = null;
        // The result is null when the query failed or the provider returned no cursor, and an
        // empty list when nothing matched, so callers must handle both.
        if (cursor == null) {
            downLoadInfoLists = null;
        } else {
            //数据库查找得到的信息 实体化
            downLoadInfoLists = new ArrayList<GameDownloadInfo>();
            LogUtil.d(TAG, "=queryVideoDownloadInfoListSQL()==cursor.getCount()=" + cursor.getCount());
            if (cursor.getCount() > 0) {
                // Rows are mapped in cursor order, so sortOrder decides the list order.
                if (cursor.moveToFirst()) {
                    do {
                        GameDownloadInfo downLoadInfo = changeCursorToDownLoadInfo(cursor, needCount);
                        downLoadInfoLists.add(downLoadInfo);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }
        return downLoadInfoLists;
    }

    /**
     * 将数据库中的数据转换成bean
     *
     * @param cursor
     * @return
     */
    private static GameDownloadInfo changeCursorToDownLoadInfo(Cursor cursor, boolean needCount) {
        // Columns are looked up by name, so their order in the cursor does not matter, only that
        // each name is present.
        String downloadId = cursor.getString(cursor.getColumnIndex("download_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String summary = cursor.getString(cursor.getColumnIndex("summary"));
        String downloadType = cursor.getString(cursor.getColumnIndex("download_type"));

        String downloadUrl = cursor.getString(cursor.getColumnIndex("download_url"));
        String iconLoadUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
        // error_code is read as text and parsed only when non-empty; a non-numeric value would
        // make Integer.parseInt throw NumberFormatException out of the query methods.
        String errorCode = cursor.getString(cursor.getColumnIndex("error_code"));

        int downloadState = cursor.getInt(cursor.getColumnIndex("download_state"));
        long totalSize = cursor.getLong(cursor.getColumnIndex("total_size"));
        long completeSize = cursor.getLong(cursor.getColumnIndex("complete_size"));

        String localUrl = cursor.getString(cursor.getColumnIndex("local_url"));
        String playTimeBegin = cursor.getString(cursor.getColumnIndex("play_time_data"));
        String playTimeEnd = cursor.getString(cursor.getColumnIndex("play_time_position"));
        String playTimes = cursor.getString(cursor.getColumnIndex("play_times"));
        String playTimeTime = cursor.getString(cursor.getColumnIndex("play_time_time"));

        String playCoursewareId = cursor.getString(cursor.getColumnIndex("coursewareId"));
        String playLessonOrigin = cursor.getString(cursor.getColumnIndex("lessonOrigin"));
        String playTclessonId = cursor.getString(cursor.getColumnIndex("tclessonId"));
        String playCurrectTime = cursor.getString(cursor.getColumnIndex("play_time_currectTime"));

        String threadInfos = cursor.getString(cursor.getColumnIndex("download_thread_infos"));
        String additionalInfo = cursor.getString(cursor.getColumnIndex("additional_info"));
        // The constructor takes the core fields and null as its last argument; the remaining
        // columns are applied through the setters below.
        GameDownloadInfo downLoadInfo = new GameDownloadInfo(downloadId,
                downloadUrl, iconLoadUrl, downloadType, title,
                summary, downloadState, totalSize, completeSize,
                threadInfos, null);
        // An empty or NULL error_code leaves the error code as the constructor set it.
        if (!TextUtils.isEmpty(errorCode)) {
            downLoadInfo.setErrorCode(Integer.parseInt(errorCode));
        }
        downLoadInfo.setAdditionalInfo(additionalInfo);
        downLoadInfo.setLocalUrl(localUrl);
        downLoadInfo.setPlayTimeBegin(playTimeBegin);
        downLoadInfo.setPlayTimeEnd(playTimeEnd);
        downLoadInfo.setPlayTimes(playTimes);
        downLoadInfo.setPlayTimeTime(playTimeTime);
        downLoadInfo.setPlayCoursewareId(playCoursewareId);
        downLoadInfo.setPlayLessonOrigin(playLessonOrigin);
        downLoadInfo.setPlayTclessonId(playTclessonId);
        downLoadInfo.setPlayCurrectTime(playCurrectTime);
        // Progress is not stored: it is recomputed from complete_size and total_size each time a
        // row is read.
        int downloadProgress = DownloadManagerUtil.getDownloadProgress(
                completeSize, totalSize);
        downLoadInfo.setDownloadProgress(downloadProgress);
        return downLoadInfo;
    }

    /**
     * 得到一个下载详细的bean{DownLoadInfo}
     *
     * @return
     */
    public static GameDownloadInfo getGameDownloadInfo(Context context, String downloadId) throws SQLException,
            NullPointerException {
        GameDownloadInfo downloadInfo = null;
        String selection = "download_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(downloadId)};
        ContentResolver resolver = context.getContentResolver();

        // When several rows share this id, for example one per play_time_data, only the first row
        // the cursor returns is mapped, and no sort order is given.
        Cursor cursor = resolver.query(Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_all"), null, selection, selectionArgs, null);

        // Returns null if the cursor is null or empty; exceptions from the query are not caught
        // here and reach the caller.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    downloadInfo = changeCursorToDownLoadInfo(cursor, false);
                }
            }
            cursor.close();
        }
        return downloadInfo;
    }


    /**
     * Looks up the record keyed by id and play_time_data, the key the date-aware insert uses, and
     * returns the first match or null.
     */
    public static GameDownloadInfo getGameDownloadInfo(Context context, String downloadId,String playTimeData) throws SQLException,
            NullPointerException {
        GameDownloadInfo downloadInfo = null;
        String selection = "download_id = ? and "
                +"play_time_data = ?";
        // Unlike the other lookups, these arguments are bound as given, without String.valueOf, so
        // null values reach the provider unchanged.
        String[] selectionArgs = new String[]{downloadId, playTimeData};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.withAppendedPath(TableSchema.CONTENT_URI, "offline_game_all"), null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    downloadInfo = changeCursorToDownLoadInfo(cursor, false);
                }
            }
            cursor.close();
        }
        return downloadInfo;
    }

}
