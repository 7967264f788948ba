/*
 * Shows a paged, pull-to-refresh list of posts near the device, fetched from the server with the
 * last known coordinates and address. reInitPos resets paging and bumps reqGen. getPosts then
 * reads the location and sends a request for page pno. Its response is posted to updateUiHandler
 * and dropped if reqGen changed meanwhile. Otherwise mUpdatePostsResults runs getPostList, which
 * parses and appends rows and advances pno or sets it to -2 at the end, and then updateUI.
 * bPostLoading keeps one request in flight, and scrolling to the bottom asks for the next page.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.basic.SetMyPosActivity;
import selnotia.basic.UserHomeActivity;
import selnotia.emoji.CSCommFunc;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangSmallUtil;
import selnotia.img.TouxiangUtil;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingDialog;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbsBbsActivity extends LbbsBaseActivity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener,CSShareLayout.CSShareLinsenter{
	public static String tag ="LbsBbsActivity-TAG";
	/**
	 * Static, so once set it stays true for every later instance while the class is loaded: the
	 * "using last location" toast is shown at most once.
	 */
	static boolean bCheckLocFlag = false;
	
	protected Intent intent = null;
	private LbbsPostAdapter2 lbbsPostAdapter;
  private  List<LBbsPostInfo> lbbsPostList;
  private PullToRefreshListView postListRefreshView;
  private PullToRefreshListView postListView;
  LoadingDialog loadingDialog =null;
  LoadingStatusLayout loadingStatus =null;
  
  
  View loading = null;
  TextView loadText = null;
  View loadResultView = null; 
  TextView retText = null;
  View refreshView = null;
  
  View gpsInfoView = null;
  TextView gpsText = null;
  String  loc_addr = null;
  View gpsRefresh = null;
  View loadingGps = null;
  
  JSONObject retJson = null;
  JSONObject retPostJson= null;
  
  double gps_lng = 0.0;
  double gps_lat = 0.0;
  
  boolean bLoading = false;
  boolean  bPostLoading = false;
  boolean bSetDataing = false;

  
  TouxiangUtil txUtil = null;
  Drawable nmBmp = null;

   
  /**
   * Next page index to request; -2 marks that no more pages exist.
   */
  int pno=0;
  /**
   * Page size; also the row count below which a response is taken as the last page.
   */
  int page_len = 20;
  /**
   * Generation counter: each request captures it, and a response arriving after reInitPos has
   * incremented it is discarded.
   */
  int reqGen = 0;
  
  View loadingMoreView;
  /**
   * List size before the current request; 0 means a first-page load, which uses the full-screen
   * spinner and failure panel instead of the footer.
   */
  int last_item_cnt = 0;
  TouxiangSmallUtil txSmallUtil = null;
  /**
   * Read only from the first page's "pm" field and passed to the post view.
   */
  int kind_pm = 0;
  
  /**
   * Set only by the pull gesture, so the pull header is closed with onRefreshComplete when loading
   * finishes or stops at the end marker.
   */
  boolean bPullRefresh = false;
  
  
  HashMap<String, Integer> labelsMap = new HashMap<String, Integer>();
  HashMap<String, Integer> pmMap = new HashMap<String, Integer>();

boolean bUserStart = false;

  
	/**
	 * Shared by the retry, refresh and root views: restarts the list from page 0.
	 */
	View.OnClickListener refreshLisenter = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			reInitPos();
			getPosts();
		}
	};

  TitleLayout titleLayout = null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    // requestWindowFeature must run before setContentView, otherwise Android throws an
    // AndroidRuntimeException.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.lbs_bbs);
		
  	bUserStart = getIntent().getBooleanExtra("user_start", false);
  	
  	txSmallUtil = new TouxiangSmallUtil(this);

  	txUtil = new TouxiangUtil(this);
  	txUtil.clearFlag();
  	nmBmp = new MyBitmapDrawable(txUtil.decodeImageRes(R.drawable.nm));
  	initTitleArea();
		initWidget();
		// The first load waits for a delay taken from a resource integer.
		updateUiHandler.postDelayed(new Runnable() {
			public void run(){
				reInitPos();
				getPosts();
			}
		}, getResources().getInteger(R.integer.huashuo_delayed_load_time)); 
	}
	
	
	void initWidget(){
    postListView = (PullToRefreshListView) findViewById(R.id.list);
    postListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
     @Override
     public void onRefresh() {
    	 bPullRefresh = true;
    	 reInitPos();
         getPosts();
     }
 	});
 	// Placeholder adapter over a null list until the first successful response creates the real
 	// one.
 	postListView.setAdapter(new LbbsPostAdapter2(this, null));
  loadingDialog = LoadingDialog.getInstance(getPContext(), refreshLisenter);
  
  loadingStatus = new  LoadingStatusLayout(LbsBbsActivity.this);
  // The footer shows "loading more" or the error for pages after the first.
  postListView.addFooterView(loadingStatus);
  loadingStatus.setRefreshListener(refreshLisenter);
	
	View rootView = findViewById(R.id.root_view); 
	if( rootView != null ){
		rootView.setOnClickListener(refreshLisenter);
	}
	
	
	loading = findViewById(R.id.loading);
	loadText = (TextView)findViewById(R.id.loadText);
	
	
	loadResultView = findViewById(R.id.load_result);
	retText = (TextView)findViewById(R.id.ret_info);
	
	refreshView = findViewById(R.id.refresh);
	refreshView.setOnClickListener(refreshLisenter);
	
	loadingMoreView = findViewById(R.id.loading_more);
  
  loadingGps = findViewById(R.id.loading_gps);
  loadingGps.setVisibility(View.GONE);

	gpsInfoView = findViewById(R.id.gps_info);
	gpsText = (TextView)findViewById(R.id.gps_info_text);
	
	gpsRefresh = findViewById(R.id.refresh_gps);
	
	gpsRefresh.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			loadingGps.setVisibility(View.VISIBLE);
			gpsInfoView.setVisibility(View.GONE);
			getLocInfo();	
			loadingGps.setVisibility(View.GONE);
			gpsInfoView.setVisibility(View.VISIBLE);
		}
	});
	
	
	gpsInfoView.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			   Intent i = new Intent(LbsBbsActivity.this,SetMyPosActivity.class);
         i.putExtra("gps_lng", gps_lng);
         i.putExtra("gps_lat", gps_lat);
         startActivityForResult(i, 1);   
		}
	});
		
	}
	
	/**
	 * Dropping list and adapter makes the next updateUI build a fresh adapter. Clearing
	 * bPostLoading lets getPosts start at once even while an older request is pending, whose reply
	 * reqGen then discards. Resetting pno from -2 to 0 re-enables paging.
	 */
	void reInitPos(){
		lbbsPostList = null;
		lbbsPostAdapter = null;
		pno = 0;
		reqGen++;
		bPostLoading = false;

		last_item_cnt = 0;
	}

	@Override
	public PortalInfo getPortalInfo() {
	  return titleLayout ==null ? null:new CSCommFunc(this).getPortalInfo("附近的话题");
	}
	
	void initTitleArea(){
		titleLayout = (TitleLayout) findViewById(R.id.title_area);
	
		 titleLayout.setTitle("附近的话题");

		 titleLayout.setRefreshListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View arg0) {
				 reInitPos();
				getPosts();
			 }
		 });
		 
		 titleLayout.setShareListener(this);
	
		 titleLayout.setRetListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View arg0) {
				 LbsBbsActivity.this.finish();
			 }
		 });
	
	
		// Local variable shadowing the field; it reads the same extra.
		boolean bUserStart = getIntent().getBooleanExtra("user_start", false);
		
		// The title bar is shown only when the intent says the user started the screen; otherwise
		// it is hidden.
		if(bUserStart)
			{
				titleLayout.setVisiable(true,true,true);
				View rootView = this.findViewById(R.id.root_view);     
		 	}
			else 
				titleLayout.setVisibility(View.GONE);
				
	}


	@Override 
	public void onBackPressed() {
		super.onBackPressed();
	}

  /**
   * Each value is read in its own try block, so a missing or non-matching entry leaves only that
   * field unchanged.
   */
  void getLocInfo(){
    SelnotiaApplication app = (SelnotiaApplication)getApplication();
  	try { 
  			gps_lng = (Double)app.get("gps_lng");
  	}
  	catch(Exception ex){
    				MyLog.d(tag, ""+(ex!=null ? ex.getLocalizedMessage():"null"));
    }
  
  	try { 
    		gps_lat = (Double)app.get("gps_lat");
    }
  	catch(Exception ex){
    			MyLog.d(tag,""+(ex!=null ? ex.getLocalizedMessage():"null"));
    	}
  
  	try {
    			loc_addr= (String)app.get("loc_addr");
    }
  	catch(Exception ex){
    			MyLog.d(tag,""+(ex!=null ? ex.getLocalizedMessage():"null"));
    	} 
  
  	// Coordinates whose absolute values sum below 0.1 count as no fix; e.g. lng 0.03 and lat 0.05
  	// give 0.08, so the values saved in db_handler are used.
  	if( (Math.abs(gps_lng)+Math.abs(gps_lat))<0.1){
  		
  					MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
  						String str_lng = db_handler.queryOnlyValue("gps_lng");
  						String str_lat = db_handler.queryOnlyValue("gps_lat");
  						double d_lng = 0.0;
  						double d_lat = 0.0;
  						// Unparseable stored strings leave the coordinate at 0.0.
  						if(MyFormat.isDouble(str_lng))
  							d_lng = Double.parseDouble(str_lng);
  						if(MyFormat.isDouble(str_lat))
  							d_lat = Double.parseDouble(str_lat);
  							
  						loc_addr = db_handler.queryOnlyValue("loc_addr");
  						// Coordinates are replaced only when both stored strings exist.
  						if( str_lng != null && str_lat != null ){
  							gps_lng = d_lng;
  							gps_lat = d_lat;
  							// A null address, the text "null" or one shorter than 3 characters is
  							// shown as the unknown-place label.
  							loc_addr = loc_addr != null && !loc_addr.equals("null") && loc_addr.length()>=3 ? loc_addr:"未知地点";
  							
  							String locInfo = loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng, 2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";
  							if( !bCheckLocFlag )
  								{
  									Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+locInfo, Toast.LENGTH_LONG).show();
  								}
  							bCheckLocFlag = true;
  						}
  	}
  
  	String locInfo = loc_addr != null && !loc_addr.equals("null") && loc_addr.length()>=3 ? loc_addr:"未知地点";
		// Coordinates are shown rounded to 3 places by MyFormat.getDoubleScaleVal, after the
		// address or the unknown-place label.
		locInfo = locInfo + "("+MyFormat.getDoubleScaleVal(gps_lng, 3)+","+MyFormat.getDoubleScaleVal(gps_lat, 3)+")";
	
  	gpsText.setText(locInfo);	
  }
	
	private void getPosts() {
		// End of the list: no request is sent, but an open pull header must still be closed.
		if( pno == -2 ) {  //-2 是结束标志
			if( bPullRefresh )
			postListView.onRefreshComplete();
			bPullRefresh = false;
			return;
		}
		// onScroll fires repeatedly at the bottom; this flag makes all but the first of those
		// calls no-ops until the response is handled.
		if(!bPostLoading) {
			bPostLoading = true;
			// Captured so the callback can tell whether a reset happened while the request was in
			// flight.
			final int gen = reqGen;
			last_item_cnt = lbbsPostList== null ? 0: lbbsPostList.size();
			loadResultView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			// Empty list: full-screen spinner; otherwise the footer shows loading more.
			if(last_item_cnt == 0)loading.setVisibility(View.VISIBLE);
			else loadingStatus.showLoadingMore();
			getLocInfo();
			HttpAsyn asyn = new HttpAsyn(db_handler);
			// The offset is pno*page_len; e.g. pno 2 with 20 per page requests begin=40, plen=20.
			asyn.getJsonByPostFunc(R.string.nearby_all_posts,new HttpAsynCallback() {
				@Override
				public void dealWithData(JSONObject json) {
					final JSONObject res = json;
					// Result handling goes through updateUiHandler so views are touched on the
					// main thread.
					updateUiHandler.post(new Runnable() {
						public void run() {
							if( gen != reqGen ) return;
							retPostJson = res;
							mUpdatePostsResults.run();
						}
					});
				}
			},"gps_lng",gps_lng,"gps_lat",gps_lat,"begin",pno*page_len,"plen",page_len,"addr",loc_addr);
		}
	}
	
	/**
	 * A successful reply refreshes the list. A failure with no rows shows the full-screen error. A
	 * failure reply after rows are loaded ends paging. A null reply after rows are loaded shows
	 * the error in the footer.
	 */
	void updateUI(){
		  try{
		  	loadingStatus.hideAllView();
		  	loadingDialog.closeDialog();
	    if( retPostJson != null && retPostJson.getBoolean("ret") ){ 	//数据正常返回
		   	if( lbbsPostAdapter == null ) {
		   		lbbsPostAdapter = new LbbsPostAdapter2(this,lbbsPostList);
          postListView.setAdapter(lbbsPostAdapter);
		   	}else lbbsPostAdapter.notifyDataSetChanged();
          
        postListView.setOnItemClickListener(postListClkListener);
      	postListView.setOnScrollListener(this);
      	
      	// Keeps the previously last row in view after an append; e.g. 20 rows before the load
      	// selects position 19, a first page selects 1.
      	int i = last_item_cnt <= 0 ? 1 : last_item_cnt -1;
      	if( lbbsPostList != null && lbbsPostList.size() > 0)
      		postListView.setSelection(i);
      	
      	// The footer keeps offering more rows unless the end marker was set.
      	if( pno != -2 )	loadingStatus.showLoadingMore();
	    }else if( last_item_cnt <= 0 ){
	   		String ret ="";
    		if( retPostJson != null )ret ="原因："+retPostJson.getString("msg");
    		retText.setText("获取列表失败！"+ret);
		    loadResultView.setVisibility(View.VISIBLE);
	    } else if( retPostJson != null && !retPostJson.getBoolean("ret") ){
    	  pno = -2;
    	}
    	else {
    		String ret ="";
    		if( retPostJson != null )ret ="原因："+retPostJson.getString("msg");
    		loadingStatus.showResultView("获取列表失败!"+ret);
    	}
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * Parsing runs before updateUI so it sees the new rows and pno; bPostLoading is cleared only
	 * afterwards, so the next page cannot start early.
	 */
	final Runnable mUpdatePostsResults = new Runnable() {
		@Override
    public void run() {
			getPostList();
			updateUI();
			loadingMoreView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			bPostLoading = false;
			
			 if( bPullRefresh )
	     	postListView.onRefreshComplete();
	     bPullRefresh = false;
		}
		
	};
	
		
	/**
	 * Any missing required field throws and stops the loop. Rows parsed before it stay in the
	 * list, and pno is not advanced.
	 */
	public void getPostList(){
			if( retPostJson == null ){
				return;
			}
			try {
				if( retPostJson.getBoolean("ret") ){ 	//数据正常返回
					JSONArray jarr = retPostJson.getJSONArray("list");
					if( lbbsPostList == null ) lbbsPostList = new ArrayList<LBbsPostInfo>();
					if(pno==0) try{ kind_pm = retPostJson.getInt("pm");
            				}catch(Exception ex){  
            					ex.printStackTrace();
            						}
					for( int i=0; i < jarr.length(); i++ ){
						JSONObject tmp = jarr.getJSONObject(i);

						LBbsPostInfo info = new LBbsPostInfo();
						info.distance = tmp.getInt("distance");
						info.simple = tmp.getString("simple"); 
						info.create_time = tmp.getLong("create_time");
						info.edit_time  = tmp.getLong("edit_time");
						info.img_id = tmp.getString("img_id");
						info.post_id = tmp.getString("post_id");
						info.replyNum = tmp.getLong("reply_num");
						// subr_num is optional; when absent the field keeps its default.
						try{ info.sub_reply_num = tmp.getInt("subr_num");
						}catch(Exception ex){
						}
						info.subject = tmp.getString("subject");
						info.uid = tmp.getString("uid");
						info.userName = tmp.getString("user_name");
						info.kind  = tmp.getString("kind");
						info.kind_id  = tmp.getString("kind_id");
						
						info.audioId = tmp.getString("audio_id");
						info.audioLen = tmp.getLong("audio_len");
						
						info.nmBmp = nmBmp;
						// tx_id is optional; null means the row has no avatar.
						try{ info.txImgId = tmp.getString("tx_id");
            }catch(Exception ex){
            	info.txImgId = null;
            }

						// A null or "0" id means no image. Otherwise getTxBmp supplies a bitmap
						// now, and the callback with flag 0 (avatar) or 1 (post image) replaces it
						// when loading completes.
						info.tx = info.txImgId != null && !info.txImgId.equals("0") ? new MyBitmapDrawable(txUtil.getTxBmp(info.txImgId,new LoadImageCallback(info, 0))):null;
						info.img = info.img_id != null && !info.img_id.equals("0") ? new MyBitmapDrawable(txUtil.getTxBmp(info.img_id,new LoadImageCallback(info,1))):null;
						
						lbbsPostList.add(info);
					}
					// A short page ends paging; e.g. 13 rows with page_len 20 set pno to -2.
					// Exactly 20 rows advance pno, and the next request may then come back empty
					// and end it.
					if( jarr.length() < page_len ) pno = -2;
					else pno++;
					
				}
			}catch(Exception ex){
			  bLoading = false;
				MyLog.d(tag,ex.getMessage()+"");
			}
		}
	
		int minDistance = Integer.MAX_VALUE;

		AdapterView.OnItemClickListener postListClkListener = new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> arg0, View view,  int position, long id) {
	    		MyLog.d(tag, "pos:" + position);

	    		int i = position - postListView.getHeaderViewsCount();  //getHeaderViewsCount() 必须加入, 否则错位
	    		// Taps on headers, the footer or rows beyond the list are ignored.
	    		if( i < 0 || lbbsPostList == null || lbbsPostList.size() <= i ) return;

	    		LBbsPostInfo info = lbbsPostList.get(i);
	    		Intent intent  = new Intent(LbsBbsActivity.this, LbbsPostViewActivity.class);
	    		intent.putExtra("post_id", info.post_id);
	    		intent.putExtra("kind_id", info.kind_id);
	    		intent.putExtra("kind", info.kind);
	    		intent.putExtra("user_name", info.userName);
	    		intent.putExtra("uid", info.uid);
	    		intent.putExtra("subject", info.subject);
	    		intent.putExtra("simple", info.simple);
	    		// Kinds missing from labelsMap get label 0.
	    		int label = labelsMap.get(info.kind_id) != null ? labelsMap.get(info.kind_id): 0;
	    		intent.putExtra("label", label);
	    		// An entry under key "0" takes precedence over the per-kind entry; with neither,
	    		// -1.
	    		int pm =  pmMap.get("0")!= null ? pmMap.get("0") : 
                  	    pmMap.get(info.kind_id) != null ? pmMap.get(info.kind_id):-1;
  	        intent.putExtra("pm", pm);
	    		intent.putExtra("create_time", info.create_time);
	    		intent.putExtra("distance", info.distance);
	    		intent.putExtra("tx_id", info.txImgId);
	    		intent.putExtra("pm", kind_pm);
	    		LbsBbsActivity.this.startActivity(intent);
	    	}
    };
	
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
    	
    }
    
    
    @Override
	  public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
		  // The bottom is reached when the last visible position equals the item total, footer
		  // included.
		  if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0) {
		    // Paging starts only once a full page is loaded; getPosts itself ignores calls while
		    // loading or after the end marker.
		    if (lbbsPostList != null && lbbsPostList.size() >= page_len ){
		    	getPosts();  
		    }
		  }
		}

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

   
    /**
     * Opens the poster's home page: UserHomeActivity when the uid equals ibg_udid,
     * LbbsUserHomeActivity otherwise.
     */
    class UserClkListenner implements View.OnClickListener{
  		LBbsPostInfo info = null;
  	
  		public UserClkListenner(LBbsPostInfo info){
  			this.info = info;
  		}
  	
  		@Override
  		public void onClick(View v) {
  				if(info != null )  
  				{
  					Intent intent = null;
  					if( info.uid.equals(ibg_udid)){
  						 intent = new Intent(LbsBbsActivity.this, UserHomeActivity.class);	
  					}
  					else 
  					 intent = new Intent(LbsBbsActivity.this, LbbsUserHomeActivity.class);
  					intent.putExtra("uid",info.uid);
  					intent.putExtra("name",info.userName);
  					intent.putExtra("tx_id", info.txImgId);
  					
  					LbsBbsActivity.this.startActivity(intent); 
  				}
  		}
  }
    
    /**
     * Opens the post list of the row's kind, with its label from labelsMap or 0.
     */
    class BbsKindClkListenner implements View.OnClickListener{
  		LBbsPostInfo info = null;
  	
  		public BbsKindClkListenner(LBbsPostInfo info){
  			this.info = info;
  		}
  	
  		@Override
  		public void onClick(View v) {
  				if(info != null )  
  				{
  					Intent intent  = new Intent(LbsBbsActivity.this, LbbsMainCardListActivity.class);
  					intent.putExtra("kind_id", info.kind_id);
  					intent.putExtra("kind", info.kind);
  					int label = labelsMap.get(info.kind_id) != null ? labelsMap.get(info.kind_id): 0;
  					intent.putExtra("label",label);
  					LbsBbsActivity.this.startActivity(intent); 
  			}
  		}
  }
    

    /**
     * Sets the row's avatar when its bitmap arrives; a null bitmap clears it to mark a failed
     * load.
     */
    class LoadTxImageCallback implements SelnotiaLoadImageCallback{
    	LBbsPostInfo info =null;
    	public LoadTxImageCallback(LBbsPostInfo info){
    		this.info = info;
    	}
    	@Override
			public void loadedImage(Bitmap bm) {
    		if( info == null ) return;
    		if( bm == null ) {
    			info.tx = null;   //表示此 图片加载失败了.
    		}
    		else{
    			Drawable bmp = new MyBitmapDrawable(bm); 
    			info.tx = bmp;
    		}
    		updateUiHandler.post(new Runnable(){
					public void run(){
						if( lbbsPostAdapter != null )
							lbbsPostAdapter.notifyDataSetChanged();
					}
				});
			}
    }
    
    /**
     * flag 0 targets the avatar, any other value the post image; a null bitmap clears that
     * drawable to mark failure.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback{
    	LBbsPostInfo info =null;
    	int flag = 0;
    	public LoadImageCallback(LBbsPostInfo info,int flag){
    		this.info = info;
    		this.flag = flag;
    	}
    	@Override
			public void loadedImage(Bitmap bm) {
    		if( info == null ) return;
    		if( bm == null ) {
    			if(flag == 0) info.tx = null;   //表示此 图片加载失败了.
    			else info.img = null;
    		}
    		else{
    			Drawable bmp = new MyBitmapDrawable(bm);
    			if(flag == 0) info.tx = bmp; 
    			else info.img = bmp;
    		}
    		// Refreshes the adapter on the main thread, whichever thread delivers the bitmap;
    		// skipped if a reset has dropped the adapter.
    		updateUiHandler.post(new Runnable(){
					public void run(){
						if( lbbsPostAdapter != null )
							lbbsPostAdapter.notifyDataSetChanged();
					}
				});
			}
    }
  
		/**
		 * A Handler built without a Looper binds to the Looper of the thread that constructs the
		 * activity.
		 */
		final Handler updateUiHandler = new Handler();
    
}
