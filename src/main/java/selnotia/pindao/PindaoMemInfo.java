/*
 * Plain holder for one member's ids, name, times, creator flag and images; pm starts at -1.
 */
package selnotia.pindao;

import android.graphics.drawable.Drawable;

public class PindaoMemInfo {
	public String tx_id;
	public String uid;
	public String name;
	public long jiaTime = 0;
	public int pm = -1;
	public boolean bCreator = false;
	public Drawable tx = null;
	public Drawable nmBmp = null;
	public long createTime;
	public long distance = 0;
}
