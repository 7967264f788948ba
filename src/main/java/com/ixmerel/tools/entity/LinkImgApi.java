package com.ixmerel.tools.entity;

/**
 * The image of a super link preview: image id and its width and height.
 */
public class LinkImgApi {
    private String img_id;
    private int w;
    private int h;

    public String getImg_id() {
        return img_id;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }
}
