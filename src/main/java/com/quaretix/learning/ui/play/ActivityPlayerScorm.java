/*
 * Shows a lesson page in a WebView and records how long it stayed on screen. onCreate finds the
 * views, configures the WebView with JavaScript, a script bridge and two clients, then loads the
 * "url" extra. onResume stamps mStart and onPause turns the time since then into a per-day play
 * record keyed by the "id" extra, so each pause measures back to the most recent resume. The
 * chrome client swaps the page for a full-screen view supplied by the page and back, using
 * mCustomView as the shared marker, and answers the page's confirm and alert dialogs.
 */
package com.quaretix.learning.ui.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quaretix.learning.R;
import com.quaretix.learning.db.OfflineDBManager;
import com.quaretix.learning.download.GameDownloadInfo;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.io.File;

/**
 * Hosts the lesson page given in the "url" extra in a WebView and, on each pause, adds the seconds
 * since the last resume to this lesson's play record for the current day.
 */
public class ActivityPlayerScorm extends Activity {

    private static final String TAG = "ActivityPlayerFlash";

    private WebView mWebView;

    private FrameLayout mContentView;
    private FrameLayout mFullscreenContainer;

    private ProgressBar mProgressBar;
    /**
     * Non-null only while a full-screen view from the page is shown; showCustomView refuses a
     * second one while this is set, and onHideCustomView clears it.
     */
    private View mCustomView = null;

    /**
     * Stays empty when the launching intent has no "id" extra; TextUtils.isEmpty treats both null
     * and "" as empty, and either one turns off play recording in onPause.
     */
    private String mId = "";
    private String mPath = "";// file:///android_asset/ScormPlayer/scorm.htm
    /**
     * Wall-clock milliseconds at the last onResume; savePlayRecord subtracts this from the pause
     * time, so each record covers one resume-to-pause span rather than the whole session.
     */
    private long mStart;

    @SuppressLint({"NewApi", "SdCardPath"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_flash);

        Log.e(TAG, "onCreate");

        // The views must be found before initWebView, which reads mWebView, and both must run
        // before loadURL so that the clients and the script bridge are attached when the first
        // page starts.
        initViews();
        initWebView();

        // getPhoneAndroidSDK returns 0 when the SDK string cannot be parsed, which skips the
        // hardware-acceleration flag.
        if (getPhoneAndroidSDK() >= 14) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        }

        final Intent intent = getIntent();
        mId = intent.getStringExtra("id");
        // PlayerManager.playFlashOffline supplies both the "id" and "url" extras read here.
        mPath = intent.getStringExtra("url");
        LogUtil.d(TAG, "path:" + mPath);
        loadURL(mPath);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so returning from the background starts a fresh interval instead
        // of counting the time spent away.
        mStart = System.currentTimeMillis();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }

        LogUtil.e(TAG, "onPause");

        // Only launches that carry a lesson id write a play record; without one, the pause is just
        // logged.
        if (!TextUtils.isEmpty(mId)) {
            savePlayRecord(this, mId);
        } else {
            LogUtil.d(TAG, "在线的播放");
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.e(TAG, "onDestroy");
        super.onDestroy();
        // Stopping the load, detaching children and destroying the WebView after the activity ends
        // lets it release its page and resources.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }

    private void initViews() {
        mFullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        mContentView = (FrameLayout) findViewById(R.id.main_content);
        mWebView = (WebView) findViewById(R.id.webview_player);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progress);
    }

    @SuppressLint({"SetJavaScriptEnabled", "DefaultLocale"})
    @SuppressWarnings("deprecation")
    private void initWebView() {

        WebSettings settings = mWebView.getSettings();

        /**
         * 设置自适应屏幕，两者合用
         */
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
        // Maps screen density to a default zoom: 240 dpi gives FAR, 160 gives MEDIUM and 120 gives
        // CLOSE, while any other density, such as 320 or 480, keeps the MEDIUM set above.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_HIGH: // 240
                zoomDensity = ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM: // 160
                zoomDensity = ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW: // 120
                zoomDensity = ZoomDensity.CLOSE;
                break;
        }

        settings.setDefaultZoom(zoomDensity);
        settings.setJavaScriptEnabled(true);

        // Page scripts reach JavaScriptInterface as the global object mobileJSInterface, which
        // they use to call jsGetValue, jsPutValue and jsGetLessonEnterURL.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "mobileJSInterface");// MobileJS
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        // Used together, a wide viewport and overview mode make the page start out zoomed to fit
        // the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
    }

    public void loadURL(String url) {
        /* 加载指定地址 */
        mWebView.loadUrl(url);
        LogUtil.e(TAG, "load URL");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // When the WebView has history, Back closes the player instead of stepping back a page;
        // every other key, and Back with no history, goes to the default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    class MyWebChromeClient extends WebChromeClient {

        private int mOriginalOrientation = 1;
        /**
         * Kept so onHideCustomView can tell the WebView that the full-screen view has been
         * dismissed.
         */
        private CustomViewCallback mCustomViewCallback;

        @SuppressLint("NewApi")
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
            return super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            LogUtil.e(TAG, "---------------------->" + newProgress);
            mProgressBar.setProgress(newProgress);
            if (newProgress >= 100) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            showCustomView(view, mOriginalOrientation, callback);
            super.onShowCustomView(view, callback);
        }

        @SuppressLint("NewApi")
        public void showCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // A request that arrives while a custom view is already shown is refused right away
            // through its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                // Below API 14 the request is neither shown nor refused.
                if (getPhoneAndroidSDK() >= 14) {
                    mFullscreenContainer.addView(view);
                    mCustomView = view;
                    mCustomViewCallback = callback;
                    // Remembers the current requested orientation so onHideCustomView can restore
                    // it; the call below reapplies that same value.
                    mOriginalOrientation = getRequestedOrientation();
                    mContentView.setVisibility(View.INVISIBLE);
                    mFullscreenContainer.setVisibility(View.VISIBLE);
                    mFullscreenContainer.bringToFront();
                    setRequestedOrientation(mOriginalOrientation);
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onHideCustomView() {
            // The page is made visible even when no custom view is set, so a stray hide still
            // leaves the content on screen.
            mContentView.setVisibility(View.VISIBLE);
            if (mCustomView != null) {
                mCustomView.setVisibility(View.GONE);
                mFullscreenContainer.removeView(mCustomView);
                mCustomView = null;
                mFullscreenContainer.setVisibility(View.GONE);
                // Exceptions from the callback are swallowed so that the orientation below is
                // still restored.
                try {
                    mCustomViewCallback.onCustomViewHidden();
                } catch (Exception e) {
                }
                setRequestedOrientation(mOriginalOrientation);
            }
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(ActivityPlayerScorm.this).setIcon(R.drawable.ic_launcher).setTitle("提示").setMessage(message).setPositiveButton(R.string.dialog_ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result.confirm();
                }
            }).setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            }).create().show();
            // The page gets its answer when the user taps: OK confirms, cancel or back cancels.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The alert result is confirmed just after the dialog is shown, so the page script
            // resumes without waiting for the user, and both buttons only close the dialog.
            new AlertDialog.Builder(ActivityPlayerScorm.this).setIcon(R.drawable.ic_launcher).setTitle("提示").setMessage(message).setPositiveButton(R.string.dialog_ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.dialog_cancel, null).create().show();
            result.confirm();
            return true;
        }

    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.e(TAG, "onPageStarted");
            // The progress bar comes back for every page start and is hidden again in
            // onPageFinished or when onProgressChanged reaches 100.
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.e(TAG, "onPageFinished");
            mProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
            // Link clicks are loaded into this same WebView instead of being handed to another
            // app.
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Parses the string form Build.VERSION.SDK; if parsing fails, the stack trace is printed and 0
     * is returned, which the API-14 checks treat as an older device.
     */
    public static int getPhoneAndroidSDK() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    final class JavaScriptInterface {

        /**
         * Logs the requested key and returns the same fixed string whatever the key is.
         */
        public String jsGetValue(String uniqueIdentifier) {
            String strResult = "sampleuser is jsGetValue";
            LogUtil.d(TAG, "jsGetValue:" + uniqueIdentifier);
            return strResult;
        }

        /**
         * Logs the key and value and returns 1 every time; nothing is stored.
         */
        public int jsPutValue(String uniqueIdentifier, String sendValue) {
            int rtn = 1;
            LogUtil.d(TAG, "jsPutValue:" + uniqueIdentifier + "<--->" + sendValue);
            return rtn;
        }

        public String jsGetLessonEnterURL() {
            String path = Environment.getExternalStorageDirectory().getPath() + "/scorm/Course01/Lesson01/sco01.htm";
            LogUtil.d(TAG, "path:" + path);
            String enterUrl = "";
            File f = new File(path);
            if (f.exists()) {
                LogUtil.d(TAG, "file://" + path);
                enterUrl = "file://" + path;
            } else {
                LogUtil.d(TAG, "null");
            }
            return enterUrl;
        }
    }

    /**
     * Adds the seconds since mStart to this lesson's record for today's date. The first pause of a
     * day creates that record with a count of 1; later pauses add to the stored seconds and
     * increase play_times by one. Returns 1 on both paths.
     */
    private int savePlayRecord(Context context, String lessonId) {

        long stop = System.currentTimeMillis();
        // Integer division drops the remainder, so a 2,999 ms visit counts as 2 seconds.
        long time = (stop - mStart) / 1000;
        Log.e(TAG, "time:" + time);

        // The date key comes from the pause time, so a session that runs past midnight is booked
        // to the new day.
        String today = Utils.formatTime("yyyy-MM-dd", stop);

        GameDownloadInfo info = OfflineDBManager.getGameDownloadInfo(context, lessonId, today);
        if (null == info) {
            // With no row for today, the lesson's own record is fetched, filled with today's date,
            // the elapsed seconds and a count of 1, then added.
            info = OfflineDBManager.getGameDownloadInfo(context, lessonId);
            info.setPlayTimeBegin(today);
            info.setPlayTimeTime("" + time);
            info.setPlayTimes("1");
            info.setPlayCurrectTime(Utils.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
            OfflineDBManager.addGameDownloadInfo(context, info);
        } else {
            ContentValues values = new ContentValues();

            String storedTime = info.getPlayTimeTime();
            if (!TextUtils.isEmpty(storedTime)) {
                // Seconds accumulate across pauses: a stored "120" plus 45 new seconds is written
                // back as 165.
                time = time + Long.parseLong(storedTime);
            }

            values.put("play_time_time", time);
            String times = info.getPlayTimes();
            if (TextUtils.isEmpty(times)) {
                values.put("play_times", "1");
            } else {
                // The visit count goes up by one, for example "3" becomes "4"; an empty count
                // starts at "1".
                int iTimes = Integer.parseInt(times) + 1;
                times = iTimes + "";
                values.put("play_times", times);
            }

            values.put("play_time_currectTime", Utils.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));

            // The update matches on the same lesson id and date that the lookup above used.
            String where = "download_id = ? AND play_time_data = ? ";
            String[] whereArgs = { lessonId, today };
            OfflineDBManager.updateGameDownloadInfoSQL(this, values, where, whereArgs);
        }
        return 1;
    }

}
