/*
 * Read-only reply carrying ret, msg and one user's card fields; it has getters only.
 */
package com.eltevio.seldefen.entity.api;

/**
 * Reply of query_card_info_url: a user's card.
 */
public class CardApi {
    /**
     * Defaults to false, so a reply whose ret was never filled reads as a failure; check it before
     * using the card fields.
     */
    private boolean ret;
    private String msg;
    private String name;
    private String phone;
    private String qq;
    private String email;
    private String home_addr;
    private String desc;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getQq() {
        return qq;
    }

    public String getEmail() {
        return email;
    }

    public String getHome_addr() {
        return home_addr;
    }

    public String getDesc() {
        return desc;
    }
}
