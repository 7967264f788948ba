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
import selnotia.util.MyLog;

import java.util.List;

/**
 * Binds UserFriendInfo rows to user_net_friend_item and shows either nick or name.
 */
public class UserFriendInfoAdapter extends BaseAdapter{
	
	public String tag = "UserFriendInfoAdapter-TAG";
	
	/**
	 * When true, rows show nick instead of name.
	 */
	boolean bGoodFriend = false;
	
	private LayoutInflater layoutInflater;
	private List<UserFriendInfo> friendList;
	
	public UserFriendInfoAdapter(Context context, 
			List<UserFriendInfo> list,boolean goodF)
	{
		friendList = list;
		layoutInflater = LayoutInflater.from(context);
		bGoodFriend = goodF;
	}
	@Override
	public int getCount() {
		// friendList must not be null; there is no zero-row fallback here.
		return friendList.size();
	}
	@Override
	public Object getItem(int position) {
		return friendList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final UserFriendInfo info = friendList.get(position);
		ViewHolder viewHolder=null;
		if(convertView==null){
			convertView = layoutInflater.inflate(R.layout.user_net_friend_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameText = (TextView)convertView.findViewById(R.id.name);
			viewHolder.uidText  = (TextView)convertView.findViewById(R.id.uid); 
			viewHolder.txView   = (ImageView)convertView.findViewById(R.id.touxiang);	
			viewHolder.unReadView = convertView.findViewById(R.id.unread);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// String concatenation turns a null nick or name into the text "null".
		if(bGoodFriend)
			viewHolder.nameText.setText(""+info.nick);
		else
			viewHolder.nameText.setText(""+info.name);
			
		viewHolder.uidText.setText("UID:"+info.uid);
		
		// tx takes precedence. nmBmp is used only when tx is null.
		if(info.tx!=null){
			viewHolder.txView.setBackgroundDrawable(info.tx);
		}else if(info.nmBmp!=null){
			viewHolder.txView.setBackgroundDrawable(info.nmBmp);
		}
	
		MyLog.d(tag,"info.news:"+info.news);
		// Set on both branches so a recycled row never keeps an earlier marker.
		if(info.news>0){
			viewHolder.unReadView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.unReadView.setVisibility(View.GONE);
		}
		
		viewHolder.txView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The inflater's context is the one passed to the constructor.
				Intent i = new Intent(layoutInflater.getContext(),
						LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				// Always name, even when the row displays nick.
				i.putExtra("name", info.name);
				i.putExtra("tx_id", info.txImgId);
				layoutInflater.getContext().startActivity(i);
			}
		});

		return convertView;
	}
	private class ViewHolder {
		TextView nameText;
		TextView uidText;
		ImageView txView;
		View unReadView = null;
	}
	

}
