/*
 * Response wrapper pairing a ret flag with two lists, act_flag of ActFlag and list of
 * ChannelPosted, each reachable through a getter and setter.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.ActFlag;
import com.eltevio.seldefen.entity.ChannelPosted;

import java.util.List;

public class ChannelPindaoApi {
    private List<ActFlag> act_flag;
    private boolean ret;

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;

    }

    public List<ActFlag> getAct_flag() {
        return act_flag;
    }

    public void setAct_flag(List<ActFlag> act_flag) {
        this.act_flag = act_flag;
    }

    public List<ChannelPosted> getList() {
        return list;
    }

    public void setList(List<ChannelPosted> list) {
        this.list = list;
    }

    /**
     * Declared after its accessors; it stays null until setList is called.
     */
    private List<ChannelPosted> list;

}
