/*
 * Plain data holder for one friend row filled from the friends list reply.
 */
package selnotia.sns;

import android.graphics.drawable.Drawable;

public class UserNetFriendInfo {
	public String uid;
	public String userName;
	public Drawable tx = null;
	public Drawable nmBmp = null;
	public String txImgId;
	public long time = 0;
	public int nf_new = 0;
}
