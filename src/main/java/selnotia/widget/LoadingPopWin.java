/*
 * Shows the same loading and result UI as the dialog, but in a 150-dip square PopupWindow centred
 * on an anchor view. The views exist only after initLoadingPopWin, which both getInstance methods
 * call; an object made with just the constructor has null views. showLoadingPopWin shows or
 * dismisses the popup only when its state has to change, so repeated show calls just update the
 * visible content.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.ScreenUtil;

public class LoadingPopWin {

	static public String tag = "LoadingPopWin-TAG";

	Context context = null;

	PopupWindow loadingPopWin = null;
	View rootView = null;
	View loading = null;
	View refreshView = null;
	TextView retText = null;
	View parentView = null;

	public LoadingPopWin(Context context) {
		this.context = context;
	}

	/**
	 * Without a parent view, the activity's decor view is used as the anchor when the context is an activity.
	 */
	static public LoadingPopWin getInstance(Context context, View.OnClickListener l) {
		LoadingPopWin lpw = new LoadingPopWin(context);
		return lpw.initLoadingPopWin(null, l);
	}

	// 复用 LoadingDialog 的布局文件 loading_progress
	static public LoadingPopWin getInstance(View parentView, Context context, View.OnClickListener l) {
		LoadingPopWin lpw = new LoadingPopWin(context);
		return lpw.initLoadingPopWin(parentView, l);
	}

	LoadingPopWin initLoadingPopWin(View parentView, View.OnClickListener l) {
		View loadingView = LayoutInflater.from(context).inflate(R.layout.loading_progress, null);
		// The later setFocusable(false) overrides the focusable flag passed here, so the popup
		// does not take focus.
		loadingPopWin = new PopupWindow(loadingView, ScreenUtil.dip(context, 150.0), ScreenUtil.dip(context, 150.0), true);
		loadingPopWin.setOutsideTouchable(true);
		loadingPopWin.setFocusable(false);

		rootView = loadingView.findViewById(R.id.loading_area);
		loading = loadingView.findViewById(R.id.loading);
		retText = (TextView) loadingView.findViewById(R.id.retInfo);
		refreshView = loadingView.findViewById(R.id.refresh_area);
		// Only the refresh area gets the listener, unlike the dialog, which wires three views.
		refreshView.setOnClickListener(l);

		// The anchor is the given view, then the activity's decor view, and finally the popup's
		// own root view.
		this.parentView = parentView != null ? parentView
				: (context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : rootView);

		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Dismisses on the back key press itself and returns false, so the event is not
				// consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						loadingPopWin.dismiss();
						return false;
					}
				}
				return false;
			}
		});

		return this;
	}

	public void closeDialog() {
		this.showLoadingPopWin(false);
	}

	public void showLoading() {
		loading.setVisibility(View.VISIBLE);
		retText.setVisibility(View.GONE);
		refreshView.setVisibility(View.GONE);
		this.showLoadingPopWin(true);
	}

	public void showRetMsg(String ret) {
		if (ret != null) {
			loading.setVisibility(View.GONE);
			retText.setText(ret);
			retText.setVisibility(View.VISIBLE);
			refreshView.setVisibility(View.VISIBLE);
			this.showLoadingPopWin(true);
		}
	}

	void showLoadingPopWin(boolean bShow) {
		// This does nothing before initLoadingPopWin has created the window.
		if (loadingPopWin != null) {
			if (loadingPopWin.isShowing() && !bShow) {
				loadingPopWin.dismiss();
			} else if (!loadingPopWin.isShowing() && bShow) {
				loadingPopWin.showAtLocation(parentView, Gravity.CENTER, 0, 0);
			}
		}
	}

}
