/*
 * Binds goods to single_column_item rows, holding the items in an internal list that clearData
 * replaces and addData extends. Each row shows the cover image, shop name, friendly update time,
 * HTML-rendered title and formatted price. It adds a discount label and a struck-through original
 * price only when the goods data supports them.
 */
package com.seldefen.app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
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
import com.seldefen.app.enums.GoodsSign;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class GoodsSingleColumnAdapter extends BaseAdapter{
    private List<Goods> goodsList;
    private Context mContext;

    private BitmapUtils bitmapUtils;
    private AppConfig appConfig;

    public GoodsSingleColumnAdapter(Context context){
        mContext = context;
        bitmapUtils = new BitmapUtils(mContext);
        goodsList = new ArrayList<>();
        appConfig = AppConfig.getInstance();
    }

    /**
     * Null or empty input is ignored, so the previous items stay. Otherwise the list is cleared,
     * refilled and the view notified.
     */
    public void clearData(List<Goods> glist) {
        if(glist != null && glist.size() > 0){
            goodsList.clear();
            addData(glist);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends after the existing items, so pages loaded in order build one continuous list. Null
     * or empty input does nothing.
     */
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
        GoodsItemViewHolder viewHolder;
        if (view == null){
            viewHolder = new GoodsItemViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.single_column_item,
                    viewGroup, false);

            viewHolder.coverImageIv = (ImageView) view.findViewById(R.id.goods_item_iv);
            viewHolder.tagIv = (ImageView) view.findViewById(R.id.goods_item_tag_iv);
            viewHolder.shopNameTv = (TextView) view.findViewById(R.id.goods_item_shopname_tv);
            viewHolder.updateTv = (TextView) view.findViewById(R.id.goods_item_update_tv);
            viewHolder.titleTv = (TextView) view.findViewById(R.id.goods_item_title_tv);
            viewHolder.priceTv = (TextView) view.findViewById(R.id.goods_item_price_tv);
            viewHolder.originalPriceTv = (TextView) view.findViewById(R.id.goods_item_original_price_tv);
            viewHolder.discountTv = (TextView) view.findViewById(R.id.goods_item_discount_tv);

            // Fonts are set only at inflation, since recycled rows keep their typeface.
            appConfig.setYouyuanFont(viewHolder.shopNameTv);
            appConfig.setYouyuanFont(viewHolder.titleTv);
            appConfig.setYouyuanFont(viewHolder.priceTv);
            appConfig.setYouyuanFont(viewHolder.originalPriceTv);

            view.setTag(viewHolder);
        }else {
            viewHolder = (GoodsItemViewHolder) view.getTag();
        }

        Goods goods = goodsList.get(i);
        if (goods.getCoverImage() != null){
            bitmapUtils.display(viewHolder.coverImageIv, goods.getCoverImage());
            viewHolder.coverImageIv.setTag(goods.getCoverImage());
        }

        viewHolder.shopNameTv.setText(goods.getShopName());
        viewHolder.updateTv.setText(TimeTool.getFriedlyTimeStr3(goods.getUpdateTime().getTime()));
        // Titles are parsed as HTML, so markup in a title renders as styled text rather than
        // literal tags.
        viewHolder.titleTv.setText(Html.fromHtml(goods.getTitle()));

        String formatPrice = StringUtils.formatPrice(goods.getPrice(), 2);
        viewHolder.priceTv.setText(formatPrice);

        // Logs each bound row's discount fields at debug level.
        LogUtils.d("title: " + goods.getTitle() + " discount: " + goods.getDiscount() + " hasDiscount: "
                + goods.hasDisCount() + " discountString: " + goods.getDiscountString() + " index:" + i);
        // The discount label is set in both branches, so a recycled row always reflects the
        // current item's discount state.
        if(goods.hasDisCount()){
            viewHolder.discountTv.setVisibility(View.VISIBLE);
            viewHolder.discountTv.setText(goods.getDiscountString());
        }else {
            viewHolder.discountTv.setVisibility(View.GONE);
        }

        // The tag icon is hidden when the goods sign is GoodsSign.NONE. No other visibility is set
        // for it in this method.
        if ( goods.getSign() == GoodsSign.NONE){
            viewHolder.tagIv.setVisibility(View.GONE);
        }

        // The original price shows only when it is non-empty and the discount lies strictly
        // between 0 and 10. A discount of 8 shows it struck through, while 0 or 10 hides it.
        // INVISIBLE rather than GONE keeps its space, so the row's layout does not shift.
        if(goods.getOriginalPrice().length() <= 0 || goods.getDiscount() <= 0 || goods.getDiscount() >= 10){
            viewHolder.originalPriceTv.setVisibility(View.INVISIBLE);
        }else {
            String formatOriPrice = StringUtils.formatPrice(goods.getOriginalPrice(), 2);
            viewHolder.originalPriceTv.setText(formatOriPrice);
            // setFlags replaces the paint's flags with the strike-through flag alone.
            viewHolder.originalPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.originalPriceTv.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Caches the row's eight child views for reuse across recycled rows.
     */
    class GoodsItemViewHolder{
        public ImageView coverImageIv;
        public ImageView tagIv;
        public TextView discountTv;
        public TextView shopNameTv;
        public TextView titleTv;
        public TextView priceTv;
        public TextView originalPriceTv;
        public TextView updateTv;
    }
}
