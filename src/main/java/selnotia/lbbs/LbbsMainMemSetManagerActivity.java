/*
 * Lists users found by a paged keyword search and lets the user make one of them a manager of the
 * channel named by the kind_id and kind extras. getUsers posts the search with begin =
 * pno*page_len and hands the reply to the main thread. There dealWithCirclesResult appends the
 * parsed users and advances pno, and updateUI rebuilds the adapter and scrolls to the new rows.
 * reInitPos must run before any fresh load: it empties the list, resets paging and bumps reqSeq so
 * that replies to older requests are dropped. Tapping or long-pressing a row opens a confirm
 * dialog whose button posts the manager request; on success the activity finishes with result 0.
 */
package selnotia.lbbs;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.sns.UserInfo;
import selnotia.sns.UserInfoAdapter;
import selnotia.util.MyLog;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsMainMemSetManagerActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener
, AbsListView.OnScrollListener
{
	public static String tag = "LbbsMainMemSetManagerActivity-TAG";

	String kind_id;

	PullToRefreshListView listView = null;

	private List<UserInfo> userList = null; 
	private UserInfoAdapter userInfoAdapter = null;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View refreshListView = null;
	
	View searchView = null;

	// pno == -2 marks that no further pages remain
	int pno=0;
	/**
	 * Sent as len. A reply with fewer rows than this ends paging.
	 */
	int page_len = 10;
	/**
	 * Row count before the current request. updateUI uses it to pick between the first-page error
	 * and the not_have end case, and as the scroll target for new rows.
	 */
	int last_item_cnt=0;
	/**
	 * Generation counter. Each reply is checked against the value seen when it was sent and is
	 * ignored if reInitPos has bumped it since.
	 */
	int reqSeq = 0;


	EditText keyText = null;
	View searchBth = null;
	/**
	 * Sent as the key parameter. It stays empty until the search button is pressed with some text.
	 */
	String searchKey = "";


	boolean bSearchStatus = false;

	Drawable defaultBmp = null;

	TouxiangUtil txUtil = null;

	/**
	 * Set only by the pull gesture, so the header spinner is closed with onRefreshComplete whether
	 * the load runs or is skipped.
	 */
	boolean bPullRefresh = false;

	String kind = null;



	TitleSimpleLayout titleLayout = null;

	View.OnClickListener onRefreshListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			reInitPos();
			getUsers();
		}
	};

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.circle_list);


		defaultBmp = getResources().getDrawable(R.drawable.nm);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		txUtil = new TouxiangUtil(this);

		// kind_id goes into the manager request, and kind is only shown in the confirm dialog
		// text.
		kind_id = getIntent().getStringExtra("kind_id");
		kind = getIntent().getStringExtra("kind");


		initTitleArea();
		initWidget();
		initSearchArea();
		// Only resets paging state; onCreate itself starts no request.
		reInitPos();
	}

	void initTitleArea()
	{
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);

		titleLayout.setTitle("设置管理员");
		titleLayout.setOPListener(onRefreshListener);
		titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);

		titleLayout.setVisiable(true,true);
	}


	void initWidget()
	{
		listView = (PullToRefreshListView)findViewById(R.id.list);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);	

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
				public void onRefresh() {
					bPullRefresh = true;
					reInitPos();
					getUsers();
				}
		});

		listView.setOnItemLongClickListener(mLongClicker);

		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);

		refreshView = findViewById(R.id.refresh);

		refreshListView = findViewById(R.id.refresh_list);

		View.OnClickListener  clkListener = new View.OnClickListener() {
			public void onClick(View v) {
				reInitPos();
				getUsers();
			}
		};

		if(refreshView != null)
		{
			refreshView.setOnClickListener(clkListener);
		}

		if(refreshListView != null)
		{
			refreshListView.setOnClickListener(clkListener);
		}


	}

	void initSearchArea()
	{
		keyText = (EditText)findViewById(R.id.key);
		searchBth = findViewById(R.id.search_btn);

		setSearchStatus(false);

		if(searchBth!=null)
		{
			searchBth.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{

					searchKey = keyText.getText().toString();

					if(searchKey == null || searchKey.length()<1)
					{
						new AlertDialog.Builder(LbbsMainMemSetManagerActivity.this).setMessage("搜索关键词过短，须为1个字符以上").setPositiveButton("确定",null).create().show();
					}
					else
					{
						setSearchStatus(true);
						reInitPos();
						getUsers();
					}
				}
			});
		}
	}

	void setSearchStatus(boolean bSearch)
	{
	}




	void reInitPos()
	{
		// Clears the list the attached adapter still holds, so the view shows empty before the
		// references are dropped.
		if(userList!= null && userInfoAdapter != null)
		{
			userList.clear();

			userInfoAdapter.notifyDataSetChanged();
		}
		userList = null;
		userInfoAdapter = null;
		pno=0;
		last_item_cnt=0;
		// Invalidates any request in flight, so its reply cannot mix old rows into the new list.
		++reqSeq;
		// Allows a new request to start at once even though the stale one has not returned.
		bLoading = false;
	}

	void refreshStatus()
	{
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op","status");

		sendBroadcast(i);

	}

	JSONObject retJson = null;

	void dealWithCirclesResult()
	{
		JSONObject json = retJson;

		try
		{
			if( json == null || !json.getBoolean("ret") )
			{	
				// With a null reply there is no msg, so only the generic error text is shown.
				String s = (json!= null ) ? "原因:"+json.getString("msg") : "";

				retText.setText("无法获取列表！"+s);
				loadResultView.setVisibility(View.VISIBLE);
			}
			else
			{
				JSONArray list = json.getJSONArray("list");
				if( list != null && list.length() > 0)
				{	
					// Rows are appended across pages; the list is created on the first non-empty
					// page after a reset.
					if(userList == null)
						userList = new ArrayList<UserInfo>();

					for(int i=0; i<list.length(); ++i)
					{
						JSONObject tmp = list.getJSONObject(i);
						UserInfo info = new UserInfo();

						info.name = tmp.getString("name");
						info.uid = tmp.getString("uid");

						info.tx_id = tmp.getString("tx_id");
						// A tx_id of "0" means no avatar. getTxBmp is given a callback that
						// replaces tx once the image arrives.
						info.tx = (info.tx_id != null && !info.tx_id.equals("0") ) ?  new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id,new LoadImageCallback(info))) : null;

						info.nmBmp = defaultBmp;

						userList.add(info);
					}

					// Each page builds a new adapter over the whole accumulated list rather than
					// notifying the old one.
					userInfoAdapter = new UserInfoAdapter(this,userList);
					listView.setAdapter(userInfoAdapter);

					loadResultView.setVisibility(View.GONE);
				}
				else
				{
					loadResultView.setVisibility(View.VISIBLE);
				}	



				// Example: a first page of 10 rows moves pno from 0 to 1, so the next begin is 10;
				// a page of 7 rows sets pno to -2 and stops further loads.
				if( list != null && list.length() >= page_len)
				{
					++pno;
				}
				else
				{
					pno = -2;
				}

			}
		}
		catch(Exception ex)
		{	
			MyLog.d(tag,""+ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}
	
	private void getUsers()
	{	
		// Paging has ended, but a pending pull spinner is still closed so the header does not stay
		// stuck.
		if(pno == -2)
		{
			if(bPullRefresh)
			{	
				listView.onRefreshComplete();
			}
			bPullRefresh = false;

			return ;
		}
		

		// onScroll can call this many times while the last row is visible; this flag keeps it to
		// one request at a time.
		if(bLoading)
			return ;

		bLoading = true;

		last_item_cnt = userList == null ? 0 : userList.size();

		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);

		HttpAsyn  asyn = new HttpAsyn(db_handler);
		// Captures the generation this request belongs to, for the check when its reply arrives.
		final int seq = reqSeq;

		asyn.getJsonByPostFunc(R.string.sns_search_user_url, new HttpAsynCallback(){
			public void dealWithData(final JSONObject json)
			{
				updateUiHandler.post(new Runnable(){
					public void run()
					{
						// Drops a reply whose request was superseded by reInitPos after it was
						// sent.
						if(seq != reqSeq)
							return ;
						retJson = json;
						mUpdateResults.run();
					}
				});
			}
		}, new Object[]{ "uid", ibg_udid, "key", searchKey, "begin",pno*page_len,"len",page_len} );
	}

	
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * activity, which is the main thread. All list and view changes are posted through it.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable()
	{
		public void run()
		{
			// Parsing must run first, because updateUI reads the userList and pno it sets.
			dealWithCirclesResult();

			updateUI();

			bLoading = false;

			loading.setVisibility(View.GONE);

			if(bPullRefresh)
			{	
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
		}
	};



	void updateUI()
	{
		try
		{  
			if(retJson == null || !retJson.getBoolean("ret"))
			{   
				// The error text is shown only when nothing was listed before. With rows already
				// shown, a failure whose reply carries not_have just ends paging.
				if(last_item_cnt <= 0 )
				{
					String s = (retJson!= null ) ? "原因："+retJson.getString("msg") : "";

					retText.setText("无法获取列表！"+s);
					loadResultView.setVisibility(View.VISIBLE);
				}
				else if( retJson != null && retJson.getBoolean("not_have") )
				{
					pno = -2;
				}
			}
			else
			{
				userInfoAdapter = new UserInfoAdapter(this,userList);
				listView.setAdapter(userInfoAdapter);

				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);	
				// Example: after a first page of 10, the next load has last_item_cnt 10, so the
				// list jumps to position 10 where the new rows begin. A first page selects
				// position 1 instead.
				int index = last_item_cnt <=0 ? 1 : last_item_cnt;
				if( userList != null && userList.size() >0 )
					listView.setSelection( index  );

				// Broadcasts a status-change request after every successful load.
				refreshStatus();
			}
		}
		catch(Exception ex)
		{  
			MyLog.d(tag,""+(ex != null ? ex.getLocalizedMessage() : "null") );

		}
	}

	@Override
		public void onScroll(AbsListView view,
				int firstVisibleItem, int visibleItemCount,
				int totalItemCount)
		{
			// Fires on every scroll callback while the last row is on screen; the guards in
			// getUsers turn repeats into no-ops.
			if (firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0)
			{			
				getUsers();		
			}
		} 

	public void onScrollStateChanged(AbsListView view, int scrollState){}

	@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id)
		{
			// Subtracts the list's header views so the position indexes userList directly.
			position -= listView.getHeaderViewsCount();

			addManager(position);
		}


	boolean checkLogined()
	{
		String udid = db_handler.queryOnlyValue("login_phone");
		// Besides checking the login, this refreshes ibg_udid, which getUsers and addManager send
		// as the caller's id.
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");

		MyLog.d(tag,"udid:"+udid+" ibg_udid:"+ibg_udid );

		// Logged in only when the stored login phone equals ibg_udid. Otherwise the dialog starts
		// the login screen with request code 1.
		if(udid == null || !udid.equals(ibg_udid) )
		{
			new AlertDialog.Builder(this).setTitle("请先登录帐号")
				.setMessage(getResources().getString(R.string.not_login_info2)).setPositiveButton("确定", new AlertDialog.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(LbbsMainMemSetManagerActivity.this,UserLoginActivity.class);

						startActivityForResult(intent, 1); 
						}
						}).create().show();

			return false;
		}
		else
		{
			return true;
		}
	}


	boolean bLoading = false;


	/**
	 * Updates one row's avatar when its image load finishes. A null bitmap clears tx so the row
	 * keeps its default picture.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback
	{
		UserInfo info = null;

		public LoadImageCallback(UserInfo info)
		{
			this.info = info;
		}

		public void loadedImage(Bitmap bm)
		{
			if(info != null)
			{
				if(bm == null )
					info.tx = null;
				else
					info.tx = new MyBitmapDrawable(bm);

				// The callback thread is not assumed; the adapter refresh is posted to the main
				// thread.
				updateUiHandler.post(new Runnable(){
					public void run()
					{
						if(userInfoAdapter != null)
							userInfoAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}



	AdapterView.OnItemLongClickListener mLongClicker = new AdapterView.OnItemLongClickListener()
	{
		@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{

				position -= listView.getHeaderViewsCount();
				addManager(position);

				return true;
			}
	};

	MyAlertDialog pdManagerDialog = null;
	String pdOpTips = null;
	UserInfo nowMemInfo = null;

	NetApi pdmApi = null;

	/**
	 * Handles the reply to the set-manager request; pdOpTips supplies the action name for both
	 * toasts.
	 */
	NetApi.NetApiListener  pdManagerLisenter = new NetApi.NetApiListener()
	{	
		@Override
			public boolean updateUi(JSONObject json)
			{
				return false;
			}

		@Override
			public boolean processResult(JSONObject json)
			{
				try{
					if( json == null || !json.getBoolean("ret") )
					{	
						String s = (json!= null ) ? "原因："+json.getString("msg") : "";

						Toast.makeText(LbbsMainMemSetManagerActivity.this, pdOpTips+"失败！"+s,Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(LbbsMainMemSetManagerActivity.this, pdOpTips+"成功",Toast.LENGTH_SHORT).show();

						// Only a confirmed request with a live adapter removes the row and closes
						// the screen with result 0. Parse errors are swallowed silently.
						if(nowMemInfo != null && userInfoAdapter != null )
						{
							userList.remove(nowMemInfo);
							userInfoAdapter.notifyDataSetChanged();
							LbbsMainMemSetManagerActivity.this.setResult(0);
							LbbsMainMemSetManagerActivity.this.finish();
						}
					}
				}catch(Exception ex ){}
				return false;
			}

		@Override
			public void preLoad()
			{

			}
	};


	void addManager(final int position)
	{
		// Rejects negative positions and positions past the end, for example a click on the list
		// header or footer.
		if(userList != null && position < userList.size() && position >= 0)
		{
			// The API client and dialog are created once and reused. Later calls only update the
			// dialog text and its button listener.
			if(pdmApi == null)
			{
				pdmApi = new NetApi(this);
				pdmApi.setListener(pdManagerLisenter);

				pdManagerDialog = MyAlertDialog.getInstance(this);
			}

			final UserInfo info = userList.get(position);

			pdOpTips = "设置管理员";
			pdManagerDialog.setTitle(pdOpTips);
			pdManagerDialog.setMessage("为频道#"+kind+"#设置管事员");

			pdManagerDialog.setBtnLisenter(1, new View.OnClickListener(){
					public void onClick(View v)
					{
					// Records the target only when the user confirms, so processResult removes the
					// row that was actually submitted.
					nowMemInfo = info;
					pdmApi.postApi(R.string.pindao_manager_set_url, new Object[]{"uid",info.uid, "phone_uid",ibg_udid,"kind_id",kind_id});
					}
					}).show();
		}
	}
};
