/*
 * Plain data holder for a user card: identity, contact details, avatar images, role badge, a flag
 * that defaults to 2, and a selection mark.
 */
package selnotia.adapter;

import android.graphics.drawable.Drawable;

public class UserCardInfo {
	public String uid;
	public String name;
	public String desc;
	public Drawable nmBmp;
	
	public String short_num;
	public String phone;
	public String email;
	public String home_addr;
	public String qq;
	
	public Drawable tx;
	public String tx_id;
	public Drawable user_role = null;
	
	public int  flag = 2;
	public boolean bSelected = false;
}
