/*
 * Shows a modal dialog that holds either a spinner or a result message with a refresh area, built
 * from the loading_progress layout. init sets the content and looks up the views inside the
 * constructor, so every show method can use them straight away. getInstance applies the
 * CustomProgressDialog style and can attach one click listener to the whole area, the message and
 * the refresh view. showLoading and showRetMsg each show the dialog and switch which part is
 * visible.
 */
package selnotia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.MyLog;

public class LoadingDialog extends Dialog {

	static public String tag = "LoadingDialog-TAG";
	static public int sw = 0;
	static public int sh = 0;

	public Context context;
	View rootView = null;
	View loading = null;
	View refreshView = null;
	TextView retText = null;

	public LoadingDialog(Context context) {
		super(context);
		init(context);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	public LoadingDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	public void closeDialog() {
		this.dismiss();
	}

	static public LoadingDialog getInstance(Context context) {
		return new LoadingDialog(context, R.style.CustomProgressDialog);
	}

	static public LoadingDialog getInstance(Context context,
			View.OnClickListener l) {
		LoadingDialog ld = new LoadingDialog(context,
				R.style.CustomProgressDialog);
		ld.setRefreshLisenter(l);
		return ld;
	}

	void init(Context context) {
		this.context = context;
		// The content is set in the constructor so that findViewById returns the layout's views
		// right away.
		this.setContentView(R.layout.loading_progress);
		rootView = findViewById(R.id.loading_area);
		loading = findViewById(R.id.loading);
		retText = (TextView) findViewById(R.id.retInfo);
		refreshView = findViewById(R.id.refresh_area);

		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);

		// Only the release of an uncancelled back press is handled. Returning true for it keeps
		// the dialog's own back handling from running a second time, and every other key returns
		// false so default handling still applies.
		this.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean retval = true;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					closeDialog();
				} else {
					retval = false;
				}
				return retval;
			}
		});

	}

	public void setRefreshLisenter(View.OnClickListener l) {
		// Nothing is wired if the layout has no loading_area; when it does, the other two views
		// are assumed to exist too.
		if (rootView != null) {
			MyLog.d(tag, "setRefreshLisenter! ");

			rootView.setOnClickListener(l);
			refreshView.setOnClickListener(l);
			retText.setOnClickListener(l);
		}
	}

	public void showLoading() {
		super.show();
		loading.setVisibility(View.VISIBLE);
		retText.setVisibility(View.GONE);
		refreshView.setVisibility(View.GONE);
	}

	public void showRetMsg(String ret) {
		// A null message is ignored, leaving the dialog as it was.
		if (ret != null) {

			super.show();
			loading.setVisibility(View.GONE);
			retText.setText(ret);
			retText.setVisibility(View.VISIBLE);
			refreshView.setVisibility(View.VISIBLE);
		}

	}

}
