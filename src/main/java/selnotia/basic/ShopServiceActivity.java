/*
 * Shows one shop's menu of goods and services, loaded from the server ten items per page as the
 * list scrolls, under a header with the shop's logo, notice, address and distance. Shop details
 * come from the intent extras; if any are missing they come from cached JSON in the local
 * database, and failing that from a network request. Each network callback stores its JSON in a
 * field and posts a Runnable to updateUiHandler, which parses the data and redraws. The flags
 * bLoading, bInfoLoading and bLoading2 allow only one request of each kind at a time. Chosen
 * quantities live in the shared ShopServiceInfo objects, which the list adapter, the goods dialog
 * and the order builders all read. The phone button dials the shop and logs the call in the
 * background; the order path validates the contact, posts the order and opens the order detail
 * screen when the order succeeds.
 */
package selnotia.basic;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.ShopWh32ImgUtil;
import selnotia.util.GPSTool;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import selnotia.widget.ImageViewComm;
import selnotia.widget.LoadingStatusLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own item-click and scroll listener, but updateUI attaches both to the list only
 * after a page has loaded successfully.
 */
public class ShopServiceActivity extends SelnotiaBaseActivity implements OnItemClickListener,OnScrollListener {

	public static String tag = "ShopServiceActivity-TAG";
	private ShopServiceInfoAdapter shopServiceInfoAdapter;

	/**
	 * Every item loaded so far, across all pages, appended by getServiceListInfo. It is null
	 * before the first successful page and after reInitPos. Its objects hold the quantities the
	 * user has chosen.
	 */
	private List<ShopServiceInfo> shopServiceInfoList;
	private List<ShopServiceInfo> shopServiceInfoListTemp;
	
	WebView serviceListView;
	
	/**
	 * Rebuilt by getDingDanList on each call and holds only the items whose quantity is above
	 * zero.
	 */
	List<ServiceSimpleInfo> serviceSimpleInfoList;
	ServiceSimpleInfoAdapter serviceSimpleInfoAdapter = null;
	
	private ListView listView = null;
	
	View  buyServiceListView = null;  //订购服务控件。
	View buyAddressView = null;  //修改地址信息
	
	AlertDialog buyAddressDialog = null; //编辑页面
	AlertDialog buyServiceDialog = null; //加载服务列表和地址。
	
	LoadingStatusLayout loadingStatus = null;
	View loading = null;
	TextView     loadText = null;
	View loadResultView = null;
	TextView  retText = null;
    ImageView refreshView = null;
    
    /**
     * True while a page request is in flight. It is set in getServiceList and cleared by
     * mUpdateResults, or by the catch in getServiceListInfo.
     */
    boolean bLoading = false;
    /**
     * Set once getDialogWidget has found the order dialog's text views; onResume checks it before
     * writing to them.
     */
    boolean bInitDialogWidget = false;
    
    View goodsView = null;
    TextView goodsNameText, priceText, numText, descText;
    ImageView goodsImgView;
    
    AlertDialog goodsDialog = null;
    
    View minusView, plusView;  //点点-.累加+。
    
	View shopInfoView = null;

    ImageView shopLogoView = null;
    TextView shopNameText = null;
    TextView shopNoticeText = null;
    TextView shopEtcText = null;
    TextView distanceText = null;
    TextView moreInfoText = null;
    
    /**
     * Order total from the last getDingDanList, sent as the order's money field.
     */
    Double  money = 0.0;
    	
	protected Intent intent = null;
	SelnotiaDb selnotiaDb = null;
	
	String shop_id = null;
	String img_id = null;
	/**
	 * Default only; getIntentInfo replaces it with the intent extra, which may be null.
	 */
	String keywords = "外卖";
	String shop_name = null;
	String shop_notice = null;
	String shop_address = "";
	String distance ="";
	String shop_phone = null;
	
	boolean bSelect = false;
	int iSelectCnt = 0;
	
    /**
     * Zero means unknown. getLocInfo treats a sum of absolute values below 0.1 as unset and
     * reloads the coordinates from preferences.
     */
    double gps_lng = 0;
	double gps_lat = 0;
	
	double shop_lng = 0;
	double shop_lat = 0;
	
	String loc_addr = null;
	
    /**
     * Last page response. The HTTP callback writes it and mUpdateResults reads it on the handler's
     * thread.
     */
    JSONObject retJson = null;
    
    Drawable  shopImg = null;
    
    /**
     * Zero-based index of the next page to request. The value -2 means the server has no more
     * pages, and getServiceList then does nothing.
     */
    int pno = 0;
    
    /**
     * A page with fewer items than this ends paging.
     */
    int page_len = 10;
    
    /**
     * List size taken just before a page request. It decides between full-screen and footer
     * loading views and sets the scroll position restored afterwards.
     */
    int last_item_cnt = 0;
    
    ShopWh32ImgUtil shopImgUtil = null;
    ShopWh32ImgUtil serviceImgUtil = null;
    
	/**
	 * Shared by the underlined address text and the view_map button; opens the map screen for this
	 * shop.
	 */
	OnClickListener  viewMapListener = new OnClickListener(){
		public void onClick(View v){

			Intent intent = new Intent(ShopServiceActivity.this, ShopMapActivity.class);
			intent.putExtra("shop_id",shop_id);
			intent.putExtra("shop_name",shop_name);

			startActivity(intent);
		}
	};
	    
	TextView  titleText = null;


  	String name=null;
  	String phone=null;
  	String user_addr=null;
  	
  	/**
  	 * Posted after the shop-info request returns, so getShopInfo can touch widgets on the
  	 * handler's thread.
  	 */
  	final Runnable mUpdateInfoResults = new Runnable() {
 		   public void run() {
 		       updateInfoUI();
 		   }
 		};

 		
    JSONObject  retInfoJson = null;
 	
    boolean bInfoLoading = false;
  	
  	/**
  	 * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
  	 * the UI thread. Every network callback posts here, so widget updates run on that thread.
  	 */
  	final Handler updateUiHandler = new Handler();
    
     /**
      * Appends the parsed page, redraws, and only then clears bLoading, so scroll events during
      * the redraw cannot start another request.
      */
     final Runnable mUpdateResults = new Runnable() {
        public void run() {
            getServiceListInfo(retJson);
        	updateUI();
            loading.setVisibility(View.GONE);
            bLoading = false;
        }
     };
  	
    
    /**
     * Handles the order response, then clears bLoading2 so the retry button can submit again.
     */
    final Runnable mXiadanResults = new Runnable() {
         public void run() {
        	 dealWithXiadanRet();
             bLoading2 = false;
         }
      };
      
      /**
       * Opens the contact address list with request code 2; onActivityResult re-reads the contact
       * when it returns with data.
       */
      OnClickListener editAddrListener = new OnClickListener(){
  		public void onClick(View v){
  			Intent i = new Intent(ShopServiceActivity.this,UserAddrListActivity.class);
  			startActivityForResult(i,2);
  		}
  	};
  	
  	

  	
	View loading2 = null;
	View loadResultView2 = null;
	TextView  retText2 = null;
    ImageView refreshView2 = null;
    /**
     * True while an order post is in flight; xiadan ignores further calls until mXiadanResults
     * clears it.
     */
    boolean bLoading2 = false;
    
    /**
     * Filled from the address dialog's text views by checkUserAddressInfo, then read by
     * getDingganList and the address edit dialog.
     */
    String userName;   
    String userAddress;   
    String userPhone;
    
    JSONObject xiaDanRetJson = null;

    TextView userNameText, userPhoneText, userAddressText;
    TextView buyAddressText, editAddrText;
    TextView allInfoText, numberText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_service2);
		
		// Shop logos and item images use separate loaders, each with its own default bitmap.
		shopImgUtil = new ShopWh32ImgUtil(this);
		shopImgUtil.DEFAULT_IMG = shopImgUtil.decodeImageRes(R.drawable.shop_g_1);

		serviceImgUtil = new ShopWh32ImgUtil(this);
		serviceImgUtil.DEFAULT_IMG = serviceImgUtil.decodeImageRes(R.drawable.shop_service_g_1);
		
		// Runs before getIntentInfo so the user's coordinates are set when cached shop info
		// computes the distance.
		getLocInfo();
		
		intent = this.getIntent();
		
		getIntentInfo();
		setTitle(shop_name+"的服务菜单");
		listView = (ListView) findViewById(R.id.list);
		MyLog.d(tag,"listView:"+listView);
		
		// initWidget adds the footer and fills the header, so listView must already be found.
		initWidget();
		
		initTitleArea();

		initGoodsWidget();
		// Created before getServiceList, whose HttpAsyn uses it.
		selnotiaDb = new SelnotiaDb(this);

		  bindButtonListener();
		  // Starts paging from page 0 with an empty list.
		  reInitPos();
		  getServiceList();
	}
	
    /**
     * Resets paging: the next getServiceList requests begin 0, and the list and adapter are
     * rebuilt from nothing.
     */
    void reInitPos(){
    	
    	
    	shopServiceInfoList = null;
    	shopServiceInfoAdapter = null;
    	pno = 0;
    	last_item_cnt = 0;
    	
    	
    }
	
	/**
	 * Takes the shop fields from the extras; the distance extra is read under the key "distiance".
	 * If the address, notice, phone, name or image id is missing, it fills them from the cache, or
	 * else starts a network fetch that fills them later.
	 */
	public void getIntentInfo(){
		shop_id=intent.getStringExtra("shop_id");
		keywords=intent.getStringExtra("keywords");
		shop_name=intent.getStringExtra("shop_name");
		img_id = intent.getStringExtra("img_id");
		distance = intent.getStringExtra("distiance");
		shop_notice=intent.getStringExtra("shop_notice");
		shop_phone=intent.getStringExtra("shop_phone");
		shop_address=intent.getStringExtra("shop_address");

		img_id = intent.getStringExtra("img_id");
		
		// A single missing field is enough to replace all of them from the cache or the server.
		if ( shop_address == null || shop_notice == null || shop_phone == null || shop_name == null || img_id == null ){
			
			  boolean bFlag = initShopInfoFromCache();
			  
			  if ( bFlag == false ){ //从网络中获取商家信息。
				  getShopInfoFromNetWork();
			  }
		}
		
	}
		
	public void initWidget(){

		loadingStatus = new LoadingStatusLayout(this);
		// The footer shows loading, load-more and error states below the items.
		listView.addFooterView(loadingStatus);
		// The footer retry keeps pno and the loaded items, so it asks again for the page that
		// failed.
		loadingStatus.setRefreshListener(new OnClickListener(){
            public void onClick(View v) {
            	getServiceList();
            }
        });

		loading = findViewById(R.id.loading);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
        refreshView = (ImageView)findViewById(R.id.refresh);
		
        // The full-screen refresh clears the list and paging before reloading from page 0.
        refreshView.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	reInitPos();
            	getServiceList();
            }
        });

        shopInfoView = findViewById(R.id.shop_info);
        // Opens the shop detail screen with the same extras this screen received, including the
        // "distiance" key.
        shopInfoView.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
    			Intent intent = new Intent(ShopServiceActivity.this, ShopInfoActivity.class);
    			intent.putExtra("shop_id",shop_id);
    			intent.putExtra("keywords",keywords);
    			intent.putExtra("shop_name",shop_name);
    			intent.putExtra("distiance",distance);
    			intent.putExtra("img_id",img_id);
    			ShopServiceActivity.this.startActivity(intent);
            }
        });
        
        shopLogoView = (ImageView)findViewById(R.id.shop_logo);
        shopNameText = (TextView)findViewById(R.id.shop_name);
        shopNoticeText = (TextView)findViewById(R.id.shop_notice);
        shopEtcText = (TextView)findViewById(R.id.shop_etc);
        distanceText = (TextView)findViewById(R.id.distance);
        moreInfoText = (TextView)findViewById(R.id.more_info);

        initWidgetVal();		
	}
	
    /**
     * Copies the shop fields into the header. It runs once during creation and again when shop
     * info arrives from the network.
     */
    void initWidgetVal(){
    	
    	
    	// A literal "null" string from JSON is shown as an empty address.
    	shop_address = (shop_address==null || shop_address.equals("null"))? "" : shop_address;
    	
		// An img_id of null or "0" uses the bundled shop drawable; otherwise the loader returns a
		// bitmap now, and DownShopLogo sets the downloaded logo when it arrives.
		shopImg = (img_id == null || img_id.equals("0")) ?  getResources().getDrawable(R.drawable.shop_g) : new MyBitmapDrawable(shopImgUtil.getCommBmp(img_id,new DownShopLogo()));
		// Without a name, the shop is shown by its ID.
		shop_name = shop_name==null ? "商家(ID:" + shop_id + ")" : shop_name;
    	
    	((ImageViewComm)shopLogoView).setImageInfo(img_id,true);
    	
		if ( shopImg != null ){
			shopLogoView.setBackgroundDrawable(shopImg);
		}

		if ( shop_name != null ){
			shopNameText.setText(shop_name);
		}
		
		if ( shop_notice != null ){
			shopNoticeText.setText(shop_notice);
		}
		
		if ( shopEtcText != null ){
			// The address is underlined and prefixed with "@", and clicking it opens the map
			// below.
			shopEtcText.setText(Html.fromHtml("<u>"+"@"+shop_address+"</u>"));
		}
		
		if ( distanceText != null ){
			distanceText.setText(distance);
		}
		
		if ( moreInfoText != null ){
			moreInfoText.setText("");
		}
		
		
		if ( shopEtcText != null ){
			shopEtcText.setOnClickListener(viewMapListener);
		}
		
		if (titleText != null){
		   titleText.setText("商品菜单 | " + shop_name);
		}
		
    }
	
    /**
     * Shows the custom title bar: the back button finishes the activity, and refresh_list asks for
     * the next page.
     */
    void initTitleArea(){
  	  
  	  View titleAreaView = findViewById(R.id.title_area);
  	  if ( titleAreaView != null ){
  		  titleAreaView.setVisibility(View.VISIBLE);
  	  }
  	  
       View retBtn = findViewById(R.id.ret_btn);
  	   
  	  titleText = (TextView)findViewById(R.id.inner_title);
  	  
  	  if (titleText != null){
  	      titleText.setText("商品菜单 | " + shop_name);
  	  }
  	   
  	  if ( retBtn != null ){
  		   retBtn.setOnClickListener(new OnClickListener(){
  	          public void onClick(View v) {
  	              finish();
  	          }
  	       });
  	  }

     	View refreshListView = findViewById(R.id.refresh_list);
     	
     	if ( refreshListView != null ){
     		refreshListView.setVisibility(View.VISIBLE);
     		// This reload does not reset paging. Once pno is -2 or a request is in flight, the
     		// click has no effect.
     		refreshListView.setOnClickListener(new OnClickListener(){
     			public void onClick(View v){
     				getServiceList();
     			}
     		});
     	}

    }


    /**
     * Reads the last saved longitude, latitude and address from SharedPrefUtils only while the
     * coordinates are still unset. Both strings must parse as doubles before the coordinates
     * change.
     */
    void getLocInfo(){
        
		if ( Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1 ){
			
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
		    String str_lng = SharedPrefUtils.getInstance().getLongitude();
		    String str_lat = SharedPrefUtils.getInstance().getLatitude();
		    loc_addr = SharedPrefUtils.getInstance().getAddress();
			
			if ( MyFormat.isDouble(str_lng) && MyFormat.isDouble(str_lat) ){
				gps_lng = Double.parseDouble(str_lng);
				gps_lat = Double.parseDouble(str_lat);
				
				loc_addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr;
			}
			
		}			
						
		// Runs even when the coordinates were already set, so loc_addr becomes the placeholder
		// place name whenever it is null, "null" or shorter than three characters.
		loc_addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr;
		
    }
    
   /**
    * Loads the contact sent with the call log from the keys "user-name", "user-phone" and
    * "p-user-address". Missing values become empty strings.
    */
   void getUserInfoOldValue(){
    	
    	name = selnotiaDb.queryOnlyValue("user-name");
    	phone = selnotiaDb.queryOnlyValue("user-phone");
    	user_addr = selnotiaDb.queryOnlyValue("p-user-address");
    	
    	name = name == null ? "" : name;
    	phone = phone == null ? "" : phone;
    	user_addr =user_addr == null ? "" : user_addr;
    	
    }

	/**
	 * Returns true only if JSON cached under "shop_info:" plus the shop id parses and has all five
	 * string fields. Coordinates are optional, and without them the distance is left as it was.
	 */
	boolean initShopInfoFromCache(){
    	
    	boolean bFlag = false;
    	
    	
    	String json_str = db_handler.queryOnlyValue("shop_info:"+shop_id);
		if ( json_str != null ){
			
			JSONObject json = null;
			
			try{
				
				json = new JSONObject(json_str);
				shop_name = json.getString("name");
		    	shop_notice = json.getString("notice");
		    	shop_address = json.getString("address");
		    	shop_phone = json.getString("phone");
		    	img_id = json.getString("img_id");
		    	
		    	try{

		    		shop_lng = json.getDouble("gps_lng");
		    		shop_lat = json.getDouble("gps_lat");
		    		
		    		// Distance comes from GPSTool.calcDistance between shop and user, cast to int
		    		// and formatted by MyFormat.getFriendlyDistance.
		    		distance = MyFormat.getFriendlyDistance((int)GPSTool.calcDistance(shop_lng,shop_lat,gps_lng,gps_lat));
		    		
		    		
		    	}
		    	catch(Exception ex1){}
		    	
		    	bFlag = true;
		    	
			}
			catch(Exception ex1){}
				
		}
    	
		return bFlag;
		
    }
			
		
		void updateInfoUI(){
	 		  		  
	 		getShopInfo(retInfoJson);
	 		
		}
    
		/**
		 * bInfoLoading stops a second fetch while one is running. The callback clears the flag and
		 * posts mUpdateInfoResults. Because the post goes to the UI thread, the result is handled
		 * only after onCreate has found the header widgets.
		 */
		protected void getShopInfoFromNetWork(){

			if ( bInfoLoading == false ){  //防止重复调用。
				
				bInfoLoading = true;
				
		  		MyLog.d(tag,"get shop_info from remote-server!");

				  String url = httpUtil.getUrl(R.string.shop_info_url);
				  MyLog.d(tag,"url:"+url);

				  HttpAsyn  asyn = new HttpAsyn(db_handler);
				  asyn.getJsonByPostFunc(url,new HttpAsynCallback(){
					   public void dealWithData(JSONObject json) {
					   			bInfoLoading = false;
					   			retInfoJson = json;
					   			updateUiHandler.post(mUpdateInfoResults);
					   }
				  },"shop_id",shop_id,"from","user");
			
			}

		}

		/**
		 * On a response with "ret" true, this copies the shop fields, recomputes the distance if
		 * coordinates are present, caches the raw JSON for initShopInfoFromCache and refreshes the
		 * header. Otherwise it shows a toast with the server's "msg" when a response exists.
		 */
		protected void getShopInfo(JSONObject json){

			
			try{
				
				if ( json != null && json.getBoolean("ret") ){
				  	shop_name = json.getString("name");
				  	shop_notice = json.getString("notice");
				  	shop_address = json.getString("address");
				  	shop_phone = json.getString("phone");
				  	img_id = json.getString("img_id");
				  	
				  	try{

				  		shop_lng = json.getDouble("gps_lng");
				  		shop_lat = json.getDouble("gps_lat");
				  		
				  		distance = MyFormat.getFriendlyDistance((int)GPSTool.calcDistance(shop_lng,shop_lat,gps_lng,gps_lat));
				  	}
				  	catch(Exception ex1){}
				  	
				  	boolean bSave = saveShopInfoToCache(shop_id,json.toString());

				  	MyLog.d(tag,"save shop_info to dbcache:"+bSave);
				  	
				  	initWidgetVal();
				  		
					MyLog.d(tag,"get-shop-info from network success!");

				}
				else{
					
					Toast.makeText(this,"获取商家信息失败！"+(json != null ? "原因:" + json.getString("msg") : ""), Toast.LENGTH_SHORT).show();
				}
				
			}
			catch(Exception ex){
				MyLog.d(tag,ex.getMessage());
			}
		  	
		}

    /**
     * Redraws after a page response. On success it rebuilds the adapter over the whole list and
     * restores the scroll position. On failure it shows an error full-screen on the first page or
     * in the footer on later pages.
     */
    void updateUI() {
    	
    	try{
    	
    	loadingStatus.hideAllView();
    	loadResultView.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);

        if (retJson != null && retJson.getBoolean("ret") ) {
        	
            // A new adapter is created on every page, so the position is restored with
            // setSelection below.
            shopServiceInfoAdapter = new ShopServiceInfoAdapter(this,shopServiceInfoList);
            listView.setAdapter(shopServiceInfoAdapter);
            listView.setOnItemClickListener(this);
            listView.setOnScrollListener(this);
            
            // Example: ten items were shown before the request, so last_item_cnt is 10 and the
            // list jumps to index 9, the last old item.
            int i = last_item_cnt > 0 ? last_item_cnt - 1 : 0 ;
            
            if ( shopServiceInfoList != null && shopServiceInfoList.size() > 0 ){
            	listView.setSelection(i);
            }
          	
            // The load-more footer appears only while more pages may exist.
            if ( pno != -2 ){        
            	loadingStatus.showLoadingMore();
            }
        	
        }
        else{
            
        	if ( last_item_cnt <= 0 ){
	        	String ret = retJson != null ? "原因：" + retJson.getString("msg") : "";
	
	          	retText.setText("无法获取商品菜单！" + ret);
	            loadResultView.setVisibility(View.VISIBLE);
	        }
	        else {
	        	
	        	// A failed later page with "not_have" true means the list is complete, so paging
	        	// stops silently instead of showing an error.
	        	if ( retJson != null && retJson.getBoolean("not_have") ){
	        		pno = -2; //不在加载更多。
	        	}
	        	else{
		            String s = retJson != null ? "原因：" + retJson.getString("msg") : "";
		            loadingStatus.showResultView("无法获取商品菜单！" + s);
	        	}
	        }
            

        }
        
       loading.setVisibility(View.GONE); //总是关闭loading.
      
    	}
    	catch(Exception ex){
    		MyLog.d(tag, "" + ex.getLocalizedMessage());
    	}
        
    }
    
    /**
     * Requests the next page unless paging is finished or a request is already running. This makes
     * repeated calls from scrolling and refresh buttons harmless.
     */
    protected void getServiceList(){
    	
    	if ( pno != -2 ){
    		
    		MyLog.d(tag,"bLoading:"+bLoading);
    		if ( bLoading == false ){
    			
    			bLoading = true;
    			
    			  last_item_cnt =  shopServiceInfoList == null ? 0 : shopServiceInfoList.size();
    	  		
    	  		loadResultView.setVisibility(View.GONE);
    	  		
    	  		// The first page uses the full-screen loading view; later pages show loading in
    	  		// the footer.
    	  		if ( last_item_cnt <= 0 ){
    	  			  loading.setVisibility(View.VISIBLE);
    	  		}
    	  		else{
    	  			 loadingStatus.showLoading();
    	  		}
    		
    			  String url = httpUtil.getUrl(R.string.shop_services_url);
    			  MyLog.d(tag,"url:"+url);
    			  HttpAsyn  asyn = new HttpAsyn(selnotiaDb);
    			  // Example: with pno 2 and page_len 10 the post asks for begin 20, len 10.
    			  asyn.getJsonByPostFunc(url,new HttpAsynCallback(){
    				   	public void dealWithData(JSONObject json) {
    				   		retJson = json;
    				   		updateUiHandler.post(mUpdateResults);
    				   	}
    			  		},
    					"shop_id",shop_id,
    					"begin",(pno * page_len),
    					"len",page_len
    			  );
    			
    		}
    		
    	}
    }

    /**
     * Turns a successful response's "list" array into ShopServiceInfo items appended to the list,
     * then advances pno or ends paging. Responses without "ret" true change nothing.
     */
    void getServiceListInfo(JSONObject json) {
        try {
        	
          if( json != null && json.getBoolean("ret") ) {
        	  
      			JSONArray jarr = json.getJSONArray("list");
      			
      		  if(shopServiceInfoList==null){
      			shopServiceInfoList = new ArrayList<ShopServiceInfo>();
      		  }
      		  
      		  if ( jarr != null ){
		      		for(int i=0;i<jarr.length(); i++){
		      			JSONObject tmp = jarr.getJSONObject(i);
		      			ShopServiceInfo info = new ShopServiceInfo();
		      			info.setName(tmp.getString("name"));
		      			// Every item starts with quantity "0"; the goods dialog changes it.
		      			info.setNumber("0");
		      			// Display price, e.g. price 12 and unit "份" give "￥12/份". The raw price is
		      			// kept separately for totals.
		      			info.setPrice("￥"+tmp.getString("price") +"/"+tmp.getString("unit"));
		      			// get() with string concatenation accepts a numeric or string service_id.
		      			info.setServiceId(""+tmp.get("service_id"));
		      			info.setUnit(tmp.getString("unit"));
		      			info.setPriceVal(tmp.getString("price"));
		      			
		      			
		      			String img_id = tmp.getString("img_id");
		      			
		      			info.img_id = img_id;

		      			System.currentTimeMillis();
		      			
		      			// An img_id of null or "0" uses the launcher icon. Otherwise
		      			// LoadImageCallback swaps in the downloaded image and refreshes the list.
		      			Drawable  tmpBm = (img_id == null || img_id.equals("0")) ? getResources().getDrawable(R.drawable.ic_launcher) : new MyBitmapDrawable(serviceImgUtil.getCommBmp(img_id,new LoadImageCallback(info)));
		      			
		      			info.setImg(tmpBm);
		      			
		       			// The "info" description is optional; a missing key leaves it unset.
		       			try{
		      				info.setInfo(tmp.getString("info"));
		      			}catch(Exception ex2){}
		       			
		      			shopServiceInfoList.add(info);
		      		}
      		  } //jarr != null
      
      			
      			// A full page of 10 moves to the next page. Example: 10 items set pno from 0 to 1,
      			// then 4 items set pno to -2.
      			if ( jarr != null && jarr.length() >= page_len )
      			{
      				pno ++ ;
      			}
      			else{
      				pno = -2;  //没有更多了
      			}
            
          }
        }catch(Exception ex){
        	MyLog.d(tag,""+ (ex != null ? ex.getLocalizedMessage() : "null"));
        	bLoading = false;
        }
    }

    /**
     * True when any loaded item has a quantity above zero. Quantities that do not parse are
     * skipped.
     */
    boolean isSelected(){
    	
    	if ( shopServiceInfoList != null ){
    		for(int i = 0; i < shopServiceInfoList.size(); i ++ ){
    			
    			ShopServiceInfo info = shopServiceInfoList.get(i);
    			if ( info != null ){
    				try{
    					if ( Integer.parseInt(info.getNumber()) > 0 ){
    						return true;
    					}
    					
    				}catch(Exception e){}
    				
    			}
    		}
    	}
    	
    	return false;
    }
    
   /**
    * Treats the user as logged in only when the stored "login_phone" equals the stored "ibg_udid".
    * Otherwise it opens the login screen with request code 1 and returns false; that request's
    * result calls getIbgUdid.
    */
   boolean checkLogined(){
	   
     	boolean bFlag = true;
		
		String udid = db_handler.queryOnlyValue("login_phone");  //如果为空。表明没有设置登陆手机。
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag,"udid:"+udid+" ibg_udid:"+ibg_udid);
		
		if ( udid==null || udid.equals(ibg_udid) == false ){  //没有登陆过。
				
			Toast.makeText(this,getResources().getString(R.string.not_login_info2),1).show();
				
	        Intent intent = new Intent(this,UserLoginActivity.class);
			startActivityForResult(intent,1);
				
				bFlag = false;
		 }
	
    	return bFlag;
    	
    }
    
   /**
    * Sends the call log off the UI thread. saveInPhone runs before the count check, so it is tried
    * up to four times: the count goes 0, 1, 2, 3 after each failure.
    */
   class SaveInPhoneLogThread extends Thread{
  	  public void run(){
  		  int iCnt = 0;
  		  while( saveInPhone() == false && iCnt < 3 )
  			  iCnt ++;
  		}
    }
	

	void bindButtonListener(){
		  
		  View imBtn = findViewById(R.id.service_im);
		  
		  TextView buyBtn = (TextView)findViewById(R.id.buyIt);
		  
		  View takePhoneBtn = findViewById(R.id.take_phone_btn);
		  
		  View viewMapView = findViewById(R.id.view_map);
		  
		  imBtn.setOnClickListener(new OnClickListener(){
			 	public void onClick(View arg0) {
			 	        Intent intent = new Intent(ShopServiceActivity.this,HttpImActivity.class);
			 			
			 			intent.putExtra("shop_id",shop_id);
			 			intent.putExtra("shop_name",shop_name);
			 			intent.putExtra("notice",shop_notice);
			 			intent.putExtra("img_id",img_id);
			 			
			 			ShopServiceActivity.this.startActivity(intent);
			 	}
		   });
		 
		  takePhoneBtn.setOnClickListener(new OnClickListener(){
			  
	             public void onClick(View v) {
	 	           try{
	 		           // The || short-circuits. checkLogined runs only after the free calls are
	 		           // used up, and freeCall counts every press.
	 		           if ( freeCall() == true || checkLogined() == true ){
		      			   new SaveInPhoneLogThread().start();
		           		
			        	   
		      			try{
	
			       		    // ACTION_DIAL opens the dialer with the shop's number. Any exception
			       		    // while starting it shows a permission toast.
			       		    Uri uri = Uri.parse("tel:"+shop_phone);
			       			
			       	   Intent intent = new Intent( Intent.ACTION_DIAL,uri);
			       			   
		       			   ShopServiceActivity.this.startActivity(intent);
		       			
		      		    }
			       		catch(Exception ex2){
		       			     Toast.makeText(ShopServiceActivity.this,"您限制了拨打电话的权限！",1).show();
		       		    }
			           
	 		         }
	 	           }
	 	           catch(Exception ex1){}

	             }
	        });
		    
		    
		  // This button only shows an information dialog with an empty OK handler; it does not
		  // open the order dialog.
		  buyBtn.setOnClickListener(new OnClickListener(){
			 	public void onClick(View arg0) {
			 	
				        AlertDialog.Builder builder = new Builder(ShopServiceActivity.this);
				        builder.setTitle("暂不支持订单功能")
				               .setMessage("暂不支持直接下订单功能，请您直接拨打该商家的电话号码。拨打按钮为左下角的绿色按钮！")
				               .setPositiveButton("确定", new DialogInterface.OnClickListener(){
	                                public void onClick(DialogInterface dialog, int which){}
				               }).show();
				      
			 		}
			 	
			 	
			  });
		  
		  
		  viewMapView.setOnClickListener(viewMapListener);
		  
	}

    /**
     * Counts dial presses in the "selnotia.shuiji.namespace" preferences. It returns true while
     * the count before this press is below the free_call_times resource. Example: with 3 free
     * calls, presses with counts 0, 1 and 2 are free, and the fourth press needs login.
     */
    boolean freeCall(){
    	
		int freeTimes = this.getResources().getInteger(R.integer.free_call_times);
        String PREFS_NAME = "selnotia.shuiji.namespace";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor  editor = settings.edit();
	    int called_times = settings.getInt("called_times" , 0);
	    
		MyLog.d(tag, "called_times:" + called_times); 
		
	    editor.putInt("called_times" , called_times + 1);
		editor.commit();
		
		return called_times < freeTimes;
    }
	
    /**
     * Posts the caller's location, contact and session with the shop id and phone, and returns the
     * response's "ret". The call returns its JSON directly, which is why it runs on
     * SaveInPhoneLogThread.
     */
    boolean saveInPhone(){
    	
    	boolean bFlag = false;
    	
    	String url = httpUtil.getUrl(R.string.in_phone_log_url);
    	
    	MyLog.d(tag,"url:"+url);
    	
    	getLocInfo();
    	getUserInfoOldValue();
    	
  	  JSONObject  json= HttpPostJson.getJson(url,
			  "gps_lng",gps_lng,
			  "gps_lat",gps_lat,
			  "gps_addr",loc_addr,
			  "phone_uid",ibg_udid,
			  "name",name,
			  "phone",phone,
			  "user_addr",user_addr,
			  "shop_id",shop_id,
			  "shop_phone",shop_phone,
			  "s_id",session_id,
			  "s_udid",ibg_udid
  			  );
  	  
  	  try{
  		  MyLog.d(tag,"save-in-phone-json:" + json);
  		   // A null response throws here and is caught, so the result is false and the thread
  		   // retries.
  		   bFlag = json.getBoolean("ret");
  	  }
  	  catch(Exception ex){}
    	
  	  return bFlag;
  	  
    }
    
/**
 * Finds the text views in both inflated order layouts and hooks up the edit link. It does nothing
 * unless both layouts exist, and it sets bInitDialogWidget only after all views are found.
 */
void getDialogWidget(){
	
    if ( buyServiceListView != null && buyAddressView != null ){

		userNameText = (TextView) buyAddressView.findViewById(R.id.chenghu);
		userPhoneText = (TextView) buyAddressView.findViewById(R.id.phone);
		userAddressText = (TextView) buyAddressView.findViewById(R.id.address);
		
		editAddrText = (TextView) buyServiceListView.findViewById(R.id.edit_address);
		buyAddressText =  (TextView) buyServiceListView.findViewById(R.id.buy_address);
		// Shows an underlined blank as a placeholder until getDialogValue writes the contact.
		buyAddressText.setText(Html.fromHtml("<u>"+"                 "
				+"</u>"));

		allInfoText =  (TextView) buyServiceListView.findViewById(R.id.all_info);
		
		numberText =  (TextView) buyServiceListView.findViewById(R.id.number);
		
        editAddrText.setOnClickListener(editAddrListener);
        
        bInitDialogWidget = true;
    }
    
}

/**
 * Copies items with quantity above zero into serviceSimpleInfoList, totals them into money, and
 * shows the total, the number of kinds and the total units in the order dialog.
 */
void getDingDanList(){
	
	Double sum = 0.0;
	int iCnt = 0;
	int iNumCnt = 0;
	
	serviceSimpleInfoList = new ArrayList<ServiceSimpleInfo>();
	for (int i = 0; i < shopServiceInfoList.size(); i ++ ){
		if (Integer.parseInt(shopServiceInfoList.get(i).getNumber()) > 0 ){
			iCnt ++;
			ShopServiceInfo info = shopServiceInfoList.get(i);
			ServiceSimpleInfo tmp = new ServiceSimpleInfo();
			tmp.setName(info.getName());

			tmp.setNumber(info.getNumber());
			tmp.setPrice(info.getPriceVal());
			tmp.setServiceId(info.getServiceId());
			tmp.setUnit(info.getUnit());

			iNumCnt += Integer.parseInt(info.getNumber());
			
			// Line cost is the raw price times the quantity, e.g. "2.5" times 3 gives 7.5.
			Double money =  Double.parseDouble(info.getPriceVal()) * Integer.parseInt(info.getNumber());
			
			sum += money;
			
 			serviceSimpleInfoList.add(tmp);
		}
	}
	
	this.money = sum;
	allInfoText.setText("￥"+sum);
	
	numberText.setText("种类:"+iCnt + "  数量:" + iNumCnt);
	
	serviceSimpleInfoAdapter = new ServiceSimpleInfoAdapter(buyServiceListView.getContext(),serviceSimpleInfoList);
	
	ListView listView = (ListView)buyServiceListView.findViewById(R.id.list);

	listView.setAdapter(serviceSimpleInfoAdapter);
	
}

/**
 * Loads the default recipient from "p-user-name", "p-user-phone" and "p-user-address" into the
 * edit views and the underlined summary. If any value is empty, it sends the user to the address
 * list with request code 0.
 */
void getDialogValue(){

	String userName = selnotiaDb.queryOnlyValue("p-user-name");
	String userPhone = selnotiaDb.queryOnlyValue("p-user-phone");
	String userAddress = selnotiaDb.queryOnlyValue("p-user-address");
	
	if ( userName == null )
	    userName = "";
	if ( userPhone == null )
		userPhone = "";
	if ( userAddress == null )
	    userAddress = "";

	userNameText.setText(userName);
	userPhoneText.setText(userPhone);
	userAddressText.setText(userAddress);
	
	String showText = userName + "," + userPhone + "," + userAddress;
	
	buyAddressText.setText(Html.fromHtml("<u>("+showText+")"+"</u>"));  //underline
	buyAddressText.setOnClickListener(editAddrListener);

	if ( userName.equals("") || userPhone.equals("") || userAddress.equals("")){
			
		Toast.makeText(this,"默认收货人为空，将进入编辑页面",1).show();
		
        try{
        	// Pauses the calling thread 1500 ms before the address list is started.
        	Thread.sleep(1500);
        }catch(Exception ex){}
			
		
		Intent intent = new Intent(this,UserAddrListActivity.class);
			
		startActivityForResult(intent,0);
			
	}
	
}

/**
 * Only results that return data are handled. Requests 0 and 2 re-read the contact into the dialog,
 * and request 1 reloads the udid after login.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	if ( data != null ){
	
	  MyLog.d("dbg","onActivityResult: req:" + requestCode + " ret:" + resultCode + " intent:" + data);
	  if ( requestCode == 0 ){
		  
		  getDialogValue();
		  
	  }
	  else if ( requestCode == 1 ){
		  
		  getIbgUdid(); //重新获取 udid
		  
	  }
	  else if (requestCode == 2 ){
		  getDialogValue();
	  }
	  
	  
	}
	
}

@Override
public void onResume(){
	super.onResume();
	// getDialogValue writes to the order dialog's views, which exist only after getDialogWidget
	// has run.
	if ( bInitDialogWidget ){
	   getDialogValue();
	   getIbgUdid();
	}
}


/**
 * Builds the contact edit dialog on first use and reuses it afterwards. "Modify" saves the contact
 * only if it passes validation, then updates the summary.
 */
void showModBuyAddressDailog(){
	
	  if ( buyAddressDialog == null ){
      
        AlertDialog.Builder builder = new Builder(this);
        builder.setTitle("修改订单联系人信息");
        builder.setView(buyAddressView);
        
        builder.setPositiveButton("修改",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	opDialog(dialog,true);
                	boolean bFlag = modUserAddressInfo();
                	if ( bFlag ){
                		// Uses the fields that checkUserAddressInfo filled while validating.
                		String showText = userName + "," + userPhone + "," + userAddress;
                		buyAddressText.setText(Html.fromHtml("<u>"+showText+"</u>"));
                	}
                	else{
                		opDialog(dialog,false);
                	}
                }

              }
        );
        
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		opDialog(dialog,true);
            	}

              }
        );
        
        buyAddressDialog = builder.create();
	  }
	  
	  if ( buyAddressDialog != null )
	     buyAddressDialog.show();  
	  else{  //尚未设置,需要设置。
		  Toast.makeText(this,"无法编辑联系人信息：未知错误",Toast.LENGTH_SHORT).show();
	  }
	  
}

/**
 * Finds the order dialog's loading and result views. The retry icon resubmits the order through
 * xiadan. Loading and retry start hidden.
 */
void getBuyWidget(){
	
	if ( buyServiceListView != null ){
		
		loading2 = (LinearLayout)buyServiceListView.findViewById(R.id.loading);
		loadResultView2 = buyServiceListView.findViewById(R.id.load_result);
		retText2 = (TextView)buyServiceListView.findViewById(R.id.ret_info);
		refreshView2 = (ImageView)buyServiceListView.findViewById(R.id.refresh);
        refreshView2.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                xiadan();
            }
        });
        
        loading2.setVisibility(View.GONE);
        refreshView2.setVisibility(View.GONE);
	}
	
}

/**
 * Inflates both order layouts, then binds their views before filling the contact and the order
 * summary; getDialogValue and getDingDanList write to those views. "Confirm" submits through
 * xiadan, and the dialog is closed later by dealWithXiadanRet on success.
 */
void shopBuyServiceInfo(){


        AlertDialog.Builder builder = new Builder(this);
      
        LayoutInflater factory = LayoutInflater.from(this);
        buyServiceListView = factory.inflate(R.layout.buy_service, null);   
        buyAddressView = factory.inflate(R.layout.buy_address, null);

        getDialogWidget();
        
        getBuyWidget();
        
        getDialogValue(); //获取初始化值。
        getDingDanList();
        
        builder.setTitle("确认订单");
        builder.setView(buyServiceListView);
        
        builder.setPositiveButton("确定下单",
                new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  opDialog(dialog,false);
                  xiadan();
              }

            }
        );
        
        builder.setNegativeButton("取消",
              new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
                    opDialog(dialog,true);
                }

              }
        );
        

		buyServiceDialog = builder.create();  
        
		buyServiceDialog.show();    

}

/**
 * Reads the contact from the edit views into the fields. The name needs at least two characters,
 * the trimmed phone must pass PhoneUserFormat.checkPhone, and the address needs at least three
 * characters. The first failure shows a toast and returns false.
 */
boolean checkUserAddressInfo(){
	
	boolean bFlag = true;
	
	userName = userNameText.getText().toString();
	userPhone = userPhoneText.getText().toString();
	userPhone = userPhone != null ? userPhone.trim() : userPhone;
	userAddress = userAddressText.getText().toString();
	
	if ( userName == null || userName.length() < 2 ){
		Toast.makeText(this, "错误的联系人称呼", Toast.LENGTH_SHORT).show();
		bFlag = false;
	}
	else if ( userPhone == null || PhoneUserFormat.checkPhone(userPhone) == false ) {
		Toast.makeText(this, "错误的联系人电话号码", Toast.LENGTH_SHORT).show();
		bFlag = false;
	}
	else if ( userAddress == null || userAddress.length() < 3 ) {
		Toast.makeText(this, "错误的联系人地址信息", Toast.LENGTH_SHORT).show();
		bFlag = false;
	}
	
	
	return bFlag;
}

/**
 * Saves the contact only after validation, under "user-name", "user-phone" and "user-address".
 */
boolean modUserAddressInfo(){
	
	boolean bFlag = false;
	
	if ( checkUserAddressInfo() == false ){
	}
	else{
		bFlag = true;
		selnotiaDb.forceSaveKeyValue("user-name",userName,"");
		selnotiaDb.forceSaveKeyValue("user-phone",userPhone,"");
		selnotiaDb.forceSaveKeyValue("user-address",userAddress,"");
	}
	
	return bFlag;
}

/**
 * Builds the order JSON: the contact, the money from getDingDanList, the shop and udid, and a list
 * of service_id and number for items with quantity above zero. Any exception shows a toast and
 * returns null.
 */
JSONObject getDingganList(){
 
	JSONObject json = null;
	try{
	   json = new JSONObject();
	   json.put("phone",userPhone);
	   json.put("user",userName);
	   json.put("address",userAddress);
	   json.put("money",money);
	   json.put("shop_id",shop_id);
	   json.put("note","");
	   json.put("udid",""+ibg_udid);
	   
	   JSONArray jarr = new JSONArray();
	   for (int i = 0; i < shopServiceInfoList.size(); i ++ ){
			if (Integer.parseInt(shopServiceInfoList.get(i).getNumber()) > 0 ){
				ShopServiceInfo info = shopServiceInfoList.get(i);
				JSONObject tmp = new JSONObject();
			
				tmp.put("service_id",info.getServiceId());
				tmp.put("number",Integer.parseInt(info.getNumber()));
	 			jarr.put(tmp);
			}
			
		}
	   
	    json.put("list",jarr);
	}
	catch(Exception ex){
		MyLog.d(tag,""+ex.getMessage());
		Toast.makeText(this, "下单失败", 1).show();
		json = null;
	}
	
	return json;
	
}

/**
 * Validates the contact, builds the order and posts it as the "order_info" string with the
 * caller's location. bLoading2 blocks a second post until the response is handled.
 */
void xiadan(){
	
	if ( checkUserAddressInfo() == false ){ //错误的地址信息。
	}
	else{
		
		JSONObject json = getDingganList();
		
		if ( bLoading2 == false ){
			
			bLoading2 = true;
			
			loading2.setVisibility(View.VISIBLE);
			loadResultView2.setVisibility(View.GONE);
			
			String url = httpUtil.getUrl(R.string.shop_order_url);
			MyLog.d(tag,"url:"+url);
			
			getLocInfo();
			
			 HttpAsyn  httpAsyn  = new HttpAsyn(selnotiaDb);
			 httpAsyn.getJsonByPostFunc(url,new HttpAsynCallback(){
	  			public void dealWithData(JSONObject json) {
					   
		  			xiaDanRetJson = json;
		  			
			  			updateUiHandler.post(mXiadanResults);
		  			}
			   },
	  			"order_info",json.toString(),
				"gps_lng",gps_lng,
				"gps_lat",gps_lat,
				"loc_addr",loc_addr,
				"phone_uid",ibg_udid
	  		 );

		}
  		
	}
}

/**
 * A response with "ret" true dismisses the order dialog, opens the order detail screen with the
 * returned "order_id" and finishes this screen. Any other response shows the server's "msg" in the
 * dialog's result area and in a toast.
 */
protected void dealWithXiadanRet(){
	
    try{
    	loading2.setVisibility(View.GONE);
  	if ( xiaDanRetJson != null && xiaDanRetJson.getBoolean("ret") ){
  		if ( buyServiceDialog != null )  {
  			opDialog(buyServiceDialog, true);
  			buyServiceDialog.dismiss();
  			
  		}
  		Toast.makeText(this, "下单成功，请耐心等待商家回应...",Toast.LENGTH_LONG).show();
  		
  		Intent intent = new Intent(this,MyOrderInfoActivity.class);  //查看订单详情。
  		intent.putExtra("order_id",xiaDanRetJson.getString("order_id"));
  		startActivity(intent);
  		
  		this.finish();
  		
  	}
  	else{
  		String ret = xiaDanRetJson != null ? "原因："+xiaDanRetJson.getString("msg") : "";
  		 retText2.setText("下单失败单失败！" + ret);
		  loadResultView2.setVisibility(View.VISIBLE);
		  Toast.makeText(this, "下单失败！"+ret,0).show();
  	}
  	
    }catch(Exception ex){
    	MyLog.d(tag, ""+(ex!= null ? ex.getMessage() : "null"));
    	
    }
  	
}

/**
 * Fires when the last row, the footer included, is visible, and asks for the next page.
 * getServiceList's guards turn repeated calls into no-ops.
 */
public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
		int totalItemCount) {
	
	if ( (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 ){
		getServiceList();
	}
	
}

public void onScrollStateChanged(AbsListView arg0, int arg1) {
	
}



@Override
public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
	
	MyLog.d(tag,"into onItemOnclick:" + position + "," + id + "  minus:" + R.id.minus );
	// The footer row has position equal to the item count, so clicks on it are ignored.
	if ( position >= shopServiceInfoList.size() ){
		return;
	}
	ShopServiceInfo info = shopServiceInfoList.get(position);
	
	showGoodsDialog(info);
    
}

/**
 * Builds the single goods dialog once. showGoodsDialog refills it for each item that is clicked.
 */
void initGoodsWidget(){
	
    AlertDialog.Builder builder = new Builder(this);
	 
    LayoutInflater factory = LayoutInflater.from(this);
    goodsView = factory.inflate(R.layout.shop_service_item3, null);   
    
    goodsImgView = (ImageView)goodsView.findViewById(R.id.ServiceImg);
    minusView = goodsView.findViewById(R.id.minus);
    plusView =  goodsView.findViewById(R.id.plus);
    
    goodsNameText = (TextView)goodsView.findViewById(R.id.name);
    priceText = (TextView)goodsView.findViewById(R.id.price);
    numText = (TextView)goodsView.findViewById(R.id.number);
    descText = (TextView)goodsView.findViewById(R.id.desc);

    builder.setTitle("查看商品、服务:");
    builder.setView(goodsView);
    
    builder.setPositiveButton("确定",
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
          });
    
	goodsDialog = builder.create();
    
}

/**
 * Lowers the quantity of the bound item but never below zero, updates the dialog count, and
 * refreshes the list rows.
 */
class MyMinusListener implements OnClickListener{
	
	ShopServiceInfo info = null;

    public MyMinusListener(ShopServiceInfo info){
    	this.info = info;
    }
    
	public void onClick(View v) {
		
		int iNum = Integer.parseInt(info.getNumber());
		
		iNum = iNum > 0 ? iNum -1 : iNum;
		info.setNumber(""+iNum);
		numText.setText("" + iNum);
		
		MyLog.d(tag, "minus-onclick:" + iNum);
		shopServiceInfoAdapter.notifyDataSetChanged();
	}
	  
	  
}

/**
 * Raises the quantity of the bound item by one, treating a negative value as zero first. Example:
 * "0" becomes 1.
 */
class MyPlusListener implements OnClickListener{

	ShopServiceInfo info = null;
	
    public MyPlusListener(ShopServiceInfo info){
    	this.info = info;
    }
	
	public void onClick(View v) {
		
		int iNum = Integer.parseInt(info.getNumber());
		
		iNum = iNum < 0 ? 0 : iNum ;
		iNum++;
		
		info.setNumber(""+iNum);
		numText.setText(""+iNum);
		
		MyLog.d(tag, "plus-onclick:" + iNum);
		shopServiceInfoAdapter.notifyDataSetChanged();
		
	}
	  
	  
}


/**
 * Fills the shared dialog from the item and binds fresh +/- listeners to it, so the buttons change
 * only the item being shown.
 */
void showGoodsDialog(ShopServiceInfo info){
	
	if ( info != null ){
		
		goodsImgView.setImageDrawable(info.getImg());
		goodsNameText.setText(""+info.getName());
		priceText.setText(info.getPrice());
		numText.setText(""+info.getNumber());
		
		String tmp = info.getInfo();
		
		tmp = tmp == null ? "" : tmp;
		
		descText.setText(tmp);
		
		minusView.setOnClickListener(new MyMinusListener(info));
		plusView.setOnClickListener(new MyPlusListener(info));

	    goodsDialog.show();
	    
	}
	
}

/**
 * When an item's image finishes downloading, it stores the image on the item and posts a list
 * refresh to the UI handler so the row redraws.
 */
public class LoadImageCallback implements SelnotiaLoadImageCallback{
	ShopServiceInfo info = null;
	
	public LoadImageCallback(ShopServiceInfo info){
		this.info = info;
	}
	
	public void loadedImage(Bitmap bm) {
  	  if ( bm != null && info != null ){
          Drawable bmp = new MyBitmapDrawable(bm); 
           info.setImg(bmp);
           updateUiHandler.post(new Runnable(){
   			public void run(){
   				if ( shopServiceInfoAdapter != null ){
   					shopServiceInfoAdapter.notifyDataSetChanged();
   				}
   			}
           });
    	  }  		
				
		}
		
}

/**
 * Replaces the header logo background with the downloaded bitmap; a null bitmap keeps the default.
 */
public class DownShopLogo implements SelnotiaLoadImageCallback{
    public void loadedImage(Bitmap tm){
  	  if ( tm != null ){
  		  MyBitmapDrawable logo = new MyBitmapDrawable(tm);
  	      shopLogoView.setBackgroundDrawable(logo);
  	  }
    }
}

}
