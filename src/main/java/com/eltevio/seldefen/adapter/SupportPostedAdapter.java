/*
 * Lists the users who praised a post, each row with an avatar loaded from an image id, a name and
 * how long ago the praise happened. Views are looked up on every bind, and the row's tag is set to
 * the bound SupportPosted.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.SupportPosted;
import com.eltevio.seldefen.util.TimeTool;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.widget.CircleImageView;

import selnotia.seldefen.R;

import java.util.List;

/**
 * 
 * 点赞actadapter适配器
 * 
 * */
public class SupportPostedAdapter extends BaseAdapter {

	private List<SupportPosted> supportPostedList;
	private Context context;
	private LayoutInflater inflater;
	BitmapUtils bitmapUtils;

	public SupportPostedAdapter(Context context,
			List<SupportPosted> supportPostedList) {
		this.context = context;
		this.supportPostedList = supportPostedList;
		this.inflater = LayoutInflater.from(context);
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows and getItem and getView are never
		// asked for a position.
		return supportPostedList != null ? supportPostedList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return supportPostedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.support_posted_item, null);
		}

		SupportPosted supportPosted = supportPostedList.get(position);

		CircleImageView commentIcon = (CircleImageView) convertView
				.findViewById(R.id.support_user_tx); // 用户头像

		// 取用户头像
		String img_id = supportPosted.getImg_id();

		// The avatar URL is rebuilt on each bind from the image id and a URL template string
		// resource.
		String imgUrl = UrlApi.getImgUrl(context, R.string.comm_cut_img_url,
				img_id);
		// 下载用户头像
		bitmapUtils.display(commentIcon, imgUrl);

		TextView supportUserName = (TextView) convertView
				.findViewById(R.id.support_user_name); // 用户名
		supportUserName.setText(supportPosted.getName());

		TextView supportTime = (TextView) convertView.findViewById(R.id.support_time);
		// praise_time is a string of seconds, parsed and multiplied by 1000, so "120" becomes
		// 120000 ms. A null time becomes 0, and a non-numeric one makes parseLong throw.
		supportTime.setText(TimeTool.getFriedlyTimeStr(1000
				* (supportPosted.getPraise_time() != null ? Long
						.parseLong(supportPosted.getPraise_time()) : 0
						)) + "");

		convertView.setTag(supportPosted);

		return convertView;
	}

}
