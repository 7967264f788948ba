/* Stand-in for the social SDK's WeChat handler (com.umeng.socialize.weixin.controller.UMWXHandler): does nothing here. */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void addToSocialSDK() {
    }
}
