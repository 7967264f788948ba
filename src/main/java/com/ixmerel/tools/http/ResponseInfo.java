package com.ixmerel.tools.http;

import org.apache.http.HttpResponse;

/**
 * The result of a request: the body (a String, or the File of a download) and whether it came
 * from a cache instead of the network. response is null for cached results.
 */
public final class ResponseInfo<T> {

    private final HttpResponse response;
    public T result;
    public final boolean resultFormCache;

    public ResponseInfo(final HttpResponse response, T result, boolean resultFormCache) {
        this.response = response;
        this.result = result;
        this.resultFormCache = resultFormCache;
    }
}
