/*
 * Sends the app's requests to its shop API and delivers the responses to HttpRequestCallBack
 * objects. Each endpoint method builds its own field list and passes it to AsyncGetData or
 * AsyncPostData. Those two append identity fields from generateIdentityParams, register a cache
 * key on the callback, send the request, and then give the returned handler back to the callback
 * so that a cache hit can cancel it. The cache key is built from the method, the URL and the
 * endpoint fields. getNetBitmap is a blocking download with retries, and changeUserAvatar runs its
 * own multipart upload in a background task. The user-agent string is built once and shared by all
 * async calls.
 */
package com.seldefen.app.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.seldefen.app.AppConfig;
import com.seldefen.app.AppContext;
import com.seldefen.app.AppException;
import com.seldefen.app.bean.ThirdPartyUser;
import com.seldefen.app.bean.User;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.enums.PostType;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.HttpHandler;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 客户端对象
 * 
 */
public class ApiClient {

	/**
	 * Both timeouts are in milliseconds (20 seconds). They apply to the commons-httpclient path
	 * that getNetBitmap uses, not to the async requests.
	 */
	private final static int TIMEOUT_CONNECTION = 20000;
	private final static int TIMEOUT_SOCKET = 20000;
	/**
	 * The total number of attempts getNetBitmap makes, counting the first one.
	 */
	private final static int RETRY_TIME = 3;

	/**
	 * Loaded from the AppContext on first use by getCookie and kept for every later call until
	 * cleanCookie empties it.
	 */
	private static String appCookie;
	private static String appUserAgent;


	/**
	 * Empties the cookie so that the next getCookie call reads it again from the AppContext.
	 */
	public static void cleanCookie() {
		appCookie = "";
	}

	/**
	 * Returns the static cookie and loads it from the AppContext only while the field is still
	 * unset or empty.
	 */
	private static String getCookie(AppContext appContext) {
		if (appCookie == null || appCookie == "") {
			appCookie = appContext.getCookie();
		}
		return appCookie;
	}

	/**
	 * Built once per process from the app version, OS release, device model and app id, joined by
	 * '/', and then reused for every async request.
	 */
	private static String getUserAgent(AppContext appContext) {
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("OSChina.NET");
			AppConfig.AppInfo appInfo = appContext.getAppInfo();
			// A char followed by the String version name concatenates to a String, so this segment
			// reads "/" + versionName + "_" + versionCode, for example "/2.1_21".
			ua.append('/' + appInfo.packageInfo.versionName + '_' + appInfo.packageInfo.versionCode);// app版本信息
			ua.append("/Android");// 手机系统平台
			ua.append("/" + android.os.Build.VERSION.RELEASE);// 手机系统版本
			ua.append("/" + android.os.Build.MODEL); // 手机型号
			ua.append("/" + appContext.getAppId());// 客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * Creates a fresh client on each call with browser-compatible cookie handling, the default
	 * retry handler, 20-second connect and read timeouts, and a UTF-8 content charset.
	 */
	private static HttpClient getHttpClient() {
		HttpClient httpClient = new HttpClient();
		// 设置 HttpClient 接收 Cookie,用与浏览器一样的策略
		httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// 设置 默认的超时重试处理策略
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
		// 设置 连接超时时间
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION);
		// 设置 读数据超时时间
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET);
		// 设置 字符集
		httpClient.getParams().setContentCharset("UTF-8");
		return httpClient;
	}

	/**
	 * The Host header includes the port only when the URL names one, because Uri.getPort returns
	 * -1 otherwise. A URL with an explicit port 8080 gives the host followed by ":8080". The
	 * Cookie and User-Agent headers are set from the arguments as given.
	 */
	private static GetMethod getHttpGet(String url, String cookie, String userAgent) {
		GetMethod httpGet = new GetMethod(url);
		// 设置 请求超时时间
		httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		Uri uri = Uri.parse(url);
		httpGet.setRequestHeader("Host", uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
		httpGet.setRequestHeader("Connection","Keep-Alive");
		httpGet.setRequestHeader("Cookie", cookie);
		httpGet.setRequestHeader("User-Agent", userAgent);	
		return httpGet;
	}

	/**
	 * Downloads and decodes an image synchronously, so callers must run it off the main thread.
	 * Each HttpException or IOException increments time. With RETRY_TIME at 3, the first two
	 * failures sleep one second and retry, and the third is rethrown wrapped in AppException. The
	 * result is null when BitmapFactory cannot decode the body.
	 */
	public static Bitmap getNetBitmap(String url) throws AppException {
		Bitmap bitmap = null;
		HttpClient httpClient = null;
		GetMethod httpGet = null;
		int time = 0;
		do {
			try {
				httpClient = getHttpClient();
				// No cookie or user agent is sent for image downloads.
				httpGet = getHttpGet(url, null, null);
				int statusCode = httpClient.executeMethod(httpGet);
				// Any status other than 200 becomes an AppException here, before any decoding is
				// attempted.
				if (statusCode != 200) {
					throw AppException.http(statusCode);
				}
				InputStream inStream = httpGet.getResponseBodyAsStream();
				bitmap = BitmapFactory.decodeStream(inStream);
				inStream.close();
				// Leaves the retry loop after a successful read; the finally block still releases
				// the connection.
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					// continue jumps to the while test, which passes because time is still below
					// RETRY_TIME.
					continue;
				}
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
			    if(httpGet!= null)
			    {
			        // Runs after every attempt, whether it succeeded or failed, so each retry
			        // starts after the previous connection has been returned.
			        httpGet.releaseConnection();
			    }
			}
		} while (time < RETRY_TIME);
		return bitmap;
	}

	/**
	 * Builds the identity fields that every async request and the avatar upload carry. User id,
	 * name and cookie are added only while a user is logged in. The device fields and the app
	 * version and channel fields are added every time, in the order written.
	 */
	private static List<NameValuePair> generateIdentityParams(AppContext appContext) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// identity params
		if (appContext.isLogin()) {
			// isLogin is checked first, so getLoginUser is read only for a logged-in session.
			User user = appContext.getLoginUser();
			params.add(new BasicNameValuePair("userId", Long.toString(user.getId())));
			params.add(new BasicNameValuePair("userName", user.getName()));
			params.add(new BasicNameValuePair("cookie", user.getCookie()));

		}
		AppConfig.DeviceInfo deviceInfo = AppContext.getDeviceInfo();
		params.add(new BasicNameValuePair("androidId", deviceInfo.androidId));
		params.add(new BasicNameValuePair("imsi", deviceInfo.imsi));
		params.add(new BasicNameValuePair("serialNumber", deviceInfo.serialNumber));
		params.add(new BasicNameValuePair("deviceId", deviceInfo.deviceId));
		params.add(new BasicNameValuePair("mac", deviceInfo.mac));
		params.add(new BasicNameValuePair("token", deviceInfo.token));

		AppConfig.AppInfo appInfo = appContext.getAppInfo();
		params.add(new BasicNameValuePair("versionCode", Integer.toString(appInfo.packageInfo.versionCode)));
		params.add(new BasicNameValuePair("versionName", appInfo.packageInfo.versionName));
		// The channel number is sent under the name "lc".
		params.add(new BasicNameValuePair("lc", Integer.toString(appInfo.umengChannel)));
		return params;
	}

	/**
	 * 异步Get请求
	 *
	 * @param appContext
	 * @param url
	 * @param nameValueParams
	 * @param callBack
	 * @param isRefresh
	 */
	private static void AsyncGetData(AppContext appContext, String url, List<NameValuePair> nameValueParams,
									 HttpRequestCallBack callBack, boolean isRefresh) {
		// A new WHttpUtils is created for each request; only its user agent is configured here.
		WHttpUtils httpUtils = new WHttpUtils();
		httpUtils.configUserAgent(getUserAgent(appContext));

		WRequestParams params = new WRequestParams();
		// Endpoint fields come first and identity fields after them, both added as body parameters
		// of the GET.
		params.addBodyParameter(nameValueParams);
		params.addBodyParameter(generateIdentityParams(appContext));
		// 缓存加载相关
		String cacheKey = genCacheKey(url, nameValueParams, "GET");
		// The key covers only the method, URL and endpoint fields, so identity fields do not
		// change it. It is registered before the request is sent so that the key and the refresh
		// flag are already in place when the callback starts.
		callBack.setCacheParam(appContext, cacheKey, url, isRefresh);

		// The logged URL shows the endpoint fields in list order and leaves out the identity
		// fields.
		LogUtils.d(String.format("GetData, url=%s cacheKey=%s isRefresh=%s", url + "?" + paramToString(nameValueParams), cacheKey, isRefresh));
		HttpHandler handler = httpUtils.send(WHttpRequest.WHttpMethod.GET, url, params, callBack);
		// Stored so that a cache hit in the callback's onStart can cancel this request.
		callBack.setHttpHandler(handler);
	}

	/**
	 * 异步Post请求
	 *
	 * @param appContext
	 * @param url
	 * @param nameValueParams
	 * @param callBack
	 */
	private static void AsyncPostData(AppContext appContext, String url, List<NameValuePair> nameValueParams,
									  HttpRequestCallBack callBack) {
		WHttpUtils httpUtils = new WHttpUtils();
		httpUtils.configUserAgent(getUserAgent(appContext));

		WRequestParams params = new WRequestParams();
		params.addBodyParameter(nameValueParams);
		params.addBodyParameter(generateIdentityParams(appContext));
		// POST results are always fetched from the network, because the callback skips its cache
		// lookup when refresh is set. The response is still stored under the key computed next.
		boolean isRefresh = true;   // POST请求直接刷新
		String cacheKey = genCacheKey(url, nameValueParams, "GET");
		callBack.setCacheParam(appContext, cacheKey, url, isRefresh);

		// POST参数可能含密码，不写入日志
		LogUtils.d(String.format("PostData, url=%s cacheKey=%s isRefresh=%s", url, cacheKey, isRefresh));
		HttpHandler handler = httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
		callBack.setHttpHandler(handler);
	}

	/**
	 * 将list转换成请求字符串的形式
	 *
	 * @param params
	 * @return
	 */
	private static String paramToString(List<NameValuePair> params) {
		// Joins name=value pairs with '&' in list order, without URL-encoding. An empty list gives
		// an empty string, and [page=1, name=x] gives "page=1&name=x".
		String pString = "";
		for (int i = 0; i < params.size(); i++) {
			if (i > 0)
				pString += "&";
			pString += params.get(i).getName() + "=" + params.get(i).getValue();
		}
		return pString;
	}

	/**
	 * Sorting the name=value strings makes the key independent of parameter order: [page=2,
	 * name=a] and [name=a, page=2] both hash "GET <url> name=a&page=2". The source string is
	 * reduced to a 32-character lowercase hex MD5.
	 */
	private static String genCacheKey(String url, List<NameValuePair> params, String method) {
		String src = method + " " + url + " ";
		List<String> paramStringList = new ArrayList<>();
		for (NameValuePair pair : params) {
			paramStringList.add(pair.getName() + "=" + pair.getValue());
		}
		Collections.sort(paramStringList);
		for (int i = 0; i < paramStringList.size(); i++) {
			if (i != 0) {
				src += "&";
			}
			src += paramStringList.get(i);
		}
		String key;
		try {
            /* 创建加密对象 */
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII values are hashed in that
			// charset.
			digest.update(src.getBytes());
			byte[] byteData = digest.digest();
            /* 将加密后的数据转换为16进制数字 */
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two. A byte
				// 0x0a becomes "10a" and then "0a", which keeps the leading zero.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			key = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e(e.toString());
			// If MD5 is unavailable, the readable source string itself becomes the key, so each
			// distinct request still maps to a distinct key.
			key = src;
		}
		return key;
	}

	/**
	 * 通过api的url查询数据
	 *
	 * @param appContext
	 * @param cb
	 * @param url
	 * @param isRefresh
	 */
	public static void getResultByUrl(AppContext appContext, HttpRequestCallBack cb, String url, boolean isRefresh) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		// No endpoint fields are sent, so the cache key depends only on the URL.
		AsyncGetData(appContext, url, params, cb, isRefresh);
	}

	/**
	 * 通过分类名获取分类商品
	 *
	 * @param appContext
	 * @param page
	 * @param name
	 * @param isRefresh
	 * @param cb
	 */
	public static void getCategoryGoods(AppContext appContext, HttpRequestCallBack cb, int page, String name, boolean isRefresh) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("page", Integer.toString(page)));
		params.add(new BasicNameValuePair("name", name));
		String url = "http://api.shop.example/v2/category";
		AsyncGetData(appContext, url, params, cb, isRefresh);
	}

	/**
	 * 通过api的url查询商品列表
	 *
	 * @param appContext
	 * @param cb
	 */
	public static void getGoodsListByUrl(AppContext appContext, HttpRequestCallBack cb, String url, int page, boolean isRefresh) {
		// Delegates with an empty map, so no extra fields are added.
		getGoodsListByUrl(appContext, cb, url, page, isRefresh, new HashMap<String, String>());
	}

	/**
	 * 通过api的url查询商品列表
	 *
	 * @param appContext
	 * @param cb
	 */
	public static void getGoodsListByUrl(AppContext appContext, HttpRequestCallBack cb, String url, int page, boolean isRefresh, Map<String, String> extraParams) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("page", Integer.toString(page)));

		// Extra fields follow "page". A "page" key in the map adds a second page field rather than
		// replacing the first.
		for (Map.Entry<String, String> entry : extraParams.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		AsyncGetData(appContext, url, params, cb, isRefresh);
	}

	/**
	 * 通过api的url查询商品详情
	 *
	 * @param appContext
	 * @param cb
	 */
	public static void getGoodsByUrl(AppContext appContext, HttpRequestCallBack cb, String url, long goodsId) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("id", Long.toString(goodsId)));
		// Item details always skip the cache lookup.
		boolean isRefresh = true;
		AsyncGetData(appContext, url, params, cb, isRefresh);
	}

	/**
	 * 用户注册，向服务器提交注册信息
	 *
	 * @param appContext
	 * @param cb
	 */
	public static void register(AppContext appContext, HttpRequestCallBack cb, User user, String password, String verifyString) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("phone", user.getPhone()));
		params.add(new BasicNameValuePair("name", user.getName()));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("verify", verifyString));
		params.add(new BasicNameValuePair("email", user.getEmail()));
		String url = "http://api.shop.example/v2/register";
		// Sent as a POST, whose parameters are kept out of the debug log.
		AsyncPostData(appContext, url, params, cb);
	}

	/**
	 * 验证手机号是否已注册
	 *
	 * @param appContext
	 * @param cb
	 * @param phone
	 */
	public static void isRegister(AppContext appContext, HttpRequestCallBack cb, String phone) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("phone", phone));
		String url = "http://api.shop.example/v2/is_register";
		// Registration checks always skip the cache lookup.
		boolean isRefresh = true;
		AsyncGetData(appContext, url, params, cb, isRefresh);
	}

	/**
	 * 用户登录
	 *
	 * @param appContext
	 * @param cb
	 * @param user
	 * @param password
	 */
	public static void login(AppContext appContext, HttpRequestCallBack cb, User user, String password) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("phone", user.getPhone()));
		params.add(new BasicNameValuePair("name", user.getName()));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("email", user.getEmail()));
		String url = "http://api.shop.example/v2/login";
		AsyncPostData(appContext, url, params, cb);
	}

	/**
	 * 修改密码
	 *
	 * @param appContext
	 * @param cb
	 * @param user
	 * @param password
	 */
	public static void alterPassword(AppContext appContext, HttpRequestCallBack cb, User user, String password) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("phone", user.getPhone()));
		params.add(new BasicNameValuePair("password", password));
		String url = "http://api.shop.example/v2/alterpassword";
		AsyncPostData(appContext, url, params, cb);
	}

	public static void logout(AppContext appContext, HttpRequestCallBack cb) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		String url = "http://api.shop.example/v2/logout";
		// Sends only the identity fields.
		AsyncPostData(appContext, url, params, cb);
	}


	/**
	 * 根据条目获取相应评论
	 *
	 * @param appContext
	 * @param page
	 * @param postId
	 * @param postType
	 * @param cb
	 */
	public static void getComments(AppContext appContext, HttpRequestCallBack cb, int page, long postId, PostType postType) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("page", Integer.toString(page)));
		params.add(new BasicNameValuePair("postId", Long.toString(postId)));
		// The enum constant's name is sent, so renaming a PostType constant changes the value the
		// server receives.
		params.add(new BasicNameValuePair("postType", postType.name()));
		String url = "http://api.shop.example/v2/comments";
		boolean isRefresh = true;
		AsyncGetData(appContext, url, params, cb, isRefresh);
	}

	/**
	 * 发送评论
	 *
	 * @param appContext
	 * @param postId
	 * @param postType
	 * @param message
	 * @param cb
	 */
	public static void sendComment(AppContext appContext, HttpRequestCallBack cb, long postId, PostType postType, String message) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("postId", Long.toString(postId)));
		params.add(new BasicNameValuePair("postType", postType.name()));
		params.add(new BasicNameValuePair("message", message));
		String url = "http://api.shop.example/v2/add_comment";
		AsyncPostData(appContext, url, params, cb);
	}

	/**
	 * 顶
	 * @param appContext
	 * @param cb
	 * @param postType
	 * @param postId
	 */
	public static void addPraise(AppContext appContext, HttpRequestCallBack cb, PostType postType, long postId, String title) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("postType", postType.name()));
		params.add(new BasicNameValuePair("postId", Long.toString(postId)));
		params.add(new BasicNameValuePair("title", title));
		String url = "http://api.shop.example/v2/add_praise";
		AsyncPostData(appContext, url, params, cb);
	}

	/**
	 * 取消顶
	 * @param appContext
	 * @param cb
	 * @param postType
	 * @param postId
	 */
	public static void cancelPraise(AppContext appContext, HttpRequestCallBack cb, PostType postType, long postId) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("postType", postType.name()));
		params.add(new BasicNameValuePair("postId", Long.toString(postId)));
		String url = "http://api.shop.example/v2/cancel_praise";
		AsyncPostData(appContext, url, params, cb);
	}

	/**
	 * is praised or not.
	 * @param appContext
	 * @param cb
	 * @param postType
	 * @param postId
	 */
	public static void isPraised(AppContext appContext, HttpRequestCallBack cb, PostType postType, long postId) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("postType", postType.name()));
		params.add(new BasicNameValuePair("postId", Long.toString(postId)));
		String url = "http://api.shop.example/v2/is_praised";
		// This is only a query, but it goes through AsyncPostData and therefore skips the cache
		// lookup.
		AsyncPostData(appContext, url, params, cb);
	}

	/**
	 * 验证第三方帐号是否注册
	 *
	 * @param appContext
	 * @param cb
	 * @param accessToken
	 * @param uid
	 * @param openid
	 * @param expiresIn
	 */
	public static void checkThirdPartyRegister(AppContext appContext, HttpRequestCallBack cb, String accessToken, String uid, String openid, long expiresIn) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("accessToken", accessToken));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("openid", openid));
		params.add(new BasicNameValuePair("expiresIn", Long.toString(expiresIn)));
		String url = "http://api.shop.example/v2/check_third_party_register";
		// With refresh off, a result cached for up to 20 seconds in memory or 5 minutes in the
		// database is returned instead of a network answer.
		AsyncGetData(appContext, url, params, cb, false);
	}

	/**
	 * 注册第三方帐号
	 *
	 * @param appContext
	 * @param cb
	 * @param tpUser
	 */
	public static void thirdPartyRegister(AppContext appContext, HttpRequestCallBack cb, ThirdPartyUser tpUser) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("name", tpUser.userName));
		params.add(new BasicNameValuePair("gender", tpUser.gender));
		params.add(new BasicNameValuePair("accessToken", tpUser.accessToken));
		params.add(new BasicNameValuePair("openid", tpUser.openId));
		params.add(new BasicNameValuePair("profileImage", tpUser.profileImage));
		// The platform value is sent through its toString.
		params.add(new BasicNameValuePair("platform", tpUser.platform.toString()));
		params.add(new BasicNameValuePair("expiresIn", Long.toString(tpUser.expiresIn)));
		String url = "http://api.shop.example/v2/third_party_register";
		AsyncPostData(appContext, url, params, cb);
	}

	/**
	 * 用户信息更新
	 *
	 * @param appContext
	 * @param cb
	 * @param newUserName
	 */
	public static void changeUserName(AppContext appContext, HttpRequestCallBack cb, String newUserName) {
		// 对应api的param参数
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("newName", newUserName));
		String url = "http://api.shop.example/v2/profile";
		AsyncPostData(appContext, url, params, cb);
	}

	/**
	 * 更新用户头像
	 *
	 * @param appContext
	 * @param cb
	 * @param imageFile
	 * @param format
	 */
	public static void changeUserAvatar(final AppContext appContext, final HttpRequestCallBack cb, final File imageFile, final String format) {
		// doInBackground performs the blocking POST and keeps either the response or the
		// IOException in the task's fields. onPostExecute then reports to cb on the main thread.
		// No cache parameters are set here, so cb stores the result only if setCacheParam was
		// called on it earlier.
		new AsyncTask<Void, Integer, String>() {
			// 记录服务返回结果
			HttpResponse response = null;
			// The network error of a failed upload, reported to the callback.
			IOException error = null;
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Uses a separate Apache client with default settings, so the 20-second
					// timeouts above do not apply.
					org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();

					HttpPost httpPost = new HttpPost("http://api.shop.example/v2/profile");
					MultipartEntity entity = new MultipartEntity();
					// The file is sent as the "profileImage" part and the format string as a
					// separate text part.
					entity.addPart("profileImage", new FileBody(imageFile));
					entity.addPart("imageFormat", new StringBody(format));
					// 身份信息
					List<NameValuePair> nameValuePairs = generateIdentityParams(appContext);
					// Identity fields become text parts of the same multipart body.
					for(NameValuePair nvp : nameValuePairs) {
						entity.addPart(nvp.getName(), new StringBody(nvp.getValue()));
					}
					entity.getContentLength();
					httpPost.setEntity(entity);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					if (httpResponse.getEntity() != null) {
						// Buffering copies the body into memory while still on the background
						// thread, so onPostExecute can read it later.
						httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
					}
					response = httpResponse;
				} catch (IOException e) {
					e.printStackTrace();
					error = e;
				}
				return null;
			}

			@Override
		    protected void onPostExecute(String text) {
		        super.onPostExecute(text);
				// response is set only when execute returned; otherwise error holds the
				// IOException caught in doInBackground.
				if (response != null) {
					HttpEntity resultEntity = response.getEntity();
					try {
						int statusCode = response.getStatusLine().getStatusCode();
						LogUtils.d(" status "+ statusCode);
						if (statusCode == 200) {
							String result = StringUtils.readInputSteam(resultEntity.getContent(), "UTF-8");
							// false marks the result as fresh, so HttpRequestCallBack.onSuccess
							// will try to store it.
							ResponseInfo<String> info = new ResponseInfo<String>(response, result, false);
							cb.onSuccess(info);
						} else {
							String reason = response.getStatusLine().getReasonPhrase();
							// Non-200 statuses go to onFailure with the status code and the reason
							// phrase.
							cb.onFailure(new WHttpException(statusCode, reason), reason);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					cb.onFailure(new WHttpException(error), error.getMessage());
				}
		    }
		}.execute();
	}

	/**
	 * 搜索商品
	 *
	 * @param appContext
	 * @param cb
	 * @param query 查询关键字
	 */
	public static void sendSearchRequest(AppContext appContext, HttpRequestCallBack cb, String query) {
		String url = "http://api.shop.example/v2/search/goods";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("q", query));
		// Search results may come from the cache, since refresh is off.
		AsyncGetData(appContext, url, params, cb, false);
	}
}
