/*
 * Shows two recommendation tabs in a ViewPager, recommended channels and recommended friends, each
 * an XListView inflated from the same layout. getTjPindao and getTjFriend post paged requests
 * through the shared wHttpUtils. They parse the JSON reply into lists, advance begin2 or begin,
 * set the pull-to-load state, then send message 1 or 2 to handlerUI, which binds each list to its
 * adapter. Channels load in onCreate, while friends load when the second tab is first selected,
 * guarded by flag2. A cursor image under the tabs is moved by the page listener.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.adapter.MyPagerAdapter;
import com.eltevio.seldefen.adapter.RecommendAdapter;
import com.eltevio.seldefen.adapter.RecommendFriendAdapter;
import com.eltevio.seldefen.entity.RecommendFriends;
import com.eltevio.seldefen.entity.RecommendInfo;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends Activity {

    private TextView tjPindaoView, tjFriendView ;
    private String tjStr [] = {"推荐的频道", "推荐的朋友"} ;
    private ViewPager mPager ;//页卡
    private List<View> mListViews ;//Tab页面列表
    private XListView listView1 , listView2 ;
    private RecommendAdapter adapter1 ;
    private RecommendFriendAdapter friendAdapter ;
    /**
     * Holds only the items of the latest channel reply: it is cleared before each load and
     * handlerUI hands it to adapter1.
     */
    private List<RecommendInfo> reList1 ;
    /**
     * Gathers every friends page until a refresh clears it; handlerUI builds a new adapter over
     * the whole list each time.
     */
    private List<RecommendFriends> recommendFriends ;
    private ImageView cursor ;

    /**
     * offset and bmpW are set by initImageView and read once, when MyOnPageChangeListener is
     * constructed.
     */
    private int currentIndex = 0,offset = 0,bmpW;
    private static final int PAGE1 = 0, PAGE2 = 1;

    private String uid , gps_lng , gps_lat ;
    private int len = 10 , begin = 0 , begin2 = 0, len2 = 20;//len=获取数据条数；begin＝第几页数据；len2=获取频道数；begin2=第几页频道

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recommend);
        // initImageView must run before initWidget, because initWidget constructs
        // MyOnPageChangeListener, whose field one is derived from offset and bmpW at that moment
        // and would be 0 if they were unset.
        initImageView();
        initWidget();
        uid = SharedPrefUtils.getInstance().getsUdid();
        gps_lng = SharedPrefUtils.getInstance().getLongitude() ;
        // Missing coordinates become empty strings so the channel request never carries a null
        // value.
        gps_lng = gps_lng == null ? "" : gps_lng ;
        gps_lat =SharedPrefUtils.getInstance().getLatitude() ;
        gps_lat = gps_lat == null ? "" : gps_lat ;
        // Only the channel tab loads here; the friends tab waits until it is first selected.
        getTjPindao();
    }

    private void initWidget(){
        CustomTitleLayout customTitleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        customTitleLayout.setTitleText("推荐");
        // wHttpUtils is created here, so neither request can be sent before initWidget has run.
        wHttpUtils = new WHttpUtils();
        tjPindaoView = (TextView) findViewById(R.id.recom_tab1) ;
        tjPindaoView.setText(tjStr[0]);
        tjPindaoView.setTextColor(getResources().getColor(R.color.friend_tab_title));
        tjPindaoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(PAGE1);
            }
        });
        tjFriendView = (TextView) findViewById(R.id.recom_tab2) ;
        tjFriendView.setText(tjStr[1]);
        tjFriendView.setTextColor(getResources().getColor(R.color.friend_tab_title2));
        tjFriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(PAGE2);
            }
        });

        mPager = (ViewPager) findViewById(R.id.recom_viewPager);
        mListViews = new ArrayList<View>();
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Both pages inflate the same layout, and each takes the x_list_view inside its own copy.
        View view1 = mInflater.inflate(R.layout.fragment_home_hot, null) ;
        listView1 = (XListView) view1.findViewById(R.id.x_list_view);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on each row view's tag holding its RecommendInfo; the channel id goes out
                // as kind_id and the whole object as "data".
                RecommendInfo ri = (RecommendInfo) view.getTag() ;
                Intent intent = new Intent() ;
                intent.putExtra("from", "recommend_activity");
                intent.putExtra("kind_id", ri.getId());
                intent.putExtra("data", ri);
                intent.setClass(RecommendActivity.this, SectionMainActivity.class);
                startActivity(intent);
            }
        });
        // Load-more stays off until a reply brings a full page of len2 channels.
        listView1.setPullLoadEnable(false);
        listView1.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh drops both the list and the adapter and resets begin2, so handlerUI
                // builds a new adapter starting from offset 0.
                reList1 = null;
                adapter1 = null;
                begin2 = 0;
                getTjPindao();
            }

            @Override
            public void onLoadMore() {
                Log.e("begin2",begin2+"") ;
                Log.e("begin2*len",begin2*len2+"") ;
                // Only reList1 is cleared, not adapter1, so the next page is appended to the
                // existing adapter through addData.
                reList1 = null ;
                getTjPindao();
            }
        });

        View view2 = mInflater.inflate(R.layout.fragment_home_hot, null);
        listView2 = (XListView) view2.findViewById(R.id.x_list_view);
        listView2.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 0 with an empty list; load-more keeps both and fetches
                // the page at begin.
                begin = 0;
                recommendFriends = null;
                getTjFriend();
            }

            @Override
            public void onLoadMore() {
                getTjFriend();
            }
        });

        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each friends row must carry its RecommendFriends as the view tag; its uid opens
                // that person's page.
                RecommendFriends rf = (RecommendFriends) view.getTag();
                Intent intent = new Intent();
                intent.putExtra("user_id", rf.getUid());
                intent.setClass(RecommendActivity.this, PersonalMainActivity.class);
                startActivity(intent);
            }
        });

        mListViews.add(view1);
        mListViews.add(view2);
        // Page index 0 is the channel list and 1 the friends list, matching PAGE1 and PAGE2.
        mPager.setAdapter(new MyPagerAdapter(mListViews));
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }


    /**
     * One HTTP helper serves both tabs' requests.
     */
    WHttpUtils wHttpUtils ;

    private void getTjPindao(){
        String tjPindaoUrl = UrlApi.getUrl(this, R.string.zbt_app_tjpd_url);
        WRequestParams params = new WRequestParams() ;
        // "begin" is an item offset: begin2 counts pages of len2 = 20, so begin2 = 2 asks from
        // item 40, for 20 channels.
        params.addBodyParameter("app_kind", getString(R.string.ibg_kind), "uid", uid, "gps_lng", gps_lng,
                "gps_lat", gps_lat, "begin", begin2 * len2, "plen", len2) ;
        wHttpUtils.send(WHttpRequest.WHttpMethod.POST, tjPindaoUrl, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException error, String msg) {
                // On failure the list's loading states stop and load-more turns off; no message
                // reaches handlerUI, so the shown adapter is unchanged.
                Toast.makeText(RecommendActivity.this, "网络访问出错，原因：" + msg, Toast.LENGTH_SHORT).show();
                listView1.stopRefresh();
                listView1.stopLoadMore();
                listView1.setPullLoadEnable(false);
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                JSONObject jsonObject ;
                try {
                    boolean loadMore = true;
                    jsonObject = new JSONObject(arg0.result) ;
                    Log.e("--推荐频道--",""+arg0.result);
                    if (jsonObject != null && jsonObject.getBoolean("ret")) {
                        // reList1 is null at first load, after a refresh and after each load-more,
                        // so each reply fills a new list holding just its own items.
                        if (reList1 == null) {
                            reList1 = new ArrayList<RecommendInfo>();
                        }
                        JSONArray jsonArray = jsonObject.getJSONArray("list") ;
                        int size = jsonArray.length() ;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            RecommendInfo ri = new RecommendInfo();
                            ri.setId(jo.getString("id"));
                            ri.setKind(jo.getString("kind"));
                            ri.setDesc(jo.getString("desc"));//描述
                            ri.setImg_id(jo.getString("img_id"));
                            ri.setUser_num(jo.getInt("user_num"));
                            ri.setRecom_num(jo.getInt("post_num"));
                            ri.setCreate_time(jo.getLong("create_time"));
                            ri.setLabel(jo.getString("label"));
                            ri.setSort_id(jo.getString("sort_id"));//频道的分类
                            ri.setUid(jo.getString("uid"));
                            reList1.add(ri);
                        }
                        // loadMore is still true here, so only a full page counts: 20 items raise
                        // begin2 from 0 to 1 and the next request starts at offset 20, while 13
                        // items end loading.
                        if (loadMore && size == len2) {
                            begin2++;
                            listView1.stopLoadMore();
                            listView1.setPullLoadEnable(false);
                            listView1.setPullLoadEnable(true);
                        } else {
                            listView1.setPullLoadEnable(false);
                            listView1.stopLoadMore();
                        }
                    } else {
                        listView1.setPullLoadEnable(false);
                        listView1.stopLoadMore();
                        // A reply whose "ret" is false shows the server's "msg" as the list's
                        // error text.
                        listView1.setDataError(jsonObject != null ? ""+jsonObject.getString("msg") : "没有更多推荐频道");
                    }
                    listView1.stopRefresh();
                    // Message 1 is sent after both ok and ret-false replies; a JSONException skips
                    // it, leaving the adapter as it was.
                    handlerUI.sendMessage(handlerUI.obtainMessage(1));
                } catch (JSONException e) {
                    listView1.stopRefresh();
                    e.printStackTrace();
                }
            }//end onSuccess()
        });// end send
    }//end getTjPindao()


    /**
     * flag2 stays true until a friends reply arrives with "ret" true, so each selection of the
     * second tab requests again until one succeeds.
     */
    boolean flag1 = true, flag2 = true;

    private void getTjFriend(){
        WRequestParams params = new WRequestParams() ;
        // Friends pages hold len = 10 items, so begin = 3 asks from offset 30; the uid is read
        // afresh for each call.
        params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid() ,
                "begin", begin * len , "len", len) ;
        Log.e("推荐朋友", "uid:" + SharedPrefUtils.getInstance().getsUdid() + "\nbegin:" + begin * len + "\nlen:" + len);
        String url = UrlApi.getUrl(this, R.string.recommend_friends_url);

        Log.e("推荐朋友","url:"+url) ;
        wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(WHttpException error, String msg) {
                Toast.makeText(RecommendActivity.this, "网络访问出错，原因：" + msg, Toast.LENGTH_SHORT).show();
                listView2.stopRefresh();
                listView2.stopLoadMore();
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                Log.e("arg0.result",arg0.result+"") ;
                JSONObject jsonObject ;
                try {
                    boolean loadMore = true;
                    jsonObject = new JSONObject(arg0.result) ;
                    if (jsonObject != null && jsonObject.getBoolean ("ret")) {
                        flag2 = false ;
                        if (recommendFriends == null) {
                            recommendFriends = new ArrayList<RecommendFriends>();
                        }
                        // The load-more decision uses the server's "size" field, not the length of
                        // the returned array.
                        int size = jsonObject.getInt("size") ;
                        JSONArray jsonArray = jsonObject.getJSONArray("list") ;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i) ;
                            RecommendFriends rf = new RecommendFriends() ;
                            rf.setUid(jo.getString("uid"));
                            rf.setName(jo.getString("name"));
                            rf.setTx_id(jo.getString("tx_id"));
                            rf.setRegist_time(jo.getLong("regist_time"));
                            rf.setEmail(jo.getString("email"));
                            rf.setQq(jo.getString("qq"));
                            rf.setPhone(jo.getString("phone"));
                            rf.setCompany(jo.getString("company"));
                            rf.setDynamic(jo.getString("dynamic"));
                            recommendFriends.add(rf) ;

                            // loadMore is cleared after the first item, so this check runs once
                            // per reply and compares the server's "size" with len. An empty list
                            // is a last page too and turns pull-to-load off after the loop.
                            if (loadMore && size >= len) {
                                begin++;
                                loadMore = false;
                                listView2.setPullLoadEnable(false);
                                listView2.setPullLoadEnable(true);
                            } else if (loadMore && len > size) {
                                loadMore = false;
                                listView2.setPullLoadEnable(false);
                                listView2.stopLoadMore();
                            }
                        }
                        // loadMore can still be true here only when the list was empty.
                        if (loadMore) {
                            listView2.setPullLoadEnable(false);
                            listView2.stopLoadMore();
                        }
                    }else{
                        listView2.setPullLoadEnable(false);
                        listView2.stopLoadMore();
                        listView2.setDataError(jsonObject != null ?  jsonObject.getString("msg") : "没有推荐朋友");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // These run after the try block, so even when parsing throws, refreshing stops and
                // handlerUI rebuilds the friends adapter from whatever was gathered.
                listView2.stopRefresh();
                handlerUI.sendMessage(handlerUI.obtainMessage(2));
            }
        });
    }

    /**
     * Created with the activity; both replies route their list updates here, as message 1 for
     * channels and 2 for friends.
     */
    private Handler handlerUI = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
                case 1 :
                    // The first load, or one after a refresh, creates adapter1 and sets it; later
                    // pages are appended to it and the list is notified.
                    if(adapter1 != null){
                        adapter1.addData(reList1) ;
                        adapter1.notifyDataSetChanged() ;
                    }else{
                        adapter1 = new RecommendAdapter(RecommendActivity.this , reList1) ;
                        listView1.setAdapter(adapter1);
                    }
                    break ;

                case 2 :
                    // A new adapter is built over the whole accumulated friends list on every
                    // reply, so the position is restored just below.
                    friendAdapter = null ;
                    friendAdapter = new RecommendFriendAdapter(RecommendActivity.this , recommendFriends);
                    listView2.setAdapter(friendAdapter);
                    // Jumps to the first row of the newest full page: after the second full page
                    // begin is 2, giving row (2 - 1) * 10 = 10. The 10 matches len.
                    listView2.setSelection( (begin > 0 ? begin - 1 : 0)  * 10);
                    break;
            }
        };
    };

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Fixed when the listener is built: on a 720-pixel screen with a 120-pixel cursor, offset
         * is 120 and one is 120 * 2 + 120 = 360, half the screen, where the second tab's half
         * begins.
         */
        int one = offset * 2 + bmpW;
        @Override
        public void onPageSelected(int arg0) {
            Animation animation = null;
            switch (arg0) {
                case PAGE1:
                    // Zero translation leaves the cursor at the place its image matrix sets, under
                    // the first tab.
                    animation = new TranslateAnimation( 0, 0, 0, 0);
                    tjPindaoView.setTextColor(getResources().getColor(R.color.friend_tab_title));
                    tjFriendView.setTextColor(getResources().getColor(R.color.friend_tab_title2));
                    break;
                case PAGE2:
                    // From and to are both one, so the cursor is set straight under the second tab
                    // and fillAfter keeps it there.
                    animation = new TranslateAnimation(one, one, 0, 0); //one为第二个标签与第一个标签起始坐标之间的距离，由屏幕分辨率决定
                    tjFriendView.setTextColor(getResources().getColor(R.color.friend_tab_title));
                    tjPindaoView.setTextColor(getResources().getColor(R.color.friend_tab_title2));
                    // The friends list is fetched only when this tab is selected and no successful
                    // friends reply has arrived yet.
                    if (flag2){
                        getTjFriend();
                    }
                    break;
            }
            currentIndex = arg0;
            animation.setFillAfter(true);//动画终止时停留在最后一帧  
            animation.setDuration(300);// 设置动画时间
            cursor.startAnimation(animation);//动画开始
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }


    /**
     * 初始化图像，主要实现动画效果
     */
    private void initImageView() {
        cursor = (ImageView) findViewById(R.id.tab2_bg);
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.topbar_select2).getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // Centres the cursor within the first half of the screen: a 720-pixel width and a
        // 120-pixel image give (360 - 120) / 2 = 120.
        offset = (screenW / 2 - bmpW) / 2;// 计算偏移量

        Matrix matrix = new Matrix();
        // The image matrix places the cursor at offset under the first tab; the page listener's
        // translations are applied on top of this position.
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }

}
