/*
 * Read-only reply with ret, msg and a list of ShopInfo. It has getters only, and the list may be
 * null, so check it before iterating.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.ShopInfo;
import java.util.List;

/**
 * Reply of shop_nearby_url: shops near a place.
 */
public class ShopListApi {
    private boolean ret;
    private String msg;
    private List<ShopInfo> list;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<ShopInfo> getList() {
        return list;
    }
}
