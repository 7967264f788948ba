/*
 * Shows one paged list of posts for a flag category (activities, group buys or recommended topics)
 * and sends the device's position with each request. onCreate builds the widgets and, after a
 * delay, resets paging and calls getPosts. getPosts takes a location from the application, or else
 * from the local db, and posts a request through NetApi. processResult parses the response into
 * lbbsPostListTmp, and updateUi merges it into lbbsPostList and refreshes the adapter. Paging
 * state (pno, reqPno, bPostLoading, last_item_cnt) is shared by getPosts, updateUi, onRefresh and
 * onLoadMore, and image callbacks refresh the adapter through updateUiHandler.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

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
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsFlagPostsActivity extends LbbsBaseActivity 
	implements
	AdapterView.OnItemClickListener,
	CSShareLayout.CSShareLinsenter,
	NetApi.NetApiListener,
	XListView.IXListViewListener
{

	public static String tag = "LbbsNearbyPostsActivity-TAG";
	
	protected Intent intent = null;
	
	View loading = null;
	
	View gpsInfoView = null;
	TextView gpsText = null;
	String loc_addr = null;
	View gpsRefresh = null;
	View loadingGps = null;
		
	JSONObject retJson = null;
	JSONObject retPostJson = null;
	
	double gps_lng = 0;
	double gps_lat = 0;
	
	boolean bLoading = false;
	boolean bPostLoading = false;
	boolean bSetDataing = false;
	
	/**
	 * Static, so once set it stays set for every later instance of this activity in the same
	 * process.
	 */
	static boolean bCheckLocFlag = false;
	
	
	TouxiangUtil txUtil = null;
	Drawable nmBmp = null;
	
	/**
	 * Page number of the next or current request; -2 marks that the server has no more pages,
	 * which stops getPosts and onLoadMore.
	 */
	int pno = 0;
	/**
	 * Page number the in-flight request was sent for, compared with pno in updateUi to detect a
	 * reset during the request.
	 */
	int reqPno = 0;
	int page_len = 10;
	/**
	 * List size when the request was sent; zero means a first-page load, which decides both the
	 * loading view and the error handling in updateUi.
	 */
	int last_item_cnt = 0;
	
	TouxiangSmallUtil txSmallUtil = null;
	
	private XListView postListRefreshView;
	private XListView postListView;
	private List<LBbsPostInfo> lbbsPostList;
	private List<LBbsPostInfo> lbbsPostListTmp;
	private JDLTNewAdapter lbbsPostAdapter;
	
	NetApi netApi = null;
	
	int kind_pm = 0;
	
	boolean bPullRefresh = false;

	HashMap<String, Integer> labelsMap = new HashMap<String, Integer>() ;
	HashMap<String, Integer> pmMap = new HashMap<String, Integer>();
	
	boolean bUserStart = false;
	String name = null;
	
	String app_kind  = null;

	/**
	 * Parallel to flags: titlePos picks both the title text and the flag value sent to the server,
	 * so it must be 0 to 2 or the array access throws.
	 */
	String[] titles = new String[]{"精彩活动","团购主题","推荐话题"};
	int[] flags = new int[]{128,256,65535};

	public int titlePos = 0;
	
	TitleSimpleLayout titleLayout = null;
	
	/**
	 * Created with the activity on the main thread, so runnables posted here by image callbacks
	 * run on the UI thread.
	 */
	final Handler updateUiHandler = new Handler();
	
	int minDistance = Integer.MAX_VALUE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dgc_pull_list_test);

		bUserStart = getIntent().getBooleanExtra("user_start", false);
		name  = getIntent().getStringExtra("name");
		// app_kind is still null here, so it always takes the ibg_kind string resource.
		app_kind = app_kind == null ?getString(R.string.ibg_kind):app_kind;
		titlePos = getIntent().getIntExtra("title_pos", 0);
		
		initTitleArea();
		initWidget();
		
		txSmallUtil = new TouxiangSmallUtil(this);
		txUtil = new TouxiangUtil(this);
		txUtil.clearFlag();
		nmBmp = new MyBitmapDrawable(txUtil.decodeImageRes(R.drawable.nm));
		netApi = new NetApi(db_handler);
		netApi.setListener(this);

		// The first load waits for the huashuo_delayed_load_time resource, and reInitPos must run
		// first so lbbsPostList and the adapter exist before any response arrives.
		updateUiHandler.postDelayed(new Runnable(){
				@Override
				public void run(){
					reInitPos();
					getPosts();
				}
			},
			getResources().getInteger(R.integer.huashuo_delayed_load_time));
		
	}
	
	void initWidget(){
		postListView = (XListView) findViewById(R.id.list);
		postListView.setXListViewListener(this);
		postListView.setPullLoadEnable(false);
		postListView.setPullRefreshEnable(false);
        // Placeholder adapter, replaced by the JDLTNewAdapter that setEmptyPostList installs on
        // the first reInitPos.
        postListView.setAdapter(new LbbsPostAdapter2(this, null));
		
		OnClickListener refreshLisenter = new OnClickListener() {
			@Override
			public void onClick(View v) {
					getPosts();
			}
		};
		
		 loading = findViewById(R.id.loading);
		 loading.setVisibility(View.GONE);
		
		 // This listener replaces the one above, so a tap on the root view resets paging to page 0
		 // before reloading.
		 refreshLisenter = new OnClickListener() {
			@Override
			public void onClick(View v) {
					reInitPos();
					getPosts();
			}
		};

		 View rootView = findViewById(R.id.root_view);
		 if(rootView!=null)
		 	rootView.setOnClickListener(refreshLisenter);
		
		loadingGps = findViewById(R.id.loading_gps);
		loadingGps.setVisibility(View.GONE);

		gpsInfoView = findViewById(R.id.gps_info);
		gpsText = (TextView) findViewById(R.id.gps_info_text);

		gpsRefresh = findViewById(R.id.refresh_gps);

		gpsRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingGps.setVisibility(View.VISIBLE);
				gpsInfoView.setVisibility(View.GONE);
				getLocInfo();
				loadingGps.setVisibility(View.GONE);
				gpsInfoView.setVisibility(View.VISIBLE);
			}
		});

		// Opens SetMyPosActivity seeded with the coordinates last read by getLocInfo.
		gpsInfoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LbbsFlagPostsActivity.this,
						SetMyPosActivity.class);
				i.putExtra("gps_lng", gps_lng);
				i.putExtra("gps_lat", gps_lat);
				startActivityForResult(i, 1);
			}
		});
	}
	
	/**
	 * Starts over from page 0 with a fresh empty list and adapter; updateUi relies on lbbsPostList
	 * being non-null when it clears or appends.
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
		lbbsPostAdapter = new JDLTNewAdapter(this,lbbsPostList);
		postListView.setAdapter(lbbsPostAdapter);
	}

	@Override
	public PortalInfo getPortalInfo() {
		// Returns null until initTitleArea has set titleLayout.
		return titleLayout == null? null : CSInnerPage.getPortalInfo("最新互动");	
	}
	
	void initTitleArea(){
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle(titles[titlePos]);
		titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
		titleLayout.setVisiable(true, true);
		// The title bar shows only when the caller passed user_start as true.
		if(!bUserStart)titleLayout.setVisibility(View.GONE);
		else titleLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each application value is read in its own try, so a missing key (unboxing null throws) or a
	 * wrong type only logs and keeps that field's previous value.
	 */
	void getLocInfo() {
		SelnotiaApplication app = (SelnotiaApplication) getApplication();
		
		try{
			gps_lng = (Double) app.get("gps_lng");
		}catch(Exception ex){
			MyLog.d(tag, "" + ( ex==null?"null":ex.getLocalizedMessage()) );
		}
		try{
			gps_lat =  (Double) app.get("gps_lat");
		}catch(Exception ex){
			MyLog.d(tag, "" + ( ex==null?"null":ex.getLocalizedMessage()) );
		}
		
		try{
			loc_addr =  (String) app.get("loc_addr");
		}catch(Exception ex){
			MyLog.d(tag, "" + ( ex==null?"null":ex.getLocalizedMessage()) );
		}
		
		double d = Math.abs(gps_lng) + Math.abs(gps_lat) ;

		// A near-zero sum means no usable fix, e.g. lng 0.03 and lat 0.05 give 0.08, which is
		// below 0.1 and falls back to stored values.
		if(d < 0.1){
			// fall back to the last position stored in the local db
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0;
			double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0;
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			// The stored values replace the current ones only if both strings exist; a stored
			// string that is not numeric becomes 0.
			if(str_lng!=null && str_lat!=null){
				gps_lng = d_lng;
				gps_lat = d_lat;
				loc_addr = loc_addr == null || loc_addr.equals("null")|| loc_addr.length() <3?"未知地点":loc_addr;
				String s = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2)
					+ "," + MyFormat.getDoubleScaleVal(d_lat, 2) + ")";
				if(!bCheckLocFlag)	{}
				bCheckLocFlag = true;
			}
		}
		
		// A null, "null" or shorter-than-3-character address is shown as the unknown-place text,
		// followed by both coordinates at scale 3.
		String locInfo = loc_addr==null||loc_addr.equals("null") || loc_addr.length() < 3  ?
			"未知地点" : loc_addr;
			
		String s = locInfo + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + ","
				+ MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
		
		gpsText.setText(s);
	}
	

	private void getPosts(){
		// With no more pages, a pull-to-refresh gesture is still ended so the list header does not
		// stay spinning.
		if(pno == -2){
			if(bPullRefresh) postListView.stopRefresh();
			bPullRefresh = false;
			return ;
		}
		
		// Only one request runs at a time; calls during a load are dropped, and updateUi clears
		// the flag when the response is handled.
		if(!bPostLoading){
			bPostLoading = true;
			reqPno = pno;
			last_item_cnt = lbbsPostList == null ? 0 : lbbsPostList.size();
			loading.setVisibility(View.GONE);
			if(last_item_cnt == 0){
				// The full-screen loading view appears only when the list is empty; later pages
				// rely on the list's own footer.
				loading.setVisibility(View.VISIBLE);
			}
			// Refreshes the coordinates and address right before they are sent, so every page
			// carries the latest position.
			getLocInfo();
			netApi.setProcessDataOnThread(true);
			// begin is an item offset, e.g. pno 2 with page_len 10 asks for items starting at 20.
			netApi.postApi(R.string.bbs_flag_posts_url,
				new Object[]{
					"app_kind",app_kind,
					"gps_lng",gps_lng,
					"gps_lat",gps_lat,
					"begin",pno * page_len,
					"plen",page_len,
					"flag",flags[titlePos],
					"addr",loc_addr,
					"need_flag",true,
					"need_imgs","yes",
					"need_whs","yes",
			}
			);
		}
	}
	
	@Override
	public void preLoad() {

	}

 
	@Override
	public boolean processResult(JSONObject json) {
		// Parsing happens here, and updateUi later reads both retPostJson and the lbbsPostListTmp
		// built from it.
		retPostJson = json;
		getPostList();
		return true;
	}


	
	@Override
	public boolean updateUi(JSONObject json) {
		// A response for a page that is no longer current (paging was reset meanwhile) is
		// dropped, and the current page is requested instead.
		if (pno != reqPno) {
			bPostLoading = false;
			getPosts();
			return true;
		}
		try {
			if (retPostJson != null
					&& retPostJson.getBoolean("ret")) {
				
				// Page 0 replaces the list, which is how a pull-to-refresh drops old rows instead
				// of appending.
				if (pno == 0)
					lbbsPostList.clear();
				lbbsPostList.addAll(lbbsPostListTmp);
				lbbsPostAdapter.notifyDataSetChanged();
				// Row taps and both pull gestures become active only after the first successful
				// page.
				postListView.setOnItemClickListener(postListClkListener);
				postListView.setPullRefreshEnable(true);
				postListView.setPullLoadEnable(true);
				
			} else {  
				// An empty list shows the error text, with the server's msg when there is a
				// response.
				if (last_item_cnt <= 0) {
					String ret = retPostJson != null ? "原因："+retPostJson.getString("msg") : "";
					postListView.setDataError("获取帖子列表失败!"+ret);
				} else if (retPostJson != null
						&& (!retPostJson.getBoolean("ret"))) {
					// A false ret after items already exist is taken as the end of the data, so
					// paging stops for good until pno is reset.
					pno = -2;
					postListView.stopLoadMore();
					postListView.setNotMoreData();
				} else {
					// Only the no-response case with items present lands here; the page number
					// steps back so the next load-more retries the same page, e.g. 3 goes back to
					// 2.
					if (pno > 0)
						pno--;
					String ret = retPostJson != null ? "原因："+retPostJson.getString("msg") : "";
					postListView.setDataError("获取帖子列表失败!"+ret);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		loading.setVisibility(View.GONE);
		bPostLoading = false;
		if (bPullRefresh)
			postListView.stopRefresh();
		bPullRefresh = false;
		return true;
	}

	/**
	 * Any required field that is missing ends parsing at that entry, and entries parsed before it
	 * stay in lbbsPostListTmp.
	 */
	public void getPostList() {

		if (retPostJson != null) {
			try {
				if (retPostJson.getBoolean("ret")) {
					JSONArray jarr = retPostJson.getJSONArray("list");
					if (lbbsPostList == null)
						lbbsPostList = new ArrayList<LBbsPostInfo>();
					lbbsPostListTmp = new ArrayList<LBbsPostInfo>();
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject tmp = jarr.getJSONObject(i);
						LBbsPostInfo info = new LBbsPostInfo();
						info.distance = tmp.getInt("distance");
						
						info.simple = tmp.getString("simple");
						info.create_time =  tmp.getLong("create_time");
						info.edit_time = tmp.getLong("edit_time");
						
						info.img_id = tmp.getString("img_id");
						info.post_id = tmp.getString("post_id");
						info.replyNum = tmp.getLong("reply_num");
						
						// subr_num is optional; when absent the field keeps its default.
						try{
							info.sub_reply_num= tmp.getLong("subr_num");
						}catch(Exception ex){
							
						}
						
						info.subject = tmp.getString("subject");
						info.uid = tmp.getString("uid");
						info.userName = tmp.getString("user_name");
						info.kind = tmp.getString("kind");
						info.kind_id  = tmp.getString("kind_id");
						info.audioId = tmp.getString("audio_id");
						info.audioLen = tmp.getLong("audio_len");
						// flag is optional and defaults to 0.
						info.label = tmp.has("flag") ? tmp.getInt("flag")  : 0;
						
						info.nmBmp = nmBmp;
						
						
						// A missing img_list or img_wh, or a size that does not parse, only ends
						// image collection for this post, keeping images already added.
						try{
							JSONArray array = tmp.getJSONArray("img_list");
							JSONObject imgWH = tmp.getJSONObject("img_wh");
							 for(int j=0;j<array.length();j++){
								if(imgWH.getBoolean("ret")){
									float wOther = Float.parseFloat(imgWH.getString("w"+array.getString(j)));
									float hOther = Float.parseFloat(imgWH.getString("h"+array.getString(j)));
									LogUtils.e("wOther:"+wOther+"hOther:"+hOther);
									
									// Small images are skipped, e.g. 80 by 50 is dropped because
									// the height is 60 or less.
									if(wOther <=60 || hOther <= 60)
										continue;
									
									info.imgList.add(array.getString(j));
									Map<String,String> map = new HashMap<>();
									map.put("w",imgWH.getString("w"+array.getString(j)));
									map.put("h",imgWH.getString("h"+array.getString(j)));
									info.map.put(array.getString(j),map);
								}
							 }
						}catch(Exception ex){

						}
						try {
							info.txImgId = tmp.getString("tx_id");
						} catch (Exception ex) {
							info.txImgId = null;
						}
						
						Bitmap tmpBmp = null;
						// An id of "0" means no image, so no load is started.
						if(info.txImgId != null &&  (!info.txImgId.equals("0"))){
							// Flag 0 makes the callback fill info.tx; flag 1 below fills info.img.
							tmpBmp = txUtil.getBitmapFromImgid(info.txImgId,
									new LoadImageCallback(info,0));
						}
						if(null != tmpBmp)	info.tx = new MyBitmapDrawable(tmpBmp);
						
						if(info.img_id !=null && (!info.img_id.equals("0"))){
							tmpBmp = txUtil.getBitmapFromImgid(info.img_id,
								new LoadImageCallback(info,1));
						} else {
							tmpBmp = null;
						}
						if(null != tmpBmp) info.img = new MyBitmapDrawable(	tmpBmp);
						
						lbbsPostListTmp.add(info);
					}
				}
			} catch (Exception ex) {
				bLoading = false;
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Opens the poster's home page with uid, name and avatar id.
	 */
	class UserClkListenner implements OnClickListener {
		LBbsPostInfo info = null;

		public UserClkListenner(LBbsPostInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {

			if (info != null) {
				Intent i = new Intent(LbbsFlagPostsActivity.this,
						LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.userName);
				i.putExtra("tx_id", info.txImgId);
				startActivity(i);
			}
		}
	}

	class BbsKindClkListenner implements OnClickListener {
		LBbsPostInfo info = null;

		public BbsKindClkListenner(LBbsPostInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (info != null) {
				Intent intent = new Intent(LbbsFlagPostsActivity.this,
						LbbsMainCardListActivity.class);
				intent.putExtra("kind_id", info.kind_id);
				intent.putExtra("kind", info.kind);
				// Falls back to label 0 when labelsMap has no entry for this kind.
				intent.putExtra("label", labelsMap.get(info.kind_id) != null ? labelsMap
						.get(info.kind_id) : 0);
				startActivity(intent);
			}
		}
	}

	/**
	 * Sets only the avatar drawable, a null bitmap clearing it, then refreshes the list on the UI
	 * thread.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback {

		LBbsPostInfo info = null;

		public LoadTxImageCallback(LBbsPostInfo info) {
			this.info = info;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				if (bm == null)
					info.tx = null;
				else {
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}
				updateUiHandler.post(new Runnable(){
					@Override
					public void run() {
						if (lbbsPostAdapter != null)
							lbbsPostAdapter.notifyDataSetChanged();
					}});
				
			}
		}
	}

	/**
	 * One callback type for both images of a post; flag picks whether the avatar or the content
	 * image is set.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		LBbsPostInfo info = null;
		int flag = 0; // 0 for tx img ,1 for normal img
		
		public LoadImageCallback(LBbsPostInfo info ,int flag) {
			this.info = info;
			this.flag = flag;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				if (bm == null){
					if(flag == 0) info.tx = null;
					else info.img = null;
				}else {
					Drawable bmp = new MyBitmapDrawable(bm);
					if(flag ==0 ) info.tx = bmp;
					else info.img = bmp;
				}
				 // The bitmap may arrive off the UI thread, so the adapter refresh is posted
				 // through updateUiHandler.
				 updateUiHandler.post(new Runnable(){
					@Override
					public void run(){ 
						if (lbbsPostAdapter != null)
							lbbsPostAdapter.notifyDataSetChanged();
				}});
			}
		}
	}


	
	@Override
	public void onRefresh() {
		pno = 0;
		bPullRefresh = true;
		getPosts();	
	}

	@Override
	public void onLoadMore() {
		// pno is raised only when no load is running, so one gesture cannot skip a page while the
		// previous one is still pending.
		if (pno != -2 && !bPostLoading) {
			pno++;
			getPosts();
		}
	}
	
	/**
	 * Marks rows three beyond each edge of the visible range as showing images and all others as
	 * hidden, then refreshes the list.
	 */
	void showOrHideTextViewImg() {
		BackThread t = new BackThread(10);
		Runnable r0 = new Runnable() {
			@Override
			public void run() {
				int start = postListView.getFirstVisiblePosition() - 3;
				int end = postListView.getLastVisiblePosition() + 3;

				if (lbbsPostList != null && lbbsPostList.size() > 0) {
					int size = lbbsPostList.size();
					start = start < 0 ? 0 : start;
					// Clamps to the list, e.g. visible rows 5 to 9 in a 12-item list give start 2
					// and end 11 (12 clamped to size minus 1).
					end = end >= size ? size - 1 : end;
					end = end < 0 ? 0 : end;

					for (int i = 0; i < start && i < lbbsPostList.size(); i++) {
						LBbsPostInfo info = lbbsPostList.get(i);
						info.hideImg = true;
					}

					for (int i = start; i <= end && i < lbbsPostList.size(); i++) {
						LBbsPostInfo info = lbbsPostList.get(i);
						info.hideImg = false;
					}

					for (int i = end + 1; i < lbbsPostList.size(); i++) {
						LBbsPostInfo info = lbbsPostList.get(i);
						info.hideImg = true;
					}
				}
			}
		};

		Runnable r1 = new Runnable() {
			@Override
			public void run() {
				netApi.updateUiHandler.post(new Runnable(){ @Override public void run(){ 
					if (lbbsPostAdapter != null) {
						// Saving and restoring the list state around notifyDataSetChanged keeps
						// the scroll position unchanged.
						Parcelable state = postListView.onSaveInstanceState();
						lbbsPostAdapter.notifyDataSetChanged();
						postListView.onRestoreInstanceState(state);
					}
				}});
			}
		};

		t.addRunnable(r0, r1);
		t.start();
	}
	
	AdapterView.OnItemClickListener postListClkListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			MyLog.d(tag, "pos:" + position);
			// Header rows come first in the list, so e.g. with one header a tap at position 1 maps
			// to item 0.
			position -= postListView.getHeaderViewsCount();
			if (lbbsPostList != null && position >= 0 && lbbsPostList.size() > position) {
				LBbsPostInfo info = lbbsPostList.get(position);
				Intent intent = new Intent(LbbsFlagPostsActivity.this,
						LbbsPostViewActivity.class);
				intent.putExtra("post_id", info.post_id);
				intent.putExtra("kind_id", info.kind_id);
				intent.putExtra("kind", info.kind);
				intent.putExtra("user_name", info.userName);
				intent.putExtra("uid", info.uid);
				intent.putExtra("subject", info.subject);
				intent.putExtra("simple", info.simple);
				intent.putExtra("label", labelsMap.get(info.kind_id) != null ? labelsMap
						.get(info.kind_id) : 0);

				int tmpKPm = -1;
				// A pm entry under the key "0" takes precedence over one for the post's kind; with
				// neither, -1 is used.
				if (pmMap.get("0") != null)
					tmpKPm = pmMap.get("0");
				else if (pmMap.get(info.kind_id) != null)
					tmpKPm = pmMap.get(info.kind_id);

				MyLog.d(tag, "pm:" + tmpKPm);
				intent.putExtra("pm", tmpKPm);
				intent.putExtra("create_time", info.create_time);
				intent.putExtra("distance", info.distance);
				intent.putExtra("tx_id", info.txImgId);
				// This second putExtra under the same key replaces the earlier value, so the next
				// screen receives kind_pm.
				intent.putExtra("pm", kind_pm);
				startActivity(intent);
			}
		}
	};
}
