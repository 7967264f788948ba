/*
 * Builds the follow-up request to send, given a redirect response.
 */
package com.ixmerel.tools.http.callback;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface HttpRedirectHandler {
    public HttpRequestBase getDirectRequest(HttpResponse response);
}
