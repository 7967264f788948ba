/*
 * Sets the content first, then overwrites the window's width and height in pixels, so the caller's
 * style decides the look while the arguments decide the size.
 */
package selnotia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/** A dialog of a given layout and size in pixels. */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int width, int height, int layout, int style) {
		super(context, style);
		setContentView(layout);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		window.setAttributes(params);
	}
}
