package com.ixmerel.tools.http.client.multipart;

/**
 * HTTP multipart entity modes
 * 
 */
public enum HttpMultipartMode {

    /**
     * Strict RFC 822 write out
     */
    STRICT, 

    /**
     * HttpBrowser compatible write out
     */
    BROWSER_COMPATIBLE
    
}
