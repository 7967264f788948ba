/*
 * Feeds a ListView with LifeListInfo rows, each shown as a logo image and a title. Callers push a
 * new list through setData, which copies it into the adapter's own list and triggers a redraw.
 * getView then binds each row, reusing recycled row views through a ViewHolder kept in the view's
 * tag and loading remote thumbnails through BitmapUtils.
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
import com.eltevio.seldefen.entity.LifeListInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class LifeAdapter extends BaseAdapter {
	private List<LifeListInfo> list;
	private Context mContext;
	private BitmapUtils bitmapUtils;

	public LifeAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		bitmapUtils = new BitmapUtils(mContext);
		list = new ArrayList<LifeListInfo>();
	}

	/**
	 * The items are copied rather than the caller's list kept, so later changes to the caller's
	 * list show only after another setData call; a null argument leaves the shown rows untouched.
	 */
	public void setData(List<LifeListInfo> lifeList) {
		if (list != null && lifeList != null) {
			list.clear();
			list.addAll(lifeList);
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
		// The row id is just the position, so ids do not stay with an item when the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.life_item_layout, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.life_item_logo);
			holder.tv = (TextView) convertView.findViewById(R.id.life_item_title);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An img_id of null or "0" means no image: the drawable is cleared so a recycled row does
		// not keep an earlier thumbnail, and the default picture is set as the background.
		if (list.get(position).getImg_id() == null
				|| (list.get(position).getImg_id() != null && list.get(position)
						.getImg_id().equals("0"))) {
			holder.iv.setImageDrawable(null);
			holder.iv.setBackgroundResource(R.drawable.life_img_default);
		} else {
			String thumb_img_url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url,
					list.get(position).getImg_id());
			bitmapUtils.display(holder.iv, thumb_img_url);
		}
		// Appending "" turns a null title into the text "null" instead of passing null to setText.
		holder.tv.setText(list.get(position).getTitle() + "");

		return convertView;
	}

	class ViewHolder {
		ImageView iv;
		TextView tv;
	}
}
