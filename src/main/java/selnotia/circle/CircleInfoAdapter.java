/*
 * Binds a list of CircleInfo records to list rows. The adapter holds the caller's list reference,
 * so count and items follow that list at each call. getView builds each row with name,
 * description, member count, logo and an unread marker, and highlights selected records.
 */
package selnotia.circle;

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

public class CircleInfoAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;

	public String tag = "CircleInfoAdapter-TAG";

	private List<CircleInfo> circleInfoList;

	private class ViewHolder {

		ImageView logo = null;
		TextView nameText;
		TextView descText;
        TextView numText;
        View unreadView;
		
		public ViewHolder() {
            this.unreadView=null;
			this.logo = null;
		}
				
	}

	public CircleInfoAdapter(Context context, List<CircleInfo> mails) {
		circleInfoList = mails;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return circleInfoList.size();
	}

	public Object getItem(int position) {
		return circleInfoList.get(position);
	}

	public long getItemId(int position) {
		return (long) position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		CircleInfo cinfo = circleInfoList.get(position);

		// The passed convertView is replaced by a fresh inflation, so each row starts from the
		// layout's defaults, including text colour.
		convertView = layoutInflater.inflate(R.layout.circle_item2, null);

		ViewHolder holder = new ViewHolder();

		holder.nameText = (TextView) convertView.findViewById(R.id.name);
		holder.nameText.setText(cinfo.name);
		
		if (cinfo.bSelected) {
			holder.nameText.setTextColor(Color.RED);
		}

		holder.descText = (TextView) convertView.findViewById(R.id.desc);
		// A null description is replaced by an empty string on the record itself, so later readers
		// of cinfo.desc also see the empty string.
		cinfo.desc = (cinfo.desc == null ? "" : cinfo.desc);
		holder.descText.setText("" + cinfo.desc);
		
		holder.numText = (TextView) convertView.findViewById(R.id.num);
		// Shows the member count followed by a unit character, e.g. 12 gives "12人".
		holder.numText.setText("" + cinfo.mem_num + "人");
		
		holder.logo = (ImageView) convertView.findViewById(R.id.logo);

		// The record's own logo wins and defaultBmp is the fallback; with neither, the layout's
		// background stays.
		if (cinfo.logo != null) {
			holder.logo.setBackgroundDrawable(cinfo.logo);
		} else if (cinfo.defaultBmp != null) {
			holder.logo.setBackgroundDrawable(cinfo.defaultBmp);
		}
		
		holder.unreadView = (View) convertView.findViewById(R.id.unread);
		// A positive circle_cnt shows the marker; zero or negative hides it with GONE so it takes
		// no space.
		if ( cinfo.circle_cnt>0 ) {
		    holder.unreadView.setVisibility(View.VISIBLE);
		}else {
		    holder.unreadView.setVisibility(View.GONE);
		}
		
		convertView.setTag(holder);
		return convertView;
	}

}
