/*
 * Public fields for one entry: app kind, name, id, logo text, distance and drawable.
 */
package selnotia.seldefen;

import android.graphics.drawable.Drawable;

public class SheQunInfo {

	public String  app_kind = null;
	public String  name = null;
	public String  id = null;
	public String  logo = null;	
	public int distance = 0;
	public Drawable img = null;
	
}
