/* Stand-in for the QQ SDK's session token (com.tencent.connect.auth.QQToken). */
package com.tencent.connect.auth;

public class QQToken {
    private String openId;
    private String accessToken;
    private long expiresAt;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** expiresIn in seconds from now. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        long secs;
        try {
            secs = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            secs = 0;
        }
        expiresAt = System.currentTimeMillis() + secs * 1000;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
    }
}
