/*
 * Plain data record for one feed entry. UserFeedAdapter reads it and rewrites loc_addr and cs in
 * place.
 */
package selnotia.sns;

import android.graphics.drawable.Drawable;

public class UserFeedInfo {
	public String uid;
	public String userName;
	
	public String feed_id;
	public String loc_addr;
	public String title;
	public String content;
	public String msg;
	public String cs;
	
	public String bbsKind;
	public String kind_id;
	
	public String tx_id;
	public Drawable tx = null;
	
	/**
	 * UserFeedAdapter multiplies this by 1000, so it holds seconds.
	 */
	public long save_time;
	
	public boolean readed = false;
	
	public boolean hideImg = false;
	
	public String tips;
}
