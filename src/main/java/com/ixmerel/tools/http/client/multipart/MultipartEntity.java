/*
 * Builds a multipart/form-data request body from an ordered list of named parts, each a plain
 * string or a ContentBody. The boundary is drawn once at construction and fixed in the
 * Content-Type header. getContentLength and writeTo both build every header with the same
 * partHeader and charset, which keeps the announced length in step with the written bytes. During
 * writeTo a CallBackInfo shared with each ContentBody accumulates the written bytes, and file
 * parts report them to the handler chunk by chunk.
 */
package com.ixmerel.tools.http.client.multipart;

import com.ixmerel.tools.http.callback.RequestCallBackHandler;
import com.ixmerel.tools.http.client.multipart.content.ContentBody;
import com.ixmerel.tools.http.entity.UploadEntity;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A multipart/form-data body of text fields and file parts, written in the given mode
 * (BROWSER_COMPATIBLE: only Content-Disposition and Content-Type per part). Upload progress goes to
 * the callback handler.
 */
public class MultipartEntity extends AbstractHttpEntity implements UploadEntity {

    /**
     * Shared progress of one upload: total bytes, bytes written so far and where to report them.
     */
    public static class CallBackInfo {
        /**
         * Has no handler, so its doCallBack always returns true; every holder that has not been
         * given its own instance shares it.
         */
        public final static CallBackInfo DEFAULT = new CallBackInfo();
        public RequestCallBackHandler callBackHandler = null;
        public long totalLength = 0;
        public long pos = 0;

        /**
         * Reports the progress; false means the upload was cancelled.
         */
        public boolean doCallBack(boolean forceUpdate) {
            if (callBackHandler != null) {
                return callBackHandler.updateProgress(totalLength, pos, forceUpdate);
            }
            return true;
        }
    }

    private static final String CRLF = "\r\n";
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final HttpMultipartMode mode;
    private final Charset charset;
    private final String boundary;
    private final List<Object[]> parts = new ArrayList<Object[]>();
    private final CallBackInfo callBackInfo = new CallBackInfo();

    public MultipartEntity(HttpMultipartMode mode, Charset charset) {
        this.mode = mode == null ? HttpMultipartMode.STRICT : mode;
        this.charset = charset == null ? Charset.forName("UTF-8") : charset;
        StringBuilder b = new StringBuilder();
        Random rand = new Random();
        for (int i = 0; i < 30; i++) {
            b.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        this.boundary = b.toString();
        setContentType(new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary));
    }

    /**
     * Parts are kept and written in insertion order as {name, value} pairs; a repeated name
     * becomes a separate part.
     */
    public void addPart(String name, String value) {
        parts.add(new Object[]{name, value});
    }

    public void addPart(String name, ContentBody body) {
        parts.add(new Object[]{name, body});
    }

    @Override
    public void setCallBackHandler(RequestCallBackHandler callBackHandler) {
        callBackInfo.callBackHandler = callBackHandler;
    }

    private byte[] partHeader(String name, Object part) {
        StringBuilder h = new StringBuilder();
        h.append("--").append(boundary).append(CRLF);
        h.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (part instanceof ContentBody) {
            ContentBody body = (ContentBody) part;
            h.append("; filename=\"").append(body.getFilename()).append('"').append(CRLF);
            h.append("Content-Type: ").append(body.getMimeType()).append(CRLF);
            if (mode == HttpMultipartMode.STRICT) {
                h.append("Content-Transfer-Encoding: ").append(body.getTransferEncoding()).append(CRLF);
            }
        } else {
            h.append(CRLF);
            if (mode == HttpMultipartMode.STRICT) {
                h.append("Content-Type: text/plain; charset=").append(charset.name()).append(CRLF);
            }
        }
        h.append(CRLF);
        return h.toString().getBytes(charset);
    }

    private byte[] closing() {
        return ("--" + boundary + "--" + CRLF).getBytes(charset);
    }

    /**
     * Sums each part's header, body and trailing CRLF, then the closing line. The 81-byte header
     * above with the value abc gives 81 + 3 + 2 = 86, plus 36 for the closing, so 122. Any body of
     * negative length makes the whole result -1.
     */
    @Override
    public long getContentLength() {
        long len = 0;
        for (Object[] p : parts) {
            len += partHeader((String) p[0], p[1]).length + CRLF.length();
            if (p[1] instanceof ContentBody) {
                long l = ((ContentBody) p[1]).getContentLength();
                if (l < 0) return -1;
                len += l;
            } else {
                len += ((String) p[1]).getBytes(charset).length;
            }
        }
        return len + closing().length;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public InputStream getContent() {
        throw new UnsupportedOperationException("Multipart form entity does not implement #getContent()");
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The total is recomputed and pos reset on each write because the entity is repeatable.
        // Headers and strings only advance pos here; the file parts do the reporting.
        callBackInfo.totalLength = getContentLength();
        callBackInfo.pos = 0;
        for (Object[] p : parts) {
            byte[] head = partHeader((String) p[0], p[1]);
            out.write(head);
            callBackInfo.pos += head.length;
            if (p[1] instanceof ContentBody) {
                ContentBody body = (ContentBody) p[1];
                // The body gets this entity's CallBackInfo, so its bytes add to the same pos and
                // go to the same handler.
                body.setCallBackInfo(callBackInfo);
                body.writeTo(out);
            } else {
                byte[] v = ((String) p[1]).getBytes(charset);
                out.write(v);
                callBackInfo.pos += v.length;
            }
            out.write(CRLF.getBytes(charset));
            callBackInfo.pos += CRLF.length();
        }
        out.write(closing());
        out.flush();
        // Closing bytes are never added to pos, so pos is set to the total and an update is forced
        // to make the last report complete. The result of this call is not read.
        callBackInfo.pos = callBackInfo.totalLength;
        callBackInfo.doCallBack(true);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }
}
