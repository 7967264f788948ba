/*
 * Each broadcast this receiver gets makes it ask NetStatusUtil for the current network status and
 * save that text through SharedPrefUtils.
 */
package com.eltevio.seldefen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        String netStatus= NetStatusUtil.getNetStatus(context);
        SharedPrefUtils.getInstance().putNetStatus(netStatus);
    }

}
