/*
 * Feeds goods into fragment_main_discount_item cells. The list is replaced through clearData or
 * appended through addData, and getView binds each item through a cached holder. An item whose id
 * is -1 acts as a trailing "see all" cell and is drawn with a fixed image and label instead of
 * goods data.
 */
package com.seldefen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldefen.app.AppConfig;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.common.StringUtils;
import com.eltevio.seldefen.util.TimeTool;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class DiscountItemAdapter extends BaseAdapter {
    private List<Goods> goodsList;
    private Context mContext;

    private BitmapUtils bitmapUtils;
    private AppConfig appConfig;

    public DiscountItemAdapter(Context context){
        mContext = context;
        bitmapUtils = new BitmapUtils(mContext);
        goodsList = new ArrayList<>();
        appConfig = AppConfig.getInstance();
    }

    /**
     * A null or empty list is ignored, so calling clearData with no results leaves the old items
     * on screen.
     */
    public void clearData(List<Goods> glist) {
        if(glist != null && glist.size() > 0){
            goodsList.clear();
            addData(glist);
            notifyDataSetChanged();
        }
    }

    public void addData(List<Goods> glist) {
        if(glist != null && glist.size() > 0){
            goodsList.addAll(glist);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return goodsList.size();
    }

    @Override
    public Object getItem(int i) {
        return goodsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DiscountItemViewHolder viewHolder;
        if(view == null) {
            viewHolder = new DiscountItemViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_discount_item,
                    viewGroup, false);

            viewHolder.coverImageIv = (ImageView) view.findViewById(R.id.discount_item_thumb);
            viewHolder.discountValueTv = (TextView) view.findViewById(R.id.discount_item_discount);
            viewHolder.priceTv = (TextView) view.findViewById(R.id.discount_item_price);
            viewHolder.title = (TextView) view.findViewById(R.id.discount_item_title);
            viewHolder.findTimeTv = (TextView) view.findViewById(R.id.discount_item_time);

            // The font is applied once when the cell is inflated, and recycled cells keep it.
            appConfig.setYouyuanFont(viewHolder.priceTv);
            appConfig.setYouyuanFont(viewHolder.title);
            appConfig.setYouyuanFont(viewHolder.findTimeTv);

            view.setTag(viewHolder);
        }else {
            viewHolder = (DiscountItemViewHolder) view.getTag();
        }

        Goods goods = goodsList.get(i);
        // Visibility is set back to VISIBLE here because a recycled cell may last have shown the
        // see-all item, which hides these views.
        if(goods.getId() != -1) { // 说明是正常的数据
            if(goods.getCoverImage() != null) {
                // The maximum decoded bitmap size is configured on the shared BitmapUtils before
                // each display call. The URL is also stored as the image view's tag.
                bitmapUtils.configDefaultBitmapMaxSize(90, 90);
                bitmapUtils.display(viewHolder.coverImageIv, goods.getCoverImage());
                viewHolder.coverImageIv.setTag(goods.getCoverImage());
            }
            viewHolder.discountValueTv.setText(goods.getDiscountString());
            String showPrice = StringUtils.formatPrice(goods.getPrice(), 1);
            viewHolder.priceTv.setText(showPrice);
            viewHolder.title.setText(truncateTitle(goods.getTitle(), 18));
            viewHolder.findTimeTv.setText(TimeTool.getFriedlyTimeStr3(goods.getUpdateTime().getTime()));

            viewHolder.discountValueTv.setVisibility(View.VISIBLE);
            viewHolder.priceTv.setVisibility(View.VISIBLE);
            viewHolder.title.setVisibility(View.VISIBLE);
        }else {// 最后的查看所有需要不一样的逻辑
            // The see-all image is resized to a square whose side is the
            // fragment_main_discount_last_width dimension.
            ViewGroup.LayoutParams params = viewHolder.coverImageIv.getLayoutParams();
            params.height = mContext.getResources().getDimensionPixelSize(R.dimen.fragment_main_discount_last_width);
            params.width = mContext.getResources().getDimensionPixelSize(R.dimen.fragment_main_discount_last_width);
            viewHolder.coverImageIv.setImageResource(R.drawable.discount_show_all);

            viewHolder.discountValueTv.setVisibility(View.GONE);
            viewHolder.priceTv.setVisibility(View.GONE);
            viewHolder.title.setText("查看所有");
        }

        return view;
    }

    /**
     * Trims t. When the result is longer than k characters, it walks the first k characters and
     * lowers k by one for each character that encodes to exactly two bytes in the platform default
     * charset, so the loop bound shrinks as k does. Example: a 25-character title of single-byte
     * characters with k 18 keeps 18 characters. Shorter titles are kept whole. Either way "..." is
     * appended, and a null t throws NullPointerException at trim.
     */
    private String truncateTitle(String t, int k){
        String s = t.trim();

        if(k < s.length()){
            for(int i = 0; i < k; i++){
                String temp = s.substring(i, i+1);
                if(temp.getBytes().length == 2){
                    k--;
                }
            }
        }else{
            k = s.length();
        }

        return s.substring(0, k) + "...";
    }

    /**
     * Holds the cell's child views so rebinding skips findViewById.
     */
    class DiscountItemViewHolder{
        public ImageView coverImageIv;
        public TextView discountValueTv;
        public TextView priceTv;
        public TextView title;
        public TextView findTimeTv;
    }
}
