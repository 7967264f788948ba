/*
 * Shows a paged list of friends, or of unknown contacts when the launching intent's "unkown" extra
 * is true. getFriends posts one page request through HttpAsyn, and the callback stores the reply
 * in retJson and posts mUpdateResults to updateUiHandler. mUpdateResults first parses retJson into
 * friendList with getFriendsList, then rebuilds the adapter and the loading views in updateUI.
 * These steps share bLoading, pno and last_item_cnt. processReq sends a response for an mf_id, and
 * dealWithRspMkfReq reloads from the first page when it succeeds.
 */
package selnotia.sns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.ListViewUtils;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.LoadingStatusLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNetFriendsActivity extends SelnotiaBaseActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	public static String tag = "UserFriendReqList-TAG";
	private ListView listView;
	private UserNetFriendAdapter friendAdapter;
	private List<UserNetFriendInfo> friendList;
	protected Intent intent = null;

	Drawable nmBmp = null;

	LoadingStatusLayout loadingStatus = null;

	View loading = null;

	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	JSONObject retJson = null;

	double gps_lng = 0, gps_lat = 0;
	String loc_addr = null;

	/**
	 * Set while a page request is outstanding and cleared in mUpdateResults, so getFriends does
	 * nothing in between.
	 */
	boolean bLoading = false;
	boolean bSetDataing = false;

	/**
	 * Next page index, or -2 once a page shorter than page_len arrives or the server reports
	 * not_have.
	 */
	int pno = 0;
	int page_len = 10;
	/**
	 * Row count captured when a request starts; 0 means the first page, which makes getFriends and
	 * updateUI use the full-screen loading and error views.
	 */
	int last_item_cnt = 0;

	TouxiangUtil txUtil = null;

	boolean bPullRefresh = false;
	int urlId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_friend_list);

		initWidget();
		txUtil = new TouxiangUtil(this);
		
		urlId = this.getIntent().getBooleanExtra("unkown", false) ?
				R.string.sns_unkown_friends_url : R.string.sns_net_friends_url;
		
		reInitPos();
		getFriends();
	}

	void initWidget() {
		listView = (ListView) findViewById(R.id.list);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		loadingStatus = new LoadingStatusLayout(this);
		// The footer is added as not selectable and carries the load-more, loading and error
		// states. Its refresh button fetches the current pno again without clearing rows.
		listView.addFooterView(loadingStatus, null, false);

		loadingStatus.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFriends();
			}
		});

		loading = findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);

		refreshView = findViewById(R.id.refresh);
		// The full-screen refresh starts over from page 0.
		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				reInitPos();
				getFriends();
			}
		});
	}

	void reInitPos() {
		// Empties the list the adapter still shows before dropping both references, so old rows
		// vanish at once instead of when the next reply arrives.
		if (friendList != null && friendAdapter != null) {
			friendList.clear();
			friendAdapter.notifyDataSetChanged();
		}

		friendList = null;
		friendAdapter = null;

		pno = 0;
		last_item_cnt = 0;
	}

	void refreshStatus() {
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		this.sendBroadcast(i);
	}

	private void getFriends() {
		// Skipped after the last page (pno -2) or while a request is in flight; for example, pno 3
		// asks for begin 30, plen 10.
		if (pno != -2 && !bLoading) {
			bLoading = true;
			last_item_cnt = friendList == null ? 0 : friendList.size();
			loadResultView.setVisibility(View.GONE);
			if (last_item_cnt == 0) {
				loading.setVisibility(View.VISIBLE);
				loadResultView.setVisibility(View.GONE);
			} else {
				loadingStatus.showLoading();
			}
			HttpAsyn asyn = new HttpAsyn(db_handler);
			// The callback only stores the reply and posts mUpdateResults to updateUiHandler; all
			// view work happens there.
			asyn.getJsonByPostFunc(urlId, new HttpAsynCallback() {
				@Override
				public void dealWithData(JSONObject jsonObject) {
					retJson = jsonObject;
					updateUiHandler.post(mUpdateResults);
				}
			}, "uid", ibg_udid, "begin", pno * page_len, "plen", page_len);
		}
	}

	void updateUI() {
		try {
			loadingStatus.hideAllView();
			if (retJson != null && retJson.getBoolean("ret")) {
				// A new adapter is built over the current friendList on each success.
				friendAdapter = new UserNetFriendAdapter(this, friendList);
				listView.setAdapter(friendAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);
				
				// Jumps to the first row of the new page: with 10 rows before and 10 loaded,
				// setSelection(10) shows the 11th row; on the first page the position is 1.
				int last_pos = last_item_cnt <= 0 ? 1 : last_item_cnt;
				if (friendList != null && friendList.size() > 0) {
					listView.setSelection(last_pos);
				}
                
				refreshStatus();
				
				// The load-more footer is shown only while more pages may exist.
				if (pno != -2) {
					loadingStatus.showLoadingMore();
				}
			} else { // error
				loadingStatus.hideAllView();
				// With no rows yet, the error fills the screen and gives the server's msg as the
				// reason. Otherwise not_have just ends paging, and any other failure is shown in
				// the footer.
				if (last_item_cnt <= 0) {
					String ret = "";
					if (retJson != null) {
						ret = "原因：" + retJson.getString("msg");
					}
					retText.setText("获取列表失败!" + ret);
					loadResultView.setVisibility(View.VISIBLE);
				} else {
					// If not_have is absent, getBoolean throws and the catch below only logs it.
					if (retJson != null && retJson.getBoolean("not_have")) {
						pno = -2;
					} else {
						String msg = "";
						if (retJson != null) {
							msg = "原因：" + retJson.getString("msg");
						}
						loadingStatus.showResultView("获取列表失败!" + msg);
						loadResultView.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
	}

	public void getFriendsList() {
		// Runs before updateUI in mUpdateResults, so pno and friendList are already advanced when
		// the views are rebuilt.
		if( retJson!=null ) {
		try {
			if (retJson != null && retJson.getBoolean("ret")) {
				JSONArray jarr = retJson.getJSONArray("list");
				if (friendList == null) {
					friendList = new ArrayList<UserNetFriendInfo>();
				}

				for (int i = 0; i < jarr.length(); i++) {
					JSONObject tmp = jarr.getJSONObject(i);

					UserNetFriendInfo info = new UserNetFriendInfo();
					info.time = tmp.getLong("time");
					info.uid = tmp.getString("uid");
					info.userName = tmp.getString("name");
					// Falls back to a fixed placeholder name when the name is null.
					info.userName = info.userName==null ? "匿名用户" : info.userName;
					info.nmBmp = nmBmp;
					info.txImgId = tmp.getString("tx_id");

					// nf_new is optional and stays 0 when absent.
					try {
						info.nf_new = tmp.getInt("nf_new");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					info.tx = null;
					// A tx_id that is "0" or null means no avatar. Otherwise the bitmap returned
					// now is wrapped, and LoadImageCallback can replace it later.
					if (info.txImgId != null && !info.txImgId.equals("0")) {
						info.tx = new MyBitmapDrawable(txUtil.getTxBmp(info.txImgId,
								new LoadImageCallback(info)));
					}
					
					friendList.add(info);
				}

				// For example, 10 rows move pno to the next page, while 4 rows set it to -2.
				if (jarr.length() < page_len) {
					pno = -2;
				} else {
					pno++;
				}
			}
		} catch (Exception ex) {
			// A parse failure clears bLoading here; mUpdateResults clears it as well and still
			// calls updateUI.
			bLoading = false;
			MyLog.d(tag, ex.getMessage() + "");
		}
	  }
	}

	/**
	 * Sets the row's avatar directly, dropping it when the bitmap is null, and posts only the
	 * adapter refresh to updateUiHandler.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		UserNetFriendInfo info = null;

		public LoadImageCallback(UserNetFriendInfo i) {
			info = i;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				if (bm == null) {
					info.tx = null;
				} else {
					info.tx = new MyBitmapDrawable(bm);
				}
				updateUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (friendAdapter != null) {
							friendAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	final Handler updateUiHandler = new Handler();

	/**
	 * The order matters: rows are parsed before updateUI reads friendList and pno. After that, the
	 * list height is set from the item height resource, converted from dip.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			getFriendsList();
			updateUI();

			loading.setVisibility(View.GONE);
			bLoading = false;
			bPullRefresh = false;

			ListViewUtils.setListViewHeightBasedOnChildren(listView,
					ScreenUtil.dip(getApplication(), getApplication()
							.getResources().getInteger(
									R.integer.user_net_friend_item_height)));
		}
	};
	
	int minDistance = Integer.MAX_VALUE;

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		MyLog.d(tag, "pos:" + position);

		// Subtracts header views to get the friendList index.
		int i = position - listView.getHeaderViewsCount();

		UserNetFriendInfo info = friendList.get(i);
		Intent i1 = new Intent(this, UserMsgActivity.class);

		i1.putExtra("uid", info.uid);
		i1.putExtra("name", info.userName);
		i1.putExtra("tx_id", info.txImgId);

		startActivity(i1);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	/**
	 * Lets only one response request run at a time; mRspResults clears it once the reply is
	 * handled.
	 */
	boolean bProcessing = false;
    
    JSONObject mkfJson = null;
    
    /**
     * Posts mf_id and check for the stored ibg_udid to the response URL.
     */
    void processReq(final String mf_id, final int check, final int flag){
		if( !bProcessing ){
			bProcessing = true;
			
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.sns_rsp_mkf_url,
					new HttpAsynCallback() {
						@Override
						public void dealWithData(JSONObject jsonObject) {
							mkfJson = jsonObject;
							updateUiHandler.post(mRspResults);
						}
					}, "uid", ibg_udid, "mf_id", mf_id, "check", check);
		}
	}
	
	final Runnable mRspResults = new Runnable() {
		public void run() {
			dealWithRspMkfReq();
			bProcessing = false;
		}
	};
	
	/**
	 * On success, shows a toast and reloads the friends from page 0; on failure, shows a toast
	 * that includes the server's msg when a reply came back.
	 */
	void dealWithRspMkfReq(){
		JSONObject json = mkfJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				Toast.makeText(this, "请求处理成功", Toast.LENGTH_LONG).show();
				reInitPos();
				getFriends();
			} else {
				String s = "";
				if (json != null) {
					s = "原因：" + json.getString("msg");
				}
				Toast.makeText(this, "请求处理失败!" + s, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
