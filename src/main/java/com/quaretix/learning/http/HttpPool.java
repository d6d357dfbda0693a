/*
 * Runs HTTP work on background threads through one process-wide instance. It holds a three-thread
 * post pool at priority 9 and a single-thread log pool at priority 4, both FIFO. submitPost and
 * submitGet wrap the URL, params and callback in an HttpRunnable and hand it to the post pool,
 * recreating that pool if destroyPool has shut it down. Static makePostParams helpers wrap JSON in
 * a single "request" form parameter.
 */
package com.quaretix.learning.http;

import android.content.Context;

import com.quaretix.learning.Config;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPool {
    private static final String TAG = "HttpPool";

    private static HttpPool mInstance = null;

    private static final int mPostThreadPoolSize = 3;
    private static final int mLogThreadPoolSize = 1;
    /**
     * These are Java thread priorities on the 1–10 scale: 9 is just below Thread.MAX_PRIORITY and
     * 4 is just below NORM_PRIORITY.
     */
    private final int mMaxPriority = 9;
    private final int mNormPriority = 4;
    /**
     * With FIFO, createExecutor uses a LinkedBlockingQueue, and the LIFO deque below is never
     * built.
     */
    private final QueueProcessingType mTasksProcessingType = QueueProcessingType.FIFO;
    private Executor mPostExecutor;
    private Executor mLogExecutor;
    private Context mContext;

    private HttpPool(Context context) {
        // The application context is kept, so the singleton does not hold a reference to an
        // Activity.
        mContext = context.getApplicationContext();
        if (mPostExecutor == null) {
            mPostExecutor = createExecutor("post", mPostThreadPoolSize, mMaxPriority, mTasksProcessingType);
        }
        if (mLogExecutor == null) {
            mLogExecutor = createExecutor("log", mLogThreadPoolSize, mNormPriority, mTasksProcessingType);
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; only the first
     * caller's context is used, and later contexts are ignored.
     */
    public static synchronized HttpPool getInstance(Context context) {
        if (mInstance == null)
            mInstance = new HttpPool(context.getApplicationContext());
        return mInstance;
    }

    public void destroyPool() {
        // Only the post pool is shut down. shutdownNow interrupts running tasks and drops queued
        // ones, and the next submitPost or submitGet builds a new pool.
        if (mPostExecutor != null && ((ExecutorService) mPostExecutor).isShutdown() == false) {
            ((ExecutorService) mPostExecutor).shutdownNow();
        }
    }

    private static Executor createExecutor(String name, int threadPoolSize, int threadPriority, QueueProcessingType tasksProcessingType) {
        boolean lifo = tasksProcessingType == QueueProcessingType.LIFO;
        BlockingQueue<Runnable> taskQueue = lifo ? new LIFOLinkedBlockingDeque<Runnable>() : new LinkedBlockingQueue<Runnable>();
        // Core and maximum size are equal and the queue is unbounded, so the pool holds a fixed
        // number of threads and extra tasks wait in the queue instead of being rejected.
        return new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, taskQueue,
                new HttpThreadFactory(name, threadPriority));
    }


    /**
     * When Config.DEBUG is true, params is iterated and must not be null.
     */
    public void submitPost(String url, ArrayList<NameValuePair> params, HttpCallback callback) {
        if (mPostExecutor == null || ((ExecutorService) mPostExecutor).isShutdown()) {
            mPostExecutor = createExecutor("post", mPostThreadPoolSize, mMaxPriority, mTasksProcessingType);
        }
        // Counts submitPost calls across the whole process; it is never reset.
        postIndex++;
        String printString = "";
        if (Config.DEBUG){
            for(NameValuePair nv : params ){
                printString = printString + nv.getValue();
            }
        }
        HttpRunnable httpRunnable = new HttpRunnable(mContext);
        httpRunnable.makePostRunnable(url, params, callback);
        mPostExecutor.execute(httpRunnable);
    }

    public void submitGet(String url, HttpCallback callback) {
        if (mPostExecutor == null || ((ExecutorService) mPostExecutor).isShutdown()) {
            mPostExecutor = createExecutor("post", mPostThreadPoolSize, mMaxPriority, mTasksProcessingType);
        }
        HttpRunnable httpRunnable = new HttpRunnable(mContext);
        // A GET goes through the same runnable factory as a POST, with null as the parameter list.
        httpRunnable.makePostRunnable(url, null, callback);
        mPostExecutor.execute(httpRunnable);
    }

    public static ArrayList<NameValuePair> makePostParams(String method) {
        return makePostParams(method, null);
    }

    /**
     * Builds a single form pair. Example: ("login", {"u":"a"}) gives request={"login":{"u":"a"}},
     * and a null object gives request={"login":""}. On a JSONException the returned list is empty.
     */
    public static ArrayList<NameValuePair> makePostParams(String method, JSONObject object) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            JSONObject body = new JSONObject();
            body.put(method, object == null ? "" : object);
            LogUtil.v(TAG, body.toString());
            params.add(new BasicNameValuePair("request", body.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, e.toString());
        }
        return params;
    }

    /**
     * Each map entry becomes one key of the same body, with null values turned into "". Keys come
     * out in HashMap iteration order, not insertion order. An empty map gives request={}.
     */
    public static ArrayList<NameValuePair> makePostParams(HashMap<String, JSONObject> map) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            JSONObject body = new JSONObject();
            Iterator<Map.Entry<String, JSONObject>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, JSONObject> entry = iter.next();
                String key = entry.getKey();
                Object object = entry.getValue();
                object = object == null ? "" : object;
                body.put(key, object);
            }
            params.add(new BasicNameValuePair("request", body.toString()));
        } catch (JSONException e) {
            LogUtil.e(TAG, e.toString());
        }
        return params;
    }

    /**
     * poolNumber is static and counts factories across all pools. The constructor builds the post
     * pool first, so its threads are named post-pool-1-thread-1 and up, the log pool's threads
     * log-pool-2-thread-1, and a recreated post pool takes the next number.
     */
    private static class HttpThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final int threadPriority;

        public HttpThreadFactory(String threadPoolName, int threadPriority) {
            this.threadPriority = threadPriority;
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = new StringBuilder(String.valueOf(threadPoolName)).append("-pool-").append(poolNumber.getAndIncrement()).append("-thread-").toString();
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 means the platform default. The daemon flag and priority are set
            // explicitly, because a new thread otherwise inherits both from the thread that called
            // execute.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon())
                t.setDaemon(false);
            t.setPriority(threadPriority);
            return t;
        }
    }

    /**
     * ThreadPoolExecutor adds tasks with offer and its workers take from the head, so inserting at
     * the head makes the most recently queued task run first.
     */
    private static class LIFOLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {

        private static final long serialVersionUID = -4114786347960826192L;

        @Override
        public boolean offer(T e) {
            return super.offerFirst(e);
        }

        @Override
        public T remove() {
            return super.removeFirst();
        }
    }

    private enum QueueProcessingType {
        FIFO, LIFO
    }

    public static int postIndex = 0;
}
