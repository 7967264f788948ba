/*
 * Shows the message conversations of the user whose id is stored under ibg_udid, in a ListView
 * that loads its own rows. On construction it reads a cached JSON reply from SelnotiaDb. That
 * reply goes through the same processResult and updateUi steps as a NetApi network reply, so a
 * saved list can appear before any request is made. processResult turns the reply's list array
 * into UserMsgInfo rows, tracks the page number and writes successful network replies back to the
 * cache. updateUi binds the rows to a fresh UserMsgAdapter, and avatars that arrive later are
 * applied through updateUiHandler.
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

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMsgListview extends ListView implements NetApi.NetApiListener, AdapterView.OnItemClickListener {
	public static String tag = "UserMsgListview-TAG";

	/**
	 * Number of messages asked for per request; a reply with fewer rows than this marks the last
	 * page.
	 */
	static int page_len = 100;
       
	NetApi netApi = null;
	SelnotiaDb db_handler = null;
	Context context = null;

	String ibg_udid = null;

	/**
	 * Next page to request, or -2 once a short page shows there is nothing more; getMsgs sends
	 * nothing while it is -2.
	 */
	int pno = 0;
	int last_item_cnt = 0;

	LinkedList<UserMsgInfo> msgList = null;

	UserMsgAdapter msgAdapter = null;

	Drawable nmBmp = null;

	TouxiangUtil txUtil = null;

	final Handler updateUiHandler = new Handler();

	public UserMsgListview(Context context) {
		super(context);
		init(context);
	}

	public UserMsgListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserMsgListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context c) {
		context = c;

		db_handler = new SelnotiaDb(c);
		netApi = new NetApi(db_handler);

		txUtil = new TouxiangUtil(c);
		nmBmp = new MyBitmapDrawable(txUtil.decodeImageRes(R.drawable.nm));

		this.setDividerHeight(0);
		this.setBackgroundResource(R.drawable.transparent);
		this.setCacheColorHint(context.getResources().getColor(
				R.drawable.transparent));
		this.setFadingEdgeLength(0);

		reInitPos();

		getMsgsFromCache();
	}

	public static final String USER_MSG_LIST_TIPS = "user-msg-list:";
	/**
	 * True only while the cached reply is being processed, so processResult rebuilds from scratch
	 * and does not write the cache back over itself.
	 */
	boolean bGetCached = false;
	JSONObject cacheJson = null;

	/**
	 * Hands BackTask two runnables: one reads the entry keyed by USER_MSG_LIST_TIPS plus the
	 * stored ibg_udid and runs it through processResult with bGetCached set, the other calls
	 * updateUi and clears the flag. If the stored text is not valid JSON, cacheJson stays null and
	 * updateUi still installs an empty list.
	 */
	synchronized void getMsgsFromCache() {

		new BackTask(new Runnable() {
			@Override
			public void run() {
				String cacheStr = db_handler.queryOnlyValue(USER_MSG_LIST_TIPS
						+ db_handler.queryOnlyValue("ibg_udid"));
				MyLog.d(tag, "getMsgsFromCache(): " + cacheStr);

				try {
					cacheJson = new JSONObject(cacheStr);
					bGetCached = true;
					processResult(cacheJson);
				} catch (Exception ex) {
					cacheJson = null;
					ex.printStackTrace();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				updateUi(cacheJson);
				bGetCached = false;
			}
		}).execute();
	}
	
	/**
	 * Fetches the first page (begin 0, up to page_len rows) for the stored ibg_udid. When the
	 * reply has ret or not_have true, it saves the reply as the cache entry this view reads on
	 * construction and posts run on netApi's handler. The given NetApi's listener is replaced, so
	 * a listener set earlier on that instance stops receiving results. Returns true whatever the
	 * request outcome.
	 */
	public static boolean getMsgs2Cache(final NetApi netApi, final Runnable run){
		MyLog.d(tag, "into getMsgs2Cache()");
		netApi.setProcessDataOnThread(true);
		netApi.setListener(new NetApi.NetApiListener(){

			@Override
			public void preLoad() {}

			@Override
			public boolean processResult(JSONObject ret) {
				try {
					if( ret!=null && 
							((ret.has("not_have") && ret.getBoolean("not_have")) || 
									(ret.has("ret") && ret.getBoolean("ret")) )){
						netApi.getDbHandler().
							forceSaveKeyValue(
									USER_MSG_LIST_TIPS+netApi.getDbHandler().queryOnlyValue("ibg_udid"), 
									ret+"", "");
						netApi.updateUiHandler.post(run);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				MyLog.d(tag, "into updateUi() json="+ret);
				return false;
			}

			@Override
			public boolean updateUi(JSONObject ret) {
				return false;
			}});

		netApi.postApi(R.string.sns_msg_user_list_url, "uid",
				netApi.getDbHandler().queryOnlyValue("ibg_udid"), "begin", 0,
				"plen", page_len);
		return true;
	}

	/**
	 * Requests page pno with this view as the listener, so the reply comes back through the
	 * NetApiListener methods below; for example, pno 2 asks for begin 200, plen 100.
	 */
	synchronized void getMsgs() {
		if (pno != -2) {
			netApi.setListener(this);
			ibg_udid = db_handler.queryOnlyValue("ibg_udid");
			netApi.setProcessDataOnThread(true);
			netApi.postApi(R.string.sns_msg_user_list_url, "uid", ibg_udid, "begin",
					pno * page_len, "plen", page_len);
		}
	}

	void reInitPos() {
		msgList = null;
		msgAdapter = null;
		pno = 0;
		last_item_cnt = 0;
	}

	@Override
	public void preLoad() {
		// Remembers how many rows existed before a load starts.
		last_item_cnt = msgList == null ? 0 : msgList.size();
	}

	@Override
	public boolean processResult(JSONObject json) {
		try {
			if (json != null && json.getBoolean("ret")) {
				JSONArray jarr = json.getJSONArray("list");

				// The first page, and the cached copy of it, rebuild the list from scratch; later
				// pages are appended to a copy of the current list, and pno advances by one or
				// becomes -2.
				if (pno == 0 || bGetCached) {
					reInitPos();
				}

				// Later pages copy the current rows into a new list instead of adding to the list
				// the current adapter holds; that adapter keeps its old list until updateUi
				// installs a new one.
				msgList = (pno > 0 && msgList != null) ? new LinkedList<UserMsgInfo>(msgList)
						: new LinkedList<UserMsgInfo>();

				// msg, time, uid, msg_id, xid, xkind, tx_id, name and from_uid are required. If
				// one is missing, getString throws, the outer catch ends the loop, pno stays
				// unchanged and the rows added so far remain in msgList.
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject tmp = jarr.getJSONObject(i);

					UserMsgInfo info = new UserMsgInfo();

					info.msg = tmp.getString("msg");
					info.time = tmp.getLong("time");
					info.uid = tmp.getString("uid");

					info.msg_id = tmp.getString("msg_id");
					info.xid = tmp.getString("xid");
					info.xkind = tmp.getString("xkind");
					
					// xlen and msg_new are optional; without them those fields keep whatever
					// UserMsgInfo initializes them to.
					try{
						info.xlen = tmp.getLong("xlen");
					}catch(Exception ex){
					}

					info.nmBmp = nmBmp;

					info.tx_id = tmp.getString("tx_id");
					info.name = tmp.getString("name");

					info.from_uid = tmp.getString("from_uid");

					try {
						info.msg_new = tmp.getInt("msg_new");
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// A tx_id of "0" means no avatar. Otherwise the bitmap getTxBmp returns now is
					// shown, and LoadMsgImageCallback can replace it when it delivers one.
					if (info.tx_id != null && !info.tx_id.equals("0")) {
						Bitmap b = txUtil.getTxBmp(info.tx_id,
								new LoadMsgImageCallback(info));
						info.tx = new MyBitmapDrawable(b);
					} else {
						info.tx = null;
					}

					msgList.add(info);
				}

				// For example, 100 rows move pno from 0 to 1, while 37 rows set pno to -2 so no
				// further page is requested.
				if (jarr.length() < page_len) {
					pno = -2;
				} else {
					pno++;
				}
			}
		} catch (Exception ex) {
			MyLog.d(tag, ex.getMessage() + "");
		}
		
		try {
			// Only network replies are cached, and only when ret or not_have is true; the whole
			// JSON text is stored under USER_MSG_LIST_TIPS plus the stored ibg_udid.
			if (!bGetCached && 
					json != null && ((json.has("not_have") && json.getBoolean("not_have")) || 
							(json.has("ret") && json.getBoolean("ret")) )) {
				db_handler.forceSaveKeyValue(
						USER_MSG_LIST_TIPS + db_handler.queryOnlyValue("ibg_udid"),
						json + "", "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean updateUi(JSONObject json) {
		// Builds a new adapter on every call instead of notifying the old one, so the current
		// msgList (possibly a fresh copy) is what gets shown; the json argument is not read.
		if (msgList == null) {
			msgList = new LinkedList<UserMsgInfo>();
		}

		MyLog.d(tag, "updateUi  msgList.size()=" + msgList.size());

		msgAdapter = new UserMsgAdapter(context, msgList);
		this.setAdapter(msgAdapter);
		this.setOnItemClickListener(this);

		ListViewUtils.setListViewHeightBasedOnChildren(this);

		return true;
	}

	void refreshStatus(){
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
        i.putExtra("op", "status");
        context.sendBroadcast(i);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		MyLog.d(tag, "pos:" + position);
		if (msgList != null && msgList.size() != 0) {
			// Skips header views to turn the adapter position into a msgList index; positions past
			// the end of msgList, such as footers, are ignored.
			int i = position - this.getHeaderViewsCount();
			if (i < msgList.size()) {
				UserMsgInfo info = msgList.get(i);
				Intent i1 = new Intent(context, UserMsgActivity.class);

				i1.putExtra("uid", info.uid);
				i1.putExtra("tx_id", info.tx_id);
				i1.putExtra("name", info.name);

				// Clears the unread count locally and redraws before opening the conversation with
				// uid, tx_id and name.
				info.msg_new = 0;
				if (msgAdapter != null) {
					msgAdapter.notifyDataSetChanged();
				}

				context.startActivity(i1);
			}
		}
	}

	/**
	 * Receives the avatar for one row. The assignment and redraw are posted to updateUiHandler,
	 * which is bound to the thread that built this view. A null bitmap leaves the current avatar
	 * in place.
	 */
	public class LoadMsgImageCallback implements SelnotiaLoadImageCallback {
		UserMsgInfo info = null;

		public LoadMsgImageCallback(UserMsgInfo i) {
			info = i;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (bm != null) {
				final Drawable bmp = new MyBitmapDrawable(bm);
				updateUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (info != null) {
							info.tx = bmp;
							if (msgAdapter != null) {
								msgAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		}
	}
}
