/*
 * Feeds a list widget with one shop_order_item row per ShopOrderInfo, reusing a view holder stored
 * as the row's tag. Each bind writes the shop name with the amount, a status label derived from
 * the two reply flags in its own colour, a friendly time from the save time, and the user's name
 * and address.
 */
package selnotia.basic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;

import java.util.List;

public class ShopOrderInfoAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private List<ShopOrderInfo> shopOrderInfoList;

	public ShopOrderInfoAdapter(Context context, List<ShopOrderInfo> list) 
	{
		shopOrderInfoList = list;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() 
	{
		return shopOrderInfoList.size();
	}

	public Object getItem(int position) 
	{
		return shopOrderInfoList.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}

	private class ViewHolder {
		TextView name;
		TextView status;
		TextView time;
		TextView user_info;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;
		if(convertView == null)
		{//setTag在这里用来保存之前调用findViewById的结果
			convertView = layoutInflater.inflate(R.layout.shop_order_item, null);	
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView)convertView.findViewById(R.id.name);
			viewHolder.status = (TextView)convertView.findViewById(R.id.status);
			viewHolder.time = (TextView)convertView.findViewById(R.id.save_time);
			viewHolder.user_info = (TextView)convertView.findViewById(R.id.user_info);
			convertView.setTag(viewHolder);
		}
		else 
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		//各控件赋值
		ShopOrderInfo info = shopOrderInfoList.get(position);
		viewHolder.name.setText(info.getShopName()+"(￥"+info.getMoney()+")");
		
		// Refused wins over accepted: refuse set gives refused, reply alone gives accepted, and
		// neither leaves the order unprocessed.
		String status="[未处理]";
		if(info.getRefuseBack()||info.getReplyBack()){
			if(info.getRefuseBack()){
				status = "[已拒绝]";
			}else{
				status = "[已接受]";
			}
		}
		viewHolder.status.setText(status);
		
		// Colours are opaque ARGB values: red for refused, green for unprocessed and blue for
		// accepted.
		if(status.equals("[已拒绝]")){
			viewHolder.status.setTextColor(0xffff0000);
			
		}else if(status.equals("[未处理]")){
			viewHolder.status.setTextColor(0xff0a9d3b);
		}else{
			viewHolder.status.setTextColor(0xff396cb6);
		}
		// The save time is scaled from seconds to milliseconds, e.g. 60 becomes 60000.
		viewHolder.time.setText(TimeTool.getFriedlyTimeStr(info.getSaveTime()*1000));
		viewHolder.user_info.setText(info.getUser()+","+info.getAddress());
		
		return convertView;
	}

}
