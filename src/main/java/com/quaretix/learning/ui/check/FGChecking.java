/*
 * Lists the in-progress exam arrangements from the listIng endpoint in the same way as FGChecked,
 * and opens the detail screen with FROM_CHECKING. There is no broadcast receiver here; loads come
 * from onCreateView or from outside calls to render. initData clears the shared mData and fetches
 * the list, and the callback fills mData or shows a toast when nothing came back. The inner
 * Adapter reads mData directly, so onCreateView must build the adapter and dialog before render
 * runs.
 */
package com.quaretix.learning.ui.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.http.HttpCallback;
import com.quaretix.learning.http.HttpPool;
import com.quaretix.learning.ui.BaseFragment;
import com.quaretix.learning.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FGChecking extends BaseFragment {
    private static final String TAG = "FGChecking";
    /**
     * Set by getInstance or replaced in onCreate by the framework-created fragment; onDestroy
     * clears it so the next getInstance creates a new one.
     */
    private static FGChecking instance = null;

    private View mRootView;
    private ListView mListView;
    private Adapter mAdapter;
    /**
     * Shared between the adapter and the HTTP callback; mutate it only together with
     * notifyDataSetChanged.
     */
    private List<Lesson> mData = new ArrayList<Lesson>();
    private CustomProgressDialog mCustomProgressDialog;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            Lesson exam = (Lesson) mAdapter.getItem(position);
            String arrangeId = exam.id;
            // A missing arrangeId gives an empty id through optString, so the tap shows a toast
            // instead of starting the detail activity.
            if (TextUtils.isEmpty(arrangeId)){
                LogUtil.showToast(mContext,"访问出错，请稍后再试");
            }else{
                Intent intent = new Intent(mContext, ACCheckDetail.class);
                intent.putExtra("id",arrangeId);
                intent.putExtra("from",ACCheckDetail.FROM_CHECKING);

                startActivity(intent);
            }

        }
    };

    /**
     * Lazy and unsynchronized, so main-thread use only.
     */
    public static FGChecking getInstance() {
        if (instance == null) {
            instance = new FGChecking();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        LogUtil.d(TAG, "===onCreate===");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.d(TAG, "===onCreateView===");
        mRootView = inflater.inflate(R.layout.fg_team_detail_lesson, null);
        mCustomProgressDialog = new CustomProgressDialog(mContext,
                R.layout.dialog_progress_upload);
        mListView = (ListView) mRootView.findViewById(R.id.fg_team_listview);
        mListView.setOnItemClickListener(onItemClickListener);
        mAdapter = new Adapter(mContext);
        mListView.setAdapter(mAdapter);


        LogUtil.d(TAG, "===mIsFirstShowPage===" + mIsFirstShowPage);

        // Unlike FGChecked this forces a reload, so every view creation with mIsFirstShowPage set
        // issues a new request, even when data is already loaded.
        if (mIsFirstShowPage) {
            render(true);
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "===onResume===");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mIsRenderred is not reset here, so a reused fragment depends on render(true) to fetch
        // again.
        instance = null;
    }


    @Override
    public void render(boolean isForce) {
        // The flag skips repeat non-forced loads: after the first load, render(false) does nothing
        // and render(true) fetches again.
        if (!mIsRenderred || isForce) {
            initData();
            LogUtil.d(TAG, "===initData===");
            mIsRenderred = true;
        }

    }

    private void initData() {
        // Clears first so the old rows vanish while the request runs.
        mData.clear();
        mAdapter.notifyDataSetChanged();

        String url ="https://portal.example/exam/mobileapp/exam/examuser/Arrangemobile/listIng.do?"+"m0biletoken="+mUser.m0biletoken+"&"+"m0bile=Android4.1";



        // Both callbacks dismiss this dialog, so success, an empty result and failure all close
        // it.
        mCustomProgressDialog.show();
        HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {

                    @Override
                    public void onload(JSONObject data) {

                        mCustomProgressDialog.dismiss();
                        if (data != null) {
                            JSONArray array = data.optJSONArray("data");
                            if (array != null && array.length() > 0) {
                                // A second clear keeps rows from an earlier overlapping request
                                // out of this result.
                                mData.clear();

                                for (int i = 0; i < array.length(); i++) {
                                    Lesson exam = new Lesson();
                                    JSONObject obj = array.optJSONObject(i);
                                    // Missing keys become empty strings, not exceptions, so a
                                    // partial row still shows up.
                                    exam.id = obj.optString("arrangeId");
                                    exam.title = obj.optString("title");
                                    exam.time_start = obj.optString("beginTime");
                                    exam.time_end = obj.optString("endTime");
                                    exam.time_answer = obj.optString("paperAnswerTime");

                                    mData.add(exam);

                                }
                                mAdapter.notifyDataSetChanged();
                                // Returning here skips the empty-data toast; it is reached only
                                // when the array had at least one element.
                                return;
                            }
                            // Shown when "data" is missing or empty; a null response gets neither
                            // rows nor a toast.
                            LogUtil.showToast(mContext, "暂无数据");
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        mCustomProgressDialog.dismiss();
                        // The error text from the HTTP layer is appended to the toast message.
                        LogUtil.showToast(mContext, "访问网络出错: " + error);

                    }
                });


    }

    /**
     * Has no storage of its own; getCount and getItem read the outer mData, and getItemId returns
     * the position.
     */
    class Adapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public Adapter(Context mContext) {
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder;
            // Rows are inflated only when no recycled view is given; the ViewHolder tag saves the
            // lookups on reuse.
            if (convertView == null) {
                vHolder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.fg_team_detail_lesson_item, null);
                vHolder.title = (TextView) convertView
                        .findViewById(R.id.fg_team_detail_item_title);
                vHolder.summary = (TextView) convertView
                        .findViewById(R.id.fg_team_detail_item_desc);

                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();

            }
            Lesson exam = (Lesson) getItem(position);
            vHolder.title.setText(exam.title);



            // For start "S", end "E" and answer time "45", the summary is "S ~ E  45" plus the
            // literal unit suffix.
            StringBuilder sb = new StringBuilder();
            sb.append(exam.time_start)
                    .append(" ~ ")
                    .append(exam.time_end).append("  ")
                    .append(exam.time_answer)
                    .append("分钟");

            vHolder.summary.setText(sb.toString());

            return convertView;
        }

        private class ViewHolder {
            TextView title, summary;
        }

    }

}
