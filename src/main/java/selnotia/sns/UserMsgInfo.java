/*
 * Mutable record for one message, filled from the server's JSON list and read by the list
 * adapters.
 */
package selnotia.sns;

import android.graphics.drawable.Drawable;

public class UserMsgInfo{
	public String name;
	public String uid;
	public String msg;

	public Drawable tx;
	public Drawable nmBmp;
	public String tx_id;

	public long time;

	public String msg_id;
	public String xkind;
	public String xid;
	public long xlen;

	public String from_uid;
	public int msg_new = 0;
	
	public boolean bIsOwner = true;
}
