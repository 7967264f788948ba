/*
 * Stand-in for the QQ SDK's profile request (com.tencent.connect.UserInfo): answers the profile of
 * the QQ account signed in on this machine (Tencent.setSignedInAccount) when the token is that
 * account's, else an error.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private static final String[] PROFILE = {"nickname", "gender", "province", "city", "figureurl_qq_2"};
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        JSONObject a = Tencent.getSignedInAccount();
        if (a == null || !token.isSessionValid() || !token.getOpenId().equals(a.optString("openid"))) {
            listener.onError(new UiError(100030, "QQ未登录", "the token is not valid"));
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            profile.put("ret", 0);
            for (String key : PROFILE) {
                if (a.has(key)) {
                    profile.put(key, a.get(key));
                }
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-2, "QQ资料读取失败", e.getMessage()));
            return;
        }
        listener.onComplete(profile);
    }
}
