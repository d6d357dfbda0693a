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
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private TextView tv5;
	private TextView tv6;
	private TextView tv7;
	private TextView tv8;
	private TextView td1;
	private TextView td2;
	private TextView td3;
	private TextView td4;
	private TextView td5;
	private TextView td6;
	private TextView td7;
	private TextView td8;
	private ImageView mIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_user_info);
		initView();
	}

	private void initView() {
		mIcon = (ImageView) findViewById(R.id.ac_user_icon);

		tv1 = (TextView) findViewById(R.id.ac_user_item_1).findViewById(
				R.id.ac_user_info_title);
		tv2 = (TextView) findViewById(R.id.ac_user_item_2).findViewById(
				R.id.ac_user_info_title);
		tv3 = (TextView) findViewById(R.id.ac_user_item_3).findViewById(
				R.id.ac_user_info_title);
		tv7 = (TextView) findViewById(R.id.ac_user_item_7).findViewById(
				R.id.ac_user_info_title);
		tv8 = (TextView) findViewById(R.id.ac_user_item_8).findViewById(
				R.id.ac_user_info_title);
		findViewById(R.id.ac_user_item_8).findViewById(R.id.ac_user_info_line).setVisibility(View.INVISIBLE);

		td1 = (TextView) findViewById(R.id.ac_user_item_1).findViewById(
				R.id.ac_user_info_desc);
		td2 = (TextView) findViewById(R.id.ac_user_item_2).findViewById(
				R.id.ac_user_info_desc);
		td3 = (TextView) findViewById(R.id.ac_user_item_3).findViewById(
				R.id.ac_user_info_desc);
		td7 = (TextView) findViewById(R.id.ac_user_item_7).findViewById(
				R.id.ac_user_info_desc);
		td8 = (TextView) findViewById(R.id.ac_user_item_8).findViewById(
				R.id.ac_user_info_desc);
		
		tv1.setText("员工编号");
		tv2.setText("姓名");
		tv3.setText("部门");
		tv7.setText("手机号码");
		tv8.setText("办公座机");
		
		
		td1.setText(mUser.usercode);
		td2.setText(mUser.name);
		td3.setText(mUser.orgname);
		td7.setText(mUser.mobile);
		td8.setText(mUser.phone);

		new ImageLoader(mContext).loadDrawable(mUser.photo, new ImageCallback() {
			
			@Override
			public void imageLoaded(BitmapDrawable imageDrawable,
					String imageUrl) {
				if(imageDrawable!=null)
					mIcon.setImageDrawable(imageDrawable);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
		super.onClick(v);
	}
}
