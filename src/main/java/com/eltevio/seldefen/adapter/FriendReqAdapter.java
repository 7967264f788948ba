/*
 * Lists friend requests; each row shows the requester's avatar, name, one of two fixed labels
 * chosen by the flag, and a formatted request time. The adapter keeps the given list reference. It
 * looks up the row's child views on every bind instead of caching them in a holder.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.FriendReqInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.eltevio.seldefen.util.TimeTool;

import selnotia.seldefen.R;

import java.util.List;

public class FriendReqAdapter extends BaseAdapter {
	
	private List<FriendReqInfo> friendReqInfos;
	private LayoutInflater inflater;
	private Context context;
	BitmapUtils bitmapUtils;
	
	
	
	public FriendReqAdapter(Context context, List<FriendReqInfo> friendReqInfos) {
		super();
		this.context = context;
		this.friendReqInfos = friendReqInfos;
		this.inflater = LayoutInflater.from(this.context);
		bitmapUtils = new BitmapUtils(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getView still need a non-null list.
		return friendReqInfos != null ? friendReqInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return friendReqInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendReqInfo info = friendReqInfos.get(position);
		if(convertView == null){
			convertView = inflater.inflate(R.layout.friend_req_item, null);
		}
		ImageView head = (ImageView) convertView.findViewById(R.id.req_head);
		String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getTx_id());
		bitmapUtils.display(head, url);
		TextView reqUserName = (TextView) convertView.findViewById(R.id.req_name);
		reqUserName.setText(info.getUser_name());
		TextView reqFlag = (TextView) convertView.findViewById(R.id.req_flag);
		// A flag of 1 selects the first label, and any other value selects the second.
		if(info.getFlag() == 1){
			reqFlag.setText("请求加您为网友");
		}else{
			reqFlag.setText("请求加您为朋友");
		}
		TextView reqTime = (TextView) convertView.findViewById(R.id.req_titme);
		// The time is multiplied by 1000 in long arithmetic before formatting.
		reqTime.setText(""+TimeTool.getFriedlyTimeStr(info.getTime() * 1000L));
		// The tag becomes the bound FriendReqInfo, replacing the previous one on a recycled row.
		convertView.setTag(info);
		return convertView;
	}

}
