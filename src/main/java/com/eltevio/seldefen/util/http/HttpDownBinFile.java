/*
 * Downloads a URL with a blocking HTTP GET through Apache DefaultHttpClient and streams the
 * response body into a file at the given path, replacing any file already there. It reports the
 * outcome as a string rather than an exception: "success", a message carrying the status code for
 * a non-200 reply, "create new file failed!", or "failed" when there is no body or an exception
 * occurs.
 */
package com.eltevio.seldefen.util.http;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *         下载二进制文件
 */
public class HttpDownBinFile {
    public static String tag = "HttpDownBinFile-TAG";


    /**
     * @param url
     * @param file_path
     *            according the file path create new file
     * @return "success", "failed" or an error msg
     */
    public static String getRemoteBinFile(String url, String file_path) {

        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet http_get_request = new HttpGet(url);
        HttpResponse response;

        try {
            response = client.execute(http_get_request);
            int status_code = response.getStatusLine().getStatusCode();
            // Any status other than 200 returns before the file is touched; for example, a 404
            // yields "http no ok! ErrorCode:404".
            if (status_code != HttpStatus.SC_OK) {
                Log.d(tag, "Error " + status_code);
                return "http no ok!" + " ErrorCode:" + status_code;
            }

            HttpEntity receiver_entity = response.getEntity();
            InputStream reader = null;

            if (receiver_entity != null) {
                try {
                    reader = receiver_entity.getContent();

                    File file = new File(file_path);
                    // The old file is deleted first because createNewFile returns false when the
                    // file already exists.
                    if (file != null) {
                        file.delete();
                    }

                    // A missing parent directory makes createNewFile throw an IOException, and the
                    // catch below reports that as "failed".
                    if (file == null || !file.createNewFile()) {
                        Log.d(tag, "create new file failed!");
                        return "create new file failed!";
                    }

                    FileOutputStream file_out = new FileOutputStream(file);

                    Log.d(tag, "available:" + reader.available());

                    byte[] buf = new byte[1024];
                    int len = 0;
                    // read returns -1 at the end of the stream. Each pass copies at most 1024
                    // bytes, so a 2500-byte body is written as 1024, 1024 and 452.
                    while ((len = reader.read(buf, 0, buf.length)) > 0) {
                        Log.d(tag, "available:" + reader.available() + " len:" + len);
                        file_out.write(buf, 0, len);
                    }

                    file_out.close();
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "failed";
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    receiver_entity.consumeContent();
                }
            } else {
                return "failed";
            }

        } catch (Exception e) {
            Log.d(tag, "" + e.getLocalizedMessage());
            return "failed";
        }
        return "success";
    }
}
