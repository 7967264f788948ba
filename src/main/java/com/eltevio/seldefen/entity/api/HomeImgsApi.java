/*
 * Read-only reply holding ret and a list of banner entries, with getters only; the list may be
 * null, so check it before use.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.MainImgsInfo;
import java.util.List;

/**
 * Reply of huashuo_main_tj_post_url: the banner pictures.
 */
public class HomeImgsApi {
    private boolean ret;
    private List<MainImgsInfo> list;

    public boolean isRet() {
        return ret;
    }

    public List<MainImgsInfo> getList() {
        return list;
    }
}
