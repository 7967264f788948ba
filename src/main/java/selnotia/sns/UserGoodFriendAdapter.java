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

import java.util.List;

/**
 * Binds the list it is given without copying it, so changes made by the caller show up after
 * notifyDataSetChanged.
 */
public class UserGoodFriendAdapter extends BaseAdapter {
    private List<UserGoodFriendInfo> friendList;  
    private LayoutInflater layoutInflater;  
    public String tag="UserNetFriendAdapter-TAG";

    public UserGoodFriendAdapter(Context context, List<UserGoodFriendInfo> list) {  
        this.friendList = list;  
        layoutInflater = LayoutInflater.from(context);  
    }  
  
    @Override  
    public int getCount() {  
        return friendList.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        return friendList.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        // The id is just the position, so ids shift whenever rows are inserted or removed.
        return position;  
    }  
  
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {  
    	final UserGoodFriendInfo info = friendList.get(position);
        ViewHolder holder = null;  
        // A view is inflated only when no recycled row is offered; a recycled row carries its
        // ViewHolder in its tag.
        if (convertView == null) {  
        	convertView = layoutInflater.inflate(  
                    R.layout.user_net_friend_item, null);  
            holder = new ViewHolder();  
            holder.nameText = (TextView)convertView.findViewById(R.id.name);
            holder.uidText = (TextView)convertView.findViewById(R.id.uid);
            holder.txView = (ImageView)convertView.findViewById(R.id.touxiang);
            holder.unReadView = (View)convertView.findViewById(R.id.unread);
            
            convertView.setTag(holder);  
        } else {  
            holder = (ViewHolder)convertView.getTag();  
        }
        holder.nameText.setText(""+info.name);
        holder.uidText.setText("UID:"+info.uid);
        if(info.tx!=null){
        	holder.txView.setBackgroundDrawable(info.tx);
        }else if(info.nmBmp!=null){
        	holder.txView.setBackgroundDrawable(info.nmBmp);
        }
        
        // Both branches set visibility, so a recycled row never keeps the badge of an earlier
        // friend.
        if(info.gf_new>0){
        	holder.unReadView.setVisibility(View.VISIBLE);
        }else{
        	holder.unReadView.setVisibility(View.GONE);
        }
        
        // The listener is set again on every bind so the click uses this row's info, not the info
        // of the row the view last showed.
        holder.txView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// This starts from the constructor's context with no new-task flag, so that
				// context has to be an Activity.
				Intent i = new Intent(layoutInflater.getContext(), LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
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
