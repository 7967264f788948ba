package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.AppSettingsEntity;
import java.util.List;

/**
 * Reply of get_app_settings_url: the switches set on the server.
 */
public class GetAppSettingsApi {
    private boolean ret;
    private List<AppSettingsEntity> list;

    public boolean isRet() {
        return ret;
    }

    public List<AppSettingsEntity> getList() {
        return list;
    }
}
