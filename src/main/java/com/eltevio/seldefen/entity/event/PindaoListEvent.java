/*
 * Event for channel-list state that carries an action string and, optionally, a list of channels.
 * REFRESH, REFRESH_SUCCEED and UPLOAD are the predefined action values. The one-argument
 * constructor leaves the list null.
 */
package com.eltevio.seldefen.entity.event;

import com.eltevio.seldefen.entity.PindaoInfo;

import java.util.List;

/**
 * 频道列表状态的event
 */

public class PindaoListEvent {
    public static final String REFRESH = "pin_dao_refresh";
    public static final String REFRESH_SUCCEED = "pin_dao_refresh_succeed";
    public static final String UPLOAD = "pin_dao_upload";

    public PindaoListEvent(String action){
        this.action = action;
    }

    /**
     * The list reference is stored as given, not copied.
     */
    public PindaoListEvent(String action, List<PindaoInfo> list){
        this.action = action;
        this.list = list;
    }

    public String action;
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    private List<PindaoInfo> list;

    public List<PindaoInfo> getList() {
        return list;
    }

    public void setList(List<PindaoInfo> list) {
        this.list = list;
    }
}
