package selnotia.sns;

import android.graphics.drawable.Drawable;

/**
 * Minimal user record. Both drawables stay null until they are set.
 */
public class UserInfo {
	public String  uid;
	public String  name;
	public String      tx_id;
	
	public  Drawable tx=null;
	public Drawable nmBmp = null;
}
