/*
 * Background service that repeatedly fetches notices for the current user and stores them.
 * onCreate registers AlarmBR and schedules an alarm for ACTION_NOTICE_ALARM. Both that broadcast
 * and every start command post MSG_UPDATE_NOTICE to NoticeHandler, which calls getNetData unless
 * the setting_push value is close. The fetched items are saved through DBPushManager, and when
 * that succeeds a notification is shown and an update broadcast is sent. onDestroy undoes the
 * registration and the alarm.
 */
package com.quaretix.learning.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.quaretix.learning.bean.PushBean;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.br.BR;
import com.quaretix.learning.db.DBPushManager;
import com.quaretix.learning.db.DBUtil;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.NoticeUtils;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeService extends Service{
    private final static String TAG = "NoticeService";
    /**
     * The only message NoticeHandler acts on; every update trigger funnels into it.
     */
    private static final int MSG_UPDATE_NOTICE = 0x01;
    /**
     * Action used both when scheduling the alarm and when filtering the receiver, so the two must
     * stay equal.
     */
    private static final String ACTION_NOTICE_ALARM = "com.quaretix.learning.update_notice";
    private PowerManager mPowerManager;
    private NoticeHandler mNoticeHandler;
    private AlarmBR mBr;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG,"Create NoticeService");
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mNoticeHandler = new NoticeHandler();
        mBr = new AlarmBR();
        mBr.register();
        // The receiver is registered before the alarm is set, so the first broadcast is heard;
        // NoticeUtils is passed 5000 ms and true.
        NoticeUtils.setAlarmTask(this, ACTION_NOTICE_ALARM, 5*1000L, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG,"onStartCommand");
        // Each start triggers one fetch at once, and START_STICKY asks the system to recreate the
        // service after it is killed.
        mNoticeHandler.sendMessage(mNoticeHandler.obtainMessage(MSG_UPDATE_NOTICE));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG,"Destroy NoticeService");
        // Reverses both registrations made in onCreate, in the same order.
        mBr.unRegister();
        NoticeUtils.clearAlarmTask(this,ACTION_NOTICE_ALARM);
        super.onDestroy();
    }


    /**获取网络数据*/
    private void getNetData(){
        // Logs only whether a token is present, never its value.
        LogUtil.d(TAG,"m0biletoken:"+ (User.getInstance(this).m0biletoken != null ? "***" : "null"));
        // The user's token and a fixed client tag are passed as query parameters.
        String url = "https://learning.example/mobileapp/lms/notice/Studentmobile/list.do?m0biletoken="+User.getInstance(this).m0biletoken+"&m0bile=Android4.1";

        HttpPool.getInstance(this).submitGet(url, new HttpCallback() {

            @Override
            public void onload(JSONObject reply) {
                LogUtil.d(TAG,"get net Data==>"+reply);
                if (reply != null ){
                    JSONArray data = reply.optJSONArray("data");
                    // A missing or empty data array stores nothing and sends no notification.
                    if (data != null && data.length()>0){
                        List<PushBean> list = new ArrayList<PushBean>();
                        for (int i = 0; i < data.length();i++){
                            JSONObject obj = data.optJSONObject(i);
                            // Entries that are not JSON objects are skipped, so the list may be
                            // shorter than the array.
                            if (obj != null){
                                PushBean pushBean = new PushBean(obj);
                                pushBean.setUser(User.getInstance(NoticeService.this).usId);
                                list.add(pushBean);
                            }
                        }
                        // addPushMsg is called even for an empty list; notifying happens only when
                        // it returns true and at least one item was parsed.
                        if (DBPushManager.addPushMsg(NoticeService.this,list) && list.size() > 0){
                            // The last parsed item supplies the notification title and date.
                            PushBean pushBean = list.get(list.size() - 1);
                            NoticeUtils.showNotify(NoticeService.this, pushBean.getTitle(), pushBean.getCreatedate());
                            NoticeService.this.sendBroadcast(new Intent(BR.ACTION_UPDATE_NOTICE));
                        }
                    }
                }

            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Created in onCreate, so it runs on the service's main thread, and both the start command and
     * the alarm reach getNetData through here.
     */
    private class NoticeHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_UPDATE_NOTICE:
                    LogUtil.d(TAG,"获取消息数据");
                    // Only the exact value close disables fetching; a null or any other setting
                    // value still fetches.
                    if (!"close".equals(DBUtil.getInstance(NoticeService.this).getValue("setting_push"))){
                        getNetData();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class AlarmBR extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG,"BR action-->"+action);

            // A broadcast with no action is ignored, as is any action other than the alarm.
            if (TextUtils.isEmpty(action)){
                return;
            } else if (ACTION_NOTICE_ALARM.equals(intent.getAction())){
                mNoticeHandler.sendMessage(mNoticeHandler.obtainMessage(MSG_UPDATE_NOTICE));
            }
        }

        private void register(){
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NOTICE_ALARM);
            // Uses the service's registerReceiver, so the receiver lives only as long as the
            // service; onDestroy unregisters it.
            registerReceiver(this, filter);
        }

        public void unRegister(){
            unregisterReceiver(this);
        }
    }
}
