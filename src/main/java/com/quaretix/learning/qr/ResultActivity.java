/*
 * Shows a scanned text result and offers actions that depend on whether the text looks like a web
 * address. findView reads the scan_result extra and tests it with isUrl. For a URL it wires the
 * send and copy buttons and hides search; otherwise it relabels send as a copy action and keeps
 * search. Share works in both cases, and searches go through doSearch, which fills the encoded
 * text into searchUrl and opens it with a VIEW intent.
 */
package com.quaretix.learning.qr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaretix.learning.R;
import com.quaretix.learning.control.CustomHalfProgressDialog;
import com.quaretix.learning.control.TitleViewNormal;
import com.quaretix.learning.ui.BaseAC;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultActivity extends BaseAC implements  View.OnClickListener {
	public static String RESULT_MESSAGE =null ;
	public static Bitmap RESULT_BITMAP =null ; 
	private TextView							mResultText;
	private Button								mSendBtn;
	private LinearLayout								mCopyBtn;
	private LinearLayout								mShareBtn;
	private LinearLayout								mSearchBtn;
	/**
	 * doSearch replaces the {key} placeholder with the encoded scan text.
	 */
	private String searchUrl = "http://m.baidu.com/s?word={key}&ref=www_colorful&st=111041&tn=android_hao123&from=381b_50";
	private TitleViewNormal mTitleView;
	private RelativeLayout mBackBtn ;
	private CustomHalfProgressDialog mLoadingView;
	private String mResult;
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.qr_result); 
		findView();
	} 
	
	protected void onPause() {
		// Sets the exit transition before the base class handles the pause.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		super.onPause();
	}
	
	private void findView() {
		
		
		mLoadingView = new CustomHalfProgressDialog(this);
		mLoadingView.show();
		mTitleView =(TitleViewNormal) findViewById(R.id.qr_title);
		mResultText = (TextView) findViewById(R.id.result_text);
		mSendBtn = (Button) findViewById(R.id.sendBtn);
		mCopyBtn = (LinearLayout) findViewById(R.id.copyBtn);
		mShareBtn = (LinearLayout) findViewById(R.id.shareBtn);
		mSearchBtn = (LinearLayout) findViewById(R.id.searchBtn);
		// The scan_result extra may be missing and so null, in which case isUrl returns false and
		// the non-URL layout is used.
		mResult = getIntent().getStringExtra("scan_result");
		mResultText.setText(mResult);

		// In the URL case, send runs doSearch with the scan text and copy stays visible.
		// Otherwise, send copies through copyListener, search runs doSearch, and copy is hidden,
		// so exactly one copy control is shown either way.
		if (isUrl(mResult)) {
			mSendBtn.setOnClickListener(this);
			mCopyBtn.setOnClickListener(this);
			mSearchBtn.setVisibility(View.GONE);
		}else{
			mSendBtn.setText(getResources().getString(R.string.copy_result));
			mSendBtn.setOnClickListener(copyListener);
			mSearchBtn.setOnClickListener(this);
			mCopyBtn.setVisibility(View.GONE);
			mTitleView.setTitle(R.string.title_text);
		}
		mShareBtn.setOnClickListener(this);
		
		// Dismisses the loading dialog after a fixed 800 ms on the main thread; it waits for no
		// actual work.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mLoadingView.dismiss();
			}
		}, 800);
		
	}
	
	 /**
	  * Used only in the non-URL case, where the send button takes over the hidden copy button's
	  * job.
	  */
	 private View.OnClickListener copyListener = new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	            clipboard.setText(mResult);
	            makeToast();
	        }
	    };
	      
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendBtn:
			doSearch(mResult);
			break;
		case R.id.copyBtn:
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(mResult);
            makeToast();
			break;
		case R.id.shareBtn:
			Intent intent=new Intent(Intent.ACTION_SEND);   
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title));     
			intent.putExtra(Intent.EXTRA_TEXT, mResult);      
			startActivity(Intent.createChooser(intent, getTitle()));
			break;
		case R.id.searchBtn:
			doSearch(mResult);
			break;

		default:
			break;
		}
	}
	
	private boolean isUrl(String text){
	    // An optional scheme or www, a shortest run of non-whitespace characters outside the given
	    // Unicode range, a dot with one of the listed endings, then any further such characters.
	    // For example, x.cn/page matches, abc.org does not, and any text containing a space does
	    // not.
	    String regex="(http://|ftp://|https://|www){0,1}[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*";
	    Pattern pattern;
	    Matcher matcher;
	    boolean isMatch = false;
	    try
	    {
	        pattern = Pattern.compile(regex);
	        matcher = pattern.matcher(text);
	        // matches() needs the whole text to fit the pattern, not just a part of it.
	        isMatch = matcher.matches();
	    }
	    catch (RuntimeException e)
	    {
	        // A RuntimeException here, such as a null text passed to matcher, yields false.
	        return isMatch;
	    }
	    return isMatch;
	         
	}
	
	     private void makeToast(){
	    	 Toast.makeText(this, getResources().getString(R.string.copy2clipboard), Toast.LENGTH_LONG).show();
	     }
	     
	     
	     public void doSearch(String keyword) {
	    	 // Null or empty text opens nothing.
	    	 if (!TextUtils.isEmpty(keyword)) {
	    		 // URLEncoder turns a space into a plus sign, so the scan text a b is filled in as
	    		 // a+b.
	    		 String url = searchUrl.replace("{key}", URLEncoder.encode(keyword));
	    		 Intent intent= new Intent();
	    		 intent.setAction("android.intent.action.VIEW");
	    		 Uri contentUrl = Uri.parse(url);
	    		 intent.setData(contentUrl);
	    		 startActivity(intent);
	    	 }
	     }
}
