/*
 * Stand-in for the social SDK's service (com.umeng.socialize.controller.UMSocialService): there is
 * no QQ or WeChat client or server here, so an authorization ends in onError and a profile request
 * answers with no profile.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

public class UMSocialService {
    public static final int STATUS_NOT_AUTHORIZED = -101;

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        listener.onError(new SocializeException("no " + platform + " client on this device"), platform);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        listener.onComplete(STATUS_NOT_AUTHORIZED, null);
    }
}
