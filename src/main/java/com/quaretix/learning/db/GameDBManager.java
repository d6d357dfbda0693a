/*
 * Keeps the game download table in step with GameDownloadInfo objects by going through the app's
 * ContentResolver rather than a database handle, addressing each operation by a path segment
 * appended to TableSchema.CONTENT_URI (insert, all, update or delete). Writes fill a ContentValues
 * from a GameDownloadInfo through one shared column mapping, and reads rebuild GameDownloadInfo
 * objects from cursor rows through the matching reverse mapping, so both sides must name the same
 * columns. Adding checks the id and title first and inserts only when no row with that download_id
 * exists. Insert, update and delete catch SQL, null-pointer and illegal-argument failures, log
 * them and report 0, while the list query returns null on failure and the single-row lookup lets
 * query failures reach the caller.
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
 * Holds only static methods and no fields beyond the log tag, so each call needs a Context to
 * reach the ContentResolver and nothing is cached between calls.
 */
public class GameDBManager {
    
    public static final String TAG = "GameDBManager";
    
    // ===============================addDownloadInfo===============================
    /**
     * 增加多个GameDownloadInfo对象到下载表
     * 
     * @param context
     * @param listDownLoadInfo
     *            需求添加的GameDownloadInfo对象列表
     */
    public static void addGameDownloadInfo(Context context,
            List<DownLoadInfo> listDownLoadInfo) {
        // Each entry goes through the single-item add, so entries with an empty id or title, and
        // entries whose download_id already has a row, are skipped one by one; the per-item row
        // ids are dropped.
        int size = listDownLoadInfo.size();
        for (int i = 0; i < size; i++) {
            addGameDownloadInfo(context, listDownLoadInfo.get(i));
        }
    }
    
    /**
     * 增加GameDownloadInfo对象到下载表
     * 
     * @param context
     * @param downLoadInfo
     *            需求添加的GameDownloadInfo对象
     */
    public static int addGameDownloadInfo(Context context,
            DownLoadInfo downLoadInfo) {
        
        // The check runs before any database work and returns 0, the same value a skipped
        // duplicate or a failed insert returns, so 0 alone does not tell these cases apart.
        if (!judgeDownloadInfoAvailable(downLoadInfo)) {
            return 0;
        }
        return addGameDownloadInfoSQL(context, downLoadInfo);
    }
    
    /**
     * 判断GameDownloadInfo相关信息是否不为空
     * 
     * @param downLoadInfo
     *            需验证信息的GameDownloadInfo对象
     * @return 判断结果标志 true 不为空,可用 fasle 为空,不可用
     */
    private static boolean judgeDownloadInfoAvailable(DownLoadInfo downLoadInfo) {
        boolean flag = false;
        // TextUtils.isEmpty treats null and the empty string alike, so both the download id and
        // the title must hold at least one character for the entry to count as usable.
        if (!TextUtils.isEmpty(downLoadInfo.getDownLoadId())
                && !TextUtils.isEmpty(downLoadInfo.getTitle())) {
            flag = true;
        }
        LogUtil.i(TAG, "=judgeDownloadInfoAvailability()=flag=" + flag);
        return flag;
    }
    
    private static int addGameDownloadInfoSQL(Context context,
            DownLoadInfo downloadInfo) {
        ContentResolver cr = context.getContentResolver();
        // The cast requires every DownLoadInfo passed here to be a GameDownloadInfo; any other
        // subtype throws ClassCastException, which is not one of the exceptions caught below.
        GameDownloadInfo gameDownloadInfo = (GameDownloadInfo) downloadInfo;
        ContentValues values = new ContentValues();
        values.put("download_id",
                gameDownloadInfo.getDownLoadId());
        
        setContentValuesWithGameDownloadInfo(gameDownloadInfo,
                values);
        int rowId = 0;
        try {
            // The existence check sits inside the try, so a SQLException or NullPointerException
            // from the count query is logged and the method returns 0 without inserting.
            int count = getGameDownloadInfoCount(context,
                    downloadInfo.getDownLoadId());
            // Insert happens only when no row shares this download_id; an existing row is left
            // untouched and rowId stays 0.
            if (count <= 0) {
                Uri uri = cr.insert(Uri.withAppendedPath(TableSchema.CONTENT_URI,
                        "download_game_insert"), values);
                if (uri != null) {
                    // The last path segment of the returned uri is read as the numeric row id, so
                    // a segment of 17 gives rowId 17; a non-numeric segment throws
                    // NumberFormatException, which is an IllegalArgumentException and is caught
                    // below, leaving 0.
                    String id = uri.getLastPathSegment();
                    rowId = Integer.valueOf(id);
                }
            }
        } catch (SQLException e) {
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==addVideoDownloadInfoSQL()==" + e);
        }
        LogUtil.i(TAG, "=addVideoDownloadInfo()=rowId=" + rowId);
        return rowId;
    }

    /**
     * 获得下载表某一GameDownloadInfo对象的个数
     * 
     * @param context
     * @param download_id
     *            需查询个数的GameDownloadInfo对象的下载id
     * @return 获得下载表某一GameDownloadInfo对象的个数 0 无 1 有
     * @throws SQLException
     * @throws NullPointerException
     */
    private static int getGameDownloadInfoCount(Context context,
            String download_id) throws SQLException, NullPointerException {
        ContentResolver cr = context.getContentResolver();
        int indexCount = 0;
        String selection = "download_id = ?";
        // Counts rows through the download_game_all path by download_id; String.valueOf turns a
        // null id into the text "null", which is then matched literally instead of failing.
        Cursor cursor = cr.query(Uri.withAppendedPath(TableSchema.CONTENT_URI,
                "download_game_all"), null, selection,
                new String[] { String.valueOf(download_id) }, null);
        // A null cursor counts as zero, which the insert path reads as no existing row.
        if (cursor != null) {
            indexCount = cursor.getCount();
            cursor.close();
        }
        LogUtil.i(TAG, "=getVideoDownloadInfoCount()=indexCount=" + indexCount);
        return indexCount;
    }
    
    /**
     * 设置ContentValues相关键值对的值
     * 
     * @param gameDownloadInfo
     *            相关键值对需保存值的Game下载对象
     * @param values
     *            M相关键值对存于values中 此为相关键值对的值保存对象
     */
    private static void setContentValuesWithGameDownloadInfo(
            GameDownloadInfo gameDownloadInfo, ContentValues values) {
        // This mapping is shared by insert and the full-object update, and
        // changeCursorToDownLoadInfo reads the same column names back, so adding or renaming a
        // column needs both methods changed together.
        values.put("download_id",
                gameDownloadInfo.getDownLoadId());
        values.put("title",
                gameDownloadInfo.getTitle());
        values.put("summary",
                gameDownloadInfo.getSummary());
        values.put("download_type",
                gameDownloadInfo.getDownLoadType());
        values.put("download_url",
                gameDownloadInfo.getDownLoadUrl());
        values.put("icon_url",
                gameDownloadInfo.getIconLoadUrl());
        values.put("download_state",
                gameDownloadInfo.getDownLoadState());
        values.put("total_size",
                gameDownloadInfo.getTotalSize());
        values.put("complete_size",
                gameDownloadInfo.getCompleteSize());
        values.put("download_thread_infos",
                gameDownloadInfo.getDownLoadTheradInfos());
        values.put("additional_info",
                gameDownloadInfo.getAdditionalInfo());
        values.put("error_code",
                gameDownloadInfo.getErrorCode());
        values.put("local_url",
                gameDownloadInfo.getLocalUrl());
        // The begin time is stored under play_time_data and the end time under play_time_position;
        // the reader maps them back in the same pairing, so the two must stay matched.
        values.put("play_time_data",
                gameDownloadInfo.getPlayTimeBegin());
        values.put("play_time_time",
                gameDownloadInfo.getPlayTimeTime());
        values.put("play_time_position",
                gameDownloadInfo.getPlayTimeEnd());
        values.put("coursewareId",
                gameDownloadInfo.getPlayCoursewareId());
        values.put("lessonOrigin",
                gameDownloadInfo.getPlayLessonOrigin());
        values.put("tclessonId",
                gameDownloadInfo.getPlayTclessonId());
        values.put("play_times", gameDownloadInfo.getPlayTimes());
    }
    
    // ==================================deleteDownloadInfo===============================
    /**
     * 删除下载表中某一GameDownloadInfo对象的相关信息
     * 
     * @param context
     * @param gameDownloadInfo
     *            需删除相关信息的GameDownloadInfo对象
     * @return 删除行数 0 删除失败 1 删除成功
     */
    public static int deleteGameDownloadInfo(Context context,
            DownLoadInfo gameDownloadInfo) {
        // Only the object's download id is used; every other field is ignored when choosing the
        // row to delete.
        return deleteGameDownloadInfo(context,
                gameDownloadInfo.getDownLoadId());
    }
    
    /**
     * 删除下载表中某一GameDownloadInfo对象的相关信息
     * 
     * @param context
     * @param download_id
     *            需删除相关信息的GameDownloadInfo对象的下载Id
     * @return 删除行数 0 删除失败 1 删除成功
     */
    public static int deleteGameDownloadInfo(Context context,
            String download_id) {
        // Rows are matched by download_id through a bound argument, with the id sent as text and a
        // null id becoming "null".
        String selection = "download_id = ?";
        return deleteGameDownloadInfoSQL(context,
                selection, new String[] { String.valueOf(download_id) });
    }
    
    /**
     * 删除下载表中多个GameDownloadInfo对象的相关信息
     * 
     * @param context
     * @param listDownLoadInfo
     *            需删除相关信息的GameDownloadInfo对象列表
     */
    public static void deleteGameDownloadInfo(Context context,
            List<DownLoadInfo> listDownLoadInfo) {
        int size = listDownLoadInfo.size();
        // Each entry is deleted by its own provider call, and the per-item row counts are not
        // collected.
        for (int i = 0; i < size; i++) {
            GameDBManager.deleteGameDownloadInfo(context,
                    listDownLoadInfo.get(i));
        }
    }
    
    /**
     * 删除下载表中某一GameDownloadInfo对象的相关信息
     * 
     * @param context
     * @param gameDownloadInfo
     *            需删除相关信息的GameDownloadInfo对象
     * @return 删除行数 0 删除失败 1 删除成功
     */
    public static int deleteGameDownloadInfo(Context context,
            DownLoadInfo gameDownloadInfo, String selectionString) {
        return deleteGameDownloadInfo(context,
                gameDownloadInfo.getDownLoadId(), selectionString);
    }
    
    /**
     * 删除下载表中某一GameDownloadInfo对象的相关信息
     * 
     * @param context
     * @param download_id
     *            需删除相关信息的GameDownloadInfo对象的下载Id
     * @return 删除行数 0 删除失败 1 删除成功
     */
    public static int deleteGameDownloadInfo(Context context,
            String download_id, String selectionString) {
        // selectionString is joined as raw SQL after the id test, so it must be a complete
        // condition with no ? placeholders, because only the id is bound; for example
        // "download_state = 4" gives "download_id = ? AND download_state = 4".
        String selection = "download_id = ? AND " + selectionString;
        
        return deleteGameDownloadInfoSQL(context,
                selection, new String[] { String.valueOf(download_id) });
    }
    
    /**
     * 删除下载表中指定GameDownloadInfo对象的相关信息
     * 
     * @param context
     * @param selection
     *            条件语句
     * @param selectionArgs
     *            该语句中相应占位符的值
     * @return 删除影响行数 0 删除失败 1 删除成功
     */
    private static int deleteGameDownloadInfoSQL(Context context,
            String selection, String[] selectionArgs) {
        ContentResolver cr = context.getContentResolver();
        // deleteRow stays 0 when a caught exception occurs, so 0 means either that nothing matched
        // or that the delete failed.
        int deleteRow = 0;
        try {
            deleteRow = cr.delete(Uri.withAppendedPath(TableSchema.CONTENT_URI,
                    "download_game_delete"), selection, selectionArgs);
        } catch (SQLException e) {
            LogUtil.i(TAG, "==deleteVideoDownloadInfoSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==deleteVideoDownloadInfoSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==deleteVideoDownloadInfoSQL()==" + e);
        }
        LogUtil.i(TAG, "=deleteVideoDownloadInfoSQL()=deleteRow=" + deleteRow);
        return deleteRow;
    }
    
    // ===================================updateDownloadInfo==============================
    /**
     * 更新下载表中 GameDownloadInfo对象下载状态
     * 
     * @param context
     * @param download_id
     *            更新下载状态的GamelDownloadInfo对象的下载id
     * @param key
     *            需更新的列名
     * @param value
     *            需更新的值 value[0] 下载状态值 （可选）value[1] 错误码（可选）
     * @return 更新行数 0 更新失败 1 更新成功
     */
    public static int updateGameDownloadInfo(Context context, String download_id,
            String key, Integer... value) {
        int updateRow = 0;
        // A null or empty value array changes nothing and returns 0 without calling the provider.
        // value[0] goes into the column named by key, value[1], if present, into error_code, and
        // any later elements are ignored; key download_state with values 3 and 7 writes
        // download_state 3 and error_code 7.
        if (value != null && value.length > 0) {
            ContentValues values = new ContentValues();
            values.put(key, value[0]);
            if (value.length > 1) {
                values.put("error_code",
                        value[1]);
            }
            updateRow = updateGameDownloadInfo(context, download_id,
                    values);
        }
        return updateRow;
    }
    
    /**
     * 更新下载表中 GameDownloadInfo对象下载状态
     * 
     * @param context
     * @param download_id
     *            更新下载状态的GamelDownloadInfo对象的下载id
     * @param key
     *            需更新的列名
     * @param value
     *            需更新的值
     * @return 更新行数 0 更新失败 1 更新成功
     */
    public static int updateGameDownloadInfo(Context context, String download_id,
            String key, long value) {
        // A call with a single int argument binds to this long overload rather than the Integer
        // varargs one, because Java tries widening before boxing and varargs when choosing an
        // overload.
        ContentValues values = new ContentValues();
        values.put(key, value);
        return updateGameDownloadInfo(context, download_id, values);
    }
    
    /**
     * 更新下载表中个GameDownloadInfo对象的下载进度
     * 
     * @param context
     * @param download_id
     *            更新进度相关信息的GameDownloadInfo对象下载id
     * @param completeSize
     *            更新进度相关信息的GameDownloadInfo对象的下载进度相关信息——已完成下载的大小
     * @param downLoadTheradInfos
     *            更新进度相关信息的GameDownloadInfo对象的下载进度相关信息——已完成下载线程信息
     * @return 更新行数 0 更新失败 1 更新成功
     */
    public static int updateGameDownloadProgress(Context context,
            String download_id, long completeSize, String downLoadTheradInfos) {
        // Both progress columns go in one ContentValues, so they are written by a single provider
        // update rather than two separate ones.
        ContentValues values = new ContentValues();
        values.put("complete_size",
                completeSize);
        values.put("download_thread_infos",
                downLoadTheradInfos);
        return updateGameDownloadInfo(context, download_id, values);
    }
    
    /**
     * 更新下载表中某一GameDownloadInfo对象的某一列
     * 
     * @param context
     * @param download_id
     *            更新相关信息的GamelDownloadInfo对象下载id
     * @param key
     *            内容键名（列名）
     * @param value
     *            内容值
     * @return 更新行数 0 更新失败 1 更新成功
     */
    public static int updateGameDownloadInfo(Context context, String download_id,
            String key, String value) {
        ContentValues values = new ContentValues();
        // Writes one text value into the named column of the row with this download id; the column
        // name is not checked here.
        values.put(key, value);
        return updateGameDownloadInfo(context, download_id, values);
    }

    /**
     * 更新多个GameDownloadInfo对象的下载状态（批量暂停）
     * 
     * @param context
     * @return 更新行数 0 更新失败 1 更新成功
     */
    public static int updateGameDownloadIntoStateBatchPause(Context context) {
        ContentValues values = new ContentValues();
        values.put("download_state",
                DownLoadStatus.STATE_PAUSE);
        // Every row whose download_state is 0, 1 or 2 is moved to STATE_PAUSE in one update; the
        // selection has no placeholders, so the argument array is null.
        String selection = "download_state in (1,2,0)";
        return updateGameDownloadInfoSQL(context, values, selection, null);
    }
    
    /**
     * 更新下载表中某一GameDownloadInfo对象的相关信息
     * 
     * @param context
     * @param downLoadInfo
     *            需更新相关信息的GameDownloadInfo对象
     * @return 更新行数 0 更新失败 1 更新成功
     */
    public static int updateGameDownloadInfo(Context context, DownLoadInfo downLoadInfo) {
        ContentValues values = new ContentValues();
        // Every mapped column is rewritten from the object, download_id included, and the same
        // cast requirement as in adding applies.
        GameDownloadInfo gameDownloadInfo = (GameDownloadInfo) downLoadInfo;
        setContentValuesWithGameDownloadInfo(gameDownloadInfo, values);
        
        return updateGameDownloadInfo(context, downLoadInfo.getDownLoadId(), values);
    }
    
    /**
     * 更新某一下载id的GameGetDownloadInfo对象的下载内容相关信息
     * 
     * @param context
     * @param download_id
     *            需更新内容相关信息的GameDownloadInfo对象下载id
     * @param values
     *            需更新的相关信息
     * @return 更新行数 0 更新失败 1 更新成功
     */
    private static int updateGameDownloadInfo(Context context, String download_id,
            ContentValues values) {
        // All single-row update overloads funnel through here, matching the row by download_id.
        String selection = "download_id = ?";
        return updateGameDownloadInfoSQL(context, values, selection,
                new String[] { String.valueOf(download_id) });
    }
    
    /**
     * 更新下载表中指定的GameDownloadInfo对象信息
     * 
     * @param context
     * @param values
     *            需更新的相关信息
     * @param selection
     *            查询语句
     * @param selectionArgs
     *            该语句中相应占位符的值
     * @return 更新行数 0 更新失败 1 更新成功
     */
    public static int updateGameDownloadInfoSQL(Context context,
            ContentValues values, String selection, String[] selectionArgs) {
        ContentResolver cr = context.getContentResolver();
        int updateRow = 0;
        try {
            // The result is the number of rows changed, or 0 when nothing matched or a caught
            // exception occurred.
            updateRow = cr.update(Uri.withAppendedPath(TableSchema.CONTENT_URI,
                    "download_game_update"), values, selection, selectionArgs);
        } catch (SQLException e) {
            LogUtil.i(TAG, "==updateVideoDownloadInfoSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==updateVideoDownloadInfoSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==updateVideoDownloadInfoSQL()==" + e);
        }
        LogUtil.i(TAG, "=updateVideoDownloadInfoSQL()=updateRow=" + updateRow);
        return updateRow;
    }
    
    // ==============================getDownloadInfoList============================
    /**
     * 查询下载表中所有的GameDownloadInfo对象
     * 
     * @param context
     * @return GameDownloadInfo 对象列表（查询失败时为null）
     * @throws SQLException
     * @throws NullPointerException
     */
    public static List<GameDownloadInfo> getGameDownloadInfoList(
            Context context) throws SQLException, NullPointerException {
        // "_id DESC" returns rows with the highest _id first, and the null selection returns every
        // row.
        String sortOrder = "_id DESC";
        return queryGameDownloadInfoListSQL(context, null, null, false, null,
                sortOrder);
    }
    
    /**
     * 获得下载表中符合条件的GameDownloadInfo对象列表
     * 
     * @param context
     * @param projectionIn
     *            查询字段
     * @param selection
     *            条件语句
     * @param selectionArgs
     *            该语句中相应占位符的值
     * @param sortOrder
     *            排序语句
     * @return GameDownloadInfo对象列表（查询失败时为null）
     * @throws SQLException
     * @throws NullPointerException
     */
    public static List<GameDownloadInfo> getGameDownloadInfoList(
            Context context, String[] projectionIn, String selection,
            String[] selectionArgs, String sortOrder) throws SQLException,
            NullPointerException {
        // The wantsCount flag is fixed to false for this public entry point; all other arguments
        // are passed through unchanged.
        return queryGameDownloadInfoListSQL(context, projectionIn, selection,
                false, selectionArgs, sortOrder);
    }

    /**
     * 查询下载表中符合条件的GameDownloadInfo对象
     * 
     * @param context
     * @param projectionIn
     *            查询字段
     * @param selection
     *            条件语句
     * @param wantsCount
     *            （未使用）
     * @param selectionArgs
     *            该语句中相应占位符的值
     * @param sortOrder
     *            排序语句
     * @return 符合条件的GameDownloadInfo对象列表（查询失败时为null）
     * @throws SQLException
     * @throws NullPointerException
     */
    private static List<GameDownloadInfo> queryGameDownloadInfoListSQL(Context context,
            String[] projectionIn, String selection, boolean wantsCount,
            String[] selectionArgs, String sortOrder) throws SQLException,
            NullPointerException {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(TableSchema.CONTENT_URI, "download_game_all");
            // A projection passed here must include every column changeCursorToDownLoadInfo reads
            // by name, since getColumnIndex returns -1 for a column the cursor lacks.
            cursor = cr.query(uri, projectionIn, selection,
                    selectionArgs, sortOrder);
        } catch (SQLException e) {
            LogUtil.i(TAG, "==queryVideoDownloadInfoListSQL()==" + e);
        } catch (NullPointerException e) {
            LogUtil.i(TAG, "==queryVideoDownloadInfoListSQL()==" + e);
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, "==queryVideoDownloadInfoListSQL()==" + e);
        }
        // A caught query failure leaves cursor null, and that returns null rather than an empty
        // list, so callers must handle both null and an empty result.
        if (cursor == null) {
            return null;
        }
        List<GameDownloadInfo> listDownLoadInfo = new ArrayList<GameDownloadInfo>();
        LogUtil.d(TAG, "=queryVideoDownloadInfoListSQL()==cursor.getCount()="
                + cursor.getCount());
        if (cursor.getCount() > 0) {
            // Rows are added in cursor order, so the list keeps the sort order given by sortOrder.
            if (cursor.moveToFirst()) {
                do {
                    listDownLoadInfo.add(changeCursorToDownLoadInfo(
                            cursor, wantsCount));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return listDownLoadInfo;
    }
    
    /**
     * 将Cursor对象转为GameDownloadInfo对象
     * 
     * @param cursor
     * @param wantsCount
     *            （未使用）
     * @return 封装Cursor数据的GameDownloadInfo对象
     */
    private static GameDownloadInfo changeCursorToDownLoadInfo(Cursor cursor,
            boolean wantsCount) {
        // Each column is looked up by name instead of by position, so this works with any column
        // order the provider returns, as long as every named column is present.
        String download_id = cursor.getString(cursor
                .getColumnIndex("download_id"));
        String title = cursor.getString(cursor
                .getColumnIndex("title"));
        String summary = cursor.getString(cursor
                .getColumnIndex("summary"));
        String download_type = cursor.getString(cursor
                .getColumnIndex("download_type"));
        String download_url = cursor.getString(cursor
                .getColumnIndex("download_url"));
        String icon_url = cursor.getString(cursor
                .getColumnIndex("icon_url"));
        // error_code is read as text and parsed only when it is non-empty, so a null column leaves
        // the object's own default error code; text that is not an integer would throw
        // NumberFormatException from parseInt.
        String error_code = cursor.getString(cursor
                .getColumnIndex("error_code"));
        int download_state = cursor.getInt(cursor
                .getColumnIndex("download_state"));
        long total_size = cursor.getLong(cursor
                .getColumnIndex("total_size"));
        long complete_size = cursor.getLong(cursor
                .getColumnIndex("complete_size"));
        String local_url = cursor.getString(cursor
                .getColumnIndex("local_url"));
        String playTime_data = cursor.getString(cursor
                .getColumnIndex("play_time_data"));
        String playTime_position = cursor.getString(cursor
                .getColumnIndex("play_time_position"));
        String playTimes = cursor.getString(cursor
                .getColumnIndex("play_times"));
        String playTime_time = cursor.getString(cursor
                .getColumnIndex("play_time_time"));
        String coursewareId = cursor.getString(cursor
                .getColumnIndex("coursewareId"));
        String lessonOrigin = cursor.getString(cursor
                .getColumnIndex("lessonOrigin"));
        String tclessonId = cursor.getString(cursor
                .getColumnIndex("tclessonId"));
        String downloadThreadInfos = cursor.getString(cursor
                .getColumnIndex("download_thread_infos"));
        String additional_info = cursor.getString(cursor
                .getColumnIndex("additional_info"));
        
        // The constructor takes its arguments in a different order from the reads above: url and
        // icon url come before type, title and summary, so the positions must be matched with care
        // when editing.
        GameDownloadInfo downloadInfo = new GameDownloadInfo(download_id, download_url, icon_url,
                download_type, title, summary, download_state, total_size,
                complete_size, downloadThreadInfos, null);
        if (!TextUtils.isEmpty(error_code)) {
            downloadInfo.setErrorCode(Integer.parseInt(error_code));
        }
        downloadInfo.setAdditionalInfo(additional_info);
        downloadInfo.setLocalUrl(local_url);
        downloadInfo.setPlayTimeBegin(playTime_data);
        downloadInfo.setPlayTimeEnd(playTime_position);
        downloadInfo.setPlayTimes(playTimes);
        downloadInfo.setPlayTimeTime(playTime_time);
        downloadInfo.setPlayCoursewareId(coursewareId);
        downloadInfo.setPlayLessonOrigin(lessonOrigin);
        downloadInfo.setPlayTclessonId(tclessonId);
        
        // Progress is not a stored column; it is recomputed on each read from complete_size and
        // total_size.
        downloadInfo.setDownloadProgress(DownloadManagerUtil.getDownloadProgress(
                complete_size, total_size));
        return downloadInfo;
    }
    
    /**
     * 从下载表获取某一download_id的GameDownloadInfo对象
     * 
     * @param context
     * @param download_id
     *            获取GameDownloadInfo对象的下载id
     * @return GameDownloadInfo对象
     * @throws NullPointerException
     * @throws SQLException
     */
    public static GameDownloadInfo getGameDownloadInfo(Context context,
            String download_id) throws SQLException, NullPointerException {
        GameDownloadInfo downloadInfo = null;
        String selection = "download_id = ?";
        ContentResolver cr = context.getContentResolver();
        // Unlike the list query, this lookup does not catch exceptions, so a failing query reaches
        // the caller as the declared SQLException or NullPointerException.
        Cursor cursor = cr.query(Uri.withAppendedPath(TableSchema.CONTENT_URI,
                "download_game_all"), null, selection,
                new String[] { String.valueOf(download_id) }, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Only the first matching row is converted; the method returns null when no row
                // matches or the cursor is null.
                if (cursor.moveToFirst()) {
                    downloadInfo = changeCursorToDownLoadInfo(cursor,
                            false);
                }
            }
            cursor.close();
        }
        return downloadInfo;
    }
}
