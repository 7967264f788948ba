/*
 * Stand-in for the share SDK's platform (cn.sharesdk.framework.Platform). No platform client or
 * server is here: share() keeps what would have been sent (getLastShared, for tests) and reports
 * onError, unless a test has chosen the outcome with setOutcome.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Unlike the real SDK, the chosen outcome and the last platform and share live in static fields
 * that every Platform instance and thread shares, so a test sets the outcome before sharing and
 * reads the result afterwards.
 */
public abstract class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    /** Outcomes a test may choose for the next shares. */
    public static final int OUTCOME_ERROR = 0;
    public static final int OUTCOME_COMPLETE = 1;
    public static final int OUTCOME_CANCEL = 2;

    private static int outcome = OUTCOME_ERROR;
    private static String lastPlatform;
    private static ShareParams lastShared;

    protected final Context context;
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
    }

    public abstract String getName();

    public static synchronized void setOutcome(int outcomeOfShares) {
        outcome = outcomeOfShares;
    }

    public static synchronized String getLastPlatform() {
        return lastPlatform;
    }

    public static synchronized ShareParams getLastShared() {
        return lastShared;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    /**
     * The listener is called at once on the caller's thread, before share returns, whereas the
     * real SDK shares in the background and reports later from another thread.
     */
    public void share(ShareParams params) {
        int result;
        synchronized (Platform.class) {
            lastPlatform = getName();
            lastShared = params;
            result = outcome;
        }
        if (listener == null) {
            return;
        }
        if (result == OUTCOME_COMPLETE) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        } else if (result == OUTCOME_CANCEL) {
            listener.onCancel(this, ACTION_SHARE);
        } else {
            listener.onError(this, ACTION_SHARE, new Throwable("no " + getName() + " client on this device"));
        }
    }

    /** The content of one share, by the field names of the share panel. */
    public static class ShareParams {
        private final HashMap<String, Object> values;

        public ShareParams(HashMap<String, Object> values) {
            this.values = new HashMap<String, Object>(values);
        }

        public Object get(String key) {
            return values.get(key);
        }

        public void setShareType(int type) {
            values.put("shareType", type);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setTitleUrl(String url) {
            values.put("titleUrl", url);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setSiteUrl(String url) {
            values.put("siteUrl", url);
        }

        public void setImageUrl(String url) {
            values.put("imageUrl", url);
        }

        public void setImagePath(String path) {
            values.put("imagePath", path);
        }

        public void setImageData(Bitmap bitmap) {
            values.put("imageData", bitmap);
        }
    }
}
