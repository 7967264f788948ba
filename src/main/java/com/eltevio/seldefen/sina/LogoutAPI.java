package com.eltevio.seldefen.sina;

/**
 * 登出sdk API
 */
public class LogoutAPI extends AbsOpenAPI {
	
	// 退出OAuth授权的撤销授权接口 URL
	private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";
}
