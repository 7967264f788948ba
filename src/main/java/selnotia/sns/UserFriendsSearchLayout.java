/*
 * Shows a search box over a paged list of users fetched by keyword from the server, and opens a
 * user's home page when a row is tapped. A search either launches UserFriendsSearchActivity with
 * the key or, when bOpenOnNewActivity is false, resets paging and calls getUsers. getUsers posts
 * uid, key, begin and len and hands the JSON back on updateUiHandler. mUpdateResults then parses
 * the page into userList, advances pno, and redraws the list, footer and error views. bLoading and
 * searchGen are shared by these steps so that one request runs at a time per search and replies to
 * an older search are dropped.
 */
package selnotia.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.UserLoginActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.ListViewUtils;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.LoadingStatusLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFriendsSearchLayout extends RelativeLayout implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener{

	public static String tag="UserFriendsSearchLayout-TAG";
	String ibg_udid;

	// 基础 context
	Context context = null;

	// 列表
	ListView listView = null;

	// 数据
	private List<UserInfo> userList = null;
	/**
	 * Rebuilt after each successful page over the same userList; reInitPos sets it to null.
	 */
	private UserInfoAdapter userInfoAdapter = null;

	// 内容
	View bodyView = null;
	LoadingStatusLayout loadingStatus = null;

	// 正在加载
	View loading =  null;
	TextView loadText = null;

	// 加载结果
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View refreshListView = null;
	
	// 搜索框
	View searchView = null;

	// 分页
	int pno = 0; // 当前页号，-2 表示没有更多
	int page_len = 10; // 一页的大小
	/**
	 * Number of users held before the current request. Zero selects the full-screen loading and
	 * error views, a positive value selects the list footer, and it is also the row scrolled to
	 * once a new page arrives.
	 */
	int last_item_cnt = 0;

	// 搜索区域的变量
	EditText keyText = null;
	TextView searchBth = null;
	String searchKey = "";
	boolean bSearchStatus = false;

	// 头像
	Drawable defaultBmp = null;

	TouxiangUtil txUtil = null;

	SelnotiaDb db_handler = null;

	boolean bPullRefresh = false;
	
	/**
	 * Defaults to true, so a search opens a separate UserFriendsSearchActivity unless a host
	 * clears this flag through setOpenOnNewActivity.
	 */
	boolean bOpenOnNewActivity = true;

	// 设置在新页面打开标志
	public void setOpenOnNewActivity(boolean bFlag) {
		bOpenOnNewActivity = bFlag;
	}

	public UserFriendsSearchLayout(Context c) {
		super(c);
		init(c);
	}

	public UserFriendsSearchLayout(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	public UserFriendsSearchLayout(Context c, AttributeSet attrs, int defstyle) {
		super(c, attrs, defstyle);
		init(c);
	}

	/**
	 * Order matters: the layout must be inflated before initSearchArea and initWidget look up its
	 * views. searchKey is set to "*" last, so a search started before the user types anything
	 * sends "*" as the key.
	 */
	void init(Context c){

		context = c;

		db_handler = new SelnotiaDb(c);

		LayoutInflater.from(context).inflate(R.layout.friends_search, this,
				true);

		txUtil = new TouxiangUtil(c);
		defaultBmp = new MyBitmapDrawable(txUtil.decodeImageRes(R.drawable.nm));

		initSearchArea();
		initWidget();

		reInitPos();

		searchKey = "*";
	}

	/**
	 * Returns the hosting parent when the context is an Activity, so dialogs and toasts built by
	 * this view attach to the parent activity; any other context is returned as is.
	 */
	Context getPContext() {
		if (context instanceof Activity) {
			return ((Activity) context).getParent();
		} else {
			return context;
		}
	}

	// 初始化UI元素
	void initWidget() {

		MyLog.d(tag, "into initWidget!");

		// 基础列表
		listView = (ListView) findViewById(R.id.list);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		loadingStatus = new LoadingStatusLayout(context);
		// Added as not selectable, so it is not a clickable list item; its own refresh listener
		// retries getUsers for the next page.
		listView.addFooterView(loadingStatus, null, false);
		loadingStatus.setRefreshListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getUsers();
			}
		});

		bodyView = findViewById(R.id.body);

		// Both stay hidden until updateUI handles the first successful response.
		bodyView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		// 加载页面
		loading = findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);

		// 错误信息
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);

		// 刷新按钮
		refreshView = findViewById(R.id.refresh);
		refreshListView = findViewById(R.id.refresh_list);

		OnClickListener clkListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInfo();
			}
		};

		// Either view may be absent from the layout, hence the null checks; when present, each
		// reruns searchInfo with the current searchKey.
		if (refreshView != null)
			refreshView.setOnClickListener(clkListener);

		if (refreshListView != null)
			refreshListView.setOnClickListener(clkListener);
	}

	// 进行搜索
	void searchInfo() {

		if (bOpenOnNewActivity){
			Intent i = new Intent(context, UserFriendsSearchActivity.class);
			i.putExtra("key", searchKey);
			context.startActivity(i);
		}else {
			// Inline search: clear the list and paging, bump searchGen so any reply still in
			// flight for the old key is ignored, and clear bLoading so getUsers is not blocked by
			// that pending request.
			reInitPos();
			searchGen++;
			bLoading = false;
			getUsers();
		}
	}

	void initSearchArea() {

		MyLog.d(tag, "into initSearchArea");

		keyText = (EditText) findViewById(R.id.key);
		searchBth = (TextView) findViewById(R.id.search_btn);
		searchBth.setText(context.getString(R.string.search_tips));

		setSearchStatus(false);

		if (searchBth!=null){
		searchBth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// searchKey is overwritten before the length check, so an empty field leaves it as
				// the empty string even though no search starts.
				searchKey = keyText.getText().toString();
				if (searchKey == null || searchKey.length() < 1) {
					new AlertDialog.Builder(getPContext())
							.setMessage("搜索关键词过短，须为1个字符以上")
							.setPositiveButton("确定", null).create().show();
				} else {
					// setSearchStatus(true) rereads the same text field, so searchKey holds the
					// typed text when searchInfo runs.
					setSearchStatus(true);
					searchInfo();
				}
			}
		});
		}
	}

	// 设置搜索状态
	void setSearchStatus(boolean bSearch) {
		if (bSearch) {
			bSearchStatus = true;
			searchKey = keyText.getText().toString();
		} else {
			bSearchStatus = false;
		}
	}

	// 清空列表
	void reInitPos() {
		
		// The list is cleared and the adapter notified before both references are dropped, so the
		// ListView, which still holds the old adapter, shows no stale rows. Setting pno to 0 makes
		// the next request start at begin 0.
		if (userList != null && userInfoAdapter != null){
			userList.clear();
			userInfoAdapter.notifyDataSetChanged();
		}
		
		userList = null;
		userInfoAdapter = null;
		pno = 0;
		last_item_cnt = 0;
	}
	
	/**
	 * Broadcasts the change_page action with op "status" after every successful page.
	 */
	void refreshStatus(){
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		context.sendBroadcast(i);
	}

	// 网络返回结果
	JSONObject retJson = null;

	/**
	 * Created with no Looper argument, so it posts to the thread that constructs this view;
	 * network and image callbacks go through it before touching views.
	 */
	final Handler updateUiHandler = new Handler();

	/**
	 * Runs on updateUiHandler after retJson is set. It parses into userList and pno, redraws, then
	 * releases bLoading and hides the full-screen spinner. Last, it recomputes the list height
	 * from the user_net_friend_item_height integer converted from dp.
	 */
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			dealWithCirclesResult();
			updateUI();
			bLoading = false;
			loading.setVisibility(View.GONE);
			bPullRefresh = false;
			ListViewUtils.setListViewHeightBasedOnChildren(listView,
					ScreenUtil.dip(context, context.getResources()
							.getInteger(R.integer.user_net_friend_item_height)));
		}
	};

	// 解析返回的用户列表
	void dealWithCirclesResult() {
		// A null retJson leaves the list and paging untouched.
		JSONObject json = retJson;
		if (json == null)
			return;

		try {
			// When ret is false nothing is parsed and pno keeps its value, so a retry requests the
			// same page again.
			if (json.getBoolean("ret")) {
				JSONArray list = json.getJSONArray("list");
				if (list != null && list.length() > 0) {
					if (userList == null)
						userList = new ArrayList<UserInfo>();

					for (int i = 0; i < list.length(); i++) {
						JSONObject tmp = list.getJSONObject(i);
						UserInfo info = new UserInfo();
						info.name = tmp.getString("name");
						info.uid = tmp.getString("uid");
						// An avatar id that is null or "0" gets no tx drawable and relies on
						// nmBmp. Otherwise the bitmap returned by getTxBmp is wrapped, and
						// LoadImageCallback later replaces tx with the loaded image.
						info.tx_id = tmp.getString("tx_id");
						info.tx = info.tx_id != null && !info.tx_id.equals("0")
								? new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id, new LoadImageCallback(info)))
								: null;
						info.nmBmp = defaultBmp;
						userList.add(info);
					}

					userInfoAdapter = new UserInfoAdapter(context, userList);
					listView.setAdapter(userInfoAdapter);
				}

				// A full page advances pno and anything shorter marks the end. With page_len 10, a
				// first reply of 10 users sets pno to 1, so the next request sends begin 10; a
				// reply of 7 sets pno to -2 and getUsers stops requesting.
				if (list != null && list.length() >= page_len)
					pno++;
				else
					pno = -2; // 没有了
			}
		} catch (Exception ex) {
			// Any JSON error is logged and swallowed; users parsed before the failure remain in
			// userList and pno is not advanced.
			MyLog.d(tag, "" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

	// 获取用户列表
	private void getUsers() {
		// Does nothing after the last page (pno -2) or while a request is pending.
		if (pno != -2 && !bLoading) {
			bLoading = true;
			last_item_cnt = userList == null ? 0 : userList.size();

			loadResultView.setVisibility(View.GONE);
			// With no rows yet the full-screen spinner is shown; otherwise only the list footer
			// shows loading, keeping the current rows visible.
			if (last_item_cnt <= 0) {
				loading.setVisibility(View.VISIBLE);
				loadResultView.setVisibility(View.GONE);
			} else {
				loadingStatus.showLoading();
			}

			ibg_udid = db_handler.queryOnlyValue("ibg_udid");

			// The search generation is captured here and compared on the handler thread. If
			// searchInfo started another search in the meantime, this reply is discarded and
			// bLoading is left to the new search.
			final int gen = searchGen;
			HttpAsyn asyn = new HttpAsyn(db_handler);
			// begin is pno * page_len, so pno 2 sends begin 20 with len 10.
			asyn.getJsonByPostFunc(R.string.sns_search_friends_url, new HttpAsynCallback() {
				@Override
				public void dealWithData(final JSONObject json) {
					updateUiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (gen != searchGen)
								return;
							retJson = json;
							mUpdateResults.run();
						}
					});
				}
			}, new Object[] { "uid", ibg_udid, "key", searchKey,
					"begin", Integer.valueOf(pno * page_len),
					"len", Integer.valueOf(page_len) });
		}
	}

	/**
	 * True from the start of a request until mUpdateResults finishes handling its reply.
	 */
	boolean bLoading = false;
	int searchGen = 0;

	// 更新界面
	void updateUI() {

		try {

			loadingStatus.hideAllView();

			// A successful reply rebuilds the adapter and re-registers both listeners. The
			// selection goes to last_item_cnt, the first newly added row: with 10 rows already
			// shown it is row 10, and on the first page it is row 1.
			if (retJson != null && retJson.getBoolean("ret")) {

				userInfoAdapter = new UserInfoAdapter(context, userList);
				listView.setAdapter(userInfoAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);

				// 滚动到上次读帖子item里
				int idx = last_item_cnt > 0 ? last_item_cnt : 1;
				if (userList != null && userList.size() > 0) {
					listView.setSelection(idx);
				}
				
				refreshStatus();

				// The load-more footer appears only while more pages may exist.
				if (pno != -2)
					loadingStatus.showLoadingMore();

				bodyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);

			} else {
				loadingStatus.hideAllView();
				// With no rows yet, the whole error view shows the server msg along with a toast.
				// With rows present, not_have true only marks the end; otherwise the footer shows
				// the error so existing rows stay visible. A missing msg or not_have key throws
				// into the catch below, which only logs.
				if (last_item_cnt <= 0) {

					String ret = "";
					
					if(retJson != null) ret = "原因：" + retJson.getString("msg");

					retText.setText("无法获取列表！" + ret);
					loadResultView.setVisibility(View.VISIBLE);
					Toast.makeText(getPContext(), "查找失败!" + ret,
							Toast.LENGTH_SHORT).show();
				} else {
					if (retJson != null && retJson.getBoolean("not_have")) {

						pno = -2; // 没有了
					} else {
						String ret = "";
						if(retJson != null) ret = "原因：" + retJson.getString("msg");
						loadingStatus.showResultView("无法获取列表！" + ret);
						loadResultView.setVisibility(View.GONE);
						Toast.makeText(getPContext(),
								"查找失败!" + ret, Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception ex){
			MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
	}

	/**
	 * Callback method to be invoked while the list view or grid view is being
	 * scrolled. If the view is being scrolled, this method will be called
	 * before the next frame of the scroll is rendered. In particular, it will
	 * be called before any calls to {@link Adapter#getView}.
	 * 
	 * @param view
	 *            The view whose scroll state is being reported
	 * @param first
	 *            the index of the first visible cell (ignore if scrollState is
	 *            SCROLL_STATE_FLING)
	 * @param visibleitem
	 *            the number of visible cells (ignore if scrollState is
	 *            SCROLL_STATE_FLING)
	 * @param itemTotal
	 *            the number of items in the list adaptor
	 */
	public void onScroll(AbsListView view, int first, int visibleitem,
			int itemTotal) {
	}

	/**
	 * Callback method to be invoked when the list or grid has been scrolled.
	 * This will be called after the scroll has completed
	 * <p>
	 * This callback will also be called if visible item range changes after a
	 * layout calculation. In that case, scrollState will be
	 * SCROLL_STATE_FLING.
	 * 
	 * 
	 * @param view
	 *            The view whose scroll state is being reported
	 * @param scrollState
	 *            The current scroll state. One of SCROLL_STATE_TOUCH_SCROLL, or
	 *            SCROLL_STATE_FLING.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, // The AdapterView where the
													// click happened
			View arg1, // The view within the AdapterView that was clicked
			int position, long id) { // The row id of the item that was clicked

		// The header count is subtracted so pos indexes userList; the chosen user's uid, name and
		// tx_id go to LbbsUserHomeActivity.
		int pos = position - listView.getHeaderViewsCount();
		final UserInfo info = userList.get(pos);
		
		Intent i = new Intent(context, LbbsUserHomeActivity.class);
		i.putExtra("uid", info.uid);
		i.putExtra("name", info.name);
		i.putExtra("tx_id", info.tx_id);
		
		context.startActivity(i);
	}
	
	
	/**
	 * Treats the user as logged in only when the stored login_phone equals the stored ibg_udid,
	 * and refreshes the ibg_udid field as a side effect. Otherwise it shows a dialog whose OK
	 * button opens UserLoginActivity, and returns false without waiting for that dialog.
	 */
	boolean checkLogined() {
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");

		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);

		if (udid != null && udid.equals(ibg_udid)) {
			return true;
		} else {

			new AlertDialog.Builder(getPContext())
					.setTitle("请先登录帐号")
					.setMessage(
							getResources().getString(R.string.not_login_info2))
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(context,
											UserLoginActivity.class);
									context.startActivity(intent);
								}
							}).create().show();
		}

		return false;
	}	

	/**
	 * Updates one user's avatar when its image arrives; a null bitmap clears tx. The adapter
	 * refresh is posted to updateUiHandler and reads userInfoAdapter when it runs, so it redraws
	 * whichever adapter is current and does nothing after reInitPos has nulled it.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {

		// 对应的用户
		UserInfo info = null;

		public LoadImageCallback(UserInfo info) {
			this.info = info;
		}

		@Override
		public void loadedImage(Bitmap bm) {

			if (info != null) {

				if (bm == null)
					info.tx = null;
				else
					info.tx = new MyBitmapDrawable(bm);

				updateUiHandler.post(new Runnable() {
					public void run() {
						if (userInfoAdapter != null) {
							userInfoAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
}
