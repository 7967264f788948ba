/*
 * Backs a list of shops, each row showing a logo, name, notice, address and a formatted distance.
 * The rows can be replaced with setData or clearData, or grown with addData for paging, and each
 * change that is applied calls notifyDataSetChanged. getView inflates a row once, caches its five
 * child views in a ViewHolder on the view's tag, and rebinds them when the row is reused.
 */
package com.eltevio.seldefen.adapter.life;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.ShopInfo;
import com.eltevio.seldefen.util.format.MyFormat;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends BaseAdapter {
	private List<ShopInfo> list;
	private Context mContext;
	private BitmapUtils bitmapUtils;

	public ShopListAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		bitmapUtils = new BitmapUtils(mContext);
		list = new ArrayList<ShopInfo>();
	}

	public void setData(List<ShopInfo> shopList) {
		// An empty shopList is ignored, so the adapter keeps showing the previous shops rather
		// than going blank.
		if (list != null && shopList.size() > 0) {
			list.clear();
			list.addAll(shopList);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the current rows with dataList; a null or empty dataList leaves them in place, so
	 * this call never empties the adapter.
	 */
	public void clearData(List<ShopInfo> dataList) {
		if (dataList != null && dataList.size() > 0) {
			list.clear();
			list.addAll(dataList);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Appends to the end, so positions of rows already shown do not change; for example 20 rows
	 * plus a page of 10 gives a getCount() of 30.
	 */
	public void addData(List<ShopInfo> dataList) {
		if (dataList != null && dataList.size() > 0) {
			list.addAll(dataList);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.shop_list_item_layout, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.shop_item_logo);
			holder.tv = (TextView) convertView.findViewById(R.id.shop_name);
			holder.shopNotice=(TextView) convertView.findViewById(R.id.shop_notice);
			holder.address=(TextView) convertView.findViewById(R.id.shop_addr);
			holder.distance=(TextView) convertView.findViewById(R.id.shop_item_distance_tv);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only a non-null img_id other than "0" is turned into a thumbnail URL; otherwise the
		// default logo is set as the image, which also replaces any thumbnail left on a recycled
		// row.
		if (list.get(position).getImg_id() != null
				&& !list.get(position).getImg_id().equals("0")) {
			String thumb_img_url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url,
					list.get(position).getImg_id());
			bitmapUtils.display(holder.iv, thumb_img_url);
		} else {
			holder.iv.setImageResource(R.drawable.life_img_default);
		}
		holder.tv.setText(list.get(position).getName() + "");
		holder.shopNotice.setText(list.get(position).getShop_notice()+"");
		holder.address.setText(list.get(position).getAddress()+"");
		// The raw distance is passed to MyFormat.getFriendlyDistance for display, without the ""
		// concatenation used for the other fields.
		holder.distance.setText(MyFormat.getFriendlyDistance(list.get(position).getDistance()));
		return convertView;
	}

	class ViewHolder {
		ImageView iv;
		TextView tv;
		TextView shopNotice;
		TextView address;
		TextView distance;
	}
}
