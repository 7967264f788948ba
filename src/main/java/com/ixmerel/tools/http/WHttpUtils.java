/*
 * Turns a method, a URL and optional WRequestParams into a request, builds a fresh HttpClient for
 * it, and wraps both in an HttpHandler, which is started on one shared static thread pool. Tasks
 * in the pool's priority queue are ordered by Priority ordinal and then by send order. All
 * instances share the pool, while each keeps its own timeout and user agent.
 */
package com.ixmerel.tools.http;

import com.ixmerel.tools.core.task.Priority;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.client.LaxRedirectStrategy;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asynchronous HTTP: send() and download() return at once with an HttpHandler; the request runs on
 * a shared pool (higher Priority first) and its callbacks come on the main thread.
 */
public class WHttpUtils {

    /**
     * Fifteen seconds, used for the connect, socket-read and pool-lease timeouts alike.
     */
    public final static int DEFAULT_CONN_TIMEOUT = 1000 * 15;
    private final static int THREAD_POOL_SIZE = 3;
    /**
     * One counter serves both thread names and task order, so sequence numbers have gaps; only
     * their relative order matters.
     */
    private final static AtomicLong SEQ = new AtomicLong();

    /**
     * With an unbounded queue the pool never grows past three threads, and extra tasks wait in the
     * queue in PriorityRunnable order.
     */
    private final static ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE,
            30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "WHttpUtils #" + SEQ.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    static {
        // Lets idle threads end after 30 seconds, and they are daemon threads, so the pool does
        // not keep the process alive.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final int timeout;
    private String userAgent;

    public WHttpUtils() {
        this(DEFAULT_CONN_TIMEOUT);
    }

    public WHttpUtils(int connTimeout) {
        this.timeout = connTimeout;
    }

    public WHttpUtils configUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public <T> HttpHandler<T> send(WHttpRequest.WHttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    public <T> HttpHandler<T> send(WHttpRequest.WHttpMethod method, String url, WRequestParams params, RequestCallBack<T> callBack) {
        return sendRequest(method, url, params, callBack, null);
    }

    /**
     * Saves the reply body to target and hands its File to onSuccess.
     */
    public HttpHandler<java.io.File> download(WHttpRequest.WHttpMethod method, String url, String target,
                                              WRequestParams params, RequestCallBack<java.io.File> callBack) {
        if (url == null) throw new IllegalArgumentException("url may not be null");
        if (target == null) throw new IllegalArgumentException("target may not be null");
        return sendRequest(method, url, params, callBack, target);
    }

    private <T> HttpHandler<T> sendRequest(WHttpRequest.WHttpMethod method, String url, WRequestParams params,
                                           RequestCallBack<T> callBack, String target) {
        WHttpRequest request = new WHttpRequest(method, url);
        // gzip is requested while the client's own decompression is disabled, because HttpHandler
        // unwraps gzip bodies itself.
        request.addHeader("Accept-Encoding", "gzip");
        Priority priority = null;
        if (params != null) {
            HttpEntity entity = params.getEntity();
            if (entity != null) request.setEntity(entity);
            priority = params.getPriority();
        }
        // A new client per request; HttpHandler closes it when the request ends.
        HttpHandler<T> handler = new HttpHandler<T>(client(), request, callBack, target);
        final Priority p = priority == null ? Priority.DEFAULT : priority;
        // The sequence number is taken at send time, so among tasks of equal priority the earlier
        // send runs first.
        final long seq = SEQ.incrementAndGet();
        handler.start(new Executor() {
            @Override
            public void execute(Runnable command) {
                EXECUTOR.execute(new PriorityRunnable(p, seq, command));
            }
        });
        return handler;
    }

    private HttpClient client() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build();
        // A connection manager of our own keeps the builder from making its default TLS socket
        // factory, whose hostname verifier clashes with Android's copy of org.apache.http.conn.ssl;
        // the app's hosts are plain http.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        // LaxRedirectStrategy follows redirects for POST as well as GET, and useSystemProperties
        // picks up JVM settings such as proxies.
        HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(connManager).setDefaultRequestConfig(config)
                .disableContentCompression().setRedirectStrategy(new LaxRedirectStrategy()).useSystemProperties();
        if (userAgent != null) builder.setUserAgent(userAgent);
        return builder.build();
    }

    private static final class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
        private final Priority priority;
        private final long seq;
        private final Runnable task;

        PriorityRunnable(Priority priority, long seq, Runnable task) {
            this.priority = priority;
            this.seq = seq;
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(PriorityRunnable o) {
            // PriorityBlockingQueue hands out the smallest element first, so a lower Priority
            // ordinal runs earlier, with ties broken by the older sequence number.
            int c = priority.ordinal() - o.priority.ordinal();
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }
}
