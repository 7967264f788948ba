/*
 * Downloads a URL over HTTP GET and writes the response body to a local file path, replacing any
 * file already there. Results come back as status strings rather than exceptions, so callers
 * compare the returned text.
 */
package selnotia.http;

import selnotia.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownBinFile {
	
public static	String tag = "HttpDownBinFile-TAG";
	
	/**
	 * Returns "success", "http no ok! ErrorCode:" followed by the status code, "create new file
	 * failed!", or "failed" when an exception is caught.
	 */
	public static String getRemoteBinFile(String uri,String filePath){
		InputStream inputStream = null;
		String fileSaveName = filePath;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(uri);
		String ret = "failed";

		try {
			HttpResponse getResponse = httpClient.execute(getRequest);
			final int statusCode = getResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				MyLog.d(tag, "Error " + statusCode);
				return "http no ok! ErrorCode:"+statusCode;
			}

			HttpEntity getResponseEntity = getResponse.getEntity();
			if (getResponseEntity != null) {
				
				try {
					
					inputStream = getResponseEntity.getContent();
					
					File temp = new File(fileSaveName);
					// Deleting first lets createNewFile succeed when an older copy exists, because
					// createNewFile returns false if the file is still there or cannot be made.
					if(temp != null)
						temp.delete();
					if(temp != null && temp.createNewFile()){
						FileOutputStream out = new FileOutputStream(temp);
						MyLog.d(tag, "available:"+inputStream.available());
						byte buff[] = new byte[1024];
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						for(int len = inputStream.read(buff, 0, buff.length);
								len > 0 ;
								len = inputStream.read(buff, 0, buff.length)){
							MyLog.d(tag, "available:"+inputStream.available()+" len:"+len);
							out.write(buff, 0, len);
						}
						
						out.close();
						inputStream.close();
						return "success";
						
						
					} else {
						 MyLog.d(tag, "create new file failed!");
						 return "create new file failed!";
						
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					if (inputStream != null) {
						inputStream.close();
					}
					// Runs on the success and failure returns too, so the entity is consumed and
					// the connection released on every path through the inner block.
					getResponseEntity.consumeContent();
				}
			}

		} catch (Exception e) {
			MyLog.d(tag, ""+e.getLocalizedMessage());
		}

		return ret;
	}

}
