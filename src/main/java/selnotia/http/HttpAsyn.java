/*
 * Runs JSON requests over HTTP on background threads. GET, form-encoded POST and multipart upload
 * each start their own Thread subclass, which sends the request and hands the callback one of: the
 * parsed JSONObject, a built failure object, or null. Before each GET or form POST, the session
 * id, udid and md5 are reloaded from SelnotiaDb and the network type is read. These values, plus
 * kind and version, are then added as s_* parameters. When a reply says ret false with msg
 * session_error, the thread renews the session and reports session_failed instead of the reply.
 * All threads write the shared client and errorFlag fields.
 */
package selnotia.http;

import android.content.Context;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.HuashuoNotifyCenter;
import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.util.NetStatusUtil;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/*异步http请求类*/
public class HttpAsyn {

	/**
	 * Gates the extra length, body and status logging in the request threads and in shutDown.
	 */
	private final boolean DEBUG = true;

	public static final String tag = "HttpAsyn-TAG";

	/**
	 * Connect timeout in milliseconds (60 s), set on the client created by each thread.
	 */
	public int HTTP_TIMEOUT = 60 * 1000;
	/**
	 * Socket read timeout in milliseconds: 10 * 60 * 1000 = 600000, so a read fails after ten
	 * minutes of silence.
	 */
	public int HTTP_DATA_TIMEOUT = 10 * 60 * 1000;

	protected SelnotiaDb db_handler = null;

	/**
	 * Reloaded from storage by getSessionInfo before each GET or form POST. safe_md5 is sent only
	 * when asking getSessionUrl for a new session.
	 */
	protected String session_id = null;
	protected String ibg_udid = null;
	protected String safe_md5 = null;

	protected String host = null;
	protected String getSessionUrl = null;

	protected String getUdidUrl = null;

	protected String ibg_kind = null;
	protected String ibg_ver = null;

	/**
	 * Set by getNetStatus to "wifi", "2G/3G" or "no". It stays null without a context, and a GET
	 * URL then carries the text null.
	 */
	protected String net_status;

	/**
	 * Cleared by getSessionInfo and at each thread start. Set to "udid-err" by saveSessionId when
	 * the server refuses a new session.
	 */
	public String errorFlag = null;

	/**
	 * Replaced by each thread as it runs, so concurrent requests overwrite one another here.
	 */
	protected DefaultHttpClient client = null;
	
	protected HttpUtil httpUtil = null;

	public SelnotiaDb getDbHandler() {
		return this.db_handler;
	}

	public Context getContext() {
		return this.db_handler != null ? this.db_handler.getContext() : null;
	}

	/**
	 * A null db leaves httpUtil, host and both URLs null. Later request calls use db_handler and
	 * httpUtil without checks, so a non-null db is a precondition.
	 */
	public HttpAsyn (SelnotiaDb db) {
		db_handler = db;

		if (db_handler != null) {
			getSessionInfo();
			
			httpUtil = new HttpUtil(db_handler.getContext());

			host = db_handler.getContext().getString(R.string.shop_service_host);

			ibg_kind = db_handler.getContext().getString(R.string.ibg_kind);
			ibg_ver = db_handler.getContext().getResources().getString(R.string.version);
			
			getSessionUrl = httpUtil.getUrl( R.string.get_sessionid_url );
			getUdidUrl = httpUtil.getUrl( R.string.phone_user_udid_url );
		}
	}

	protected void getSessionInfo() {
		errorFlag = null;

		session_id = db_handler.queryOnlyValue("session_id");
		ibg_udid   = db_handler.queryOnlyValue("ibg_udid");
		safe_md5 = db_handler.queryOnlyValue("safe_md5");
	}

	/**
	 * NetStatusUtil returns -1 for no network. The value 1 maps to "2G/3G" and any other value to
	 * "wifi". The security property stops the JVM from caching DNS lookups.
	 */
	protected void getNetStatus() {
		//关闭DNS缓存
		java.security.Security.setProperty("networkaddress.cache.ttl" , "0");

		if (db_handler != null && db_handler.getContext() != null) {
			int wifi = NetStatusUtil.getNetworkState(db_handler.getContext());
			if (wifi != -1) {
				net_status = (wifi == 1) ? "2G/3G" : "wifi";
			} else {
				net_status = "no";
			}
		}
	}

	/**
	 * Creates the shared notify center on the application context if needed, and starts it for
	 * every request except user_status_all_url. The String-URL methods pass 0, which is never a
	 * resource id, so they always start it.
	 */
	protected void startNotifyCenter(int url) {
		if (url != R.string.user_status_all_url) {
			if (HuashuoConfigure.notifyCenter == null && getContext() != null)
				HuashuoConfigure.notifyCenter = new HuashuoNotifyCenter(getContext().getApplicationContext());
			HuashuoConfigure.startNotifyCenter();
		}
	}

	/**
	 * Only the GET and form POST threads call this, and setRspEntity then unwraps gzip replies.
	 */
	protected void setReqHeader(HttpRequestBase req) {
		req.setHeader("Accept-Encoding", "gzip, deflate");
	}

	/**
	 * Returns true when it has already reported the failure itself. An unreachable or unresolved
	 * host, or no network at all, gives connect_failed with an offline message; a connect timeout
	 * gives the same flags with a busy message. The network check runs for every exception type.
	 * Other exceptions return false, and the caller then reports null.
	 */
	protected boolean dealWithException(Exception ex, HttpAsynCallback callback) {
		boolean ret = true;

		if (ex instanceof HttpHostConnectException
				|| ex instanceof java.net.UnknownHostException
				|| NetStatusUtil.getNetworkState(db_handler.getContext()) == -1) {

			ex.printStackTrace();
			JSONObject json = new JSONObject();
			try {
				json.put("ret", false);
				json.put("connect_failed", true);
				json.put("msg", "无法联网");
			} catch (Exception e) {

			}
			callback.dealWithData(json);

		} else if (ex instanceof ConnectTimeoutException) {

			ex.printStackTrace();
			JSONObject json = new JSONObject();
			try {
				json.put("ret", false);
				json.put("connect_failed", true);
				json.put("msg", "网络繁忙");
			} catch (Exception e) {

			}
			callback.dealWithData(json);

		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Wraps the entity in a decompressing entity only when Content-Encoding lists gzip. This must
	 * run before the body is read.
	 */
	protected void setRspEntity(HttpResponse rsp) {
		HttpEntity entity = rsp.getEntity();
		Header ceheader = entity.getContentEncoding();
		if (ceheader != null) {
			for ( HeaderElement element : ceheader.getElements()) {
				if (element.getName().equalsIgnoreCase("gzip")) {
					// Wrap response with GZip entity
					rsp.setEntity(new GzipDecompressingEntity(entity));				
					
					MyLog.d(tag, "decode rsp from gzip!");
				}
			}
		}
	}

	/**
	 * Returns false only for ret false with msg exactly session_error. A null object, missing keys
	 * or a non-boolean ret count as safe, so those replies reach the callback unchanged.
	 */
	public boolean isSessionSafe(JSONObject json) {
		boolean ret = true;
		if (json == null) {
			return ret;
		}

		try {
			if (json != null && json.getBoolean("ret") == false) {
				if (json.getString("msg").equals("session_error")) {
					ret = false;
				}
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		return ret;
	}

	/**
	 * 通过get方式获取指定url返回json数据
	 *
	 * @param url
	 * @param callback
	 */
	public void getJsonByGetFunc( String url, HttpAsynCallback callback ) {
		getSessionInfo();
		getNetStatus();
		startNotifyCenter(0);

		// The refresh calls above run even when url or callback is null.
		if( url == null || callback == null ){
			return;
		}
		// Picks & or ? depending on whether a query already exists; a ? at index 0 counts as none.
		// Values are appended without URL encoding.
		if( url.lastIndexOf('?')  > 0 ){
			url += "&s_id=" + session_id + "&s_udid=" + ibg_udid
					+ "&s_ibg_kind=" + ibg_kind
					+ "&s_ibg_ver=" + ibg_ver
					+ "&s_net_status=" + net_status;
		}else{
			url += "?s_id=" + session_id + "&s_udid=" + ibg_udid
					+ "&s_ibg_kind=" + ibg_kind
					+ "&s_ibg_ver=" + ibg_ver
					+ "&s_net_status=" + net_status;
		}


		HttpGetJsonThread getThread = new HttpGetJsonThread(url, callback);
		getThread.start();
	}

	/**
	 * Goes through the String overload, so it passes 0 to startNotifyCenter even for
	 * user_status_all_url.
	 */
	public void getJsonByGetFunc( int rid, HttpAsynCallback callback ) {
		String url = httpUtil.getUrl( rid );
		getJsonByGetFunc( url, callback  );
	}

	/* 通过post方式获取资源　*/
	public void getJsonByPostFunc(String url, HttpAsynCallback callback,
			Object ...value) {

		getSessionInfo();
		getNetStatus();
		startNotifyCenter(0);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// value holds alternating names and values: ("page", 2, "size", 10) gives page=2 and
		// size=10. An odd count throws ArrayIndexOutOfBoundsException, and a null becomes the text
		// null.
		for (int i = 0; i < value.length; i += 2) {
			params.add(new BasicNameValuePair( "" + value[i], "" + value[i + 1] ));
		}

		params.add(new BasicNameValuePair("testcode", "测试内容编码"));

		// These follow the caller's pairs, so a caller-supplied s_id is sent twice, not replaced.
		params.add(new BasicNameValuePair("s_id", session_id));
		params.add(new BasicNameValuePair("s_udid", ibg_udid));

		params.add(new BasicNameValuePair("s_ibg_kind", ibg_kind));
		params.add(new BasicNameValuePair("s_ibg_ver", ibg_ver));
		params.add(new BasicNameValuePair("s_net_status", net_status));

		HttpPostJsonThread postThread = new HttpPostJsonThread(url, params,
				callback);
		postThread.start();
	}

	/**
	 * Differs from the String version in three ways: the URL comes from a resource id, testcode is
	 * left out, and rid reaches startNotifyCenter.
	 */
	public void getJsonByPostFunc( int rid, HttpAsynCallback callback,
						Object ...value	 ) {
		getSessionInfo();
		getNetStatus();
		startNotifyCenter(rid);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < value.length; i += 2) {
			params.add(new BasicNameValuePair( "" + value[i], "" + value[i + 1] ));
		}

		//加入session_id udid ibg_kind,ibg_ver 
		params.add(new BasicNameValuePair("s_id", session_id));
		params.add(new BasicNameValuePair("s_udid", ibg_udid));

		params.add(new BasicNameValuePair("s_ibg_kind", ibg_kind));
		params.add(new BasicNameValuePair("s_ibg_ver", ibg_ver));
		params.add(new BasicNameValuePair("s_net_status", net_status));

		String url = httpUtil.getUrl(rid);
		HttpPostJsonThread postThread = new HttpPostJsonThread(url, params,
				callback);

		postThread.start();
	}

	//发布图片到主服务
	public void uploadImgFile(String urlStr, String fileName, File img,
			HttpAsynCallback callback,
			String ...value) {
		// Unlike the JSON methods, this adds no session refresh, network check or s_* fields. The
		// multipart body is built on the caller's thread by the constructor.
		HttpPostImgThread thread = new  HttpPostImgThread( urlStr, fileName, img, 
				callback, value   );
		thread.start();
	}

	//发布文件到主服务
	public void uploadFile(String urlStr, String fileName, File file,
			HttpAsynCallback callback,
			String ...value) {
		// Same as uploadImgFile; fileName becomes the form part name, not the file's name.
		HttpPostImgThread thread = new  HttpPostImgThread( urlStr, fileName, file, 
				callback, value   );
		thread.start();
	}	

	/**
	 * When ret is true, stores the new session id in the field and the database, then returns
	 * true. When ret is false, deletes the stored login phone, udid and session id and sets
	 * errorFlag. A null object or a missing key returns false, with nothing deleted if ret itself
	 * is missing.
	 */
	boolean saveSessionId(JSONObject json) {

		if (json == null) {
			return false;
		}

		try {
			MyLog.d(tag, "session-id-json:" + json);

			if (json != null && json.getBoolean("ret")) {
				session_id = json.getString("session_id");
				db_handler.forceSaveKeyValue("session_id", session_id, "");
				return true;
			} else if (json != null && json.getBoolean("ret") == false) {

				if (db_handler.queryOnlyValue("login_phone") != null) {
					db_handler.deleteRecord("login_phone");
				}
				db_handler.deleteRecord("ibg_udid");
				db_handler.deleteRecord("session_id");

				errorFlag = "udid-err";
			}
		} catch (Exception ex) {
			MyLog.e(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		return false;
	}

	//取消 HttpUtils的链接
	public void shutDown() {
		// Reaches only the client of the most recently started thread.
		if (client != null) {
			client.getConnectionManager().shutdown();
			if (DEBUG)
				MyLog.d(tag, "connect shutdown!");
		}
	}

	/**
	 * Callbacks run on this background thread, not the UI thread.
	 */
	class HttpGetJsonThread extends Thread {

		HttpAsynCallback callback = null;
		String url = null;

		public HttpGetJsonThread(String url, HttpAsynCallback callback) {
			this.callback = callback;
			this.url = url;
		}

		public void run() {
			errorFlag = null;
			MyLog.d(tag, "into HttpGetJsonThread run");

			HttpGet req = new HttpGet(this.url);
			HttpResponse rsp = null;

			try {

				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams
						.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
				HttpConnectionParams
						.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT);

				client = new DefaultHttpClient(httpParams);

				setReqHeader(req);

				rsp = client.execute(req);

				// A status other than 200 is reported as null without reading the body.
				if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					setRspEntity(rsp);

					String ret = EntityUtils.toString(rsp.getEntity());
					if (DEBUG) {
						MyLog.d(tag, "ret-len:" + ret.length());
					}

					if (DEBUG) {
						MyLog.d(tag, "ret-json:" + ret);
					}

					// A body that is not a JSON object throws here and ends in the catch below.
					JSONObject json = new JSONObject(ret);

					if (isSessionSafe(json)) {
						callback.dealWithData(json);
					} else {
						//加入session-id，并返回失败
						json = HttpPostJson.getJson(getSessionUrl, "udid",
								ibg_udid, "safe_md5", safe_md5);
						// The renewal above runs synchronously on this thread. The original reply
						// is dropped, and the callback gets ret false with session_failed and a
						// message saying whether the session was refreshed or timed out.
						boolean bRet = saveSessionId(json);

						String tips = "";
						if (!bRet) {
							tips = HttpAsyn.this.db_handler.getContext()
									.getString(R.string.session_timeout);
						} else {
							tips = HttpAsyn.this.db_handler.getContext()
									.getString(R.string.session_refresh);
						}

						JSONObject ses_json = new JSONObject();
						try {
							ses_json.put("ret", false);
							ses_json.put("session_failed", true);
							ses_json.put("msg", tips);
						} catch (Exception ex) {

						}

						callback.dealWithData(ses_json);
					}
				} else {

					if (DEBUG) {
						MyLog.d(tag, "HttpGetJsonThread-http-status:"
								+ rsp.getStatusLine().getStatusCode());
					}
					callback.dealWithData(null);
				}

			} catch (Exception e) {

				// rsp is still null here when execute itself threw.
				if (!dealWithException(e, callback)) {

					e.printStackTrace();
					MyLog.d(tag,
							"failed:"
									+ ((rsp != null) ? rsp.getStatusLine().toString()
											: "null"));

					callback.dealWithData(null);
				}
			}
		}

	}

	/**
	 * Form POST version of HttpGetJsonThread, with the same client setup, gzip handling, session
	 * renewal and error reporting.
	 */
	class HttpPostJsonThread extends Thread {
		HttpAsynCallback callback = null;
		String url = null;
		List<NameValuePair> params = null;

		public HttpPostJsonThread(String url, List<NameValuePair> params,
								  HttpAsynCallback callback) {
			this.url = url;
			this.params = params;
			this.callback = callback;
		}

		public void run() {
			errorFlag = null;
			MyLog.d(tag, "into HttpPostJsonThread run");

			HttpPost req = new HttpPost(this.url);
			HttpResponse rsp = null;

			try {
				// UTF-8 carries the non-ASCII values, such as the testcode text.
				req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams
						.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
				HttpConnectionParams
						.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT);

				client = new DefaultHttpClient(httpParams);

				setReqHeader(req);

				rsp = client.execute(req);

				if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					setRspEntity(rsp);

					String ret = EntityUtils.toString(rsp.getEntity());
					if (DEBUG) {
						MyLog.d(tag, "ret-len:" + ret.length());
					}

					if (DEBUG) {
						MyLog.d(tag, "ret-json:" + ret);
					}

					JSONObject json = new JSONObject(ret);

					if (isSessionSafe(json)) {
						callback.dealWithData(json);
					} else {
						//加入session-id，并返回失败
						json = HttpPostJson.getJson(getSessionUrl, "udid",
								ibg_udid, "safe_md5", safe_md5);
						boolean bRet = saveSessionId(json);

						String tips = "";
						if (!bRet) {
							tips = HttpAsyn.this.db_handler.getContext()
									.getString(R.string.session_timeout);
						} else {
							tips = HttpAsyn.this.db_handler.getContext()
									.getString(R.string.session_refresh);
						}

						JSONObject ses_json = new JSONObject();
						try {
							ses_json.put("ret", false);
							ses_json.put("session_failed", true);
							ses_json.put("msg", tips);
						} catch (Exception ex) {

						}

						callback.dealWithData(ses_json);
					}

				} else {

					if (DEBUG) {
						MyLog.d(tag, "HttpPostJsonThread-http-status:"
								+ rsp.getStatusLine().getStatusCode());
					}
					callback.dealWithData(null);
				}

			} catch (Exception e) {

				if (!dealWithException(e, callback)) {

					e.printStackTrace();
					MyLog.d(tag,
							"failed:"
									+ ((rsp != null) ? rsp.getStatusLine().toString()
											: "null"));
					callback.dealWithData(null);
				}
			}
		}
	}
	

	/**
	 * Builds the multipart body in its constructor and sends it in run. It sets no Accept-Encoding
	 * header and does no gzip unwrapping.
	 */
	class HttpPostImgThread extends Thread {
		MultipartEntity entity = null;
		HttpPost req = null;
		HttpResponse rsp = null;
		
		HttpAsynCallback callback = null;
		
	    public HttpPostImgThread( String urlStr, String fileName, File img, 
	    		HttpAsynCallback callback, String ...value) {
	    	entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    	    	
	    	this.callback = callback;
	    	
	    	req = new HttpPost(urlStr);
	    	rsp = null;	    	
	    	try {
		    	// value holds alternating part names and texts, each sent as a UTF-8 StringBody.
		    	for( int i=0; i<value.length; i+=2 ){    			    		
		    		entity.addPart( value[i], new StringBody( value[i+1], Charset.forName("UTF-8")));
		    	}   	    
		    	//加入描述编码
		    	entity.addPart( "testcode", new StringBody( "测试内容编码", Charset.forName("UTF-8")));
		    		
		    	FileBody fileBody = new FileBody(img);
		    	entity.addPart( fileName, fileBody);
		    	req.setEntity(entity);
			} catch (Exception e) {				
				// If any step throws, the error is only logged. req may then lack its entity, and
				// run still sends it.
				e.printStackTrace();
				MyLog.e(tag, "failed:"+((rsp!=null) ? rsp.getStatusLine().toString() : "null"));
			}    			    	
	    }
	    
		@Override
		public void run(){
			try{				
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT);
					
				client = new DefaultHttpClient(httpParams);
				rsp = client.execute(req);
				if( rsp.getStatusLine().getStatusCode() ==  HttpStatus.SC_OK ){
																		
					String ret = EntityUtils.toString(rsp.getEntity());
					MyLog.d(tag, ret);
								
					// The body is parsed directly, with no decompression step.
					JSONObject json = new JSONObject(ret);
					
					if (isSessionSafe(json)) {
						callback.dealWithData(json);
					} else {
						//加入session-id，并返回失败
						json = HttpPostJson.getJson(getSessionUrl, "udid",
								ibg_udid, "safe_md5", safe_md5);
						boolean bRet = saveSessionId(json);

						String tips = "";
						if (!bRet) {
							tips = HttpAsyn.this.db_handler.getContext()
									.getString(R.string.session_timeout);
						} else {
							tips = HttpAsyn.this.db_handler.getContext()
									.getString(R.string.session_refresh);
						}

						JSONObject ses_json = new JSONObject();
						try {
							ses_json.put("ret", false);
							ses_json.put("session_failed", true);
							ses_json.put("msg", tips);
						} catch (Exception ex) {

						}

						callback.dealWithData(ses_json);
					}
					
				}else{
					
					if( DEBUG ){
						MyLog.d(tag, "HttpPostJsonThread-http-status:"+ rsp.getStatusLine().getStatusCode() );						
					}							
					callback.dealWithData(null);					
				}
				
			}catch(Exception e ){
				
				if( ! dealWithException( e, callback) ){
					
					e.printStackTrace();
					MyLog.e(tag,"failed:"+((rsp!=null) ? rsp.getStatusLine().toString() : "null"));					
					callback.dealWithData(null);
				}
			}
				
		}  			
	}
	
	
}
