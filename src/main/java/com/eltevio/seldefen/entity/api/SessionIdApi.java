/*
 * Read-only reply holding ret, the new session id and msg; use session_id only when isRet() is
 * true.
 */
package com.eltevio.seldefen.entity.api;

/**
 * Reply of get_sessionid_url: the new session id.
 */
public class SessionIdApi {
    private boolean ret;
    private String session_id;
    private String msg;

    public boolean isRet() {
        return ret;
    }

    public String getSession_id() {
        return session_id;
    }

    public String getMsg() {
        return msg;
    }
}
