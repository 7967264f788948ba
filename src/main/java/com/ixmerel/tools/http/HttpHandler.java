/*
 * Carries one request from start to callback: start() posts onStart to the main thread, then hands
 * execute() to the given executor, which runs the request, unwraps gzip, and reads the body into a
 * String or a file. Every outcome (result, failure, cancellation, progress) is posted back through
 * a single main-looper Handler. The cancelled flag is shared between the main thread and the
 * worker and is checked at each stage, so a cancel at any point ends in onCancelled. Each handler
 * owns its HttpClient and closes it when execute() ends.
 */
package com.ixmerel.tools.http;

import android.os.Handler;
import android.os.Looper;

import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.callback.RequestCallBackHandler;
import com.ixmerel.tools.http.entity.GZipDecompressingEntity;
import com.ixmerel.tools.http.entity.UploadEntity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * One request under way: runs it on a worker thread and hands the outcome to the callback on the
 * main thread. cancel() aborts it; the callback then gets onCancelled instead of a result.
 */
public class HttpHandler<T> implements RequestCallBackHandler {

    /**
     * Bound to the main looper, so every callback method runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long UPDATE_INTERVAL = 300;

    private final HttpClient client;
    private final HttpRequestBase request;
    private final RequestCallBack<T> callBack;
    private final String fileTarget;
    /**
     * Volatile because cancel() is usually called on the main thread while the worker thread reads
     * the flag.
     */
    private volatile boolean cancelled = false;
    /**
     * True only while client.execute() is sending an upload body, so later download progress
     * reports isUploading as false.
     */
    private volatile boolean uploading = false;
    private long lastUpdateTime;

    HttpHandler(HttpClient client, HttpRequestBase request, RequestCallBack<T> callBack, String fileTarget) {
        this.client = client;
        this.request = request;
        this.callBack = callBack;
        this.fileTarget = fileTarget;
    }

    /**
     * onStart runs first on the main thread, after send() has returned this handler, so a
     * callback may cancel the request from there.
     */
    void start(final Executor executor) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) callBack.onStart();
                // A cancel made before the work started ends here with onCancelled only; no
                // request is sent and onFinish is not called.
                if (cancelled) {
                    if (callBack != null) callBack.onCancelled();
                    return;
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        execute();
                    }
                });
            }
        });
    }

    public void cancel() {
        // The flag is set before abort, so the IOException that abort causes in a blocked execute
        // or read is reported as a cancellation, not a failure.
        cancelled = true;
        if (!request.isAborted()) {
            try {
                request.abort();
            } catch (Throwable ignored) {
            }
        }
    }

    private void execute() {
        try {
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                // The upload entity reports its progress through updateProgress, and its return
                // value tells it whether to go on.
                if (entity instanceof UploadEntity) {
                    uploading = true;
                    ((UploadEntity) entity).setCallBackHandler(this);
                }
            }
            HttpResponse response = client.execute(request);
            uploading = false;
            if (cancelled) {
                postCancelled();
                return;
            }
            StatusLine status = response.getStatusLine();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                Header encoding = entity.getContentEncoding();
                // The client is built with content compression disabled, so a gzip reply is
                // unwrapped here.
                if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
                    entity = new GZipDecompressingEntity(entity);
                }
            }
            // Any status of 300 or above is a failure carrying the reason phrase; the body is
            // consumed first so the connection is released.
            if (status.getStatusCode() >= 300) {
                EntityUtils.consumeQuietly(entity);
                postResult(null, new WHttpException(status.getStatusCode(), status.getReasonPhrase()), status.getReasonPhrase());
                return;
            }
            // fileTarget chooses the result type: a String for send(), a File for download(),
            // whose callback is typed for File, and that is what the unchecked cast depends on.
            Object result = fileTarget == null ? readString(entity) : readFile(entity);
            if (cancelled) {
                postCancelled();
                return;
            }
            @SuppressWarnings("unchecked")
            ResponseInfo<T> info = new ResponseInfo<T>(response, (T) result, false);
            postResult(info, null, null);
        } catch (IOException e) {
            // An IOException after cancel() comes from the abort or from the cancel check in copy,
            // so it is reported as a cancellation.
            if (cancelled) {
                postCancelled();
            } else {
                postResult(null, new WHttpException(e), e.getMessage());
            }
        } finally {
            // The client was made just for this handler, so closing it here releases its
            // connections.
            if (client instanceof Closeable) {
                try {
                    ((Closeable) client).close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private String readString(HttpEntity entity) throws IOException {
        if (entity == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(entity, out);
        // UTF-8 is used when the Content-Type has no charset or cannot be parsed, so "text/html"
        // alone decodes as UTF-8.
        String charset = "UTF-8";
        try {
            org.apache.http.entity.ContentType type = org.apache.http.entity.ContentType.get(entity);
            if (type != null && type.getCharset() != null) charset = type.getCharset().name();
        } catch (org.apache.http.ParseException ignored) {
        } catch (IllegalArgumentException ignored) {
        }
        return out.toString(charset);
    }

    private File readFile(HttpEntity entity) throws IOException {
        File file = new File(fileTarget);
        File dir = file.getParentFile();
        // Missing parent directories are created; an existing file at the target is truncated by
        // FileOutputStream.
        if (dir != null && !dir.exists()) dir.mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // With no body entity the target is left as an empty file and is still returned.
            if (entity != null) copy(entity, out);
        } finally {
            out.close();
        }
        return file;
    }

    private void copy(HttpEntity entity, OutputStream out) throws IOException {
        // The length is negative when the server did not send it, and it is passed to onLoading
        // unchanged.
        long total = entity.getContentLength();
        long current = 0;
        InputStream in = entity.getContent();
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                // Checking per chunk turns a cancel during a read into an IOException, which
                // execute() reports as a cancellation.
                if (cancelled) throw new IOException("cancelled");
                out.write(buf, 0, len);
                current += len;
                updateProgress(total, current, false);
            }
            // The final forced update makes sure the completed count reaches the callback even
            // within the throttle interval.
            updateProgress(total, current, true);
        } finally {
            in.close();
        }
    }

    /**
     * Reports progress to onLoading at most every UPDATE_INTERVAL ms unless forced; false once
     * the request is cancelled, which stops an upload.
     */
    @Override
    public boolean updateProgress(final long total, final long current, boolean forceUpdate) {
        if (callBack != null && !cancelled) {
            long now = System.currentTimeMillis();
            // lastUpdateTime starts at 0, so the first call always posts; calls made 100 ms and
            // 250 ms after it are skipped and one at 320 ms posts.
            if (forceUpdate || now - lastUpdateTime >= UPDATE_INTERVAL) {
                lastUpdateTime = now;
                // Copied now so the posted runnable reports the phase as it was when progress was
                // measured.
                final boolean isUploading = uploading;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because cancel() may run between the
                        // post and this runnable.
                        if (!cancelled) callBack.onLoading(total, current, isUploading);
                    }
                });
            }
        }
        return !cancelled;
    }

    private void postCancelled() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) callBack.onCancelled();
            }
        });
    }

    /** On the main thread: the result (error null) or the failure, then finish; cancelled if it was meanwhile. */
    private void postResult(final ResponseInfo<T> info, final WHttpException error, final String msg) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Checking here, on the main thread, means a cancel that came after the worker
                // posted still wins over the result.
                if (cancelled) {
                    if (callBack != null) callBack.onCancelled();
                } else if (callBack != null) {
                    if (error == null) {
                        callBack.onSuccess(info);
                    } else {
                        callBack.onFailure(error, msg);
                    }
                    // onFinish follows success or failure only; a cancelled request never gets it.
                    callBack.onFinish();
                }
            }
        });
    }
}
