/*
 * Binds Locaddress entries to place rows, showing the title, or the address when the title is
 * empty. It marks the row whose title or address matches the chosen value stored in
 * Variable.selectAddress. Each row's ViewHolder also keeps its Locaddress, which the list's click
 * handler reads back through the view tag.
 */
package com.cyvara;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;

import java.util.List;

/**
 * 选择地址适配器
 * 
 */
public class SelectAddressAdapter extends BaseAdapter {
	private List<Locaddress> locaddresses;
	private LayoutInflater inflater; 
	private Context context;
	public SelectAddressAdapter(Context context,List<Locaddress> l) {
		this.context = context;
		this.locaddresses = l;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return locaddresses != null ? locaddresses.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return locaddresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public class ViewHolder 
	{
		public TextView titleText;// 标题
		public TextView distance;//距离
		public ImageView imageView; //图标
		public Locaddress  locaddress;
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		// Read before inflating, so an out-of-range position fails here.
		Locaddress locaddress = locaddresses.get(position);
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.app_select_addr_item, null);
		}
		// A new holder on every bind, even for reused views, so the tag always refers to this
		// position's Locaddress.
		ViewHolder holder = new ViewHolder();
		holder.titleText = (TextView) convertView.findViewById(R.id.select_address_title);
		holder.distance = (TextView) convertView.findViewById(R.id.select_address_distance); 
		holder.imageView = (ImageView) convertView.findViewById(R.id.select_address_images); 
		holder.locaddress = locaddress;
		
		// A null title, the literal "null", or a blank title falls back to the address, e.g. a
		// title of "  " shows the address in black.
		if(locaddress.title==null || locaddress.title.equals("null")||locaddress.title.trim().equals("")){  //如果title 为空
			    holder.titleText.setText(locaddress.address);
			    holder.titleText.setTextColor(context.getResources().getColor(R.color.select_black));  //黑色
		}else if(locaddress.title.equals("不显示位置"))
		{
			// The no-location entry is shown in blue.
			holder.titleText.setText(locaddress.title);
			holder.titleText.setTextColor(context.getResources().getColor(R.color.select_blue));  //蓝色
		}else
		{
			holder.titleText.setText(locaddress.title);

			holder.titleText.setTextColor(context.getResources().getColor(R.color.select_black));  //黑色
		}
		
		String strImages  =null;   
		strImages = Variable.selectAddress.get("selectAddress");//选择的地址
		// Cleared first so a reused row does not keep a check mark from another place.
		holder.imageView.setBackgroundDrawable(null);
		
		if(strImages!=null) 
		{ 
			// Matches the chosen value against either the title or the address.
			if(strImages.equals(locaddress.title) ||strImages.equals(locaddress.address))
			{
				holder.imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sure_addr_ico));
			}
		}
		convertView.setTag(holder);
		return convertView;
	}

}
