/*
 * Plain mutable holder for one friend's contact details and avatar drawables, with defaults for
 * time and news.
 */
package selnotia.sns;

import android.graphics.drawable.Drawable;

public class UserFriendInfo {
	public String nick;
	public String name;
	public Drawable nmBmp=null;
	public String uid;
	public String qq;
	public String mail;
	public String phone;
    public String home_addr;
    public String short_num;
  	public Drawable tx = null;
  	public String txImgId;
  	public String desc;
	public long time = 0;
	
	public int news = 0;
}
