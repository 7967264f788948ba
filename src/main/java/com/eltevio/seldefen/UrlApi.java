package com.eltevio.seldefen;

import android.content.Context;

import selnotia.http.HttpUtil;

/**
 * Full URLs of the server's endpoints: "http://" + the server path + the endpoint's path string.
 * The server path is selnotia.http.HttpUtil's: the saved remote_service_path, else shop_service_host.
 */
public class UrlApi {

    public static String getUrl(Context context, int resId) {
        return "http://" + new HttpUtil(context).getServerPath() + context.getString(resId);
    }

    /** An image by its id, e.g. comm_cut_img_url -> .../comm_cut_img_url?id=12 */
    public static String getImgUrl(Context context, int resId, Object imgId) {
        return getUrl(context, resId) + "?id=" + imgId;
    }

    /** An image by its id, cut to w x h: .../comm_cut_img_url?id=12&w=500&h=300 */
    public static String getImgUrl(Context context, int resId, Object imgId, int w, int h) {
        return getImgUrl(context, resId, imgId) + "&w=" + w + "&h=" + h;
    }
}
