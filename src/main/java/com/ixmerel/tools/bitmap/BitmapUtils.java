/*
 * display first looks in a memory cache keyed by URI plus maximum size. On a miss it records the
 * URI as the view's pending one and hands the work to a pool of three daemon threads. A worker
 * decodes a local file, or the disk copy of a URL, downloading the URL into the disk cache first
 * when no copy exists. It then stores the bitmap in memory and posts the result to the main
 * thread, where it is delivered only if the view still waits for that URI. onPreLoad, memory hits
 * and empty-URI failures are reported on the calling thread, and background results on the main
 * thread.
 */
package com.ixmerel.tools.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import com.ixmerel.tools.bitmap.callback.BitmapLoadCallBack;
import com.ixmerel.tools.bitmap.callback.BitmapLoadFrom;
import com.ixmerel.tools.bitmap.config.BitmapDisplayConfig;
import com.ixmerel.tools.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images from a URL or a local file path in views. Bitmaps are kept in a memory cache shared
 * by all instances, downloads in a disk cache under the app's cache folder. Loading runs off the
 * main thread; when a view is given a new URI before the old one arrives, the old one is dropped.
 */
public class BitmapUtils {

    private static final String DISK_CACHE_DIR = "bitmap_cache";
    /**
     * Results of background loads are posted to the main looper through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most three loads run at once and the rest queue. The threads are daemons, so they never
     * keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapUtils");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Capacity is counted in bytes: one eighth of the heap limit, capped at 32 MiB, so a 128 MiB
     * heap gives 16 MiB. sizeOf measures each bitmap in the same unit, as row bytes times height.
     */
    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
    /** The URI each view is waiting for. */
    private static final Map<View, String> PENDING = new WeakHashMap<View, String>();

    /**
     * The folder is created only on the first download, in download.
     */
    private final File diskCacheDir;
    private BitmapDisplayConfig defaultDisplayConfig;

    public BitmapUtils(Context context) {
        // Prefers the application context, and falls back to the given one when
        // getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        diskCacheDir = new File(app.getCacheDir(), DISK_CACHE_DIR);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        // By default a bitmap is limited to the screen's size in pixels.
        defaultDisplayConfig = new BitmapDisplayConfig(w, h);
    }

    public BitmapUtils configDefaultBitmapMaxSize(int maxWidth, int maxHeight) {
        // A new maximum also changes the memory keys, so bitmaps cached under the old size are not
        // found again.
        defaultDisplayConfig = new BitmapDisplayConfig(maxWidth, maxHeight);
        return this;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, null);
    }

    public <T extends View> void display(final T container, final String uri, BitmapLoadCallBack<T> callBack) {
        if (container == null) return;
        // An anonymous subclass with no overrides gives the default steps: set the bitmap on
        // success, leave the view on failure.
        final BitmapLoadCallBack<T> cb = callBack != null ? callBack : new BitmapLoadCallBack<T>() {
        };
        // Read once, so the background work, the memory key and the callbacks all use the same
        // limits even if configDefaultBitmapMaxSize runs meanwhile.
        final BitmapDisplayConfig config = defaultDisplayConfig;
        cb.onPreLoad(container, uri, config);
        if (uri == null || uri.length() == 0) {
            cb.onLoadFailed(container, uri, null, "uri is empty");
            return;
        }
        // The key includes the limits, for example uri#1080x1920, so one URI decoded at two sizes
        // is cached twice.
        final String key = memoryKey(uri, config);
        Bitmap cached = MEMORY_CACHE.get(key);
        if (cached != null) {
            // Removing the view's pending entry makes any earlier load still running for this view
            // drop its result when it arrives.
            synchronized (PENDING) {
                PENDING.remove(container);
            }
            cb.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        synchronized (PENDING) {
            // The latest call wins: a later display on the same view overwrites this entry, and
            // this load's result is then dropped.
            PENDING.put(container, uri);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                BitmapLoadFrom from = BitmapLoadFrom.DISK_CACHE;
                Bitmap bitmap = null;
                String error = null;
                try {
                    bitmap = getBitmapFromDiskCache(uri, config);
                    // Only URLs are downloaded. A local path that is missing or cannot be decoded
                    // simply ends as a failure. After a download the copy is read back through the
                    // same disk-cache path.
                    if (bitmap == null && !isLocal(uri)) {
                        from = BitmapLoadFrom.URI;
                        download(uri);
                        bitmap = getBitmapFromDiskCache(uri, config);
                    }
                } catch (IOException e) {
                    error = e.getMessage();
                    LogUtils.e("load " + uri + ": " + e);
                }
                // The memory cache is filled even when the view has moved on, so a later display
                // of the same URI and size is a memory hit.
                if (bitmap != null) MEMORY_CACHE.put(key, bitmap);
                final Bitmap result = bitmap;
                final BitmapLoadFrom loadFrom = from;
                // Without an exception, a null bitmap means the file was absent or BitmapFactory
                // could not decode it.
                final String msg = error != null ? error : "cannot decode " + uri;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (PENDING) {
                            // A missing entry, because a memory hit cleared it or the view was
                            // collected, or a different URI, drops this result without calling
                            // back.
                            if (!uri.equals(PENDING.get(container))) return;
                            PENDING.remove(container);
                        }
                        if (result != null) {
                            cb.onLoadCompleted(container, uri, result, config, loadFrom);
                        } else {
                            cb.onLoadFailed(container, uri, null, msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * A local file path is decoded from the file; a URL from its downloaded copy, if there is one.
     * config null: the default maximum size.
     */
    public Bitmap getBitmapFromDiskCache(String uri, BitmapDisplayConfig config) {
        if (uri == null) return null;
        File file = isLocal(uri) ? new File(uri.startsWith("file://") ? uri.substring(7) : uri) : cacheFile(uri);
        if (!file.isFile()) return null;
        return decode(file, config != null ? config : defaultDisplayConfig);
    }

    public void clearDiskCache() {
        // listFiles returns null when the folder does not exist, and then there is nothing to
        // delete. The memory cache is left as it is.
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static boolean isLocal(String uri) {
        return uri.startsWith("/") || uri.startsWith("file://");
    }

    private static String memoryKey(String uri, BitmapDisplayConfig config) {
        return uri + "#" + config.getMaxWidth() + "x" + config.getMaxHeight();
    }

    private File cacheFile(String uri) {
        try {
            // The file name is the 32 lowercase hex digits of the MD5 of the URI's UTF-8 bytes,
            // the same for each URL on every run. If that fails, the name falls back to hashCode,
            // where two URLs can share a name.
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(uri.getBytes("UTF-8"))) {
                // %02x gives two digits for every byte, with negative bytes shown unsigned, so -1
                // becomes ff.
                sb.append(String.format("%02x", b));
            }
            return new File(diskCacheDir, sb.toString());
        } catch (Exception e) {
            return new File(diskCacheDir, String.valueOf(uri.hashCode()));
        }
    }

    private void download(String uri) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            // Any status of 300 or above is a failure, and no file is written.
            if (code >= 300) throw new IOException("HTTP " + code);
            if (!diskCacheDir.exists()) diskCacheDir.mkdirs();
            File target = cacheFile(uri);
            // Writing to a temporary name that includes the thread id keeps a partial body from
            // ever appearing under the cache name. It also keeps two threads fetching the same URL
            // from writing the same file.
            File tmp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".tmp");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            // The cache file appears only after the whole body has been copied and both streams
            // are closed.
            if (!tmp.renameTo(target)) throw new IOException("cannot write " + target);
        } finally {
            conn.disconnect();
        }
    }

    private static Bitmap decode(File file, BitmapDisplayConfig config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        int maxW = config.getMaxWidth(), maxH = config.getMaxHeight();
        // When either limit is 0 or negative, the image is decoded at full size.
        if (maxW > 0 && maxH > 0) {
            // The sample doubles while another halving still leaves the width or the height at or
            // above its limit. For 4000x3000 with a 1080x1920 limit: 2000>=1080 gives 2, then
            // 1000<1080 and 750<1920 stop it, so the bitmap decodes at about 2000x1500.
            while (options.outWidth / (sample * 2) >= maxW || options.outHeight / (sample * 2) >= maxH) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
