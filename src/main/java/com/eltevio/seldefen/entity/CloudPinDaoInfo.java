/*
 * Data holder grouping a list of PindaoInfo entries with two string values, ibg_udid and ver.
 * Unlike most entities here, it is not Serializable.
 */
package com.eltevio.seldefen.entity;

import java.util.List;

public class CloudPinDaoInfo {
    private List<PindaoInfo> list;
    private String ibg_udid;
    private String ver;

    public List<PindaoInfo> getList() {
        return list;
    }

    public void setList(List<PindaoInfo> list) {
        this.list = list;
    }

    public String getIbg_udid() {
        return ibg_udid;
    }

    public void setIbg_udid(String ibg_udid) {
        this.ibg_udid = ibg_udid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
