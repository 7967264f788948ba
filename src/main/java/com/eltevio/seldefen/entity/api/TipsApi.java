/*
 * Read-only, serializable reply with ret and the notice's ver, tip_id, title and content; every
 * field except ret is a String.
 */
package com.eltevio.seldefen.entity.api;

/**
 * Reply of remote_hx_tips__url: the current notice and its version.
 */
public class TipsApi implements java.io.Serializable {
    private boolean ret;
    /**
     * Text, so compare versions with care: as strings, "10" sorts before "9".
     */
    private String ver;
    private String tip_id;
    private String title;
    private String content;

    public boolean isRet() {
        return ret;
    }

    public String getVer() {
        return ver;
    }

    public String getTip_id() {
        return tip_id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
