package selnotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;

import java.util.List;

/* Define Adapter And ListItem Layout */
public class LifeItemAdapter extends BaseAdapter {
	/**
	 * Builds grid cells for LifeItemInfo entries, reusing cells through a ViewHolder.
	 */
	private LayoutInflater layoutInflater;
	private List<LifeItemInfo> lifeItemList;
	private class ViewHolder {
        ImageView img;
        TextView lifeName;
    }
	
	/**
	 * The list is held by reference, not copied; changes to it show after the adapter is notified.
	 */
	public LifeItemAdapter(Context context, List<LifeItemInfo> data) {
		lifeItemList = data;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// How many items are in the data set represented by this Adapter.
		return lifeItemList.size();
	}

	public Object getItem(int position) {
		// Get the data item associated with the specified position in the data set.
		return lifeItemList.get(position);
	}

	/**
	 * The row id is the position itself, so ids are not stable across list changes.
	 */
	public long getItemId(int position) {
		// Get the row id associated with the specified position in the list.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View bkView;
		
		// Get a View that displays the data at the specified position in the data set.
		if (convertView == null) {
			bkView = layoutInflater.inflate(R.layout.life_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.img = (ImageView) bkView.findViewById(R.id.ItemImage);
			viewHolder.lifeName = (TextView) bkView.findViewById(R.id.ItemText);
			bkView.setTag(viewHolder);
		} else  {
			bkView = convertView;
			// This cast holds only because every view passed back here was built by this method.
			viewHolder = (ViewHolder)bkView.getTag();
		}
		viewHolder.img.setImageDrawable((lifeItemList.get(position)).getImage());
		viewHolder.lifeName.setText((lifeItemList.get(position)).getLifeName());
		return bkView;
	}

}
