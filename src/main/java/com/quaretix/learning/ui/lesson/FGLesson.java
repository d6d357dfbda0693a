/*
 * Shows the current user's lessons in a list, fetched from the server each time the view is
 * created and again whenever the broadcast "action_update_selected" arrives. A tap on a row opens
 * the lesson detail with that lesson's id and domain id; the title's right button opens
 * ACLessonSelect with a label chosen by user type. The receiver lives from onCreate to onDestroy,
 * so refreshes can arrive while the view is off screen, and every load writes into mData, which
 * the adapter reads directly.
 */
package com.quaretix.learning.ui.lesson;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.TitleViewNormal;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.LogUtil;
import com.quaretix.learning.utils.Utils;
import com.quaretix.learning.utils.image.ImageCallback;
import com.quaretix.learning.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程界面
 */
@SuppressLint("NewApi")
public class FGLesson extends BaseFragment implements FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "FGLesson";
    private View mRootView;
    private Adapter mAdapter;
    /**
     * Backing list for the adapter; each successful load clears and refills it in place and it is
     * never reassigned, so the adapter keeps reading the same object.
     */
    private List<Lesson> mData = new ArrayList<Lesson>();
    private CustomProgressDialog mCustomProgressDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy with the same context.
     */
    private MyBR myBR;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Lesson lesson = (Lesson) mAdapter.getItem(position);
            if (lesson != null) {
                // ID用于参数传递
                LessonUtils.startLessonDetailSelected4Lesson(mContext, lesson.id, lesson.domain_id);
            }
        }
    };
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myBR = new MyBR();
        myBR.register(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myBR != null)
            myBR.unregister(mContext);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated and wired only once and kept across view recreation, so later calls
        // reuse it.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fg_lesson, null);
            TitleViewNormal titleView = (TitleViewNormal) mRootView.findViewById(R.id.fg_lesson_title);
            // User types "3" and "4" get the selection label and every other value, including
            // null, the purchase label; both labels open the same screen.
            if (!"3".equals(mUser.usertype1) && !"4".equals(mUser.usertype1)) {
                titleView.getmRight().setText("购买课程");
            } else {
                titleView.getmRight().setText("选课");
            }
            titleView.getmBack().setVisibility(View.GONE);
            titleView.setRightListener(new TitleViewNormal.OnRightClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, ACLessonSelect.class));
                }
            });

            mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
            mListView = (ListView) mRootView.findViewById(R.id.fg_lesson_listview);
            mListView.setOnItemClickListener(onItemClickListener);
            mAdapter = new Adapter(mContext);
            mListView.setAdapter(mAdapter);
        }
        // A reused root can still be attached to the container from the previous onCreateView; it
        // is detached first because the framework refuses to add a view that already has a parent.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        // Runs on every onCreateView, so coming back to this fragment refetches the list even when
        // the root is reused.
        initData();
        return mRootView;
    }

    @Override
    public void render(boolean isForce) {
        // Only logs; refreshing is driven by onCreateView and the broadcast instead.
        LogUtil.d(TAG, "===render===");
    }

    private void initData() {
        LogUtil.d(TAG, "initData!!!");

        String url = "https://learning.example/mobileapp/lms/student/Userselectlessonmobile/mobileList.do?m0biletoken="
                + mUser.m0biletoken + "&m0bile=Android4.1";
        // The dialog shown here is dismissed first thing in both onload and onFailed.
        mCustomProgressDialog.show();
        HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
            @Override
            public void onload(JSONObject data) {
                mCustomProgressDialog.dismiss();
                if (data != null) {
                    // Called on every non-null response before parsing, and parsing continues
                    // whatever it does.
                    Utils.showSessionTimeout(mContext, data);
                    JSONArray array = data.optJSONArray("data");
                    // A response without a "data" array leaves the previous list and display
                    // untouched; otherwise the list is cleared and rebuilt in server order.
                    if (array != null) {
                        mData.clear();
                        for (int i = 0; i < array.length(); i++) {
                            Lesson lesson = new Lesson();
                            // optString returns an empty string, not null, for a missing key, so
                            // every field is non-null; getView relies on this for its progress
                            // check.
                            JSONObject obj = array.optJSONObject(i);
                            lesson.title = obj.optString("lesson_name");
                            lesson.id = obj.optString("lesson_id");// 课表中的的课程id
                            lesson.domain_id = obj.optString("domain_id");
                            lesson.totalTime = obj.optString("totalTime");
                            lesson.img_url = obj.optString("pic");
                            lesson.selectdate = obj.optString("selectdate");
                            lesson.userselectlesson_id = obj.optString("userselectlesson_id");

                            lesson.lesson_code = obj.optString("lesson_code");
                            // 状态
                            lesson.status = obj.optString("status");
                            // 进度
                            lesson.currentProgress = obj.optString("currentProgress");
                            // 学习时间
                            lesson.currentTime = obj.optString("currentTime");

                            mData.add(lesson);
                        }
                        // One notify after the whole list is built, so the ListView redraws once
                        // per load.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailed(String error) {
                mCustomProgressDialog.dismiss();
                LogUtil.showToast(mContext, error);
            }
        });
    }

    @Override
    public void onBackStackChanged() {
        LogUtil.d("hy", " lesson onBackPressed");
    }

    class Adapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public Adapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids do not follow a lesson across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder;
            // Rows are inflated only when no recycled view is offered; the holder stored as the
            // tag avoids repeating the findViewById lookups.
            if (convertView == null) {
                vHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fg_lesson_item, null);
                vHolder.icon = (ImageView) convertView.findViewById(R.id.fg_lesson_item_icon);
                vHolder.title = (TextView) convertView.findViewById(R.id.fg_lesson_item_name);
                vHolder.rate = (TextView) convertView.findViewById(R.id.fg_lesson_item_rate);
                vHolder.time = (TextView) convertView.findViewById(R.id.fg_lesson_item_time);
                vHolder.bar = (ProgressBar) convertView.findViewById(R.id.fg_lesson_item_bar);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            Lesson lesson = (Lesson) getItem(position);
            vHolder.title.setText(lesson.title);
            // Example: currentProgress "37.8" shows "37.8%" while the bar below gets 37, because
            // the cast truncates; an empty value shows "%" and a bar at 0.
            vHolder.rate.setText(lesson.currentProgress + "%");
            vHolder.time.setText("学习时长 " + lesson.currentTime + "分钟");
            // 进度
            int progress = TextUtils.isEmpty(lesson.currentProgress) ? 0 : (int) Float.parseFloat(lesson.currentProgress);
            vHolder.bar.setProgress(progress);
            final ViewHolder holder = vHolder;
            // Placeholder and tag are set before the async load, so a recycled row never keeps the
            // previous lesson's picture.
            holder.icon.setImageResource(R.drawable.ic_launcher);
            holder.icon.setTag(lesson.img_url);
            new ImageLoader(mContext).loadDrawable(lesson.img_url, new ImageCallback() {
                @Override
                public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
                    // Drops late results: if the row was recycled for another lesson while
                    // loading, its tag no longer equals imageUrl and the drawable is ignored.
                    if (imageDrawable != null && imageUrl.equals(holder.icon.getTag())) {
                        holder.icon.setImageDrawable(imageDrawable);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView rate;
            TextView time;
            ProgressBar bar;
        }
    }

    private class MyBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reloads through the same initData path, so the list is cleared and rebuilt as on
            // view creation; initData uses the dialog and adapter created in onCreateView.
            if (!TextUtils.isEmpty(action) && action.equals("action_update_selected")) {
                FGLesson.this.initData();
            }
        }

        public void register(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_update_selected");
            context.registerReceiver(this, intentFilter);
        }

        public void unregister(Context context) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // it is swallowed so a second unregister does nothing.
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
