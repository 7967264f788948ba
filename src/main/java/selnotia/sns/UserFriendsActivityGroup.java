/*
 * Hosts the friends screen: a search layout added at the top, followed by four collapsible tabs
 * for recent contacts, friends, net friends and strangers, each filled lazily by its listener. On
 * start it shows the friend counts cached earlier, then getStatus fetches the user's status.
 * mUpdateResults passes the reply to updateUI, which sets each tab's new-item mark, updates and
 * caches the counts, stores the status and rebroadcasts it. MyBroadcastReceiver runs getStatus
 * again whenever a change_page broadcast with op "status" arrives, as UserFriendReqListActivity
 * sends after loading requests; the receiver is registered in init and removed in onDestroy.
 */
package selnotia.sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import selnotia.basic.SelnotiaActivityGroup;
import selnotia.dbop.SelnotiaDb;
import selnotia.dbop.SdKeyValueDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyLog;
import selnotia.widget.TabVerticalLayout;

import org.json.JSONObject;

public class UserFriendsActivityGroup  extends  SelnotiaActivityGroup 
{
    public static String tag="UserFriendsActivityGroup-TAG";
    
    /**
     * Must match the action string that UserFriendReqListActivity.refreshStatus broadcasts.
     */
    final static String  CHANG_PAGE_ACTION="com.selnotia.sns.user_friend.change_page";
    
    TabVerticalLayout msgListTab,goodFriendTab,netFriendTab,unkownFriendTab;
    View msgListTabView,goodFriendTabView,netFriendTabView,unkownFriendTabView;
        
    LinearLayout rootView=null;
     
    SelnotiaDb db_handler=null;
    int iFlag = 536870912;
    
    SdKeyValueDb kvdb=null;
    
    /**
     * Returns null when initShow is false; otherwise reuses the view built earlier or builds one.
     * getNewView always builds a fresh view and replaces the cached one, and the other three
     * listeners follow the same pattern.
     */
    TabVerticalLayout.TabVerticalLinsenter msgListTabLisenter=new TabVerticalLayout.TabVerticalLinsenter(){
        @Override
        public View getView(boolean initShow) {
            if(initShow==false){
                return null;
            }
            return (msgListTabView!=null)?msgListTabView:getNewView();
        }
        @Override
        public View getNewView() {
            msgListTabView=new UserMsgListview(UserFriendsActivityGroup.this);
            return msgListTabView;
        }
    };
    
    /**
     * Friends tab: a friend list loaded from the good-friends URL.
     */
    TabVerticalLayout.TabVerticalLinsenter goodFriendTabLisenter=new TabVerticalLayout.TabVerticalLinsenter(){
        @Override
        public View getView(boolean initShow) {
            if(initShow==false){
                return null;
            }
            return (goodFriendTabView!=null)?goodFriendTabView:getNewView();
        }
        @Override
        public View getNewView() {
            goodFriendTabView=UserFriendsListview.getInstance(UserFriendsActivityGroup.this, R.string.sns_good_friends_url);
            return goodFriendTabView;
        }
    };
    
    /**
     * Net-friends tab: the same list view loaded from its own URL.
     */
    TabVerticalLayout.TabVerticalLinsenter netFriendTabLisenter=new TabVerticalLayout.TabVerticalLinsenter(){
        @Override
        public View getView(boolean initShow) {
            if(initShow==false){
                return null;
            }
            return (netFriendTabView!=null)?netFriendTabView:getNewView();
        }
        @Override
        public View getNewView() {
            netFriendTabView=UserFriendsListview.getInstance(UserFriendsActivityGroup.this, R.string.sns_net_friends_url);
            return netFriendTabView;
        }
    };
    
    TabVerticalLayout.TabVerticalLinsenter unkownTabLisenter=new TabVerticalLayout.TabVerticalLinsenter(){
        @Override
        public View getView(boolean initShow) {
            if(initShow==false){
                return null;
            }
            return (unkownFriendTabView!=null)?unkownFriendTabView:getNewView();
        }
        @Override
        public View getNewView() {
            unkownFriendTabView=UserFriendsListview.getInstance(UserFriendsActivityGroup.this, R.string.sns_unkown_friends_url);
            return unkownFriendTabView;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Window features are requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_friends_group);

        // Both databases must exist before init, which reads the cached counts and the user id
        // from db_handler.
        db_handler=new SelnotiaDb(this);   
        kvdb=new SdKeyValueDb(this);
        init();
    }
    
    
    void init(){
        bindBroadcastReceiver();
        initWidget();
        // Cached counts are shown first so the tab titles carry numbers before getStatus's reply
        // arrives.
        getFriendCntFromCache();
        
        getStatus();
    }
    
    
    /**
     * Prefix of the count cache key; the signed-in user's ibg_udid is appended so each account
     * keeps its own counts.
     */
    public  static final String  FRIEND_CNT_TIPS="user-friend-cnt:";
 
    /**
     * A missing or malformed cached value throws and is ignored, leaving the titles that initTab
     * set.
     */
    void getFriendCntFromCache(){
        String str=db_handler.queryOnlyValue(FRIEND_CNT_TIPS+db_handler.queryOnlyValue("ibg_udid"));
      
        JSONObject json;
        try {
            json = new JSONObject(str);
            showStatusCnt(json);
        } catch (Exception e) {
        }
    }
   
    View getSearchFriendsView(){
        return new UserFriendsSearchLayout(this);
    }
    
    
    void initWidget(){
        rootView=(LinearLayout)findViewById(R.id.root_view);
        
        LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // Index 0 places the search layout above the tabs already in root_view.
        rootView.addView(getSearchFriendsView(), 0, param);
        
         
        
        msgListTab=(TabVerticalLayout)findViewById(R.id.msg_list);
        goodFriendTab=(TabVerticalLayout)findViewById(R.id.good_friend);
        netFriendTab=(TabVerticalLayout)findViewById(R.id.net_friend);
        unkownFriendTab=(TabVerticalLayout)findViewById(R.id.unkown_friend);
        
        msgListTab.setTabLisenter(msgListTabLisenter);
        goodFriendTab.setTabLisenter(goodFriendTabLisenter);
        netFriendTab.setTabLisenter(netFriendTabLisenter);
        unkownFriendTab.setTabLisenter(unkownTabLisenter);
        
        
        msgListTab.initTab("最近联系", false);
        goodFriendTab.initTab("朋友", false);
        netFriendTab.initTab("网友", false);
        unkownFriendTab.initTab("陌生人", false);
    }
    
    /**
     * Guards getStatus so overlapping broadcasts send one request at a time; cleared after
     * updateUI runs.
     */
    boolean bLoading=false;
    JSONObject retJson=null;
    
    final Handler updateUiHandler=new Handler();
    final Runnable mUpdateResults = new Runnable() {
       public void run() {
           updateUI();
           bLoading=false;
       }
    };
    
    void getStatus(){
        if(bLoading==false){
            bLoading=true;
            HttpAsyn asyn=new HttpAsyn(db_handler); 
            asyn.getJsonByPostFunc(R.string.sns_user_status_url, new HttpAsynCallback(){
                public void dealWithData(JSONObject json){
                    retJson=json;
                    updateUiHandler.post(mUpdateResults);
                }
            },
                "uid",db_handler.queryOnlyValue("ibg_udid")
            );
        }
    }
    
    /**
     * All three new-item counts are read before any mark changes, so a reply missing one changes
     * nothing. A count above 0, such as gf_new 2, shows that tab's mark, and 0 hides it. The full
     * reply is then stored under user_status and broadcast with user_friends_view_action for other
     * views.
     */
    void updateUI()
    {
        JSONObject json=retJson;
        
        if(retJson!=null){ 
            
            MyLog.d(tag, "user-status-json:"+retJson.toString());
            if(json!=null){
                try{ 
                    if(json.getBoolean("ret")){
                        int gf_new=json.getInt("gf_new");
                        int nf_new=json.getInt("nf_new");
                        int umsg_new=json.getInt("umsg_new");
                         
                        if(gf_new>0){
                            goodFriendTab.showNews();
                        }else{
                            goodFriendTab.hideNews();
                        }
                        if(nf_new>0){
                            netFriendTab.showNews();
                        }else{
                            netFriendTab.hideNews();
                        }
                        if(umsg_new>0){
                            msgListTab.showNews();
                        }else{
                            msgListTab.hideNews();
                        }
                        showStatusCnt(json);
                        
                        db_handler.forceSaveKeyValue("user_status", json.toString(),"");
                        Intent i=new Intent(getString(R.string.user_friends_view_action));
                        i.putExtra("user_status", json.toString());
                        sendBroadcast(i);

                    }
                } catch (Exception ex) {
                    MyLog.d(tag,""+((ex!=null)?ex.getLocalizedMessage():"null"));
                }
            }
        }
    }
    
    BroadcastReceiver receiver=new MyBroadcastReceiver();
    
    void bindBroadcastReceiver(){
        IntentFilter filter=new IntentFilter(CHANG_PAGE_ACTION); 
        registerReceiver(receiver, filter);
    }
    
    @Override
    public void onDestroy() {
        // Pairs with bindBroadcastReceiver, which init calls.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    /**
     * Only op "status" triggers a refresh; null intents and other ops are ignored.
     */
    class MyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){
                String op=intent.getStringExtra("op");
                if(op!=null&&op.equals("status")){
                    MyLog.d(tag, "get broadcast op:"+op);
                    getStatus();
                }
            }
        }
    }
    

    /**
     * All three counts are read before any title changes, so a reply missing one leaves every
     * title and the cache untouched. With gf_cnt 3 the friends tab reads 朋友(3). The reply is then
     * cached under FRIEND_CNT_TIPS plus the user id for getFriendCntFromCache.
     */
    void showStatusCnt(JSONObject json){
        if(json!=null){
            try{
                int gf_cnt=json.getInt("gf_cnt");
                int nf_cnt=json.getInt("nf_cnt");
                int uf_cnt=json.getInt("uf_cnt");
                
                goodFriendTab.setTitle("朋友("+gf_cnt+")");
                netFriendTab.setTitle("网友("+nf_cnt+")");
                unkownFriendTab.setTitle("陌生人("+uf_cnt+")");
                
                db_handler.forceSaveKeyValue(FRIEND_CNT_TIPS+db_handler.queryOnlyValue("ibg_udid"), json.toString(),"");
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
