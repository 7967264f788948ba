/*
 * Holds one post's fields; the hot list adapter adds replyNum and subrNum to get the heat, and
 * checks img_id and audioId against "0".
 */
package selnotia.seldefen;

import android.graphics.drawable.Drawable;

public class HuashuoInfo {

	public String post_id;
	
	
	public String title;

	public String img_id;

	public String audioId;

	public long audioLen;	

	public int replyNum;
	
	public int subrNum;


	public Drawable defaultBmp;
	
	public Drawable img = null;
	
	
}
