/*
 * Shows the signed-in user's order history as a paged list, loading one page per POST request and
 * asking for the next page when the list is scrolled to its end or an order-notice broadcast
 * arrives. getOrderList() checks the login and in-flight guards and sends the min_id cursor. Its
 * HTTP callback stores the reply in retJson and posts mUpdateResults to the main thread. There,
 * getOrderList(JSONObject) appends the entries and moves the cursor, and updateUI() rebuilds the
 * adapter. The fields min_id, reqMinId, bLoading and last_item_cnt are shared between these steps,
 * and reInitPos() resets them before a fresh load. Tapping a row opens its detail screen, whose
 * result updates that row's reply and refuse flags.
 */
package selnotia.basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderActivity  extends SelnotiaBaseActivity 
						    implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
	public String tag = "ShopOrderActivity-TAG";

	Intent intent = null;
	/**
	 * Index of the row last opened in the detail screen; onActivityResult writes the returned
	 * flags into that row.
	 */
	int position = 0;
	
	ListView listView = null;
	
	private List<ShopOrderInfo> shopOrderInfoList = null;
 
	private ShopOrderInfoAdapter shopOrderInfoAdapter = null;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View loadingMoreView = null;
	
	/**
	 * Reply handed from the HTTP callback to mUpdateResults; it is written in the callback and
	 * read on the main thread after the Handler post.
	 */
	JSONObject retJson = null;
	/**
	 * True from the start of a request until mUpdateResults ends, so only one page request runs at
	 * a time; scroll ends, refresh taps and broadcasts in that span return early.
	 */
	boolean bLoading = false;
	/**
	 * Set from the "user_start" extra; when true the return button is shown and back closes the
	 * screen at once instead of needing a second press.
	 */
	boolean bUserStart = false;
	/**
	 * Login state seen at the last check; onResume compares it with a fresh check to decide
	 * whether to clear or reload.
	 */
	boolean bLogined = false;
	
	// -1: nothing loaded yet, -2: no more pages to load
	int min_id = -1; 
	// min_id the running request was sent with
	int reqMinId = -1;
	/**
	 * Sent as "plen"; a reply holding fewer entries than this marks the last page.
	 */
	int page_len = 20;
	/**
	 * List size when the current request started: 0 means a first load, which gets the full-screen
	 * loading view and the failure message; otherwise it is a load-more. For example, after 20
	 * rows it is 20, and updateUI selects row 19 so the rows already seen stay in view.
	 */
	int last_item_cnt = 0;
	
	/**
	 * Time of the last back press that showed the exit hint.
	 */
	private long exitTime = 0;

	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() { 
		public void run() 
		{ 
			// A reply for a cursor that is no longer current (the list was refreshed meanwhile) is
			// dropped, and the current page is requested instead.
			if( min_id != reqMinId ){
				bLoading = false;
				getOrderList();
				return;
			}
			// Only a reply parsed without error and with "ret" true reaches updateUI; otherwise
			// the list is left unchanged and only the loading views are hidden below.
			if( getOrderList(retJson) ) 
				updateUI(); 

			loadingMoreView.setVisibility(View.GONE);
			loading.setVisibility( View.GONE );
		
			// Cleared only after the adapter has been replaced and the selection set, so any
			// getOrderList call made during that work returns early instead of starting another
			// request.
			bLoading = false;
		} 
	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which the platform enforces.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_order_list);
		
		intent = this.getIntent();
		bUserStart = intent.getBooleanExtra("user_start", false);

		initWidget();
		initTitleArea();

		// First page request; it returns early and shows the login prompt when no user is logged
		// in.
		getOrderList();
		IntentFilter filter = new IntentFilter();  
		filter.addAction("android.intent.action.shop-client-order-notice");  
		// Each broadcast with this action requests the next page through MyBroadcastReceiver;
		// onDestroy unregisters it.
		registerReceiver(receiver, filter); 
	}
	
	/**
	 * Resets paging so the next getOrderList asks for the first page and rebuilds the list and
	 * adapter from that reply.
	 */
	void reInitPos()
	{
		shopOrderInfoAdapter = null;
		shopOrderInfoList = null;
		min_id = -1; 
		last_item_cnt = 0;
	}

	@Override
	public void onResume()
	{
		MyLog.d(tag, "into onResume");
		super.onResume();

		boolean bTmpLogined = checkLoginStatus();

    // Logged out while rows are shown: the rows are cleared but the adapter is kept. If the login
    // state changed in any other way, for example the user returns logged in from the login
    // screen, paging restarts from the first page.
    if( shopOrderInfoList != null && shopOrderInfoAdapter != null
        && !bTmpLogined )
    {
      shopOrderInfoList.clear();
      shopOrderInfoAdapter.notifyDataSetChanged();
      bLogined = bTmpLogined;
    }else if( bLogined != bTmpLogined ) {
      reInitPos();
      getOrderList();
    }
	}

	@Override
	public void onDestroy()
	{
		// The receiver from onCreate; the base class unregisters only its own one.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	void initWidget()
	{
		listView = (ListView) findViewById( R.id.list );
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		loading = (LinearLayout) findViewById( R.id.loading );          
		
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById( R.id.ret_info );
		refreshView = findViewById(R.id.refresh);
		// Retries with the current cursor, without resetting the rows already loaded.
		refreshView.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v)
				{
					getOrderList();
				}
			}
		);
		
		loadingMoreView = findViewById(R.id.loading_more);
	}

	void initTitleArea()
	{
		View titleAreaView = findViewById(R.id.title_area);
		if( titleAreaView != null ){
			titleAreaView.setVisibility(View.VISIBLE);
		}
		View retBtn = findViewById(R.id.ret_btn);
		TextView titleText = (TextView)findViewById(R.id.inner_title);

		if( titleText != null )
			titleText.setText("我的订单 | 我所有的历史订单");
		if( retBtn != null ){
			retBtn.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v){
						finish();
					}
				}
			);
			if( bUserStart )
				retBtn.setVisibility(View.VISIBLE);
			else 
				retBtn.setVisibility(View.GONE);
		}

		View refreshListView = findViewById(R.id.refresh_list);
		if( refreshListView != null ){
			refreshListView.setVisibility(View.VISIBLE);
			// Full reload: drops all rows and starts again from the first page.
			refreshListView.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v)
					{
						reInitPos();
						getOrderList();	
					}
				}
			);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// True when the last row is visible. For example, with 20 rows, a first visible row of 12
		// and 8 visible rows, 12 + 8 = 20 triggers a load. An empty list never triggers one, and
		// repeated calls are stopped by the guards in getOrderList.
		if( firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) 
		{
			getOrderList();	
		}
	}

  public void onScrollStateChanged(AbsListView view, int scrollState) 
  {

  }

	/**
	 * Two back presses within back_press_time milliseconds finish the screen; the first press
	 * shows a hint and records its time. Returns true only when the screen was finished.
	 */
	public boolean exitApp()
	{
		int waitTime = this.getResources().getInteger(R.integer.back_press_time);
	
		if((System.currentTimeMillis() - exitTime) > waitTime) {
			Toast.makeText(this, this.getResources().getString(R.string.back_press_tips), Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed()
	{
		if( bUserStart )
			super.onBackPressed();
		else if( exitApp() )
			super.onBackPressed();
	}

	/**
	 * Builds a new adapter over the whole list for every page. On failure with no rows yet, it
	 * shows the failure text plus the server "msg". On failure after rows exist, it stops further
	 * paging by setting min_id to -2. JSON errors are only logged.
	 */
	void updateUI(){
		try{
			if(retJson != null && retJson.getBoolean("ret") == true){
				shopOrderInfoAdapter = new ShopOrderInfoAdapter(this, shopOrderInfoList);
				listView.setAdapter(shopOrderInfoAdapter);

				int last_pos = 0; 
				if( last_item_cnt > 0 )
					last_pos = last_item_cnt - 1;

				if( shopOrderInfoList != null && shopOrderInfoList.size() > 0 )
					listView.setSelection(last_pos);
			}else{
				if( last_item_cnt <= 0 )
				{
					String exStr = "";
					if( retJson != null ) 
						exStr = "原因：" + retJson.getString("msg");
					retText.setText( getResources().getString(R.string.loading_failed) + exStr );
					loadResultView.setVisibility(View.VISIBLE);
				}else if( retJson != null && !retJson.getBoolean("ret") ){
					min_id = -2;
				}
			}
		}catch(Exception e){
			MyLog.d(tag, "" + e.getLocalizedMessage());
		}
	}

	/**
	 * Treats the user as logged in when the stored login_phone equals the stored ibg_udid. It also
	 * refreshes the ibg_udid field later sent as phone_uid, toggles the login prompt and binds the
	 * login button.
	 */
	boolean checkLoginStatus(){
		boolean bLoginedTmp = false;
	
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		String login_phone  = db_handler.queryOnlyValue("login_phone");

		View loginStatusView = findViewById(R.id.login_status);

		if( login_phone != null && login_phone.equals(ibg_udid) ){
			if( loginStatusView != null )
				loginStatusView.setVisibility(View.GONE); 

			bLoginedTmp = true;
		}else{
			if( loginStatusView != null)
				loginStatusView.setVisibility(View.VISIBLE); 

			View loginBtn = findViewById(R.id.login_btn);
			if( loginBtn != null ){
				loginBtn.setOnClickListener(
					new View.OnClickListener(){
						public void onClick(View v){
							Intent i = new Intent(MyOrderActivity.this, UserLoginActivity.class);
							startActivity(i);
						}
					}	
				);
			}
		}

		return bLoginedTmp;
	}

	void getOrderList(){
		// Guard order: no more pages, then the login check (which also updates the prompt), then a
		// request already in flight.
		if( min_id == -2 )
			return;
	
		bLogined = checkLoginStatus();
		
		if( !bLogined )
			return;

		if(bLoading){
			return;
		}

		bLoading = true;
		// Records the cursor this request carries, so mUpdateResults can drop a reply made stale
		// by a refresh.
		reqMinId = min_id;

		last_item_cnt = shopOrderInfoList == null? 0: shopOrderInfoList.size();
	
		if( last_item_cnt == 0 ){
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
		}else{
			loadingMoreView.setVisibility(View.VISIBLE);
		}

		String url = httpUtil.getUrl(R.string.phone_user_order_url);
		MyLog.d(tag, "url:" + url);
		
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
				@Override 
				public void dealWithData(JSONObject retJsonTmp){
					retJson = retJsonTmp;
					updateUiHandler.post(mUpdateResults);
				}
			}, "phone_uid", ibg_udid, "min_id", min_id, "plen", page_len);
	}

	/**
	 * Appends the reply's entries and returns true when "ret" is true and every entry parses. Any
	 * missing key throws; the entries added before it stay in the list, bLoading is cleared, and
	 * false is returned.
	 */
	boolean getOrderList(JSONObject retJson){
		boolean bRet = false;
			try{
				if( retJson != null && retJson.getBoolean("ret") == true ) {
					JSONArray jarr = retJson.getJSONArray("list");

					if( shopOrderInfoList == null ) {
						shopOrderInfoList = new ArrayList<ShopOrderInfo>();
					}
	
					for(int i = 0; i < jarr.length(); i++)
					{
						JSONObject tmp = jarr.getJSONObject(i);
						ShopOrderInfo shopOrderInfo = new ShopOrderInfo();
						shopOrderInfo.setShopId(tmp.getString("shop_id"));
						shopOrderInfo.setAddress(tmp.getString("address"));
						shopOrderInfo.setShopName(tmp.getString("shop_name"));
						shopOrderInfo.setUser(tmp.getString("user"));
						shopOrderInfo.setPhone(tmp.getString("phone"));
						// Read with get so both numeric and text values become a string.
						shopOrderInfo.setMoney("" + tmp.get("money"));
						shopOrderInfo.setReplyBack(tmp.getBoolean("reply_back"));
						shopOrderInfo.setRefuseBack(tmp.getBoolean("refuse_back"));
						shopOrderInfo.setSaveTime(tmp.getLong("save_time"));
						int order_id = tmp.getInt("order_id");
						shopOrderInfo.setOrderId("" + order_id);
		
						shopOrderInfoList.add(shopOrderInfo);

						// The cursor becomes the smallest order_id seen. For example, a page with
						// ids 120 down to 101 leaves 101, which the next request sends.
						if( min_id == -1 || min_id > order_id )
							min_id = order_id;
					}
					
					// a short page means the last page has been reached
					if( jarr.length() < page_len )
						min_id = -2;

					bRet = true;
				}
			}catch(Exception e){
				bLoading = false;
				e.printStackTrace();
			}
		return bRet;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		Intent intent = new Intent(this, MyOrderInfoActivity.class);
		this.position = position;
		// order_id is passed as the string stored in the row; request code 0 is matched in
		// onActivityResult.
		intent.putExtra("order_id", shopOrderInfoList.get(position).getOrderId());
		startActivityForResult(intent,0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		MyLog.d(tag, "onActivityResult - intent:" + intent);

		// The detail screen sets a result Intent only for an answered order, so other returns
		// arrive with null and change nothing.
		if( intent == null ){
			return;
		}
		MyLog.d("dbg", "onActivityResult: req:" + requestCode + " ret:" + resultCode + " intent:" + intent);
		switch (requestCode) 
		{
			case 0:
                boolean reply = intent.getBooleanExtra("reply", false);
                boolean refuse = intent.getBooleanExtra("refuse", false);
                // Only an answered order updates the row; the refuse flag decides how the adapter
                // shows it.
                if (reply) {
                    ShopOrderInfo removed = shopOrderInfoList.get(position);
                    removed.setReplyBack(reply);
                    removed.setRefuseBack(refuse);
                    shopOrderInfoAdapter.notifyDataSetChanged();
                }
                break;
            default:
            	break;
		}
    }

	class MyBroadcastReceiver extends BroadcastReceiver {		
		private static final String ACTION = "android.intent.action.shop-client-order-notice";
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(ACTION)) {	
				getOrderList();
			}
		}
	}
	MyBroadcastReceiver receiver = new MyBroadcastReceiver();
}
