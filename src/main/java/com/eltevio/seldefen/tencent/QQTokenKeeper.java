/*
 * Saves a TencentQQToken's three fields under fixed keys in a private preferences file, and reads
 * them back into a new token. A read finds values only after a write; otherwise each field comes
 * back as an empty string.
 */
package com.eltevio.seldefen.tencent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last QQ sign-in token in the app's preferences, so getUserInfo can read the openid
 * after the login callback.
 */
public class QQTokenKeeper {
    private static final String PREFERENCES_NAME = "qq_token";
    private static final String KEY_OPENID = "openid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";

    public static void writeAccessToken(Context context, TencentQQToken token) {
        if (context == null || token == null) {
            return;
        }
        // commit() writes synchronously and returns only after the values are stored, so a
        // readAccessToken call straight after this one sees them.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_OPENID, token.getOpenid())
                .putString(KEY_ACCESS_TOKEN, token.getAccess_token())
                .putString(KEY_EXPIRES_IN, token.getExpires_in())
                .commit();
    }

    public static TencentQQToken readAccessToken(Context context) {
        TencentQQToken token = new TencentQQToken();
        if (context == null) {
            // Without a context the caller still gets a token, but its three fields are null
            // rather than empty.
            return token;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        token.setOpenid(pref.getString(KEY_OPENID, ""));
        token.setAccess_token(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setExpires_in(pref.getString(KEY_EXPIRES_IN, ""));
        return token;
    }
}
