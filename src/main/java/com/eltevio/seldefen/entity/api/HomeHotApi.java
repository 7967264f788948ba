/*
 * Read-only reply with ret, msg and two lists, list and act_flag, each reached through a getter;
 * there are no setters.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.ActFlag;
import com.eltevio.seldefen.entity.HotInfo;
import java.util.List;

/**
 * Reply of get_hots_url: featured posts and the user's marks on them.
 */
public class HomeHotApi {
    private boolean ret;
    private String msg;
    private List<HotInfo> list;
    /**
     * A separate list from list; nothing here ties their lengths or order together.
     */
    private List<ActFlag> act_flag;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<HotInfo> getList() {
        return list;
    }

    public List<ActFlag> getAct_flag() {
        return act_flag;
    }
}
