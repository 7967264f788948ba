/*
 * Runs a three-page channel screen: tabs for creating a channel, listing community channels and
 * listing nearby hot spots, with a cursor image that slides under the selected tab. On the create
 * page, a gallery pick comes back through onActivityResult, which shows a 64x64 preview and sends
 * a compressed JPEG to uploading; the img_id from that reply is required before createChannel will
 * post the form. The nearby page is loaded by nearbyChannel the first time it is selected and on
 * pull-to-refresh, which replaces channelList2, while load-more goes through getRequestInfo, which
 * appends to it. Both post message 3 to handlerUI, which rebuilds the adapter on the main thread.
 * Every request uses the single wHttpUtils created in initWidget, so initWidget must run before
 * any request is made.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.adapter.ChannelAdapter;
import com.eltevio.seldefen.adapter.MyPagerAdapter;
import com.eltevio.seldefen.entity.RecommendInfo;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import selnotia.util.ImageScaleUtil;
import selnotia.util.ImageScaleUtil.ScalingLogic;
import selnotia.util.PictureUtil;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest.WHttpMethod;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;
import com.ixmerel.tools.widget.listview.XListView.IXListViewListener;

import selnotia.seldefen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelActivity extends Activity{
	 
	/**
	 * Holds the most recently created instance; assigned in onCreate.
	 */
	public static ChannelActivity  channelActivity;
	 
	private CustomTitleLayout titleLayout; 
	
	private TextView createView,communityView,hotspotView;//创建频道；社区频道；附近热点
	private Button createBtn;//创建频道
	private ImageView cursor;						  // 切换动画图片
	private EditText pindaoName,pindaoJJ;
	private TextView pindaoSet;
	/**
	 * nearby turns true the first time page 2 is selected, so that automatic first load of hot
	 * spots happens only once.
	 */
	private boolean createFlag = false,nearby = false;
	private ViewPager mPager; 							// 页卡内容
	private ChannelAdapter adapter1,adapter2;
	 
	private String[] trends = {"创建频道", "社区频道", "附近热点"};
	private ImageView pindaoLogo;//频道LOGO
	private RelativeLayout loading1,loading2;
	private ProgressBar bar1,bar2;//加载进度
	private TextView barInfo1,barInfo2;//提示
	private List<View> mListViews; 								// Tab页面列表
	/**
	 * Index of the page the cursor sits under; starts at 1 to match setCurrentItem(1) in
	 * initWidget and the starting matrix set in initImageView.
	 */
	private int currentIndex = 1;
	private int offset = 0;										// 动画图片偏移量
	private int bmpW;				
	private XListView listView1;//频道列表
	private XListView listView2;//周边热点
	public double gps_lng,gps_lat;
	public String address; 
	private List<RecommendInfo> channelList1;
	private List<RecommendInfo> channelList2;
	/**
	 * Page size sent as plen; also multiplies begin3 to get the next request offset and is
	 * compared with the reply's size to decide whether more pages exist.
	 */
	private final int  len = 10;
	
	/**
	 * begin3 counts the nearby pages loaded so far; load-more requests begin = begin3 * len.
	 */
	private int begin1 = 0,begin2 = 0,begin3 = 0;
	private String logoFile = null;
	WHttpUtils wHttpUtils;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_inbox_me);
		
		channelActivity=this;
		// Order matters: initImageView computes offset and bmpW before initWidget builds the page
		// listener that reads them, and initWidget creates the views and wHttpUtils that
		// initListen and cchannel use.
		initImageView();
		initWidget();
		initListen();
		cchannel(); 
	}
		
	/**
	 * 创建频道
	 */
	String rukouImg;
	/**
	 * Validation runs in order: a name of 2 or more characters (so "ab" passes, "a" shows a
	 * toast), a description of 10 or more, then a non-null img_id; the last check returns with no
	 * message, so pressing create before the logo upload has replied does nothing.
	 */
	public void createChannel(){
		final String url = UrlApi.getUrl(this, R.string.create_huashuo_pd_url);
		final String app_kind = getString(R.string.ibg_kind);
		
		String pdName = pindaoName.getText().toString();
		String pdJJ = pindaoJJ.getText().toString(); 
		
		if(pdName==null||pdName.length()<2){
			Toast.makeText(this, "频道名称（2 个字符以上）", Toast.LENGTH_SHORT).show();
			return;
		}
		if(pdJJ==null||pdJJ.length()<10){
			Toast.makeText(this, "频道简介（10 个字符以上）", Toast.LENGTH_SHORT).show();
			return;
		}
		if(null == img_id){
			return;
		} 
		
		WRequestParams param = new WRequestParams();
		// k_status is the text chosen in the settings dialog; gps_lng, gps_lat and address are
		// public fields that this class never assigns.
		param.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid(),"s_id",SharedPrefUtils.getInstance().getsId(),
				"s_udid",SharedPrefUtils.getInstance().getsUdid(),
				"name",pdName,"desc",pdJJ,"app_kind",app_kind,"k_status",pindaoSet.getText().toString(),
				"gps_lng",gps_lng,"gps_lat",gps_lat,"loc_addr",address,"img_id",img_id);
		
		// send returns at once; only a reply with ret true clears img_id and both text fields, so
		// each new channel needs its own logo upload. A failed request leaves everything as it
		// was.
		wHttpUtils.send(WHttpMethod.POST, url, param, new RequestCallBack<String>() {

			@Override
			public void onFailure(WHttpException error, String msg) {
				 
			}

			@Override
			public void onSuccess(ResponseInfo<String> rsp) {
				Log.e("频道创建是否成功？？？", rsp.result+"");
				try {
					JSONObject json=new JSONObject(rsp.result);
					if(null!=json&&json.getBoolean("ret")){
						img_id = null;
						pindaoName.setText("");
						pindaoJJ.setText("");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		 
		// Logged right after the request is queued, before any reply has arrived.
		Log.e("频道信息", "频道名称:"+pdName+"   频道简介:"+pdJJ);
	}
	
 	/**
	 * 社区频道	
	 */
	public void cchannel(){
		
		// Fills the community list with ten newly constructed RecommendInfo objects; no request is
		// made for this page.
		channelList1 = new ArrayList<RecommendInfo>();
		for(int i = 0;i<10;i++){
			channelList1.add(new RecommendInfo());
		}
		adapter1= new ChannelAdapter(this, channelList1);
		listView1.setAdapter(adapter1);
	}
	 
	/**
	 * 附近热点
	 */
	public void nearbyChannel(){
		
		// Always asks for begin 0, so it serves both as the first load and as pull-to-refresh; a
		// successful reply replaces channelList2 and restarts begin3 from 0.
		String url = UrlApi.getUrl(this, R.string.bbs_kind_nearby);
		WRequestParams params = new WRequestParams();
		params.addBodyParameter("uid", "150117","gps_lng","0", "gps_lat","0", "addr",""
				,"begin",0,"plen",len);
		
		wHttpUtils.send(WHttpMethod.POST, url, params, new RequestCallBack<String>() {
 			@Override
			public void onFailure(WHttpException error, String msg) {
 				Toast.makeText(ChannelActivity.this, "网络请求失败，原因："+msg, Toast.LENGTH_SHORT).show();
 				listView2.stopRefresh();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				Log.e("附近热点",arg0.result);
				try {
					JSONObject json=new JSONObject(arg0.result);
					if(null!=json&&json.getBoolean("ret")){
						boolean f = true;
						begin3 = 0;
						// size is the count the server reports and is compared with len, not with
						// the length of the list array.
						int size = json.getInt("size");
						channelList2 = null;
						channelList2 = new ArrayList<RecommendInfo>();
						
						JSONArray list = json.getJSONArray("list");
						for(int i = 0;i<list.length();i++){
							JSONObject obj = list.getJSONObject(i);
							
							RecommendInfo newInfo = new RecommendInfo();
							newInfo.setId(obj.getString("id"));
							newInfo.setUid(obj.getString("uid"));
							newInfo.setDistance(obj.getInt("distance"));
							newInfo.setDesc(obj.getString("desc"));
							newInfo.setImg_id(obj.getString("img_id"));
							newInfo.setUser_num(obj.getInt("user_num"));
							newInfo.setCreate_time(obj.getLong("create_time"));
							newInfo.setLabel(obj.getString("label"));
							newInfo.setAddress(obj.getString("addr"));
							newInfo.setKind(obj.getString("kind"));
							// getGz returns an object whose fields are filled only when its own
							// request replies, after this item has already been added.
							newInfo.setInfo(getGz(newInfo.getId()));
							
							Log.e("----------", "----------");
							
							channelList2.add(newInfo);
							
	 						// f limits this block to the first item of the reply. Example: with
	 						// len 10 and size 10, begin3 becomes 1 and load-more stays on; with
	 						// size 4, begin3 stays 0 and the check below turns load-more off. An
	 						// empty list leaves begin3 at 0.
	 						if(f&&len<=size){
								begin3+=1;
								f = false;
								listView2.setPullLoadEnable(false);
								listView2.setPullLoadEnable(true);
							
							}
						}
						// A page shorter than len is the last one, so load-more is turned off.
						if(len>size){
							listView2.setPullLoadEnable(false);
						}
						// The loading overlay is hidden only on a ret true reply; otherwise the
						// progress bar is hidden and the failure text is left in the overlay.
						loading2.setVisibility(View.GONE);
					}else{
						bar2.setVisibility(View.GONE);
						barInfo2.setText("数据加载失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				// Runs after parsing even if a JSON field was missing, so the refresh header
				// always stops and handlerUI redraws from whatever channelList2 holds.
				listView2.stopRefresh();
				handlerUI.sendMessage(handlerUI.obtainMessage(3));
			}
		});
	}
	
    /**
     * Shared load-more path. tabNum decides where parsed items go and is forwarded as the message
     * code; channelList2 must already exist, which nearbyChannel creates on its first successful
     * reply.
     */
    private void getRequestInfo(String url,WRequestParams params,final int tabNum){
    	 
    	wHttpUtils.send(WHttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(WHttpException error, String msg) {
				Toast.makeText(ChannelActivity.this, "网络请求失败，原因："+msg, Toast.LENGTH_SHORT).show();
				listView2.stopLoadMore();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
 				try {
					JSONObject json=new JSONObject(responseInfo.result);
					if(null!=json&&json.getBoolean("ret")){
						boolean f = true;
					
						int size = json.getInt("size");
						
						JSONArray list = json.getJSONArray("list");
						for(int i = 0;i<list.length();i++){
							JSONObject obj = list.getJSONObject(i);
							
							RecommendInfo newInfo = new RecommendInfo();
							newInfo.setId(obj.getString("id"));
							newInfo.setUid(obj.getString("uid"));
							newInfo.setDistance(obj.getInt("distance"));
							newInfo.setDesc(obj.getString("desc"));
							newInfo.setImg_id(obj.getString("img_id"));
							newInfo.setUser_num(obj.getInt("user_num"));
							newInfo.setCreate_time(obj.getLong("create_time"));
							newInfo.setLabel(obj.getString("label"));
							newInfo.setAddress(obj.getString("addr"));
							newInfo.setKind(obj.getString("kind"));
							
							// For tabNum 2 each item is parsed and then dropped; any other value
							// appends to the nearby list.
							switch (tabNum) {
							case 2:
								break;
 								
							default://周边热点
   								channelList2.add(newInfo);
								
								// Only the first item updates paging. Example: begin3 is 1, so the
								// request asked for begin 10; a reply with size 10 makes begin3 2,
								// so the next load-more asks for begin 20. A reply with size below
								// 10 turns load-more off instead.
								if(f&&len<=size){
									begin3+=1;
									f = false;
									listView2.setPullLoadEnable(false);
									listView2.setPullLoadEnable(true);
								
								}else if(f&&len>size){
									f = false;
									listView2.setPullLoadEnable(false);
								}
								break;
							}
						}
					}else{
						// A reply with ret false turns load-more off on both lists.
						listView1.setPullLoadEnable(false);
						listView2.setPullLoadEnable(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				listView2.stopLoadMore();
				
				// handlerUI acts only on code 3, so a call with any other tabNum ends with no
				// redraw.
				handlerUI.sendMessage(handlerUI.obtainMessage(tabNum));
			}
		});
    	
    }
    
 	/**
	 * 初始化控件 
	 */
	private void initWidget() {
	
		// The single HTTP client shared by every request in this class.
		wHttpUtils = new WHttpUtils();
		titleLayout=(CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("频道");
        
		createView = (TextView) findViewById(R.id.inbox_tab1);
		createView.setText(trends[0]);
		createView.setTextColor(getResources().getColor(R.color.black));
		
		communityView = (TextView) findViewById(R.id.inbox_tab2);
		communityView.setText(trends[1]);
		communityView.setTextColor(getResources().getColor(R.color.friend_tab_title));
		
		hotspotView = (TextView) findViewById(R.id.inbox_tab3);
		hotspotView.setText(trends[2]);
		hotspotView.setTextColor(getResources().getColor(R.color.black));
		 
		
		mPager = (ViewPager) findViewById(R.id.inbox_viewPager);
		mListViews = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(this);
		
		//创建频道
		View  view1=mInflater.inflate(R.layout.channel_create_pindao, null);
		pindaoLogo = (ImageView) view1.findViewById(R.id.create_pindao_logo);
		// Request code 2 here must match the check in onActivityResult.
		pindaoLogo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 2);
			} 
		});
		pindaoName = (EditText) view1.findViewById(R.id.create_pindao_name);
		pindaoJJ = (EditText) view1.findViewById(R.id.create_pindao_jj);
		pindaoSet = (TextView) view1.findViewById(R.id.create_pindao_set2);
		RelativeLayout setLayout = (RelativeLayout)view1.findViewById(R.id.create_pindao_set);
		setLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//频道设定：管理员、匿名、语音
				final String [] str = { "管理员", "匿名", "语音" };
				AlertDialog.Builder builder = new AlertDialog.Builder(ChannelActivity.this);
				builder.setTitle("频道设定");
				// which is 0, 1 or 2 and picks the matching entry of str; the chosen text is later
				// sent as k_status.
				builder.setItems(str, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							//管理员设置
							pindaoSet.setText(str[0]);
						}else if(which==1){
							pindaoSet.setText(str[1]);
						}else{
							pindaoSet.setText(str[2]);
						}
					}
				});
				builder.create().show();
			}
		});
		createBtn = (Button) view1.findViewById(R.id.create_btn);  
		
		//社区频道
		View  view2=mInflater.inflate(R.layout.fragment_home_hot, null);
		listView1 = (XListView)view2.findViewById(R.id.x_list_view);
		loading1 = (RelativeLayout)view2.findViewById(R.id.loading_data); 
		loading1.setVisibility(View.VISIBLE);
		bar1 = (ProgressBar)view2.findViewById(R.id.loading_pro);
		barInfo1 = (TextView)view2.findViewById(R.id.loading_info);
		
		//附近热点
		View  view3=mInflater.inflate(R.layout.fragment_home_hot, null);
		listView2 = (XListView)view3.findViewById(R.id.x_list_view);
		loading2 = (RelativeLayout)view3.findViewById(R.id.loading_data); 
		loading2.setVisibility(View.VISIBLE);
		bar2 = (ProgressBar)view3.findViewById(R.id.loading_pro);
		barInfo2 = (TextView)view3.findViewById(R.id.loading_info);
		
		// Pages are added in the order 0, 1, 2, which the tab click handlers and onPageSelected
		// rely on.
		mListViews.add(view1);
		mListViews.add(view2);// 添加页卡
		mListViews.add(view3);// 添加页卡
		
		mPager.setAdapter(new MyPagerAdapter(mListViews));
		// Set before the listener is attached, so the initial selection triggers no animation and
		// no load.
		mPager.setCurrentItem(1);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
 	/**
	 * 监听
	 */
	private void initListen(){
		
		createBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				createChannel();
			}
		});
		
		// Tab clicks only move the pager and recolor the labels; the cursor animation and the
		// first nearby load come from onPageSelected.
		createView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPager.setCurrentItem(0);
				createView.setTextColor(getResources().getColor(R.color.friend_tab_title));
				communityView.setTextColor(getResources().getColor(R.color.black));
				hotspotView.setTextColor(getResources().getColor(R.color.black));
			}
		});
		
		communityView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				mPager.setCurrentItem(1);
				createView.setTextColor(getResources().getColor(R.color.black));
				communityView.setTextColor(getResources().getColor(R.color.friend_tab_title));
				hotspotView.setTextColor(getResources().getColor(R.color.black));
			}
		});
		
		hotspotView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPager.setCurrentItem(2);
				createView.setTextColor(getResources().getColor(R.color.black));
				communityView.setTextColor(getResources().getColor(R.color.black));
				hotspotView.setTextColor(getResources().getColor(R.color.friend_tab_title));
			}
		});
		
		listView1.setPullLoadEnable(true);
 		// The community list accepts pull gestures but both callbacks do nothing.
 		listView1.setXListViewListener(new IXListViewListener() {
			public void onRefresh() {
			}
			
			public void onLoadMore() {
			}
		});
		
		listView2.setPullLoadEnable(true);
		listView2.setXListViewListener(new IXListViewListener() {
 			public void onRefresh() {
				nearbyChannel();
			}
			 
			// Asks for the page after those already loaded: with begin3 at 2 and len 10 the
			// request starts at 20. Code 3 makes handlerUI redraw listView2.
			public void onLoadMore() {
 				String url = UrlApi.getUrl(ChannelActivity.this, R.string.bbs_kind_nearby);
 				WRequestParams params = new WRequestParams();
 				params.addBodyParameter("uid", "150117","gps_lng","0","gps_lat","0","addr",""
	 				,"begin",begin3*len,"plen",len);
 				 
				getRequestInfo(url,params,3);
			}
		});
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler handlerUI = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) { 
     		case 3:
				// The adapter is rebuilt over the whole channelList2 each time rather than
				// notified of changes.
				adapter2 = null;
				adapter2 = new ChannelAdapter(ChannelActivity.this, channelList2);
				listView2.setAdapter(adapter2);
				// Scrolls to the first row of the newest page: with begin3 at 2 and len 10 this
				// selects row 10.
				listView2.setSelection(((begin3-1)*len));
				break;

			default:
				break;
			}
		} 
	};
	
	private void initImageView() {
		cursor = (ImageView) findViewById(R.id.tab2_bg); 
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.topbar_select).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// The screen is split into three equal tab slots and offset centers the cursor bitmap in
		// one. Example: screenW 1080 and bmpW 120 give a slot of 360 and offset (360 - 120) / 2 =
		// 120.
		offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		// offset*3 + bmpW equals one slot width plus offset, which puts the cursor under the
		// middle tab; in the example that is 120*3 + 120 = 480.
		matrix.postTranslate(offset*3+bmpW, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
		
	}
 	
	public class MyOnPageChangeListener implements OnPageChangeListener {
		
		/**
		 * Distance from one tab slot to the next; in the example 120*2 + 120 = 360. It is read
		 * when the listener is constructed, after initImageView has set offset and bmpW.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		
 		@Override
		public void onPageScrollStateChanged(int arg0) {
			 
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) { 
			case 0:
				if (currentIndex == 1) {
					// Translations are relative to the middle-tab matrix: tab 0 sits at -one, tab
					// 1 at 0 and tab 2 at +one, and each animation runs from the old tab's
					// position to the new one.
					animation = new TranslateAnimation(0, -one, 0, 0);
				} else if (currentIndex == 2) {
					animation = new TranslateAnimation(one, -one, 0, 0);
				}
				
				createView.setTextColor(getResources().getColor(R.color.friend_tab_title));
				communityView.setTextColor(getResources().getColor(R.color.black));
				hotspotView.setTextColor(getResources().getColor(R.color.black));
				break;
				
			case 1:
				if (currentIndex == 0) {
					animation = new TranslateAnimation(-one, 0, 0, 0);
				} else if (currentIndex == 2) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				}
				
				createView.setTextColor(getResources().getColor(R.color.black));
				communityView.setTextColor(getResources().getColor(R.color.friend_tab_title));
				hotspotView.setTextColor(getResources().getColor(R.color.black));
				break;
				
			case 2:
				if (currentIndex == 0) {
					animation = new TranslateAnimation(-one, one, 0, 0);
				} else if (currentIndex == 1) {
					animation = new TranslateAnimation(0, one, 0, 0);
				}
				
				createView.setTextColor(getResources().getColor(R.color.black));
				communityView.setTextColor(getResources().getColor(R.color.black));
				hotspotView.setTextColor(getResources().getColor(R.color.friend_tab_title));
				
				// The first time page 2 is selected the hot spots are requested; later visits rely
				// on refresh and load-more.
				if(!nearby){
					nearby = !nearby;
					nearbyChannel();
				}
				break;
			}
			// Updated after the switch, because the switch needs the previous index to pick the
			// start of the animation.
			currentIndex = arg0;
			// Keeping the end position means the cursor stays under the new tab, which is where
			// the next animation starts.
			animation.setFillAfter(true);// true:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
		
	}
 	
	public RecommendInfo getGz(String  fid) {
		// send returns before the reply, so the item returned is filled in when the reply comes.
		final RecommendInfo info = new RecommendInfo();
		String url = UrlApi.getUrl(this, R.string.get_bbs_info);
		WRequestParams params = new WRequestParams();
		// fid is sent as id; only a ret true reply copies img_id, desc, kind and user_num into
		// info, and a failure shows a toast and leaves info empty.
		params.addBodyParameter("id",fid);
	  
		wHttpUtils.send(WHttpMethod.POST, url, params, new RequestCallBack<String>(){
			@Override
			public void onFailure(WHttpException error, String msg) {
				Toast.makeText(ChannelActivity.this, "请求失败，原因："+msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if(null!=jsonObject&&jsonObject.getBoolean("ret")){	
									info.setImg_id(jsonObject.getString("img_id"));
									info.setDesc(jsonObject.getString("desc"));
									info.setKind(jsonObject.getString("kind"));
									info.setUser_num(jsonObject.getInt("user_num"));
									}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}});
	return info;
		
	}
	
	
	
	
	/**
 	 * 上传频道LOGO
	 */
	private String img_id = null;
	/**
	 * Posts the file with img_fmt jpg, using the stored udid as uid or a fixed fallback when it is
	 * null.
	 */
	private void uploading(File file){
		String url = UrlApi.getUrl(ChannelActivity.this, R.string.comm_up_img_url);
		WRequestParams params = new WRequestParams();
		params.addBodyParameter("file", file);
		params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid()==null? "150117" : SharedPrefUtils.getInstance().getsUdid());
		params.addBodyParameter("img_fmt", "jpg");
 		 
		wHttpUtils.send(WHttpMethod.POST, url, params,new RequestCallBack<String>(){
			@Override
			public void onFailure(WHttpException error, String msg) {
				Log.e("频道LOGO上传失败","频道LOGO上传失败，原因："+msg);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				 Log.e("频道LOGO是否成功？", responseInfo.result+"");
				try {
					JSONObject j=new JSONObject(responseInfo.result);
					if(null!=j&&j.getBoolean("ret")){
						// createChannel reads this img_id; if the upload fails or the reply lacks
						// ret true, the previous value is kept.
						img_id = j.getString("img_id");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
 	}
	
 	/**
  	 * 获取压缩之后的文件
  	 * @param file 原图片文件
  	 * @return 压缩后的文件，失败时为null
  	 */
 	public File getFileCompress(File file){
 		// Returns null when file is null or writing fails. Each call overwrites the same file name
 		// in the album directory with a JPEG at quality 40, and the decoded bitmap is recycled in
 		// finally whether or not the write succeeded.
 		File compressFile=null;
 		Bitmap bitmap=null;
 		try {
 			if(file!=null){
 				/*********************图片压缩处理******************************/
 				bitmap=PictureUtil.getSmallBitmap(file.getPath());
 				File rfile = new File(new PictureUtil(ChannelActivity.this).getAlbumDir().getPath(),"l49165_user.jpg");
 				FileOutputStream fos = new FileOutputStream(rfile);  
 				bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos); 
 				fos.close();
 				compressFile = new File(new PictureUtil(ChannelActivity.this).getAlbumDir(), "l49165_user.jpg");
 				/*********************图片压缩处理******************************/
 			}
 		} catch (IOException e) {
 			e.printStackTrace();
 		} finally{
 			if(bitmap !=null) bitmap.recycle();
 		}
 		return compressFile;
 	}
 	
	 /**   
     * 处理回调数据  
     */    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles the gallery pick started from the logo click with request code 2.
        if (resultCode == RESULT_OK && requestCode == 2) { // 相册            
        	Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // Null when the query returns no row or has no DATA column; the method then returns
            // without changing the logo or img_id.
            String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
          
            cursor.close();
            if (picturePath == null) return;
            Log.e("picturePath", picturePath);
            
            //压缩图片
            Bitmap bitmap = ImageScaleUtil.decodeFile(picturePath,64, 64, ScalingLogic.FIT);
            Bitmap newbitmap = ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
            if (bitmap != null){ 
           	 bitmap.recycle();//回收图片
    		}
            pindaoLogo.setImageBitmap(newbitmap);
            
            // The upload is built from the original picture path, not from the 64x64 preview, and
            // goes through getFileCompress before uploading.
            File logoFile = getFileCompress(new File(picturePath));
            if (logoFile != null) uploading(logoFile);
          
        }
    }
 
	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy(); 
	}
	
 
 
}
