/*
 * Central list of request addresses as string constants. Most endpoints append a path to
 * URL_API_HOST, so changing HOST or the version segment moves all of them at once. HOME uses plain
 * HTTP on the same host, and ABOUT is a fixed address on a separate host.
 */
package com.seldefen.app.bean;

import java.io.Serializable;

/**
 * http请求端地址管理
 * <p/>
 * 此类中的URLS属于--基础层--应当保证其不可更改性
 */

public class URLs implements Serializable {
    //定于具体的url常量
    public static final String HTTP = "http://";
    /**
     * HTTPS is used for the API base, and HTTP only for HOME.
     */
    public static final String HTTPS = "https://";
    public static final String HOST = "api.goodsapp.example";
    /**
     * A single splitter constant keeps the joins between host, version and path consistent.
     */
    private static final String URL_SPLITTER = "/";
    /**
     * The base is HTTPS, then HOST, then "/v2/" with a trailing slash. Paths below are appended
     * without a leading slash, so LOGIN ends in "/v2/login".
     */
    private static final String URL_API_HOST = HTTPS + HOST + URL_SPLITTER + "v2" + URL_SPLITTER;
    /**
     * HOME has no trailing slash and no version segment, unlike the API base.
     */
    public static final String HOME = HTTP + HOST;
    /**
     * Fixed full address that does not depend on HOST.
     */
    public static final String ABOUT = "http://app.goodsapp.example/";
    //升级
    public static final String CHECK_UPDATE = URL_API_HOST + "alpha/check";

    //检查是否注册
    public static final String IS_REGISTER = URL_API_HOST + "is_register";
    //注册
    public static final String REGISTER = URL_API_HOST + "register";
    //登录
    public static final String LOGIN = URL_API_HOST + "login";
    //登出
    public static final String LOGOUT = URL_API_HOST + "logout";
    //更新用户信息
    public static final String UPDATE_USER_INFO = URL_API_HOST + "update_user_info";
    //更换密码
    public static final String ALTER_PASSWORD = URL_API_HOST + "alterpassword";
    //更换用户头像
    public static final String CHANGE_USER_PROFILE = URL_API_HOST + "profile";
    //第三方注册
    public static final String THIRD_PARTY_REGISTER = URL_API_HOST + "third_party_register";
    //检查是否绑定过第三方登录
    public static final String CHECK_THIRD_PARTY_LOGIN = URL_API_HOST + "check_third_party_register";

    //分类
    public static final String CATEGORY_LIST = URL_API_HOST + "category";
    /**
     * Paths can have more than one segment, here a hots list under category.
     */
    public static final String CATEGORY_HOT = URL_API_HOST + "category/hots";

    //扫描商品条形码获取信息
    public static final String AMAZON_CN_LIST = URL_API_HOST + "amazoncn";

    //商品详情
    public static final String GOODS_CONTENT = URL_API_HOST + "content";

    //评论
    public static final String COMMENT = URL_API_HOST + "comments";
    //添加评论
    public static final String ADD_COMMENT = URL_API_HOST + "add_comment";
    //删除评论
    public static final String DELETE_COMMENT = URL_API_HOST + "delete_comment";

    //添加收藏
    public static final String ADD_FAVORITE = URL_API_HOST + "add_favorite";
    //删除收藏
    public static final String DELETE_FAVORITE = URL_API_HOST + "delete_favorite";
    //收藏是否存在
    public static final String IS_FAVORITE = URL_API_HOST + "is_favorite";
    //收藏的商品列表
    public static final String FAVORITE = URL_API_HOST + "favorites";

    //添加赞
    public static final String ADD_PRAISE = URL_API_HOST + "add_praise";
    //判断是否存在赞
    public static final String IS_PRAISED = URL_API_HOST + "is_praised";
    //取消赞
    public static final String CANCEL_PRAISE = URL_API_HOST + "cancel_praise";
    //获取相应评论的点赞数
    public static final String PRAISE_LIST = URL_API_HOST + "my_praises";

    //首页 搜索(关键字和商品id一体)
    public static final String SEARCH = URL_API_HOST + "search/goods";
    //搜索联想
    public static final String SEARCH_SUGGEST = URL_API_HOST + "search/suggest";
    //热词
    public static final String SEARCH_HOT_WORDS = URL_API_HOST + "search/hotwords";
    //首页顶部Tabs
    public static final String TABS_LIST = URL_API_HOST + "tabs";
    //首页滚动广告图
    public static final String SCROLL_IMAGES_LIST = URL_API_HOST + "scrollimages";
    //首页热门推荐广告文字
    public static final String BANNER_LIST = URL_API_HOST + "banner/list";
    //首页每日热卖
    public static final String DISCOUNT_LIST = URL_API_HOST + "discount";
    //首页编辑推荐 默认首页
    public static final String RECOMMEND_LIST = URL_API_HOST + "recommend";
}
