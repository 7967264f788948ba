/*
 * Read-only reply carrying a ret flag and one shop's text fields and coordinates; it has getters
 * only.
 */
package com.eltevio.seldefen.entity;

/**
 * Reply of shop_info_url: one shop.
 */
public class ShopDetailsApi {
    private boolean ret;
    private String name;
    private String notice;
    private String address;
    private String phone;
    private String desc;
    /**
     * gps_lng and gps_lat read 0.0 when absent. That is also a real point, so 0.0 alone does not
     * prove the shop has no location.
     */
    private double gps_lng;
    private double gps_lat;

    public boolean isRet() {
        return ret;
    }

    public String getName() {
        return name;
    }

    public String getNotice() {
        return notice;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getDesc() {
        return desc;
    }

    public double getGps_lng() {
        return gps_lng;
    }

    public double getGps_lat() {
        return gps_lat;
    }
}
