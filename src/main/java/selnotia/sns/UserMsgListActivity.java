/*
 * Shows the user's message list, fetched from the server one page at a time with an asynchronous
 * POST. getMsgs starts a request unless one is running or the last page has been reached. The
 * callback stores the reply in msgsJson and posts mUpdateMsgsResults, which parses the reply into
 * msgList, rebuilds the adapter and then clears the busy flag. Avatars load in the background
 * through LoadMsgImageCallback, which swaps in the drawable and refreshes the list. Tapping a row
 * opens UserMsgActivity for that sender and clears its unread count.
 */
package selnotia.sns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.ListViewUtils;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.LoadingStatusLayout;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMsgListActivity extends SelnotiaBaseActivity implements
   AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	public static String tag = "UserMsgActivity-TAG";
	/**
	 * Static, so it is shared by all instances and the fallback-location toast is shown at most
	 * once while the class stays loaded.
	 */
	static boolean bCheckLocFlag = false;

	protected Intent intent = null;
	ListView listView = null;
	LoadingStatusLayout loadingStatus = null;
	
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	boolean bLoading = false;
	JSONObject msgListJson = null;
	/**
	 * Page counter. The request offset is pno*page_len, so pno 2 asks from row 20. The value -2
	 * marks that no more pages exist.
	 */
	int pno = 0;
	int page_len = 10;
	/**
	 * List size when the current request started. It tells a first load from a later one and picks
	 * the row to scroll to.
	 */
	int last_item_cnt = 0;

	double gps_lng = 0.0;
	double gps_lat = 0.0;
	String loc_addr = null;

	SelnotiaDb selnotiaDb = null;
	SelnotiaApplication selnotiaApp = null;
	HttpAsyn httpAsyn = null;

	LinkedList<UserMsgInfo> msgList = null;

	UserMsgAdapter msgAdapter = null;
	Drawable nmBmp = null;
	
	TouxiangUtil txUtil = null;
	
	boolean bPullRefresh = false;

	final Handler updateUiHandler = new Handler();
	/**
	 * Set in getMsgs and cleared only in mUpdateMsgsResults, so a second tap on refresh does
	 * nothing while a request is pending.
	 */
	boolean bGeting = false;
	JSONObject msgsJson = null;
	/**
	 * Parsing must run before updateUI, because updateUI builds the adapter from msgList. The busy
	 * flag is cleared only after both steps finish.
	 */
	final Runnable mUpdateMsgsResults = new Runnable() {
		public void run() {
			dealMsgsRet();
			updateUI();
			bGeting = false;
			loading.setVisibility(View.GONE);
			bPullRefresh = false;
			
			ListViewUtils.setListViewHeightBasedOnChildren(listView);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.user_friend_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		intent = getIntent();
		
		nmBmp = getResources().getDrawable(R.drawable.nm);
		txUtil = new TouxiangUtil(this);
		selnotiaDb = new SelnotiaDb(this);
		httpAsyn = new HttpAsyn(selnotiaDb);

		initWidget();
		// Paging is reset before the first fetch so the first request starts at offset 0.
		reInitPos();

		getMsgs();
	}
	
	void reInitPos(){
		msgList = null;
		msgAdapter = null;
		pno = 0;
		last_item_cnt = 0;
	}
	
	/**
	 * Sent after each successful load, on the change_page action with op set to status.
	 */
	void refreshStatus(){
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		sendBroadcast(i);
	}
	
	void initWidget() {
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
		//初始化LoadingStatusLayout，作为列表底部视图
		loadingStatus = new LoadingStatusLayout(this);
		// Passing false keeps the footer from being selectable as a list item.
		listView.addFooterView(loadingStatus, null, false);
		loadingStatus.setRefreshListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getMsgs();
			}
		});
		
		loading = findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);

		// Retry from the full-page error view. pno is unchanged after a failure, so the same page
		// is requested again.
		refreshView.setOnClickListener( new View.OnClickListener() { 
			public void onClick(View v) {
				getMsgs();
			}
		});
	}

	void getLocInfo() {
		String str_lng = null;
		String str_lat = null;

		SelnotiaApplication app = (SelnotiaApplication) getApplication();

		// Each value is read in its own try, so a missing or wrongly typed entry only logs and
		// leaves the field's earlier value.
		try {
			gps_lng = ((Double) app.get("gps_lng")).doubleValue();
		} catch (Exception ex) {
			MyLog.d(tag, "" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}

		try {
			gps_lat = ((Double) app.get("gps_lat")).doubleValue();
		} catch (Exception ex) {
			MyLog.d(tag, "" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}

		try {
			loc_addr = ((String) app.get("loc_addr"));
		} catch (Exception ex) {
			MyLog.d(tag, "" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}

		// No usable fix yet: fall back to the last location stored in the database
		if (Math.abs(this.gps_lng) + Math.abs(this.gps_lat) < 0.1D) {
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			str_lng = this.db_handler.queryOnlyValue("gps_lng");
			str_lat = this.db_handler.queryOnlyValue("gps_lat");

			double d_lng = 0.0D;
			// A stored string that does not parse as a double leaves that coordinate at 0.0.
			if (MyFormat.isDouble(str_lng))
				d_lng = Double.parseDouble(str_lng);

			double d_lat = 0.0D;
			if (MyFormat.isDouble(str_lat))
				d_lat = Double.parseDouble(str_lat);

			loc_addr = db_handler.queryOnlyValue("loc_addr");
			if ((str_lng != null) && (str_lat != null)) {
				this.gps_lng = d_lng;
				this.gps_lat = d_lat;

				// An address that is null, the text "null" or shorter than three characters is
				// replaced by a placeholder label.
				if ((loc_addr == null) || (loc_addr.equals("null")) || (loc_addr.length() < 3))
					loc_addr = "未知地点";
				String locInfo = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + "," + MyFormat.getDoubleScaleVal(d_lat, 2) + ")";

				if (!bCheckLocFlag) {
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + locInfo, Toast.LENGTH_LONG).show();
				}
				bCheckLocFlag = true;
			}
		}

		String locInfo = "";

		if ((this.loc_addr == null) || (this.loc_addr.equals("null")) || (this.loc_addr.length() < 3))
			locInfo = "未知地点";
		else
			locInfo = this.loc_addr;
		locInfo = locInfo + "(" + MyFormat.getDoubleScaleVal(this.gps_lng, 3) + "," + MyFormat.getDoubleScaleVal(this.gps_lat, 3) + ")";
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	void getMsgs(){
		// Nothing to fetch after the last page, and no second request while one is pending.
		if( pno == -2 || bGeting )
			return;
		
		bGeting = true;
		last_item_cnt = msgList==null ? 0 : msgList.size();
		loadingStatus.showLoading();

		// The first page shows the full-screen loading view. Later pages rely on the footer only.
		if (last_item_cnt <= 0) {
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
		} else {
			loadingStatus.showLoading();
		}
		
		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(R.string.sns_msg_user_list_url,
			new HttpAsynCallback(){
				// Only stores the reply and posts. The parsing and all view changes run in
				// mUpdateMsgsResults on the handler's thread.
				public void dealWithData(JSONObject json){
					msgsJson = json;
					updateUiHandler.post(mUpdateMsgsResults);
				}
			}, new Object[]{
				"uid", ibg_udid,
				"begin", pno*page_len,
				"plen", page_len
		});
	}

	/**
	 * Appends the reply's rows to msgList and advances pno. A reply whose ret is false leaves both
	 * the list and pno unchanged.
	 */
	void dealMsgsRet(){
		JSONObject json = msgsJson;
		if( json != null ) {
			try{
				if( json.getBoolean("ret") ){
					JSONArray jarr = json.getJSONArray("list");

					if( msgList == null )
						msgList = new LinkedList<UserMsgInfo>();

					for( int i=0; i<jarr.length(); i++ ) {
						JSONObject tmp = jarr.getJSONObject(i);

						UserMsgInfo info = new UserMsgInfo();

						info.msg = tmp.getString("msg");
						info.time = tmp.getLong("time");
						info.uid = tmp.getString("uid");

						info.msg_id = tmp.getString("msg_id");

                        info.xid = tmp.getString("xid");
                        info.xkind = tmp.getString("xkind");
                        try {
                            // xlen is optional. When it is missing it stays 0, which the adapter
                            // treats as a plain text message.
                            info.xlen = tmp.getLong("xlen");
                        }catch (Exception ex){
                        }

						info.nmBmp = nmBmp;
						info.tx_id = tmp.getString("tx_id");
						info.name = tmp.getString("name");
						info.from_uid = tmp.getString("from_uid");

						try {
							info.msg_new = tmp.getInt("msg_new");
						}catch (Exception ex){
							ex.printStackTrace();
						}

						// A tx_id that is null or "0" means no avatar, and the default drawable is
						// used. Otherwise an image is requested, and the callback swaps it in when
						// it arrives.
						info.tx = (info.tx_id!=null && !info.tx_id.equals("0"))?
								new MyBitmapDrawable(txUtil.getTxBmp(
										info.tx_id,
										new LoadMsgImageCallback(info)
								))
								:null;

						msgList.add(info);
					}

					// A short page means there is nothing more to load
					if( jarr.length() < page_len ){
						// Example: with page_len 10, a reply of 7 rows sets pno to -2, and getMsgs
						// ignores every later call.
						pno = -2;
					}else{
						pno++;
					}
				}
			}catch(Exception ex ){
				bLoading = false;
				MyLog.d(tag, ""+ex.getMessage());
			}
		}
	}

	void updateUI(){
		JSONObject retJson = null;
		String retMsg = "";
		retJson = msgsJson;
		try {
			loadingStatus.hideAllView();
			if( retJson != null  && retJson.getBoolean("ret") ) {
				// The adapter is rebuilt over the whole accumulated msgList after every successful
				// page.
				msgAdapter = new UserMsgAdapter(this,msgList);

				listView.setAdapter(msgAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);

				// After a later page, selection goes back near where the new rows begin. For
				// example, with 10 rows before the request, row 9 is selected.
				int pos = 1;
				if( last_item_cnt > 0 )
					pos = last_item_cnt - 1;

				if( msgList!=null && msgList.size() > 0) {
					listView.setSelection(pos);
				}
				
				refreshStatus();
				
				if( pno != -2 ){
					loadingStatus.showLoadingMore();
				}
			}else{
				// A failure on the first page fills the full-page error view. A failed later page
				// reports in the footer instead, unless not_have is true, which marks the end of
				// the list.
				if( last_item_cnt <= 0 ) {
					if( retJson != null )
						retMsg = "原因："+retJson.getString("msg");
					retText.setText("无法加载用户消息！" + retMsg);
					loadResultView.setVisibility(View.VISIBLE);
				}else {
					if( retJson!= null && retJson.getBoolean("not_have") ) {
						pno = -2;
					}else {
						if( retJson != null )
							retMsg = "原因："+retJson.getString("msg");
						loadingStatus.showResultView("无法加载用户消息！"+retMsg);
						loadResultView.setVisibility(View.GONE);
					}
				}
			}
		}catch(Exception ex ){
			MyLog.d(tag, ""+((ex!=null)?ex.getLocalizedMessage():"null"));
		}
	}


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyLog.d(tag, "pos:"+position);
		
		if (msgList == null || msgList.size() == 0) {
			return;
		}
		
		// Header rows shift the click position, so they are subtracted. A position past the last
		// message, such as the footer, is ignored.
		int headNum = listView.getHeaderViewsCount();
		position -= headNum;	
		
		if (position >= msgList.size()) {
			return;
		}
		
		UserMsgInfo info = msgList.get(position);

		Intent i = new Intent( this, UserMsgActivity.class );
		i.putExtra("uid", info.uid );
		i.putExtra("tx_id", info.tx_id );
		i.putExtra("name", info.name );
		// The unread count is cleared and the adapter notified before the new screen starts, so
		// the row is redrawn without its new mark.
		info.msg_new = 0;
		
		if( msgAdapter!=null )
			msgAdapter.notifyDataSetChanged();
		startActivity(i);
	}

	/**
	 * Holds the message whose avatar is loading and replaces its drawable once the bitmap arrives.
	 * A null bitmap leaves the default in place.
	 */
	public class LoadMsgImageCallback implements SelnotiaLoadImageCallback {
		UserMsgInfo info = null;
		public LoadMsgImageCallback(UserMsgInfo i){
			info = i;
		}

		public void loadedImage(Bitmap bm){
			if( bm != null ) {
				final Drawable bmp = new MyBitmapDrawable(bm);
				// Posting to updateUiHandler keeps the swap and the adapter refresh on the
				// handler's thread, whatever thread delivers the bitmap.
				updateUiHandler.post(new Runnable() {
					public void run() {
						if( info != null ) {
							info.tx = bmp;
							if( msgAdapter!=null )
								msgAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
}
