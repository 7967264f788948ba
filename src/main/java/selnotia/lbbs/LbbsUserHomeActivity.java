/*
 * Shows one user's home page: their profile, posts, feeds, recent visitors, channels and circles,
 * plus controls to message, add or delete them as a friend. init reads uid, name and tx_id from
 * the intent, binds views, then shortly after posts one request carrying the target uid, the local
 * udid and the cached location. netApiLisenter.processResult parses the response into the list
 * fields and friend/shop fields, and updateUi reads those same fields to build adapters, size the
 * grids and fill the profile widgets. Friend add and delete run through HttpAsyn, each guarded by
 * a busy flag that is cleared by a runnable on updateUiHandler. Image loads return through
 * callbacks that update either a model object or a view.
 */
package selnotia.lbbs;

import android.app.AlertDialog;
import android.content.Context;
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

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import selnotia.basic.ShopServiceActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.basic.UserRegistActivity;
import selnotia.circle.MyCardActivity;
import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.emoji.UserPortal;
import selnotia.seldefen.HuashuoShequnMainActivity;
import selnotia.seldefen.R;
import selnotia.seldefen.SheQunInfo;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsNewsActivity.BbsNewsInfo;
import selnotia.net.NetApi;
import selnotia.net.NetApi.NetApiListener;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoMemInfo;
import selnotia.sns.UserFeedInfo;
import selnotia.sns.UserGoodFriendInfo;
import selnotia.sns.UserMsgActivity;
import selnotia.util.ListViewUtils;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.CSShareLayout;
import selnotia.widget.ImageViewComm;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.ShopInfoLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the post list's item click listener and as the title bar's share-string listener;
 * getPortalStr supplies the share string, and saveHistoryCs uses it as the history entry.
 */
public class LbbsUserHomeActivity extends LbbsBaseActivity implements OnItemClickListener , CSShareLayout.CSShareStrLinsenter{
	
	/**
	 * Log tag shared by the activity and its callbacks.
	 */
	public static String tag="LbsMainCardListActivity-TAG";
	static boolean bCheckLocFlag=false;	
	/**
	 * Replaced by a new list on each successful parse and cleared in place by reInitPos;
	 * onItemClick indexes into it.
	 */
	private List<LBbsPostInfo> lbbsPostList;
	/**
	 * Feed entries from the flist array; feedItemClick indexes into it by row position.
	 */
	private List<UserFeedInfo> bbsFeedList;
	
	/**
	 * Channel entries from the pdlist array; both setPdGridView and its click handler read it.
	 */
	ArrayList<BbsNewsInfo> bbsList=null;

	/**
	 * Circle entries from the shequn_list array, shown through shequnAdapter.
	 */
	List<SheQunInfo> shequnList=null;
	SheQunAdapter shequnAdapter=null;

	protected Intent intent=null;
	
	/**
	 * Set from the intent, then overwritten by the server's name in getUserInfo, so later title,
	 * share string and More links use the server value.
	 */
	String name;
	/**
	 * Uid of the user whose page is shown; sent as to_uid in every request from this page.
	 */
	String uid;
	/**
	 * Avatar image id; "0" or null means the user has no avatar and the default drawable stays.
	 */
	String tx_id=null;
	/**
	 * Placeholder drawable copied into each parsed post and member as its nmBmp.
	 */
	Drawable nmBmp=null;
	Drawable netPdMImg;

	ImageView  txView=null;
		
	ListView listView,feedListView;
	View msgView=null;
	View userCardTipsView;
	View userCardView=null;
	
	TextView   nameText, descText, phoneText,shortNumText,qqText,mailText,homeText;

	TextView  userNameText,userDescText;
	
	View shopInfoTipsView=null;
	ShopInfoLayout shopInfoLayout=null;
	
	String shop_id;
	String shopImgId;
	String shopName;
	String shopNotice;
	String shopAddr;
	String shopPhone;
	
	View  contentBodyView=null;
	
	/**
	 * Relationship with the viewed user: 2 shows the card and "friend" status, 1 the "网友" status,
	 * and any other value (0, or -1 after a delete) the stranger status.
	 */
	int  friend_flag=0;
	/**
	 * Filled by getUserInfo and read by setUserInfoWidget and setFriendInfoWidget.
	 */
	UserGoodFriendInfo friendInfo=new UserGoodFriendInfo();
	TextView  friendStatusText;
	View addFriendText;

	TextView  feedMoreText,visitorMoreText,postMoreText;
	GridView visitorGridView,pdGridView,shequnGridView;
	
	Drawable defaultImg=null;
	
	View  loading=null;
	TextView loadText=null;
	View loadResultView=null;
	TextView retText=null;
	View   refreshView=null;
	View   newPostBtn=null;

	JSONObject retJson=null;

	/**
	 * Latitude and longitude default to 0.0 and are refreshed by getLocInfo before each request.
	 */
	double gps_lng=0.0;
	double gps_lat=0.0;
	String loc_addr=null;

	boolean bLoading=false;			
	boolean bSetDataing=false;

	PindaoInfoCacher pindaoCache=null;
	SdKeyValueDb  kvdb=null;
	ScreenUtil  screenUtil=null;
	TouxiangUtil txUtil=null;
	CommCutImgUtil  commImgUtil=null;
	CommCutImgUtil  pdImgUtil=null;

	NetApi netApi=null;
	NetApi memApi=null;
	NetApi netPdApi=null;
	NetApi delNetPdApi=null;
	NetApi pdmApi=null;
	
	
	boolean   bManager=false;

	/**
	 * Last successful response, kept after its list arrays have been removed; getLogoImg uses null
	 * here to mean no response has arrived yet.
	 */
	JSONObject pJson=null;
 
	/**
	 * Tap on the add-friend view opens the add dialog whatever the current flag; the dialog
	 * buttons do the checks.
	 */
	OnClickListener  addFriendListener=new OnClickListener(){
		public void onClick(View v) {
			addFriend();
		}		 	
	};
	
	/**
	 * Created on first use and reused for later add-friend taps.
	 */
	MyAlertDialog  addFriendDialog=null;
	/**
	 * Tapping the status text offers deletion only when there is a relationship to delete (flag 1
	 * or 2).
	 */
	OnClickListener  delFriendListener=new OnClickListener(){
		public void onClick(View v) {
			if(friend_flag==1 || friend_flag==2){
				delFriendDialog();
			}
		}		 	
	};
	
	
	TitleLayout  titleLayout=null;
	
	/**
	 * Shared listener for the profile request: preLoad shows the spinner, processResult parses,
	 * updateUi binds.
	 */
	NetApiListener  netApiLisenter=new NetApiListener(){
		@Override
		public boolean updateUi(JSONObject json) {
				// The body is revealed on every outcome, so the failure text shows inside a
				// visible page.
				contentBodyView.setVisibility(View.VISIBLE);
				try{
					if(json!=null && json.getBoolean("ret")){
						// The posts More link appears only when at least 5 posts came back, e.g. 4
						// posts keeps it hidden.
						if(lbbsPostList!=null && lbbsPostList.size()>=5){
							postMoreText.setText("更多(...)");
							postMoreText.setVisibility(View.VISIBLE);
						}
						if(lbbsPostList!=null){
							// A fresh adapter is built over the parsed list for each response, so
							// row data never mixes with the previous user's.
							listView.setAdapter(new PostAdapter(LbbsUserHomeActivity.this, lbbsPostList  ));
							// The list's height is set from its rows through ListViewUtils so
							// every parsed post is laid out.
							ListViewUtils.setListViewHeightBasedOnChildren(listView);
						}
						
						// Only the text of the feeds More link changes here; its visibility comes
						// from the layout.
						if(bbsFeedList!=null && bbsFeedList.size()>=5){
							feedMoreText.setText("更多(...)");
						}
						if(bbsFeedList!=null){
							feedListView.setAdapter(new FeedAdapter(LbbsUserHomeActivity.this, bbsFeedList  ));
							ListViewUtils.setListViewHeightBasedOnChildren(feedListView);
							feedListView.setOnItemClickListener(feedItemClick);
						}
						

						// setVGridView reads visitorList.size(), so a null list throws and drops
						// into the catch below, showing the failure message.
						setVGridView();
						
						if( visitorList!=null && visitorList.size()>=5 ){
							visitorMoreText.setVisibility(View.VISIBLE);
						}
						
						
						// Widget fills run after the lists so that the friend step can still turn
						// the visitors More link on for friends and the page owner.
						setMyShopInfoWidgetVal();						
						
						setUserInfoWidget();
						
						setFriendInfoWidget();

						setPdGridView();//设置频道列表

						setSheQunGridView();//设置开放圈子、企业视图
						
						loading.setVisibility(View.GONE);
						loadResultView.setVisibility(View.GONE);

					}else{
						loading.setVisibility(View.GONE);
						// With ret false the server's msg is appended; a null json gives no
						// reason, and a missing msg throws into the generic message below.
						String s=(json==null)?"":("原因："+json.getString("msg"));					
						retText.setText("无法获取频道资料."+s);
						loadResultView.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){
					loading.setVisibility(View.GONE);
					retText.setText("无法获取频道资料.");
					loadResultView.setVisibility(View.VISIBLE);
				}
				
			return false;
		}
		@Override
		public boolean processResult(JSONObject json) {
			MyLog.d(tag, "ret-json:"+json);
			// A null response leaves the lists as reInitPos cleared them; updateUi then shows the
			// failure branch.
			if(json==null)
				return false;
			try {
				if(json.getBoolean("ret")){
					
					// pJson is set before parsing; it is the same object as json, so the removals
					// below also affect what getUserInfo sees.
					pJson=json;
					processPList(json);//帖子列表
					processFList(json);//好友圈动态
					
					//频道顾客圈
					processVisitorList(json);
					//开放频道
					processNetPdList(json);
					//开放圈子、企业圈
					processSheQunList(json);
					
					// The list arrays are removed only after all five parsers have read them;
					// moving this block earlier would leave every list empty.
					pJson=json;
					if(pJson!=null){
					  pJson.remove("plist");
					  pJson.remove("flist");
					  pJson.remove("pdlist");
					  pJson.remove("visitorlist");
					  pJson.remove("shequn_list");
					}
					// Profile, friendship and shop fields are parsed last; they are scalar keys,
					// so the removed arrays do not matter there.
					getUserInfo(json);					

				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return false;
		}
		@Override
		public void preLoad() {
			// Spinner on, old error hidden, before the request is sent.
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			
		}					
	};


	/**
	 * Each grid keeps its own column count and cell size, written by its set*GridView method and
	 * read by its adapter.
	 */
	GridViewParam  visitorGridItemInfo=new GridViewParam();
	GridViewParam  pdGridItemInfo=new GridViewParam();
	GridViewParam  shequnGridItemInfo=new GridViewParam();
	
	private  List<PindaoMemInfo> visitorList;//最近频道顾客列表
	
	/**
	 * Bound to the looper of the thread that builds the activity, so runnables posted here run
	 * where views may be touched.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
		}
	};
	
	OnItemClickListener  bbsClickLisenter=new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MyLog.d(tag, "pos:"+position);
			int pos=position-listView.getHeaderViewsCount();
			if(pos>=0 && pos<bbsList.size()){
				BbsNewsInfo info=bbsList.get(pos);
				Intent i=new Intent(LbbsUserHomeActivity.this, LbbsUserHomeActivity.class);
				i.putExtra("kind_id", info.id);
				i.putExtra("kind", info.kind);
				i.putExtra("user_num", 0);
				i.putExtra("label", 0);
				startActivity(i);
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.lbbs_user_home);

		nmBmp=getResources().getDrawable(R.drawable.nm);

		// Two image helpers with different size arguments: commImgUtil serves avatars and the
		// logo, pdImgUtil serves channel and circle images.
		commImgUtil=new CommCutImgUtil(this,200,200);
		pdImgUtil=new CommCutImgUtil(this,120,120);
		
		pindaoCache=new PindaoInfoCacher(this,db_handler,commImgUtil,false,null,null);
		kvdb=new SdKeyValueDb(this);

		netApi=new NetApi(this);
		netApi.setListener(netApiLisenter);
		// Lets NetApi run processResult's parsing apart from the UI update step.
		netApi.setProcessDataOnThread(true);

		txUtil=new TouxiangUtil(this);

		// Each helper gets its own default bitmap; defaultImg wraps the avatar one and is the logo
		// shown before any response.
		commImgUtil.DEFAULT_IMG=commImgUtil.decodeImageRes(R.drawable.nm);
		pdImgUtil.DEFAULT_IMG=pdImgUtil.decodeImageRes(R.drawable.chanel_picture_new);
		defaultImg=new MyBitmapDrawable(commImgUtil.DEFAULT_IMG);
		
		netPdMImg=new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.attention_usually));
		
		// Everything else is shared with onNewIntent through init.
		init();	
	}

	void init(){
		
		// The intent must be read first: initBbsInfo uses name and tx_id, and getNetData uses uid.
		getIntentInfo();
		
		initTopView();
		
		// initWidget creates listView before setEmptyPostList attaches the item listener to it.
		initWidget();
		
		initTitleArea();
		
		initBbsInfo();		
		
		setEmptyPostList();
		
		// The request and the history save are posted 50 ms later, so init returns to the caller
		// before the network work starts.
		updateUiHandler.postDelayed( new Runnable(){ public void run(){
			getNetData();	
			saveHistoryCs();
		} }  , 50);	
		
		

	}
	
	@Override
	protected void onNewIntent(Intent intent) {  
	        super.onNewIntent(intent);  
	        setIntent(intent);//must store the new intent unless getIntent() will return the old one  
	        
	        // The same instance is reused for the new user: views are rebound, lists cleared and a
	        // new request sent.
	        init();
	}
	
	void getIntentInfo(){
		// Missing extras leave name, uid or tx_id null; name then appears as "null" via string
		// concatenation.
		Intent i=getIntent();
		name=i.getStringExtra("name");
		uid=i.getStringExtra("uid");
		tx_id=i.getStringExtra("tx_id");
		
		MyLog.d(tag, "tx_id:"+tx_id);
	}
	
	void getNetData(){
		MyLog.d(tag, "into getNetData");
		// Lists are cleared and adapters notified first so the previous user's rows vanish while
		// the new request runs.
		reInitPos();
		
		getLocInfo();
		
		// to_uid is the viewed user and uid is the local device id from the database; location
		// comes from getLocInfo just above.
		netApi.postApi(R.string.sns_get_user_info_url,"to_uid",uid,"uid",db_handler.queryOnlyValue("ibg_udid"),"gps_lng",gps_lng,"gps_lat",gps_lat,"addr",loc_addr);
	}
	
	void setListViewDividerHeight(int px){
		Parcelable state = listView.onSaveInstanceState();
		
		if(px!=0)
			px=ScreenUtil.dip(this, 1.6);
		listView.setDividerHeight(px);	
		
		listView.onRestoreInstanceState(state);
	}
	
	@SuppressWarnings("unchecked")
	void  initBbsInfo(){
		
		// Concatenation turns a null name into the text "null" instead of throwing.
		nameText.setText(""+name);

		
		tx_id=getIntent().getStringExtra("tx_id");

		// Before any response pJson is null, so this shows defaultImg; later calls load the real
		// logo.
		getLogoImg();//logo
		
		getOldInfoFromCache();
	}
	
	void getOldInfoFromCache(){ 
	}
	
	void  initTopView(){
		ScreenUtil.getScreenWidth(this);

		initUserInfoWidget();//个人信息

	}	
	
	void  initUserInfoWidget(){
		//个人信息
		txView=(ImageView)findViewById(R.id.bbs_logo);
		// Default avatar until getUserInfo or getTouxiang supplies one.
		txView.setBackgroundDrawable(defaultImg);
		
		nameText=(TextView)findViewById(R.id.name);

		msgView=(View)findViewById(R.id.msg);
		// Messaging opens only after checkLogined passes; otherwise checkLogined shows the login
		// dialog.
		msgView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				//正常登录才可发消息
				if( checkLogined()){
					Intent i= new Intent(LbbsUserHomeActivity.this, UserMsgActivity.class);
					i.putExtra("uid", uid);
					i.putExtra("name", name);
					i.putExtra("tx_id", tx_id);
					startActivity(i);  
				}
			}
		});;

		friendStatusText=(TextView)findViewById(R.id.friend_status);
		// The status text doubles as the delete-friend trigger.
		friendStatusText.setOnClickListener(delFriendListener);

		addFriendText=(View)findViewById(R.id.add_friend);
		addFriendText.setOnClickListener(addFriendListener);
		
		userDescText=(TextView)findViewById(R.id.user_desc);		
		userDescText.setText("");
		
		shopInfoTipsView=(View)findViewById(R.id.shop_tips_area);
		// Shop section stays hidden until setMyShopInfoWidgetVal finds a real shop id.
		shopInfoTipsView.setVisibility(View.GONE);
		shopInfoLayout=(ShopInfoLayout)findViewById(R.id.shop_info_layout);
		shopInfoLayout.setVisibility(View.GONE);
		shopInfoLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent  intent=new Intent(LbbsUserHomeActivity.this,ShopServiceActivity.class);
				intent.putExtra("shop_id", shop_id);
				intent.putExtra("shop_name", shopName);
				intent.putExtra("img_id", shopImgId);
				intent.putExtra("shop_address", shopAddr);
				intent.putExtra("shop_notice", shopNotice);
				intent.putExtra("shop_phone", shopPhone);
				startActivity(intent);
			}			
		});
		
		
		userCardTipsView=(View)findViewById(R.id.card_tips_area);
		userCardView=(View)findViewById(R.id.user_card_info);
		// Card section stays hidden until setFriendInfoWidget sees flag 2.
		userCardTipsView.setVisibility(View.GONE);
		userCardView.setVisibility(View.GONE);
		
		userNameText=(TextView)findViewById(R.id.user_name);
		phoneText=(TextView) findViewById(R.id.phone);
		shortNumText=(TextView) findViewById(R.id.short_num);				
		qqText=(TextView) findViewById(R.id.qq);
		mailText=(TextView) findViewById(R.id.mail);
		homeText=(TextView) findViewById(R.id.home);
		descText=(TextView) findViewById(R.id.desc);
	}
	
	void  setUserInfoWidget(){
		//个人信息部分
		if(friendInfo.tx!=null)
			txView.setBackgroundDrawable(friendInfo.tx);		
		nameText.setText(""+name);
		titleLayout.setTitle(name+"的主页");
		// last_time is in seconds and multiplied by 1000 for milliseconds; 0 or a missing value
		// shows the "no online info" text.
		if(friendInfo.last_time>0)
			userDescText.setText("最近在线："+TimeTool.getFriedlyTimeStr3(friendInfo.last_time*1000));
		else
			userDescText.setText("无在线消息");	
		
		// Requests the avatar again by tx_id through txUtil and sets it once it arrives.
		getTouxiang();
	}
	
	void  getUserInfo(JSONObject json){
		
		try{
			// flag is read first; if it is missing the outer catch skips the whole method and
			// every field keeps its old value.
			friend_flag=json.getInt("flag");				    					
	
			if(json!=null && json.getBoolean("ret")){				
				
				friendInfo.uid=uid;
				
				name=json.getString("name");
				friendInfo.name=json.getString("name");
				friendInfo.nmBmp=nmBmp;
				friendInfo.txImgId=json.getString("tx_id");

				tx_id=json.getString("tx_id");
				
				// An id of "0" or null means no avatar; otherwise a bitmap is requested and
				// LoadImageCallback sets it on txView when loaded.
				if(friendInfo.txImgId==null || friendInfo.txImgId.equals("0"))
					friendInfo.tx=null;
				else{
					friendInfo.tx=new MyBitmapDrawable(getBitmapFromImgid(friendInfo.txImgId,new LoadImageCallback(txView )));
				}
				
				
				// Private card fields are read only for full friends; for other flags they keep
				// earlier values.
				if(friend_flag==2){//朋友
					friendInfo.nick=json.getString("nick");
					friendInfo.desc=json.getString("desc");
					friendInfo.home_addr=json.getString("home_addr");
					friendInfo.mail=json.getString("email");
					friendInfo.phone=json.getString("phone");
					friendInfo.qq=json.getString("qq");
					friendInfo.short_num=json.getString("short_num");					
				}
				
			}else{
				// A failed response is treated as strangers.
				friend_flag=0;
			}

			// Guarded on its own so a missing last_time does not stop the shop parse below.
			try{
				friendInfo.last_time=json.getLong("last_time");
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if(json!=null){
				// Reset each time so a shop from a previous user cannot carry over.
				shop_id=null;
				try{
					shop_id=json.getString("shop_id");
					// A non-numeric id or "0" means no shop, and the other shop fields are left
					// untouched.
					if(MyFormat.isNumber(shop_id)==false || shop_id.equals("0")){
						//没有这个字段或者为0
					}else{
						shopImgId=json.getString("shop_img_id");
						shopName=json.getString("shop_name");
						shopNotice=json.getString("shop_notice");
						shopAddr=json.getString("shop_addr");
						shopPhone=json.getString("shop_phone");
						
						
					}
				}catch(Exception e){	
					// Any failure leaves shop_id "0", which setMyShopInfoWidgetVal treats as no
					// shop.
					e.printStackTrace();
					shop_id="0";
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}

	
	void  getTouxiang(){	
		((ImageViewComm)txView).setImageInfo(tx_id, true);
		// No drawable is made for an id of null or "0", leaving the current background in place.
		Drawable  drawable=(tx_id==null || tx_id.equals("0"))?null:
						                    new MyBitmapDrawable(
						                    		txUtil.getBitmapFromImgid(tx_id, new LoadImageCallback(txView))
						                    );
		
		if(drawable!=null)
			txView.setBackgroundDrawable(drawable);
	}

	
	void  setMyShopInfoWidgetVal(){
		// Null, non-numeric and "0" ids all hide the shop block; the tips row is only switched on
		// here and starts hidden.
		if(shop_id==null || MyFormat.isNumber(shop_id)==false || shop_id.equals("0")){
			shopInfoLayout.setVisibility(View.GONE);
		}else{
			shopInfoLayout.setShopInfo(shop_id, shopImgId, shopName, shopPhone, shopNotice, shopAddr);
			shopInfoLayout.setVisibility(View.VISIBLE);
			shopInfoTipsView.setVisibility(View.VISIBLE);
		}
	}
	
	boolean  checkLogined(){
		// Logged in means the stored login_phone equals the stored ibg_udid; a null login_phone
		// always fails.
		String udid=db_handler.queryOnlyValue("login_phone");
		boolean bLogin=false;
		// Also refreshes the inherited ibg_udid field that makeFriend sends as uid.
		ibg_udid=db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
		if(udid!=null && udid.equals(ibg_udid)){
			bLogin=true;
		}else{
			showToLoginDialog();
		}			
		return bLogin;		
	}	
		
	void  showToLoginDialog(){
		MyAlertDialog  dialog=MyAlertDialog.getInstance(this);
		dialog.setTitle("您未登录帐号")
			  .setMessage("1、您已经注册帐号，请登录。\n"+
		                  "2、未注册帐号，请花1分钟即可完成注册。\n")
		      .setBtnLisenter("注册", 1, new android.view.View.OnClickListener() {				
			        public void onClick(View v) {
			        	Intent i=new Intent(LbbsUserHomeActivity.this, UserRegistActivity.class);
			        	// Register and login both start their screens with request code 1.
			        	startActivityForResult(i, 1);
			        }
		         }).setBtnLisenter("登录", 2, new android.view.View.OnClickListener() {				
			          public void onClick(View v) {
			        	  Intent i= new Intent(LbbsUserHomeActivity.this, UserLoginActivity.class);	
			        	  startActivityForResult(i, 1);
			          }
		           }).setBtnLisenter("取消", 4, new android.view.View.OnClickListener() {				
			          public void onClick(View v) {
			          }
		        }).show();	
	}
	@SuppressWarnings("unchecked")
	void  initWidget(){
		screenUtil=new ScreenUtil(this);
		screenUtil.getScreenWidth(this);

		contentBodyView=(View)findViewById(R.id.content_body);
		// Body hidden until the first updateUi so empty sections are not shown.
		contentBodyView.setVisibility(View.GONE);
		
		listView=(ListView)findViewById(R.id.post_listview);
		listView.setDivider(new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.home_funcion_line)));
		
		feedListView=(ListView)findViewById(R.id.feed_listview);
		feedListView.setDivider(new MyBitmapDrawable(commImgUtil.decodeImageRes(R.drawable.home_funcion_line)));

		visitorGridView=(GridView)findViewById(R.id.visitor_gridview); 
		
		//频道部分
		pdGridView=(GridView)findViewById(R.id.pd_listview);
		shequnGridView=(GridView)findViewById(R.id.shequn_gridview);
		
		
		visitorGridView.setSelector(R.anim.grid_light);
		pdGridView.setSelector(R.anim.grid_light);
		shequnGridView.setSelector(R.anim.grid_light);
		
		postMoreText=(TextView)findViewById(R.id.post_more);

		feedMoreText=(TextView)findViewById(R.id.feed_more);
		
		visitorMoreText=(TextView)findViewById(R.id.visitor_more);
		// Shown later for 5 or more visitors, for full friends, and on the user's own page.
		visitorMoreText.setVisibility(View.GONE);
		
		// Each More link opens its own screen with the same uid, name and tx_id.
		postMoreText.setOnClickListener( new MoreClickLisenter(LbbsUserPostsActivity.class));
		feedMoreText.setOnClickListener( new MoreClickLisenter(LbbsUserFeedsActivity.class));
		visitorMoreText.setOnClickListener(new MoreClickLisenter(LbbsUserHomeVisitorsActivity.class));
		
		
		loading=(View)findViewById(R.id.loading);
		loadText=(TextView)findViewById(R.id.loadText);
		loadResultView=(View)findViewById(R.id.load_result);
		retText=(TextView)findViewById(R.id.ret_info);
		refreshView=(View)findViewById(R.id.refresh);
		// Retry reloads the whole page through getNetData.
		refreshView.setOnClickListener( new View.OnClickListener(){ 
			public void onClick(View v) {
				getNetData();
			} });
		
	}
	
	
	void saveHistoryCs(){
		
		// Runs 1 s after being posted, itself 50 ms after init, so the history entry uses the
		// page's name and avatar id as they stand at that moment.
		updateUiHandler.postDelayed( new Runnable(){ public void run(){
			CSHistoryCache   historyCs=new CSHistoryCache(getApplicationContext());
			// Adds an entry for this page with the current time in seconds, then forces the
			// history to be written.
			historyCs.addHeader(new CSHistoryInfo(getPortalStr(),System.currentTimeMillis()/1000));		
			boolean ret=historyCs.forceSaveHistorys();
			MyLog.d(tag,"force-save-cs:"+ret);
		} }  , 1000);
		
		
	}	
	
	 void  setEmptyPostList(){
		// An empty list is in place before any response so onItemClick has something to
		// bound-check against.
		lbbsPostList=new ArrayList<LBbsPostInfo>();		
		listView.setOnItemClickListener(this);
	}
	
	void addFriend(){
		if(addFriendDialog==null)
			addFriendDialog=MyAlertDialog.getInstance(this);
		
		addFriendDialog.setTitle("加为好友")
			  .setMessage(
					  "网友：可以订阅对方动态\n"+
					  "朋友：可以查阅对方真实名片，订阅动态")
		      .setBtnLisenter("加为网友", 1, new android.view.View.OnClickListener() {				
			        public void onClick(View v) {
			        	// Refused when already at flag 1 or 2; otherwise sends a request with flag
			        	// 1.
			        	if(friend_flag==1 || friend_flag==2)
			        		Toast.makeText(LbbsUserHomeActivity.this, "你们已经是网友",Toast.LENGTH_SHORT).show();
			        	else
			        	  makeFriend(1);
			        }
		         }).setBtnLisenter("加为朋友", 2, new android.view.View.OnClickListener() {				
			          public void onClick(View v) {
			        	  // Refused only when already full friends; flags 0, 1 and -1 send a
			        	  // request with flag 2.
			        	  if(friend_flag!=2)
			        	    makeFriend(2);
			        	  else
			        		  Toast.makeText(LbbsUserHomeActivity.this, "你们已经是网友",Toast.LENGTH_SHORT).show();			        	  
			          }
		           }).setBtnLisenter("取消", 4, new android.view.View.OnClickListener() {				
			          public void onClick(View v) {
			          }
		        }).show();	
		
	}
	
	
	
	
	void  delFriendDialog(){
		MyAlertDialog.getInstance(this).setTitle("确定删除好友？")
			  .setMessage("你们现在是"+((friend_flag==1)?"网友":"朋友")+"")
		      .setBtnLisenter(1, new android.view.View.OnClickListener() {				
			        public void onClick(View v) {
			        	delFriend();
			        }
		         })
		        .show();
		
	}
	
	
	void   getLogoImg(){
		// The view is looked up again because this runs during init, after initUserInfoWidget
		// found it.
		txView=(ImageView)findViewById(R.id.bbs_logo);
		((ImageViewComm)txView).setImageInfo(tx_id,true);
		// defaultImg is used until a response has arrived or when the id is "0"; otherwise the
		// uncut bitmap is requested and LoadLogoCallback sets it.
		Drawable  drawable=(pJson==null || tx_id.equals("0"))?defaultImg:
					new MyBitmapDrawable(commImgUtil.getBitmapFromImgidNotCut(tx_id,new LoadLogoCallback(txView)));
		if(drawable!=null)
			txView.setBackgroundDrawable(drawable);
	}
	
	void  setFriendInfoWidget(){
		// The card is hidden first so moving from friend to another state, e.g. after a delete,
		// clears it.
		userCardTipsView.setVisibility(View.GONE);
		userCardView.setVisibility(View.GONE);
		if(friend_flag==2){
			// Concatenation shows a missing card field as "null" instead of throwing.
			userNameText.setText(""+friendInfo.name);
			phoneText.setText(""+friendInfo.phone);
			shortNumText.setText(""+friendInfo.short_num);
			qqText.setText(""+friendInfo.qq);

			mailText.setText(""+friendInfo.mail);
			
			homeText.setText(""+friendInfo.home_addr);
			descText.setText(""+friendInfo.desc);
			
			userCardTipsView.setVisibility(View.VISIBLE);
			userCardView.setVisibility(View.VISIBLE);
			
			// Friends may browse the full visitors list.
			visitorMoreText.setVisibility(View.VISIBLE);
			
			addFriendText.setVisibility(View.GONE);//把加为朋友UI隐藏，因为已经是朋友了.
			friendStatusText.setText("我们是朋友");
		}else if(friend_flag==1){
			friendStatusText.setText("我们是网友");
			addFriendText.setVisibility(View.VISIBLE);
		}else{
			friendStatusText.setText("我们是陌生人");
			addFriendText.setVisibility(View.VISIBLE);
		}
		
		// Concatenation turns a null udid into "null" so equals cannot throw; on one's own page
		// the status and add button are overridden.
		if((""+db_handler.queryOnlyValue("ibg_udid")).equals(uid)){
			visitorMoreText.setVisibility(View.VISIBLE);
			friendStatusText.setText("这是我的个人主页");
	
			addFriendText.setVisibility(View.GONE);//自己的主页，不能加自己
		}
		
	}
	
	@Override
	public String getPortalStr() {
		
		// Built from the current tx_id, name and uid, so after a response it carries the server's
		// name.
		return UserPortal.getUserPortalStr(tx_id, name, uid);
	}	
	
	void  initTitleArea(){
		
		titleLayout=(TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("个人主页");

		// The title's refresh button reloads the same way as the retry view.
		titleLayout.setRefreshListener(new OnClickListener(){
			public void onClick(View v) {								
				getNetData();			
			}			
		});		
		titleLayout.setShareStrListener(this);
		titleLayout.setVisiable(true, true, true);
		
	}
	
	String  getNullStr(String str){
		return ((str==null)?"":str);
	}
	
	void reInitPos(){
		// Lists are cleared in place; the adapters hold these same list objects, so the
		// notifications below make them show no rows.
		if(lbbsPostList!=null)
			lbbsPostList.clear();
		if(bbsFeedList!=null)
			bbsFeedList.clear();
		if(visitorList!=null)
			visitorList.clear();
		if(bbsList!=null)
			bbsList.clear();
		if(bbsList!=null)
			bbsList.clear();
		notifyListChanged(listView);
		notifyListChanged(feedListView);
		notifyListChanged(visitorGridView);
		notifyListChanged(pdGridView);
	}
	
	private void notifyListChanged(AdapterView<?> v){
		// A view with no adapter yet is skipped because instanceof is false for null.
		if(v!=null && v.getAdapter() instanceof BaseAdapter)
			((BaseAdapter)v.getAdapter()).notifyDataSetChanged();
	}
	
	
	void   getLocInfo(){
		String lng=SharedPrefUtils.getInstance().getLongitude();
		String lat=SharedPrefUtils.getInstance().getLatitude();
		String address=SharedPrefUtils.getInstance().getAddress();
		
		// Values that are not valid doubles fall back to 0.0.
		gps_lng=MyFormat.isDouble(lng)?Double.parseDouble(lng):0.0;
		gps_lat=MyFormat.isDouble(lat)?Double.parseDouble(lat):0.0;
		// A null address, the literal "null", or one shorter than 3 characters (e.g. "ab") becomes
		// the unknown-place text.
		loc_addr=address==null||address.equals("null")||address.length()<3?"未知地点":address;

		String locInfo=null;
		String s=locInfo+"("+MyFormat.getDoubleScaleVal(gps_lng, 3 )+","+MyFormat.getDoubleScaleVal(gps_lat, 3 )+")";
	}
	
	
	void   processPList(JSONObject json){
		try {
			// If plist is missing this throws before the new list is made, so lbbsPostList stays
			// the list reInitPos cleared.
			JSONArray jarr=json.getJSONArray("plist");
				
			lbbsPostList=new ArrayList<LBbsPostInfo>();
			// Any item missing a required key ends the loop; items parsed before it stay in the
			// list.
			for(int i=0;jarr!=null&&i<jarr.length();i++){  //因为get导致异常时，需要包卷在一起
				 JSONObject tmp=jarr.getJSONObject(i);
	             
				 LBbsPostInfo  info=new LBbsPostInfo();	            	 
                 info.create_time=tmp.getLong("create_time");
                 info.post_id=tmp.getString("post_id");
                 info.replyNum=tmp.getLong("reply_num");
                 info.sub_reply_num=tmp.getLong("subr_num");
                 info.subject=tmp.getString("subject");
                 
                 info.audioId=tmp.getString("audio_id");
                 info.audioLen=tmp.getLong("audio_len");
                 
                 info.nmBmp=nmBmp;
                 
                 // tx_id is optional; without it no avatar is loaded for the post.
                 try{
                   info.txImgId=tmp.getString("tx_id");
                 }catch(Exception e){
                	 info.txImgId=null; //不需要显示头像图标了
	             }
                 
                 // The img flag is stored in hideImg, and PostAdapter shows the picture icon when
                 // it is true.
                 try{
                	 info.hideImg=tmp.getBoolean("img");  //1-含有图片
	              }catch(Exception e){
	             }

                 if(tmp.has("loc_addr"))
                   info.locAddr=tmp.getString("loc_addr");
              
	             // Flag 0 makes LoadImageCallback2 write the loaded bitmap into tx.
	             info.tx=(info.txImgId==null || info.txImgId.equals("0"))?null:
	                     new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.txImgId,new LoadImageCallback2(info,0))  );
				
	            
	             // Flag 1 makes the callback write into img instead of tx.
	             if(info.img_id==null || info.img_id.equals("0"))
	            	 info.img=null;
	             else
	              info.img=new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.img_id,new LoadImageCallback2(info,1)));
	             
                 lbbsPostList.add(info);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void   processFList(JSONObject json){
		
		try{
			
			// The list is replaced before parsing, so a missing flist leaves it empty and updateUi
			// still binds an empty feed.
			bbsFeedList=new ArrayList<UserFeedInfo>();
			if(json!=null && json.getBoolean("ret")){		
	        JSONArray jarr=json.getJSONArray("flist");
	            // Every key below except cs is required; one missing key stops the parse and keeps
	            // earlier entries.
	            for(int i=0;i<jarr.length();i++){
                   JSONObject tmp=jarr.getJSONObject(i);
	            	 
                   final UserFeedInfo  info=new UserFeedInfo();
                   info.feed_id=tmp.getString("feed_id");
                   info.userName=tmp.getString("user_name");
                   info.uid=tmp.getString("uid");
                   
                   info.title=tmp.getString("title");
                   info.content=tmp.getString("content");
                   info.loc_addr=tmp.getString("loc_addr");
                   info.msg=tmp.getString("msg");
                   info.kind_id=tmp.getString("kind_id");
                   info.save_time=tmp.getLong("save_time");
                   info.tx_id=tmp.getString("tx_id");
                   
                   // cs is optional and later drives feedItemClick.
                   try{
                     info.cs=tmp.getString("cs");
                   }catch(Exception e){
                   }
                   
	               // The callback replaces info.tx in place and does not refresh the list.
	               info.tx=new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id,  new SelnotiaLoadImageCallback(){
	             			@Override
	            			public void loadedImage(Bitmap tm) {
	            				if( tm!=null){
	            					info.tx= new MyBitmapDrawable(tm);
	            				}
	            			}
	               	         }));
                   
                   bbsFeedList.add(info);
        	  }
	            
	        }
		
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	void   processVisitorList(JSONObject json){
		processMemList(json,"visitorlist");
	}
	
	
	
	void   processMemList(JSONObject json,String listKey ){
		List<PindaoMemInfo> memList=null;
		
		// Only the visitorlist key allocates a list and publishes it as visitorList.
		if(listKey.equals("visitorlist"))
			visitorList=memList=(new ArrayList<PindaoMemInfo>());
		
		try {
			if(json!=null && json.getBoolean("ret")){
			        JSONArray jarr=json.getJSONArray(listKey);
			        
		            for(int i=0;i<jarr.length();i++){
		                   JSONObject tmp=jarr.getJSONObject(i);
			            
		                   final PindaoMemInfo  info=new PindaoMemInfo();
		                   // pm, creator, distance and save_time are optional; the rest are
		                   // required.
		                   if(tmp.has("pm"))
		                	   info.pm=tmp.getInt("pm");
		                   info.uid=tmp.getString("uid");
		                   info.name=tmp.getString("name");
		                   info.nmBmp=nmBmp;
		                   info.tx_id=tmp.getString("tx_id");
		                   info.bCreator=false;
		                   try{
		                	   // create_time is read only when creator is present.
		                	   if(tmp.has("creator")){
		                		   info.bCreator=tmp.getBoolean("creator");
		                		   info.createTime=tmp.getLong("create_time");
		                	   }
		                   }catch(Exception e){
		                   }

		                   try{
		                	   info.distance=tmp.getLong("distance");
		                   }catch(Exception e){
		                   }

		                   try{
		                	   // save_time becomes jiaTime, which VisitorAdapter shows as a time.
		                	   info.jiaTime=tmp.getLong("save_time");
		                   }catch(Exception e){
		                   }
			               // No avatar load for a null or "0" id; LoadMemImageCallback fills tx
			               // later.
			               info.tx=(info.tx_id==null || info.tx_id.equals("0"))?null:
			                       new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id, 
			                               new LoadMemImageCallback(info)))
			                       ;
			                   
		                   memList.add(info);
			        	  }
			            
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	//顾客圈GridView的适配代码
	void   setVGridView(){
		// Five visitor columns; this overwrites GridViewParam's default before the adapter reads
		// it.
		visitorGridItemInfo.gridColumn=5;
		visitorGridView.setNumColumns(visitorGridItemInfo.gridColumn);
		
		//设置列间距和行间距
		visitorGridView.setHorizontalSpacing(screenUtil.dip(2));
		visitorGridView.setVerticalSpacing(screenUtil.dip(2));
		

		//设置列和行的大小		
		int scrollViewW=ScreenUtil.SCREEN_WIDTH-ScreenUtil.dip(this,7)*2;
		// Cells are a column wide plus 21 dip of label height; if dip(7) is 14 px and dip(21) 42
		// px on a 720 px screen, width is 692/5 = 138 and height 180.
		visitorGridItemInfo.itemHeight=(int)( (double)scrollViewW/visitorGridItemInfo.gridColumn + ScreenUtil.dip(this,21));
		visitorGridItemInfo.itemWidth=(int)( (double)scrollViewW/visitorGridItemInfo.gridColumn );
		
		//按行数设置GridView高度
		LinearLayout.LayoutParams  l=(LinearLayout.LayoutParams)visitorGridView.getLayoutParams();
		// Rounds the row count up: 7 visitors in 5 columns gives (7+4)/5 = 2 rows, 360 px with the
		// numbers above; no visitors gives height 0.
		l.height=(visitorList.size()+visitorGridItemInfo.gridColumn-1)/visitorGridItemInfo.gridColumn*visitorGridItemInfo.itemHeight;
		visitorGridView.setLayoutParams(l);
		
		
		visitorGridView.setAdapter(new VisitorAdapter(this,visitorList));
		visitorGridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight onto visitorList; tapping opens this page for that
				// visitor.
				PindaoMemInfo info=visitorList.get(position);
					Intent i=new Intent(LbbsUserHomeActivity.this, LbbsUserHomeActivity.class);
					i.putExtra("uid", info.uid);
					i.putExtra("name", info.name);
					i.putExtra("tx_id", info.tx_id);
					startActivity(i);	
			}		
		});
	}
	
	void   processNetPdList(JSONObject json){
		try{
		// A null json yields an empty list; ret false leaves bbsList as reInitPos cleared it.
		if(json==null || json.getBoolean("ret")){
			
			bbsList=new ArrayList<BbsNewsInfo>();
			
			if(json!=null && json.getBoolean("ret")){
		        JSONArray jarr=json.getJSONArray("pdlist");
		        
	            for(int i=0;i<jarr.length();i++){
		            BbsNewsInfo info=new BbsNewsInfo();
	                JSONObject tmp=jarr.getJSONObject(i);
		            
	                info.kind=tmp.getString("title"); //兼容处理，因为这个地方的字段和BbsNewsInfo有区别
	                info.id=tmp.getString("id");
	                info.img_id=tmp.getString("img_id");
	                info.tips=tmp.getString("desc");
	                // distance goes into cnt; PDAdapter formats it but keeps that text hidden.
	                info.cnt=tmp.getInt("distance");
	                
	                // The placeholder from pdImgUtil is shown until LoadImgListener swaps in the
	                // real bitmap.
	                info.img=new MyBitmapDrawable(
	                		pdImgUtil.getBitmapFromImgid(info.img_id,new LoadImgListener(info))  );
	                
	                bbsList.add(info);
	        	  }
		            
		        }
			
		}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	//频道GridView的适配代码
	void   setPdGridView(){
		// Four channel columns.
		pdGridItemInfo.gridColumn=4;
		pdGridView.setNumColumns(pdGridItemInfo.gridColumn);
		
		//设置列间距和行间距
		pdGridView.setHorizontalSpacing(screenUtil.dip(2));
		pdGridView.setVerticalSpacing(screenUtil.dip(2));
		

		//设置列和行的大小		
		int scrollViewW=ScreenUtil.SCREEN_WIDTH-ScreenUtil.dip(this,7)*2;
		// Cells are a column wide plus 31 dip high and 5 dip narrower; with 692 px, 62 px and 10
		// px that gives 235 high and 163 wide.
		pdGridItemInfo.itemHeight=(int)( (double)scrollViewW/pdGridItemInfo.gridColumn + ScreenUtil.dip(this,31));
		pdGridItemInfo.itemWidth=(int)( (double)scrollViewW/pdGridItemInfo.gridColumn ) - ScreenUtil.dip(this,5);
		
		//按行数设置GridView高度
		LinearLayout.LayoutParams  l=(LinearLayout.LayoutParams)pdGridView.getLayoutParams();
		// Rounds rows up: 9 channels in 4 columns gives (9+3)/4 = 3 rows.
		l.height=(bbsList.size()+pdGridItemInfo.gridColumn-1)/pdGridItemInfo.gridColumn*pdGridItemInfo.itemHeight;
		pdGridView.setLayoutParams(l);
		
		
		pdGridView.setAdapter(new PDAdapter(this,bbsList));
		pdGridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					BbsNewsInfo info=bbsList.get(position);
					// Opens the channel's card list with its id and title.
					Intent i=new Intent(LbbsUserHomeActivity.this, LbbsMainCardListActivity.class);
					i.putExtra("kind_id", info.id);
					i.putExtra("kind", info.kind);
					startActivity(i);	
			}		
		});
	}	
	


	void   processSheQunList(JSONObject json){
		
		// Replaced before the try, so a missing shequn_list leaves an empty list instead of the
		// old one.
		shequnList=new ArrayList<SheQunInfo>();
		
		try{
			if(json!=null && json.getBoolean("ret")){
		        JSONArray jarr=json.getJSONArray("shequn_list");
		        
	            for(int i=0;i<jarr.length();i++){
		             JSONObject tmp=jarr.getJSONObject(i);
		             
		             SheQunInfo pInfo=new SheQunInfo();
		             
		             pInfo.id=tmp.getString("id");
		             pInfo.name=tmp.getString("name");
		             pInfo.logo=tmp.getString("logo");
		             pInfo.distance=tmp.getInt("distance");		          		             
		             pInfo.app_kind=tmp.getString("kind");
		             
		             // LoadSQImageCallback replaces img and refreshes shequnAdapter once the logo
		             // arrives.
		             pInfo.img=new MyBitmapDrawable(pdImgUtil.getBitmapFromImgid(pInfo.logo,new LoadSQImageCallback(pInfo)));
					 
					 shequnList.add(pInfo);
	                
		           }
		        }
			
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	}
	
	void   setSheQunGridView(){
		shequnGridItemInfo.gridColumn=4;
		shequnGridView.setNumColumns(shequnGridItemInfo.gridColumn);
		
		//设置列间距和行间距
		shequnGridView.setHorizontalSpacing(screenUtil.dip(2));
		shequnGridView.setVerticalSpacing(screenUtil.dip(2));
		

		//设置列和行的大小		
		int scrollViewW=ScreenUtil.SCREEN_WIDTH-ScreenUtil.dip(this,7)*2;
		// Integer division here gives the same truncated size as the double form in the other
		// grids, since the added dip value is an int.
		shequnGridItemInfo.itemHeight=(int)( scrollViewW/shequnGridItemInfo.gridColumn + ScreenUtil.dip(this,31));
		shequnGridItemInfo.itemWidth=(int)( scrollViewW/shequnGridItemInfo.gridColumn ) - ScreenUtil.dip(this,5);
		
		//按行数设置GridView高度
		LinearLayout.LayoutParams  l=(LinearLayout.LayoutParams)shequnGridView.getLayoutParams();
		// Same round-up row count as the other grids, e.g. 5 circles in 4 columns gives 2 rows.
		l.height=(shequnList.size()+shequnGridItemInfo.gridColumn-1)/shequnGridItemInfo.gridColumn*shequnGridItemInfo.itemHeight;
		shequnGridView.setLayoutParams(l);
		
		// Kept in a field so LoadSQImageCallback can refresh it after images load.
		shequnAdapter =new SheQunAdapter( this,shequnList);
		shequnGridView.setAdapter(shequnAdapter);
		shequnGridView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				SheQunInfo  info=shequnList.get(pos);
				
				// Passes the circle's name, kind and logo with an empty description; the circle id
				// is not sent.
				Intent  intent=new Intent(LbbsUserHomeActivity.this,HuashuoShequnMainActivity.class);
				intent.putExtra("name", info.name);
				intent.putExtra("app_kind", info.app_kind);
				intent.putExtra("desc", "");
				intent.putExtra("logo", info.logo);
				
				startActivity(intent);
			}			
		});
		
	}
	
	/**
	 * 类名：PostAdapter 
	 * 功能：帖子显示绑定
	 */
	@SuppressWarnings("unchecked")
	class PostAdapter extends BaseAdapter {
		public String tag="PostAdapter-TAG";
		

		
		/**
         * context 上下文对象
         * list 数据集合
         * layoutInflater 转换XML布局文件
		 */
		protected Context context;
		protected ArrayList<LBbsPostInfo> list;
		protected LayoutInflater layoutInflater;
		

		
		@SuppressWarnings("unchecked")
		public PostAdapter(Context mContext, List<LBbsPostInfo> list) {
			this.context =mContext;
			// The list must be an ArrayList; it is held by reference, so reInitPos clearing it
			// empties this adapter.
			this.list=(ArrayList<LBbsPostInfo>) list;
			this.layoutInflater = LayoutInflater.from(mContext);
		
			
			
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LBbsPostInfo  info=list.get(position);
			
			ViewHolder   holder;
			
			// Rows are inflated once and reused through the tag holder.
			if(view==null){

				view=layoutInflater.inflate(R.layout.pindao_main_post_list_item, null);
				
				holder=new ViewHolder();
			
				holder.titleText=(TextView) view.findViewById(R.id.title);
				holder.timeText=(TextView) view.findViewById(R.id.time);

				holder.haveImg=(View)view.findViewById(R.id.have_img);
				holder.haveVoice=(View)view.findViewById(R.id.have_voice);
				holder.numText=(TextView) view.findViewById(R.id.num);
				
				view.setTag(holder);
			}else{
				
				 
				holder=(ViewHolder) view.getTag();
				
			}		
			
			// Both icons are reset first so a reused row does not keep icons from an earlier post.
			holder.haveImg.setVisibility(View.GONE);
			holder.haveVoice.setVisibility(View.GONE);

			String numStr=(info.replyNum+info.sub_reply_num>0)?"<font color=#FD6C01>["+(info.replyNum+info.sub_reply_num)+"]</font>":"";
			
			// The count is replies plus sub-replies, e.g. 3 and 2 show "5"; a total of 0 hides it.
			if(info.replyNum+info.sub_reply_num>0)
				holder.numText.setVisibility(View.VISIBLE);
			else
				holder.numText.setVisibility(View.GONE);				
			
			holder.numText.setText(""+(info.replyNum+info.sub_reply_num));
			
			// The subject is parsed as HTML.
			holder.titleText.setText(Html.fromHtml(info.subject  ));
			// Posts newer than 86400 s (one day) before now show their time in red; create_time is
			// in seconds.
			if(info.create_time>System.currentTimeMillis()/1000-86400){
				holder.timeText.setText(Html.fromHtml("<font color=red>"+TimeTool.getFriedlyTimeStr3(info.create_time*1000)+"</font>" ));
			}else{
				holder.timeText.setText(TimeTool.getFriedlyTimeStr3(info.create_time*1000));
			}			
			
			// Only a numeric audio id above 0 shows the voice icon.
			if(MyFormat.isNumber(info.audioId) && Integer.parseInt(info.audioId)>0)
				holder.haveVoice.setVisibility(View.VISIBLE);
			
			if(info.hideImg)
				holder.haveImg.setVisibility(View.VISIBLE);
			
			return view;
		}
		
		
		 private class ViewHolder {
			 View haveImg;
			 View haveVoice=null;
		     TextView  titleText=null;
		     TextView  timeText=null;
		     TextView  numText=null;
	     }
	}	
	
	
	/**
	 * 类名：FeedAdapter 
	 * 功能：动态显示绑定
	 */
	class FeedAdapter extends BaseAdapter {
		public String tag="PostAdapter-TAG";
		/**
         * context 上下文对象
         * list 数据集合
         * layoutInflater 转换XML布局文件
		 */
		protected Context context;
		protected ArrayList<UserFeedInfo> list;
		protected LayoutInflater layoutInflater;
				
		@SuppressWarnings("unchecked")
		public FeedAdapter(Context mContext, List<UserFeedInfo> list) {
			this.context =mContext;
			this.list=(ArrayList<UserFeedInfo>) list;
			this.layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			UserFeedInfo  info=list.get(position);
			
			ViewHolder   holder;
			
			if(view==null){
				
				// Uses the post row layout but fills only its title and time.
				view=layoutInflater.inflate(R.layout.pindao_main_post_list_item, null);
				
				holder=new ViewHolder();
			
				holder.titleText=(TextView) view.findViewById(R.id.title);
				holder.timeText=(TextView) view.findViewById(R.id.time);
					
				view.setTag(holder);
			}else{				 
				holder=(ViewHolder) view.getTag();				
			}		

			holder.titleText.setText(info.userName+" "+info.title);
			// Same one-day rule as posts, using save_time.
			if(info.save_time>System.currentTimeMillis()/1000-86400){
				holder.timeText.setText(Html.fromHtml("<font color=red>"+TimeTool.getFriedlyTimeStr3(info.save_time*1000)+"</font>" ));
			}else{
				holder.timeText.setText (TimeTool.getFriedlyTimeStr3(info.save_time*1000));
			}			
					
			return view;
		}
				
				
		 private class ViewHolder {
		     TextView  titleText=null;
		     TextView  timeText=null;
	     }
	}
	
	
	/**
	 * 类名：VisitorAdapter 
	 * 功能：频道顾客圈
	 */
	@SuppressWarnings("unchecked")
	class VisitorAdapter extends BaseAdapter {
		public String tag="PostAdapter-TAG";
		/**
         * context 上下文对象
         * list 数据集合
         * layoutInflater 转换XML布局文件
		 */
		protected Context context;
		protected ArrayList<PindaoMemInfo> list;
		protected LayoutInflater layoutInflater;
				
		@SuppressWarnings("unchecked")
		public VisitorAdapter(Context mContext, List<PindaoMemInfo> list) {
			this.context =mContext;
			this.list=(ArrayList<PindaoMemInfo>) list;
			this.layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			PindaoMemInfo  info=list.get(position);
			
			ViewHolder   holder;
			
			if(view==null){

				view=layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
				
				holder=new ViewHolder();
			
				holder.titleText=(TextView) view.findViewById(R.id.title);
				holder.innerTips=(TextView) view.findViewById(R.id.inner_tips);
				holder.newsNumText=(TextView) view.findViewById(R.id.news_num);

				holder.imgArea=view.findViewById(R.id.img_area);
				holder.imgView=(ImageView) view.findViewById(R.id.img);
				// The image area is made square at the grid's item width once, when the row is
				// inflated.
				setImgAreaParam(holder.imgArea, visitorGridItemInfo.itemWidth);				
				
				view.setTag(holder);
			}else{
				
				 
				holder=(ViewHolder) view.getTag();
				
			}		
			
			holder.newsNumText.setVisibility(View.GONE);
			// jiaTime is in seconds; it stays 0 when save_time was missing.
			holder.innerTips.setText(TimeTool.getFriedlyTimeStr3(info.jiaTime*1000));
			
			holder.titleText.setText(info.name);

			// A missing avatar is replaced by the default and stored back into the model, so later
			// binds reuse that drawable.
			info.tx=info.tx==null?new MyBitmapDrawable(txUtil.DEFAULT_IMG):info.tx;
			holder.imgView.setBackgroundDrawable(info.tx);
			
			return view;
		}
		
		
		 private class ViewHolder {
		     TextView  titleText=null;
		     TextView  innerTips=null;
		     TextView  newsNumText=null;
		        
		     ImageView  imgView=null ;
		     
		     View imgArea=null;
	     }
	}	
	
	
	/**
	 * 类名：PDAdapter 
	 * 功能：频道列表
	 */
	@SuppressWarnings("unchecked")
	class PDAdapter extends BaseAdapter {
		public String tag="MMemAdapter-TAG";
		
		/**
         * context 上下文对象
         * list 数据集合
         * layoutInflater 转换XML布局文件
		 */
		protected Context context;
		protected ArrayList<BbsNewsInfo> list;
		protected LayoutInflater layoutInflater;
		
		@SuppressWarnings("unchecked")
		public PDAdapter(Context mContext, List<BbsNewsInfo> list) {
			this.context =mContext;
			this.list=(ArrayList<BbsNewsInfo>) list;
			this.layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			BbsNewsInfo  info=list.get(position);
			
			ViewHolder   holder;
			
			if(view==null){

				view=layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
				
				holder=new ViewHolder();
			
				holder.titleText=(TextView) view.findViewById(R.id.title);
				holder.innerTips=(TextView) view.findViewById(R.id.inner_tips);
				holder.newsNumText=(TextView) view.findViewById(R.id.news_num);

				holder.imgArea=view.findViewById(R.id.img_area);
				holder.imgView=(ImageView) view.findViewById(R.id.img);
				
				setImgAreaParam(holder.imgArea, pdGridItemInfo.itemWidth);
				
				// Each cell gets the grid's fixed width and height when it is inflated.
				view.setLayoutParams( new AbsListView.LayoutParams(pdGridItemInfo.itemWidth ,pdGridItemInfo.itemHeight  ));
				
				view.setTag(holder);
			}else{				
				holder=(ViewHolder) view.getTag();				
			}		

			
			holder.imgArea.setBackgroundDrawable(null);
			
			holder.innerTips.setText(MyFormat.getFriendlyDistance(info.cnt));
			// Distance text is set but kept hidden.
			holder.innerTips.setVisibility(View.GONE);
			
			holder.newsNumText.setVisibility(View.GONE);
			
			holder.titleText.setText(info.kind);

			// Shows the placeholder until LoadImgListener replaces info.img and refreshes the
			// adapter.
			holder.imgView.setBackgroundDrawable(info.img);
			
			return view;
		}
		
		
		 private class ViewHolder {
		     TextView  titleText=null;
		     TextView  innerTips=null;
		     TextView  newsNumText=null;
		        
		     ImageView  imgView=null ;
		     
		     View imgArea=null;
	     }
	}	
	
	
	
	/**
	 * 类名：SheQunAdapter 
	 * 功能：开放圈子、企业圈
	 */
	@SuppressWarnings("unchecked")
	class SheQunAdapter extends BaseAdapter {
		public String tag="MemAdapter-TAG";
		
		
		/**
       * context 上下文对象
       * list 数据集合
       * layoutInflater 转换XML布局文件
		 */
		protected Context context;
		protected ArrayList<SheQunInfo> list;
		protected LayoutInflater layoutInflater;
		
		@SuppressWarnings("unchecked")
		public SheQunAdapter(Context mContext, List<SheQunInfo> list) {
			this.context =mContext;
			this.list=(ArrayList<SheQunInfo>) list;
			this.layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			SheQunInfo  info=list.get(position);
			
			ViewHolder   holder;
			
			if(view==null){

				view=layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
				
				holder=new ViewHolder();
			
				holder.titleText=(TextView) view.findViewById(R.id.title);
				holder.innerTips=(TextView) view.findViewById(R.id.inner_tips);
				holder.newsNumText=(TextView) view.findViewById(R.id.news_num);

				holder.imgArea=view.findViewById(R.id.img_area);
				holder.imgView=(ImageView) view.findViewById(R.id.img);
				setImgAreaParam(holder.imgArea, shequnGridItemInfo.itemWidth);
				
				view.setLayoutParams( new AbsListView.LayoutParams(shequnGridItemInfo.itemWidth ,shequnGridItemInfo.itemHeight  ));
				
				view.setTag(holder);
			}else{				 
				holder=(ViewHolder) view.getTag();				
			}		
			
			holder.imgArea.setBackgroundDrawable(null);
			
			holder.newsNumText.setVisibility(View.GONE);
			
			// Circle cells show their distance, unlike channel cells.
			holder.innerTips.setText(MyFormat.getFriendlyDistance(info.distance));
			
			// A missing logo falls back to the default and is stored back into the model.
			info.img=info.img==null?new MyBitmapDrawable(pdImgUtil.DEFAULT_IMG):info.img;
			holder.imgView.setBackgroundDrawable(info.img);
			
			holder.titleText.setText(info.name);
			
			return view;
		}
		
		
		 private class ViewHolder {
		     TextView  titleText=null;
		     TextView  innerTips=null;
		     TextView  newsNumText=null;
		        
		     ImageView  imgView=null ;
		     
		     View imgArea=null;
	     }
	}	
	

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// Header rows shift positions; the bounds check drops taps on headers or past the end.
		int  pos=position-listView.getHeaderViewsCount();

		MyLog.d(tag, "list-pos:::"+pos+" list-size:"+(lbbsPostList!=null?lbbsPostList.size():0));
		if(lbbsPostList ==null || pos>=lbbsPostList.size() || pos<0){
			return ; 
		}
		LBbsPostInfo info=lbbsPostList.get(pos);
		Intent intent=new Intent(this, LbbsPostViewActivity.class);           
		intent.putExtra("post_id", info.post_id);
		intent.putExtra("kind", info.kind);
		intent.putExtra("user_name", info.userName);		
		intent.putExtra("uid", info.uid);
		intent.putExtra("subject", info.subject);
		intent.putExtra("simple", info.simple);
		intent.putExtra("label", info.label);
		intent.putExtra("create_time",info.create_time);
		intent.putExtra("distance", info.distance);
		intent.putExtra("tx_id", info.txImgId);
		intent.putExtra("pm", -1);//不设置帖子管理权限
		startActivity(intent);
	}
	
	void   setImgAreaParam(View  imgArea,int iW ){
		if(imgArea!=null){
		  // The image area must sit in a RelativeLayout; when it has no params yet, new square
		  // ones are made.
		  RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams)imgArea.getLayoutParams();
		  if(param==null)
			param=new RelativeLayout.LayoutParams(iW, iW);
		  else{
			  param.width=iW;
			  param.height=iW;
		  }
		  imgArea.setLayoutParams(param);			
		}else{
			MyLog.d(tag, "imgArea:"+imgArea);
		}
		  
	}	
	
	
	class LoadTxImageCallback implements SelnotiaLoadImageCallback  {		
		LBbsPostInfo  info=null;
		
		public LoadTxImageCallback(LBbsPostInfo info){
			this.info=info;
		}
		public void loadedImage(Bitmap bm) {
		   if(info==null)
			   return ;
		   if(bm==null)
			   info.tx=null;
		   else{
			   Drawable bmp=new MyBitmapDrawable(bm);
			   info.tx=bmp;
		   }
		   updateUiHandler.post(new Runnable(){
			   public void run() {
			   }
		   });
		}    
   }
	
	
	public class LoadSQImageCallback implements SelnotiaLoadImageCallback  {		
		SheQunInfo  info=null;
		public LoadSQImageCallback(SheQunInfo info){
			this.info=info;
		}
		/**
		 * A null bitmap clears img so SheQunAdapter falls back to the default on the next bind.
		 */
		public void loadedImage(Bitmap bm) {
			if(info==null)
				return ;
		   if(bm==null)
				info.img=null;
			else{
				info.img=new MyBitmapDrawable(bm);
			}
			
			// The adapter refresh is posted through netApi's handler instead of running inside the
			// callback.
			netApi.updateUiHandler.post(new Runnable() {
				public void run() {
					if(shequnAdapter!=null)
					   shequnAdapter.notifyDataSetChanged();
				}
			});
		}    
   }	
	
	
	public class LoadImageCallback2 implements SelnotiaLoadImageCallback  {		
		LBbsPostInfo  info=null;
		int  flag=0;
		
		public LoadImageCallback2(LBbsPostInfo info,int flag){
			this.info=info;
			this.flag=flag;
		}
		/**
		 * Flag 0 targets the avatar (tx) and any other flag the picture (img); a null bitmap
		 * clears that slot.
		 */
		public void loadedImage(Bitmap bm) {
		   if(info==null)
			   return ;
		   if(bm==null)
		   	   if(flag==0)
			     info.tx=null;
		      else
		    	 info.img=null;  
		   else{		   
			   Drawable bmp=new MyBitmapDrawable(bm);
			   if(flag==0)
 			    info.tx=bmp;
			   else
			    info.img=bmp;
		   }		   
		   updateUiHandler.post(new Runnable(){
			   public void run() {
			   }
		   });
		}    
   }
	
	public class LoadImageCallback implements SelnotiaLoadImageCallback  {		
		View  img=null;
		public LoadImageCallback(View imgTmp){
			img=imgTmp;
		}
		public void loadedImage(Bitmap bm) {
		   // A null bitmap keeps the view's current background.
		   if(img==null || bm==null)
			   return ;
		   final Drawable bmp=new MyBitmapDrawable(bm);
		   // The background is set through updateUiHandler so the view is changed on the handler's
		   // thread.
		   updateUiHandler.post(new Runnable(){
			   public void run() {
				   img.setBackgroundDrawable(bmp);
			   }
		   });
		}    
   }
	
	
	
	public class LoadMemImageCallback implements SelnotiaLoadImageCallback {  //微客
		PindaoMemInfo  info=null;
		
		public LoadMemImageCallback(PindaoMemInfo  info){
			this.info=info;
		}
		public void loadedImage(Bitmap bm) {
		   if(info==null)
			   return  ;
		   
		   // A null bitmap clears tx so VisitorAdapter falls back to the default image on its next
		   // bind.
		   if(bm==null)
			   info.tx=null;
		   else{
			   info.tx=new MyBitmapDrawable(bm);
		   }
		   updateUiHandler.post(new Runnable(){
			   public void run() {
			   }
		   });
		}    
   }	
	
	
	class  LoadImgListener  implements SelnotiaLoadImageCallback  {  //频道图片
		BbsNewsInfo  info=null;
		
		public LoadImgListener(BbsNewsInfo  info){
			this.info=info;
		}
		public void loadedImage(final Bitmap tm) {
			// A null bitmap is ignored and the placeholder stays; the swap and the notify happen
			// together inside the posted runnable.
			if(tm!=null){
				if(info!=null){
					netApi.updateUiHandler.post(new Runnable() {
						public void run() {
							info.img=new MyBitmapDrawable(tm);							
							PDAdapter adapter=((PDAdapter)pdGridView.getAdapter());
							if(adapter!=null)
								adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}    
   }
	
	class  GridViewParam{
		/**
		 * Default column count; each set*GridView overwrites it before any adapter reads it.
		 */
		int  gridColumn=6;
		int  itemHeight;
		int  itemWidth;
	}	
	
	
	 void   makeFriend( int  flag ){
		// The login check comes first; it also refreshes ibg_udid, which is sent below.
		if( checkLogined()==false )  //正常登录才可加朋友
			return ;
	    
		// Busy flag blocks repeat taps until mMakeFriendResults clears it.
		if(bMakeFrineding)
			return ;
		bMakeFrineding=true;
		
		HttpAsyn  asyn=new HttpAsyn( db_handler);
		// The response is stored in makeFriendJson and handled on updateUiHandler.
		asyn.getJsonByPostFunc(R.string.sns_make_friend_url, new HttpAsynCallback(){
			public void dealWithData(JSONObject json) {
				makeFriendJson=json;
				updateUiHandler.post(mMakeFriendResults);				
			}}, "to_uid",uid,"uid",ibg_udid,"flag",flag);

	 }
	 
	 
	 boolean  bMakeFrineding=false;
		void  dealWithMakeFriendResult(){
			// Success only shows a toast; friend_flag and the widgets stay unchanged until the
			// page is reloaded.
			JSONObject json=makeFriendJson;
			try {
			if(json!=null && json.getBoolean("ret")){
				Toast.makeText(LbbsUserHomeActivity.this, "请求发送成功",Toast.LENGTH_SHORT).show();
			}else{
				
				boolean  bHaveNoCard=false;
				if(json!=null){
					try{
						// have_no_card is optional; when true the user is offered the card setup
						// screen instead of a failure toast.
						bHaveNoCard=json.getBoolean("have_no_card");
					}catch(Exception e){
					}
				}
				
				if( bHaveNoCard){ //未设置用户名片	
					(new AlertDialog.Builder(LbbsUserHomeActivity.this)).setTitle(getResources().getString(R.string.need_set_card_title))
					.setMessage(getResources().getString(R.string.need_set_user_card_tips))
					.setPositiveButton("设置", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							Intent i=new Intent(LbbsUserHomeActivity.this, MyCardActivity.class);
							startActivity(i);									
						}		
					}).setNegativeButton("取消", null).create().show();
					
				}else{
				    // Other failures show the server's msg when a response exists; a missing msg
				    // throws into the catch and no toast appears.
				    Toast.makeText(LbbsUserHomeActivity.this, "请求发送失败！"+(json!=null?("原因:"+json.getString("msg")):""),Toast.LENGTH_SHORT).show();
				}
			}
			
			} catch (Exception e) {
				e.printStackTrace();
			}

		}	 
		JSONObject  makeFriendJson=null;
		/**
		 * The busy flag is cleared after the result is handled.
		 */
		final Runnable  mMakeFriendResults = new Runnable() {
			public void run() {
				dealWithMakeFriendResult();	
				bMakeFrineding=false;
			}
		};		
		
	
	boolean  delFriending=false; //防止快速点击，导致重复多次删除
	void delFriend(){
		if(delFriending)
			return ;
		delFriending=true;
		
		HttpAsyn  asyn=new HttpAsyn( db_handler);
		// No login check here; the inherited ibg_udid is sent as uid.
		asyn.getJsonByPostFunc( R.string.sns_del_friend_url , new HttpAsynCallback(){
			public void dealWithData(JSONObject json) {
				delJson=json;
				updateUiHandler.post(mDelResults);
			}}, "to_uid",uid,"uid",ibg_udid);

	}
	
	void  dealWithDelFriendResult(){
		JSONObject json=delJson;
		
		try {
		if(json!=null && json.getBoolean("ret")){
			Toast.makeText(LbbsUserHomeActivity.this, "删除好友成功",Toast.LENGTH_SHORT).show();
			// -1 falls into the stranger branch of setFriendInfoWidget, which hides the card and
			// shows the add button again.
			friend_flag=-1;
			setFriendInfoWidget();
			
		}else{
			Toast.makeText(LbbsUserHomeActivity.this, "删除好友失败!"+(json!=null?("原因："+json.getString("msg")):""),Toast.LENGTH_SHORT).show();
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	JSONObject  delJson=null;
	/**
	 * Clears the busy flag after the result is handled.
	 */
	final Runnable  mDelResults = new Runnable() {
		public void run() {
			dealWithDelFriendResult();	
			delFriending=false;
		}
	};
		
	class MoreClickLisenter implements OnClickListener{
		Class<?>  cls=null;
		
		public MoreClickLisenter(Class<?>  c){
			cls=c;
		}

		/**
		 * Values are read at tap time, so after a response the server's name and avatar id are
		 * passed.
		 */
		public void onClick(View v) {
			Intent i=new Intent(LbbsUserHomeActivity.this, cls );
			i.putExtra("uid", uid);
			i.putExtra("name", name);
			i.putExtra("tx_id", tx_id);
			startActivity(i);						
		}
	}	
	
	
	public class LoadLogoCallback implements SelnotiaLoadImageCallback  {		
		View  img=null;
		public LoadLogoCallback(View imgTmp){
			img=imgTmp;
		}
		public void loadedImage(Bitmap bm) {
		   if(img==null || bm==null)
			   return ;
		   
		   final Drawable bmp=new MyBitmapDrawable(bm);
		   // The background is set directly in the callback, without going through a handler.
		   img.setBackgroundDrawable(bmp);
		}    
   }	
	
	//点击动态，打开其中的传送门
	OnItemClickListener  feedItemClick=new OnItemClickListener(){
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
			// Feed rows have no headers, so the position indexes bbsFeedList directly.
			if(bbsFeedList!=null){
				UserFeedInfo info=bbsFeedList.get(position);
				if(info==null)
					return ;
				
				// The parser is initialised on first use if nothing else has done so.
				if(GlobalEmojiParser.csManager==null){
					GlobalEmojiParser.initParser(LbbsUserHomeActivity.this);
				}				
				
				// Real newlines become the two characters backslash and n before parsing; a null
				// cs becomes "" and is stored back.
				info.cs=info.cs!=null?info.cs.replace("\n", "\\n"):"";
				
				CSProcessor  processor=GlobalEmojiParser.csManager.getFirstCSProcessor(friendStatusText, info.cs);
                // No matching processor gives the unknown-portal toast; a processor with no intent
                // gives the cannot-open toast.
                if(processor==null){
                	Toast.makeText(LbbsUserHomeActivity.this, "未知的传送门", Toast.LENGTH_SHORT).show();
                	return ;
                }
                
                Intent i=processor.getIntent();
                if(i!=null)                	
                  startActivity(i);  
                else
                  Toast.makeText(LbbsUserHomeActivity.this, "无法打开传送门", Toast.LENGTH_SHORT).show(); 
                
			}
		}
	};
	
}
