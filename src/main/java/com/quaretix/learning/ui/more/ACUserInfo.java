/*
 * Shows the logged-in user's profile, read from mUser. Each of the five rows in the layout has its
 * own title and desc TextViews, which are found inside that row's container. Titles are set as
 * fixed text and values are copied from mUser fields. The photo is loaded asynchronously through
 * ImageLoader and set only if a drawable arrives.
 */
package com.quaretix.learning.ui.more;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.ui.BaseAC;
import com.quaretix.learning.utils.image.ImageCallback;
import com.quaretix.learning.utils.image.ImageLoader;

public class ACUserInfo extends BaseAC {
	private TextView mUserCodeTitle;
	private TextView mNameTitle;
	private TextView mDepartmentTitle;
	private TextView tv4;
	private TextView tv5;
	private TextView tv6;
	private TextView mMobileTitle;
	private TextView mPhoneTitle;
	private TextView mUserCodeText;
	private TextView mNameText;
	private TextView mDepartmentText;
	private TextView td4;
	private TextView td5;
	private TextView td6;
	private TextView mMobileText;
	private TextView mPhoneText;
	private ImageView mIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_user_info);
		initView();
	}

	private void initView() {
		mIcon = (ImageView) findViewById(R.id.ac_user_icon);

		// The same child ids repeat in every row, so each lookup first finds the row container and
		// then searches inside it.
		mUserCodeTitle = (TextView) findViewById(R.id.ac_user_item_1).findViewById(
				R.id.ac_user_info_title);
		mNameTitle = (TextView) findViewById(R.id.ac_user_item_2).findViewById(
				R.id.ac_user_info_title);
		mDepartmentTitle = (TextView) findViewById(R.id.ac_user_item_3).findViewById(
				R.id.ac_user_info_title);
		mMobileTitle = (TextView) findViewById(R.id.ac_user_item_7).findViewById(
				R.id.ac_user_info_title);
		mPhoneTitle = (TextView) findViewById(R.id.ac_user_item_8).findViewById(
				R.id.ac_user_info_title);
		// Hides the line view in the last row only; the other rows keep theirs.
		findViewById(R.id.ac_user_item_8).findViewById(R.id.ac_user_info_line).setVisibility(View.INVISIBLE);

		mUserCodeText = (TextView) findViewById(R.id.ac_user_item_1).findViewById(
				R.id.ac_user_info_desc);
		mNameText = (TextView) findViewById(R.id.ac_user_item_2).findViewById(
				R.id.ac_user_info_desc);
		mDepartmentText = (TextView) findViewById(R.id.ac_user_item_3).findViewById(
				R.id.ac_user_info_desc);
		mMobileText = (TextView) findViewById(R.id.ac_user_item_7).findViewById(
				R.id.ac_user_info_desc);
		mPhoneText = (TextView) findViewById(R.id.ac_user_item_8).findViewById(
				R.id.ac_user_info_desc);
		
		mUserCodeTitle.setText("员工编号");
		mNameTitle.setText("姓名");
		mDepartmentTitle.setText("部门");
		mMobileTitle.setText("手机号码");
		mPhoneTitle.setText("办公座机");
		
		
		mUserCodeText.setText(mUser.usercode);
		mNameText.setText(mUser.name);
		mDepartmentText.setText(mUser.orgname);
		mMobileText.setText(mUser.mobile);
		mPhoneText.setText(mUser.phone);

		// The image arrives through the callback after loading. Until then the layout's default
		// icon stays.
		new ImageLoader(mContext).loadDrawable(mUser.photo, new ImageCallback() {
			
			@Override
			public void imageLoaded(BitmapDrawable imageDrawable,
					String imageUrl) {
				// A null drawable leaves the current icon unchanged.
				if(imageDrawable!=null)
					mIcon.setImageDrawable(imageDrawable);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// No ids are handled here, so every click goes to BaseAC.onClick.
		switch (v.getId()) {

		}
		super.onClick(v);
	}
}
