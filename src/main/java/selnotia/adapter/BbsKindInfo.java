/*
 * Plain data holder for one board category, with public fields for its id, location, image,
 * creation time, label, description, logo, order and user count.
 */
package selnotia.adapter;

import android.graphics.drawable.Drawable;

public class BbsKindInfo {
	//basic info
	public String kind ;	
	public String kind_id;
	public double gps_lng;
	public double gps_lat;
	public String img_id;
	public long   create_time;
	public int    label;
	public String desc;
	public Drawable logo;
	public int    sort_id;
	public String uid ;

	//append info
	public int       user_num;
}
