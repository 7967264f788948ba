/*
 * Binds a list of shop message records to the rows of a list widget. The framework calls getCount
 * and getView. getView reuses a recycled row when one is passed in, gets its cached child views
 * back through the tag, and fills in user, message, time and avatar from the record at that
 * position.
 */
package selnotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;

import java.util.List;

public class ShopMsgInfoAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<ShopMsgInfo> shopServiceInfoList;
	private class ViewHolder {
        ImageView img;
        TextView user;
        TextView msg;
        TextView time;
    }
	
	public ShopMsgInfoAdapter(Context context, List<ShopMsgInfo> data) {
		shopServiceInfoList = data;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return shopServiceInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return shopServiceInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View bkView;
		ShopMsgInfo shopMsgInfo;
		
		shopMsgInfo = shopServiceInfoList.get(position);
		// Single item' structure
		if (convertView == null) {
			// Inflate the layout and look up child views only for a fresh row; the holder stored
			// in the tag saves those lookups when the row is recycled.
			bkView = layoutInflater.inflate(R.layout.msg_shop_item, null);
			viewHolder = new ViewHolder();
			viewHolder.user = (TextView) bkView.findViewById(R.id.user_name);
			viewHolder.msg = (TextView) bkView.findViewById(R.id.msg);
			viewHolder.time = (TextView) bkView.findViewById(R.id.msg_time);
			viewHolder.img = (ImageView) bkView.findViewById(R.id.touxiang);
			
			bkView.setTag(viewHolder);
		} else {
			bkView = convertView;
			viewHolder = (ViewHolder)bkView.getTag();
			
		} 
		// values
		viewHolder.user.setText(shopMsgInfo.getUser());
		// The message is wrapped in full-width parentheses and the time in square brackets, so a
		// time of 10:30 shows as [10:30].
		viewHolder.msg.setText("（" + shopMsgInfo.getMsg() + "）");
		viewHolder.time.setText("["+ shopMsgInfo.getTime() + "]");
		// Clearing the image when there is none stops a recycled row from showing the avatar of
		// the item it displayed before.
		if(shopMsgInfo.getImg() != null)
			viewHolder.img.setImageDrawable(shopMsgInfo.getImg());
		else
			viewHolder.img.setImageDrawable(null);
		
		return bkView;
	}

}
