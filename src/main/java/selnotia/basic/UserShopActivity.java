/*
 * Lists shops returned by a POST to phone_user_shop_url, which sends the user id, the current GPS
 * coordinates and max_len 1000; tapping a row opens ShopServiceActivity. loadData fetches only
 * when checkLoginStatus finds the stored login_phone equal to ibg_udid and no request is in
 * flight. The response goes to getShopList, which builds ShopItemInfo rows and posts
 * mUpdateResults so updateUI can bind the adapter or show the failure text. getGpsInfo reads the
 * position from the application object and falls back to values stored in db_handler when both
 * coordinates are near zero. Shop logos load asynchronously and redraw the list when they arrive.
 */
package selnotia.basic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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

import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserShopActivity extends SelnotiaBaseListActivity implements 
AbsListView.OnScrollListener,AdapterView.OnItemClickListener{

	public static String tag = "UserShopActivity-TAG";

	private ListView listView;

	/**
	 * Rebuilt by getShopList on each successful response and indexed by position in onItemClick,
	 * so its order must match the adapter rows.
	 */
	private List<ShopItemInfo> shopItemInfoList = null;
	private List<ShopItemInfo> shopItemInfoListTemp = null;

	private ShopItemAdapter shopItemAdapter = null;

	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	protected Intent intent = null;


	String udid = null;

	LinearLayout loading = null;
	TextView loadText = null;

	View gpsInfoView = null;
	TextView gpsText = null;

	String loc_addr = null;

	JSONObject retJson = null;
	/**
	 * Longitude and latitude; both near zero counts as no fix, which makes getGpsInfo fall back to
	 * the stored values.
	 */
	double gps_lng = 0;
	double gps_lat = 0;

	/**
	 * Set true in loadData and cleared in the response callback, so repeated refresh taps do not
	 * start parallel requests.
	 */
	boolean bLoading = false;

	/**
	 * From the user_start extra. It shows the back button and lets the back key close at once
	 * instead of needing a double press.
	 */
	boolean bUserStart = false;
	/**
	 * Login state recorded at the last load or clear; onResume compares against it to decide
	 * whether to reload.
	 */
	boolean bLogined = false;
	final Handler updateUiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 

		setContentView(R.layout.shoplist); 

		intent = getIntent();

		udid = intent.getStringExtra("udid");
		bUserStart = intent.getBooleanExtra("user_start", false);
		// initWidget must run before loadData, which uses the loading, result and GPS views it
		// looks up.
		initWidget();
		initTitleArea();
		loadData();

	}

	public void initWidget(){

		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);

		refreshView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadData();
			}

		});

		gpsInfoView  = findViewById(R.id.gps_area);
		gpsText = (TextView)findViewById(R.id.gps_info_text);
		gpsInfoView.setVisibility(View.VISIBLE);
		View gpsRefresh = findViewById(R.id.refresh_gps);
		gpsRefresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getGpsInfo();
			}

		});

	}

	void initTitleArea(){
		View titleAreaView = findViewById(R.id.title_area);
		if(titleAreaView != null){
			titleAreaView.setVisibility(View.VISIBLE);
		}

		View retBtn = findViewById(R.id.ret_btn);
		TextView titleText = (TextView)findViewById(R.id.inner_title);
		if(titleText != null){
			titleText.setText("常用商家 | 最近光顾的商家");
		}

		if(retBtn != null){
			retBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UserShopActivity.this.finish();
				}
			});
			if(bUserStart)
				retBtn.setVisibility(View.VISIBLE);
			else
				retBtn.setVisibility(View.GONE);
		}

		// The list refresh button rereads the position before reloading; loadData also calls
		// getGpsInfo itself.
		View refreshListView = findViewById(R.id.refresh_list);
		if(refreshListView != null){
			refreshListView.setVisibility(View.VISIBLE);
			refreshListView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					getGpsInfo();
					loadData();
				}
			});
		}
	}

	/**
	 * Counts the user as logged in only when the stored login_phone equals ibg_udid, and also
	 * refreshes ibg_udid, which loadData sends. When the values differ it shows the login prompt,
	 * wires its button to UserLoginActivity and returns false.
	 */
	boolean checkLoginStatus(){
		boolean ret = true;
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		String login_phone = db_handler.queryOnlyValue("login_phone");

		View loginStatusView = findViewById(R.id.login_status);
		if(login_phone == null || !login_phone.equals(ibg_udid)){
			if(loginStatusView != null)
				loginStatusView.setVisibility(View.VISIBLE);
			View loginBtn = findViewById(R.id.login_btn);
			if(loginBtn != null){
				loginBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(UserShopActivity.this,UserLoginActivity.class);
						startActivity(i);
					}

				});
			}
			ret =  false;
		}else{
			if(loginStatusView != null)
				loginStatusView.setVisibility(View.GONE);
		}

		return ret;
	}


	@Override
	public void onResume(){
		MyLog.d(tag, "into onResume");
		super.onResume();

		getGpsInfo();
		boolean bTmpLogined = checkLoginStatus();
		// A logged-out check clears existing rows in place. Otherwise only a change in login state
		// triggers a reload, so returning with no change does not refetch.
		if(shopItemInfoList != null && shopItemAdapter != null && !bTmpLogined){
			shopItemInfoList.clear();
			shopItemAdapter.notifyDataSetChanged();
			bLogined = bTmpLogined;
		}else if(bLogined != bTmpLogined){
			loadData();
		}
	}


	/**
	 * Each value is read in its own try block. A missing or wrongly typed entry, including a null
	 * Double that fails to unbox, leaves only that field at its previous value.
	 */
	void getGpsInfo(){

		SelnotiaApplication app = (SelnotiaApplication)getApplication();

		try{
			Double double_obj = (Double)app.get("gps_lng");
			gps_lng = double_obj;

		}catch(Exception ex){
			MyLog.d(tag,""+((ex != null)?ex.getLocalizedMessage():"null"));
		}

		try{
			Double double_obj = (Double)app.get("gps_lat");
			gps_lat = double_obj;

		}catch(Exception ex){
			MyLog.d(tag,""+((ex != null)?ex.getLocalizedMessage():"null"));
		}

		try{
			String str_obj = (String)app.get("loc_addr");
			loc_addr = str_obj;
		}catch(Exception ex){
			MyLog.d(tag,""+((ex != null)?ex.getLocalizedMessage():"null"));
		}

		// A sum of absolute values under 0.1 counts as no fix; for example, (0.03, 0.05) sums to
		// 0.08 and falls back. Stored coordinates replace the current ones only when both stored
		// strings are non-null, and a long toast then reports them.
		if(Math.abs(gps_lng)+Math.abs(gps_lat) < 0.1){
			MyLog.d(tag,"from the selnotiaDb "+" get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			double d_lng = 0, d_lat = 0;

			// A stored string that is not a valid double leaves that coordinate at 0.
			if(MyFormat.isDouble(str_lng)){
				d_lng = Double.parseDouble(str_lng);
			}

			if(MyFormat.isDouble(str_lat)){
				d_lat = Double.parseDouble(str_lat);
			}

			loc_addr = db_handler.queryOnlyValue("loc_addr");

			if(str_lng != null && str_lat != null){
				gps_lng = d_lng;
				gps_lat = d_lat;

				if(loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3)
					loc_addr = "未知地点";

				String locInfo = loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng,2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";
				Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+locInfo, Toast.LENGTH_LONG).show();
			}

		}

		String locInfo = null;

		// An address that is null, the text "null" or shorter than three characters shows the
		// unknown-place label; longitude and latitude follow in parentheses.
		if(loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3){
			locInfo = "未知地点";
		}else{
			locInfo = loc_addr;
		}
		
		locInfo = locInfo+"("+MyFormat.getDoubleScaleVal(gps_lng,3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";
		
		gpsText.setText(locInfo);

	}

	private void loadData(){
		// The assignment inside the condition records the login state in bLogined even when
		// loading is skipped.
		if((bLogined=checkLoginStatus()) && !bLoading){
			bLoading = true;
			getGpsInfo();
			// The loading view replaces the result view until updateUI hides it.
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);


			String url = httpUtil.getUrl(R.string.phone_user_shop_url);
			MyLog.d(tag, "url:"+url);


			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(url, new HttpAsynCallback(){

				@Override
				public void dealWithData(JSONObject json) {

					// Cleared first, so later loads are allowed whatever getShopList does.
					bLoading = false;

					getShopList(json);
				}
			}, "udid",ibg_udid, 
			"gps_lng",gps_lng, 
			"gps_lat",gps_lat,
			"max_len",1000);

		}
	}

	/**
	 * Runs through mUpdateResults. When ret is true it binds a new adapter over shopItemInfoList.
	 * Otherwise it shows the failure text, followed by the server's msg when a response arrived. A
	 * JSON exception is logged and leaves the loading view visible.
	 */
	void updateUI(){
		try{


			if(retJson != null && retJson.getBoolean("ret")){
				shopItemAdapter = new ShopItemAdapter(this,shopItemInfoList);
				listView.setAdapter(shopItemAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);
			}else{
				String s = (retJson != null)?"原因："+retJson.getString("msg"):"";
				loadResultView.setVisibility(View.VISIBLE);
				retText.setText(getResources().getString(R.string.loading_failed)+s);
			}

			loading.setVisibility(View.GONE);			
		}catch(Exception ex){
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}
	}

	/**
	 * Stores the response for updateUI and fetches listView for it to bind. View work is not done
	 * here but posted to updateUiHandler.
	 */
	void getShopList(JSONObject json){

		retJson = json;

		MyLog.d(tag,"into getShopList");

		listView = getListView();


		try{

			// With a null json or a false ret, no list is built, and updateUI shows the failure.
			if(json != null && json.getBoolean("ret")){

				JSONArray jarr = json.getJSONArray("list");

				shopItemInfoList = new ArrayList<ShopItemInfo>();

				for(int i=0;i<jarr.length();i++){

					JSONObject tmp = jarr.getJSONObject(i);
					ShopItemInfo info = new ShopItemInfo();

					// distance is read as an int and turned into display text by
					// MyFormat.getFriendlyDistance.
					info.setDistance(MyFormat.getFriendlyDistance(tmp.getInt("distance")));
					info.setShopId(tmp.get("shop_id")+"");	
					info.setInfo("");

					String img_id = tmp.getString("img_id");
					bNotLoadFromNetWork = true;
					Drawable bmp = null;
					// An img_id of null or "0" uses the bundled shop_g drawable. Otherwise the
					// bitmap returned now is wrapped, and LoadImageCallback later swaps in the
					// loaded one.
					if(img_id == null || img_id.equals("0")){
						bmp = getResources().getDrawable(R.drawable.shop_g);
					}else{
						bmp = new MyBitmapDrawable(getBitmapFromImgid(img_id, new LoadImageCallback(info)));

					}
					info.setLogo(bmp);
					info.setName(tmp.getString("name"));
					info.setNotice(tmp.getString("shop_notice"));
					info.setImgId(img_id);
					info.setPhone(tmp.getString("phone"));

					// A missing address or collect is ignored and the row is kept. Because address
					// is read first, a missing address also skips collect.
					try{
						info.setAddress(tmp.getString("address"));
						info.setBCollect(tmp.getBoolean("collect"));
					}catch(Exception ex){
					}

					shopItemInfoList.add(info);

				}

			}


			// Reached only when every row parses; an exception in any row skips this post, so the
			// loading view stays up.
			updateUiHandler.post(mUpdateResults);

		}catch(Exception ex){
			MyLog.d(tag,ex.getMessage());
		}

	}


	/**
	 * Bound to one row's ShopItemInfo. A non-null bitmap replaces that row's logo, and a redraw is
	 * posted if an adapter exists yet; a null bitmap is ignored.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{

		ShopItemInfo info = null;

		public LoadImageCallback(ShopItemInfo info){
			this.info = info;
		}

		public void loadedImage(Bitmap bm) {
			if(bm == null || info == null)return;

			Drawable bmp = new MyBitmapDrawable(bm);

			info.setLogo(bmp);

			updateUiHandler.post(new Runnable(){
				public void run(){

					if(shopItemAdapter != null)shopItemAdapter.notifyDataSetChanged();
				}
			});


		}
	}

	final Runnable mUpdateResults = new Runnable(){
		public void run(){
			updateUI();
		}
	};


	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Starts at 0, so the first back press always shows the tip.
	 */
	private long exitTime = 0;//显示Toast的起始时间  
	/**
	 * Finishes and returns true only when a press comes within back_press_time ms of the last tip.
	 * For example, with 2000, a press 1500 ms later exits, while one 2500 ms later just shows the
	 * tip again.
	 */
	public boolean exitApp() {
		boolean ret = false;
		if (System.currentTimeMillis() - exitTime > 
		getResources().getInteger(R.integer.back_press_time)){  
			Toast.makeText(this, getResources().getString(R.string.back_press_tips), Toast.LENGTH_SHORT).show();  
			exitTime = System.currentTimeMillis();  
		}else {
			finish();
			ret = true;
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		// When started by the user, back goes straight to the default handling. Otherwise super is
		// called only after exitApp has already finished the activity.
		if(bUserStart || exitApp())
			super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent(this, ShopServiceActivity.class);
		// position indexes shopItemInfoList directly. The distance extra goes under the key
		// "distiance" as written, and the receiver must read that exact key.
		ShopItemInfo info = shopItemInfoList.get(position);

		intent.putExtra("shop_id", info.getShopId());
		intent.putExtra("shop_name", info.getName());
		intent.putExtra("distiance", info.getDistance());
		intent.putExtra("img_id", info.getImgId());
		intent.putExtra("shop_notice", info.getNotice());
		intent.putExtra("shop_phone", info.getPhone());
		intent.putExtra("shop_address", info.getAddress());

		startActivity(intent);

	}


}
