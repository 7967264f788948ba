/*
 * Shows one channel's home page: its logo, description, audio intro, counters, recent posts,
 * feeds, visitors and linked channels, with follow, share, edit and link-removal actions. On
 * create, a background task loads the last saved channel JSON with its permission fields removed,
 * plus the default drawables. init() then wires the views, renders that cached copy through the
 * same listener the network uses, and requests fresh data, at once or after one second when the
 * cache already held a post list. netApiLisenter.processResult turns a response into the post,
 * feed, visitor and linked-channel lists, adopts it as pJson and saves it once; updateUi then
 * rebuilds the header from pJson and hands each list to its adapter or grid. Follow state comes
 * from a PindaoInfoCacher filled by a nested background task, so the follow button does nothing
 * until that task has built it.
 */
package selnotia.lbbs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSParser;
import selnotia.emoji.CSPindao;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.HuashuoViewActivity;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsNewsActivity.BbsNewsInfo;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoMemInfo;
import selnotia.sns.UserFeedInfo;
import com.seldefen.app.common.BackTask;
import selnotia.util.BbsPostManage;
import selnotia.util.ImageTools;
import selnotia.util.ListViewUtils;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayMiniLayout2;
import selnotia.widget.CSShareLayout;
import selnotia.widget.CardLayoutNetPd;
import selnotia.widget.ImageViewComm;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsMainCardListActivity extends LbbsBaseActivity
implements OnItemClickListener,CSShareLayout.CSShareLinsenter
{
    /**
     * Log tag for the activity's own log calls; the adapters declare tag fields of their own that
     * shadow it inside them.
     */
    public static String tag =  "LbsMainCardListActivity-TAG";
    /**
     * Static, so every instance in the process shares it; getLocInfo sets it to true once stored
     * coordinates have been used.
     */
    static boolean bCheckLocFlag = false;
    
    /**
     * Posts parsed from the response's plist array; processPList replaces the list on each call,
     * and PostAdapter and onItemClick index into it by position.
     */
    private List<LBbsPostInfo> lbbsPostList;
    private List<UserFeedInfo> bbsFeedList;
    private List<PindaoMemInfo> visitorList;
    /**
     * Linked channels from pdlist. The same list object is handed to PDAdapter, so removing an
     * entry after a delete shows up once the adapter is notified.
     */
    ArrayList< BbsNewsInfo > bbsList = null;
    
    View netPdArea = null;
    View visitorArea = null;
    View pdTipsArea = null;
    View postTipsArea = null;
    CardLayoutNetPd netPdLayout = null;
    
    protected Intent intent = null; 
    /**
     * kind and kind_id name the shown channel and come from the intent; desc is filled from the
     * response and used by the description dialog and by sharePost.
     */
    String kind,kind_id,desc="";
    String locAddr = "未知地址";
    /**
     * Comes from the intent and is passed on unchanged to the post view screen.
     */
    int label = 0;

    /**
     * Permission level from the response's pm field; -1 means none was given. It is forwarded to
     * the edit screen and to the post view screen.
     */
    int kind_pm = -1;
    /**
     * Passed into every parsed post and member info object.
     */
    Drawable nmBmp = null;
    Drawable netPdMImg;
    ImageView logoView = null;
    TextView locAddrText = null;

    View opView = null,addNetPdView = null;
    ListView listView,feedListView;
    TextView nameText,descText;
    TextView totalNumText,todayNumText,fansNumText;
    TextView postMoreText,feedMoreText,visitorMoreText;
    
    GridView visitorGridView = null;
    GridView pdGridView = null;
    View contentBodyView = null;
    AudioPlayMiniLayout2 audioPlay = null;
    View joinView,joinedView;
    /**
     * Rounded default logo, built in the first background task of onCreate and used whenever no
     * real logo can be loaded.
     */
    Drawable defaultImg = null;
    /**
     * Image id of the channel logo. It is set from the intent first, then from the response and
     * from an edit result, and read by getLogoImg and sharePost.
     */
    String img_id = null;
    
    View loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    
    JSONObject retJson = null;
    
    /**
     * Coordinates sent with every index request; they stay 0 until getLocInfo or a request-code-1
     * result sets them.
     */
    double gps_lng = 0;
    double gps_lat = 0;
    String loc_addr = null;
    boolean bLoading = false;
    boolean bSetDataing = false;
    
    /**
     * Null until the nested background task in onCreate builds it; joinListener and
     * processNetPdList check for null before using it.
     */
    PindaoInfoCacher pindaoCache = null;
    SdKeyValueDb kvdb = null;
    ScreenUtil screenUtil = null;
    TouxiangUtil txUtil = null;
    CommCutImgUtil commImgUtil = null;
    CommCutImgUtil bigImgUtil = null;
    
    /**
     * netApi carries the index request; cacheApi is handed to PindaoInfoCacher, and delNetPdApi is
     * created on the first valid long press in the linked-channel grid.
     */
    NetApi netApi = null;
    NetApi memApi = null;
    NetApi netPdApi = null;
    NetApi delNetPdApi = null;
    NetApi pdmApi = null;
    
    /**
     * Set true by setBbsInfoWidget when the response grants a pm of zero or more or marks the user
     * as creator; it gates the edit screen and link removal.
     */
    boolean bManager = false;
    
    /**
     * Latest channel JSON, first from the key-value cache and later from the network;
     * setBbsInfoWidget and getLogoImg take their data from it.
     */
    JSONObject pJson = null;
    /**
     * True when pJson holds a plist array; init reads it to delay the network request, so the
     * cached posts are shown first.
     */
    boolean hasPList = false;
    
    /**
     * Posted by init with a one-second delay when the cached JSON already had posts.
     */
    Runnable delayLoadData = new Runnable(){
        public void run() {
            getNetData();     
        }
    };
    
    View.OnClickListener showPdDescLisenter = new View.OnClickListener(){
        public void onClick(View v) {            
            // Opens a dialog with the full desc text, which setBbsInfoWidget fills from the
            // response.
            MyAlertDialog.getInstance(LbbsMainCardListActivity.this).setTitle("查看频道介绍").setMessage(desc+"").show();
        }
    };
    
    View.OnClickListener viewLbbsLisenter = new View.OnClickListener(){
        public void onClick(View v) {
            // Only a logged-in manager gets the edit screen with the permission level; everyone
            // else gets the read-only view. Both use request code 2, and onActivityResult acts
            // only when the result carries edit set to true.
            if( bManager && checkLogined() == true )
            {
                Intent i = new Intent(LbbsMainCardListActivity.this, LbbsEditActivity.class);
                i.putExtra("kind_id", kind_id);
                i.putExtra("pm", kind_pm);
                startActivityForResult(i, 2);
            }
            else
            {
                Intent i = new Intent(LbbsMainCardListActivity.this, LbbsViewActivity.class);
                i.putExtra("kind_id", kind_id);
                startActivityForResult(i, 2);
            }                      
        }
    };
    
    
    View.OnClickListener joinListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            // Follow state is unknown until the cache task in onCreate has run, so taps are
            // ignored before then.
            if( pindaoCache == null ){
                return;
            }
            // A minimal PindaoInfo with id, image, kind and title is what the cache needs to add
            // or remove this channel.
            final PindaoInfo info = new PindaoInfo();
            info.id = kind_id;
            info.img_id = img_id;
            info.kind = "huashuo_pd";
            info.title = kind;
            
            // A result of zero or more counts as joined and leads to the unfollow
            // path.
            final boolean isJiaed = pindaoCache.isJiaed(info.id,info.kind) >= 0 ? true:false;
            if( isJiaed )
            {     
                // unfollowing asks for confirmation first
                MyAlertDialog.getInstance(LbbsMainCardListActivity.this).setTitle("确定取消关注："+kind+"？")
                            .setMessage("取消关注该频道后，将无法收到该频道的最新动态！")
                            .setBtnLisenter(1, new OnClickListener(){
                                public void onClick(View v) {
                                    joinFunc(isJiaed,info);
                                }
                            })
                            .setBtnLisenter(4,null)
                            .show();
                            
            }
            else
            {
               joinFunc(isJiaed,info);
            } 
        }};
    
    /**
     * Starts false and is cleared after the first autoplay in setBbsInfoWidget; audio autoplays
     * only while it is true.
     */
    boolean bFirstStart = false;
    TitleSimpleLayout titleLayout = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Window features must be requested before setContentView, so both calls come ahead of it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
        setContentView(R.layout.lbbs_main3);
        // May finish this instance and relaunch inside the host activity; the rest of onCreate
        // still runs on the finishing instance.
        startRootView();
        nmBmp = this.getResources().getDrawable(R.drawable.nm);
        
        commImgUtil = new CommCutImgUtil(LbbsMainCardListActivity.this, 120, 120);
        // Set before the background task below, which rounds the default image with this corner
        // radius.
        commImgUtil.IMG_ROUND_PIX = 15;
        
        kvdb = new SdKeyValueDb(this);
        netApi = new NetApi(this);
        cacheApi = new NetApi(this);
        // Only netApi is switched to process data on its own thread; cacheApi and the delete API
        // keep their default.
        netApi.setProcessDataOnThread(true);
        txUtil = new TouxiangUtil(this);
        // kind_id must be known before the background task, because getOldInfoFromCache builds its
        // cache key from it.
        getIntentInfo();
        
        new BackTask(new Runnable(){

            @Override
            public void run() {
                // Loads pJson from disk and decodes the default drawables off the main thread;
                // init in the follow-up runnable relies on both.
                getOldInfoFromCache();
                commImgUtil.DEFAULT_IMG = ImageTools.toRoundCorner( commImgUtil.decodeImageRes(R.drawable.dgc_default_100), commImgUtil.IMG_ROUND_PIX );
                defaultImg = new MyBitmapDrawable(commImgUtil.DEFAULT_IMG);
                netPdMImg = new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.attention_usually));
            }}, 
            new Runnable(){

                @Override
                public void run() {
                    // init reads pJson and defaultImg, so it runs as the follow-up of the task
                    // that prepares them.
                    init();
                    new BackTask(new Runnable(){
                        @Override
                        public void run() {
                            // Built on cacheApi, a NetApi separate from the one carrying index
                            // requests; toasts are off and the followed list is read from the
                            // local cache.
                            pindaoCache = new PindaoInfoCacher(cacheApi,db_handler,commImgUtil,false,null,null);
                            pindaoCache.setShowToast(false);
                            pindaoCache.getPindaoListFromCache();
                        }}, 
                        new Runnable(){
                            public void run() {
                                // Same test as joinListener: an index of zero or more means this
                                // channel is followed, so the joined view replaces the join
                                // button.
                                if( pindaoCache != null && pindaoCache.isJiaed(kind_id,"huashuo_pd") >= 0 ){
                                    joinView.setVisibility(View.GONE);
                                    joinedView.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    joinView.setVisibility(View.VISIBLE);
                                    joinedView.setVisibility(View.GONE);
                                }
                            }}).execute();
                }
            }).execute();
    }
    
    // when not hosted by a parent activity, reopen inside the main host and close this one
    void startRootView(){
        // getIntentInfo runs first so the relaunch intent carries this channel's kind and kind_id;
        // label is reset to 0.
        if( this.getParent() == null ) {                       
            getIntentInfo();
            Intent i = new Intent(this,DGCLbbsMainActivity.class);
            i.putExtra("kind", kind);
            i.putExtra("kind_id",kind_id);
            i.putExtra("label", 0);
            startActivity(i);
            this.finish();
            return;   
        }
    }
    
    void init(){
        // Order matters: the widgets must exist before initBbsInfo renders the cached JSON, and
        // that rendering sets hasPList, which the branch below reads.
        initTopView();     
        initWidget();
        initTitleArea();
        initBbsInfo();  
        if( this.hasPList == true ){
            updateUiHandler.postDelayed(delayLoadData, 1000);
        }
        else
        {
            getNetData();      
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before getIntentInfo, which reads getIntent(); pJson is cleared so
        // the previous channel's data is not drawn for the new one.
        setIntent(intent);
        getIntentInfo();
        pJson = null;
        init();
    }
    
    
    void getIntentInfo(){
        Intent i = getIntent();
        // Missing string extras leave kind_id or kind null; label defaults to 0.
        kind_id = i.getStringExtra("kind_id");
        kind = i.getStringExtra("kind");
        label = i.getIntExtra("label", 0);
    }
    
    
    @Override
    public void onBackPressed() {
        // When launched with notify set, back opens HuashuoViewActivity without animation and
        // finishes this activity; otherwise only the default back handling runs.
        if( getIntent().getBooleanExtra("notify", false) == true ){
            Intent i = new Intent(this,HuashuoViewActivity.class); 
            finish(); 
            startActivityNoAnim(i);
            super.onBackPressed();
        }
        else
        {
            super.onBackPressed();          
        }
    }
    
    void getNetData(){
        MyLog.d(tag, "into getNetData");
        // Each refresh posts the channel id, the current coordinates and the stored device id;
        // results come back through netApiLisenter, which is set on netApi just before posting.
        netApi.setListener(netApiLisenter);
        netApi.postApi(R.string.bbs_index2_url, 
                new Object[]{"id",kind_id,
                "gps_lng",gps_lng,
                "gps_lat",gps_lat,
                "uid",db_handler.queryOnlyValue("ibg_udid")  
                });  
    }
    
    
    
    void setListViewDividerHeight(int px){
        // The list state is saved before the divider change and restored after it, which keeps the
        // scroll position. A px of 0 stays 0 and any other value becomes 1.6 dip, so the argument
        // only picks between no divider and that fixed height.
        Parcelable state = listView.onSaveInstanceState();
        px = (px == 0 ? px:ScreenUtil.dip(this,1.6));
        listView.setDividerHeight(px);
        listView.onRestoreInstanceState(state);
    }
    
    void initBbsInfo(){
        // These intent extras give a first display before any JSON: the name from kind and the
        // logo from img_id.
        String kind = getIntent().getStringExtra("kind");
        String desc = getIntent().getStringExtra("desc");
        int post_num = getIntent().getIntExtra("user_num", 0);
        nameText.setText(""+kind);
        opView.setVisibility( View.GONE);
        img_id = getIntent().getStringExtra("img_id");
        getLogoImg();
        
          
        // Feeds the cached pJson through the network listener, processResult first because
        // updateUi reads the lists it builds. With no cache entry pJson is null: processResult
        // does nothing and updateUi takes its failure branch, showing the failure text with no
        // reason.
        netApiLisenter.processResult(pJson);
        netApiLisenter.updateUi(pJson);
        
        // Records a visit to this channel in the history, in the background, on every init.
        saveHistoryCs();
    }
    
    NetApi cacheApi;
    void getOldInfoFromCache(){
        // The key is a string-resource prefix followed by kind_id, the same key processResult
        // saves under. Unparseable JSON is swallowed and pJson stays null.
        String str = this.kvdb.queryOnlyValue(getString(R.string.pindao_info_kv_) + kind_id);
        if( str != null ){
            try{
                pJson = new JSONObject(str);
                
                if( pJson != null ){
                    // permission info from the cache must not be trusted
                    if( pJson.has("creator") ){
                        pJson.remove("creator");
                    }
                    if( pJson.has("pm") ){
                        pJson.remove("pm");
                    }
                }
            }
            catch(Exception ex){                
            }
        }
    }
    
    
    void initTopView(){
        int SCREEN_W = ScreenUtil.getScreenWidth(this);
        initPInfoWidget(); 
    }
    
    /**
     * Name, address and the op button all open the same view-or-edit screen; the op button stays
     * hidden until setBbsInfoWidget finds manager rights.
     */
    void initPInfoWidget(){
        logoView = (ImageView)findViewById(R.id.bbs_logo);
        logoView.setBackgroundDrawable( defaultImg );
        nameText = (TextView)findViewById(R.id.name);
        locAddrText = (TextView)findViewById(R.id.loc_addr);
        locAddrText.setOnClickListener(viewLbbsLisenter);
        nameText.setOnClickListener(viewLbbsLisenter);
        opView = findViewById(R.id.op);
        opView.setOnClickListener(viewLbbsLisenter);
        opView.setVisibility( View.GONE );
        joinView = findViewById(R.id.join);
        joinedView = findViewById(R.id.joined);
        // Join is shown until the cache task in onCreate decides; both buttons share joinListener,
        // which reads the real state from the cache.
        joinView.setVisibility(View.VISIBLE);
        joinedView.setVisibility(View.GONE);
        if( joinView != null ){
            joinView.setOnClickListener(joinListener);
        }
        if( joinedView != null ){
            joinedView.setOnClickListener(joinListener);
        }
        descText = (TextView)findViewById(R.id.desc);
        descText.setOnClickListener(showPdDescLisenter);
        audioPlay = (AudioPlayMiniLayout2) findViewById(R.id.audio_play);
        audioPlay.setListener(this);
    }
    
    boolean checkLogined(){
        // Logged in means the stored login phone exists and equals the stored ibg_udid; a missing
        // login phone yields false. The call also refreshes the ibg_udid field.
        String udid = db_handler.queryOnlyValue("login_phone");
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
        return ( udid != null && udid.equals(ibg_udid) );
    }

    void setBoldText(View view){
        // Returns quietly for a null section or one without an item_title child.
        if( view == null || view.findViewById(R.id.item_title) == null ){
            return;
        }
        TextView xtv = (TextView)view.findViewById(R.id.item_title);
        TextPaint xtp = xtv.getPaint();
        if( xtp != null ){
            xtp.setFakeBoldText(true);
        }
    }
    
    void initWidget(){
        screenUtil = new ScreenUtil(this);
        final int SCREEN_W = screenUtil.getScreenWidth(this);
        // The content body stays hidden until updateUi shows it after rendering.
        contentBodyView = findViewById(R.id.content_body);
        contentBodyView.setVisibility(View.GONE);
        listView = (ListView)findViewById(R.id.post_listview);
        listView.setDivider(new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.home_funcion_line)));
        listView.setOnItemClickListener(this);
        feedListView = (ListView)findViewById(R.id.feed_listview);
        feedListView.setDivider(new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.home_funcion_line)));
        // pdTipsArea and addNetPdView below both look up R.id.add_net_pd, so they are one view,
        // hidden here and shown for managers.
        pdTipsArea = findViewById(R.id.add_net_pd);
        pdTipsArea.setVisibility(View.GONE);
        netPdArea = findViewById(R.id.net_pd_area);
        netPdArea.setVisibility(View.GONE);
        visitorArea = findViewById(R.id.visitors_tips_area);
        postTipsArea = findViewById(R.id.post_tips_area);
        feedTipsArea = findViewById(R.id.feed_tips_area);
        feedTipsArea.setVisibility(View.GONE);
        postTipsArea.setVisibility( View.GONE );
        
        setBoldText(visitorArea);
        setBoldText(postTipsArea);
        setBoldText(feedTipsArea);
        setBoldText(netPdArea);
        
        visitorGridView = (GridView)findViewById(R.id.visitor_gridview);
        pdGridView = (GridView)findViewById(R.id.pd_listview);       
        visitorGridView.setSelector(R.anim.grid_light);
        pdGridView.setSelector(R.anim.grid_light);       
        // A long press on a linked channel offers removal; only managers get the dialog.
        pdGridView.setOnItemLongClickListener(pdGridViewLongClicker);
        
        totalNumText = (TextView)findViewById(R.id.total_num);
        todayNumText = (TextView)findViewById(R.id.today_num);
        fansNumText = (TextView)findViewById(R.id.fans_num);
        // Counters start empty and are filled only when the response has all three required count
        // fields.
        totalNumText.setText("");
        todayNumText.setText("");
        fansNumText.setText("");
        
        postMoreText = (TextView)findViewById(R.id.post_more);
        feedMoreText = (TextView)findViewById(R.id.feed_more);
        visitorMoreText = (TextView)findViewById(R.id.visitor_more);
        // Each more link opens its list screen with kind, kind_id and title_pos 1.
        postMoreText.setOnClickListener(new MoreClickLisenter(LbbsMainPostsActivity.class));
        feedMoreText.setOnClickListener(new MoreClickLisenter(LbbsMainFeedsActivity.class));
        visitorMoreText.setOnClickListener(new MoreClickLisenter(LbbsMainVisitorsActivity.class));
        
        addNetPdView = findViewById(R.id.add_net_pd);
        addNetPdView.setVisibility( View.GONE );
        addNetPdView.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                Intent i = new Intent(LbbsMainCardListActivity.this,LbbsNetPdAddActivity.class);
                i.putExtra("kind_id", kind_id);
                i.putExtra("kind",kind);
                // Request code 100 makes onActivityResult refetch the page when the add screen
                // returns data.
                startActivityForResult(i,100);                
            }});
        
        loading = findViewById(R.id.loading);
        loadText = (TextView)findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        // The retry button in the failure panel and the title-bar refresh both call getNetData.
        refreshView.setOnClickListener( new OnClickListener(){
            public void onClick(View v) {
                getNetData();
            }});
    }
    
    void showShareDialog(){
        // In-app sharing goes through CSShareLayout, which gets this activity as listener and so
        // uses getPortalInfo; the second button goes to the system chooser through sharePost.
        MyAlertDialog dialog = MyAlertDialog.getInstance(this);
        dialog.setTitle("分享话说链接给朋友们")
           .setMessage("1、传送门链接可以应用内部分享\n2、跨应用分享可以分享至微博等其他应用中")
           .setBtnLisenter("传送门分享",1, new View.OnClickListener(){
               public void onClick(View v) {
                   CSShareLayout.showDialog(LbbsMainCardListActivity.this,LbbsMainCardListActivity.this,null,null);
               }} )
           .setBtnLisenter("跨应用分享",2, new View.OnClickListener(){
               public void onClick(View v) {
                   sharePost();
               }} )
               ;
        dialog.show();
    }
    
    void sharePost(){
        // Shares the logo image by its uri, together with text built from a resource header, the
        // channel name and desc; a null desc adds nothing. sms_body carries the same text for
        // messaging apps.
        Intent intent = new Intent(Intent.ACTION_SEND);    
        intent.setType("text/plain"); // 纯文本 
        intent.setType("image/*");

        Uri uri = this.commImgUtil.getImgUri(this.img_id);

         
        intent.putExtra(Intent.EXTRA_STREAM, uri); 
        intent.putExtra(Intent.EXTRA_SUBJECT,"这个应用有意思，分享一下");  
        String header = getString(R.string.huashuo_share_head);
        
        header += "看到了非常有意思的话题频道《"+this.kind+"》"+":"+(desc == null ? "":desc);
        
        intent.putExtra(Intent.EXTRA_TEXT, header); 
        intent.putExtra("sms_body", header);        
        startActivity(Intent.createChooser(intent, "分享给朋友"));  
    }
    
    void saveHistoryCs(){
        new BackTask( new Runnable(){

            @Override
            public void run() {
                // Adds a history entry for this channel's portal, stamped in Unix seconds, then
                // forces the history to disk. BackTask gets no follow-up runnable here.
                CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
                historyCs.addHeader( new CSHistoryInfo( CSParser.parsePortalInfo(getPortalInfo()),
                                System.currentTimeMillis() / 1000 ) );
                MyLog.d(tag, "force-save-cs:"+historyCs.forceSaveHistorys());
            }}
        , null).execute();
    }
  
    void setEmptyPostList(){
    }
    
    /**
     * Adds or removes the channel in the follow cache. Each step must succeed for the next to run:
     * the change, invalidating the cached list, then the toast, the network sync, the button swap
     * and the refresh broadcast. If either of the first two fails, the UI stays as it was and
     * nothing is synced.
     */
    void joinFunc(
            final boolean isJiaed,
            PindaoInfo info){
       boolean bRet = false;
       if( isJiaed ){
           bRet = pindaoCache.delPindaoInfo(info);
       }
       else
       {
           bRet = pindaoCache.addPindaoInfo(info);
       }
       
       if( bRet ){
           bRet = pindaoCache.invalidPindaoList(null);
       }
       
       if( bRet ){
           Toast.makeText( LbbsMainCardListActivity.this, (isJiaed ?
                   getString(R.string.lbbs_not_join_success):getString(R.string.lbbs_join_success))                              
                   ,Toast.LENGTH_SHORT).show();
           pindaoCache.savePindaoListToNetWork();
           if( isJiaed ){
               joinView.setVisibility(View.VISIBLE);
               joinedView.setVisibility(View.GONE);
           }
           else
           {
               joinView.setVisibility(View.GONE);
               joinedView.setVisibility(View.VISIBLE);
           }
           // The broadcast action comes from a string resource, and receivers get op set to
           // refresh.
           String PINDAO_ACTION = getApplicationContext().getResources().getString(R.string.pindao_list_need_refresh);
           Intent i = new Intent(PINDAO_ACTION);
           i.putExtra("op", "refresh");
           sendBroadcast(i); 
       }
    }
    
    void getLogoImg(){
        // The cast requires the bbs_logo view to be an ImageViewComm.
        logoView = (ImageView)findViewById(R.id.bbs_logo);
        ((ImageViewComm)logoView).setImageInfo(img_id, true);
        MyLog.d(tag, "lbbs-logo img-id:"+img_id+" logo-view:"+logoView);
        // Uses the default image until JSON exists or when img_id is "0"; a null img_id with JSON
        // still goes to the loader. LoadLogoCallback swaps in the real bitmap when it arrives.
        Drawable drawable = ( pJson != null && (img_id == null || !img_id.equals("0")) ?
                new MyBitmapDrawable(commImgUtil.getBitmapFromImgid(img_id, new LoadLogoCallback(logoView))):defaultImg);
        if( drawable != null ){
            logoView.setBackgroundDrawable(drawable);
        }
    }
    
    protected void setBbsInfoWidget(){
        MyLog.d(tag, "into setBbsInfoWidget! pjson:"+pJson);
        // Nothing is drawn until pJson exists, as on a first start with no cache.
        if( pJson == null ){
            return;
        }
        // kind, desc, audio_id, audio_len and img_id are required: if one is missing, the outer
        // catch skips everything after it, including the manager check, counters, address and
        // hasPList.
        try{
            titleLayout.setTitle("频道主页");
            nameText.setText(""+pJson.getString("kind"));
            desc = (""+pJson.getString("desc"));
            descText.setText(desc);
            int audioId = pJson.getInt("audio_id");
            long audioLen = pJson.getLong("audio_len");
            audioPlay.setAudioInfo("" + audioId, audioLen);
            // Playback restarts with stop then start; the audio control is shown only when
            // audio_len is positive.
            if( audioLen > 0 && bFirstStart == true ){
                bFirstStart = false;
                audioPlay.stopPlay();
                audioPlay.startPlay();
            }
            audioPlay.setVisibility( audioLen > 0 ? View.VISIBLE:View.GONE);
            img_id = pJson.getString("img_id");
            getLogoImg();
            int pm = -1;
            boolean creator = false;
            
            // pm and creator are optional, and parse failures fall back to -1 and false; the
            // cached copy has both removed, so the cached render never grants manager rights.
            try{
                pm = pJson.has("pm") ? pJson.getInt("pm"):-1;
            }
            catch(Exception ex){;}
            
            try{
                creator = pJson.has("creator") ? pJson.getBoolean("creator"):false;
            }
            catch(Exception ex){;}
            
            MyLog.d(tag, "kind_pm:"+kind_pm+" pm:"+pm+" creator:"+creator);
            
            kind_pm = pm;
            
            // Example: pm 0 or creator true makes the user a manager and shows the op button, the
            // add-link area and the visitor more link; pm -1 with creator false leaves those views
            // as they were.
            if( kind_pm >= 0 || creator == true ){
                bManager = true;
                opView.setVisibility( View.VISIBLE);
                addNetPdView.setVisibility(View.VISIBLE);
                pdTipsArea.setVisibility(View.VISIBLE);
                visitorMoreText.setVisibility(View.VISIBLE);
                visitorMoreText.setText("[更多]");
            }
            
            // post_num, reply_num and net_pd_num must all exist or the counters and more links are
            // skipped; today_num and user_num default to 0. Only post_num, today_num and user_num
            // are displayed.
            try{
                int post_num = pJson.getInt("post_num");
                int reply_num = pJson.getInt("reply_num");
                int netpd_num = pJson.getInt("net_pd_num");
                int todayNum = pJson.has("today_num") ? pJson.getInt("today_num"):0;
                int user_num = pJson.has("user_num") ? pJson.getInt("user_num"):0;
               
                totalNumText.setText(""+post_num);
                todayNumText.setText(""+todayNum);
                fansNumText.setText(""+user_num);
                
                postMoreText.setVisibility( View.VISIBLE);
                feedMoreText.setVisibility( View.VISIBLE);
                
            }
            catch( Exception ex ){
                ex.printStackTrace();
            }
            
            try{               
                // A missing addr leaves the address view as it was.
                locAddr = pJson.getString("addr");
                locAddrText.setText(locAddr);               
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            
            // Read last, so it keeps its earlier value when a required field above fails.
            hasPList  = pJson.has("plist");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }     
    }
    
    @Override
    public PortalInfo getPortalInfo() {
        return CSPindao.getPortalInfo(kind_id, kind);
    }
    
    String getNullStr(String str){
        return (str == null ? "":str);
    }
    
    void initTitleArea(){
        // The title-bar action refetches the page; the resource title set here is replaced by
        // setBbsInfoWidget once JSON is rendered.
        titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
        titleLayout.setOPListener(new OnClickListener(){
            public void onClick(View v) {
                getNetData();
            }});
        titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
        titleLayout.setVisiable(true, true);
        titleLayout.setTitle(getString(R.string.dgc_pindao_index_title));
    }
    
    void reInitPos(){
        // Empties each list in place; adapters holding the same list objects see empty data after
        // their next notify.
        if( lbbsPostList != null ){
            lbbsPostList.clear();
        }
        if( bbsFeedList != null ){
            bbsFeedList.clear();
        }
        if( visitorList != null ){
            visitorList.clear();
        }
        if( bbsList != null ){
            bbsList.clear();
        }
        if( bbsList != null ){
            bbsList.clear();
        }
    }
    
    NetApi.NetApiListener netApiLisenter = new NetApi.NetApiListener() {
        @Override
        public boolean updateUi(JSONObject json) {
            // setBbsInfoWidget runs first, so bManager and hasPList are current before the
            // sections are built, and the content body becomes visible even when the request
            // failed.
            setBbsInfoWidget();
            loading.setVisibility( View.GONE); 
            loadResultView.setVisibility( View.GONE);
            contentBodyView.setVisibility(View.VISIBLE);
            try {               
                // Sections are rebuilt only on ret true, from the lists processResult made from
                // this same json; calling updateUi without processResult first would show the
                // previous lists.
                if( json != null && json.getBoolean("ret") )
                {                
                    if( LbbsMainCardListActivity.this.bbsList != null && LbbsMainCardListActivity.this.bbsList.size() > 0 ){
                        netPdArea.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        netPdArea.setVisibility(View.GONE);
                    }
                    // The linked-channel grid is rebuilt even when hidden, so long-press removal
                    // refers to the current bbsList.
                    setPdGridView();

                    if( bbsFeedList != null && bbsFeedList.size() > 0 ){
                        feedTipsArea.setVisibility( View.VISIBLE);
                    }
                    else
                    {
                        feedTipsArea.setVisibility( View.GONE);
                    }
                    
                    feedListView.setAdapter(new FeedAdapter(LbbsMainCardListActivity.this,bbsFeedList));
                    // Measured after the adapter is set, because the height comes from the
                    // adapter's rows.
                    ListViewUtils.setListViewHeightBasedOnChildren(feedListView);
                    feedListView.setOnItemClickListener(feedItemClick);
                    
                    if( lbbsPostList != null && lbbsPostList.size() > 0 ){
                        postTipsArea.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        postTipsArea.setVisibility( View.GONE);
                    }
                    
                    listView.setAdapter(new PostAdapter(LbbsMainCardListActivity.this,lbbsPostList));
                    ListViewUtils.setListViewHeightBasedOnChildren(listView);
                    
                    setVGridView();
                }
                else
                {
                    loading.setVisibility( View.GONE);
                    // The failure text gets the server's msg appended when a json exists; a
                    // missing msg throws and lands in the catch, which shows the text without a
                    // reason.
                    String ext = (json != null ? "原因："+json.getString("msg"):"");
                    retText.setText("无法获取频道资料."+ext);
                    loadResultView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {              
                  loading.setVisibility( View.GONE);
                retText.setText("无法获取频道资料.");
                loadResultView.setVisibility(View.VISIBLE);
                ex.printStackTrace();
            }
            return false;
        }
                
        @Override
        public boolean processResult(JSONObject json) {
            // Runs the four list parsers in this order, then adopts json as pJson. A null json or
            // ret false changes nothing, so the previous lists and pJson remain.
            MyLog.d(tag, "ret-json:"+json);
            if( json != null ){
                try
                {
                    if( json.getBoolean("ret") ){
                        processPList(json);
                        processFList(json);
                        processVisitorList(json);
                        // processNetPdList reads bManager, which still holds the value from the
                        // previous setBbsInfoWidget, because updateUi runs after this method.
                        processNetPdList(json);
                        pJson = json;
                        // store fresh results once, marked so cached data is not saved again
                        if( pJson != null && pJson.has("cached") == false){
                            pJson.put("cached",true);
                            // Saved under the same key that getOldInfoFromCache reads.
                            boolean bRet = kvdb.forceSaveKeyValue(getString(R.string.pindao_info_kv_) + kind_id, pJson.toString(), "");
                            Log.e(tag, "pjson-save-cache:"+bRet);
                        }
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }             
            }
            
            return false;            
        }

        @Override
        public void preLoad() {
             // Shows the spinner and hides any earlier failure panel before a request.
             loading.setVisibility( View.VISIBLE);
             loadResultView.setVisibility( View.GONE);
        }        
    };
    
    /**
     * Size of one grid cell in pixels and the column count; the default of 6 columns is
     * overwritten with 5 for visitors and 4 for linked channels before use.
     */
    class GridViewParam{
        int itemHeight;
        int itemWidth;
        int gridColumn = 6;  
    }
    
    GridViewParam visitorGridItemInfo = new GridViewParam();
    GridViewParam pdGridItemInfo = new GridViewParam();
    
    /**
     * Main-thread handler created with the activity; init posts delayLoadData on it and the image
     * callbacks post to it.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
        public void run() {            
            
        }
    };  
    
    /**
     * Header of the feed section, hidden while the feed list is empty.
     */
    View feedTipsArea;
    
    AdapterView.OnItemClickListener bbsClickLisenter = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position,
                long id) {
            MyLog.d(tag, "pos:"+position);
            // Offsets the position by the list's header count and ignores taps outside bbsList.
            // The first item whose kind equals a fixed label opens the add-link screen with
            // request code 100; any other opens that channel's own card page.
            int i = position - listView.getHeaderViewsCount();
            if( i >= 0 && i < LbbsMainCardListActivity.this.bbsList.size() ){
                BbsNewsInfo info = LbbsMainCardListActivity.this.bbsList.get(i);
                if( i == 0 && info.kind != null && info.kind.equals("关联频道") ){
                    Intent netPdIntent = new Intent(LbbsMainCardListActivity.this,LbbsNetPdAddActivity.class);
                    netPdIntent.putExtra("kind_id", kind_id);
                    netPdIntent.putExtra("kind",kind);
                    startActivityForResult(netPdIntent,100);
                }
                else
                {
                    Intent cardIntent = new Intent(LbbsMainCardListActivity.this, LbbsMainCardListActivity.class);
                    cardIntent.putExtra("kind_id", info.id);
                    cardIntent.putExtra("kind", info.kind);
                    cardIntent.putExtra("user_num", 0);
                    cardIntent.putExtra("label", 0);
                    startActivity(cardIntent);  
                }
            }
        }
    };
    
    AdapterView.OnItemClickListener feedItemClick = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if( bbsFeedList != null ){
                // The position is used directly as an index into bbsFeedList.
                UserFeedInfo info = bbsFeedList.get(position);
                if( info != null ) {
                    // The global parser is created on first use.
                    if( GlobalEmojiParser.csManager == null ){
                        GlobalEmojiParser.initParser(LbbsMainCardListActivity.this);
                    }                                  
                    // Real line breaks become the two characters backslash and n before parsing,
                    // and a null cs becomes empty. The result is written back; a later tap finds
                    // no line breaks left and gets the same value.
                    info.cs = (info.cs != null ? info.cs.replace("\n", "\\n"):"");                    
                    // The first processor found in the text decides the target; no processor, or
                    // one without an intent, gives a short toast.
                    CSProcessor processor = GlobalEmojiParser.csManager.getFirstCSProcessor(locAddrText, 
                            info.cs);
                    if( processor == null ){
                        Toast.makeText(LbbsMainCardListActivity.this, "未知的传送门" , Toast.LENGTH_SHORT).show();
                    }
                    else
                    {        
                        Intent i = processor.getIntent();
                        if( i != null ){
                            startActivity(i);
                        }
                        else
                        {
                            Toast.makeText(LbbsMainCardListActivity.this, "无法打开传送门" , Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Grid adapter for members showing a distance under each name; it casts the given list to
     * ArrayList, so callers must pass one.
     */
    class MemAdapter extends BaseAdapter{
        public String tag = "PostAdapter-TAG";
        protected Context context;
        protected ArrayList<PindaoMemInfo> list;
        protected LayoutInflater layoutInflater;
        public MemAdapter (Context mContext, List<PindaoMemInfo> list) {
            this.context = mContext;
            this.list = (ArrayList<PindaoMemInfo>) list;
            this.layoutInflater = LayoutInflater.from(mContext);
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
        /**
         * Convert views are reused through the ViewHolder in their tag; the image area is sized
         * only at inflation, from visitorGridItemInfo.itemWidth as it was then.
         */
        public View getView(int position, View view, ViewGroup parent) {
            PindaoMemInfo info = list.get(position);
            ViewHolder viewHolder = null;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);   
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.title);
                viewHolder.innerTips = (TextView) view.findViewById(R.id.inner_tips);
                viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
                viewHolder.imgArea = (View)view.findViewById(R.id.img_area);
                viewHolder.imgView = (ImageView)view.findViewById(R.id.img);
                setImgAreaParam(viewHolder.imgArea,visitorGridItemInfo.itemWidth);               
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.newsNumText.setVisibility( View.GONE);
            // distance is a long, cut to int before formatting.
            viewHolder.innerTips.setText( MyFormat.getFriendlyDistance((int)info.distance) );
            // A missing avatar is replaced by the default and stored back into info, so later
            // binds reuse that drawable.
            info.tx = (info.tx == null ? new MyBitmapDrawable(txUtil.DEFAULT_IMG):info.tx);
            viewHolder.imgView.setBackgroundDrawable(info.tx);
            viewHolder.titleText.setText(info.name);
            return view;
        }   
        private class ViewHolder {
            TextView titleText = null;
            TextView innerTips = null;
            TextView newsNumText = null;
            ImageView imgView = null;
            View imgArea = null;
        }
    }
    
    /**
     * Grid adapter for visitors; same cell layout as MemAdapter, but the caption is the join time,
     * and it also needs an ArrayList.
     */
    class VisitorAdapter extends BaseAdapter{
        public String tag = "PostAdapter-TAG";
        protected Context context;
        protected ArrayList<PindaoMemInfo> list;
        protected LayoutInflater layoutInflater;
        public VisitorAdapter (Context mContext, List<PindaoMemInfo> list) {
            this.context = mContext;
            this.list = (ArrayList<PindaoMemInfo>) list;
            this.layoutInflater = LayoutInflater.from(mContext);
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
            PindaoMemInfo info = list.get(position);
            ViewHolder viewHolder = null;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);   
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.title);
                viewHolder.innerTips = (TextView) view.findViewById(R.id.inner_tips);
                viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
                viewHolder.imgArea = (View)view.findViewById(R.id.img_area);
                viewHolder.imgView = (ImageView)view.findViewById(R.id.img);
                setImgAreaParam(viewHolder.imgArea,visitorGridItemInfo.itemWidth);               
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.newsNumText.setVisibility( View.GONE);
            // jiaTime holds seconds; multiplying by 1000 gives the milliseconds TimeTool receives.
            viewHolder.innerTips.setText( TimeTool.getFriedlyTimeStr3(info.jiaTime * 1000) );
            info.tx = (info.tx == null ? new MyBitmapDrawable(txUtil.DEFAULT_IMG):info.tx);
            viewHolder.imgView.setBackgroundDrawable(info.tx);
            viewHolder.titleText.setText(info.name);
            return view;
        }   
        private class ViewHolder {
            TextView titleText = null;
            TextView innerTips = null;
            TextView newsNumText = null;
            ImageView imgView = null;
            View imgArea = null;
        }
    }
    
    /**
     * Five columns whose width is the screen width minus 22 dip on each side. Example: if
     * SCREEN_WIDTH is 1080 and dip(22) is 66, the width is 948, each cell is 189 wide and
     * (int)(189.6 + dip(16)) tall, 237 when dip(16) is 48.
     */
    void setVGridView(){    
        visitorGridItemInfo.gridColumn = 5;
        visitorGridView.setNumColumns( visitorGridItemInfo.gridColumn);
        visitorGridView.setHorizontalSpacing( screenUtil.dip(4) );
        visitorGridView.setVerticalSpacing( screenUtil.dip(2) );
        
        int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(LbbsMainCardListActivity.this, 22.0)*2;
        visitorGridItemInfo.itemHeight = (int) (((double)scrollViewW/visitorGridItemInfo.gridColumn) + ScreenUtil.dip(LbbsMainCardListActivity.this, 16.0));
        visitorGridItemInfo.itemWidth = (int) (scrollViewW/visitorGridItemInfo.gridColumn);
        
        LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) visitorGridView.getLayoutParams();      
        // Rows use ceiling division: 7 visitors in 5 columns give (7+4)/5 = 2 rows, so the height
        // is dip(3) plus two cells, 9 + 474 = 483 with the numbers above; no visitors leaves only
        // dip(3). visitorList must be non-null here.
        l.height = ScreenUtil.dip(LbbsMainCardListActivity.this, 3.0) + ((visitorList.size()+visitorGridItemInfo.gridColumn-1)/visitorGridItemInfo.gridColumn)*visitorGridItemInfo.itemHeight;
        visitorGridView.setLayoutParams(l);            
        // The cell size is computed before the adapter is set, because the adapter reads itemWidth
        // when it inflates cells.
        visitorGridView.setAdapter(new VisitorAdapter(LbbsMainCardListActivity.this,visitorList));
           
        visitorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Opens the visitor's user page with uid, name and avatar id.
                PindaoMemInfo info = visitorList.get(arg2);
                Intent i = new Intent(LbbsMainCardListActivity.this,LbbsUserHomeActivity.class);
                i.putExtra("uid",info.uid);
                i.putExtra("name",info.name);
                i.putExtra("tx_id",info.tx_id);
                startActivity(i);
            }});
    }
    
    class MoreClickLisenter implements View.OnClickListener {
        Class<?> cls = null;
        public MoreClickLisenter(Class<?> c){
            cls = c;
        }
        @Override
        public void onClick(View v) {
            Intent i = new Intent(LbbsMainCardListActivity.this,cls);
            i.putExtra("title_pos", 1);
            i.putExtra("kind",kind);
            i.putExtra("kind_id",kind_id);
            startActivity(i);            
        }
    }
    
    AdapterView.OnItemLongClickListener pdGridViewLongClicker = new AdapterView.OnItemLongClickListener(){
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            boolean bRet = false;
            // Out-of-range positions are ignored.
            if( bbsList != null && position < bbsList.size() && position >= 0 ){
                // The delete API, its listener and the dialog are created on the first valid long
                // press and reused afterwards.
                if( delNetPdApi == null ){
                    delNetPdApi = new NetApi(LbbsMainCardListActivity.this);
                    delNetPdApi.setListener(delNetPdLisenter);
                    pdDialog = MyAlertDialog.getInstance(LbbsMainCardListActivity.this);
                }
                final BbsNewsInfo info = bbsList.get(position);
                MyLog.d(tag, "onItemLongClick-kind_pm:"+kind_pm);
                // only managers may remove a linked channel
                if(  bManager == true ){
                    pdDialog.setTitle("删除关联频道")
                    .setBtnLisenter(1,new OnClickListener(){
                        public void onClick(View v) {
                            // Remembered so the response handler knows which entry to remove from
                            // bbsList.
                            delBbsInfo = info;
                            delNetPdApi.postApi(R.string.bbs_net_pd_del_url, 
                                    new Object[]{"kind_id",kind_id,
                                    "net_id",info.id,
                                    "net_kind","huashuo_pd"
                                    });                  
                        }} ).show();
                    // Reports the long press as handled only when the removal dialog was offered.
                    bRet = true;
                }
            }
            return bRet;
        }};
        
        MyAlertDialog pdDialog = null;
        BbsNewsInfo delBbsInfo = null; 
        
        NetApi.NetApiListener delNetPdLisenter = new NetApi.NetApiListener(){
            @Override
            public boolean processResult(JSONObject json) {
                // The cast requires pdGridView's adapter to be a PDAdapter, as set by
                // setPdGridView.
                PDAdapter bbsAdapter = (PDAdapter)pdGridView.getAdapter();
                try
                {
                    if( json != null && json.getBoolean("ret") ){
                        Toast.makeText(LbbsMainCardListActivity.this, "删除关联频道成功！", Toast.LENGTH_LONG).show();
                        if( bbsList != null && bbsAdapter != null ){
                            // PDAdapter holds the same list object, so removing from bbsList and
                            // notifying makes the grid drop the cell.
                            bbsList.remove(delBbsInfo);
                            bbsAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // A missing msg throws and is only logged, so no failure toast appears in
                        // that case.
                        String ext = (json != null ? "原因："+json.getString("msg"):"");
                        Toast.makeText(LbbsMainCardListActivity.this, "删除关联频道失败！"+ext, Toast.LENGTH_LONG).show();                      
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                    return false;
            }
            @Override
            public void preLoad() {}
            @Override
            public boolean updateUi(JSONObject json) {
                // Clears bLoading once the delete request has finished.
                bLoading = false;
                return false;
            }};
    
    /**
     * Image callback for a post: stores the loaded bitmap, or null on failure, as the avatar or
     * the post image depending on flag.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback{
        LBbsPostInfo info = null;
        int flag = 0;
        public LoadImageCallback(   
                LBbsPostInfo info,
                int flag
                )
        {
            this.info = info;
            this.flag = flag;
        }
        @Override
        public void loadedImage(Bitmap bm) {
            if( info != null ){
                // flag 0 sets the avatar, otherwise the post image
                if( bm == null ){
                    if( flag == 0 ){
                        info.tx = null;
                    }
                    else
                    {
                        info.img = null;
                    }
                }
                else
                {
                    Drawable bmp = new MyBitmapDrawable(bm);
                    if( flag == 0 ){
                        info.tx = bmp;
                    }
                    else
                    {
                        info.img = bmp;
                    } 
                }
                
               updateUiHandler.post( new Runnable(){
                   @Override
                   public void run() {
                   }});                
            }
        }
    };
    
    /**
     * Grid adapter for linked channels showing only the name and image; cells take their size from
     * pdGridItemInfo when inflated.
     */
    class PDAdapter extends BaseAdapter{
        public String tag = "MMemAdapter-TAG";
        protected Context context;
        protected ArrayList<BbsNewsInfo> list;
        protected LayoutInflater layoutInflater;
        public PDAdapter (Context mContext, List<BbsNewsInfo> list) {
            this.context = mContext;
            this.list = (ArrayList<BbsNewsInfo>) list;
            this.layoutInflater = LayoutInflater.from(mContext);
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
            BbsNewsInfo info = list.get(position);
            ViewHolder viewHolder = null;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);  
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.title);
                viewHolder.innerTips = (TextView) view.findViewById(R.id.inner_tips);
                viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
                viewHolder.imgArea = (View)view.findViewById(R.id.img_area);
                viewHolder.imgView = (ImageView)view.findViewById(R.id.img);
                
                
                setImgAreaParam(viewHolder.imgArea,pdGridItemInfo.itemWidth);               
                // A GridView cell needs AbsListView.LayoutParams; these are sized to the values
                // setPdGridView computed.
                view.setLayoutParams( new AbsListView.LayoutParams(pdGridItemInfo.itemWidth, pdGridItemInfo.itemHeight)); 
                
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Recycled cells are reset: the background is cleared and the two extra labels hidden,
            // since these cells show only a name and image.
            viewHolder.imgArea.setBackgroundDrawable(null);
            viewHolder.innerTips.setVisibility(View.GONE);
            viewHolder.newsNumText.setVisibility(View.GONE);
            viewHolder.titleText.setText(info.kind);
            viewHolder.imgView.setBackgroundDrawable(info.img);
            return view;
        }   
        private class ViewHolder {
            TextView titleText = null;
            TextView innerTips = null;
            TextView newsNumText = null;
            ImageView imgView = null;
            View imgArea = null;
        }
    }
    
    /**
     * Makes the image area an iW by iW square. Existing params must be RelativeLayout params or
     * the cast throws; a view with none gets new ones.
     */
    void setImgAreaParam(View imgArea,int iW){
        if( imgArea != null ){
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)imgArea.getLayoutParams();
            if( param == null ){
                param = new RelativeLayout.LayoutParams(iW, iW);
            }
            else
            {
                param.width = param.height = iW;
            }
            imgArea.setLayoutParams(param);
        }
        else
        {
            MyLog.d(tag, "imgArea:"+imgArea);
        }
            
    }
    
    /**
     * Row adapter for feed items: the user name in a fixed colour before the title, plus a
     * relative time.
     */
    class FeedAdapter extends BaseAdapter{
        public String tag = "PostAdapter-TAG";
        protected Context context;
        protected ArrayList<UserFeedInfo> list;
        protected LayoutInflater layoutInflater;
        public FeedAdapter (Context mContext, List<UserFeedInfo> list) {
            this.context = mContext;
            this.list = (ArrayList<UserFeedInfo>) list;
            this.layoutInflater = LayoutInflater.from(mContext);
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
            UserFeedInfo info = list.get(position);
            ViewHolder viewHolder = null;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.pindao_main_post_list_item, null);  
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.title);
                viewHolder.timeText = (TextView) view.findViewById(R.id.time);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.titleText.setText(Html.fromHtml("<font color=#67A5D9>"+info.userName+"</font> "+info.title));
            // items from the last 24 hours are shown in red
            if( info.save_time > System.currentTimeMillis() / 1000 - 86400 ){
                // Example: at a current time of 1,000,000 s the cutoff is 913,600, so a save_time
                // of 950,000 is shown red and 900,000 plain; both are scaled to milliseconds for
                // TimeTool.
                viewHolder.timeText.setText( Html.fromHtml("<font color=red>"+TimeTool.getFriedlyTimeStr3(info.save_time * 1000)+"</font>"));
            }
            else
            {
                viewHolder.timeText.setText(TimeTool.getFriedlyTimeStr3(info.save_time * 1000));
            }
            return view;
        }   
        private class ViewHolder {
            TextView titleText = null;
            TextView timeText = null;
        }
    }
    
    /**
     * Row adapter for posts: the title with a flag prefix, a time or reply-count cell, and icons
     * for audio or images.
     */
    class PostAdapter extends BaseAdapter{
        public String tag = "PostAdapter-TAG";
        protected Context context;
        protected ArrayList<LBbsPostInfo> list;
        protected LayoutInflater layoutInflater;
        public PostAdapter (Context mContext, List<LBbsPostInfo> list) {
            this.context = mContext;
            this.list = (ArrayList<LBbsPostInfo>) list;
            this.layoutInflater = LayoutInflater.from(mContext);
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
            LBbsPostInfo info = list.get(position);
            ViewHolder viewHolder = null;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.pindao_main_post_list_item, null);  
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.title);
                viewHolder.timeText = (TextView) view.findViewById(R.id.time);
                viewHolder.haveImg = (View)view.findViewById(R.id.have_img);
                viewHolder.haveVoice = (View)view.findViewById(R.id.have_voice);
                viewHolder.hasThing = (View)view.findViewById(R.id.post_img);
                viewHolder.numText = (TextView)view.findViewById(R.id.num);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.haveImg.setVisibility( View.GONE );
            viewHolder.haveVoice.setVisibility( View.GONE );
            String pinglun = "";
            if( info.replyNum + info.sub_reply_num > 0 ){
                pinglun = "<font color=#FD6C01>["+(info.replyNum+info.sub_reply_num)+"]</font>";
            }
            viewHolder.numText.setVisibility( View.GONE );
            // The count is written to numText although the view stays hidden.
            viewHolder.numText.setText(""+(info.replyNum + info.sub_reply_num));
            viewHolder.titleText.setText(Html.fromHtml(BbsPostManage.getPostFlagStr(info.label)+info.subject));
            // Replies and sub-replies are summed. With none, the time cell shows the creation
            // time, red if within the last 86400 seconds; otherwise it shows the total in red, so
            // 2 replies and 3 sub-replies give 5 followed by a fixed suffix.
            if( info.replyNum + info.sub_reply_num <= 0 ){
                if( info.create_time > System.currentTimeMillis() / 1000 - 86400 ){
                    viewHolder.timeText.setText( Html.fromHtml("<font color=red>"+TimeTool.getFriedlyTimeStr3(info.create_time * 1000)+"</font>"));
                }
                else
                {
                    viewHolder.timeText.setText(TimeTool.getFriedlyTimeStr3(info.create_time * 1000));
                }
            }
            else
            {
                viewHolder.timeText.setText(Html.fromHtml("<font color=red>"+(info.replyNum + info.sub_reply_num)+"评</font>"));
            }
            boolean hasThing = false;
            // The voice icon needs a numeric audioId above zero; a non-numeric id shows no icon.
            if( MyFormat.isNumber(info.audioId) ){
                if( Integer.parseInt(info.audioId) > 0 ){
                    hasThing = true;
                    viewHolder.haveVoice.setVisibility( View.VISIBLE );
                }
            }
            // A true img flag from the response shows the image icon.
            if( info.hideImg == true  ){
                hasThing = true;
                viewHolder.haveImg.setVisibility( View.VISIBLE );
            }
            // The post_img view appears only when the row has neither audio nor image.
            viewHolder.hasThing.setVisibility( !hasThing ? View.VISIBLE:View.GONE );
            
            return view;
        }
        
        private class ViewHolder {
            TextView titleText = null;
            TextView timeText = null;
            View haveImg = null;
            View haveVoice = null;
            View hasThing = null;
            TextView numText = null;
        }
    }
    
    /**
     * Stores a member's loaded avatar, or null when loading failed; the member and visitor
     * adapters show the default avatar for null.
     */
    public class LoadMemImageCallback implements SelnotiaLoadImageCallback{
        PindaoMemInfo info = null;
        public LoadMemImageCallback(PindaoMemInfo info)
        {
            this.info = info;
        }
        @Override
        public void loadedImage(Bitmap bm) {
            if( info != null ){
                if( bm == null ){
                    info.tx = null;
                }
                else
                {
                    info.tx = new MyBitmapDrawable(bm);
                }
               updateUiHandler.post( new Runnable(){
                   @Override
                   public void run() {
                   }});                
            }
        }
    };
    
    /**
     * Sets the logo background when a bitmap arrives; a null bitmap keeps the current background.
     */
    public class LoadLogoCallback implements SelnotiaLoadImageCallback{
       View img = null; 
       public LoadLogoCallback(View imgTmp){
           img = imgTmp;
       }
        @Override
        public void loadedImage(Bitmap bm) {
            if( img != null && bm != null ){
                Drawable bmp = new MyBitmapDrawable(bm);
                img.setBackgroundDrawable(bmp);
            }       
        }
    };
 
    /**
     * Same as LoadImageCallback with flag 0: sets or clears a post's avatar.
     */
    class LoadTxImageCallback implements SelnotiaLoadImageCallback{
        LBbsPostInfo info = null;
        public LoadTxImageCallback(LBbsPostInfo info)
        {
            this.info = info;
        }
        @Override
        public void loadedImage(Bitmap bm) {
            if( info != null ){
                if( bm == null ){
                    info.tx = null;
                }
                else
                {
                    Drawable bmp = new MyBitmapDrawable(bm);
                    info.tx = bmp;
                }
               updateUiHandler.post( new Runnable(){
                   @Override
                   public void run() {
                   }});                
            }
        }
        
    };
    
    /**
     * Stores a linked channel's bitmap when it loads; a null bitmap keeps the earlier drawable,
     * and PDAdapter shows the new image on its next bind.
     */
    class LoadImgListener implements SelnotiaLoadImageCallback{
        BbsNewsInfo info = null;
        public LoadImgListener(BbsNewsInfo info){
            this.info = info;
        }
        @Override
        public void loadedImage(Bitmap tm) {
            if( tm != null && info != null ){
                info.img = new MyBitmapDrawable(tm);
            }
        }
    };
    
    void getLocInfo(){  
        // Reads coordinates and address from application-wide values; each read that fails,
        // because the value is absent or of another type, is logged and keeps the previous value.
        SelnotiaApplication app = (SelnotiaApplication) getApplication();
        try{
            gps_lng = (Double)app.get("gps_lng"); 
        }
        catch(Exception ex){
            MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
        }
        try{
            gps_lat = (Double)app.get("gps_lat");
        }
        catch(Exception ex){
            MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
        }
        try{
            loc_addr = (String)app.get("loc_addr");
        }
        catch(Exception ex){
            MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage():"null"));
        }
        // no usable position in memory: fall back to the last stored one
        if( (Math.abs(gps_lng) + Math.abs(gps_lat)) < 0.1 ){
            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
            // Example: 0.03 and 0.05 sum to 0.08, below 0.1, so stored values are tried. Both
            // stored strings must exist; a non-numeric one becomes 0. The stored address replaces
            // loc_addr even when the coordinates are missing.
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");
            double d_lng = (MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng):0);
            double d_lat = (MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat):0);
            loc_addr = db_handler.queryOnlyValue("loc_addr");           
            if( str_lng == null || str_lat == null ){
                ;      
            }
            else
            {
                gps_lng = d_lng;
                gps_lat = d_lat;
                // Null, the text null, or fewer than 3 characters become the unknown-place
                // placeholder.
                loc_addr = ((loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点":loc_addr);
                String s = loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng,2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";         
                if( bCheckLocFlag == false ){
                }
                // The static flag records that stored coordinates were used.
                bCheckLocFlag = true;
            }
         }
        
        String locInfo = ((loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点":loc_addr);
        
        String s = locInfo+"("+MyFormat.getDoubleScaleVal(gps_lng,3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";     
    }
    
    void processPList( JSONObject json ){  
        // Parses plist into a new list. A missing required field throws and stops the loop,
        // keeping only earlier posts: if the third post lacks subject, the list holds two.
        lbbsPostList = new ArrayList<LBbsPostInfo>();
        try{
            if( json != null && json.getBoolean("ret") ){
                JSONArray jarr = json.getJSONArray("plist");
                for( int i = 0; i < jarr.length(); i++ ){
                    JSONObject tmp = jarr.getJSONObject(i);
                    LBbsPostInfo info = new LBbsPostInfo();
                    info.create_time = tmp.getLong("create_time");
                    info.post_id = tmp.getString("post_id");
                    info.replyNum = tmp.getLong("reply_num");
                    info.sub_reply_num = tmp.getLong("subr_num");
                    info.subject = tmp.getString("subject");
                    info.uid = tmp.getString("uid");
                    info.userName = tmp.getString("user_name");
                    info.audioId = tmp.getString("audio_id");
                    info.audioLen = tmp.getLong("audio_len");
                    info.label = tmp.getInt("flag");
                    info.nmBmp = nmBmp;
                    // tx_id is optional: when it is absent, txImgId is null and no avatar is
                    // requested.
                    boolean bNullTx = false;
                    try{
                            info.txImgId = tmp.getString("tx_id");
                    }
                    catch(Exception ex){
                        bNullTx = true;
                    }
                    if( bNullTx == true ){
                        info.txImgId = null;
                    }
                    
                    // img is optional; when it is absent, hideImg keeps its default.
                    try{
                        info.hideImg = tmp.getBoolean("img");
                    }
                    catch(Exception ex){
                        ;
                    }
                    
                    if( tmp.has("loc_addr")){
                        info.locAddr = tmp.getString("loc_addr");
                    }
                    
                    // An avatar id of null or "0" means no avatar; otherwise txUtil is asked for
                    // it with a flag-0 callback that replaces info.tx when loading ends.
                    info.tx = (info.txImgId == null || (info.txImgId != null && info.txImgId.equals("0"))  ? null:
                        new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.txImgId,new LoadImageCallback(info,0))));
                    info.img = (info.img_id == null || (info.img_id != null && info.img_id.equals("0"))  ? null:
                        new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.img_id,new LoadImageCallback(info,1))));
                    lbbsPostList.add(info);                 
                }
            }
        }
        catch( Exception ex ) {
        }      
     }
    
    void processFList( JSONObject json ){
        try {
            // The new list is assigned before any parsing, so updateUi gets a non-null list after
            // this runs; fields up to tx_id are required and cs is optional.
            bbsFeedList = new ArrayList<UserFeedInfo>();
            if( json != null && json.getBoolean("ret") ){
                JSONArray jarr = json.getJSONArray("flist");
                for( int i = 0; i < jarr.length(); i++ ){
                    JSONObject tmp = jarr.getJSONObject(i);
                    final UserFeedInfo info  = new UserFeedInfo();
                    info.feed_id = tmp.getString("feed_id");
                    info.userName = tmp.getString("user_name");
                    info.uid = tmp.getString("uid");
                    info.title = tmp.getString("title");
                    info.content = tmp.getString("content");
                    info.loc_addr = tmp.getString("loc_addr");
                    info.msg = tmp.getString("msg");
                    info.kind_id = tmp.getString("kind_id");
                    info.save_time = tmp.getLong("save_time");
                    info.tx_id = tmp.getString("tx_id"); 
                    try{
                        info.cs = tmp.getString("cs");
                    }
                    catch(Exception ex){
                        ;
                    }
                    
                    // The callback replaces the avatar only on success; info is final so the
                    // callback can capture it.
                    info.tx = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id,new SelnotiaLoadImageCallback(){
                            @Override
                            public void loadedImage(Bitmap tm) {
                                if( tm != null ){
                                    info.tx = new MyBitmapDrawable(tm);
                                }
                            }
                        }));
                    bbsFeedList.add(info);                 
                }  
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }  
    }
    
    void processVisitorList(JSONObject json){
        processMemList(json,"visitorlist");
    }
    
    void processMemList( JSONObject json,String listKey ){  
        List<PindaoMemInfo> memList = null;
        // Only visitorlist is kept in a field, assigned before parsing, so a failed parse leaves
        // visitorList empty or partly filled rather than holding the old visitors.
        if( listKey.equals("mlist") ){
            memList = new ArrayList<PindaoMemInfo>();
        }
        else
        if( listKey.equals("visitorlist") ){
            memList = new ArrayList<PindaoMemInfo>();
            visitorList = memList;
        }
        else
        {
            memList = new ArrayList<PindaoMemInfo>();
        }
        try{
            if( json != null && json.getBoolean("ret") ){
                JSONArray jarr = json.getJSONArray(listKey);
                for( int i = 0; i < jarr.length(); i++ ){
                    JSONObject tmp = jarr.getJSONObject(i);
                    PindaoMemInfo info = new PindaoMemInfo();
                    // pm is optional. creator and create_time are read together; if create_time is
                    // missing after creator, bCreator has already been set.
                    if( tmp.has("pm")){
                        info.pm = tmp.getInt("pm");
                    }
                    info.uid = tmp.getString("uid");
                    info.name = tmp.getString("name");
                    info.nmBmp = nmBmp;
                    info.tx_id = tmp.getString("tx_id");   
                    info.bCreator = false;
                
                    try{
                        if( tmp.has("creator") ){
                            info.bCreator = tmp.getBoolean("creator");
                            info.createTime = tmp.getLong("create_time");
                        }
                    }
                    catch(Exception ex){;}
                    
                    // distance and save_time are optional, and parse failures are ignored.
                    try{
                        info.distance = tmp.getLong("distance");
                    }
                    catch(Exception ex){;}
                    try{
                        info.jiaTime= tmp.getLong("save_time");
                    }
                    catch(Exception ex){;}
                    
                    info.tx = (info.tx_id == null || (info.tx_id != null && 
                            info.tx_id.equals("0"))  ? null:
                        new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id,new LoadMemImageCallback(info))));
                    memList.add(info);                 
                }  
            }
        } catch (Exception ex) {
           ex.printStackTrace();
        }        
     }
    
    void processNetPdList( JSONObject json ){
        try{
            // Rebuilds bbsList for a null json or a true ret; a null json gives an empty list,
            // while ret false leaves the old list in place.
            if( json == null || json.getBoolean("ret") ){
                bbsList = new ArrayList<BbsNewsInfo>();
                if( json != null && json.getBoolean("ret") ){
                    JSONArray jarr = json.getJSONArray("pdlist");
                    for( int i = 0; i < jarr.length(); i++ ){
                        BbsNewsInfo info = new BbsNewsInfo();
                        JSONObject tmp = jarr.getJSONObject(i);
                        info.kind = tmp.getString("kind");
                        info.id = tmp.getString("id");
                        info.img_id = tmp.getString("img_id");
                        info.tips = tmp.getString("desc");
                        info.img = new MyBitmapDrawable(commImgUtil.getBitmapFromImgid(info.img_id,new LoadImgListener(info)));
                        // pindaoCache may still be null when the cached JSON is rendered during
                        // init, and then every entry is marked as not followed.
                        info.jiaed = ( pindaoCache != null && pindaoCache.isJiaed(info.id,"huashuo_pd") >= 0 );
                        // The per-entry manager flag needs both manager rights and a login.
                        info.bManager = ( bManager && checkLogined() );
                        bbsList.add(info);
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    void setPdGridView( ) {
        // Four columns in the screen width minus 7 dip on each side. Example: at 1080 px with
        // dip(7) = 21 the width is 1038; cells are (int)(259.5 + dip(17)) tall, 310 if dip(17) is
        // 51, and 259 - dip(5) wide, 244 if dip(5) is 15.
        bbsList = (bbsList == null ? new ArrayList<BbsNewsInfo>():bbsList);
        pdGridItemInfo.gridColumn = 4;
        pdGridView.setNumColumns( pdGridItemInfo.gridColumn);
        pdGridView.setHorizontalSpacing( screenUtil.dip(5) );
        pdGridView.setVerticalSpacing( screenUtil.dip(0) );
        
        int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(this, 7.0)*2;
        pdGridItemInfo.itemHeight = (int) (((double)scrollViewW/pdGridItemInfo.gridColumn) + ScreenUtil.dip(this, 17.0));
        pdGridItemInfo.itemWidth = (int) (scrollViewW/pdGridItemInfo.gridColumn) - ScreenUtil.dip(this, 5.0);
        
        LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) pdGridView.getLayoutParams();      
        // Ceiling division for rows: 6 channels in 4 columns give (6+3)/4 = 2 rows, 620 px with
        // the numbers above; an empty list gives height 0.
        l.height = ((bbsList.size()+pdGridItemInfo.gridColumn-1)/pdGridItemInfo.gridColumn)*pdGridItemInfo.itemHeight;
        pdGridView.setLayoutParams(l);            
        pdGridView.setAdapter(new PDAdapter(LbbsMainCardListActivity.this,bbsList));
        pdGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Opens the linked channel's own card page with its id and name.
                BbsNewsInfo info = bbsList.get(arg2);
                Intent i = new Intent(LbbsMainCardListActivity.this,LbbsMainCardListActivity.class);
                i.putExtra("kind_id",info.id);
                i.putExtra("kind", info.kind);
                startActivity(i);
            }});   
    };


    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position,
            long id) {
        // Subtracts the header views and ignores taps outside lbbsPostList, then opens the post
        // with its details plus this page's pm and label.
        int i = position - listView.getHeaderViewsCount();
        MyLog.d(tag, "list-pos:::"+i + " list-size:"+(lbbsPostList != null ? lbbsPostList.size():0));
        if( lbbsPostList != null && i < lbbsPostList.size() && i >= 0 ){
            LBbsPostInfo info = lbbsPostList.get(i);       
            Intent intent = new Intent(this, LbbsPostViewActivity.class);
            intent.putExtra("post_id", info.post_id);
            intent.putExtra("kind", kind);
            intent.putExtra("user_name",info.userName);
            intent.putExtra("uid",info.uid);
            intent.putExtra("subject", info.subject);
            intent.putExtra("simple", info.simple);
            intent.putExtra("label",label); 
            intent.putExtra("create_time",info.create_time);
            intent.putExtra("distance",info.distance);
            intent.putExtra("tx_id",info.txImgId);
            intent.putExtra("pm", kind_pm);
            startActivity(intent);    
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored, even for request 100.
        if( data != null ){
            MyLog.d(tag,"onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);
            // 100 comes from the add-link screen and refetches the whole page.
            if( requestCode == 100 ){
                MyLog.d(tag, "refresh net-pd-list!");
                getNetData();
            }
            else
            if( requestCode == 1 ){
                // 1 updates the coordinates used by the next index request, keeping the old ones
                // when the extras are missing.
                gps_lng = data.getDoubleExtra("gps_lng", gps_lng);
                gps_lat = data.getDoubleExtra("gps_lat", gps_lat);
                loc_addr = data.getStringExtra("loc_addr");
                String xs = "" + MyFormat.getDoubleScaleVal(gps_lng,3);
                String ys = "" + MyFormat.getDoubleScaleVal(gps_lat,3);
                String detailPosStr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点"
                        :(loc_addr+"("+xs+","+ys+")");              
            }
            else
            if( requestCode == 2 ){
                Intent intent = data;
                // 2 comes from the view or edit screen; only an edit result updates the name,
                // audio and logo, locally and without refetching.
                if( intent.getBooleanExtra("edit", false) == true ){
                    MyLog.d(tag, "into edit success!");
                    nameText.setText(""+intent.getStringExtra("kind"));
                    String audioId = intent.getStringExtra("audio_id");
                    long audioLen = intent.getLongExtra("audio_len",0);
                    audioPlay.setAudioInfo("" + audioId, audioLen);
                    img_id = intent.getStringExtra("img_id");
                    getLogoImg();
                }
            }
        }
    }
}
