/*
 * An Activity that also acts as its own click listener, with fields for views showing a title,
 * message, icon and progress bar plus positive and negative buttons, and fields for a download's
 * title, type, size, info, URL and id. Public static strings name keys and the outcomes OK,
 * WIFI_OK, CANCEL and ERROR, and REQUEST_CODE is a shared numeric code. onCreate only calls the
 * superclass, so every field keeps its default value.
 */
package com.quaretix.learning.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownLoadSizeDialog extends Activity implements View.OnClickListener {
    public static String TITLE = "title";
    public static String MSG = "msg";
    public static String ICON = "icon";
    public static String TYPE = "type";
    public static String SIZE = "size";
    public static String INFO = "info";
    public static String RUN = "run";
    public static String SIZE_TEXT = "size_text";
    public static String BUTTON_TYPE = "button_type";
    public static String URL = "url";
    public static String ID = "id";

    /**
     * These outcome strings and the keys above are static but not final, so any code can reassign
     * them at run time.
     */
    public static String OK = "ok";
    public static String WIFI_OK = "wifi_down";
    public static String CANCEL = "cancel";
    public static String ERROR = "error";

    public static int REQUEST_CODE = 20;

    private ProgressBar mBar;
    private TextView mMsg;
    private ImageView mIcon;
    private TextView mTitle;
    private Button mPositiveButton;
    private Button mNegativeButton;

    private String mTitleString;
    private String mTypeString;
    private long mSize;
    private DownLoadInfo mDownLoadInfo;
    private String mUrl;
    private String mId;

    private boolean isMobile = false;
    private boolean isRun = false;
    private String mSizeText;

    private Context mContext;
    private String TAG = "DownLoadSizeDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onClick(View view) {

    }

}
