/*
 * Shows a paged, searchable list of users that can be sent friend requests. Each fetch posts uid,
 * search key, offset pno*page_len and page_len to the user-search URL through HttpAsyn. The
 * callback stores the JSON in retJson and posts mUpdateResults to updateUiHandler, which parses
 * rows into userList, rebuilds the adapter and scrolls to where the new rows begin. Scrolling to
 * the list end, pulling down, the refresh views or a search all call getUsers, and all but
 * scrolling first call reInitPos to clear the list and paging. bLoading blocks overlapping
 * fetches, and a pno of -2 marks that the last page was reached. Tapping a row checks login and
 * then offers a friend request with flag 1 or 2, or the user's home page; the request result comes
 * back the same way through makeFriendJson and mMakeFriendResults.
 */
package selnotia.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserHomeActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.circle.MyCardActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.MyLog;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListActivity extends SelnotiaBaseActivity
						implements AdapterView.OnItemClickListener,
						android.widget.AbsListView.OnScrollListener {
	public static String tag = "UserListActivity-TAG";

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

	/**
	 * Index of the next page to request; -2 means a short page came back, so getUsers stops until
	 * reInitPos sets it back to 0.
	 */
	int pno = 0;
	/**
	 * Rows per request, sent as "len" and also compared with the returned count to detect the last
	 * page.
	 */
	int page_len = 10;
	/**
	 * List size before the current fetch, which updateUI uses as the scroll target after the new
	 * rows are appended.
	 */
	int last_item_cnt = 0;
	EditText keyText = null;
	View searchBth = null;
	String searchKey = "";
	boolean bSearchStatus = false;


	Drawable defaultBmp = null;

	TouxiangUtil txUtil = null;

	String uid = "";

	/**
	 * Set only by pull-to-refresh, so the completion paths know to call onRefreshComplete and then
	 * clear it.
	 */
	boolean bPullRefresh = false;

	TitleSimpleLayout titleLayout = null;
	View.OnClickListener onRefreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			reInitPos();
			getUsers();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls stay above it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.circle_list);
		
		defaultBmp = getResources().getDrawable(R.drawable.nm);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		txUtil = new TouxiangUtil(this);

		uid = SharedPrefUtils.getInstance().getsUdid();

		initTitleArea();
		
		initWidget();

		initSearchArea();

		reInitPos();
	}

	void initTitleArea() {
		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		titleLayout.setOPListener(onRefreshListener);
		titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
		titleLayout.setVisiable(true,true);
		titleLayout.setTitle("添加好友");
	}

	void initWidget() {
		CustomTitleLayout cTitleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		cTitleLayout.setTitleText("添加好友");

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

		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshListView = findViewById(R.id.refresh_list);

		View.OnClickListener clkListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reInitPos();
				getUsers();
			}
		};

		if (refreshView != null) refreshView.setOnClickListener(clkListener);
		if (refreshListView != null) refreshListView.setOnClickListener(clkListener);
	}

	void initSearchArea()
	{
		keyText = (EditText)findViewById(R.id.key     );
		searchBth = findViewById(R.id.search_btn);
		setSearchStatus(false);

		if (searchBth != null) {
			searchBth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchKey = keyText.getText().toString();
					// An empty key only shows an alert, and no fetch is made.
					if (searchKey == null || searchKey.length() < 1) {
						AlertDialog dlg = new AlertDialog.Builder(UserListActivity.this)
								.setMessage("搜索关键词过短，须为1个字符以上")
								.setPositiveButton("确定", null).create();
						dlg.show();
					} else {
						// A non-empty key resets paging so the search results replace the current
						// rows instead of being appended.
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

	/**
	 * The rows are cleared and the adapter is notified before the references are dropped, so the
	 * list on screen stops showing old rows; the next getUsers then starts again from offset 0.
	 */
	void reInitPos()
	{
		if (userList != null && userInfoAdapter != null) { 
			userList.clear();
			userInfoAdapter.notifyDataSetChanged();
		}
		userList = null;
		userInfoAdapter = null;

		pno = 0;
		last_item_cnt = 0;
	}

	void refreshStatus()
	{
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		sendBroadcast(i);
	}

	/**
	 * Written by the network callback and read by mUpdateResults on the handler's thread.
	 */
	JSONObject retJson = null;

	final Handler updateUiHandler = new Handler();

	/**
	 * Parsing must run before updateUI because updateUI rebuilds the adapter from the userList
	 * that parsing filled; bLoading is cleared only after both, so no new fetch starts in between.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			dealWithCirclesResult();
			updateUI();
			bLoading = false;
			loading.setVisibility(View.GONE);
			if (bPullRefresh) listView.onRefreshComplete();
			bPullRefresh = false;
		}
	};

	/**
	 * Appends the returned rows to userList and advances the paging. An empty or missing "list"
	 * shows loadResultView, and a false "ret" also shows the server's "msg" in retText.
	 */
	void dealWithCirclesResult(){
		JSONObject json = retJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				JSONArray list = json.getJSONArray("list");
				if (list != null && list.length() > 0) {
					UserInfo info;
					if (userList == null) userList = new ArrayList<UserInfo>();
					for (int i=0; i<list.length(); i++) {
						JSONObject tmp = list.getJSONObject(i);
						info = new UserInfo();
						info.name = tmp.getString("name");
						info.uid = tmp.getString("uid");
						info.tx_id = tmp.getString("tx_id");
						// A null or "0" tx_id means no avatar; otherwise getTxBmp's return value
						// is wrapped now, and LoadImageCallback replaces it when the image loads.
						info.tx = (info.tx_id == null || info.tx_id.equals("0"))? null : 
									new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id, 
												new LoadImageCallback(info)));
						info.nmBmp = defaultBmp;
						userList.add(info);
					}
					userInfoAdapter = new UserInfoAdapter(this, userList);
					listView.setAdapter(userInfoAdapter);
					loadResultView.setVisibility(View.GONE);
				} else {
					loadResultView.setVisibility(View.VISIBLE);
				}
				// With page_len 10, a page of 10 rows moves pno from 0 to 1, so the next begin is
				// 10; a page of 7 rows sets pno to -2 and paging stops.
				if (list == null || list.length() < page_len) pno = -2;
				else pno++;
			} else {
				String s = ((json != null)? ("原因:"+json.getString("msg")) : "");
				retText.setText("无法获取列表！"+s);
				loadResultView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			MyLog.d(tag, ""+ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

	boolean bLoading = false;
	private void getUsers() {
		// After the last page, a call only closes any pull-to-refresh indicator and returns
		// without a request.
		if (pno == -2) {
			if (bPullRefresh) listView.onRefreshComplete();
			bPullRefresh = false;
			return;
		}
		// onScroll fires many times while the end of the list stays visible, so this flag lets
		// only one request run at a time.
		if (bLoading == true) return;
		bLoading = true;

		last_item_cnt = (userList != null)?userList.size():0;

		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);
		HttpAsyn asyn = new HttpAsyn(db_handler);
		// The offset comes from pno, so pno 2 with page_len 10 asks for rows 20 to 29.
		asyn.getJsonByPostFunc(R.string.sns_search_user_url, new HttpAsynCallback() {
			@Override
			public void dealWithData(JSONObject json) {
				Log.e("json-json-json", json+"");
				retJson = json;
				// Posting to updateUiHandler, which the activity created on its main thread, runs
				// the parsing and view changes on that thread.
				updateUiHandler.post(mUpdateResults);
			}
		},new Object[]{"uid",uid, "key",searchKey, 
			"begin", pno*page_len,"len", page_len});
	}
    
	/**
	 * On success, rebinds a new adapter and keeps the reading position. The first page selects
	 * position 1; a later page selects last_item_cnt, for example 10 after one full page.
	 */
	void updateUI()
	{
		try {
			if (retJson != null && retJson.getBoolean("ret")) {
				// 显示结果
				userInfoAdapter = new UserInfoAdapter(this, userList);
				listView.setAdapter(userInfoAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);

				int top = 1;
				if (last_item_cnt > 0) top = last_item_cnt;

				if (userList != null && userList.size() > 0) {
					listView.setSelection(top);
				}
				refreshStatus();
			} else { 
				// A failure with no rows loaded shows the error; with rows already loaded, a
				// "not_have" flag from the server stops further paging.
				if (last_item_cnt <= 0) {
					String s = ((retJson != null)? ("原因：" + retJson.getString("msg")) : "");
					retText.setText("无法获取列表！"+s);
					loadResultView.setVisibility(View.VISIBLE);
				} else if (retJson!=null && retJson.getBoolean("not_have")) {
					pno = -2;
				}
			}
		} catch (Exception ex) {
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
		// Requests the next page once the last item is visible; a total of 0 is ignored.
		if(firstVisibleItem + visibleItemCount == totalItemCount && 
			totalItemCount != 0) {
			getUsers();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {}


	public void onItemClick(AdapterView<?> adapterView, View view, int postion, long id) {
		// the pull-to-refresh header takes the first list position
		final UserInfo info = userList.get(postion-1);
		// checkLogined shows its own login dialog when it returns false, so nothing more is needed
		// here.
		if (checkLogined()) {
			AlertDialog dlg = new AlertDialog.Builder(UserListActivity.this)
				.setTitle("发送添加“"+info.name+"”为好友的请求")
				.setMessage("您可以添加其为网友、朋友。朋友间可以互相查看对方的名片信息（电话号码、QQ、邮箱等）")
				.setPositiveButton("加为网友", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								makeFriend(info.uid, 1);
							}
						})
				.setNeutralButton("加为朋友", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								makeFriend(info.uid, 2);
							}
						})
				.setNegativeButton("个人主页", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Intent intent = null;
								// Tapping one's own entry opens UserHomeActivity; any other user
								// opens LbbsUserHomeActivity.
								if (info.uid.equals(ibg_udid)) {
									intent=new Intent(UserListActivity.this, UserHomeActivity.class);
								} else {
									intent=new Intent(UserListActivity.this, LbbsUserHomeActivity.class);
								}
								intent.putExtra("uid",info.uid);
								intent.putExtra("name",info.name);
								intent.putExtra("tx_id",info.tx_id);
								startActivity(intent);
							}
						})
				.create();
		
			dlg.show();	
		}
	}

	/**
	 * Treats the user as logged in only when the stored login_phone equals ibg_udid. It also
	 * reloads ibg_udid, which makeFriend and the home-page choice then read. On a null or
	 * mismatched value it shows a dialog that starts UserLoginActivity with request code 1.
	 */
	boolean checkLogined()
	{
		boolean bLogined = true;
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
		if (udid == null || !udid.equals(ibg_udid)) {
			bLogined = false;
			AlertDialog dlg = new AlertDialog.Builder(UserListActivity.this).setTitle("请先登录帐号")
			.setMessage(getResources().getString(R.string.not_login_info2))
			.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent logon = new Intent(UserListActivity.this, UserLoginActivity.class); 
							startActivityForResult(logon, 1);
						}
					})
				.create();
			dlg.show();
		}
		return bLogined;
	}

	/**
	 * Keeps to one friend request at a time, until mMakeFriendResults clears it.
	 */
	boolean bMakeFrineding = false;

	void makeFriend(String uid,int flag)
	{
		if (checkLogined() ==false || bMakeFrineding) return;

		bMakeFrineding = true;
    	String shopHost = getResources().getString(R.string.shop_service_host);
    	String shopUrl = getResources().getString(R.string.sns_make_friend_url);
        String url = "http://"+shopHost+shopUrl;

		MyLog.d(tag, "url:"+url);
		HttpAsyn asyn = new HttpAsyn(db_handler);
		// Sends to_uid as the target, uid as the user's own ibg_udid, and flag 1 for a net friend
		// or 2 for a friend, matching the dialog buttons.
		asyn.getJsonByPostFunc(url, new HttpAsynCallback() {
			@Override
			public void dealWithData(JSONObject json) {
				makeFriendJson = json;
				updateUiHandler.post(mMakeFriendResults);
			}
		},new Object[]{"to_uid",uid, "uid",ibg_udid, "flag",flag});
	}

	JSONObject makeFriendJson = null;

	final Runnable mMakeFriendResults = new Runnable() {
		public void run() {
			dealWithMakeFriendResult();
			bMakeFrineding = false;
		}
	};

	void dealWithMakeFriendResult()
	{
		JSONObject json = makeFriendJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				//发送成功
				Toast.makeText(UserListActivity.this, "请求发送成功",Toast.LENGTH_SHORT).show();
			} else {
				// "have_no_card" is optional: a missing key or a null json leaves it false, so the
				// generic failure toast is shown.
				boolean bHaveNoCard = false;
				try {
					if (json != null)
						bHaveNoCard = json.getBoolean("have_no_card");
				}catch (Exception ex) { }

				if (bHaveNoCard) { //弹出设置对话框
					AlertDialog dlg = new AlertDialog.Builder(UserListActivity.this)
							.setTitle(getResources().getString(R.string.need_set_card_title))
							.setMessage(getResources().getString(R.string.need_set_user_card_tips))
							.setPositiveButton("设置", 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										Intent intent = new Intent(UserListActivity.this, MyCardActivity.class);
										startActivity(intent);
									}
								})
							.setNegativeButton("取消", null)
							.create();
					dlg.show();
				} else {
					Toast.makeText(UserListActivity.this, "请求发送失败！"+(json!=null?"原因:"+json.getString("msg"):""),
					Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}



	/**
	 * Tied to one UserInfo. When the avatar bitmap arrives it replaces that row's tx, or clears it
	 * on null, then posts a notify to the main thread.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback
	{
		UserInfo info = null;
		public LoadImageCallback(UserInfo _info) {
			info = _info;
		}

		@Override
		public void loadedImage(Bitmap bmp) {
			if (info != null) {
				if (bmp == null) info.tx = null;
				else info.tx = new MyBitmapDrawable(bmp);

				updateUiHandler.post(new Runnable() {
					public void run() {
						// reInitPos may have set the adapter to null while the image was loading.
						if (userInfoAdapter != null) userInfoAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
}
