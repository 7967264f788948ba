/*
 * Draws each channel row with a logo, a title and a check icon that marks the currently chosen
 * channel. The tag given at construction picks which shared selection is checked: null uses
 * Variable.selectPindao under "selectPindao", and any other value uses Variable.homeSelectPindao
 * under "homePindao". Each row's tag holds a ViewHolder carrying its PindaoInfo, which the click
 * handler in SelectPinDaoActivity reads.
 */
package com.cyvara;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvara.imageLoader.ImageLoader;

import selnotia.seldefen.R;
import selnotia.img.TouxiangUtil;
import selnotia.pindao.PindaoInfo;

import java.util.List;

public class SelectPindaoAdapter extends BaseAdapter {
	private Context context;
	private List<PindaoInfo> infos;
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private String tag;

	public SelectPindaoAdapter(Context context, List<PindaoInfo> infos,String tag) {
		this.context = context;
		this.infos = infos;
		this.tag=tag;
		txUtil = new TouxiangUtil(context);
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list yields an empty view rather than an exception.
		return infos !=null?infos.size():0;
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	TouxiangUtil txUtil = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PindaoInfo info = infos.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_zbt_pindao_item, null);
		}
		// A fresh ViewHolder and fresh view lookups on every call, so the row tag always carries
		// the info for the current position.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.logoView= (ImageView) convertView.findViewById(R.id.select_pindao_logo);
		viewHolder.titleText = ((TextView) convertView.findViewById(R.id.select_pindao_title));
		viewHolder.imageView = (ImageView) convertView.findViewById(R.id.select_pindao_images);
		viewHolder.info=info;
		Log.e("info.img_id",String.valueOf(info.img_id));
	    viewHolder.logoView.setImageBitmap(((BitmapDrawable)context.getResources().getDrawable(R.drawable.pic_d)).getBitmap());
				// An img_id of null or "0" keeps the placeholder; any other id is requested at 200
				// by 200 through ImageLoader.
				if(info.img_id == null || info.img_id.equals("0")){
					viewHolder.logoView.setImageBitmap(((BitmapDrawable)context.getResources().getDrawable(R.drawable.pic_d)).getBitmap());
				}else{
					String imageUrl1 = "http://img.host.example/service/comm/comm_img.jsp?id="+ info.img_id+"&w=200&h=200";
					mImageLoader.DisplayImage(imageUrl1, viewHolder.logoView, false);
				}
		if (info.title != null) {
			viewHolder.titleText.setText("" + info.title);
		}
		if(tag==null) {
			String selectPindao = Variable.selectPindao.get("selectPindao");
			// Matching is by title, not id. Clearing the icon on non-matching rows keeps a reused
			// view from showing an earlier row's check.
			if (selectPindao != null && selectPindao.equals(info.title)) {
			viewHolder.imageView.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.sure_addr_ico));
		} else {
			viewHolder.imageView.setBackgroundDrawable(null);
		}
		}else{
				{
			String selectPindao = Variable.homeSelectPindao.get("homePindao");
			if (selectPindao != null && selectPindao.equals(info.title)) {
				viewHolder.imageView.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.sure_addr_ico));
			} else {
				viewHolder.imageView.setBackgroundDrawable(null);
			}
		}
			
		}
		convertView.setTag(viewHolder);
		return convertView;
	}
	/**
	 * getView fills only logoView, titleText, imageView and info; the other fields keep their
	 * defaults.
	 */
	public class ViewHolder {
		public ImageView logoView;
		public TextView titleText = null;
		public TextView infoText;
		public TextView numText;
		public String king;
		public PindaoInfo info;
		public ImageView imageView;
		public boolean flag;
	}
}
