/*
 * Plain holder for a user's identity on a third-party platform: the platform as a social SDK media
 * constant, the user's id and access token, and optional profile details.
 */
package com.seldefen.app.bean;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ThirdPartyUser extends Base{
    //第三方用户信息：
    // uid, 用户在第三方平台的id
    // platform 平台名。例如功能“qq”，“sina”
    // accessToken 用户的第三方访问令牌
    public String uid;
    public SHARE_MEDIA platform;
    public String accessToken;

//qq可选
    public String openId;
    public long expiresIn;

//可选
    public String gender;
    public String profileImage;
    public String province;
    public String city;
    public String userName;
}
