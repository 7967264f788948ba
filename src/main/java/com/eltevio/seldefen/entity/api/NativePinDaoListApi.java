/*
 * Read-only reply holding ret and the list of starting channels as PindaoInfo, read through
 * getters only.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.PindaoInfo;
import java.util.List;

/**
 * Reply of pindao_init_tj_url: the recommended starting channels.
 */
public class NativePinDaoListApi {
    private boolean ret;
    private List<PindaoInfo> list;

    public boolean isRet() {
        return ret;
    }

    public List<PindaoInfo> getList() {
        return list;
    }
}
