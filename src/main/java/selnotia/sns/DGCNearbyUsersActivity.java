/*
 * Shows a paged list of users near the device's last known position, fetched from the server with
 * a POST request. getNearbyUsers reads the location and posts the uid, the coordinates, the
 * address and a begin offset of pno*page_len. The callback stores the reply in retJson and posts
 * mUpdateResults to the main-thread handler, which parses rows into userList through
 * getFriendsList and then rebuilds the adapter in updateUI. bLoading stops requests from
 * overlapping, and pno counts pages, with -2 meaning there are no more. reInitPos must run before
 * a fresh load so that paging restarts at offset 0.
 */
package selnotia.sns;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.pindao.PindaoMemInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DGCNearbyUsersActivity 
	extends SelnotiaBaseActivity  
	implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	public static String tag = "UserFriendReqList-TAG";
	private ListView listView;
	private List<PindaoMemInfo> userList;
	private DGCUserAdapter adapter = null;
	protected Intent intent = null;
	Drawable nmBmp = null;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	LoadingStatusLayout loadingStatus = null;
	JSONObject retJson = null;
	
	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;
	
	/**
	 * Set when a request starts and cleared on the main thread after its reply is handled, so
	 * scroll events fired while waiting do not send a second request.
	 */
	boolean bLoading = false;
	boolean bSetDataing = false;
	/**
	 * Index of the next page to request; -2 marks the end of the list and makes getNearbyUsers
	 * return at once.
	 */
	int pno = 0;
	int page_len = 20;
	/**
	 * Number of rows already shown when the current request began; zero selects the full-screen
	 * loading and error views, otherwise the list footer is used.
	 */
	int last_item_cnt = 0;
	
	TouxiangUtil txUtil = null;
	boolean bPullRefresh = false;
	ScreenUtil screenUtil = null;
	
	/**
	 * Static, so the fallback-location toast appears once per process rather than once per screen.
	 */
	static boolean bCheckLocFlag = false;
	TitleSimpleLayout titleLayout = null;
    
	public PortalInfo getPortalInfo()
	{
		return CSInnerPage.getPortalInfo("附近的人");
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dgc_nearby_user_list);
		nmBmp = getResources().getDrawable(R.drawable.nm);
		txUtil = new TouxiangUtil(this);
		screenUtil = new ScreenUtil(this);
		
		initTitleArea();
		initWidget();
		
		reInitPos();
		getNearbyUsers();
	}
	
	void initTitleArea()
	{
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("附近的人");
		
		titleLayout.setOPListener(new View.OnClickListener(){
			public void onClick(View arg0) 
			{
				reInitPos();
				getNearbyUsers();
			}
		});
		
		titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
		titleLayout.setVisiable(true, true);
	}
	
	void initWidget()
	{
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
		loadingStatus = new LoadingStatusLayout(this);
		listView.addFooterView(loadingStatus);
		
		loadingStatus.setRefreshListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				reInitPos();
				getNearbyUsers();
			}
		});
		
		loadingStatus.setLoadingMoreListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				getNearbyUsers();
			}
		});
		
		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				reInitPos();
				getNearbyUsers();
			}
		});
	}
	
	/**
	 * Empties the list and resets paging, so the next getNearbyUsers sends begin=0 and replaces
	 * the rows instead of appending to them.
	 */
	void reInitPos()
	{
		if( userList != null && adapter != null )
		{
			userList.clear();
			adapter.notifyDataSetChanged();
		}
		
		userList = null;
		adapter = null;
		pno = 0;
		last_item_cnt = 0;
	}
	
	/**
	 * Takes coordinates and the address from application-wide values; a missing or wrongly typed
	 * value keeps the previous field value and is only logged.
	 */
	void getLocInfo()
	{
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		
		try{ gps_lng = (Double)app.get("gps_lng"); }
		catch(Exception ex)
		{
			MyLog.d( tag, "" + ( (ex!=null)?ex.getLocalizedMessage():"null" ) );
		}
		
		try{ gps_lat = (Double)app.get("gps_lat"); }
		catch(Exception ex)
		{
			MyLog.d( tag, "" + ( (ex!=null)?ex.getLocalizedMessage():"null" ) );
		}
		
		try{ loc_addr = (String)app.get("loc_addr"); }
		catch(Exception ex)
		{
			MyLog.d( tag, "" + ( (ex!=null)?ex.getLocalizedMessage():"null" ) );
		}
		
		
		// A sum of absolute coordinates below 0.1 (for example 0,0 when nothing was set) counts as
		// having no fix, so the last stored location is read from db_handler instead.
		if( Math.abs( gps_lng ) + Math.abs( gps_lat ) < 0.1 )
		{
			MyLog.d( tag, "from the selnotiaDb  get last gps_info!" );
			
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			
			double d_lng = MyFormat.isDouble(str_lng)?Double.parseDouble(str_lng):0;
			double d_lat = MyFormat.isDouble(str_lat)?Double.parseDouble(str_lat):0;
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			
			// Stored values are used only when both strings exist; a non-numeric string still
			// becomes 0 through the isDouble check.
			if( str_lng != null && str_lat != null )
			{
				gps_lng = d_lng;
				gps_lat = d_lat;
				// An address that is shorter than three characters or is the text "null" is
				// replaced by a placeholder.
				loc_addr = (loc_addr!=null && !loc_addr.equals("null") && loc_addr.length() >= 3) ? loc_addr : "未知地点";
				
				String tmp_loc_addr = loc_addr + "("+MyFormat.getDoubleScaleVal(d_lng,2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";
				
				if( !bCheckLocFlag )
				{
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + tmp_loc_addr, 1 ).show();
				}
				
				bCheckLocFlag = true;
			}
		}
		
		String loc_info = (loc_addr!=null && !loc_addr.equals("null") && loc_addr.length() >= 3) ? loc_addr : "未知地点";
		
		String tmp_loc_addr = loc_info + "("+MyFormat.getDoubleScaleVal(gps_lng,3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";
	}
	
	private void getNearbyUsers()
    {
		// After the last page, a pull-to-refresh request just clears its flag and sends nothing.
		if( pno == -2 )
		{
			bPullRefresh = false;
			return;
		}
		
		if( bLoading ) 
        {
			return;
        }
        
        bLoading = true; 
        
        getLocInfo();
        
        // Captured before the request so that updateUI can tell a first load from a later page.
        last_item_cnt = (userList!=null)? userList.size() : 0;
        
        loadResultView.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        
        loadingStatus.hideAllView();
        
        if( last_item_cnt <= 0 )
        {
        	loading.setVisibility(View.VISIBLE);
        }else{
        	loadingStatus.showLoading();
        }
        
        HttpAsyn asyn = new HttpAsyn(db_handler);
        // The callback only stores the reply and posts mUpdateResults, so parsing and view changes
        // run on the main thread; for example, pno=2 with page_len=20 sends begin=40.
        asyn.getJsonByPostFunc(R.string.nearby_users_url, new HttpAsynCallback()
		{
			public void dealWithData(JSONObject json) 
			{
				retJson = json;
				updateUiHandler.post(mUpdateResults);
			}
		},new Object[]{
							"uid", ibg_udid,
							"gps_lng",gps_lng,
							"gps_lat",gps_lat,
							"loc_addr",loc_addr,
							"begin", pno*page_len,
							"plen",page_len
			  });
    }
	
	final Handler updateUiHandler = new Handler();

    final Runnable mUpdateResults = new Runnable() 
	{
        public void run() 
		{
        	// Parsing must come first, because updateUI builds its adapter from userList and
        	// depends on the pno value set here.
        	getFriendsList();
        	
        	updateUI();

        	loading.setVisibility( View.GONE );
        	
        	// Flags are cleared last, so a scroll during the UI update cannot start a new request.
        	bLoading = false;
        	bPullRefresh = false;
		}
	};
	
	void updateUI()
	{
		loadingStatus.hideAllView();
		
		
		try{
			// On success a new adapter covers the whole accumulated list; saving and restoring the
			// list state keeps the scroll position across setAdapter.
			if( retJson != null && retJson.getBoolean("ret") )
			{
				adapter = new DGCUserAdapter(this, userList );
				
				updateUiHandler.post( new Runnable(){
					public void run()
					{
						Parcelable state = listView.onSaveInstanceState();
						listView.setAdapter(adapter);
						listView.onRestoreInstanceState(state);
						// A list of exactly page_len rows means the first page just arrived, so
						// the view jumps to the top.
						if( userList != null && userList.size() == page_len ) listView.setSelection( 0 );
						
						if( pno != -2 ) 
						{ 
					    }
					}});
			}else {
				JSONObject json = retJson;
				
				// With no rows shown yet, the error goes to the full-screen result view and the
				// list gets an empty adapter.
				if( last_item_cnt <= 0 )
				{
					String ret = "";
					if( json != null ) ret = "原因：" + json.getString("msg");
					
					retText.setText("无法获取数据." + ret);
					loadResultView.setVisibility(View.VISIBLE);
					
					listView.setAdapter(new UserFeedAdapter( this, null ));
				}else{
					// On a later page, not_have=true ends paging silently; a reply without that
					// key throws here, and the catch below logs it.
					if( json != null && json.getBoolean("not_have") == true )
					{
						pno = -2;
						loadingStatus.hideAllView();
					}else{
						String ret = "";
						if( json != null ) ret = "原因：" + json.getString("msg");
						
						loadingStatus.showResultView("无法获取数据." + ret);
					}
				}
			}
				
		}catch(Exception ex)
		{
			MyLog.d(tag, "" + ((ex!=null)?ex.getLocalizedMessage():"null") );
		}
			
	}
	
	/**
	 *  解析返回的附近用户列表
	 */
    public void getFriendsList() 
	{
    	JSONObject json = retJson;
    	
    	if (json != null) 
		{
			try {
				// Rows are appended to any existing userList, so each page extends the list.
				if (json.getBoolean("ret")) 
				{
					JSONArray jarr = json.getJSONArray("list");
					if (userList == null) userList = new ArrayList<PindaoMemInfo>();
					
					for (int i = 0; i < jarr.length(); i++) 
					{
						JSONObject tmp = jarr.getJSONObject(i);
						PindaoMemInfo info = new PindaoMemInfo();
						
						// The timestamps are optional; if one is missing, only a stack trace is
						// printed and parsing goes on.
						try{ 
							info.jiaTime = tmp.getLong("save_time");
							info.createTime = tmp.getLong("update_time");
						}catch(Exception ex){ ex.printStackTrace(); } 
						
						info.uid = tmp.getString("uid");
						info.name = tmp.getString("name");
						info.nmBmp = nmBmp;
						
						info.tx_id = tmp.getString("tx_id");
						
						info.distance = tmp.getLong("distance");
						
						// A null or "0" tx_id means the user has no avatar; otherwise
						// LoadImageCallback is tied to this row for the image load.
						info.tx = (info.tx_id != null && !info.tx_id.equals("0")) ?
								new MyBitmapDrawable(txUtil.getBitmapFromImgid( info.tx_id, new LoadImageCallback(info))):null;
						
						// Rows left without an image get the default avatar.
						info.tx = info.tx == null ? new MyBitmapDrawable(txUtil.DEFAULT_IMG):info.tx;
						
						userList.add(info);						
					}

					// A short page is the last one: 13 rows with page_len 20 sets pno to -2, while
					// 20 rows moves on to the next page.
					if( jarr.length() < page_len )
					{
						pno=-2;
					}else{
						pno++;
					}

				}
			} catch (Exception ex) {
				// Releases the loading guard so that a malformed reply does not block later
				// requests.
				bLoading = false;
				MyLog.d( tag, "" + ( ex.getMessage()) );
			}
		}
	}
    
    /**
     * Attaches a loaded avatar to its own row; a null bitmap clears tx, and the adapter refresh is
     * posted through updateUiHandler to the main thread.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback
	{
		PindaoMemInfo info = null;
		
		public LoadImageCallback(PindaoMemInfo info)
		{
			this.info = info;
		}
		
		public void loadedImage( Bitmap bm )
		{
			if( info == null ) return;
			
			if( bm == null )
			{
				info.tx = null;
			}else {
				info.tx = new MyBitmapDrawable(bm); 
			}
			
			updateUiHandler.post(new Runnable(){
				public void run()
				{
					if( adapter != null ) adapter.notifyDataSetChanged();
				}});
		}
	}

	
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// The footer counts as a row, so the condition holds when the loading footer is visible;
		// the guards in getNearbyUsers drop repeated calls.
		if( (firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 )
		{
			if( userList != null && userList.size()> 0 )
			{
				getNearbyUsers();
			}	
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	{
		MyLog.d( tag, "pos:" + position );
		// Subtracting the header count makes position an index into userList; the footer's
		// position is past the list size and is ignored.
		position = position - listView.getHeaderViewsCount();
		
		if( position >= 0 && userList != null && userList.size() > position )
		{
			PindaoMemInfo info = userList.get(position);

			Intent userIntent = new Intent( this, LbbsUserHomeActivity.class );
			userIntent.putExtra("uid",info.uid);
			userIntent.putExtra("name", info.name );
			userIntent.putExtra("tx_id", info.tx_id);
			
			startActivity( userIntent );
		}
	}
}
