package com.eltevio.seldefen.util.http;

import com.ixmerel.tools.http.WHttpUtils;

/**
 * The HTTP client of the app's own server: WHttpUtils' send(...) and download(...); an
 * OCRequestCallBack passed to it asks for a new session when the reply says "session_error".
 */
public class OCHttpUtils extends WHttpUtils {

    public OCHttpUtils() {
        super();
    }
}
