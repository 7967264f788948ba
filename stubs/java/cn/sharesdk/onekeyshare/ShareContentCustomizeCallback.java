/* Stand-in for the share panel's per-platform content hook (cn.sharesdk.onekeyshare.ShareContentCustomizeCallback). */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
