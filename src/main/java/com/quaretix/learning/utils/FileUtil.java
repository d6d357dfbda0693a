/*
 * Resolves and checks files under the app's external base folder taken from Config.
 * getDownCachePath makes sure that folder exists while external storage is mounted. existFile,
 * existExternalFile and getExternalFilePath build a file name from the url plus the suffix that
 * getSuffix derives from ExtraInfo. getInnerOrSDPaths tries that name first, then falls back to
 * the url plus ".txt" in the folder from getDownCachePath. deleteFile and getFileSize work on
 * plain paths.
 */
package com.quaretix.learning.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.quaretix.learning.Config;

import java.io.File;

//文件读写工具类
public class FileUtil {

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED, so a read-only mount counts
	 * as unavailable.
	 */
	public static boolean checkSDCard(){
        if(!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
            return false;
        else
            return true;
    }
	
	/**
	 * SD卡存在时返回缓存文件目录（不存在则创建），否则返回 null
	 * 
	 * @param context
	 */
	public static String getDownCachePath(Context context, String ExtraInfo) {
		if (context == null)
			return null;

		// Config is handed the application context rather than the caller's own context.
		context = context.getApplicationContext();
		String savePath = null;
		if (checkSDCard()) {
			savePath = Config.BASE_FOLDER_SDCARD(context);
		}
		// Null here means there is no mounted storage or Config gave no folder, and no directory
		// is created.
		if (savePath == null) {
			return null;
		}
		// 判断目录是否存在
		try {
			File file = new File(savePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (SecurityException ex) {
			// If a security manager refuses the existence check or folder creation, the caller
			// gets null, just as if storage were absent.
			savePath = null;
		}
		return savePath;
	}
	
	public static boolean existFile(Context context, String res,
			String ExtraInfo) {
		boolean isExist = false;
		// Any exception from building the path, including one from Config or getSuffix, is logged
		// and reported as a missing file.
		try {
			isExist = existExternalFile(context, res, ExtraInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isExist;
	}
	
	public static boolean existExternalFile(Context context, String url,
			String ExtraInfo) {
		File file = new File(Config.BASE_FOLDER_SDCARD(context), url + getSuffix(ExtraInfo));
		return file.exists();
	}
	
	public static boolean deleteFile(String rootPath, String filePathLocal) {
		File file = new File(rootPath, filePathLocal);
		// A file that is already absent counts as deleted, so false comes only from a failed
		// delete.
		if (file.exists())
			return file.delete();
		else
			return true;
	}
	
	/**
	 * 先查找外部存储中的文件，不存在时再查找缓存目录中的 .txt 文件
	 * 
	 * @param context
	 *            应用的上下文
	 * @param url
	 * @return 文件路径，都不存在时返回 null
	 */
	public static String getInnerOrSDPaths(Context context, String url, String ExtraInfo) {
		if (existExternalFile(context, url, ExtraInfo))
			return getExternalFilePath(context, url, ExtraInfo);
		
		String dir = getDownCachePath(context, ExtraInfo);
		if (dir == null)
			return null;
		// The separator is added only when missing, so "dir" and url "a" give "dir/a.txt" rather
		// than "dira.txt".
		if (!dir.endsWith(File.separator))
			dir += File.separator;
		
		File file = new File(dir + url + ".txt");
		return file.exists() ? file.getPath() : null;
	}
	
	/**
	 * 获取外部存储的文件路径
	 * 
	 * @param context
	 *            应用的上下文
	 * @param url
	 * @return 返回外部存储路径
	 */
	public static String getExternalFilePath(Context context, String url, String ExtraInfo) {
		File file = new File(Config.BASE_FOLDER_SDCARD(context), url + getSuffix(ExtraInfo));
		return file.getPath();
	}
	
	/**
	 * 获取文件后缀
	 * 
	 * @param path
	 *            文件路径
	 * @return 文件后缀，路径为空时返回空串
	 */
	public static String getSuffix(String path) {
		// Null or empty ExtraInfo gives no suffix, so the name is the bare url; otherwise
		// FileUtils decides the appended text.
		return TextUtils.isEmpty(path)?"":FileUtils.getFileSuffix(path);
	}
	
	 /** 
     * 取得文件大小 
     * @param filePath 
     */  
    public static long getFileSize( String filePath){  
        //如需转换为KB或者MB在使用该方法的地方除以1024即可  
        File file = new File(filePath);  
       // The result is in bytes, and File.length gives 0 for a missing file instead of throwing.
       return file.length();  
    }  
}
