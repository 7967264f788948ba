package com.eltevio.seldefen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network status as the string kept in preferences: "No" when offline, "WIFI",
 * "Mobile" (or the type name of another network), "UnKnown" when it can't be read.
 */
public class NetStatusUtil {

    public static String getNetStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "No";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_MOBILE:
                    return "Mobile";
                default:
                    return info.getTypeName();
            }
        } catch (Exception e) {
            return "UnKnown";
        }
    }
}
