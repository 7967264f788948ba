package com.eltevio.seldefen.util;

import selnotia.seldefen.R;

/**
 * The icon of a post's flag (HotInfo.post_flag): 0 plain post (no icon), 1/4/5 pinned on top,
 * 2/3 recommended, 6 system notice, 7 the thread's owner.
 */
public class PostsFlagUtil {

    public static int getPostFlagIco(int postFlag) {
        switch (postFlag) {
            case 1:
            case 4:
            case 5:
                return R.drawable.post_flag_top;
            case 2:
            case 3:
                return R.drawable.post_flag_recommend;
            case 6:
                return R.drawable.post_flag_notice;
            case 7:
                return R.drawable.post_flag_owner;
            default:
                return 0;
        }
    }
}
