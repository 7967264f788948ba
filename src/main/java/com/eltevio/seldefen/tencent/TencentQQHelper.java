/*
 * Signs a user in with QQ and then links that QQ identity to the app's own account on the server.
 * login() starts QQ authorization when no valid session exists; on success it stores the openid,
 * access token and expiry through QQTokenKeeper, builds userInfo from the SDK session token and
 * calls getUserInfo(). getUserInfo() fetches the QQ profile and posts the stored openid to the
 * relate-login URL. If the server reports a linked account, its fields are saved and login events
 * are posted; otherwise BindLoginActivity opens with the profile. The context must be an Activity,
 * and userInfo is only set inside login()'s callback, so getUserInfo() depends on login() running
 * first.
 */
package com.eltevio.seldefen.tencent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.BindLoginActivity;
import com.eltevio.seldefen.entity.api.LoginAutoApi;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built with new and a caller context rather than started as a screen; toasts, logout, starting
 * activities and finishing all go through that context.
 */
public class TencentQQHelper extends Activity{
	public static final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * login() passes the same scope as a string literal, so changing this constant alone does not
	 * change the requested scope.
	 */
	public static final String SCOPE = "get_simple_userinfo";
	public Tencent tencent;
	public Context context;
	public UserInfo userInfo;
	public TencentQQHelper(Context context){
		super();
		this.context = context;
		// The SDK instance gets the application context, while login() later casts the original
		// context to Activity.
		tencent =Tencent.createInstance(APP_ID, context.getApplicationContext());
	}
	/**登陆**/
	public void login(){
		// With a session that is already valid, a call logs out instead of logging in, so repeated
		// calls alternate between the two.
		if (!tencent.isSessionValid())
		{
			tencent.login((Activity) context, "get_simple_userinfo", new BaseUIListener()
					{
                        @Override
                        protected void doComplete(JSONObject values)
                        {
                            Log.e("json:",values.optString("openid"));
                            TencentQQToken accessToken=new TencentQQToken();
                            // If any of the three keys is missing, the exception is only printed
                            // and the partly filled token is still saved and used below.
                            try {
                                accessToken.setOpenid(values.getString("openid"));
                                accessToken.setAccess_token(values.getString("access_token"));
                                accessToken.setExpires_in(values.getString("expires_in"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            QQTokenKeeper.writeAccessToken(context, accessToken);
                            // Built from the SDK's own session token, not from the TencentQQToken
                            // object just written.
                            userInfo = new UserInfo(context, tencent.getQQToken());
                            getUserInfo();

                        }
					});
		} else
		{
			tencent.logout(context);
		}
	}

	public void getUserInfo(){
		 userInfo.getUserInfo(new BaseUIListener() {
             @Override
             protected void doComplete(final JSONObject values) {
                 // The openid sent to the server is the one login() stored, read back here.
                 final TencentQQToken qqToken=QQTokenKeeper.readAccessToken(context);
                 String login_url = UrlApi.getUrl(context,R.string.relate_login_url);
                 WHttpUtils wHttpUtils=new WHttpUtils();
                 WRequestParams params=new WRequestParams();
                 // Name/value pairs are passed in one call: the QQ openid, this app's kind string
                 // and the fixed bind type "qq".
                 params.addBodyParameter(
                         "openid",qqToken.getOpenid(),
                         "app_kind", context.getString(R.string.ibg_kind),//绑定的APPID
                         "bind_kind", "qq"//类型
                 );
                 wHttpUtils.send(WHttpRequest.WHttpMethod.POST, login_url, params, new RequestCallBack<String>() {
                     @Override
                     public void onSuccess(ResponseInfo<String> responseInfo) {
                         Gson gson=new Gson();
                         // The server's isRet flag picks the branch: true means the QQ account is
                         // already linked, false means it still needs binding.
                         LoginAutoApi loginAutoApi=gson.fromJson(responseInfo.result,LoginAutoApi.class);
                         Log.e("responseInfo.result11",responseInfo.result);
                         if(loginAutoApi.isRet()){
                             Log.e("responseInfo.result12",responseInfo.result);
                             // Keeps the returned account and session fields for later requests.
                             SharedPrefUtils sharedPrefUtils=SharedPrefUtils.getInstance();
                             sharedPrefUtils.putSUDID(loginAutoApi.getPhone_uid());
                             sharedPrefUtils.putPhoneNum(loginAutoApi.getPhone());
                             sharedPrefUtils.putUserName(loginAutoApi.getUser_name());
                             sharedPrefUtils.putSId(loginAutoApi.getSession_id());
                             sharedPrefUtils.putSafeMd5(loginAutoApi.getSafe_md5());
                             sharedPrefUtils.putAppKind(loginAutoApi.getIbg_kind());
                             //登录成功更新频道
                             EventBus.getDefault().post(new PindaoListEvent("pin_dao_refresh"));
                             //发送登陆成功事件
                             EventBus.getDefault().post(new LoginStatusEvent());
                             ((Activity)context).finish();
                         }else {
                             //跳转到绑定界面
                             try {
                                 // The bundle keys must match what BindLoginActivity reads;
                                 // location is province and city joined by a space, e.g.
                                 // "Guangdong" and "Shenzhen" give "Guangdong Shenzhen".
                                 Intent bindLoginIntent=new Intent(context,BindLoginActivity.class);
                                 Bundle bundle=new Bundle();
                                 bundle.putString("nickname",values.getString("nickname"));
                                 bundle.putString("openid",qqToken.getOpenid());
                                 bundle.putString("access_token",qqToken.getAccess_token());
                                 bundle.putString("gender",values.getString("gender"));
                                 bundle.putString("locahost",values.getString("province")+" "+values.getString("city"));
                                 bundle.putString("touxiang",values.getString("figureurl_qq_2"));
                                 bundle.putString("bind_kind", "qq");
                                 bindLoginIntent.putExtras(bundle);
                                 context.startActivity(bindLoginIntent);
                                 ((Activity)context).finish();
                             } catch (JSONException e) {
                                 // A missing profile field lands here before startActivity, so no
                                 // binding screen opens and the current activity stays open.
                                 e.printStackTrace();
                             }
                             Log.e("responseInfo.result13",responseInfo.result);
                         }
                     }
                     @Override
                     public void onFailure(WHttpException e, String s) {
                         // The failure is only logged; the user gets no message and the activity
                         // stays open.
                         LogUtils.e(e.getMessage()+s);
                     }
                 });

			 }
         });
	}

	/**
	 * Adapts the SDK callbacks: cancel and error show toasts, and a completed result reaches
	 * doComplete, which each call site overrides.
	 */
	public class BaseUIListener implements IUiListener{
		@Override
		public void onCancel() {
			Toast.makeText(context,"取消操作",Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onComplete(Object arg0) {
			// Assumes the SDK delivers a JSONObject; any other type throws ClassCastException
			// here.
			JSONObject values =  (JSONObject) arg0;
			doComplete(values);
		}
		protected void doComplete(JSONObject values) {
		}
		@Override
		public void onError(UiError arg0) {
			Toast.makeText(context,arg0.errorMessage,Toast.LENGTH_SHORT).show();
		}
	}
}
