/*
 * Posts data to a server and parses the reply as a JSON object. getJson sends URL-encoded form
 * fields, uploadImg and uploadImgFile send multipart bodies built with the HttpClient mime
 * classes, and uploadImg2Svr writes a multipart request by hand over HttpURLConnection. The first
 * three add a fixed testcode field and use the shared static timeouts. Every method returns null
 * on a non-200 status or a caught failure.
 */
package selnotia.http;

import android.util.Log;

import selnotia.util.MyLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpPostJson {
	/**
	 * These are public and static, so changing them affects every later call from getJson,
	 * uploadImg and uploadImgFile.
	 */
	public static int HTTP_TIMEOUT = 20*1000;//连接超时设置
	public static int HTTP_DATA_TIMEOUT = 30*1000;//读取数据超时设置	
	public static	String tag = "HttpPostJson-TAG";
	
	/**
	 * value is read as alternating name and value pairs; for example ("id", 5, "q", "x") sends
	 * id=5 and q=x. Each element is turned into text by string concatenation, so null becomes
	 * "null". An odd count indexes past the end before the try and throws
	 * ArrayIndexOutOfBoundsException to the caller.
	 */
	public static JSONObject getJson(String url, Object  ... value)  {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for(int i=0;i<value.length;i+=2){
			params.add(new BasicNameValuePair(""+value[i], ""+value[i+1]));
		}
		// Added after the caller's pairs, so it is always the last form field.
		params.add(new BasicNameValuePair("testcode",  "测试内容编码"));
		HttpPost httpRequest = new HttpPost(url);

		HttpResponse httpResponse=null;
		try  
		{ 
			//添加请求参数到请求对象
			httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			//发送请求并等待响应
			HttpParams httpParams = new BasicHttpParams(); 
			HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT); 
			HttpConnectionParams.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT); 
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams); 
			httpResponse = httpclient.execute(httpRequest);
			//若状态码为200 ok
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)  
			{
				//取出响应字符串
				String strResult=EntityUtils.toString(httpResponse.getEntity());  
				// Logs the full response body before parsing; a body that is not a JSON object
				// throws into the catch, and the method returns null.
				MyLog.d(tag,strResult );  
				JSONObject jo = new JSONObject(strResult );
				return jo;

			}  
		}  
		catch(Exception e)  
		{ 
			e.printStackTrace();
			MyLog.d(tag,"failed:"+(httpResponse != null ? httpResponse.getStatusLine().toString() : "null")); 
		} 
		return null;
	}
	
	/**
	 * Sends each string pair in value as a UTF-8 text part, then the testcode part, then img as a
	 * binary part whose field name and file name are both fileName. Here an odd count throws
	 * inside the try, so it is logged and null is returned.
	 */
	public static JSONObject uploadImg(String url, String fileName, byte[] img, String  ... value)  {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  
		HttpPost httpRequest = new HttpPost(url);

		HttpResponse httpResponse=null;
		try  
		{ 
			for(int i=0;i<value.length;i+=2){  
				entity.addPart(value[i],new StringBody(value[i+1], Charset.forName("UTF-8")));  
			}
			entity.addPart("testcode",new StringBody("测试内容编码", Charset.forName("UTF-8")));  
			
			ByteArrayBody byte_body = new ByteArrayBody(img,fileName);
			entity.addPart(fileName, byte_body );
			
			//添加请求参数到请求对象
			httpRequest.setEntity( entity );
			//发送请求并等待响应
			HttpParams httpParams = new BasicHttpParams(); 
			HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT); 
			HttpConnectionParams.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT); 
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams); 
			httpResponse = httpclient.execute(httpRequest);
			//若状态码为200 ok
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)  
			{
				//取出响应字符串
				String strResult=EntityUtils.toString(httpResponse.getEntity());  
				MyLog.d(tag,strResult );  
				JSONObject jo = new JSONObject(strResult );
				return jo;

			}  
		}  
		catch(Exception e)  
		{ 
			e.printStackTrace();
			MyLog.d(tag,"failed:"+(httpResponse != null ? httpResponse.getStatusLine().toString() : "null")); 
		} 
		return null;
	}
	
	/**
	 * Sends the same request as uploadImg, but the image part streams from the given file; a null
	 * fileName or img returns null before any request is made.
	 */
	public static JSONObject uploadImgFile(String url, String fileName, File img, String  ... value)  {
		if(fileName==null || img == null)
			return null;
		
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  
		HttpPost httpRequest = new HttpPost(url);

		HttpResponse httpResponse=null;
		try  
		{ 
			for(int i=0;i<value.length;i+=2){  
				entity.addPart(value[i],new StringBody(value[i+1], Charset.forName("UTF-8")));  
			}
			entity.addPart("testcode",new StringBody("测试内容编码", Charset.forName("UTF-8")));  
			
			FileBody fileBody = new FileBody( img );
			entity.addPart(fileName, fileBody );
			
			//添加请求参数到请求对象
			httpRequest.setEntity( entity );
			//发送请求并等待响应
			HttpParams httpParams = new BasicHttpParams(); 
			HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT); 
			HttpConnectionParams.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT); 
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams); 
			httpResponse = httpclient.execute(httpRequest);
			//若状态码为200 ok
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)  
			{
				//取出响应字符串
				String strResult=EntityUtils.toString(httpResponse.getEntity());  
				MyLog.d(tag,strResult );  
				JSONObject jo = new JSONObject(strResult );
				return jo;

			}  
		}  
		catch(Exception e)  
		{ 
			e.printStackTrace();
			MyLog.d(tag,"failed:"+(httpResponse != null ? httpResponse.getStatusLine().toString() : "null")); 
		} 
		return null;
	}
	
	
	/**
	 * Builds the multipart body by hand on HttpURLConnection: one part headed by an upload_file
	 * form field carrying fileName and typed image/jpeg, then the raw img bytes and the boundary
	 * line.
	 */
	public static JSONObject uploadImg2Svr(String strUrl, String fileName, byte[] img){
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		URL url = null;
		try {
			url = new URL(strUrl);
		} catch (MalformedURLException e) {
			MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : ""));
			return null;
		}

		String end = "/r/n";
		String twoHyphens = "";
		String boundary = "-----------------------------41184676334";
		BufferedReader in = null;
		
		try    
		{  
		HttpURLConnection con = (HttpURLConnection)url.openConnection();  
		// Waits up to 120 seconds to connect; no read timeout is set here.
		con.setConnectTimeout(120000);  
		con.setDoInput(true); 
		con.setDoOutput(true);  
		con.setUseCaches(false);  
		con.setRequestMethod("POST");  
		con.setRequestProperty("Connection", "Keep-Alive");  
		con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);  
		con.setRequestProperty("Charset", "UTF-8");  
		con.setRequestProperty("user-agent", "Mozilla/5.0 (Windows; U; Windows NT 5.2; zh-CN; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6 GTB6");  
		con.connect();  
		    DataOutputStream dos = new DataOutputStream(con.getOutputStream());  
		    dos.writeBytes("Content-Disposition: form-data; name=\"upload_file\";filename=\"" + fileName + "\"" + end);  
		    dos.writeBytes("Content-Type: image/jpeg" + end);  
		    Log.i("info", "Headers are written");  
		    dos.write(img);
		    dos.writeBytes(end);  
		    dos.writeBytes(twoHyphens + boundary + twoHyphens + end);  
		    dos.flush();  
		    // Closing the output finishes the request body; getResponseCode then reads the
		    // server's status line.
		    dos.close();
		    
			int nResponseCode = con.getResponseCode();
			if (nResponseCode != HttpURLConnection.HTTP_OK) {
				MyLog.d(tag, "连接服务器失败");
				return null;
			}
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			// Each line gets the platform line separator appended, so the result ends with one
			// even for a single-line reply; JSON parsing ignores that trailing whitespace.
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String result = sb.toString();

			Log.i(tag, result);
			// A reply that is not a JSON object is logged here, and the method falls through to
			// return null at the end.
			try{
				JSONObject jo = new JSONObject(result);
				return jo;
			}catch(Exception e){
				MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : ""));
			}
		}   
		catch(ClientProtocolException e)
		{ 
			// ClientProtocolException extends IOException, so both handlers act the same way: they
			// log and return null.
			MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : ""));
			return null; 
		} 
		catch(IOException e) 
		{ 
			MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : ""));
			return null; 
		} 
		finally
		{
			// Closes the reader again when an exception left it open; closing a reader that is
			// already closed does nothing.
			if (in != null){
				try{
					in.close();
				}catch(IOException e){
					MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : ""));
				}
			}
		}
		
		
		return null;
		
	}

}
