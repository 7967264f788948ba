/*
 * Binds the user's address list to rows that each show a radio button, name, phone, address and a
 * delete icon. getView recycles rows through a holder kept in the tag, then sets the labelled text
 * and selection state from the record at that position. Clicks on the delete icon or the radio
 * button go back to the hosting address list activity, with the row position, and the activity
 * handles the change.
 */
package selnotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import selnotia.basic.UserAddrListActivity;
import selnotia.seldefen.R;

import java.util.List;

// User Address
public class UserAddrInfoAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater = null;
	private List<UserAddrInfo> userAddrInfoList = null;
	private UserAddrListActivity  activity = null;
	private class ViewHolder {
        TextView name;
        TextView address;
        TextView phone;
        ImageView del;
        RadioButton select = null;;
		
    }
	public UserAddrInfoAdapter(Context context, List<UserAddrInfo> data) {
		userAddrInfoList = data;
		layoutInflater = LayoutInflater.from(context);
		// The context must be the address list activity, because any other context makes this cast
		// throw ClassCastException.
		activity = (UserAddrListActivity)context;
	}
	
	@Override
	public int getCount() {
		return userAddrInfoList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return userAddrInfoList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserAddrInfo ua_info;

		// Captured as final so the click listeners below can report which row was tapped.
		final int iPos = position;
		
		ViewHolder viewHolder;
		View bkView = convertView;
		
		ua_info = userAddrInfoList.get(position);
		
		// Single item' structure
		if (convertView == null) {
			bkView = layoutInflater.inflate(R.layout.user_addr_item, null);
			viewHolder = new ViewHolder();
			viewHolder.select = (RadioButton) bkView.findViewById(R.id.select_btn);
			viewHolder.name = (TextView) bkView.findViewById(R.id.name);
			viewHolder.phone = (TextView) bkView.findViewById(R.id.phone);
			viewHolder.address = (TextView) bkView.findViewById(R.id.address);
			viewHolder.del = (ImageView) bkView.findViewById(R.id.del);
			bkView.setTag(viewHolder);
		} else {
			bkView = convertView;
			viewHolder = (ViewHolder)bkView.getTag();
			
		} 
		
		// values
		viewHolder.select.setChecked(ua_info.getSelected());
		viewHolder.name.setText("称呼:" + ua_info.getName());
		viewHolder.phone.setText("电话:" + ua_info.getPhone());
		viewHolder.address.setText("地址:" + ua_info.getAddress());
		

		// New listeners replace the ones set the last time this row was bound, so a recycled row
		// reports its current position and not an old one.
		viewHolder.del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.processDelAddr(iPos);
			}
		});
		
		viewHolder.select.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				activity.setSelectItem(iPos);
			}
			
		});
		
		return bkView;
	}
}
