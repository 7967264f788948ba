/*
 * Shows one shop's position and lets a logged-in user submit a corrected position for it. onCreate
 * reads the shop id, name, city and coordinates from the starting Intent, then wires the title bar
 * buttons: return closes the screen, the correction button enters correction mode or submits, and
 * the bus button toggles the bus line text. Network replies from HttpAsyn arrive in callbacks that
 * store the JSON in a field and post a Runnable to updateUiHandler, so the UI is updated on the
 * thread that created the handler. The bLoading and bModGpsLoading flags allow one request of each
 * kind at a time.
 */
package selnotia.basic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpUtil;
import selnotia.util.GPSTool;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import org.json.JSONObject;

public class ShopMapActivity extends Activity 
{

	String tag="ShopMapActivity-TAG";
	double gps_lng = 0.0;
	double gps_lat = 0.0;
	double cur_lng = 0.0;
	double cur_lat = 0.0;
	String city = null;
	Bitmap marker = null;
	Bitmap redCrossBm =null;
	String shop_name=null;
	String shop_address=null;
	String shop_id=null;
	SelnotiaApplication app=null;
	TextView titleText=null,busLineText=null;
	View busBtn = null;
	Button modPos = null;

	SelnotiaDb db_handler=null;

	/**
	 * Static, so it is shared by every instance of this activity; getLocInfo sets it when the
	 * current location came from the stored database values rather than from the application.
	 */
	static boolean bCheckLocFlag=false;

	//error info feedback
	long lastOnModStatus = 0;
	boolean bShowModTips = false;
	boolean bModGpsLoading = false;
	JSONObject retModJson = null;
	final Handler updateUiHandler = new Handler();
	/**
	 * Runs on the handler's thread after a correction submit replies; bModGpsLoading is cleared
	 * only after the reply is handled, so no new submit can start before then.
	 */
	final Runnable mUpdateModGpsResults = new Runnable() {
		public void run() {
			modGpsJson();
			bModGpsLoading = false;
		}
	};

	String userName = null;
	String userPhone = null;
	String user_addr = null;
	String ibg_udid = null;
	/**
	 * True while the correction button acts as submit; modGpsJson resets it after a successful
	 * save.
	 */
	boolean onModStatus=false;

	boolean bLoading = false;
	JSONObject retJson = null;
	/**
	 * Clears bLoading before redrawing, so another shop info request may start.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			bLoading = false;
			showShopPos();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_map);
		db_handler = new SelnotiaDb(this);
		initMapParam();
		initTitleArea();
		showBusRound();
	}

	void initTitleArea(){
		View title_area=findViewById(R.id.title_area);
		if(title_area!=null)
			title_area.setVisibility(View.VISIBLE);

		Button retBtn=(Button)findViewById(R.id.ret_btn);
		titleText=(TextView)findViewById(R.id.inner_title);
		busLineText=(TextView)findViewById(R.id.bus_line);

		if(titleText!=null)
			titleText.setText("查看地图");
		if(retBtn!=null){
			retBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();	
				}
			});
		}

		modPos = (Button)findViewById(R.id.mod_btn);
		if(modPos!=null){
			modPos.setVisibility(View.VISIBLE);
			modPos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When not in correction mode the press goes to setModStatus; otherwise it
					// submits the new position.
					if(!onModStatus)
						setModStatus();
					else
						submitNewShopPos();
				}
			});
		}

		busBtn = findViewById(R.id.bus_btn);
		// busLineText and busBtn are used without null checks, so the layout must contain both
		// ids.
		busLineText.setVisibility(View.GONE);
		busBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(busLineText.getVisibility()==View.VISIBLE)
					busLineText.setVisibility(View.GONE);
				else{
					busLineText.setVisibility(View.VISIBLE);
					showBusLineOnMap();
					// Showing the bus line also centres the view on the shop's coordinates.
					animateTo(gps_lng, gps_lat);
				}
			}
		});
		busLineText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showBusLineOnMap();
			}
		});
	}

	void setModStatus(){
	}

	void submitNewShopPos(){
		// Without a matching login this opens the login screen and nothing is sent; it also loads
		// ibg_udid, which saveModGpsLog sends, so it must run first.
		if(checkLogined())
			saveModGpsLog();
	}

	void modGpsJson(){
		try{
			final JSONObject json=retModJson;
			// A missing reply and ret false both count as failure; the msg key is read only when a
			// reply exists.
			if(json!=null&&json.getBoolean("ret")){
				Toast.makeText(this, "保存纠错纪录成功，客服会在2天内完成审核。", Toast.LENGTH_LONG).show();
				// On success the submitted cross position becomes the shop position, and the
				// button returns to its correction label.
				gps_lng=cross_lng;
				gps_lat=cross_lat;
				showShopPos();
				modPos.setText("纠错");
				onModStatus = false;
			}else{
				Toast.makeText(this, "保存纠错纪录失败！"+(json!=null?"原因:"+json.getString("msg"):""), Toast.LENGTH_SHORT).show();
			}
		}catch(Exception ex){
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
	}

	protected void saveModGpsLog(){
		// A press while a submit is pending is ignored.
		if(bModGpsLoading==false){
			bModGpsLoading = true;
			String url=new HttpUtil(this).getUrl(R.string.mod_shop_gps_url);
			MyLog.d(tag, "url:"+url);
			getUserInfoOldValue();
			HttpAsyn asyn=new HttpAsyn(db_handler);
			// Posts the shop id and name, the phone id, the new position from the red cross, the
			// old shop position, and the user's stored name, phone and address as key/value pairs.
			asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
				public void dealWithData(JSONObject json){
					retModJson = json;
					updateUiHandler.post(mUpdateModGpsResults);
				}
			},"shop_id",shop_id,"name",shop_name,"phone_uid",ibg_udid,
			"new_lng",cross_lng,"new_lat",cross_lat,
			"old_lng",gps_lng,"old_lat",gps_lat,
			"user_name",userName,"phone",userPhone,"addr",user_addr
			);
		}
	}

	void getUserInfoOldValue(){
		userName = db_handler.queryOnlyValue("user-name");
		userPhone = db_handler.queryOnlyValue("user-phone");
		user_addr = db_handler.queryOnlyValue("p-user-address");
		// Each missing value becomes an empty string, so all three are non-null when the request
		// is built.
		if(userName==null) userName = "";
		if(userPhone==null) userPhone = "";
		if(user_addr==null) user_addr = "";
	}

	boolean checkLogined(){
		boolean bRet = true;
		String udid=db_handler.queryOnlyValue("login_phone");
		ibg_udid=db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
		// Logged in means the stored login_phone equals the stored ibg_udid; a null login_phone
		// counts as logged out and starts the login screen with request code 1.
		if(udid==null || !udid.equals(ibg_udid)){
			Toast.makeText(this, getResources().getString(R.string.not_login_info2), 
					Toast.LENGTH_LONG).show();
			Intent intent=new Intent(this,UserLoginActivity.class);
			startActivityForResult(intent, 1);
			bRet = false;
		}
		return bRet;
	}

	void initMapParam()
	{
	marker = BitmapFactory.decodeResource(getResources(),R.drawable.marker_y);
	redCrossBm = BitmapFactory.decodeResource(getResources(),R.drawable.red_cross);
	Intent intent=getIntent();	
	shop_id=intent.getStringExtra("shop_id");
	// Missing extras leave the coordinates at 0.0.
	gps_lng = intent.getDoubleExtra("gps_lng", 0.0);
	gps_lat = intent.getDoubleExtra("gps_lat", 0.0);
	shop_name=intent.getStringExtra("shop_name");
	city=intent.getStringExtra("city");
	MyLog.e(tag, "city:"+city);
	}

	void showShopPos(){
	}

	void getLocInfo(){
		SelnotiaApplication app=(SelnotiaApplication)getApplication();
		try{
			// A missing or non-Double value throws on the cast or unboxing; the error is logged
			// and the old value is kept.
			cur_lng=(Double)app.get("gps_lng");
		}catch(Exception ex){
			MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		try{
			cur_lat=(Double)app.get("gps_lat");
		}catch(Exception ex){
			MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}

		// A sum of absolute values under 0.1 is taken as no fix, e.g. 0.03 and 0.05 give 0.08, so
		// the last position stored in the database is used instead.
		if(Math.abs(cur_lng)+Math.abs(cur_lat)<0.1){
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
			String str_lng=db_handler.queryOnlyValue("gps_lng");
			String str_lat=db_handler.queryOnlyValue("gps_lat");
			double tmp_gps_lng=0;
			double tmp_gps_lat=0;
			if(MyFormat.isDouble(str_lng))
				tmp_gps_lng=Double.parseDouble(str_lng);
			if(MyFormat.isDouble(str_lat))
				tmp_gps_lat=Double.parseDouble(str_lat);

			// Both stored strings must exist; one that exists but is not a number is used as 0.
			if(str_lng!=null && str_lat!=null){
				cur_lng=tmp_gps_lng;
				cur_lat=tmp_gps_lat;
				bCheckLocFlag=true;
			}
		}
	}
	
	protected void getShopInfo(JSONObject json){
		try{
			// Position and city are optional in the reply; a parse error there keeps whichever of
			// them had not yet been read.
			if(json!=null&&json.getBoolean("ret")){
				shop_name=json.getString("name");
				shop_address=json.getString("address");
				try{
					gps_lng = json.getDouble("gps_lng");
					gps_lat = json.getDouble("gps_lat");
					city = json.getString("city");
				}
				catch(Exception ex){}

				// The whole reply is cached under a key made from shop_id.
				boolean bSave=db_handler.forceSaveKeyValue("shop_info:"+shop_id, json.toString(), "");
				MyLog.d(tag,"save shop_info to dbcache:"+bSave);
			}
			// Also posted for a null reply or ret false, so bLoading is cleared in those cases
			// too.
			updateUiHandler.post(mUpdateResults);
		}
		catch(Exception ex){
			MyLog.d(tag,ex.getMessage());
		}
	}
	
	protected void getShopInfo(){ 
		if(bLoading==false){
			bLoading = true;
			String url=new HttpUtil(this).getUrl(R.string.shop_info_url);
			MyLog.d(tag, "url:"+url);
			HttpAsyn asyn=new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
				public void dealWithData(JSONObject json){
					retJson=json;
					getShopInfo(json);
				}				
			},
			"shop_id",shop_id,"from","user");
		}
	}

	public void onPause() {
		
		super.onPause();
	}

	public void onResume() {
		
		SelnotiaApplication app=(SelnotiaApplication)getApplication();
		super.onResume();
	}

	public void onDestroy() {
		
		super.onDestroy();
	}

	/**
	 * Set by showRedCross; saveModGpsLog sends this as the new position, and modGpsJson adopts it
	 * as the shop position on success.
	 */
	double cross_lng = 0;
	double cross_lat = 0;
	void showRedCross(double lng,double lat){
		MyLog.d(tag, "into showRedCross!");
		cross_lng = lng;
		cross_lat = lat;
	}
	boolean zoomed = false;
	
	void showBusRound(){
		MyLog.e(tag, "into showBusRound() city:"+city);
	}
	
	void showBusLineOnMap(){
		int dist = (int)GPSTool.calcDistance(cur_lng, cur_lat, gps_lng, gps_lat);
	}
	
	void animateTo(double lng, double lat){
	}
	
}
