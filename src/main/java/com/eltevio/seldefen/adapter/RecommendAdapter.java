/*
 * Lists RecommendInfo rows, filling each row's picture, kind, counts and description from the item
 * at bind time. The list may be null, in which case the adapter reports no rows until addData
 * creates one.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.RecommendInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.widget.RoundImageView;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class RecommendAdapter extends BaseAdapter{

	private List<RecommendInfo> recommendList;
	private LayoutInflater inflater;
	private Context context;
	BitmapUtils bitmapUtils;
	
	public RecommendAdapter(Context context, List<RecommendInfo> recommendList) {
		super();
		this.context = context;
		this.recommendList = recommendList;
		inflater = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(context);
	}
	
	/**
	 * Appends into the list given to the constructor when there is one, so that caller's list
	 * grows too. It does not call notifyDataSetChanged, so callers must do so to show the new
	 * rows.
	 */
	public void addData(List<RecommendInfo> recommendList) {
		if (recommendList != null && recommendList.size() > 0) {
			if (this.recommendList != null) {
				this.recommendList.addAll(recommendList);
			} else {
				this.recommendList = new ArrayList<RecommendInfo>();
				this.recommendList.addAll(recommendList);
			}
		}
	}
	
	@Override
	public int getCount() {
		
		return recommendList != null ? recommendList.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		
		return recommendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up on every bind rather than cached; only the row view itself is
		// recycled.
		RecommendInfo info = recommendList.get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recommend_item, null);
		}
		
		RoundImageView roundImageView = (RoundImageView) convertView.findViewById(R.id.recom_head_view);
		// An empty or "0" image id shows the bundled logo; any other id is turned into a cut-image
		// URL and loaded by bitmapUtils.
		if(TextUtils.isEmpty(info.getImg_id()) || info.getImg_id().equals("0")){
			roundImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.section_channel_logo));
		}else {
			String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getImg_id());
			bitmapUtils.display(roundImageView,url);
		}	
		
		TextView recom_name = (TextView) convertView.findViewById(R.id.recom_name);
		recom_name.setText(info.getKind());
		
		TextView recom_num1 = (TextView) convertView.findViewById(R.id.recom_num1);
		recom_num1.setText(info.getUser_num()+"");
		
		TextView recom_num = (TextView) convertView.findViewById(R.id.recom_num2);
		recom_num.setText(info.getRecom_num()+"");
		
		TextView recom_desc = (TextView) convertView.findViewById(R.id.recom_desc);
		recom_desc.setText(info.getDesc());
		
		// The tag carries the bound RecommendInfo and is overwritten on each bind, so it matches
		// the item the row now shows.
		convertView.setTag(info);
		
		return convertView;
	}

}
