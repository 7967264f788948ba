package com.ixmerel.tools.entity.api;

/**
 * Reply of the super link request: how to preview the link ("img" or "html") and what a click
 * opens, each with its JSON value.
 */
public class SuperLinkApi {
    private boolean ret;
    private String link_name;
    private String preview;
    private String prevalue;
    private String nextview;
    private String nextvalue;

    public boolean isRet() {
        return ret;
    }

    public String getLink_name() {
        return link_name;
    }

    public String getPreview() {
        return preview;
    }

    public String getPrevalue() {
        return prevalue;
    }

    public String getNextview() {
        return nextview;
    }

    public String getNextvalue() {
        return nextvalue;
    }
}
