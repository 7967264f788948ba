/*
 * Shows three paged, pull-to-refresh feed lists in a ViewPager for the logged-in user, each with
 * its own POST URL, list, adapter and page counter. onCreate reads the session from
 * SharedPrefUtils, builds the tab cursor and the pages, wires the listeners and loads page 0 at
 * once; pages 1 and 2 load first when they are selected. Each success callback parses the JSON
 * into TrendsInfo items and posts message 1, 2 or 3 to handlerUI, which creates or refreshes that
 * tab's adapter. Load-more requests go through getRequestInfo and send begin = page counter × len.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.adapter.MyPagerAdapter;
import com.eltevio.seldefen.adapter.TrendsAdapter;
import com.eltevio.seldefen.entity.TrendsInfo;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* 负责@我
*/
public class InboxMeActivity extends Activity{
	private CustomTitleLayout titleLayout;
	
	/**
	 * Each numbered widget set belongs to the page at index number − 1: bar1, loading1 and
	 * barInfo1 to page 0, the 2s to page 1, the 3s to page 2.
	 */
	private ProgressBar bar1,bar2,bar3;
	private RelativeLayout loading1,loading2,loading3;
	private TextView barInfo1,barInfo2,barInfo3;

	//标记是否已经加载，采用懒加载方式
	private boolean ITrendFlag=false;
	/**
	 * Set once by onPageSelected: ITrendFlag above guards page 1 (friendTrends) and this one
	 * guards page 2 (allTrends), so selecting a tab again does not reload it.
	 */
	private boolean allTrendFlag=false;
	private TextView ITrends,friendTrends,allTrends;
	private String[] trends={"@我动态","朋友动态","所有动态"};
	private ViewPager mPager;
	/**
	 * The three inflated page roots in pager order, handed to MyPagerAdapter in initWidget.
	 */
	private List<View> mListViews;
	
	// 动画图片
	private ImageView cursor;
	private int currentIndex = 1;
	private int bmpW;// 动画图片宽度
	// 记录移动的偏移量
	private int offset = 0;
	private static final int PAGE1 = 0;
	private static final int PAGE2 = 1;
	private static final int PAGE3 = 2;
	// 记录一次请求的条数
	private final int len = 10;
	
	private XListView listView1,listView2,listView3;
	
	/**
	 * Feed endpoints for pages 0, 1 and 2, read from string resources through UrlApi in onCreate.
	 */
	String url1;
	String url2;
	String url3;
	/**
	 * Each initial load (iTrendsInfo, friendTrends, allTrends) replaces this instance.
	 * getRequestInfo sends through whichever instance was stored last, and one is always stored
	 * before any load-more because onCreate calls iTrendsInfo.
	 */
	WHttpUtils wHttpUtils;
	/**
	 * These are page counters, not offsets. A load-more request sends begin = counter × len, and a
	 * response reporting a full page increments the counter. For example, if the first load
	 * returns size 10, begin1 becomes 1 and the next request asks for begin 10, plen 10.
	 */
	private int begin1=0;
	private int begin2=0;
	private int begin3=0;
	//@自己的动态全局变量
	private  List<TrendsInfo> iTrendsList;
	/**
	 * Null means handlerUI must build a new adapter and attach it to the list view. onRefresh sets
	 * it back to null so the reloaded data gets a fresh adapter.
	 */
	private TrendsAdapter iTrendsAdapter;
	//朋友动态全局变量
	private List<TrendsInfo> friendTrendsList;
	private TrendsAdapter friendTrendsAdapter;
	//所有动态全局变量
	private List<TrendsInfo> allTrendsList;
	private TrendsAdapter allTrendsAdapter;
	/**
	 * Cached by login(). friendTrends and allTrends send these values, while iTrendsInfo and every
	 * onLoadMore read SharedPrefUtils again.
	 */
	private String uid=null;
	private String userName=null;
	private String sessionId=null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_inbox_me);
		//初始化请求的url
		url1=UrlApi.getUrl(this, R.string.user_feeds_url);
		url2=UrlApi.getUrl(this, R.string.user_friend_feeds_url);
		url3=UrlApi.getUrl(this, R.string.userfeeds_sec_url);
		
		// Fills uid, userName and sessionId, which friendTrends and allTrends send later. Without
		// a stored user name it opens LoginActivity instead.
		login();
		initImageView();
		initWidget();
		initListen();
		// Only page 0 is loaded here; pages 1 and 2 wait for onPageSelected.
		iTrendsInfo();
	}
	
	/**
	 * Returns false and opens LoginActivity with flag=inbox_page when the stored user name is null
	 * or empty. uid and sessionId are not checked.
	 */
	public boolean login(){
		boolean isLogin=true;
		uid=SharedPrefUtils.getInstance().getsUdid();
		userName=SharedPrefUtils.getInstance().getUserName();
		sessionId=SharedPrefUtils.getInstance().getsId();
		if(userName==null || userName.length()<=0){
			Intent intent=new Intent();
			intent.putExtra("flag", "inbox_page");
			intent.setClass(InboxMeActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			isLogin=false;
		}
		return isLogin;
	}
	
	/**
	 * Page 0's tab starts with the highlight color friend_tab_title and the others with
	 * friend_tab_title2, matching the page shown first; onPageSelected swaps these colors later.
	 */
	private void initWidget(){
		titleLayout=(CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText("@我");
		ITrends=(TextView) findViewById(R.id.inbox_tab1);
		ITrends.setText(trends[0]);
		ITrends.setTextColor(getResources().getColor(R.color.friend_tab_title));
		friendTrends=(TextView) findViewById(R.id.inbox_tab2);
		friendTrends.setText(trends[1]);
		friendTrends.setTextColor(getResources().getColor(R.color.friend_tab_title2));
		allTrends=(TextView) findViewById(R.id.inbox_tab3);
		allTrends.setText(trends[2]);
		allTrends.setTextColor(getResources().getColor(R.color.friend_tab_title2));
		mPager=(ViewPager) findViewById(R.id.inbox_viewPager);
		mListViews = new ArrayList<View>();
		LayoutInflater mLi = LayoutInflater.from(this);
		// 创建要切换的view,将布局文件实例化成view放入集合，采用动态切换layout的方式来改变内容区域显示
        View lay1 = mLi.inflate(R.layout.fragment_home_hot, null);
        // 配置滑动ListView，加载更多
        listView1=(XListView) lay1.findViewById(R.id.x_list_view);
        // Load-more starts off and is turned on only once a response reports a full page.
        // Pull-to-refresh is on from the start. initListen does enable load-more on this first
        // list before its first response arrives.
        listView1.setPullLoadEnable(false);
        listView1.setPullRefreshEnable(true);
        //加载标致
        loading1=(RelativeLayout) lay1.findViewById(R.id.loading_data);
        // The loading overlay stays visible until the page's first request fails or succeeds; both
        // callbacks hide it, even when the JSON later fails to parse.
        loading1.setVisibility(View.VISIBLE);
        bar1=(ProgressBar) lay1.findViewById(R.id.loading_pro);
        barInfo1=(TextView) lay1.findViewById(R.id.loading_info);
        
        // All three pages inflate the same layout, so each root holds its own copy of the same ids
        // and must be searched through its own lay variable.
        View lay2 = mLi.inflate(R.layout.fragment_home_hot, null);
        // 配置滑动ListView，加载更多
        listView2=(XListView) lay2.findViewById(R.id.x_list_view);
        listView2.setPullLoadEnable(false);
        listView2.setPullRefreshEnable(true);
        //加载标致
        loading2=(RelativeLayout) lay2.findViewById(R.id.loading_data);
        loading2.setVisibility(View.VISIBLE);
        bar2=(ProgressBar) lay2.findViewById(R.id.loading_pro);
        barInfo2=(TextView) lay2.findViewById(R.id.loading_info);
        
        View lay3 = mLi.inflate(R.layout.fragment_home_hot, null);
        // 配置滑动ListView，加载更多
        listView3=(XListView) lay3.findViewById(R.id.x_list_view);
        listView3.setPullLoadEnable(false);
        listView3.setPullRefreshEnable(true);
        //加载标致
        loading3=(RelativeLayout) lay3.findViewById(R.id.loading_data);
        loading3.setVisibility(View.VISIBLE);
        bar3=(ProgressBar) lay3.findViewById(R.id.loading_pro);
        barInfo3=(TextView) lay3.findViewById(R.id.loading_info);
        
        // Insertion order is the pager index, which the tab clicks and onPageSelected rely on.
        mListViews.add(lay1);// 添加view
        mListViews.add(lay2);// 添加view
        mListViews.add(lay3);// 添加view
		//给ViewPager 适配界面集合
        mPager.setAdapter(new MyPagerAdapter(mListViews));
        // The listener must be created here, after initImageView, because its field initializer
        // copies offset and bmpW at construction.
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());// 注册监听
        mPager.setCurrentItem(0);// 设置显示的视图（从0开始）
        
	}
	
	/**
	 * Tab clicks only move the pager; the color changes and lazy loads follow from onPageSelected.
	 * Each list's refresh restarts its page from begin 0 through that page's initial-load method.
	 * Load-more goes through getRequestInfo with the tab number 1–3.
	 */
	private void initListen(){
		//点击自己trend
		ITrends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
			}
		});
		//朋友trend
		friendTrends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
		});
		//所有动态trend
		allTrends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(2);
			}
		});
		//listview1数据刷新监听
		listView1.setPullLoadEnable(true);
		//listview的滑动监听
		listView1.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// Hiding barInfo clears any error text left by a failed load-more. Nulling the
				// adapter makes handlerUI attach a new one once the reload succeeds.
				barInfo1.setVisibility(View.GONE);
				iTrendsAdapter = null;
				begin1=0;
				iTrendsInfo();
			}
			
			@Override
			public void onLoadMore() {
				WRequestParams params=new WRequestParams();
				// begin is an item offset of begin1 pages of len items; for example, begin1 = 2
				// requests items starting at 20.
				params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid(), 
						"s_id", SharedPrefUtils.getInstance().getsId(), 
						"s_udid", SharedPrefUtils.getInstance().getsUdid(), 
						"begin", begin1*len, 
						"plen", len);
				// Tab number 1 routes the response into iTrendsList, listView1, barInfo1 and
				// handler message 1.
				getRequestInfo(url1, params, 1);
			}
		});
		
		// Pages 1 and 2 keep load-more off until their first response reports a full page.
		listView2.setPullLoadEnable(false);
		// 监听
		listView2.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				barInfo2.setVisibility(View.GONE);
				friendTrendsAdapter = null;
				begin2=0;
				friendTrends();
			}
			
			@Override
			public void onLoadMore() {
				WRequestParams params=new WRequestParams();
				params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid(), 
						"s_id", SharedPrefUtils.getInstance().getsId(), 
						"s_udid", SharedPrefUtils.getInstance().getsUdid(), 
						"begin", begin2*len, 
						"plen", len);
				getRequestInfo(url2, params, 2);
			}
		});
		listView3.setPullLoadEnable(false);
		// 监听
		listView3.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				barInfo3.setVisibility(View.GONE);
				allTrendsAdapter = null;
				begin3=0;
				allTrends();
			}
			
			@Override
			public void onLoadMore() {
				WRequestParams params=new WRequestParams();
				params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid(), 
						"s_id", SharedPrefUtils.getInstance().getsId(), 
						"s_udid", SharedPrefUtils.getInstance().getsUdid(), 
						"begin", begin3*len, 
						"plen", len);
				getRequestInfo(url3, params, 3);
			}
		});
	}
	/**
	 * 获取我的动态
	 */
	public void iTrendsInfo(){
		wHttpUtils = new WHttpUtils();
		WRequestParams params=new WRequestParams();
		// Always asks for the first page (begin 0). The counter is reset in onSuccess, not here.
		params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid(), 
				"s_id", SharedPrefUtils.getInstance().getsId(), 
				"s_udid", SharedPrefUtils.getInstance().getsUdid(), 
				"begin", 0 , 
				"plen", len);
		wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url1, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(WHttpException arg0, String arg1) {
				Toast.makeText(InboxMeActivity.this, "网络请求失败，原因："+arg1, Toast.LENGTH_SHORT).show();
				// A failed request ends the spinner, the refresh animation and load-more, and
				// shows the error text inside the list.
				loading1.setVisibility(View.GONE);
				listView1.stopRefresh();
				listView1.setPullLoadEnable(false);
				listView1.setDataError("没有动态信息");
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				loading1.setVisibility(View.GONE);
				try {
					// getBoolean and getInt throw JSONException when 'ret' or 'size' is missing or
					// cannot be converted. Control then goes to the catch below and skips the
					// paging update.
					JSONObject json=new JSONObject(arg0.result);
					if(json!=null && json.getBoolean("ret")){
						boolean isRefresh=true;
						begin1=0;
						iTrendsList=null;
						// Paging follows the server's 'size', not the parsed list length. len <=
						// num means 10 or more items: size 10 sets begin1 to 1 and turns load-more
						// on, while size 7 turns it off.
						int num=json.getInt("size");
						iTrendsList=getTrendsInfo(json);
						if(isRefresh && len<=num){
							begin1++;
							listView1.stopLoadMore();
							listView1.setPullLoadEnable(false);
							listView1.setPullLoadEnable(true);
						}else{
							listView1.setPullLoadEnable(false);
							listView1.stopLoadMore();
						}
					}else{
						listView1.setPullLoadEnable(false);
						listView1.stopLoadMore();
						// When 'ret' is false, the server's 'msg' is shown inside the list.
						listView1.setDataError(json!=null?json.getString("msg"):"没有更多动态信息");
					}
					listView1.stopRefresh();
				} catch (JSONException e) {
					listView1.stopRefresh();
					e.printStackTrace();
				}
				// Posted after the try block, so it is sent after JSON errors too, and handlerUI
				// then binds whatever iTrendsList holds at that point.
				handlerUI.sendMessage(handlerUI.obtainMessage(1));
			}
		});
	}
	/**
	 * Same flow as iTrendsInfo for page 1, with two differences. It sends the uid and sessionId
	 * cached by login(). It enables load-more only when 'size' equals len exactly: size 10 enables
	 * it, while size 12 or 7 disables it.
	 */
	public  void friendTrends(){
		wHttpUtils = new WHttpUtils();
		WRequestParams params=new WRequestParams();
		params.addBodyParameter("uid", uid, 
				"s_id", sessionId, 
				"s_udid", uid, 
				"begin", 0, 
				"plen", len);
		wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url2, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(WHttpException arg0, String arg1) {
				Toast.makeText(InboxMeActivity.this, "网络请求失败，原因："+arg1, Toast.LENGTH_SHORT).show();
				loading2.setVisibility(View.GONE);
				listView2.stopRefresh();
				listView2.setPullLoadEnable(false);
				listView2.setDataError("没有动态信息");
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				loading2.setVisibility(View.GONE);
				try {
					JSONObject json=new JSONObject(arg0.result);
					if(json!=null && json.getBoolean("ret")){
						boolean isRefresh=true;
						begin2=0;
						friendTrendsList=null;
						int num=json.getInt("size");
						friendTrendsList=getTrendsInfo(json);
						if(isRefresh && len==num){
							begin2++;
							listView2.stopLoadMore();
							listView2.setPullLoadEnable(false);
							listView2.setPullLoadEnable(true);
						}else{
							listView2.setPullLoadEnable(false);
							listView2.stopLoadMore();
						}
					}else{
						listView2.setPullLoadEnable(false);
						listView2.stopLoadMore();
						listView2.setDataError(json!=null?json.getString("msg"):"没有更多动态信息");
					}
					listView2.stopRefresh();
				} catch (JSONException e) {
					listView2.stopRefresh();
					e.printStackTrace();
				}
				handlerUI.sendMessage(handlerUI.obtainMessage(2));
			}
		});
	}
	/**
	 * 获取所有动态
	 */
	public  void allTrends(){
		// The page 2 counterpart of friendTrends, with the same exact-size rule. It also logs the
		// uid and the raw response. It calls stopRefresh after the try block, so the refresh
		// animation ends on every success path.
		wHttpUtils = new WHttpUtils();
		WRequestParams params=new WRequestParams();
		params.addBodyParameter("uid", uid, 
				 "s_id", sessionId, 
				 "s_udid", uid, 
				 "begin", 0, 
				 "plen", len);
		Log.e("user_info", ""+uid);
		wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url3, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(WHttpException arg0, String arg1) {
				Toast.makeText(InboxMeActivity.this, "网络请求失败，原因："+arg1, Toast.LENGTH_SHORT).show();
				loading3.setVisibility(View.GONE);
				listView3.stopRefresh();
				listView3.setPullLoadEnable(false);
				listView3.setDataError("没有动态信息");
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				Log.e("json:", ""+arg0.result);
				loading3.setVisibility(View.GONE);
				try {
					JSONObject json=new JSONObject(arg0.result);
					if(json!=null && json.getBoolean("ret")){
						boolean isRefresh=true;
						begin3=0;
						allTrendsList=null;
						int num=json.getInt("size");
						allTrendsList=getTrendsInfo(json);
						if(isRefresh && len==num){
							begin3++;
							listView3.stopLoadMore();
							listView3.setPullLoadEnable(false);
							listView3.setPullLoadEnable(true);
						}else{
							listView3.setPullLoadEnable(false);
							listView3.stopLoadMore();
						}
					}else{
						listView3.setPullLoadEnable(false);
						listView3.stopLoadMore();
						listView3.setDataError(json!=null?json.getString("msg"):"没有更多动态信息");
					}
				} catch (JSONException e1) {
					listView3.stopRefresh();
					e1.printStackTrace();
				}
				listView3.stopRefresh();
				handlerUI.sendMessage(handlerUI.obtainMessage(3));
			}
		});
	}
	/**
	 * 从网络端获取动态信息
	 * @param url
	 * @param params
	 * @param tabNum
	 * @return
	 */
	public List<TrendsInfo> getRequestInfo(String url,WRequestParams params,final int tabNum){
		// Requests one more page. The success callback rebuilds the tab's list and posts tabNum to
		// handlerUI, while a failure only shows a toast.
		wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(WHttpException arg0, String arg1) {
				Toast.makeText(InboxMeActivity.this, "网络请求失败，原因："+arg1, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					JSONObject json=new JSONObject(arg0.result);
					if(json!=null && json.getBoolean("ret")){
						boolean isRefresh=true;
						if(tabNum==1){
							// The tab's list is replaced with an empty one, so handlerUI passes
							// the adapter only this page's items, not the earlier pages.
							iTrendsList=null;
							iTrendsList=new LinkedList<TrendsInfo>();
						}else if(tabNum==2){
							friendTrendsList=null;
							friendTrendsList=new LinkedList<TrendsInfo>();
						}else{
							allTrendsList=null;
							allTrendsList=new LinkedList<TrendsInfo>();
						}
						JSONArray array;
						int num=json.getInt("size");
						array=json.getJSONArray("list");
						JSONObject object;
						// An empty 'list' skips the loop, leaving the counter and the load-more
						// state as they were.
						for (int i = 0; i < array.length(); i++) {
							object=array.getJSONObject(i);
							TrendsInfo info=new TrendsInfo();
							info.setUid(object.getString("uid"));
							info.setReaded(object.getBoolean("readed"));
							info.setKind_id(object.getString("kind_id"));
							info.setFeed_id(object.getString("feed_id"));
							info.setMsg(object.getString("msg"));
							info.setKind(object.getString("kind"));
							info.setCs(object.getString("cs"));
							info.setContent(object.getString("content"));
							info.setUser_name(object.getString("user_name"));
							info.setSave_time(object.getLong("save_time"));
							info.setTitle(object.getString("title"));
							info.setLoc_addr(object.getString("loc_addr"));
							info.setTx_id(object.getString("tx_id"));
							info.setTips(object.getString("tips"));
							if(tabNum==1){
								iTrendsList.add(info);
								Log.e("flag && len<=num", isRefresh+"    len:num=10:"+num);
								// isRefresh makes the paging decision only once per response, on
								// the first item. A size of at least len increments the counter
								// and keeps load-more on (begin1 goes from 1 to 2, so the next
								// request starts at 20); a smaller size turns load-more off.
								if(isRefresh && len<=num){
									begin1++;
									isRefresh=false;
									listView1.setPullLoadEnable(false);
									listView1.setPullLoadEnable(true);
								}else if(isRefresh && len>num){
									isRefresh=false;
									listView1.setPullLoadEnable(false);
								}
							}else if(tabNum==2){
								friendTrendsList.add(info);
								if(isRefresh && len<=num){
									begin2++;
									isRefresh=false;
									listView2.setPullLoadEnable(false);
									listView2.setPullLoadEnable(true);
								}else if(isRefresh && len>num){
									isRefresh=false;
									listView2.setPullLoadEnable(false);
								}
							}else{
								allTrendsList.add(info);
								if(isRefresh && len<=num){
									begin3++;
									isRefresh=false;
									listView3.setPullLoadEnable(false);
									listView3.setPullLoadEnable(true);
								}else if(isRefresh && len>num){
									isRefresh=false;
									listView3.setPullLoadEnable(false);
								}
							}
						}
					}else{
						// A false 'ret' turns off load-more on all three lists, not only this
						// tab's. It also shows the server message in this tab's barInfo, which
						// onRefresh hides again.
						listView1.setPullLoadEnable(false);
						listView2.setPullLoadEnable(false);
						listView3.setPullLoadEnable(false);
						if(tabNum==1){
							barInfo1.setVisibility(View.VISIBLE);
							barInfo1.setText(json!=null?json.getString("msg"):"数据加载失败");
						}else if(tabNum==2){
							barInfo2.setVisibility(View.VISIBLE);
							barInfo2.setText(json!=null?json.getString("msg"):"数据加载失败");
						}else if(tabNum==3){
							barInfo3.setVisibility(View.VISIBLE);
							barInfo3.setText(json!=null?json.getString("msg"):"数据加载失败");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent after JSON errors too, so handlerUI shows the tab's list in whatever state
				// parsing left it, possibly only partly filled.
				handlerUI.sendMessage(handlerUI.obtainMessage(tabNum));
			}
		});
		// The onLoadMore callers ignore this value; results reach the screen through handlerUI.
		return tabNum==1?iTrendsList:(tabNum==2?friendTrendsList:allTrendsList);
	}
	
	/**
	 * JSONObject 转为List
	 * @param json
	 * @return
	 */
	public List<TrendsInfo> getTrendsInfo(JSONObject json){
		// Returns null when 'ret' is false or cannot be read, and an empty list when 'list' is
		// missing. A missing or unconvertible field in an item stops the loop, and the method
		// returns the items parsed before it.
		List<TrendsInfo> trendsInfoList=null;
		try {
			if(json!=null && json.getBoolean("ret")){
				JSONArray array;
				trendsInfoList=new ArrayList<TrendsInfo>();
				array=json.getJSONArray("list");
				JSONObject object;
				for (int i = 0; i < array.length(); i++) {
					object=array.getJSONObject(i);
					TrendsInfo info=new TrendsInfo();
					info.setUid(object.getString("uid"));
					info.setReaded(object.getBoolean("readed"));
					info.setKind_id(object.getString("kind_id"));
					info.setFeed_id(object.getString("feed_id"));
					info.setMsg(object.getString("msg"));
					info.setKind(object.getString("kind"));
					info.setCs(object.getString("cs"));
					info.setContent(object.getString("content"));
					info.setUser_name(object.getString("user_name"));
					info.setSave_time(object.getLong("save_time"));
					info.setTitle(object.getString("title"));
					info.setLoc_addr(object.getString("loc_addr"));
					info.setTx_id(object.getString("tx_id"));
					info.setTips(object.getString("tips"));
					trendsInfoList.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return trendsInfoList;
	}
	
	/**
	 * 更新UI
	 */
	public Handler handlerUI=new Handler(){
		// Created as a field initializer while the activity is constructed on the main thread, so
		// messages run on the main looper, where the list views may be touched. msg.what is the
		// tab number 1–3; other values are ignored.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// A null adapter (on the first load or after onRefresh) is built around the
				// current list and attached. Otherwise the current list is swapped in and the view
				// is notified.
				if(iTrendsAdapter==null){
					iTrendsAdapter=new TrendsAdapter(InboxMeActivity.this, iTrendsList);
					listView1.setAdapter(iTrendsAdapter);
				}else{
					iTrendsAdapter.setTrends(iTrendsList);
					iTrendsAdapter.notifyDataSetChanged();
				}
				break;
			case 2: 
				if(friendTrendsAdapter==null){
					friendTrendsAdapter=new TrendsAdapter(InboxMeActivity.this, friendTrendsList);
					listView2.setAdapter(friendTrendsAdapter);
				}else{
					friendTrendsAdapter.setTrends(friendTrendsList);
					friendTrendsAdapter.notifyDataSetChanged();
				}
				break;
			case 3: 
				if(allTrendsAdapter==null){
					allTrendsAdapter=new TrendsAdapter(InboxMeActivity.this, allTrendsList);
					listView3.setAdapter(allTrendsAdapter);
				}else{
					allTrendsAdapter.setTrends(allTrendsList);
					allTrendsAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};
	
	private void initImageView() {
		// The drawable is decoded only to measure its width.
		cursor = (ImageView) findViewById(R.id.tab2_bg);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.topbar_select).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Centers the cursor bitmap in the first third of the screen. With a screen 720 px wide
		// and a bitmap 120 px wide, (240 − 120) / 2 = 60.
		offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		/**
		 * The width of one tab slot: the margin on both sides plus the bitmap, so 60 × 2 + 120 =
		 * 240 px with the numbers above, which is screenW / 3 up to rounding. It is computed once,
		 * when the listener is constructed.
		 */
		int one = offset * 2 + bmpW;// 移动一页的偏移量,比如1->2,或者2->3
		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			// arg0 is 0–2 because the adapter holds three pages. Each animation starts at x = one,
			// whatever page was shown before, and ends at the new page's slot: 0, one or 2 × one.
			switch (arg0) {
			case 0:
				animation = new TranslateAnimation(one, 0, 0, 0);
				ITrends.setTextColor(getResources().getColor(R.color.friend_tab_title));
				friendTrends.setTextColor(getResources().getColor(R.color.friend_tab_title2));
				allTrends.setTextColor(getResources().getColor(R.color.friend_tab_title2));
				break;
			case 1:
				animation = new TranslateAnimation(one, one, 0, 0);
				ITrends.setTextColor(getResources().getColor(R.color.friend_tab_title2));
				friendTrends.setTextColor(getResources().getColor(R.color.friend_tab_title));
				allTrends.setTextColor(getResources().getColor(R.color.friend_tab_title2));
				// The first selection of page 1 triggers its load. The flag then stays true, so
				// later visits rely on pull-to-refresh.
				if(!ITrendFlag){
					ITrendFlag=!ITrendFlag?true:false;
					friendTrends();
				}
				break;
			case 2:
				animation = new TranslateAnimation(one, one*2, 0, 0);
				ITrends.setTextColor(getResources().getColor(R.color.friend_tab_title2));
				friendTrends.setTextColor(getResources().getColor(R.color.friend_tab_title2));
				allTrends.setTextColor(getResources().getColor(R.color.friend_tab_title));
				if(!allTrendFlag){
					allTrendFlag=!allTrendFlag?true:false;
					allTrends();
				}
				break;
			default:
				break;
			}
			currentIndex = arg0;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	
	
	/**
	 * 传送门监听
	 */
	public class CsClickListener implements View.OnClickListener {
		/**
		 * Values captured per row when the listener is created; context is used both for the
		 * toasts and to start the resulting Intent.
		 */
		TrendsInfo info=null;
		TrendsAdapter.ViewHolder holder=null;
		Context context;

		public CsClickListener(Context context, TrendsInfo info,TrendsAdapter.ViewHolder holder) {
			this.context = context;
			this.info = info;
			this.holder = holder;
		}

		@Override
		public void onClick(View arg0) {
			// A click on a row with no item or no view holder does nothing.
			if (info != null && holder != null) {
				// 是否存在处理部分
				if (GlobalEmojiParser.csManager == null) {
					GlobalEmojiParser.initParser(context);
				}
				// fill info
				info.setCs(info.getCs() != null ? info.getCs().replace("\n","\\n") : "");
				// The first processor matching holder.cs_text and the cs text decides the target.
				// No match shows one toast, and a match that yields no Intent shows the other.
				CSProcessor ps = GlobalEmojiParser.csManager
						.getFirstCSProcessor(holder.cs_text, info.getCs());

				if (ps == null) {
					Toast.makeText(context, "未知的传送门", Toast.LENGTH_SHORT).show();
				} else {
					Intent i = ps.getIntent();
					if (i != null) {
						context.startActivity(i);
					} else {
						Toast.makeText(context, "无法打开传送门",
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		}
	}
	

}
