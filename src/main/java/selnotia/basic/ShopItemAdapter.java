/*
 * Feeds a list widget from a list of ShopItemInfo entries, one row per entry, using the shop_item3
 * layout. getView builds a row's view holder once and stores it as the view's tag, so a recycled
 * row skips the findViewById lookups. On each bind it copies the logo, name, distance, notice,
 * extra info and address into the row, and shows the like image only for collected entries. The
 * list is held by reference, so changes to it appear once the widget is told to refresh.
 */
package selnotia.basic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;

import java.util.List;

public class ShopItemAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	/**
	 * Positions index straight into this list for count, item and row lookups, so it must not be
	 * null.
	 */
	private List<ShopItemInfo> applicationItemInfoList;

	public ShopItemAdapter(Context context, List<ShopItemInfo> list) 
	{
		applicationItemInfoList = list;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() 
	{
		return applicationItemInfoList.size();
	}

	public Object getItem(int position) 
	{
		return applicationItemInfoList.get(position);
	}

	public long getItemId(int position) 
	{
		// The position doubles as the row id, so ids change if the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;
		if(convertView == null)
		{//setTag在这里用来保存之前调用findViewById的结果
			convertView = layoutInflater.inflate(R.layout.shop_item3, null);	
			viewHolder = new ViewHolder();
			viewHolder.logo = (ImageView)convertView.findViewById(R.id.ShopItemLogo);
			viewHolder.name = (TextView)convertView.findViewById(R.id.shop_name);
			viewHolder.name.getPaint();
			viewHolder.distance = (TextView)convertView.findViewById(R.id.DistanceText);
			viewHolder.notice = (TextView)convertView.findViewById(R.id.shop_notice);
			viewHolder.info = (TextView)convertView.findViewById(R.id.shop_item_etcinfo);
			viewHolder.addr = (TextView)convertView.findViewById(R.id.shop_addr);
			viewHolder.likeImg = (ImageView)convertView.findViewById(R.id.like_img);
			convertView.setTag(viewHolder);
		}
		else 
		{
			// A recycled row already carries the holder built when it was first inflated.
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		//各控件赋值
		ShopItemInfo info = applicationItemInfoList.get(position);
		viewHolder.logo.setBackgroundDrawable(applicationItemInfoList.get(position).getLogo());
		viewHolder.name.setText(applicationItemInfoList.get(position).getName());
		viewHolder.distance.setText(applicationItemInfoList.get(position).getDistance());
		viewHolder.notice.setText(applicationItemInfoList.get(position).getNotice());
		viewHolder.info.setText(applicationItemInfoList.get(position).getInfo());
		// The address is shown with an "@" prefix, e.g. Main St is shown as @Main St.
		viewHolder.addr.setText(
				"@"+applicationItemInfoList.get(position).getAddress());

		// likeImg is set both ways on every bind, because a recycled row may still show the
		// previous entry's state.
		if(info.getBCollect()){
			viewHolder.likeImg.setVisibility(View.VISIBLE);
		}else{
			viewHolder.likeImg.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	private class ViewHolder {
		ImageView logo;
		ImageView likeImg;
		TextView distance;
		TextView name;
		TextView notice;
		TextView info;
		TextView addr;
	}

}
