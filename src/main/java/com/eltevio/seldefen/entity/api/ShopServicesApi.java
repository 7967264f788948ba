/*
 * Read-only reply with ret, msg and a list of ShopServicesInfo. It has getters only, and the list
 * may be null, so check it before iterating.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.ShopServicesInfo;
import java.util.List;

/**
 * Reply of shop_services_url: a shop's services.
 */
public class ShopServicesApi {
    private boolean ret;
    private String msg;
    private List<ShopServicesInfo> list;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<ShopServicesInfo> getList() {
        return list;
    }
}
