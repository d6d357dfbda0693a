package com.quaretix.learning.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide static cache keyed by the full url; the disk copy is named by the url's hash and
 * the text after the last "/".
 */
public class ImageCache {
	/**
	 * 软引用 Map 在知道当前 Java 堆内存即将耗尽时, 内存回收器会自动清除 SoftReference 对象
	 */
	private static Map<String, SoftReference<Bitmap>> imgCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Used for JPEG; PNG is lossless and ignores this value.
	 */
	private static int mQuality = 90;

	/**
	 * 从缓存中获取图片
	 * 
	 * @param url
	 */
	public static Bitmap getBitmapFromCacheOrSDCard(String url,
			String folderPath) {
		Bitmap bit = null;
		/* 如果缓存过就从缓存中取出数据 */
		if (imgCache.containsKey(url)) {
			synchronized (imgCache) {
				SoftReference<Bitmap> bitReference = imgCache.get(url);
				if (bitReference != null) {
					bit = bitReference.get();
					// 兼顾一种可能，在缓存中没有找到，但是sd卡中刚好缓存了
					if (bit == null) {
						bit = getBitmapFromSDcard(url, folderPath);
					}
				}
			}
			
		} else {
			/* 查找本地sd卡中查找 */			
			bit = getBitmapFromSDcard(url, folderPath);
			// Only successful decodes are cached, so a missing file is looked up on disk on every
			// call.
			if (bit != null)
				imgCache.put(url, new SoftReference<Bitmap>(bit));
		}
		return bit;
	}

	
	/**
	 * 在SDCard中获取图片
	 * 
	 * @param url
	 */
	private static Bitmap getBitmapFromSDcard(String url, String folderPath) {
		// 获得 URL 最后一个 "/" 之后的文件名
		
		Bitmap bitmap = null;
		String filename = getFileName(url);
		if(!folderPath.endsWith("/")){
			folderPath += File.separator;
		}
		String sdCardPath = folderPath + filename;
		try {
			// decodeFile returns null for a missing or undecodable file, so null means "not on
			// disk".
			bitmap = BitmapFactory.decodeFile(sdCardPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 将内存中的图片保存到SD卡
	 * 
	 * @param url
	 * @param drawable
	 */
	public static void saveImage2SDCard(String url, String folderPath,
			BitmapDrawable drawable, boolean isTransparent) {
		// Nothing is written for a null or zero-sized bitmap.
		if (drawable == null || drawable.getBitmap() == null
				|| drawable.getBitmap().getHeight() == 0
				|| drawable.getBitmap().getWidth() == 0)
			return;
		// 取得文件名
		String filename = getFileName(url);
		BufferedOutputStream bos = null;
		try {
			File file = new File(folderPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			File f = new File(folderPath, filename);			
			
			bos = new BufferedOutputStream(
					new FileOutputStream(f));
			// 将内存中的图片写入sd卡
			Bitmap bm = drawable.getBitmap();			
	        // Transparent images go to PNG to keep alpha; others go to JPEG, which drops it.
	        bm.compress(isTransparent?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG, mQuality, bos);
	        
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static String getFileName(String url) {
		// The whole url's hash goes first, so urls ending in the same name keep apart: "a/b/c.png"
		// gives "d6257283_c.png"; without "/" the index is -1 and the whole string follows the hash.
		int start = url.lastIndexOf("/");
		return Integer.toHexString(url.hashCode()) + "_" + url.substring(start + 1);
	}
}
