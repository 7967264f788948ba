/*
 * Shows a community's home page. It reads the name, description, logo and app kind from the
 * launching intent, then after a short delay sends one request carrying the app kind, a GPS
 * position and the stored device id. The response listener splits the returned JSON into four
 * sections: hot posts, latest posts, members and channels. Each section is parsed into its own
 * list, bound to an adapter and sized so it lays out in full, and the header is then filled from
 * the same JSON. Images arrive through callbacks that store the bitmap on the item, and the member
 * and channel callbacks also refresh their grid. Refreshing clears every list and repeats the
 * request.
 */
package selnotia.seldefen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.CSSheQun;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsBaseActivity;
import selnotia.lbbs.LbbsHotPostsActivity;
import selnotia.lbbs.LbbsHotVisitorsActivity;
import selnotia.lbbs.LbbsLastPostsActivity;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsNewsActivity;
import selnotia.lbbs.LbbsNewsActivity.BbsNewsInfo;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoHotListActivity;
import selnotia.pindao.PindaoMemInfo;
import selnotia.util.ListViewUtils;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.CSShareLayout;
import selnotia.widget.ImageViewComm;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself is the item click listener for the hot-post list, installed in
 * setEmptyPostList, and the share listener of the title bar, which builds its share data from
 * getPortalInfo.
 */
public class HuashuoShequnMainActivity extends LbbsBaseActivity implements AdapterView.OnItemClickListener, CSShareLayout.CSShareLinsenter {
	public static String tag = "LbsMainCardListActivity-TAG";

	/**
	 * Static, so it is shared by every instance in the process: once the stored-location fallback
	 * has shown its toast, later fallbacks stay silent until the process restarts.
	 */
	static boolean bCheckLocFlag=false;

	/**
	 * Channel entries parsed from "pd_list". The same list object is handed to PDAdapter, so
	 * clearing it in reInitPos empties the grid.
	 */
	ArrayList<LbbsNewsActivity.BbsNewsInfo> bbsList = null;

	protected Intent intent = null;

	ListView listView;
	private List<LBbsPostInfo> hotPostList;
	private List<LBbsPostInfo> actPostList;
	GridView memGridView;
	TextView hotpMoreText;
	TextView actpMoreText;
	TextView memMoreText;
	TextView pdMoreText;

	ListView actpListView;

	private List<PindaoMemInfo> memList;


	String app_kind;
	String name;

	TextView descText;
	TextView downAppText;

	TextView memNumText;
	String downUrl = null;

	Drawable netPdMImg;
	GridView pdGridView;


	String desc="";
	String logo="";

	/**
	 * Shown until a successful response supplies "addr"; an error reading "addr" leaves the
	 * previous text in place.
	 */
	String locAddr="未知地址";

	TextView nameText;
	Drawable nmBmp = null;

	ImageView logoView = null;
	TextView locAddrText = null;

	View createAppBtn = null;
	View contentBodyView = null;

	Drawable defaultImg  = null;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView =null;
	View newPostBtn=null;
	JSONObject retJson = null;

	/**
	 * Stays 0.0 until getLocInfo reads the application's values; a position whose absolute
	 * longitude and latitude add up to less than 0.1 counts as having no fix.
	 */
	double gps_lng = 0.0;

	double gps_lat = 0.0;

	String loc_addr = null;

	boolean bLoading = false;

	boolean bSetDataing = false;

	SdKeyValueDb kvdb = null;

	ScreenUtil screenUtil = null;

	TouxiangUtil txUtil = null;

	CommCutImgUtil commImgUtil = null;

	CommCutImgUtil bigImgUtil = null;



	NetApi netApi = null;

	NetApi memApi = null;

	NetApi netPdApi = null;
	NetApi delNetPdApi = null;

	NetApi pdmApi = null;


	boolean bManager=false;


	/**
	 * Last successful response. getLogoImg loads the network logo only while this is non-null, so
	 * before the first response the logo view shows defaultImg.
	 */
	JSONObject pJson = null;

	boolean bFirstStart = true;

	TitleLayout titleLayout=null;


	/**
	 * Receives NetApi callbacks for the page request: preLoad shows the spinner and processResult
	 * fills every section or shows the failure panel.
	 */
	NetApi.NetApiListener netApiLisenter = new NetApi.NetApiListener(){


		public boolean updateUi(JSONObject netJson){

			return false;
		}

		public boolean processResult(JSONObject retJson){
			// The body is revealed before the result is checked, so the sections stay visible,
			// with whatever they held, behind a failure message.
			contentBodyView.setVisibility(View.VISIBLE);
			MyLog.d(tag,"ret-json:" + retJson);

			try{
				// "ret" must be present and true. A missing "ret" throws, and the catch shows the
				// generic failure text.
				if(retJson !=null && retJson.getBoolean("ret")){


					pJson = retJson;


					// Each process method replaces its own list and binds a fresh adapter. The
					// header is filled last because setBbsInfoWidget reads pJson, including the
					// logo id that getLogoImg needs.
					processPList(retJson);

					processACTPList(retJson);

					processMemList(retJson);

					processNetPdList(retJson);

					pJson = retJson;
					setBbsInfoWidget();
					loading.setVisibility(View.GONE);
					loadResultView.setVisibility(View.GONE);
				}else{
					loading.setVisibility(View.GONE);
					String tips="";
					// If "msg" is missing, getString throws, and the catch replaces this text with
					// the generic message.
					if(retJson != null){tips="原因："+retJson.getString("msg");}
					retText.setText("无法获取社群信息."+tips);
					loadResultView.setVisibility(View.VISIBLE);
				}
			}catch(Exception ex){
				loading.setVisibility(View.GONE);
				retText.setText("无法获取社群信息.");
				loadResultView.setVisibility(View.VISIBLE);
				ex.printStackTrace();
			}

			return false;
		}

		// Runs before the request goes out: it shows the spinner and hides any earlier error panel
		// so that a retry starts clean.
		public void preLoad(){
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
		}

	};








	/**
	 * Handles taps in the latest-posts list. Header rows are subtracted first, so with one header
	 * a tap at position 3 opens item 2; header or footer taps fall outside the list bounds and are
	 * ignored.
	 */
	AdapterView.OnItemClickListener  actpItemClick = new AdapterView.OnItemClickListener(){
	
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			int i = pos - actpListView.getHeaderViewsCount();

			// A null list or an out-of-range index returns without starting anything.
			if(actPostList == null || i >= actPostList.size() || i < 0){
				return;
			}

			LBbsPostInfo info = actPostList.get(i);

			Intent intent = new Intent(HuashuoShequnMainActivity.this,LbbsPostViewActivity.class);
			intent.putExtra("post_id",info.post_id);
			intent.putExtra("kind", info.kind);
			intent.putExtra("user_name", info.userName);
			intent.putExtra("uid", info.uid);
			intent.putExtra("subject", info.subject);
			intent.putExtra("simple", info.simple);
			intent.putExtra("label", 0);

			intent.putExtra("create_time", info.create_time);
			intent.putExtra("distance", info.distance);
			intent.putExtra("tx_id", info.txImgId);
			intent.putExtra("pm", -1);

			startActivity(intent);

		}








	
	};



	/**
	 * Each grid has its own parameters. setMemGridView and setPdGridView write them before
	 * creating the adapters, and the adapters read the item width and height when they inflate a
	 * cell.
	 */
	GridViewParam memGridItemInfo = new GridViewParam();
	GridViewParam pdGridItemInfo = new GridViewParam();


	/**
	 * Created during construction on the main thread, so runnables posted to it from image
	 * callbacks run on the UI thread.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable()
	{
		public void run()
		{

		}
	};






	AdapterView.OnItemClickListener bbsClickLisenter = new AdapterView.OnItemClickListener(){
		public void onItemClick(android.widget.AdapterView<?> parent,
				View view, int position, long id) {
			
			MyLog.d(tag,"pos:"+position);
			position -= listView.getHeaderViewsCount();
			if(position < 0 || position >= bbsList.size()){return;}
			BbsNewsInfo info = bbsList.get(position);	
			
			Intent i = new Intent(HuashuoShequnMainActivity.this, HuashuoShequnMainActivity.class);
			
			i.putExtra("kind_id", info.id);
			i.putExtra("kind", info.kind);
			i.putExtra("user_num", 0);
			i.putExtra("label", 0);
			startActivity(i);
			
		}

	};







	/**
	 * The order matters: window features must be requested before setContentView, and defaultImg
	 * and commImgUtil must exist before init, because initPInfoWidget sets defaultImg on the logo
	 * and initWidget decodes dividers with commImgUtil.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.huashuo_shequn_main);
		// Placeholder drawable that every parsed post and member carries as nmBmp.
		nmBmp = getResources().getDrawable(R.drawable.nm);
		commImgUtil = new CommCutImgUtil(this,200,200);

		kvdb = new SdKeyValueDb(this);
		netApi = new NetApi(this);
		txUtil = new TouxiangUtil(this);

		// defaultImg wraps this bitmap and serves as the logo placeholder until a real logo loads.
		commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);
		defaultImg = new MyBitmapDrawable(commImgUtil.DEFAULT_IMG);

		netPdMImg = new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.attention_usually));

		init();

	}




	/**
	 * Intent extras are read first because the header and title read name, desc and logo.
	 * initWidget must find listView before setEmptyPostList attaches the click listener to it.
	 */
	void init() {
		getIntentInfo();
		initTopView();
		initWidget();
		initTitleArea();
		setEmptyPostList();



		// The request is posted 50 ms later rather than called directly, so onCreate or
		// onNewIntent returns before loading starts.
		updateUiHandler.postDelayed(new Runnable(){
			public void run(){
				getNetData();
			}

		}, 50
		); 

	}

	/**
	 * setIntent makes getIntentInfo read the new extras. init then re-binds every widget and
	 * issues a fresh request for the new community.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		init();

	}

	void getIntentInfo() {
		Intent i = getIntent();
		app_kind = i.getStringExtra("app_kind");
		logo = i.getStringExtra("logo");
		desc = i.getStringExtra("desc");
		name = i.getStringExtra("name");
	}


	/**
	 * When the page was opened with "notify" true, Back finishes this page and opens
	 * HuashuoViewActivity without an animation. Otherwise it behaves as normal.
	 */
	public void onBackPressed() {
		if( getIntent().getBooleanExtra("notify",false)){
			Intent i = new Intent(this, HuashuoViewActivity.class);
			finish();
			startActivityNoAnim(i);
			super.onBackPressed();
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * The lists are cleared before the location is read and the request is sent, so stale rows
	 * vanish at once. The listener is set again on each call before posting.
	 */
	void getNetData() {

		MyLog.d(tag,"into getNetData");

		reInitPos();
		getLocInfo();
		netApi.setListener(netApiLisenter);
		// The uid sent is the stored "ibg_udid" value, and the position is whatever getLocInfo
		// left in gps_lng and gps_lat.
		netApi.postApi(R.string.shequn_index_url,
		"app_kind",app_kind,
		"gps_lng",gps_lng,
		"gps_lat",gps_lat,
		"uid",db_handler.queryOnlyValue("ibg_udid"));	

	}


	/**
	 * Any nonzero argument is replaced by 1.6 dp, while zero is kept. For example, 5 gives 1.6 dp
	 * and 0 gives no divider. The scroll state is saved and restored around the change so the list
	 * keeps its position.
	 */
	void setListViewDividerHeight(int px){

		Parcelable sflv = listView.onSaveInstanceState();
		if(px!=0){ px = ScreenUtil.dip(this,1.6); }
		listView.setDividerHeight(px);
		listView.onRestoreInstanceState(sflv);

	}


	void initTopView() {

		ScreenUtil.getScreenWidth(this);

		initPInfoWidget();

	}



	void initPInfoWidget(){
		logoView = (ImageView)findViewById(R.id.bbs_logo);
		logoView.setBackgroundDrawable(defaultImg);
		nameText = (TextView)findViewById(R.id.name);	
		locAddrText = (TextView)findViewById(R.id.loc_addr);	
		descText = (TextView)findViewById(R.id.desc);	

		downAppText = (TextView)findViewById(R.id.down_app);	
		memNumText = (TextView)findViewById(R.id.mem_num);

		// The empty string is concatenated so that a missing extra shows as the text "null"
		// instead of throwing.
		nameText.setText(""+name);
		descText.setText(""+desc);

		// Tapping the description opens a dialog with its full text, which also covers text that
		// is cut off in the layout.
		descText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String msg = ""+ descText.getText();
				MyAlertDialog.getInstance(HuashuoShequnMainActivity.this).setTitle("社群简介").setMessage(msg).show();
			}

		});

		getLogoImg();

		downAppText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// downUrl is null until a successful response sets "app_url", so taps before then
				// do nothing.
				if(downUrl == null){return;}
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(downUrl));
				// The stock browser component is tried first. If it is missing, the component is
				// cleared so that the system resolves any activity that can view the URL, and a
				// second failure is only printed.
				it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				try{
					startActivity(it);
				}catch(ActivityNotFoundException ex){
					it.setComponent(null);
					try{ startActivity(it); }catch(ActivityNotFoundException e){ e.printStackTrace(); }
				}
			}

		});	
	}


	/**
	 * The user counts as logged in only when a stored "login_phone" exists and equals the stored
	 * "ibg_udid". As a side effect, the call refreshes the ibg_udid field.
	 */
	boolean checkLogined(){
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag,"udid:"+udid+" ibg_udid:"+ibg_udid);
		return udid != null && udid.equals(ibg_udid);
	}


	/**
	 * The content body starts hidden and is revealed by the first response. Each "more" link opens
	 * its list activity with this community's name and app kind.
	 */
	void initWidget() {

		screenUtil = new ScreenUtil(this);
		screenUtil.getScreenWidth(this);

		createAppBtn  = findViewById(R.id.create_app_btn);

		createAppBtn.setOnClickListener(new View.OnClickListener(){
					
					public void onClick(View v) {
						
						Intent i = new Intent(HuashuoShequnMainActivity.this, HuashuoShequnCreatorActivity.class);
						startActivity(i);
						
					}
		});
		
		contentBodyView = findViewById(R.id.content_body);
		contentBodyView.setVisibility(View.GONE);

		listView = (ListView)findViewById(R.id.post_listview);
			listView.setDivider(new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.home_funcion_line)));

		actpListView = (ListView)findViewById(R.id.feed_listview);

			actpListView.setDivider(new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.home_funcion_line)));

		memGridView = (GridView)findViewById(R.id.mem_gridview);

		pdGridView = (GridView)findViewById(R.id.pd_gridview);


		memGridView.setSelector(R.anim.grid_light);
		pdGridView.setSelector(R.anim.grid_light);

		hotpMoreText =  (TextView)findViewById(R.id.post_more); 
		actpMoreText = (TextView)findViewById(R.id.feed_more); 
		memMoreText = (TextView)findViewById(R.id.mem_more); 
		pdMoreText = (TextView)findViewById(R.id.pd_more); 

		hotpMoreText.setOnClickListener(new MoreClickLisenter(LbbsHotPostsActivity.class));
		actpMoreText.setOnClickListener(new MoreClickLisenter(LbbsLastPostsActivity.class));
		memMoreText.setOnClickListener(new MoreClickLisenter(LbbsHotVisitorsActivity.class));
		pdMoreText.setOnClickListener(new MoreClickLisenter(PindaoHotListActivity.class));

		hotpMoreText.setVisibility(View.VISIBLE);

		actpMoreText.setVisibility(View.VISIBLE);
		memMoreText.setVisibility(View.VISIBLE);
		pdMoreText.setVisibility(View.VISIBLE);
		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result); 
		retText = (TextView)findViewById(R.id.ret_info);

		refreshView = findViewById(R.id.refresh);
		// The refresh control inside the failure panel retries the same request.
		refreshView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				getNetData();

			}
		});

	}



	/**
	 * The empty list keeps the click handler's bounds check working before the first response;
	 * processPList later swaps in a new list.
	 */
	void setEmptyPostList() 	
	{
		hotPostList 
		= new ArrayList<LBbsPostInfo>();
		listView.setOnItemClickListener(this);

	}


	/**
	 * The view is cast to ImageViewComm, so the layout must declare bbs_logo with that class. The
	 * logo id "0" and a null pJson both fall back to defaultImg.
	 */
	void getLogoImg() {

		logoView = (ImageView)findViewById(R.id.bbs_logo);
		
		((ImageViewComm)logoView).setImageInfo(logo, true);
		
		MyLog.d(tag,"lbbs-logo img-id:" + logo + " logo-view:"+logoView);

		// When a network logo is chosen, LoadLogoCallback sets the background again once the
		// loader delivers a bitmap.
		Drawable  drawable =  pJson!= null && !logo.equals("0")?
		new MyBitmapDrawable( commImgUtil.getBitmapFromImgidNotCut(logo,new LoadLogoCallback(logoView)) ):
		defaultImg; 
		
		if(drawable !=null){ logoView.setBackgroundDrawable(drawable ); }
	}


	/**
	 * A missing key among "name", "desc", "user_num", "logo" and "app_url" aborts the fields after
	 * it. "addr" has its own try, so its absence still lets "app_url" be read. For example,
	 * "user_num" "120" is shown as "120下载".
	 */
	void  setBbsInfoWidget() {
		MyLog.d(tag,"into setBbsInfoWidget! ret-json:" + retJson);
		if (pJson!= null) {
			try {
				// The title uses the intent's name, not the name returned by the server.
				titleLayout.setTitle(name+"的社群主页");
				nameText.setText("" + pJson.getString("name"));
				descText.setText("" + pJson.getString("desc"));
				memNumText.setText("" +pJson.getString("user_num") +"下载");


				logo = pJson.getString("logo");
				getLogoImg();
				try{ locAddr = pJson.getString("addr");locAddrText.setText(locAddr); }catch(Exception ex){ ex.printStackTrace(); } 
				downUrl = pJson.getString("app_url");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}




	String getNullStr(String str){
		return str==null?"":str;
	}


	/**
	 * A null name becomes an empty string here, so the title reads as the suffix alone. Refresh
	 * clears the lists and reloads; getNetData clears them again on its own.
	 */
	void initTitleArea(){

		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle(getNullStr(name)+"的社群主页");
		titleLayout.setRefreshListener(new OnClickListener() {
					public void onClick(View v) {
						reInitPos();
						getNetData();
					}
		});
		
		titleLayout.setShareListener(this);

		titleLayout.setVisiable(true,true,true);
	}





	/**
	 * The share data is built from the app kind and name taken from the intent.
	 */
	public PortalInfo getPortalInfo()
	{
		return CSSheQun.getPortalInfo(app_kind,name);
	}



	/**
	 * The lists are cleared in place and their adapters notified, because each adapter holds these
	 * same list objects. The views show empty until the new response binds new lists.
	 */
	void reInitPos() {
		if(hotPostList != null){
			hotPostList.clear();
		}
		if(actPostList != null){
			actPostList.clear();
		}

		if(memList != null){
			memList.clear();
		}

		if(bbsList != null){
			bbsList.clear();
		}

		if(bbsList != null){
			bbsList.clear();
		}

		notifyListChanged(listView);
		notifyListChanged(actpListView);
		notifyListChanged(memGridView);
		notifyListChanged(pdGridView);
	}

	/**
	 * Only adapters that are BaseAdapter instances are notified; a null view or a missing adapter
	 * is skipped.
	 */
	private void notifyListChanged(AdapterView<?> v){
		if(v != null && v.getAdapter() instanceof BaseAdapter){
			((BaseAdapter)v.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Each application value is read in its own try. A failed lookup, cast or unboxing is logged
	 * and keeps the previous field value, so one missing key does not block the others.
	 */
	void getLocInfo(){

		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		try { gps_lng = (Double)app.get("gps_lng"); }catch(Exception ex){MyLog.d(tag,"" + (ex!=null?ex.getLocalizedMessage():"null") );}
		try { gps_lat = (Double)app.get("gps_lat"); }catch(Exception ex){MyLog.d(tag,"" + (ex!=null?ex.getLocalizedMessage():"null") );}
		try { loc_addr = (String)app.get("loc_addr"); }catch(Exception ex){MyLog.d(tag,"" + (ex!=null?ex.getLocalizedMessage():"null") );}

		String locInfo = "";
		// no current fix: fall back to the last location stored in the database
		if( (Math.abs(gps_lng)+Math.abs(gps_lat)) < 0.1){
			// The stored values are used only when both strings exist. A string that does not
			// parse as a double counts as 0.0. A stored address that is null, "null" or shorter
			// than 3 characters becomes "未知地点".
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng"); 
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			double d_lng = 0.0;
			double d_lat = 0.0;

			if(MyFormat.isDouble(str_lng)){
				d_lng = Double.parseDouble(str_lng); 
			}
			if(MyFormat.isDouble(str_lat)){
				d_lat = Double.parseDouble(str_lat); 
			}


			loc_addr = db_handler.queryOnlyValue("loc_addr");
			if(str_lng!=null && str_lat!=null){
				gps_lng = d_lng; 
				gps_lat = d_lat; 

				loc_addr = loc_addr==null 
				|| loc_addr.equals("null") 
				|| loc_addr.length()<3 ? "未知地点":loc_addr;
				locInfo = loc_addr + "("+ MyFormat.getDoubleScaleVal(d_lng,2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";
				// Shown once per process; the static flag suppresses the toast on later fallbacks.
				if(!bCheckLocFlag){
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+locInfo,Toast.LENGTH_LONG).show();
				}
				bCheckLocFlag=true;
			}

		}

		// Built with 3 decimals. For example, an address "ab" at 116.3974, 39.9087 gives
		// "未知地点(116.397,39.908)".
		locInfo = loc_addr==null || loc_addr.equals("null") || loc_addr.length()<3 ? "未知地点":loc_addr;
		locInfo  = locInfo + "("+ MyFormat.getDoubleScaleVal(gps_lng,3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")"; 
	}




	/**
	 * On "ret" false the previous list stays in place. Any missing required key throws out of the
	 * loop and the exception is dropped before setAdapter, so the view keeps its old adapter.
	 */
	void processPList(JSONObject json){
		try{
			if(json==null || !json.getBoolean("ret")){
				return;
			}

			JSONArray jarr = json.getJSONArray("hotp_list");
			hotPostList = new ArrayList<LBbsPostInfo>();
			LBbsPostInfo info = null;
			for(int i=0;i<jarr.length();i++){
				JSONObject tmp = jarr.getJSONObject(i);
				info = new LBbsPostInfo();
				info.create_time = tmp.getLong("create_time");
				info.post_id = tmp.getString("post_id");
				info.replyNum =tmp.getLong("reply_num");
				info.sub_reply_num = tmp.getLong("subr_num");
				info.subject = tmp.getString("subject");
				info.uid = tmp.getString("uid");
				info.userName = tmp.getString("user_name");
				info.audioId = tmp.getString("audio_id");
				info.audioLen = tmp.getLong("audio_len");

				info.nmBmp= nmBmp;			

				boolean mark = false;
				// A missing "tx_id" leaves the avatar id null, and the id "0" also means no
				// avatar; both leave tx null.
				try{info.txImgId= tmp.getString("tx_id");}catch(Exception ex){mark=true; }
				if(mark){info.txImgId=null;}

				try{info.hideImg=tmp.getBoolean("img");}catch(Exception ex){ }

				if( tmp.has("loc_addr")){
					info.locAddr = tmp.getString("loc_addr");
				}

				// Flag 0 makes the callback write the loaded bitmap into tx.
				info.tx = info.txImgId!=null && !info.txImgId.equals("0") ?
				new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.txImgId,new LoadImageCallback(info,0)))
				:null;

				// Flag 1 makes the callback write the loaded bitmap into img.
				info.img = info.img_id!=null && !info.img_id.equals("0") ? 
				new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.img_id,new LoadImageCallback(info,1)))
				:null;

				hotPostList.add(info);

			}

			listView.setAdapter(new PostAdapter(this,  hotPostList) );
			ListViewUtils.setListViewHeightBasedOnChildren(listView);

		}catch(Exception ex){}
	}


	/**
	 * The new empty list is created before "ret" is checked, so a failed response leaves
	 * actPostList empty while the view keeps its previous adapter. The click listener is attached
	 * only after a full parse.
	 */
	void processACTPList(JSONObject json){
		try{
			actPostList = new ArrayList<LBbsPostInfo>();
			if(json==null || !json.getBoolean("ret")){
				return;
			}

			JSONArray jarr = json.getJSONArray("actp_list");
			LBbsPostInfo info = null;
			for(int i=0;i<jarr.length();i++){
				JSONObject tmp = jarr.getJSONObject(i);
				info = new LBbsPostInfo();
				info.create_time = tmp.getLong("create_time");
				info.post_id = tmp.getString("post_id");
				info.replyNum =tmp.getLong("reply_num");
				info.sub_reply_num = tmp.getLong("subr_num");
				info.subject = tmp.getString("subject");
				info.uid = tmp.getString("uid");
				info.userName = tmp.getString("user_name");
				info.audioId = tmp.getString("audio_id");
				info.audioLen = tmp.getLong("audio_len");
				
				info.nmBmp= nmBmp;
				
				boolean mark = false;
				try{info.txImgId= tmp.getString("tx_id");}catch(Exception ex){mark=true; }
				if(mark){info.txImgId=null;}
				
				try{info.hideImg=tmp.getBoolean("img");}catch(Exception ex){ }
				
				if( tmp.has("loc_addr")){
					info.locAddr = tmp.getString("loc_addr");
				}
				
				info.tx = info.txImgId!=null && !info.txImgId.equals("0") ?
						new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.txImgId,new LoadImageCallback(info,0)))
					:null;
				info.img = info.img_id!=null && !info.img_id.equals("0") ? 
						new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.img_id,new LoadImageCallback(info,1)))
						:null;

				actPostList.add(info);
			}

			actpListView.setAdapter(new PostAdapter(this,  actPostList) );
			ListViewUtils.setListViewHeightBasedOnChildren(actpListView);

			actpListView.setOnItemClickListener(actpItemClick);

		}catch(Exception ex){ex.printStackTrace();}
	}



	/**
	 * The grid is laid out even when parsing fails, so an empty list gives it a height of 0.
	 */
	void processMemList(JSONObject json){
		processMemList(json,"mem_list");
		setMemGridView();
	}

	void processMemList(JSONObject json,String listKey){

		// The field is assigned before any early return, so memList is never left null here;
		// setMemGridView and the click handler depend on calling size() and get() on it.
		List<PindaoMemInfo>memList = new ArrayList<PindaoMemInfo>();
		this.memList = memList;

		if(json == null ){return;}

		try{
			if(!json.getBoolean("ret")){return;}

			JSONArray jarr = json.getJSONArray(listKey);
			for(int i=0;i<jarr.length();i++){
				JSONObject tmp = jarr.getJSONObject(i);
				PindaoMemInfo info = new PindaoMemInfo();

				// "pm", "creator" with "create_time", "distance" and "save_time" are optional.
				// "uid", "name" and "tx_id" are required, and a missing one stops parsing while
				// keeping the items already added.
				if(tmp.has("pm")){ info.pm = tmp.getInt("pm");}
				info.uid = tmp.getString("uid");
				info.name = tmp.getString("name");	
				info.nmBmp = nmBmp;

				info.tx_id = tmp.getString("tx_id");

				info.bCreator = false;
				try{ if(tmp.has("creator")){ info.bCreator =tmp.getBoolean("creator");  info.createTime = tmp.getLong("create_time");   }   }catch(Exception ex){};
				try{ info.distance = tmp.getLong("distance"); }catch(Exception ex){};
				try{ info.jiaTime = tmp.getLong("save_time"); }catch(Exception ex){};

				info.tx = info.tx_id!=null && !info.tx_id.equals("0") ?
						new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id,new LoadMemImageCallback(info)))
						:null;

				memList.add(info);

			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}



	/**
	 * Five columns across the screen width minus 7 dp on each side. Each cell is one column wide
	 * and 21 dp taller for the caption.
	 */
	void setMemGridView(){
		memGridItemInfo.gridColumn = 5;
		memGridView.setNumColumns(memGridItemInfo.gridColumn);
		memGridView.setHorizontalSpacing(screenUtil.dip(2));
		memGridView.setVerticalSpacing(screenUtil.dip(2));

		// For example, with a 1080 px screen where 7 dp is 21 px and 21 dp is 63 px: 1080 - 42 =
		// 1038, the item width is 1038 / 5 = 207 and the height is 207 + 63 = 270.
		int scrollViewW = ScreenUtil.SCREEN_WIDTH-ScreenUtil.dip(this,7)*2;
		memGridItemInfo.itemHeight = (int)(scrollViewW/memGridItemInfo.gridColumn) + ScreenUtil.dip(this,21);
		memGridItemInfo.itemWidth = (int)(scrollViewW/memGridItemInfo.gridColumn);

		// grid height: number of rows times item height
		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)memGridView.getLayoutParams();
		// Rounds the row count up: 12 members give (12 + 4) / 5 = 3 rows, so with 270 px cells the
		// grid is 810 px tall.
		l.height =(memList.size()+memGridItemInfo.gridColumn-1)/memGridItemInfo.gridColumn * memGridItemInfo.itemHeight;;
		memGridView.setLayoutParams(l);
		
		memGridView.setAdapter(new MemAdapter(this, memList));

		memGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The position indexes memList directly because the grid has no header rows.
				PindaoMemInfo info = memList.get(position);

				Intent i = new Intent(HuashuoShequnMainActivity.this,LbbsUserHomeActivity.class);
				i.putExtra("uid",info.uid);
				i.putExtra("name",info.name);
				i.putExtra("tx_id",info.tx_id);

				startActivity(i);

			}

		});


	}


	/**
	 * On "ret" false nothing changes. A null response still builds an empty list and lays out a
	 * grid of height 0. Every entry must carry "kind", "id", "img_id" and "desc".
	 */
	void processNetPdList(JSONObject json){
		try{

			if(json!=null && !json.getBoolean("ret")){
				return;
			}

			bbsList =new ArrayList<LbbsNewsActivity.BbsNewsInfo>();

			if(json!=null && json.getBoolean("ret")){
				LbbsNewsActivity.BbsNewsInfo info = null;
				bbsList = new ArrayList<LbbsNewsActivity.BbsNewsInfo>();
				JSONArray jarr = json.getJSONArray("pd_list");
				for(int i=0;i<jarr.length();i++){
					info = new LbbsNewsActivity.BbsNewsInfo();
					JSONObject tmp = jarr.getJSONObject(i);
					info.kind = tmp.getString("kind");
					info.id = tmp.getString("id");
					info.img_id = tmp.getString("img_id");
					info.tips = tmp.getString("desc");
					// The loader's bitmap is wrapped at once. LoadImgListener swaps in the real
					// image when it arrives and refreshes the grid.
					info.img = new MyBitmapDrawable(commImgUtil.getBitmapFromImgid(info.img_id,new LoadImgListener(info)));
					bbsList.add(info);

				}

			}

			setPdGridView();

		}catch(Exception ex){
			ex.printStackTrace();
		}


	}

	/**
	 * Four columns. Cells are 31 dp taller than wide for the caption and 5 dp narrower than a
	 * column.
	 */
	void setPdGridView(){ 
		pdGridItemInfo.gridColumn = 4;
		pdGridView.setNumColumns(pdGridItemInfo.gridColumn);
		pdGridView.setHorizontalSpacing(screenUtil.dip(2));
		pdGridView.setVerticalSpacing(screenUtil.dip(2));

		// With the same 1038 px as the member grid, where 31 dp is 93 px and 5 dp is 15 px: column
		// width 1038 / 4 = 259 by integer division, height 259 + 93 = 352, width 259 - 15 = 244.
		int scrollViewW = ScreenUtil.SCREEN_WIDTH-ScreenUtil.dip(this,7)*2;
		pdGridItemInfo.itemHeight = (int)(scrollViewW/pdGridItemInfo.gridColumn + ScreenUtil.dip(this,31));
		pdGridItemInfo.itemWidth = (int)(scrollViewW/pdGridItemInfo.gridColumn) - ScreenUtil.dip(this,5);
		

		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)pdGridView.getLayoutParams();
		// Six channels give (6 + 3) / 4 = 2 rows, so with 352 px cells the grid is 704 px tall.
		l.height =(bbsList.size()+pdGridItemInfo.gridColumn-1)/pdGridItemInfo.gridColumn * pdGridItemInfo.itemHeight;;
		pdGridView.setLayoutParams(l);
		
		pdGridView.setAdapter(new PDAdapter(this, bbsList));

		pdGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				BbsNewsInfo info = bbsList.get(position);

				Intent i = new Intent(HuashuoShequnMainActivity.this, LbbsMainCardListActivity.class);
				i.putExtra("kind_id", info.id);
				i.putExtra("kind", info.kind);
				startActivity(i);
			}

		});

	}


	/**
	 * Handles taps in the hot-post list. Headers are subtracted and out-of-range taps ignored, the
	 * same as in the latest-posts handler.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		int i = position-listView.getHeaderViewsCount();

		MyLog.d(tag,"list-pos:::"+i+" list-size:"+(hotPostList!=null?hotPostList.size():0));
		if(hotPostList == null || i >= hotPostList.size() || i < 0){
			return;
		}

		LBbsPostInfo info = hotPostList.get(i);


		Intent intent = new Intent(this,LbbsPostViewActivity.class);
		intent.putExtra("post_id",info.post_id);
		intent.putExtra("kind", info.kind);
		intent.putExtra("user_name", info.userName);
		intent.putExtra("uid", info.uid);
		intent.putExtra("subject", info.subject);
		intent.putExtra("simple", info.simple);
		intent.putExtra("label", 0);
		
		intent.putExtra("create_time", info.create_time);
		intent.putExtra("distance", info.distance);
		intent.putExtra("tx_id", info.txImgId);
		intent.putExtra("pm", -1);

		startActivity(intent);
	}



	/**
	 * Stores a loaded bitmap on a post: flag 0 writes the avatar (tx), any other flag writes the
	 * image. A null bitmap clears that slot.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		LBbsPostInfo info =null;
		int flag = 0;

		public LoadImageCallback(LBbsPostInfo info,int flag) {
			this.info = info;
			this.flag = flag;
		}

		public void loadedImage(Bitmap bm) {
			if (info != null){
				if(bm == null){
					if(flag==0){
						info.tx = null;
					}else{
						info.img = null;
					}
				}else{
					Drawable  bmp = new MyBitmapDrawable(bm);
					if(flag==0){
						info.tx = bmp;
					}else{
						info.img = bmp;
					}
				}

				updateUiHandler.post(new Runnable() {
					public void run() {
					}
				});

			}

		}
	}





	/**
	 * Stores a member's avatar and then notifies the member grid through updateUiHandler, so the
	 * adapter is touched on the UI thread. A null bitmap clears tx, and MemAdapter then draws the
	 * default avatar.
	 */
	public class LoadMemImageCallback implements SelnotiaLoadImageCallback {
		PindaoMemInfo info =null;

		public LoadMemImageCallback(PindaoMemInfo info) {
			this.info = info;
		}

		public void loadedImage(Bitmap bm) {
			if (info != null) {

				if(bm == null){
					info.tx = null;
				}else{
					info.tx = new MyBitmapDrawable(bm);
				}

				updateUiHandler.post(new Runnable() {
					public void run() {

						MemAdapter adapter = (MemAdapter) memGridView.getAdapter();
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}

					}
				});

			}

		}
	}




	/**
	 * Writes only the avatar slot of a post; a null bitmap clears it.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback {
		LBbsPostInfo info =null;

		public LoadTxImageCallback(LBbsPostInfo info) {
			this.info = info;
		}

		public void loadedImage(Bitmap bm) {
			if (info != null) {

				if(bm == null){
					info.tx = null;
				}else{
					Drawable  bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}

				updateUiHandler.post(new Runnable() {
					public void run() {

					}
				});

			}

		}
	}



	/**
	 * Only a non-null bitmap replaces the background, so a failed load keeps whatever drawable the
	 * view already shows.
	 */
	public class LoadLogoCallback implements SelnotiaLoadImageCallback {
		View img = null;

		public LoadLogoCallback(View imgTmp) {
			img = imgTmp;
		}

		public void loadedImage(Bitmap bm) {
			if (img != null && bm!=null) {
				Drawable  bmp = new MyBitmapDrawable(bm);
				img.setBackgroundDrawable(bmp);
			}

		}
	}

	/**
	 * Binds members to grid cells. The list is cast to ArrayList, so callers must pass one, as
	 * processMemList does.
	 */
	class MemAdapter extends BaseAdapter {

		public String tag = "PostAdapter-TAG";

		protected Context context;

		protected ArrayList<PindaoMemInfo> list;

		protected LayoutInflater layoutInflater;

		public MemAdapter(Context mContext, List<PindaoMemInfo> list) {
			super();
			this.context = mContext;
			this.list = (ArrayList<PindaoMemInfo>)list;
			this.layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PindaoMemInfo info = list.get(position);

			ViewHolder viewHolder = null;


			if (convertView == null){
				convertView = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
				viewHolder = new ViewHolder();

				viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
				viewHolder.innerTips = (TextView) convertView.findViewById(R.id.inner_tips);
				viewHolder.newsNumText = (TextView) convertView.findViewById(R.id.news_num);

				viewHolder.imgArea = convertView.findViewById(R.id.img_area);
				viewHolder.imgView = (ImageView)convertView.findViewById(R.id.img);

				// The image area is squared to the computed item width only when a cell is
				// inflated. Recycled cells keep that size, which is why setMemGridView must run
				// before this adapter is built.
				setImgAreaParam(viewHolder.imgArea,memGridItemInfo.itemWidth);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.newsNumText.setVisibility(View.GONE);
			
			// The distance is cast to int before formatting, so values beyond the int range wrap
			// around.
			viewHolder.innerTips.setText(MyFormat.getFriendlyDistance((int)info.distance));
			
			// The default avatar is written back into the item, so later binds reuse the same
			// drawable until the loader replaces it.
			info.tx = info.tx ==null?new MyBitmapDrawable(txUtil.DEFAULT_IMG):info.tx;
			viewHolder.imgView.setBackgroundDrawable(info.tx);

			viewHolder.titleText.setText(info.name);

			return convertView;
		}

		private class ViewHolder {

			TextView titleText = null;
			TextView innerTips = null;
			TextView newsNumText = null;
			ImageView imgView = null;
			View imgArea = null;
		}
	}


	
	/**
	 * Binds channels to grid cells. Each new cell gets the computed width and height from
	 * pdGridItemInfo, and each bind clears the image-area background and hides both the tips and
	 * the count.
	 */
	class PDAdapter extends BaseAdapter
	{

		public String tag = "MMemAdapter-TAG";

		protected Context context;

		protected ArrayList<BbsNewsInfo> list;

		protected LayoutInflater layoutInflater;

		public PDAdapter(Context mContext, List<BbsNewsInfo> list)
		{
			super();

			this.context = mContext;
			this.list = (ArrayList<BbsNewsInfo>)list;
			this.layoutInflater = LayoutInflater.from(mContext);
		}

		public int getCount()
		{
			return this.list.size();
		}

		public Object getItem(int paramInt)
		{
			return this.list.get(paramInt);
		}

		public long getItemId(int paramInt)
		{
			return paramInt;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			BbsNewsInfo info = (BbsNewsInfo)this.list.get(position);

			ViewHolder viewHolder = null;


			if (convertView == null){
				convertView = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
				viewHolder = new ViewHolder();

				viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
				viewHolder.innerTips = (TextView) convertView.findViewById(R.id.inner_tips);
				viewHolder.newsNumText = (TextView) convertView.findViewById(R.id.news_num);

				viewHolder.imgArea = convertView.findViewById(R.id.img_area);
				viewHolder.imgView = (ImageView)convertView.findViewById(R.id.img);

				setImgAreaParam(viewHolder.imgArea,pdGridItemInfo.itemWidth);
				
				convertView.setLayoutParams(new AbsListView.LayoutParams(pdGridItemInfo.itemWidth,pdGridItemInfo.itemHeight));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.imgArea.setBackgroundDrawable(null);
			viewHolder.innerTips.setVisibility(View.GONE);
			viewHolder.newsNumText.setVisibility(View.GONE);
			// The caption shows the channel's kind string, and the image is whatever drawable the
			// channel currently holds.
			viewHolder.titleText.setText(info.kind);
			
			viewHolder.imgView.setBackgroundDrawable(info.img);

			return convertView;
		}

		private class ViewHolder {

			TextView titleText = null;
			TextView innerTips = null;
			TextView newsNumText = null;
			ImageView imgView = null;
			View imgArea = null;
		}
	}



	/**
	 * Binds posts to rows. The reply count is the sum of direct and sub replies: 3 and 2 show "5",
	 * while a sum of 0 hides the count.
	 */
	class PostAdapter extends BaseAdapter {

		public String tag = "PostAdapter-TAG";

		protected Context context;

		protected ArrayList<LBbsPostInfo> list;

		protected LayoutInflater layoutInflater;

		public PostAdapter(Context mContext, List<LBbsPostInfo> list) {
			super();
			this.context = mContext;
			this.list = (ArrayList<LBbsPostInfo>)list;
			this.layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LBbsPostInfo info = (LBbsPostInfo) list.get(position);

			ViewHolder viewHolder = null;


			if (convertView == null){
				convertView = layoutInflater.inflate(R.layout.pindao_main_post_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.time);
				viewHolder.haveImg = convertView.findViewById(R.id.have_img);	
				viewHolder.haveVoice = convertView.findViewById(R.id.have_voice);	
				viewHolder.numText = (TextView) convertView.findViewById(R.id.num);	
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			

			// Both markers are reset on each bind so a recycled row does not keep the icons of its
			// previous post.
			viewHolder.haveImg.setVisibility(View.GONE);
			viewHolder.haveVoice.setVisibility(View.GONE);


			String numStr = info.replyNum + info.sub_reply_num > 0 ?"<font color=#FD6C01>"+"["+(info.replyNum + info.sub_reply_num) + "]</font>":"";        

			if(info.replyNum + info.sub_reply_num > 0){
				viewHolder.numText.setVisibility(View.VISIBLE);
			}else{
				viewHolder.numText.setVisibility(View.GONE);
			}

			viewHolder.numText.setText(""+(info.replyNum+ info.sub_reply_num));
			
			// The subject is parsed as HTML, so markup sent by the server is rendered.
			viewHolder.titleText.setText( Html.fromHtml(info.subject));

			// posts from the last 24 hours show their time in red
			if(info.create_time > (System.currentTimeMillis()/1000) - 24*3600){
				// create_time is in seconds and is multiplied by 1000 for the formatter. A post
				// created 3600 s ago is newer than now minus 86400 s and turns red.
				String str = "<font color=red>" + TimeTool.getFriedlyTimeStr3((long)info.create_time * 1000)+ "</font>"; 
				viewHolder.timeText.setText(   Html.fromHtml(str));
			}else{
				viewHolder.timeText.setText(TimeTool.getFriedlyTimeStr3((long)info.create_time * 1000));
			}

			// The voice marker appears only for a numeric audio id above 0; "0" or a non-numeric
			// id leaves it hidden.
			if( MyFormat.isNumber(info.audioId) && Integer.parseInt(info.audioId) > 0 ){
				viewHolder.haveVoice.setVisibility(View.VISIBLE);
			}
			// The image marker follows the optional "img" flag read during parsing.
			if( info.hideImg){
				viewHolder.haveImg.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private class ViewHolder {

			View haveImg;
			View haveVoice =null;
			TextView titleText = null;
			TextView timeText = null;
			TextView numText = null;

		}

	}

	/**
	 * The default of 6 columns is always overwritten by the grid setup before use.
	 */
	class GridViewParam{
		int gridColumn = 6;
		int itemHeight;
		int itemWidth;
	}

	/**
	 * Opens the given list activity with this community's name and app kind, plus "user_start" set
	 * to true.
	 */
	class MoreClickLisenter implements OnClickListener{
		Class<?> cls = null;

		public MoreClickLisenter(Class<?> c){
			cls = c;	
		}

		public void onClick(View v) {
			Intent i = new Intent(HuashuoShequnMainActivity.this,cls);
			i.putExtra("name",name);
			i.putExtra("app_kind",app_kind);
			i.putExtra("user_start",true);
			startActivity(i);

		}
	}

	
	/**
	 * Stores a loaded channel image and notifies the channel grid. A null bitmap is ignored, so
	 * the placeholder stays.
	 */
	class LoadImgListener implements SelnotiaLoadImageCallback{
		BbsNewsInfo info = null;
		
		public LoadImgListener(BbsNewsInfo info){
			this.info = info;
		}
		
		public void loadedImage(Bitmap tm){
			
			if(tm == null || info == null){return;}
			
			info.img = new MyBitmapDrawable(tm);
			
					PDAdapter adapter = (PDAdapter) pdGridView.getAdapter();
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
			
		}
		
	}
	

	
	
	/**
	 * Makes the image area an iW by iW square, reusing the existing params when present. The
	 * params are cast to RelativeLayout.LayoutParams, so the area must sit in a RelativeLayout. A
	 * null view is only logged.
	 */
	void setImgAreaParam(View imgArea,int iW){
		if(imgArea != null){
		RelativeLayout.LayoutParams l2 =  (RelativeLayout.LayoutParams)imgArea.getLayoutParams();
		if(l2==null){
			l2 =  new RelativeLayout.LayoutParams(iW,iW);
		}else{
			l2.width = iW;
			l2.height = iW;
		}
		
		imgArea.setLayoutParams(l2);
		}else{
			MyLog.d(tag,"imgArea:"+imgArea);
		}
	}
	
	
}
