package selnotia.util;

import android.util.Log;

/** The app's log: debug lines only while DEBUG is on, errors always. */
public class MyLog {

	public static boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, "" + msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
	}
}
