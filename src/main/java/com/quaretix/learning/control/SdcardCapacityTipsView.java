/*
 * Inflates its layout into itself and fills one text line when constructed. It reads the free and
 * total bytes of external storage from StatFs and formats each with DownloadManagerUtil. The
 * figures are read only once and do not refresh while the view exists.
 */
package com.quaretix.learning.control;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaretix.learning.R;
import com.quaretix.learning.download.DownloadManagerUtil;

/**
 * A line under the download lists telling how much the storage that holds the download folder
 * (Config.BASE_FOLDER_SDCARD) has left, of its total.
 */
public class SdcardCapacityTipsView extends LinearLayout {

	public SdcardCapacityTipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.sdcard_capacity_tips_view, this);
		TextView capacity = (TextView) findViewById(R.id.capacityTextView);
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = sf.getBlockSize();
		// Bytes are blocks times block size; for example, 1000 free blocks of 4096 bytes give
		// 4,096,000 bytes.
		capacity.setText(context.getString(R.string.download_manager_capacity,
				DownloadManagerUtil.getAvailableSize(context, sf.getAvailableBlocks() * blockSize),
				DownloadManagerUtil.getAvailableSize(context, sf.getBlockCount() * blockSize)));
	}
}
