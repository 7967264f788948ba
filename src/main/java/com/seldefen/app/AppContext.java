/*
 * Holds one process-wide AppContext, built on the application context by the first of(context)
 * call, which also initialises AppConfig with it. The other methods reach AppConfig's instance and
 * so depend on that first call. The login user is read lazily from AppConfig's preferences under
 * login_user and cached; setLoginUser and removeUser change both the cache and the preferences.
 * The network status changes only when setNetworkStatus is called. The app state is static, so it
 * exists apart from any instance.
 */
package com.seldefen.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.seldefen.app.bean.User;
import com.seldefen.app.enums.NetworkStatus;

/**
 * The shopping screens' application context: the app state, the login user (kept in AppConfig's
 * preferences), the device and app info. The process's Application is the program's, so this
 * wraps it; the screens reach it through AppContext.of(context).
 */
public class AppContext extends ContextWrapper {

    private static final String KEY_USER = "login_user";

    private static AppContext instance;
    private static AppConstants.AppState appState = AppConstants.AppState.NO_START;

    private NetworkStatus networkStatus = NetworkStatus.UNKNOWN;
    private User loginUser;

    private AppContext(Context base) {
        super(base);
    }

    public static synchronized AppContext of(Context context) {
        if (instance == null) {
            // The application context is wrapped, so the instance does not hold the activity or
            // service that first asked for it.
            instance = new AppContext(context.getApplicationContext());
            // This must run before any method that calls AppConfig.getInstance().
            AppConfig.initialInstance(instance);
        }
        return instance;
    }

    /** The instance of(context) made, null before. */
    public static synchronized AppContext getInstance() {
        return instance;
    }

    public static AppConstants.AppState getAppState() {
        return appState;
    }

    public static void setAppState(AppConstants.AppState state) {
        appState = state;
    }

    public static AppConfig.DeviceInfo getDeviceInfo() {
        return AppConfig.getInstance().getDeviceInfo();
    }

    public AppConfig.AppInfo getAppInfo() {
        return AppConfig.getInstance().getAppInfo();
    }

    /** The client's id: the device token. */
    public String getAppId() {
        return getDeviceInfo().token;
    }

    public void setNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network not yet connected all count as
        // unconnected.
        if (info == null || !info.isConnected()) {
            networkStatus = NetworkStatus.UNCONNECTED;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkStatus = NetworkStatus.WIFI;
        } else {
            // Any connected type other than Wi-Fi is counted as mobile.
            networkStatus = NetworkStatus.MOBILE;
        }
    }

    public synchronized boolean isLogin() {
        return getLoginUser() != null;
    }

    public synchronized User getLoginUser() {
        if (loginUser == null) {
            // While this stays null, each call reads the preferences again.
            loginUser = User.fromJsonString(AppConfig.getInstance().getString(KEY_USER));
        }
        return loginUser;
    }

    public synchronized void setLoginUser(User user) {
        loginUser = user;
        // The preferences keep the user's JSON text, so getLoginUser can rebuild the user after
        // the cache is lost.
        AppConfig.getInstance().setString(KEY_USER, user.toJsonString());
    }

    public synchronized void removeUser() {
        loginUser = null;
        AppConfig.getInstance().remove(KEY_USER);
    }

    /** The login user's cookie, "" when nobody is logged in. */
    public String getCookie() {
        User user = getLoginUser();
        return user == null || user.getCookie() == null ? "" : user.getCookie();
    }
}
