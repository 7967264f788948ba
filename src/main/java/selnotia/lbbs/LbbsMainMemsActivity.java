/*
 * Loads one channel's members and managers from the server and shows them in two five-column
 * grids: members in a paged grid, managers in a grid above it. Startup, a new intent, the title
 * button, or a return from the add-manager screen call getNetData. That resets paging and posts a
 * request through netApi. memsLisenter then parses the member page into list, the manager list
 * into mList, and the caller's role into kind_pm, and rebinds the grids. The shared field pno
 * drives paging, and -2 in it means no more pages. Long-pressing a manager can delete that manager
 * through a second NetApi, pdmApi.
 */
package selnotia.lbbs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSParser;
import selnotia.emoji.CSPindao;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoMemInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsMainMemsActivity extends LbbsBaseActivity implements CSShareLayout.CSShareLinsenter {
	
	public static String tag = "LbbsMainMemsActivity-TAG";
	public static String PINDAO_MEMS_CACHE_KEY = "pindao_mems_cache_key";
	
	/**
	 * Static, so the toast about reusing the last stored location appears at most once per
	 * process, not once per activity instance.
	 */
	static boolean bCheckLocFlag = false; 
	
	String kind_id;
	
	private ArrayList< PindaoMemInfo > list;
	
	GridView mGridView;
	
	/**
	 * Managers parsed from the "mlist" array; list holds the paged members shown in memGridView.
	 */
	private ArrayList< PindaoMemInfo > mList;   //保存管理者
	
	GridView memGridView;
	
	private MemAdapter adapter = null;
	int lastItemCnt = 0;
	
	int scrolledX = 0;
	int scrolledY = 0;
	
	Drawable nmBmp = null;
	
	LoadingStatusLayout loadingStatus = null;
	
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;	
	View addManagerView = null;
	
	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;	
	
	String kind = null;
	
	/**
	 * Zero-based page index used to compute the request offset. The value -2 marks that the last
	 * page has arrived, and getMems then stops requesting.
	 */
	int pno = 0;
	int page_len = 20;
	/**
	 * Number of members held before the current request, recorded in preLoad; updateUi uses it to
	 * tell a failed first load from a failed later page.
	 */
	int last_item_cnt = 0;
	
	TouxiangUtil txUtil = null;
	CommCutImgUtil commImgUtil = null;
	CommCutImgUtil bigImgUtil = null;
	
	NetApi netApi = null;
	NetApi pdmApi = null;
	boolean bPullRefresh = false;

	ScreenUtil screenUtil = null;
	
	SdKeyValueDb kvdb = null;
	
	JSONObject pJson = null;
	
	/**
	 * Caller's role from the response's "pm" field, or -1 when the field is absent. 0 shows the
	 * add-manager button, and only 0 or 1 allow the long-press delete.
	 */
	int kind_pm = 0;
	
	final Handler updateUiHandler = new Handler();

	TitleSimpleLayout titleLayout = null;
		
	boolean bLoading = false;
	
	JSONObject retJson = null;	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The requestWindowFeature calls must come before setContentView, because Android rejects
		// window features once content is set.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.dgc_pindao_main_fans);

		nmBmp = getResources().getDrawable(R.drawable.nm);

		commImgUtil = new CommCutImgUtil(this, 200, 200);		
		
		netApi = new NetApi(this);
		netApi.setListener(memsLisenter);
				
		kvdb = new SdKeyValueDb(this);
		
		screenUtil = new ScreenUtil(this);
		screenUtil.getScreenWidth(this);
		
		txUtil = new TouxiangUtil(this);
		
		commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);
		
		this.init();
	}
		
	/**
	 * Resets the screen from the current intent. The request is posted to the main-thread handler,
	 * so it starts only after the widgets, title and empty adapter exist.
	 */
	void init()
	{
		getIntentInfo();
		initWidget();
		initTitleArea();
		setEmptyPostList();
		
		updateUiHandler.postDelayed( new Runnable(){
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
		
		// Replacing the stored intent makes getIntentInfo read the new kind_id and kind; without
		// it, init would reload the old channel.
		setIntent(intent);
		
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
		reInitPos();
		
		getNextNetData();
	}

	void getNextNetData()
	{
		getMems();
	}
	
	/**
	 * Logged in only when the stored "login_phone" equals the stored "ibg_udid"; a missing phone
	 * counts as logged out. As a side effect, it refreshes the ibg_udid field that the delete
	 * request sends.
	 */
	boolean checkLogined()
	{	
		String udid = db_handler.queryOnlyValue("login_phone");
		
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:"+udid+" ibg_udid:" + ibg_udid);
		if(udid==null || (!udid.equals(ibg_udid)))
		{		  
		  return false;
		}
		
		return true;	
	}
	
	void  initWidget()
	{	
		mGridView = (GridView)this.findViewById(R.id.m_gridview);
		// Long-press applies only to the manager grid; the member grid has only tap handling.
		mGridView.setOnItemLongClickListener(mGridViewLongClicker);
		
		addManagerView = findViewById(R.id.add_manager);
		// Request code 100 ties this launch to onActivityResult, which reloads both lists when the
		// add-manager screen returns data.
		addManagerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(LbbsMainMemsActivity.this, LbbsMainMemSetManagerActivity.class);
				
				i.putExtra("kind_id", kind_id);
				i.putExtra("kind", kind);
				
				startActivityForResult(i, 100);
			}
		});
		
		setBoldText(findViewById(R.id.manager_area));
		setBoldText(findViewById(R.id.mems_area));
		
		memGridView = (GridView)this.findViewById(R.id.mem_gridview);
		
		loadingStatus = (LoadingStatusLayout)this.findViewById(R.id.loading_more);
		// The retry and load-more footers, like the refresh view below, fetch the next page at the
		// current pno instead of resetting, so a failed page is requested again.
		loadingStatus.setRefreshListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getNextNetData();
			}
			
		});
		
		loadingStatus.setLoadingMoreListener( new View.OnClickListener(){
				public void onClick(View v)
				{
					getNextNetData();
				}
				
		});
			
		loading = this.findViewById(R.id.loading);
		
		loadText = (TextView)this.findViewById(R.id.loadText);
		
		loadResultView = this.findViewById(R.id.load_result);
		retText = (TextView)this.findViewById(R.id.ret_info);
		
		
		refreshView = this.findViewById(R.id.refresh);
		refreshView.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v)
				{
						getNextNetData();
				}
			});
	}
	
	/**
	 * Runs 1 s after being posted, on top of init's 50 ms delay. It records this channel's portal
	 * info with the current Unix time in seconds at the head of the history cache, then forces a
	 * save.
	 */
	void saveHistoryCs()
	{
		updateUiHandler.postDelayed( new Runnable(){
			public void run()
			{
				CSHistoryCache historyCs = new CSHistoryCache( getApplicationContext());
				historyCs.addHeader(new CSHistoryInfo( CSParser.parsePortalInfo( getPortalInfo()), System.currentTimeMillis()/1000L ) );
				
				MyLog.d(tag, "force-save-cs:"+historyCs.forceSaveHistorys());
			}			
		}, 1000);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data )
	{
		// A result without an Intent is ignored, so the lists are reloaded only when the
		// add-manager screen returns data.
		if(data==null) return;
		
		Log.d(tag, "onActivityResult: req:"+requestCode + " ret:"+resultCode+" intent:"+data);
		
		if( requestCode == 100 )
		{
			Log.d(tag, "refresh net-pd-list!");
			
			getNetData();
		}
	}
	
	/**
	 * Gives both lists fresh empty instances and binds a new empty adapter. The member grid is
	 * therefore cleared before the first response arrives.
	 */
	void setEmptyPostList()
	{
		if(list!=null && adapter!=null) list.clear();
		
		list = new ArrayList< PindaoMemInfo> ();
		mList = new ArrayList< PindaoMemInfo> ();
		
		adapter  = new MemAdapter(this, list);
		memGridView.setAdapter(adapter);
	}
	
	@Override
	public PortalInfo getPortalInfo()
	{
		return CSPindao.getPortalInfo(kind_id, kind);
	}
	
	String getNullStr(String str)
	{
		return str==null? "":str;
	}
	
	void initTitleArea()
	{
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle(kind);
		titleLayout.setOPListener( new View.OnClickListener(){
			public void onClick(View v){
				getNetData();
			}
		});
		
		titleLayout.setVisiable(true, true);
		titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
	}
	
	/**
	 * Resets paging before a full reload: pno returns to 0, so the next request asks for offset 0.
	 */
	void reInitPos()
	{
		if(list!=null) list.clear();
		
		if(mList!=null) mList.clear();
		
		setEmptyPostList();
		
		// Nulling the lists makes processResult build a new list for the first page; memGridView
		// keeps showing the empty adapter until the response is bound.
		list = null;
		mList = null;
		adapter = null;
		pno = 0;
	}
	
    /**
     * Does nothing when the view or its item_title child is missing; otherwise it turns on fake
     * bold on that child's paint.
     */
    void setBoldText(View view)
    {
    	if(view==null || view.findViewById(R.id.item_title)==null) return;
    	TextView xt = (TextView)(view.findViewById(R.id.item_title));
    	TextPaint xtp = xt.getPaint();
    	if(xtp != null) xtp.setFakeBoldText(true); 
    }

    /**
     * Fills gps_lng, gps_lat and loc_addr for the member request. Values come first from the
     * application object; each failed read is logged and leaves the field as it was.
     */
    void getLocInfo()
	{
		SelnotiaApplication app = (SelnotiaApplication)this.getApplication();
		
		try{ 
		   gps_lng = (Double)app.get("gps_lng"); 
		}catch( Exception ex)
		{
		   MyLog.d(tag, ""+(ex!=null? ex.getLocalizedMessage():"null"));
		}
		
		try{ 
			gps_lat = (Double)app.get("gps_lat"); 
		}catch( Exception ex)
		{
		   MyLog.d(tag, ""+(ex!=null? ex.getLocalizedMessage():"null"));
		}
		
		try{
			loc_addr = (String)app.get("loc_addr");
		}catch( Exception ex)
		{
		  MyLog.d(tag, ""+(ex!=null? ex.getLocalizedMessage():"null"));
		}
		
			   
		// A combined absolute value under 0.1 degree is treated as "no fix yet". For example, lng
		// 0.03 and lat 0.05 sum to 0.08, so the last location stored in the database is used
		// instead.
		if( Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1)
		{
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			
			double d_lng = MyFormat.isDouble(str_lng)? Double.parseDouble(str_lng) : 0;
			double d_lat = MyFormat.isDouble(str_lat)? Double.parseDouble(str_lat) : 0;
			
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			
			
			// The stored pair is applied only when both strings exist. A string that is not
			// numeric still becomes 0 through the isDouble check, not a parse exception.
			if(str_lng!=null && str_lat!=null)
			{				
				gps_lng = d_lng;
				gps_lat = d_lat;
				
				loc_addr = (loc_addr==null || loc_addr.equals("null") 
						|| loc_addr.length()<3 )? "未知地点" : loc_addr;
				
				String tips = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + "," + MyFormat.getDoubleScaleVal(d_lat, 2) +")";
				if(!bCheckLocFlag)
					Toast.makeText ( this, "GPS定位较慢，使用上次的定位数据："+tips, Toast.LENGTH_LONG).show();
				
				bCheckLocFlag = true;
			}			
		}
		
		String myAddr = (loc_addr==null || loc_addr.equals("null") 
				|| loc_addr.length()<3 )? "未知地点" : loc_addr;		 
		String gpsInfo = "" + myAddr + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + MyFormat.getDoubleScaleVal(gps_lat, 3) +")";
	}

	/**
	 * Sends one page request with begin = pno × page_len. For example, pno 2 asks for members 40
	 * to 59. The page is delivered to memsLisenter.
	 */
	void getMems()
	{
	  // After the last page, load-more taps and pull refresh only hide the footer and send no
	  // request.
	  if(pno == -2)
	  {
	    bPullRefresh = false;	    
	    loadingStatus.hideAllView();
	    
	    return;
	  }
	  
	  getLocInfo();
	  
	  netApi.postApi( 
			R.string.bbs_index_mems2_url,
			new Object[]{
					"id", kind_id,
					"begin", pno*page_len,
					"plen", page_len,
					"gps_lng", gps_lng,
					"gps_lat", gps_lat,
					"addr", loc_addr				
				} );
	}

	/**
	 * Callbacks for the member request. preLoad runs before it is sent, processResult parses the
	 * JSON into list and mList, and updateUi rebinds the grids and footer.
	 */
	NetApi.NetApiListener memsLisenter = new NetApi.NetApiListener(){

	public boolean updateUi(final JSONObject json) {
			
			try{
			
			loading.setVisibility(View.GONE);
			
			loadingStatus.hideAllView();
			
			// A response with "ret" true rebinds the member grid. Anything else, including a null
			// response, takes the error branch below.
			if(json!=null && json.getBoolean("ret") )
			{
				// The adapter is built on a separate thread, and the view work is posted back
				// through netApi's handler. The grid's scroll state is saved before the adapter
				// swap and restored after it.
				new BackgroundProcessor(
						new Runnable() {
							public void run() {
								
								adapter  = new MemAdapter(LbbsMainMemsActivity.this, list);								
								
								netApi.updateUiHandler.post(
								new Runnable() {public void run(){
										
									Parcelable state = memGridView.onSaveInstanceState();
									
									memGridView.setAdapter(adapter);
									
									setMemGridView();
									memGridView.onRestoreInstanceState(state);
									
									// Only exactly one full page, for example 20 of 20, scrolls
									// the grid back to the first item; later appended pages keep
									// the restored position.
									if( list!=null &&  list.size()==   LbbsMainMemsActivity.this.page_len)
									{
										memGridView.setSelection(0);
									}									
								
									if(pno!=-2)
									{
										loadingStatus.showLoadingMore();
									}
									
								} }
								);								
								
							} }  ).start();
				
			}else
			{
				loadingStatus.hideAllView();
				
				// Nothing was shown before this request, so the whole area shows the server's
				// "msg" and an empty adapter.
				if(last_item_cnt<=0)
				{
					String ret = json!=null? "原因：" + json.getString("msg") : "";
					retText.setText( "无法获取频道道友！" + ret);
					loadResultView.setVisibility(View.VISIBLE);
					
					memGridView.setAdapter( new MemAdapter(LbbsMainMemsActivity.this, null) );					
				}else
				{
					// A failed later page with "not_have" true ends paging quietly. If that key is
					// absent, getBoolean throws and the catch below only logs the error.
					if(json!=null && json.getBoolean("not_have") == true )
					{
						pno = -2;
						loadingStatus.hideAllView();
					}else
					{
						String ret = json!=null? "原因：" + json.getString("msg") : "";
						loadingStatus.showResultView("获取频道道友失败!" + ret );
					}
				}
			}
			
			}catch(Exception ex)
			{
				MyLog.d(tag, ""+(ex!=null? ex.getLocalizedMessage():"null"));
			}
			
			loading.setVisibility(View.GONE);
			
			return false;
		}

		// Parses the "list" array into list as PindaoMemInfo entries and updates pno. It then
		// parses the manager list through processMList.
		public boolean processResult(JSONObject json) {
			
			Log.e(tag ,"get mems-json:" + json);
									
			if(json!=null)
			{
				try{
			
					if( json.getBoolean("ret") == true)
					{
						JSONArray jarr = json.getJSONArray("list");
						
						// list is null after reInitPos, so the first page creates it; later pages
						// append to the same list.
						if(list==null) list = new ArrayList< PindaoMemInfo> ();
						
						for( int i=0; i< jarr.length(); i++)
						{
							final JSONObject tmp = jarr.getJSONObject(i);
							
							final PindaoMemInfo info = new PindaoMemInfo();
							info.uid = tmp.getString("uid");
							info.name = tmp.getString("name");
							info.distance = tmp.getLong("distance");
							info.tx_id = tmp.getString("tx_id");
							// Each avatar starts with whatever txUtil returns now. The callback
							// later swaps in the loaded bitmap and refreshes the member adapter,
							// and a null bitmap keeps the current image.
							info.tx = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id, 
									new SelnotiaLoadImageCallback(){
												public void loadedImage(Bitmap bitmap) {
													if(bitmap==null) return;
													info.tx = new MyBitmapDrawable(bitmap);
													if(adapter!=null) adapter.notifyDataSetChanged();
												}} ));
							
							if(tmp.has("save_time")) info.jiaTime = tmp.getLong("save_time");
							
							info.tx = info.tx==null? new MyBitmapDrawable(txUtil.DEFAULT_IMG) : info.tx;
							
							list.add(info);
						}
							
						// A short page ends paging: for example, 7 results with page_len 20 set
						// pno to -2, while 20 results move pno to the next page.
						int list_len = jarr.length();
						if(list_len < LbbsMainMemsActivity.this.page_len )
						{
							pno = -2 ;	
						}else {
							pno++;
							loadingStatus.showLoadingMore();
						}
					}
					
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			// The manager list is reparsed only while list holds at most one page. After a second
			// page of 20 brings the size to 40, mList and kind_pm stay as they were.
			if(list==null || list.size()<=LbbsMainMemsActivity.this.page_len)
				processMList(json);	
			
			return false;
		}

		// A first load shows the full-screen loading view, and later pages show the footer's
		// loading state instead.
		public void preLoad() {
			
			last_item_cnt = list!=null? list.size():0;
			
			loadResultView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			
			//注意这里，第一次和滚动到下一页，loading的显示是不一样的
			loadingStatus.hideAllView();
			
			if( last_item_cnt <= 0)
				loading.setVisibility(View.VISIBLE);
			else
			  loadingStatus.showLoading();
		}
	};
	
	void notifyAdapter()
	{
		if(adapter!=null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds mList from the response's "mlist" and binds it to the manager grid. The add-manager
	 * button is shown only when kind_pm is 0.
	 */
	void processMList(JSONObject json)
	{
		processMemList(json, "mlist");
		setMGridView();
		
		addManagerView.setVisibility( kind_pm==0? View.VISIBLE: View.GONE);
	}
	
	/**
	 * The list key selects the target: "mlist" replaces mList, "visitorlist" fills a local list
	 * that is then dropped, and any other key replaces the member list. A missing uid, name or
	 * tx_id throws and ends the loop, keeping members already added.
	 */
	void processMemList(JSONObject json, String listKey)
	{
		ArrayList< PindaoMemInfo> list = null;
		
		if(listKey.equals("mlist") )
			list = mList = new ArrayList< PindaoMemInfo> ();
		else if(listKey.equals("visitorlist") )
			list = new ArrayList< PindaoMemInfo> ();
		else
			list = this.list = new ArrayList< PindaoMemInfo> ();
		
		try
		{		    
			if(json!=null && json.getBoolean("ret") == true)
			{
				JSONArray jarr = json.getJSONArray(listKey);				
				for( int i=0; i< jarr.length(); i++)
				{
					final JSONObject tmp = jarr.getJSONObject(i);
					
					final PindaoMemInfo info = new PindaoMemInfo();
					
					if(tmp.has("pm") ) info.pm = tmp.getInt("pm");
					info.uid = tmp.getString("uid");
					info.name = tmp.getString("name");
					
					info.nmBmp = nmBmp;
					
					info.tx_id = tmp.getString("tx_id");
					
					// Creator info is optional: a bad "creator" or "create_time" value is ignored
					// and leaves the member as a non-creator.
					info.bCreator = false;
					try{					
							if(tmp.has("creator")){
							  info.bCreator = tmp.getBoolean("creator");
							  info.createTime = tmp.getLong("create_time");
							}
					  }catch(Exception ex)
					  {
						  
					  }
				  
					  try{ info.distance = tmp.getLong("distance");}catch(Exception ex){}
					  try{ info.jiaTime = tmp.getLong("save_time");}catch(Exception ex){}
				  
					  
					  // A tx_id of "0" or null means no avatar. tx stays null, and the adapters
					  // draw txUtil.DEFAULT_IMG for it.
					  info.tx = info.tx_id != null && ( !info.tx_id.equals("0"))?
							  new MyBitmapDrawable( txUtil.getBitmapFromImgid(info.tx_id, new LoadMemImageCallback(info)))
							  : null;		
					
					list.add(info);
				}				
			}
			
			// A response without "pm" sets kind_pm to -1, which turns off manager actions. A null
			// json throws here and leaves kind_pm unchanged.
			kind_pm = json.has("pm")? json.getInt("pm"): -1;
		
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	GridViewParam memGridItemInfo = new GridViewParam();
	GridViewParam mGridItemInfo = new GridViewParam();
	
	/**
	 * Sizes the member grid to show every row without scrolling, then binds a new adapter over
	 * list, which must not be null here.
	 */
	void setMemGridView()
	{
		memGridItemInfo.gridColumn = 5;
		memGridView.setNumColumns(memGridItemInfo.gridColumn);
		memGridView.setHorizontalSpacing(screenUtil.dip(2));
		memGridView.setVerticalSpacing(screenUtil.dip(2));

		// Cell width is the screen width minus 22 dp margins on both sides, split into 5 columns;
		// cell height adds 20 dp for the name below the image.
		int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip( this, 22.0) * 2;
		
		memGridItemInfo.itemHeight = (int)(scrollViewW/(double)memGridItemInfo.gridColumn) + ScreenUtil.dip(this, 20.0);
		memGridItemInfo.itemWidth = (int)(scrollViewW/(double)memGridItemInfo.gridColumn);
		
		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)memGridView.getLayoutParams();
				
		// Rows are the ceiling of size / columns. For example, 12 members give (12 + 4) / 5 = 3
		// rows, so the height is 3 dp plus 3 × itemHeight.
		l.height = screenUtil.dip(3) + ((list.size() + memGridItemInfo.gridColumn -1)/memGridItemInfo.gridColumn) * memGridItemInfo.itemHeight;
		memGridView.setLayoutParams(l);
		
		memGridView.setSelector(R.drawable.list_item_selector);			
	
		// The new adapter replaces the one updateUi just set and becomes the field that avatar
		// callbacks notify.
		memGridView.setAdapter( adapter = new MemAdapter(LbbsMainMemsActivity.this, list) );
		
		memGridView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,
		    		int position, long id)
			{
				PindaoMemInfo info = list.get(position);	
								
				Intent i = new Intent(LbbsMainMemsActivity.this, LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.name);
				i.putExtra("tx_id", info.tx_id);
				
				startActivity(i);
			}
		} );
	}
	
	
	/**
	 * Same sizing as setMemGridView, applied to the manager grid with mList and MMemAdapter.
	 */
	void setMGridView()
	{
		mGridItemInfo.gridColumn = 5;
		mGridView.setNumColumns(mGridItemInfo.gridColumn);
		mGridView.setHorizontalSpacing(screenUtil.dip(2));
		mGridView.setVerticalSpacing(screenUtil.dip(2));

		int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip( this, 22.0) * 2;
		
		mGridItemInfo.itemHeight = (int)(scrollViewW/(double)mGridItemInfo.gridColumn + ScreenUtil.dip(this, 20.0) );
		mGridItemInfo.itemWidth = (int)(scrollViewW/(double)mGridItemInfo.gridColumn);
		
		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)mGridView.getLayoutParams();
				
		// mList must not be null here. processMemList always assigns it for "mlist", even when the
		// response failed, so a failed load shows an empty manager grid.
		l.height = screenUtil.dip(3) + ((mList.size() + mGridItemInfo.gridColumn -1)/mGridItemInfo.gridColumn) * mGridItemInfo.itemHeight;
		mGridView.setLayoutParams(l);
		
		mGridView.setSelector(R.drawable.list_item_selector);			
	
		Log.d(tag, "into setMGridView  mList-size:" + (mList!=null? mList.size() : 0) );
		mGridView.setAdapter( new MMemAdapter(LbbsMainMemsActivity.this, mList) );
		
		mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,
		    		int position, long id)
			{
				PindaoMemInfo info = mList.get(position);	
				
				Intent i = new Intent(LbbsMainMemsActivity.this, LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.name);
				i.putExtra("tx_id", info.tx_id);
				
				startActivity(i);
			}
		} );
	}
	
	
	/**
	 * Avatar callback for a parsed member. A null bitmap clears tx, so the next bind falls back to
	 * the default image.
	 */
	public class LoadMemImageCallback implements SelnotiaLoadImageCallback
	{
		PindaoMemInfo info = null;
		public LoadMemImageCallback(PindaoMemInfo info)
		{
			this.info = info;
		}
		
		public void loadedImage(final Bitmap bm) {
			if(info!=null)
			{
				if(bm==null) info.tx = null;
				else
					info.tx = new MyBitmapDrawable(bm);
				
				updateUiHandler.post(
					new Runnable()
					{
						public void run()
						{
						}
					}
				);
			}
		}
		
	}

	/**
	 * Forces the image area into an iW × iW square, creating RelativeLayout params when the view
	 * has none.
	 */
	void setImgAreaParam(View imgArea, int iW)
	{
		if(imgArea!=null)
		{	
			RelativeLayout.LayoutParams param =  (RelativeLayout.LayoutParams) imgArea.getLayoutParams();
			
			if(param==null)
				param = new RelativeLayout.LayoutParams(iW, iW); 
			else
			{
				param.width  = iW;
				param.height = iW;
			}
			imgArea.setLayoutParams(param);
		}else
		{
			Log.d(tag, "imgArea:"+ imgArea);
		}
	}
	
	
	/**
	 * Cell size and column count for one grid. The default of 6 columns is always overwritten with
	 * 5 before use.
	 */
	class GridViewParam
	{
		int  itemHeight;
		int  itemWidth; 
		int gridColumn = 6; 
	}
	

	//保存管理者grid
	class MMemAdapter extends BaseAdapter 
	{
		public String tag = "MMemAdapter-TAG";
		
		protected Context context; 
		protected ArrayList< PindaoMemInfo > list;
		protected LayoutInflater layoutInflater;
		
		/**
		 * The given list is cast to ArrayList and kept by reference, so changes to mList show here
		 * after notifyDataSetChanged.
		 */
		public MMemAdapter(Context mContext, List<PindaoMemInfo> _list)
		{
			context = mContext;
			list = (ArrayList< PindaoMemInfo > )_list;
			layoutInflater = LayoutInflater.from(mContext);
		}

		public int getCount()
		{
			return list.size();
		}

		public Object getItem(int position)
		{
			return list.get(position) ;
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		private class ViewHolder
		{
			TextView titleText = null; //标题
			
			TextView innerTips = null;
			TextView newsNumText = null;

			ImageView imgView = null;
			
			View imgArea = null;
		}

		public View getView( final int position, View view, ViewGroup parent)
		{	
			ViewHolder viewHolder = null;
			final PindaoMemInfo info = list.get(position);
			
			String rightInfo = null;
			// pm 1 and pm 2 each get a one-character role badge in the news_num view; other values
			// get no badge.
			if( info.pm == 1) rightInfo = "主";
			else  if( info.pm == 2) rightInfo = "管";
			
			if (view == null)
			{
				view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
				viewHolder = new ViewHolder();
				viewHolder.titleText = (TextView)view.findViewById(R.id.title);		
				
				viewHolder.innerTips = (TextView)view.findViewById(R.id.inner_tips);		
				viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
				viewHolder.imgArea = view.findViewById(R.id.img_area);
				viewHolder.imgView  = (ImageView)view.findViewById(R.id.img);				
				
				setImgAreaParam(viewHolder.imgArea, mGridItemInfo.itemWidth);
				
				view.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) view.getTag();
			}
			
			viewHolder.innerTips.setVisibility(View.GONE); 
			viewHolder.newsNumText.setVisibility(View.GONE);
			
			viewHolder.titleText.setText(info.name);
			
			// Missing avatars are replaced with the default image and stored back into the member.
			info.tx = info.tx==null? new MyBitmapDrawable(txUtil.DEFAULT_IMG):info.tx;
			viewHolder.imgView.setBackgroundDrawable(info.tx);
			
			if( rightInfo!=null )
			{
				viewHolder.newsNumText.setText(rightInfo);
				viewHolder.newsNumText.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
	}
	
	class MemAdapter extends BaseAdapter 
	{
		public String tag = "PostAdapter-TAG";
		
		protected Context context; 
		protected ArrayList< PindaoMemInfo > list;
		protected LayoutInflater layoutInflater;
		
		/**
		 * Unlike MMemAdapter, a null list becomes an empty list here, so the error path can bind
		 * an adapter with no data.
		 */
		public MemAdapter(Context mContext, List<PindaoMemInfo> _list)
		{
			context = mContext;
			list = (ArrayList< PindaoMemInfo > )_list;
			
			list = list==null? new ArrayList<PindaoMemInfo>() : list;
			
			layoutInflater = LayoutInflater.from(mContext);
		}

		public int getCount()
		{
			return list.size();
		}

		public Object getItem(int position)
		{
			return list.get(position) ;
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		private class ViewHolder
		{
			TextView titleText = null; //标题
			
			TextView innerTips = null;
			TextView newsNumText = null;

			ImageView imgView = null;
			
			View imgArea = null;
		}

		public View getView( final int position, View view, ViewGroup parent)
		{	
			ViewHolder viewHolder = null;
			final PindaoMemInfo info = list.get(position);
			
			if (view == null)
			{
				view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
				viewHolder = new ViewHolder();
				viewHolder.titleText = (TextView)view.findViewById(R.id.title);		
				
				viewHolder.innerTips = (TextView)view.findViewById(R.id.inner_tips);		
				viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
				viewHolder.imgArea = view.findViewById(R.id.img_area);
				viewHolder.imgView  = (ImageView)view.findViewById(R.id.img);				
				
				setImgAreaParam(viewHolder.imgArea, memGridItemInfo.itemWidth);
				
				view.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) view.getTag();
			}
			
			viewHolder.newsNumText.setVisibility(View.GONE);
			
			// save_time is in seconds, so it is multiplied by 1000 to get the milliseconds the
			// time formatter takes. A member without save_time shows the formatter's text for 0.
			viewHolder.innerTips.setText( TimeTool.getFriedlyTimeStr3( info.jiaTime*1000L ) );
			
			info.tx = info.tx==null? new MyBitmapDrawable(txUtil.DEFAULT_IMG):info.tx;
			viewHolder.imgView.setBackgroundDrawable(info.tx);
			
			viewHolder.titleText.setText(info.name);
			
			return view;
		}
	}
	
	MyAlertDialog pdManagerDialog = null;
	String pdOpTips = null;
	
	PindaoMemInfo nowMemInfo = null;
	
	AdapterView.OnItemLongClickListener mGridViewLongClicker = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick (AdapterView<?> parent, View view, 
			    final int position, long id) 
		{
			// Positions outside mList are ignored and the long-press is not consumed.
			if(mList==null || position>=mList.size() || position<0 ) return false;
			
			// The delete API and dialog are created lazily on the first long-press and reused
			// after that.
			if(pdmApi == null)
			{
				pdmApi = new NetApi(LbbsMainMemsActivity.this);
				pdmApi.setListener(pdManagerLisenter);				
				
				pdManagerDialog =  MyAlertDialog.getInstance(LbbsMainMemsActivity.this);
			}
			
			final PindaoMemInfo info = mList.get(position);
			
			Log.d(tag , "onItemLongClick-kind_pm:"+kind_pm);
			// Only kind_pm 0 or 1 may manage the channel; -1 and any larger role leave the
			// long-press unhandled.
			if( kind_pm < 0 || kind_pm > 1 )  return false;
			
			// Only entries with pm 2 offer removal; other entries consume the press without
			// showing a dialog.
			if(info.pm  == 2) //管理员
			{
				pdOpTips = "删除管理员";
				pdManagerDialog.setTitle(pdOpTips);
				pdManagerDialog.setBtnLisenter(1, new View.OnClickListener(){ public void onClick(View v)
					{
					  nowMemInfo = info;
					  pdmApi.postApi(R.string.pindao_manager_del_url, new Object[]
					                             {"uid", info.uid, "phone_uid", ibg_udid, "kind_id", kind_id} );					
					}
				}).show();
			}
			
			return true;
		}
	};
	
	/**
	 * Handles the delete-manager response in processResult; its updateUi and preLoad do nothing.
	 */
	NetApi.NetApiListener pdManagerLisenter = new NetApi.NetApiListener(){
		public boolean updateUi(JSONObject json) {
			
			return false;
		}

		// The manager grid's adapter is cast to MMemAdapter, which setMGridView always installs
		// before a long-press can occur.
		public boolean processResult(JSONObject json) {
			MMemAdapter adapter = (MMemAdapter)mGridView.getAdapter();
			try
			{
				if( json==null || !json.getBoolean("ret") )
				{
					String ret = json!=null? "原因：" + json.getString("msg") : "";
					
					Toast.makeText(LbbsMainMemsActivity.this, pdOpTips+"失败！"+ret, Toast.LENGTH_SHORT).show();
				}else
				{
					Toast.makeText(LbbsMainMemsActivity.this, pdOpTips+"成功", Toast.LENGTH_SHORT).show();
					
					//列表中去除已删除的管理员
					if(nowMemInfo!=null && adapter!=null )
					{
					   // On success, the removed entry comes out of the shared mList and the grid
					   // refreshes in place. Without a remembered entry or an adapter, both lists
					   // are reloaded from the server instead.
					   mList.remove(nowMemInfo);
					   adapter.notifyDataSetChanged();
					}else
						getNetData();
				}
				
			}catch(Exception ex)
			{
			}

			return false;
		}
	
		public void preLoad() {
		}		
	};
	
    /**
     * Avatar callback for an LBbsPostInfo. It stores the loaded image, or null, and posts a
     * member-adapter refresh to the main thread.
     */
    class LoadTxImageCallback implements SelnotiaLoadImageCallback
	{
		LBbsPostInfo info = null;
		public LoadTxImageCallback(LBbsPostInfo info) 
		{
			this.info = info;
		}
		
		public void loadedImage(final Bitmap bm)
		{
			if(info!=null)
			{
				if(bm==null) info.tx = null;
				else
				{
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}
				
				updateUiHandler.post(
					new Runnable(){
						public void run(){
									
							    if(adapter!=null) adapter.notifyDataSetChanged();
									
				}});
			}
		}

	}
    
    /**
     * Thread that runs the given Runnable once when started.
     */
    class BackgroundProcessor extends Thread
	{
		Runnable backRun = null;
		
		public BackgroundProcessor(Runnable run)
		{
			backRun = run;
		}
		
		public void run()
		{
			backRun.run();
		}
	}
  
}
