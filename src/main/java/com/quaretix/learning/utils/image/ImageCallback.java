/*
 * Receives a loaded image, which may be null, together with the url that was requested.
 */
package com.quaretix.learning.utils.image;

import android.graphics.drawable.BitmapDrawable;

/**
 * 下载图片回调接口
 * @ClassName ImageCallback
 */
public interface ImageCallback {
	 public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl);
}
