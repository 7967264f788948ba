/*
 * Shows each UserInfo in a user_net_friend_item row. Recycled rows are reused through a ViewHolder
 * stored in the row's tag, so the name, uid and avatar views are looked up only when a row is
 * first inflated.
 */
package selnotia.sns;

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
 * Binds UserInfo rows (search results, member candidates) to user_net_friend_item: name, uid and
 * avatar, tx ahead of nmBmp. Clicks are left to the list's owner.
 */
public class UserInfoAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<UserInfo> userList;

	public UserInfoAdapter(Context context, List<UserInfo> list) {
		userList = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so getItem and getView are not asked for any position.
		return userList == null ? 0 : userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfo info = userList.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.user_net_friend_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
			viewHolder.uidText = (TextView) convertView.findViewById(R.id.uid);
			viewHolder.txView = (ImageView) convertView.findViewById(R.id.touxiang);
			// The unread badge of the shared row layout is hidden once, at inflation, because no
			// bind ever shows it.
			convertView.findViewById(R.id.unread).setVisibility(View.GONE);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Concatenating with "" makes a null name show as the text "null" rather than passing null
		// to setText.
		viewHolder.nameText.setText("" + info.name);
		viewHolder.uidText.setText("UID:" + info.uid);
		// The avatar is set as the background, with tx taking precedence over nmBmp; if both are
		// null the background is cleared, so a recycled row drops the previous user's picture.
		viewHolder.txView.setBackgroundDrawable(info.tx != null ? info.tx : info.nmBmp);
		return convertView;
	}

	/**
	 * Caches one row's views; it is created only at inflation and found again through the row's
	 * tag.
	 */
	private class ViewHolder {
		TextView nameText;
		TextView uidText;
		ImageView txView;
	}
}
