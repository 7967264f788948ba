/*
 * Lists RecommendFriends rows over the list given to the constructor, showing each friend's
 * avatar, name and a title taken from the friend's dynamic JSON. The adapter never changes the
 * list, and a null list counts as no rows.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.RecommendFriends;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.widget.CircleImageView;

import selnotia.seldefen.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFriendAdapter extends BaseAdapter{

	private List<RecommendFriends> friends;
	private LayoutInflater inflater;
	BitmapUtils bitmapUtils;
	private Context context;

	public RecommendFriendAdapter(Context context, List<RecommendFriends> friends) {
		this.context = context;
		this.friends = friends;
		this.inflater = LayoutInflater.from(context); 
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return friends != null ? friends.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recommend_friends_item, null);
		}
		RecommendFriends recommendFriends = friends.get(position);
		CircleImageView head = (CircleImageView) convertView.findViewById(R.id.recom_friend_head);
		
		// No default avatar is used: the URL is always built from tx_id, whatever its value.
		String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, recommendFriends.getTx_id());
		bitmapUtils.display(head,url);
		
		TextView name = (TextView) convertView.findViewById(R.id.recom_friend_name);
		TextView dynamic = (TextView) convertView.findViewById(R.id.recom_friend_dynamic);
		name.setText(recommendFriends.getName());
		// Clearing first keeps a recycled row from showing the previous friend's title when this
		// friend has none.
		dynamic.setText("");
		// Skips both a null dynamic and the literal text null. Otherwise, for example,
		// {"title":"Hi"} shows Hi. Text that is not JSON, or JSON without a title, throws a
		// JSONException, which is printed and leaves the line empty.
		if (recommendFriends.getDynamic() != null
				&& !recommendFriends.getDynamic().equals("null")) {
			String dt = recommendFriends.getDynamic();
			try {
				JSONObject jsonObject = new JSONObject(dt);
				if (null != jsonObject) {
					dynamic.setText(jsonObject.getString("title"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		convertView.setTag(recommendFriends);

		return convertView;
	}

}
