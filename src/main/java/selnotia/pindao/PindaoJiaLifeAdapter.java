/*
 * Builds rows for a list of PindaoJiaInfo entries by overriding PindaoJiaAdapter's row methods.
 * getView takes the entry at the position, inflates a fresh pindao_jia_item row, hides the jia
 * area, count, distance, location and eye parts, and shows just the title and logo. The count, the
 * item and the id come straight from the inherited list.
 */
package selnotia.pindao;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;

import java.util.ArrayList;

public class PindaoJiaLifeAdapter extends PindaoJiaAdapter {
	public static String tag = "PindaoJiaLifeAdapter-TAG";

	public PindaoJiaLifeAdapter(Context mContext, ArrayList<PindaoJiaInfo> list) {
		super(mContext, list);
	}
	
	public PindaoJiaLifeAdapter(Context mContext, ArrayList<PindaoJiaInfo> list, 
			PindaoInfoCacher cache)
	{
		super(mContext, list, cache);
	}

	/**
	 * Only replaces the inherited field; getView in this class never reads it.
	 */
	@Override
	public void setPindaoCache(PindaoInfoCacher cache)
	{
		pindaoCache = cache;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id stays tied to an entry only while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PindaoJiaInfo resInfo = this.list.get(position);
		// A new row view is inflated every time.
		convertView = layoutInflater.inflate(R.layout.pindao_jia_item, null);
		// Creates a ViewHolder and stores references to the children views
		// we want to bind data to.
		ViewHolder holder = new ViewHolder();
		holder.titleText = (TextView) convertView.findViewById(R.id.title);
		holder.logo = (ImageView)convertView.findViewById(R.id.logo);
		holder.eyeView = convertView.findViewById(R.id.eye);
		holder.jiaArea = convertView.findViewById(R.id.jia_area);
		holder.locArea = convertView.findViewById(R.id.loc_area);
		holder.jiaView = (ImageView)convertView.findViewById(R.id.jia);
		holder.jiaNumText = (TextView)convertView.findViewById(R.id.jia_num);
		holder.distanceText = (TextView)convertView.findViewById(R.id.distance);

		//bind data to the view elements.
		convertView.setTag(holder);
		// These parts are hidden whatever the layout declares, so these rows never show jia
		// controls, counts or distances.
		holder.jiaArea.setVisibility(View.GONE);
		holder.jiaNumText.setVisibility(View.GONE);
		holder.distanceText.setVisibility(View.GONE);
		holder.locArea.setVisibility(View.GONE);
		holder.eyeView.setVisibility(View.GONE);

		// Concatenating with an empty string turns a null title into the text "null" rather than
		// passing null to setText.
		holder.titleText.setText(resInfo.title + "");
		// Without a logo the title's background is cleared; a logo is set as the logo view's
		// background, not as its image.
		if (resInfo == null || resInfo.logo == null)
			holder.titleText.setBackgroundDrawable(null);
		else
			holder.logo.setBackgroundDrawable(resInfo.logo);

		return convertView;
	}

	// ViewHolder pattern: Store in memory references to the views in the list.
	private class ViewHolder {
		public ImageView logo = null;
		public View jiaArea = null;
		public ImageView jiaView = null;
		public View locArea = null;
		public View eyeView = null;
		public TextView titleText = null;
		public TextView jiaNumText = null;
		public TextView distanceText = null;
	}
}
