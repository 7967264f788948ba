/*
 * Holds one channel entry's text, follower count, audio id and length, and the two drawables the
 * adapter shows.
 */
package selnotia.seldefen;

import android.graphics.drawable.Drawable;

public class PindaoItemInfo {

    public String kind_id;
    public String kind;
    public String desc;
    public int    joinNum;
    public Drawable logo;
    public String audioId;
    public long    audioLen;

    public Drawable nm;


    public String img_id;


}
