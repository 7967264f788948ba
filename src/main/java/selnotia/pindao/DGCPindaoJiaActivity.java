/*
 * Shows tabs of channels; each tab expands into a list of channels that the user can follow or
 * unfollow. On creation a BackTask is given two runnables. The first reads the cached JSON
 * response from the database and builds tabList from it. The second requests the list from the
 * network, and that response is only written back to the cache for a later read. Tab data goes
 * from processTabJson through getPindaoListByJson into PindaoTabListAdapter, which nests one
 * DGCPindaoJiaAdapter in each expanded tab. Follow toggles go through PindaoInfoCacher and
 * broadcast the pindao_list_need_refresh action; leaving the screen broadcasts the same action
 * with op set to save.
 */
package selnotia.pindao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.adapter.BbsKindInfo;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.net.NetApi;
import com.seldefen.app.common.BackTask;
import selnotia.util.ListViewUtils;
import selnotia.util.MyLog;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DGCPindaoJiaActivity extends SelnotiaBaseActivity {
	public static String tag = "DGCPindaoJiaActivity-TAG";
	/**
	 * Database key that holds the raw JSON text of the last accepted network response;
	 * getPindaoListFromCache reads from it.
	 */
	public static String DGC_PINDAO_JIA_CACHE_KEY = "dgc_pindao_jia_cache_key";

	ListView listView = null;

	ArrayList< DGCPindaoJiaTabInfo> tabList = null;
	PindaoTabListAdapter adapter = null;
	int pno = 0;
	int page_len = 10;
	int last_item_cnt = 0;
	int reqUrls = R.string.bbs_hot_kinds_url;
	/**
	 * Produces channel logos at 120 by 120; its default image is set in the first background
	 * runnable, before the cached list is parsed.
	 */
	CommCutImgUtil imgUtil = null;
	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;
	TitleSimpleLayout titleLayout = null;
	/**
	 * Created on the thread that runs onCreate, so runnables posted through it run on the UI
	 * thread; updateUi relies on this to attach the adapter.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both window features are requested before setContentView, which Android requires for
		// requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dgc_pindao_jia__tablist);

		imgUtil = new CommCutImgUtil(this, 120, 120);
		
		initTitleArea();
		initWidget();
		final NetApi netApi = new NetApi(this);
		// The cache must exist before any cached list is parsed, because getPindaoListByJson asks
		// it whether each channel is already followed.
		pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false, null, null);

//要从数据库缓存中读取
		final BackTask backTask = new BackTask(
			new Runnable() {
				public void run() {
					imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
					imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(imgUtil.DEFAULT_IMG_RES_ID);
					getPindaoListFromCache();
					pindaoParser = new PindaoInfoParser(DGCPindaoJiaActivity.this);
				}
			}, new Runnable() {
				public void run() {
					getPindaoTabList(netApi, null); //必须要运行完getPindaoListFromCache()
				}
			});

		// The posted runnable runs on the main looper, so the task starts only after onCreate has
		// returned and at least 100 ms have passed.
		new Handler().postDelayed(new Runnable() {
				public void run() {
					backTask.execute();
				}
			}, 100);
		
		checkLogined();
	}

	/**
	 * The user counts as logged in only when the stored login_phone is non-null and equals the
	 * stored ibg_udid, which is also copied into the ibg_udid field. Otherwise a dialog appears:
	 * its first button opens UserLoginActivity for a result with request code 1, and its second
	 * closes this screen. The method returns whether the user counted as logged in.
	 */
	boolean checkLogined() {
		boolean b = true;
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
		if(udid == null  || !udid.equals(ibg_udid)) {
			b = false;
			MyAlertDialog.getInstance(this)
					.setTitle("建议您先登录帐号")
					.setMessage("登录帐号后，能云同步关注的频道，保证你的关注列表不丢失，还可以体验应用的完整功能")
					.setBtnLisenter("确定", 1, new View.OnClickListener(){
               				public void onClick(View v) {
								Intent intent = new Intent(DGCPindaoJiaActivity.this, UserLoginActivity.class);
								startActivityForResult(intent, 1);
               				}
						 })
					.setBtnLisenter("取消",4,new View.OnClickListener(){
               				public void onClick(View v) {
								finish();
               				}
						 })
					.show();
		}
		
		return b;
	}
	
	void initWidget() {
		listView = (ListView)findViewById(R.id.listview);
	}

	/**
	 * Back broadcasts the save request before the activity finishes, the same as the title bar's
	 * return button.
	 */
	public void onBackPressed() {
		savePindaoListToNetwork();
		super.onBackPressed();
	}

	/**
	 * Sends the refresh action with op set to save; nothing here waits for the broadcast to be
	 * handled.
	 */
	void savePindaoListToNetwork() {
		String PINDAO_ACTION = getString(R.string.pindao_list_need_refresh);
		Intent i = new Intent(PINDAO_ACTION);
		i.putExtra("op", "save");
		sendBroadcast(i);
	}
	
	void initTitleArea() {
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);

		// The operation button opens the search screen; the return button saves and then finishes.
		titleLayout.setOPListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(DGCPindaoJiaActivity.this, DGCPindaoSearchActivity.class);
					startActivity(i);
				}
			});

		titleLayout.setRetListener(new View.OnClickListener() {
				public void onClick(View v) {
					savePindaoListToNetwork();
					finish();
				}
			});

		titleLayout.setOPDrawable(R.drawable.dgc_title_search_selector);
		titleLayout.setVisiable(true, true);
		titleLayout.setTitle(getString(R.string.dgc_pindao_jia_title));
	}

	/**
	 * Rebuilds tabList from the cached JSON text and then schedules the adapter swap. If nothing
	 * usable is cached, the JSONObject constructor throws, the exception is only printed, and
	 * updateUi is not called.
	 */
	void getPindaoListFromCache() {
		String str = db_handler.queryOnlyValue(DGC_PINDAO_JIA_CACHE_KEY);
		MyLog.e(tag, "getPindaoListFromCache() str="+str);
		try {
			JSONObject json = new JSONObject(str);
			processTabJson(json);
			updateUi();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a response made of ret plus a list of objects, each with tab_id and pd_list. A null
	 * json, or one flagged session_failed or connect_failed, leaves the old tabList untouched.
	 * Otherwise tabList is replaced first, so if ret is false the list ends up empty, and if
	 * parsing fails partway it keeps only the tabs added so far.
	 */
	void processTabJson(JSONObject json) {
		if(json != null) {
			if(json != null && (json.has("session_failed") || json.has("connect_failed")) ) {
				MyLog.e(tag, "processTabJson() connectd failed! json="+json );
				return;
			}
			tabList =  new ArrayList< DGCPindaoJiaTabInfo >();
			if(json != null)
				try {
					if(json.getBoolean("ret") == true) {

						JSONArray list = json.getJSONArray("list");
						for(int i=0; list != null && i< list.length(); i++ ) {
							JSONObject tmp = list.getJSONObject(i);
							DGCPindaoJiaTabInfo tabInfo = new   DGCPindaoJiaTabInfo();
							tabInfo.tabId = tmp.getString("tab_id");
							// getJSONArray throws when pd_list is missing, which ends the whole
							// loop in the outer catch.
							tabInfo.list = getPindaoListByJson(tmp.getJSONArray("pd_list"));
							tabList.add(tabInfo);
						}
					}				
				} catch(Exception e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Posts to the channel list URL. When a response is not flagged as failed, it stores the whole
	 * JSON text under DGC_PINDAO_JIA_CACHE_KEY and runs run only if that save succeeded. It never
	 * refreshes this screen directly; new data appears the next time the cache is read. It always
	 * returns true.
	 */
	public static boolean getPindaoTabList(final NetApi netApi, final Runnable run) {
		netApi.setListener(new NetApi.NetApiListener(){
			public boolean updateUi( JSONObject json) {
				return false;
			}
			
			public boolean processResult(JSONObject json) {
				try {
					// Flagged responses return before forceSaveKeyValue, so the cached text is not
					// overwritten by a failure.
					if(json != null && (json.has("session_failed") || json.has("connect_failed")) ) {
						MyLog.e(tag, "processTabJson() connectd failed! json="+json );
						return false;
					}
					boolean ret = netApi.getDbHandler().forceSaveKeyValue(DGC_PINDAO_JIA_CACHE_KEY, ""+json, "");
					MyLog.e(tag, "getPindaoTabList() ret:"+ret +" json="+json);
					if(ret && run != null)
						run.run();
				} catch(Exception e) {
					e.printStackTrace();
				}

				// Reached even when the save failed or threw.
				return true;
			}
			
			public void preLoad() {
			}
		});

		netApi.postApi(R.string.dgc_pindao_list_url);
		
		return true;
	}

	/**
	 * Wraps the current tabList, or an empty list if none was parsed, in a new adapter. setAdapter
	 * is posted to the handler, so it runs on the UI thread whichever thread calls this method.
	 */
	void updateUi() {
		if(tabList == null)
			tabList = new ArrayList< DGCPindaoJiaTabInfo>();
		adapter = new PindaoTabListAdapter(this, tabList);
		handler.post(new Runnable(){
				public void run(){
					listView.setAdapter(adapter);
				}
			});
	}

	/**
	 * Turns each pd_list entry into a PindaoJiaInfo that wraps a PindaoInfo of kind huashuo_pd.
	 * The fields id, img_id, kind and user_num are required: if any is missing, that entry is
	 * skipped through the catch. The fields addr and desc are optional. A null or empty array
	 * gives an empty list.
	 */
	public ArrayList< PindaoJiaInfo > getPindaoListByJson(JSONArray list) {
		PindaoJiaInfo jiaInfo = null;
		ArrayList< PindaoJiaInfo > kindList = new ArrayList<PindaoJiaInfo>();

		if(list != null && list.length() > 0) {
			for( int i=0; i< list.length(); i++)
				try {
					jiaInfo = new PindaoJiaInfo();
					PindaoInfo pInfo = new PindaoInfo();
					JSONObject tmp = list.getJSONObject(i);

					pInfo.id = tmp.getString("id");
					pInfo.img = jiaInfo.logo;
					pInfo.img_id = tmp.getString("img_id");
					pInfo.kind = "huashuo_pd";
					pInfo.param = tmp;
					pInfo.title = tmp.getString("kind");
					jiaInfo.pindaoInfo = pInfo;

					try {
						jiaInfo.addr = tmp.getString("addr");
					} catch(Exception e) {
						e.printStackTrace();
					}
					try {
						jiaInfo.desc = tmp.getString("desc");
					} catch(Exception e) {
					}

					jiaInfo.title = tmp.getString("kind");
					jiaInfo.distance = 0;
					// A channel counts as followed when the cache returns a non-negative value for
					// this id and kind.
					jiaInfo.jiaed = ( pindaoCache.isJiaed(pInfo.id, "huashuo_pd") >= 0  );
					// An img_id of "0" means there is no logo. For any other id, the drawable
					// wraps what getBitmapFromImgid returns right away, and LoadImgCallBack later
					// replaces jiaInfo.logo with the bitmap it is handed.
					jiaInfo.logo = pInfo.img_id != null && !pInfo.img_id.equals("0") ? (new MyBitmapDrawable(imgUtil.getBitmapFromImgid(pInfo.img_id, new LoadImgCallBack(jiaInfo)))) : null;
					jiaInfo.jia_num = tmp.getInt("user_num");

					kindList.add(jiaInfo);
				} catch(Exception e) {
					e.printStackTrace();
				}
		}

		return kindList;
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this method must be called from a
	 * thread that has one.
	 */
	void notifyDataChanged() {
		new Handler().post(new Runnable(){
				public void run() {
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			});
	}
	
	/**
	 * Adapter for the channels inside one expanded tab. Each row shows a title, a description, a
	 * logo and a follow toggle that follows PindaoJiaInfo.jiaed. Its own pindaoCache field hides
	 * the activity's field of the same name and must be set, through the three-argument
	 * constructor or setPindaoCache, before a toggle is tapped.
	 */
	public class DGCPindaoJiaAdapter extends BaseAdapter {
		public String tag = "DGCPindaoJiaAdapter-TAG";
		protected ArrayList< PindaoJiaInfo > list;
		protected Context context;
		protected LayoutInflater layoutInflater;
		protected PindaoInfoCacher pindaoCache = null;
		/**
		 * Set for the length of one toggle and cleared before the click handler returns.
		 */
		protected boolean bOnClicked = false;

		public DGCPindaoJiaAdapter(Context mContext, ArrayList< PindaoJiaInfo > list) {
			context = mContext;
			this.list = list;
			layoutInflater = LayoutInflater.from(mContext);
		}

		public DGCPindaoJiaAdapter(Context mContext, ArrayList< PindaoJiaInfo > list, PindaoInfoCacher cache) {
			context = mContext;
			this.list = list;
			layoutInflater = LayoutInflater.from(mContext);
			setPindaoCache(cache);
		}

		public void setPindaoCache(PindaoInfoCacher cache) {
			pindaoCache = cache;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int pos, View view, ViewGroup parent) {
			final PindaoJiaInfo info = list.get(pos);
			ViewHolder v = null;
			if (view == null) {
				view = layoutInflater.inflate(R.layout.dgc_pindao_jia_item, null);
				v = new ViewHolder();

				v.titleText = (TextView) view.findViewById(R.id.title);
				v.logoView = (ImageView) view.findViewById(R.id.logo);
				v.focusView = (TextView)view.findViewById(R.id.focus);
				v.focusTextView = (TextView)view.findViewById(R.id.focus_tips);
				v.focusArea = view.findViewById(R.id.focus_area);
				v.infoText = (TextView)view.findViewById(R.id.info);
				view.setTag(v);
			} else {
				v = (ViewHolder) view.getTag();
			}

			v.titleText.setText("" + info.title);
			v.infoText.setText(""+info.desc);
			v.logoView.setBackgroundDrawable(info.logo);

			final ViewHolder holder = v;
			// A new listener is created on every bind and looks the item up again by pos at click
			// time, so it acts on whatever item is at that position when tapped.
			View.OnClickListener onFocus =  new View.OnClickListener(){
					public void onClick(View v) {
						PindaoJiaInfo tmpInfo = list.get(pos);
						PindaoInfo pindao = list.get(pos).pindaoInfo;
						boolean success = false;
						if(bOnClicked == false) {
							bOnClicked = true;

							// A followed channel is removed from the cache and any other is added;
							// success reports whether that cache operation worked.
							success = tmpInfo.jiaed ? (pindaoCache.delPindaoInfo(pindao)) :  (pindaoCache.addPindaoInfo(pindao) ) ;
							// a successful operation flips the state, a failed one keeps it
							tmpInfo.jiaed = tmpInfo.jiaed ^ success;
							// On success the rows are redrawn, the cache's channel list is
							// invalidated, and the refresh action is broadcast without op, unlike
							// the save broadcast sent when leaving.
							if(success) {
								notifyDataSetChanged();
								boolean bRet = pindaoCache.invalidPindaoList(null);
								MyLog.d(tag, "force save pindaoList:"+bRet+" list-size:"+pindaoCache.getPindaoList().size());

								String PINDAO_ACTION = context.getResources().getString(R.string.pindao_list_need_refresh);
								Intent i = new Intent(PINDAO_ACTION);
								context.sendBroadcast(i);
							} else {
								MyLog.d(tag, "op-failed!");
								// A duration of 0 equals Toast.LENGTH_SHORT.
								Toast.makeText(context, "操作失败!", 0).show();
							}
							
							bOnClicked =false;

							// The captured holder is updated directly, so the icon and label
							// change within the click itself.
							focusView(holder, tmpInfo.jiaed);
						}
					}
				};
			v.focusArea.setOnClickListener(onFocus);
		
			focusView(v, info.jiaed);
			
			return view;
		} //getView

		/**
		 * A followed channel shows the delete icon with a gray label; any other shows the add icon
		 * with a blue label. Both colors are read through R.drawable ids.
		 */
		void focusView(ViewHolder v,  boolean jiaed) {
			if(jiaed) {
				v.focusView.setBackgroundResource(R.drawable.dgc_pindao_del_icon);
				v.focusTextView.setText("已关注");
				v.focusTextView.setTextColor(context.getResources().getColor(R.drawable.dgc_pindao_jia_gray));
			} else {
				v.focusView.setBackgroundResource(R.drawable.dgc_pindao_jia_icon);
				v.focusTextView.setText("关注");
				v.focusTextView.setTextColor(context.getResources().getColor(R.drawable.dgc_comm_blue));
			}
		}
		
		private class ViewHolder {
			ImageView logoView = null;

			TextView focusView = null;
			TextView focusTextView = null;
			View focusArea = null;
			TextView titleText = null; //bbs-title
			TextView infoText = null;
		}//ViewHolder
	}

	/**
	 * Top-level adapter with one row per tab, headed by its tabId. Tapping the header flips
	 * info.clicked and redraws. An expanded tab gets a nested ListView backed by a fresh
	 * DGCPindaoJiaAdapter that shares the activity's pindaoCache.
	 */
	public class PindaoTabListAdapter extends BaseAdapter {
		public String tag = "PindaoTDAdapter-TAG";
		int downRid = R.drawable.dgc_friend_arrow_down;
		int rightToRid = R.drawable.dgc_friend_arrow_right;
		protected ArrayList< DGCPindaoJiaTabInfo> list;
		protected Context context;
		LayoutInflater layoutInflater;
		
		public PindaoTabListAdapter(Context mContext, ArrayList< DGCPindaoJiaTabInfo> list) {
			context = mContext;
			this.list = list;

			layoutInflater = LayoutInflater.from(mContext);
		}
		
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			final DGCPindaoJiaTabInfo info = list.get(position);
			ViewHolder v = null;
			if (view == null) {
				view = layoutInflater.inflate(R.layout.dgc_pindao_tab_item, null);
				v = new ViewHolder();

				v.tabArea = view.findViewById(R.id.tab_area);
				v.tipsText = (TextView) view.findViewById(R.id.tips);
				v.directImgView = (ImageView)view.findViewById(R.id.direct_img);
				v.listView = (ListView)view.findViewById(R.id.listview);
				// The direction arrow is hidden once, at inflation; the code below still sets its
				// image on every bind.
				v.directImgView.setVisibility(View.GONE);
				view.setTag(v);
			} else {
				v = (ViewHolder) view.getTag();
			}

			int cnt = info.list != null ? info.list.size() : 0;
			v.tipsText.setText(info.tabId);
			v.directImgView.setBackgroundResource(info.clicked ? downRid : rightToRid);

			ListView listview = v.listView;
			if(info.clicked) {
				// A new nested adapter is built on every bind of an expanded tab, so follow states
				// are read fresh from info.list each time.
				listview.setAdapter(new DGCPindaoJiaAdapter(context,  info.list, pindaoCache));
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						public void onItemClick(AdapterView<?> arg0,View arg1, int arg2,long arg3) {
							// Ignores positions past the tab's channel list; otherwise it opens
							// LbbsMainCardListActivity with the channel id, the title and label 0.
							if(info.list != null && arg2<info.list.size()) {
								PindaoJiaInfo tmp = info.list.get(arg2);
								PindaoInfo pInfo = tmp.pindaoInfo;
								Intent intent = new Intent(DGCPindaoJiaActivity.this, LbbsMainCardListActivity.class );

								intent.putExtra("kind_id", pInfo.id);
								intent.putExtra("kind", pInfo.title);
								intent.putExtra("label",0);
								startActivity(intent);
							}
						}
					});
				
				// Sets the nested list's height from its children, which needs the adapter
				// attached first.
				ListViewUtils.setListViewHeightBasedOnChildren(listview);
				listview.setVisibility(View.VISIBLE);
			}
			else
				listview.setVisibility(View.GONE);
			
			// The tap only flips the flag; the next getView for this position then builds or hides
			// the nested list.
			v.tabArea.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						info.clicked = ! info.clicked;
						notifyDataSetChanged();
					}
				});

			showOrHideListview(listview, info);
			
			return view;
		} //getView

		void showOrHideListview(ListView listview, DGCPindaoJiaTabInfo info) {
			if(info.clicked)
				listview.setVisibility(View.VISIBLE);
			else
				listview.setVisibility(View.GONE);
		}
		
		private class ViewHolder {
			View tabArea = null;
			ImageView directImgView = null;
			
			TextView tipsText = null;

			ListView listView = null;
		}
		
	}

	/**
	 * One tab: the id shown as its header and its channels. list starts null, and processTabJson
	 * always sets it from getPindaoListByJson, which never returns null.
	 */
	class DGCPindaoJiaTabInfo {
		public boolean clicked = false; //表示已经打开如果为true, 则下次刷新时要显示listview
			public String tabId;

			public ArrayList< PindaoJiaInfo> list = null;
	}//DGCPindaoJiaTabInfo
	
	/**
	 * Stores a loaded bitmap as the logo of either a PindaoJiaInfo or a BbsKindInfo, whichever one
	 * the constructor received; a null bitmap clears that logo instead.
	 */
	class LoadImgCallBack implements SelnotiaLoadImageCallback {
		PindaoJiaInfo info = null;
		BbsKindInfo kindInfo = null;

		public LoadImgCallBack(BbsKindInfo tmp) {
			kindInfo = tmp;
		}

		public LoadImgCallBack(PindaoJiaInfo info) {
			this.info = info;
		}

		public void loadedImage(Bitmap tm) {
			if (tm != null) {
				if (info != null)
					info.logo = new MyBitmapDrawable(tm);

				if (kindInfo != null)
					kindInfo.logo = new MyBitmapDrawable(tm);

				// Redrawing the tab adapter rebuilds the nested channel adapters of expanded tabs,
				// so the new logo appears there.
				if (adapter != null && info != null)
					adapter.notifyDataSetChanged();
			} else {
				if (info != null)
					info.logo = null;

				if (kindInfo != null)
					kindInfo.logo = null;
			}
		}
	}
}
