/*
 * Read-only reply with ret, msg, the user's ids and names, and a session id; it has getters only.
 */
package com.eltevio.seldefen.entity.api;

/**
 * Reply of login, registration, binding and get_user_info_url: the user and a new session.
 */
public class LoginAutoApi {
    /**
     * Defaults to false, so the session and user fields should be used only after isRet() returns
     * true.
     */
    private boolean ret;
    private String msg;
    private String phone_uid;
    private String safe_md5;
    private String session_id;
    private String phone;
    private String name;
    /**
     * name and user_name are separate fields; neither getter falls back to the other when one is
     * null.
     */
    private String user_name;
    private String ibg_kind;
    private String img_id;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public String getPhone_uid() {
        return phone_uid;
    }

    public String getSafe_md5() {
        return safe_md5;
    }

    public String getSession_id() {
        return session_id;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getIbg_kind() {
        return ibg_kind;
    }

    public String getImg_id() {
        return img_id;
    }
}
