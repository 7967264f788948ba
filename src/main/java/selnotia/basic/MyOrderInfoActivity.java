/*
 * Shows one order, fetched by the order_id extra, with its customer details, total, status, times
 * and item list. onCreate binds the widgets and buttons, then getOrderInfo posts the id. The
 * callback stores the reply in json and posts mUpdateResults, which fills the screen through
 * dealWiteRetJson on the main thread. For an answered order, setReplyWidget puts the reply and
 * refuse flags on the launching Intent and returns it as the result that MyOrderActivity reads.
 * The buttons open the order list, the shop's services or shop details, or call the shop.
 */
package selnotia.basic;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderInfoActivity  extends SelnotiaBaseActivity 
						    implements AdapterView.OnItemClickListener
{
	public String tag = "OrderInfoActivity-TAG";
	
	Intent intent = null;
	String order_id = null;
	ListView listView = null;
	View replyTimeArea = null;
	View moreOrderView = null;
	View takePhoneView = null;
	
	private List<ServiceSimpleInfo> serviceSimpleInfoList = null;
 
	private ServiceSimpleInfoAdapter serviceSimpleInfoAdapter = null;
	
	/**
	 * Filled from a successful reply and read by the buy, shop-name and call listeners.
	 */
	String shop_id = null;
	String key_words = null;
	String shop_phone = null;
	
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	ImageView refreshView = null;

	TextView orderTimeText = null;
	TextView replyTimeText = null;
	TextView statusText = null;
	TextView shopPhoneText = null;
	TextView shopNameText = null;
	TextView userText = null;
	TextView moneyText = null;

	String user = null;
	String phone = null;
	String address = null;
	String money = null;
	String shop_name = null;
	/**
	 * Reply state of the order, taken from the reply and kept by setReplyWidget.
	 */
	boolean reply = false;
	boolean refuse = false;
	/**
	 * Raw reply values, multiplied by 1000 before formatting; a reply_time of 0 keeps the
	 * reply-time row hidden.
	 */
	long save_time = 0;
	long reply_time = 0;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_order_info);

		intent = this.getIntent();
		order_id = intent.getStringExtra("order_id");
		
		initWidget();
		initTitleArea();

		bindBtnListener();

		getOrderInfo();
	}

	/**
	 * Opens the order list with "user_start" true, so that screen shows its return button and
	 * handles back normally, then closes this screen. It is shared by the more_order view and
	 * my_order_btn.
	 */
	View.OnClickListener moreOrderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(MyOrderInfoActivity.this, MyOrderActivity.class);
			i.putExtra("user_start", true);
			startActivity(i);
			finish();
		}
	};

	/**
	 * Places a call directly with ACTION_CALL, not through a dialer, to shop_phone; that field is
	 * set only after a reply has loaded.
	 */
	View.OnClickListener clkPhoneListener =  new View.OnClickListener() {
		public void onClick(View arg0) 
		{
			Uri uri = Uri.parse("tel:" + shop_phone);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
		}
	};

	void initWidget()
	{
		listView = (ListView) findViewById( R.id.list );
		listView.setOnItemClickListener(this);

		orderTimeText = (TextView)findViewById( R.id.order_time );
		replyTimeText = (TextView)findViewById( R.id.reply_time );
		replyTimeArea = findViewById(R.id.reply_time_area);
		// Stays hidden until a reply carries a nonzero reply_time.
		replyTimeArea.setVisibility(View.GONE);

		userText = (TextView)findViewById( R.id.user );
		moneyText = (TextView)findViewById( R.id.money );
		statusText = (TextView)findViewById( R.id.status );
		shopNameText = (TextView)findViewById( R.id.shop_name );
		shopPhoneText = (TextView)findViewById( R.id.shop_phone );

		moreOrderView = findViewById(R.id.more_order); 
		moreOrderView.setOnClickListener(moreOrderListener);
		
		takePhoneView = findViewById(R.id.take_phone);
		takePhoneView.setOnClickListener(clkPhoneListener);	
		
		shopPhoneText.setOnClickListener(clkPhoneListener);	

		loading = (LinearLayout) findViewById( R.id.loading );    

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById( R.id.ret_info );
		// Re-sends the request for the same order; the bLoading guard blocks a second concurrent
		// request.
		refreshView = (ImageView)findViewById(R.id.refresh);
		refreshView.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v)
				{
					getOrderInfo();
				}
			}
		);

		this.setTitle("查看该次订单(订单ID："+order_id+")");
	}

	void initTitleArea()
	{

		View titleAreaView = findViewById(R.id.title_area);
		if( titleAreaView != null ){
			titleAreaView.setVisibility(View.VISIBLE);
		}

		Button retBtn = (Button)findViewById(R.id.ret_btn);
		TextView titleText = (TextView)findViewById(R.id.inner_title);

		if( titleText != null )
			titleText.setText("查看该次订单" + "  | " +
				"订单ID:" + order_id
			);
		if( retBtn != null )
			retBtn.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v){
						finish();
					}
				}
			);
	}

	void bindBtnListener() {
		Button button = (Button)findViewById(R.id.im);
		Button buyBtn = (Button)findViewById(R.id.buy);
		Button myorderBtn = (Button)findViewById(R.id.my_order_btn);
		myorderBtn.setOnClickListener(moreOrderListener);

		// Opens the shop's service list with the shop_id and keywords from the loaded order.
		buyBtn.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MyOrderInfoActivity.this, ShopServiceActivity.class);
					intent.putExtra("shop_id", shop_id);
					intent.putExtra("keywords", key_words);
					startActivity(intent);
					finish();
				}
			}
		);
		
		if( shopNameText != null )
			shopNameText.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View arg0){
						Intent intent = new Intent(MyOrderInfoActivity.this, ShopInfoActivity.class);
						intent.putExtra("shop_id", shop_id);
						startActivity(intent);
						finish();
					}
				}
			);
	}
  
  /**
   * Refused shows a red status; accepted keeps the default color; unhandled uses a fixed green.
   * Only an answered order sets RESULT_OK with the flags on the launching Intent; others set no
   * result.
   */
  void setReplyWidget(boolean reply, boolean refuse){
    String statusStr = "";
		if( reply ){
			if( refuse )
				statusStr = "[已拒绝]";
			else statusStr = "[已接受]";
			
			statusText.setText(statusStr);
			
			if( refuse )
				statusText.setTextColor(Color.RED);

			this.refuse = refuse;
			this.reply = reply;
			intent.putExtra("reply", true);
			intent.putExtra("refuse", refuse);
			setResult(RESULT_OK, intent);
		}else{
			statusText.setText(statusStr = "[未处理]");
			statusText.setTextColor(0xff0a9d3b);
		}
  }

	/**
	 * On a successful "ret", it fills the screen from the reply; otherwise it shows the failure
	 * text plus the server "msg". Any required key missing throws to the outer catch, which only
	 * logs, so the remaining fields stay as they were, loading view included.
	 */
	void dealWiteRetJson(){
		try{
			if( json != null && json.getBoolean("ret") == true ){
				userText.setText(json.getString("user") + "," + json.getString("phone") + "," + json.getString("address"));
		
				// These keys are read in order inside their own try, so a missing one leaves it
				// and the keys after it unset without aborting the rest of the screen.
				try{
				 	shop_id = json.getString("shop_id");
					key_words = json.getString("keywords");
  				shop_phone = json.getString("shop_phone");
				}catch(Exception ee){
					MyLog.d(tag, "" + ( ee != null?ee.getLocalizedMessage():"null" )); 
				}	
		
				moneyText.setText("￥" + json.getString("money"));

				refuse = json.getBoolean("refuse");
				reply = json.getBoolean("reply");

				shop_name = json.getString("shop_name");

				save_time  = json.getLong("save_time");
				reply_time = json.getLong("reply_time");
				orderTimeText.setText(TimeTool.getSimpleTimeStr(save_time*1000));
				
				if( reply_time != 0 ){
					replyTimeText.setText(TimeTool.getSimpleTimeStr(reply_time*1000));
					replyTimeArea.setVisibility(View.VISIBLE);
				}

				shopNameText.setText(Html.fromHtml("<u>"+shop_name+"</u>"));
				shopPhoneText.setText(Html.fromHtml("<u>"+shop_phone+"</u>"));

				// Called after both flags are read, so the result sent back matches this reply.
				setReplyWidget(reply, refuse);

				JSONArray jarr = json.getJSONArray("list");
			
				// Rebuilt from scratch on each load, so a refresh replaces the item rows rather
				// than adding to them.
				serviceSimpleInfoList = new ArrayList<ServiceSimpleInfo>();

				for(int i = 0; i < jarr.length(); i++)
				{
					JSONObject tmp = jarr.getJSONObject(i);
					ServiceSimpleInfo shopInfo = new ServiceSimpleInfo();

					shopInfo.setName(tmp.getString("name"));
					shopInfo.setPrice(tmp.getString("price"));
					shopInfo.setUnit(tmp.getString("unit"));
					shopInfo.setNumber("" + tmp.get("number"));
					shopInfo.setServiceId(tmp.getString("service_id"));

					serviceSimpleInfoList.add(shopInfo);
				}

				serviceSimpleInfoAdapter = new ServiceSimpleInfoAdapter(this, serviceSimpleInfoList);
				listView.setAdapter(serviceSimpleInfoAdapter);
			}else{
				loadResultView.setVisibility(View.VISIBLE);
				String exStr = "";
				if( json != null ) 
					exStr = "原因：" + json.getString("msg");
				
				retText.setText( getResources().getString(R.string.loading_failed) + exStr );
				loadResultView.setVisibility(View.VISIBLE);
			}
			loading.setVisibility(View.GONE);
		}catch(Exception ex){
			MyLog.d(tag, "" + (ex!=null?ex.getLocalizedMessage():"null"));
		}
	}

	final Handler updateUiHandler = new Handler(); 
	final Runnable mUpdateResults = new Runnable() { 
		public void run(){ 
          // Runs on the main thread; bLoading is cleared only after the screen has been filled.
          dealWiteRetJson();
          bLoading = false;
        } 
	};

	boolean bLoading = false;
	JSONObject json = null;

	/**
	 * Shows the full-screen loading view and hides any earlier failure message before each
	 * request; the only parameter is order_id.
	 */
	void getOrderInfo()
	{
		if(bLoading){
			return;
		}

		bLoading = true;
		
		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);

		String url = httpUtil.getUrl(R.string.phone_user_order_info_url);
		MyLog.d(tag, "url:" + url);
		
		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
			@Override 
			public void dealWithData(JSONObject retJsonTmp){
				json = retJsonTmp; 
				updateUiHandler.post(mUpdateResults);
			}
		}, "order_id", order_id);
	}
	
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
	}
}
