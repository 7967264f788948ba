/*
 * Lists PindaoInfo entries with a logo, a title and a tick on the selected one. The tag passed to
 * the constructor picks which shared selection is shown: null reads Variable.selectPindao under
 * "selectPindao", and anything else reads Variable.homeSelectPindao under "homePindao"; a match is
 * by title. Logos come from TouxiangUtil by img_id, and LoadImageCallback sets the logo view's
 * background when a bitmap arrives.
 */
package selnotia.fromzjtxpost.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.fromzjtxpost.Variable;
import selnotia.seldefen.R;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.pindao.PindaoInfo;

import java.util.List;

public class SelectPindaoAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<PindaoInfo> infos;
	TouxiangUtil txUtil = null;
	/**
	 * Fallback logo, the launcher icon, for entries without an image id.
	 */
	Drawable nmBmp = null;
	private String tag;
	
	/**
	 * Leaves every field null, so getCount returns 0; binding rows needs the three-argument
	 * constructor.
	 */
	public SelectPindaoAdapter() {
		super();
	}

	public SelectPindaoAdapter(Context context,
			List<PindaoInfo> infos,String tag) {
		super();
		this.context = context;
		this.infos = infos;
		this.tag = tag;
		txUtil = new TouxiangUtil(context);
		nmBmp=context.getResources().getDrawable(R.drawable.ic_launcher);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return infos != null ? infos.size() : 0;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		PindaoInfo pInfo = infos.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_select_pindao_item, null);
		}
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.logoView = convertView.findViewById(R.id.select_pindao_logo);
		viewHolder.titleText = (TextView) convertView.findViewById(R.id.select_pindao_title);
		viewHolder.imageView = (ImageView) convertView.findViewById(R.id.select_pindao_images);
		viewHolder.info = pInfo;
		Drawable bmp;
		// An img_id of null or "0" means no image, so the fallback is used and no load is started.
		// Otherwise the returned bitmap is shown at once, and the callback, bound to the same logo
		// view, replaces its background if it is called with a bitmap.
		if(pInfo.img_id != null && !pInfo.img_id.equals("0")) {
			Bitmap bitmap = txUtil.getBitmapFromImgid(pInfo.img_id,new LoadImageCallback(viewHolder.logoView));
			bmp=new MyBitmapDrawable(bitmap);
		}
		else {
			bmp = nmBmp;
		}
		if (bmp!=null){		
			viewHolder.logoView.setBackgroundDrawable(bmp);
		}
		if (pInfo.title != null) {
			viewHolder.titleText.setText(""+pInfo.title);
		}
		// tag only selects which map is read; its value is not used otherwise.
		if (tag == null) {
			String strImages = Variable.selectPindao.get("selectPindao");
			if (strImages != null && strImages.equals(pInfo.title)) {
				viewHolder.imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sure_addr_ico));
			}	
			else {
				viewHolder.imageView.setBackgroundDrawable(null);
			}
		}
		else {
			String strImages = Variable.homeSelectPindao.get("homePindao");
			if (strImages != null && strImages.equals(pInfo.title)) {
				viewHolder.imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sure_addr_ico));
			}	
			else {
				viewHolder.imageView.setBackgroundDrawable(null);
			}
		}
		
		// Each bind stores a fresh holder with this position's PindaoInfo as the row tag.
		convertView.setTag(viewHolder);
		return convertView;
	}

	public class ViewHolder{
		public TextView titleText = null;
		public TextView numText;
		public TextView infoText;
		public View logoView;
		public boolean flag;
		public String king;
		public ImageView imageView;
		public PindaoInfo info;
	}
	
	/**
	 * Returns a new, empty holder on each call; its fields stay at their defaults.
	 */
	public ViewHolder getViewHolder() {
		return new ViewHolder();
	}
	public class LoadImageCallback implements SelnotiaLoadImageCallback{
		View img = null;

		public LoadImageCallback(View imgTmp) {
			img = imgTmp;
		}
		
		@Override
		public void loadedImage(Bitmap bm) {
			Drawable bmp;

			// A null view or bitmap leaves the current background in place.
			if(img != null && bm != null) {
				bmp = new MyBitmapDrawable(bm);
				img.setBackgroundDrawable(bmp);
			}
			
		}
		
	}	
}
