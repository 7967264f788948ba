/*
 * Shows the signed-in user's incoming friend requests as a pull-to-refresh list, fetched page by
 * page from the server, and lets the user accept or reject each one. getReqs sends a paged
 * request, and its callback stores the reply in retJson and posts mUpdateResults. That runnable
 * runs getReqList to append the parsed rows, then updateUI to rebuild the adapter and restore the
 * scroll position. The fields pno, last_item_cnt, bLoading and bPullRefresh are shared paging
 * state, and reInitPos resets them before every full reload. Accepting or rejecting goes through
 * processReq and dealWithRspMkfReq, which reloads from page zero on success.
 */
package selnotia.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.circle.MyCardActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.MyLog;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//获取好友请求列表。 
public class UserFriendReqListActivity  extends SelnotiaBaseActivity implements  OnScrollListener,OnItemClickListener
{
    public static String tag="UserFriendReqList-TAG";
    
    private PullToRefreshListView  listView;
    private UserMakeFriendReqAdapter reqAdapter;
    private List<UserMakeFriendReqInfo> reqList;
    
    protected Intent intent=null;
    
    /**
     * Copied into the nmBmp field of every parsed request row.
     */
    Drawable nmBmp=null; 

    LinearLayout loading=null;
    TextView loadText=null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
     
    /**
     * Last reply from the request-list call; written by the network callback and read by
     * getReqList and updateUI once mUpdateResults runs.
     */
    JSONObject retJson = null;
    
    double gps_lng=0;
    double gps_lat=0;
    String loc_addr=null;   
    
    /**
     * Set while a page request is in flight so scroll and refresh events cannot start a second
     * one; cleared in mUpdateResults.
     */
    boolean bLoading=false;
    boolean bSetDataing=false;
    /**
     * Index of the next page to request; -2 means the server has no more rows, and getReqs stops
     * asking until reInitPos sets it back to 0.
     */
    int pno=0;
    int page_len=10;
    /**
     * Row count held before the current page was requested; used both to restore the scroll
     * position and to decide whether a failure shows the error panel.
     */
    int last_item_cnt=0;
    TouxiangUtil txUtil=null;
    
    /**
     * True only while a reload started by the pull gesture is pending, so onRefreshComplete is
     * called just for those loads.
     */
    boolean bPullRefresh=false;
    
    TitleLayout titleLayout=null;
    
    /**
     * Title-bar refresh: drops the current rows and reloads from the first page.
     */
    OnClickListener  onRefreshListener=new OnClickListener (){
        @Override
        public void onClick(View v) {
            reInitPos();
            getReqs();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_comm_pull2refresh);
         
 
        txUtil =new TouxiangUtil(this);
        
        initTitleArea();
         
        // initWidget must run before getReqs, which toggles the loading and result views it looks
        // up; txUtil is created above because parsing replies needs it.
        initWidget();
        reInitPos();
        getReqs();
    }

    
    void initTitleArea(){
        titleLayout=(TitleLayout)findViewById(R.id.title_area);
        
        titleLayout.setTitle("好友请求");
        titleLayout.setRefreshListener(onRefreshListener);
        titleLayout.setVisiable(true, true, true);
    }
    
    
    void initWidget(){
        listView= (PullToRefreshListView)findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setOnRefreshListener(new OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                // Marks the load as pull-started so mUpdateResults or getReqs closes the pull
                // header afterwards.
                bPullRefresh=true;
                reInitPos();
                getReqs();
            }
        });
        
        loading=(LinearLayout)findViewById(R.id.loading);
        loadText=(TextView)findViewById(R.id.loadText);
        loadResultView=findViewById(R.id.load_result);
        
        retText=(TextView)findViewById(R.id.ret_info);
        
        // Retry control inside the failure panel that updateUI shows.
        refreshView=(View)findViewById(R.id.refresh);
        refreshView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
              reInitPos();
              getReqs();
            }
        });

        View rootView=(View)findViewById(R.id.root_view);
        if(rootView!=null){
            rootView.setBackgroundResource(R.drawable.more_center_bg_repeat);
        }

    }
    
    /**
     * Empties the old list and notifies its adapter before dropping both references, so the list
     * view stops showing stale rows; it then resets paging so the next getReqs asks for begin 0.
     */
    void reInitPos(){
        if(reqList!=null&&reqAdapter!=null){
            reqList.clear();
            reqAdapter.notifyDataSetChanged();
        }
        reqList=null;
        reqAdapter=null;
        pno=0;
        last_item_cnt=0;
    }

    /**
     * Asks UserFriendsActivityGroup, which listens for this action with op "status", to fetch
     * fresh friend counts and new-item marks.
     */
    void refreshStatus(){
        Intent i=new Intent("com.selnotia.sns.user_friend.change_page");
        i.putExtra("op","status");
        sendBroadcast(i);
    }

    
    /**
     * Created on the activity's main thread during construction, so runnables posted here run
     * where views may be touched.
     */
    final Handler updateUiHandler=new Handler(); 
    /**
     * Parsing must come before updateUI, which builds the adapter from reqList; bLoading is
     * cleared only after both, so no new page can start mid-update.
     */
    final Runnable mUpdateResults = new Runnable() {
       public void run() {
           getReqList();
           updateUI();
           bLoading=false;
           
           loading.setVisibility(View.GONE);
           if(bPullRefresh==true){
               listView.onRefreshComplete();
           }
           bPullRefresh=false;
       }
    };
      
    /**
     * When pno is -2 no request is sent, and only a pending pull gesture is closed. Otherwise, for
     * example, pno 2 with page_len 10 asks the server for begin 20, len 10.
     */
    private void getReqs(){

       if(pno==-2){
           if(bPullRefresh){                   
               listView.onRefreshComplete();
           }
           bPullRefresh=false;
       }else if(bLoading==false){
           bLoading =true;
               // Records the row count before new rows arrive.
               last_item_cnt=(reqList==null)?0:reqList.size();             
               loading.setVisibility(View.VISIBLE);
               loadResultView.setVisibility(View.GONE);
               HttpAsyn asyn=new HttpAsyn(db_handler); 
               asyn.getJsonByPostFunc(R.string.sns_get_mf_reqs_url, new HttpAsynCallback(){
                   public void dealWithData(JSONObject json){
                       retJson=json;
                       updateUiHandler.post(mUpdateResults);
                   }
               },
                   "uid",ibg_udid,
                   "begin",pno*page_len,
                   "len",page_len
               );
       }
    }
    
    void updateUI()
    {
        try{
            if(retJson!=null&&retJson.getBoolean("ret")){
                // A fresh adapter over the whole reqList replaces the old one on every page.
                reqAdapter=new UserMakeFriendReqAdapter(this,reqList);
                listView.setAdapter(reqAdapter);
                listView.setOnItemClickListener(this);
                listView.setOnScrollListener(this);
                // Scrolls to where the new rows start: after a first page last_item_cnt is 0, so
                // selection goes to 1; after one earlier page of 10 rows it goes to 10.
                int i=last_item_cnt;
                if(i<=0){
                    i=1;
                }
                if(reqList!=null&&reqList.size()>0){
                    listView.setSelection(i);
                }
                refreshStatus();
            }else{
                // A failed first page shows the error panel with the server's msg; a failed later
                // page only stops paging, and only when the reply says not_have.
                if(last_item_cnt<=0){
                    String info="";
                    if(retJson!=null){
                        info+="原因："+retJson.getString("msg");
                    }
                    retText.setText("获取好友请求失败"+info);
                    loadResultView.setVisibility(View.VISIBLE);
                } else if(retJson!=null&&retJson.getBoolean("not_have")){
                    pno=-2;
                }
            }
        }catch(Exception ex){
            MyLog.d(tag,""+((ex!=null)?ex.getLocalizedMessage():"null"));
        }
    }
    
    
    /**
     * Appends each element of the reply's list array to reqList, creating the list on the first
     * page. A page shorter than page_len, such as 7 of 10 rows, sets pno to -2; a full page
     * advances pno. A missing field throws, so rows parsed before it stay appended and pno is left
     * unchanged.
     */
    public void getReqList()
    {
        if (null == retJson)
            return;
        try{
            if(retJson.getBoolean("ret")){
                JSONObject json=retJson;
                
                JSONArray jarr=json.getJSONArray("list");
                if(reqList==null){
                    reqList=new ArrayList<UserMakeFriendReqInfo>();
                }
                
                for(int i=0;i<jarr.length();i++){
                    JSONObject tmp=jarr.getJSONObject(i);
                    UserMakeFriendReqInfo info=new UserMakeFriendReqInfo();
                    info.time=tmp.getLong("time");
                    info.uid=tmp.getString("uid");
                    info.mf_id=tmp.getString("mf_id");
                    info.userName=tmp.getString("user_name");
                    info.nmBmp=nmBmp;
                    info.txImgId=tmp.getString("tx_id");
                    info.flag=tmp.getInt("flag");
                    // A null or "0" avatar id leaves tx null. Otherwise the bitmap txUtil returns
                    // now is wrapped, and LoadImageCallback replaces it when the image finishes
                    // loading.
                    info.tx=(info.txImgId==null||info.txImgId.equals("0"))?
                            null:
                            new MyBitmapDrawable(
                                txUtil.getTxBmp(
                                        info.txImgId,
                                        new LoadImageCallback(info)
                                )
                            );
                    reqList.add(info);
                }
                if(jarr.length()<page_len){
                    pno=-2;
                }else{
                    pno++;
                }
            }
        }catch(Exception ex){
            bLoading=false;
            MyLog.d(tag, ""+ex.getMessage());
        }
    }

    /**
     * Bound to one request row; when that row's avatar arrives, it swaps the row's drawable and
     * asks the adapter to redraw.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback 
    {
        UserMakeFriendReqInfo info=null;
        public LoadImageCallback(UserMakeFriendReqInfo info){
            this.info=info;
        }
        
        @Override
        public void loadedImage(Bitmap bm) {
            if(info!=null){
                
                if(bm==null){
                    info.tx=null;
                } else {
                    info.tx=new MyBitmapDrawable(bm);
                }
                
                // The redraw is posted through updateUiHandler; the null check covers a reload by
                // reInitPos that has since cleared the adapter.
                updateUiHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(reqAdapter!=null)
                            reqAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
    
//  ==============处理好友请求=============
    int minDistance=Integer.MAX_VALUE;
    
    /**
     * Sends the accept (check 1) or reject (check 2) answer for one request; bProcessing drops
     * further calls until mRspResults has handled the reply, and checkFlag keeps check for
     * dealWithRspMkfReq.
     */
    void processReq(String mf_id,int check,int flag){
        if(bProcessing==false){
            bProcessing=true;  
            checkFlag=check;
            
            HttpAsyn asyn=new HttpAsyn(db_handler); 
            asyn.getJsonByPostFunc(R.string.sns_rsp_mkf_url, new HttpAsynCallback(){
                public void dealWithData(JSONObject json){
                    mkfJson=json;
                    updateUiHandler.post(mRspResults);
                }
            },
                "uid",ibg_udid,
                "mf_id",mf_id,
                "check",check
            );
        }
    }
    
    boolean bProcessing =false;
    JSONObject mkfJson=null;
    int checkFlag=0;
    final Runnable mRspResults = new Runnable() {
       public void run() {
            dealWithRspMkfReq();
            bProcessing=false;
       }
    };
    
    /**
     * On success the whole list reloads from page 0, so the answered request leaves it. On
     * failure, if the server reports have_no_card and the user was accepting rather than
     * rejecting, a dialog offers to open MyCardActivity; a reply without have_no_card counts as
     * false. Other failures show a toast with the server's msg.
     */
    void dealWithRspMkfReq()
    {
        JSONObject json=mkfJson;
        try{
            if(json!=null&&json.getBoolean("ret")){
                Toast.makeText(this, "请求处理成功", Toast.LENGTH_LONG).show();
                reInitPos();
                getReqs();
            }else{
                boolean bHaveNoCard=false;
                if(json!=null){
                    try{
                        bHaveNoCard=json.getBoolean("have_no_card");
                    }catch(Exception ex){
                        bHaveNoCard=false;
                    }
                }else{
                    bHaveNoCard=false;
                }
                if(bHaveNoCard==true&&checkFlag!=2){
                    new AlertDialog.Builder(this) 
                    .setTitle(getResources().getString(R.string.need_set_card_title)) 
                    .setMessage(getResources().getString(R.string.need_set_user_card_tips))
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() 
                    {  
                        @Override 
                        public void onClick(DialogInterface dialog, int whichButton) 
                        { 
                                Intent i=new Intent(UserFriendReqListActivity.this,MyCardActivity.class);
                                startActivity(i); 
                        } 
                    }) 
                    .setNegativeButton("取消",null)
                    .create().show();

                } else {
                    Toast.makeText(this, 
                            "请求处理失败!"
                            +(
                                (json!=null)?
                                        ("原因："+json.getString("msg")):
                                        ""
                            ), 
                            Toast.LENGTH_LONG).show();
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    
    
    /**
     * Offers accept, reject or cancel for the tapped request; position-1 turns the list view's
     * position, which runs one ahead of reqList, into a reqList index. Flag 2 describes the link
     * as 朋友 (card details shared), and any other flag as 网友.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // 对话框选择 “接受”，“拒绝”，“取消”。
        final UserMakeFriendReqInfo info=reqList.get(position-1);
        String dstStr="";
        String s_desc="";
        if(info.flag==2){//朋友
            dstStr="朋友";
        }else{
            dstStr="网友";
        }
        if(info.flag==2){//朋友
            s_desc="朋友间可以互相查看对方名片（手机、QQ、邮箱等基本资料信息）";
        }else{
            s_desc="普通网友间可以互相查看对方发贴情况，并且可以接收对方的动态信息";
        }
         new AlertDialog.Builder(this)
         .setTitle("确定将“"+info.userName+"”加为"+dstStr)
         .setMessage(s_desc)
         .setPositiveButton("接受", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,  int which) 
            {
                processReq(info.mf_id,1,info.flag);//接受  
            }
         }).setNeutralButton("拒绝", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                processReq(info.mf_id,2,info.flag);//拒绝
            } 
         }).setNegativeButton("取消", null).create().show();
    }
 
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) 
    {
        //滚动加载机制。 
        boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
        // Loads more only when the last row is visible, the list is not empty, and at least
        // page_len rows are already held.
        if (loadMore && totalItemCount!=0) {
            // getReqs itself ignores calls while bLoading is set or pno is -2, so repeated scroll
            // events at the bottom start no second request; a first page under page_len rows never
            // triggers one here.
            if(reqList!=null&&reqList.size()>=page_len)
                getReqs();
        } 
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
