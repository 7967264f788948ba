package com.eltevio.seldefen.entity;

/**
 * A post in the plist of a channel's home page (new_channel_home_url).
 */
public class HotPosts {
    private String post_id;
    private String subject;

}
