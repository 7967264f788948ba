package selnotia.dfmh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.pindao.PindaoInfo;

import java.util.List;

/**
 * Rows for the channel picker. A row is checked when its title equals the current selection.
 */
public class SelectPindaoAdapter extends BaseAdapter{
	
	private List<PindaoInfo> infos = null;
	private LayoutInflater inflater;
	private Context context;
	
	public SelectPindaoAdapter() {}
	
	public SelectPindaoAdapter(Context cxt, List<PindaoInfo> infos){
		this.context = cxt;
		this.infos = infos;
		inflater = LayoutInflater.from(cxt);
	}
	
	@Override
	public int getCount() {
		// A null list shows as empty, so getItem and getView are only reached with a list present.
		if(infos == null){
			return 0;
		}
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		
		final PindaoInfo info = infos.get(position);
		
		// A recycled row already carries its ViewHolder as the tag. SelectPinDaoActivity also
		// reads that tag on click.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.app_select_pindao_item, null);
			viewHolder = new ViewHolder();
			viewHolder.logoView = convertView.findViewById(R.id.select_pindao_logo);
			viewHolder.titleText = (TextView) convertView.findViewById(R.id.select_pindao_title);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.select_pindao_images);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(info.img != null){
			viewHolder.logoView.setBackgroundDrawable(info.img);
		}

		if(info.title != null)
			viewHolder.titleText.setText(info.title + "");
		
		// Matching is by title, not id, so channels sharing a title are all checked. The else
		// branch clears the mark left on a reused row.
		final String selectPindao = SelectPinDaoActivity.selectPindao.get("selectPindao");
		if(selectPindao != null && selectPindao.equals(info.title)) {
			viewHolder.imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sure_addr_ico));
		}else {
			viewHolder.imageView.setBackgroundDrawable(null);
		}
		
		return convertView;
	}
	
	/**
	 * Stored as the row's tag so views are looked up once per inflated row.
	 */
	public class ViewHolder{
		public PindaoInfo info;
		public View logoView;
		public TextView titleText;
		public String king;
		public ImageView imageView;
	}
	

}
