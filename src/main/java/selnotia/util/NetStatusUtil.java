package selnotia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The phone's network: -1 none, 1 mobile (2G/3G), 2 wifi. */
public class NetStatusUtil {

	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	/** The state as the server's s_net_status names it: "no", "2G/3G" or "wifi". */
	public static String getNetStatus(Context context) {
		int s = getNetworkState(context);
		return s == -1 ? "no" : (s == 1 ? "2G/3G" : "wifi");
	}
}
