/*
 * Shows a form for creating a circle (a cloud address book) and posts it to the server as the
 * logged-in user. onCreate builds the title bar and widgets, then checks login. The create view,
 * the title-bar refresh action and the refresh view all lead to createNewCircle. createNewCircle
 * re-checks login, validates the fields, blocks repeat submits with bLoading, gathers a location
 * and posts asynchronously. The callback stores the reply in retJson and posts
 * mUpdateMyCardResults to a Handler. That runnable handles the reply, then clears the loading
 * state.
 */
package selnotia.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.CircleFormat;
import selnotia.util.MyLog;
import selnotia.util.MyFormat;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class CircleCreatorActivity extends SelnotiaBaseActivity implements CSShareLayout.CSShareLinsenter{

	/**
	 * Broadcast after a successful create, carrying pno 5 and update true so listening pages can
	 * refresh.
	 */
	public static final String CHANG_PAGE_ACTION = "com.selnotia.sns.user_friend.change_page";
	public static String tag = "CircleActivity-TAG";
	
	View createView = null;
	
	/**
	 * Start at 0 so that, if no location is found in memory, getLocInfo's near-zero test sends it
	 * to the stored values.
	 */
	double gps_lng = 0;
	double gps_lat = 0;

	double shop_lng = 0;
	double shop_lat = 0;

	String loc_addr = null;
	
	String name;
	String kind;
	String desc;
	
	TextView nameText;
	TextView kindText;
	TextView descText; 
	
	LinearLayout loading = null;
	
	TextView loadText = null;
	View loadResultView = null;
	TextView retText  = null;
	
	View refreshView = null;
	
	View refreshListView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_circle2);
		
		//启动时隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		initTitleArea();
		initWidget();
		
		checkLogined();
	}
	
	public PortalInfo getPortalInfo(){
		return CSInnerPage.getPortalInfo(titleLayout.getTitle());
	}
	
	TitleLayout titleLayout = null;
	void initTitleArea(){
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("创建云通讯录");
		titleLayout.setRefreshListener(onRefreshListener);
		titleLayout.setRetListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, true, true);
	}
	
	void initWidget(){
		nameText = (TextView)findViewById(R.id.name);
		descText = (TextView)findViewById(R.id.desc);
		kindText = (TextView)findViewById(R.id.kind);

		createView = (View)findViewById(R.id.new_circle);
		createView.setOnClickListener(onRefreshListener);
		
		// The kind field is hidden but prefilled from a string resource, so that text is what
		// getAndCheckWidgetVal validates and what gets posted as kind.
		kindText.setVisibility(View.GONE);
		kindText.setText(this.getString(R.string.circle_kind_comm_tips));
		
		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = (View)findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = (View)findViewById(R.id.refresh);
		
		View.OnClickListener clkListener = new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createNewCircle();
			}};
			
		// The refresh view may be absent from the layout, so its listener is attached only when it
		// exists.
		if( refreshView != null ){
			refreshView.setOnClickListener(clkListener);
		}
	}
	
	void clearWidgetVal(){
		nameText.setText("");
		kindText.setText("");
		descText.setText("");
	}
	
	/**
	 * Copies the three fields into name, kind and desc, which createNewCircle and the success path
	 * read later. The checks run in order, and the first failure shows its dialog and returns
	 * false. For example, "A" fails the two-character minimum before any format check runs.
	 */
	boolean getAndCheckWidgetVal(){
		boolean ret  = false;
		
		name = nameText.getText().toString();
		kind = kindText.getText().toString();
		desc = descText.getText().toString();
		
		if( name == null || name.equals("") || name.length() < 2 ){
    		new AlertDialog.Builder(this).setTitle("通讯录名称过短")
    		.setMessage("须为2个以上的字符构成！").setPositiveButton("确定",null).create().show();
    		
			return ret;
		}
		
		if( !CircleFormat.checkCircleName(name) ){
    		new AlertDialog.Builder(this).setTitle("通讯录名称格式不正确")
    		.setMessage("名称须为128个以内的字符构成！").setPositiveButton("确定",null).create().show();
			return ret;
		}
		
		if( !CircleFormat.checkKind(kind) ){
    		new AlertDialog.Builder(this).setTitle("通讯录类型格式不正确")
    		.setMessage("请重新输入，谢谢！").setPositiveButton("确定",null).create().show();
			return ret;
		}
		
		if( desc == null || desc.equals("") ){
			new AlertDialog.Builder(this).setTitle("通讯录简介不能为空")
    		.setMessage("请您重新输入！").setPositiveButton("确定",null).create().show();
			return ret;
		}
		
		if( !CircleFormat.checkCircleDesc(desc) ){
    		new AlertDialog.Builder(this).setTitle("通讯录简介格式不正确")
    		.setMessage("须为512个以内的字符！").setPositiveButton("确定",null).create().show();
			return ret;
		}
		
		ret = true;
		
		return ret;
	}
	
	void getLocInfo(){
	  	SelnotiaApplication selnotiaApplication = (SelnotiaApplication) getApplication();
	  	
	  	try{
		  	// A missing key gives null, and unboxing it throws; the catch keeps the previous
		  	// value, 0 on first use.
		  	gps_lng = (Double)selnotiaApplication.get("gps_lng");
	  	}catch( Exception ex){
	  		MyLog.d(tag, "" + (ex!=null?ex.getLocalizedMessage():"null"));
	  	}
	  	
	  	try{
		  	gps_lat = (Double)selnotiaApplication.get("gps_lat");
	  	}catch( Exception ex){
	  		MyLog.d(tag, "" + (ex!=null?ex.getLocalizedMessage():"null"));
	  	}
	  	
	  	try{
		  	loc_addr = (String)selnotiaApplication.get("loc_addr");
	  	}catch( Exception ex){
	  		MyLog.d(tag, "" + (ex!=null?ex.getLocalizedMessage():"null"));
	  	}
	  	

	  	//内存中没有定位信息时，从数据库读取上次的位置
	  	if( (Math.abs(gps_lng) + Math.abs(gps_lat)) < 0.1 ){
	  		// Reached when |lng| + |lat| < 0.1. For example, 0.05 and 0.03 sum to 0.08, so the
	  		// stored coordinates and address are used instead.
	  		MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
	  		String str_lng = db_handler.queryOnlyValue("gps_lng");
	  		String str_lat = db_handler.queryOnlyValue("gps_lat");
	  		loc_addr = db_handler.queryOnlyValue("loc_addr");
	  		if( str_lng != null && str_lat != null ){
	  			// A stored value that is not numeric becomes 0 rather than throwing.
	  			gps_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0;
	  			gps_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0;
	  			if( loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 )
	  				loc_addr = "未知地点";
	  		}
	  	}
	  	
	  	// An address that is null, the text "null", or shorter than three characters becomes
	  	// "unknown place".
	  	if( loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 )
	  		loc_addr = "未知地点";
	}
	
	/**
	 * Has a side effect: it reloads ibg_udid, which createNewCircle then posts as uid and the
	 * success path passes on. The user counts as logged in only when the stored login phone equals
	 * ibg_udid. Otherwise a dialog offers the login screen (request code 1) and the method returns
	 * false.
	 */
	boolean checkLogined(){
		boolean ret = false;
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		if( udid != null && udid.equals(ibg_udid) ){
			ret = true;
		}else{
			new AlertDialog.Builder(getPContext()).setTitle("请先登录帐号")
			.setMessage(getResources().getString(R.string.not_login_info2))
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(CircleCreatorActivity.this, UserLoginActivity.class);
					startActivityForResult(intent, 1);
				}}).create().show();
		}
		return ret;
	}
	
    View.OnClickListener onRefreshListener = new View.OnClickListener() {
        public void onClick(View v) {
        	createNewCircle();
        }         
    };
    
    /**
     * Created during construction on the UI thread, so runnables posted from the HTTP callback run
     * there and may touch views.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mUpdateMyCardResults = new Runnable() {
        public void run() {
  			dealWithNewCircleResult();	
			// Cleared only after the reply is handled, so taps made while a request is in flight
			// are ignored until then.
			bLoading = false;
			loading.setVisibility(View.GONE);     
        }
    };
    
    boolean bLoading = false;
    JSONObject retJson = null;
    
	void dealWithNewCircleResult(){
		JSONObject json = retJson;
		
		try{
			// A null reply, or "ret" false, goes to the failure branch. A missing "ret" or "cid"
			// throws and is only printed.
			if( json != null && json.getBoolean("ret") ){
				//{"ret":true}
				//update sns list window
				Toast.makeText(this, "创建通讯录成功！", Toast.LENGTH_SHORT).show();
		        Intent msgIntent = new Intent(CHANG_PAGE_ACTION);
		        msgIntent.putExtra("pno", 5);
		        msgIntent.putExtra("update", true);
		        this.sendBroadcast(msgIntent);
		        
		        // Runs after the broadcast and before the new circle page opens. The fields name
		        // and desc still hold the submitted values used in the intent below.
		        clearWidgetVal();
		        
		        //打开该通讯录
		        Intent i = new Intent(CircleCreatorActivity.this, CircleViewActivity.class);
		        i.putExtra("uid",ibg_udid);
		        i.putExtra("name",name);
		        i.putExtra("cid", json.getString("cid"));
		        i.putExtra("desc", desc);
		        i.putExtra("img_id", 0);
		        i.putExtra("flag", 0);
		        
		        startActivity(i);

				finish();
			}else{
				// With no reply, the reason part stays empty and only the failure text is shown.
				String s = "";
				if( json != null )
					s = "原因：" + json.getString("msg");
				
				retText.setText("创建通讯录失败！" + s);
				loadResultView.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex ){
			ex.printStackTrace();
		}
		
		
	}
	
	/**
	 * Order matters. Login comes first so ibg_udid is current. Validation runs before bLoading is
	 * set, so invalid input never leaves the form locked. Location is read just before the post.
	 */
	void createNewCircle(){
		if( !checkLogined() )
			return ;
		
		if( !getAndCheckWidgetVal() )
			return;

		if( bLoading )
			return;
		else
			bLoading = true;
		
		getLocInfo();
		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);
		
		HttpAsyn asyn = new HttpAsyn(db_handler);
		// The posted pairs are uid, name, kind, desc and both coordinates.
		asyn.getJsonByPostFunc(R.string.new_circle_url, new HttpAsynCallback(){
			@Override
			public void dealWithData(JSONObject json) {
				// {"ret":true,"cid":"..."}
				retJson = json;
				// The callback only stores the reply and hands off; all view work happens in
				// mUpdateMyCardResults.
				updateUiHandler.post(mUpdateMyCardResults);
			}
		},new Object[]{"uid", ibg_udid, 
				"name", name, 
				"kind", kind, 
				"desc", desc, 
				"gps_lng", gps_lng, 
				"gps_lat", gps_lat
				});
	}
}
