/*
 * Shows who recently viewed a post. It reads the post id and subject from the launching intent,
 * requests visitors page by page from the post visitors URL, and lists them under today, yesterday
 * and earlier. init runs on creation and on each new intent; it clears state and starts again from
 * page zero, while the footer and refresh controls continue paging from the current page. NetApi
 * drives each request through memsLisenter: preLoad sets the loading views, processResult appends
 * parsed visitors to list and advances pno, and updateUi regroups list on a worker thread and
 * installs a new adapter through a UI handler. A pno of -2 marks that no further pages exist.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.emoji.CSPost;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoMemInfo;
import selnotia.sns.UserFeedAdapter;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the title bar's share listener, and getPortalInfo supplies the shared content.
 */
public class LbbsPostVisitorsActivity extends LbbsBaseActivity implements CSShareLayout.CSShareLinsenter{
	
	public static String tag = "LbbsPostVisitorsActivity-TAG";

    /**
     * Time buckets built by setPdListView from list; empty buckets are dropped before they reach
     * the adapter.
     */
    private ArrayList<LbbsMainMemDTListInfo> dtList;
    private LbbsMainMemDTListAdapter adapter = null;

    int lastItemCnt = 0;
    int scrolledX = 0;
    int scrolledY = 0;
    String post_id;
    String subject = null;
    /**
     * Visitors gathered across pages. reInitPos sets it to null, so the next processResult starts
     * a new list.
     */
    private ArrayList<PindaoMemInfo> list;
    Drawable nmBmp = null;

    View postLabelArea = null;
    View postLabels[] = new View[3];

    LoadingStatusLayout loadingStatus = null;
    View loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    View newPostBtn = null;

    double gps_lng = 0.0;
    double gps_lat = 0.0;
    String loc_addr = null;
    String kind = null;

    /**
     * pno is the zero-based page index, sent as begin = pno*page_len, so page 2 with page_len 100
     * asks from entry 200. A value of -2 means the last page was reached. last_item_cnt holds how
     * many visitors were loaded before the current request.
     */
    int pno = 0, page_len = 100, last_item_cnt = 0;
    TouxiangUtil txUtil = null;
    CommCutImgUtil commImgUtil = null;
    CommCutImgUtil bigImgUtil = null;
    NetApi netApi = null;

    boolean bPullRefresh = false;
    ScreenUtil screenUtil = null;

    /**
     * Created with the activity, so runnables posted here run on the thread that constructed it.
     */
    final Handler updateUiHandler = new Handler();
    TitleLayout titleLayout = null;
    ListView listView;

    boolean bLoading = false;
    JSONObject retJson = null;

    @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            // Window features must be requested before setContentView, which is why both calls
            // come first.
            requestWindowFeature(Window.FEATURE_NO_TITLE); 
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setContentView(R.layout.lbbs_main_mem_list_grid);

            nmBmp = getResources().getDrawable(R.drawable.nm);
            commImgUtil = new CommCutImgUtil(this, 200, 200);

            netApi = new NetApi(this);
            // The listener is attached before init, so the first request, started from init,
            // reports back through memsLisenter.
            netApi.setListener(memsLisenter);
            screenUtil = new ScreenUtil(this);
            ScreenUtil.getScreenWidth(this);
            txUtil = new TouxiangUtil(this);
            commImgUtil.DEFAULT_IMG =  commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);
            init();
        }
    @Override
        protected void onNewIntent(Intent i){
            super.onNewIntent(i);
            // Replacing the stored intent lets getIntentInfo read the new post_id and subject
            // instead of those from the first launch.
            setIntent(i);
            init();
        }
    /**
     * Order matters: extras are read before the request that sends post_id, and listView must be
     * found before setEmptyPostList attaches an adapter to it.
     */
    void init(){
        getIntentInfo();
        initWidget();
        initTitleArea();
        setEmptyPostList();
        getNetData();
    }

    void getIntentInfo(){
        Intent i = getIntent();

        post_id = i.getStringExtra("post_id");
        subject = i.getStringExtra("subject");
    }

    /**
     * Full reload: resets paging to page zero before fetching, unlike getNextNetData, which
     * continues from the current pno.
     */
    void getNetData(){
        MyLog.d(tag,"into getNetData");
        reInitPos();
        getNextNetData();
    }

    /**
     * A flag of 0 removes the divider, and any other value uses 1.6dp converted to pixels. The
     * list state is saved and restored around the change so the scroll position does not move.
     */
    void setListViewDividerHeight(int flag){
        Parcelable liStatus = listView.onSaveInstanceState();
        int height = flag;
        if(flag != 0){
            height = ScreenUtil.dip(this, 1.6);
        }
        listView.setDividerHeight(height);
        listView.onRestoreInstanceState(liStatus);
    }

    void getNextNetData(){
        setListViewDividerHeight(0);
        getMems();
    }

    /**
     * Stores ibg_udid in the field as a side effect. Returns true only when login_phone is
     * non-null and equals ibg_udid, so a missing login_phone gives false.
     */
    boolean checkLogined(){
        String udid = db_handler.queryOnlyValue( "login_phone");
        ibg_udid = db_handler.queryOnlyValue( "ibg_udid");
        MyLog.d(tag,"udid:"+udid+" ibg_udid:"+ibg_udid);
        return udid!= null && udid.equals(ibg_udid);
    }
    void initWidget(){
        listView = (ListView)findViewById(R.id.list);
        // init runs again on each new intent, so the footer is created and added only once; the
        // listeners below are just reassigned.
        if(loadingStatus == null){
            loadingStatus = new LoadingStatusLayout(this);
            listView.addFooterView(loadingStatus);
        }
        // Both footer actions and the refresh button continue from the current pno rather than
        // restarting at page zero.
        loadingStatus.setRefreshListener(new OnClickListener(){
            public void onClick(View v){
                getNextNetData();
            }
        });
        loadingStatus.setLoadingMoreListener(new OnClickListener(){
            public void onClick(View v){
                getNextNetData();
            }

        });
        loading = findViewById(R.id.loading);
        loadText = (TextView) findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView) findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                getNextNetData();
            }
        });
    }

    /**
     * Installs a fresh, empty list, dtList and adapter, so the view shows nothing while a load is
     * in progress.
     */
    void setEmptyPostList(){
        if(list != null && adapter != null){
            list.clear();
        }
        list = new ArrayList<PindaoMemInfo>();
        dtList = new ArrayList<LbbsMainMemDTListInfo>();
        adapter = new LbbsMainMemDTListAdapter(this, dtList, screenUtil);

        listView.setAdapter(adapter);
    }

    public PortalInfo getPortalInfo(){
        return CSPost.getPortalInfo(post_id, subject);
    }

    String getNullStr(String str){
        if(str == null)
            return "";
        return str;
    }

    void initTitleArea(){
        titleLayout = (TitleLayout)findViewById(R.id.title_area);
        titleLayout.setTitle("话题的最近浏览");
        // Title refresh performs a full reload through getNetData.
        titleLayout.setRefreshListener(new OnClickListener(){
        		public void onClick(View v){
        		getNetData();
        }
        });
        titleLayout.setVisiable(true,false,true);
        titleLayout.setShareListener(this);
    }
    /**
     * After setEmptyPostList shows an empty list, list and adapter are set to null. processResult
     * then builds a new list, and avatar callbacks skip notifying until updateUi installs the next
     * adapter.
     */
    void reInitPos(){
        if(list != null && adapter != null){
            list.clear();
        }
        setEmptyPostList();
        list = null;
        adapter = null;
        pno = 0;
    }
    /**
     * Static, so the fallback-location toast appears at most once per process, not once per
     * activity instance.
     */
    static boolean bCheckLocFlag = false;
    void getLocInfo(){
        SelnotiaApplication curApp = (SelnotiaApplication)getApplication();
        // A missing key gives null, and unboxing null into the double field throws, as does a
        // value of the wrong type. The catch keeps the previous value, which is 0.0 unless set
        // before.
        try{
            gps_lng = (Double)curApp.get("gps_lng");
        }catch(Exception e){
            MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : "null"));
        }
        try{
            gps_lat = (Double)curApp.get("gps_lat");
        }catch(Exception e){
            MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : "null"));
        }
        try{
            loc_addr = (String)curApp.get("loc_addr");
        }catch(Exception e){
            MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : "null"));
        }
        //当前位置都未知
        if(Math.abs(gps_lng) +Math.abs(gps_lat) < 0.1){
            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
            String str_lng= db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");
            // Strings that fail MyFormat.isDouble become 0.0, and they are still applied below
            // whenever both strings are non-null.
            double d_lng = (MyFormat.isDouble(str_lng)) ? Double.parseDouble(str_lng) : 0.0;
            double d_lat = (MyFormat.isDouble(str_lat)) ? Double.parseDouble(str_lat) : 0.0;
            loc_addr = db_handler.queryOnlyValue("loc_addr");
            if(str_lng!= null && str_lat != null){
                gps_lng= d_lng;
                gps_lat = d_lat;
                // An address that is null, the text "null", or shorter than 3 characters is
                // replaced by the unknown-place label.
                if(loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3){
                    loc_addr = "未知地点";
                }
                String loc_info = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) +"," + MyFormat.getDoubleScaleVal(d_lat, 2) +")";
                if(!bCheckLocFlag){
                    Toast.makeText(LbbsPostVisitorsActivity.this, "GPS定位较慢，使用上次的定位数据："+loc_info, Toast.LENGTH_LONG).show();
                }//if
                bCheckLocFlag = true;
            }//if
        }

        String loc_name = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr;
        String loc_info = loc_name + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) +"," + MyFormat.getDoubleScaleVal(gps_lat, 3) +")";
    }

    void getMems(){
        // Once the last page is reached no request is sent; the footer is only hidden.
        if(pno == -2){
            bPullRefresh = false;
            loadingStatus.hideAllView();
            return;
        }
        // begin and plen select the page. The coordinates and address are sent as the fields
        // currently hold them.
        netApi.postApi(
                R.string.post_visitors_url,
                new Object[]{
                "post_id", post_id, "begin", pno*page_len, "plen", page_len,
                "gps_lng", gps_lng, "gps_lat", gps_lat,
                "addr", loc_addr
                });
    }
    /**
     * Keeps entries whose jiaTime lies in the half-open range (maxLen, minLen], so minLen is the
     * upper bound despite its name. A null list gives an empty result.
     */
    ArrayList<PindaoMemInfo> getDtData(ArrayList<PindaoMemInfo> list, long minLen, long maxLen){
        ArrayList<PindaoMemInfo> ret = new  ArrayList<PindaoMemInfo>();
        for(int i = 0; list != null && i < list.size(); i++){
            PindaoMemInfo info = list.get(i);
            long len = info.jiaTime;
            if(len > maxLen && len <= minLen){
                ret.add(info);
            }
        }
        return ret;
    }
    public void setPdListView(){
        // Bounds are in seconds, and each pass uses the previous lower bound as the new upper
        // bound. With now 1000, today 900 and yesterday 800, the buckets are (900,1000], (800,900]
        // and (Integer.MIN_VALUE,800], so an entry saved at exactly 900 lands under yesterday.
        long maxLen=System.currentTimeMillis()/1000;
        long todayLen = TimeTool.getToday().getTimeInMillis()/1000;
        long yesToLen = TimeTool.getYesterday().getTimeInMillis()/1000;
        long lens[] = new long[]{todayLen, yesToLen, Integer.MIN_VALUE};
        String tips[] = new String[] {"今天", "昨天", "昨天之前"};
        dtList= new ArrayList<LbbsMainMemDTListInfo>();
        for(int i = 0; i < lens.length; i++){
            long minLen = maxLen;
            maxLen = lens[i];
            LbbsMainMemDTListInfo info = new LbbsMainMemDTListInfo();
            info.tips = tips[i];
            // maxDistance receives the bucket's lower time bound, not a distance.
            info.maxDistance = maxLen;
            info.data = getDtData(list, minLen, maxLen);
            dtList.add(info);
            MyLog.d(tag, "dtlist-tips:" + info.tips + " data-size:" + (info.data == null ? 0 :info.data.size()));
        }
        // Walking from the end means each removal cannot shift entries that are still unchecked.
        for(int i = dtList.size() - 1;i >= 0; i--){
            LbbsMainMemDTListInfo info = dtList.get(i);
            if(info.data == null || info.data.size() == 0){
                dtList.remove(info);
            }
        }
    }

    NetApi.NetApiListener memsLisenter = new NetApi.NetApiListener(){
        // On success, grouping and adapter creation run on a BackgroundProcessor thread, and only
        // the adapter swap is posted to netApi's UI handler.
        public boolean updateUi(JSONObject ret){
            try{
                loading.setVisibility(View.GONE);
                loadingStatus.hideAllView();
                if(ret != null && ret.getBoolean("ret")){
                    new BackgroundProcessor(new Runnable(){
                        public void run(){
                            setPdListView();
                            adapter = new LbbsMainMemDTListAdapter(LbbsPostVisitorsActivity.this, dtList, screenUtil);

                            netApi.updateUiHandler.post(new Runnable(){
                                public void run(){
                                    // Saving and restoring the list state keeps the scroll
                                    // position across the adapter swap.
                                    Parcelable liStatus = listView.onSaveInstanceState();

                                    listView.setAdapter(adapter);

                                    listView.onRestoreInstanceState(liStatus);
                                    // When the gathered list holds exactly page_len entries, such
                                    // as 100 after one full first page, the list jumps to the top.
                                    if(list != null && list.size() == page_len){
                                        listView.setSelection(0);
                                    }
                                    // processResult sets pno to -2 after a short page, so the
                                    // load-more footer appears only while more pages may exist.
                                    if(pno != -2){
                                        loadingStatus.showLoadingMore();
                                    }
                                }
                            });

                        }
                    }).start();
                }
                else{
                    loadingStatus.hideAllView();
                    // last_item_cnt comes from preLoad. With nothing loaded yet, a failure
                    // replaces the whole list with an error view and an empty UserFeedAdapter;
                    // otherwise the error stays in the footer.
                    if(last_item_cnt <= 0){
                        String retInfo = ret != null ?  "原因：" + ret.getString("msg") : "";
                        retText.setText("无法获取访客列表." + retInfo);
                        loadResultView.setVisibility(View.VISIBLE);
                        listView.setAdapter(new UserFeedAdapter(LbbsPostVisitorsActivity.this, null));
                    }
                    else{
                        // A not_have flag on a later page stops paging instead of showing an
                        // error.
                        if(ret != null && ret.getBoolean("not_have")){
                            pno = -2;
                            loadingStatus.hideAllView();
                        }else{
                            String retInfo = ret != null ?  "原因：" + ret.getString("msg") : "";
                            loadingStatus.showResultView("无法获取访客列表." + retInfo);
                        }
                    }//if
                }//if
            }catch(Exception e){
                MyLog.d(tag, ""+(e != null ? e.getLocalizedMessage() : "null"));
            }//try
            loading.setVisibility(View.GONE);
            return false;
        }
        // A JSON error stops parsing at the failing entry. Earlier entries stay in list and pno is
        // left unchanged, so the same page is requested again.
        public boolean processResult(JSONObject ret){
            try{
                if(ret != null && ret.getBoolean("ret")){
                    JSONArray jarr = ret.getJSONArray("list");
                    if(list == null){
                        list = new ArrayList<PindaoMemInfo>();
                    }
                    for(int i= 0; i < jarr.length(); i++){
                        final JSONObject tmp = jarr.getJSONObject(i);
                        final PindaoMemInfo info = new PindaoMemInfo();
                        info.uid = tmp.getString("uid");
                        info.name = tmp.getString("name");
                        info.distance = tmp.getLong("distance");
                        info.tx_id = tmp.getString("tx_id");
                        info.jiaTime = tmp.getLong("save_time");

                        // The callback replaces info.tx with the loaded bitmap and refreshes
                        // whichever adapter is current when it arrives.
                        info.tx = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id, new SelnotiaLoadImageCallback(){
                            public void loadedImage(Bitmap tm){
                                if(tm != null){
                                    info.tx = new MyBitmapDrawable(tm);
                                    if(adapter != null){
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }));
                        info.tx = (info.tx == null) ? new MyBitmapDrawable(txUtil.DEFAULT_IMG) : info.tx;
                        list.add(info);
                    }//for
                    // A page shorter than page_len is the last one: 37 entries with page_len 100
                    // sets pno to -2, while a full 100 advances pno for the next request.
                    if(jarr.length() < page_len){
                        pno = -2;
                    }
                    else{
                        pno++;
                        loadingStatus.showLoadingMore();
                    }
                }//if
            }catch(Exception e){
                e.printStackTrace();
            }//try
            return false;
        }

        public void preLoad(){
            // Count taken before the request; updateUi reads it to choose between the full-screen
            // error and the footer error.
            last_item_cnt = (list != null) ? list.size() : 0;
            loadResultView.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            loadingStatus.hideAllView();
            // The centered loading view is used only for the first page; later pages show progress
            // in the footer.
            if(last_item_cnt <= 0){
                loading.setVisibility(View.VISIBLE);
            }
            else{
                loadingStatus.showLoading();
            }
        }
    };

    void notifyAdapter(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    boolean bShowTextImg = false;

    /**延时50毫秒，再显示或隐藏可视ImageText对象**/
    void delayShowOrHideTextImgs(){
        MyLog.d(tag,"delayShowOrHideTextImgs-bShowTextImg:"+bShowTextImg);
        // bShowTextImg allows only one delayed run to be pending. It is cleared when that run
        // fires, or at once if postDelayed reports the Runnable was not queued.
        if(!bShowTextImg){
            bShowTextImg = true;
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one.
            boolean bRet = new Handler().postDelayed(new Runnable(){
                public void run(){
                    showOrHideTextViewImg();
                    bShowTextImg = false;
                }
            }, 50);
            if(!bRet)
                bShowTextImg = false;
        }

    }
    void setHide(int pos, boolean hideFlag){

    }

    void showOrHideTextViewImg(){
        // Rows within three of the visible range count as near. For example, visible 1..5 with 20
        // visitors clamps to 0..8 shown and 9..19 hidden, with bounds limited to 0..size-1.
        final int start = listView.getFirstVisiblePosition() - 3;
        final int end = listView.getLastVisiblePosition() + 3;
        if(list == null || list.size() == 0)
            return;
        int size = list.size();
        int tmpStart = start < 0 ? 0 : start;
        int tmpEnd = end >= size ? size - 1 : end;
        tmpEnd = tmpEnd < 0 ? 0 : tmpEnd;

        for(int i = 0 ; i < tmpStart && i < size; i++){
            setHide(i, true);
        }
        for(int i = tmpStart ; i <= tmpEnd && i < size; i++){
            setHide(i, false);
        }
        for(int i = tmpEnd + 1; i < size; i++){
            setHide(i,  true);
        }

        notifyAdapter();
    }


    /**
     * A null bitmap clears tx; otherwise tx wraps the bitmap. The adapter refresh is posted to
     * updateUiHandler so it runs on that handler's thread.
     */
    class LoadTxImageCallback implements SelnotiaLoadImageCallback{
        LBbsPostInfo info = null;

        public LoadTxImageCallback(LBbsPostInfo info){
            this.info = info;
        }

        public void loadedImage(final Bitmap bm){
            if(info == null)
                return;

            if(bm == null){
                info.tx = null;
            }
            else{
                Drawable bmp = new MyBitmapDrawable(bm);
                info.tx = bmp;
            }
            updateUiHandler.post(new Runnable(){
                public void run(){
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        }
    }

    /**
     * Thread that just runs the given Runnable; updateUi uses it to keep regrouping off the UI
     * thread.
     */
    class BackgroundProcessor extends Thread{
        Runnable backRun = null;
        public BackgroundProcessor(Runnable run){
            backRun = run;
        }

        public  void run(){
            backRun.run();
        }
    }
}
