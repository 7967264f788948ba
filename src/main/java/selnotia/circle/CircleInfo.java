/*
 * Mutable holder for one circle's data: identity and text, creator and creation time, location and
 * distance, counters that default to zero, and UI state for selection and drawables.
 */
package selnotia.circle;

import android.graphics.drawable.Drawable;

public class CircleInfo {
	public String cid;
	public String name;
	public String kind;
	public String desc;
	public String user_name;
	public String create_uid;
	public long create_time;
	public String img_id;
	public String tx_id;
	

	public int user_flag;
	public int mem_num;

	public double gps_lng;
	public double gps_lat;
	public int distance;

	
	public int circle_cnt = 0;
	public int msg_cnt = 0;
	public int mem_cnt = 0;
	public int nfy_cnt = 0;
	public int check_cnt = 0;
	
	
	public boolean bSelected = false;
	public Drawable logo = null;
	public Drawable defaultBmp = null;
}
