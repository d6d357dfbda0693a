/*
 * A title bar with an unread-push badge: it inflates control_title_view, applies the title and
 * right-button visibility from head_view attributes, and fills the badge from DBPushManager's
 * unread count. The back button finishes the hosting Activity. The right button opens ACPush for a
 * logged-in user and otherwise shows a login toast.
 */
package com.quaretix.learning.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.bean.User;
import com.quaretix.learning.db.DBPushManager;
import com.quaretix.learning.ui.ACPush;
import com.quaretix.learning.utils.LogUtil;

public class TitleViewPushMsg extends RelativeLayout implements View.OnClickListener {

	private TextView mTitle;
	private ImageView mBack;
	private TextView mRightNum;
	private RelativeLayout mTitleLayout;
	private View mRight;
	private Context mContext;
	private static final int[] VISIBILITY_MODES = new int[]{View.VISIBLE, View.INVISIBLE, View.GONE};
	private OnRightClickListener mRightListener;

	public void setRightListener(OnRightClickListener listener){
		this.mRightListener = listener;
	}

	public interface OnRightClickListener{
		public void onClick(View view);
	}

	private TitleViewPushMsg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	public TitleViewPushMsg(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public TitleViewPushMsg(Context context) {
		super(context);
		initViews(context, null);
	}



	private void initViews(Context context, AttributeSet attrs) {
		// The view's own context is kept for the later database count, login check and toast.
		mContext = getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.control_title_view, this);
		mBack = (ImageView) view.findViewById(R.id.ac_title_btn_back);
		mTitle = (TextView) view.findViewById(R.id.ac_title_text);
		mRight = view.findViewById(R.id.ac_title_btn_right);
		mRightNum = (TextView) view.findViewById(R.id.ac_title_btn_right_num);
		mTitleLayout = (RelativeLayout) getChildAt(0);

		mBack.setOnClickListener(this);
		mRight.setOnClickListener(this);

		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.head_view);

			// index 0: title, index 1: visibility of the right button
			if (ta.hasValue(0)) {
				String s = ta.getString(0);
				setTitle(s);
			}

			if (ta.hasValue(1)) {
				int index = ta.getInteger(1, VISIBILITY_MODES.length - 1);
				if (index >= 0 && index <= 2) {
					mRight.setVisibility(VISIBILITY_MODES[index]);
				}
			}else{
				// Without the visibility attribute the right button is shown; an index outside
				// 0..2 keeps the inflated visibility.
				mRight.setVisibility(VISIBILITY_MODES[0]);
			}

			// The badge is first filled here, and only when attrs is non-null. Views built with
			// the one-argument constructor show no count until updatePushMsg is called.
			updatePushMsg();

			// Hands ACPush a ChangeStatus whose onChange body is empty.
			ACPush.setmChangeTab(new ACPush.ChangeStatus() {
				@Override
				public void onChange() {
				}
			});
			ta.recycle();
		}
	}

	/**
	 * A count above zero shows the number; zero hides the badge but keeps its space.
	 */
	public void updatePushMsg(){
		//Push未读消息.
		int numPush = DBPushManager.getUnreadPushCount(mContext);
		// A negative count takes the else branch like zero; a count of 3 sets the badge text to
		// "3".
		if (numPush > 0) {
			mRightNum.setVisibility(View.VISIBLE);
			mRightNum.setText(numPush + "");
		} else {
			mRightNum.setVisibility(View.INVISIBLE);
		}
	}

	public void setTitle(String text) {
		mTitle.setText(text);
	}

	public void setTitle(int text) {
		setTitle(getResources().getString(text));
	}

	public RelativeLayout getTitleLayout() {
		return mTitleLayout;
	}

	public TextView getTitle() {
		return mTitle;
	}

	public ImageView getmBack() {
		return mBack;
	}

	public TextView getmRightNum() {
		return mRightNum;
	}

	public View getmRight() {
		return mRight;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Both cases cast the context to Activity, so the view must be hosted in one.
			case R.id.ac_title_btn_back:
				((Activity) getContext()).finish();
				break;
			case R.id.ac_title_btn_right:
				// Logged-in users get ACPush started from the hosting Activity; everyone else sees
				// the user_login_no toast.
				if(User.getInstance(mContext).isLogin()){
					((Activity)getContext()).startActivity(new Intent(getContext(),ACPush.class));
				}else{
					LogUtil.showToast(mContext,R.string.user_login_no);
				}
				break;
			default:
				break;
		}
	}
}
