/*
 * Shows channels, each row with its kind text and an image, and opens SectionMainActivity for the
 * tapped channel. getView reuses rows through a ViewHolder kept in the tag, sets the label and
 * image, then attaches a click listener that builds the Intent from the channel at that position.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.SectionMainActivity;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.List;

public class SubSectionMainAdapter extends BaseAdapter {
	private List<PindaoInfo> list;
	private Context mContext;
	private BitmapUtils bitmapUtils;

	public SubSectionMainAdapter(Context context, List<PindaoInfo> list) {
		mContext = context;
		this.list = list;

		bitmapUtils = new BitmapUtils(context);

	}

	class ViewHolder {
		ImageView iv;
		TextView tv;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			// Passing parent with attach false lets the row take layout params from the parent
			// without being added to it.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sub_section_main_item_layout, parent, false);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView
					.findViewById(R.id.sub_section_item_riv);
		
			holder.tv = (TextView) convertView
					.findViewById(R.id.sub_section_item_tv);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv.setText(list.get(position).getKind() + "");
		
		// An image id of null or "0" means no image: the image is cleared and the default channel
		// logo drawn as the background. Any other id becomes a URL through UrlApi.getImgUrl.
		if (list.get(position).getImg_id() != null
				&& !list.get(position).getImg_id().equals("0")) {
			String url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url,
					list.get(position).getImg_id());

			bitmapUtils.display(holder.iv, url);
		} else {
			holder.iv.setImageDrawable(null);
			holder.iv.setBackgroundDrawable(mContext.getResources().getDrawable(
					R.drawable.section_channel_logo));
		}
    
		// A new listener is set on each bind, so a recycled row opens the channel now at its
		// position rather than the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PindaoInfo partionInfo = list.get(position);
				Intent intent = new Intent();
				intent.setClass(mContext, SectionMainActivity.class);
				intent.putExtra("kind_id", partionInfo.getId());
				intent.putExtra("from", "_section_fragment");
				// The whole PindaoInfo travels as an extra, so it must be Serializable or
				// Parcelable; kind_id carries its id and from marks where the launch came from.
				intent.putExtra("data", partionInfo);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

}
