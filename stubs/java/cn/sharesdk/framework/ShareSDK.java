/*
 * Stand-in for the share SDK's entry point (cn.sharesdk.framework.ShareSDK): no share service is
 * here; it hands out the platforms OnekeyShare offers.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    public static void initSDK(Context context, String appKey) {
    }

    public static Platform[] getPlatformList(Context context) {
        return new Platform[] {new Wechat(context), new WechatMoments(context), new QQ(context),
                new QZone(context), new SinaWeibo(context), new TencentWeibo(context)};
    }

    /** The platform of that name, or null. */
    public static Platform getPlatform(Context context, String name) {
        for (Platform p : getPlatformList(context)) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
