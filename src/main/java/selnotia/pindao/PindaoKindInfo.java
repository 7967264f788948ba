/*
 * Title and logo drawable for one entry in the kind selection list.
 */
package selnotia.pindao;

import android.graphics.drawable.Drawable;

public class PindaoKindInfo {
	public String title;
	public Drawable logo;
}
