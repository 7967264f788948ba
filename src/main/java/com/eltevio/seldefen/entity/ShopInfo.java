/*
 * Read-only view of one shop with its position and distance; it has getters only.
 */
package com.eltevio.seldefen.entity;

/**
 * A shop of shop_nearby_url.
 */
public class ShopInfo {
    private String shop_id;
    private String name;
    private String shop_notice;
    private String address;
    private String phone;
    private String img_id;
    /**
     * Longitude comes before latitude here. If the two are swapped when building a map point, (lng
     * 120, lat 30) becomes lat 120, which is outside the valid range of -90 to 90.
     */
    private double gps_lng;
    private double gps_lat;
    /**
     * 1500 means 1.5 km.
     */
    private int distance; // metres

    public String getShop_id() {
        return shop_id;
    }

    public String getName() {
        return name;
    }

    public String getShop_notice() {
        return shop_notice;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getImg_id() {
        return img_id;
    }

    public double getGps_lng() {
        return gps_lng;
    }

    public double getGps_lat() {
        return gps_lat;
    }

    public int getDistance() {
        return distance;
    }
}
