package com.eltevio.seldefen.entity.api;

/**
 * Reply of the calls that only say whether they worked: ret, and msg when not.
 */
public class ResultApi {
    private boolean ret;
    private String msg;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }
}
