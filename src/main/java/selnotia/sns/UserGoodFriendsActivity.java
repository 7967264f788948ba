package selnotia.sns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.ListViewUtils;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.LoadingStatusLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the friend list page by page, page_len rows per request, and appends each page to
 * friendList.
 */
public class UserGoodFriendsActivity extends SelnotiaBaseActivity
implements OnScrollListener,OnItemClickListener{

	private ListView listView;
	private UserGoodFriendAdapter friendAdapter;
	public static String tag = "UserFriendReqList-TAG";
	protected Intent intent = null;
	private List<UserGoodFriendInfo> friendList;
	Drawable nmBmp = null;
	
	LoadingStatusLayout loadingStatus=null;
	View loading=null;
	TextView loadText=null;
	View loadResultView = null;
	TextView retText=null;
	
	View refreshView = null;
	
	JSONObject retJson=null;
	
	double gps_lng=0;
	double gps_lat=0;
	String loc_addr = null;
	
	boolean bLoading = false;
	boolean bSetDataing = false;
	
	
	/**
	 * Page index. -2 means there is nothing more to load; reInitPos sets it back to 0.
	 */
	int pno=0;
	int page_len=10;
	
	/**
	 * Row count before the current request. 0 means the first page, which changes how loading and
	 * errors are shown.
	 */
	int last_item_cnt=0;
	
	TouxiangUtil txUtil=null;
	
	boolean bPullRefresh =false;
	
	int minDistance = Integer.MAX_VALUE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_friend_list);
        
        nmBmp = getResources().getDrawable(R.drawable.nm);
        txUtil = new TouxiangUtil(this);
        
        initWidget();
        
        reInitPos();
        getFriends();
        
	}//onCreate
	
	void initWidget(){

		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
		loadingStatus = new LoadingStatusLayout(this);
		// The footer is not selectable, so onItemClick never gets its position. Its retry fetches
		// the next page without resetting.
		listView.addFooterView(loadingStatus,null,false);
		loadingStatus.setRefreshListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFriends();
			}
		});
		
        loading = findViewById(R.id.loading);
        loadText =(TextView)findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Paging is reset first so the refresh reloads from page 0.
				if(bLoading)
					return ;
				reInitPos();
				getFriends();
			}
		});   
      
	}//initWidget()
	
	/**
	 * The list is cleared and the adapter notified before the references are dropped. The next
	 * successful load then builds a new list and adapter.
	 */
	void reInitPos(){
		if(friendList!=null && friendAdapter!=null){
			friendList.clear();
			friendAdapter.notifyDataSetChanged();
		}
		
		friendList = null;
		friendAdapter=null;
		
		pno=0;
		last_item_cnt =0;
	}
	
	void refreshStatus(){
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		sendBroadcast(i);
	}


	
	private void getFriends(){

		if(pno==-2)
			return ; //没有更多数据

		if(bLoading) //上次动作未完成
            return ;
        
        bLoading =true;
        
        // Taken before the request. updateUI uses it to pick the error display and the scroll
        // position.
        last_item_cnt=(friendList==null?0:friendList.size());
        
        loadResultView.setVisibility(View.GONE);
        
        if(last_item_cnt!=0){
        	loading.setVisibility(View.VISIBLE);
            loadResultView.setVisibility(View.GONE);
        }else{
        	loadingStatus.showLoading();
        }

		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(R.string.sns_good_friends_url,new HttpAsynCallback(){
			@Override
            public void dealWithData(JSONObject json) {
				retJson = json;                
				// Views are changed only in mUpdateResults, which runs through updateUiHandler on
				// the thread that created the activity.
				updateUiHandler.post(mUpdateResults);
            }                
        },new Object[]{"uid",ibg_udid,"begin",pno*page_len,"plen",page_len});

	};
	
	final Handler updateUiHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
           // Parsing comes first because updateUI reads friendList and pno. bLoading is cleared
           // only after both have run.
           getFriendsList();
           updateUI();
           
           loading.setVisibility(View.GONE);
           bLoading = false;
           bPullRefresh = false;
           
           ListViewUtils.setListViewHeightBasedOnChildren(listView, ScreenUtil.dip(getApplication(), getApplication().getResources().getInteger(R.integer.user_net_friend_item_height)));
           
       }
    };
    
    
    void updateUI(){
        try{
    	   loadingStatus.hideAllView();
    	   
        	if(retJson!=null && retJson.getBoolean("ret")){
        		
        		// A new adapter is made over the same growing list. Selection jumps to the first
        		// new row, for example index 10 after a full first page.
        		friendAdapter =new UserGoodFriendAdapter(UserGoodFriendsActivity.this, friendList);
        		listView.setAdapter(friendAdapter);
        		
        		listView.setOnItemClickListener(this);
        		listView.setOnScrollListener(this); 
        		
        		int setSelection = last_item_cnt;
                if(setSelection<=0)
                	setSelection=1;
                if(friendList!=null && friendList.size()>0){
                	listView.setSelection(setSelection);
                }
                
                refreshStatus();
                
                // The load-more footer stays only while more pages may exist.
                if(pno!=-2){
                	loadingStatus.showLoadingMore();
                }
        	}else{
        		// If nothing is shown yet, the full error panel is used. Otherwise not_have ends
        		// paging, and any other failure shows an inline error with retry in the footer.
        		if(last_item_cnt<=0){
        			String ret="";
                	if(retJson!=null){
                    	ret="原因："+retJson.getString("msg");
                    }
                	retText.setText("无法获取朋友列表！"+ret);
                	loadResultView.setVisibility(View.VISIBLE);
        		}else{
        			if(retJson!=null && retJson.getBoolean("not_have")){
        				pno=-2;
        			}else{
        				String ret="";
        				if(retJson!=null){
                    		ret = "原因："+retJson.getString("msg");
                    	}
                		loadingStatus.showResultView("无法获取朋友列表！"+ret);
                		loadResultView.setVisibility(View.GONE);
        			}
        		}//else
        	}//else

    	}catch(Exception ex){
    		MyLog.d(tag,""+(ex==null?"null":ex.getLocalizedMessage()));
    	}
    }
    
    public    void     getFriendsList(){
    	
    	// A null response leaves the list unchanged; updateUI then shows the error.
    	if (retJson == null)
			return;

		try {

			if (retJson.getBoolean("ret")) {

				JSONArray jarr = retJson.getJSONArray("list");
				if (friendList == null)
					friendList = new ArrayList<UserGoodFriendInfo>();

				JSONObject tmp = null;
				UserGoodFriendInfo info;
				
				// A missing key throws out of the loop. Rows added so far stay, and pno is not
				// advanced.
				for (int i = 0; i < jarr.length(); i++) {
					tmp = jarr.getJSONObject(i);
					
					info = new UserGoodFriendInfo();
					
					info.time = tmp.getLong("time");
            		
            		info.uid = tmp.getString("uid");
            		info.name = tmp.getString("name");
            		
            		info.nmBmp = this.nmBmp;
            		info.nick = tmp.getString("nick");
            		info.txImgId =  tmp.getString("tx_id");
            		info.desc = tmp.getString("desc");
            		
            		info.home_addr = tmp.getString("home_addr");
            		info.mail = tmp.getString("email");
            		info.phone = tmp.getString("phone");
            		info.qq = tmp.getString("qq");
            		info.short_num = tmp.getString("short_num");
            		
            		// gf_new is optional and stays 0 when absent.
            		try{
            			info.gf_new = tmp.getInt("gf_new");
            		}catch(Exception ex){
            			ex.printStackTrace();
            		}
            		
                	// A tx_id of "0" means no avatar, and the adapter then shows the default
                	// nmBmp.
                	if(info.txImgId!=null && !info.txImgId.equals("0")){
    					info.tx = new MyBitmapDrawable(txUtil.getTxBmp(info.txImgId, new LoadImageCallback(info)));
    				}else{
    					info.tx = null;
    				}
                	
                	friendList.add(info);
				}// for

				// a short page means there is nothing more to load
				if (jarr.length() < page_len)
					pno = -2;
				else
					pno++;

			} // if ret
		} catch (Exception ex) {
			bLoading = false;
			MyLog.d(tag, "" + ex.getMessage());
		}

    }
    
    
    /**
     * Replaces the row's avatar once the image arrives, then redraws the list on the UI handler.
     * Nothing is redrawn if the adapter was dropped by reInitPos.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback{

		UserGoodFriendInfo info = null;
		
		public LoadImageCallback(UserGoodFriendInfo info){
			this.info = info;
		}
		
		@Override
		public void loadedImage(Bitmap bm) {
			if(info!=null){
				if(bm==null){
					info.tx=null;
				}else{
					info.tx = new MyBitmapDrawable(bm);
				}
				 updateUiHandler.post(new Runnable() {

					@Override
					public void run() {
						if(friendAdapter!=null)
							friendAdapter.notifyDataSetChanged();					
					}
				});
			}		
		}
		
	}
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos,
    		long id) {
    	
    	MyLog.d(tag,"pos:"+pos);
    	// Converts the list position to a friendList index by removing the header rows.
    	pos = pos-listView.getHeaderViewsCount();
    	
    	UserGoodFriendInfo info = friendList.get(pos);
    	Intent userIntent = new Intent(this,UserMsgActivity.class);
    	userIntent.putExtra("uid",info.uid);
		userIntent.putExtra("name",info.name);
		userIntent.putExtra("tx_id",info.txImgId);
		startActivity(userIntent);
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	final Runnable mRspResults = new Runnable() {
        public void run() {
        	dealWithRspMkfReq();
        	bProcessing=false;
        }
	};
	 
	boolean bProcessing = false;
	JSONObject mkfJson = null;
	
	void processReq( String mf_id,int check, int op){
		
		// Calls made while a request is pending are dropped; mRspResults clears the flag after
		// handling the reply.
		if(bProcessing)
			return ;
		
		bProcessing = true;
		
		String shopHost = getResources().getString(
				R.string.shop_service_host);
		String shopUrl = getResources().getString(R.string.sns_rsp_mkf_url);

		
		String url         = "http://" + shopHost + shopUrl;
		
		MyLog.d(tag,"url:"+url);
		
		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(url,new HttpAsynCallback(){
			@Override
            public void dealWithData(JSONObject json) {
				mkfJson = json;                
				updateUiHandler.post(mRspResults);
            }                
        },new Object[]{"uid",ibg_udid,"mf_id",mf_id,"check",check});
		
	}
	
	
	void dealWithRspMkfReq(){
		
		JSONObject json = mkfJson ;
		
		try {
			if (json != null && json.getBoolean("ret")) {
				Toast.makeText(this, "请求处理成功", Toast.LENGTH_LONG).show();

				// On success the list is reloaded from page 0.
				reInitPos();
				getFriends();
			} else {
				String msg = "";
				if (json != null)
					msg = "原因：" + json.getString("msg");
				Toast.makeText(this, "请求处理失败!" + msg, Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
}
