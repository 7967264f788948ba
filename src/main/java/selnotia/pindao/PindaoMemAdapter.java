/*
 * Fills pindao_mem_item rows from PindaoMemInfo entries, reusing a recycled row when one is passed
 * in; each bind sets the avatar, the name and a tips line built from role and join time.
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
import selnotia.util.TimeTool;

import java.util.List;

/**
 * The rows of a channel's member list: avatar (tx, else nmBmp), name, role and join time.
 */
public class PindaoMemAdapter extends BaseAdapter {

	protected Context context;
	protected List<PindaoMemInfo> list;
	protected LayoutInflater layoutInflater;

	public PindaoMemAdapter(Context context, List<PindaoMemInfo> list) {
		this.context = context;
		this.list = list;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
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
			view = layoutInflater.inflate(R.layout.pindao_mem_item, null);
		}
		PindaoMemInfo info = list.get(position);
		ImageView tx = (ImageView) view.findViewById(R.id.img);
		TextView name = (TextView) view.findViewById(R.id.title);
		TextView tips = (TextView) view.findViewById(R.id.inner_tips);
		// When tx and nmBmp are both null the image is cleared, so a recycled row does not keep
		// another member's avatar.
		tx.setImageDrawable(info.tx != null ? info.tx : info.nmBmp);
		name.setText(info.name);
		// The creator flag wins over pm; otherwise a pm of zero or more shows 管理员 and a negative
		// pm shows no role.
		String role = info.bCreator ? "创建者 " : (info.pm >= 0 ? "管理员 " : "");
		// jiaTime is in seconds, scaled to milliseconds for TimeTool; when it is zero or less only
		// the role shows, which may be empty.
		tips.setText(info.jiaTime > 0 ? role + TimeTool.getFriedlyTimeStr3(info.jiaTime * 1000L) : role);
		return view;
	}
}
