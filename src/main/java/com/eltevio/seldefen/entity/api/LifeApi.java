/*
 * Read-only reply with ret, msg and a list of LifeListInfo categories. It has getters only, and
 * the list may be null when never filled.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.LifeListInfo;
import java.util.List;

/**
 * Reply of shop_pindaos_url: the local life categories.
 */
public class LifeApi {
    private boolean ret;
    private String msg;
    private List<LifeListInfo> list;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<LifeListInfo> getList() {
        return list;
    }
}
