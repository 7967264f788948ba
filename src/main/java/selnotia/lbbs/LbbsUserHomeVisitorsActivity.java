/*
 * Shows the list of visitors to one user's home page, fetched from the server in pages of 100 and
 * grouped into "today", "yesterday" and "before yesterday" sections by each visit's save_time.
 * onCreate and onNewIntent both run init, which reads the uid, name and tx_id extras, wires the
 * widgets and title, binds an empty adapter, then 50 ms later resets paging, requests the first
 * page and records the visit in the history cache. The memsLisenter callbacks do three jobs:
 * preLoad shows a spinner, processResult appends parsed visitors to list and advances pno, and
 * updateUi regroups list into dtList on a worker thread before swapping in a fresh adapter. Paging
 * state lives in the shared fields list, dtList, adapter, pno and last_item_cnt, and pno == -2
 * stops further requests.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.UserPortal;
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

public class LbbsUserHomeVisitorsActivity extends LbbsBaseActivity implements CSShareLayout.CSShareStrLinsenter
{
    public static String tag="LbbsUserHomeVisitorsActivity-TAG";
    /**
     * Static, so it is shared by every instance of this activity and the stale-location toast
     * appears at most once while the class stays loaded.
     */
    static boolean bCheckLocFlag = false;
    /**
     * Raw visitors gathered across all pages; reInitPos sets it to null and processResult creates
     * it again.
     */
    private ArrayList<PindaoMemInfo> list;
    /**
     * Sections built from list by setPdListView; each holds the visitors whose save time falls in
     * one day range.
     */
    private ArrayList<LbbsMainMemDTListInfo> dtList;
    private LbbsMainMemDTListAdapter adapter = null;
    int lastItemCnt = 0;
    int scrolledX = 0, scrolledY = 0;
    ListView listView;
    String uid = null, name = null,tx_id = null;
    Drawable nmBmp = null;
    View postLabelArea = null;
    View[] postLabels = new View[3];
    LoadingStatusLayout loadingStatus = null;
    View loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    View newPostBtn = null;
    /**
     * getLocInfo treats a pair whose absolute values sum below 0.1 as missing and falls back to
     * stored values.
     */
    double gps_lng = 0.0, gps_lat = 0.0;
    String loc_addr = null;
    String kind = null;
    /**
     * pno is the next page index, or -2 once the last page has arrived; last_item_cnt is the
     * number of items held before the current request.
     */
    int pno = 0, page_len = 100, last_item_cnt = 0;
    TouxiangUtil txUtil = null;
    CommCutImgUtil commImgUtil = null, bigImgUtil = null;
    NetApi netApi = null;
    boolean bPullRefresh = false;
    ScreenUtil screenUtil = null;
    /**
     * Created when the activity object is constructed, so its posts run on that thread's looper.
     */
    final Handler updateUiHandler = new Handler();
    TitleLayout titleLayout = null;
    boolean bLoading = false;
    JSONObject retJson = null;

    /**
     * Runs one Runnable on a new thread; updateUi uses it so the regrouping in setPdListView
     * happens off the handler thread.
     */
    class BackgroundProcessor extends Thread
    {
        Runnable backRun = null;
        public BackgroundProcessor(Runnable run)
        {
            backRun = run;
        }
        public void run()
        {
            backRun.run();
        }
    }

    NetApi.NetApiListener memsLisenter = new NetApi.NetApiListener()
    {
        public boolean updateUi(JSONObject json)
        {
            try
            {
                loading.setVisibility(View.GONE);
                loadingStatus.hideAllView();

                // getBoolean throws when "ret" is absent, which skips straight to the catch block
                // and shows no error text.
                if(json != null && json.getBoolean("ret"))
                {
                    // The grouping and the new adapter are built on the worker thread, and only
                    // the list view swap is posted back through netApi's handler.
                    BackgroundProcessor bp = new BackgroundProcessor(new Runnable(){
                        public void run(){
                            setPdListView();
                            adapter = new LbbsMainMemDTListAdapter(LbbsUserHomeVisitorsActivity.this, dtList, screenUtil);

                            netApi.updateUiHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    // Saving and restoring the list view state keeps the scroll
                                    // position across the adapter replacement.
                                    Parcelable state = listView.onSaveInstanceState();
                                    listView.setAdapter(adapter);
                                    listView.onRestoreInstanceState(state);
                                    // Only a list holding exactly one page jumps to the top: after
                                    // the first page list.size() is 100, but after the second it
                                    // is 200 and the position is kept.
                                    if(list != null && list.size() == page_len)
                                        listView.setSelection(0);

                                    // Any pno other than -2 means another page may exist, so the
                                    // "load more" footer is shown.
                                    if(pno != -2)
                                        loadingStatus.showLoadingMore();
                                }
                            });
                        }
                    });

                    bp.start();
                }
                else
                {
                    loadingStatus.hideAllView();

                    // Nothing was shown before this request, so the error replaces the whole list
                    // and a UserFeedAdapter built with null clears it.
                    if(last_item_cnt <= 0)
                    {
                        String ret = "";
                        if(json != null)
                            ret = "原因："+json.getString("msg");

                        retText.setText("无法获取访客列表."+ret);
                        loadResultView.setVisibility(View.VISIBLE);
                        listView.setAdapter(new UserFeedAdapter(LbbsUserHomeVisitorsActivity.this, null));
                    }
                    else
                    {
                        // A "not_have" flag marks the end of the data; if the key is missing,
                        // getBoolean throws and the catch block runs instead.
                        if(json != null && json.getBoolean("not_have"))
                        {
                            pno = -2;
                            loadingStatus.hideAllView();
                        }
                        else
                        {
                            String s = "";
                            if(json != null)
                                s = "原因："+json.getString("msg");

                            loadingStatus.showResultView("无法获取访客列表."+s);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
            }

            // Repeated after the try block so the spinner is hidden even when parsing threw.
            loading.setVisibility(View.GONE);
            return false;
        }

        public boolean processResult(JSONObject json)
        {
            try
            {
                // Each visitor needs uid, name, distance, tx_id and save_time; a missing key
                // throws, so entries parsed before it stay in list and pno is not advanced.
                if(json != null && json.getBoolean("ret"))
                {
                    JSONArray jarr = json.getJSONArray("list");
                    // list is null after reInitPos, so the first page after a reset creates it.
                    if(list == null)
                        list = new ArrayList<PindaoMemInfo>();

                    for(int i=0; i < jarr.length(); i++)
                    {
                        final JSONObject tmp = jarr.getJSONObject(i);
                        final PindaoMemInfo info = new PindaoMemInfo();
                        info.uid = tmp.getString("uid");
                        info.name = tmp.getString("name");
                        info.distance = tmp.getLong("distance");
                        info.tx_id = tmp.getString("tx_id");
                        info.jiaTime = tmp.getLong("save_time");
                        // A bitmap returned right away is used at once; the callback sets info.tx
                        // later when a bitmap arrives and refreshes whatever adapter is current
                        // then.
                        Bitmap bmp = txUtil.getBitmapFromImgid(info.tx_id, new SelnotiaLoadImageCallback()
                        {
                            public void loadedImage(Bitmap bitmap)
                            {
                                if(bitmap != null)
                                {
                                    info.tx = new MyBitmapDrawable(bitmap);
                                    if(adapter != null) adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        info.tx = bmp == null ? null : new MyBitmapDrawable(bmp);
                        // Falls back to the default portrait when no bitmap is available yet.
                        info.tx = info.tx == null ? new MyBitmapDrawable(txUtil.DEFAULT_IMG) : info.tx;
                        list.add(info);
                    }

                    // A short page ends paging: 37 entries gives pno = -2, while exactly 100
                    // advances pno, and the next request returns 0 entries, which then sets -2.
                    if(jarr.length() < page_len)
                        pno = -2;
                    else
                    {
                        pno++;
                        loadingStatus.showLoadingMore();
                    }
                }
            }
            catch(Exception ex){ ex.printStackTrace(); }

            return false;
        }

        // The count taken here decides the spinner: an empty list gets the full-screen spinner,
        // otherwise the footer shows a loading state, and updateUi uses the same count to choose
        // how errors are shown.
        public void preLoad()
        {
            last_item_cnt = list != null ? list.size() : 0;
            loadResultView.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            loadingStatus.hideAllView();

            if(last_item_cnt <= 0)
                loading.setVisibility(View.VISIBLE);
            else
                loadingStatus.showLoading();
        }
    };

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.lbbs_main_mem_list_grid);

        nmBmp = getResources().getDrawable(R.drawable.nm);
        commImgUtil = new CommCutImgUtil(this, 200, 200);
        netApi = new NetApi(this);
        netApi.setListener(memsLisenter);
        screenUtil = new ScreenUtil(this);
        ScreenUtil.getScreenWidth(this);
        txUtil = new TouxiangUtil(this);
        commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);

        init();
    }

    /**
     * Extras are read first because the title uses name and the request uses uid, and initWidget
     * must run before setEmptyPostList because it assigns listView; the network work is posted so
     * it runs after init returns.
     */
    void init()
    {
        getIntentInfo();
        initWidget();
        initTitleArea();
        setEmptyPostList();
        updateUiHandler.postDelayed(new Runnable(){public void run(){getNetData(); saveHistoryCs(); }}, 50);
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntentInfo read the new extras when init runs again.
        setIntent(intent);
        init();
    }

    void getIntentInfo()
    {
        Intent i = getIntent();
        uid = i.getStringExtra("uid");
        name = i.getStringExtra("name");
        tx_id = i.getStringExtra("tx_id");
    }

    /**
     * Clears the list and resets pno to 0 before requesting, so a title refresh reloads from the
     * first page.
     */
    void getNetData()
    {
        MyLog.d(tag, "into getNetData");
        reInitPos();
        getNextNetData();
    }

    final static int ALBUM_LIST_DIVIDER_HEIGHT = 0;
    /**
     * The argument only chooses between no divider (0) and a 1.6 dip divider; any nonzero px gives
     * 1.6 dip, not px.
     */
    void setListViewDividerHeight(int px)
    {
        int h = px;
        Parcelable state = listView.onSaveInstanceState();
        if(h != 0)
            h = ScreenUtil.dip(this, 1.6);

        listView.setDividerHeight(h);
        listView.onRestoreInstanceState(state);
    }

    void getNextNetData()
    {
        setListViewDividerHeight(ALBUM_LIST_DIVIDER_HEIGHT);
        getMems();
    }

    /**
     * Logged in means the stored login_phone equals the stored ibg_udid; the call also overwrites
     * the inherited ibg_udid field.
     */
    boolean checkLogined()
    {
        String str =db_handler.queryOnlyValue("login_phone");
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        MyLog.d(tag, "udid:"+str+" ibg_udid:"+ibg_udid);

        if(str == null || ibg_udid == null || !str.equals(ibg_udid))
            return false;
        else
            return true;
    }

    void initWidget()
    {
        listView = (ListView)findViewById(R.id.list);
        // Footer views accumulate on each addFooterView, and init can run again from onNewIntent,
        // so the footer is added only once.
        if(loadingStatus == null)
        {
            loadingStatus = new LoadingStatusLayout(this);
            listView.addFooterView(loadingStatus);
        }
        // All three retry paths load the next page at the current pno rather than resetting.
        loadingStatus.setRefreshListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getNextNetData();
            }
        });
        loadingStatus.setLoadingMoreListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getNextNetData();
            }
        });

        loading = findViewById(R.id.loading);
        loadText = (TextView)findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getNextNetData();
            }
        });
    }

    /**
     * After one second, adds this user's portal string with the current time in seconds to the
     * history cache and forces it to be saved.
     */
    void saveHistoryCs()
    {
        updateUiHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
                historyCs.addHeader(new CSHistoryInfo(getPortalStr(), System.currentTimeMillis()/1000));
                MyLog.d(tag, "force-save-cs:"+historyCs.forceSaveHistorys());
            }
        }, 1000);
    }

    void setEmptyPostList()
    {
        // The old list is cleared only when an adapter exists, and a new empty list, section list
        // and adapter are then bound so the view shows nothing.
        if(list != null && adapter != null)
            list.clear();

        list = new ArrayList<PindaoMemInfo>();
        dtList = new ArrayList<LbbsMainMemDTListInfo>();

        adapter = new LbbsMainMemDTListAdapter(LbbsUserHomeVisitorsActivity.this, dtList, screenUtil);
        listView.setAdapter(adapter);
    }

    public String getPortalStr(){
        return UserPortal.getUserPortalStr(tx_id, name, uid);
    }

    String getNullStr(String str)
    {
        if(str == null)
            return "";
        else
            return str;
    }

    void initTitleArea()
    {
        titleLayout = (TitleLayout) findViewById(R.id.title_area);
        titleLayout.setTitle(getNullStr(name)+"的访客");
        titleLayout.setRefreshListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getNetData();
            }
        });
        titleLayout.setVisiable(true, false, true);
        titleLayout.setShareStrListener(this);
    }

    void reInitPos()
    {
        if(list != null && adapter != null)
            list.clear();

        // Binds an empty adapter to the view first, then nulls list and adapter so processResult
        // starts a new list and image callbacks skip notifying until updateUi sets a new adapter.
        setEmptyPostList();
        list = null;
        adapter = null;

        pno = 0;
    }

    void getLocInfo()
    {
        SelnotiaApplication app = (SelnotiaApplication)getApplication();

        // A failure reading or casting any value is logged and leaves that field's previous value.
        try
        {
            gps_lng  = (Double)app.get("gps_lng");
        }
        catch(Exception ex)
        {
            MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
        }

        try
        {
            gps_lat  = (Double)app.get("gps_lat");
        }
        catch(Exception ex)
        {
            MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
        }

        try
        {
            loc_addr = (String)app.get("loc_addr");
        }
        catch(Exception ex)
        {
            MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
        }

        // For example 0.03 and 0.05 sum to 0.08, below 0.1, so the stored values are used; stored
        // strings that are not numbers become 0.0.
        if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1)
        {
            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");

            double lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0.0;
            double lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0.0;
            loc_addr = db_handler.queryOnlyValue("loc_addr");
            // Coordinates are replaced only when both stored strings exist, though loc_addr was
            // already overwritten from the database above.
            if(str_lng != null && str_lat != null)
            {
                gps_lng = lng;
                gps_lat = lat;
                // An address that is null, the text "null", or shorter than 3 characters is
                // replaced with the unknown-place text.
                loc_addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" :loc_addr;

                String statusInfo = loc_addr+"("+MyFormat.getDoubleScaleVal(lng, 2)+","+MyFormat.getDoubleScaleVal(lat, 2)+")";
                if(!bCheckLocFlag)
                {
                    Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+statusInfo, Toast.LENGTH_LONG).show();
                }
                bCheckLocFlag = true;
            }
        }

        String addr_val = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" :loc_addr;
        String statusInfo = addr_val+"("+MyFormat.getDoubleScaleVal(this.gps_lng, 3)+","
            +MyFormat.getDoubleScaleVal(this.gps_lat, 3)+")";
    }

    void getMems()
    {
        // pno == -2 marks that the last page has already been loaded
        if(pno == -2)
        {
            bPullRefresh = false;
            loadingStatus.hideAllView();
        }
        else
        {
            // Location is refreshed before every page request because it is sent with each one.
            getLocInfo();

            // begin is pno times page_len, so pno 2 requests entries from 200 with 100 per page.
            netApi.postApi(R.string.sns_user_home_visitors_url,
                          new Object[]{"uid", uid,
                                       "begin", (pno*page_len),
                                       "plen", page_len,
                                       "gps_lng", (gps_lng),
                                       "gps_lat", (gps_lat),
                                       "addr", loc_addr});
        }
    }

    /**
     * Keeps entries whose jiaTime lies in (maxLen, minLen]; despite the names, minLen is the upper
     * bound. For example minLen = now and maxLen = the today value select visits after that value
     * up to now.
     */
    ArrayList<PindaoMemInfo> getDtData(ArrayList<PindaoMemInfo> list, long minLen, long maxLen)
    {
        ArrayList<PindaoMemInfo> ret = new ArrayList<PindaoMemInfo>();
        for(int i=0; list != null && i < list.size(); i++)
        {
            PindaoMemInfo info = list.get(i);
            long len = info.jiaTime;
            if(len > maxLen && len <= minLen)
            {
                ret.add(info);
            }
        }

        return ret;
    }

    /**
     * Bounds run from now down to the today value, the yesterday value and Integer.MIN_VALUE, all
     * in seconds; each pass uses the previous lower bound as its upper bound, so the three ranges
     * do not overlap and entries later than now fall in none.
     */
    public void setPdListView()
    {
        long maxLen = System.currentTimeMillis()/1000;

        long[] lens = new long[]{
            TimeTool.getToday().getTimeInMillis()/1000,
            TimeTool.getYesterday().getTimeInMillis()/1000,
            Integer.MIN_VALUE,
        };

        String[] tips = new String[]{
            "今天",
            "昨天",
            "昨天之前",
        };

        dtList = new ArrayList<LbbsMainMemDTListInfo>();
        for(int i=0; i < lens.length; i++)
        {
            long minLen = maxLen;
            maxLen = lens[i];
            LbbsMainMemDTListInfo info = new LbbsMainMemDTListInfo();
            info.tips = tips[i];
            // maxDistance stores the section's lower time bound.
            info.maxDistance = maxLen;
            info.data = getDtData(list, minLen, maxLen);
            dtList.add(info);

            MyLog.d(tag, "dtlist-tips:"+info.tips+" data-size:"+(info.data!=null?info.data.size():0));
        }


        // Walks backwards so removing an empty section does not shift the indices still to be
        // visited.
        for(int i=dtList.size()-1; i >= 0; i--)
        {
            LbbsMainMemDTListInfo info = dtList.get(i);
            if(info.data == null || info.data.size() == 0)
                dtList.remove(info);
        }
    }

    void notifyAdapter()
    {
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    boolean bShowTextImg = false;
    /**
     * Debounces the refresh: while a run is pending further calls do nothing, and the flag is
     * cleared after the run or at once if posting fails.
     */
    void delayShowOrHideTextImgs()
    {
        MyLog.d(tag, "delayShowOrHideTextImgs-bShowTextImg:"+bShowTextImg);
        if(!bShowTextImg)
        {
            bShowTextImg = true;
            boolean bRet = new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    showOrHideTextViewImg();
                    bShowTextImg = false;
                }
            }, 50);
            if(!bRet)
                bShowTextImg = false;
        }
    }


    void setHide(int pos, boolean hide)
    {
    }

    /**
     * Marks positions within three rows of the visible range as shown and the rest as hidden; with
     * first 10, last 15 and 12 items the window becomes 7 to 11.
     */
    void showOrHideTextViewImg()
    {
        int start = listView.getFirstVisiblePosition()-3;
        int end = listView.getLastVisiblePosition()+3;
        if(list == null || list.size() == 0) return;
        int size = list.size();
        if(start < 0) start = 0;
        if(end >= size) end = size-1;
        if(end < 0) end = 0;

        for(int i=0; i < start && i < size; i++)
            setHide(i, true);

        for(int i=start; i <= end && i < size; i++)
            setHide(i, false);

        for(int i=end+1; i < size; i++)
            setHide(i, true);

        notifyAdapter();
    }

    /**
     * Stores the loaded portrait, or null on failure, on a post, then posts the adapter refresh
     * through updateUiHandler so the notification happens on that handler's thread.
     */
    class LoadTxImageCallback implements SelnotiaLoadImageCallback {
        LBbsPostInfo info = null;
        public LoadTxImageCallback(LBbsPostInfo info)
        {
            this.info = info;
        }

        public void loadedImage(Bitmap bm)
        {
            if(info != null)
            {
                if(bm == null)
                {
                    info.tx = null;
                }
                else
                {
                    Drawable bmp = new MyBitmapDrawable(bm);
                    info.tx = bmp;
                }

                updateUiHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
