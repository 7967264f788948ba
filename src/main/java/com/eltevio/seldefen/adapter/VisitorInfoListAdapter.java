/*
 * Lists the users who liked a post, with an avatar, a name and a time for each. It keeps no
 * ViewHolder, so getView looks up its child views on every bind.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.VisitorInfo;
import com.eltevio.seldefen.util.TimeTool;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.widget.CircleImageView;

import selnotia.seldefen.R;

import java.util.List;

/**
 * 海贝获赞人列表数据适配器
 */
public class VisitorInfoListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<VisitorInfo> visitorInfos;
	BitmapUtils bitmapUtils;

	public VisitorInfoListAdapter(Context context,
			List<VisitorInfo> visitorInfos) {
		super();
		this.context = context;
		this.visitorInfos = visitorInfos;
		bitmapUtils = new BitmapUtils(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (visitorInfos != null)
			return visitorInfos.size();
		return 0;
	}

	@Override
	public Object getItem(int arg0) {
		return visitorInfos.get(arg0);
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
		final VisitorInfo visitorInfo = visitorInfos.get(position);
		CircleImageView imageView = (CircleImageView) convertView.findViewById(R.id.support_user_tx);

		// A null id or "0" means there is no uploaded avatar, and the default head drawable is
		// shown as the background instead.
		if(visitorInfo.getTx_id() != null && !visitorInfo.getTx_id().equals("0"))
		{
			final String url2 = UrlApi.getImgUrl(context,R.string.comm_cut_img_url, visitorInfo.getTx_id());
			bitmapUtils.display(imageView, url2);
		}
		else
		{
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_head));
		}
	

		// 设置用户昵称
		TextView nameText = (TextView) convertView.findViewById(R.id.support_user_name);
		// Prefixing with an empty string makes a null name show as the text "null" rather than
		// throwing.
		nameText.setText(""+ visitorInfo.getName());
		// 设置海贝获赞时间
		TextView timeText= (TextView) convertView.findViewById(R.id.support_time);
		// The save time is a numeric string in seconds. Null counts as 0, and a non-numeric value
		// makes Long.parseLong throw.
		timeText.setText(""
				+ TimeTool.getFriedlyTimeStr((visitorInfo.getSave_time()!=null? Long.parseLong(visitorInfo
						.getSave_time()) : 0) * 1000));
		// The tag holds the item itself, so code that has only the row view can get the
		// VisitorInfo back.
		convertView.setTag(visitorInfo);
		return convertView;
	}
}
