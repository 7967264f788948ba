/*
 * Feeds a post list whose rows show a title, age, praise and reply counts, a flag icon and, when
 * available, shop, price and cover. clearData replaces the rows and addData appends them, and both
 * refresh the list. Commodity details arrive separately through clearCommodityInfoData and
 * addCommodityInfoData. getView rebinds each row from scratch: it looks every view up again,
 * resets its visibility, then shows only what the post and its commodity entry support.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltevio.seldefen.entity.ActFlag;
import com.eltevio.seldefen.entity.api.PostsSimpleInfo;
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

/**
 * Each row shows one post plus commodity details. Those details are looked up in commodityInfoMap
 * by an id parsed from the post subject; a post with no entry there shows without them.
 */
public class SectionMainAdapter extends BaseAdapter {
	
	private List<PostsSimpleInfo> list;
	private Context mContext;
    private BitmapUtils bitmapUtils;
    /**
     * Flags keyed by post id; a later flag for the same id overwrites the earlier one, while
     * LinkedHashMap keeps each key's first insertion position.
     */
    private LinkedHashMap<String, ActFlag> actFlagsMap;
    /**
     * Filled only by the two commodity methods, which do not refresh the list, so load entries
     * before clearData or addData, whose notifyDataSetChanged then shows them.
     */
    private Map<Long, DataProcess.CommoditySimpleInfo> commodityInfoMap;

	/**
	 * Adds or overwrites entries only; neither this nor clearData removes flags, so flags from
	 * earlier pages stay in the map. A null list is ignored.
	 */
	public void setPosedIdList(List<ActFlag> actFlags) {
		if(actFlags != null) {
			for(ActFlag actFlag : actFlags) {
				actFlagsMap.put(actFlag.getPost_id(), actFlag);
			}
		}
	}

	public SectionMainAdapter(Context context) {
		mContext = context;
        bitmapUtils = new BitmapUtils(mContext);
		list = new ArrayList<>();

        this.commodityInfoMap = new HashMap<Long, DataProcess.CommoditySimpleInfo>();

		actFlagsMap = new LinkedHashMap<String, ActFlag> ();
	}
	
	  /**
     * 清空数据
     */
    public void clearData(List<PostsSimpleInfo> hotList, List<ActFlag> actFlags) {
    	// A null or empty list is ignored, so the previous rows stay on screen instead of the list
    	// going blank.
    	if (hotList != null && hotList.size() > 0) {
    		list.clear();
    		list.addAll(hotList);
    		setPosedIdList(actFlags);
    		notifyDataSetChanged();
    	}
    }

    /**
     * 加载更多数据
     */
    public void addData(List<PostsSimpleInfo> hotList, List<ActFlag> actFlags) {
    	if (hotList != null && hotList.size() > 0) {
    		// Appends after existing rows, for example 20 rows plus a page of 10 gives getCount
    		// 30; repeated posts are not filtered out.
    		list.addAll(hotList);
    		setPosedIdList(actFlags);
    		notifyDataSetChanged();
    	}
    }


    public void clearCommodityInfoData(Map<Long, DataProcess.CommoditySimpleInfo> commodityInfoMap) {
        // A null or empty map leaves the old entries in place rather than clearing them.
        if (commodityInfoMap != null && commodityInfoMap.size() > 0) {
            this.commodityInfoMap.clear();
            this.commodityInfoMap.putAll(commodityInfoMap);
        }
    }

    public void addCommodityInfoData(Map<Long, DataProcess.CommoditySimpleInfo> commodityInfoMap) {
        if (commodityInfoMap != null && commodityInfoMap.size() > 0) {
            this.commodityInfoMap.putAll(commodityInfoMap);
        }
    }

	class ViewHolder2 {
        RelativeLayout contentRL1;
        LinearLayout contentTextAll;
		TextView title1;
        TextView dateTv;
        TextView shopNameTv;
        TextView priceTv;
        TextView originPriceTv;
		
		ImageView pic1;

		ImageView flagIv;
		
		TextView goodTv;
		TextView commentTv;		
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
		// The id is the position, so it shifts with the rows and does not identify a post.
		return position ;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null)	{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_home_hot_item, null);
		} 

        // A fresh holder and fresh view lookups on every bind; the holder is never kept in the
        // row's tag, which holds the post instead.
        ViewHolder2 holder1 = new ViewHolder2();
        holder1.contentRL1 = (RelativeLayout) convertView.findViewById(R.id.home_item_content_1);
        // Visibilities are reset here and set again below, so a recycled row never keeps views
        // shown for its previous post.
        holder1.contentRL1.setVisibility(View.GONE);

		holder1.title1 = (TextView) convertView.findViewById(R.id.commodity_item_title);
        holder1.dateTv = (TextView) convertView.findViewById(R.id.hot_item_update_time);
        holder1.shopNameTv = (TextView)convertView.findViewById(R.id.hot_item_shop_name);
        holder1.priceTv = (TextView)convertView.findViewById(R.id.hot_item_commodity_price);
        holder1.originPriceTv = (TextView)convertView.findViewById(R.id.hot_item_commodity_oriprice);
		holder1.pic1 = (ImageView)convertView.findViewById(R.id.hot_item_iv_1);
		holder1.contentTextAll = (LinearLayout) convertView.findViewById(R.id.home_item_text_all);
		holder1.contentTextAll.setVisibility(View.GONE);
		holder1.flagIv = (ImageView)convertView.findViewById(R.id.hot_item_flag);
		holder1.flagIv.setVisibility(View.INVISIBLE);
    	holder1.goodTv = (TextView)convertView.findViewById(R.id.hot_item_good);
    	holder1.commentTv = (TextView)convertView.findViewById(R.id.hot_item_comment_tv);

		//处理帖子标签
		int ico_flag = PostsFlagUtil.getPostFlagIco( list.get(position).getPost_flag() );
        // A result of 0 means the post flag has no icon, so the icon stays invisible.
        if (ico_flag == 0) {
            holder1.flagIv.setVisibility(View.INVISIBLE);
        } else {
            holder1.flagIv.setVisibility(View.VISIBLE);
            holder1.flagIv.setImageDrawable(mContext.getResources().getDrawable(ico_flag));
        }

		holder1.goodTv.setText(list.get(position).getPraise_num() == null ? "0" + "" : list.get(position).getPraise_num() + "");
		// The comment count adds direct replies and sub-replies, for example 3 plus 4 shows 7.
		int allReplyNum = list.get(position).getReply_num()+ list.get(position).getSubr_num();
		holder1.commentTv.setText(Integer.toString(allReplyNum));

		long time = list.get(position).getCreate_time();
		List<String> imgsList = list.get(position).getImg_list();

		PostsSimpleInfo hotInfo = list.get(position);
		// Keeps sizes only for images at least 120 by 120; img_wh keys are "w" or "h" followed by
		// the image id. With id a1 and img_wh {wa1: 300, ha1: 90}, h is 90, so a1 is skipped. A
		// missing key counts as 0 and also skips, and a non-numeric value makes parseInt throw.
		Map<String, Map<String, Integer>> imgWHMap = new LinkedHashMap<>();
		if (imgsList != null && imgsList.size() > 0) {
			for (int j = 0; j < imgsList.size(); j++) {
				Map<String, String> imgWH = hotInfo.getImg_wh();
				if (imgWH != null) {
					String idW = imgWH.get("w" + imgsList.get(j));
					String idH = imgWH.get("h" + imgsList.get(j));
					int w = idW != null ? Integer.parseInt(idW) : 0;
					int h = idH != null ? Integer.parseInt(idH) : 0;
					if (w < 120 || h < 120) {
						continue;
					}
					Map<String, Integer> WHMap = new HashMap<>();
					WHMap.put("w", w);
					WHMap.put("h", h);
					imgWHMap.put(imgsList.get(j), WHMap);
				}
			}
		}


        // Both the lookup id and the displayed title are taken from the same subject string.
        long currentId = DataProcess.getIdFromOriTitle(hotInfo.getSubject());
        String title = DataProcess.getTitleFromOriTitle(hotInfo.getSubject());
        LogUtils.e("current: " + currentId);
        holder1.contentRL1.setVisibility(View.VISIBLE);
        holder1.pic1.setVisibility(View.GONE);

        DataProcess.CommoditySimpleInfo currentCommoditySimpleInfo = commodityInfoMap.get(currentId);
        holder1.title1.setText(title + "");
        // create_time is multiplied by 1000 before formatting, treating it as seconds.
        holder1.dateTv.setText("" + TimeTool.getFriedlyTimeStr3(time * 1000));
        // A post without goods info (no "[id]" in its subject, or none sent) keeps its shop and
        // price views hidden.
        int goodsVisibility = currentCommoditySimpleInfo != null ? View.VISIBLE : View.GONE;
        holder1.shopNameTv.setVisibility(goodsVisibility);
        holder1.priceTv.setVisibility(goodsVisibility);
        // The original price stays hidden unless it is above zero, and it is then struck through;
        // setFlags replaces the paint's whole flag set with the strike-through flag.
        holder1.originPriceTv.setVisibility(View.GONE);
        holder1.title1.setVisibility(View.VISIBLE);
        holder1.contentTextAll.setVisibility(View.VISIBLE);
        if (currentCommoditySimpleInfo != null) {
            holder1.shopNameTv.setText("" + currentCommoditySimpleInfo.shopName);
            holder1.priceTv.setText(currentCommoditySimpleInfo.coinSymbol + currentCommoditySimpleInfo.price);
            if (currentCommoditySimpleInfo.originPrice > 0) {
                holder1.originPriceTv.setText(currentCommoditySimpleInfo.coinSymbol + currentCommoditySimpleInfo.originPrice);
                holder1.originPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                holder1.originPriceTv.setVisibility(View.VISIBLE);
            }
            // The cover stays hidden when its URL is null; otherwise it loads through BitmapUtils
            // and the URL becomes the image view's tag.
            if (currentCommoditySimpleInfo.coverPicUrl != null) {
                holder1.pic1.setVisibility(View.VISIBLE);
                bitmapUtils.display(holder1.pic1, currentCommoditySimpleInfo.coverPicUrl);
                holder1.pic1.setTag(currentCommoditySimpleInfo.coverPicUrl);
            }
        }

        // The row's tag is the bound post, so code holding the view can read it back through
        // getTag.
        convertView.setTag(hotInfo);
		return convertView;
	}

}
