package com.ixmerel.tools.http.callback;

import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;

/**
 * Callbacks of one request, all called on the main thread: onStart before the request is sent,
 * onLoading while the body goes up or comes down, then onSuccess, onFailure or onCancelled, and after
 * onSuccess or onFailure, onFinish.
 */
public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public void onCancelled() {
    }

    /** Called last, after onSuccess or onFailure. */
    public void onFinish() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(WHttpException error, String msg);
}
