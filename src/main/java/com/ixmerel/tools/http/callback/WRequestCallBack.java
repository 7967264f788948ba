/*
 * A RequestCallBack whose success and failure handlers do nothing, so results and errors are
 * dropped unless a subclass overrides them.
 */
package com.ixmerel.tools.http.callback;

import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;

public class WRequestCallBack<T> extends RequestCallBack<T> {
    @Override
    public void onSuccess(ResponseInfo<T> responseInfo) {

    }

    @Override
    public void onFailure(WHttpException error, String msg) {

    }
}
