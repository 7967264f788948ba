/*
 * Lets the user pick a nearby place for a post. onCreate reads the address text and the
 * coordinates from the Intent, and initWidget starts an asynchronous place search around them. The
 * callback fills locaddresses, led by a "不显示位置" entry, then posts a message so the handler hides
 * the spinner and binds a new SelectAddressAdapter. Tapping a row writes its title into the
 * posting screen's postedText and closes the screen with an exit animation.
 */
package com.cyvara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择地址活动
 * 
 */
public class SelectAddressActivity extends Activity {
	private LinearLayout backLy;
	private ListView listView;
	private SelectAddressAdapter adapter;
	private List<Locaddress> locaddresses;
	private RelativeLayout loading;
	private ProgressBar progressBar;
	private TextView loadText;
	private RelativeLayout errInfo;
	private TextView errText;
	/**
	 * Message code for the "results ready" update.
	 */
	private static final int updateAddr = 888;
	/**
	 * Created without a looper argument while the activity is constructed, so it is bound to that
	 * thread and adapter binding happens there, whichever thread sends the message.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case updateAddr:
				loading.setVisibility(View.GONE);
				// Builds a fresh adapter over the same shared list on each update.
				adapter = new SelectAddressAdapter(SelectAddressActivity.this, locaddresses);
				listView.setAdapter(adapter);
			
				break;
			}
		}
	};
	String addree;
	double gps_lat;
	double gps_lng;
	protected SelnotiaDb db_handler = null;
	protected HttpAsyn asyn = null;
	TitleSimpleLayout titleLayout = null;  
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zbt_address);
		Intent intent = getIntent();
		addree = intent.getStringExtra("address");
		// Missing coordinate extras default to 0.
		gps_lat = intent.getDoubleExtra("gps_lat", 0);
		gps_lng = intent.getDoubleExtra("gps_lng", 0);
		initWidget();
		Log.e("位置信息", addree +"  "+ gps_lat+" "+gps_lng);
	}
	
	
	
	@SuppressWarnings("deprecation")
	public void initWidget() 
	{
		this.initTitleArea();  
		
		backLy = (LinearLayout) findViewById(R.id.select_address);
		backLy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				SelectAddressActivity.this.overridePendingTransition(R.anim.dialog_exit, 0);
			}
		});
		loading = (RelativeLayout) findViewById(R.id.select_address_pro);
		loading.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		loadText = (TextView) findViewById(R.id.loadText);
		errInfo = (RelativeLayout) findViewById(R.id.select_addr_err_info);
		errText = (TextView) findViewById(R.id.err_text);
		listView = (ListView) findViewById(R.id.select_address_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{
				// The adapter keeps each row's Locaddress in the view tag's ViewHolder, so the
				// chosen item is read from the tapped view rather than from arg2.
				SelectAddressAdapter.ViewHolder holder =(SelectAddressAdapter.ViewHolder) arg1.getTag();
				Locaddress locaddress = holder.locaddress;
					PostedActivity postedActivity = Variable.postedActivity;
						// Only the title is written back, e.g. "不显示位置" when the first row is
						// tapped.
						postedActivity.postedText.setText(locaddress.title);
				finish();
				SelectAddressActivity.this.overridePendingTransition(R.anim.dialog_exit, 0);
			}
		});
		// The list must exist before loadingAddr runs, because the callback appends to it.
		locaddresses = new ArrayList<Locaddress>();
		loadingAddr(addree,gps_lat,gps_lng);
		
	}
	
	void initTitleArea()
	{  
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);  
		titleLayout.setTitle("所在位置");  
		titleLayout.setVisiable(true,true); 
	}
	
			public void loadingAddr(String loc_addr,double gps_lat,double gps_lng){
				db_handler = new SelnotiaDb(this);
				asyn = new HttpAsyn(db_handler);
				// Asks for up to 20 results from page 0 around lat,lng, sorted by distance;
				// loc_addr and the coordinates are concatenated into the query as given.
				String url = "http://api.map.baidu.com/place/v2/search?ak=YOUR_BAIDU_AK&output=json&query="+loc_addr+"&page_size=20&page_num=0&scope=2&location="+gps_lat+","+gps_lng+"&filter=sort_name:distance";
				
				asyn.getJsonByGetFunc(url,
						new HttpAsynCallback() {
							@Override
							public void dealWithData(JSONObject json)
							{
								
								try 
								{
									Log.e("json:", json+","+url);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								// The no-location row is added first on every callback, including
								// failures, so it always heads the list.
								locaddresses.add(new Locaddress("不显示位置","未知地址"));
								try {
									// A status of 0 is treated as success; a null response or any
									// other status only hides the spinner and never binds the
									// list.
									if (json != null && json.getInt("status")==0)
									{
										JSONArray array = json.getJSONArray("results");
										for(int i=0;i<array.length();i++)
										{
											JSONObject object = array.getJSONObject(i);
											// getString throws if name or address is absent, which
											// ends the loop; the catch below still posts the update.
											String title = object.getString("name"); 
											String addr = object.getString("address"); 
											Locaddress loc = new Locaddress();
											loc.title = title;
											loc.address = addr;
											locaddresses.add(loc);
										}
										// Posted only after every row has been appended.
										updateHandler.sendMessage(updateHandler
												.obtainMessage(updateAddr));
										
									} else {
										
										loading.setVisibility(View.GONE);
										
									}
								} catch (JSONException e) {
									
									e.printStackTrace();
									updateHandler.sendMessage(updateHandler
											.obtainMessage(updateAddr));
								}
							}
						});
			}
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Finishes on Back press, and super.onKeyDown still runs afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy()
	{
		finish();
		super.onDestroy();
	}
	
}
