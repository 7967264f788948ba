/*
 * Android activity that shows another user's page. A list header holds the avatar, name, three
 * tabs, friend-relation controls, card fields and shop info. The list below is filled according to
 * the selected tab: tab 1 pages user feeds through NetApi, and tabs 0 and 2 fetch friend info,
 * whose "plist" array becomes the list only on tab 2. init() runs on create and on every new
 * intent, and ends by loading data for the current tab. Each HttpAsyn request stores its JSON in a
 * field and posts a Runnable to updateUiHandler, which handles the result and clears that
 * request's busy flag. These flags keep a second request of the same kind from starting while one
 * is in flight.
 */
package selnotia.lbbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.ShopServiceActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.circle.MyCardActivity;
import selnotia.emoji.UserPortal;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.sns.UserFeedAdapter;
import selnotia.sns.UserFeedInfo;
import selnotia.sns.UserGoodFriendInfo;
import selnotia.sns.UserMsgActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.ImageViewComm;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.ShopInfoLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsUserPageActivity extends SelnotiaBaseActivity  implements 
CSShareLayout.CSShareStrLinsenter , AbsListView.OnScrollListener{
	/**
	 * Log tag passed to every MyLog.d call in this class.
	 */
	public static String tag = "LbbsUserPageActivity-TAG";
	
    ListView listView; 
    LoadingStatusLayout loadingStatus;
    UserFeedAdapter feedAdapter = null;
    ArrayList<UserFeedInfo> feedList = null;
    /**
     * Built by showPListArea from the friend-info "plist" array, and attached to the list only
     * while pagePos is 2.
     */
    LbbsNewsActivity.BbsNewsAdapter bbsAdapter = null;
    ArrayList<LbbsNewsActivity.BbsNewsInfo> bbsList = null;
    
    View loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    
    String name=null, uid=null, tx_id = null;
    View topView = null, userMsgsView = null;
    ImageView txView = null;
    TextView nameText = null, uidText = null, userPindaoText = null;
    
    /**
     * Parallel arrays indexed by tab position 0..2; showTabPos assumes tabNormals and tabChoses
     * have the same length as tabs.
     */
    TextView tabs[] = new TextView[3];
    ImageView tabIcons[] = new ImageView[3];
    ImageView tabJiantous[] = new ImageView[3];
    int[] tabNormals = new int[]{R.drawable.card_normal, R.drawable.dongtai_normal, R.drawable.guanzhu_normal};
    int[] tabChoses = new int[]{R.drawable.card_chose, R.drawable.dongtai_chose, R.drawable.guanzhu_chose};
    
    View userInfoArea = null;
    View opAreaView, shopInfoArea;
    View netFriendArea, goodFriendArea, delFriendArea, userCardView;
    TextView delFriendText, netFriendText, goodFriendText;
    TextView delFriendBtn, goodFriendBtn, netFriendBtn;
    ShopInfoLayout shopInfoLayout = null;
    TextView userNameText, phoneText, mailText, shortNumText, qqText, homeText, descText;
    UserGoodFriendInfo friendInfo = new UserGoodFriendInfo();
    View userCardTipsView = null;
    
    /**
     * Starts at -1 and is reset to -1 after a delete; set to 0 when the friend-info request fails,
     * otherwise taken from the server. setFriendInfoWidget treats 2 and 1 as separate states and
     * any other value as no relation.
     */
    int  friend_flag = -1;
    Drawable  nmBmp = null,  defaultBmp = null;
    TouxiangUtil txUtil = null;
    CommCutImgUtil imgUtil = null;
    NetApi  feedApi = null;
    PindaoInfoCacher pindaoCache = null;
    /**
     * Index of the selected tab; getNextData and showPListArea branch on it.
     */
    int pagePos = 0;
    boolean bPullRefresh = false;
    /**
     * pno counts feed pages, so the request offset is pno * page_len (pno 2 gives begin 20); -2
     * marks that no pages remain. last_item_cnt is the feed count before the current load.
     */
    int pno = 0, page_len = 10, last_item_cnt = 0;
    /**
     * Set by getFeeds and cleared in updateUi; onScroll checks it so scrolling does not start a
     * second feed request.
     */
    boolean bFeedLoading = false;
    /**
     * Index 0 is shown when friend_flag is 1 and index 1 when it is 2, as the text beside the
     * delete button.
     */
    String [] friendTips = {
    	"我们是“<font color=#4688c0>网友</font>”<br/>可以在&lt;关心动态&gt;中显示对方动态",
    	"我们是“<font color=#4688c0>朋友</font>”<br/>可以在&lt;关心动态&gt;中显示对方动态<br/>并且可以查看对方真实名片"
    };
    
    /**
     * Index 0 labels the add-net-friend area and index 1 the add-good-friend area.
     */
    String [] addFriendTips = {
    	"“<font color=#4688c0>网友</font>”可以在&lt;关心动态&gt;中显示对方动态",
    	"“<font color=#4688c0>朋友</font>”可以在&lt;关心动态&gt;中显示对方动态<br/><font color=red>并且可以查看对方真实名片</font>"
    };
    
	/**
	 * Filled by dealWithFriendInfoResult and read when the shop area is drawn or clicked.
	 */
	String shop_id, shopName, shopImgId, shopAddr,shopNotice, shopPhone;
 
    AdapterView.OnItemClickListener bbsClickLisenter = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			MyLog.d(tag, "pos:" + position);
			// The top view is list header 0, so adapter positions are shifted. For example, tapped
			// position 1 with one header becomes index 0; the bounds check also rejects the header
			// and the footer.
			position = position - listView.getHeaderViewsCount();
			if( position >= 0 && position < bbsList.size() ){
				
				LbbsNewsActivity.BbsNewsInfo info = bbsList.get(position);
				Intent i = new Intent(LbbsUserPageActivity.this, LbbsMainCardListActivity.class);

				i.putExtra("kind_id", info.id);
				i.putExtra("kind", info.kind);
				i.putExtra("user_num", 0);

				i.putExtra("label", 0);
			
				LbbsUserPageActivity.this.startActivity(i);

			}
			
		}
   	};
    
       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.lbbs_user_page_main);


        imgUtil = new CommCutImgUtil(this, 150, 150);
            
        nmBmp  = getResources().getDrawable(R.drawable.nm);
        // The same resource is decoded twice: once as the placeholder drawable handed to
        // BbsNewsAdapter, and once as the image util's DEFAULT_IMG.
        defaultBmp = new MyBitmapDrawable( imgUtil.decodeImageRes(R.drawable.chanel_picture_new) );
    	
    	imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new) ;
        txUtil = new TouxiangUtil(this);
        feedApi = new NetApi(this);
    	// Used by showPListArea to set each entry's jiaed flag, and passed to BbsNewsAdapter.
    	pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false, null, null);
        init();
        
    }// end onCreate	  
    
    /**
     * Order matters. Intent extras must be read before initWidgetVal writes name and uid.
     * initTitleArea must run before initWidgetVal replaces the title. Views must exist before
     * setFriendInfoWidget, and getNetData runs last.
     */
    void init(){
        initIntentInfo();
        initTitleArea();
        initWidget();
        initWidgetVal();
        setFriendInfoWidget();
        getNetData();
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes initIntentInfo read the new extras; init then rebuilds the page for the
		// new user on the existing top view.
		setIntent(intent);
		init();
	}


	void initIntentInfo( ){
		Intent i = getIntent();
		name = i.getStringExtra("name");
		uid = i.getStringExtra("uid");
		tx_id = i.getStringExtra("tx_id");
		MyLog.d(tag, "tx_id:" + tx_id);
	}
      
    /**
     * Runs on every init, so view lookups and click listeners are redone each time. showTabPos(0)
     * changes only the tab highlight; pagePos keeps its value.
     */
    void initTopView(){
        
    	txView = (ImageView)topView.findViewById(R.id.touxiang);
        nameText = (TextView)topView.findViewById(R.id.name);
        uidText = (TextView)topView.findViewById(R.id.uid);
        
        userMsgsView = topView.findViewById(R.id.user_msgs_area);

        userInfoArea = topView.findViewById(R.id.user_info_area);
        userInfoArea.setVisibility(View.VISIBLE);
        
        int[] labels = new int[]{R.id.label1, R.id.label2, R.id.label3};
        for(int i = 0; i < labels.length; i++){
        	// Each label container holds its own tips, icon and jiantou child views, which are
        	// collected per tab index.
        	tabs[i] = (TextView)topView.findViewById(labels[i]).findViewById(R.id.tips);
        	topView.findViewById(labels[i]).setOnClickListener(new TabChangeLisenter(i));
        	tabIcons[i] = (ImageView)topView.findViewById(labels[i]).findViewById(R.id.icon);
        	tabJiantous[i] = (ImageView)topView.findViewById(labels[i]).findViewById(R.id.jiantou);
        }

    	showTabPos(0);
    	
    	// The shop area stays hidden until setMyShopInfoWidgetVal finds a usable shop_id.
    	shopInfoArea = topView.findViewById(R.id.shop_info_area);
    	shopInfoArea.setVisibility(View.GONE);
    	shopInfoLayout = (ShopInfoLayout)topView.findViewById(R.id.shop_info_layout);
    	shopInfoArea.setOnClickListener(new View.OnClickListener() {  
                @Override
                    public void onClick(View v) {  
                    // The extras are read from the shop fields when the click happens, so they
                    // reflect the last friend-info result.
                    Intent intent = new Intent(LbbsUserPageActivity.this, ShopServiceActivity.class);  
                    intent.putExtra("shop_id", shop_id);  
                    intent.putExtra("shop_name", shopName);  
                    intent.putExtra("img_id", shopImgId);  
                    intent.putExtra("shop_address", shopAddr);  	
                    intent.putExtra("shop_notice", shopNotice); 
                    intent.putExtra("shop_phone", shopPhone) ;
                    startActivity(intent);  
                }  
            });  
    	opAreaView = topView.findViewById(R.id.op_area);
    	
    	netFriendArea = topView.findViewById(R.id.net_friend_area);
    	goodFriendArea = topView.findViewById(R.id.good_friend_area);
    	delFriendArea = topView.findViewById(R.id.del_friend_area);
        
    	// All three friend areas start hidden; setFriendInfoWidget decides which to show.
    	netFriendArea.setVisibility(View.GONE);
    	goodFriendArea.setVisibility(View.GONE);
    	delFriendArea.setVisibility(View.GONE);

    	delFriendText = (TextView)delFriendArea.findViewById(R.id.tips);
    	netFriendText = (TextView)netFriendArea.findViewById(R.id.tips);
    	goodFriendText = (TextView)goodFriendArea.findViewById(R.id.tips);
    	delFriendBtn = (TextView)delFriendArea.findViewById(R.id.btn);
    	goodFriendBtn = (TextView)goodFriendArea.findViewById(R.id.btn);
    	netFriendBtn = (TextView)netFriendArea.findViewById(R.id.btn);
    	
    	netFriendText.setText( Html.fromHtml(addFriendTips[0])  );
    	goodFriendText.setText( Html.fromHtml(addFriendTips[1])  );
    
    	userCardTipsView = topView.findViewById(R.id.user_card_tips);
    	userCardView = topView.findViewById(R.id.user_card_info);
    	
    	userNameText = (TextView)topView.findViewById(R.id.user_name);
    	phoneText = (TextView)topView.findViewById(R.id.phone);
    	shortNumText = (TextView)topView.findViewById(R.id.short_num);
    	qqText = (TextView)topView.findViewById(R.id.qq);
    	mailText = (TextView)topView.findViewById(R.id.mail);
    	homeText = (TextView)topView.findViewById(R.id.home);
    	descText = (TextView)topView.findViewById(R.id.desc);
    	
    }
   
    /**
     * Every tab is first reset to gray text, the normal icon and a hidden jiantou, then only iPos
     * gets the blue text and the chosen icon. No jiantou is made visible here.
     */
    void showTabPos(int iPos){
    	int blueColor = getResources().getColor(R.drawable.user_blue);
    	int blackColor = getResources().getColor(R.drawable.user_gray);
    	
    	for(int i = 0; i < tabs.length; i++){
    		tabs[i].setTextColor(blackColor);
    		tabJiantous[i].setVisibility(View.GONE);
    		tabIcons[i].setBackgroundResource(tabNormals[i]);
    	}
    	
    	tabs[iPos].setTextColor(blueColor);
    	tabIcons[iPos].setBackgroundResource(tabChoses[iPos]);
    }


	/**
	 * Installs an empty feed adapter, drops the tab-2 item click handler and removes dividers.
	 */
	void setEmptyPostList(){
		
		feedList = new ArrayList<UserFeedInfo>();
		feedAdapter = new UserFeedAdapter(this, feedList);
		listView.setAdapter(feedAdapter);
		listView.setOnItemClickListener(null);
		
		setListViewDividerHeight(0);
		
	}


	/**
	 * The old list is cleared and an empty adapter shown before the references are nulled.
	 * processResult then starts a fresh list and updateUi builds a new adapter. pno and
	 * last_item_cnt are reset so paging restarts at offset 0. With feedList null, onScroll cannot
	 * trigger loads, so tabs 0 and 2 never page.
	 */
	void getNetData(){
		
		if( feedAdapter != null && feedList != null){
			feedList.clear();
		}
		
		setEmptyPostList();
		
		feedList = null;
		feedAdapter = null;
		pno = 0;
		last_item_cnt = 0;
			
		getNextData();
		
	}
	 
      void initWidget(){

    	  // topView is inflated only once. Header and footer are added only on the first call,
    	  // because running init again would otherwise add duplicates.
    	  boolean bFirstInit = (topView == null);
    	  if( bFirstInit ) topView = LayoutInflater.from(this).inflate(R.layout.lbbs_user_page_topview, null);
    	  initTopView();

          listView = (ListView)findViewById(R.id.list);
          if( bFirstInit ){
              listView.addHeaderView(topView);
          
              loadingStatus = new LoadingStatusLayout(this);
              listView.addFooterView(loadingStatus);
          }
          
          listView.setOnScrollListener(this);

          listView.setDivider(getResources().getDrawable(R.drawable.home_funcion_line));
          // Only whether the argument is zero matters to setListViewDividerHeight; any non-zero
          // value gives a 1.6dip divider.
          setListViewDividerHeight( (int) ScreenUtil.dip(this, 2.5));
          listView.setHeaderDividersEnabled(false);
          listView.setFooterDividersEnabled(false);

          loading = findViewById(R.id.loading);
          loadText = (TextView)findViewById(R.id.loadText);
          loadResultView =  findViewById(R.id.load_result);
          retText = (TextView)findViewById(R.id.ret_info);
          refreshView =  findViewById(R.id.refresh);

          refreshView.setOnClickListener(new View.OnClickListener() {  
                  @Override
                      public void onClick(View v) {  
                      getNetData();
                  }
              });
          
          
    }
      
      void setListViewDividerHeight(int px){
    	  // The list state is saved before the divider change and restored after it, so the scroll
    	  // position survives the change.
    	  Parcelable state = listView.onSaveInstanceState();
    	  if(px != 0) listView.setDividerHeight( (int)ScreenUtil.dip(this, 1.6));
    	  else listView.setDividerHeight(0);
          listView.onRestoreInstanceState(state);
      }
	
      void setMyShopInfoWidgetVal(){
    		// The shop area is shown only when shop_id is non-null, numeric and not "0"; anything
    		// else hides it.
    		if(  shop_id != null && MyFormat.isNumber(shop_id) && !shop_id.equals("0")   )
    		{
    			shopInfoLayout.setShopInfo(shop_id, shopImgId, shopName,shopPhone, shopNotice, shopAddr);
    			shopInfoArea.setVisibility(View.VISIBLE);
    		}else
    		{
    			shopInfoArea.setVisibility(View.GONE);
    		}
      }
      

 	 @Override
 	 public void onBackPressed(){
 	
 		// Sends the broadcast named by the pindao_list_need_refresh string resource before the
 		// activity goes back.
 		String PINDAO_ACTION = getResources().getString(R.string.pindao_list_need_refresh);
        Intent i = new Intent(PINDAO_ACTION);
 		sendBroadcast(i);
 		
 		super.onBackPressed();
 	}

 	 /**
 	  * Image callback bound to one bbs entry. When a non-null bitmap arrives, it replaces that
 	  * entry's image and redraws the adapter if one exists.
 	  */
 	 class LoadImgListener  implements SelnotiaLoadImageCallback{
 	    	LbbsNewsActivity.BbsNewsInfo info = null;
 	    	public LoadImgListener(LbbsNewsActivity.BbsNewsInfo info){
 	    		this.info = info;
 	    	}
 	    	@Override
 	    	public void loadedImage(Bitmap tm) {
 	    		if(tm != null && info != null ){
 	    			info.img = new MyBitmapDrawable(tm);
 	    			if(bbsAdapter != null) bbsAdapter.notifyDataSetChanged();
 	    		}			
 	    	}
 	    }
      
     void showPListArea(JSONArray list) {
    	
    	// A null or empty array leaves the previous bbsList and bbsAdapter as they were.
    	if( list != null && list.length() > 0 ){
    		
    		// A missing key in any element throws out of the loop, so the new adapter is not built
    		// and the old one stays.
    		try{
    			bbsList = new ArrayList<LbbsNewsActivity.BbsNewsInfo>();
    			for(int i = 0; i < list.length(); i++){
    		
    				LbbsNewsActivity.BbsNewsInfo info = new LbbsNewsActivity.BbsNewsInfo();
    				JSONObject json = list.getJSONObject(i);
    				info.kind = json.getString("title");
    				info.id =  json.getString("id");
    				info.img_id = json.getString("img_id");
    				info.tips = json.getString("desc");
    				
   					// Wraps what getBitmapFromImgid returns at once; LoadImgListener swaps in the
   					// loaded bitmap later.
   					info.img = new MyBitmapDrawable( 
   							imgUtil.getBitmapFromImgid( info.img_id,
   									new LoadImgListener(info) ) );
   					
   					// The entry counts as jiaed when isJiaed returns 0 or more.
   					info.jiaed =  pindaoCache.isJiaed(info.id, "huashuo_pd") >= 0;
   					
       				bbsList.add(info);
       				
    			}
    			bbsAdapter = new LbbsNewsActivity.BbsNewsAdapter(this, bbsList, defaultBmp, pindaoCache);
    			// The adapter is always rebuilt, but it is attached only if tab 2 is still
    			// selected.
    			if(pagePos == 2){
    				listView.setAdapter(bbsAdapter);
    				listView.setOnItemClickListener(bbsClickLisenter);
    				if( bbsList != null && bbsList.size() > 0 ) setListViewDividerHeight(1);
    			}
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
    	}
    	
    	
    }
	
      void initWidgetVal(){
    
    	  // String concatenation turns a missing extra into the text "null" instead of failing.
    	  nameText.setText("" + name);
    	  uidText.setText("（用户ID:" + uid + "）");

    	  // Replaces the title that initTitleArea set.
    	  titleLayout.setTitle("Ta的个人主页");
    	  
    	  getTouxiang();
    	  
    	  userMsgsView.setOnClickListener(new View.OnClickListener() {  
                  @Override
                      public void onClick(View v) {  
                      Intent i = new Intent(LbbsUserPageActivity.this, UserMsgActivity.class);
                      i.putExtra("uid", uid);
                      i.putExtra("name", name);
                      i.putExtra("tx_id", tx_id);
                      LbbsUserPageActivity.this.startActivity(i);
                  }
              });
    	  
    	  delFriendBtn.setOnClickListener(delFriendClkLisenter);
    	  netFriendBtn.setOnClickListener(addNetFriendListener);
    	  goodFriendBtn.setOnClickListener(addGoodFriendLisenter);
    }
     
    void getTouxiang(){
      	  
    	 
    	  ImageViewComm tx = (ImageViewComm)txView;
    	  tx.setImageInfo(tx_id, true);
    	  // No image is requested for a null or "0" id. Otherwise the immediate result is used
    	  // now, and LoadImageCallback sets the loaded bitmap as the background later.
    	  MyBitmapDrawable drawable = ( tx_id != null && !tx_id.equals("0") ) ? 
                  new MyBitmapDrawable(txUtil.getBitmapFromImgid(tx_id, new LoadImageCallback(txView))) : null;
          if(drawable != null) txView.setBackgroundDrawable(drawable); 
    }
    
    void setGray(TextView view , boolean yes){
    	// A null view is ignored; yes picks the gray color, and no picks black.
    	if( view != null ){
    		int color = getResources().getColor(R.drawable.post_view_gray);
    		int black = getResources().getColor(R.drawable.comm_black);
    		view.setTextColor( yes ? color : black );
    	}
    }
    
    void setFriendInfoWidget(){
    	// Flag 2 fills the card fields from friendInfo and shows only the delete area, labelled as
    	// removing a friend. Flag 1 hides the card and offers an upgrade plus delete. Any other
    	// value offers both add buttons.
    	if( friend_flag==2 ){
    		userNameText.setText("" + friendInfo.name);
    		phoneText.setText("" + friendInfo.phone);
    		shortNumText.setText("" + friendInfo.short_num);
    		qqText.setText("" + friendInfo.qq);
    		mailText.setText("" + friendInfo.mail);
    		homeText.setText("" + friendInfo.home_addr);
    		descText.setText("" + friendInfo.desc);
    		userCardTipsView.setVisibility(View.VISIBLE);
    		userCardView.setVisibility(View.VISIBLE);
    		
    		goodFriendArea.setVisibility(View.GONE);
    		netFriendArea.setVisibility(View.GONE);
    		delFriendArea.setVisibility(View.VISIBLE);   
    		delFriendBtn.setText("移除朋友");
    		delFriendText.setText( Html.fromHtml( friendTips[1] ) ); 
    		    		
    	}
    	else if( friend_flag==1 ){
    		opAreaView.setVisibility(View.VISIBLE);
    		userCardTipsView.setVisibility(View.GONE);
    		userCardView.setVisibility(View.GONE);
    		
    		netFriendArea.setVisibility(View.GONE);
    		goodFriendArea.setVisibility(View.VISIBLE);
    		delFriendArea.setVisibility(View.VISIBLE);
    		delFriendBtn.setText("移除网友");
    		delFriendText.setText( Html.fromHtml( friendTips[0] ) ); 
    	}
    	else{
    		opAreaView.setVisibility(View.VISIBLE);
    		userCardTipsView.setVisibility(View.GONE);
    		userCardView.setVisibility(View.GONE);
    		
    		netFriendArea.setVisibility(View.VISIBLE);
    		goodFriendArea.setVisibility(View.VISIBLE);
    		delFriendArea.setVisibility(View.GONE);
    	}
    }

      
      
 @Override
  public String getPortalStr() {
        return UserPortal.getUserPortalStr(tx_id, name, uid);
   }

   TitleLayout titleLayout = null; 
//初始化标题

   void initTitleArea(){
    titleLayout = (TitleLayout) findViewById(R.id.title_area);
    titleLayout.setTitle("个人主页");
    titleLayout.setRefreshListener( new View.OnClickListener() {  
            @Override
                public void onClick(View v) {  
                getNetData();
            }
        });
    titleLayout.setShareStrListener(this);
    titleLayout.setVisiable(true, true, true);
 }
 
      
      //检查是否登录
      boolean checkLogined(){
    	  boolean bLogin = false;
    	  
    	  //检查登录状态
    	  String udid  = db_handler.queryOnlyValue("login_phone");
    	  ibg_udid = db_handler.queryOnlyValue("ibg_udid");
    	  
    	  MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
    	  
    	  if( udid != null && udid.equals(ibg_udid) ) bLogin = true;
    	  else{
    		  // When not logged in, the method returns false at once. The dialog only opens
    		  // UserLoginActivity with request code 1, and the friend request is not retried.
    		  new AlertDialog.Builder(LbbsUserPageActivity.this)
    	          .setTitle("请先登录帐号")
    	          .setMessage( getResources().getString(R.string.not_login_info2) )
    	          .setPositiveButton("确定", 
    		      	     new DialogInterface.OnClickListener() {
    		    	     public void onClick(DialogInterface dialog, 
    					    int which) {
    		    	    	 Intent intent = new Intent(LbbsUserPageActivity.this, UserLoginActivity.class);  
    				    	 startActivityForResult(intent, 1);  
    		    	     }
    		          }).create().show();
    	  }
    	  
    	  return bLogin;
      }

      
      
      //添加为网友
      View.OnClickListener addNetFriendListener = new View.OnClickListener(){
    	 	
    	  @Override
          public void onClick(View v){
    		 
    		  new AlertDialog.Builder(LbbsUserPageActivity.this)
    	          .setTitle("添加为网友")
    	          .setMessage("添加为网友后，可以查看与他相关的帖子、回复；并且可以收到他的相关动态。")
    	          .setPositiveButton("确定", 
    		      	     new DialogInterface.OnClickListener() {
    		    	     public void onClick(DialogInterface dialog, 
    					    int which) {
    		    	    	 makeFriend(1);
    		    	     }
    		          }).setNegativeButton("取消",null).create().show();
    	  }
     }; 
     
     //添加为朋友
     View.OnClickListener addGoodFriendLisenter = new View.OnClickListener(){
     	  @Override
          public void onClick(View v){
    		  new AlertDialog.Builder(LbbsUserPageActivity.this)
    	          .setTitle("添加为朋友")
    	          .setMessage("添加为朋友，相互间可以查看对方的真实名片信息（手机、QQ、邮箱等）")
    	          .setPositiveButton("确定", 
    		      	     new DialogInterface.OnClickListener() {
    		    	     public void onClick(DialogInterface dialog, 
    					    int which) {
    		    	    	 makeFriend(2);
    		    	     }
    		          }).setNegativeButton("取消",null).create().show();
    	  }
     };
     
     //删除网友 或者 朋友
     View.OnClickListener delFriendClkLisenter = new View.OnClickListener(){
      	  @Override
           public void onClick(View v){
    		  new AlertDialog.Builder(LbbsUserPageActivity.this)
    	          .setTitle("确定"+ delFriendBtn.getText().toString() +"？")
    	          .setMessage("此操作将删除您们俩间相互间的好友关系，此操作不可恢复！")
    	          .setPositiveButton("确定", 
    		      	     new DialogInterface.OnClickListener() {
    		    	     public void onClick(DialogInterface dialog, 
    					    int which) {
    		    	    	 delFriend();
    		    	     }
    		          }).setNegativeButton("取消",null).create().show();
    	  }
      };
      
      
  	  /**
  	   * Result Runnables are posted here, so the dealWith methods run on the thread that created
  	   * the activity.
  	   */
  	  final Handler updateUiHandler = new Handler();
	  /**
	   * Cleared only by mMakeFriendResults after the result is handled, so a callback that never
	   * arrives keeps later requests blocked.
	   */
	  boolean bMakeFrineding =  false;
      
	  
	  JSONObject makeFriendJson = null;
	  final Runnable mMakeFriendResults = new Runnable(){
	   public void run(){
	        dealWithMakeFriendResult();
	        bMakeFrineding = false;
	    }
	  };
	  
	  /**
	   * checkLogined runs first, so ibg_udid is current when it is sent as "uid"; the target user
	   * goes as "to_uid".
	   */
	  void makeFriend(final int flag){
		  if( checkLogined() ){
			if( !bMakeFrineding ){
      			 bMakeFrineding = true;

      			 HttpAsyn asyn = new HttpAsyn(db_handler);

       			asyn.getJsonByPostFunc(R.string.sns_make_friend_url, new HttpAsynCallback(){
       				public void dealWithData(JSONObject json) {
       					makeFriendJson = json;
       					updateUiHandler.post(mMakeFriendResults); 
       				}
       			}, new Object[]{ "to_uid", uid, "uid", ibg_udid,
          					 "flag",flag} );

	            }
		  }
	  }

	  void dealWithMakeFriendResult(){
		  JSONObject json = makeFriendJson;
		  try{
   			  // Success only shows a toast. friend_flag and the widgets keep their state until
   			  // friend info is loaded again.
   			  if( json != null && json.getBoolean("ret") ){
   				  Toast.makeText(this, "请求发送成功", Toast.LENGTH_SHORT).show(); 
   			  }
   			  else{
   		
   				boolean  bHaveNoCard = false;
   				if( json != null ){
   					try{
   						// A missing have_no_card key throws here and is ignored, leaving the value
   						// false.
   						bHaveNoCard = json.getBoolean("have_no_card");
   					}catch(Exception e){
   					}
   				}
   						
   				if( bHaveNoCard ){
   					new AlertDialog.Builder(LbbsUserPageActivity.this)
   						.setTitle( getResources().getString(R.string.need_set_card_title) )
   						.setMessage( getResources().getString(R.string.need_set_user_card_tips) )
   						.setPositiveButton("设置", 
   						 new DialogInterface.OnClickListener() {
   						 public void onClick(DialogInterface dialog, 
   						 int which) {
   								Intent i = new Intent(LbbsUserPageActivity.this, MyCardActivity.class);
   								LbbsUserPageActivity.this.startActivity(i);
   							}
   								}).setNegativeButton("取消",null).create().show();
   						}
   				else
   				Toast.makeText(this, "请求发送失败！"+ ((json != null) ? "原因:"+json.getString("msg") : ""), 
   							   Toast.LENGTH_SHORT).show();
   			}
   		}catch(Exception ex){
   			ex.printStackTrace();
   		}
	  }
	  
	  /**
	   * Guards getFriendInfo; cleared together with the spinner by mGetFriendInfoResults.
	   */
	  boolean loadInfoing = false;
	  JSONObject friendInfoJson = null;
	  final Runnable mGetFriendInfoResults = new Runnable(){
	   public void run(){
		  dealWithFriendInfoResult();
		  loadInfoing = false;
		  loading.setVisibility(View.GONE);
		  bPullRefresh = false;
	    }
	  };
	  
	  void getFriendInfo(){
		  // A call made while a request is in flight only clears bPullRefresh; that request's
		  // result serves both calls.
		  if( loadInfoing ) bPullRefresh = false;
		  else{
			  loadInfoing = true;
			  loading.setVisibility(View.VISIBLE);
			  loadResultView.setVisibility(View.GONE);
			  HttpAsyn asyn = new HttpAsyn(db_handler);
			  
      			asyn.getJsonByPostFunc(R.string.sns_get_friend_info_url, new HttpAsynCallback(){
      				public void dealWithData(JSONObject json) {
      					friendInfoJson = json;
      					updateUiHandler.post(mGetFriendInfoResults); 
      				}
      			}, new Object[]{ "to_uid", uid, "uid", ibg_udid} );

		  }
	  }
  
	  
	  void dealWithFriendInfoResult(){
		  JSONObject json = friendInfoJson;
		  try{
			  // Everything below shares one try, so a missing key aborts the rest. For example,
			  // flag 2 without "qq" skips the widget, avatar, plist and shop updates.
			  if( json != null && json.getBoolean("ret") ){
				  
				
				  friend_flag = json.getInt("flag");
				  friendInfo.time = json.getLong("time");
				  friendInfo.uid = uid;
				  friendInfo.name =  json.getString("name");
				  friendInfo.nmBmp = nmBmp;
				  friendInfo.txImgId  = json.getString("tx_id");
				  // The server's tx_id replaces the intent's value, and getTouxiang below uses it.
				  tx_id = json.getString("tx_id");
				  friendInfo.tx = (friendInfo.txImgId == null || friendInfo.txImgId.equals("0")) ? null : 
									new MyBitmapDrawable(getBitmapFromImgid(friendInfo.txImgId, 
										new LoadImageCallback(txView)));

				  if( friendInfo.tx != null )  txView.setBackgroundDrawable(friendInfo.tx);
				  
				  if( friend_flag  ==2){
					  friendInfo.nick = json.getString("nick");
					  friendInfo.desc = json.getString("desc");
					  friendInfo.home_addr = json.getString("home_addr");
					  friendInfo.mail = json.getString("email");
					  friendInfo.phone = json.getString("phone");
					  friendInfo.qq = json.getString("qq");
					  friendInfo.short_num = json.getString("short_num");
				  }

			  }
			  else {  
				  // Any failed or missing response sets the no-relation state.
				  friend_flag = 0;
				  boolean  bNotFriend = false;
				  if( json != null ){
					  try{
						  bNotFriend = json.getBoolean("not_friend");
					  }catch(Exception ex){
						  ex.printStackTrace();
					  }
				  }
				}

			    setFriendInfoWidget();
			    
			    getTouxiang();
			    
			  	if( json != null ){
			  		
			  		try{
						// A missing plist key throws and is ignored, so the bbs list stays as it
						// was.
						JSONArray list = json.getJSONArray("plist");
			    		if( list != null) showPListArea( list );
					}catch(Exception ex){
					}
			  		
			  		// Reset first so a previous user's shop is not shown. Any error, such as a
			  		// numeric shop_id without shop_img_id, forces "0" and hides the area.
			  		shop_id = null;
			  		try{
			  			shop_id = json.getString("shop_id");
	    			
	    				if(  MyFormat.isNumber(shop_id) && !shop_id.equals("0") ){
	    					shopImgId = json.getString("shop_img_id");
	    					shopName = json.getString("shop_name");
	    					shopNotice = json.getString("shop_notice");
	    					shopAddr =  json.getString("shop_addr");
	    					shopPhone = json.getString("shop_phone");
               			}
			  		}catch(Exception ex){
			  			ex.printStackTrace();
			  			shop_id = "0";
			  		}	
		    		setMyShopInfoWidgetVal();

				}

		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
	  }
	  
      boolean delFriending = false;
      JSONObject delJson = null; 
      
      /**
       * Clears the delete guard only after the result is handled.
       */
      final Runnable mDelResults = new Runnable(){
        public void run(){
            dealWithDelFriendResult();
            delFriending = false;
        }
      };

	  void delFriend(){
		  // Only one delete request can be in flight; extra confirmations are dropped.
		  if(  !delFriending ){
			  delFriending = true;
			   
		
				HttpAsyn asyn = new HttpAsyn(db_handler);
				 
      			asyn.getJsonByPostFunc(R.string.sns_del_friend_url, new HttpAsynCallback(){
      				public void dealWithData(JSONObject json) {
      					delJson = json;
      					updateUiHandler.post(mDelResults); 
      				}
      			}, new Object[]{ "to_uid", uid, "uid", ibg_udid} );

		   }
	   }
	  
	   void dealWithDelFriendResult(){
		   JSONObject json = delJson;
		   try{
			   if( json != null && json.getBoolean("ret") ){
				   Toast.makeText(this, "删除好友成功", Toast.LENGTH_SHORT).show(); 
				   
				   // -1 returns the widgets to the state that offers both add buttons.
				   friend_flag = -1;
				   setFriendInfoWidget();
				   
			   }
			   else Toast.makeText(this, "删除好友失败!"+ ((json != null) ? "原因："+json.getString("msg") : ""), 
					   				Toast.LENGTH_SHORT).show();
		   }catch(Exception ex){
			   ex.printStackTrace();
		   }
	   }
	    
	 
 

    /**
     * Left empty; loading more is driven from onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
            
    }
    
   
    class TabChangeLisenter implements View.OnClickListener{
        int iPos = 0; 
        public TabChangeLisenter(int pos){
        	iPos = pos;
        }
    	/**
    	 * Every click reloads, even on the selected tab. The user info area is visible only for
    	 * tab 0.
    	 */
    	public void onClick(View v){
    		pagePos = iPos;
    		showTabPos(iPos);
    		switch(pagePos){
    			case 0:
    				userInfoArea.setVisibility(View.VISIBLE);
    				break;
    			case 1:
    				userInfoArea.setVisibility(View.GONE);
    				break;
    			case 2:
    				userInfoArea.setVisibility(View.GONE);
    				break;
    		}
    		getNetData();
    	}
    }
    
    /**
     * Tabs 0 and 2 both fetch friend info; the plist list is attached only on tab 2. Tab 1 pages
     * feeds.
     */
    void getNextData(){
    	switch(pagePos){
	    	case 0:
	    		getFriendInfo();
	    		setListViewDividerHeight(0);  
	    		break;
	    	case 1:
	    		getFeeds();
	    		break;
	    	case 2:
	    		getFriendInfo();
	    		break;
    	}
    }
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
            	
        // Fires when the last row, the footer, is visible. For example, 1 header, 10 feeds and the
        // footer give 12 rows, so first 5 with 7 visible triggers. feedList must hold at least
        // page_len items, so a short first page never pages.
        if(    (firstVisibleItem + visibleItemCount == totalItemCount) 
             && ( totalItemCount != 0 )
             &&  feedList  != null  
             && !bFeedLoading
             && feedList.size() >=  page_len  ){

        	getNextData();
        }
            
    }
    
    /**
     * Feed request listener: preLoad records the list size and shows a spinner, processResult
     * appends parsed feeds, and updateUi attaches or refreshes the adapter.
     */
    NetApi.NetApiListener userFeedsLisenter = new NetApi.NetApiListener(){
    	
    	
		@Override
		public void preLoad() { 
			 
			last_item_cnt = ((feedList != null) ? feedList.size() : 0);
    		 
			loadResultView.setVisibility(View.GONE);  
    		loading.setVisibility(View.GONE);  
    		loadingStatus.hideAllView();
			 
			 // An empty list uses the full-page spinner; otherwise the footer shows loading so the
			 // loaded feeds stay visible.
			 if( last_item_cnt <= 0) loading.setVisibility(View.VISIBLE);
			 else
				loadingStatus.showLoading();
		}

		@Override
		public boolean processResult(JSONObject json) { 
        	try{ 
        		if( json != null && json.getBoolean("ret")  ){
        				 
        				JSONArray jarr = json.getJSONArray("list");
        				
        				// Null after getNetData, so the first page starts a new list.
        				if( feedList == null ) feedList = new ArrayList<UserFeedInfo>(); 
        				
        				for(int i = 0; i < jarr.length(); i++){
        					JSONObject tmp = jarr.getJSONObject(i);  
        					final UserFeedInfo info = new UserFeedInfo();
        					
        					info.feed_id = tmp.getString("feed_id");
        					info.userName = tmp.getString("user_name");
        					info.uid = tmp.getString("uid"); 

        					info.title = tmp.getString("title");
        					info.content = tmp.getString("content");
        					info.loc_addr = tmp.getString("loc_addr"); 
        					
        					info.msg =  tmp.getString("msg");
        					info.kind_id = tmp.getString("kind_id");
        					info.bbsKind = tmp.getString("kind");
        					info.save_time = tmp.getLong("save_time");
        		    	  	info.tx_id = tmp.getString("tx_id");
        		    	  	// A missing "cs" key is skipped; every other field is required.
        		    	  	try{
        		    	  		info.cs = tmp.getString("cs"); 
        		    	  	}catch(Exception e){
        		    	  	 
        		    	  	}
        		    	  	 
        		    	  	// Shows txUtil's immediate result, then swaps in the loaded bitmap and
        		    	  	// redraws the adapter.
        		    	  	info.tx = new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id, new SelnotiaLoadImageCallback(){ 
        						@Override
        						public void loadedImage(Bitmap tm) { 
        							if( tm != null ){
        								info.tx = new MyBitmapDrawable(tm);
        	        					if(  feedAdapter != null ) feedAdapter.notifyDataSetChanged();
        							}
        						}
        						
        					}));		
        					
        					feedList.add(info);
        				}
        				
        				// A short page ends paging. With page_len 10, 10 items move pno from 0 to
        				// 1, so the next begin is 10; 7 items set -2. An exception in the loop
        				// keeps the items already added and leaves pno unchanged.
        				if( jarr.length() < page_len ) pno = -2;
        			 	else pno++;
        			}
        		 
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        	return true;
        }
		@Override
		public boolean updateUi(JSONObject json) {
			// Cleared first so a failed page does not block later scroll loads.
			bFeedLoading = false;
        	 try {
        		  
        		  
        		 if( json != null && json.getBoolean("ret") ){
        			    
	        		    if( feedAdapter == null ){
	        		    	feedAdapter = new UserFeedAdapter(LbbsUserPageActivity.this, feedList);
		        			listView.setAdapter(feedAdapter);
	        		    }else feedAdapter.notifyDataSetChanged();
	        		        			
	        		    // Header at row 0 means row last_item_cnt is the last old feed. With 10
	        		    // old feeds, row 10 is feed 9, so the view stays where the user was; a
	        		    // first load selects row 0.
	        		    int selPos = ( last_item_cnt > 0 ) ? last_item_cnt : 0;
	        			if( feedList != null && feedList.size() > 0)
	        				listView.setSelection(selPos);
        		 }else{
        			 
        			 // On the first page the message replaces the list. On later pages "not_have"
        			 // ends paging and other failures go to the footer.
        			 loadingStatus.hideAllView();
        			 
        			 
        			 if( last_item_cnt <= 0){
	        			 String ret = (json != null) ? "原因：" + json.getString("msg"): "";
	        			 retText.setText( "无法获取话说动态！" + ret);
	        			 loadResultView.setVisibility(View.VISIBLE);
	        			 
	        			 listView.setAdapter( new UserFeedAdapter(LbbsUserPageActivity.this, null) );
        			 }
        			 else if( json != null && json.getBoolean("not_have") ) pno = -2;
        			 else{
        				 String s = (json != null) ? "原因：" + json.getString("msg"): "";
        				 loadingStatus.showResultView( "获取话说动态失败!" +  s);
        			 }
        		 }
        		 
        		  // Shared cleanup after success or failure hides the spinner, the result view and
        		  // the footer state.
        		  bPullRefresh = false;
        		  
        		  loading.setVisibility(View.GONE); 
        		  loadResultView.setVisibility(View.GONE);  
         		  loadingStatus.hideAllView();
         		  
         		  // Dividers appear only once there are feeds to separate.
         		  if( feedAdapter !=null && feedList != null && feedList.size() > 0 )
        			  setListViewDividerHeight(1);
        		 
        		}catch(Exception ex){
        		  MyLog.d(tag, "" + ((ex != null) ? ex.getLocalizedMessage() : "null") );
        		}
        	  
        		return true;
		}
    	
    };
   
    

    public void getFeeds(){ 
    	
    	MyLog.d(tag, "into getFeeds! pno:" + pno);
		// pno -2 means every page has been loaded, so the indicators are only hidden and nothing
		// is requested.
		if( pno == -2) {
			
			bPullRefresh = false;
			loading.setVisibility(View.GONE);
			loadResultView.setVisibility(View.GONE);
			loadingStatus.hideAllView();
			
		} else {
 
			// Re-read before each page; it is not sent in this request.
			ibg_udid = db_handler.queryOnlyValue("ibg_udid");

			
			// feedApi is shared, so the listener is set again before each post. The bFeedLoading
			// check lives only in onScroll; tab clicks and refresh post without it.
			feedApi.setListener(userFeedsLisenter);
			bFeedLoading = true;
			 
			feedApi.postApi( R.string.userfeeds_src_url,
				   new Object[]{"uid", uid, 
								"begin", pno * page_len, 
								"plen", page_len} );  
		} 
     
     }


	/**
	 * Sets a loaded bitmap as a view's background. The change is posted through updateUiHandler,
	 * and null views or bitmaps are ignored.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{ 
		 View img = null;
		 public LoadImageCallback(View imgTmp){
			 img = imgTmp;
		 }

			@Override
			public void loadedImage(Bitmap bm) {
				if( img != null && bm != null){
					final Drawable bmp = new MyBitmapDrawable(bm);
					updateUiHandler.post(new Runnable(){
						public void run(){
							img.setBackgroundDrawable(bmp);	
						}
					});
					
				}
			}
		 
	 }// end class LoadImageCallback
	
    

}
