/*
 * Shows a paged list of hot posts for an app kind, sent with the user's last known GPS position
 * and address. onCreate builds the widgets and title, then after a resource-defined delay resets
 * paging and calls getPosts. getPosts refreshes the location and sends one page request through
 * NetApi. processResult parses the reply into lbbsPostListTmp, and updateUi merges that into
 * lbbsPostList and handles errors and end of data. Pull-to-refresh and load-more move the page
 * counter pno, and image callbacks swap in downloaded drawables and re-notify the adapter.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.basic.SetMyPosActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.fromzjtxpost.adapter.JDLTNewAdapter;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangSmallUtil;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.util.BackThread;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Serves as the NetApi listener for its own requests and as the XListView pull listener; its own
 * onItemClick is empty because item taps go to postListClkListener.
 */
public class LbbsHotPostsActivity extends LbbsBaseActivity
implements AdapterView.OnItemClickListener,CSShareLayout.CSShareLinsenter,NetApi.NetApiListener,XListView.IXListViewListener{

	public static String tag = "LbbsNearbyPostsActivity-TAG";
	
	protected Intent intent = null;
	
	private XListView postListView = null;
	private XListView postListRefreshView = null;
	View loading= null;
	View gpsInfoView = null;
	TextView gpsText = null;
	
	String loc_addr = null;
	View gpsRefresh = null;
	View loadingGps = null;
	
	private List<LBbsPostInfo> lbbsPostListTmp;
	private List<LBbsPostInfo> lbbsPostList;
	private JDLTNewAdapter lbbsPostAdapter;
	
	JSONObject retJson = null;
	JSONObject retPostJson = null;
	
	NetApi netApi = null;
	
	double gps_lng = 0.0;
	double gps_lat = 0.0;
	boolean bLoading = false;
	
	TouxiangUtil txUtil = null;
	Drawable nmBmp = null;
	
	/**
	 * Zero-based page index; -2 marks that the server reported no more posts, which stops further
	 * loads until a refresh sets it back to 0.
	 */
	int pno = 0;
	/**
	 * Page index captured when a request is sent, compared with pno in updateUi to detect replies
	 * for a page that is no longer current.
	 */
	int reqPno = 0;
	int page_len = 20;
	/**
	 * List size just before the latest request; zero means a failure is shown as a full-list error
	 * rather than as end of data.
	 */
	int last_item_cnt = 0;
	
	TouxiangSmallUtil txSmallUtil = null;
	
	/**
	 * Read only from the first page's "pm" field and passed to the post view.
	 */
	int kind_pm = 0;
	
	boolean bPullRefresh = false;
	
	/**
	 * Both maps are keyed by kind_id strings; lookups fall back to 0 or -1 when a key is absent.
	 */
	HashMap<String, Integer> labelsMap = new HashMap<String, Integer>();
	HashMap<String, Integer> pmMap = new HashMap<String, Integer>();
	
	boolean bUserStart = false;
	String name = null;
	String app_kind = null;
	
	TitleLayout titleLayout = null;
	
	int minDistance = Integer.MAX_VALUE;
	
	@Override
	public PortalInfo getPortalInfo(){
		// Returns no portal info until initTitleArea has set titleLayout.
		return titleLayout == null ? null : CSInnerPage.getPortalInfo("热门话题");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.lbs_bbs_test);
        bUserStart = this.getIntent().getBooleanExtra("user_start", false);
        
        name = this.getIntent().getStringExtra("name");
        app_kind = getIntent().getStringExtra("app_kind");

        // Without an "app_kind" extra the kind comes from a string resource; getPosts later sends
        // day 0 in that case.
        app_kind = app_kind == null ? getString(R.string.ibg_kind) : app_kind;
        
        initWidget();
        initTitleArea();
        
        txSmallUtil = new TouxiangSmallUtil(this);
        txUtil = new TouxiangUtil(this);
        txUtil.clearFlag();
        netApi = new NetApi(this);
        netApi.setListener(this);
        
        
        nmBmp = new MyBitmapDrawable(txUtil.decodeImageRes(R.drawable.nm));
        
        // The first load is delayed by a resource-defined time, and reInitPos must run first so
        // lbbsPostList and the adapter exist before updateUi appends to them.
        updateUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reInitPos();
				getPosts();
			}
		}, getResources().getInteger(R.integer.huashuo_delayed_load_time));
	    }
	 
	 void initWidget(){
		 postListView = (XListView) findViewById(R.id.list);
		 postListView.setXListViewListener(this);
		 // Both pull gestures stay off until updateUi receives the first successful page.
		 postListView.setPullLoadEnable(false);
		 postListView.setPullRefreshEnable(false);
		 
		 loading = findViewById(R.id.loading);
		 loading.setVisibility(View.GONE);
		 
		 loadingGps = findViewById(R.id.loading_gps);
		 loadingGps.setVisibility(View.GONE);  
		 
		 
        gpsInfoView = findViewById(R.id.gps_info);
        gpsText = (TextView) findViewById(R.id.gps_info_text);
        gpsRefresh = findViewById(R.id.refresh_gps);
        // Only rereads the stored location and redraws the location text; no new posts are
        // requested.
        gpsRefresh.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		//make the gpsInfoView invisible!
        		loadingGps.setVisibility(View.VISIBLE);
        		gpsInfoView.setVisibility(View.GONE);
        		getLocInfo();
        		loadingGps.setVisibility(View.GONE);
        		gpsInfoView.setVisibility(View.VISIBLE);
        	}
        }
        );
        
        gpsInfoView.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		// Passes the current coordinates to the position picker, started with request code
        		// 1.
        		Intent i = new Intent(LbbsHotPostsActivity.this, SetMyPosActivity.class);
        		i.putExtra("gps_lng",gps_lng );
        		i.putExtra("gps_lat", gps_lat);
        		startActivityForResult(i, 1);
        	}
        }
        );
	 }
	 
	 /**
	  * Resets paging to page 0 and installs a fresh empty list and adapter, so earlier posts
	  * disappear at once.
	  */
	 void reInitPos(){
		 lbbsPostList = null;
		 lbbsPostAdapter = null;
		 pno = 0;
		 last_item_cnt = 0;
		 setEmptyPostList();
	 }
	 
	 void setEmptyPostList(){
		 lbbsPostList = new ArrayList<LBbsPostInfo>();
		 lbbsPostAdapter = new JDLTNewAdapter(this, lbbsPostList);
		 postListView.setAdapter(lbbsPostAdapter);
	 }
	 
	 void initTitleArea(){
    	titleLayout = (TitleLayout)findViewById(R.id.title_area);
    	titleLayout.setTitle(name+"的热门话题");
    	this.titleLayout.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v){
	    	}
	    });
    	this.titleLayout.setRetListener(new View.OnClickListener(){
	    	public void onClick(View v){
	    		finish();
	    	}
	    });
    	
    	
    	// This local reads the extra with default true, so the title is hidden only when
    	// "user_start" is explicitly false.
    	boolean bUserStart = this.getIntent().getBooleanExtra("user_start", true);
    	if(!bUserStart){
    		titleLayout.setVisibility(View.GONE);
    	}else{
    		titleLayout.setVisiable(true,false,true);
    		titleLayout.setVisibility(View.VISIBLE);
    	}
    }
	 
 
	AdapterView.OnItemClickListener postListClkListener = new AdapterView.OnItemClickListener(){
        	@SuppressWarnings("unused")
    		@Override
            public void onItemClick(AdapterView<?> arg0, View view,
                    int position, long id) {
            	MyLog.d(tag,"pos:"+position);
            	// XListView counts header rows, so they are subtracted; with one header, tapped
            	// position 1 becomes list index 0, and taps on headers or footers fail the bounds
            	// check.
            	position = position - postListView.getHeaderViewsCount();
            	if(lbbsPostList != null && position >= 0 && lbbsPostList.size() > position){
            		LBbsPostInfo info = lbbsPostList.get(position);
            		Intent intent = new Intent(LbbsHotPostsActivity.this, LbbsPostViewActivity.class);
            		intent.putExtra("post_id",info.post_id);
            		intent.putExtra("kind_id",info.kind_id);
            		intent.putExtra("kind", info.kind);
            		intent.putExtra("user_name", info.userName);
            		intent.putExtra("uid", info.uid);
            		intent.putExtra("subject", info.subject);
            		intent.putExtra("simple", info.simple);
            		int label = 0;
            		if(labelsMap.get(info.kind_id) != null)label = labelsMap.get(info.kind_id);
            		intent.putExtra("label", label);
            		// An entry under key "0" wins over the per-kind entry; with neither present,
            		// pm is -1.
            		int pm = pmMap.get("0") != null ? pmMap.get("0"): (pmMap.get(info.kind_id) != null ? pmMap.get(info.kind_id):-1);
            		intent.putExtra("pm", pm);
            		intent.putExtra("create_time", info.create_time);
            		intent.putExtra("distance", info.distance);
            		intent.putExtra("tx_id", info.txImgId);
            		
            		// Writing "pm" again replaces the value above, so the post view receives
            		// kind_pm.
            		intent.putExtra("pm",kind_pm);
            		startActivity(intent);
            		}
        	}
        };
	
	 
	 
	 /**
	  * Each application value is read in its own try, so a missing or wrongly typed value leaves
	  * that field at its previous value.
	  */
	 void getLocInfo(){
     	SelnotiaApplication app = (SelnotiaApplication)getApplication();
     	
     	try{
     		gps_lng = (Double) app.get("gps_lng");
     	}catch(Exception ex){
     		MyLog.d(tag,""+(ex != null ? ex.getLocalizedMessage() : "null"));
     	}
     	
     	try{
     		gps_lat = (Double) app.get("gps_lat");
     	}catch(Exception ex){
     		MyLog.d(tag,""+(ex != null ? ex.getLocalizedMessage() : "null"));
     	}
     	
     	try{
     		loc_addr = (String) app.get("loc_addr");
     	}catch(Exception ex){
     		MyLog.d(tag,""+(ex != null ? ex.getLocalizedMessage() : "null"));
     	}
     	
         // A near-zero sum counts as no fix: lng 0.03 and lat 0.05 give 0.08, below 0.1, so the
         // stored database position is used.
         if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
        	 MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
        	 String val = null;
        	 String str_lng = db_handler.queryOnlyValue( "gps_lng");
        	 String str_lat = db_handler.queryOnlyValue( "gps_lat");
        	 
        	 double d_lng = 0.0;
        	 double d_lat = 0.0;
        	 if(MyFormat.isDouble(str_lng)){
        		 d_lng = Double.parseDouble(str_lng);
        	 }
        	 
        	 if(MyFormat.isDouble(str_lat)){
        		 d_lat = Double.parseDouble(str_lat);
        	 }
        	 
        	 loc_addr = db_handler.queryOnlyValue("loc_addr");
            	
             // Stored coordinates are used only when both strings exist; a non-numeric string
             // becomes 0.0.
             if(str_lng != null && str_lat != null){
            	 gps_lng = d_lng;
            	 gps_lat = d_lat;
            	 
            	 loc_addr = loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 ? "未知地点" : loc_addr;
            	 val = loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng,2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";
            	 // The flag is static, so the fallback toast appears once per process, not once
            	 // per activity.
            	 if(!bCheckLocFlag)
            		 Toast.makeText(LbbsHotPostsActivity.this, "GPS定位较慢，使用上次的定位数据："+val, Toast.LENGTH_LONG).show();
            	 bCheckLocFlag = true;
             }
         }
         // Addresses that are null, the text "null" or shorter than 3 characters show as an
         // unknown place; coordinates show 3 decimals here and 2 in the toast.
         String lbbsKindInfo = loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 ? "未知地点" : loc_addr;
         lbbsKindInfo = lbbsKindInfo+"("+MyFormat.getDoubleScaleVal(gps_lng,3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";
         
         gpsText.setText(lbbsKindInfo);
	 }
	 static boolean bCheckLocFlag = false;
	 /**
	  * Does nothing after the last page (pno -2) apart from ending a pull refresh; bPostLoading
	  * allows one request at a time.
	  */
	 private void getPosts(){
		 if(pno == -2){
			 if(bPullRefresh){
				 postListView.stopRefresh();
			 }
			bPullRefresh = false;
			return;
		 }
		 if(!bPostLoading){
			 bPostLoading = true;
			 reqPno = pno;
		 }else return;
		 last_item_cnt = lbbsPostList == null ? 0 : lbbsPostList.size();
		 if(last_item_cnt == 0)loading.setVisibility(View.VISIBLE);
		 getLocInfo();
		 netApi.setListener(this);
		 netApi.setProcessDataOnThread(true);
		 String ibg_kind = app_kind;
		 
		 // The offset is pno * page_len, so page 2 asks for begin 40 with plen 20; "day" is 30
		 // only when the intent carried "app_kind".
		 netApi.postApi(R.string.hot_posts2
				 ,new Object[]{
				 "app_kind",ibg_kind
				 ,"day",getIntent().getStringExtra("app_kind") != null ? 30 : 0
				 ,"gps_lng", gps_lng 
				 ,"gps_lat", gps_lat
				 , "begin", pno * page_len
				 , "plen", page_len
				 , "addr", loc_addr
				 , "need_flag", true
				 ,"need_imgs", "yes"
				 ,"need_whs","yes"
		 });
	 }
	 
	 boolean bPostLoading = false;
	@Override
	public void preLoad() {
		
	}

	@Override
	public boolean processResult(JSONObject json) {
		// Parsing happens here, with NetApi told to process data on a thread; updateUi later reads
		// lbbsPostListTmp on the UI side.
		retPostJson = json;
		getPostList();
		return true;
	}

	@Override
	public boolean updateUi(JSONObject json) {
		// A response for a page that is no longer current (paging was reset meanwhile) is
		// dropped, and the current page is requested instead.
		if(pno != reqPno){
			bPostLoading = false;
			getPosts();
			return true;
		}
		try{
			// Page 0 replaces the list, later pages append, and a successful page enables item
			// taps and both pull gestures.
			if(retPostJson != null && retPostJson.getBoolean("ret")){
				if(pno == 0){
					lbbsPostList.clear();
				}
				lbbsPostList.addAll(lbbsPostListTmp);
				lbbsPostAdapter.notifyDataSetChanged();
				
				postListView.setOnItemClickListener(postListClkListener);
				postListView.setPullLoadEnable(true);
				postListView.setPullRefreshEnable(true);
			}else{
				// With nothing shown yet, any failure becomes an error message in the list.
				if(last_item_cnt <= 0){
					String ret = "";
					if(retPostJson != null){
						ret = "原因：" + retPostJson.getString("msg");
					}
					postListView.setDataError("获取帖子列表失败!"+ret);
				}else if(retPostJson != null && !retPostJson.getBoolean("ret")){
					pno = -2;
					postListView.stopLoadMore();
					postListView.setNotMoreData();
				}else{
					// With no reply at all, the page counter rolls back so the next load-more asks
					// for the same page again.
					if(pno > 0) pno--;
					String ret = "";
					if(retPostJson != null){
						ret = "原因：" + retPostJson.getString("msg");
					}
					postListView.setDataError("获取帖子列表失败!"+ret);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// These resets run after every outcome, including a JSON exception, so later loads are not
		// blocked.
		bPostLoading = false;
		loading.setVisibility(View.GONE);
		
		if(bPullRefresh){
			postListView.stopRefresh();
		}
		 bPullRefresh = false;
		return true;
	}

	/**
	 * Builds a new lbbsPostListTmp from the "list" array; if a required field throws, the loop
	 * stops and posts parsed before it stay in the list that updateUi appends.
	 */
	public void getPostList(){
    	JSONObject json = retPostJson;
		if(json != null)
    	try {
			if(json.getBoolean("ret")){
				JSONArray jarr = json.getJSONArray("list");
				// Only the first page sets kind_pm; a missing "pm" leaves the previous value.
				if(pno == 0){
					try{
							this.kind_pm = json.getInt("pm");
					}catch(Exception ex){ex.printStackTrace();}
				}
				lbbsPostListTmp = new ArrayList<LBbsPostInfo>();
				for(int i=0; i<jarr.length(); i++){
					JSONObject tmp = jarr.getJSONObject(i);
					
					LBbsPostInfo info = new LBbsPostInfo();
            		info.distance = tmp.getInt("distance");
            		info.simple = tmp.getString("simple");
            		info.create_time = tmp.getLong("create_time");
            		info.edit_time = tmp.getLong("edit_time");
            		info.img_id = tmp.getString("img_id");
            		info.post_id = tmp.getString("post_id");
            		info.replyNum = tmp.getLong("reply_num");
            		// "subr_num" is optional and stays at its default when absent.
            		try{
            			info.sub_reply_num = tmp.getLong("subr_num");
            		}catch(Exception ex){
            			
            		}
            		info.subject = tmp.getString("subject");
            		info.uid = tmp.getString("uid");
            		info.userName = tmp.getString("user_name");
            		info.kind = tmp.getString("kind");
            		info.kind_id = tmp.getString("kind_id");
            		info.audioId = tmp.getString("audio_id");
            		info.audioLen = tmp.getLong("audio_len");
            		// "flag" is optional and defaults to label 0.
            		info.label = tmp.has("flag") ?  tmp.getInt("flag") : 0;
            		info.nmBmp = nmBmp;
		            try{
		            	// An image is kept only if both width and height exceed 60, read from
		            	// "w"+id and "h"+id in "img_wh": 80x50 is dropped, 120x90 is kept with its
		            	// sizes in info.map. Any failure here keeps only the images added so far.
		            	JSONArray array=tmp.getJSONArray("img_list");
		            	JSONObject imgWH = tmp.getJSONObject("img_wh");
		            	for (int j = 0; j < array.length(); j++) {
		            		if(imgWH.getBoolean("ret")){
		            			float wOther = Float.parseFloat(imgWH.getString("w"+array.getString(j)));
		            			float hOther = Float.parseFloat(imgWH.getString("h"+array.getString(j)));
		            			LogUtils.e("wOther:"+wOther+"hOther:"+hOther);
			            		if(wOther<=60f||hOther<=60f){
			            			
			            		}else{
			            			info.imgList.add(array.getString(j));
			            			Map<String, String> map = new HashMap<String, String>();
			            			map.put("w",imgWH.getString("w"+array.getString(j)));
			            			map.put("h",imgWH.getString("h"+array.getString(j)));
			            			info.map.put(array.getString(j),map);
		            			}
							}
					            		
		            		}
		            }catch(Exception ex){
		            	
		            }
            		try{
            			info.txImgId = tmp.getString("tx_id");
            		}catch(Exception ex){
            			info.txImgId = null;
            		}
            		// An id of null or "0" means no picture; otherwise getBitmapFromImgid gets a
            		// callback with flag 0 for the avatar or 1 for the post image, and that
            		// callback later replaces or clears the drawable.
            		info.tx = (info.txImgId != null && !info.txImgId.equals("0")) ? (
            				new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.txImgId, new LoadImageCallback(info,0)))) : null;
            				info.img = (info.img_id != null && !info.img_id.equals("0")) ? (
            				new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.img_id, new LoadImageCallback(info,1)))) : null;
            				
            			lbbsPostListTmp.add(info);
				}
			}
		} catch (Exception e) {
			bLoading = false;
			MyLog.d(tag,""+e.getMessage());
		}
    }
	
	
	@Override
	public void onRefresh() {
		// If a request is in flight, getPosts returns at once; updateUi then sees pno differ from
		// reqPno and requests page 0.
		pno = 0;
		bPullRefresh = true;
		getPosts();
	}

	@Override
	public void onLoadMore() {
		// Skipped after the last page or while a request is pending, so pno only advances when a
		// request will actually be sent.
		if(pno != -2 && !bPostLoading){
			pno++;
			getPosts();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
	}
	
	/**
	 * Flag 0 targets the avatar (tx) and any other value the post image (img); a null bitmap
	 * clears the drawable.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{
		
		LBbsPostInfo info = null;
		int flag = 0;
		public LoadImageCallback(LBbsPostInfo info,int flag){
			this.info = info;
			this.flag = flag;
		}
		public void loadedImage(Bitmap bm){
			if(info != null){
				if(bm == null){
					if(flag == 0){
						info.tx = null;
					}else{
						info.img = null;
					}
				}
				else {
					Drawable bmp = new MyBitmapDrawable(bm);
					if(flag == 0){
						info.tx = bmp;
					}else{
						info.img = bmp;
					}
				}
				// Adapter updates go through updateUiHandler, bound to the thread that created the
				// activity, since the callback may arrive on another thread.
				updateUiHandler.post(new Runnable(){
					public void run(){
						if(lbbsPostAdapter != null){
							lbbsPostAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
	
	 /**
	  * Created during field initialization, so it is bound to the thread that builds the activity.
	  */
	 final Handler updateUiHandler = new Handler();;
	 
	 // hide the images of posts more than 3 rows away from the visible range
	void showOrHideTextViewImg(){
		// The first runnable marks which posts hide their images; the second posts an adapter
		// refresh through netApi's handler.
		BackThread bt = new BackThread(1L);
		bt.addRunnable(new Runnable(){
				public void run(){
					int minIdx = 3;
					int maxIdx = 3;
					// The kept range extends 3 rows past each visible edge; with rows 10 to 15
					// visible and 17 posts, start is 7 and end 18 is clamped to 16.
					int start = postListView.getFirstVisiblePosition()-minIdx;
					int end = postListView.getLastVisiblePosition()+maxIdx;
					
					if(lbbsPostList != null && lbbsPostList.size() > 0){
						int sz = lbbsPostList.size();
						start = start < 0 ? 0 : start;
						end = end >= sz ? sz-1 : end;
						end = end < 0 ? 0 : end;
						for(int i=0;i<start && i< lbbsPostList.size();i++){
							LBbsPostInfo info = lbbsPostList.get(i);
							info.hideImg = true;
						}
						for(int i=start;i<=end && i< lbbsPostList.size() ;i++){
							LBbsPostInfo info = lbbsPostList.get(i);
							info.hideImg = false;
						}
						for(int i=end+1;i<lbbsPostList.size() ;i++){
							LBbsPostInfo info = lbbsPostList.get(i);
							info.hideImg = true;
						}
					}
				}
			
		
	}, new Runnable(){
		public void run(){
			netApi.updateUiHandler.post(new Runnable(){
				public void run(){
					if(lbbsPostAdapter != null)lbbsPostAdapter.notifyDataSetChanged();
				}
			});
		}
	});
	bt.start();
	}
	
	 
	/**
	 * Opens the card list for a post's kind, with the label from labelsMap or 0.
	 */
	class BbsKindClkListenner implements View.OnClickListener {
		
		LBbsPostInfo info = null;
		public BbsKindClkListenner(LBbsPostInfo info){
			this.info = info;
		}

		public void onClick(View v) {
			if(info != null){
				Intent intent = new Intent(LbbsHotPostsActivity.this, LbbsMainCardListActivity.class);
				intent.putExtra("kind_id",info.kind_id);
				intent.putExtra("kind", info.kind);
				int label = 0;
        		label = labelsMap.get(info.kind_id) != null ? labelsMap.get(info.kind_id) : 0;
				intent.putExtra("label",label );
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Opens the poster's home page with the uid, name and avatar id.
	 */
	class UserClkListenner implements View.OnClickListener{
		
		LBbsPostInfo info = null;
		public UserClkListenner(LBbsPostInfo info){
			this.info = info;
		}
		
		public void onClick(View v) {
			if(info != null){
				Intent i = new Intent(LbbsHotPostsActivity.this, LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.userName);
				i.putExtra("tx_id", info.txImgId);
				startActivity(i);
			}
		}
	}
	
	/**
	 * Avatar-only callback: sets or clears tx and then refreshes the adapter through
	 * updateUiHandler.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback {

		LBbsPostInfo info = null;
		public LoadTxImageCallback(LBbsPostInfo info) {
			this.info = info;
		}
		
		@Override
		public void loadedImage(Bitmap bm) {
			if(info != null){
				if(bm == null)info.tx = null;
				else {
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}
				updateUiHandler.post(new Runnable(){
					public void run(){
						if(lbbsPostAdapter != null){
				    		lbbsPostAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
	
}
