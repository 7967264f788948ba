/*
 * Builds an HttpClient request whose method name comes from the WHttpMethod enum and which keeps
 * an optional entity whatever the method. The client reads getMethod for the request line,
 * getEntity for the body and expectContinue to decide whether to wait before sending that body.
 */
package com.ixmerel.tools.http.client;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;

/**
 * A request of any method that may carry a body: the form or multipart body of WRequestParams is
 * sent with GET as well as with POST.
 */
public class WHttpRequest extends HttpRequestBase implements HttpEntityEnclosingRequest {

    private final WHttpMethod method;
    private HttpEntity entity;

    public WHttpRequest(WHttpMethod method, String uri) {
        this.method = method;
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return method.toString();
    }

    @Override
    public boolean expectContinue() {
        // True only when an Expect header is present and its value matches 100-continue ignoring
        // case; without such a header the body is sent straight after the headers.
        Header expect = getFirstHeader(HTTP.EXPECT_DIRECTIVE);
        return expect != null && HTTP.EXPECT_CONTINUE.equalsIgnoreCase(expect.getValue());
    }

    @Override
    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    @Override
    public HttpEntity getEntity() {
        return entity;
    }

    public enum WHttpMethod {
        GET("GET"),
        POST("POST");

        private final String value;

        WHttpMethod(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
