package com.eltevio.seldefen.entity.api;

/**
 * Reply of pindao_news_user_pindaolist2_url: the user's channels with their latest posts.
 */
public class SectionNewsApi extends PinDaoListApi {
}
