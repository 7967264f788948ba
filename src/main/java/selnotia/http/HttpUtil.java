/*
 * Keeps track of the remote service base address. getServerPath reads it from a SharedSaveUtil
 * store named by a resource string and falls back to a built-in host. The apiLisenter listener
 * handles a JSON reply: when "ret" is true it saves "val" as the new path, otherwise it clears the
 * saved value so the default applies again. A true "refresh" flag makes a changed path log the
 * user out and show a notice, and updateUi then passes the raw JSON to an optional DnsCallback.
 */
package selnotia.http;

import android.content.Context;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;

import selnotia.basic.UserHomeActivity;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import selnotia.util.MyLog;
import selnotia.util.SharedSaveUtil;

import org.json.JSONObject;

public class HttpUtil{
	public static String tag = "HttpUtil-TAG";

	Context context = null;
	NetApi api = null;
	SharedSaveUtil saveUtil = null;
	DnsCallback dnsCallback = null;

	public HttpUtil(Context c){
		context = c;
		saveUtil = new SharedSaveUtil(context, context.getString(R.string.remote_host_server_path_sec));
	}
	
	/**
	 * Returns null for a non-positive resource id or a missing context, otherwise asks UrlApi for
	 * the URL.
	 */
	public String getUrl(int rid){
		String url = null;
		
		if(rid>0 && context!=null){
			url = UrlApi.getUrl(context, rid);
			MyLog.d(tag, "url:"+url);			
		}
				
		return url;
	}
	public String getServerPath(){
		String path = null;

		if(context==null)
			return null;

		// A saved value wins: after saveServicePath("x", …) this returns "x" until the entry is
		// removed.
		path = saveUtil.getSaveVal(context.getString(R.string.remote_service_path));
		if(path==null)
			path = context.getString(R.string.shop_service_host);

		return path;
	}

	/**
	 * A null path removes the saved entry so getServerPath falls back to the default host; returns
	 * the store's success flag.
	 */
	boolean saveServicePath(String path, boolean needLogin){
		MyLog.d(tag, "into  saveServicePath path："+path+" needLogin:"+needLogin);

		String oldPath = getServerPath();
		// Logout and the notice happen only for a non-null path that differs from the current one.
		if(!oldPath.equals(path) && path!=null){
			MyLog.d(tag, "get new-server-url:"+path+" old:"+oldPath);
			if(needLogin && UserHomeActivity.logout(api.getDbHandler())){
				// The notice, saying the server address changed and a logged-in user must log in
				// again, is posted 500 ms later on the UI handler.
				api.updateUiHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(context, "服务器地址变更，如已登录需要重新登录", Toast.LENGTH_LONG).show();
					}
				}, 500);
			}
		}
		boolean bFlag = false;
		if(path!=null){
			bFlag =  saveUtil.setSaveVal(context.getString(R.string.remote_service_path), path);
		}else{
			bFlag = saveUtil.removeVal(context.getString(R.string.remote_service_path));
		}
		
		MyLog.d(tag, "save new-url:"+path+" old-url:"+oldPath);
		return bFlag;
	}

	NetApi.NetApiListener apiLisenter = new NetApi.NetApiListener(){
		public boolean processResult(JSONObject json){
			boolean needLogin = false;
			try{
				// A missing or non-boolean "refresh" leaves needLogin false.
				if(json.has("refresh"))
					needLogin = json.getBoolean("refresh");
				else
					needLogin = false;
			}catch(Exception ex){
				ex.printStackTrace();
			}


			try{
				if(json!=null && json.getBoolean("ret")){
					String servicePath = json.getString("val");

					boolean bRet = saveServicePath(servicePath, needLogin);

					MyLog.d(tag, "saveServicePath-ret:"+bRet);
				}else{
					MyLog.d(tag, "json-str:"+json);
					//json格式异常，保存默认地址
					boolean bRet = saveServicePath(null, needLogin);
					MyLog.d(tag, "saveServicePath(null)-ret:"+bRet);
				}
			}catch(Exception ex){
				ex.printStackTrace();
				MyLog.d(tag, ex!=null? ex.getLocalizedMessage(): "null" );
			}
			return false;
		}

		public void preLoad(){}
		public boolean updateUi(JSONObject json){
			if(dnsCallback!=null)
				dnsCallback.getServerPathEnd(json);
			return false;
		}
	};

	public interface DnsCallback{
		public void getServerPathEnd(JSONObject json);
	}
}
