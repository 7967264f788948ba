/*
 * Keeps one process-wide configuration object that wraps a private SharedPreferences store, a
 * typeface loaded from assets, and device and app details built on first request. initialInstance
 * must run first with a Context: it creates the object once, and only after it do the preference
 * accessors and the font have anything to work on. getInstance only returns the object, while
 * getInstance(Context) also replaces the Context that later lookups use. Tab settings come from
 * the local database, or else from a default list built from a string-array resource, and are
 * sorted before they are returned.
 */
package com.seldefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.seldefen.app.bean.TabInfo;
import com.seldefen.app.common.LocalDbUtils;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.enums.TabType;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppConfig {
    /**
     * The shared instance; it stays null until initialInstance runs.
     */
    private static AppConfig appConfig = null;
    /**
     * Used by getDefaultTabInfo, getDeviceInfo and getAppInfo, and replaced on each
     * getInstance(Context) call.
     */
    private Context mContext;
    /**
     * Stays null when initialInstance received a null context, as does youyuanType.
     */
    private SharedPreferences sp;
    private Typeface youyuanType;
    private DeviceInfo deviceInfo;
    private AppInfo appInfo;

    private AppConfig() {
        LogUtils.d("[StartOrder] AppConfig->constructor");
    }

    public static void initialInstance(Context context) {
        // Later calls do nothing, so the first Context passed stays in place until
        // getInstance(Context) replaces it.
        if (appConfig == null) {
            appConfig = new AppConfig();
            appConfig.mContext = context;
            if (context == null) {
                LogUtils.e("null context");
            } else {
                // The preference file name comes from a string resource.
                String defaultPrefName = context.getResources().getString(R.string.default_pref_name);

                appConfig.sp = context.getSharedPreferences(defaultPrefName, Context.MODE_PRIVATE);
                appConfig.youyuanType = Typeface.createFromAsset(context.getAssets(), "fonts/youyuan2.ttf");
            }
        }
    }

    public static AppConfig getInstance() {
        return appConfig;
    }

    /**
     * Unlike getInstance(), this dereferences appConfig directly, so initialInstance must already
     * have run.
     */
    public static AppConfig getInstance(Context context) {
        appConfig.mContext = context;
        return appConfig;
    }

    public List<TabInfo> getTabInfoList() {
        LogUtils.d("[StartOrder] AppConfig->getTabInfoList");
        List<TabInfo> tabInfoList = LocalDbUtils.getInstance().getObjectList(TabInfo.class);
        // The defaults are not stored back, so each call rebuilds them until the database holds a
        // list.
        if (tabInfoList == null || tabInfoList.size() <= 0) {
            tabInfoList = getDefaultTabInfo();
        }
        // Sorts the list in place using TabInfo's natural ordering.
        Collections.sort(tabInfoList);
        return tabInfoList;
    }

    public void setYouyuanFont(TextView tv) {
        tv.setTypeface(youyuanType);
    }


    private List<TabInfo> getDefaultTabInfo() {
        List<TabInfo> tabInfoList = new ArrayList<>();
        // Each entry is split on ':'; an entry at position 2 gets tab index 2, the text before the
        // first colon as its name, and the TabType constant named by the text after it. An entry
        // with no colon throws ArrayIndexOutOfBoundsException, and an unknown type name makes
        // valueOf throw IllegalArgumentException.
        String[] tabNameList = mContext.getResources().getStringArray(R.array.default_tab_list);
        for (int i = 0; i < tabNameList.length; i++) {
            String[] arr = tabNameList[i].split(":");
            TabInfo tabInfo = new TabInfo();
            tabInfo.setTabIndex(i);
            tabInfo.setTabName(arr[0]);
            TabType type = TabType.valueOf(arr[1]);
            tabInfo.setTabType(type);
            tabInfoList.add(tabInfo);
        }
        return tabInfoList;
    }


    /**
     * Null keys are rejected up front, but a null value is passed on to the editor.
     */
    public void setString(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("key can not be null");
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once, writes to disk in the background, and
        // reports no result.
        editor.apply();
    }

    public void setLong(String key, long value) {
        if (key == null) {
            throw new IllegalArgumentException("key can not be null");
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }


    public String getString(String key) {
        // Returns null when the key is absent.
        return sp.getString(key, null);
    }

    public long getLong(String key) {
       // Returns 0 when the key is absent, so a stored 0 and a missing key look alike; contains
       // tells them apart.
       return sp.getLong(key, 0);
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    /**
     * Built once and cached, so later calls return the same values even if the network or SIM
     * state changes.
     */
    public DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            TelephonyManager telePhonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            deviceInfo = new DeviceInfo();

            deviceInfo.deviceId = telePhonyManager.getDeviceId();
            deviceInfo.imsi = telePhonyManager.getSubscriberId();
            deviceInfo.serialNumber = telePhonyManager.getSimSerialNumber();
            deviceInfo.androidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            deviceInfo.mac = info.getMacAddress();

            deviceInfo.manufacturer = android.os.Build.MANUFACTURER;
            deviceInfo.sdkVersion = android.os.Build.VERSION.SDK;
            deviceInfo.module = android.os.Build.MODEL;
            deviceInfo.phoneNumber = telePhonyManager.getLine1Number();

            // The token is the md5Hex of deviceId + "_" + serialNumber, for example "123_456".
            // Without a deviceId it uses mac + serialNumber with no separator, and without either
            // it is empty. A null serial is joined as the text "null".
            if (deviceInfo.deviceId != null) {
                deviceInfo.token = StringUtils.md5Hex(deviceInfo.deviceId + "_" + deviceInfo.serialNumber);
            } else if (deviceInfo.mac != null) {
                deviceInfo.token = StringUtils.md5Hex(deviceInfo.mac + deviceInfo.serialNumber);
            } else {
                deviceInfo.token = "";
            }
        }
        return deviceInfo;
    }

    /**
     * Cached after the first call. If the lookup throws NameNotFoundException, the cached object
     * keeps a null packageInfo and a channel of 0, and the lookup is not retried.
     */
    public AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = new AppInfo();

            try {
                PackageManager manager = mContext.getPackageManager();
                appInfo.packageInfo = manager.getPackageInfo(mContext.getPackageName(), 0);

                ApplicationInfo applicationInfo = manager.getApplicationInfo(appInfo.packageInfo.packageName, PackageManager.GET_META_DATA);
                // Bundle.getInt returns 0 when the key is missing or does not hold an int.
                appInfo.umengChannel = applicationInfo.metaData.getInt("UMENG_CHANNEL");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appInfo;
    }

    /**
     * An inner class, not a static one, so each instance holds a reference to its enclosing
     * AppConfig.
     */
    public class AppInfo {
        public PackageInfo packageInfo;
        public int umengChannel;
    }


    public class DeviceInfo {
        public String deviceId;
        public String imsi;
        public String serialNumber;
        public String androidId;
        public String mac;
        public String token;
        public String manufacturer;
        public String sdkVersion;
        /**
         * Holds Build.MODEL.
         */
        public String module;
        public String phoneNumber;
    }

}
