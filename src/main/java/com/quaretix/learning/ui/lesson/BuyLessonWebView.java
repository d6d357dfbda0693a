/*
 * Hosts a WebView that opens the server's lesson purchase page for the lesson id from the
 * launching intent, with the current user's token in the query string. The inner client steers
 * navigation: payment-provider URLs are also handed to an external viewer, a success page ends the
 * activity with a toast and RESULT_OK, and every other URL stays in this WebView. The back key
 * walks the page history before leaving.
 */
package com.quaretix.learning.ui.lesson;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.ui.BaseAC;
import com.quaretix.learning.utils.LogUtil;

/**
 * 支付界面
 */
@SuppressLint("SetJavaScriptEnabled")
public class BuyLessonWebView extends BaseAC{
    private WebView webView = null;
    private CustomProgressDialog mCustomProgressDialog;
    private String le_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_lesson_view);

        // Read before the URL is built and logged again when the result page arrives; if the
        // caller omits the extra, Java string concatenation puts the text "null" into the query.
        le_id=getIntent().getStringExtra("le_id");
        String url = "https://learning.example/mobileapp/lms/student/Userselectlessonmobile/buyLearnLesson.do?lessonId="+ le_id +"&m0biletoken="+User.getInstance(mContext).m0biletoken+"&m0bile=Android4.1";

        webView = (WebView) findViewById(R.id.buyLesson);
        mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
        //以下的作用是清除网页的缓存和会话cookie
        CookieSyncManager.createInstance(this);
        // createInstance above must run before getInstance here, and session cookies, cache and
        // history are wiped so the purchase page starts with no earlier browsing state.
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        webView.clearCache(true);
        webView.clearHistory();

        // 设置setWebViewClient对象
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is installed before loadUrl so navigations from the very first page already
        // pass through it.
        webView.setWebViewClient(new webViewClient());
        // 加载需要显示的网页
        webView.loadUrl(url);
    }

    class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d("BuyLessonWebView", "--host===>" + Uri.parse(url).getHost());
            // Matching is by substring anywhere in the URL; after the external viewer is started
            // the method returns false, so the WebView also loads the URL itself.
            if (url.contains("help.alipay.com") || url.contains("www.alipay.com")||url.contains("alipayto.jsp")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if (url.contains("success.jsp")) {
                // Example: a URL ending in success.jsp?type=2 shows the processing toast, type 4
                // shows bought, and any other or missing type shows failed, yet all three set
                // RESULT_OK and close the activity.
                String type = Uri.parse(url).getQueryParameter("type");
                String info = "";
                LogUtil.d("BuyLessonWebView", "le_id===>"+le_id);
                if ("4".equals(type)) {
                    info = "购买成功";
                }else if("2".equals(type)){
                    info = "处理中";
                }else {
                    info = "购买失败";
                }
                LogUtil.showToast(mContext, info);
                setResult(RESULT_OK, new Intent());
                finish();
            } else {// 其他页面在本WebView中加载
                // Loading here and returning true keeps the page inside this WebView rather than
                // letting the system choose an app.
                view.loadUrl(url);
                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Also fires for loads that never pass through shouldOverrideUrlLoading, such as those
            // started with loadUrl.
            if (url.contains("www.alipay.com")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.d("BuyLessonWebView", "--host===>" + Uri.parse(url).getHost());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With web history present, back steps one page back and consumes the event; otherwise the
        // default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack(); // goBack()表示返回webView的上一页面
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
