/*
 * Stand-in for the QQ sign-in SDK's entry point (com.tencent.tauth.Tencent). There is no QQ client
 * or server here: login reports an error unless a test has put a QQ account on this machine with
 * setSignedInAccount (openid, access_token, expires_in, and the profile fields UserInfo answers).
 * As with a real client, login opens the QQ screen for a result: the listener hears of it only when
 * the calling activity hands its onActivityResult on to onActivityResult here.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static JSONObject account;
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** The QQ account signed in on this machine, as a test sets it; null for none. */
    public static synchronized void setSignedInAccount(JSONObject qqAccount) {
        account = qqAccount;
    }

    public static synchronized JSONObject getSignedInAccount() {
        return account;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    /** The request code of the QQ sign-in screen this stand-in opens. */
    public static final int REQUEST_LOGIN = 0x5151;
    private IUiListener pending;

    public void login(Activity activity, String scope, IUiListener listener) {
        if (getSignedInAccount() == null) {
            listener.onError(new UiError(-1, "QQ登录不可用", "no QQ client on this device"));
            return;
        }
        pending = listener;
        activity.startActivityForResult(new Intent("com.tencent.tauth.action.LOGIN").putExtra("scope", scope), REQUEST_LOGIN);
    }

    /** The QQ screen's answer, as the caller's activity receives it: completes the pending login. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        IUiListener listener = pending;
        if (requestCode != REQUEST_LOGIN || listener == null) return false;
        pending = null;
        JSONObject a = getSignedInAccount();
        if (resultCode != Activity.RESULT_OK || a == null) {
            listener.onCancel();
            return true;
        }
        JSONObject values = new JSONObject();
        try {
            values.put("ret", 0);
            values.put("openid", a.getString("openid"));
            values.put("access_token", a.getString("access_token"));
            values.put("expires_in", a.optString("expires_in", "7776000"));
        } catch (JSONException e) {
            listener.onError(new UiError(-2, "QQ登录失败", e.getMessage()));
            return true;
        }
        token.setOpenId(values.optString("openid"));
        token.setAccessToken(values.optString("access_token"), values.optString("expires_in"));
        listener.onComplete(values);
        return true;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }
}
