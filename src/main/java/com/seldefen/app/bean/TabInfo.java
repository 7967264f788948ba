/*
 * Describes a home-page tab parsed from JSON: name, type, index and optional string extras.
 * parseList runs parse on each element and rethrows any JSON error as AppException, aborting the
 * whole list. Tabs sort by index, and the index is also copied into the entity id. Equality
 * compares index, name and type only, ignoring extras and update time.
 */
package com.seldefen.app.bean;

import com.seldefen.app.AppException;
import com.seldefen.app.common.JsonUtils;
import com.seldefen.app.enums.TabType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabInfo extends Entity implements Comparable<TabInfo>{
    private String tabName;
    private int tabIndex;
    private TabType tabType;
    /**
     * Holds only the extras whose values read as a String. The map stays null when there are none.
     */
    private Map extraInfo;
    private Date updateTime;

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public TabType getTabType() {
        return tabType;
    }

    public void setTabType(TabType tabType) {
        this.tabType = tabType;
    }

    public Map getExtraInfo() {
        return extraInfo;
    }

    @Override
    public int compareTo(TabInfo another) {
        // Subtraction gives ascending order by index; for example, indexes 1 and 3 compare as -2.
        return this.tabIndex-another.tabIndex;
    }

    @Override
    public boolean equals(Object o) {
        // Expects o to be a TabInfo and this tab's name to be non-null.
        TabInfo another=(TabInfo)o;
        return this.tabIndex==another.tabIndex
                && this.tabName.equals(another.tabName)
                && this.tabType==another.tabType;
    }

    public static List<TabInfo> parseList(JSONArray jsonArray) throws AppException {
        List<TabInfo> tabInfoList =new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject =jsonArray.getJSONObject(i);
                tabInfoList.add(TabInfo.parse(jsonObject));
            }
        } catch (JSONException e) {
            throw AppException.json(e);
        }
        return tabInfoList;
    }

    public static TabInfo parse(JSONObject jsonObject) throws AppException {
        TabInfo tabInfo =new TabInfo();
        tabInfo.setTabName(JsonUtils.safeGetJsonValue(String.class, jsonObject, "name"));
        String tabType = JsonUtils.safeGetJsonValue(String.class, jsonObject, "type");
        // The type string must match a TabType constant exactly, or valueOf throws.
        tabInfo.setTabType(TabType.valueOf(tabType));
        tabInfo.setTabIndex(JsonUtils.safeGetJsonValue(Integer.class, jsonObject, "index"));
        // Tabs with the same index therefore share an entity id.
        tabInfo.id = tabInfo.getTabIndex();
        JSONObject extraObj = JsonUtils.safeGetJsonValue(JSONObject.class, jsonObject, "extra");
        if (extraObj != null) {
            Iterator<String> iter = extraObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = JsonUtils.safeGetJsonValue(String.class, extraObj, key);
                // Keys whose value does not read as a String are dropped. The map is created only
                // when the first entry is kept, so getExtraInfo can return null.
                if (value != null) {
                    if (tabInfo.extraInfo == null) {
                        tabInfo.extraInfo = new HashMap();
                    }
                    tabInfo.extraInfo.put(key, value);
                }
            }
        }
        return tabInfo;
    }
}
