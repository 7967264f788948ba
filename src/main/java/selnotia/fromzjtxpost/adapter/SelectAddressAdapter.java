/*
 * Lists Locaddress entries with a title line and marks with sure_addr_ico the entry whose title or
 * address equals Variable.selectAddress under the "selectAddress" key. Each bind stores a
 * ViewHolder carrying the entry as the row's tag, so a click handler can read which address was
 * chosen.
 */
package selnotia.fromzjtxpost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.fromzjtxpost.Locaddress;
import selnotia.fromzjtxpost.Variable;
import selnotia.seldefen.R;

import java.util.List;

public class SelectAddressAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<Locaddress> locaddresses;
	
	public SelectAddressAdapter(Context context,
			List<Locaddress> locaddresses) {
		super();
		this.context = context;
		this.locaddresses = locaddresses;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return locaddresses != null ? locaddresses.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return locaddresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Locaddress locaddress = locaddresses.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_select_addr_item, null);
		}
		// A new holder is built on every call rather than read from the tag, so the tag always
		// points at the current position's entry.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.titleText = (TextView) convertView.findViewById(R.id.select_address_title);
		viewHolder.distance = (TextView) convertView.findViewById(R.id.select_address_distance);
		viewHolder.imageView = (ImageView) convertView.findViewById(R.id.select_address_images);
		viewHolder.locaddress = locaddress;
		// 没有标题时显示地址
		if ((((locaddress.title == null)||(locaddress.title.equals("null")))
				||(locaddress.title.trim().equals("")))) {
			viewHolder.titleText.setText(locaddress.address);
			viewHolder.titleText.setTextColor(context.getResources().getColor(R.color.select_black));
		}
		else if (locaddress.title.equals("不显示位置")) {
			viewHolder.titleText.setText(locaddress.title);
			viewHolder.titleText.setTextColor(context.getResources().getColor(R.color.select_blue));
		}
		else {
			viewHolder.titleText.setText(locaddress.title);
			viewHolder.titleText.setTextColor(context.getResources().getColor(R.color.select_black));
		}
		String strImages = Variable.selectAddress.get("selectAddress");
		// Cleared before the match test so a reused row does not keep another entry's tick.
		viewHolder.imageView.setBackgroundDrawable(null);
		if (strImages != null) {
			if ((strImages.equals(locaddress.title))
					||(strImages.equals(locaddress.address))) {
				viewHolder.imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sure_addr_ico));
			}	
		}
		
		convertView.setTag(viewHolder);
		return convertView;
	}

	public class ViewHolder{
		public TextView titleText = null;
		public TextView distance;
		public ImageView imageView;
		public Locaddress locaddress;
	}
}
