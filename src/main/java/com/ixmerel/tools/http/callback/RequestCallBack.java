package com.ixmerel.tools.http.callback;

import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;

/**
 * Callbacks of one request, all called on the main thread: onStart before the request is sent,
 * onLoading while the body goes up or comes down, then onSuccess, onFailure or onCancelled.
 */
public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public void onCancelled() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(WHttpException error, String msg);
}
