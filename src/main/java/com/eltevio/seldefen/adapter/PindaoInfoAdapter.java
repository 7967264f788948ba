/*
 * Shows PindaoInfo entries as rows with an icon loaded from a URL, a title and a description. No
 * view holder is used: every binding looks the three views up again, and the row's tag is set to
 * the bound PindaoInfo.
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
import com.eltevio.seldefen.entity.PindaoInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.List;

/**
 * 频道简单信息列表的Adapter类
 */
public class PindaoInfoAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private Context context;
	private List<PindaoInfo> pindaoInfos;
	private BitmapUtils bitmapUtils;

	public PindaoInfoAdapter(Context ctx, List<PindaoInfo> list) {
		this.context = ctx;
		this.pindaoInfos = list;
		inflater = LayoutInflater.from(context);

		bitmapUtils = new BitmapUtils(ctx);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return pindaoInfos != null? pindaoInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return pindaoInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is. All of its views are rebound below, so nothing from the
		// earlier item remains visible.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.check_pindao_item, null);
		}
		PindaoInfo pindaoInfo = pindaoInfos.get(position);
		ImageView pindaoImg = (ImageView) convertView.findViewById(R.id.pindao_img);
		// The icon URL is built from the item's image id with the shared cut-image URL template,
		// and BitmapUtils loads it into the view.
		String iconUrl = UrlApi.getImgUrl(context,R.string.comm_cut_img_url,pindaoInfo.getImg_id());
		bitmapUtils.display(pindaoImg, iconUrl);
		
		TextView pindaoName = (TextView) convertView.findViewById(R.id.pindao_name);
		pindaoName.setText(pindaoInfo.getTitle());
		
		TextView pindaoDesc = (TextView) convertView.findViewById(R.id.pindao_desc);
		pindaoDesc.setText(pindaoInfo.getDesc());
		
		// The tag is overwritten on every binding, so it always holds the item currently shown in
		// the row.
		convertView.setTag(pindaoInfo);
		return convertView;
	}


}
