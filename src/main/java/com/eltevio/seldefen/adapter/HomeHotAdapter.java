/*
 * Shows a list of hot posts where each row pairs a post with commodity details looked up by an id
 * parsed from the post subject. The commodity map has to be filled through clearCommodityInfoData
 * or addCommodityInfoData before clearData or addData run, because addData keeps only posts whose
 * id is already a key in that map. Post flags passed alongside each batch are stored by post id.
 * getView then reads the kept post and its commodity info to fill a recycled row.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltevio.seldefen.entity.ActFlag;
import com.eltevio.seldefen.entity.HotInfo;
import com.eltevio.seldefen.util.DataProcess;
import com.eltevio.seldefen.util.PostsFlagUtil;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class HomeHotAdapter extends BaseAdapter {

	/**
	 * Holds only the posts that passed the commodity-id filter in addData, so positions here line
	 * up with rows.
	 */
	private List<HotInfo> list;
	/**
	 * Keyed by the id that DataProcess.getIdFromOriTitle extracts from a post subject; addData and
	 * getView both look up by that id.
	 */
	private Map<Long, DataProcess.CommoditySimpleInfo> commodityInfoMap;
	/**
	 * Insertion-ordered; a second flag with the same post id replaces the first.
	 */
	private LinkedHashMap<String, ActFlag> actFlagsMap;
	private Context mContext;
	private BitmapUtils bitmapUtils;
	/**
	 * Gets one entry per flag on every call, with no duplicate check, unlike actFlagsMap.
	 */
	List<String> posedIdList;

	/**
	 * A null list is ignored; otherwise each flag's post id is appended and the flag is stored
	 * under that id.
	 */
	public void setPosedIdList(List<ActFlag> lists) {
		if (lists != null) {
			for (ActFlag f : lists) {
				posedIdList.add(f.getPost_id());
				actFlagsMap.put(f.getPost_id(), f);
			}
		}
	}

	public HomeHotAdapter(Context context) {
		this.mContext = context;
		bitmapUtils = new BitmapUtils(mContext);
		this.list = new ArrayList<>();
		commodityInfoMap = new HashMap<>();
		this.posedIdList = new ArrayList<String>();
		this.actFlagsMap = new LinkedHashMap<String, ActFlag>();
	}

	/**
	 * 新数据替换旧数据
	 * 
	 * @param arr
	 */
	public void clearData(List<HotInfo> arr, List<ActFlag> losts) {
		// An empty or null batch leaves the current rows in place rather than clearing them.
		if (arr != null && arr.size() > 0) {
			this.list.clear();
			this.addData(arr, losts);
		}
	}

	/**
	 * 添加数据
	 * 
	 * @param arr
	 */
	public void addData(List<HotInfo> arr, List<ActFlag> losts) {
		if (arr != null && arr.size() > 0) {
			for(HotInfo hotInfo : arr){//不是导购文章，不添加个数
				// A post whose id has no commodity entry is dropped here, so the count can be
				// lower than arr.size().
				long id=DataProcess.getIdFromOriTitle(hotInfo.getSubject());
				if(commodityInfoMap.containsKey(id)){
					list.add(hotInfo);
				}
			}
			// Flags are recorded only when the batch is non-empty, and the list is refreshed once
			// per batch.
			this.setPosedIdList(losts);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 新数据替换旧数据
	 * 
	 * @param arr
	 */
	public void clearCommodityInfoData(Map<Long, DataProcess.CommoditySimpleInfo> arr) {
		// As with clearData, an empty or null map leaves the existing entries in place.
		if (arr != null && arr.size() > 0) {
			this.commodityInfoMap.clear();
			this.addCommodityInfoData(arr);
		}
	}

	/**
	 * 添加数据
	 * 
	 * @param arr
	 */
	public void addCommodityInfoData(Map<Long, DataProcess.CommoditySimpleInfo> arr) {
		// Existing ids are overwritten by putAll. Neither commodity method refreshes the list, so
		// call one before addData.
		if (arr != null && arr.size() > 0) {
			commodityInfoMap.putAll(arr);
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
		// The row position doubles as the id, so ids shift when clearData replaces the list.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder2 viewHolder2 = null;
		if (convertView == null) {
			viewHolder2 = new ViewHolder2();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_home_hot_item, null);
			// 图文布局
			viewHolder2.contentTextAll = (LinearLayout) convertView.findViewById(R.id.home_item_text_all);
			viewHolder2.contentRL1 = (RelativeLayout) convertView.findViewById(R.id.home_item_content_1);
			// Hidden on first inflation and made visible on every bind further down.
			viewHolder2.contentRL1.setVisibility(View.GONE);
			viewHolder2.title1 = (TextView) convertView.findViewById(R.id.commodity_item_title);
			viewHolder2.dateTv = (TextView) convertView.findViewById(R.id.hot_item_update_time);
			viewHolder2.shopNameTv = (TextView) convertView.findViewById(R.id.hot_item_shop_name);
			viewHolder2.priceTv = (TextView) convertView.findViewById(R.id.hot_item_commodity_price);
			viewHolder2.originPriceTv = (TextView) convertView.findViewById(R.id.hot_item_commodity_oriprice);
			viewHolder2.pic1 = (ImageView) convertView.findViewById(R.id.hot_item_iv_1);
			viewHolder2.flagIv = (ImageView) convertView.findViewById(R.id.hot_item_flag);
			viewHolder2.goodTv = (TextView) convertView.findViewById(R.id.hot_item_good);
			viewHolder2.commentTv = (TextView) convertView.findViewById(R.id.hot_item_comment_tv);
			convertView.setTag(viewHolder2);
		} else {
			viewHolder2 = (ViewHolder2) convertView.getTag();
		}
		/** 显示标记图标 */
		int flagResId = PostsFlagUtil.getPostFlagIco(list.get(position).getPost_flag());
		// A resource id of 0 means the flag has no icon. INVISIBLE keeps the icon's space so the
		// row layout does not shift.
		if (flagResId == 0) {
			viewHolder2.flagIv.setVisibility(View.INVISIBLE);
		} else {
			viewHolder2.flagIv.setVisibility(View.VISIBLE);
			Drawable drawable = mContext.getResources().getDrawable(flagResId);
			viewHolder2.flagIv.setImageDrawable(drawable);
		}
		viewHolder2.goodTv.setText("" + list.get(position).getPraise_num());
		// Reply and sub-reply counts arrive as strings; a null string counts as 0. For example,
		// "3" and "2" display as "5".
		int reply_num = 0;
		if (list.get(position).getReply_num() != null)
			reply_num = Integer.parseInt(list.get(position).getReply_num());
		int subr_num = 0;
		if (list.get(position).getSubr_num() != null)
			subr_num = Integer.parseInt(list.get(position).getSubr_num());
		viewHolder2.commentTv.setText(Integer.toString(reply_num + subr_num));

		long time = list.get(position).getCreate_time();
		LogUtils.e("create_time" + time);

		HotInfo item = list.get(position);
		List<String> imgList = item.getImg_list();

		// 过滤大小imgList里size小于120的
		Map<String, Map<String, Integer>> imgWHList = new LinkedHashMap<String, Map<String, Integer>>();

		// Collects images whose recorded width and height are both at least 120. The sizes are
		// looked up under the keys "w" and "h" followed by the image name, and a missing size
		// counts as 0, which fails the test.
		if (imgList != null && imgList.size() > 0) {

			for (int i = 0; i < imgList.size(); ++i) {
				Map<String, String> img_wh = item.getImg_wh();
				if (img_wh != null) {
					String pic_w_s = img_wh.get("w" + imgList.get(i));
					String pic_h_s = img_wh.get("h" + imgList.get(i));

					int img_w = 0;
					int img_h = 0;

					if (pic_w_s != null) {
						img_w = Integer.parseInt(pic_w_s);
					}
					if (pic_h_s != null) {
						img_h = Integer.parseInt(pic_h_s);
					}

					if (img_w >= 120 && img_h >= 120) {
						Map<String, Integer> wh = new HashMap<String, Integer>();
						wh.put("w", img_w);
						wh.put("h", img_h);
						imgWHList.put(imgList.get(i), wh);
					}
				}
			}

		}

		// The same id parsing as in addData, so the lookup finds the entry that let this post into
		// the list.
		long id=DataProcess.getIdFromOriTitle(item.getSubject());
		String content=DataProcess.getTitleFromOriTitle(item.getSubject());
		DataProcess.CommoditySimpleInfo info=commodityInfoMap.get(id);

			viewHolder2.contentRL1.setVisibility(View.VISIBLE);

			// 设置标题
			viewHolder2.title1.setText(content + "");
			viewHolder2.shopNameTv.setText(info.shopName+ "");
			// create_time is in seconds and is multiplied by 1000 to get milliseconds.
			viewHolder2.dateTv.setText("" + TimeTool.getFriedlyTimeStr3(time * 1000L));
			viewHolder2.priceTv.setText(info.coinSymbol+ info.price);
			// The struck-through original price shows only when it is positive; otherwise the view
			// is removed from the layout.
			if (info.originPrice > 0) {
				viewHolder2.originPriceTv.setText(info.coinSymbol+ info.originPrice);
				viewHolder2.originPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder2.originPriceTv.setVisibility(View.VISIBLE);
			} else {
				viewHolder2.originPriceTv.setVisibility(View.GONE);
			}
			viewHolder2.title1.setVisibility(View.VISIBLE);
			viewHolder2.contentTextAll.setVisibility(View.VISIBLE);
			// The cover is loaded only when a URL exists, and the URL is also stored as the image
			// view's tag.
			if(info.coverPicUrl!=null){
				bitmapUtils.display(viewHolder2.pic1, info.coverPicUrl);
				viewHolder2.pic1.setTag(info.coverPicUrl);
			}

		return convertView;
	}

	/**
	 * Caches the row's child views on the row through setTag so that recycled rows skip
	 * findViewById.
	 */
	class ViewHolder2 {
		// 图文布局
		public LinearLayout contentTextAll;
		public RelativeLayout contentRL1;
		public ImageView pic1, flagIv;
		public TextView title1, dateTv,shopNameTv,priceTv,originPriceTv;

		// 文章点赞、评论
		public TextView goodTv, commentTv;
	}
}
