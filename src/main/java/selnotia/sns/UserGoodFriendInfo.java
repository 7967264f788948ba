package selnotia.sns;

import android.graphics.drawable.Drawable;

/**
 * One friend row parsed from the server list. A positive gf_new shows the unread badge.
 */
public class UserGoodFriendInfo {
	public String  uid;
	public String  name;
	public String   txImgId;
	public String  nick;
	public Drawable  tx=null;
	public Drawable nmBmp = null;
	
	public String  desc;
	public String home_addr;
	public String qq;
	public String mail;
	public String phone;
	public String short_num;
	
	public long last_time;
	
	public long time=0;
	public int gf_new = 0;
}
