/* Stand-in for the share SDK's 腾讯微博 platform (cn.sharesdk.tencent.weibo.TencentWeibo); see cn.sharesdk.framework.Platform. */
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {
    public static final String NAME = "TencentWeibo";

    public TencentWeibo(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
