package com.eltevio.seldefen.entity.api;

/**
 * Reply of pindao_get_user_list_url: the user's saved channel list (list is the JSON text of a CloudPinDaoInfo) and its version.
 */
public class CloudPinDaoApi {
    private boolean ret;
    private int ver;
    private String list;

    public boolean isRet() {
        return ret;
    }

    public int getVer() {
        return ver;
    }

    public String getList() {
        return list;
    }
}
