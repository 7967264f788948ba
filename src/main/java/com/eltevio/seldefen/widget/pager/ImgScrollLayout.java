/*
 * Banner that pages through images loaded by URL, draws one dot per image and can advance
 * automatically on a Timer. setData builds the dots and an adapter whose page count is
 * Integer.MAX_VALUE for more than one image. Paging therefore wraps by taking positions modulo the
 * list size, starting far from position 0. startTime and stopTime manage the Timer; a touch on the
 * pager stops it and lifting the finger restarts it. Tapping an image opens LbbsPostViewActivity
 * with the matching MainImgsInfo.
 */
package com.eltevio.seldefen.widget.pager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.MainImgsInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 带标点的广告栏，自己可以指定条目数目
 */
public class ImgScrollLayout extends RelativeLayout {

    private Context mContext;
    private View view;
    private ViewPager viewPager;
    private BitmapUtils bitmapUtils;

    private LinearLayout ovalLayout;
    private ImgScrollPagerAdapter scrollPagerAdapter;

    /**
     * Delay and period of auto-advance in milliseconds; 0 stops setData from installing the touch
     * listener, and startTime then throws because Timer needs a positive period.
     */
    private int mScrollTime = 4000;//默认滚动时间
    private int curIndex = 0;
    /**
     * Dot index currently highlighted, so the page listener can reset it before marking the new
     * one.
     */
    private int oldIndex = 0;

    private List<MainImgsInfo> imgsList;
    private List<String> textList;

    public ImgScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public ImgScrollLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }


    private void init(Context context){
        mContext = context;
        bitmapUtils = new BitmapUtils(mContext);
        view = LayoutInflater.from(context).inflate(R.layout.img_scroll_layout, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(view, lp);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        ovalLayout = (LinearLayout) view.findViewById(R.id.oval_layout);

    }

    /**
     * Takes effect only on later setData and startTime calls; a running Timer keeps its old
     * period.
     */
    public void setScrollTime(int scrollTime){
        mScrollTime = scrollTime;
    }


    /**设置广告栏的数据，包括显示的图片URL，显示的文字以及点击后发送的之类
     *
     * @param imgsList
     * @param textList
     * @param imgsIdList
     */
    public void setData(List<MainImgsInfo> imgsList, List<String> textList, List<String> imgsIdList){

        // Clears the list passed by the previous call before it is replaced, which also empties it
        // for anyone else holding it.
        if(this.imgsList != null && this.imgsList.size() > 0){
            this.imgsList.clear();
        }
        this.imgsList = imgsList;
        this.textList = textList;
        // imgsList must be non-empty, because the dot layout highlights child 0; imgsIdList must
        // be at least as long, since pages index both lists with the same modulo.
        setOvalLayout(this.imgsList);
        scrollPagerAdapter = new ImgScrollPagerAdapter(this.imgsList, imgsIdList);
        viewPager.setAdapter(scrollPagerAdapter);
        if(mScrollTime != 0 && imgsList.size() > 1){
            viewPager.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_UP restarts the Timer and every other action stops it, so a cancelled
                    // gesture leaves it stopped; returning false lets the pager still handle the
                    // swipe.
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        startTime();
                    }else{
                        stopTime();
                    }
                    return false;
                }
            });
        }

        if(imgsList.size() > 1){
            // Starting far from 0 lets the user swipe backward; with 3 images this is 30, and 30 %
            // 3 = 0 shows the first image and dot.
            viewPager.setCurrentItem(imgsList.size() * 10);//设置当前的位置
        }
    }


    //----------------logic thing----------------//
    private void setOvalLayout(final List<MainImgsInfo> imgsList){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ovalLayout.removeAllViews();
        for(int i=0;i<imgsList.size();i++){
            ovalLayout.addView(inflater.inflate(R.layout.oval_item_layout, null));
        }
        ovalLayout.getChildAt(0).findViewById(R.id.ad_item_v).setBackgroundResource(R.drawable.oval_focused);
        oldIndex = 0;

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Maps the virtual page to a real index; for example page 31 with 3 images lights
                // dot 1.
                curIndex = arg0 % imgsList.size();

                ovalLayout.getChildAt(oldIndex).findViewById(R.id.ad_item_v).setBackgroundResource(R.drawable.oval_normal);
                ovalLayout.getChildAt(curIndex).findViewById(R.id.ad_item_v).setBackgroundResource(R.drawable.oval_focused);
                oldIndex = curIndex;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    Timer timer;
    public synchronized void startTime(){
        // Cancelling first keeps at most one Timer held by this view.
        stopTime();
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                ((Activity) mContext).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(scrollPagerAdapter != null){
                            // Reaching the last page jumps to 0 without animation; with a single
                            // image the count is 1, so the pager stays on page 0.
                            if(viewPager.getCurrentItem() + 1 == scrollPagerAdapter.getCount()){
                                viewPager.setCurrentItem(0, false);
                            }else{
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                            }
                        }
                    }
                });
            }
        }, mScrollTime, mScrollTime);
    }

    public void stopTime(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }


    private class ImgScrollPagerAdapter extends PagerAdapter{

        private List<MainImgsInfo> imgsList;
        private List<String> imgsIdList;

        private ImgScrollPagerAdapter(List<MainImgsInfo> imgsList, List<String> imgsIdList){
            this.imgsList = imgsList;
            this.imgsIdList = imgsIdList;
        }

        @Override
        public int getCount() {
            // One image gives a single page with no wrap; any other size gives Integer.MAX_VALUE
            // pages.
            return imgsList.size() == 1 ? imgsList.size() : Integer.MAX_VALUE;//之所以这样写，是因为为了能循环构定向滚动
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position){
            // A new page view is inflated for each position; destroyItem removes the views the
            // pager drops.
            View layout = LayoutInflater.from(mContext).inflate(R.layout.img_view_layout, container, false);
            ImageView iv = (ImageView) layout.findViewById(R.id.iv);
            // The URL uses the id at the same real index as the image.
            String imgUrl = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, imgsIdList.get(position % imgsList.size()), 500, 400);
            bitmapUtils.display(iv, imgUrl);
            container.addView(layout, 0);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainImgsInfo imgsInfo = imgsList.get(position % imgsList.size());
                    Intent intent = new Intent();
                    intent.setClass(mContext, LbbsPostViewActivity.class);
                    intent.putExtra("mainImgsInfo", imgsInfo);
                    intent.putExtra("page", "imagesInfo_page");
                    mContext.startActivity(intent);
                }
            });
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
