/*
 * Lists ShopServiceInfo entries as rows with an image, name, price, description and a quantity
 * with plus and minus controls. getView rebinds a tagged view holder and attaches new listeners
 * bound to the row's entry. Pressing plus or minus parses the entry's number text, changes it,
 * stores it back as text and calls notifyDataSetChanged, so the list redraws from the updated
 * entries. The number text must parse as an int; otherwise parsing throws.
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
import selnotia.util.MyLog;
import selnotia.widget.ImageViewComm;

import java.util.List;

public class ShopServiceInfoAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private List<ShopServiceInfo> shopServiceInfoList;
	public String tag="ShopServiceInfoAdapter-TAG";

	public ShopServiceInfoAdapter(Context context, List<ShopServiceInfo> list) 
	{
		shopServiceInfoList = list;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() 
	{
		return shopServiceInfoList.size();
	}

	public Object getItem(int position) 
	{
		return shopServiceInfoList.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}
	
	private class ViewHolder {
		ImageView img;
		View minus;
		View plus;
		TextView name;
		TextView number;
		TextView price;
		TextView yuding;
		TextView desc;
		View numOpView;
	}

	//吞掉数量区域的点击
	View.OnClickListener defaultListener = new View.OnClickListener(){
		public void onClick(View v) {
		}
	};
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The listeners created below are bound to this entry and replaced on every bind, so a
		// recycled row never changes the entry it showed before.
		final ShopServiceInfo tmpInfo = shopServiceInfoList.get(position);
		ViewHolder viewHolder;
		if(convertView == null)
		{//setTag在这里用来保存之前调用findViewById的结果
			convertView = layoutInflater.inflate(R.layout.shop_service_color, null);	
			viewHolder = new ViewHolder();
			viewHolder.img = (ImageView)convertView.findViewById(R.id.ServiceImg);
			viewHolder.minus = (View)convertView.findViewById(R.id.minus);
			viewHolder.plus = (View)convertView.findViewById(R.id.plus);
			viewHolder.name = (TextView)convertView.findViewById(R.id.name);
			viewHolder.number = (TextView)convertView.findViewById(R.id.number);
			viewHolder.price = (TextView)convertView.findViewById(R.id.price);
			viewHolder.yuding = (TextView)convertView.findViewById(R.id.yuding);
			viewHolder.desc = (TextView)convertView.findViewById(R.id.desc);
			viewHolder.numOpView = (View)convertView.findViewById(R.id.num_op);
			convertView.setTag(viewHolder);
		}
		else 
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		//各控件赋值
		((ImageViewComm)viewHolder.img).setImageInfo(tmpInfo.img_id, true);
		viewHolder.img.setBackgroundDrawable(tmpInfo.getImg());
		viewHolder.minus.setVisibility(View.INVISIBLE);
		viewHolder.name.setText(tmpInfo.getName());
		viewHolder.price.setText(tmpInfo.getPrice());
		viewHolder.number.setText(tmpInfo.getNumber());
		String info = tmpInfo.getInfo();
		// The literal text "null" from the data is shown as an empty description.
		if(info!=null && info.equals("null") )
			info = "";
		viewHolder.desc.setText(info);
		int iNum = Integer.parseInt(tmpInfo.getNumber());
		if(iNum!=0)
			viewHolder.minus.setVisibility(View.VISIBLE);
		
		viewHolder.minus.setVisibility(View.VISIBLE);
		
		//添加Listener
		viewHolder.minus.setOnClickListener(
				new MyMinusListener(tmpInfo));
		viewHolder.plus.setOnClickListener(
				new MyPlusListener(tmpInfo)
				);
		viewHolder.numOpView.setOnClickListener(defaultListener);
		return convertView;
	}

	class MyPlusListener implements View.OnClickListener{
		ShopServiceInfo info = null;
		public MyPlusListener(ShopServiceInfo pInfo){
			info = pInfo;
		}
		public void onClick(View v) {
			// A negative count is raised to 0 first, so plus from -2 gives 1.
			int iNum = Integer.parseInt(info.getNumber());
			if(iNum < 0)
				iNum = 0;
			iNum += 1;
			info.setNumber(""+iNum);
			MyLog.d(tag, "plus-onclick:"+iNum);
			notifyDataSetChanged();
		}
	}
	
	class MyMinusListener implements View.OnClickListener{
		ShopServiceInfo info = null;
		public MyMinusListener(ShopServiceInfo pInfo){
			info = pInfo;
		}
		public void onClick(View v) {
			int iNum = Integer.parseInt(info.getNumber());
			// The count never drops below 0: 1 gives 0, 0 stays 0, and a negative count is left as
			// it is.
			if(iNum > 0)
				iNum -= 1;
			info.setNumber(""+iNum);
			MyLog.d(tag, "minus-onclick:"+iNum);
			notifyDataSetChanged();
		}
	}
	
}
