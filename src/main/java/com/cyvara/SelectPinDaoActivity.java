/*
 * Lets the user pick a channel from a list and hands the choice back to the posting screen.
 * onCreate first reads the cached channel list. When it has entries they fill a
 * SelectPindaoAdapter at once; otherwise tJPindao requests recommended channels, saves them, and
 * builds the same widgets on the main thread through uploadingHandler. When the cacher reports a
 * finished network load, refreshData rereads the cache and swaps in DGCPindaoAdapter, which shows
 * only kind "huashuo_pd" sorted by activity. A tap writes the title into Variable.selectPindao and
 * the id and title into Variable.postedActivity, then closes with the exit animation.
 */
package com.cyvara;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoIniter;
import selnotia.pindao.PindaoInfoParser;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPinDaoActivity extends Activity implements PindaoInfoCacher.ImageChangeLisenter {
	private String intentStr = null;
	private SelectPindaoAdapter adapter;
	private ListView listView;
	private LinearLayout backLy;
	private PindaoInfoIniter infoIniter;
	private SelnotiaDb db_handler;
	/**
	 * Rows for SelectPindaoAdapter, set from the cache in onCreate or from the parsed reply in
	 * tJPindao, and read when initWidget builds the list.
	 */
	private List<PindaoInfo> pindaoInfos;
	/*************** 频道  *****************/
	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;
	private PindaoInfoCacher pindaoInfoCacher;
	/**
	 * Latest cache snapshot; refreshData replaces it and getDataByType filters it.
	 */
	ArrayList<PindaoInfo> list = null;
	ArrayList<PindaoInfo> huashuoPdList = null;
	/*************** 频道  *****************/
	
	private static final int WIFI = 1;//确认该类型的网络类型
	private static final int CMWAP = 2;
	private static final int CMNET = 3;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zbt_pindao);
		getAPNType(SelectPinDaoActivity.this);
		infoIniter = new PindaoInfoIniter(this);
		db_handler = new SelnotiaDb(this);
		/***************  频道  *****************/
		NetApi cacheApi = new NetApi(db_handler);
		CommCutImgUtil imgUtil = new CommCutImgUtil(this, 120,120);
		// The callback passed here is a field, which Java initialises before onCreate runs, so it
		// is not null at this point.
		pindaoCache = new PindaoInfoCacher(cacheApi, db_handler, imgUtil, true,
				loadPindaoListCallback, this);
		list = pindaoCache.getPindaoListFromCache();
		// A null or empty cache falls through to the network request, so the list widgets are only
		// built once that request succeeds.
		if(list != null && list.size() > 0){
			pindaoInfos = list;
			initWidget();
		}else{
			tJPindao();
		}
	}
	/***************  频道接口回调  *****************/
	PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback = new PindaoInfoCacher.LoadNetworkPindaoListCallback() {
		@Override
		public void loadFinished(ArrayList<PindaoInfo> _list) {
			Log.e("------------------------>>>", "------------------->>");
			refreshData();
			Toast.makeText(SelectPinDaoActivity.this, "云同步频道列表成功", Toast.LENGTH_SHORT).show();
		}
	};
	public void refreshData() {
		list = pindaoCache.getPindaoListFromCache();
		setPdListView();
	}
	/**
	 * Bound to the looper of the thread that creates the activity, so setPdListView's runnable
	 * touches the ListView on that thread whichever thread calls it.
	 */
	final Handler uiUpdateHandle = new Handler();

	public void setPdListView() {
		huashuoPdList = getDataByType("huashuo_pd");
		// 按动态数与新贴数之和从大到小排序
		Comparator<PindaoInfo> comparator = new Comparator<PindaoInfo>() {
			public int compare(PindaoInfo s1, PindaoInfo s2) {
				// Sorts descending by feeds_num plus news_num: with totals 5 for s1 and 2 for s2
				// the result is 2 - 5 = -3, so s1 comes first.
				return (s2.feeds_num + s2.news_num) - (s1.feeds_num + s1.news_num);

			}
		};
		Collections.sort(huashuoPdList, comparator);

		uiUpdateHandle.post(new Runnable() {
			public void run() {
				// listView is assigned only in initWidget; before that the sorted list is not
				// shown.
				if (listView != null) {
					listView.setAdapter(new DGCPindaoAdapter(SelectPinDaoActivity.this,
							huashuoPdList));
				}
			}
		});
	}

	public ArrayList<PindaoInfo> getDataByType(String kind) {
		ArrayList<PindaoInfo> ret = new ArrayList<PindaoInfo>();
		for (int i = 0; list != null && i < list.size(); i++) {
			PindaoInfo p = (PindaoInfo) list.get(i);
			// Prefixing "" turns a null kind into the text "null", and an entry whose own kind is
			// null never matches.
			if (("" + kind).equals(p.kind)) {
				ret.add(p);
			}
		}

		return ret;
	}

	/***************  频道  *****************/
	TitleSimpleLayout titleLayout = null;

	public void initWidget() {
			initTitleArea();
			backLy = (LinearLayout) findViewById(R.id.select_pindao);
			backLy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.dialog_exit, 0);
				}
			});
			
			listView = (ListView)findViewById(R.id.select_pindao_list);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
					// The tag is the ViewHolder of the installed adapter. With DGCPindaoAdapter the
					// item is read from the adapter instead.
					Object rowTag = view.getTag();
					PindaoInfo pindaoInfo;
					if (rowTag instanceof SelectPindaoAdapter.ViewHolder) {
						SelectPindaoAdapter.ViewHolder holder = (SelectPindaoAdapter.ViewHolder) rowTag;
						pindaoInfo = holder.info;
						holder.imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.sure_addr_ico));
					} else {
						pindaoInfo = (PindaoInfo) parent.getItemAtPosition(position);
					}
					String title = pindaoInfo.title;
					
					// SelectPindaoAdapter reads this key when its tag is null, to put the check
					// icon on the matching title the next time the list is drawn.
					Variable.selectPindao.put("selectPindao",pindaoInfo.title);
					// Requires Variable.postedActivity to be set before a row is tapped; its
					// pindaoId and pindaoText receive the choice directly.
					PostedActivity postedActivity = Variable.postedActivity;
					postedActivity.pindaoId = pindaoInfo.id;
					postedActivity.pindaoText.setText(pindaoInfo.title);
					finish();
					overridePendingTransition(R.anim.dialog_exit, 0);
				}
			});
			
			// The list starts with SelectPindaoAdapter; a later refreshData may swap in
			// DGCPindaoAdapter, which is why the click handler checks the row tag.
			adapter = new SelectPindaoAdapter(this, pindaoInfos,null);
			listView.setAdapter(adapter);
    }
	void initTitleArea() {
		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		titleLayout.setTitle("选择频道");
		titleLayout.setVisiable(true, true);
	}
	/**
	 * Receives UP from tJPindao's callback and builds the widgets on the thread this handler was
	 * created on; other message codes do nothing.
	 */
	Handler uploadingHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UP:
					initWidget();
					break;
			}
		}
	};
    private static final int UP = 123;

	/*****************频道**************************/

	List<PindaoInfo> infos;

	/**
	 * Each entry's "kind" field becomes the title, while kind is fixed to "huashuo_pd" so
	 * getDataByType keeps it, and the whole object is kept in param for the "desc" line in
	 * DGCPindaoAdapter.
	 */
	public List<PindaoInfo> tJPindao() {
		db_handler.queryOnlyValue("login_phone");
		db_handler.queryOnlyValue("ibg_udid");
		Log.e("频道列表","频道列表");
		infoIniter.forceGetNetTjPd(new PindaoInfoIniter.NetTjPdCallback() {
			public void getNetTjPdEnd(JSONObject json) {
				try {
					// A null reply, a false "ret" or an empty "list" changes nothing and never
					// sends UP, so no list is shown.
					if (json != null && json.getBoolean("ret")) {
						JSONArray jarr = json.getJSONArray("list");
						if (jarr != null && jarr.length() > 0) {
							infos = new ArrayList<PindaoInfo>();
							for (int i = 0; i < jarr.length(); i++) {
								PindaoInfo pInfo = new PindaoInfo();
								// getString throws JSONException when "id", "img_id" or "kind" is
								// missing; entries parsed before it are already saved, but UP is
								// not sent and nothing is published.
								JSONObject tmp = jarr.getJSONObject(i);
								pInfo.id = tmp.getString("id");
								pInfo.img_id = tmp.getString("img_id");
								pInfo.kind = "huashuo_pd";
								pInfo.title = tmp.getString("kind");
								pInfo.param = tmp;
								infos.add(pInfo);
								Log.e("pInfo.title", pInfo.title);
								db_handler.saveTJPindao(pInfo);
							}
							uploadingHandler.sendMessage(uploadingHandler
									.obtainMessage(UP));
							// Publishes the parsed list to other screens through Variable.
							Variable.pindaoList = infos;
							pindaoInfos = infos;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Returns the field's value at call time; the list built by the callback reaches the
		// screen through the fields and UP, not through this return value.
		return infos;
	}
	/**
	 * Returns -1 when no network is active or its type is neither mobile nor Wi-Fi, and WIFI for
	 * Wi-Fi. For mobile it returns CMNET when the extra info equals "cmnet" ignoring case, and
	 * CMWAP for any other extra info, null included.
	 */
	public static int getAPNType(Context context){    
        int netType = -1;    
        ConnectivityManager connMgr = (ConnectivityManager) context    
                .getSystemService(Context.CONNECTIVITY_SERVICE);    
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();    
        if(networkInfo==null){    
            return netType;    
        }    
        int nType = networkInfo.getType();    
        if(nType==ConnectivityManager.TYPE_MOBILE){    
        	Log.e("networkInfo.getExtraInfo()", "networkInfo.getExtraInfo() is "+networkInfo.getExtraInfo());
            if("cmnet".equalsIgnoreCase(networkInfo.getExtraInfo())){    
                netType = CMNET;    
            }    
            else{    
                netType = CMWAP;    
            }    
        }    
        else if(nType==ConnectivityManager.TYPE_WIFI){    
            netType = WIFI;    
        }    
        return netType;    
    }
	/**
	 * Image updates from the cacher are ignored, so no row is redrawn when a logo arrives.
	 */
	@Override
	public void imageChanged(PindaoInfo info) {
		
	}
	/*****************频道**************************/
	class DGCPindaoAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<PindaoInfo> list;
		LayoutInflater layoutInflater;

		public static final String tag = "PindaoTDAdapter-TAG";
		PindaoInfoParser pindaoParser = null;

		public DGCPindaoAdapter(Context mContext, ArrayList<PindaoInfo> list) {
			this.context = mContext;
			this.list = list;
			layoutInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int pos) {
			return this.list.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			PindaoInfo info = (PindaoInfo) this.list.get(pos);
			ViewHolder viewHolder;
			// Views are looked up only when a row is inflated; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.dgc_pd_item2, null);
				viewHolder = new ViewHolder();

				viewHolder.logoView = (View) convertView.findViewById(R.id.logo);
				viewHolder.titleText = ((TextView) convertView
						.findViewById(R.id.title));
				viewHolder.infoText = ((TextView) convertView
						.findViewById(R.id.info));
				viewHolder.numText = ((TextView) convertView
						.findViewById(R.id.num));

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

				// A null logo or title leaves that view as it is.
				if (info.img != null) {
				viewHolder.logoView.setBackgroundDrawable(info.img);
			}

			if (info.title != null) {
				viewHolder.titleText.setText("" + info.title);
			}

			// A missing "desc" or a null param is swallowed, and the info text keeps whatever it
			// held.
			try {
				viewHolder.infoText.setText("" + info.param.getString("desc"));
			} catch (Exception e) {
			}

			// Shows news_num when it is positive, else feeds_num, and labels it 动态 only when there
			// are feeds and no news: news 0 and feeds 4 gives "4动态", news 2 and feeds 4 gives
			// "2新贴".
			int iNum = info.news_num > 0 ? info.news_num : info.feeds_num;
			if (info.feeds_num != 0 && info.news_num <= 0) {
				viewHolder.numText.setText(iNum + "动态");
			} else {
				viewHolder.numText.setText(iNum + "新贴");
			}

			// 0 and 8 are View.VISIBLE and View.GONE, so the count is hidden when the two totals
			// sum to zero or less.
			int num_vt = info.news_num + info.feeds_num > 0 ? 0 : 8;
			viewHolder.numText.setVisibility(num_vt);

			return convertView;
		}

		public class ViewHolder {
			View logoView;
			TextView titleText = null;
			TextView infoText;
			TextView numText;
		}
	}
	/*****************频道**************************/
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Closes with the same exit animation as the back row; the event is still passed to the
		// base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) { 
			finish();
			overridePendingTransition(R.anim.dialog_exit, 0);
		} 
		return super.onKeyDown(keyCode, event); 
	}
	
	protected void onDestroy() {
		finish();
		super.onDestroy();
	};
}
