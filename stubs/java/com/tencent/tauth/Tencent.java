/*
 * Stand-in for the QQ sign-in SDK's entry point (com.tencent.tauth.Tencent). There is no QQ client
 * or server here: login reports an error unless a test has put a QQ account on this machine with
 * setSignedInAccount (openid, access_token, expires_in, and the profile fields UserInfo answers).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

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

    public void login(Activity activity, String scope, IUiListener listener) {
        JSONObject a = getSignedInAccount();
        if (a == null) {
            listener.onError(new UiError(-1, "QQ登录不可用", "no QQ client on this device"));
            return;
        }
        JSONObject values = new JSONObject();
        try {
            values.put("ret", 0);
            values.put("openid", a.getString("openid"));
            values.put("access_token", a.getString("access_token"));
            values.put("expires_in", a.optString("expires_in", "7776000"));
        } catch (JSONException e) {
            listener.onError(new UiError(-2, "QQ登录失败", e.getMessage()));
            return;
        }
        token.setOpenId(values.optString("openid"));
        token.setAccessToken(values.optString("access_token"), values.optString("expires_in"));
        listener.onComplete(values);
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }
}
