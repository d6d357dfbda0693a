/*
 * Plain data holder for a game's id, name, image and download URLs, and lesson ids.
 */
package com.quaretix.learning.ui.more;

public class GameInfoPo {
	public String  mGameId="";
	public  String  mGameName="";
	public	String mGameImgUrl="" ;
	public	String mGameDownloadUrl="";
	public	String mCoursewareId="";		
	public	String mLessonOrigin="";				
	public	String mTclessonId="";
}
