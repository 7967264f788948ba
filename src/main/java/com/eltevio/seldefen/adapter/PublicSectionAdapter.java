/*
 * Shows channel rows built from PindaoInfo items, marking each row as followed when the shared
 * follow list contains it and letting the row's follow button toggle that state. clearData
 * replaces the adapter's own list and addData appends to it. The follow list is the caller's
 * object, held by reference and changed in place by sendFollow, so the caller sees every toggle.
 * The from flag picks, for every row, between a description panel (1) and a distance panel (any
 * other value). A tap updates memory, the database and the tapped row's views together, without a
 * full refresh.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.util.format.MyFormat;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class PublicSectionAdapter extends BaseAdapter{

	private Context mContext;
	private List<PindaoInfo> list;
	private int from;

	/**
	 * Must not be null, because getView and sendFollow call contains on it, and contains matches
	 * items by equals.
	 */
	private List<PindaoInfo> hasFollowList;
	private BitmapUtils bitmapUtils;
	private DbUtils dbUtils;

	public PublicSectionAdapter(Context context, int from, DbUtils dbUtils, List<PindaoInfo> hasFollowList) {
		super();
		mContext = context;
		this.from = from;
		this.dbUtils = dbUtils;
		list = new ArrayList<PindaoInfo>();
		this.hasFollowList = hasFollowList;
		bitmapUtils = new BitmapUtils(context);
	}

	/**
	 * Replaces all rows with hotList. A null hotList just empties the adapter, and the refresh is
	 * sent in both cases.
	 */
	public void clearData(List<PindaoInfo> hotList) {
		list.clear();
		if (hotList != null) {
			list.addAll(hotList);
		}
		notifyDataSetChanged();
	}

	/**
	 * Skips both the append and the redraw when hotList is null or empty.
	 */
	public void addData(List<PindaoInfo> hotList) {
		if (hotList != null && hotList.size() > 0) {
			list.addAll(hotList);
			notifyDataSetChanged();
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a new row and caches its child views once; recycled rows reuse the ViewHolder
		// kept in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_item, null);
			holder = new ViewHolder();
			holder.channelImage = (ImageView) convertView.findViewById(R.id.channel_head_view);
			holder.channelName = (TextView) convertView.findViewById(R.id.channel_name);
			holder.channelNum1 = (TextView) convertView.findViewById(R.id.channel_num1);
			holder.channelNum2 = (TextView) convertView.findViewById(R.id.channel_num2);
			holder.channelDes = (TextView) convertView.findViewById(R.id.channel_des);
			holder.channelDistance = (TextView) convertView.findViewById(R.id.channel_distance);
			holder.channelAddr = (TextView) convertView.findViewById(R.id.channel_addr);
			holder.channelAddr.setVisibility(View.GONE);
			holder.desLL = (LinearLayout) convertView.findViewById(R.id.channel_desc_ll);
			holder.disLL = (LinearLayout) convertView.findViewById(R.id.channel_dis_ll);
			holder.gzBtn = (LinearLayout) convertView.findViewById(R.id.channel_gz_ly);
			holder.gzImgBtn = (ImageView) convertView.findViewById(R.id.gz_btn);
			holder.gzTextView = (TextView) convertView.findViewById(R.id.gz_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PindaoInfo info = list.get(position);
		// Both branches set icon and label because a recycled row may still show the previous
		// item's follow state.
		if (hasFollowList.contains(info)) {
			holder.gzImgBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ygz));
			holder.gzTextView.setText("已关注");
		} else {
			holder.gzImgBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gz));
			holder.gzTextView.setText("关注");
		}
		// An empty or "0" image id means no picture, so the bundled logo is shown. Any other id is
		// turned into a cut-image URL and loaded by bitmapUtils.
		if (TextUtils.isEmpty(info.getImg_id()) || info.getImg_id().equals("0")) {
			holder.channelImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.section_channel_logo));
		} else {
			String url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, info.getImg_id());
			bitmapUtils.display(holder.channelImage, url);
		}
		//频道名
		String channelName = info.getTitle();
		// Concatenating with "" passes a String to setText and shows a null value as the text
		// null.
		holder.channelName.setText("" + channelName);
		holder.channelNum1.setText("" + info.getUser_num());
		holder.channelNum2.setText("" + info.getPost_num());
		// Only one of the two panels shows on a row, so both visibilities are set on each bind to
		// undo a recycled row's state.
		if (from == 1) {
			holder.desLL.setVisibility(View.VISIBLE);
			holder.disLL.setVisibility(View.GONE);
			holder.channelDes.setText(info.getDesc()+"");
		} else {
			holder.desLL.setVisibility(View.GONE);
			holder.disLL.setVisibility(View.VISIBLE);
			holder.channelDistance.setText(MyFormat.getFriendlyDistance(info.getDistance()) + "");
			holder.channelAddr.setText(info.getAddr()+"");
		}
		// These final copies let the listener update this row's follow views. The listener is
		// replaced on each bind, so it acts on the item now shown.
		final ImageView followIv = holder.gzImgBtn;
		final TextView followTv = holder.gzTextView;
		holder.gzBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtils.e(SharedPrefUtils.getInstance().getUserName() + ":name:");
				sendFollow(info, followIv, followTv);
			}
		});
		return convertView;
	}
	
	public void notifyFollowList(List<PindaoInfo> hasFollowList) {
		this.hasFollowList = hasFollowList;
		notifyDataSetChanged();
	}
	
	/**
	 * Toggles the follow state of obj. A followed item is removed from the list and deleted from
	 * the database; any other item is added and saved or updated. A DbException is only printed,
	 * so the list and views change even when the write fails.
	 */
	public void sendFollow(PindaoInfo obj, ImageView followIv, TextView followTv) {
		// Returns with only a toast when the stored network status is UnKnown or No, leaving the
		// list, database and views untouched.
		if (SharedPrefUtils.getInstance().getsNetStatus().equals("UnKnown") || SharedPrefUtils.getInstance().getsNetStatus().equals("No")) {
			Toast.makeText(mContext, "无法连接到网络，请先连接网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// isFollow holds the state before the toggle, so true leads to the unfollowed look below.
		boolean isFollow;
		if (hasFollowList.contains(obj)) {
			isFollow = true;
			hasFollowList.remove(obj);
			try {
				dbUtils.delete(obj);
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else {
			isFollow = false;
			hasFollowList.add(obj);
			try {
				dbUtils.saveOrUpdate(obj);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		if (isFollow) {
			followIv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gz));
			followTv.setText("关注");
		} else {
			followIv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ygz));
			followTv.setText("已关注");
		}
	}

	class ViewHolder {
		TextView channelName;
		ImageView channelImage;
		TextView channelNum1;
		TextView channelNum2;
		LinearLayout desLL;
		LinearLayout disLL;
		TextView channelDes;
		TextView channelDistance;
		TextView channelAddr;
		LinearLayout gzBtn;
		ImageView gzImgBtn;
		TextView gzTextView;
	}

}
