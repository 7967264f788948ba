/*
 * Shows users near the device's location. They are fetched page by page from a server and grouped
 * into distance bands. Each load starts in getNearbyUsers, which gets coordinates through
 * getLocInfo and sends a request tagged with the current reqGen. The reply comes back on the UI
 * handler, is stored in retJson and handed to mUpdateResults. There getFriendsList appends the
 * parsed users, and updateUI rebuilds the banded adapter on a background thread. reInitPos must
 * run before a fresh load: it empties the list, resets paging and bumps reqGen so late replies are
 * ignored; avatar bitmaps arrive later through LoadImageCallback, which redraws the current
 * adapter.
 */
package selnotia.sns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsMainMemDTListAdapter;
import selnotia.lbbs.LbbsMainMemDTListInfo;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.pindao.PindaoMemInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own item-click and scroll listener for the list and as the share listener for the
 * title bar.
 */
public class NearbyUsersActivity extends SelnotiaBaseActivity
								implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,CSShareLayout.CSShareLinsenter {

	public static String tag = "UserFriendReqList-TAG";

    /**
     * Static, so it outlives this activity: once the stored-location toast has been shown, later
     * instances in the same process skip it.
     */
    static boolean bCheckLocFlag = false;
	
	private ArrayList<LbbsMainMemDTListInfo> dtList;
	
	/**
	 * Users gathered across pages in server order; null until the first successful reply, and set
	 * back to null by reInitPos.
	 */
	private List<PindaoMemInfo> userList;
	/**
	 * Built anew after every successful page rather than updated in place; null between reInitPos
	 * and the next reply.
	 */
	private LbbsMainMemDTListAdapter adapter = null;
	private ListView listView;

	protected Intent intent = null;

    /**
     * One drawable shared by every parsed user as its nmBmp.
     */
    Drawable nmBmp = null;

	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
    LoadingStatusLayout loadingStatus = null;
    /**
     * Latest reply, written on the UI thread just before mUpdateResults reads it.
     */
    JSONObject retJson = null;

    /**
     * Coordinates sent with each request; zero until getLocInfo finds a value, and kept from the
     * last call when a later lookup fails.
     */
    double gps_lng=0;
    double gps_lat=0;
    String loc_addr=null;

	/**
	 * True while a request is in flight; getNearbyUsers ignores calls while it is set, so repeated
	 * taps send no duplicate requests.
	 */
	boolean bLoading = false;

    boolean bSetDataing = false;
	
	// page number; -2 means there are no more pages to load
	int pno = 0;
	/**
	 * Users per page; a request asks from offset pno*page_len, so page 2 starts at 80. A page
	 * shorter than this marks the end.
	 */
	int page_len = 40;

	/**
	 * User count before the current request; zero means the first page, which chooses between the
	 * full-screen and the footer loading and error views.
	 */
	int last_item_cnt =0;

	TouxiangUtil txUtil = null;

	boolean bPullRefresh = false;

	ScreenUtil screenUtil = null;

	TitleLayout titleLayout = null;

    /**
     * Created on the activity's main thread, so everything posted here runs on the UI thread.
     */
    final Handler updateUiHandler = new Handler();

    /**
     * Finishes a request on the UI thread: parsing comes first so updateUI sees the new users and
     * the updated pno, then the full-screen spinner is hidden and loading reopens.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            getFriendsList();
            updateUI();

            loading.setVisibility(View.GONE);
            bLoading = false;
            bPullRefresh = false;
        }
    };

    int minDistance = Integer.MAX_VALUE;

    // Bumped by reInitPos so responses to requests sent before it are dropped.
    int reqGen = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lbbs_main_mem_list_grid);
        nmBmp = this.getResources().getDrawable(R.drawable.nm);
		txUtil = new TouxiangUtil(this);
		screenUtil =new ScreenUtil(this);

		initTitleArea();
        initWidget();
        // Starts from a clean paging state before the first request.
        reInitPos();
        getNearbyUsers();
	}

    public PortalInfo getPortalInfo(){
        return CSInnerPage.getPortalInfo("附近的人");
    }

    void initTitleArea(){

        titleLayout = (TitleLayout) findViewById(R.id.title_area);
        titleLayout.setTitle("附近的人");
        // Refresh reloads from page zero.
        titleLayout.setRefreshListener(new View.OnClickListener(){
            public void onClick(View v){
                reInitPos();
                getNearbyUsers();
            }
        });

        titleLayout.setShareListener(this);

        titleLayout.setRetListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });

        // Defaults to true when the extra is absent; false hides the whole title bar.
        boolean bUserStart = getIntent().getBooleanExtra("user_start",true);

        if(bUserStart){
            titleLayout.setVisiable(true,true,true);
            titleLayout.setVisibility(View.VISIBLE);
        }else{
            titleLayout.setVisibility(View.GONE);
        }
    }

    void initWidget(){

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

        loadingStatus = new LoadingStatusLayout(this);
        // Footer below the last row holds the load-more, loading and error states for later pages.
        listView.addFooterView(loadingStatus);
        loadingStatus.setRefreshListener(new View.OnClickListener(){
            public void onClick(View v){
                reInitPos();
                getNearbyUsers();
            }
        });
        // Loads the next page without resetting, appending to the current list.
        loadingStatus.setLoadingMoreListener(new View.OnClickListener(){
            public void onClick(View v){
                getNearbyUsers();
            }
        });

		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);

		// Retry from the full-screen error view restarts at page zero.
		refreshView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
                reInitPos();
                getNearbyUsers();
			}
		});
    }

    void reInitPos(){
        if(userList!=null && adapter != null){
            userList.clear();
            adapter.notifyDataSetChanged();
        }
        userList = null;
        adapter = null;
        // Any reply to a request sent before this point now fails the gen check in getNearbyUsers
        // and is dropped.
        reqGen++;
        // Cleared so the load right after a reset is not blocked by the request just invalidated.
        bLoading = false;
        pno = 0;
		last_item_cnt =0;
    }

    /**
     * Fills gps_lng, gps_lat and loc_addr from values held by the application object, and falls
     * back to those stored in db_handler when there is no fix.
     */
    void getLocInfo(){
        SelnotiaApplication app = (SelnotiaApplication)this.getApplication();

        // Each value is read in its own try, so a missing entry (null unboxing) or a wrong type
        // skips only that field and leaves its earlier value.
        try{
            gps_lng = (Double)app.get("gps_lng");
        }catch(Exception ex){
            MyLog.d(tag,""+((ex!=null)?ex.getLocalizedMessage():"null"));
        }

        try{
            gps_lat = (Double)app.get("gps_lat");
        }catch(Exception ex){
            MyLog.d(tag,""+((ex!=null)?ex.getLocalizedMessage():"null"));
        }

        try{
            loc_addr = (String)app.get("loc_addr");
        }catch(Exception ex){
            MyLog.d(tag,""+((ex!=null)?ex.getLocalizedMessage():"null"));
        }

        // no current fix: fall back to the last location stored in the database
        if(Math.abs(gps_lng)+Math.abs(gps_lat)<0.1){
            MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");

            double d_lng = 0;
            double d_lat = 0;

            if( MyFormat.isDouble(str_lng) ){
                d_lng = Double.parseDouble(str_lng);
            }

            if( MyFormat.isDouble(str_lat) ){
                d_lat = Double.parseDouble(str_lat);
            }

            loc_addr = db_handler.queryOnlyValue("loc_addr");

            // Coordinates are replaced only when both stored strings parse; loc_addr above has
            // already been taken from the database either way.
            if( MyFormat.isDouble(str_lng) && MyFormat.isDouble(str_lat) ){
                gps_lng = d_lng;
                gps_lat = d_lat;

                // An address that is null, the text "null", or shorter than 3 characters is
                // replaced by the default place name.
                loc_addr = (loc_addr != null && !loc_addr.equals("null") && loc_addr.length() >= 3) ? loc_addr : "未知地点";
                String locInfo = loc_addr + "("+MyFormat.getDoubleScaleVal(d_lng, 2)+","+MyFormat.getDoubleScaleVal(d_lat, 2)+")";

                if(!bCheckLocFlag){
                    Toast.makeText(this,"GPS定位较慢，使用上次的定位数据："+locInfo, Toast.LENGTH_LONG).show();
                }

                bCheckLocFlag = true;
            }
        }

        String locInfo = "未知地点";
        locInfo = (loc_addr != null && !loc_addr.equals("null") && loc_addr.length() >= 3) ? loc_addr : locInfo;
        locInfo = locInfo +"("+MyFormat.getDoubleScaleVal(gps_lng, 3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";
    }

    private void getNearbyUsers(){

        // A pno of -2 means the last page has arrived; only the pull flag is reset and no request
        // is sent.
        if( pno == -2 ){
            bPullRefresh = false;
        }else if( !bLoading ) {

            bLoading = true;

            getLocInfo();
			
			// Taken before the request so updateUI can tell a first-page failure from a load-more
			// failure.
			last_item_cnt = (userList!=null )?userList.size():0;

            loadResultView.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            loadingStatus.hideAllView();

            // An empty list gets the full-screen spinner; otherwise the spinner shows in the
            // footer under the existing rows.
            if( last_item_cnt <= 0 ){
                loading.setVisibility(View.VISIBLE);
            }else{
                loadingStatus.showLoading();
            }

            // Captures the generation for this request; if reInitPos runs before the reply
            // arrives, the callback returns without touching state.
            final int gen = reqGen;
            HttpAsyn asyn = new HttpAsyn(db_handler);
            // Example: pno 1 with page_len 40 sends begin 40, plen 40.
            asyn.getJsonByPostFunc(R.string.nearby_users_url,
                    new HttpAsynCallback(){
                      public void dealWithData(final JSONObject json){
                          // The reply is moved onto the UI thread before retJson and the views are
                          // touched.
                          updateUiHandler.post(new Runnable(){
                              public void run(){
                                  if(gen != reqGen) return;
                                  retJson = json;
                                  mUpdateResults.run();
                              }
                          });
                      }
            }, new Object[]{"uid", ibg_udid,"gps_lng",gps_lng,"gps_lat",gps_lat,"loc_addr",loc_addr,
                                "begin",pno*page_len,"plen",page_len});
        }
    }

    /**
     * On success, the bands and their adapter are built on a BackgroundProcessor thread and only
     * the adapter swap is posted back to the UI thread. On failure, the msg text is shown
     * full-screen when nothing was loaded before, or in the footer otherwise.
     */
    void updateUI(){

        try{

            if(retJson != null && retJson.getBoolean("ret")){
                new BackgroundProcessor(new Runnable(){
                    public void run(){

                        setPdListView();

                        adapter = new LbbsMainMemDTListAdapter(NearbyUsersActivity.this,
                                                                dtList,screenUtil);

                        updateUiHandler.post(new Runnable(){
                            public void run(){
                                // Saving and restoring the list state keeps the scroll position
                                // when the new adapter replaces the old one after a load-more.
                                Parcelable state = listView.onSaveInstanceState();
                                listView.setAdapter(adapter);
                                listView.onRestoreInstanceState(state);

                                // Exactly one full page means the first page has just loaded, so
                                // the list starts at the top.
                                if(userList!=null && userList.size()==page_len){
                                    listView.setSelection(0);
                                }

                                // The footer offers load-more unless getFriendsList saw a short
                                // page.
                                if(pno!=-2)
                                loadingStatus.showLoadingMore();
                            }
                        });
                    }
                }).start();
            }else{

                JSONObject json = retJson;

                loadingStatus.hideAllView();

                if( last_item_cnt <= 0 ){
                    String ret = "";
                    if(json!=null){
                        ret = "原因："+json.getString("msg");
                    }

                    retText.setText("无法获取数据."+ret);
                    loadResultView.setVisibility(View.VISIBLE);
                    // An empty adapter clears any rows from a previous load.
                    listView.setAdapter(new UserFeedAdapter(this,null) );
                }else{
                    // A not_have flag after earlier pages is the end of the list, not an error:
                    // paging stops and the footer stays empty.
                    if(json!=null && json.getBoolean("not_have")){
                        pno = -2;
                        loadingStatus.hideAllView();
                    }else{
                        String ret = "";
                        if(json!=null){
                            ret = "原因："+json.getString("msg");
                        }
                        loadingStatus.showResultView("无法获取数据."+ret);
                    }
                }
            }

        }catch(Exception ex) {
            MyLog.d(tag,""+((ex!=null)?ex.getLocalizedMessage():"null"));
        }
    }
	
	/**
	 * Rebuilds dtList with one entry per distance band over all loaded users, each holding its
	 * label, upper bound and matching users, then drops bands with no users.
	 */
	public void setPdListView() {
		
		int maxLen = -1;
    	

        // Upper limits of the bands (-1,100], (100,1000], ... (100000,MAX_VALUE], in the unit of
        // the server's distance; a user at 350 lands in the second band, one at 0 in the first.
        // tips[i] labels band i.
        int lens[] = new int[]{100,1000,5000,20000,100000,Integer.MAX_VALUE};
		String [] tips = new String[]{"离我0m","离我100m","离我1km","离我5km","离我20km",">100km",">100km"};

		dtList =  new  ArrayList<LbbsMainMemDTListInfo>();
		
		// group users into distance bands (minLen, maxLen]
		for( int i = 0 ; i < lens.length ; i++ ){
			// Each band starts where the previous one ended; the first starts at -1 so a distance
			// of 0 is included.
			int minLen = maxLen; 
			maxLen = lens[i];

			LbbsMainMemDTListInfo info = new LbbsMainMemDTListInfo();
			info.tips = tips[i];
			info.maxDistance = maxLen;
			info.data = getDtData((ArrayList<PindaoMemInfo>)userList,minLen,maxLen);

			dtList.add(info);

			MyLog.d(tag,"dtlist-tips:"+info.tips+" data-size:"+((info.data!=null)?info.data.size():0));
		}
		
		// Walks backwards so removing an entry does not shift entries still to be checked.
		for(int i= dtList.size()-1;i>=0;i--){
			LbbsMainMemDTListInfo info = dtList.get(i);
			if(info.data==null || info.data.size()==0){
				dtList.remove(info);
			}
		}
	}
	
	/**
	 * Returns the users with minLen < distance <= maxLen in list order; a null list gives an empty
	 * list, never null.
	 */
	ArrayList<PindaoMemInfo> getDtData(ArrayList<PindaoMemInfo> list,int minLen,int maxLen){
		
		ArrayList<PindaoMemInfo> ret = new ArrayList<PindaoMemInfo>();
		
		for(int i=0;list!=null && i<list.size();i++){
			PindaoMemInfo info = list.get(i);
			long len = info.distance;
			if(len<=maxLen && len> minLen){
				ret.add(info);
			}
		}
		
		return ret;
	}

	/**
	 * Appends the users from the stored reply to userList and advances paging.
	 */
	public void getFriendsList() {

        JSONObject json = retJson;
        if( json != null ){

            try{
				
				if( json != null && json.getBoolean("ret") ){
					
					JSONArray jarr = json.getJSONArray("list");
					
					// Created only on the first page; later pages append to it.
					if(userList == null)
						userList = new ArrayList<PindaoMemInfo>();

					for(int i=0;i<jarr.length();i++){
						JSONObject tmp = jarr.getJSONObject(i);
						PindaoMemInfo info = new PindaoMemInfo();

						// The two timestamps are optional: if either is missing or bad, the item
						// keeps its defaults and is still added.
						try{
							info.jiaTime = tmp.getLong("save_time");
							info.createTime = tmp.getLong("update_time");
						}catch(Exception ex){
							ex.printStackTrace();
						}

						// uid, name, tx_id and distance are required: a missing one throws to the
						// outer catch, which stops parsing, keeps the users added so far and
						// leaves pno unchanged.
						info.uid = tmp.getString("uid");
						info.name = tmp.getString("name");
                        info.nmBmp = nmBmp;
						info.tx_id= tmp.getString("tx_id");
						info.distance = tmp.getLong("distance");
						// A tx_id of "0" or null means no avatar; otherwise the bitmap is
						// requested through txUtil, and LoadImageCallback swaps in the image when
						// it arrives.
						info.tx = (info.tx_id!=null && !info.tx_id.equals("0") )?
									new MyBitmapDrawable( txUtil.getBitmapFromImgid(info.tx_id,new LoadImageCallback(info)) ):null;
						// Only the no-avatar case can be null here, since the branch above always
						// builds a drawable; it gets the default image.
						info.tx = (info.tx==null)?new MyBitmapDrawable(txUtil.DEFAULT_IMG):info.tx;
						userList.add(info);

					}

					// A short page is the last: 25 items sets pno to -2, while exactly 40 moves on
					// to the next page.
					if( jarr.length() < page_len ){
                        pno = -2;
                    }else{
                        pno++;
                    }
				}
            }catch(Exception ex){

                bLoading = false;

                MyLog.d(tag,""+ex.getMessage());
            }
        }
	}

	public void onItemClick(AdapterView<?> arg0, View view , int position, long id) {

		MyLog.d(tag,"pos:"+position);
		
		// Rows are distance bands, whose users open from their grid cells; a band row or the
		// footer is no user.
		if(!(arg0.getItemAtPosition(position) instanceof PindaoMemInfo)) return;
		PindaoMemInfo info = (PindaoMemInfo)arg0.getItemAtPosition(position);
		
		// Opens the user's home screen with the user's id, name and avatar id.
		Intent i = new Intent(this,LbbsUserHomeActivity.class);
		i.putExtra("uid",info.uid);
		i.putExtra("name",info.name);
		i.putExtra("tx_id",info.tx_id);

		startActivity(i);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		if( (firstVisibleItem+visibleItemCount)==totalItemCount 
				&& totalItemCount!=0 
				&& userList != null && userList.size() > 0 ){

        }
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * Bound to one user: replaces that user's avatar when the loader returns and asks the current
	 * adapter to redraw. A null bitmap leaves the user with no avatar drawable.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {

		PindaoMemInfo info = null;

		public LoadImageCallback(PindaoMemInfo info){
			this.info = info;
		}

		public void loadedImage(Bitmap bm) {
			if( info != null ){
				
                if(bm == null){
                    info.tx = null;
                }else{
				    info.tx = new MyBitmapDrawable(bm);
                }

				// Posted so the adapter is notified on the UI thread whichever thread delivers the
				// bitmap; adapter may be null after reInitPos.
				updateUiHandler.post(new Runnable(){
		            public void run() {
		            	if(adapter!=null)
		                adapter.notifyDataSetChanged();
		            }
		        });
			}
		}
	}

    /**
     * Thread that runs a single Runnable; updateUI uses it to build the bands and adapter off the
     * UI thread.
     */
    class BackgroundProcessor extends Thread {

        Runnable backRun = null;

        public BackgroundProcessor(Runnable run){
            this.backRun = run;
        }

        public void run() {

            backRun.run();

        }
    }
}
