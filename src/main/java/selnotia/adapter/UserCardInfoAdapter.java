/*
 * Shows a list of user cards as rows with a name, description, avatar and optional role badge.
 * getView inflates a new row on every call without using the recycled view, and fills it from the
 * card at that position. Selected cards get a red name, and the avatar uses nmBmp when tx is null.
 */
package selnotia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;

import java.util.List;

////Group/User basic info
public class UserCardInfoAdapter extends BaseAdapter{
	
	public static String tag = "UserCardInfoAdapter-TAG";
	private LayoutInflater layoutInflater = null;
	private List<UserCardInfo> userCardInfoList = null;
	
	private class ViewHolder{
		TextView nameText;
		TextView descText;		
		ImageView tx;
		ImageView userRole;
	}
	
	public UserCardInfoAdapter(Context context, List<UserCardInfo> data) {
		userCardInfoList = data;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return userCardInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return userCardInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserCardInfo userCardInfo;
		userCardInfo = userCardInfoList.get(position);
		
		View bkView;
		// Because each call builds a fresh row, nothing carries over from earlier rows, so the red
		// name colour never needs to be reset.
		bkView = layoutInflater.inflate(R.layout.circle_user_item, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.nameText = (TextView) bkView.findViewById(R.id.name);
		viewHolder.descText = (TextView) bkView.findViewById(R.id.desc);
		viewHolder.tx = (ImageView) bkView.findViewById(R.id.tx);
		viewHolder.userRole = (ImageView) bkView.findViewById(R.id.user_role);
		bkView.setTag(viewHolder);

		viewHolder.descText.setText(userCardInfo.desc);
		
		// role stays empty for every flag value, so the name is shown with nothing appended.
		String role = "";
		if(userCardInfo.flag == 1) {
			
		} else if(userCardInfo.flag == 0) {
		}
		// set the user | group name to the text view
		viewHolder.nameText.setText(userCardInfo.name + role);
		// Only selected cards change colour; all others keep the default text colour from the
		// layout.
		if(userCardInfo.bSelected)
			viewHolder.nameText.setTextColor(Color.RED);
		
		// set the user role.
		if(userCardInfo.user_role != null) {
			viewHolder.userRole.setBackgroundDrawable(userCardInfo.user_role);
			// The badge is visible only when a role drawable exists; otherwise GONE removes its
			// space from the row.
			viewHolder.userRole.setVisibility(View.VISIBLE);
		} else {
			viewHolder.userRole.setVisibility(View.GONE);
		}
		// touxiang
		if(userCardInfo.tx != null)
			viewHolder.tx.setBackgroundDrawable(userCardInfo.tx);
		else
			viewHolder.tx.setBackgroundDrawable(userCardInfo.nmBmp);
		
		return bkView;
	}

}
