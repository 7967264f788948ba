/*
 * Binds each UserMakeFriendReqInfo to a user_makefriend_item row showing the requester's name, a
 * relative time, the request id, a text chosen by flag, and the avatar. Views are reused through a
 * ViewHolder kept in the view's tag, and tapping the avatar opens LbbsUserHomeActivity for that
 * requester.
 */
package selnotia.sns;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.TimeTool;

import java.util.List;

public class UserMakeFriendReqAdapter extends BaseAdapter {
    public String tag = "UserMakeFriendReqAdapter-TAG";

	private List<UserMakeFriendReqInfo> reqList = null;
	private LayoutInflater layoutInflater;
	
	/**
	 * Keeps the caller's list itself, so changes the caller makes show after notifyDataSetChanged;
	 * it must not be null, because getCount calls size().
	 */
	public UserMakeFriendReqAdapter(Context context, List<UserMakeFriendReqInfo> list){
		reqList = list;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return reqList.size();
	}

	public Object getItem(int position) {
		return reqList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final UserMakeFriendReqInfo info = reqList.get(position);
		// A new row is inflated only when there is no view to reuse; reused rows get their holder
		// back from the tag.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.user_makefriend_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameText =(TextView) convertView.findViewById(R.id.name);
			viewHolder.timeText =(TextView) convertView.findViewById(R.id.time);
			viewHolder.infoText =(TextView) convertView.findViewById(R.id.info);
			viewHolder.txView =(ImageView) convertView.findViewById(R.id.touxiang);
			viewHolder.mfidText =(TextView) convertView.findViewById(R.id.mf_id);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.nameText.setText(""+info.userName);
		// time is in seconds, so 60 becomes 60000 milliseconds before it is formatted.
		viewHolder.timeText.setText(""+TimeTool.getFriedlyTimeStr(info.time*1000l));
		viewHolder.mfidText.setText("流程ID:" + info.mf_id);

		// Flags other than 1 and 2 set no text here.
		if (info.flag == 1) viewHolder.infoText.setText("请求加您为网友");
		else if (info.flag == 2) viewHolder.infoText.setText("请求加您为朋友");
		
		// The loaded avatar takes priority over the default image; if both are null, the
		// background is left unchanged.
		if (info.tx != null)
			viewHolder.txView.setBackgroundDrawable(info.tx);
		else if(info.nmBmp!=null)
			viewHolder.txView.setBackgroundDrawable(info.nmBmp);

			// The listener is set again on every bind so that a reused view opens the current
			// row's user.
			viewHolder.txView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(layoutInflater.getContext(), LbbsUserHomeActivity.class);
					intent.putExtra("name", info.userName);
					intent.putExtra("tx_id", info.txImgId);
					intent.putExtra("uid", info.uid);
					layoutInflater.getContext().startActivity(intent);
				}
			});
		return convertView;
	}

		
	private class ViewHolder {
		TextView nameText;
		TextView timeText;
		TextView infoText;

		ImageView txView;

		TextView mfidText;
	}
}
