package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.VisitorInfo;
import java.util.List;

/**
 * Reply of the visitor and member lists (sns_get_visitors_url, bbs_index_mems2_url, post_visitors_url).
 */
public class SectionMemsApi {
    private boolean ret;
    private String msg;
    private List<VisitorInfo> list;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<VisitorInfo> getList() {
        return list;
    }
}
