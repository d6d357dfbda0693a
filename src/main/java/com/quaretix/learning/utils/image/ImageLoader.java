/*
 * Loads images by url and hands the result to an ImageCallback. Each load first asks ImageCache
 * for the bitmap in memory or in the folder. On a hit the drawable is posted at once. On a miss a
 * new thread downloads it, writes it to the folder through ImageCache and posts the result, which
 * is null when the download failed. The callback always runs through a Handler created on the
 * calling thread, and the overload without a path uses a static folder field set by each
 * constructor call.
 */
package com.quaretix.learning.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quaretix.learning.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoader {

	/**
	 * Because this field is static, the most recently constructed ImageLoader decides the folder
	 * for every instance.
	 */
	private static String mFolderPath = "";
    
     
    public static String getmFolderPath() {
		return mFolderPath;
	}

	public ImageLoader(Context context){
		mFolderPath = Config.BASE_FOLDER_SDCARD(context);
    }
    
    /**
     * Uses the shared folder, width 0 and transparent, which ImageCache saves as PNG rather than
     * JPEG.
     */
    public void loadDrawable(final String imageUrl, ImageCallback imageCallback){
    	loadDrawable(imageUrl, mFolderPath, 0, true,imageCallback );
    }
    
    public void loadDrawable(final String imageUrl, final String path, ImageCallback imageCallback){
    	loadDrawable(imageUrl, path, 0, true, imageCallback );
    }
    
    public void loadDrawable(final String imageUrl, final String path, int measuredWidth, ImageCallback imageCallback
    		){
    	loadDrawable(imageUrl, path, measuredWidth, true, imageCallback );
    } 
     
    /**
     * Must be called on a thread with a Looper, because the Handler binds to it and handleMessage
     * runs there for both cached and downloaded results.
     */
    public void loadDrawable(final String imageUrl, final String path, int measuredWidth, final Boolean  isTransparent,final ImageCallback imageCallback){
    	final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (imageCallback != null) {
                    imageCallback.imageLoaded((BitmapDrawable)message.obj, imageUrl);
                }
            }
        };
        
        // 先从内存或SD卡缓存中读取
    		{
        	// A cache hit is still delivered through the message queue, so the callback runs after
        	// this method returns, not inside it.
        	Bitmap bitmap = ImageCache.getBitmapFromCacheOrSDCard(imageUrl, path);
        	if(bitmap != null){
        		BitmapDrawable cached = new BitmapDrawable(bitmap);
                Message message = handler.obtainMessage(0, cached);
                handler.sendMessage(message);
                return;
        	}
        }
        // 缓存中没有则开线程下载并保存到SD卡
        new Thread() {
            @Override
            public void run() {
                // A failed download yields null, so saveImage2SDCard writes nothing and the
                // callback still receives null.
                BitmapDrawable bitmapDrawable = getBitmapDrawableFromUrl(imageUrl);
                ImageCache.saveImage2SDCard(imageUrl, path, bitmapDrawable, isTransparent);
                handler.sendMessage(handler.obtainMessage(0, bitmapDrawable));
            }
        }.start();
    }
    
    /**
     * Reads the url's content as a stream and decodes it. An empty url or any exception gives
     * null, and the stream is closed in either case.
     */
    private BitmapDrawable getBitmapDrawableFromUrl(String imageUrl){
    	if(TextUtils.isEmpty(imageUrl)){
			return null;
		}
		InputStream inputStream = null;   
		BitmapDrawable drawable = null;
		try {   
			final URL url = new URL(imageUrl);
			inputStream = (InputStream) url.getContent();
		    drawable = (BitmapDrawable) BitmapDrawable.createFromStream(inputStream, "src" );   
		} catch (MalformedURLException e) {   
		      e.printStackTrace(); 
		} catch (IOException e) {   
		      e.printStackTrace();   
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return drawable;   
    }
   
	 
}
