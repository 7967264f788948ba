/*
 * Stand-in for the share SDK's share panel (cn.sharesdk.onekeyshare.OnekeyShare): show() lists the
 * platforms and the custom entries in a dialog (or goes straight to the platform set with
 * setPlatform); picking a platform builds the share from the values set here, lets the
 * customize callback adjust it, and hands it to that Platform, which reports to the callback.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Picking a platform here gives a plain text list dialog, not the SDK's icon grid, and
 * setNotification only stores values, so no notification is ever shown.
 */
public class OnekeyShare {
    private static final HashMap<String, String> LABELS = new HashMap<String, String>();

    static {
        LABELS.put("Wechat", "微信好友");
        LABELS.put("WechatMoments", "微信朋友圈");
        LABELS.put("QQ", "QQ");
        LABELS.put("QZone", "QQ空间");
        LABELS.put("SinaWeibo", "新浪微博");
        LABELS.put("TencentWeibo", "腾讯微博");
    }

    private final HashMap<String, Object> values = new HashMap<String, Object>();
    private final List<String> customLabels = new ArrayList<String>();
    private final List<View.OnClickListener> customListeners = new ArrayList<View.OnClickListener>();
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;
    private String platform;
    private AlertDialog dialog;

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void setNotification(int icon, String title) {
        values.put("notificationIcon", icon);
        values.put("notificationTitle", title);
    }

    public void setTitle(String title) {
        values.put("title", title);
    }

    public void setTitleUrl(String url) {
        values.put("titleUrl", url);
    }

    public void setText(String text) {
        values.put("text", text);
    }

    public void setImageUrl(String url) {
        values.put("imageUrl", url);
    }

    public void setImagePath(String path) {
        values.put("imagePath", path);
    }

    public void setUrl(String url) {
        values.put("url", url);
    }

    public void setComment(String comment) {
        values.put("comment", comment);
    }

    public void setSite(String site) {
        values.put("site", site);
    }

    public void setSiteUrl(String url) {
        values.put("siteUrl", url);
    }

    public void setVenueName(String name) {
        values.put("venueName", name);
    }

    public void setVenueDescription(String desc) {
        values.put("venueDescription", desc);
    }

    public void setLatitude(float latitude) {
        values.put("latitude", latitude);
    }

    public void setLongitude(float longitude) {
        values.put("longitude", longitude);
    }

    /** True shares without the edit page; the stand-in has no edit page either way. */
    public void setSilent(boolean silent) {
        values.put("silent", silent);
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * The logo bitmap is ignored here, so custom entries appear in the list as their label text
     * only, with no logo.
     */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customLabels.add(label);
        customListeners.add(listener);
    }

    public void show(Context context) {
        if (platform != null) {
            share(ShareSDK.getPlatform(context, platform));
            return;
        }
        final Platform[] platforms = ShareSDK.getPlatformList(context);
        String[] items = new String[platforms.length + customLabels.size()];
        for (int i = 0; i < platforms.length; i++) {
            items[i] = LABELS.get(platforms[i].getName());
        }
        for (int i = 0; i < customLabels.size(); i++) {
            items[platforms.length + i] = customLabels.get(i);
        }
        dialog = new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which < platforms.length) {
                    share(platforms[which]);
                } else {
                    customListeners.get(which - platforms.length).onClick(dialog.getListView());
                }
            }
        }).create();
        dialog.show();
    }

    /** Closes the panel. */
    public void finish() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void share(Platform p) {
        if (p == null) {
            return;
        }
        Platform.ShareParams params = new Platform.ShareParams(values);
        if (customizeCallback != null) {
            customizeCallback.onShare(p, params);
        }
        p.setPlatformActionListener(callback);
        p.share(params);
    }
}
