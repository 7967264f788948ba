/*
 * Shows a shop's services as rows of image, name, description and price. Data comes in through
 * setData (replace), clearData (replace only when non-empty) or addData (append), each followed by
 * notifyDataSetChanged so the list redraws. getView binds each row from the adapter-owned list
 * using a ViewHolder cached on the row's tag.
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
import com.eltevio.seldefen.entity.ShopServicesInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class ShopServicesAdapter extends BaseAdapter {
	private List<ShopServicesInfo> list;
	private Context mContext;
	private BitmapUtils bitmapUtils;

	public ShopServicesAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		bitmapUtils = new BitmapUtils(mContext);
		list = new ArrayList<ShopServicesInfo>();
	}

	/**
	 * Unlike clearData, a non-null empty list is accepted here and empties the adapter.
	 */
	public void setData(List<ShopServicesInfo> shopList) {
		if (list != null && shopList != null) {
			list.clear();
			list.addAll(shopList);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * A null or empty dataList is ignored and the current services stay shown.
	 */
	public void clearData(List<ShopServicesInfo> dataList) {
		if (dataList != null && dataList.size() > 0) {
			list.clear();
			list.addAll(dataList);
			this.notifyDataSetChanged();
		}
	}

	public void addData(List<ShopServicesInfo> dataList) {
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
		// The row is inflated without a parent, and its four child views are looked up once and
		// kept in the holder so reused rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.shop_service_item_layout, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.ServiceImg);
			holder.shopName = (TextView) convertView.findViewById(R.id.name);
			holder.shopNotice = (TextView) convertView.findViewById(R.id.desc);
			holder.shopPrice = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Loading is gated on img_id being non-null and not "0", and the URL itself is built
		// from img_id.
		if (list.get(position).getImg_id() != null
				&& !list.get(position).getImg_id().equals("0")) {
			String thumb_img_url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url,
					list.get(position).getImg_id());
			bitmapUtils.display(holder.iv, thumb_img_url);
		} else {
			// The default image replaces whatever a recycled row last showed.
			holder.iv.setImageResource(R.drawable.life_img_default);
		}
		holder.shopName.setText(list.get(position).getName() + "");
		holder.shopNotice.setText(list.get(position).getInfo() + "");
		// The price is prefixed with the yuan sign; a null price shows as "￥null".
		holder.shopPrice.setText("￥"+list.get(position).getPrice());
		return convertView;
	}

	class ViewHolder {
		ImageView iv;
		TextView shopName;
		TextView shopNotice;
		TextView shopPrice;
	}
}
