/*
 * Builds its content in code as one horizontal row, a spinner then the loading_tips text; a touch
 * outside does not close it, while the back key keeps Dialog's default.
 */
package selnotia.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import selnotia.seldefen.R;

/** The waiting spinner of the screens, with the words 加载中. */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(R.string.loading_tips);
		root.addView(text);
		setContentView(root);
		setCanceledOnTouchOutside(false);
	}
}
