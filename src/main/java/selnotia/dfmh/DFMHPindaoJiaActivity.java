/*
 * Shows groups of channels, each group holding a nested list of channels the user can follow or
 * unfollow. On create, a BackTask gets two steps. One reads the raw JSON cached in db_handler,
 * parses it through processTabJson and getPindaoListByJson into tabList, and installs
 * PindaoTabListAdapter. The other posts a network request whose listener only overwrites that
 * cache entry, so fresh data is seen the next time the cache is read. Each outer row builds a
 * DGCPindaoJiaAdapter that toggles follow state through the shared PindaoInfoCacher and broadcasts
 * a refresh action, and leaving the screen broadcasts the same action with op=save.
 */
package selnotia.dfmh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.net.NetApi;
import selnotia.pindao.DGCPindaoSearchActivity;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoJiaInfo;
import com.seldefen.app.common.BackTask;
import selnotia.util.ListViewUtils;
import selnotia.util.MyLog;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DFMHPindaoJiaActivity extends SelnotiaBaseActivity {
	public static String tag = "DGCPindaoJiaActivity-TAG";
	/**
	 * Key of the db_handler entry holding the raw tab-list JSON; getPindaoTabList writes it and
	 * getPindaoListFromCache reads it.
	 */
	public static String DGC_PINDAO_JIA_CACHE_KEY = "dgc_pindao_jia_cache_key";
	
	ListView listView = null;
	
	
	/**
	 * Null until the first successful parse; processTabJson replaces it with a new list each time,
	 * and updateUi substitutes an empty list if it is still null.
	 */
	ArrayList<DGCPindaoJiaTabInfo> tabList = null;
	
	PindaoTabListAdapter adapter = null;

	int pno = 0, page_len = 10, last_item_cnt = 0;
	int reqUrls = R.string.bbs_hot_kinds_url;

	/**
	 * Loads channel logos at 120x120; its default image is set inside the first BackTask step.
	 */
	CommCutImgUtil imgUtil = null;
	PindaoInfoParser pindaoParser  = null;
	PindaoInfoCacher pindaoCache = null; 

	TitleSimpleLayout titleLayout = null;

	
	/**
	 * Created while the activity is constructed, so it posts to the main thread; updateUi relies
	 * on it to set the adapter whichever thread calls it.
	 */
	Handler handler = new Handler();;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these two calls stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.dgc_pindao_jia__tablist);

		imgUtil = new CommCutImgUtil(this, 120, 120);

		initTitleArea();
		initWidget();

		final NetApi  netApi = new NetApi(this);
		// Built before the task starts because getPindaoListByJson asks this cacher whether each
		// channel is already followed.
		pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false, null, null);

		final BackTask backTask = new BackTask(new Runnable() {
			@Override
			public void run() {
				imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
				imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new);
				getPindaoListFromCache();
				pindaoParser = new PindaoInfoParser(DFMHPindaoJiaActivity.this);
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Passes no follow-up runnable, so a successful save only updates the cache and
				// the list on screen is not re-read.
				getPindaoTabList(netApi, null);
			}
		});

		// Starts the task 100 ms after onCreate rather than immediately.
		new Handler().postDelayed(new Runnable () {
			public void run () {
				backTask.execute();
			}
		}, 100);

	}

	

	void initWidget() {
		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	public void onBackPressed() {
		// Broadcast is sent before super.onBackPressed finishes the activity.
		savePindaoListToNetwork();
		super.onBackPressed();
	}


	/**
	 * Broadcasts the pindao_list_need_refresh action with op=save; unlike the follow toggle, which
	 * sends the same action without extras.
	 */
	void savePindaoListToNetwork() {
		String PINDAO_ACTION = getString(R.string.pindao_list_need_refresh);
		Intent i = new Intent(PINDAO_ACTION);
		i.putExtra("op", "save");
		sendBroadcast(i);
	}

	void initTitleArea() {
		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		// The title's action button opens channel search; the return button below does the same as
		// back: broadcast, then finish.
		titleLayout.setOPListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(DFMHPindaoJiaActivity.this, DGCPindaoSearchActivity.class);
						startActivity(i);
					}
				});
		titleLayout.setRetListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						savePindaoListToNetwork();
						finish();
					}
				});
		titleLayout.setOPDrawable(R.drawable.dgc_title_search_selector);
		titleLayout.setVisiable(true, true);
		titleLayout.setTitle(getString(R.string.dgc_pindao_jia_title));
	}

	void getPindaoListFromCache() { 
		// Input that is not valid JSON makes the constructor throw; the catch then leaves tabList
		// unchanged and no adapter is set.
		String cacheValue = db_handler.queryOnlyValue(DGC_PINDAO_JIA_CACHE_KEY);
		MyLog.e(tag, "getPindaoListFromCache() str=" + cacheValue);

			try {
				JSONObject json = new JSONObject(cacheValue);
				processTabJson(json);
				updateUi();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	/**
	 * A response carrying session_failed or connect_failed leaves tabList as it was. Otherwise
	 * tabList is reset, and only when ret is true does each entry of list become a tab with its
	 * tab_id and parsed pd_list. An exception partway keeps the tabs added so far; a missing ret
	 * leaves an empty list.
	 */
	void processTabJson(JSONObject json) {
		if (json != null) {
			if (json != null
					&& (json.has("session_failed") || json
							.has("connect_failed"))) {
				MyLog.e(tag, "processTabJson() connectd failed! json=" + json);
			} else {
				tabList = new ArrayList<DGCPindaoJiaTabInfo>();
				try {
					if (json != null && json.getBoolean("ret")) {
						JSONArray list = json.getJSONArray("list");
						for (int i = 0; list != null && i < list.length(); ++i) {
							JSONObject tmp = list.getJSONObject(i);
							DGCPindaoJiaTabInfo tabInfo = new DGCPindaoJiaTabInfo();
							tabInfo.tabId = tmp.getString("tab_id");
							tabInfo.list = getPindaoListByJson(tmp.getJSONArray("pd_list"));
							
							tabList.add(tabInfo);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Static so it needs only a NetApi; it registers the listener and then posts the request, and
	 * it returns true regardless of outcome.
	 */
	static public boolean getPindaoTabList(final NetApi netApi, final Runnable run) {
		netApi.setListener(new NetApi.NetApiListener() {

			@Override
			public boolean processResult(JSONObject json) {
				try {
					if (json != null
							&& (json.has("session_failed") || json
									.has("connect_failed"))) {
						MyLog.e(tag, "processTabJson() connectd failed! json=" + json);
						// Failed sessions or connections return false and leave the cached value
						// untouched.
						return false;
					}

					// json + "" stores the literal text "null" for a null response, which
					// getPindaoListFromCache later fails to parse.
					boolean ret = netApi.getDbHandler().forceSaveKeyValue(DGC_PINDAO_JIA_CACHE_KEY, json + "", "");
					MyLog.e(tag, "getPindaoTabList() ret:" + ret + " json=" + json);
					if (ret && run != null) {
						run.run();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				return true;
			}

			@Override
			public void preLoad() {
			}

			@Override
			public boolean updateUi(JSONObject json) {
				// The network path never touches the UI; display comes only from the cache.
				return false;
			}

		});

		netApi.postApi(R.string.dgc_pindao_list_url);
		return true;
	}
	
	/**
	 * Builds a fresh adapter on every call, so earlier expansion state in the old adapter is
	 * dropped.
	 */
	void updateUi() {
		if (tabList == null) {
			tabList = new ArrayList<DGCPindaoJiaTabInfo>();
		}
		
		adapter = new PindaoTabListAdapter(this, tabList);
		handler.post(new Runnable(){
			@Override
			public void run() {
				listView.setAdapter(adapter);
			}
		});
		
	}
	
	

	/**
	 * Each channel is parsed inside its own try, so a bad entry is skipped while the rest
	 * continue. id, img_id, kind and user_num are required; addr and desc are optional. kind
	 * becomes both the channel title and the entry title.
	 */
	public ArrayList<PindaoJiaInfo> getPindaoListByJson(JSONArray list) {
		ArrayList<PindaoJiaInfo> kindList = new ArrayList<PindaoJiaInfo>();

		if (list != null && list.length() > 0) {
			for (int i = 0; i < list.length(); ++i) {
				try {
					PindaoJiaInfo jiaInfo = new PindaoJiaInfo();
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
					} catch (Exception ex) { 
						ex.printStackTrace();}
					try {
						jiaInfo.desc = tmp.getString("desc");
					} catch (Exception ex) { 
						 }
					jiaInfo.title = tmp.getString("kind");
					jiaInfo.distance = 0;
					// isJiaed returns a non-negative value for a channel already in the cache,
					// which marks it followed.
					jiaInfo.jiaed = pindaoCache.isJiaed(pInfo.id, "huashuo_pd") >= 0;
					// An img_id of null or "0" gives no logo; otherwise the bitmap available now
					// is wrapped, and the callback replaces logo when loading completes.
					jiaInfo.logo = (pInfo.img_id == null || pInfo.img_id
							.equals("0")) ? null : new MyBitmapDrawable(
							imgUtil.getBitmapFromImgid(pInfo.img_id,
									new LoadImgCallBack(jiaInfo)));
	
					// Read last, so an entry missing user_num is dropped even after its logo
					// request was issued.
					jiaInfo.jia_num = tmp.getInt("user_num");
	
					kindList.add(jiaInfo);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return kindList;
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must be called from a thread
	 * that has one.
	 */
	void notifyDataChanged() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				if (adapter != null) {
						adapter.notifyDataSetChanged();
				}
			}
		});

	}
	
	


	/**
	 * One row per tab, each holding a nested ListView of that tab's channels.
	 */
	public class PindaoTabListAdapter extends BaseAdapter {
		public String tag = "PindaoTDAdapter-TAG";
		int downRid = R.drawable.dgc_friend_arrow_down;
		int rightToRid = R.drawable.dgc_friend_arrow_right;
		protected Context context;
		protected ArrayList<DGCPindaoJiaTabInfo> list;
		LayoutInflater layoutInflater;

		public PindaoTabListAdapter(Context mContext,
				ArrayList<DGCPindaoJiaTabInfo> list) {
			context = mContext;
			this.list = list;
			layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final DGCPindaoJiaTabInfo info = list.get(position);
			ViewHolder viewHolder;

			if (view == null) {
				view = layoutInflater.inflate(R.layout.dfmh_pindao_tab_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.listView = (ListView)view.findViewById(R.id.listview);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			int cnt = info.list != null ? info.list.size() : 0;
			
			ListView listview = viewHolder.listView;
			// clicked starts true, so every tab is expanded unless something clears it. The inner
			// adapter and click listener are rebuilt on every getView call.
			if (info.clicked) {
				listview.setAdapter(new DGCPindaoJiaAdapter(context, info.list, pindaoCache));
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Guards against a click position beyond the current channel list.
						if (info.list != null && position < info.list.size()) {
							PindaoJiaInfo tmp = info.list.get(position);
							PindaoInfo pInfo = tmp.pindaoInfo;

							Intent intent = new Intent(
									DFMHPindaoJiaActivity.this,
									LbbsMainCardListActivity.class);
							// Opens the channel's card list with its id and title and label 0.
							intent.putExtra("kind_id", pInfo.id);
							intent.putExtra("kind", pInfo.title);
							intent.putExtra("label", 0);
							startActivity(intent);

						}
					}
				});
				// Called after setAdapter so the height reflects the rows just bound.
				ListViewUtils.setListViewHeightBasedOnChildren(listview);
				listview.setVisibility(View.VISIBLE);
			} else {
				listview.setVisibility(View.GONE);
			}
			showOrHideListview(listview, info);

			return view;
		}

		void showOrHideListview(ListView listview, DGCPindaoJiaTabInfo info) {
			if (info.clicked) {
				listview.setVisibility(View.VISIBLE);
			} else {
				listview.setVisibility(View.GONE);
			}
		}

		private class ViewHolder {
			ListView listView = null;
		}
	}

	

	public class DGCPindaoJiaAdapter extends BaseAdapter {
		public String tag = "DGCPindaoJiaAdapter-TAG";
		protected Context context;
		protected ArrayList<PindaoJiaInfo> list;
		protected PindaoInfoCacher pindaoCache = null;
		/**
		 * Blocks a second toggle while one is in progress; it is cleared at the end of the same
		 * handler.
		 */
		protected boolean bOnClicked = false;
		protected LayoutInflater layoutInflater;

		public DGCPindaoJiaAdapter(Context mContext,
				ArrayList<PindaoJiaInfo> list) {
			context = mContext;
			this.list = list;
			layoutInflater = LayoutInflater.from(mContext);
		}
		
		public DGCPindaoJiaAdapter(Context mContext,ArrayList<PindaoJiaInfo> list, PindaoInfoCacher cache) {
			context = mContext;
			this.list = list;
			layoutInflater = LayoutInflater.from(mContext);
			setPindaoCache(cache);
		}

		public void setPindaoCache(PindaoInfoCacher cache) {
			pindaoCache = cache;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final PindaoJiaInfo info = list.get(position);
			ViewHolder viewHolder;

			if (view == null) {
				view = layoutInflater.inflate(R.layout.dgc_pindao_jia_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.titleText = (TextView) view.findViewById(R.id.title);
				viewHolder.logoView = (ImageView) view.findViewById(R.id.logo);
				viewHolder.focusView = (TextView) view.findViewById(R.id.focus);
				viewHolder.focusTextView = (TextView) view.findViewById(R.id.focus_tips);
				viewHolder.focusArea = (View) view.findViewById(R.id.focus_area);
				viewHolder.infoText = (TextView) view.findViewById(R.id.info);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.titleText.setText(info.title + "");
			viewHolder.infoText.setText(info.desc + "");

			viewHolder.logoView.setBackgroundDrawable(info.logo);

			final int pos = position;
			final ViewHolder holder = viewHolder;
			
			OnClickListener onFocus = new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean bSuccess = false;
					// Reads the entry at click time through pos rather than using info captured
					// when the row was bound.
					final PindaoJiaInfo tmpInfo = list.get(pos);
					final PindaoInfo pindao = list.get(pos).pindaoInfo;

					if (!bOnClicked) {
						bOnClicked = true;

						// Deleting sets jiaed false only on success; adding sets it true only on
						// success. On failure the old state stays and a toast is shown.
						if (tmpInfo.jiaed) {
							bSuccess = pindaoCache.delPindaoInfo(pindao);
							tmpInfo.jiaed = !bSuccess;
						} else {
							bSuccess = pindaoCache.addPindaoInfo(pindao);
							tmpInfo.jiaed = bSuccess ? true : false;
						}

						if (bSuccess) {
							notifyDataSetChanged();

							// The cacher's list is invalidated after a successful change, then
							// other screens are told to refresh.
							boolean bRet = pindaoCache.invalidPindaoList(null);
							MyLog.d(tag, "force save pindaoList:" + bRet
									+ " list-size:"
									+ pindaoCache.getPindaoList().size());

							// 广播消息给其它activity
							String PINDAO_ACTION = context.getResources()
									.getString(R.string.pindao_list_need_refresh);
							Intent i = new Intent(PINDAO_ACTION);
							context.sendBroadcast(i);
						} else {
							MyLog.d(tag, "op-failed!");
							Toast.makeText(context, "操作失败!", Toast.LENGTH_SHORT)
									.show();
						}

						bOnClicked = false;
						// Updates the already-visible row directly so the button matches the final
						// jiaed value.
						focusView(holder, tmpInfo.jiaed);
					}
				}
			};
			viewHolder.focusArea.setOnClickListener(onFocus);
			
			// Sets the button for the bound row from its stored follow state.
			focusView(viewHolder, info.jiaed);

			return view;
		}

		/**
		 * A followed channel shows the delete icon with the gray followed label. Otherwise it
		 * shows the add icon with the blue follow label.
		 */
		void focusView(ViewHolder v, boolean focus) {
			if (focus) {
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
			View focusArea = null;
			TextView focusView = null;
			TextView focusTextView = null;
			TextView titleText = null;
			TextView infoText = null;
		}

	}

	/**
	 * Delivers a loaded logo into either a PindaoJiaInfo or a BbsKindInfo. Only the PindaoJiaInfo
	 * path refreshes the outer adapter, whose getView rebuilds the inner lists that draw the logo.
	 * A null bitmap clears the logo without any refresh.
	 */
	class LoadImgCallBack implements SelnotiaLoadImageCallback {
		PindaoJiaInfo info = null;
		BbsKindInfo kindInfo = null;

		public LoadImgCallBack(BbsKindInfo tmp) {
			this.kindInfo = tmp;
		}

		public LoadImgCallBack(PindaoJiaInfo info) {
			this.info = info;
		}

		@Override
		public void loadedImage(Bitmap bitmap) {
			if (bitmap != null) {
				if (info != null) {
					info.logo = new MyBitmapDrawable(bitmap);
				}

				if (kindInfo != null) {
					kindInfo.logo = new MyBitmapDrawable(bitmap);
				}

				if (adapter != null && info != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if (info != null) {
					info.logo = null;
				}

				if (kindInfo != null) {
					kindInfo.logo = null;
				}

			}
		}
	}

	/**
	 * One group of channels; clicked controls whether its nested list is shown.
	 */
	class DGCPindaoJiaTabInfo {
		public String tabId;
		public boolean clicked = true;
		public ArrayList<PindaoJiaInfo> list = null;
	}


}
