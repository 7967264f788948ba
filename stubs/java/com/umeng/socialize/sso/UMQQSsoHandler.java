/* Stand-in for the social SDK's QQ sign-in handler (com.umeng.socialize.sso.UMQQSsoHandler): does nothing here. */
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler {
    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }

    public void addToSocialSDK() {
    }
}
