package com.eltevio.seldefen.entity;

/**
 * One server switch of get_app_settings_url, e.g. key isOpenLifePindao, setting "1".
 */
public class AppSettingsEntity {
    private String key;
    private String setting;

    public String getKey() {
        return key;
    }

    public String getSetting() {
        return setting;
    }
}
