/*
 * Shows PostsSimpleInfo posts in one of two layouts, chosen by the type string given at
 * construction. "图片" uses common_posts_item with a one- or two-picture strip; any other value uses
 * common_posts_item2 with author, time and one picture as wide as the screen. On each bind getView
 * first keeps only images whose img_wh size is at least 120 by 120, in list order, and then fills
 * the ViewHolder for the chosen layout. clearData replaces the adapter's own list and addData
 * appends to it; both skip null or empty input and both notify the view.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.api.PostsSimpleInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.utils.ScreenUtil;
import com.eltevio.seldefen.util.TimeTool;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommonPostsAdapter extends BaseAdapter {

    private Context mContext;
    private BitmapUtils bitmapUtils;


    /**
     * flag is fixed at construction and decides both which layout is inflated and how it is bound,
     * so a recycled view always has the holder fields that the binding uses.
     */
    private String flag;
    private List<PostsSimpleInfo> list;

    public CommonPostsAdapter(Context context, String type) {
        mContext = context;
        list = new ArrayList<>();
        bitmapUtils = new BitmapUtils(mContext);
        this.flag = type;
    }

    /**
     * This replaces the contents with dataList; null or empty input leaves the current data in
     * place instead of emptying the list.
     */
    public void clearData(List<PostsSimpleInfo> dataList) {
        if (dataList != null && dataList.size() > 0) {
            list.clear();
            list.addAll(dataList);
            notifyDataSetChanged();
        }
    }

    public void addData(List<PostsSimpleInfo> dataList) {
        if (dataList != null && dataList.size() > 0) {
            list.addAll(dataList);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PostsSimpleInfo getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        PostsSimpleInfo simpleInfo = list.get(i);
        List<String> imgsList = simpleInfo.getImg_list();//从帖子基本信息中取出图片列表

        //过滤显示的图片，小于120*120的不显示
        Map<String, Map<String, Integer>> hashMap = new LinkedHashMap<>();
        Map<String, String> map1;
        if (imgsList != null && imgsList.size() > 0) {
            for (int j = 0; j < imgsList.size(); j++) {
                map1 = simpleInfo.getImg_wh();
                if (map1 != null) {
                    // Sizes are looked up by prefixing the image id, e.g. id "abc" is read from
                    // keys "wabc" and "habc".
                    String wStr = map1.get("w" + imgsList.get(j));
                    String hStr = map1.get("h" + imgsList.get(j));
                    // A missing width or height stays 0 and so fails the check below; a
                    // non-numeric value makes parseInt throw NumberFormatException.
                    int w = 0, h = 0;
                    if (wStr != null) {
                        w = Integer.parseInt(wStr);
                    }
                    if (hStr != null) {
                        h = Integer.parseInt(hStr);
                    }
                    // For example, 800×100 is dropped and 120×120 is kept.
                    if (w >= 120 && h >= 120) {  //根据宽高判断图片尺寸，不小于120*120像素的图片才能显示
                        Map<String, Integer> map2 = new HashMap<>();
                        map2.put("w", w);
                        map2.put("h", h);
                        hashMap.put(imgsList.get(j), map2);
                    }
                }
            }
        }

        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();

            if (flag.equals("图片")) {

                // The row is inflated against viewGroup without attaching, so its root layout
                // params are resolved from the list.
                view = LayoutInflater.from(mContext).inflate(R.layout.common_posts_item, viewGroup, false);

                holder.titleText = (TextView) view.findViewById(R.id.posts_title_tv);
                holder.ivLL_1 = (LinearLayout) view.findViewById(R.id.posts_item_simple_one_pic);
                holder.ivLL_2 = (LinearLayout) view.findViewById(R.id.posts_item_simple_two_pic);
                holder.iv_1 = (ImageView) view.findViewById(R.id.posts_item_simple_one_pic_iv1);
                holder.ivs[0] = (ImageView) view.findViewById(R.id.posts_item_simple_two_pic_iv1);
                holder.ivs[1] = (ImageView) view.findViewById(R.id.posts_item_simple_two_pic_iv2);

                holder.replyNumText = (TextView) view.findViewById(R.id.common_reply_num);
                holder.praiseNumText = (TextView) view.findViewById(R.id.common_praise_num);

                // Both picture strips start hidden; the binding below shows only the one it needs.
                holder.ivLL_1.setVisibility(View.GONE);
                holder.ivLL_2.setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.common_posts_item2, viewGroup, false);

                holder.titleText = (TextView) view.findViewById(R.id.common_posts_title);
                holder.iv_1 = (ImageView) view.findViewById(R.id.common_posts_pic);
                holder.nameText = (TextView) view.findViewById(R.id.common_posts_name);
                holder.timeText = (TextView) view.findViewById(R.id.common_posts_time);
                holder.replyNumText = (TextView) view.findViewById(R.id.common_reply_num);
                holder.praiseNumText = (TextView) view.findViewById(R.id.common_praise_num);

                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (flag.equals("图片")) {

            holder.titleText.setText("" + simpleInfo.getSubject());
            if (simpleInfo.getPraise_num() == null) {
                holder.praiseNumText.setText("赞" + "0");
            } else {
                holder.praiseNumText.setText("赞" + simpleInfo.getPraise_num());
            }
            holder.replyNumText.setText("评论" + simpleInfo.getReply_num());

            // These are reset on every bind because a recycled row may still show the other strip.
            holder.ivLL_1.setVisibility(View.GONE);
            holder.ivLL_2.setVisibility(View.GONE);

            // This local shadows the field and counts the pictures placed, 0 or 1.
            int flag = 0;
            for (Map.Entry<String, Map<String, Integer>> entry : hashMap.entrySet()) {
                // With exactly one kept image the single strip shows it. With two or more, the
                // two-picture strip fills ivs[0] and ivs[1], and the break after index 1 ignores
                // any more. With none, both strips stay hidden.
                if (hashMap.size() < 2) {
                    holder.ivLL_1.setVisibility(View.VISIBLE);
                    String url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, entry.getKey(), 500, 300);
                    bitmapUtils.display(holder.iv_1, url);
                } else {
                    holder.ivLL_2.setVisibility(View.VISIBLE);
                    String url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, entry.getKey(), 500, 300);
                    bitmapUtils.display(holder.ivs[flag], url);
                }
                if (flag == 1)
                    break;
                flag++;
            }

        } else {
            holder.titleText.setText("" + simpleInfo.getSubject());
            if (simpleInfo.getPraise_num() == null) {
                holder.praiseNumText.setText("赞" + "0");
            } else {
                holder.praiseNumText.setText("赞" + simpleInfo.getPraise_num());
            }

            // This layout shows reply_num plus subr_num as the comment count, while the picture
            // layout shows reply_num only.
            int num = list.get(i).getReply_num() + list.get(i).getSubr_num();
            holder.replyNumText.setText("评论" + num);
            holder.nameText.setText(simpleInfo.getUser_name());
            // create_time is scaled by 1000 before it is turned into friendly text.
            holder.timeText.setText("" + TimeTool.getFriedlyTimeStr(simpleInfo.getCreate_time() * 1000));

            // The picture is hidden when no image passed the size filter, which also clears a
            // recycled row's picture.
            if (hashMap.size() <= 0) {
                holder.iv_1.setVisibility(View.GONE);
            } else {
                holder.iv_1.setVisibility(View.VISIBLE);
            }

            // Only the first kept image is used; the break ends the loop after it.
            for (Map.Entry<String, Map<String, Integer>> entry : hashMap.entrySet()) {
                holder.iv_1.setVisibility(View.VISIBLE);
                if (entry.getValue().get("w") != null) {
                    float w = entry.getValue().get("w");
                    float h = entry.getValue().get("h");
                    // The aspect ratio is kept: height = screen width × h/w, e.g. an 800×600 image
                    // on a 1080-pixel-wide screen gets 1080 × 0.75 = 810 pixels.
                    float wh = h / w;
                    int iv_w = ScreenUtil.getScreenWidth(mContext);
                    int iv_h = (int) (iv_w * wh);

                    String url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, entry.getKey(), 500, 600);
                    bitmapUtils.display(holder.iv_1, url);

                    // The size is replaced on every bind, so a recycled row takes the current
                    // image's proportions.
                    holder.iv_1.setLayoutParams(new LinearLayout.LayoutParams(iv_w, iv_h));
                }
                break;
            }
        }
        return view;
    }

    class ViewHolder {
        TextView titleText;
        TextView nameText;
        TextView timeText;

        TextView replyNumText;
        TextView praiseNumText;

        LinearLayout ivLL_1;
        LinearLayout ivLL_2;
        ImageView iv_1;
        /**
         * Two slots match the two-picture strip; they are filled only for the "图片" layout.
         */
        ImageView[] ivs = new ImageView[2];
    }
}
