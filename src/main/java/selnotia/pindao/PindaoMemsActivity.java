/*
 * Shows a paged, pull-to-refresh list of members for the item whose id and kind arrive in the
 * launching intent. Each fetch posts ibg_udid, id, kind, an offset of pno * page_len and page_len
 * to a JSON endpoint. The reply comes back on the main thread through updateUiHandler, where
 * getFriendsList appends its rows to userList and updateUI rebinds the list. The title refresh
 * button, the refresh view and pull-to-refresh all call reInitPos before getNearbyUsers, so the
 * list is emptied and replies to older requests are dropped. Scrolling to the last row requests
 * the next page until pno becomes -2, and tapping a row opens that member's home page.
 */
package selnotia.pindao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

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
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoMemsActivity extends SelnotiaBaseActivity 
    implements OnScrollListener, OnItemClickListener, CSShareLayout.CSShareLinsenter{

    public static String tag = "UserFriendReqList-TAG";
    /**
     * Static, so it is shared by every instance in the process: the toast about falling back to
     * stored location appears at most once until the process restarts.
     */
    static boolean bCheckLocFlag = false;

    private PullToRefreshListView listView; 
    private PindaoMemAdapter   userAdapter;

    /**
     * Null before the first successful reply and again after each reInitPos, so readers must check
     * for null.
     */
    private List<PindaoMemInfo> userList;

    protected Intent intent = null;
    String id;
    String kind = null;

    Drawable nmBmp = null;
    LinearLayout loading = null;
    TextView loadText = null;

    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;

    /**
     * Latest reply; it is assigned on the main thread just before mUpdateResults runs.
     */
    JSONObject retJson = null;

    double gps_lng = 0;
    double gps_lat = 0;
    String  loc_addr = null;

    boolean bLoading = false;
    boolean bSetDataing = false;
    /**
     * Each request captures this value, and reInitPos increments it, so a reply whose captured
     * value no longer matches is ignored.
     */
    int reqSeq = 0;

    /**
     * Zero-based page index, with -2 meaning no further pages; the request offset is pno *
     * page_len, e.g. pno 2 gives begin 30.
     */
    int pno = 0;
    int page_len = 15;
    /**
     * Row count before the current request; updateUI uses it to choose the scroll position and to
     * decide whether a failure shows the error view.
     */
    int last_item_cnt = 0;

    TouxiangUtil txUtil = null;

    /**
     * Set only by the pull gesture, so onRefreshComplete is called only when the pull header is
     * actually showing.
     */
    boolean bPullRefresh = false;

    TitleLayout titleLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.list_comm_pull2refresh);

        intent = getIntent();

        id = intent.getStringExtra("id");
        kind = intent.getStringExtra("kind");

        nmBmp = getResources().getDrawable(R.drawable.nm);

        txUtil = new TouxiangUtil(this);

        initTitleArea();

        initWidget();

        reInitPos();
        getNearbyUsers();
    }

    /**
     * Returns null until initTitleArea has assigned titleLayout.
     */
    public PortalInfo getPortalInfo(){
        if(titleLayout == null){ return null; }
        return CSInnerPage.getPortalInfo("频道道友");
    }

    void initTitleArea(){

        titleLayout = (TitleLayout)this.findViewById(R.id.title_area);
        titleLayout.setTitle("频道道友");
        titleLayout.setRefreshListener(new OnClickListener(){
                public void onClick(View v){
                     reInitPos();
                     getNearbyUsers();
                }
            });
        titleLayout.setShareListener(this);
        titleLayout.setRetListener(new OnClickListener(){
                public void onClick(View v){
                   finish();
                }
            });

        titleLayout.setVisiable(true, false, true); 
    }


    void initWidget(){

        listView = (PullToRefreshListView)findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setOnRefreshListener(new  PullToRefreshListView.OnRefreshListener() {
                public void onRefresh() {
                    bPullRefresh = true;
                    reInitPos();
                    getNearbyUsers();
                }
            });
 
       loading = (LinearLayout)findViewById(R.id.loading);
       loadText = (TextView)findViewById(R.id.loadText);
       loadResultView = findViewById(R.id.load_result);
       retText = (TextView)findViewById(R.id.ret_info);
       refreshView = findViewById(R.id.refresh);
       refreshView.setOnClickListener(new OnClickListener(){
               public void onClick(View v){
                   reInitPos();
                   getNearbyUsers();
               }
           });
    }

    /**
     * Empties the old rows through the old adapter first so the screen clears at once; the next
     * reply then builds a fresh list and adapter.
     */
    void reInitPos(){

        if(userList != null && userAdapter != null){
            userList.clear();
            userAdapter.notifyDataSetChanged();
        }

        userList = null;
        userAdapter = null;

        pno = 0;
        last_item_cnt = 0;
        reqSeq += 1;
        // Clearing bLoading allows a new request at once even while one is in flight; the reqSeq
        // bump above makes that older reply be ignored.
        bLoading = false;
    }//end reInitPos
    
    /**
     * Each application value is read in its own try, so a missing or non-Double value leaves that
     * field as it was and the other reads still run.
     */
    void getLocInfo(){

       SelnotiaApplication app = (SelnotiaApplication)getApplication();

       try{
           gps_lng = (Double)app.get("gps_lng");
       }catch(Exception ex){
           MyLog.d(tag, 
                   "" + (ex != null ? ex.getLocalizedMessage() : "null")
                   );
       }
       
       try{
           gps_lat = (Double)app.get("gps_lat");
       }catch(Exception ex){
           MyLog.d(tag, 
                   "" + (ex != null ? ex.getLocalizedMessage() : "null")
                   );
       }

       try{
           loc_addr = (String)app.get("loc_addr");
       }catch(Exception ex){
           MyLog.d(tag, 
                   "" + (ex != null ? ex.getLocalizedMessage() : "null")
                   );
       }
      
       // Coordinates near zero count as no fix, e.g. 0.03 and 0.05 sum to 0.08, so the last values
       // stored in db_handler are used instead.
       if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
           MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
           String str_lng = db_handler.queryOnlyValue("gps_lng");
           String str_lat = db_handler.queryOnlyValue("gps_lat");
           double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0.0;
           double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0.0;
           loc_addr = db_handler.queryOnlyValue("loc_addr");

           // Stored values are applied only when both strings exist; one that is present but not a
           // valid double becomes 0.0.
           if(str_lng != null && str_lat != null){
               gps_lng = d_lng;
               gps_lat = d_lat;
               // A null address, the text "null" or anything shorter than three characters is
               // replaced with the unknown-place text.
               loc_addr = loc_addr != null && 
                   !loc_addr.equals("null") && 
                   loc_addr.length() >= 3 ? loc_addr : "未知地点";

               String locInfo = loc_addr + 
                   "(" + MyFormat.getDoubleScaleVal(d_lng, 2) +
                   "," + MyFormat.getDoubleScaleVal(d_lat, 2) + ")";

               if(!bCheckLocFlag){
                   Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + locInfo, Toast.LENGTH_LONG).show();
               }
               bCheckLocFlag = true;
           }
       }

        String locInfo = loc_addr != null && 
            !loc_addr.equals("null") && 
            loc_addr.length() >= 3 ? loc_addr : "未知地点";

        locInfo += 
            "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) +
            "," + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
   }


    private void getNearbyUsers() {

        // The last page was already received, so no request is sent; only a running pull refresh
        // is ended.
        if(pno == -2){
            if(bPullRefresh) listView.onRefreshComplete();
            bPullRefresh = false;
            return;
        }

        // onScroll calls this repeatedly while the last row is visible; bLoading lets only one
        // request run until mUpdateResults or reInitPos clears it.
        if(bLoading) return;
        bLoading = true;
        // Captured now so the callback can tell whether reInitPos ran while the request was
        // pending.
        final int seq = reqSeq;

        getLocInfo();

        // Remembered before the reply appends rows, e.g. 15 after the first page.
        last_item_cnt = userList == null ? 0 : userList.size();
        loading.setVisibility(View.VISIBLE);
        loadResultView.setVisibility(View.GONE);

        HttpAsyn asyn = new HttpAsyn(db_handler);
        asyn.getJsonByPostFunc(R.string.pindao_mem_list_url, new HttpAsynCallback(){

                @Override
                public void dealWithData(final JSONObject json){
                    updateUiHandler.post(new Runnable(){
                            public void run(){
                                // Stale reply from before a reset; bLoading is left alone because
                                // reInitPos already cleared it.
                                if(seq != reqSeq) return;
                                retJson = json;
                                mUpdateResults.run();
                            }
                        });
                }
            }, new Object[]{"uid", ibg_udid, "id", id, "kind", kind,
                            "begin", pno * page_len, "plen", page_len }
            );
        }//end getNearbyUsers

    final Handler updateUiHandler = new Handler();
    /**
     * Parses before rendering so updateUI sees the new rows; clearing bLoading afterwards
     * re-enables paging from onScroll.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            getFriendsList();
            updateUI();
            loading.setVisibility(View.GONE);
            bLoading = false;
            if(bPullRefresh)listView.onRefreshComplete();
            bPullRefresh = false;
        }
    };

    int minDistance = Integer.MAX_VALUE;

    /**
     * On success a new adapter is bound over the whole list and the view jumps to last_item_cnt,
     * e.g. 15 after a first page of 15, or 1 on the first page.
     */
    void updateUI(){
        try{
            if(retJson != null && retJson.getBoolean("ret")){
                userAdapter = new PindaoMemAdapter(this, userList);
                listView.setAdapter(userAdapter);
                listView.setOnItemClickListener(this);
                listView.setOnScrollListener(this);
                int i = last_item_cnt <= 0 ? 1 : last_item_cnt;
                if(userList != null && userList.size() > 0) {
                    listView.setSelection(i);
                }
            }else{
                // A failure on the first page shows the error view with the server msg; on later
                // pages it shows nothing, and only a not_have flag ends paging.
                if(last_item_cnt <= 0){
                    String s = retJson != null ? "原因："+ retJson.getString("msg") : "";
                    retText.setText("无法获取数据!" + s);
                    loadResultView.setVisibility(View.VISIBLE);
                }else if(retJson != null && retJson.getBoolean("not_have")){
                    pno = -2;
                }
            }
        }catch(Exception ex){
           MyLog.d(tag, 
                   "" + (ex != null ? ex.getLocalizedMessage() : "null")
                   );
        }
    }//end updateUI

    /**
     * Appends the reply's rows to userList, creating it on the first page, and advances pno: a
     * page shorter than page_len, e.g. 9 rows, sets pno to -2, while a full page of 15 moves to
     * the next page.
     */
    public void getFriendsList(){

        JSONObject json = retJson;
        if(json != null){
            try{
                if(json.getBoolean("ret")){
                    JSONArray jarr = json.getJSONArray("list");

                    if(userList == null){
                        userList = new ArrayList<PindaoMemInfo>();
                    }

                    for(int i = 0; i < jarr.length(); i += 1){
                        JSONObject tmp = jarr.getJSONObject(i);
                        PindaoMemInfo info = new PindaoMemInfo();

                        // jia_time is optional; without it jiaTime keeps its default.
                        try{
                            info.jiaTime = tmp.getLong("jia_time");
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                        info.uid = tmp.getString("uid");
                        info.name = tmp.getString("name");
                        info.nmBmp = nmBmp;

                        info.tx_id = tmp.getString("tx_id");
                        info.bCreator = false;

                        // Both values share one try: if creator is absent, create_time is not read
                        // and bCreator stays false; if creator is true but create_time is absent,
                        // bCreator stays true.
                        try{
                           info.bCreator = tmp.getBoolean("creator");
                           info.createTime = tmp.getLong("create_time");
                        }catch(Exception ex){
                        }

                        // A tx_id of null or "0" means no avatar; otherwise the drawable wraps
                        // what getTxBmp returns now, and LoadImageCallback replaces it when the
                        // image arrives.
                        info.tx = info.tx_id == null || info.tx_id.equals("0") ? 
                            null : new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id, new LoadImageCallback(info))); 


                        userList.add(info);
                    }
                    if(jarr.length() < page_len){
                        pno = -2;
                    }else{
                        pno += 1;
                    }
                }//end if ... ret
            }catch(Exception ex){
                // Rows parsed before the error stay in userList and pno is not advanced, so the
                // same page can be requested again.
                bLoading = false;
                MyLog.d(tag,
                        "" + ex.getMessage()
                        );
            }
        }//end if .. json
    }//end getFriendsList


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyLog.d(tag, "pos:" + position );
        // The list position is one higher than the userList index, matching the selection fallback
        // of 1 in updateUI.
        PindaoMemInfo info = userList.get(position - 1);

        Intent i = new Intent(this, LbbsUserHomeActivity.class);

        i.putExtra("uid", info.uid);
        i.putExtra("name", info.name);
        i.putExtra("tx_id", info.tx_id);

        startActivity(i);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  
                         int totalItemCount) {


        // Fires whenever the last row is visible, often many times per scroll; the bLoading check
        // in getNearbyUsers keeps it to one request at a time.
        if( (firstVisibleItem + visibleItemCount == totalItemCount) && 
            totalItemCount != 0
            ) {

            if(userList == null || userList.size() <= 0){  return; }
            if(pno == -2){ return; }

            getNearbyUsers();
        }        
    } 

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }//end onScrollStateChanged


    /**
     * Swaps in a member's avatar once its image is ready; a null bitmap removes the avatar. The
     * adapter refresh is posted through updateUiHandler, which was created with the activity, so
     * it runs on the main thread.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback {

        PindaoMemInfo info = null;
        public LoadImageCallback(PindaoMemInfo _info){
            info = _info;
        }

        public void loadedImage(Bitmap bm){
            if(info != null){
                if(bm == null){
                    info.tx = null;
                }else{
                    info.tx = new MyBitmapDrawable(bm);
                }

                updateUiHandler.post(
                    new Runnable(){

                        public void run(){
                            // userAdapter is null between reInitPos and the next successful reply;
                            // the refresh is skipped, and the updated row then belongs to a
                            // discarded list.
                            if(userAdapter != null)userAdapter.notifyDataSetChanged();
                        }
                    }
                );
            }
        }
    }

}//end cls
