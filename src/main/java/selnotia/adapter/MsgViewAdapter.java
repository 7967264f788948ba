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

/**
 * Chat list adapter that picks a right or left bubble layout per message.
 */
public class MsgViewAdapter extends BaseAdapter {
	public String tag = "MsgViewAdapter-TAG";
	private LayoutInflater leftLayoutInflater;
	private LayoutInflater rightLayoutInflater;
	private List<MsgViewInfo> msgViewList;
	
	private class ViewHolder {
        TextView userName;
        TextView msg;
        TextView msgTime;
        ImageView touxiang;
    }
	
	public MsgViewAdapter(Context context, List<MsgViewInfo> data) {
		msgViewList = data;
		// Both inflaters come from the same context; the separate fields only name the two
		// layouts.
		leftLayoutInflater = LayoutInflater.from(context);
		rightLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	/** How many items are in the data set represented by this Adapter. */
	public int getCount() {
		return msgViewList.size();
	}

	@Override
	/** Get the data item associated with the specified position in the data set. */
	public Object getItem(int position) {
		return msgViewList.get(position);
	}

	@Override
	/** Get the row id associated with the specified position in the list. */
	public long getItemId(int position) {
		return position;
	}

	@Override
	/** Get a View that displays the data at the specified position in the data set. */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is never reused: a recycled row may hold the other side's layout, so every
		// call inflates a fresh view.
		MsgViewInfo msgInfo = msgViewList.get(position);
		View messageDetailView;
		
		if(msgInfo.getBUser()) {
			messageDetailView = rightLayoutInflater.inflate(R.layout.im_item_right, null);			
		} else {
			messageDetailView = leftLayoutInflater.inflate(R.layout.im_item_left, null);
		};
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.userName = (TextView)messageDetailView.findViewById(R.id.user_name);
		viewHolder.msg = (TextView)messageDetailView.findViewById(R.id.msg);
		viewHolder.msgTime = (TextView)messageDetailView.findViewById(R.id.msg_time);
		viewHolder.touxiang = (ImageView) messageDetailView.findViewById(R.id.touxiang);
		messageDetailView.setTag(viewHolder);

		// A colon is appended to the user name, so "Tom" shows as "Tom:".
		viewHolder.userName.setText(msgInfo.getUserName()+":");
		viewHolder.msg.setText(msgInfo.getMsg());
		// The time field is always cleared here.
		viewHolder.msgTime.setText("");
		// set the user touxiang
		if(msgInfo.getTouxiang() != null)
			viewHolder.touxiang.setImageDrawable(msgInfo.getTouxiang());
			
		return messageDetailView;
	}

}
