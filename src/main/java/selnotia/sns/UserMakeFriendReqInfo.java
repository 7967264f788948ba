/*
 * Holds one incoming friend request: requester name, uid, avatar id and drawables, flag, time in
 * seconds, and request id.
 */
package selnotia.sns;

import android.graphics.drawable.Drawable;

public class UserMakeFriendReqInfo {
	public String userName;
	public String uid;

	public String txImgId = null;

	//1 加为网友，2 加为朋友
	public int flag = 0;
	
	public Drawable tx = null;
	public Drawable nmBmp = null;

	public long time = 0;

	public String mf_id;
}
