/*
 * Shows a paged, pull-to-refresh list of posts from a server endpoint, and sends the device's last
 * known position with each request. onCreate builds the widgets and title bar, then after a delay
 * resets paging and calls getPosts. getPosts reads the location through getLocInfo and starts an
 * asynchronous request. Its callback stores the reply in retPostJson and posts mUpdatePostsResults
 * to updateUiHandler, which parses and appends the page with getPostList and then renders it with
 * updateUI. Paging state is shared by these steps: pno is the next page (-2 marks the end), and
 * bPostLoading stops requests from overlapping.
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

public class LbbsFriendsPostsActivity extends LbbsBaseActivity implements AdapterView.OnItemClickListener , AbsListView.OnScrollListener , CSShareLayout.CSShareLinsenter {
	
	public static String tag = "LbbsFriendsPostsActivity-TAG" ;
	/**
	 * Static, so once the "using last location" toast has been shown, it is not shown again by any
	 * instance for as long as the class stays loaded.
	 */
	static boolean bCheckLocFlag = false ;
	private List<LBbsPostInfo> lbbsPostList ;
	private PullToRefreshListView postListRefreshView ;
	private LbbsFriendsPostsAdapter lbbsPostAdapter ;
	private PullToRefreshListView postListView ;
	protected Intent intent = null ;
	LoadingDialog loadingDialog = null ;
	LoadingStatusLayout loadingStatus = null ;
	View loadingMoreView ;
	View loading = null ;
	TextView loadText = null ;
	View loadResultView = null ;
	TextView retText = null ;
	View refreshView = null ;
	
	View gpsInfoView = null ;
	TextView gpsText = null ;
	String loc_addr = null ;
	View gpsRefresh ;
	View loadingGps ;
	JSONObject retJson = null ;
	JSONObject retPostJson = null ;
	double gps_lng = 0 , gps_lat = 0 ;
	boolean bLoading = false ;
	boolean bPostLoading = false ;
	boolean bSetDataing = false ;
	TouxiangUtil txUtil = null ;
	Drawable nmBmp = null ;
	/**
	 * Index of the next page to request; the request offset is pno*page_len (pno 2 with page_len
	 * 20 asks from item 40), and -2 means the last page has arrived.
	 */
	int pno = 0 ;
	int page_len = 20 ;
	/**
	 * List size captured when a request starts; updateUI uses it to choose between the full-screen
	 * error and the footer error, and to pick the scroll position.
	 */
	int last_item_cnt = 0 ;
	TouxiangSmallUtil txSmallUtil = null ;
	/**
	 * Taken from the reply's "pm" field only on the first page, and passed to the post view when
	 * an item is clicked.
	 */
	int kind_pm = 0 ;
	
	/**
	 * Set only by the pull gesture, so that onRefreshComplete is called when that request finishes
	 * or is skipped.
	 */
	boolean bPullRefresh = false ;
	
	/**
	 * Looked up by kind_id in the click handlers; a missing key gives label 0.
	 */
	HashMap<String , Integer> labelsMap = new HashMap<String,Integer>() ;
	HashMap<String , Integer> pmMap = new HashMap<String,Integer>() ;
	
	TitleLayout titleLayout = null ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.lbs_bbs) ;
		
		initWidget() ;
		initTitleArea() ;
		
		nmBmp = getResources().getDrawable(R.drawable.nm) ;
		
		txSmallUtil = new TouxiangSmallUtil(this) ;
		
		txUtil = new TouxiangUtil(this) ;
		
		txUtil.clearFlag() ;
		
		// First load is deferred by a resource-defined delay, and it resets paging before fetching
		// so it starts at offset 0.
		updateUiHandler.postDelayed(new Runnable(){
			public void run(){
				reInitPos();
				getPosts() ;
			}
		}, getResources().getInteger(R.integer.huashuo_delayed_load_time));
	}
	
	void initWidget(){
		postListView = (PullToRefreshListView) findViewById(R.id.list) ;
		postListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Must be set before getPosts so that mUpdatePostsResults, or the early return at
				// the end of paging, ends the pull animation.
				bPullRefresh = true ;
				
				reInitPos() ;
				getPosts() ;
			}
		}) ;
		
		View rootView = (View) findViewById(R.id.root_view) ;
		if(rootView != null){
			rootView.setBackgroundResource(R.drawable.home_new_bg_repeat) ;
		}
		
		// Retries without calling reInitPos, so it requests the same page again and keeps the
		// posts already loaded.
		View.OnClickListener refreshListener = new View.OnClickListener(){
			public void onClick(View v){
				getPosts();
			}
		};
		
		loadingDialog = LoadingDialog.getInstance(this, refreshListener) ;
		
		loadingStatus = new LoadingStatusLayout(this) ;
		
		
		postListView.addFooterView(loadingStatus) ;
		loadingStatus.setRefreshListener(refreshListener) ;
		
		
		loading = (View) findViewById(R.id.loading);
		loading.setVisibility(View.GONE) ;
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = (View) findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info) ;
		refreshView = (View) findViewById(R.id.refresh) ;
		refreshView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				reInitPos() ;
				getPosts() ;
			}
		}) ;
		loadingMoreView = (View) findViewById(R.id.loading_more) ;
		
		
		loadingGps = (View)findViewById(R.id.loading_gps) ;
		loadingGps.setVisibility(View.GONE) ;
		gpsInfoView = (View)findViewById(R.id.gps_info) ;
		gpsText = (TextView)findViewById(R.id.gps_info_text) ;
		gpsRefresh = (View)findViewById(R.id.refresh_gps) ;
		// getLocInfo runs synchronously here, so the spinner is shown and hidden again within the
		// same click handler.
		gpsRefresh.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadingGps.setVisibility(View.VISIBLE) ;
						gpsInfoView.setVisibility(View.GONE) ;
						
						getLocInfo();
						
						loadingGps.setVisibility(View.GONE) ;
						gpsInfoView.setVisibility(View.VISIBLE) ;
					}
		});
		gpsInfoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the current coordinates to the position screen, which is started with
				// request code 1.
				Intent i = new Intent(LbbsFriendsPostsActivity.this , SetMyPosActivity.class) ;
				i.putExtra("gps_lng", gps_lng) ;
				i.putExtra("gps_lat", gps_lat) ;
				startActivityForResult(i, 1) ;
				 
			}
		}) ;
	}
	
	/**
	 * Dropping the list and adapter makes the next updateUI build a fresh adapter; resetting pno
	 * to 0 also clears the -2 end marker, so paging can start again.
	 */
	void reInitPos(){
		lbbsPostList = null ;
		lbbsPostAdapter = null ;
		pno = 0 ;
		last_item_cnt = 0 ;
	}
	
	@Override
	public PortalInfo getPortalInfo(){
		if(titleLayout == null){
			return null ;
		}
		CSCommFunc csf = new CSCommFunc(this);
		return csf.getPortalInfo("朋友圈") ;
	}
	
	void initTitleArea(){
		titleLayout = (TitleLayout) findViewById(R.id.title_area) ;
		titleLayout.setTitle("朋友圈");
		titleLayout.setRefreshListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reInitPos();
				getPosts() ;
			}
		});
		titleLayout.setShareListener(this) ;
		titleLayout.setRetListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish() ;
			}
		});
		
		// The extra title-bar buttons are shown only when the activity is started with the
		// "user_start" extra set to true.
		boolean bUserStart = getIntent().getBooleanExtra("user_start", false) ;
		if(bUserStart){
			titleLayout.setVisiable(true, true , true) ;
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	/**
	 * Each value read from the application object is in its own try, so a missing or wrongly typed
	 * entry (unboxing a null Double throws) leaves that field as it was and the other reads still
	 * run.
	 */
	void getLocInfo(){
		SelnotiaApplication app = (SelnotiaApplication) getApplication() ;
		 
		String str_lng = "" ;
		String str_lat = "" ;
		try{
			gps_lng = (Double) app.get("gps_lng") ;
		}catch(Exception ex ){
			MyLog.d(tag, "" + ((ex!=null)?ex.getLocalizedMessage():"null")) ;
		}
		try{
			gps_lat = (Double) app.get("gps_lat") ;
		}catch(Exception ex ){
			MyLog.d(tag, "" + ((ex!=null)?ex.getLocalizedMessage():"null")) ;
		}
		try{
			loc_addr = (String) app.get("loc_addr") ;
		}catch(Exception ex ){
			MyLog.d(tag, "" + ((ex!=null)?ex.getLocalizedMessage():"null")) ;
		}
		// A near-zero position counts as no fix, e.g. lng 0.03 and lat 0.05 sum to 0.08 < 0.1, so
		// the last stored values are read from the database instead.
		if( Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1 ){
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!") ;
			str_lng = db_handler.queryOnlyValue("gps_lng") ;
			str_lat = db_handler.queryOnlyValue("gps_lat") ;
			
			double d_lng, d_lat ;
			if(MyFormat.isDouble(str_lng)){
					d_lng = Double.parseDouble(str_lng) ;
			}else{
					d_lng = 0 ;
			}
			if(MyFormat.isDouble(str_lat)){
					d_lat = Double.parseDouble(str_lat) ;
			}else{
				d_lat = 0 ;
			}
			loc_addr =  db_handler.queryOnlyValue("loc_addr") ;
			// Stored values are applied only when both strings exist; a stored string that is not
			// a number becomes 0.
			if(str_lng != null && str_lat != null){
				gps_lng = d_lng ;
				gps_lat = d_lat ;
				
				// An address that is null, the text "null" or shorter than 3 characters is shown
				// as an unknown place.
				if(loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3){
					loc_addr = "未知地点" ;
				}
				// The toast rounds to 2 decimals, while the label below uses 3.
				String locInfo = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng,2) + "," + MyFormat.getDoubleScaleVal(d_lat,2) + ")" ;
				if(!bCheckLocFlag) Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + locInfo, Toast.LENGTH_LONG).show() ;
				bCheckLocFlag = true ;
			}
		}
		String addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr ;
		addr = addr + "(" + MyFormat.getDoubleScaleVal(gps_lng,3) + "," + MyFormat.getDoubleScaleVal(gps_lat,3) + ")" ;
		//显示到当前的UI界面上
		gpsText.setText(addr) ;
	}
	private void getPosts(){
		// No more pages: finish any pull animation and return without a request.
		if(pno == -2){
			if(bPullRefresh)postListView.onRefreshComplete();
			bPullRefresh = false ;
			return ;
		}
		// Cleared only in mUpdatePostsResults, so taps and scroll events during a request are
		// ignored.
		if(bPostLoading)return ;
		bPostLoading = true ;
		
		loadResultView.setVisibility(View.GONE) ;
		loading.setVisibility(View.GONE) ;
		
		// An empty list shows the full-screen loading view; otherwise only the list footer shows
		// progress.
		last_item_cnt = (lbbsPostList==null)?0:lbbsPostList.size() ;
		
		if(last_item_cnt == 0){
			loading.setVisibility(View.VISIBLE) ;
		}else{
			loadingStatus.showLoading() ;
		}
		
		getLocInfo();
		
		HttpAsyn asyn = new HttpAsyn(db_handler) ;
		// Sends begin = pno*page_len and plen = page_len; the reply is passed through
		// updateUiHandler, so parsing and view changes run on the handler's thread.
		asyn.getJsonByPostFunc(R.string.bbs_friends_posts_url , new HttpAsynCallback(){
			public void dealWithData(JSONObject json){
				retPostJson = json ;
				
				updateUiHandler.post(mUpdatePostsResults) ;
			}
		}, 
		new Object[]{"uid",this.ibg_udid 
				,"gps_lng",gps_lng
				,"gps_lat",gps_lat , "begin", pno*page_len 
				, "plen" , page_len
				, "addr" , loc_addr }) ;
	}
	/**
	 * Created while the activity is constructed, so it is bound to the looper of that thread.
	 */
	final Handler updateUiHandler = new Handler() ; 
	/**
	 * Parsing comes first so that updateUI sees the new rows and the updated pno; bPostLoading is
	 * reset only after both have run.
	 */
	final Runnable mUpdatePostsResults = new Runnable(){ 
		public void run(){ 
			getPostList() ;
			updateUI();
			loadingMoreView.setVisibility(View.GONE) ;
			loading.setVisibility(View.GONE) ;
			bPostLoading = false ;
			
			if(bPullRefresh){
				postListView.onRefreshComplete();
			}
			bPullRefresh = false ;
		} 
	};
	int minDistance = Integer.MAX_VALUE ;
	void updateUI(){
		try{
			loadingStatus.hideAllView();
			loadingDialog.closeDialog() ;
			
			// There are three failure cases: with no rows yet, a full-screen error with the
			// server's message; with rows and a reply whose "ret" is false, paging silently stops;
			// with rows and no reply, the footer shows the error.
			if(retPostJson == null || retPostJson.getBoolean("ret") == false){ //下载json数据失败
				loadingStatus.hideAllView() ;
				if(last_item_cnt <= 0){ 
					String ret = "" ;
					if(retPostJson != null)ret = "\n(" + retPostJson.getString("msg") + ")" ;
					retText.setText("获取帖子列表失败！" + ret) ;
					loadResultView.setVisibility(View.VISIBLE) ;
					
				}else if(retPostJson != null && !retPostJson.getBoolean("ret") ) {
					pno = -2 ;
				}else{
					String s = (retPostJson != null)?"原因："+retPostJson.getString("msg"):"" ;
					loadingStatus.showResultView("获取帖子列表失败！" + s) ;
				}
			}
			else{
				// A new adapter is built only after reInitPos has cleared the old one; later pages
				// only notify it.
				if(lbbsPostAdapter == null){
					lbbsPostAdapter = new LbbsFriendsPostsAdapter(this , lbbsPostList);
					postListView.setAdapter(lbbsPostAdapter) ;
				}else{
					lbbsPostAdapter.notifyDataSetChanged() ;
				}
				postListView.setOnItemClickListener(postListClkListener) ;

				postListView.setOnScrollListener(this) ;
				
				// Keeps the view near the old end of the list; after 20 earlier rows, selection 19
				// is used, and the first page selects 1.
				int i = (last_item_cnt<=0)?1:last_item_cnt-1 ;//滚动到新的尾部
				if(lbbsPostList != null && lbbsPostList.size() > 0)postListView.setSelection(i) ;
				
				// The "load more" footer is shown only while more pages may exist.
				if(pno != -2)loadingStatus.showLoadingMore(); 
				
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Appends one page to lbbsPostList. A missing field in any entry throws into the outer catch,
	 * which leaves earlier entries added and does not advance pno.
	 */
	public void getPostList(){
		JSONObject json = retPostJson ;
		if(json == null)return ;
		
		try {
			if(json.getBoolean("ret")){
				JSONArray jarr = json.getJSONArray("list");
				if(lbbsPostList == null){
					lbbsPostList = new ArrayList<LBbsPostInfo>() ;
				}
				
				// Only the first page carries the "pm" value read here.
				if(pno == 0 ){
					//只有刷新最新帖子列表时，才更新板块信息...
					try{
						
						kind_pm = json.getInt("pm") ;
						
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
				for(int i = 0 ; i<jarr.length() ; i++ ){
					JSONObject tmp = jarr.getJSONObject(i) ;
					LBbsPostInfo info = new LBbsPostInfo() ;
					info.distance = tmp.getInt("distance") ;
					info.simple = tmp.getString("simple") ;
					info.create_time = tmp.getLong("create_time") ;
					info.edit_time = tmp.getLong("edit_time") ;
					info.img_id = tmp.getString("img_id") ;
					info.post_id = tmp.getString("post_id") ;
					info.replyNum = tmp.getLong("reply_num") ;
					info.subject = tmp.getString("subject") ;
					info.uid = tmp.getString("uid") ;
					info.userName = tmp.getString("user_name") ;
					info.kind = tmp.getString("kind") ;
					info.kind_id = tmp.getString("kind_id") ;
					info.audioId = tmp.getString("audio_id") ;
					info.audioLen = tmp.getLong("audio_len") ;
					info.nmBmp = nmBmp ;
					
					try {
						info.txImgId = tmp.getString("tx_id") ;
					} catch (Exception ex) {
						info.txImgId = null ;
					}
					
					// An id that is null or "0" means no image; otherwise the drawable is built
					// from getTxBmp's immediate return, and the callback (flag 0 for the avatar, 1
					// for the post image) may replace it later.
					info.tx = (info.txImgId == null || info.txImgId.equals("0"))?null:new MyBitmapDrawable(
						txUtil.getTxBmp(info.txImgId, new LoadImageCallback(info,0))) ;

					info.img = (info.img_id == null || info.img_id.equals("0"))?null:new MyBitmapDrawable(
							txUtil.getTxBmp(info.img_id, new LoadImageCallback(info,1))) ;

					lbbsPostList.add(info) ;
				}
				// A short page marks the end, e.g. 13 rows with page_len 20 sets -2; a full 20
				// advances pno so the next request starts 20 items further on.
				if(jarr.length() < page_len) pno = -2 ; 
				else pno ++ ;
			}
			
		}catch (Exception ex) {
			bLoading = false ;
			MyLog.d(tag, ""+ex.getMessage()) ;
		}
	}
	

	/**
	 * Empty; item clicks are handled by postListClkListener, which updateUI installs.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	AdapterView.OnItemClickListener postListClkListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MyLog.d(tag, "pos:"+position) ;
			// Rejects position 0 and positions past the data rows, and maps position n to list
			// index n-1.
			if(lbbsPostList == null || position < 1 || position > lbbsPostList.size()) return ;
			LBbsPostInfo info = lbbsPostList.get(position-1) ;
			
			Intent intent = new Intent(LbbsFriendsPostsActivity.this, LbbsPostViewActivity.class);
			intent.putExtra("post_id", info.post_id);
			intent.putExtra("kind_id", info.kind_id);
			
			intent.putExtra("kind", info.kind);
			intent.putExtra("user_name", info.userName);
			intent.putExtra("uid" ,info.uid) ;
			intent.putExtra("subject" ,info.subject) ;
			intent.putExtra("simple" ,info.simple) ;
			intent.putExtra("label", (labelsMap.get(info.kind_id)!=null)?labelsMap.get(info.kind_id):0) ;
			intent.putExtra("pm", (pmMap.get("0")!=null)?pmMap.get("0"):((pmMap.get(info.kind_id)!=null)?pmMap.get(info.kind_id):-1) );
			//create_time distance
			intent.putExtra("create_time" ,info.create_time) ;
			intent.putExtra("distance" ,info.distance) ;
			intent.putExtra("tx_id",info.txImgId) ;
			// Replaces the "pm" value put above, so the post view receives kind_pm.
			intent.putExtra("pm", kind_pm) ;
			startActivity(intent) ;
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible and the list holds at least one full page; getPosts
		// itself ignores the call while a request is running or after the end is reached.
		if(firstVisibleItem + visibleItemCount == totalItemCount 
				&& totalItemCount != 0 
				&& lbbsPostList!=null
				&& lbbsPostList.size() >= page_len){ 
			getPosts(); 
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	

	/**
	 * Opens the card list for the post's kind and passes its label from labelsMap.
	 */
	class BbsKindClkListenner implements View.OnClickListener{
		LBbsPostInfo info = null;
		public BbsKindClkListenner(LBbsPostInfo info){
			this.info = info ;
		}
		@Override
		public void onClick(View v) {
			if(info != null ){
				Intent intent = new Intent(LbbsFriendsPostsActivity.this, LbbsMainCardListActivity.class);
				intent.putExtra("kind_id", info.kind_id);
				intent.putExtra("kind", info.kind) ;
				intent.putExtra("label", (labelsMap.get(info.kind_id)!=null)?labelsMap.get(info.kind_id):0) ;
				startActivity(intent) ;
			}
		}
	}
	/**
	 * Opens the user's own home screen when the post's uid matches ibg_udid, and the other-user
	 * home screen otherwise.
	 */
	class UserClkListenner implements View.OnClickListener{
		LBbsPostInfo info = null;
		public UserClkListenner(LBbsPostInfo info){
			this.info = info ;
		}
		@Override
		public void onClick(View v) {
			if(info == null) return ;
			Intent intent = null ;
			if(info.uid.equals(LbbsFriendsPostsActivity.this.ibg_udid)) 
				intent = new Intent(LbbsFriendsPostsActivity.this, UserHomeActivity.class);
			else 
				intent = new Intent(LbbsFriendsPostsActivity.this, LbbsUserHomeActivity.class);
				
			intent.putExtra("uid", info.uid);
			intent.putExtra("name", info.userName) ;
			intent.putExtra("tx_id", info.txImgId) ;
			startActivity(intent) ;
			
		}
	}
	/**
	 * Sets only the avatar drawable; a null bitmap clears it, and each result posts an adapter
	 * refresh.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback{
		LBbsPostInfo info = null;
		public LoadTxImageCallback(LBbsPostInfo info){
			this.info = info ;
		}
		@Override
		public void loadedImage(Bitmap bm) {
			if(info != null){
				if(bm == null){
					info.tx = null ;
				}else{
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp ;
				}
				
				updateUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(lbbsPostAdapter != null) lbbsPostAdapter.notifyDataSetChanged() ;
					}
				}) ;
				
			}
		}
	}
	/**
	 * Flag 0 targets the avatar and any other value the post image; a null bitmap clears that
	 * drawable, and the refresh is posted through updateUiHandler so the adapter is notified on
	 * the handler's thread.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{
		LBbsPostInfo info = null;
		int flag = 0 ;
		public LoadImageCallback(LBbsPostInfo info,int flag){
			this.info = info ;
			this.flag = flag ;
		}
		@Override
		public void loadedImage(Bitmap bm) {
			if(info != null){
				if(bm == null){
					if(flag == 0)info.tx = null ;
					else info.img = null ;
				}else{
					Drawable bmp =  new MyBitmapDrawable(bm);
					if(flag == 0)info.tx = bmp ;
					else info.img = bmp ;
				}
				updateUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(lbbsPostAdapter != null) lbbsPostAdapter.notifyDataSetChanged() ;
					}
				}) ;
			}
		}
	}
}
