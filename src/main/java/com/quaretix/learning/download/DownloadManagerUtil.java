/*
 * Static helpers for the download feature: they turn byte counts into a percentage or a delta,
 * build and delete per-item file paths, create the dialogs shown around downloads, and send
 * database reads and writes to GameDBManager. The helpers that take download_type compare it with
 * the DownLoadType constants and reach GameDBManager only for GAME_TYPE, otherwise returning -1 or
 * doing nothing. addDownloadTask sets an initial state, stores a game item through GameDBManager
 * and then hands the item to the DownLoadManager singleton.
 */
package com.quaretix.learning.download;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.quaretix.learning.R;
import com.quaretix.learning.db.GameDBManager;
import com.quaretix.learning.utils.FileUtil;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManagerUtil {
    /**
     * The result is clamped to at most 100. Example: 2500 of 10000 bytes gives 0.25 * 10000 = 2500
     * ten-thousandths, and 2500 / 100 = 25. With total 0 and loadsize above 0, the float ratio is
     * Infinity, which rounds to Integer.MAX_VALUE and clamps to 100. With both values 0 the ratio
     * is NaN, which rounds to 0.
     */
    public static int getDownloadProgress(long loadsize, long total)
    {
        // ratio scaled to 1/10000, then reduced to whole percent
        int tenThousandths = Math.round((float) loadsize / total * 10000.0F);
        // Integer division drops the fraction, so 2599 ten-thousandths gives 25, not 26.
        int progress = tenThousandths / 100;

        return progress > 100 ? 100: progress;
    }

    /**
     * Returns the bytes gained between two readings, for example 1500 - 1000 = 500. The long
     * difference is narrowed to int, which keeps only its low 32 bits.
     */
    public static int getDownloadSpeed(long loadsize, long newloadsize)
    {
        return (int) (newloadsize - loadsize);
    }

    public static String getAvailableSize(Context context, long size)
    {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Returns null when the type is null or is APP_TYPE. For the other three types the name joins
     * title and id with an underscore, so title "Chess" with id "42" gives "Chess_42", and that
     * name is passed to FileUtil together with the URL.
     */
    public static String getFilePath(Context context, DownLoadInfo info) {
        String path = null;
        if (info.getDownLoadType() != null
                && (info.getDownLoadType().equals(DownLoadType.VIDEO_TYPE)
                || info.getDownLoadType().equals(DownLoadType.NOVEL_TYPE)
                || info.getDownLoadType().equals(DownLoadType.GAME_TYPE)
        )
                ) {
            String downloadFilePath = info.getTitle() + "_" + info.getDownLoadId();
            path = FileUtil.getExternalFilePath(context, downloadFilePath, info.getDownLoadUrl());
        }
        return path;
    }

    /**
     * Items without a path are skipped, and the result of each delete is ignored. A null list
     * throws NullPointerException.
     */
    public static void deleteFiles(Context context, List<DownLoadInfo> infos) {
        for (DownLoadInfo info : infos) {
            String path = getFilePath(context, info);
            if (path != null) {
                deleteFile(path);
            }
        }

    }

    /**
     * A file that is already absent counts as deleted and returns true. False comes only from a
     * failed File.delete.
     */
    public static boolean deleteFile(String path) {
        boolean result = false;
        File downloadFile = new File(path);
        if (downloadFile.exists()) {
            result = downloadFile.delete();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * equals is called on download_type, so a null type throws NullPointerException.
     */
    public static void deleteDBData(Context context, List<DownLoadInfo> infos, String download_type) {
        if (download_type.equals(DownLoadType.VIDEO_TYPE)) {

        } else if (download_type.equals(DownLoadType.NOVEL_TYPE)) {

        } else if (download_type.equals(DownLoadType.GAME_TYPE)) {
            GameDBManager.deleteGameDownloadInfo(context, infos);
        }
    }

    /**
     * The match is case-sensitive and exact, so "TV" or " tv" gives false, and so does a null or
     * empty group.
     */
    public static boolean checkVideoFromGroup(String group) {
        if (!TextUtils.isEmpty(group)) {
            if (group.equals("tv") || group.equals("comic") || group.equals("show")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list gives null, and an empty list gives a zero-length array. The ids keep the order
     * of the list.
     */
    public static String[] getListDownloadId(List<DownLoadInfo> items) {
        String[] list = null;
        if (items == null) {
            list = null;
        } else {
            list = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                list[i] = items.get(i).getDownLoadId();
            }
        }
        return list;
    }

    /**
     * The positive listener does nothing, so both buttons only close the dialog. The dialog is
     * created but not shown, so the caller must call show.
     */
    public static AlertDialog getMemoryCapacityDialog(Context context){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }};
        AlertDialog alertDialog =  new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.download_title)
                .setMessage(R.string.download_manager_capacity_tips)
                .setPositiveButton(R.string.dialog_ok,listener)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        return alertDialog;
    }

    /**
     * This uses the same title and capacity message as getMemoryCapacityDialog. Its positive
     * button also does nothing beyond closing the dialog.
     */
    public static AlertDialog getDownloadTaskDialog(Context context){
        AlertDialog alertDialog =  new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.download_title)
                .setMessage(R.string.download_manager_capacity_tips)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        return alertDialog;
    }

    public static ProgressDialog getProgressDialog(Context context){
        ProgressDialog pbarDialog = new ProgressDialog(context);
        pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pbarDialog.setMessage(context.getString(R.string.download_delete_londing));
        // Back and outside touches cannot close it, so the caller must dismiss it once the
        // deletion ends.
        pbarDialog.setCancelable(false);
        return pbarDialog;
    }

    /**
     * Without an SD card nothing is stored or queued. A null info is skipped, but a non-null one
     * must have a non-null type.
     */
    public static void addDownloadTask(Context context,DownLoadInfo info, boolean isWifiDownload){
        if(!Utils.checkSDCard()){
            LogUtil.showToast(context, R.string.download_not_sd);
            //不进行下载。
            return;
        }

        if(info != null){
            // A Wi-Fi download starts as STATE_PAUSE, and any other download starts as STATE_WAIT.
            if(isWifiDownload){
                info.setDownLoadState(DownLoadStatus.STATE_PAUSE);
            }else{
                info.setDownLoadState(DownLoadStatus.STATE_WAIT);
            }
            // The state is set before this point, so the object passed to GameDBManager and to the
            // manager already carries it.
            if(info.getDownLoadType().equals(DownLoadType.VIDEO_TYPE)){

            }else if(info.getDownLoadType().equals(DownLoadType.NOVEL_TYPE)){

            }else if(info.getDownLoadType().equals(DownLoadType.GAME_TYPE)){
                GameDBManager.addGameDownloadInfo(context, info);
            }
            // Every non-null item is queued whatever its type, but only game items are stored by
            // GameDBManager first.
            DownLoadManager.getInstance(context).addDownloadTask(info);
        }
    }
    /**
     * Reports low memory only when both limits hold. From API level 14 on it always returns false.
     */
    public static boolean checkAvailMemory(Context context){
        ActivityManager am =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        int currentapiVersion = Build.VERSION.SDK_INT;

        LogUtil.d("DownloadUtil","---------------------AvailMemory="+mi.availMem);
        // The limit is 100,000,000 bytes (decimal, about 95 MiB), compared with the availMem value
        // filled in by getMemoryInfo.
        if(mi.availMem < 100*1000*1000 && currentapiVersion < 14){
            return true;
        }
        return false;
    }

    /**
     * Returns the GameDBManager result for GAME_TYPE and -1 for any other type.
     */
    public static int updateDownloadProgress(Context context, String download_id, long progress, String infos, String download_type) {
        int result = -1;
        if (download_type.equals(DownLoadType.VIDEO_TYPE)) {

        } else if (download_type.equals(DownLoadType.NOVEL_TYPE)) {

        } else if (download_type.equals(DownLoadType.GAME_TYPE)) {
            result = GameDBManager.updateGameDownloadProgress(
                    context, download_id, progress, infos);
        }
        return result;
    }

    /**
     * This overload writes a long value into the column named by field. Overloads are chosen by
     * the type of the fourth argument.
     */
    public static int updateDownloadInfo(Context context, String download_id,
                                         String field, long size, String download_type) {
        int result = -1;
        if (download_type.equals(DownLoadType.VIDEO_TYPE)) {

        } else if (download_type.equals(DownLoadType.NOVEL_TYPE)) {

        } else if (download_type.equals(DownLoadType.GAME_TYPE)) {
            result = GameDBManager.updateGameDownloadInfo(
                    context, download_id, field, size);
        }
        return result;
    }

    /**
     * This overload writes a String value. With a String fourth argument, the call binds here
     * rather than to the varargs overload.
     */
    public static int updateDownloadInfo(Context context, String download_id,
                                         String field, String data, String download_type) {
        int result = -1;
        if (download_type.equals(DownLoadType.VIDEO_TYPE)) {

        } else if (download_type.equals(DownLoadType.NOVEL_TYPE)) {

        } else if (download_type.equals(DownLoadType.GAME_TYPE)) {
            result = GameDBManager.updateGameDownloadInfo(
                    context, download_id, field, data);
        }
        return result;
    }

    /**
     * In this overload download_type comes before the varargs values. Integer arguments must
     * therefore follow the type string, and an empty list is allowed.
     */
    public static int updateDownloadInfo(Context context, String download_id,
                                         String field, String download_type, Integer... data) {
        int result = -1;
        if (download_type.equals(DownLoadType.VIDEO_TYPE)) {

        } else if (download_type.equals(DownLoadType.NOVEL_TYPE)) {

        } else if (download_type.equals(DownLoadType.GAME_TYPE)) {
            result = GameDBManager.updateGameDownloadInfo(
                    context, download_id, field, data);
        }
        return result;
    }

    /**
     * This goes straight to the game table with no type check. The caller supplies the column
     * values, the WHERE clause and its bound arguments.
     */
    public static int updateDownloadInfoSQL(Context context, ContentValues values,
                                            String whereClause, String[] whereArgs) {
        return GameDBManager.updateGameDownloadInfoSQL(
                context, values, whereClause, whereArgs);
    }

    public static int updateDownloadIntoStateBatchPause(Context context) {
        return GameDBManager.updateGameDownloadIntoStateBatchPause(context);
    }

    /**
     * The game rows are copied into a new ArrayList, so the caller can change the returned list.
     * If GameDBManager returns null, addAll throws NullPointerException.
     */
    public static List<DownLoadInfo> getDownloadInfoList(Context context) throws SQLException, NullPointerException {
        List<DownLoadInfo> list = new ArrayList<DownLoadInfo>();
        list.addAll(GameDBManager.getGameDownloadInfoList(context));
        return list;
    }

}
