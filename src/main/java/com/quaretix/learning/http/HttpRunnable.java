/*
 * Runs one HTTP request off the calling thread and delivers its outcome back to the thread that
 * set it up. makePostRunnable must be called first: it creates an HttpHandler holding the URL,
 * parameters and callback. run() then does the blocking send through the shared HttpManager and
 * posts either a MSG_SUCCESS message with the reply or a MSG_FAIL message with a localized error
 * string to that handler. The handler turns the message into an onload or onFailed call. The
 * static makePostParams helpers build the single request form field that these calls send.
 */
package com.quaretix.learning.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.quaretix.learning.Config;
import com.quaretix.learning.R;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRunnable implements Runnable {
    private static String TAG ="HttpRunnable";
    private Context mContext;
    private HttpHandler mHttpHandler;
    /**
     * Static, so every constructor call replaces the one manager shared by all instances; each is
     * built from the application context.
     */
    private static HttpManager mHttpManager = null;

    /**
     * MSG_SUCCESS carries the response object and MSG_FAIL carries an error string; handleMessage
     * ignores any other value.
     */
    public static final int MSG_FAIL    = 0x00;
    public static final int MSG_SUCCESS = 0x01;
    public static final int MSG_UPDATE = 0x02;

    public HttpRunnable(Context context){
        super();
        // Holds the application context instead of the caller's, so a runnable on a worker thread
        // keeps no Activity reference.
        mContext = context.getApplicationContext();
        mHttpManager = new HttpManager(mContext);
        mHttpHandler = null;
    }




    /**
     * 接口post请求
     * @param url
     * @param params
     * @param callback
     */
    public void makePostRunnable(String url,ArrayList<NameValuePair> params,HttpCallback callback){
        // The handler is created here, so it binds to the Looper of the calling thread: call this
        // on a thread with a Looper, such as the main thread, and the callback will run there.
        // Each call replaces any earlier request on this instance.
        mHttpHandler = new HttpHandler("post");
        mHttpHandler.setUrl(url);
        mHttpHandler.setParams(params);
        mHttpHandler.setCallback(callback);
    }


    public void run() {
        // Does nothing until makePostRunnable has supplied a handler.
        if (mHttpHandler != null) {
            runPostRunnable();
        }

    }

    /**
     * 接口post调用处理
     */
    private void runPostRunnable() {
        Message msg = new Message();
        try{
            // With no network, the failure message is sent at once and no request is made.
            if (!Utils.isNetworkAvailable(mContext)) {
                msg = mHttpHandler.obtainMessage(MSG_FAIL,
                        mContext.getString(R.string.http_error_0));
                mHttpHandler.sendMessage(msg);
            } else {
                if (Config.DEBUG){
                    if ( null != mHttpHandler.getParams() ) {
                        LogUtil.d(TAG, "send: "+mHttpHandler.getParams().toString());
                    }
                }

                // A null parameter list selects the URL-only overload of SendAndWaitResponse;
                // otherwise the parameters are sent too. Either call blocks this thread until a
                // reply or an exception.
                msg = mHttpHandler.obtainMessage(MSG_SUCCESS,
                        (mHttpHandler.getParams()==null)?	mHttpManager.SendAndWaitResponse(mHttpHandler.getUrl())
                                : mHttpManager.SendAndWaitResponse(mHttpHandler.getParams(), mHttpHandler.getUrl()));
                // 将请求结果返回给对应的Handler进行处理，用线程传递消息进行处理
                mHttpHandler.sendMessage(msg);
            }
            // Returning here keeps a success or no-network message from being followed by the
            // shared failure send at the end.
            return ;
        } catch (UnknownHostException e) {
            LogUtil.d(TAG, "UnknownHostException");
            msg = mHttpHandler.obtainMessage(MSG_FAIL,
                    mContext.getString(R.string.http_error_1));
        } catch (SocketTimeoutException e) {
            LogUtil.d(TAG, "runPostRunnable ---- SocketTimeoutException: "+mHttpHandler.getUrl());
            msg = mHttpHandler.obtainMessage(MSG_FAIL,
                    mContext.getString(R.string.http_error_2));
        }catch (ConnectTimeoutException e) {
            LogUtil.d(TAG, "runPostRunnable ---- ConnectTimeoutException: "+mHttpHandler.getUrl());
            msg = mHttpHandler.obtainMessage(MSG_FAIL,
                    mContext.getString(R.string.http_error_2));
        } catch (HttpManager.ServerException e) {
            LogUtil.d(TAG,"ServerException");
            msg = mHttpHandler.obtainMessage(MSG_FAIL,
                    mContext.getString(R.string.http_error_3));
        } catch (SocketException  e) {
            LogUtil.d(TAG, "SocketException");
            msg = mHttpHandler.obtainMessage(MSG_FAIL,
                    mContext.getString(R.string.http_error_4));
        }  catch (JSONException e) {
            LogUtil.d(TAG, "JSONException："+e.getMessage());
            msg = mHttpHandler.obtainMessage(MSG_FAIL,
                    mContext.getString(R.string.http_error_5));
        } catch (Exception e) {
            e.printStackTrace();
            msg = mHttpHandler.obtainMessage(MSG_FAIL,
                    mContext.getString(R.string.http_error_6));
        }

        // 将错误提示信息发送到对应的Handler进行处理，用线程传递消息进行处理
        mHttpHandler.sendMessage(msg);
    }

    /**
     * Description: 构建网络请求参数<br>
     * @param method
     * @return
     */
	public static ArrayList<NameValuePair> makePostParams(String method) {
        // Same as the two-argument form with no body, so the request value becomes the method name
        // mapped to an empty string.
        return makePostParams(method,null);
	}
	
	/**
	 * Description: 构建单个请求参数<br>
	 * @param method 服务器端接口方法名,如：login.do
	 * @param jObject 传入的键为key，值为value,构成json字符串
	 * @return
	 */
	public static ArrayList<NameValuePair> makePostParams(String method,JSONObject jObject) {
		// Builds a one-entry list whose only field, request, holds a JSON object keyed by method.
		// For example, login.do with {"u":"a"} gives request={"login.do":{"u":"a"}}, and a null
		// jObject gives request={"login.do":""}. If put throws JSONException, the list is returned
		// empty.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			JSONObject jsonTemp = new JSONObject();
			jsonTemp.put(method, jObject==null?"":jObject);
			LogUtil.v(TAG, jsonTemp.toString());
			params.add(new BasicNameValuePair("request",jsonTemp.toString()));
		} catch (JSONException e) {
			LogUtil.e(TAG, e.toString()); 
		}
		return params;
	}

	/**
	 * Description: 构建多个请求参数<br>
	 * @param map 记录多组请求参数
	 * @return
	 */
	public static ArrayList<NameValuePair> makePostParams(HashMap<String, JSONObject> map) {
		// Merges every map entry into one JSON object under the single request field, writing null
		// values as empty strings. For example, a.do to {"x":1} plus b.do to null gives
		// request={"a.do":{"x":1},"b.do":""}, with key order following HashMap iteration. An empty
		// map gives request={}.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			JSONObject jsonTemp = new JSONObject();
			JSONObject jo = null;
			String key = null;
			 Iterator<Map.Entry<String, JSONObject>> iter = map.entrySet().iterator();
			    while (iter.hasNext()) {
		            Map.Entry<String, JSONObject> entry = iter.next();
		            key = entry.getKey();
		            jo = entry.getValue();
		            jsonTemp.put(key, jo == null ? "" : jo);
		        }
			params.add(new BasicNameValuePair("request",jsonTemp.toString()));
		} catch (JSONException e) {
			LogUtil.e(TAG, e.toString()); 
		}
		return params;
	}
	
    /**
     * Holds one request's URL, parameters and callback, and turns the worker thread's messages
     * into callback calls on the thread it was created on.
     */
    private static class HttpHandler extends Handler{
        private String mName;
        private ArrayList<NameValuePair> mParams;
        private HttpCallback mHttpCallback;
        private String mUrl;
        HttpHandler(String name){
            super();
            mName =name;
        }
        public void setUrl(String url){
            mUrl = url;
        }
        public String getUrl(){
            return mUrl;
        }
        public void setParams(ArrayList<NameValuePair> params){
            mParams = params;
        }
        public ArrayList<NameValuePair> getParams(){
            return mParams;
        }

        public void setCallback(HttpCallback httpCallback){
            mHttpCallback = httpCallback;
        }
        public HttpCallback getCallback(){
            return mHttpCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    if (mHttpCallback!= null){
                        // The success object is cast to JSONObject, so whatever runPostRunnable
                        // puts in a MSG_SUCCESS message must be one.
                        mHttpCallback.onload((JSONObject)msg.obj);
                    }
                    break;
                case MSG_FAIL:
                    if (mHttpCallback!= null){
                        if (Config.DEBUG){
                            LogUtil.e(TAG,"HttpThread Fail: " +mUrl+ " : "+msg.obj.toString());
                        }
                        // Failure payloads are always the error strings set in runPostRunnable.
                        // With no callback, both success and failure results are dropped.
                        mHttpCallback.onFailed((String)msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
