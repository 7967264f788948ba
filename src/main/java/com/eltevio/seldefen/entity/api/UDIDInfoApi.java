package com.eltevio.seldefen.entity.api;

/**
 * Reply of phone_user_udid_url: the device's anonymous id and its check sum.
 */
public class UDIDInfoApi {
    private boolean ret;
    private String udid;
    private String safe_md5;
    private String msg;

    public boolean isRet() {
        return ret;
    }

    public String getUdid() {
        return udid;
    }

    public String getSafe_md5() {
        return safe_md5;
    }

    public String getMsg() {
        return msg;
    }
}
