/* Stand-in for the social SDK's factory (com.umeng.socialize.controller.UMServiceFactory). */
package com.umeng.socialize.controller;

public class UMServiceFactory {
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
