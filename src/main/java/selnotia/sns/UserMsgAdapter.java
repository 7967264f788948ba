package selnotia.sns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;

import java.util.List;

public class UserMsgAdapter extends BaseAdapter {
    public String tag = "UserMsgAdapter-TAG";

	private List<UserMsgInfo> msgList = null;
	private LayoutInflater layoutInflater;
	
	public UserMsgAdapter(Context context, List<UserMsgInfo> list){
		msgList = list;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return msgList.size();
	}

	public Object getItem(int position) {
		return msgList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final UserMsgInfo info = msgList.get(position);
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.user_msg_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameText =(TextView) convertView.findViewById(R.id.name);
			viewHolder.timeText =(TextView) convertView.findViewById(R.id.time);
			viewHolder.msgText =(TextView) convertView.findViewById(R.id.msg);
			viewHolder.txView =(ImageView) convertView.findViewById(R.id.touxiang);
			viewHolder.unReadView = convertView.findViewById(R.id.unread);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.nameText.setText(""+info.name);
		// time is in seconds; multiplying by 1000 gives milliseconds.
		viewHolder.timeText.setText(""+TimeTool.getFriedlyTimeStr(info.time*1000l));
		// A message is shown as audio only when xkind is "audio" and xlen is positive. Any other
		// message shows its text.
		if (info.xkind != null && info.xkind.equals("audio") && info.xlen > 0) {
			// xlen is in milliseconds and is rounded up, so 1500 shows as 2 seconds and 1 shows as
			// 1.
			long secs = (long) Math.ceil(info.xlen/1000.0);
			viewHolder.msgText.setText("语音消息("+secs+"\")");
			viewHolder.msgText.setTextColor(R.drawable.dark_green);
		} else {
			viewHolder.msgText.setText(info.msg);
			viewHolder.msgText.setTextColor(R.drawable.black);
		}
		if (info.tx != null)
			viewHolder.txView.setBackgroundDrawable(info.tx);
		else if(info.nmBmp!=null)
			viewHolder.txView.setBackgroundDrawable(info.nmBmp);

		// The marker is set both ways, because a recycled row would otherwise keep the previous
		// row's unread state.
		if (info.msg_new > 0)
			viewHolder.unReadView.setVisibility(View.VISIBLE);
		else
			viewHolder.unReadView.setVisibility(View.GONE);

		return convertView;
	}

		
	private class ViewHolder {
		TextView nameText;
		TextView timeText;
		TextView msgText;

		ImageView txView;
		View unReadView = null;
	}
}
