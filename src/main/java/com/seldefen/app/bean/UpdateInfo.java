/*
 * Parses update-check JSON into a flat bean.
 */
package com.seldefen.app.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    public boolean isUpdate;
    public int versionCode;
    public String versionName;
    public String title;
    public String content;
    public String downurl;

    public static UpdateInfo parse(JSONObject jsonObj) {
        UpdateInfo updateInfo = new UpdateInfo();
        try {
            // Only isUpdate is mandatory: getInt throws when it is missing, leaving every field at
            // its default. The flag becomes true only for the value 1, so 0 or 2 both mean no
            // update.
            int isUpdate = jsonObj.getInt("isUpdate");
            updateInfo.isUpdate = isUpdate == 1 ? true : false;
            // The opt calls fall back to defaults rather than throwing. The download address is
            // read from the key "down_url".
            updateInfo.versionCode = jsonObj.optInt("versionCode");
            updateInfo.versionName = jsonObj.optString("versionName");
            updateInfo.title = jsonObj.optString("title");
            updateInfo.content = jsonObj.optString("content");
            updateInfo.downurl = jsonObj.optString("down_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateInfo;
    }
}
