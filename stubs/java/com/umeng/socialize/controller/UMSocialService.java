/*
 * Stand-in for the social SDK's service (com.umeng.socialize.controller.UMSocialService): there is
 * no QQ or WeChat client or server here, so an authorization ends in onError and a profile request
 * answers with no profile, unless a caller (a test playing the platform's part) first sets the
 * platform's answer with setOutcome.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class UMSocialService {
    public static final int STATUS_NOT_AUTHORIZED = -101;

    private static Bundle authValues;
    private static Map<String, Object> profile;

    /** The platform's answer to the next requests: the authorization's values and the profile (null: none). */
    public static void setOutcome(Bundle values, Map<String, Object> platformProfile) {
        authValues = values;
        profile = platformProfile;
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        if (authValues != null) {
            listener.onComplete(new Bundle(authValues), platform);
        } else {
            listener.onError(new SocializeException("no " + platform + " client on this device"), platform);
        }
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        if (profile != null) {
            listener.onComplete(200, profile);
        } else {
            listener.onComplete(STATUS_NOT_AUTHORIZED, null);
        }
    }
}
