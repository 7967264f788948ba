package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.PindaoInfo;
import java.util.List;

/**
 * Reply of pindao_news_user_pindaolist2_url: the user's channels with their latest posts.
 */
public class SectionNewsApi {
    private boolean ret;
    private String msg;
    private List<PindaoInfo> list;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<PindaoInfo> getList() {
        return list;
    }
}
