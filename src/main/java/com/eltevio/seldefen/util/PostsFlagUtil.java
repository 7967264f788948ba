package com.eltevio.seldefen.util;

import selnotia.util.BbsPostManage;

/**
 * The icon of a post's flag (HotInfo.post_flag), the same flag as selnotia's posts' label:
 * BbsPostManage's icon, 0 for a post with none.
 */
public class PostsFlagUtil {

    public static int getPostFlagIco(int postFlag) {
        return BbsPostManage.getPostFlagIco(postFlag);
    }
}
