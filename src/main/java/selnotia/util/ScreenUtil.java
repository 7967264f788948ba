package selnotia.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/** Screen sizes and dip conversion; getScreenWidth/Height also remember the size in SCREEN_*. */
public class ScreenUtil {

	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;

	Context context;

	public ScreenUtil() {
	}

	/** Keeps the context for the one-argument dip. */
	public ScreenUtil(Context context) {
		this.context = context;
	}

	public static int dip(Context context, double dip) {
		return (int) (dip2double(context, dip) + 0.5f);
	}

	public int dip(double dip) {
		return dip(context, dip);
	}

	public static double dip2double(Context context, double dip) {
		return dip * context.getResources().getDisplayMetrics().density;
	}

	static void readSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
	}

	public static int getScreenWidth(Context context) {
		readSize(context);
		return SCREEN_WIDTH;
	}

	public static int getScreenHeight(Context context) {
		readSize(context);
		return SCREEN_HEIGHT;
	}

	public static int getScreenWidth(Activity activity) {
		return getScreenWidth((Context) activity);
	}

	public static int getScreenHeight(Activity activity) {
		return getScreenHeight((Context) activity);
	}

	/** Measures a view that has not been laid out yet with its own layout params. */
	public static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int heightSpec = p.height > 0
				? View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	/** The height the view wants. */
	public static int getViewHeight(View view) {
		measureView(view);
		return view.getMeasuredHeight();
	}

	/** Draws a view (laid out to its measured size) into a new bitmap. */
	public static Bitmap getBitmapFromView(View view) {
		measureView(view);
		int w = Math.max(1, view.getMeasuredWidth());
		int h = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}
}
