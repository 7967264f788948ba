package selnotia.util;

import android.util.Log;

import selnotia.seldefen.HuashuoConfigure;

/** The app's log: debug lines only while HuashuoConfigure.DEBUG is on, errors always. */
public class MyLog {

	public static void d(String tag, String msg) {
		if (HuashuoConfigure.DEBUG) {
			Log.d(tag, "" + msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
	}
}
