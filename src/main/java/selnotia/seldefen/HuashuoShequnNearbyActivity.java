/*
 * Shows a paged list of nearby groups loaded from a server using the device's location, and opens
 * a group's page when a row is tapped. getShequns checks paging and loading state, refreshes the
 * location through getLocInfo and posts a request. Its callback stores the response in retJson and
 * posts mUpdateResults to updateUiHandler. That runnable runs dealJson to append items and move
 * pno, then updateUI to bind or refresh the adapter and show status views, and finally clears
 * bLoading. Pull, title and footer refreshes call reInitPos before getShequns to restart at page
 * 0. Scrolling to the end and the footer's load-more click fetch the next page.
 */
package selnotia.seldefen;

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

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;


public class HuashuoShequnNearbyActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CSShareLayout.CSShareLinsenter{
	
	/**
	 * Static, so it is shared by every instance in the process; once the stored-location toast has
	 * been shown, later loads skip it.
	 */
	static boolean bCheckLocFlag = false;

	View loadingMoreView;

    public String tag = "PindaoKindSelectAcvtivity-TAG";
	
	PullToRefreshListView listView = null;

    ShequnAdapter adapter = null;	
	
	String [] itemTitles = null;
	String [] itemKeys = null;

	double gps_lng = 0.0;
    double gps_lat = 0.0;
	String loc_addr = null;

    /**
     * Page index for the next request, sent as begin = pno*page_len, so pno 2 asks for items from
     * offset 20. -2 marks that the last page has arrived, and reInitPos sets it back to 0.
     */
    int pno = 0;
	int page_len = 10;
	/**
	 * Item count before the current request; updateUI uses 0 to show failures over the whole list
	 * area instead of in the footer.
	 */
	int last_item_cnt = 0;
	
	/**
	 * Set only by the pull gesture, so onRefreshComplete is called just for loads it started,
	 * including one skipped at the end of data.
	 */
	boolean bPullRefresh = false;

	/**
	 * Null until the first response, when dealJson creates it; the adapter holds this same list,
	 * so appended items appear after notifyDataSetChanged.
	 */
	private ArrayList<SheQunInfo> shequnList ;
	

	LoadingStatusLayout loadingStatus = null; 
	
	View loading = null;
	TextView loadText = null;
	
	View loadResultView = null;
	TextView retText = null;
	
	View refreshView = null;

	CommCutImgUtil imgUtil = null;

	boolean bUserStart = false;
	String name = null;
	String app_kind = null;


	/**
	 * Shared by the footer's refresh action and the refresh view: it resets paging and reloads the
	 * first page.
	 */
	View.OnClickListener refreshLisenter = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			reInitPos();
			
			getShequns();
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    
	    // Window features must be requested before setContentView, which Android enforces by
	    // throwing otherwise.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.pindao_hot_list);

	    
	    // Logos are handled at 120 by 120; DEFAULT_IMG is decoded from the resource id set just
	    // before it.
	    imgUtil = new CommCutImgUtil(this, 120, 120);
	    imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
	    
	    imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(imgUtil.DEFAULT_IMG_RES_ID);
 
	    bUserStart = getIntent().getBooleanExtra("user_start", true);
	    name = getIntent().getStringExtra("name");
	    app_kind = getIntent().getStringExtra("app_kind");
	    // A missing "app_kind" extra falls back to a string resource, so the request always
	    // carries a kind.
	    app_kind = (app_kind==null) ? (getString(R.string.ibg_kind)) : app_kind;
	    
	    initTitleArea();
	    initWidget();
	    
        // An empty placeholder adapter that is not kept in the adapter field, so updateUI creates
        // and stores a real one on the first successful response.
        listView.setAdapter(new ShequnAdapter(this, new ArrayList<SheQunInfo>()));
	    getShequns();
	}	

	void initWidget(){
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				bPullRefresh = true;
				reInitPos();
		
				getShequns();
			}
		});
        
        loadingStatus = new LoadingStatusLayout(this);
	    listView.addFooterView(loadingStatus);
	    loadingStatus.setRefreshListener(refreshLisenter);
	    
	    // Load-more keeps the current list and only asks for the page pno points to.
	    loadingStatus.setLoadingMoreListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				getShequns();
			}
	    });
	    
	    loadingMoreView = findViewById(R.id.loading_more);
	    loadingMoreView.setVisibility(View.GONE);
	    
	    loading =  findViewById(R.id.loading);
	    loadText = (TextView)  findViewById(R.id.loadText);
	    
	    loadResultView =  findViewById(R.id.load_result);
	    retText = (TextView)  findViewById(R.id.ret_info);
	    
	    refreshView =  findViewById(R.id.refresh);
	    refreshView.setOnClickListener(refreshLisenter);
	}

	/**
	 * Empties the list behind the current adapter first so old rows vanish at once. It then drops
	 * both references so dealJson builds a new list and updateUI a new adapter, and resets the
	 * paging counters.
	 */
	void reInitPos(){
        if(shequnList != null && adapter != null) {
            shequnList.clear();
            adapter.notifyDataSetChanged();
        }
        shequnList = null;
        adapter = null;

        shequnList = null;
        pno=0;
        last_item_cnt = 0;
	}


	@Override
	public PortalInfo getPortalInfo() {
		
		return CSInnerPage.getPortalInfo("附近的社群");
	}
	
	TitleLayout titleLayout = null;
	
	void initTitleArea(){
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("附近的社群");
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, true, true);
		titleLayout.setRefreshListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				reInitPos();
				
				getShequns();
				
			}});
		
		// The title bar, with its share and refresh actions, is hidden unless the "user_start"
		// extra is true or missing.
		if(bUserStart)
			titleLayout.setVisibility(View.VISIBLE);
		else
			titleLayout.setVisibility(View.GONE);
	}

	/**
	 * Each value is read in its own try block, so a missing entry fails only that one read. A null
	 * Double fails on unboxing and a wrong type fails the cast, and either way the field keeps its
	 * previous value.
	 */
	void getLocInfo(){
		SelnotiaApplication app = (SelnotiaApplication)getApplication();

		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch(Exception ex){
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		try{
			gps_lat = (Double)app.get("gps_lat");
		}catch(Exception ex){
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		try{
			loc_addr = (String)app.get("loc_addr");
		}catch(Exception ex){
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		String locInfo;

		// no current fix: fall back to the last position stored in the db
		if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
			// The threshold treats coordinates near zero as no fix: (0, 0) sums to 0 and takes
			// this branch, while (116.4, 39.9) does not.
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");

			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			// Stored strings that are not numbers become 0.0.
			double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0.0;
			double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0.0;

			loc_addr = db_handler.queryOnlyValue("loc_addr");

			// Fields are overwritten only when both stored strings exist. An address that is the
			// text "null" or shorter than 3 characters is replaced by the placeholder.
			if(str_lng != null && str_lat != null){
				gps_lng = d_lng;
				gps_lat = d_lat;

				loc_addr = (loc_addr != null && !loc_addr.equals("null") && loc_addr.length() >= 3) ? loc_addr : "未知地点";
				locInfo = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + ","
						+ MyFormat.getDoubleScaleVal(d_lat, 2) + ")";

				if(!bCheckLocFlag)
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + locInfo, Toast.LENGTH_LONG).show();

				bCheckLocFlag = true;
			}
		}

		if(loc_addr != null && !loc_addr.equals("null") && loc_addr.length() >= 3)
			locInfo = loc_addr;
		else
			locInfo = "未知地点";

		String s = locInfo + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + ","
				+ MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
    	// Adapter positions include header rows. The size check skips the footer: with 1 header
    	// and 10 items, the footer at position 11 gives i = 10, which is not less than 10.
    	int i = position - listView.getHeaderViewsCount();

        if(shequnList != null && i < shequnList.size()) {

            SheQunInfo info = shequnList.get(i);

            Intent intent = new Intent(this, HuashuoShequnMainActivity.class);
            intent.putExtra("name", info.name);
            intent.putExtra("app_kind", info.app_kind);
            intent.putExtra("desc",  "");
            intent.putExtra("logo",  info.logo);

            startActivity(intent);
        }

    }

    
    private void getShequns() {

    	// At the end of the data no request is sent; only a pending pull animation is finished.
    	if(pno==-2 ){ //已经到底了
            if(bPullRefresh )
            	listView.onRefreshComplete();
            bPullRefresh = false;
    		return ;
    	}
    	
    	// bLoading keeps repeated scroll events from starting overlapping requests; mUpdateResults
    	// clears it.
    	if(!bLoading){
    		bLoading = true;
    		
    		last_item_cnt = (shequnList == null) ? 0 : shequnList.size();  
    		loadResultView.setVisibility(View.GONE);
            loadingStatus.hideAllView();
            // The first page shows the full-area spinner, and later pages show the footer spinner
            // instead.
            if(last_item_cnt == 0)  
            	loading.setVisibility(View.VISIBLE);
            else
            	loadingStatus.showLoading();


			
			// Location is reread before every request so the coordinates sent are the newest ones.
			getLocInfo();


			HttpAsyn asyn = new HttpAsyn(db_handler);

			asyn.getJsonByPostFunc(
					 R.string.shequn_nearby_url, 
					new HttpAsynCallback(){

						@Override
						public void dealWithData(JSONObject json) {

                            // A null json still reaches updateUI through the handler and takes its
                            // failure branch.
                            retJson = json;

							updateUiHandler.post(mUpdateResults);
						}						
					}, 
					"app_kind", app_kind,
					"uid",	ibg_udid,
					"gps_lng",  gps_lng,
					"gps_lat",  gps_lat,
					"begin",	pno*page_len,
					"plen",		page_len
			);
			
    	}
   }
 
	 /**
	  * Each list entry needs all five keys. A missing key throws, the catch below ends parsing,
	  * entries added before it stay in the list, and pno is left unchanged.
	  */
	 void dealJson(JSONObject json){
		 
		 if(shequnList == null){
			 shequnList = new ArrayList<SheQunInfo>();
		 }


         try {
             if (json != null && json.getBoolean("ret")) {
                 JSONArray jarr = json.getJSONArray("list");

                 for (int i = 0; i < jarr.length(); ++i) {

                     JSONObject tmp = jarr.getJSONObject(i);

                     SheQunInfo pInfo = new SheQunInfo();
                     pInfo.id = tmp.getString("id");
                     pInfo.name = tmp.getString("name");
                     pInfo.logo = tmp.getString("logo");
                     pInfo.distance = tmp.getInt("distance");
					 pInfo.app_kind = tmp.getString("kind");
					
					 // The bitmap returned now is wrapped at once; LoadSQImageCallback replaces
					 // img when loadedImage is called.
					 pInfo.img = new MyBitmapDrawable(
							 imgUtil.getBitmapFromImgid(pInfo.logo, new LoadSQImageCallback(pInfo)));
						
					shequnList.add(pInfo);
				}

				
				// Compares this page's item count with page_len. For example, a page of 7
				// sets pno -2, while a page of 10 moves on to the next page.
				if(jarr.length()<page_len)
					pno = -2;
				else
					++pno;
                 }
         }catch(Exception ex){
             ex.printStackTrace();
         }
    }
	 
	 /**
	  * On success it creates the adapter the first time and scrolls to the first data row. Later
	  * it saves and restores the list state around notifyDataSetChanged so the scroll position is
	  * kept. On failure with no items it shows the message over the whole area; otherwise it ends
	  * paging when the server returned false and shows the footer message when the response was
	  * null.
	  */
	 void updateUI(){

		 try {
            
	        loadingStatus.hideAllView();
            loadResultView.setVisibility(View.GONE);
            
	        if (retJson != null && retJson.getBoolean("ret")) {
			
	        	if (adapter == null){
	        		adapter = new ShequnAdapter(this, shequnList);
	                listView.setAdapter(adapter);
	                listView.setSelection(listView.getHeaderViewsCount());
	        	}else{
	        		Parcelable state = listView.onSaveInstanceState(); //恢复当前位置
	        		adapter.notifyDataSetChanged();
	        		listView.onRestoreInstanceState(state);
	        	}

                listView.setOnItemClickListener(this);
	            listView.setOnScrollListener(this);            
	            
	            // The load-more footer is shown only while pages remain.
	            if(pno != -2)
	            	loadingStatus.showLoadingMore(); 
	        } else {
	            if(last_item_cnt <= 0){
		            String ret = "";
		        	if(retJson != null)
		        		ret = "原因：" + retJson.getString("msg");
		        	
	            	retText.setText("获取社群列表失败！" + ret);
	            	loadResultView.setVisibility(View.VISIBLE);
	            }else{
	            	if(retJson != null && retJson.getBoolean("ret") == false){
	            		pno = -2;
	            	}else{
			        	String ret = "";
			        	if(retJson != null)
			        		ret = "原因：" + retJson.getString("msg");
			        	loadingStatus.showResultView(ret);
	            	}
	            }
	        }
	        
        }catch(Exception ex){
       	 MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
	 }

    /**
     * The size check stops a first page shorter than page_len from triggering more loads. Repeated
     * calls at the bottom are stopped by getShequns' own checks on pno and bLoading.
     */
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// reached the end of the list: load the next page
		if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
				&& shequnList != null && shequnList.size() >= page_len)
			getShequns();
	}

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
    
	/**
	 * Wraps the activity's list reference rather than a copy, so it always shows what dealJson
	 * appended.
	 */
	class ShequnAdapter extends BaseAdapter {

        public String tag = "PindaoHotAdapter-TAG";
        protected Context context ;
        protected ArrayList<SheQunInfo> list;
        protected LayoutInflater layoutInflater;
        protected boolean bOnClicked = false;


        public ShequnAdapter(
                Context mContext,
                ArrayList<SheQunInfo> list) {
            this.context = mContext;
            this.list = list;
            this.layoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return this.list.size();
        }


        @Override
        public Object getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are inflated once and reused through the ViewHolder in the view's tag. The logo
            // background comes from info.img or is cleared, and the join count and description are
            // always hidden.
            SheQunInfo info = list.get(position);

            View v = null;
            ViewHolder viewHolder = null;


            if (convertView == null) {
                v = layoutInflater.inflate(R.layout.shequn_nearby_item, null);
                viewHolder = new ViewHolder();

                viewHolder.titleText = (TextView) v.findViewById(R.id.title);
                viewHolder.logo = (ImageView)v.findViewById(R.id.logo);
                viewHolder.jiaNumArea =  v.findViewById(R.id.jia_num_area);
                viewHolder.jiaNumText = (TextView) v.findViewById(R.id.jia_num);

				viewHolder.descText = (TextView) v.findViewById(R.id.desc);
				viewHolder.distanceText = (TextView) v.findViewById(R.id.distance);

                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ViewHolder) v.getTag();
            }

            viewHolder.titleText.setText(""+info.name);



            if(info != null && info.img != null) {
                viewHolder.logo.setBackgroundDrawable(info.img);
            }else{
                viewHolder.logo.setBackgroundDrawable(null);
            }



           	viewHolder.jiaNumArea.setVisibility(View.GONE);
            viewHolder.descText.setVisibility(View.GONE);
			viewHolder.distanceText.setText("离我："+ MyFormat.getFriendlyDistance(info.distance));

            return v;
        }



        private class ViewHolder {
            ImageView logo = null;
            TextView titleText = null;
            TextView jiaNumText = null;
            View jiaNumArea = null;

            TextView descText = null;
			TextView distanceText = null;
        }

    }

	/**
	 * Replaces the entry's drawable and calls notifyDataSetChanged directly on the calling thread,
	 * and only when a bitmap arrived.
	 */
	class LoadImgCallBack implements SelnotiaLoadImageCallback{

		SheQunInfo info = null;
		
		public LoadImgCallBack(SheQunInfo info){
			this.info = info;
		}
		
		@Override
		public void loadedImage(Bitmap tm) {
			if(tm != null){
				if(info != null)
					info.img = new MyBitmapDrawable(tm);
				
				if(adapter != null && info != null)
					adapter.notifyDataSetChanged();
			}else{
				if(info != null)
					info.img = null;
			}
		}
	}
	
	/**
	 * Updates the entry's drawable and posts the adapter refresh to updateUiHandler, so the
	 * refresh runs on the handler's thread. A null bitmap clears img, and that row then shows no
	 * logo.
	 */
	public class LoadSQImageCallback implements SelnotiaLoadImageCallback{
		SheQunInfo info = null ;
		
		public LoadSQImageCallback(SheQunInfo info ){
			this.info = info;
		}
		
		@Override
		public void loadedImage(final Bitmap bm) {
            if(info != null) {
                if(bm == null){
                    info.img = null;
                }else{
                    info.img = new MyBitmapDrawable(bm);
                }

                updateUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
		}
	}



    /**
     * The last response, written by the request callback and read by mUpdateResults.
     */
    JSONObject retJson = null;
    JSONObject retPostJson = null;

    boolean bLoading = false;

    /**
     * Created during field initialization, so it posts to the looper of the thread that builds the
     * activity.
     */
    final Handler updateUiHandler = new Handler();

    /**
     * dealJson must run before updateUI, because updateUI reads the list and pno that dealJson
     * sets. bLoading is cleared only after both, so the next page can then be requested.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {

            dealJson(retJson);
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
    
}
