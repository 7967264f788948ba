/*
 * Binds the activity's list of UserSysMsgInfo to user_sysmsg_item rows, sharing the very list
 * object the activity appends to and removes from. Unread rows show the unread marker and plain
 * text. Read rows enable autolinks and get a TimeClickLisenter on their time text. Building that
 * listener casts context to UserSysMsgActivity, so the adapter must be created with that activity.
 */
package selnotia.sns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;

import java.util.List;

public class UserSysMsgAdapter extends BaseAdapter {
	public String tag = "UserNetFriendAdapter-TAG";

	private class ViewHolder {
		TextView msgText;
		TextView timeText;
		View unreadView = null;
	}

	Context context = null;
	private LayoutInflater layoutInflater;
	private List<UserSysMsgInfo> list;

	public UserSysMsgAdapter( Context context, List<UserSysMsgInfo> l ){
		list = l;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift after a deletion.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder v = null;
		UserSysMsgInfo info = list.get(position);
		// a fresh row every time, so no click listener is carried over from another item
		convertView = layoutInflater.inflate(R.layout.user_sysmsg_item, null);
		v = new ViewHolder();
		v.msgText = (TextView)convertView.findViewById(R.id.msg);
		v.timeText = (TextView)convertView.findViewById(R.id.time);
		v.unreadView = convertView.findViewById(R.id.unread);
		convertView.setTag(v);

		v.unreadView.setVisibility(info.readed ? View.GONE : View.VISIBLE);
		v.msgText.setAutoLinkMask(info.readed ? 0xf : 0);
		v.msgText.setText(info.msg);
		v.timeText.setText(""+TimeTool.getFriedlyTimeStr2(info.save_time*1000));
		// Unread rows get no time listener; tapping the row itself goes through the activity's
		// onItemClick.
		if( info.readed )
			v.timeText.setOnClickListener(((UserSysMsgActivity)context).new TimeClickLisenter(info));
		return convertView;
	}

}
