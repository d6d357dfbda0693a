/*
 * Sends HTTP requests built from a URL string and optional form parameters, and turns the response
 * body into a JSONObject or a String. Each request method first calls detectProxy, which refreshes
 * the per-instance mProxy field from the current network, then replaces spaces in the URL with %20
 * and runs the request either on an HttpURLConnection (through mProxy when it is set) or on a
 * fresh DefaultHttpClient. Only status 200 or 304 yields a result; any other status throws
 * ServerException after the connection or request has been released. Static helpers read response
 * streams into strings, one of them gunzipping first. Building an instance replaces the
 * process-wide default HTTPS hostname verifier with a wrapper.
 */
package com.quaretix.learning.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.quaretix.learning.Config;
import com.quaretix.learning.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpManager {
    public static final String TAG = "HttpManager";
    /**
     * Public and mutable, so a change here affects later requests from every instance; only the
     * HttpURLConnection-based methods send it as the User-Agent header.
     */
    public static String HTTP_CONTENT_USER_AGENT = Config.USER_AGENT();
    /**
     * Both timeouts are in milliseconds and are read on each request by the
     * HttpURLConnection-based methods, so a change applies to the next connection they open.
     */
    public static int connectTimeout = 10000;// 10秒
    public static int readTimeout = 20 * 1000;// 20秒
    // platform verifier, captured before any replacement
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Rewritten by detectProxy at the start of every request method; null means the connection is
     * opened directly.
     */
    private Proxy mProxy = null;

    private Context mContext;

    public HttpManager(Context context) {
        mContext = context;
        // Each construction installs a new wrapper, but all wrappers delegate to the same captured
        // platform verifier rather than to one another.
        setDefaultHostnameVerifier();
    }

    /**
     * Only an available mobile network is checked. getDefaultHost returns null when no proxy is
     * configured, and then, as on any other network, mProxy is cleared.
     */
    private void detectProxy() {
        Proxy proxy = null;
        // getNetworkInfo returns null when no network is active, in which case the proxy stays
        // null.
        NetworkInfo ni = getNetworkInfo(mContext);
        if (ni != null && ni.isAvailable() && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();
            if (proxyHost != null) {
                // An HTTP-type Proxy is built from the system default proxy host and port; the
                // port is used exactly as the platform reports it.
                InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
                proxy = new Proxy(Proxy.Type.HTTP, sa);
            }
        }
        mProxy = proxy;
    }

    private void setDefaultHostnameVerifier() {
        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String urlHostName, SSLSession session) {
                // Every check is passed straight to the verifier captured at class load, so the
                // result matches the platform's own check.
                return PLATFORM_HOSTNAME_VERIFIER.verify(urlHostName, session);
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(hv);
    }

    public JSONObject SendAndWaitResponseTMP(ArrayList<NameValuePair> params,String strUrl ) throws Exception {
        LogUtil.d(TAG, "SendAndWaitResponse:" + params.toString());
        //格式化请求正文
        String strResponse = null;
        detectProxy();
        int responseCode ;
        // The entity encodes each pair as name=value, URL-encoded and joined with &, for instance
        // request=%7B%7D for the pair ("request", "{}").
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8");

        //设置请求的url
        String url = strUrl.replaceAll(" ", "%20");
        URL Url = new URL(url);
        HttpURLConnection httpConnect;
        if(mProxy != null) {
             httpConnect = (HttpURLConnection)Url.openConnection(mProxy);
        } else {
             httpConnect = (HttpURLConnection)Url.openConnection();
        }
        httpConnect.setConnectTimeout(connectTimeout);
        httpConnect.setReadTimeout(readTimeout);
        // Enabling output makes HttpURLConnection send the request as a POST, because no method is
        // set explicitly.
        httpConnect.setDoOutput(true);
        httpConnect.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        httpConnect.setRequestProperty("Charset", "UTF-8");
        httpConnect.setRequestProperty("Accept-Encoding", "gzip");
        httpConnect.setRequestProperty("User-Agent",HTTP_CONTENT_USER_AGENT);
        httpConnect.connect();
        // The body has to be written before getResponseCode, which finishes sending the request
        // and then reads the status line.
        OutputStream os = httpConnect.getOutputStream();
        entity.writeTo(os);
        os.flush();

        responseCode = httpConnect.getResponseCode();
        //获取服务器返回的Response
        switch(responseCode){
            case HttpStatus.SC_OK:
            // A 304 is treated exactly like a 200, so its body, often empty, still goes to the
            // JSON parser.
            case HttpStatus.SC_NOT_MODIFIED:
                String content_encode = httpConnect.getContentEncoding();
                LogUtil.d(TAG, "content_encode: " + content_encode);

                //转换Response的格式
                if (!TextUtils.isEmpty(content_encode) && content_encode.equals("gzip")) {
                    // Only gzip is asked for, and only a Content-Encoding of exactly "gzip" is
                    // decompressed. Any other value is read as plain text.
                    GZIPInputStream in = new GZIPInputStream(httpConnect.getInputStream());
                    if (in != null) {
                        strResponse = convertGzipStream2String(in);
                        LogUtil.d(TAG, "gzip response url: " + url + "\ngzip response str: " + strResponse);
                    }
                } else {
                    // Any Content-Encoding other than exactly "gzip", or none at all, is read as
                    // plain text with line breaks removed.
                    InputStream content = httpConnect.getInputStream();
                    strResponse = convertStream2String(content);
                    LogUtil.d(TAG, "response url: " + url + "\nresponse str: " + strResponse);
                }
                // A body that is not a JSON object, including an empty string, makes the
                // constructor throw JSONException, which reaches the caller.
                JSONObject jsonObject = new JSONObject(strResponse);
                httpConnect.disconnect();
                return jsonObject;

            default:
                httpConnect.disconnect();
                throw new ServerException();
        }
    }

    /**
     * Posts params as a UTF-8 form body through a new DefaultHttpClient and parses the reply as
     * JSON. An IOException raised while getting the content leaves jsonObject null, so the method
     * can return null with status 200.
     */
    public JSONObject SendAndWaitResponse(ArrayList<NameValuePair> params,String strUrl ) throws Exception {
        detectProxy();
        JSONObject jsonObject = null;

        String url = strUrl.replaceAll(" ", "%20");
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // URI.create throws IllegalArgumentException for a string that is still not a valid URI
        // after spaces are replaced.
        HttpPost httpPost = new HttpPost(URI.create(url));

        //formatting request body
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8");
        httpPost.setEntity(entity);
        LogUtil.e(TAG, "POST Request URL:" + url);

        HttpResponse httpResponse = httpClient.execute(httpPost);

        //get server's response
        switch (httpResponse.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
            case HttpStatus.SC_NOT_MODIFIED:
                try {
                    InputStream is = httpResponse.getEntity().getContent();
                    // readInputStream swallows read errors itself, so a broken read shows up as a
                    // shorter or empty string, and JSONObject then throws on it.
                    String inputString = readInputStream(is);

                    LogUtil.d(TAG, "服务器返回数据：" + inputString);
                    jsonObject = new JSONObject(inputString);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Aborting releases the underlying connection once the body has been consumed.
                httpPost.abort();
                return jsonObject;

            default:
                httpPost.abort();
                throw new ServerException();
        }
    }


    /**
     * Same flow as the POST version, but issues a GET with no body; the same null-return case
     * applies when getting the content fails.
     */
    public JSONObject SendAndWaitResponse(String strUrl) throws Exception{
        detectProxy();
        JSONObject jsonObject = null;

        String url = strUrl.replaceAll(" ", "%20");
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(URI.create(url));
        LogUtil.e(TAG, "GET Request URL:" + url);

        HttpResponse httpResponse = httpClient.execute(httpGet);
        //获取服务器返回的HttpResponse
        switch (httpResponse.getStatusLine().getStatusCode()){
            case HttpStatus.SC_OK:
            case HttpStatus.SC_NOT_MODIFIED:
                try {
                    InputStream is = httpResponse.getEntity().getContent();
                    String inputString = readInputStream(is);

                    LogUtil.d(TAG, "服务器返回数据：" + inputString);
                    jsonObject = new JSONObject(inputString);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpGet.abort();
                return jsonObject;

            default:
                httpGet.abort();
                throw new ServerException();
        }
    }

    /**
     * GETs the URL over HttpURLConnection and parses the reply as JSON. Any Set-Cookie value in
     * the response is only logged and is never stored or returned.
     */
    public JSONObject SendAndWaitResponseTMP(String strUrl)
            throws Exception {
        detectProxy();
        int responseCode ;
        //设置请求的url
        String url = strUrl.replaceAll(" ", "%20");
        URL Url = new URL(url);
        HttpURLConnection httpConnect;
        if(mProxy != null) {
            httpConnect = (HttpURLConnection)Url.openConnection(mProxy);
        } else {
            httpConnect = (HttpURLConnection)Url.openConnection();
        }
        httpConnect.setConnectTimeout(connectTimeout);// 设置超时
        httpConnect.setDoInput(true);
        httpConnect.setRequestMethod("GET");//设置请求方式为GET
        // Connection: close asks the server not to keep the socket alive after the response.
        httpConnect.setRequestProperty("Connection",
                "close");
        httpConnect.setRequestProperty("Charset", "UTF-8");
        httpConnect.setRequestProperty("accept", "*/*");
        httpConnect.setReadTimeout(readTimeout);
        httpConnect.setRequestProperty("User-Agent",HTTP_CONTENT_USER_AGENT);
        httpConnect.connect();
        responseCode = httpConnect.getResponseCode();
        //获取服务器返回的Response
        switch(responseCode){
            case HttpStatus.SC_OK:
            case HttpStatus.SC_NOT_MODIFIED:
                // Unlike convertStream2String, this helper keeps line breaks and decodes with the
                // platform default charset.
                String rString = readInputStream(httpConnect.getInputStream());
                String setCookieHeader = httpConnect.getHeaderField("Set-Cookie");
                String setCookieRequest = httpConnect.getRequestProperty("Set-Cookie");
                String cookie = httpConnect.getHeaderField("Set-Cookie");
                LogUtil.d(TAG, "Get Url: " + url);
                LogUtil.e(TAG,"Cookie001:"+setCookieHeader);
                LogUtil.e(TAG,"Cookie002:"+setCookieRequest);
                LogUtil.e(TAG,"Cookie003:"+cookie);
                JSONObject jsonObject = new JSONObject(rString);
                httpConnect.disconnect();
                return jsonObject;


            default:
                httpConnect.disconnect();
                throw new ServerException();
        }
    }


    /**
     * Same GET setup as the JSON variant, but returns the raw body. Because convertStream2String
     * drops line terminators, a body of "a\nb" comes back as "ab".
     */
    public String SendAndGetString(String strUrl) throws Exception {
        detectProxy();
        int responseCode ;
        //设置请求的url
        String url = strUrl.replaceAll(" ", "%20");
        URL Url = new URL(url);
        HttpURLConnection httpConnect;
        if(mProxy != null) {
            httpConnect = (HttpURLConnection)Url.openConnection(mProxy);
        } else {
            httpConnect = (HttpURLConnection)Url.openConnection();
        }
        httpConnect.setConnectTimeout(connectTimeout);// 设置超时
        httpConnect.setDoInput(true);
        httpConnect.setRequestMethod("GET");//设置请求方式为GET
        httpConnect.setRequestProperty("Connection",
                "close");
        httpConnect.setRequestProperty("Charset", "UTF-8");
        httpConnect.setRequestProperty("accept", "*/*");
        httpConnect.setReadTimeout(readTimeout);
        httpConnect.setRequestProperty("User-Agent",HTTP_CONTENT_USER_AGENT);
        httpConnect.connect();
        responseCode = httpConnect.getResponseCode();
        //获取服务器返回的Response
        switch(responseCode){
            case HttpStatus.SC_OK:
            case HttpStatus.SC_NOT_MODIFIED:
                InputStream content = httpConnect.getInputStream();
                String strResponse = convertStream2String(content);
                LogUtil.d(TAG, "url=" + url + "\nresponse=" + strResponse);
                httpConnect.disconnect();
                return strResponse;


            default:
                httpConnect.disconnect();
                throw new ServerException();
        }
    }

    /**
     *
     *发送日志消息到服务器端，不拿回数据
     *
     */
    public String SendAndWaitResponseForLog(String strUrl)
            throws Exception {
        // The response body is never read. The result is "true" for 200 or 304, and every other
        // status throws, so the method never returns any other value.
        detectProxy();
        //设置请求的url
        String url = strUrl.replaceAll(" ", "%20");
        URL Url = new URL(url);
        LogUtil.d(TAG, "send log url is : " + url);
        String isSuccess;
        HttpURLConnection httpConnect;
        if(mProxy != null) {
            httpConnect = (HttpURLConnection)Url.openConnection(mProxy);
        } else {
            httpConnect = (HttpURLConnection)Url.openConnection();
        }
        httpConnect.setConnectTimeout(connectTimeout);// 设置超时
        httpConnect.setDoInput(true);
        httpConnect.setRequestMethod("GET");//设置请求方式为GET
        httpConnect.setRequestProperty("Connection",
                "close");
        httpConnect.setRequestProperty("Charset", "UTF-8");
        httpConnect.setRequestProperty("accept", "*/*");
        httpConnect.setReadTimeout(readTimeout);
        httpConnect.setRequestProperty("User-Agent",HTTP_CONTENT_USER_AGENT);
        httpConnect.connect();
        int code = httpConnect.getResponseCode();
        //获取服务器返回的Response
        switch(code){
            case HttpStatus.SC_OK:
                isSuccess = "true";
                httpConnect.disconnect();

                break;
            case HttpStatus.SC_NOT_MODIFIED:
                isSuccess = "true";
                httpConnect.disconnect();

                break;
            default:
                httpConnect.disconnect();
                throw new ServerException();

        }
        return isSuccess;
    }

    /**
     * An inner, non-static class, so each exception holds a reference to the HttpManager that
     * threw it; callers tell a non-200/304 status from network errors by this type.
     */
    @SuppressWarnings("serial")
    public class ServerException extends HttpException {

    }

    /**
     * getActiveNetworkInfo returns null when no network is currently active.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
    /**
     * readLine strips line terminators, so a body of "a\nb" comes back as "ab". The reader uses
     * the platform default charset. An IOException (a read timeout, a dropped connection) reaches
     * the caller; after an OutOfMemoryError the text read so far is returned. The stream is closed
     * in every case.
     */
    public static String convertStream2String(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while (null != (line = reader.readLine())) {
                sb.append(line);
            }
        } catch (IOException e) {
            LogUtil.e("HttpManager",e.toString());
            throw e;
        }catch (OutOfMemoryError m){
            LogUtil.e("HttpManager",m.toString());
        }finally {
            try {
                is.close();
            } catch (IOException e) {
                LogUtil.e("HttpManager",e.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Decompresses the whole stream into memory and decodes it as UTF-8. An IOException, such as
     * corrupt gzip data, or an OutOfMemoryError is only logged, and the bytes read up to that
     * point are still decoded, so the caller gets a truncated string rather than an error. An
     * empty stream gives "".
     */
    public static String convertGzipStream2String(GZIPInputStream inputStream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
                }

        } catch (IOException e) {
            LogUtil.e("HttpManager",e.toString());
        }catch (OutOfMemoryError m){
            LogUtil.e("HttpManager",m.toString());
        } finally {
            try {
                inputStream.close();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns everything written.
                baos.close();
            } catch (IOException e) {
                LogUtil.e("HttpManager",e.toString());
            }
        }

        String result = "";
        try {
            result = new String(baos.toByteArray(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always supported
        }

        return result;
    }

    /**
     * Reads the raw bytes into memory and decodes them with the platform default charset, keeping
     * line breaks. An IOException is logged and the bytes read so far are decoded; an
     * OutOfMemoryError returns "".
     */
    private static String readInputStream(InputStream inputStream){

        byte[] buffer = new byte[1024];
        String result = "";
        try{
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            try {
                int len = -1;
                while((len = inputStream.read(buffer)) != -1){
                    outStream.write(buffer, 0, len);
                }
                outStream.close();
                inputStream.close();
            } catch (IOException e) {
                LogUtil.e("HttpManager",e.toString());
            }

            // new String(byte[]) uses the platform default charset, which on Android is UTF-8.
            result = new String(outStream.toByteArray());
        }catch(OutOfMemoryError mem){
            System.gc();
            LogUtil.e("HttpManager",mem.toString());
        }
        return result;
    }
}
