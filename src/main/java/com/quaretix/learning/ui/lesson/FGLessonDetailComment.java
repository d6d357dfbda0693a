/*
 * Lists the comments posted on one lesson and opens ACLessonComment so the current user can add
 * one. The lesson id and domain id come from the hosting activity's intent in onCreate; render
 * loads the list once unless forced, and a RESULT_OK from the comment screen forces a reload. Each
 * load also decides whether the current user has already commented, which onClick checks before
 * allowing a new comment. getInstance hands out one shared instance.
 */
package com.quaretix.learning.ui.lesson;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.Lesson;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.control.CustomProgressDialog;
import com.quaretix.learning.control.RatingBarNoTouch;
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
 * 评论
 */
public class FGLessonDetailComment extends BaseFragment {
    private static final String TAG = "FGLessonDetailComment";
    /**
     * Created on the first getInstance call and never cleared in this class, so every caller of
     * getInstance gets this same fragment.
     */
    private static FGLessonDetailComment instance = null;
    /**
     * Request code given to startActivityForResult for the comment screen; onActivityResult
     * switches on the result code, not on this value.
     */
    public final static int REQUESTCODE_COMMENT = 10;

    public static FGLessonDetailComment getInstance() {
        if (instance == null) {
            instance = new FGLessonDetailComment();
        }
        return instance;
    }

    private View mRootView;
    private Adapter mAdapter;
    private List<Lesson> mData = new ArrayList<Lesson>();
    private CustomProgressDialog mCustomProgressDialog;
    private ListView mListView;
    private TextView mCommentCount, mComment;

    /**
     * Both start as empty strings and become whatever the intent holds in onCreate, which may be
     * null if an extra is missing.
     */
    private String mId = "";
    private String mDomain_id = "";
    /**
     * Set true once a load finds a comment whose userId equals the current user's id; reset to
     * false at the start of each non-null response.
     */
    private boolean hasCommented = false;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: mContext must be the hosting Activity, since it is cast to read the
        // launching intent.
        mId = ((Activity) mContext).getIntent().getStringExtra("id");
        mDomain_id = ((Activity) mContext).getIntent().getStringExtra("domain_id");
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "===onDestroy===");
        // Reset so that if this shared instance gets a new view, the next render loads again
        // instead of treating the list as already shown.
        mIsRenderred = false;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike FGLesson, a new root is inflated on every call; the comment root is made visible
        // and its clicks go to this fragment's onClick.
        mRootView = inflater.inflate(R.layout.fg_team_detail_lesson, null);
        View v = mRootView.findViewById(R.id.fg_team_comment_root);
        mCommentCount = (TextView) mRootView.findViewById(R.id.fg_team_commentNum);
        mComment = (TextView) mRootView.findViewById(R.id.fg_team_comment);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(this);

        mCustomProgressDialog = new CustomProgressDialog(mContext, R.layout.dialog_progress_upload);
        mListView = (ListView) mRootView.findViewById(R.id.fg_team_listview);
        mAdapter = new Adapter(mContext);
        mListView.setAdapter(mAdapter);
        // Loads right away only when the inherited first-page flag is set; otherwise the list
        // waits for an outside call to render.
        if (mIsFirstShowPage) {
            render(false);
        }
        return mRootView;
    }

    @Override
    public void render(boolean isForce) {
        LogUtil.d(TAG, "===render===");
        // Example: the first render(false) loads and sets the flag, a second render(false) does
        // nothing, and render(true) after a new comment loads again.
        if (!mIsRenderred || isForce) {
            mIsRenderred = true;
            initData();
            LogUtil.d(TAG, "initData");
        }
    }

    private void initData() {
        String url = "https://learning.example/mobileapp/lms/student/Userevtlessonmobile/showUserevtlesson.do?lessonId="
                + mId + "&m0biletoken=" + mUser.m0biletoken + "&m0bile=Android4.1";
        mCustomProgressDialog.show();

        HttpPool.getInstance(mContext).submitGet(url, new HttpCallback() {
            @Override
            public void onload(JSONObject data) {
                mCustomProgressDialog.dismiss();
                if (data != null) {
                    User user = User.getInstance(mContext);
                    Utils.showSessionTimeout(mContext, data);
                    JSONArray array = data.optJSONArray("data");
                    // The list and the flag are cleared before parsing, so an empty response
                    // clears both; the list redraws once at notifyDataSetChanged.
                    mData.clear();
                    hasCommented = false;
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            Lesson comment = new Lesson();
                            JSONObject obj = array.optJSONObject(i);
                            comment.id = obj.optString("userId");
                            comment.title = obj.optString("userName");
                            comment.time_answer = obj.optString("evtDate");
                            comment.desc = obj.optString("content");
                            comment.img_url = Utils.convertJsonStr(obj.optString("userPhoto"));
                            comment.mark = obj.optString("score");
                            mData.add(comment);
                            // getUserId's result is the receiver of equals, so it must be
                            // non-null; comment.id comes from optString and is never null.
                            if (user.getUserId().equals(comment.id)) {
                                hasCommented = true;
                            }
                        }
                        // The count is written only when comments exist; with none, a toast is
                        // shown and the count text keeps whatever it showed before.
                        mCommentCount.setText(mContext.getResources().getString(R.string.lesson_detail_comment_num,
                                array.length()));
                    } else {
                        LogUtil.showToast(mContext, "暂无评论");
                    }
                    mAdapter.notifyDataSetChanged();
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
    public void onClick(View v) {
        // Only while hasCommented is false are the comment screen opened and the base click
        // handling run; otherwise only a toast appears, and before the first load finishes the
        // flag is still false.
        if (!hasCommented) {
            switch (v.getId()) {
                case R.id.fg_team_comment_root:
                    Intent intent = new Intent(mContext, ACLessonComment.class);
                    intent.putExtra("id", mId);
                    intent.putExtra("domain_id", mDomain_id);
                    startActivityForResult(intent, REQUESTCODE_COMMENT);
                    break;
            }
            super.onClick(v);
        } else
            LogUtil.showToast(mContext, "您已经评论过了！");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK reloads with render(true), which also recomputes hasCommented, so a second
        // comment is refused afterwards.
        switch (resultCode) {
            case Activity.RESULT_OK:
                LogUtil.d(TAG, "ok");
                render(true);
                break;
            case Activity.RESULT_CANCELED:
                LogUtil.d(TAG, "cancel");
                break;
            case Activity.RESULT_FIRST_USER:
                LogUtil.d(TAG, "first");
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder;
            if (convertView == null) {
                vHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fg_lesson_detail_comment_item, null);
                vHolder.icon = (ImageView) convertView.findViewById(R.id.fg_lesson_detail_comment_item_icon);
                vHolder.title = (TextView) convertView.findViewById(R.id.fg_lesson_detail_comment_item_name);
                vHolder.time = (TextView) convertView.findViewById(R.id.fg_lesson_detail_comment_item_time);
                vHolder.desc = (TextView) convertView.findViewById(R.id.fg_lesson_detail_comment_item_desc);
                vHolder.rate = (RatingBarNoTouch) convertView.findViewById(R.id.fg_lesson_detail_comment_item_bar);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            Lesson comment = (Lesson) getItem(position);
            vHolder.title.setText(comment.title);
            vHolder.time.setText(comment.time_answer);
            vHolder.desc.setText(comment.desc);
            // An empty score gives a rating of 0; otherwise the score string is parsed as a float,
            // so "4" gives 4.0.
            vHolder.rate.setRating(TextUtils.isEmpty(comment.mark) ? 0 : Float.parseFloat(comment.mark));
            vHolder.icon.setImageResource(R.drawable.ic_launcher);
            // Placeholder first and tag second, so a recycled row shows no stale avatar; the
            // callback below sets the picture only if the tag still equals the loaded URL.
            vHolder.icon.setTag(comment.img_url);
            final ViewHolder holder = vHolder;
            new ImageLoader(mContext).loadDrawable(comment.img_url, new ImageCallback() {
                @Override
                public void imageLoaded(BitmapDrawable imageDrawable, String imageUrl) {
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
            TextView time;
            TextView desc;
            RatingBarNoTouch rate;
        }
    }

}
