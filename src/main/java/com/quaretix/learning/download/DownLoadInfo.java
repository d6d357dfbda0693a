/*
 * Carries one download task between components as a Parcelable: its id, download and icon URLs,
 * type, title, summary, state, total and completed sizes, thread info and extra info. The public
 * constructor and setters fill the fields directly, while writeToParcel and the private Parcel
 * constructor serialize them in one fixed order that CREATOR uses to rebuild the object on the
 * receiving side.
 */
package com.quaretix.learning.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownLoadInfo implements Parcelable{
	private String mDownLoadId;
	private String mDownLoadUrl;
	private String mIconLoadUrl;
	private String mDownLoadType;
	private String mTitle;
	private String mSummary;
	private long mTotalSize;
	private String mDownLoadTheradInfos;
	private String mAdditionalInfo;
	private int mDownLoadState;
	private long mCompleteSize;
	
	/**
	 * Arguments map one-to-one onto fields with no checks; downLoadState comes before totalSize
	 * and completeSize, the same order the parcel uses.
	 */
	public DownLoadInfo(String downLoadId,String downLoadUrl,String iconLoadUrl,String downLoadType,String title,String summary,int downLoadState,long totalSize,long completeSize,String downLoadTheradInfos,String additional) {
		this.mDownLoadId = downLoadId;
		this.mDownLoadUrl = downLoadUrl;
		this.mIconLoadUrl = iconLoadUrl;
		this.mDownLoadType = downLoadType;
		this.mTitle = title;
		this.mSummary = summary;
		this.mDownLoadState = downLoadState;
		this.mTotalSize = totalSize;
		this.mCompleteSize = completeSize;
		this.mDownLoadTheradInfos = downLoadTheradInfos;
		this.mAdditionalInfo = additional;
	}
	
	
	public long getCompleteSize() {
		return mCompleteSize;
	}
	public void setCompleteSize(long mCompleteSize) {
		this.mCompleteSize = mCompleteSize;
	}


	public long getTotalSize() {
		return mTotalSize;
	}
	public void setTotalSize(long mTotalSize) {
		this.mTotalSize = mTotalSize;
	}
	public String getDownLoadId() {
		return mDownLoadId;
	}
	public void setDownLoadId(String mDownLoadId) {
		this.mDownLoadId = mDownLoadId;
	}
	public String getDownLoadUrl() {
		return mDownLoadUrl;
	}
	public void setDownLoadUrl(String mDownLoadUrl) {
		this.mDownLoadUrl = mDownLoadUrl;
	}
	public String getIconLoadUrl() {
		return mIconLoadUrl;
	}
	public void setIconLoadUrl(String mIconLoadUrl) {
		this.mIconLoadUrl = mIconLoadUrl;
	}
	public String getDownLoadType() {
		return mDownLoadType;
	}
	public void setDownLoadType(String mDownLoadType) {
		this.mDownLoadType = mDownLoadType;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public String getSummary() {
		return mSummary;
	}
	public void setSummary(String mSummary) {
		this.mSummary = mSummary;
	}
	
	public String getDownLoadTheradInfos() {
		return mDownLoadTheradInfos;
	}
	public void setDownLoadTheradInfos(String mDownLoadTheradInfos) {
		this.mDownLoadTheradInfos = mDownLoadTheradInfos;
	}

	public int getDownLoadState() {
		return mDownLoadState;
	}
	public void setDownLoadState(int mDownLoadState) {
		this.mDownLoadState = mDownLoadState;
	}
	public String getAdditionalInfo() {
		return mAdditionalInfo;
	}
	public void setAdditionalInfo(String mAdditionalInfo) {
		this.mAdditionalInfo = mAdditionalInfo;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, since a Parcel carries no field
	 * names; reordering one side without the other shifts every later value, for example reading
	 * the state int from where a size long was written.
	 */
	private DownLoadInfo(Parcel p){
		this.mDownLoadId = p.readString();
		this.mDownLoadUrl  =  p.readString(); 
		this.mIconLoadUrl =  p.readString();
		this.mDownLoadType = p.readString();
		this.mTitle =  p.readString(); 
		this.mSummary =  p.readString(); 
		this.mDownLoadState =  p.readInt();
		this.mTotalSize = p.readLong();
		this.mCompleteSize = p.readLong();
		this.mDownLoadTheradInfos =  p.readString(); 
		this.mAdditionalInfo =  p.readString(); 
	}

	@Override
	public int describeContents() {
		// Zero reports that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDownLoadId);
		dest.writeString(mDownLoadUrl);
		dest.writeString(mIconLoadUrl);
		dest.writeString(mDownLoadType);
		dest.writeString(mTitle);
		dest.writeString(mSummary);
		dest.writeInt(mDownLoadState);
		dest.writeLong(mTotalSize);
		dest.writeLong(mCompleteSize);
		dest.writeString(mDownLoadTheradInfos);
		dest.writeString(mAdditionalInfo);
	}
	
	/**
	 * Android unmarshals DownLoadInfo through this static field; createFromParcel delegates to the
	 * private constructor, and newArray returns an array of nulls of the requested size.
	 */
	public static final Parcelable.Creator<DownLoadInfo> CREATOR =
			new Parcelable.Creator<DownLoadInfo>() {

				@Override
				public DownLoadInfo[] newArray(int size) {
					return new DownLoadInfo[size];
				}

				@Override
				public DownLoadInfo createFromParcel(Parcel source) {
					return new DownLoadInfo(source);
				}
			};
}
