/*
 * Shows one shop's details, first from a locally cached JSON copy and then from a server reply
 * that also refreshes that cache, and lets the user collect or uncollect the shop, open its map,
 * chat, buy and phone it. onCreate binds the views, fills them from the cache through
 * initShopInfo, then starts getShopInfo; the reply is parsed into the shared text fields and
 * handed to the UI thread through updateUiHandler, where updateUI either calls setWidgetValue or
 * shows the failure. The bLoading flag is shared by the fetch, collect and cancel-collect flows,
 * so a tap that starts one of them returns early while another is pending. A phone tap spends a
 * free call or requires a login, then dials and starts a thread that reports the call with
 * location and user details.
 */
package selnotia.basic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.emoji.CSShop;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.ImageViewComm;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

/**
 * Registers itself as the title bar's share listener in initTitleArea.
 */
public class ShopInfoActivity extends SelnotiaBaseActivity
    implements CSShareLayout.CSShareLinsenter{
	
	public static String tag="ShopInfoActivity-TAG";
	
	protected Intent intent=null;
	/**
	 * shop_id keys the cached entry and is sent with every request on this screen.
	 */
	String shop_id=null;
	String keywords=null;
	
	TextView titleText = null;
	
	ImageView imgView;
	View takePhoneView = null;
	ImageView ilikeImgView = null;
	TextView nameText;
	TextView noticeText;
	TextView addressText;
	TextView phoneText;
	TextView serviceText;
	TextView descText;
	
	String logoUrl="";
	
	/**
	 * Read from the extra named "distiance" and forwarded unchanged under that same key to
	 * ShopServiceActivity.
	 */
	String distance="";
	
	/**
	 * These text fields are filled from the cache, then overwritten by each good reply; they stay
	 * empty strings until then.
	 */
	String name="";
	String notice="";
	String address="";
	String phone="";
	String service="";
	String img_id = null; 
	String desc = "";
	
	/**
	 * shop_name comes only from the launching intent and is what the map and buy screens receive,
	 * separate from the server's name.
	 */
	String shop_name = null;
	/**
	 * The coordinates stay 0 and the city keeps its default when neither the cache nor a reply
	 * supplies them.
	 */
	double shop_lng = 0, shop_lat = 0;
	String city = "广州";
	Bitmap shop_logo = null;
	
	/**
	 * retJson holds the last fetch reply for updateUI; collectJson holds the last collect or
	 * cancel reply, shared by both flows because bLoading lets only one run at a time.
	 */
	JSONObject retJson = null;
	JSONObject collectJson = null;
	
	/**
	 * Only a network reply or a successful collect or cancel changes this; it chooses the icon and
	 * listener in resetILikeImgView.
	 */
	boolean bCollected = false;
	
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	
	View refreshView = null;
	
	boolean bLoading = false;
	
	TitleLayout titleLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.shop_info2);
		
	    intent = getIntent();
	    shop_id = intent.getStringExtra("shop_id");
	    keywords = intent.getStringExtra("keywords");
	    
	    shop_name = intent.getStringExtra("shop_name");
	    img_id = intent.getStringExtra("img_id");
	    distance = intent.getStringExtra("distiance");
	    
	    initWidget();
		initTitleArea();
		bindButtonListener();
		
		//先从本地库获取有关商家信息
		initShopInfo();
		
		// The network request runs after the cache load, so cached values show at once and are
		// replaced when the reply is handled.
		getShopInfo();
	}
	
	/**
	 * Returns null until initTitleArea has run; afterwards it passes whatever name was last
	 * loaded, which is an empty string before any data.
	 */
	public PortalInfo getPortalInfo(){
		if( titleLayout == null ) return null;
		
		return CSShop.getPortalInfo(shop_id, name);
	}
	
    void initTitleArea(){
    	titleLayout=(TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("商家主页");
		// The title refresh goes through the same bLoading guard as the refresh view.
		titleLayout.setRefreshListener(new View.OnClickListener(){
			public void onClick(View v){
				getShopInfo();
			}
		});
		
		titleLayout.setShareListener(this);
		
		titleLayout.setVisiable(true, true, true);
    }
	
	/**
	 * Called once after a cache load and again after each good reply, so it can run more than
	 * once; each run rebinds the click listeners, replacing the direct map listener that
	 * initWidget put on addressText.
	 */
	protected void setWidgetValue(){
	    shop_logo = null;
		// A missing image id or "0" uses the bundled shop drawable instead of looking one up.
		if( img_id==null || img_id.equals("0") )
			shop_logo = BitmapFactory.decodeResource(getResources(),R.drawable.shop_g);  
		else {
			shop_logo = getBitmapFromImgid(img_id);
		}
	    ((ImageViewComm)imgView).setImageInfo(img_id, true);
	    // The view keeps its previous image when no bitmap could be obtained.
	    if( shop_logo!=null )
	    	imgView.setImageBitmap(shop_logo);
	    
	    nameText.setText(name);
	    titleLayout.setTitle("商家主页 | " + name);
	    
	    noticeText.setText(notice);
	    addressText.setText(Html.fromHtml("<u>" + address + "</u>"));
	    phoneText.setText(phone);
	    serviceText.setText(service);
	    
	    // A null description is shown as an empty string.
	    desc = (desc==null) ? "" : desc;
	    if( descText != null )
	    	descText.setText(desc);
	    
	    resetILikeImgView();
	    setTitle("商家页面："+name);
	    
	    if( descText != null ){
	    	descText.setOnClickListener(new OnClickListener(){
		 		public void onClick(View v){
		 			new AlertDialog.Builder(ShopInfoActivity.this)
			            .setTitle("商家简介：")
			            .setMessage(""+descText.getText().toString())
			            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            	  public void onClick(DialogInterface dialog, int which) {     	  
			                  }
			            }).show();
		  		}
		  	});
	    }
	  
	    if( addressText != null ){
	    	// From here on, tapping the address first shows a dialog whose positive button opens
	    	// the same map screen as viewMapListener.
	    	addressText.setOnClickListener(new OnClickListener(){
		 		public void onClick(View v){
		 			new AlertDialog.Builder(ShopInfoActivity.this)
			            .setTitle("地址：")
			            .setMessage(""+addressText.getText().toString())
			            .setPositiveButton("查看地图", new DialogInterface.OnClickListener() {
			            	  public void onClick(DialogInterface dialog, int which) {     	  
			            		  Intent intent=new Intent(ShopInfoActivity.this,ShopMapActivity.class); 
			            		  intent.putExtra("shop_id", shop_id);
			            		  intent.putExtra("shop_name", shop_name);
			            		  intent.putExtra("gps_lng", shop_lng);
			            		  intent.putExtra("gps_lat", shop_lat);
			            		  intent.putExtra("city", city);
			            		  startActivity(intent);
			            	  }
			            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			            	  public void onClick(DialogInterface dialog, int which) { 
			            		  
			            	  }
			            }).show();
		  		}
		  	});
	    }
	}
	
	/**
	 * A collected shop shows the unlike icon and a cancel action; otherwise it shows the ilike
	 * icon and a collect action.
	 */
	void resetILikeImgView(){
		if( bCollected ){
			ilikeImgView.setImageResource(R.drawable.unlike);
			
			ilikeImgView.setOnClickListener(cancelCollectListener);
		}else {
			ilikeImgView.setImageResource(R.drawable.ilike);
			
			ilikeImgView.setOnClickListener(collectListener);
		}
	}
	
	/**
	 * All seven text keys are required: if any is missing, getString throws and the outer catch
	 * skips setWidgetValue, so a partial entry is not shown. The coordinates are optional.
	 * bCollected is not read here, so the icon stays uncollected until a reply arrives.
	 */
	void initShopInfo(){
		String json_str = db_handler.queryOnlyValue("shop_info:" + shop_id);
		
		if( json_str != null ){
			try{
				JSONObject json = new JSONObject(json_str);
				
				name = json.getString("name");
			    notice = json.getString("notice");
			    address = json.getString("address");
			    phone = json.getString("phone");
			    service = json.getString("service");
			    img_id = json.getString("img_id");
			    desc = json.getString("desc");
			    
			    try{
			    	shop_lng = json.getDouble("gps_lng");
			    	shop_lat = json.getDouble("gps_lat");
			    } catch (Exception ex){
			    }
			    
			    setWidgetValue();
			    
			}catch(Exception ex){}			
		}
	}
	
	/**
	 * For a reply of {"ret":false,"msg":"x"} this shows the failure text with the reason and
	 * reveals the result view. If msg is absent, getString throws, the catch only logs, and the
	 * loading view stays visible.
	 */
	void updateUI(){
		try{
			if( retJson != null && retJson.getBoolean("ret") ){
				setWidgetValue();
			}else {
				String s = "";
				if( retJson != null )
					s+= "原因：" + retJson.getString("msg");
				
				retText.setText("获取商家信息失败！" + s);
				loadResultView.setVisibility(View.VISIBLE);
			}
			loading.setVisibility(View.GONE);
		}catch(Exception ex){
			MyLog.d(tag,"" + ((ex!=null)?ex.getLocalizedMessage():"null") );
		}
	}
	
	/**
	 * The guard drops a refresh while any request or dialog holds bLoading; for this flow, only
	 * the reply callback clears it.
	 */
	protected void getShopInfo(){
		if( bLoading ) return;
		
		bLoading = true;
		
		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);
		
		String url=httpUtil.getUrl(R.string.shop_info_url);
	    MyLog.d(tag,"url:"+ url );
	    
	    HttpAsyn asyn=new HttpAsyn(db_handler);
	    asyn.getJsonByPostFunc(url, new HttpAsynCallback() {
	    	public void dealWithData(JSONObject json){
	    		// Cleared before parsing, so a later refresh is still allowed if parsing throws.
	    		bLoading = false;
	    		
	    		retJson = json;
	    		getShopInfo(json);
	    	}
	    }, "shop_id", shop_id, "from", "user");
	}
	
	/**
	 * Runs inside the reply callback, so all view work is posted to updateUiHandler. A null reply
	 * or ret false leaves the fields unchanged, and updateUI then shows the failure. A missing
	 * required key throws before the post, so updateUI does not run for that reply.
	 */
	protected void getShopInfo(JSONObject json){
		try{
			if( json != null && json.getBoolean("ret") ){
				logoUrl="";
			    name = json.getString("name");
			    notice = json.getString("notice");
			    address = json.getString("address");
			    phone = json.getString("phone");
			    service = json.getString("service");
			    img_id = json.getString("img_id");
			    desc = json.getString("desc");
			    
			    bCollected = json.getBoolean("collect");
			    
			    // city is read after both coordinates in the same try, so a reply without gps_lng
			    // also leaves city unchanged even when city is present.
			    try{
			    	shop_lng = json.getDouble("gps_lng");
			    	shop_lat = json.getDouble("gps_lat");
			    	
			    	city = json.getString("city");
			    } catch (Exception ex){
			    }
			    
			    // Stores the full reply text for this shop_id; the result is only logged.
			    boolean bSave = saveShopInfoToCache(shop_id,json.toString());
				MyLog.d(tag,"save shop_info to dbcache:" + bSave);
			}
			
			updateUiHandler.post(mUpdateResults);
		}catch(Exception ex){
			MyLog.d(tag,ex.getMessage());
		}
	}
	
	/**
	 * Created while the activity is constructed, on the main thread, so the runnables posted to it
	 * run where views may be touched.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
        public void run() {
           updateUI();
        }
	};
	
	/**
	 * Clears bLoading only after the result is shown, which ends the block set in collectShop.
	 */
	final Runnable mCollectResults = new Runnable() {
	       public void run() {
	          collectRet();
	          
	          bLoading = false;
	       }
	};
	
	final Runnable mCancelCollectResults = new Runnable() {
	       public void run() {
	          cancelCollectRet();
	          
	          bLoading = false;
	       }
	};
	
	protected void initWidget(){
		imgView = (ImageView)findViewById(R.id.ShopLogo);
		ilikeImgView = (ImageView)findViewById(R.id.ilike_img);
		nameText = (TextView)findViewById(R.id.ShopName);
		noticeText = (TextView)findViewById(R.id.ShopNotice);
		addressText = (TextView)findViewById(R.id.ShopAddress);
		
		// Until setWidgetValue runs, tapping the address opens the map directly.
		addressText.setOnClickListener(viewMapListener);
		
		phoneText = (TextView)findViewById(R.id.ShopPhone);
		serviceText = (TextView)findViewById(R.id.ShopService);
		takePhoneView = findViewById(R.id.take_phone);
		descText = (TextView)findViewById(R.id.ShopDesc);
		
		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info); 
		
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				getShopInfo();
			}
		});
		
		// Starts as the collect action; resetILikeImgView swaps it once bCollected is known.
		ilikeImgView.setOnClickListener(collectListener);
	}
	
	OnClickListener collectListener = new OnClickListener(){
		public void onClick(View v){
			collectShop();
		}
	};
	
	OnClickListener cancelCollectListener = new OnClickListener(){
		public void onClick(View v){
			cancelCollectShop();
		}
	};
	
	/**
	 * Shared by the map button and, until setWidgetValue rebinds it, by the address text.
	 */
	OnClickListener viewMapListener = new OnClickListener(){
		public void onClick(View v){
			Intent intent=new Intent(ShopInfoActivity.this,ShopMapActivity.class); 
			intent.putExtra("shop_id", shop_id);
			intent.putExtra("shop_name", shop_name);
			intent.putExtra("gps_lng", shop_lng);
			intent.putExtra("gps_lat", shop_lat);
			intent.putExtra("city", city);
			startActivity(intent);
		}
	};
	
	void collectShop(){
		if( bLoading ) return;
		
		// Set before the dialog so repeat taps while it is open are ignored. It is cleared by "取消",
		// by dismissing the dialog, or by mCollectResults after the reply.
		bLoading = true;
		
		new AlertDialog.Builder(ShopInfoActivity.this)
	    .setTitle("确定收藏该商家？")
	    .setMessage("收藏该商家后，它将在“常用商家”列表中出现。方便您再次找到它！")
	    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	  // Sends shop_id and the device id; the reply is stored in collectJson and handled on
	    	  // the UI thread by mCollectResults.
	    	  public void onClick(DialogInterface dialog, int which) {  
	    		  String url=httpUtil.getUrl(R.string.collect_shop_url);
	    		  MyLog.d(tag,"url:"+ url );
	    		  
	    		  HttpAsyn asyn=new HttpAsyn(db_handler);
	    		  asyn.getJsonByPostFunc(url, new HttpAsynCallback() {
	    			  public void dealWithData(JSONObject json){
	    				  collectJson = json;
	    				  updateUiHandler.post(mCollectResults);
	    			  }
	    		  }, "shop_id", shop_id, "phone_uid",ibg_udid);
	    	  }
	    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) { 
	    		  bLoading = false;
	    	  }
	    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	  public void onCancel(DialogInterface dialog) {
	    		  bLoading = false;
	    	  }
	    }).create().show();
	}
	
	/**
	 * On success it marks the shop collected and swaps the icon to the cancel action. On failure
	 * it adds the server's reason when a reply exists; a reply without msg throws and is only
	 * logged, with no toast.
	 */
	void collectRet(){
		try{
			if( collectJson != null && collectJson.getBoolean("ret") ){
				Toast.makeText(this, "收藏商家成功！", Toast.LENGTH_LONG).show();
				bCollected = true;
				
				resetILikeImgView();
			}else {
				Toast.makeText(this, "收藏商家失败！" + ((collectJson!=null)?"原因："+collectJson.getString("msg"):""), Toast.LENGTH_LONG).show();
			}
		}catch(Exception ex){
			MyLog.d(tag,"" + ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Mirrors collectShop against the cancel URL, with the same rules for when bLoading is set and
	 * cleared.
	 */
	void cancelCollectShop(){
		if( bLoading ) return;
		
		bLoading = true;
		
		new AlertDialog.Builder(ShopInfoActivity.this)
	    .setTitle("确定取消收藏？")
	    .setMessage("取消收藏该商家后，它将可能在“常用商家”列表中消失。！")
	    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {  
	    		  String url=httpUtil.getUrl(R.string.cancel_collect_shop_url);
	    		  MyLog.d(tag,"url:"+ url );
	    		  
	    		  HttpAsyn asyn=new HttpAsyn(db_handler);
	    		  asyn.getJsonByPostFunc(url, new HttpAsynCallback() {
	    			  public void dealWithData(JSONObject json){
	    				  collectJson = json;
	    				  updateUiHandler.post(mCancelCollectResults);
	    			  }
	    		  }, "shop_id", shop_id, "phone_uid",ibg_udid);
	    	  }
	    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) { 
	    		  bLoading = false;
	    	  }
	    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	  public void onCancel(DialogInterface dialog) {
	    		  bLoading = false;
	    	  }
	    }).create().show();
	}
	
	/**
	 * Mirrors collectRet, but on success it marks the shop uncollected, which restores the collect
	 * action.
	 */
	void cancelCollectRet(){
		try{
			if( collectJson != null && collectJson.getBoolean("ret") ){
				Toast.makeText(this, "取消收藏商家成功！", Toast.LENGTH_LONG).show();
				bCollected = false;
				
				resetILikeImgView();
			}else {
				Toast.makeText(this, "取消收藏商家失败！" + ((collectJson!=null)?"原因："+collectJson.getString("msg"):""), Toast.LENGTH_LONG).show();
			}
		}catch(Exception ex){
			MyLog.d(tag,"" + ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Wires the chat, buy, map and phone controls; the phone view is optional in the layout.
	 */
	protected void bindButtonListener(){
	    Button imBtn=(Button)findViewById(R.id.im);
	    Button buyBtn=(Button)findViewById(R.id.buy);
	    Button mapBtn=(Button)findViewById(R.id.map_view);
	    
	    imBtn.setOnClickListener(new OnClickListener(){
	    	
	  	  public void onClick(View arg0) {
			  Intent intentIm = new Intent(ShopInfoActivity.this,HttpImActivity.class); 
			  intentIm.putExtra("shop_id", shop_id ); 
			  intentIm.putExtra("phone_uid", ibg_udid);
			  
			  startActivity(intentIm);
	  	  }
	    });
	    
	    buyBtn.setOnClickListener(new OnClickListener(){
	    	  
	    	  public void onClick(View arg0) {
	  		  
		  		  Intent intentBuy = new Intent(ShopInfoActivity.this,ShopServiceActivity.class);
		  		 
		  		  intentBuy.putExtra("shop_id", shop_id); 
		  		  intentBuy.putExtra("keywords", keywords); 
		  		  intentBuy.putExtra("shop_name",shop_name);
		  		  intentBuy.putExtra("distiance",distance);
		  		  intentBuy.putExtra("img_id", img_id);
		  		  intentBuy.putExtra("shop_notice", notice);
		  		  intentBuy.putExtra("shop_address",address);
		  		  
		  		  startActivity(intentBuy);
	    	  }
	    });
	    
	    mapBtn.setOnClickListener(viewMapListener);
	    
	    OnClickListener clkListener = new OnClickListener(){
	    	  public void onClick(View arg0) {
	    		  try{
	    			  // The || short-circuits, so checkLogined runs only once freeCall returns
	    			  // false, and freeCall increments its counter on every tap.
	    			  if( freeCall() || checkLogined() )
			    		  {
			    			  // The call log is sent on its own thread, at the same time as the
			    			  // dial request and whatever its outcome.
			    			  new SaveInPhoneLogThread().start();
			    			  
		    		    	  String tel = phone;
		    		    	  try{
		    		    		  Uri uri = Uri.parse("tel:" + tel);
		    		    		  
		    		    		  Intent it = new Intent(Intent.ACTION_CALL,uri);
		    		    		  startActivity(it);
		    		    	  }catch(Exception ex){
		    		    		  Toast t=Toast.makeText(ShopInfoActivity.this, "您限制了拨打电话的权限！", Toast.LENGTH_LONG);
				    			  t.show();
		    		    	  }
			    		  }
	    			  
	    		  }catch(Exception ex){}
		    	  
	    		}
		 };
	   		    
		 if( takePhoneView != null )
			 takePhoneView.setOnClickListener(clkListener);
	}
	
	/**
	 * Returns true while the count before this tap is below the free_call_times resource. With a
	 * value of 3, taps with counts 0, 1 and 2 are free and the fourth tap, with a count of 3,
	 * returns false. The count is stored as count + 1 on every call and keeps growing.
	 */
	boolean freeCall(){
		int freeTimes = getResources().getInteger(R.integer.free_call_times);
		
		final String PREFS_NAME = "selnotia.shuiji.namespace";
	    SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0); 
	    SharedPreferences.Editor editor = settings.edit();
		
	    int called_times = settings.getInt("called_times", 0 );
	    
	    MyLog.d(tag,"called_times:" + called_times);
	    
	    editor.putInt("called_times", called_times + 1);
	    
	    editor.commit();
	    
		return (called_times < freeTimes); 
	}
	
	/**
	 * Treats the user as logged in only when the stored login phone equals the stored device id.
	 * Otherwise it shows a toast, opens UserLoginActivity with request code 1 and returns false,
	 * so no call is placed on this tap.
	 */
	boolean checkLogined(){
		boolean bLogined = true;
		
		String udid = db_handler.queryOnlyValue("login_phone");
		// The ibg_udid field is reloaded from the local database here, and later requests read
		// that value.
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		
		MyLog.d(tag,"udid:" + udid + " ibg_udid:" + ibg_udid);
		
		if( udid==null || !udid.equals(ibg_udid) ) {
			Toast t=Toast.makeText(ShopInfoActivity.this, getResources().getString(R.string.not_login_info2), Toast.LENGTH_LONG);
			t.show();
			
			Intent mIntent=new Intent(this,UserLoginActivity.class); 
			startActivityForResult(mIntent,1);
			
			bLogined = false;
		}
		
		return bLogined;
	}
	
	double gps_lng = 0, gps_lat = 0;
	String loc_addr = null;
	
	/**
	 * Takes the position from application-wide values first. A missing value makes the cast and
	 * unboxing throw, which is caught and leaves the previous number.
	 */
	void getLocInfo(){
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
	    

	    try{
	    	gps_lng = (Double)app.get("gps_lng");
	    }catch(Exception ex){
	    	MyLog.d(tag,"" + ((ex!=null)?ex.getLocalizedMessage():"null") );
	    }
	    try{
	    	gps_lat = (Double)app.get("gps_lat");
	    }catch(Exception ex){
	    	MyLog.d(tag,"" + ((ex!=null)?ex.getLocalizedMessage():"null") );
	    }
	    try{
	    	loc_addr = (String)app.get("loc_addr");
	    }catch(Exception ex){
	    	MyLog.d(tag,"" + ((ex!=null)?ex.getLocalizedMessage():"null") );
	    }
	    
		// A combined magnitude below 0.1 counts as no fix. For example, 113.2 and 23.1 sum to
		// 136.3, so the application values are kept; 0 and 0 fall back to the last values saved in
		// the database.
		if( Math.abs(gps_lng) +  Math.abs(gps_lat) < 0.1 ){
			
			MyLog.d(tag,"" + "from the selnotiaDb  get last gps_info!");
			
			String str_lng, str_lat;
			
			str_lng = db_handler.queryOnlyValue("gps_lng");
			str_lat = db_handler.queryOnlyValue("gps_lat");
			
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			
			if( MyFormat.isDouble(str_lng) && MyFormat.isDouble(str_lat) ){
				gps_lng = Double.parseDouble(str_lng);
				gps_lat = Double.parseDouble(str_lat);
				loc_addr = (loc_addr!=null && !loc_addr.equals("null") && loc_addr.length()>=3) ? loc_addr : "未知地点";
				
			}
		} 
		// A null address, the text "null", or any address shorter than three characters becomes
		// the placeholder address.
		loc_addr = (loc_addr!=null && !loc_addr.equals("null") && loc_addr.length()>=3) ? loc_addr : "未知地点";
	}
	
	String userName = null;
	String userPhone = null;
	String user_addr = null;
	
	/**
	 * Reads the customer details saved for the call log; a missing user_addr is sent as an empty
	 * string.
	 */
	void getUserInfoOldValue(){
		userName = db_handler.queryOnlyValue("user-name");
		userPhone = db_handler.queryOnlyValue("user-phone");
		user_addr = db_handler.queryOnlyValue("p-user-address");
		
		name = (name==null) ? "" : name;
		phone = (phone==null) ? "" : phone;
		user_addr = (user_addr==null) ? "" : user_addr;
			
	}
	
	/**
	 * Collects the location and user details, then posts them with the shop, its phone and the
	 * session. HttpPostJson.getJson returns the reply directly, so the calling thread waits for
	 * it.
	 */
	boolean saveInPhone(){
		boolean bRet = false;
		
		String url=httpUtil.getUrl(R.string.in_phone_log_url);
	    MyLog.d(tag,"url:"+ url );
	    
	    getLocInfo();
	    
	    getUserInfoOldValue();
	    
		JSONObject json = HttpPostJson.getJson(url, "gps_lng", gps_lng, "gps_lat", gps_lat, 
				"gps_addr", loc_addr, "phone_uid", ibg_udid, "name", userName, "phone", userPhone,
				"user_addr", user_addr, "shop_id", shop_id, "shop_phone", phone, 
				"s_id", session_id, "s_udid", ibg_udid
				);
		
		try{
			MyLog.d(tag,"save-in-phone-json:" + json );
			
			// Only a reply that exists and has ret true counts as saved; a reply without ret
			// throws and is treated as not saved.
			if( json != null ) 
				bRet = json.getBoolean("ret");
		}catch(Exception ex){
			
		}
		
		return bRet;
	}
	
	/**
	 * Keeps the waiting in saveInPhone off the UI thread; each phone tap that reaches the dial
	 * step starts a new thread, and retries follow one another with no delay.
	 */
	class SaveInPhoneLogThread extends Thread {
		public void run(){
			int iCnt = 0;
			
			// retries until the log is saved, at most three times after the first try
			while( !saveInPhone() && iCnt<3 ){
				iCnt++;
			}
		}
	}
}
