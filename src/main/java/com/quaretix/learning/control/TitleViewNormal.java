/*
 * A reusable title bar that inflates control_title_view_msg into itself and reads a title and a
 * right-button visibility from the head_view XML attributes. It handles its own clicks: the back
 * button finishes the hosting Activity, and the right button forwards to an optional
 * OnRightClickListener registered through setRightListener.
 */
package com.quaretix.learning.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaretix.learning.R;

public class TitleViewNormal extends RelativeLayout implements View.OnClickListener {

	private TextView mTitle, mRight;
	private ImageView mBack;
	private RelativeLayout mTitleLayout;
	/**
	 * Maps the XML visibility index to View constants: 0 is visible, 1 is invisible and 2 is gone.
	 */
	private static final int[] VISIBILITY_MODES = new int[]{View.VISIBLE, View.INVISIBLE, View.GONE};
	private OnRightClickListener mRightListener;

	/**
	 * Passing null is allowed; right-button clicks are then ignored.
	 */
	public void setRightListener(OnRightClickListener listener){
		this.mRightListener = listener;
	}

	public interface OnRightClickListener{
		public void onClick(View view);
	}

	private TitleViewNormal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	public TitleViewNormal(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public TitleViewNormal(Context context) {
		super(context);
		initViews(context, null);
	}

	private void initViews(Context context, AttributeSet attrs){
		View view = LayoutInflater.from(context).inflate(R.layout.control_title_view_msg, this);
		mBack = (ImageView) view.findViewById(R.id.ac_title_btn_back);
		mTitle = (TextView) view.findViewById(R.id.ac_title_text);
		mRight = (TextView) view.findViewById(R.id.ac_title_btn_right);
		// The inflated layout's root is this view's first child, and getTitleLayout returns it as
		// the whole title area.
		mTitleLayout = (RelativeLayout) getChildAt(0);

		mBack.setOnClickListener(this);
		mRight.setOnClickListener(this);
		if (attrs != null){
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.head_view);
			// index 0: title, index 1: visibility of the right button
			if (ta.hasValue(0)){
				String s = ta.getString(0);
				setTitle(s);
			}
			// An index outside 0..2 leaves the right button as inflated, and a missing attribute
			// hides it as gone. When attrs is null, as with the one-argument constructor, none of
			// this runs and the layout's own settings stay.
			if (ta.hasValue(1)){
				int index = ta.getInteger(1, VISIBILITY_MODES.length - 1);
				if (index >= 0 && index <= 2) {
					mRight.setVisibility(VISIBILITY_MODES[index]);
				}
			}else{
				mRight.setVisibility(VISIBILITY_MODES[2]);
			}

			ta.recycle();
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
	public TextView getmRight() { return  mRight; }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The hosting context must be an Activity; otherwise this cast throws ClassCastException.
		case R.id.ac_title_btn_back:
			((Activity) getContext()).finish();
			break;
			case R.id.ac_title_btn_right:
				if (mRightListener != null){
					mRightListener.onClick(v);
				}
				break;
		default:
			break;
		}

	}
}
