/*
 * Shows a paged list of nearby channels and opens a channel's card list when a row is tapped.
 * onCreate reads the launch extras, builds the views and starts the first request through
 * getLbsKinds. getLbsKinds posts the saved coordinates, page offset and page size, and the reply
 * is handed to the UI thread through updateUiHandler. There, dealBbsKindJson appends rows to
 * kindList and moves pno, and updateUI then binds or refreshes PindaoNearbyAdapter.
 * Pull-to-refresh, the refresh buttons and reInitPos reset the paging state before the next
 * request, while scrolling to the bottom or tapping the footer fetches the next page.
 */
package selnotia.pindao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.adapter.BbsKindInfo;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoNearbyListActivity extends SelnotiaBaseActivity implements
	AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CSShareLayout.CSShareLinsenter{
	public String tag = "PindaoKindSelectAcvtivity-TAG";
	PullToRefreshListView listView = null;
	ArrayList<PindaoJiaInfo> kindList = null;
	PindaoNearbyAdapter adapter = null;
	String itemTitles[] = null;
	String itemKeys[] = null;
	double gps_lng = 0.0, gps_lat = 0.0;
	String loc_addr = null;
	/**
	 * Zero-based page index sent as "begin" = pno * page_len, so pno 2 asks for rows from 20; the
	 * value -2 marks that no more pages exist and makes getLbsKinds return early.
	 */
	int pno = 0;
    	int page_len = 10;
	/**
	 * Row count before the current request; updateUI uses zero to choose the full-page error view
	 * over the footer message.
	 */
	int last_item_cnt = 0;
    	boolean bPullRefresh = false;
    	LoadingStatusLayout loadingStatus = null;
    	View loadingMoreView, loading;
    	TextView loadText;
    	View loadResultView;
    	TextView retText;
    	View refreshView;
	private List<BbsKindInfo> bbsKindInfoList;
	/**
	 * Static, so the fallback-location toast appears at most once while the process lives, across
	 * all instances of this screen.
	 */
	static boolean bCheckLocFlag = false;
	CommCutImgUtil imgUtil;
	boolean bUserStart = false; //是否是用户主动打开的
	String name = null, app_kind = null;
   
    /**
     * Shared by the footer and the error view's refresh button: drops all loaded rows and reloads
     * from the first page.
     */
    View.OnClickListener refreshLisenter = new View.OnClickListener(){
	
	public void onClick(View v){
		reInitPos();
		getLbsKinds();
	}
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.pindao_hot_list);

	// Channel logos are decoded at 120 by 120, and the channel placeholder drawable serves as the
	// default image.
	imgUtil = new CommCutImgUtil(this, 120, 120);
	imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
	imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(imgUtil.DEFAULT_IMG_RES_ID);
	bUserStart = getIntent().getBooleanExtra("user_start", false);

	name = getIntent().getStringExtra("name");
	app_kind = getIntent().getStringExtra("app_kind");
	// Without an "app_kind" extra the request falls back to the app's own kind string.
	app_kind          = app_kind == null ? getString(R.string.ibg_kind) : app_kind;
	initTitleArea();
	
	initWidget();
	// An empty adapter is bound first so the list is valid before any reply; updateUI replaces it
	// with one backed by kindList.
	listView.setAdapter(new PindaoNearbyAdapter(this, new ArrayList<PindaoJiaInfo>()));
	getLbsKinds(); //加载当前附近频道
    }  
    
 
   void initWidget(){
    	listView = (PullToRefreshListView) findViewById(R.id.list);
    	listView.setOnItemClickListener(this);
    	listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
                public void onRefresh(){
			bPullRefresh = true; //都是下拉获取地址比较好
			reInitPos();
                    	getLbsKinds();
                }
        });
    	loadingStatus = new LoadingStatusLayout(this);
    	// The footer carries the loading, load-more and result views used while paging beyond the
    	// first page.
    	listView.addFooterView(loadingStatus);
    	loadingStatus.setRefreshListener(refreshLisenter);
	loadingStatus.setLoadingMoreListener(new View.OnClickListener(){
		public void onClick(View v){
    			getLbsKinds();
		}
	});
    	loadingMoreView = findViewById(R.id.loading_more);
    	loadingMoreView.setVisibility(View.GONE);
	loading 	= findViewById(R.id.loading);
	loadText = (TextView) findViewById(R.id.loadText);
    	loadResultView = findViewById(R.id.load_result);
    	retText = (TextView) findViewById(R.id.ret_info);
    	refreshView = findViewById(R.id.refresh);
    	refreshView.setOnClickListener(refreshLisenter);
    }

    /**
     * Clears rows on screen before dropping the list and adapter, so the stale adapter never shows
     * cleared data. With adapter null, the next updateUI builds a fresh adapter, and pno 0 with
     * last_item_cnt 0 makes the next request fetch the first page with the full-page spinner.
     */
    void reInitPos(){
	if(kindList != null && adapter != null){
		kindList.clear();
		adapter.notifyDataSetChanged();
	}
	kindList = null; adapter = null;

	bbsKindInfoList = null;
    	pno = 0;
	last_item_cnt = 0;
    }

    @Override
    public PortalInfo getPortalInfo(){
	    return CSInnerPage.getPortalInfo("附近的频道"); 
    }


	TitleLayout titleLayout = null;
	void initTitleArea(){
		titleLayout = (TitleLayout) findViewById(R.id.title_area);
		titleLayout.setTitle("附近的频道");
		titleLayout.setShareListener(this);
		// The title bar is only shown when the screen was opened with "user_start" set to true.
		titleLayout.setVisiable(true, false, true);
		titleLayout.setRefreshListener(new View.OnClickListener(){
			public void onClick(View v){
				reInitPos();
				getLbsKinds(); //加载当前附近
			}
		});

		//只有自己启动的时候才显示
		if(bUserStart)
			titleLayout.setVisibility(View.VISIBLE);
		else
			titleLayout.setVisibility(View.GONE);
	}

    /**
     * Fills gps_lng, gps_lat and loc_addr from application values; a missing or wrongly typed
     * value is only logged and leaves the field unchanged.
     */
    void getLocInfo(){
    	SelnotiaApplication app = (SelnotiaApplication)getApplication();
	try{
		gps_lng = (Double) app.get("gps_lng");
	}catch(Exception ex){
		MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
	}
	try{
		gps_lat = (Double) app.get("gps_lat");
	}catch(Exception ex){
		MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
	}
	try{	
		loc_addr = (String) app.get("loc_addr"); 
	}catch(Exception ex){
		MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
	}

	// Coordinates whose absolute sum is under 0.1 count as unset. For example, lng 0.05 and lat
	// 0.03 sum to 0.08, so the last location stored in the database is used instead.
	if((Math.abs(gps_lng) + Math.abs(gps_lat)) < 0.1){
		MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
		String str_lng = db_handler.queryOnlyValue("gps_lng"); //返回值是string
		String str_lat = db_handler.queryOnlyValue("gps_lat");
		double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0;
		double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0;
		loc_addr = db_handler.queryOnlyValue("loc_addr");
		// If either stored coordinate is missing, the unset coordinates are kept, while loc_addr
		// still holds the stored address.
		if(str_lng == null || str_lat == null)
			return ;

		gps_lng = d_lng;
		gps_lat = d_lat;
		
		// Addresses that are null, the text "null" or shorter than three characters become the
		// unknown-place label.
		loc_addr = ((loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) 
				? "未知地点" : loc_addr);
		String tmp = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2)
						+ "," +MyFormat.getDoubleScaleVal(d_lat, 2) +")";
		if(!bCheckLocFlag)
			Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + tmp, 
					Toast.LENGTH_LONG).show();
		bCheckLocFlag = true;
	}
	String addr = ((loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) 
					? "未知地点" : loc_addr);
	String tmp = addr + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3)
					+ "," +MyFormat.getDoubleScaleVal(gps_lat, 3) +")";
    }

    public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
    	// Adapter positions include header rows; with one header, a tap at position 3 maps to
    	// kindList index 2.
    	pos -= listView.getHeaderViewsCount();
    	if(kindList == null || pos >= kindList.size())
    		return ;
	
	PindaoJiaInfo kInfo = kindList.get(pos);
	PindaoInfo jInfo = kInfo.pindaoInfo;
	JSONObject jObj = kInfo.pindaoInfo.param;

	if(kInfo != null){
		// Opens the card list for the tapped channel, passing its id and title with label 0.
		Intent intent = new Intent(this, LbbsMainCardListActivity.class);
		intent.putExtra("kind_id", jInfo.id);
		intent.putExtra("kind", jInfo.title);
		intent.putExtra("label", 0);
		startActivity(intent);

	}
    }

    boolean bLoading = false;
    volatile int reqSeq = 0;
    /**
     * Entry point for every load. The busy flag only blocks overlapping calls once a list exists,
     * so a reset list can always start a new request.
     */
    private void getLbsKinds(){
	if(pno == -2){
		if(bPullRefresh)
			listView.onRefreshComplete();
		bPullRefresh = false;
		return ;
	}

	if(bLoading && kindList != null) 
		return;
	bLoading = true;
	// Each request gets a sequence number. A reply whose number no longer matches reqSeq is
	// dropped, so only the newest request updates the screen.
	final int seq = ++reqSeq;
	last_item_cnt = kindList == null ? 0 : kindList.size();

    	loadResultView.setVisibility(View.GONE);
    	loadingStatus.hideAllView();
	
	// The first page shows the full-page spinner; later pages show the spinner in the footer
	// instead.
	if(last_item_cnt == 0)
		loading.setVisibility(View.VISIBLE);
	else{
		loadingStatus.showLoading();
	}
	// Location is re-read on every request, so each page is fetched with the current coordinates.
	getLocInfo();
	HttpAsyn asyn = new HttpAsyn(db_handler);
	asyn.getJsonByPostFunc(R.string.bbs_kinds_nearby_url, new HttpAsynCallback(){
		public void dealWithData(JSONObject jsonObject) {
			if(seq != reqSeq)
				return;
			// Runs off the UI thread; the reply is stored in a field and processed by
			// mUpdateResults on the handler's thread.
			retJson = jsonObject;
			updateUiHandler.post(mUpdateResults);
		}
	}, "app_kind", app_kind, "uid", ibg_udid, "gps_lng", gps_lng, "gps_lat", gps_lat, 
			"begin", pno * page_len, "plen", page_len);
    }

    JSONObject retJson = null, retPostJson = null;
    /**
     * Parses a successful reply, appending one entry per row to kindList and creating the lists on
     * the first page.
     */
    void dealBbsKindJson(JSONObject retJson){
	try{
            JSONObject json = retJson;
            if(json != null && json.getBoolean("ret")){
		//处理话说的频道列表
            	JSONArray list = json.getJSONArray("list");
        	if(list != null && list.length() > 0){
			if(kindList == null){
				bbsKindInfoList = new ArrayList<BbsKindInfo>();
				kindList = new ArrayList<PindaoJiaInfo>();
				bbsKindInfoList = new ArrayList<BbsKindInfo>();
			}
			
			for(int i = 0; i < list.length(); ++i){
				PindaoJiaInfo jiaInfo = new PindaoJiaInfo();
				PindaoInfo pInfo = new PindaoInfo();
				// A row that lacks id, img_id, kind, distance or user_num throws and is skipped,
				// while the rest of the page is still added.
				try{
				JSONObject tmp = list.getJSONObject(i);

				pInfo.id = tmp.getString("id");
				pInfo.img = jiaInfo.logo;
				pInfo.img_id = tmp.getString("img_id");
				pInfo.kind = "huashuo_pd";
				pInfo.param = tmp;
				pInfo.title = tmp.getString("kind");

				jiaInfo.pindaoInfo = pInfo;

				// addr and desc are optional, so their absence does not drop the row.
				try{
					jiaInfo.addr = tmp.getString("addr");
				}catch(Exception ex){}
				try{
					jiaInfo.desc = tmp.getString("desc");
				}catch(Exception ex){}
				jiaInfo.title = tmp.getString("kind");
				jiaInfo.distance = 0;
				jiaInfo.showJiaNum = true;
				jiaInfo.showLoc = true;
				jiaInfo.distance = tmp.getInt("distance");
				jiaInfo.showDesc = true;
				
				// img_id null or "0" means no logo. Otherwise the util returns a bitmap at once,
				// and LoadImgCallBack replaces the logo when loading finishes.
				jiaInfo.logo = (pInfo.img_id == null || pInfo.img_id.equals("0")) ?  
						null : new MyBitmapDrawable(imgUtil.getBitmapFromImgid(pInfo.img_id, new LoadImgCallBack(jiaInfo)));
				jiaInfo.jia_num = tmp.getInt("user_num");

				kindList.add(jiaInfo);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			// A short page ends paging. For example, 7 rows with page_len 10 sets pno to -2. A
			// full page moves on to the next one. An empty list ends paging and leaves kindList.
			if(list.length() < page_len)
				pno = -2; //数据已经全部取完了
			else
				pno += 1;
		}else
			pno = -2;

            }else if(json != null){
		 String tmp = "原因:" + json.getString("msg"); 
	    }
	}catch(Exception ex){
		ex.printStackTrace();
	}
    }
	
    /**
     * Binds parsed results, or shows why the request failed.
     */
    void updateUI(){
	try{
		loadingStatus.hideAllView();
		loadResultView.setVisibility(View.GONE);
		if(retJson != null && retJson.getBoolean("ret")){
			if(adapter == null){	
				if(kindList == null)
					kindList = new ArrayList<PindaoJiaInfo>();
				adapter = new PindaoNearbyAdapter(this, kindList);
				listView.setAdapter(adapter);
				// Starts the list at the first data row, just below any headers.
				listView.setSelection(listView.getHeaderViewsCount());
			}else{
				//保留列表滚动位置
				Parcelable state = listView.onSaveInstanceState();
				adapter.notifyDataSetChanged();
				listView.onRestoreInstanceState(state);
			}
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this); //每次加载完更新滚动事件
			// The load-more footer only appears while more pages remain.
			if(pno != -2)
				loadingStatus.showLoadingMore();
            	}else{
			// With nothing loaded, the error view shows the server's message. With rows loaded, a
			// "ret" false reply stops paging, and a null reply shows the footer result with an
			// empty reason.
			if(last_item_cnt <= 0){
				String tmp = retJson != null ? "原因：" +retJson.getString("msg") : "";
				retText.setText("获取话说频道失败！" + tmp);
				loadResultView.setVisibility(View.VISIBLE);
			}else if(retJson != null && !retJson.getBoolean("ret")){
				pno = -2;
			}else{
				String tmp = retJson != null ? "原因：" +retJson.getString("msg") : "";
				loadingStatus.showResultView(tmp);
			}
		}
	}catch(Exception ex){
		MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
	}
    }

    final Handler updateUiHandler = new Handler();
    /**
     * Order matters: data must be parsed before updateUI reads pno and kindList. Spinners are
     * hidden, bLoading is cleared and pull-to-refresh is completed last, so a new request is only
     * accepted once this page is applied.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
		dealBbsKindJson(retJson);	
        	updateUI();
        	loadingStatus.hideAllView();
        	loading.setVisibility(View.GONE);
        	loadingMoreView.setVisibility(View.GONE);
        	bLoading = false;
        	if(bPullRefresh)
        		listView.onRefreshComplete();
        	bPullRefresh = false;
        }
    };

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads the next page when the last item becomes visible. For example, first 5 plus 6 visible
     * equals a total of 11, counting headers and footer, so a load starts. Lists shorter than
     * page_len never page, and getLbsKinds itself stops once pno is -2.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	if(((firstVisibleItem + visibleItemCount) == totalItemCount) 
    			&& totalItemCount != 0 && (kindList != null && kindList.size() >= page_len)){
    		//正常情况下，kindList至少会有page_len,否则不动。
    		getLbsKinds();
    	}
    }
   
    /**
     * Only the constructor taking a PindaoJiaInfo refreshes the adapter after setting the logo; a
     * failed load clears the logo so the row shows none.
     */
    class LoadImgCallBack implements SelnotiaLoadImageCallback{
	PindaoJiaInfo info = null;
	BbsKindInfo kindInfo = null;
	public LoadImgCallBack(BbsKindInfo tmp){
		this.kindInfo = tmp;
	}
	public LoadImgCallBack(PindaoJiaInfo tmp){
		this.info = tmp;
	}
	public void loadedImage(Bitmap tm){
		if(tm != null){
			if(info != null)
				info.logo = new MyBitmapDrawable(tm);
			if(kindInfo != null)
				kindInfo.logo = new MyBitmapDrawable(tm);
			if(adapter != null && info != null)
				adapter.notifyDataSetChanged();
		}else{
			if(info != null)
				info.logo = null;
			if(kindInfo != null)
				kindInfo.logo = null;
		}
	}
    }
	
    
    class PindaoNearbyAdapter extends BaseAdapter{
	public String tag = "PindaoHotAdapter-TAG";
	protected boolean bOnClicked = false;
	protected Context context;
	protected ArrayList<PindaoJiaInfo> list;
	protected LayoutInflater layoutInflater;
	
	public PindaoNearbyAdapter(Context mContext, ArrayList<PindaoJiaInfo> list) {
		this.context = mContext;
		this.list = list;
		layoutInflater = LayoutInflater.from(mContext);
	}
	public int getCount(){
		return list.size();
	}
	public Object getItem(int position){
		return list.get(position);
	}

	public long getItemId(int position){
		return position;
	}

	/**
	 * Rows are recycled through ViewHolder. The logo is set to null when a row has none, so a
	 * recycled view never keeps another channel's image.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		PindaoJiaInfo info = list.get(position);
		ViewHolder  vHolder = null;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.pindao_nearby_item, null);
			vHolder = new ViewHolder();
			vHolder.titleText = (TextView)convertView.findViewById(R.id.title);
			vHolder.logo = (ImageView)convertView.findViewById(R.id.logo);
			vHolder.jiaNumArea = convertView.findViewById(R.id.jia_num_area);
			vHolder.jiaNumText = (TextView)convertView.findViewById(R.id.jia_num);
			vHolder.descText = (TextView)convertView.findViewById(R.id.desc);
			vHolder.distanceText = (TextView)convertView.findViewById(R.id.distance);
			convertView.setTag(vHolder);
		}else
			vHolder = (ViewHolder)convertView.getTag();

		vHolder.titleText.setText(""+info.title);
		if(info != null && info.logo != null){
			vHolder.logo.setBackgroundDrawable(info.logo);
		}else{
			vHolder.logo.setBackgroundDrawable(null);
		}
		vHolder.jiaNumArea.setVisibility(View.VISIBLE);
		vHolder.jiaNumText.setText(info.jia_num+"人关注");
		// The description is hidden and the follower count always shown, whatever the showDesc and
		// showJiaNum flags hold.
		vHolder.descText.setVisibility(View.GONE);
		// The distance from the reply is formatted by MyFormat.getFriendlyDistance.
		vHolder.distanceText.setText(MyFormat.getFriendlyDistance(info.distance));
		
		return convertView;
	}

	private class ViewHolder{
		ImageView logo = null;
		TextView titleText = null, jiaNumText = null;
		View jiaNumArea = null;
		TextView descText = null, distanceText = null;
	}
    }
	
}
