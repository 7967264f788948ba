/*
 * Read-only reply holding ret and the list of home tabs as NaviEntity, with getters only.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.NaviEntity;
import java.util.List;

/**
 * Reply of pindao_navigation_url: the home tabs.
 */
public class NaviApi {
    private boolean ret;
    private List<NaviEntity> list;

    public boolean isRet() {
        return ret;
    }

    public List<NaviEntity> getList() {
        return list;
    }
}
