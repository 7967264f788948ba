/*
 * One channel row: display text, follower count, distance, logo, flags for which parts to show and
 * whether it is followed, plus its PindaoInfo.
 */
package selnotia.pindao;

import android.graphics.drawable.Drawable;

public class PindaoJiaInfo {
	
	
	public String title;
	public String img_id;
	
	public String param = null;
	public String addr = null;
	public String desc = null;
	
	public String tips = null;
	
	/**
	 * Read from "distance" in tab mode; stays 0 for search results.
	 */
	public int distance = 0;
	public int jia_num = 0;
	
	public Drawable logo = null;
	public boolean showDesc;
	public boolean jiaed = false;
	public boolean showLoc = false;
	public boolean showJiaNum = false;
	
	public PindaoInfo pindaoInfo = null;

}
