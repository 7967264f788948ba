/*
 * Downloads images over HTTP and decodes them into reduced-size bitmaps. Each download gets its
 * own client, which stays in clientList while its request runs so that shutDown can close the
 * connection managers of any clients still listed. Every exit from getRemoteBitmap removes its
 * client.
 */
package selnotia.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import selnotia.util.MyLog;

import java.io.InputStream;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpImage {
	public static	String tag = "HttpImage-TAG";
	
	public int HTTP_TIMEOUT = 20*1000;//连接超时设置
	public int HTTP_DATA_TIMEOUT = 30*1000;//读取数据超时设置
	public int MAX_IMG_CACHE = 6*1024*1024;//最大缓冲6M
	
	/**
	 * Holds clients from initParam until their request finishes; shutDown drains it.
	 */
	LinkedList<DefaultHttpClient> clientList = new LinkedList<DefaultHttpClient>();
	
	/**
	 * Registers the client before returning it, so callers must remove it from clientList when
	 * they are done.
	 */
	DefaultHttpClient initParam(){
		DefaultHttpClient ret = new DefaultHttpClient();
		clientList.add(ret);
		HttpParams httpParams = new BasicHttpParams(); 
		HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT); 
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_DATA_TIMEOUT); 
		ret.setParams(httpParams );
		return ret;
	}
	
	public Bitmap getRemoteBitmap(String uri){
		InputStream inputStream = null;
		HttpGet getRequest = new HttpGet(uri);
		Bitmap ret = null;
		
		DefaultHttpClient httpClient = initParam();
			
		try{
			
		

		try {
			HttpResponse getResponse = httpClient.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				MyLog.d(tag, "Error " + statusCode);
				clientList.remove(httpClient);
				return null;
			}

			HttpEntity getResponseEntity = getResponse.getEntity();
			if (getResponseEntity != null) {
				
				try {
					
					inputStream = getResponseEntity.getContent();
					// Rejects the response when the bytes readable without blocking exceed 6291456
					// (6 MiB); available() counts only what is ready now, not the whole body.
					if(inputStream.available() > MAX_IMG_CACHE){
						inputStream.close();
						clientList.remove(httpClient);
						return null;
					}
					BitmapFactory.Options options=new BitmapFactory.Options();   
					options.inPreferredConfig = Bitmap.Config.RGB_565;  
					// RGB_565 uses 2 bytes per pixel and inSampleSize 2 halves each side, so a
					// 1000x800 image decodes as 500x400, a quarter of the pixels; decodeStream
					// returns null if the data is not an image.
					options.inSampleSize = 2;
					ret = BitmapFactory.decodeStream(inputStream,null,options);
					clientList.remove(httpClient);

				} finally {

					if (inputStream != null) {
						inputStream.close();
					}
					getResponseEntity.consumeContent();
				}
			}

		} catch (Exception e) {
			MyLog.d(tag, ""+e.getLocalizedMessage());
			e.printStackTrace();
		}
		} finally {
			clientList.remove(httpClient);
		}
		return ret;
	}
	
	public void shutDown(){	
		// Removes each client before shutting it down, so a failure on one is logged and the loop
		// still drains the rest.
		while(!clientList.isEmpty()){
			try{
				HttpClient client = clientList.remove();
				if(client != null)
					client.getConnectionManager().shutdown();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}

}
