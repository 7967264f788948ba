/*
 * Shows a user's friend list for one server endpoint (urlId). The list comes first from a JSON
 * copy kept in the local key-value store, then from NetApi replies fetched 100 entries at a time.
 * getInstance sets urlId and reads the cache on a BackTask: the worker half parses it through
 * processResult, and the UI half calls updateUi. getFriends requests the page at pno, and NetApi
 * hands the reply to the same processResult and updateUi, which write it back under the cache key.
 * bGetCache tells processResult whether its input came from the cache, and pno carries paging
 * state between calls.
 */
package selnotia.sns;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import com.seldefen.app.common.BackTask;
import selnotia.util.ListViewUtils;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFriendsListview extends ListView implements NetApi.NetApiListener, AdapterView.OnItemClickListener {
	/**
	 * Prefix of the cache key. The full key is this prefix, the urlId, a colon and the stored
	 * ibg_udid, so each list type and each user get their own entry.
	 */
	public static final String USER_FRIEND_LIST_TIPS = "user-friends-list:";
	public static String tag = "UserFriendsListview-TAG"; 
	
	/**
	 * Page size sent as plen; a reply shorter than this marks the last page.
	 */
	static int page_len = 100;

	public static int goodUrlId = R.string.sns_good_friends_url;
	public static int netUrlId = R.string.sns_net_friends_url;
	public static int unkownUrlId = R.string.sns_unkown_friends_url;

	private UserFriendInfoAdapter adapter;
	private List<UserFriendInfo> friendList;

	NetApi netApi = null;
	SelnotiaDb db_handler = null;
	Context context = null;

	String ibg_udid = null;

	/**
	 * Zero-based index of the next page to request, or -2 once a short page has arrived.
	 */
	int pno = 0;
	int last_item_cnt = 0;
	boolean bPullRefresh = false;
	
	Drawable nmBmp = null;
	TouxiangUtil txUtil = null; 
	
	int urlId = 0;
	/**
	 * True while a cached reply is being processed; it makes processResult replace the list and
	 * skip saving the reply again.
	 */
	boolean bGetCache = false;
	JSONObject cacheJson = null;
	
	final Handler updateUiHandler = new Handler();
	

	protected UserFriendsListview(Context context) {
		super(context);
		init(context);
	}

	protected UserFriendsListview(Context context, AttributeSet attrs)	{
		super(context, attrs);
		init(context);
	}

	protected UserFriendsListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Returns a view bound to one friend list type that is already loading its cached copy in the
	 * background.
	 */
	public static UserFriendsListview getInstance(Context c, int urlId) {
		UserFriendsListview listView = new UserFriendsListview(c);
		listView.urlId = urlId;
		listView.getFriendsFromCache();
		return listView;
	}

	void init(Context c) {
		context = c;
		db_handler = new SelnotiaDb(c);
		netApi = new NetApi(db_handler);
		txUtil = new TouxiangUtil(c);
		// Placeholder drawable shared by the rows built in processResult.
		nmBmp =	new MyBitmapDrawable(txUtil.decodeImageRes(R.drawable.nm));
		this.setDividerHeight(0);
		this.setFadingEdgeLength(0);
		this.setBackgroundResource(R.drawable.transparent);
		this.setCacheColorHint(context.getResources().getColor(R.drawable.transparent));
	}
	
	public void getFriendsFromCache() {
		BackTask task = new BackTask(new Runnable() {
			@Override
			public void run() {			
				String json_str = netApi.getDbHandler().queryOnlyValue(USER_FRIEND_LIST_TIPS + urlId + ":" + db_handler.queryOnlyValue("ibg_udid") );
				
				MyLog.d(tag, "getFriendsFromCache() url:" + context.getString(urlId) + " json=" + json_str);
				try {
					cacheJson = new JSONObject(json_str);
					bGetCache = true;
					// A missing or unparseable cache entry lands in the catch, so processResult is
					// not reached; updateUi still runs and shows whatever friendList holds, or an
					// empty list if it is null.
					processResult(cacheJson);
				} catch (Exception e) {
					cacheJson = null;
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				updateUi(cacheJson);
				// Cleared only after updateUi, so the flag stays set for the whole cache pass.
				bGetCache = false;
			}
		});
		
		task.execute();
	}
	
	public void getFriends() {
		// -2 marks that the last page has already been loaded
		if ( pno == -2 )
			bPullRefresh = false;
		else {
			netApi.setListener(this);
			netApi.setProcessDataOnThread(true);

			ibg_udid = db_handler.queryOnlyValue("ibg_udid");

			// With pno = 1 this asks for begin 100 and plen 100, the second page.
			netApi.postApi(urlId, new Object[] { 
					"uid", ibg_udid, 
					"begin", pno * page_len,
					"plen", page_len
			} );
		}
	}
	
	/**
	 * Fetches only the first page and writes the reply to the same key that getFriendsFromCache
	 * reads, without building any list. It replaces the given NetApi's listener and returns true
	 * once the request is posted. run goes through netApi.updateUiHandler only after a reply with
	 * not_have or ret set to true has been stored.
	 */
	public static boolean getFriends2Cache(final NetApi netApi, final int urlId, final Runnable run) {
		MyLog.d(tag, "into getFriends2Cache()");		
		netApi.setProcessDataOnThread(true);
		netApi.setListener(new NetApi.NetApiListener(){
			public boolean updateUi(JSONObject json) {
				return false;
			}
			@Override
			public boolean processResult(JSONObject json) {
				try {
					if ( json != null && 
							( json.has("not_have") && json.getBoolean("not_have") == true || 
							  json.has("ret") && json.getBoolean("ret") == true )  
					) {
						boolean bRet = netApi.getDbHandler().forceSaveKeyValue(USER_FRIEND_LIST_TIPS + urlId + ":" + netApi.getDbHandler().queryOnlyValue("ibg_udid"),
								json + "", "");
						
						MyLog.d(tag, "into updateUi() save:" + bRet + " url:" +
								netApi.getDbHandler().getContext().getString(urlId)  + " json=" + json);
						
						netApi.updateUiHandler.post(run);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}
			public void preLoad() {}
		});	
		
		String ibg_udid = netApi.getDbHandler().queryOnlyValue("ibg_udid");
		netApi.postApi(urlId, new Object[] { 
				"uid", ibg_udid, 
				"begin", 0,
				"plen", page_len
		});
		
		return true;
	}

	/**
	 * Drops the list and adapter and restarts paging at page 0.
	 */
	void reInitPos() {
		friendList = null;
		adapter = null;
		pno = 0;
		last_item_cnt = 0;
	}

	@Override
	public
	void preLoad() {
		// Records the list size before a load starts.
		last_item_cnt = (friendList == null ? 0 : friendList.size());
	}

	@Override
	public 
	boolean processResult(JSONObject json) {
		try {
			// A reply whose ret is false leaves the list and pno untouched. getBoolean throws on a
			// missing ret, and the outer catch logs it.
			if (json != null && json.getBoolean("ret")) {
				JSONArray jarr = json.getJSONArray("list");

				// The first page, and the cached copy of it, replace the list; later pages are
				// appended to it. Afterwards pno moves to the next page if the page was full,
				// otherwise -2.
				if ( bGetCache || pno <= 0 || friendList == null ) {
					reInitPos();
					friendList = new ArrayList<UserFriendInfo>();
				}

				for (int i = 0; i < jarr.length(); ++i) {
					JSONObject tmp = jarr.getJSONObject(i);

					UserFriendInfo info = new UserFriendInfo();

					// The good-friends list reads contact fields and a gf_new count; other lists
					// read only identity fields and an nf_new count. A missing count leaves news
					// at its default.
					if ( urlId == goodUrlId ) {
						info.time = tmp.getLong("time");
						info.uid = tmp.getString("uid");
						info.name = tmp.getString("name");			
						info.nmBmp = nmBmp;
						info.nick = tmp.getString("nick");
						info.txImgId = tmp.getString("tx_id");

						info.desc = tmp.getString("desc");
						info.home_addr = tmp.getString("home_addr");
						info.mail = tmp.getString("email");
						info.phone = tmp.getString("phone");
						info.qq = tmp.getString("qq");

						info.short_num = tmp.getString("short_num");						
						
						try {
							info.news = tmp.getInt("gf_new");	
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						info.time = tmp.getLong("time");
						info.uid = tmp.getString("uid");
						info.name = tmp.getString("name");
						info.name = ( info.name == null ? "匿名用户"  : info.name );						
						info.nmBmp = nmBmp;
						info.txImgId = tmp.getString("tx_id");
						
						try {
							info.news = tmp.getInt("nf_new");	
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					// An avatar id of null or "0" means no avatar. Otherwise the bitmap returned
					// now is wrapped at once, and LoadImageCallback replaces it when loading
					// finishes.
					info.tx = ( info.txImgId == null || info.txImgId.equals("0") ? null : new MyBitmapDrawable(txUtil.getTxBmp(info.txImgId, new LoadImageCallback(info))) ) ;

					friendList.add(info);
				}

				// Example: a 37-entry page sets pno to -2, so getFriends sends no more requests; a
				// full 100-entry page at pno 0 moves pno to 1.
				if (jarr.length() < page_len)
					pno = -2;
				else
					++pno;
			} 
		} catch (Exception ex) {
			MyLog.d(tag, ex.getMessage() + "");
		}
		
		try {
			// A not_have reply is cached even though it built no list, so an empty result is
			// remembered too. Cached input is not written back.
			if ( !bGetCache && json != null &&
					( json.has("not_have") && json.getBoolean("not_have") == true || 
					  json.has("ret") && json.getBoolean("ret") == true )  
			) {
				netApi.getDbHandler().forceSaveKeyValue(USER_FRIEND_LIST_TIPS + urlId + ":" + db_handler.queryOnlyValue("ibg_udid"),
						json + "", "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	@Override
	public
	boolean updateUi(JSONObject json) {
		// Builds a fresh adapter over the current list on every call, so appended pages appear
		// after each reply. The flag tells the adapter whether this is the good-friends list.
		if (friendList == null)
			friendList = new ArrayList<UserFriendInfo>();

		MyLog.d(tag, "updateUi  friendList.size()=" + friendList.size());

		adapter = new UserFriendInfoAdapter(context, friendList, urlId == goodUrlId  );		
		this.setAdapter(adapter);
		this.setOnItemClickListener(this);
		// Lets ListViewUtils set this view's height from its children, passing 55 dip through
		// ScreenUtil.dip2double.
		ListViewUtils.setListViewHeightBasedOnChildren(this,
				ScreenUtil.dip2double(context, 55));
		
		return true;
	}

	/**
	 * Broadcasts the change_page action with op set to status.
	 */
	void refreshStatus() {
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		context.sendBroadcast(i);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		MyLog.d(tag, "pos:" + position);

		if (friendList == null || friendList.size() == 0)
			return;
		
		// Subtracting the header views turns the list position into an index into friendList.
		// Positions past its end, such as footers, are ignored.
		position -= getHeaderViewsCount();
		if ( position >= friendList.size() )
			return;

		UserFriendInfo info = friendList.get(position);

		Intent i = new Intent(context, UserMsgActivity.class);
		i.putExtra("uid", info.uid);
		i.putExtra("tx_id", info.txImgId);
		i.putExtra("name", info.name);
		
		// Clears the row's unread count locally and redraws the rows before opening
		// UserMsgActivity.
		info.news = 0;
		if ( adapter != null )
			adapter.notifyDataSetChanged();
		
		context.startActivity(i);
	}
	
	/**
	 * Holds one row's friend, so an avatar that finishes later updates that row's drawable; a null
	 * bitmap clears it. The adapter refresh is posted to updateUiHandler, created with the view.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		UserFriendInfo info = null;
	
		public LoadImageCallback(UserFriendInfo i) {
			info = i;
		}
	
		@Override
		public void loadedImage(Bitmap bm) {
			if ( info != null ) {
				if ( bm == null )
					info.tx = null; 
				else 
					info.tx = new MyBitmapDrawable(bm);
				
				updateUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if ( adapter != null )
							adapter.notifyDataSetChanged();						
					}
				});
			}
		}		
	};
}
