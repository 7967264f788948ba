package com.eltevio.seldefen.entity.api;

/**
 * Reply of comm_up_img_url: the id of the uploaded picture.
 */
public class CommUpImgApi {
    private boolean ret;
    private String msg;
    private String img_id;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public String getImg_id() {
        return img_id;
    }
}
