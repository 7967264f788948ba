/*
 * Read-only reply: ret tells whether the call worked and list holds the favourites. It has getters
 * only.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.ActsInfo;
import java.util.List;

/**
 * Reply of bbs_acts_url: the user's favourites.
 */
public class ActsApi {
    private boolean ret;
    private String msg;
    /**
     * May be null, so check it before iterating.
     */
    private List<ActsInfo> list;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<ActsInfo> getList() {
        return list;
    }
}
