/*
 * Shows a list of entries fetched from a server. onCreate builds the image helper, cache and
 * widgets, sets an empty adapter and calls getLifePindaos, which posts a request for
 * shop_pindaos_url guarded by the bLoading flag. The callback stores the JSON in retJson and posts
 * mUpdateResults to the UI handler; that runnable parses the JSON in getLifePindaoList, replaces
 * the adapter and clears the flag. Each entry's logo can arrive later through LoadImageCallback,
 * which redraws the current adapter. Both refresh controls empty the list and the adapter before
 * requesting again.
 */
package selnotia.pindao;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSCommFunc;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoJiaLifeFuncActivity extends SelnotiaBaseActivity 
implements AdapterView.OnItemClickListener, CSShareLayout.CSShareLinsenter {
	public String tag = "PindaoKindSelectAcvtivity-TAG";
	ListView listView = null;
	ArrayList<PindaoJiaInfo> kindList = null;
	PindaoJiaAdapter adapter = null;

	String[] itemTitles = null;
	String[] itemKeys = null;

	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;
	/**
	 * Static, so the fallback-location toast in getLocInfo appears at most once while the class
	 * stays loaded, across all instances of this activity.
	 */
	static boolean bCheckLocFlag = false;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View searchView = null;
	View loadingMoreView;
	PindaoInfoParser pindaoParser = null;

	PindaoInfoCacher pindaoCache = null;

	CommCutImgUtil imgUtil = null; 
	boolean bUserStart = false;
	TitleLayout titleLayout = null; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.pindao_jia_list2);

		// Decides both the portal info returned by getPortalInfo and which adapter class
		// getLifePindaoList builds.
		bUserStart = getIntent().getBooleanExtra("user_start", false);

		// The image helper is created before the cache, because the cache is given it; its default
		// image is the attention_life drawable.
		imgUtil = new CommCutImgUtil(this, 120, 120);
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.attention_life);
		pindaoCache = new PindaoInfoCacher(this, 
				db_handler, imgUtil, false, null, null);

		pindaoParser = new PindaoInfoParser(this);

		initTitleArea();
		initWidget();

		// The empty adapter is not stored in the adapter field, so the refresh handlers leave it
		// alone until a response replaces it.
		listView.setAdapter(new PindaoJiaAdapter(
					this,
					new ArrayList<PindaoJiaInfo>()
					)
				);
		getLifePindaos();
	}

	void initWidget()
	{
		listView = (ListView) findViewById(R.id.list);

		searchView = findViewById(R.id.search_area);
		searchView.setVisibility(View.GONE);

		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					reInitPos();
					getLifePindaos();
				}
			});
	}

	/**
	 * Empties the current list and notifies the adapter before dropping both references, so the
	 * visible rows clear before the reload; if either one is null it only resets the fields.
	 */
	void reInitPos()
	{
		if (kindList != null && adapter != null)
		{
			kindList.clear();
			adapter.notifyDataSetChanged();
		}
		kindList = null;
		adapter = null;
	}

	@Override
	public PortalInfo getPortalInfo() {
		// A user-started page gets its portal info from a CSCommFunc instance, any other page from
		// the static CSInnerPage lookup, both keyed by the same title literal.
		return bUserStart ? new CSCommFunc(this).getPortalInfo("生活频道") : CSInnerPage.getPortalInfo("生活频道");
	}

	void initTitleArea()
	{
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("生活频道");
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, true, true);
		// Repeats the steps of reInitPos, then reloads.
		titleLayout.setRefreshListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (kindList != null && adapter != null)
					{
						kindList.clear();
						adapter.notifyDataSetChanged();
					}
					kindList = null;
					adapter = null;
					getLifePindaos();
				}
			});
	}

	void getLocInfo()
	{
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		try
		{
			// Each read has its own catch, so a missing value (a null unboxed to double) or a
			// wrongly typed one leaves only that field unchanged.
			gps_lng = (Double)(app.get("gps_lng"));
		}catch(Exception ex)
		{
			MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
		}

		try
		{
			gps_lat = (Double)(app.get("gps_lat"));
		}catch(Exception ex)
		{
			MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
		}

		try
		{
			loc_addr = (String)(app.get("loc_addr"));
		}catch(Exception ex)
		{
			MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
		}

		// No usable live position: fall back to the last one stored in the database
		if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1)
		{
			// A sum of absolute coordinates below 0.1 counts as no position: for example, 0.04 and
			// 0.05 sum to 0.09 and take this path.
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng = 0, d_lat = 0;

			if (MyFormat.isDouble(str_lng))
				d_lng = Double.parseDouble(str_lng);
			if (MyFormat.isDouble(str_lat))
				d_lat = Double.parseDouble(str_lat);

			loc_addr = db_handler.queryOnlyValue("loc_addr");

			// Stored coordinates are used only when both keys exist; a stored value that is not a
			// number still sets its field to 0.
			if(str_lng != null && str_lat != null)
			{
				gps_lng = d_lng;
				gps_lat = d_lat;

				// An address that is null, the text "null" or shorter than three characters
				// becomes the placeholder 未知地点.
				loc_addr = loc_addr == null || loc_addr.equals("null")|| loc_addr.length() < 3 ? "未知地点" : loc_addr;

				String msgStr = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng,2)+"," + MyFormat.getDoubleScaleVal(d_lat, 2)+")";
				if(!bCheckLocFlag)
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+msgStr, Toast.LENGTH_LONG).show();
				bCheckLocFlag = true;
			}
		}
		String msgStr = loc_addr == null || loc_addr.equals("null")|| loc_addr.length() < 3 ? "未知地点" : loc_addr;
		msgStr += "(" + MyFormat.getDoubleScaleVal(gps_lng,3)+"," + MyFormat.getDoubleScaleVal(gps_lat,3)+")";
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
	}
	private void getLifePindaos()
	{
		// Drops the call while a request is pending; mUpdateResults clears the flag once the
		// response has been handled.
		if (bLoading)
			return;
		else
			bLoading = true;

		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);
		HttpAsyn httpAsyn = new HttpAsyn(db_handler);
		httpAsyn.getJsonByPostFunc(R.string.shop_pindaos_url, 
				new HttpAsynCallback()
				{
					@Override
					public void dealWithData(JSONObject json) {
						// The response is handed over through retJson and handled on the handler's
						// thread, because getLifePindaoList touches views.
						retJson = json;
						updateUiHandler.post(mUpdateResults);
					}
				}
		);
	}

	public class LoadImageCallback implements SelnotiaLoadImageCallback
	{
		PindaoJiaInfo info = null;
		public LoadImageCallback(PindaoJiaInfo info)
		{
			this.info =info;
		}
		@Override
		public void loadedImage(Bitmap bm) {
			// Stores the loaded bitmap on the entry, or null when the bitmap is null. It then
			// posts a redraw of whichever adapter is current at that moment.
			if (info != null)
			{
				if (bm == null)
					info.logo = null;
				else
					info.logo = new MyBitmapDrawable(bm);
				updateUiHandler.post(new Runnable()
				{

					public void run() {
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	JSONObject retJson = null;
	final Handler updateUiHandler = new Handler();
	boolean bLoading = false;
	/**
	 * Parses the response first, then releases the bLoading guard and hides the loading view, all
	 * on the handler's thread.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			getLifePindaoList();
			bLoading = false;
			loading.setVisibility(View.GONE);
		}
	};
	public void getLifePindaoList()
	{
		JSONObject json = retJson;
		try
		{
			// A missing response, or ret set to false, shows the failure view, with the server's
			// msg appended when JSON exists. A JSON error is only logged, and the adapter already
			// set stays in place.
			if(json != null && json.getBoolean("ret"))
			{
				JSONArray jarr = json.getJSONArray("list");
				kindList = new ArrayList<PindaoJiaInfo>();

				for(int i = 0; i < jarr.length(); i++)
				{
					JSONObject tmp = jarr.getJSONObject(i);
					PindaoJiaInfo info = new PindaoJiaInfo();
					PindaoInfo pInfo = new PindaoInfo();

					info.title = tmp.getString("title");
					info.img_id = tmp.getString("img_id");
					info.jia_num = tmp.getInt("user_num");
					info.pindaoInfo = pInfo;
					info.jiaed = false;
					info.showLoc = false;
					info.showJiaNum = true;

					// The helper's immediate result is wrapped now; LoadImageCallback replaces
					// info.logo when the load completes.
					info.logo = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id, new LoadImageCallback(info)));

					pInfo.id = tmp.getString("id");
					pInfo.img = info.logo;
					pInfo.img_id = info.img_id;
					pInfo.kind = "life_pd";
					pInfo.param = tmp;
					pInfo.title = info.title;
					// An entry counts as jiaed when the cache lookup by id and kind life_pd
					// returns zero or more.
					info.jiaed = pindaoCache.isJiaed(pInfo.id, pInfo.kind) >= 0 ? true : false;

					kindList.add(info);
				}
				// A user-started page gets PindaoJiaLifeAdapter, which hides the jia controls;
				// other pages get the base adapter, and both share the cache.
				adapter = bUserStart ? new PindaoJiaLifeAdapter(this, kindList, pindaoCache) : new PindaoJiaAdapter(this, kindList, pindaoCache);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
			}else
			{
				String msg = json !=null ? "原因:" + json.getString("msg") : "";
				retText.setText("无法获取生活频道列表！" + msg);
				loadResultView.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex)
		{
			bLoading  = false;
			MyLog.d(tag,ex.getMessage()+"");
		}
	}
}
