/*
 * Collects form fields and files for a request body and, in getEntity, chooses its encoding:
 * multipart as soon as any file was added, a url-encoded UTF-8 form when only text fields exist,
 * and no entity at all when nothing was added. Priority rides along and is read by WHttpUtils to
 * order the request in its pool.
 */
package com.ixmerel.tools.http;

import com.ixmerel.tools.core.task.Priority;
import com.ixmerel.tools.http.client.multipart.HttpMultipartMode;
import com.ixmerel.tools.http.client.multipart.MultipartEntity;
import com.ixmerel.tools.http.client.multipart.content.FileBody;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Body parameters of a request: text fields go as a url-encoded form, or with files as
 * multipart/form-data.
 */
public class WRequestParams {

    private static final String CHARSET = "UTF-8";

    /**
     * A list keeps every field, so one name may be sent several times.
     */
    private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
    /**
     * Insertion order is kept, and adding the same key again replaces the earlier file.
     */
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();
    private Priority priority;

    public WRequestParams() {
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new BasicNameValuePair(name, value));
    }

    public void addBodyParameter(String key, File file) {
        fileParams.put(key, file);
    }

    public void addBodyParameter(List<NameValuePair> nameValuePairs) {
        if (nameValuePairs != null) {
            bodyParams.addAll(nameValuePairs);
        }
    }

    /**
     * Adds name, value, name, value...; values of any type are sent as their text (File values
     * as file parts), a null value as a field with no value.
     */
    public void addBodyParameter(Object... keyValuePairs) {
        // Reads pairs only, so an odd trailing element is ignored: ("a", 1, "b") sends only a=1.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            String name = String.valueOf(keyValuePairs[i]);
            Object value = keyValuePairs[i + 1];
            // A File value goes to fileParams and so switches the body to multipart.
            if (value instanceof File) {
                addBodyParameter(name, (File) value);
            } else {
                addBodyParameter(name, value == null ? null : String.valueOf(value));
            }
        }
    }

    public HttpEntity getEntity() {
        if (!fileParams.isEmpty()) {
            MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, Charset.forName(CHARSET));
            for (NameValuePair param : bodyParams) {
                // A null value becomes an empty string part here.
                multipart.addPart(param.getName(), param.getValue() == null ? "" : param.getValue());
            }
            for (Map.Entry<String, File> ent : fileParams.entrySet()) {
                // The MIME type is guessed from the file name, so "a.png" gives image/png, and an
                // unknown extension falls back to application/octet-stream.
                String mime = URLConnection.guessContentTypeFromName(ent.getValue().getName());
                multipart.addPart(ent.getKey(), new FileBody(ent.getValue(), mime == null ? "application/octet-stream" : mime));
            }
            return multipart;
        }
        // Returning null leaves the request without a body, as sendRequest sets an entity only
        // when one exists.
        if (bodyParams.isEmpty()) {
            return null;
        }
        try {
            return new UrlEncodedFormEntity(bodyParams, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this exception is only
            // wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
