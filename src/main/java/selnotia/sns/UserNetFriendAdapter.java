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
 * Binds friend rows to the caller's list. Changes to that list show up after notifyDataSetChanged.
 */
public class UserNetFriendAdapter extends BaseAdapter {
	public String tag = "UserNetFriendAdapter-TAG";
	private List<UserNetFriendInfo> friendList;
	private LayoutInflater layoutInflater;

	public UserNetFriendAdapter(Context context, List<UserNetFriendInfo> list) {
		friendList = list;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final UserNetFriendInfo info = friendList.get(position);

		// Rows are recycled; a new view is inflated only when there is none to reuse.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.user_net_friend_item,
					null);
			holder = new ViewHolder();

			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.uidText = (TextView) convertView.findViewById(R.id.uid);
			holder.txView = (ImageView) convertView.findViewById(R.id.touxiang);
			holder.unReadView = (View)convertView.findViewById(R.id.unread);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameText.setText("" + info.userName);
		holder.uidText.setText("UID:" + info.uid);
		// The loaded avatar wins, and nmBmp is the fallback.
		if( info.tx != null ){
			holder.txView.setBackgroundDrawable(info.tx);
		}
		else if( info.nmBmp != null ){
			holder.txView.setBackgroundDrawable(info.nmBmp);
		}
		
		// Both branches are needed because a recycled row may still show the previous row's unread
		// marker.
		if( info.nf_new>0 ){
			holder.unReadView.setVisibility(View.VISIBLE);
		}
		else{
			holder.unReadView.setVisibility(View.GONE);
		}

		// The listener is rebound on every call so a recycled row opens the user of its current
		// position.
		holder.txView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(layoutInflater.getContext(),
						LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.userName);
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
