/*
 * Turns a list of PindaoKindInfo into list rows. getCount gives the list's size, and getView
 * reuses a recycled row when one is passed in, else inflates pindao_kind_item, then fills the
 * title and logo from the item at that position.
 */
package selnotia.pindao;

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
 * The rows of the channel-kind list: a logo (hidden when null) and a title.
 */
public class PindaoKindAdapter extends BaseAdapter {

	protected Context context;
	protected List<PindaoKindInfo> list;
	protected LayoutInflater layoutInflater;

	public PindaoKindAdapter(Context context, List<PindaoKindInfo> list) {
		this.context = context;
		this.list = list;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list view asks neither getItem nor getView for a
		// position.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = layoutInflater.inflate(R.layout.pindao_kind_item, null);
		}
		PindaoKindInfo info = list.get(position);
		ImageView logo = (ImageView) view.findViewById(R.id.img);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(info.title);
		// Visibility is set in both branches because a recycled row may still carry the previous
		// item's logo, or have it hidden.
		if (info.logo != null) {
			logo.setImageDrawable(info.logo);
			logo.setVisibility(View.VISIBLE);
		} else {
			logo.setVisibility(View.GONE);
		}
		return view;
	}
}
