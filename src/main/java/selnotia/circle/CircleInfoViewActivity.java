/*
 * Shows one circle's details and lets the user leave it. onCreate binds the views, reads cid and
 * img_id from the launching intent, then starts an asynchronous query. Each HTTP callback stores
 * its JSON in a field and posts a Runnable to updateUiHandler, which fills the views, clears the
 * busy flag and hides the loading panel. iOpFlag records which request ran last so the refresh
 * control can repeat it. A successful quit sends two broadcasts and finishes the activity.
 */
package selnotia.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.CircleFormat;
import selnotia.util.MyLog;

import org.json.JSONObject;

public class CircleInfoViewActivity extends SelnotiaBaseActivity {

	public static String tag = "CircleInfoViewActivity-TAG";

	TextView nameText;
	TextView descText;
	TextView kindText;
	
	View quitBtnView = null;
	View logoView = null;
	
	double gps_lng = 0.0;
	double gps_lat = 0.0;

	double shop_lng = 0.0;
	double shop_lat = 0.0;

	String loc_addr = null;
	
	String cid;
	String name , kind , desc ;
	String img_id;
	
	LinearLayout loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    View refreshListView = null;
    
    /**
     * After a successful query it is reset to 0, and a refresh click then does nothing.
     */
    int iOpFlag = 0; //1: query 2:quit
    
    TouxiangUtil txUtil = null;
    
    Drawable defaultBmp = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.circle_info3);

		txUtil = new TouxiangUtil(this);
		defaultBmp = this.getResources().getDrawable(R.drawable.users);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Order matters: queryCircleInfo needs the loading views bound by initWidget and the cid
		// read by initIntentInfo.
		initWidget();
		initIntentInfo();
		queryCircleInfo();
	}

	static final String CHANG_PAGE_ACTION = "com.selnotia.sns.user_friend.change_page";
	static final String OP_ACTION = "com.selnotia.circle.op_page";
	
	void initWidget(){
		nameText = (TextView) findViewById(R.id.name);
		descText = (TextView) findViewById(R.id.desc);
		kindText = (TextView) findViewById(R.id.kind);
		logoView = (View) findViewById(R.id.logo);
		
		quitBtnView = (View) findViewById(R.id.quit_btn);
		quitBtnView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {			
				showQuitOption();				
			}
			
		});
		
		// Starts hidden with a tips string; setWidgetVal later replaces the text with the server's
		// kind but leaves it hidden.
		kindText.setVisibility(View.GONE);
		kindText.setText(getString(R.string.circle_kind_comm_tips));
		
		loading = (LinearLayout) findViewById(R.id.loading);
        loadText = (TextView) findViewById(R.id.loadText);
        loadResultView = (View) findViewById(R.id.load_result);
        retText = (TextView) findViewById(R.id.ret_info);
        refreshView = (View) findViewById(R.id.refresh);
        
        View.OnClickListener clkListener = new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Repeats whichever request set iOpFlag last.
				switch(iOpFlag){
				case 1:
					queryCircleInfo();
					break;
				case 2:
					quitCircle();
					break;
				}				
			}
        	
        };
                
        if (refreshView != null) {
        	refreshView.setOnClickListener(clkListener);
        }
	}	
	
	void initIntentInfo(){
		
		Intent intent = this.getIntent();

		cid = intent.getStringExtra("cid");
		img_id = intent.getStringExtra("img_id");
	}
	
	void getTouxiang(){
		Drawable img = null;
		// An img_id of null or "0" selects the bundled default; any other id asks txUtil for a
		// bitmap now and passes a callback that replaces the background when the image is loaded.
		if ( img_id==null || img_id.equals("0") ) {
			img = this.defaultBmp;
		}else {
			Bitmap bmpTmp = this.txUtil.getTxBmp(img_id, new LoadImageCallback(this.logoView));
			img = new MyBitmapDrawable( bmpTmp );
		}
		
		if (img!=null) {
			this.logoView.setBackgroundDrawable(img);		
		}
	}

	/**
	 * Reads the three text views and the location, then runs the checks in order; the first
	 * failure shows a dialog and the method returns false. Example: a one-character name fails the
	 * first check, so the format checks never run.
	 */
	boolean getAndCheckWidgetVal(){
		boolean bCheckOk = false;

		name = nameText.getText().toString();
		kind = kindText.getText().toString();
		desc = descText.getText().toString();

		getLocInfo();

		if (name == null || name.equals("") || name.length() < 2) {
			AlertDialog d = new AlertDialog.Builder(this)
					.setTitle("通讯录名称过短")
					.setMessage("须为2个以上的字符构成！")
					.setPositiveButton("确定", null).create();
			d.show();
		} else if ( !CircleFormat.checkCircleName(name) ) {
			AlertDialog d = new AlertDialog.Builder(this)
					.setTitle("通讯录名称格式不正确")
					.setMessage("名称须为128个以内的字符构成！")
					.setPositiveButton("确定", null).create();
			d.show();
		} else  if ( !CircleFormat.checkKind(kind) ) {
			AlertDialog d = new AlertDialog.Builder(this)
					.setTitle("通讯录类型格式不正确")
					.setMessage("请重新输入，谢谢！")
					.setPositiveButton("确定", null).create();
			d.show();
		} else if ( desc==null || desc.equals("") ) {
			AlertDialog d = new AlertDialog.Builder(this)
					.setTitle("通讯录简介不能为空")
					.setMessage("请您重新输入！")
					.setPositiveButton("确定", null).create();
			d.show();				
		}else if ( !CircleFormat.checkCircleDesc(desc) ) {
			AlertDialog d = new AlertDialog.Builder(this)
					.setTitle("通讯录简介格式不正确")
					.setMessage("须为512个以内的字符！")
					.setPositiveButton("确定", null).create();
			d.show();
		}else {
			bCheckOk = true;
		}
		
		return bCheckOk;
	}
	
	void setWidgetVal(JSONObject infoJson){
		try {
			if ( infoJson==null ) return;
			
			if ( infoJson!=null ) {
				// Fields are assigned one by one, so a missing key throws part way: with "kind"
				// absent, name and desc are already updated but no view is, and the exception is
				// only logged.
				if ( infoJson.getBoolean("ret") ) {
					name = infoJson.getString("name");
					desc = infoJson.getString("desc");
					kind = infoJson.getString("kind");
					gps_lng = infoJson.getDouble("gps_lng");
					gps_lat = infoJson.getDouble("gps_lat");
					img_id = infoJson.getString("img_id");
					
					name = (name == null ? "" : name);
					desc = (desc == null ? "" : desc);
					kind = (kind == null ? "" : kind);

					nameText.setText("" + name);
					descText.setText("" + desc);
					kindText.setText("" + kind);
					
					// 更新头像
					getTouxiang();
				}				
			}
		}catch(Exception ex){
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}
	}

	/**
	 * Each cast unboxes the stored value; a null or non-Double value throws, is logged, and leaves
	 * the field at its previous value.
	 */
	void getLocInfo() {	
		SelnotiaApplication app = (SelnotiaApplication) this.getApplication();
		
		try {
			this.gps_lng = (Double) app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag,"" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}
		try {
			this.gps_lat = (Double) app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag,"" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}
		try {
			this.loc_addr = (String) app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag,"" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}
		
		// 内存中无有效坐标时，取数据库中最后一次保存的位置
		if (Math.abs(this.gps_lng) + Math.abs(this.gps_lat) < 0.1) {
			// Example: lng 0.0 and lat 0.0 give a sum of magnitudes 0 < 0.1, so the stored values
			// are read instead.
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			this.loc_addr = db_handler.queryOnlyValue("loc_addr");
			// Coordinates change only when both stored strings exist; the address read just above
			// is kept either way.
			if (str_lng != null && str_lat != null) {
				this.gps_lng = Double.parseDouble(str_lng);
				this.gps_lat = Double.parseDouble(str_lat);
				this.loc_addr = (loc_addr != null && !loc_addr.equals("null") && loc_addr.length() >= 3 ? loc_addr : "未知地点");
			}
		}
		// Applied again outside the branch so every path ends with an address of at least three
		// characters that is not the text "null", or the placeholder.
		this.loc_addr = (loc_addr != null && !loc_addr.equals("null") && loc_addr.length() >= 3 ? loc_addr: "未知地点");
	}
	
	/**
	 * Blocks overlapping queries; set when a query starts and cleared by mUpdateCircleResults.
	 */
	boolean bLoadingCircleInfo = false;
	JSONObject circleInfojson = null;

	/**
	 * A Handler built without a Looper binds to the thread constructing the activity, so posted
	 * Runnables run there and may touch views.
	 */
	final Handler updateUiHandler = new Handler(); 
	
	final Runnable mUpdateCircleResults = new Runnable() {
		public void run() {
			CircleInfoViewActivity.this.dealWithCardInfo();
			CircleInfoViewActivity.this.bLoadingCircleInfo = false;
             
			CircleInfoViewActivity.this.loading.setVisibility(View.GONE);
		}
	};
	
	
	void dealWithCardInfo(){
		String errMsg = "";
		
		try {
			// A null response or a false "ret" is a failure; only the latter adds the server's
			// "msg". iOpFlag stays 1, so the refresh control re-runs the query.
			if ( circleInfojson==null || !circleInfojson.getBoolean("ret") ) {
				if (circleInfojson != null) {
					errMsg = "原因：" + circleInfojson.getString("msg");
				} else {
					errMsg = "";
				}
				retText.setText("无法获取通讯录资料！" + errMsg);
				loadResultView.setVisibility(View.VISIBLE);
			}else {
				// 保存通讯录信息
				this.db_handler.forceSaveKeyValue("circle_info:"+cid, circleInfojson.toString() , "");
				// The JSON is saved under "circle_info:" plus cid before the views are filled,
				// e.g. key circle_info:42 for cid 42.
				setWidgetVal(circleInfojson);
				
				loadResultView.setVisibility(View.GONE);
				
				this.iOpFlag = 0;
			}
		}catch(Exception ex){
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}
	}
	
	// 查询通讯录信息
	public void queryCircleInfo() {
		
		if ( bLoadingCircleInfo ) return;
		bLoadingCircleInfo = true;
		this.iOpFlag = 1;
		
		this.loading.setVisibility(View.VISIBLE);
		this.loadResultView.setVisibility(View.GONE);
		HttpAsyn asyn = new HttpAsyn(db_handler);
        // The URL is passed as a string resource id; parameters are alternating key/value pairs.
        asyn.getJsonByPostFunc(R.string.circle_info_url, 
	  			 new HttpAsynCallback(){
	  				 @Override
	  				 public void dealWithData(JSONObject json) {
	  					circleInfojson = json;
	  					 
	  					updateUiHandler.post(mUpdateCircleResults);
	  				 }
	  			 }, new Object[]{ "cid",cid }
	  	);

	}
	
	protected void showQuitOption(){
		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle("确定退出通讯录“"+name+"”？")
		.setMessage("退出通讯录后，您将不能再查询圈内人的名片、公告、群聊信息！")
		.setPositiveButton("确定退出",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quitCircle();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}})
		.show();
	}
	
	boolean  bQuiting = false;
	JSONObject quitJson = null;
	
	//退出通讯录
	void quitCircle(){
		
		// Blocks a second quit while one is in flight; mUpdateQuitResults clears it after handling
		// the reply.
		if (bQuiting) return;
		
		bQuiting = true;
		
		this.iOpFlag=2;
		
		this.loading.setVisibility(View.VISIBLE);
		this.loadResultView.setVisibility(View.GONE);
		
		String shopHost = this.getResources().getString(R.string.shop_service_host);
		String shopUrl = this.getResources().getString(R.string.quit_circle_url);
		String url = "http://" + shopHost + shopUrl;
		MyLog.d(tag, "url:"+url);
		
		HttpAsyn asyn = new HttpAsyn(db_handler);
		// Sends cid and the inherited ibg_udid as uid.
		asyn.getJsonByPostFunc(url, 						 
				 new HttpAsynCallback(){
					 @Override
					 public void dealWithData(JSONObject json) {
						quitJson = json;					    		
						 
						updateUiHandler.post(mUpdateQuitResults);
					 }
				 }, new Object[]{  "cid",cid , "uid",ibg_udid }
    	);
		
	}
	
	final Runnable mUpdateQuitResults = new Runnable() {
		public void run() {
		  
			// Both panels are hidden first; dealQuitResult shows the result panel again only for a
			// failed reply.
			CircleInfoViewActivity.this.loading.setVisibility(View.GONE);
			CircleInfoViewActivity.this.loadResultView.setVisibility(View.GONE);
			
			CircleInfoViewActivity.this.dealQuitResult();
			bQuiting = false;
		}
    };
	
	void dealQuitResult(){		
		String errMsg = "";

		// A null reply shows no toast and no message, and iOpFlag stays 2.
		if ( quitJson!=null ) {

			try {
				if (  quitJson!=null && quitJson.getBoolean("ret") ) {
					
					Toast.makeText(this, "退出成功！",Toast.LENGTH_SHORT ).show();
				
					//通知列表退出 完成
					Intent i = new Intent(OP_ACTION);
					// OP_ACTION carries op "quit", then CHANG_PAGE_ACTION carries pno 5, and only
					// after both are sent does the activity finish.
					i.putExtra("op", "quit");
					this.sendBroadcast(i);
					
					//通知页面切换
					Intent j = new Intent(CHANG_PAGE_ACTION);
					j.putExtra("pno", 5);
					this.sendBroadcast(j);
										
					this.iOpFlag = 0;

					this.finish();
				}else {
					if (quitJson != null) {
						errMsg = "原因："+quitJson.getString("msg");
					}else {
						errMsg = "";
					}		
					this.retText.setText("退出失败！"+errMsg);

					loadResultView.setVisibility(View.VISIBLE);
				}				
			}catch(Exception ex){
				MyLog.d(tag, ""+ex.getLocalizedMessage());
			}		
			
		}
		
	}
	
	/**
	 * Sets the loaded bitmap as the view's background; a null view or bitmap is ignored.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {

		View img = null;

		public LoadImageCallback(View imgTmp) {
			this.img = imgTmp;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (img != null && bm != null) {
				Drawable bmp = new MyBitmapDrawable(bm);
				img.setBackgroundDrawable(bmp);
			}
		}

	}
	
}
