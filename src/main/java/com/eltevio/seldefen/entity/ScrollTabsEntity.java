/*
 * Stores one tab as a row of scroll_tabs_info per its @Table annotation, pairing a tab name with a
 * key.
 */
package com.eltevio.seldefen.entity;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;

@Table(name = "scroll_tabs_info")
public class ScrollTabsEntity {

    @Id(column = "id")
    private String flag;
    @Column(column = "tab_name")
    private String tab_name;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getTab_name() {
        return tab_name;
    }

    public void setTab_name(String tab_name) {
        this.tab_name = tab_name;
    }
}
