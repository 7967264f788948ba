/*
 * Fetches a URL with HTTP GET and parses the whole response body as one JSON object, returning
 * null instead of throwing.
 */
package selnotia.http;

import selnotia.util.MyLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpGetJson {
	
public static	String tag = "HttpGetJson-TAG";
	
	public static JSONObject getJson(String uri)  {
		HttpGet httpget = new HttpGet(uri);
		JSONObject jo = null;
		HttpResponse response = null;
		try {
			HttpParams httpParams = new BasicHttpParams(); 
			// Waits at most 5 seconds to connect and 10 seconds between reads.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000); 
			HttpConnectionParams.setSoTimeout(httpParams, 10000); 
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams); 
			response = httpclient.execute(httpget);

			// A non-200 status leaves jo null, and a body that is not a JSON object throws inside
			// the try, so that case also yields null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity());
				jo = new JSONObject(strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.d(tag, "failed:"+(response != null ? response.getStatusLine().toString() : "null"));
		}
		
		return jo;
	}

}
