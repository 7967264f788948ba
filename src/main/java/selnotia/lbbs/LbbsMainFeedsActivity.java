/*
 * Shows a pull-to-refresh, paged list of feed entries for one channel, whose kind_id and kind come
 * from the launching intent. init resets the list and, after a short delay, getNetData clears
 * paging state and getFeeds posts bbs_feeds_url through netApi. The shared feedsLisenter then runs
 * preLoad to show a spinner, processResult to append parsed entries and advance pno, and updateUi
 * to bind or refresh the adapter. Scrolling to the bottom requests the next page until pno becomes
 * -2. When scrolling stops, images are hidden on rows far from the screen. Tapping a row opens the
 * entry's cs text through GlobalEmojiParser.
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSParser;
import selnotia.emoji.CSPindao;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.net.NetApi.NetApiListener;
import selnotia.sns.DGCFeedAdapter;
import selnotia.sns.UserFeedInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsMainFeedsActivity extends LbbsBaseActivity implements android.widget.AdapterView.OnItemClickListener, OnScrollListener, CSShareLayout.CSShareLinsenter {

	public static String tag = "LbbsMainFeedsActivity-TAG";
	/**
	 * Static, so it is shared by every instance in the process; once the fallback-location toast
	 * has been shown, it is not shown again.
	 */
	static boolean bCheckLocFlag = false;
	
	private List<UserFeedInfo> bbsFeedList;
	private DGCFeedAdapter bbsFeedAdapter = null;
	PullToRefreshListView listView;
	int lastItemCnt = 0;
	int scrolledX = 0;
	int scrolledY = 0;
	Drawable nmBmp = null;
	View postLabelArea=null;
	View[] postLabels = new View[3];
	LoadingStatusLayout loadingStatus=null;
	View loading ;
	TextView loadText;
	View loadResultView;
	TextView retText;
	View refreshView;
	View newPostBtn;
	
	double gps_lng = 0.0;
	double gps_lat = 0.0;	
	String loc_addr = null;
	String kind_id;
	String kind;
	/**
	 * Page index used as the request offset, begin = pno*page_len (pno 2 gives begin 20). It is 0
	 * for the first page, goes up by one after each full page, and -2 means no more pages.
	 */
	int pno = 0;
	int page_len = 10;
	/**
	 * preLoad sets this to the list size before a request, and onScroll overwrites it with the
	 * first visible position; updateUi uses it to choose between a footer error and a full-screen
	 * error.
	 */
	int last_item_cnt = 0;
	TouxiangUtil txUtil=null;
	CommCutImgUtil commImgUtil=null;
	CommCutImgUtil bigImgUtil=null;
	NetApi netApi=null;
	/**
	 * True only during a pull-to-refresh, so the pull header is closed with onRefreshComplete when
	 * the load ends.
	 */
	boolean bPullRefresh = false;
	final Handler updateUiHandler = new Handler();
	TitleSimpleLayout titleLayout=null;
	/**
	 * Keeps onScroll from starting a second request while one is in flight; updateUi clears it.
	 */
	boolean bLoading = false;
	JSONObject retJson=null;

	
	NetApiListener feedsLisenter=new NetApiListener() {
		
		@Override
		public boolean updateUi(JSONObject inJson) {
			
			try {

				loading.setVisibility(View.GONE);
				loadingStatus.hideAllView();
							
				// On success the first page needs a new adapter, because reInitPos set it to null.
				// Selecting the header count makes the list start at the first feed row.
				if(inJson!=null&&inJson.getBoolean("ret")) {
					
					if(bbsFeedAdapter==null) {

						bbsFeedAdapter = new DGCFeedAdapter(LbbsMainFeedsActivity.this, bbsFeedList);
						listView.setAdapter(bbsFeedAdapter);
						listView.setSelection(listView.getHeaderViewsCount());
						
					}else {
						
						// Saving and restoring the list state keeps the scroll position when
						// appended rows are announced.
						Parcelable state = listView.onSaveInstanceState();
						bbsFeedAdapter.notifyDataSetChanged();
						listView.onRestoreInstanceState(state);
						
					}
				
				}else {
					
					loadingStatus.hideAllView();
					
					// If rows were already shown, a "not_have" reply only marks the end of paging
					// and any other error goes to the footer. With no rows, the full-screen error
					// view is shown over an empty adapter.
					if(last_item_cnt>0) {
												
						if(inJson!=null&&inJson.getBoolean("not_have")) {
							
							pno=-2;
							
						}else{
							
							String msg = inJson!=null?"原因："+inJson.getString("msg"):"";
							loadingStatus.showResultView("获取频道动态失败!" +msg);
							
						}
						
					}else {
						
						String msg ="";
						if(inJson!=null) msg = "原因："+inJson.getString("msg");					
						retText.setText("无法获取频道动态！"+msg);
						loadResultView.setVisibility(View.VISIBLE);	
						listView.setAdapter(new DGCFeedAdapter(LbbsMainFeedsActivity.this, null));
						
					}
					
				}
				
			}catch(Exception ex) {
			
				MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
				
			}
			// Runs after the try block, even when it threw, so later loads are not blocked and the
			// pull header is always reset.
			bLoading = false;
			if(bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;			
			
			return false;
		}
		
		@Override
		public boolean processResult(JSONObject resultJson) {
			
			try {
				
				if(pno==0) {
				}
				
				if(resultJson!=null&&resultJson.getBoolean("ret")) {

					JSONArray jarr = resultJson.getJSONArray("list");

					// reInitPos leaves the list null before each reload, so the first page creates
					// it here.
					if(bbsFeedList==null) bbsFeedList = new ArrayList<UserFeedInfo>();

					for(int i=0; i<jarr.length(); i++) {

						JSONObject tmp = jarr.getJSONObject(i);						
						final UserFeedInfo info = new UserFeedInfo();

						info.feed_id = tmp.getString("feed_id");
						info.userName = tmp.getString("user_name");
						info.uid = tmp.getString("uid");
						info.title = tmp.getString("title");
						info.content = tmp.getString("content");
						info.loc_addr = tmp.getString("loc_addr");
						info.msg = tmp.getString("msg");
						
						info.kind_id = tmp.getString("kind_id");
						
						info.save_time = tmp.getLong("save_time");						
						
						info.tx_id = tmp.getString("tx_id");						
						// "cs" is optional; if the key is missing, info.cs keeps its default.
						try {
							info.cs = tmp.getString("cs");
						}catch(Exception e) {
							;
						}
						

						// getBitmapFromImgid returns an initial avatar at once. When a bitmap
						// arrives later, the callback swaps it in on the netApi handler and
						// refreshes the adapter.
						info.tx = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id, 
								new SelnotiaLoadImageCallback() {
							
							@Override
							public void loadedImage(Bitmap bm) {
								if(bm!=null) {
									
									netApi.updateUiHandler.post(new Runnable() {
									
										@Override
										public void run() {
											
											info.tx = new MyBitmapDrawable(bm);
											
											if(bbsFeedAdapter!=null) bbsFeedAdapter.notifyDataSetChanged();
											
										}
									});
									
								}								
							}
						}));

						bbsFeedList.add(info);						
					}

					// A short page ends paging. With page_len 10, a reply of 7 items sets pno to
					// -2, while 10 items moves on to the next page.
					if(jarr.length()<page_len) {
						
						pno = -2;
						
					}else {
						
						pno++;
						
					}

				}
			}catch(Exception ex) {

				// Entries parsed before the failing one stay in bbsFeedList.
				ex.printStackTrace();
				
				return false;
			}			
			
		
			try {
				
				resultJson.getString("kind");
				
			}catch(Exception ex) {
				
			}
			
			return false;
		}
		
		@Override
		public void preLoad() {
	
			// Runs before each request: an empty list shows the full-screen loading view, while a
			// partly filled list shows loading in the footer.
			last_item_cnt = bbsFeedList!=null?bbsFeedList.size():0;
			loadResultView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			loadingStatus.hideAllView();
			
			if(last_item_cnt<=0) {				
				loading.setVisibility(View.VISIBLE);
			}else {
				loadingStatus.showLoading();
			}
			
			
		}
	};
	
	boolean bShowTextImg = false;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Window features must be requested before setContentView, or the framework throws.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.lbbs_main_feed_list);
        
        nmBmp = this.getResources().getDrawable(R.drawable.nm);
        commImgUtil = new CommCutImgUtil(this, 200, 200);
        
        netApi=new NetApi(this);
         
        netApi.setListener(this.feedsLisenter);
        netApi.setProcessDataOnThread(false);
        txUtil = new TouxiangUtil(this);
        commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);
        
        init();
	}
	
	/**
	 * The order matters: kind must be read before the title uses it, and listView must exist
	 * before setEmptyPostList binds an adapter. The 50 ms post starts the network load after
	 * onCreate returns.
	 */
	void init()
	{
		getIntentInfo();
	    initWidget();
	    initTitleArea();
	    setEmptyPostList();
	    updateUiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
			    getNetData();
			    saveHistoryCs();
				
			}
		}, 50);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);		
		// Replacing the stored intent lets getIntentInfo read the new channel before init rebuilds
		// the screen.
		setIntent(intent);
		
		init();
	}
	
	void getIntentInfo()
	{
		Intent i = this.getIntent();
		
		kind_id = i.getStringExtra("kind_id");
		kind = i.getStringExtra("kind");
		
	}

	
	/**
	 * A full reload from page 0, used by pull-to-refresh, the title button and init.
	 */
	void getNetData()
	{
	   MyLog.d(tag,"into getNetData");
		reInitPos();
		getNextNetData();
	}
	
	void setListViewDividerHeight(int height) {
		
		// Any nonzero height becomes 1.6dip and 0 stays 0. The saved state keeps the scroll
		// position across the change.
		Parcelable st = listView.onSaveInstanceState();
		
		if(height != 0) {
			height = ScreenUtil.dip(this, 1.6);
		}
		
		listView.setDividerHeight(height);		
		listView.onRestoreInstanceState(st);		
	}
	
	void getNextNetData()
	{
		setListViewDividerHeight(1);
		getFeeds();
	}

	/**
	 * Returns true only when login_phone is present and equals ibg_udid; it also stores ibg_udid
	 * in the inherited field.
	 */
	boolean checkLogined()
	{
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
		
		if(udid==null||!udid.equals(ibg_udid)) return false;
		
		return true;
	}
	
	void initWidget()
	{
		
		listView = (PullToRefreshListView)findViewById(R.id.list);
		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				MyLog.d(tag, "into onRefresh!");
				bPullRefresh = true;
				getNetData();
			}
		});
		// The null check adds the footer only once, even when init runs again from onNewIntent.
		if(loadingStatus==null) {
			loadingStatus = new LoadingStatusLayout(this);
			
			listView.addFooterView(loadingStatus);
		}
		listView.setOnScrollListener(this);
		
		loadingStatus.setRefreshListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getNextNetData();
			}
		});
	
		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getNextNetData();
			}
		});

	}

	/**
	 * After one second, records this channel's portal at the head of the history cache, stamped in
	 * seconds, and forces the history to be saved.
	 */
	void saveHistoryCs() {
		
		updateUiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			
				CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
				historyCs.addHeader(new  CSHistoryInfo(CSParser.parsePortalInfo(getPortalInfo()), System.currentTimeMillis()/1000));				
				
				boolean ret = historyCs.forceSaveHistorys();				
				MyLog.d(tag, "force-save-cs:"+ret);
				
			}
		},1000);
		
	}
	
	/**
	 * Clearing the old list first empties the data the old adapter still holds; then a new list
	 * and adapter are bound and the item click handler is set again.
	 */
	void setEmptyPostList()
	{
		
		if(bbsFeedList!=null&&bbsFeedAdapter!=null)
		{
			bbsFeedList.clear();
		}
		
		bbsFeedList = new ArrayList<UserFeedInfo>();
		bbsFeedAdapter = new DGCFeedAdapter(this, bbsFeedList);
		
		listView.setAdapter(bbsFeedAdapter);
		listView.setOnItemClickListener(this);
		
	}
	
	@Override
	public PortalInfo getPortalInfo() {
		
		return CSPindao.getPortalInfo(kind_id, this.kind);
	}
	
	String getNullStr(String str)
	{
		
		if(str==null) return "";
		
		return str;
	}
	
	void initTitleArea()
	{
		
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);

		titleLayout.setTitle(getNullStr(kind)+"的动态");
		titleLayout.setOPListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getNetData();
			}
		});
		titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
		titleLayout.setVisiable(true, true);

	}
	
	/**
	 * Binds an empty adapter so the screen clears, then sets the list and adapter to null so the
	 * next processResult and updateUi create new ones, and restarts from page 0.
	 */
	void reInitPos()
	{
		
		if(bbsFeedList!=null&&bbsFeedAdapter!=null)
		{
			bbsFeedList.clear();
		}
		
		setEmptyPostList();
		
		bbsFeedList = null;
		bbsFeedAdapter = null;
		pno = 0;
	}
	
	/**
	 * Reads the last fix from the application object, each value in its own try, so one missing or
	 * wrongly typed value does not block the others.
	 */
	void getLocInfo()
	{
		
		SelnotiaApplication app = (SelnotiaApplication)this.getApplication();
		
		try{			
			gps_lng = (Double)app.get("gps_lng");
		}catch(Exception ex) {
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
		try {
			gps_lat = (Double)app.get("gps_lat");
		}catch(Exception ex) {
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
		try {
			loc_addr = (String)app.get("loc_addr");
		}catch(Exception ex) {
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
		
		// A fix where |lng|+|lat| is below 0.1 counts as missing; for example (0.03, 0.05) adds up
		// to 0.08 and falls back to the values stored in db_handler.
		if(Math.abs(gps_lng)+Math.abs(gps_lat)<0.1) {
			
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			
			double d_lng = MyFormat.isDouble(str_lng)?Double.parseDouble(str_lng):0.0;
			double d_lat = MyFormat.isDouble(str_lat)?Double.parseDouble(str_lat):0.0;
			
			loc_addr = db_handler.queryOnlyValue("loc_addr");			
			
			if(str_lng!=null&&str_lat!=null) {
				
			    gps_lng = d_lng;
			    gps_lat = d_lat;
			    
			    // An address that is null, the text "null" or shorter than 3 characters is
			    // replaced by the unknown-place label.
			    loc_addr = loc_addr==null||loc_addr.equals("null")||loc_addr.length()<3?"未知地点":loc_addr;
			    
			    
			    String info = loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng,2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";			   	

			    if(!bCheckLocFlag)
			    {
			    	Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+info, Toast.LENGTH_LONG).show();
			    }
			    
			    bCheckLocFlag = true;
			}
			
		}
		
		String info="未知地点";
		
		if(!(loc_addr==null||loc_addr.equals("null")||loc_addr.length()<3)) {
			info = loc_addr;
		}
		
		info +="("+MyFormat.getDoubleScaleVal(gps_lng,3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";

	}
	
	void getFeeds()
	{
		// When paging has ended, no request is sent; only the pull header and the footer are
		// reset.
		if(pno==-2)
		{
			if(bPullRefresh) 
				listView.onRefreshComplete();
			
				bPullRefresh =false;
			
			loadingStatus.hideAllView();
			return;
		}
		
		
		getLocInfo();
		
		bLoading = true;
		// Sends the channel, the offset and page length, and the location read by getLocInfo just
		// above.
		netApi.postApi(R.string.bbs_feeds_url, new Object[]{
				"kind_id",kind_id,
				"begin", pno*page_len,
				"plen", page_len,
				"gps_lng", gps_lng, "gps_lat", gps_lat, "addr", loc_addr
		});
		
	}

	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
		// Loads more when the last row is visible, at least one full page is loaded and no request
		// is running. For example, first 5 with 6 visible out of 11 gives 11, which equals the
		// total. The total includes header and footer views.
		if( firstVisibleItem +visibleItemCount == totalItemCount
				&& totalItemCount!=0 && bbsFeedList!=null && bbsFeedList.size()>=page_len && !bLoading)
		{
			getNextNetData();
		}
		
		last_item_cnt = firstVisibleItem;

		
		
	}
	
	
	void notifyAdapter()
	{
		if(bbsFeedAdapter!=null)
		{
			bbsFeedAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The flag lets only one delayed refresh be queued at a time. It is reset after the run, or at
	 * once if posting failed.
	 */
	void delayShowOrHideTextImgs() {
		
		MyLog.d(tag, "delayShowOrHideTextImgs-bShowTextImg:"+bShowTextImg);
		if(!bShowTextImg)
		{
			bShowTextImg = true;
			boolean bRet = new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showOrHideTextViewImg();
					bShowTextImg = false;
				}
			}, 50);
			
			if(!bRet)
			{
				bShowTextImg = false;
			}
		}
	}
	
	
	
	
	void setHide(int pos, boolean hide)
	{
		if(bbsFeedList!=null&&bbsFeedList.size()>pos)
		{
			bbsFeedList.get(pos).hideImg = hide;
		}
	}
	
	/**
	 * Keeps images on the visible rows plus 3 on each side and hides them elsewhere. With visible
	 * positions 10 to 14 and 30 items, rows 7 through 17 keep their images.
	 */
	void showOrHideTextViewImg()
	{
		int start = listView.getFirstVisiblePosition()-3;
		int end = listView.getLastVisiblePosition()+3;
		int i;
		
		if(bbsFeedList==null||bbsFeedList.size()==0) return;
		
		int size = bbsFeedList.size();

		// The bounds are clamped into [0, size-1] so all three loops stay within the list.
		start = start<0?0:start;
		end = end>=size? size-1:end;
		end = end<0?0:end;
		
		for(i=0; i<start && i<size; i++)
		{
			setHide(i, true);
		}
		
		for(i=start; i<=end && i<size; i++)
		{
			setHide(i, false);
		}
		
		for(i=end+1; i<size; i++)
		{
			setHide(i, true);
		}
	
		notifyAdapter();
	}
		

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch(scrollState)
		{
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			scrolledX = listView.getScrollX();
	        scrolledY = listView.getScrollY();	        
	        
	        delayShowOrHideTextImgs();
	        
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		
		// Removes the header rows so the position indexes bbsFeedList; taps on the header or
		// footer fall outside the range check below.
		int p = position-listView.getHeaderViewsCount();
		
		MyLog.d(tag, "list-pos:::"+p+" list-size:"+(bbsFeedList!=null?bbsFeedList.size():0));
		
		if (bbsFeedList!=null && p<bbsFeedList.size() && p>=0) {
			
			UserFeedInfo info = bbsFeedList.get(p);
			if(info!=null)
			{
				
				if(GlobalEmojiParser.csManager==null) {					
					GlobalEmojiParser.initParser(this);				
				}

				// Newlines are turned into the two characters backslash and n before parsing, and
				// a null cs becomes empty; the converted value is stored back on the entry.
				info.cs = info.cs!=null?info.cs.replace("\n", "\\n"):"";
				
				// Uses the first processor found in cs. If there is none, the unknown-portal toast
				// is shown; if the processor has no intent, the cannot-open toast is shown.
				CSProcessor processor =  GlobalEmojiParser.csManager.getFirstCSProcessor(retText, info.cs);
				
				if(processor==null) {
					
					Toast.makeText(LbbsMainFeedsActivity.this, "未知的传送门", Toast.LENGTH_SHORT).show();
							
				}else {
					
					Intent i =  processor.getIntent();
					if(i!=null) {
						startActivity(i);
					}else{
						Toast.makeText(LbbsMainFeedsActivity.this, "无法打开传送门", Toast.LENGTH_SHORT).show();						
					}
				}
				
			}
		}    	
	}
	
	/**
	 * Image callback for one LBbsPostInfo. It stores the loaded bitmap as a drawable, or null if
	 * loading failed, then posts an adapter refresh to updateUiHandler.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback
	{
		LBbsPostInfo info = null;
		public LoadTxImageCallback(LBbsPostInfo info)
		{
			this.info = info;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			
			
			if(info!=null)
			{
				if(bm==null)
				{
					info.tx = null;
				}else{
					
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}
				
				updateUiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(bbsFeedAdapter!=null) bbsFeedAdapter.notifyDataSetChanged();
					}
				});
			}
			
		}
		
	}

}
