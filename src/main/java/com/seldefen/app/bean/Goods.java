/*
 * Parses goods JSON objects into Goods beans and derives the discount text from the number. The
 * list parser skips any entry that is not a JSON object. Missing text fields become "", except
 * cover and linkUrl, which become null.
 */
package com.seldefen.app.bean;

import com.seldefen.app.enums.GoodsSign;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A goods item of the lists and the detail screen. Prices are the server's text; discount is in
 * tenths ("折": 7.5 is 25% off), 0 when there is none.
 */
public class Goods extends Entity {
    private String title;
    private String coverImage;
    private String price;
    private String originalPrice;
    private double discount;
    private String shopName;
    private String description;
    private String linkUrl;
    /**
     * Stays NONE unless parse finds a sign name that GoodsSign has.
     */
    private GoodsSign sign = GoodsSign.NONE;
    private Date updateTime;

    public String getTitle() {
        return title;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public double getDiscount() {
        return discount;
    }

    public boolean hasDisCount() {
        // Only values strictly between 0 and 10 count: 0 means no discount and 10 tenths is the
        // full price.
        return discount > 0 && discount < 10;
    }

    public String getDiscountString() {
        // Example: 7.5 gives "7.5折"; a whole value keeps its decimal, so 8 gives "8.0折", and 0
        // gives "".
        return hasDisCount() ? discount + "折" : "";
    }

    public String getShopName() {
        return shopName;
    }

    public String getDescription() {
        return description;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public GoodsSign getSign() {
        return sign;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    /** A goods item of a list reply: fields missing in the reply stay empty. */
    public static Goods parse(JSONObject obj) {
        Goods g = new Goods();
        g.id = obj.optLong("id");
        g.title = obj.optString("title", "");
        g.coverImage = obj.optString("cover", null);
        g.price = obj.optString("price", "");
        g.originalPrice = obj.optString("originalPrice", "");
        g.discount = obj.optDouble("discount", 0);
        g.shopName = obj.optString("shopName", "");
        g.description = obj.optString("description", "");
        g.linkUrl = obj.optString("linkUrl", null);
        try {
            // A missing sign reads as NONE, and a name GoodsSign does not have falls back to NONE
            // in the catch.
            g.sign = GoodsSign.valueOf(obj.optString("sign", "NONE"));
        } catch (IllegalArgumentException e) {
            g.sign = GoodsSign.NONE;
        }
        // A missing updateTime becomes the time of parsing.
        g.updateTime = new Date(obj.optLong("updateTime", System.currentTimeMillis()));
        return g;
    }

    public static List<Goods> parseSimpleList(JSONArray array) {
        List<Goods> list = new ArrayList<Goods>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                // An entry that is not an object throws here and is skipped.
                list.add(parse(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
