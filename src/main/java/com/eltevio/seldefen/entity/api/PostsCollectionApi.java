/*
 * Read-only reply with ret, msg, a list of PostsSimpleInfo and a separate act_flag list; it has
 * getters only.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.ActFlag;
import java.util.List;

/**
 * Reply of the post lists (new_bbs_posts, new_bbs_posts2, user_posts_url).
 */
public class PostsCollectionApi {
    private boolean ret;
    private String msg;
    private List<PostsSimpleInfo> list;
    /**
     * Held apart from list; nothing here matches an entry of one to an entry of the other.
     */
    private List<ActFlag> act_flag;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<PostsSimpleInfo> getList() {
        return list;
    }

    public List<ActFlag> getAct_flag() {
        return act_flag;
    }
}
