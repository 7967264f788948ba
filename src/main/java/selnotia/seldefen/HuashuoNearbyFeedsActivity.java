/*
 * Shows a paged, pull-to-refresh list of feed items near the device's position, and opens each
 * item's portal text when it is tapped. Startup and each new intent run init, which wires the
 * list, footer and title, installs an empty adapter and, 50 ms later, reloads from page zero and
 * records the page in the portal history. Each request goes through getFeeds, which reads the
 * current or last stored GPS position and posts it with an offset of pno times page_len.
 * feedsLisenter parses the reply into bbsFeedList, advances or ends pno, and rebinds the adapter.
 * Reaching the bottom fetches the next page, and each scroll stop toggles images for rows near the
 * screen.
 */
package selnotia.seldefen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSInnerPage;
import selnotia.emoji.CSParser;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsBaseActivity;
import selnotia.net.NetApi;
import selnotia.sns.UserFeedAdapter;
import selnotia.sns.UserFeedInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuashuoNearbyFeedsActivity extends LbbsBaseActivity  implements
	AdapterView.OnItemClickListener ,AbsListView.OnScrollListener, CSShareLayout.CSShareLinsenter {
	
	public static 
	String tag = "HuashuoNearbyFeedsActivity-TAG";
	
	/**
	 * Static, so the stale-location toast in getLocInfo appears once per process, not once per
	 * screen.
	 */
	static
	boolean bCheckLocFlag = false;
	
	PullToRefreshListView listView;
	private List<UserFeedInfo> bbsFeedList = null;

	private UserFeedAdapter bbsFeedAdapter = null;
	
	String kind_id;
	
	int lastItemCnt = 0;
	
	int scrolledX = 0;
	int scrolledY = 0;
	
	Drawable nmBmp = null;
	
	View postLabelArea = null;
	View[] postLabels = new View[3];
	
	LoadingStatusLayout loadingStatus =null;
	View loading = null;
	
	TextView loadText = null;
	
	View loadResultView = null;
	TextView retText = null;
	
	View refreshView = null;
	
	View newPostBtn = null;
	
	/**
	 * Sent with every feed request; getLocInfo refills them before each call.
	 */
	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;

	String kind = null;
	
	//目前读取的页/列表数,从0开始,﹣2表示结束.
	int pno = 0;
	
	/**
	 * The request offset is pno*page_len, and a reply shorter than this marks the end; onScroll
	 * also pages only once a full page is shown.
	 */
	int page_len = 10;
	//列表首个可见项位置,判断是否已显示列表
	int last_item_cnt = 0;

	TouxiangUtil txUtil = null;
	CommCutImgUtil commImgUtil=null;
	CommCutImgUtil bigImgUtil = null;
	
	NetApi netApi = null;

	/**
	 * Set only by the pull gesture, so onRefreshComplete runs just for requests the pull started;
	 * getFeeds's end branch and updateUi both clear it.
	 */
	boolean bPullRefresh = false;
	
	final
	Handler updateUiHandler = new Handler();

	TitleLayout titleLayout = null;

	/**
	 * True from sending a request until updateUi runs, so reaching the bottom repeatedly does not
	 * send duplicate page requests.
	 */
	boolean bLoading = false;
	
	JSONObject retJson = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  		

		setContentView(R.layout.pindao_hot_list);
		
		nmBmp =  getResources().getDrawable(R.drawable.nm);

		commImgUtil = new CommCutImgUtil(this, 200, 200); 
		
		netApi = new NetApi(this);
		
		txUtil = new TouxiangUtil(this);
		
		commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);
		
		init();
	}

	void init()
	{
		getIntentInfo();
		
		initWidget();
		
		initTitleArea();
		
		setEmptyPostList();

		// Runs 50 ms later on the UI handler; saveHistoryCs reads the title, so initTitleArea must
		// already have run.
		updateUiHandler.postDelayed(new Runnable(){
			public void run()
			{
				getNetData();
				saveHistoryCs();
			}
		}, 50);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Needed so getIntentInfo, called from init, reads the new extras instead of the ones the
		// activity started with.
		setIntent(intent);

		//恢复初始状态,从0开始.
		init();
	}
	

	void getIntentInfo()
	{
		Intent i = getIntent();
	
		kind_id = i.getStringExtra("kind_id");
		kind = i.getStringExtra("kind");
	}
	
	void getNetData()
	{
		MyLog.d(tag, "into getNetData");
		
		// Clears the list and sets pno to 0, so getFeeds below starts again from offset 0.
		reInitPos();
        
		getNextNetData();
	}
	
	//首个页面列表是否添加分割条高度
	void setListViewDividerHeight(int dividerHeight)
	{
		// Any nonzero argument becomes 1.6 dp in pixels and zero removes dividers; the list state
		// is saved and restored around the change so the scroll position survives.
		Parcelable state = listView.onSaveInstanceState();
		
		if (dividerHeight != 0)  {
			dividerHeight = ScreenUtil.dip(this, 1.6);
		}
		
		listView.setDividerHeight(dividerHeight);
		listView.onRestoreInstanceState(state);

		
	}
	
	//获取首页以后的页面
	void getNextNetData()
	{
		setListViewDividerHeight(1);
		
		getFeeds();
	}
	
	boolean checkLogined()
	{
		// Logged in only when the stored login phone equals ibg_udid; a missing phone gives false.
		// The read also refreshes the ibg_udid field.
		String udid = db_handler.queryOnlyValue("login_phone");
		
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);

		return udid!=null && udid.equals(ibg_udid);
	}

	void initWidget() {
		listView = (PullToRefreshListView)findViewById(R.id.list);
		
		listView.setOnRefreshListener( new PullToRefreshListView.OnRefreshListener () {
				@Override
				public void onRefresh() {
					MyLog.d(tag,"into onRefresh!");
					
					bPullRefresh = true;
					
					getNetData();
				}
			});;
			
		// The null check keeps the footer from being added twice when onNewIntent calls init
		// again.
		if (loadingStatus == null) {
			loadingStatus = new LoadingStatusLayout(this);
			listView.addFooterView(loadingStatus);	
		}

		listView.setOnScrollListener(this);

		// The footer retry and the refresh view resume from the current pno rather than restarting
		// at page 0.
		loadingStatus.setRefreshListener(new View.OnClickListener(){
		    public void onClick(View v)
			{
				getNextNetData();
			}
		});
		
		loading = findViewById(R.id.loading);
		
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		
		refreshView.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v)
			{
		    	getNextNetData();
			}
		});
	}

	void saveHistoryCs()
	{
		//cs_history
		updateUiHandler.postDelayed(new Runnable(){
			public void run()
			{
				// Records the portal for the current title with a timestamp in seconds, one second
				// after init's load, and forces the history cache to save, logging the result.
				CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
				historyCs.addHeader(new CSHistoryInfo(CSParser.parsePortalInfo(getPortalInfo()), System.currentTimeMillis()/1000));
				
				MyLog.d(tag,"force-save-cs:"+ historyCs.forceSaveHistorys());
				
			}
		}, 1000);
	}
	
	void setEmptyPostList() {
		// Clearing first empties the old list for any adapter still holding it before a fresh list
		// and adapter replace them.
		if (bbsFeedList != null && bbsFeedAdapter != null)
		{
			bbsFeedList.clear();
		}

		bbsFeedList = new ArrayList<UserFeedInfo>();

		bbsFeedAdapter = new UserFeedAdapter(this, bbsFeedList);
		
		listView.setAdapter(bbsFeedAdapter);

		listView.setOnItemClickListener(this);
		
	}
	
	@Override
	public PortalInfo getPortalInfo() {		return CSInnerPage.getPortalInfo(titleLayout.getTitle()); 	}


	String getNullStr(String str)
	{
		if( str == null)
		{
			return "";
		}

		return str;
	}
	
	void initTitleArea() {
		titleLayout = (TitleLayout) findViewById(R.id.title_area);

		titleLayout.setTitle("附近的动态");
		// The title's refresh button restarts from page 0, unlike the footer retry.
		titleLayout.setRefreshListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getNetData();
			}
		});

		titleLayout.setVisiable(true, true, true);
		
		titleLayout.setShareListener(this);
		
	}	

	void reInitPos() {

		if (bbsFeedList != null && bbsFeedAdapter != null) {
			bbsFeedList.clear();
		}
		
		setEmptyPostList();
		// The list view keeps the empty adapter just installed while both fields become null;
		// processResult creates a new list when it finds null, and updateUi wraps it in a new
		// adapter.
		bbsFeedList = null;
		bbsFeedAdapter = null;
		

		pno = 0;
	}

	void getLocInfo() {
		//获取公共的GPS位置
		SelnotiaApplication app = (SelnotiaApplication) getApplication();
		
		// Each value is read separately, so one missing or wrongly typed entry (such as a null
		// that fails to unbox) leaves only that field at its previous value.
		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch(Exception ex) {
			MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
		}

		try{
			gps_lat = (Double)app.get("gps_lat");
		}catch(Exception ex) {
			MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
		}

		try{
			loc_addr = (String)app.get("loc_addr");
		}catch(Exception ex) {
			MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
		}

		// A sum of absolute values below 0.1 counts as no fix: lng 0.05 and lat 0.04 give 0.09, so
		// the last position saved in the database is used.
		if(Math.abs(gps_lng)+Math.abs(gps_lat)<0.1)
		{
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
			
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			// A missing or non-numeric string becomes 0.0; stored values are applied only when
			// both strings exist.
			double d_lng   = MyFormat.isDouble(str_lng)?Double.parseDouble(str_lng):0.0;
			double d_lat   = MyFormat.isDouble(str_lat)?Double.parseDouble(str_lat):0.0;
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			
			if(str_lng!=null && str_lat!=null)
			{
				gps_lng = d_lng;
				gps_lat = d_lat;
                
				// An address that is null, the text "null", or shorter than three characters is
				// shown as an unknown place.
				loc_addr = loc_addr==null || loc_addr.equals("null") || loc_addr.length()<3?"未知地点":loc_addr;
				String msg = loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng,2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";
                if(!bCheckLocFlag)
                {
                	Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + msg, Toast.LENGTH_LONG).show();
                }
                
                bCheckLocFlag = true;
			}
		}
		String msg = loc_addr==null || loc_addr.equals("null") || loc_addr.length()<3?"未知地点":loc_addr;
		msg += "("+MyFormat.getDoubleScaleVal(gps_lng, 3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";

	}
	
	void getFeeds()
	{		
		// -2 means the last page was already received, so no request is sent; only the pull
		// indicator and footer are reset.
		if (pno == -2)
		{
			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
			loadingStatus.hideAllView();
		}
		else
		{
			getLocInfo();
			bLoading = true;
			netApi.setListener(feedsLisenter);
			// Offset is page number times page length: pno 2 with page_len 10 asks for ten rows
			// starting at 20.
			netApi.postApi(R.string.huashuo_nearby_feeds_url, "begin", pno*page_len,
					"plen", page_len, "gps_lng", gps_lng, "gps_lat", gps_lat, "addr", loc_addr);
		}
	}
	
	/**
	 * 接口, 当OnScrollListener滚动时自动调用, 根据是否滚动到最底部,
	 * 是否获取下一页动态
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row, footer included, is on screen; an empty list (totalItemCount 0)
		// never triggers.
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
		{
			// Requiring a full page means a short first page never asks for more.
			if(!bLoading && bbsFeedList != null && bbsFeedList.size() >= page_len)
			{
				getNextNetData();
			}
		}
		
		// preLoad and updateUi treat a value of 0 or less as the list being at its top.
		last_item_cnt = firstVisibleItem;
	}

	/**
	 * 接口, 当OnScrollListener滚动状态更改时自动调用, 当滚动停止时, 根据可视范围
	 * 显示或隐藏图片
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolledX = listView.getScrollX();
				scrolledY = listView.getScrollY();
	
				delayShowOrHideTextImgs();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Subtracts header rows so pos indexes bbsFeedList; taps on headers or the footer fall
		// outside the range check.
		int pos = position - listView.getHeaderViewsCount();
		
		MyLog.d(tag, "list-pos:::"+pos+" list-size:"+(bbsFeedList!= null?bbsFeedList.size():0));

		if( bbsFeedList != null && pos < bbsFeedList.size() && pos >= 0)
		{
			UserFeedInfo info = (UserFeedInfo) bbsFeedList.get(pos);
			if( info != null )
			{
				if (GlobalEmojiParser.csManager == null)
				{
					GlobalEmojiParser.initParser(this);
				}
				
				if(info.cs != null){
					// Real newlines become the two characters backslash and n before parsing; a
					// null portal string becomes empty.
					info.cs = info.cs.replace("\n", "\\n");	
				}
				else {
					info.cs = "";
				}
				
				// Only the first processor found in the text is used; none gives the
				// unknown-portal toast, and one without an intent gives the cannot-open toast.
				CSProcessor processor = GlobalEmojiParser.csManager.getFirstCSProcessor(retText, info.cs);
				if (processor == null)
				{
					Toast.makeText(this,"未知的传送门",Toast.LENGTH_SHORT ).show();
				} else {
					Intent intent = processor.getIntent();
					if (intent != null)
					{
						startActivity(intent);
					}
					else
					{
						Toast.makeText(this,"无法打开传送门",Toast.LENGTH_SHORT ).show();
					}
				}
			}

		}
	}
	
	void notifyAdapter()
	{
		if( bbsFeedAdapter != null)
		{
			bbsFeedAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Debounce flag: while a 50 ms update is pending, further idle events are ignored; if
	 * postDelayed returns false the flag is cleared so later stops can try again.
	 */
	boolean bShowTextImg = false;
	void delayShowOrHideTextImgs()
	{
		MyLog.d(tag, "delayShowOrHideTextImgs-bShowTextImg:"+bShowTextImg);
		if( ! bShowTextImg )
		{
			bShowTextImg = true;
			boolean bRet = new Handler().postDelayed(new Runnable(){
				public void run()
				{
					showOrHideTextViewImg();
					bShowTextImg = false;
				}}, 50);
			if( ! bRet )
			{
				bShowTextImg = false;
			}
		}
	}
	
	void setHide(int pos, boolean hide)
	{
		// Positions at or past the list end are ignored.
		if( bbsFeedList != null && bbsFeedList.size() > pos)
		{
			UserFeedInfo info = (UserFeedInfo)bbsFeedList.get(pos);
			info.hideImg = hide;
		}
	}

	void showOrHideTextViewImg()
	{
		// Rows within three of the visible range keep their images. Example: first visible 5, last
		// 9, 12 items gives start 2 and end 12, clamped to 11, so rows 0 and 1 are hidden and 2
		// through 11 shown.
		int start = listView.getFirstVisiblePosition()-3;
		int end = listView.getLastVisiblePosition()+3;
		
		if( bbsFeedList == null || bbsFeedList.size() == 0 )
			return;

		int size = bbsFeedList.size();
		
		if( start < 0 )
		{
			start = 0;
		}

		if( end >= size)
		{
			end = size-1;
		}

		if( end < 0)
		{
			end = 0;
		}

		for(int i=0; i<start && i<size; i++)
		{
			setHide(i, true);
		}

		for(int i=start; i<=end && i< size; i++)
		{
			setHide(i, false);			
		}
		
		for(int i=end+1; i<size; i++)
		{
			setHide(i, true);
		}

		notifyAdapter();
	}
	
	/**
	 * Stores a loaded avatar on an LBbsPostInfo, clearing it on null; the adapter refresh goes
	 * through updateUiHandler so it runs on the UI thread whatever thread delivers the bitmap.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback
	{
		LBbsPostInfo info = null;
		
		public LoadTxImageCallback( LBbsPostInfo info)
		{
			this.info = info;
		}
		
		public void loadedImage( Bitmap bm)
		{
			if(info != null){
				if( bm == null )
				{
					info.tx = null;

				}
				else
				{
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;	
				}
				
				updateUiHandler.post(new Runnable(){
					public void run()
					{
						if( bbsFeedAdapter != null)
							bbsFeedAdapter.notifyDataSetChanged();				
					}
				});
			}
			
			return;
		}
		
	}
		
	/**
	 * preLoad picks the loading indicator, processResult appends parsed rows and moves pno, and
	 * updateUi binds the list that processResult filled or shows errors.
	 */
	NetApi.NetApiListener feedsLisenter = new NetApi.NetApiListener() {
		//后续更新UI元素显示
		public boolean updateUi(JSONObject obj)
		{
			try {
				loading.setVisibility(View.GONE);
				loadingStatus.hideAllView();
					
				if( obj != null && obj.getBoolean("ret") )
				{
					// A new adapter over the filled list; saving and restoring list state around
					// setAdapter keeps the scroll position.
					bbsFeedAdapter = new UserFeedAdapter(HuashuoNearbyFeedsActivity.this, bbsFeedList);

					Parcelable state = listView.onSaveInstanceState();
					listView.setAdapter(bbsFeedAdapter);
					listView.onRestoreInstanceState(state);
					
					// Exactly page_len rows means only the first page is loaded, so selection
					// moves to row 1.
					if (bbsFeedList != null && bbsFeedList.size() == page_len) {
						listView.setSelection(1);
					}
				}
				else
				{	
					loadingStatus.hideAllView();
	
					// At the top, failure shows the full-screen error and an empty adapter.
					// Further down, not_have ends paging by setting pno to -2 and other failures
					// show the footer message; a reply lacking not_have throws here and is only
					// logged.
					if (last_item_cnt <= 0) {
						String ret = obj!=null?"原因："+obj.getString("msg"):"";
						retText.setText("无法获取频道动态！"+ret);
						loadResultView.setVisibility(View.VISIBLE);
						
						listView.setAdapter(new UserFeedAdapter(HuashuoNearbyFeedsActivity.this, null));
					} else {
						if (obj != null && obj.getBoolean("not_have")) {
							pno = -2;
						}
						else {
							String msg= obj!=null?"原因："+obj.getString("msg"):"";
							loadingStatus.showResultView("获取频道动态失败!" + msg);
						}
					}	
				}
			} catch (Exception ex) {
				MyLog.d(tag,""+(ex != null ? ex.getLocalizedMessage():"null"));
			}
			
			// Runs whatever the reply was: clears bLoading so scrolling can page again, and ends a
			// pull refresh.
			loading.setVisibility(View.GONE);
			bLoading = false;

			if( bPullRefresh)
			{
				listView.onRefreshComplete();					
			}

			bPullRefresh = false;
					
			loadingStatus.hideAllView();
			
			return false;
		}
			
		//解析网络返回数据
		public boolean processResult(JSONObject obj)
		{
			try {
				
				if( pno == 0)
				{
				}
			
				if( obj != null && obj.getBoolean("ret") )
				{
					final JSONArray jarr = obj.getJSONArray("list");
				
					// Null after reInitPos, so the first page starts a new list and later pages
					// append to it.
					if(bbsFeedList == null)
						bbsFeedList = new ArrayList<UserFeedInfo>();

					for(int i = 0; i < jarr.length(); i++)
					{
						JSONObject tmp = jarr.getJSONObject(i);
						final UserFeedInfo info = new UserFeedInfo();
						
						// getString throws on a missing key, which aborts with false; rows added
						// before the bad one stay and pno is not advanced.
						info.feed_id = tmp.getString("feed_id");
						info.userName = tmp.getString("user_name");
						info.uid = tmp.getString("uid");
						info.title = tmp.getString("title");
						info.content = tmp.getString("content");
						info.loc_addr = tmp.getString("loc_addr");
						info.msg = tmp.getString("msg");
						info.kind_id = tmp.getString("kind_id");
						
						try
						{
						// kind and cs are optional and keep their defaults when absent.
						info.bbsKind = tmp.getString("kind");
						}catch(Exception e){}
						
						info.save_time = tmp.getLong("save_time");
	
						info.tx_id = tmp.getString("tx_id");
											
						try
						{
						info.cs = tmp.getString("cs");
						}catch(Exception e){}
						
						// The avatar starts as whatever the loader returns now; a bitmap delivered
						// later replaces it and refreshes the adapter.
						info.tx = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id, 
								new SelnotiaLoadImageCallback()
								{
									public void loadedImage( Bitmap tm)
									{
										if(tm != null)
										{
											info.tx = new MyBitmapDrawable(tm);
											if( bbsFeedAdapter != null)
											{
												bbsFeedAdapter.notifyDataSetChanged();
											}
										}
									}
								}));
						
						bbsFeedList.add(info);
					}
							
					// 10 rows move pno from 0 to 1 (next offset 10), while 7 rows set pno to -2.
					if(jarr.length() < page_len)
					{
						pno = -2;
					}
					else
					{
						pno += 1;
					}	
				}
			
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
	
			try
			{
				String kind = obj.getString("kind");
			}catch(Exception e){}
	
			return false;
		}
		
		public void preLoad()
		{
			loadResultView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			loadingStatus.hideAllView();

			// With nothing scrolled, the full-screen spinner shows; otherwise the footer shows
			// loading below existing rows.
			if( last_item_cnt <= 0 )
			{
				loading.setVisibility(View.VISIBLE);
			}
			else
			{
				loadingStatus.showLoading();	
			}

		}
	};
}
