/*
 * Turns a list of ChannelPosted items into list rows that show distance, address with a friendly
 * time, and the post subject with images. getView keeps only the post's images whose recorded
 * width and height are both at least 120. It then picks a layout from how many are left: with one
 * or two it shows the left layout with the first image only, with three or more the right layout
 * with up to three images, and with none the left layout with text only. addData only appends to
 * the shared list and does not refresh the view itself.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.ChannelPosted;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;
import selnotia.util.MyFormat;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NearbyPostedAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<ChannelPosted> list;
	private BitmapUtils bitmapUtils;
	
	public NearbyPostedAdapter(Context ctx, List<ChannelPosted> list) {
		this.context = ctx;
		this.list = list;
		inflater = LayoutInflater.from(context);

		bitmapUtils = new BitmapUtils(ctx);
	}

	/**
	 * Ignores null or empty input. If the constructor was given null, the backing list is created
	 * here on the first non-empty append. It does not call notifyDataSetChanged, so the caller
	 * must do that for new rows to appear.
	 */
	public void addData(List<ChannelPosted> list){
		if(list != null && list.size() > 0){
			if(this.list == null){
				this.list = new ArrayList<ChannelPosted>();
			}
			this.list.addAll(list);
		}
	}
	@Override
	public int getCount() {
		// A null list is reported as zero rows, so the list view never calls getView on it.
		return list != null?list.size():0;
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
		// The item is read before the recycle check because both the new-row path and the
		// reused-row path bind from it below.
		ChannelPosted postsSimpleInfo = list.get(position);
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.nearby_posted_item, null);
			holder = new ViewHolder();
			
			holder.contentRL1 = (RelativeLayout) convertView.findViewById(R.id.home_item_content_1);
			holder.contentRL1.setVisibility(View.GONE);//默认隐藏根容器，在判断出加载的布局类型后根据布局类型更改容器显示或隐藏
			holder.title1 = (TextView) convertView.findViewById(R.id.commodity_item_title);
			holder.pic1 = (ImageView) convertView.findViewById(R.id.hot_item_iv_1);
			
			holder.contentRL2 = (RelativeLayout) convertView.findViewById(R.id.home_item_content_2);
			holder.contentRL2.setVisibility(View.GONE);
			holder.title2 = (TextView) convertView.findViewById(R.id.hot_item_title_tv_2);
			
			
			// 最多加载三个图片到viewholder里
			final int[] imgIds = new int[] { R.id.hot_item_iv2_1,
					R.id.hot_item_iv2_2, R.id.hot_item_iv2_3 };
			for (int i = 0; i < imgIds.length; i++) {
				holder.pics[i] = (ImageView) convertView.findViewById(imgIds[i]);
			}
			
			holder.flagIv = (ImageView) convertView.findViewById(R.id.hot_item_flag);
			holder.usrName = (TextView) convertView.findViewById(R.id.hot_item_usr_name);
			holder.goodTv = (TextView) convertView.findViewById(R.id.hot_item_good);
			holder.commentTv = (TextView) convertView.findViewById(R.id.hot_item_comment_tv);
			holder.timeTv = (TextView) convertView.findViewById(R.id.hot_item_time_tv);
			holder.moreIv = (ImageView) convertView.findViewById(R.id.hot_item_more);
			holder.moreIvLayout = (RelativeLayout) convertView.findViewById(R.id.hot_item_more_rl);
			
			// Set only when a row is first inflated. A recycled row keeps the item it was created
			// for, not the one currently bound.
			holder.posted = postsSimpleInfo;
			holder.distance = (TextView) convertView.findViewById(R.id.nearby_distance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.distance.setText("" + MyFormat.getFriendlyDistance(postsSimpleInfo.getDistance()));
		String addr = "";
		// getLoc_addr must not return null. The placeholder "未知地址" and the empty string are both
		// dropped, so the line then shows only the time.
		if(!postsSimpleInfo.getLoc_addr().equals("未知地址") && !postsSimpleInfo.getLoc_addr().equals("")) {
			addr = postsSimpleInfo.getLoc_addr();
		}
		// The edit time is stored in seconds, and multiplying by 1000l turns it into milliseconds
		// for the formatter.
		String time = TimeTool.getFriedlyTimeStr(postsSimpleInfo.getEdit_time() * 1000l);
		addr += time;
		holder.usrName.setText("" + addr);
		
		
		List<String> imgsList = postsSimpleInfo.getImg_list();
		
		// LinkedHashMap keeps the order of getImg_list, so the images shown are the first ones
		// that qualify. An image id listed twice collapses into one entry.
		Map<String, Map<String, Integer>> imgsMap2 = new LinkedHashMap<String, Map<String, Integer>>();
		
		if(imgsList != null) {
			if(imgsList.size()  > 0) {
				
				for(int i=0;i<imgsList.size();i++) {
					Map<String, String> whMap = postsSimpleInfo.getImg_wh();
					if(whMap != null) {
						// Sizes are looked up under the keys "w" plus the image id and "h" plus
						// the image id. A missing key leaves the value at 0, which always fails
						// the 120 threshold below.
						String wStr = whMap.get("w" +imgsList.get(i));
						String hStr = whMap.get("h" +imgsList.get(i));
						
						int w = 0;
						int h = 0;
						if(wStr != null) {
							w = Integer.parseInt(wStr);
						}
						
						if(hStr != null) {
							h = Integer.parseInt(hStr);
						}
						
						// For example, a 200x100 image is dropped because its height is under 120,
						// while a 120x120 image is kept.
						if(w >= 120 && h >= 120) {
							Map<String, Integer> whMap2 = new HashMap<String, Integer>();
							whMap2.put("w", w);
							whMap2.put("h", h);
							imgsMap2.put(imgsList.get(i), whMap2);
						}
					}
				}
			}
		}
		
		
		int idx = 0;
		
		// Example: with 2 qualifying images the first pass shows the first image in the left
		// layout and breaks. With 5, slots 0, 1 and 2 of pics are filled and the loop stops when
		// idx reaches 2.
		for(Map.Entry<String, Map<String, Integer>> map: imgsMap2.entrySet()) {
			
			if(imgsMap2.size() <= 2) {//图片不超过2个，加载左边布局
				holder.contentRL1.setVisibility(View.VISIBLE);
				holder.pic1.setVisibility(View.VISIBLE);
				holder.contentRL2.setVisibility(View.GONE);
				
				holder.title1.setText("" + postsSimpleInfo.getSubject());
				
				String pic1Url = UrlApi.getImgUrl(context,R.string.comm_cut_img_url,map.getKey(),200,200);
				bitmapUtils.display(holder.pic1, pic1Url);
				break;
			}else {//图片两个以上 加载右边布局
				holder.contentRL1.setVisibility(View.GONE);
				holder.contentRL2.setVisibility(View.VISIBLE);
				holder.title2.setText("" + postsSimpleInfo.getSubject());
				
				String picUrl = UrlApi.getImgUrl(context,R.string.comm_cut_img_url,map.getKey(),200,200);
				bitmapUtils.display(holder.pics[idx], picUrl);
				if(idx == 2) {//图片超过3，只显示前三张
					break;
				}
				idx ++;
			}

		}
		
		// No image passed the size check, so the left layout shows the subject and its image view
		// is hidden.
		if(imgsMap2.size() == 0) {
			holder.contentRL1.setVisibility(View.VISIBLE);
			holder.contentRL2.setVisibility(View.GONE);
			holder.title1.setText("" + postsSimpleInfo.getSubject());
			holder.pic1.setVisibility(View.GONE);	
		}
		
		return convertView;
	}
	/**
	 * Stored as the row's tag so a recycled row skips the findViewById lookups. pics has exactly
	 * three slots, matching the three ids filled in getView.
	 */
	public class ViewHolder {
		public TextView distance;
		public ChannelPosted posted;
		public RelativeLayout contentRL1;
		public TextView title1;
		public ImageView pic1;
		public ImageView pics[] = new ImageView[3];
		public RelativeLayout contentRL2;
		public TextView title2;
		public ImageView flagIv;
		public TextView usrName;
		public TextView goodTv;
		public TextView commentTv;
		public TextView timeTv;
		public ImageView moreIv;
		public RelativeLayout moreIvLayout;
	}
}
