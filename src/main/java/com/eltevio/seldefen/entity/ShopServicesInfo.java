/*
 * Read-only view of one service of a shop; it has getters only.
 */
package com.eltevio.seldefen.entity;

/**
 * A service of a shop (shop_services_url).
 */
public class ShopServicesInfo {
    private String service_id;
    private String name;
    private String info;
    /**
     * Text, not a number, so any sum needs parsing first, e.g. new BigDecimal("12.50"), which
     * throws on non-numeric text.
     */
    private String price;
    private String img_id;

    public String getService_id() {
        return service_id;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getPrice() {
        return price;
    }

    public String getImg_id() {
        return img_id;
    }
}
