/*
 * Plain holder for one nearby user's id, name, avatar, distance and times.
 */
package selnotia.sns;

import android.graphics.drawable.Drawable;

public class NearbyUserInfo 
{
	public String uid;
	public String name;
	public String tx_id;
	public long distance = 0;
	public long update_time = 0;
	public long save_time;
	
	public Drawable tx = null;
	public Drawable nmBmp = null;
}
