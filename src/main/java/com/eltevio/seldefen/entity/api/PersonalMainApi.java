/*
 * Read-only reply with ret, msg and a user's name, nick, tx_id and last time; it has getters only.
 */
package com.eltevio.seldefen.entity.api;

/**
 * Reply of sns_get_user_info_xq_url: a user's home page header.
 */
public class PersonalMainApi {
    private boolean ret;
    private String msg;
    private String name;
    private String nick;
    private String tx_id;
    /**
     * Multiply by 1000 for java.util.Date; for example, 30 becomes 30000.
     */
    private long last_time; // seconds

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getTx_id() {
        return tx_id;
    }

    public long getLast_time() {
        return last_time;
    }
}
