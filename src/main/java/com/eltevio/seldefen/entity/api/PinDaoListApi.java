/*
 * Read-only reply of ret, msg and a list of PindaoInfo channels. It has no setters, and
 * SectionNewsApi extends it without adding fields.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.PindaoInfo;
import java.util.List;

/**
 * Reply of the channel lists (bbs_kinds_new2_url, bbs_kinds_nearby2_url, bbs_kinds_query2_url).
 */
public class PinDaoListApi {
    private boolean ret;
    private String msg;
    private List<PindaoInfo> list;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<PindaoInfo> getList() {
        return list;
    }
}
