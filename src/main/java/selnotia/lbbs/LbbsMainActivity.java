/*
 * Shows one discussion channel, identified by the intent's kind_id. A header at the top of a
 * single ListView holds the channel's logo, name, counts, audio clip and join toggle. Four tabs
 * fill the list below it: posts, feeds, members and linked channels. pagePos picks the tab, pno
 * tracks the next page, bLoading keeps each tab to one page request at a time, and pJson holds the
 * channel info, which is cached in SdKeyValueDb under a prefix plus kind_id. init() must run in
 * order: intent fields first, then the header, then the list, because later steps use fields the
 * earlier ones set. Managers can also edit the channel, promote or demote members, and remove
 * linked channels.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSParser;
import selnotia.emoji.CSPindao;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.HuashuoViewActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsNewsActivity.BbsNewsAdapter;
import selnotia.lbbs.LbbsNewsActivity.BbsNewsAdapter.DelClickLisenter;
import selnotia.lbbs.LbbsNewsActivity.BbsNewsInfo;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoMemAdapter;
import selnotia.pindao.PindaoMemInfo;
import selnotia.sns.UserFeedAdapter;
import selnotia.sns.UserFeedInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.AudioPlayText;
import selnotia.widget.CSShareLayout;
import selnotia.widget.CSShareLayout.CSShareLinsenter;
import selnotia.widget.ImageViewComm;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.ShakeSensorUtil.ShakeLisenter;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll, item-click and long-click listener. It also serves as the
 * share layout's portal source, the linked-channel adapter's delete callback and the audio
 * widget's shake callback.
 */
public class LbbsMainActivity extends LbbsBaseActivity
		implements OnItemClickListener, OnScrollListener,
		CSShareLinsenter, DelClickLisenter,
		OnItemLongClickListener, ShakeLisenter {

	/**
	 * Log tag used by every MyLog call in this class.
	 */
	public static String tag = "LbsBbsActivity-TAG";
	ListView  listView;

	/**
	 * Rows for the posts tab (pagePos 0). The list and its adapter are built together and reset
	 * together in reInitPos.
	 */
	private List<LBbsPostInfo> lbbsPostList;
	private LBbsPostAdapter lbbsPostAdapter = null;
	/**
	 * Rows for the feeds tab (pagePos 1), filled by feedsLisenter.processResult.
	 */
	private List<UserFeedInfo> bbsFeedList;
	private BbsFeedAdapter bbsFeedAdapter = null;

	/**
	 * Rows for the members tab (pagePos 2). onItemLongClick and pdManagerLisenter change the pm
	 * field of these rows in place.
	 */
	private List<PindaoMemInfo>    userList;
	private PindaoMemAdapter userAdapter;

	/**
	 * Rows for the linked-channel tab (pagePos 3). For managers, index 0 holds an extra entry that
	 * opens the add screen.
	 */
	BbsNewsAdapter  bbsAdapter = null;
	ArrayList<BbsNewsInfo> bbsList = null;

	int lastItemCnt = 0;
	int scrolledX = 0;
	int scrolledY = 0;
	/**
	 * Static, so the "using last location" toast in getLocInfo is shown at most once while the
	 * class stays loaded, even across several activity instances.
	 */
	static boolean bCheckLocFlag = false;

	protected Intent intent = null;

	/**
	 * kind_id is sent with every request and makes up the cache key. kind is the display name.
	 */
	String kind,kind_id;
	String desc = "";
	int label = 0;
	/**
	 * Caller's manager rank in this channel, copied from pJson "pm". -1 means no rank. Member
	 * promotion and demotion are offered only when it is 0 or 1.
	 */
	int kind_pm = -1;

	TextView descText;
	TextView nameText,postNumText,replyNumText;
	TextView jiaNumText;

	View opAreaView = null;
	int iOpAreaHeight = 0;
	Drawable  nmBmp = null;
	Drawable netPdMImg;

	View postBtn,feedBtn;
	View memBtn;

	View topView =null;
	View opView = null;
	ImageView logoView = null;
	TextView pdNumText = null;
	View pdNetBtn = null;
	View  infoBtn = null;
	View  postLabelArea = null;
	/**
	 * The three post-order labels. ChangePostLabel restyles them by index, and the index also
	 * selects urlIds[pos].
	 */
	View postLabels[] = new View[3];

	AudioPlayText audioPlay = null;

	View joinView = null;
	View joinedView = null;
	Drawable defaultImg = null;
	String img_id = null;


	LoadingStatusLayout  loadingStatus = null;
	View loading = null;
	TextView loadText = null;

	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View  newPostBtn=null;
	JSONObject retJson = null;

	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr=null;

	/**
	 * Set just before any page request goes out and cleared in its UI callback. Every get* loader
	 * returns early while it is true, so a tab never has two page requests in flight.
	 */
	boolean bLoading = false;
	boolean  bSetDataing = false;

	PindaoInfoCacher  pindaoCache = null;
	SdKeyValueDb kvdb = null;

	/**
	 * Index of the next page to request; begin = pno*page_len, so pno 2 gives begin 20. Loaders
	 * set it to -2 when a page comes back short or the server reports no more rows, and at -2
	 * every get* method stops requesting.
	 */
	int pno = 0;
	int page_len = 10;
	int last_item_cnt = 0;


	TouxiangUtil txUtil = null;
	CommCutImgUtil commImgUtil = null;
	CommCutImgUtil  bigImgUtil = null;
	NetApi  netApi = null;
	NetApi memApi=null;
	NetApi netPdApi=null;
	NetApi delNetPdApi=null;
	NetApi pdmApi=null;

	/**
	 * Parallel arrays indexed by header button: 0 posts, 1 feeds, 2 members, 3 linked channels, 4
	 * info. numTexts[4] is null because the info button has no counter.
	 */
	TextView tipTexts[] = null;
	TextView numTexts[] = null;

	boolean bPullRefresh = false;
	boolean bManager = false;

	/**
	 * Channel info as last returned by the server or read from the cache, with its "list" array
	 * removed. setBbsInfoWidget reads everything from this object.
	 */
	JSONObject pJson = null;


	/**
	 * Current tab: 0 posts, 1 feeds, 2 members, 3 linked channels. Any other value makes
	 * getNextNetData load nothing.
	 */
	int pagePos = 0;

	/**
	 * Selected post label, 0 to 2. It picks both the request URL in urlIds and the parallel tips
	 * label.
	 */
	int pos =0;
	int[] urlIds = {R.string.new_bbs_posts,R.string.new_bbs_posts2, R.string.hot_bbs_posts2};
	String[] tips = {"最新互动","最新话题","热门话题"};

	int minDistance = Integer.MAX_VALUE;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);


		setContentView(R.layout.lbbs_main2);
		nmBmp = getResources().getDrawable(R.drawable.nm);


		// Images are cut to 200x200. The same util also gives the channel cache and the
		// linked-channel adapter their bitmaps.
		commImgUtil = new CommCutImgUtil(this,200,200);
		pindaoCache =new PindaoInfoCacher(this,db_handler,commImgUtil,false,null,null);
		kvdb = new SdKeyValueDb(this);

		// One NetApi per request kind, each with its own listener, so a result always reaches the
		// handler for its tab. isNetApiLoading checks all five.
		netApi = new NetApi(this);
		netApi.setListener(feedsLisenter);
		memApi = new NetApi(this);
		memApi.setListener(memDataLisenter);
		netPdApi = new NetApi(this);
		netPdApi.setListener(netPdDataLisenter);
		delNetPdApi = new NetApi(this);
		delNetPdApi.setListener(delNetPdLisenter);
		pdmApi = new NetApi(this);
		pdmApi.setListener(pdManagerLisenter);
		pdManagerDialog = MyAlertDialog.getInstance(this);


		txUtil = new TouxiangUtil(this);


		// DEFAULT_IMG and defaultImg must exist before init(), because initPInfoWidget and
		// getLogoImg fall back to defaultImg.
		commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);
		defaultImg = new BitmapDrawable(commImgUtil.DEFAULT_IMG);
		netPdMImg = new BitmapDrawable(commImgUtil.decodeImageRes(R.drawable.attention_usually));

		init();


	}


	void init(){

		// kind_id and kind are read first, because the header's join check and every request below
		// use them.
		getIntentInfo();
		// The header view is inflated before initWidget, which adds it to the list as a header.
		initTopView();
		initWidget();
		initOpArea();

		initTitleArea();

		// Runs after the header widgets are bound, since it writes nameText and jiaNumText. It
		// then lays any cached channel info over the intent values.
		initBbsInfo();

		// An empty post adapter keeps the list blank until the first page arrives.
		setEmptyPostList();

		// The first fetch and the history save are posted to run on the main queue after init has
		// returned.
		updateUiHandler.postDelayed(new Runnable(){
			public void run(){
				getNetData();
				saveHistoryCs();
			}
		},50);

	}




	@Override
	protected void onNewIntent(Intent i){
		// Reuses this activity for a new channel. The header and footer are removed so init() can
		// add them again without duplicates, and the manager state is cleared so the previous
		// channel's rights do not carry over.
		super.onNewIntent(i);
		setIntent(i);
		listView.removeHeaderView(topView);
		listView.removeFooterView(loadingStatus);
		listView.setAdapter(null);
		bManager = false;
		kind_pm = -1;
		pJson = null;
		init();
	}



	void getIntentInfo(){

		// label is passed on unchanged to the post view screen in onItemClick.
		Intent i = getIntent();
		kind_id = i.getStringExtra("kind_id");
		kind = i.getStringExtra("kind");
		label = i.getIntExtra("label", 0);


	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onStop(){
		super.onStop();

	}

	@Override
	public void onPause() {
		super.onPause();


	}

	@Override
	public void shakeNow(){

		MyLog.d(tag, "into shakeNow!");


	}

	@Override
	public void onBackPressed(){

		// When opened from a notification, HuashuoViewActivity is started so the back press leads
		// there rather than out of the app's task.
		boolean bFromNotify = getIntent().getBooleanExtra("notify", false);
		if(bFromNotify){
			Intent i = new Intent(this,HuashuoViewActivity.class);
			finish();
			startActivityNoAnim(i);
			super.onBackPressed();
		}else{

			super.onBackPressed();
		}



	}


	/**
	 * Empties every tab's rows and sets pno back to 0, then loads the first page of the current
	 * tab.
	 */
	void getNetData(){

		MyLog.d(tag, "into getNetData");

		reInitPos();
		getNextNetData();

	}


	/**
	 * Any non-zero argument becomes a fixed 1.6dip divider. 0 removes dividers. The list state is
	 * saved and restored around the change so the scroll position stays put.
	 */
	void setListViewDividerHeight(int px){

		Parcelable p = listView.onSaveInstanceState();

		if(px!=0){
			px = ScreenUtil.dip(this,1.6);
		}
		listView.setDividerHeight(px);                
		listView.onRestoreInstanceState(p);

	}

	void getNextNetData(){
		MyLog.d(tag, "into getNextNetData-pagePos:"+pagePos+" last_item_cnt:"+last_item_cnt);

		// Only the first page of a tab sets dividers: none on the posts tab, 1.6dip on the other
		// tabs. Later pages leave them as they are.
		if(pagePos==0&&pno==0)
			setListViewDividerHeight(0);
		else if(pagePos!=0&&pno==0)
			setListViewDividerHeight(1);

		switch(pagePos){
		case 0:
			getPosts();
			break;
		case 1:
			getFeeds();
			break;
		case 2:
			getMems();
			break;
		case 3:
			getNetPd();
			break;
		default:
			setListViewDividerHeight(0);
			bPullRefresh = false;
			break;
		}

	}



	/**
	 * The intent supplies name, member count and logo id at once, before any network data arrives.
	 */
	void initBbsInfo(){


		String kind =getIntent().getStringExtra("kind");
		String desc =getIntent().getStringExtra("desc");
		int user_num = getIntent().getIntExtra("user_num", 0);

		// The "" prefix turns a null name into the text "null" rather than passing null to
		// setText.
		nameText.setText(""+kind);
		jiaNumText.setText(""+user_num);

		img_id = getIntent().getStringExtra("img_id");
		getLogoImg();

		getOldInfoFromCache();

	}


	void getOldInfoFromCache(){
		// Key is the pindao_info_kv_ string resource followed by kind_id, the same key getPostList
		// and feedsLisenter write. A parse failure leaves pJson null, and the header keeps the
		// intent values.
		String str = kvdb.queryOnlyValue(getString(R.string.pindao_info_kv_)+kind_id);
		if(str!=null){
			try {
				pJson = new JSONObject(str);
				setBbsInfoWidget();
			} catch (Exception e) {

			}
		}
	}




	void initTopView(){

		int height = ScreenUtil.getScreenWidth(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		topView = inflater.inflate(R.layout.lbbs_main2_topview, null);


		initPInfoWidget();


	}

	void initPInfoWidget(){


		if(topView!=null){

			logoView = (ImageView)topView.findViewById(R.id.bbs_logo);
			logoView.setBackgroundDrawable(defaultImg);

			nameText = (TextView)topView.findViewById(R.id.name);


			joinView = topView.findViewById(R.id.join);
			joinedView = topView.findViewById(R.id.joined);

			// isJiaed returns a non-negative value when the channel is in the user's followed
			// list. That decides which of the join and joined views is shown.
			if(pindaoCache.isJiaed(kind_id, "huashuo_pd")>=0){
				joinView.setVisibility(View.GONE);
				joinedView.setVisibility(View.VISIBLE);
			}else{
				joinView.setVisibility(View.VISIBLE);
				joinedView.setVisibility(View.GONE);
			}

			if(joinView!=null)
				joinView.setOnClickListener(joinListener);
			if(joinedView!=null)
				joinedView.setOnClickListener(joinListener);

			descText = (TextView)topView.findViewById(R.id.desc);
			postNumText = (TextView)topView.findViewById(R.id.post_num);
			replyNumText=(TextView)topView.findViewById(R.id.reply_num);

			jiaNumText= (TextView)topView.findViewById(R.id.jia_num);

			pdNumText= (TextView)topView.findViewById(R.id.pd_net_num);

			audioPlay=(AudioPlayText)topView.findViewById(R.id.audio_play);
			// The audio widget receives this activity as its listener, which is why shakeNow
			// exists here.
			audioPlay.setListener(this);

			// opView is the logo view itself. setBbsInfoWidget makes it visible once the user is
			// found to be a manager.
			opView = logoView;

			postBtn = topView.findViewById(R.id.post_btn1);
			feedBtn = topView.findViewById(R.id.feed_btn1);
			memBtn = topView.findViewById(R.id.mem_btn);
			pdNetBtn = topView.findViewById(R.id.pd_net);
			infoBtn = topView.findViewById(R.id.info_btn);


			// The btns order must match numTexts and PageLisenter indices so that showPressedPos
			// highlights the right pair.
			View btns[] = {postBtn,feedBtn,memBtn,pdNetBtn,infoBtn};
			numTexts=new TextView[]{postNumText,replyNumText,jiaNumText,pdNumText,null};
			tipTexts=new TextView[numTexts.length];


			for(int i=0;i<btns.length;i++){
				tipTexts[i] =(TextView)btns[i].findViewById(R.id.tips);
			}


			// Starts with the posts tab highlighted, whatever pagePos is.
			showPressedPos(0);


			postLabelArea = topView.findViewById(R.id.labels);
			View label1 = topView.findViewById(R.id.label1);
			View label2 = topView.findViewById(R.id.label2);
			View label3 = topView.findViewById(R.id.label3);

			postLabels[0] = label1;
			postLabels[1] = label2;
			postLabels[2] = label3;

			label1.setOnClickListener(new ChangePostLabel(0));
			label2.setOnClickListener(new ChangePostLabel(1));
			label3.setOnClickListener(new ChangePostLabel(2));

			postLabelArea.setVisibility(View.GONE);
			// The post-label strip is only relevant to the posts tab.
			if(pagePos==0)
                postLabelArea.setVisibility(View.VISIBLE);

			postBtn.setOnClickListener(new PageLisenter(0));
			feedBtn.setOnClickListener(new PageLisenter(1));
			memBtn.setOnClickListener(new PageLisenter(2));
			pdNetBtn.setOnClickListener(new PageLisenter(3));
			infoBtn.setOnClickListener(viewLbbsLisenter);

		}


	}


	OnClickListener viewLbbsLisenter = new OnClickListener(){

		@Override
		public void onClick(View v) {

			// Logged-in managers go to the edit screen with their rank; everyone else gets the
			// read-only view. Both use request code 2, and onActivityResult applies any edits
			// returned.
			if(bManager&&checkLogined()){
				Intent i = new Intent(LbbsMainActivity.this,LbbsEditActivity.class);
				i.putExtra("kind_id", kind_id);
				i.putExtra("pm", kind_pm);
				startActivityForResult(i, 2);
			}else{
				Intent i = new Intent(LbbsMainActivity.this,LbbsViewActivity.class);
				i.putExtra("kind_id", kind_id);
				startActivityForResult(i, 2);
			}

		}

	};



	boolean checkLogined(){
		// Also refreshes the ibg_udid field as a side effect, and the member and linked-channel
		// requests send that field. The result is true only when the stored login phone is
		// non-null and equals ibg_udid.
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");

		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);

		if(udid!=null&&udid.equals(ibg_udid))
			return true;
		else
			return false;

	}

	/**
	 * Greys every counter and label, then highlights the pair at iPos. PageLisenter calls it with
	 * 0 to 3.
	 */
	void showPressedPos(int iPos){


		int  normalColor = getResources().getColor(R.drawable.pindao_top_gray);
		int  pressedColor = getResources().getColor(R.drawable.pindao_top_title);


		for(int i=0;i<numTexts.length;i++){
			if(numTexts[i]!=null) numTexts[i].setTextColor(normalColor); 
			tipTexts[i].setTextColor(normalColor);       
		}

		numTexts[iPos].setTextColor(pressedColor);
		tipTexts[iPos].setTextColor(pressedColor);

	}




	void initWidget(){

		listView = (ListView)findViewById(R.id.list);
		listView.setDivider(new BitmapDrawable(commImgUtil.decodeImageRes(
				R.drawable.home_funcion_line)));
		// The false flag makes the header row non-selectable. Its presence is also why click
		// handlers subtract getHeaderViewsCount.
		listView.addHeaderView(topView,null,false);


		loadingStatus = new LoadingStatusLayout(this);

		// The footer shows the "loading more" and error states for later pages. Its refresh button
		// retries the current tab's next page.
		listView.addFooterView(loadingStatus);
		listView.setOnScrollListener(this);

		listView.setOnItemLongClickListener(this);


		loadingStatus.setRefreshListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				getNextNetData();
			}
		});

		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);


		// Shown with the full-screen error panel after a failed first page. It retries without
		// resetting pno.
		refreshView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				getNextNetData();
			}
		});

	}


	void initOpArea(){
		newPostBtn = findViewById(R.id.new_post_btn);

		newPostBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){

				// Opens the new-post screen for this channel. This screen does not wait for a
				// result, so the list is not refreshed when it closes.
				Intent i = new Intent(LbbsMainActivity.this,LbbsNewPostActivity.class);
				i.putExtra("kind_id", kind_id);
				i.putExtra("kind", kind);
				startActivity(i);
			}

		});



	}

	void showShareDialog(){
		// Offers two routes: an in-app portal share through CSShareLayout, which reads
		// getPortalInfo, or a system share sheet through sharePost.
		MyAlertDialog dialog = MyAlertDialog.getInstance(this);
		dialog.setTitle("分享话说链接给朋友们")
		.setMessage("1、传送门链接可以应用内部分享\n2、跨应用分享可以分享至微博等其他应用中")
		.setBtnLisenter("传送门分享", 1, new OnClickListener(){    
			public void onClick(View v) {
				CSShareLayout.showDialog(LbbsMainActivity.this, LbbsMainActivity.this, null,null);
            }
		})
		.setBtnLisenter("跨应用分享", 2, new OnClickListener(){

			@Override
			public void onClick(View v) {
				sharePost();
			}

		});

		dialog.show();
	}
	
	void sharePost(){
        
        Intent localIntent = new Intent("android.intent.action.SEND");
        localIntent.setType("text/plain");
         
        localIntent.setType("image/*");
      
        Uri rawURi = commImgUtil.getImgUri(img_id);
        localIntent.putExtra(Intent.EXTRA_STREAM,rawURi);
        localIntent.putExtra(Intent.EXTRA_SUBJECT, "这个应用有意思，分享一下"); 
        // Text is the share head resource plus the channel name and description. A null desc
        // becomes an empty string.
        String title = getString(R.string.huashuo_share_head)+ "看到了非常有意思的话题频道《"+kind+"》:"+((desc==null)?"":desc);
        localIntent.putExtra(Intent.EXTRA_TEXT,title);   
        localIntent.putExtra("sms_body", title);  
        startActivity(Intent.createChooser(localIntent, "分享给朋友")); 

	}

	/**
	 * The title's refresh button reloads the current tab from page 0, and its share button opens
	 * showShareDialog.
	 */
	void initTitleArea(){

		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle(getNullStr(kind));
		titleLayout.setRefreshListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				getNetData();
			}
		});

		titleLayout.setVisiable(true, true, true);
		titleLayout.setShareClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showShareDialog();
			}

		});

	}

	/**
	 * Each list is cleared before its reference is dropped, so an adapter still bound to it shows
	 * nothing. setEmptyPostList then installs a fresh empty post adapter, and pno returns to 0 for
	 * the next request.
	 */
	void reInitPos(){
		if(lbbsPostList!=null&&lbbsPostAdapter!=null)
			lbbsPostList.clear();

		if(bbsFeedList!=null&&bbsFeedAdapter!=null)
			bbsFeedList.clear();

		if(userList!=null&&userAdapter!=null)
			userList.clear();

		if(bbsList!=null&&bbsAdapter!=null)
			bbsList.clear();

		setEmptyPostList();

		lbbsPostList = null;
		lbbsPostAdapter = null;
		bbsFeedList = null;
		bbsFeedAdapter = null;
		userList = null;
		userAdapter = null;
		bbsList = null;
		bbsAdapter = null;

		pno = 0;

	}


	/**
	 * Reads the last fix from the application object. Each value is read in its own try block so
	 * one missing key does not stop the others.
	 */
	void getLocInfo(){

		SelnotiaApplication app = (SelnotiaApplication)getApplication();

		try {
			gps_lng =(Double)app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		try {           
			gps_lat = (Double)app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}

		try {
			loc_addr= (String)app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}

		String  locInfo=null;   

		// A fix with |lng|+|lat| under 0.1 counts as no fix. For example, lng 0.03 and lat 0.05
		// sum to 0.08, so the last values saved in db_handler are used instead.
		if(Math.abs(gps_lng)+Math.abs(gps_lat)<1e-1)
		{

			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String  str_lng = db_handler.queryOnlyValue("gps_lng");
			String  str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng):0.0;
			double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat):0.0;
			loc_addr = db_handler.queryOnlyValue("loc_addr");

			if(str_lng!=null&&str_lat!=null)
			{
				gps_lng =d_lng;
				gps_lat = d_lat;

				// Addresses that are null, the text "null", or shorter than 3 characters are
				// replaced by the unknown-place label.
				loc_addr = (loc_addr==null||loc_addr.equals("null")||loc_addr.length()<3) ? "未知地点":loc_addr;

				locInfo = loc_addr+"("+ MyFormat.getDoubleScaleVal(d_lng, 2)+","+ MyFormat.getDoubleScaleVal(d_lat, 2)+")";
				if(!bCheckLocFlag){
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+locInfo,Toast.LENGTH_LONG).show();
				}
				bCheckLocFlag = true;
			}

		}

		locInfo = (loc_addr==null||loc_addr.equals("null")||loc_addr.length()<3) ? "未知地点":loc_addr;

		locInfo+="("+ MyFormat.getDoubleScaleVal(gps_lng, 3)+","+ MyFormat.getDoubleScaleVal(gps_lat, 3)+")";



	}


	private void getPosts(){

		// At -2 there are no more pages, so the footer is cleared and nothing is sent. While
		// another request is in flight the call is dropped.
		if(pno==-2){
			bPullRefresh = false;
			loadingStatus.hideAllView();
			return;
		}
		else if(bLoading)
			return;

		bLoading = true;

		MyLog.d(tag, "last_item_cnt:"+last_item_cnt);

		loadResultView.setVisibility(View.GONE);

		// last_item_cnt is the first visible row from onScroll. At 0 the full-screen spinner is
		// shown; once the list has scrolled, the footer spinner is shown instead.
		if(last_item_cnt<=0)
			loading.setVisibility(View.VISIBLE);
		else{
			loadingStatus.showLoading();
		}


		getLocInfo();


		HttpAsyn asyn = new HttpAsyn (db_handler);
		// The label's URL is sent with location and the paging window. With pno 1 and page_len 10
		// the server gets begin 10 and plen 10.
		asyn.getJsonByPostFunc(urlIds[pos],
				new HttpAsynCallback(){
			public void dealWithData(JSONObject json){

				// The reply is stored in retJson and the list work is posted to updateUiHandler,
				// so parsing and adapter changes happen on the main thread's queue.
				retJson = json;
				updateUiHandler.post(mUpdateResults);
			}

		},"id",kind_id,
			"gps_lng",gps_lng,
			"gps_lat",gps_lat,
			"begin",pno*page_len,
			"plen",page_len,
			"addr",loc_addr);




	}


	final Handler updateUiHandler = new Handler();
	/**
	 * getPostList must run before updateUI, because updateUI expects the rows already appended to
	 * lbbsPostList.
	 */
	final Runnable mUpdateResults = new Runnable(){
		public void run(){

			getPostList();
			updateUI();

			loading.setVisibility(View.GONE);
			bLoading = false;
			bPullRefresh = false;

			loadingStatus.hideAllView();

		}

	};


	/**
	 * On success the adapter is refreshed with the scroll state kept, and the footer offers more
	 * unless the last page was reached.
	 */
	void updateUI(){
		try 
		{   

			loadingStatus.hideAllView();

			if(retJson!=null&&retJson.getBoolean("ret")){

				if(lbbsPostAdapter==null)
				{
					lbbsPostAdapter =  new LBbsPostAdapter(this,lbbsPostList);    
					listView.setAdapter(lbbsPostAdapter);
				}
				else{
					Parcelable p = listView.onSaveInstanceState();
					lbbsPostAdapter.notifyDataSetChanged();
					listView.onRestoreInstanceState(p);
				}
				listView.setOnItemClickListener(this);

				if(pno!=-2){
					loadingStatus.showLoadingMore();
				}

			}
			else
			{
				// Failure with nothing shown yet fills the full-screen error panel. Failure with
				// ret false after rows exist means no more pages, so pno becomes -2. A null reply
				// after rows exist shows the error in the footer.
				if(last_item_cnt<=0)
				{
					String ret = (retJson!=null)?("原因："+retJson.getString("msg")):"";
					retText.setText("获取帖子列表失败!"+ret);
					loadResultView.setVisibility(View.VISIBLE);
					setEmptyPostList();
				}
				else if(retJson!=null&&!retJson.getBoolean("ret"))
				{   
					pno = -2;

				}else
				{   
					String ret = (retJson!=null)?("原因："+retJson.getString("msg")):"";
					loadingStatus.showResultView("获取帖子列表失败!"+ret);    
				}

			}


		} catch (Exception ex) 
		{
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}

	}




	public void getPostList(){

		JSONObject json = retJson;
		try 
		{

			if(pno == 0){
			}

			if(json!=null&&json.getBoolean("ret")){

				JSONArray jarr = json.getJSONArray("list");        			
				if(lbbsPostList==null)
					lbbsPostList = new ArrayList<LBbsPostInfo>();

				for(int i=0; i<jarr.length(); i++){

					JSONObject tmp = jarr.getJSONObject(i);

					LBbsPostInfo info = new LBbsPostInfo();

					info.distance= tmp.getInt("distance");
					info.simple=tmp.getString("simple");
					info.create_time=tmp.getLong("create_time");
					info.edit_time=tmp.getLong("edit_time");
					info.img_id= tmp.getString("img_id");
					info.post_id= tmp.getString("post_id");
					info.replyNum=tmp.getLong("reply_num");
					info.sub_reply_num=tmp.getLong("subr_num");
					info.subject=tmp.getString("subject");
					info.uid=tmp.getString("uid");
					info.userName=tmp.getString("user_name");

					info.audioId = tmp.getString("audio_id");
					info.audioLen = tmp.getLong("audio_len");


					info.nmBmp = nmBmp;

					try{
						// tx_id is optional; a missing key leaves txImgId null, which means no
						// avatar.
						info.txImgId = tmp.getString("tx_id");
					}catch(Exception ex){
						info.txImgId = null;
					}

					if(tmp.has("loc_addr"))
						info.locAddr = tmp.getString("loc_addr");              


					// The id "0" also means no image. The LoadImageCallback flag tells the
					// callback which field to replace: 0 for the avatar, 1 for the post image.
					info.tx = (info.txImgId!=null&&!info.txImgId.equals("0"))?
							new BitmapDrawable(txUtil.getTxBmp(info.txImgId,
									new LoadImageCallback(info,0))):null;
					info.img = (info.img_id!=null&&!info.img_id.equals("0"))?
							new BitmapDrawable(txUtil.getTxBmp(info.img_id,
									new LoadImageCallback(info,1))):null;

					lbbsPostList.add(info);
				}
				// A page with fewer than page_len rows is the last one. For example, 7 rows with
				// page_len 10 set pno to -2; otherwise pno advances by one.
				if(jarr.length() < page_len){
					pno = -2;
				} else{ 
					pno++;
				}


			}


			// The server sends channel info on the same reply. When "kind" is present the reply
			// becomes pJson without its "list", is saved to the cache, and the header is redrawn.
			String kind = null;
			try{
				kind = retJson.getString("kind");
			}catch(Exception ex){

			}
			if(kind!=null){      

				// pJson is the same object as retJson, so removing "list" changes retJson too.
				// updateUI later reads only "ret" and "msg", which remain.
				pJson = retJson;
				if(pJson!=null)
					pJson.remove("list");
				if(pJson!=null)
				kvdb.forceSaveKeyValue(getString(R.string.pindao_info_kv_)+kind_id,
					pJson.toString(),"");
				setBbsInfoWidget();
			}


		} catch (Exception ex) {
			bLoading = false;
			MyLog.d(tag, "" + ex.getMessage());
		}



	}

	@Override
	protected void onActivityResult(int req, int ret, Intent i){
		// Results with no data intent are ignored, whatever the request code.
		if(i!=null){
			MyLog.d(tag, "onActivityResult: req:"+req+" ret:"+ret+" intent:"+i);

			// Code 100 comes from the linked-channel add screen; the list is reloaded only when
			// that tab is still showing.
			if(req==100){
				if(pagePos==3){
					MyLog.d(tag, "refresh net-pd-list!");
					getNetData();
				}
			}else if(req==1){

				// Code 1 carries a picked location that overrides the current coordinates. A
				// missing extra keeps the old value.
				gps_lng = i.getDoubleExtra("gps_lng", gps_lng);  
				gps_lat = i.getDoubleExtra("gps_lat", gps_lat);
				loc_addr = i.getStringExtra("loc_addr");

				String locInfo = MyFormat.getDoubleScaleVal(gps_lng, 3)+","+ MyFormat.getDoubleScaleVal(gps_lat, 3);               
				locInfo =(loc_addr==null||loc_addr.equals("null")||loc_addr.length()<3) ? locInfo:loc_addr;
			}else if(req==2){

				// Code 2 comes from the view or edit screen. Only a result flagged "edit" updates
				// the header name, audio and logo.
				if(i.getBooleanExtra("edit", false)){

					MyLog.d(tag, "into edit success!");

					nameText.setText(""+i.getStringExtra("kind"));

					String audioId = i.getStringExtra("audio_id");
					long audioLen = i.getLongExtra("audio_len", 0);

					audioPlay.setAudioInfo(""+audioId, audioLen);

					img_id = i.getStringExtra("img_id");
					getLogoImg();
				}
			}
		}                
	}



	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Fires when the last row is visible. The next page is requested only if the tab already
		// holds at least page_len rows, so a short first page never triggers another load.
		if((firstVisibleItem+visibleItemCount)==totalItemCount){

			if(totalItemCount!=0&&
					((lbbsPostList!=null && lbbsPostList.size()>=page_len)
							|| (bbsFeedList!=null && bbsFeedList.size()>=page_len) 
							|| (userList!=null&&userList.size()>=page_len) ))
				getNextNetData();
		}               
		// Recorded as a rough "has the user scrolled" value. The loaders compare it with 0 to
		// choose between the full-screen spinner and the footer spinner.
		last_item_cnt = firstVisibleItem;
	}

	void setHide(int pos,boolean hide){

		// Only tab 0 uses post rows; every other tab is routed to the feed rows.
		if(pagePos==0){
			if(lbbsPostList!=null&&lbbsPostList.size()>pos)
				lbbsPostList.get(pos).hideImg = hide;
		}else{
			if(bbsFeedList!=null&&bbsFeedList.size()>pos)
				bbsFeedList.get(pos).hideImg = hide;
		}

	}

	void notifyAdapter(){

		if(pagePos==0){
			if(lbbsPostAdapter!=null)
				lbbsPostAdapter.notifyDataSetChanged();
		}else{
			if(bbsFeedAdapter!=null)
				bbsFeedAdapter.notifyDataSetChanged();
		}

	}


	void delayShowOrHideTextImgs(){

		MyLog.d(tag, "delayShowOrHideTextImgs-bShowTextImg:"+bShowTextImg);

		// bShowTextImg acts as a debounce flag, so several idle events within 50ms queue one pass.
		// If postDelayed fails, the flag is reset so later passes can still be queued.
		if(!bShowTextImg){
			bShowTextImg = true;

			boolean bRet = new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					showOrHideTextViewImg();
					bShowTextImg = false;
				}
			}, 50);

			if(!bRet)
				bShowTextImg = false;
		}

	}


	/**
	 * Covers only the NetApi loaders. Post pages go through HttpAsyn and are not counted.
	 */
	boolean isNetApiLoading(){
		return netApi.isLoading() 
				|| memApi.isLoading()
				|| netPdApi.isLoading()
				|| delNetPdApi.isLoading()
				|| pdmApi.isLoading();

	}

	boolean bShowTextImg = false;
	void showOrHideTextViewImg(){

		// Runs only on the posts and feeds tabs, when no NetApi request is active and the tab has
		// rows.
		if(pagePos>1||isNetApiLoading()
				||(pagePos==0&&(lbbsPostList==null||lbbsPostList.size()==0))
				||(pagePos==1&&(bbsFeedList==null||bbsFeedList.size()==0)))
			return;   

		// Keeps images for visible rows plus three on each side. For example, visible 5–9 with 20
		// rows gives start 2 and end 12: rows 0–1 are hidden, 2–12 shown and 13–19 hidden.
		int start = listView.getFirstVisiblePosition()-3;
		int end = listView.getLastVisiblePosition() + 3;

		int size=0;
		if(pagePos==0)
			size=lbbsPostList.size();
		else
			size = bbsFeedList.size();

		start = (start<0) ? 0:start;
		// end is clamped to the last row and then to at least 0, so a list of one row still gets a
		// valid range.
		end = (end>=size) ? (size-1):end;
		end = (end>0)?end:0;
		for(int i=0;i<start&&i<size;i++)
			setHide(i, true);
		for(int i=start;i<=end&&i<size;i++)
			setHide(i, false);
		for(int i=end+1;i<size;i++)
			setHide(i, true);

		notifyAdapter();


	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState){
		case OnScrollListener.SCROLL_STATE_IDLE:

			// The image pass runs only when scrolling stops, not during a fling.
			scrolledX = listView.getScrollX();
			scrolledY = listView.getScrollY();

			delayShowOrHideTextImgs();

			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// List positions count the header row, so position 1 is lbbsPostList index 0.
		int pos = position - listView.getHeaderViewsCount();
		MyLog.d(tag, "list-pos:::"+pos+" list-size:"+
		(lbbsPostList!=null?lbbsPostList.size():0));

		// Only post rows open here; other tabs install their own click listeners.
		if(lbbsPostList!=null && pos<lbbsPostList.size() && pos>=0){

			LBbsPostInfo info = lbbsPostList.get(pos);

			Intent intent = new Intent(this,LbbsPostViewActivity.class);
			intent.putExtra("post_id", info.post_id);
			intent.putExtra("kind", kind);
			intent.putExtra("user_name", info.userName);
			intent.putExtra("uid", info.uid);
			intent.putExtra("subject", info.subject);
			intent.putExtra("simple", info.simple);
			intent.putExtra("label", label);
			intent.putExtra("create_time", info.create_time);
			intent.putExtra("distance", info.distance);
			intent.putExtra("tx_id", info.txImgId);
			// The viewer's manager rank is passed along so the post screen can offer manager
			// actions.
			intent.putExtra("pm", kind_pm);
			startActivity(intent);
		}   		
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		int pos = position - listView.getHeaderViewsCount();
		MyLog.d(tag, "list-pos:::"+pos+" list-size:"+
		(lbbsPostList!=null?lbbsPostList.size():0));
		boolean bRet = false;

		// Long-press acts only on member rows. The same header offset applies.
		if(userList!=null && pos<userList.size() && pos>=0){


			final PindaoMemInfo info = userList.get(pos);

			MyLog.d(tag, "onItemLongClick-kind_pm:"+kind_pm);

			// Only managers with rank 0 or 1 may act. A target with pm 2 gets the remove dialog,
			// and a target with negative pm gets the promote dialog. A target with pm 0 or 1 opens
			// nothing, yet the press is still consumed.
			if(kind_pm>=0&&kind_pm<=1){
				if(info.pm==2){
					pdOpTips = "删除管理员";
					pdManagerDialog.setTitle(pdOpTips);
					pdManagerDialog.setBtnLisenter(1, new OnClickListener(){
						@Override
						public void onClick(View v) {

							// The row is remembered so pdManagerLisenter can update its pm without
							// reloading the list.
							nowMemInfo = info;
							pdmApi.postApi(R.string.pindao_manager_del_url, "uid",info.uid,
								"phone_uid",ibg_udid,
								"kind_id",kind_id);

						}}).show();

				}else if(info.pm<0){
					pdOpTips = "设置管理员";
					pdManagerDialog.setTitle(pdOpTips);
					pdManagerDialog.setBtnLisenter(1, new OnClickListener(){
						@Override
						public void onClick(View v) {
							nowMemInfo = info;
							pdmApi.postApi(R.string.pindao_manager_set_url, "uid",info.uid,
								"phone_uid",ibg_udid,
								"kind_id",kind_id);
						}}).show();
				}
				bRet = true;
			}
		}  

		return bRet;
	}


	/**
	 * Member row targeted by the last manager action; pdManagerLisenter reads it.
	 */
	PindaoMemInfo nowMemInfo = null;

	NetApi.NetApiListener pdManagerLisenter = new NetApi.NetApiListener(){

		@Override
		public boolean updateUi(JSONObject json) {
			return false;
		}

		@Override
		public boolean processResult(JSONObject json) {


			try{

				// On success the row's pm becomes -1 when the operation text contains the delete
				// marker, otherwise 2. If the row or adapter is gone, the whole tab is reloaded
				// instead.
				if(json!=null&&json.getBoolean("ret"))
				{
					Toast.makeText(LbbsMainActivity.this, 
							pdOpTips+"成功",  Toast.LENGTH_SHORT).show();

					if(nowMemInfo!=null&&userAdapter!=null){
						nowMemInfo.pm = (pdOpTips.indexOf("删除")>=0) ? -1:2;
                        userAdapter.notifyDataSetChanged();
					}else
					getNetData();

				}
				else{
					String ret = (json!=null)?("原因："+json.getString("msg")):"";
					Toast.makeText(LbbsMainActivity.this, 
							pdOpTips+"失败！"+ret,
							Toast.LENGTH_SHORT).show();
				}
			}catch(Exception ex){

			}
			return false;
		}

		@Override
		public void preLoad() {

		}

	};
	
	
	void getFeeds(){

		// Same guards as getPosts. The window is begin pno*10 with plen 10.
		if(pno==-2){
			bPullRefresh = false;
			loadingStatus.hideAllView();
			return;
		}
		else if(bLoading)
			return;

		bLoading = true;

		netApi.postApi(R.string.bbs_feeds_url,
				"kind_id",kind_id,
				"begin",pno*page_len,
				"plen",page_len);

	}

	void getMems(){

		if(pno==-2){
			bPullRefresh = false;
			loadingStatus.hideAllView();
			return;
		}
		else if(bLoading)
			return;

		bLoading = true;

		MyLog.d(tag, "pno:"+pno);

		// Members are fetched 20 at a time: pno 1 gives begin 20 and plen 20. The last-page test
		// in memDataLisenter still compares against page_len (10).
		memApi.postApi(R.string.pindao_mem_list_url,"uid",ibg_udid,
				"id",kind_id,
				"kind","huashuo_pd",
				"begin",pno*page_len*2,
				"plen",page_len*2);

	}

	void getNetPd(){

		if(pno==-2){
			bPullRefresh = false;
			loadingStatus.hideAllView();
			return;
		}
		else if(bLoading)
			return;

		bLoading = true;
		

		// No paging parameters are sent; the whole linked-channel list comes back in one reply.
		netPdApi.postApi(R.string.bbs_net_pd_url,"uid",ibg_udid,
				"kind_id",kind_id,
				"kind","huashuo_pd");
	}


	NetApi.NetApiListener feedsLisenter = new NetApi.NetApiListener(){

		@Override
		public void preLoad() {
			// Clears both spinners and the footer, then shows one spinner based on last_item_cnt.
			loadResultView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			loadingStatus.hideAllView();

			if(last_item_cnt<=0)
				loading.setVisibility(View.VISIBLE);
			else
				loadingStatus.showLoading();

		}

		@Override
		public boolean updateUi(JSONObject json) {

			boolean bRet = false;
			try{

				loading.setVisibility(View.GONE);
				loadingStatus.hideAllView();

				if(json!=null&&json.getBoolean("ret"))
				{

					// A new adapter is built on every successful page. The list state is saved and
					// restored around setAdapter so the scroll position survives.
					bbsFeedAdapter =  new BbsFeedAdapter(LbbsMainActivity.this,bbsFeedList);   

					Parcelable p = listView.onSaveInstanceState();


					listView.setAdapter(bbsFeedAdapter);
					listView.onRestoreInstanceState(p);

				}
				else
				{
					loadingStatus.hideAllView();

					if(last_item_cnt<=0)
					{
						String ret = (json!=null)?("原因："+json.getString("msg")):"";
						retText.setText("无法获取频道动态！"+ret);
						loadResultView.setVisibility(View.VISIBLE);
						// An empty UserFeedAdapter clears the list under the error panel.
						listView.setAdapter(new UserFeedAdapter(LbbsMainActivity.this,null));
					}else{
						// With rows already shown, a "not_have" reply ends paging. Any other
						// failure shows the reason in the footer.
						if((json!=null&&json.getBoolean("not_have")))
						{   
							pno = -2;
						}else
						{   
							String s = (json!=null)?("原因："+json.getString("msg")):"";
							loadingStatus.showResultView("获取频道动态失败!"+s); 
						}
					}
				}


			}catch(Exception ex){
				MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
			}

			loading.setVisibility(View.GONE);

			bLoading = false;
			bPullRefresh = false;

			loadingStatus.hideAllView();


			return bRet;
		}

		@Override
		public boolean processResult(JSONObject json) {
			try{

				if(pno == 0){       
				}

				if(json!=null&&json.getBoolean("ret")){

					JSONArray jarr = json.getJSONArray("list");       

					if(bbsFeedList==null)
						bbsFeedList = new ArrayList<UserFeedInfo>();

					for(int i=0; i<jarr.length(); i++){

						JSONObject tmp = jarr.getJSONObject(i);

						final UserFeedInfo info = new UserFeedInfo();
						info.feed_id = tmp.getString("feed_id");
						info.userName = tmp.getString("user_name");
						info.uid=tmp.getString("uid");
						info.title = tmp.getString("title");
						info.content=tmp.getString("content");
						info.loc_addr=tmp.getString("loc_addr");
						info.msg=tmp.getString("msg");
						info.kind_id=tmp.getString("kind_id");
						info.save_time = tmp.getLong("save_time");
						info.tx_id = tmp.getString("tx_id");
						
						try{
						info.cs = tmp.getString("cs");
						}catch(Exception ex){
							
						}

						// The avatar request returns a bitmap at once. When a better one arrives
						// later, the callback swaps it in and refreshes the feed adapter.
						info.tx = new BitmapDrawable(txUtil.getTxBmp(info.tx_id,new SelnotiaLoadImageCallback(){

							@Override
							public void loadedImage(Bitmap tx) {
								if(tx!=null){
									info.tx = new BitmapDrawable(tx);
									if(bbsFeedAdapter!=null)
										bbsFeedAdapter.notifyDataSetChanged();
								}
							}

						}));

						bbsFeedList.add(info);

					}

					// The same short-page rule as posts: fewer than page_len rows sets pno to -2.
					if(jarr.length() < page_len){
						pno = -2;
					} else{ 
						pno++;
					}

				}

				// Feeds replies may also carry channel info. It is cached and applied the same way
				// as in getPostList.
				String kind = null;
				try{
					kind = json.getString("kind");
				}catch(Exception ex){

				}
				if(kind!=null){		

					pJson = json;
					if(pJson!=null)
						pJson.remove("list");

					if(pJson!=null)
					kvdb.forceSaveKeyValue(getString(R.string.pindao_info_kv_)+kind_id,
						pJson.toString(),"");
					setBbsInfoWidget(); 
				}


			}catch(Exception ex){
				ex.printStackTrace();
			}

			return false;
		}

	};

	
	
	NetApi.NetApiListener memDataLisenter = new NetApi.NetApiListener(){

		@Override
		public void preLoad() {

			loadResultView.setVisibility(View.GONE);

			if(last_item_cnt<=0)
				loading.setVisibility(View.VISIBLE);
			else
				loadingStatus.showLoading();

		}

		@Override
		public boolean processResult(JSONObject json) {

			try{

				if(json!=null&&json.getBoolean("ret"))
				{
					JSONArray jarr = json.getJSONArray("list");       

					if(userList==null)
						userList = new ArrayList<PindaoMemInfo>();

					for(int i=0; i<jarr.length(); i++){

						JSONObject tmp = jarr.getJSONObject(i);

						final PindaoMemInfo info = new PindaoMemInfo();

						try{
							// jia_time is optional; a missing value leaves the default.
							info.jiaTime = tmp.getLong("jia_time");
						}catch(Exception ex){
							ex.printStackTrace();
						}
						if(tmp.has("pm"))
						info.pm = tmp.getInt("pm");
						info.uid=tmp.getString("uid");
						info.name=tmp.getString("name");
						info.nmBmp = nmBmp;
						info.tx_id = tmp.getString("tx_id");
						
						info.bCreator  = false;
						try{
							// create_time is read only for the channel creator's row.
							if(tmp.has("creator")){
							info.bCreator = tmp.getBoolean("creator");
							info.createTime = tmp.getLong("create_time");
							}
						}catch(Exception ex){
							
						}

						// Rows with tx_id "0" get no avatar. LoadMemImageCallback replaces it when
						// loading finishes.
						info.tx = (info.tx_id!=null&&!info.tx_id.equals("0"))?new BitmapDrawable(txUtil.getTxBmp(info.tx_id,
								new LoadMemImageCallback(info))):null;
						userList.add(info);
					}

					if(jarr.length() < page_len){
						pno = -2;
					} else
					{ 
						pno++;
					}         	

				}

			}catch(Exception ex){
				bLoading = false;
				MyLog.d(tag, ""+ex.getMessage());
			}
			return true;
		}

		@Override
		public boolean updateUi(JSONObject json) {

			try{

				final JSONObject retJson = json;

				if(retJson!=null&&retJson.getBoolean("ret"))
				{
					// Later pages refresh the existing adapter; the first page creates it. Either
					// way the member click listener replaces the post listener.
					if(userAdapter!=null){
						Parcelable p = listView.onSaveInstanceState();
						userAdapter.notifyDataSetChanged();
						listView.onRestoreInstanceState(p);
					}else{
                        userAdapter =  new PindaoMemAdapter(LbbsMainActivity.this,userList);   

						listView.setAdapter(userAdapter);
					}

					listView.setOnItemClickListener(memItemClickLisenter);
				}
				else
				{
					if(last_item_cnt<=0)
					{
						String s = (retJson!=null)?("原因："+retJson.getString("msg")):"";
						retText.setText("无法获取数据!"+s);
						loadResultView.setVisibility(View.VISIBLE);
					}
					else if(!(retJson!=null&&retJson.getBoolean("ret")))
					{   
						// After rows exist, a failed reply flagged "not_have" ends paging; other
						// failures stay silent.
						if((retJson!=null&&retJson.getBoolean("not_have")))
						{   
							pno = -2;
						}
					}
				}


			}catch(Exception ex){
				MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
			}

			loading.setVisibility(View.GONE);

			bLoading = false;        
			bPullRefresh = false;

			loadingStatus.hideAllView();


			return true;
		}

	};


	OnItemClickListener memItemClickLisenter = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int psn, long id) {
			MyLog.d(tag, "pos:"+psn);
			// Positions count the header row, so subtract it and ignore anything outside the
			// member rows.
			psn = psn - listView.getHeaderViewsCount();
			if(userList==null||psn<0||psn>=userList.size())
				return;
			PindaoMemInfo info = userList.get(psn);
			Intent i = new Intent(LbbsMainActivity.this,LbbsUserHomeActivity.class);
			i.putExtra("uid",info.uid);
			i.putExtra("name", info.name);
			i.putExtra("tx_id", info.tx_id);
			startActivity(i);
		}
	};


	NetApi.NetApiListener netPdDataLisenter = new NetApi.NetApiListener(){

		@Override
		public void preLoad() {

			loadResultView.setVisibility(View.GONE);

			if(last_item_cnt<=0)
				loading.setVisibility(View.VISIBLE);
			else
				loadingStatus.showLoading();

		}

		@Override
		public boolean processResult(JSONObject json) {

			try{
				// The list is rebuilt from scratch on every reply, matching the unpaged request.
				bbsList = new ArrayList<BbsNewsInfo>();
				// Managers get a pseudo entry at index 0. Its kind is matched in bbsClickLisenter
				// to open the add screen.
				if(bManager){
					BbsNewsInfo mInfo = new BbsNewsInfo();
					mInfo.kind = "关联频道";
					mInfo.tips = "让关注该频道的朋友，容易发现更多您的精品频道";
					mInfo.img = netPdMImg;
					bbsList.add(mInfo);
				}


				if(json!=null&&json.getBoolean("ret"))
				{
					JSONArray jarr = json.getJSONArray("list");       


					for(int i=0; i<jarr.length(); i++){
						final BbsNewsInfo info = new BbsNewsInfo();
						JSONObject tmp = jarr.getJSONObject(i);
						info.kind = tmp.getString("kind");
						info.id = tmp.getString("id");
						info.img_id = tmp.getString("img_id");
						info.tips = tmp.getString("desc");
						info.img = new BitmapDrawable(
								commImgUtil.getBitmapFromImgid(info.img_id,new LoadImgListener(info)));
						// Each linked channel shows whether the user already follows it. Delete
						// controls appear only for logged-in managers.
						info.jiaed = pindaoCache.isJiaed(info.id, "huashuo_pd")>=0;
						info.bManager = bManager&&checkLogined();
						bbsList.add(info);
					}

					if(jarr.length() < page_len){
						pno = -2;
					} else
					{ 
						pno++;
					}         	

				}

				bbsAdapter = 
						new BbsNewsAdapter(LbbsMainActivity.this,bbsList,defaultImg,pindaoCache);

			}catch(Exception ex){
				bLoading = false;
				MyLog.d(tag, ""+ex.getMessage());
			}
			return true;
		}

		@Override
		public boolean updateUi(JSONObject json) {

			final JSONObject retJson = json;
			// Ignores the reply if the user switched tabs while it loaded.
			if(pagePos!=3)
				return false;

			try{

				if(bbsAdapter!=null){
					listView.setAdapter(bbsAdapter);
					listView.setOnItemClickListener(bbsClickLisenter);
					// The counter leaves out the manager's pseudo entry.
					int size = bManager ? (bbsList.size()-1):(bbsList!=null?bbsList.size():0);
					pdNumText.setText(""+size);

				}


				if(retJson==null||!retJson.getBoolean("ret"))
				{
					if(last_item_cnt<=0)
					{
						String s = (retJson!=null)?("原因："+retJson.getString("msg")):"";
						retText.setText("无法获取数据!"+s);
						loadResultView.setVisibility(View.VISIBLE);
					}
					else if(!(retJson!=null&&retJson.getBoolean("ret")))
					{   
						if((retJson!=null&&retJson.getBoolean("not_have")))
						{   
							pno = -2;
						}
					}
				}


			}catch(Exception ex){
				MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
			}

			loading.setVisibility(View.GONE);

			bLoading = false;        
			bPullRefresh = false;

			loadingStatus.hideAllView();


			return true;
		}

	};

	OnItemClickListener bbsClickLisenter = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int psn, long id) {
			MyLog.d(tag, "pos:"+psn);
			psn = psn - listView.getHeaderViewsCount();
			if(psn>=0&&psn<bbsList.size()){

				BbsNewsInfo info = bbsList.get(psn);

				// The pseudo entry is recognised by index 0 plus its kind text. Its screen replies
				// with code 100, which reloads this tab.
				if(psn==0&&(info.kind!=null&&info.kind.equals("关联频道"))){

					Intent  i = new Intent(LbbsMainActivity.this,LbbsNetPdAddActivity.class);
					i.putExtra("kind_id", kind_id);
					i.putExtra("kind", kind);
					startActivityForResult(i, 100);

				}else{

					// Any other entry opens that channel in this same activity class, with no
					// member count or label known yet.
					Intent  i = new Intent(LbbsMainActivity.this,LbbsMainActivity.class);
					i.putExtra("kind_id", info.id);
					i.putExtra("kind", info.kind);
					i.putExtra("user_num", 0);
					i.putExtra("label", 0);
					startActivity(i);

				}


			}
		}
	};

	/**
	 * Entry awaiting removal; set in delBbsKind and removed from bbsList once the server confirms.
	 */
	BbsNewsInfo delBbsInfo = null;
	NetApi.NetApiListener delNetPdLisenter = new NetApi.NetApiListener(){

		@Override
		public void preLoad() {


		}

		@Override
		public boolean processResult(JSONObject json) {

			try{


				if(json!=null&&json.getBoolean("ret"))
				{
					Toast.makeText(LbbsMainActivity.this, 
							"删除关联频道成功！", Toast.LENGTH_LONG).show();

					// Removes the row locally instead of reloading, then updates the header
					// counter from the list size.
					if(bbsList!=null&&bbsAdapter!=null){
						bbsList.remove(delBbsInfo);
						bbsAdapter.notifyDataSetChanged();
						pdNumText.setText(""+bbsList.size());
					}


				}
				else
				{

					String ret = (json!=null)?("原因："+json.getString("msg")):"";
					Toast.makeText(LbbsMainActivity.this, 
							"删除关联频道失败！"+ret,Toast.LENGTH_LONG).show();

				}


			}catch(Exception ex){
				ex.printStackTrace();
			}

			return false;
		}


		@Override
		public boolean updateUi(JSONObject json) {
			// Releases the lock taken in delBbsKind.
			bLoading = false;
			return false;
		}


	};


	@Override
	public void delBbsKind(final BbsNewsInfo  info) {

		if(info!=null){

			MyAlertDialog.getInstance(this).setTitle("确定删除该关联频道吗？")
					.setMessage("您将删除关联频道："+info.kind)
					.setBtnLisenter("删除", 1, new OnClickListener(){

						@Override
						public void onClick(View arg0) {
							// bLoading blocks a second delete, or any page load, until
							// delNetPdLisenter.updateUi clears it.
							if(!bLoading){   
								bLoading = true;
								delBbsInfo = info;
								delNetPdApi.postApi(R.string.bbs_net_pd_del_url,
										"kind_id",kind_id,
										"net_id",info.id,
										"net_kind","huashuo_pd"
										);
							}
						}}).setBtnLisenter("取消", 4, new OnClickListener(){
						@Override
						public void onClick(View v) {

						}}).show();
		}

	}

	void setEmptyPostList(){

		// Also restores this activity as the click listener, since other tabs swap in their own.
		lbbsPostList = new ArrayList<LBbsPostInfo>();
		lbbsPostAdapter = new LBbsPostAdapter(this, lbbsPostList);

		listView.setAdapter(lbbsPostAdapter);
		listView.setOnItemClickListener(this);

	}



	View.OnClickListener joinListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {


			final PindaoInfo info = new PindaoInfo();

			info.id = kind_id;
			info.img_id = img_id;
			info.kind = "huashuo_pd";
			info.title =kind;
			// Following is checked again at click time rather than trusted from the visible view.
			final boolean isJiaed = pindaoCache.isJiaed(info.id, "huashuo_pd")>=0;

			// Unfollowing needs confirmation; following happens immediately.
			if(isJiaed)
			{
                
				MyAlertDialog.getInstance(LbbsMainActivity.this)
				.setTitle("确定取消关注："+kind+"？")
				.setMessage("取消关注该频道后，将无法收到该频道的最新动态！")
				.setBtnLisenter(1, new OnClickListener(){
					@Override
					public void onClick(View v) {

						joinFunc(isJiaed,info);

					}}).setBtnLisenter(4, null).show();
			}
			else {
				joinFunc(isJiaed,info);
            }
		}


	};


	void joinFunc(boolean isJiaed,PindaoInfo info){
		// Each step runs only if the previous one returned true: change the local list, invalidate
		// it, then report. If any step fails, the views stay as they were and nothing is
		// broadcast.
		boolean bRet = false;

		if(isJiaed){
			bRet = pindaoCache.delPindaoInfo(info);
		}else{

			bRet = pindaoCache.addPindaoInfo(info);
		}
		if(bRet){
			bRet = pindaoCache.invalidPindaoList(null);
		}
		if(bRet){

			Toast.makeText(LbbsMainActivity.this, isJiaed ? getString(R.string.lbbs_not_join_success)
					: getString(R.string.lbbs_join_success),
					Toast.LENGTH_SHORT).show();


			// The updated followed list is pushed to the server once the local change has
			// succeeded.
			pindaoCache.savePindaoListToNetWork();


			if(isJiaed){
				joinView.setVisibility(View.VISIBLE);
				joinedView.setVisibility(View.GONE);
			}else{
				joinView.setVisibility(View.GONE);
				joinedView.setVisibility(View.VISIBLE);
			}

			String PINDAO_ACTION = getApplicationContext().getResources().
			getString(R.string.pindao_list_need_refresh);
			// Broadcasts the channel-list refresh action so other screens reload their followed
			// channels.
			Intent i = new Intent(PINDAO_ACTION);
			i.putExtra("op", "refresh");
			sendBroadcast(i);

		}
	}

	void getLogoImg(){

		logoView = (ImageView)topView.findViewById(R.id.bbs_logo);

		((ImageViewComm)logoView).setImageInfo(img_id, true);
		MyLog.d(tag, "lbbs-logo img-id:"+img_id +" logo-view:"+logoView);
		// A network fetch is made only when channel info is loaded and img_id is neither null nor
		// "0". Otherwise the default image is used. The fetch returns a bitmap at once, and
		// LoadLogoCallback replaces it later.
		Drawable bmp = (pJson!=null&&img_id!=null&&!img_id.equals("0"))?new BitmapDrawable(
				commImgUtil.getBitmapFromImgidNotCut(img_id, new LoadLogoCallback(logoView))):defaultImg;
		if(bmp!=null)
			logoView.setBackgroundDrawable(bmp);

	}


	/**
	 * Puts the loaded logo on the view passed in; a null bitmap keeps the current background.
	 */
	public class LoadLogoCallback implements SelnotiaLoadImageCallback{

		View img = null;

		public LoadLogoCallback(View imgTmp){

			img = imgTmp;
		}

		@Override
		public void loadedImage(Bitmap bm) {

			if (img != null && bm != null) {
				Drawable bmp = new BitmapDrawable(bm);
				img.setBackgroundDrawable(bmp);
			}
		}
	}



	void setBbsInfoWidget(){

		MyLog.d(tag, "into setBbsInfoWidget!");

		if(pJson!=null){

			try {
				
				// Takes the name from the intent field kind rather than from pJson.
				titleLayout.setTitle(getNullStr(kind));

				nameText.setText(""+pJson.getString("kind"));
				jiaNumText.setText(pJson.getString("user_num"));

				// audio_id is read as an int and passed on as a string.
				int audioId = pJson.getInt("audio_id");
				long audioLen = pJson.getLong("audio_len");

				audioPlay.setAudioInfo(""+audioId, audioLen);

				// Autoplay happens once per activity instance. bFirstStart stays false after the
				// first channel that has audio.
				if(audioLen>0&&bFirstStart){
					bFirstStart = false;
					audioPlay.stopPlay();
					audioPlay.startPlay();
				}


				img_id = pJson.getString("img_id");
				getLogoImg();

				int pm = -1;
				boolean  creator = false;

				try{
					if(pJson.has("pm"))
						pm = pJson.getInt("pm");
				}catch(Exception ex){

				}

				try{
					if(pJson.has("creator"))
						creator = pJson.getBoolean("creator");
				}catch(Exception ex){

				}

				MyLog.d(tag, "kind_pm:"+kind_pm+" pm:"+pm+" creator:"+creator);

				// Missing pm or creator keys leave -1 and false. A rank of 0 or above, or being
				// the creator, marks the user as a manager and shows opView.
				kind_pm = pm;
				if(pm>=0||creator){
					bManager = true;
					opView.setVisibility(View.VISIBLE);
				}

				// Counts sit in their own try block so a missing count does not undo the name,
				// audio and logo already set.
				try{
					int postNum = pJson.getInt("post_num");
					int replyNum = pJson.getInt("reply_num");
					int netPdNum = pJson.getInt("net_pd_num");

					desc = pJson.getString("desc");

                    descText.setText(""+desc);
                    // The second counter shows posts plus replies: post_num 4 and reply_num 10
                    // display as 14.
                    replyNumText.setText(""+(replyNum+postNum));
                    postNumText.setText(""+postNum);
                    pdNumText.setText(""+netPdNum);
					
				}catch(Exception ex){
					ex.printStackTrace();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}



	@Override
	public PortalInfo getPortalInfo() {
		// Used by CSShareLayout and saveHistoryCs to describe this channel as a portal.
		return CSPindao.getPortalInfo(kind_id,kind);
	}

	String getNullStr(String str){
		return str==null ? "" : str;
	}


	boolean bFirstStart = true;




	/**
	 * After one second, adds this channel to the history cache with a timestamp in whole seconds
	 * and saves it.
	 */
	void saveHistoryCs(){

		updateUiHandler.postDelayed(new Runnable(){
			@Override
			public void run() {

				CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
				historyCs.addHeader(new CSHistoryInfo(
						CSParser.parsePortalInfo(getPortalInfo()),
						System.currentTimeMillis()/1000));
				MyLog.d(tag, "force-save-cs:"+historyCs.forceSaveHistorys());
			}

		},1000);

	}


	TitleLayout  titleLayout = null;



	String pdOpTips = null;
	MyAlertDialog  pdManagerDialog = null;


	/**
	 * Replaces a post's avatar when loading finishes, or clears it on null, then refreshes the
	 * post adapter on the main queue.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback{


		LBbsPostInfo info = null;

		public LoadTxImageCallback(LBbsPostInfo infoTmp){
			info = infoTmp;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if(info!=null){

				if(bm==null)
					info.tx=null;
				else{

					Drawable bmp = new BitmapDrawable(bm);
					info.tx = bmp;
				}

				updateUiHandler.post(new Runnable(){

					public void run(){

						if(lbbsPostAdapter!=null){
							lbbsPostAdapter.notifyDataSetChanged();
						}
					}

				});

			}
		}              
	}


	class ChangePostLabel implements OnClickListener{

		int iPos = 0;
		public ChangePostLabel(int pos){
			iPos = pos;
		}
		@Override
		public void onClick(View v) {
			// Every label is reset to the normal style before the chosen one is highlighted.
			for(int i=0;i<postLabels.length;i++){
				((TextView)postLabels[i]).setTextColor(getResources().getColor(R.drawable.comm_black)); 
				postLabels[i].setBackgroundResource(R.drawable.pindao_label_normal);
			}

			pos = iPos;

			// The modulo keeps pos inside urlIds; the three labels pass 0, 1 and 2.
			pos = pos % urlIds.length;

			((TextView)postLabels[pos]).setTextColor(getResources().getColor(R.drawable.white)); 
			postLabels[pos].setBackgroundResource(R.drawable.pindao_label_chose);

			// Switching order restarts the posts tab at page 0.
			reInitPos();
			getPosts();

		}

	}
	class PageLisenter implements OnClickListener{
		int iPos = 0;
		public PageLisenter(int pos){
			iPos = pos;
		}

		@Override
		public void onClick(View v) {
			// Switching to another tab is refused while any NetApi request is active. Tapping the
			// current tab again still reloads it.
			if(isNetApiLoading()&&pagePos!=iPos){
				Toast.makeText(LbbsMainActivity.this, "网络任务处理中，无法切换...", Toast.LENGTH_LONG).show();
			}else{
				pagePos = iPos;
				postLabelArea.setVisibility(View.GONE);

				if(pagePos==0)
					postLabelArea.setVisibility(View.VISIBLE);

				showPressedPos(pagePos);
				getNetData();
			}

		}

	}

	/**
	 * Swaps in a linked channel's image once loaded and refreshes the linked-channel adapter. A
	 * null bitmap keeps the first one.
	 */
	class LoadImgListener implements SelnotiaLoadImageCallback{

		BbsNewsInfo info = null;

		public LoadImgListener(BbsNewsInfo info){
			this.info = info;

		}

		@Override
		public void loadedImage(Bitmap tx) {
			if(tx!=null&&info!=null){
				info.img = new BitmapDrawable(tx);
				if(bbsAdapter!=null)
					bbsAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Replaces or clears a member's avatar, then refreshes the member adapter on the main queue.
	 */
	public class LoadMemImageCallback implements SelnotiaLoadImageCallback{


		PindaoMemInfo info = null;

		public LoadMemImageCallback(PindaoMemInfo infoTmp){

			info = infoTmp;

		}

		@Override
		public void loadedImage(Bitmap bm) {

			if(info!=null){

				if(bm==null)
					info.tx=null;
				else
					info.tx = new BitmapDrawable(bm);

				updateUiHandler.post(new Runnable(){

					public void run(){

						if(userAdapter!=null)
							userAdapter.notifyDataSetChanged();
					}

				});
			}
		}

	}


	/**
	 * flag 0 targets the post's avatar and flag 1 its image. A null bitmap clears the target
	 * field, and the adapter refresh is posted to the main queue.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{


		LBbsPostInfo info = null;
		int flag = 0;

		public LoadImageCallback(LBbsPostInfo infoTmp,int flagTmp){


			info  = infoTmp;
			flag = flagTmp;

		}

		@Override
		public void loadedImage(Bitmap bm) {


			if(info!=null){

				if(bm==null)
					if(flag==0)
						info.tx=null;
					else
						info.img=null;
				else{

					Drawable bmp = new BitmapDrawable(bm);
					if(flag==0)
						info.tx = bmp;
					else
						info.img = bmp;
				}

				updateUiHandler.post(new Runnable(){

					public void run(){

						if(lbbsPostAdapter!=null){
							lbbsPostAdapter.notifyDataSetChanged();
						}
					}

				});

			}
		}

	}
}
