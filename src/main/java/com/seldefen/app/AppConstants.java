/*
 * Holds the shared constants: intent extra names, preference and extra keys, photo directory
 * suffixes, activity request codes, and enums for the start state and for the places a detail
 * screen is opened from.
 */
package com.seldefen.app;

public class AppConstants {

    /**
     * Extra keys for passing image size, source, file path and crop flag between screens.
     */
    public static final String INTENT_WIDTH = "width";
    public static final String INTENT_HEIGHT = "height";
    public static final String INTENT_IS_CAMERA = "isCamera";
    public static final String INTENT_PHOTO_PATH = "photoPath";
    public static final String INTENT_NEED_CROP = "needCrop";


    public static final String WECHAT_APP_KEY = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_QPP_KEY = "YOUR_QQ_APP_KEY";
    public static final String SHARE_SDK_KEY = "YOUR_SHARE_SDK_KEY";

    public static final String TAB_INFO = "tabInfo";
    public static final String USER_ID = "userId";
    /**
     * AppStart reads this as a boolean extra in onNewIntent and onRestart, defaulting to false.
     */
    public static final String RESTART_APP = "RESTART_APP";


    /**
     * Each suffix starts and ends with '/', so it goes between a base directory and a file name.
     */
    public static final String DIR_CAMERA_PHOTO = "/camera_photo/";
    public static final String DIR_COMPRESS_PHOTO = "/compress_photo/";
    public static final String DIR_CROP_PHOTO = "/crop_photo/";

    // 是否开启短信验证
    public static final boolean NEED_SMS_VERIFY = true;

    public static final String SMS_APP_KEY = "YOUR_SMS_APP_KEY";
    public static final String SMS_APP_SECRET = "YOUR_SMS_APP_SECRET";

    /**
     * The codes are distinct so onActivityResult can tell the results apart.
     */
    public static final int REQUEST_OPEN_CAMERA = 101;
    public static final int REQUEST_OPEN_ALBUM = 102;
    public static final int REQUEST_SELECT_IMAGE = 100;

    // 预配置的启动方式

    public static enum AppState {
        NO_START, SPLASH; // 首次启动/引导动画启动

    }

    public static enum DetailStartFrom {
        RECOMMEND, CATEGORY, SCROLL_IMAGE, HISTORY, PRAISE_LIST, NOTIFICATION, DISCOUNT, DISCOUNT_RECOMMEND, AMAZON_CN, SEARCH_RESULT
    }

    public static final String DETAIL_START_FROM_KEY = "detailStartFrom";
    public static final String DETAIL_START_GOODS = "detailStartGoods";

    /**
     * Event names used as analytics identifiers; because they are compile-time constants, they can
     * be read as UmengEventName.X without an instance even though the class is not static.
     */
    public class UmengEventName {
        public static final String GOODS_LINK_CLICK = "goodsLinkClick";
        public static final String BANNER_LINK_IN_CLICK = "bannerLinkInClick";
        public static final String GOODS_DETAIL_ENTER = "goodsDetailEnter";
    }
}
