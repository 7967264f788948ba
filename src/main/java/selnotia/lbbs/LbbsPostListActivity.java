/*
 * Shows one discussion channel as a header plus a paged list of its posts, fetched over HTTP. init
 * reads the channel from the intent, builds the header and controls, then after a short delay
 * resets paging and calls getPosts. Each response is posted back to updateUiHandler, where
 * mUpdateResults runs getPostList to parse it into lbbsPostList and updateUI to render it. Paging
 * state is shared through pno, bLoading and reqGen, so reInitPos must run before any fresh load.
 * Pull-to-refresh, scrolling to the end, the retry views and the order button all lead to
 * getPosts.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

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
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoMemsActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.AudioPlayMiniLayout;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsPostListActivity extends LbbsBaseActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,CSShareLayout.CSShareLinsenter{

	public static String tag = "LbsBbsActivity-TAG";

	private PullToRefreshListView listView;

	/**
	 * Backing list for lbbsPostAdapter; reInitPos sets it to null, and getPostList creates a new
	 * one when the next response arrives.
	 */
	private List<LBbsPostInfo> lbbsPostList;

	private LBbsPostAdapter lbbsPostAdapter;

	protected Intent intent = null;

	TextView nameText;

	TextView descText;

	TextView postNumText;

	TextView replyNumText;

	TextView jiaNumText;

	String desc = "";

	/**
	 * Read from the intent; when nonzero the bottom op area starts collapsed and is only reopened
	 * once the server reports pm >= 0.
	 */
	int label = 0;
	
	/**
	 * Permission level from the first page of the response; -1 until then. It is passed on to the
	 * edit and post screens.
	 */
	int kind_pm = -1;

	View opAreaView = null;

	/**
	 * Height the op area had before initTopView collapsed it, kept so getPostList can restore it.
	 */
	int iOpAreaHeight = 0;
	
	Drawable nmBmp = null;

	View topView = null;

	View opView = null;

	ImageView logoView = null;
	
	AudioPlayMiniLayout audioPlay = null;
	
	View joinView = null;
	
	Drawable defaultImg = null;
	
	/**
	 * Image id of the channel logo; seeded from the intent and replaced by the server value or an
	 * edit result.
	 */
	String img_id = null;

	LoadingStatusLayout loadingStatus = null;

	View loading = null;

	TextView loadText = null;

	View loadResultView;

	TextView retText;

	View refreshView;

	View loadingMoreView;
	
	View newPostBtn;

	/**
	 * Latest response; set by the request callback just before mUpdateResults reads it.
	 */
	JSONObject retJson = null;

	double gps_lng = 0.0d;

	double gps_lat = 0.0d;

	String loc_addr = null;

	/**
	 * True while a request is in flight; getPosts refuses to start another until it clears.
	 */
	boolean bLoading = false;

	boolean bSetDataing = false;

	PindaoInfoCacher pindaoCache = null;

	/**
	 * Index of the next page to request; -2 means the server returned a short or failed page and
	 * no more pages are fetched.
	 */
	int pno = 0;
	
	int page_len = 10;
	
	int last_item_cnt = 0;
	
	TouxiangUtil txUtil = null;
	
	CommCutImgUtil commImgUtil = null;
	
	boolean bPullRefresh = false;
	
	boolean bManager = false;
	
	/**
	 * Channel header data: the last response that carried a "kind" field, with its "list" removed.
	 * While null, getLogoImg shows only the default logo.
	 */
	JSONObject pJson = null;
	
	/**
	 * Index into urlIds and tips, chosen by the order button; 0 is the default feed.
	 */
	int pos = 0;
	
	/**
	 * urlIds and tips are parallel arrays: same index, same feed. pos always stays within their
	 * length.
	 */
	int []urlIds = new int[]{R.string.new_bbs_posts,R.string.hot_bbs_posts,R.string.nearby_posts};
	
	String []tips = new String[]{"最新互动","最火话题","附近话题"};
	
	String kind_id;
	
	String kind;
	
	/**
	 * Joins the channel: adds it to the cached channel list and, only if both cache steps succeed,
	 * shows a toast, saves the list to the network, hides the join button and broadcasts a refresh
	 * request to channel lists.
	 */
	View.OnClickListener joinListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			PindaoInfo info = new PindaoInfo();
			info.id = kind_id;
			info.img_id = img_id;
			info.kind= "huashuo_pd";
			info.title = kind;
			
			boolean bRet = pindaoCache.addPindaoInfo(info);
			
			if(bRet)
				bRet = pindaoCache.invalidPindaoList(null);

			if(bRet){
				Toast.makeText(LbbsPostListActivity.this,
						LbbsPostListActivity.this.getApplicationContext()
						.getString(R.string.lbbs_join_success), Toast.LENGTH_SHORT).show();
				pindaoCache.savePindaoListToNetWork();
				joinView.setVisibility(View.GONE);
				
				String PINDAO_ACTION = LbbsPostListActivity.this.getApplicationContext().getResources().getString(R.string.pindao_list_need_refresh);
				Intent i = new Intent(PINDAO_ACTION);
				i.putExtra("op", "refresh");
				sendBroadcast(i);
				
			}
		}
	};
	
	/**
	 * Makes the channel audio auto-play only on the first header load, not on later refreshes or
	 * pages.
	 */
	boolean bFirstStart = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window features are requested before setContentView because Android rejects them
		// afterwards.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.lbbs_main);
		
		nmBmp = getResources().getDrawable(R.drawable.nm);
		
		commImgUtil = new CommCutImgUtil(this,400,400);
		
		pindaoCache = new PindaoInfoCacher(this, db_handler, commImgUtil, false, null, null);
		
		txUtil = new TouxiangUtil(this);

		// DEFAULT_IMG is set before init so the header logo and defaultImg have a fallback before
		// any network image arrives.
		commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);

		defaultImg = new MyBitmapDrawable(commImgUtil.DEFAULT_IMG);
		init();
	}

	/**
	 * Runs at creation and again from onNewIntent. The list load is posted 50 ms later so the
	 * views built here are ready, and reInitPos comes first so the old list and any in-flight
	 * request are dropped.
	 */
	void init() {
		getIntentInfo();
		initTopView();
		initWidget();
		initOpArea();
		initTitleArea();
		initBbsInfo();
		setEmptyPostList();
		updateUiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				reInitPos(); 
				getPosts();
				saveHistoryCs();
			}
		}, 50);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent must come before init, because getIntentInfo and initBbsInfo read getIntent().
		setIntent(intent);
		
		init();
	}

	void getIntentInfo(){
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
	public void onBackPressed(){
		// When opened from a notification, the channel overview screen is started instead of
		// simply returning to the previous screen.
		if( getIntent().getBooleanExtra("notify",false) ){
			Intent i = new Intent(this,HuashuoViewActivity.class);
			
			finish();
			startActivityNoAnim(i);
			
			super.onBackPressed();
		}else
			super.onBackPressed();
	}

	@Override
	public PortalInfo getPortalInfo(){
		return CSPindao.getPortalInfo(kind_id,kind);
	}
	
	/**
	 * Fills the header from intent extras so it has content before the first response.
	 * setBbsInfoWidget later overwrites these values with server data.
	 */
	void initBbsInfo() {
		String kind = getIntent().getStringExtra("kind");
		getIntent().getStringExtra("desc");
		int user_num = getIntent().getIntExtra("user_num", 0);
		nameText.setText("" + kind);
		jiaNumText.setText(user_num + "关注");
		
		
		img_id = getIntent().getStringExtra("img_id");
		getLogoImg();
	}

	/**
	 * Sizes the header image area to 80% of the screen width, for example 576 px on a 720 px wide
	 * screen. topView is inflated only once, so a re-init through onNewIntent reuses it.
	 */
	void initTopView() {
		ScreenUtil.getScreenWidth(this);
		if (topView == null)
			topView = LayoutInflater.from(this).inflate(R.layout.lbbs_main_topview,
					null);
		View topArea = (View) topView.findViewById(R.id.top_area);

		int dstH = (int) (ScreenUtil.SCREEN_WIDTH * 0.8);

		if (topArea.getLayoutParams() != null)
			topArea.getLayoutParams().height = dstH;
		else {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dstH);
			topArea.setLayoutParams(p);
		}

		opAreaView = (View) findViewById(R.id.op_area);

		// A nonzero label hides the op area by setting its height to 0. getPostList restores
		// iOpAreaHeight if the user has rights.
		if (label != 0) {
			iOpAreaHeight = opAreaView.getLayoutParams().height;
			opAreaView.getLayoutParams().height = 0;
			opAreaView.setLayoutParams(opAreaView.getLayoutParams());
		}

		initPInfoWidget();
	}
	
	void initPInfoWidget(){
		
		if(topView != null){
			
			logoView = (ImageView) topView.findViewById(R.id.bbs_logo);
			
			logoView.setBackgroundDrawable(defaultImg);
			
			nameText = (TextView) topView.findViewById(R.id.name);
			
			joinView = topView.findViewById(R.id.join);
			
			// A result of 0 or more means the channel is already in the joined list, so the join
			// button is hidden.
			if( pindaoCache.isJiaed(kind_id, "huashuo_pd") >= 0 )
				joinView.setVisibility(View.GONE);
			
			if(joinView != null) 
				joinView.setOnClickListener(joinListener);
			
			descText = (TextView) topView.findViewById(R.id.desc);
			
			postNumText = (TextView) topView.findViewById(R.id.post_num);
			
			replyNumText = (TextView) topView.findViewById(R.id.reply_num);
			
			jiaNumText = (TextView) topView.findViewById(R.id.jia_num);
			
			audioPlay = (AudioPlayMiniLayout) topView.findViewById(R.id.audio_play);
			
			audioPlay.setListener(this);
			
			opView = logoView;
			
			// The logo opens the editor for managers and the read-only view for others. Both use
			// request code 2, so onActivityResult can apply edits.
			opView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if( bManager ){
						Intent i = new Intent(LbbsPostListActivity.this,LbbsEditActivity.class);
						i.putExtra("kind_id", kind_id);
						i.putExtra("pm", kind_pm);
						
						startActivityForResult(i, 2);
					}else{
						Intent i = new Intent(LbbsPostListActivity.this,LbbsViewActivity.class);
						i.putExtra("kind_id", kind_id);
						
						startActivityForResult(i, 2);
					}
				}
			});
		}
	}
	
	void initWidget() {

		listView = (PullToRefreshListView) findViewById(R.id.list);
		
		// A pull sets bPullRefresh so mUpdateResults, or getPosts when paging has ended, can close
		// the refresh header.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){

			@Override
			public void onRefresh() {
				
				bPullRefresh = true;
				
				reInitPos();
				getPosts();
			}
			
		});


		// The header is added once, before any adapter is set. setEmptyPostList runs later in init.
		if (loadingStatus == null) {
			listView.addHeaderView(topView);

			loadingStatus = new LoadingStatusLayout(this);

			listView.addFooterView(loadingStatus);
		}

		// Retry from the footer does not reset paging, so it asks again for the page that failed.
		loadingStatus.setRefreshListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPosts();
			}
		});

		loading = (View) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);

		loadResultView = (View) findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = (View) findViewById(R.id.refresh);

		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPosts();
			}
		});

		loadingMoreView = (View) findViewById(R.id.loading_more);
	}

	void initOpArea() {
		newPostBtn = (View) findViewById(R.id.new_post_btn);
		newPostBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(LbbsPostListActivity.this,LbbsNewPostActivity.class);
				i.putExtra("kind_id", kind_id);
				i.putExtra("kind", kind);
				LbbsPostListActivity.this.startActivity(i);
			}
		});
		
		View shareView = (View) findViewById(R.id.share);
		if(shareView != null){
			shareView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showShareDialog();
				}
			});
		}
		
		View memView = (View) findViewById(R.id.mem);
		memView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LbbsPostListActivity.this,PindaoMemsActivity.class);
				i.putExtra("id", kind_id);
				i.putExtra("kind", "huashuo_pd");
				LbbsPostListActivity.this.startActivity(i);
			}
		});
		
		
		View firstPageView = (View) findViewById(R.id.first_page);
		firstPageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LbbsPostListActivity.this,HuashuoViewActivity.class);
				finish();
				startActivityNoAnim(i);
			}
		});
		
		View orderBtn = (View) findViewById(R.id.order);
		orderBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cycles pos 0→1→2→0 and reloads from the first page, for example from the hot
				// feed (1) to the nearby feed (2).
				pos++;
				pos = pos % urlIds.length;
				
				Toast.makeText(LbbsPostListActivity.this, tips[pos], Toast.LENGTH_SHORT).show();
				
				reInitPos();
				getPosts();
			}

		});
	}

	void showShareDialog(){
		MyAlertDialog dialog = MyAlertDialog.getInstance(this);

		dialog.setTitle("分享话说链接给朋友们")
		.setMessage("1、传送门链接可以应用内部分享\n2、跨应用分享可以分享至微博等其他应用中")
		.setBtnLisenter("传送门分享", 1, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CSShareLayout.showDialog(LbbsPostListActivity.this,LbbsPostListActivity.this, null, null);
			}
		}).setBtnLisenter("跨应用分享", 2, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sharePost();
			}
		});

		dialog.show();		
	}
	
	/**
	 * Builds a share chooser intent that carries the channel logo as a stream, plus a subject and
	 * body text. The same text also goes in sms_body.
	 */
	void sharePost(){

		// 激活系统发信程序
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// 调起支持多种分享形式
		intent.setType("image/*");

		Uri uri = commImgUtil.getImgUri(img_id);
		intent.putExtra(Intent.EXTRA_STREAM, uri); 
		// 设置邮件默认标题
		intent.putExtra(Intent.EXTRA_SUBJECT, "这个应用有意思，分享一下");
		
		// 设置短信默认内容
		String header = getString(R.string.huashuo_share_head) + "看到了非常有意思的话题频道《" + kind + "》:" +(desc == null ? "" : desc);
		intent.putExtra(Intent.EXTRA_TEXT, header );

		intent.putExtra("sms_body",header);
		startActivity(Intent.createChooser(intent, "分享给朋友"));
	}

	/**
	 * Records this channel as a history entry, with a timestamp in seconds, one second after the
	 * call so it does not slow the first load.
	 */
	void saveHistoryCs(){
		updateUiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
				historyCs.addHeader(new CSHistoryInfo(CSParser.parsePortalInfo(getPortalInfo())
						,System.currentTimeMillis() / 1000));
				
				MyLog.d(tag, "force-save-cs:" + historyCs.forceSaveHistorys());
			}
		}, 1000);
	}
	
	/**
	 * Attaches a fresh empty adapter. This is also used after a failed first-page load so the list
	 * shows no stale rows.
	 */
	void setEmptyPostList() {
		lbbsPostList = new ArrayList<LBbsPostInfo>();
		lbbsPostAdapter = new LBbsPostAdapter(LbbsPostListActivity.this,
				lbbsPostList);
		listView.setAdapter(lbbsPostAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}


	/**
	 * The logo is fetched remotely only after server header data exists and the id is not "0". The
	 * callback replaces the background when the bitmap arrives, and the returned bitmap is shown
	 * meanwhile.
	 */
	void getLogoImg() {
		logoView = (ImageView) topView.findViewById(R.id.bbs_logo);
		MyLog.d(tag, "lbbs-logo img-id:" + img_id + " logo-view:" + logoView);

		Drawable drawable;
		
		if( pJson != null && !img_id.equals("0") )
			drawable = new MyBitmapDrawable(commImgUtil.getCommBmp(img_id, new LoadLogoCallback(logoView)));
		else
			drawable = defaultImg;

		if (drawable != null) {
			logoView.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Copies the channel header fields from pJson into the views. Missing pm or creator fields
	 * keep their defaults, and a missing count or desc field skips only the last block, not the
	 * whole header.
	 */
	void setBbsInfoWidget() {
		MyLog.d(tag, "into setBbsInfoWidget!");

		if (pJson != null) {
			try {
				nameText.setText("" + pJson.getString("kind"));

				jiaNumText.setText(pJson.getString("user_num") + "关注");
				
				int audioId = pJson.getInt("audio_id");
				
				long audioLen = pJson.getLong("audio_len");
				
				audioPlay.setAudioInfo(""+audioId,audioLen);
				
				if(audioLen > 0 )
					if( bFirstStart ){
						bFirstStart = false;
						audioPlay.stopPlay();
						audioPlay.startPlay();
					}

				img_id = pJson.getString("img_id");

				getLogoImg();
				
				int pm = -1;
				boolean creator = false;

				try{
					if(pJson.has("pm"))
						pm = pJson.getInt("pm");
				}catch(Exception e){}
				
				try{
					if(pJson.has("creator"))
						creator = pJson.getBoolean("creator");
				}catch(Exception e){}
				
				MyLog.d(tag, "pm:" + pm + " creator:" + creator);
				
				// Either a permission level of 0 or more or creator status makes the user a
				// manager, which switches the logo click to the editor.
				if( pm >= 0 || creator){
					bManager = true;
					opView.setVisibility(View.VISIBLE);
					
				}
				
				try {
					int postNum 	= pJson.getInt("post_num");
					int replyNum 	= pJson.getInt("reply_num");
					desc = pJson.getString("desc");

					descText.setText("" + desc);
					replyNumText.setText(replyNum + "参与");
					postNumText.setText(postNum + "主题");

				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	void initTitleArea() {
		findViewById(R.id.title_area);

		View retBtn = (View) findViewById(R.id.ret_btn);

		TextView titleText = (TextView) findViewById(R.id.inner_title);

		if (titleText != null) {
			titleText.setText(getString(R.string.nearby_msg_platform) + ">>"
					+ kind);
		}

		if (retBtn != null) {
			retBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					LbbsPostListActivity.this.finish();
				}
			});
		}

		View refreshListView = (View) findViewById(R.id.refresh_list);

		if (refreshListView != null) {
			refreshListView.setVisibility(View.VISIBLE);

			refreshListView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					reInitPos();
					getPosts();
				}
			});
		}
	}
	

	/**
	 * Resets paging to a fresh first-page load. Bumping reqGen makes any in-flight response fail
	 * the gen check in getPosts, and clearing bLoading lets a new request start at once.
	 */
	void reInitPos(){
		lbbsPostList = null;
		lbbsPostAdapter = null;
		
		pno = 0;
		last_item_cnt = 0;
		reqGen++;
		bLoading = false;
	}

	int reqGen = 0;

	/**
	 * Fills gps_lng, gps_lat and loc_addr from application globals. A missing or wrongly typed
	 * global is only logged.
	 */
	void getLocInfo(){
		// 获取全局变量中的地理位置
		SelnotiaApplication app = (SelnotiaApplication)getApplication();

		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch(Exception ex){
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));

		}

		try{
			gps_lat = (Double)app.get("gps_lat");
		}catch(Exception ex){
			MyLog.d(tag, "" +( ex != null ? ex.getLocalizedMessage() : "null"));
		}

		try{
			loc_addr= (String)app.get("loc_addr");
		}catch(Exception ex){
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));

		}

		// Coordinates whose absolute values sum below 0.1 are treated as no fix, for example
		// (0.03, 0.05) with sum 0.08. The last values saved in the database are then used.
		if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");

			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng = 0d;
			double d_lat = 0d;
			
			if(MyFormat.isDouble(str_lng))d_lng = Double.parseDouble(str_lng);
			if(MyFormat.isDouble(str_lat))d_lat = Double.parseDouble(str_lat);
			loc_addr = db_handler.queryOnlyValue("loc_addr");

			if(str_lng != null && str_lat != null ){
				gps_lng = d_lng;
				gps_lat = d_lat;

				loc_addr = loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 ? "未知地点" : loc_addr;

				String locStr = loc_addr + "("+ MyFormat.getDoubleScaleVal(d_lng, 2) +","+ MyFormat.getDoubleScaleVal(d_lat, 2) +")";

				// bCheckLocFlag is static, so this toast appears only once per process across all
				// instances of this screen.
				if( !bCheckLocFlag )
					Toast.makeText(LbbsPostListActivity.this,"GPS定位较慢，使用上次的定位数据：" + locStr , Toast.LENGTH_LONG).show();

				bCheckLocFlag = true;
			}
		}

		String locName = loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 ? "未知地点" : loc_addr;

		String locStr = locName + "("+ MyFormat.getDoubleScaleVal(gps_lng, 3) +","+ MyFormat.getDoubleScaleVal(gps_lat, 3) +")";

	}
	

	/**
	 * Requests page pno of the current feed. begin is pno × page_len, for example page 2 with 10
	 * rows starts at 20. The nearby feed first refreshes location. The response is handled on the
	 * UI handler only if no reset has happened since the request.
	 */
	private void getPosts() {
		if (pno == -2){
			if(bPullRefresh)listView.onRefreshComplete();
			
			bPullRefresh = false;
			return;
		}
		// Only one request runs at a time. bLoading is cleared in mUpdateResults once the response
		// is handled, in getPostList's catch, and by reInitPos.
		if (bLoading)
			return;

		bLoading = true;
		final int gen = reqGen;
		
		// Remembered so updateUI can tell a first-page load from an appended page and scroll to
		// the old end.
		last_item_cnt = lbbsPostList == null ? 0 : lbbsPostList.size();

		loadResultView.setVisibility(View.GONE);

		// The full-screen spinner is for an empty list; appended pages show the footer spinner.
		if (last_item_cnt <= 0)
			loading.setVisibility(View.VISIBLE);
		else
			loadingStatus.showLoading();

		if (urlIds[pos] == R.string.nearby_posts)
			getLocInfo();

		HttpAsyn asyn = new HttpAsyn(db_handler);

		asyn.getJsonByPostFunc(urlIds[pos], new HttpAsynCallback(){

			@Override
			public void dealWithData(final JSONObject json) {
				updateUiHandler.post(new Runnable() {
					public void run() {
						// Drops responses that belong to a request made before the last reInitPos,
						// so an old feed never mixes into the new list.
						if (gen != reqGen) return;
						retJson = json;
						mUpdateResults.run();
					}
				});
			}

		},"id",kind_id,
		"gps_lng",gps_lng,
		"gps_lat",gps_lat,
		"begin", pno * page_len,
		"plen", page_len,
		"addr", loc_addr);
	}
	
	/**
	 * Renders retJson. On success it creates the adapter if reInitPos cleared it, otherwise
	 * refreshes it, and shows the footer load-more view unless paging has ended.
	 */
	void updateUI(){
		try {
			
			loadingStatus.hideAllView();

			if (retJson != null && retJson.getBoolean("ret")) {
				if (lbbsPostAdapter == null)listView.setAdapter(lbbsPostAdapter = new LBbsPostAdapter(
						LbbsPostListActivity.this, lbbsPostList));
				else lbbsPostAdapter.notifyDataSetChanged();
				
				listView.setOnItemClickListener(LbbsPostListActivity.this);
				listView.setOnScrollListener(LbbsPostListActivity.this);
				
				// Scrolls to list position last_item_cnt, or 1 when the list was empty. These
				// positions include header rows.
				int i = last_item_cnt <= 0 ? 1 : last_item_cnt;
				
				if (lbbsPostList != null && lbbsPostList.size() > 0)
					listView.setSelection(i);
				
				if (pno != -2) loadingStatus.showLoadingMore();
				
			} else {
				// A failure with an empty list shows the full error view with the server message
				// and resets to an empty adapter.
				if (last_item_cnt <= 0) {
					String ret = "";
					
					if (retJson != null) ret = "原因："+ retJson.getString("msg");
					
					retText.setText("获取帖子列表失败!" + ret);

					loadResultView.setVisibility(View.VISIBLE);

					setEmptyPostList();
				} else {
					
					// With rows already shown, a missing response shows a retry message in the
					// footer. A response whose ret is false ends paging.
					if(retJson == null || retJson.getBoolean("ret")){
						String ret = "";
						
						if (retJson != null) ret = "原因："+ retJson.getString("msg");
						
						loadingStatus.showResultView("获取帖子列表失败!" + ret);
					}else
						pno = -2;
				}
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}		
	}

	/**
	 * Parses retJson into lbbsPostList and advances pno. A response carrying "kind" also becomes
	 * the channel header data. Any exception in the list part clears bLoading so a later getPosts
	 * can retry.
	 */
	public void getPostList() {
		JSONObject json = retJson;
		try {
			
			// Permission is read only from the first page. If pm >= 0, it reopens the op area that
			// initTopView collapsed for a nonzero label.
			if(pno == 0 ){
				try{
					this.kind_pm = json.getInt("pm");
					
					if(kind_pm >= 0  )
						if( label != 0 ){
							opAreaView.getLayoutParams().height = iOpAreaHeight;
							opAreaView.setLayoutParams(opAreaView.getLayoutParams());
						}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			if (json != null && json.getBoolean("ret")) {
				JSONArray jarr = json.getJSONArray("list");

				if (lbbsPostList == null)
					lbbsPostList = new ArrayList<LBbsPostInfo>();

				for (int i = 0; i < jarr.length(); i++) {
					JSONObject tmp = jarr.getJSONObject(i);

					LBbsPostInfo info = new LBbsPostInfo();

					info.distance = tmp.getInt("distance");
					info.simple = tmp.getString("simple");
					info.create_time = tmp.getLong("create_time");
					info.edit_time = tmp.getLong("edit_time");
					info.img_id = tmp.getString("img_id");
					info.post_id = tmp.getString("post_id");
					info.replyNum = tmp.getLong("reply_num");
					info.sub_reply_num = tmp.getLong("subr_num");
					info.subject = tmp.getString("subject");
					info.uid = tmp.getString("uid");
					info.userName = tmp.getString("user_name");
					
					info.audioId = tmp.getString("audio_id");
					info.audioLen = tmp.getLong("audio_len");
					info.nmBmp = this.nmBmp;
					
					try{
						info.txImgId = tmp.getString("tx_id");
					}catch(Exception e){
						info.txImgId = null;
					}
					
					// An id of null or "0" means no image. Otherwise the returned bitmap is used
					// now, and LoadImageCallback replaces it later: flag 0 for the avatar, 1 for
					// the post image.
					info.tx = info.txImgId == null || info.txImgId.equals("0") ? null :
						new MyBitmapDrawable(txUtil.getTxBmp(info.txImgId,new LoadImageCallback(info, 0)));
					
					info.img = info.img_id == null || info.img_id.equals("0") ? null : 
						new MyBitmapDrawable(txUtil.getTxBmp(info.img_id, new LoadImageCallback(info, 1)));
					
					lbbsPostList.add(info);
				}

				// A page shorter than page_len is the last one. For example, 7 rows with page_len
				// 10 sets pno to -2, and further getPosts calls return at once.
				if (jarr.length() < page_len)
					pno = -2;
				else
					pno++;
			}

			String kind= null;
			
			try{
				kind= retJson.getString("kind");
			}catch(Exception e){}
			
			if(kind != null){
				pJson = retJson;
				// The post list is stripped before keeping the response as header data, so pJson
				// holds only channel fields.
				if(pJson != null)pJson.remove("list");

				setBbsInfoWidget();
			}

		} catch (Exception ex) {
			bLoading = false;
			MyLog.d(tag, "" + ex.getMessage());
		}
	}

	static boolean bCheckLocFlag = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		if(data != null ){
			MyLog.d(tag,
					"onActivityResult: req:" + requestCode + " ret:"
							+ resultCode
							+ " intent:" + data);

			// Request 1 returns a chosen location. Request 2 returns from the channel view or
			// editor and, when "edit" is true, applies the new name, audio and logo at once.
			if (requestCode == 0) {
				return;
			} else if (requestCode == 1) {
				gps_lng = data.getDoubleExtra("gps_lng", gps_lng);
				gps_lat = data.getDoubleExtra("gps_lat", gps_lat);
				loc_addr = data.getStringExtra("loc_addr");

				String locStr = loc_addr + "("+ MyFormat.getDoubleScaleVal(gps_lng, 3) +","+ MyFormat.getDoubleScaleVal(gps_lat, 3) +")";

				if (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3)
					locStr = "未知地点";
			}else if(requestCode == 2 ){
				Intent intent = data;
				
				if(intent.getBooleanExtra("edit", false)){
					MyLog.d(tag,"into edit success!");
					
					nameText.setText("" + intent.getStringExtra("kind"));
					String audioId = intent.getStringExtra("audio_id");
					
					long audioLen = intent.getLongExtra("audio_len", 0);
					
					audioPlay.setAudioInfo(""+audioId,audioLen);
					
					img_id = intent.getStringExtra("img_id");
					getLogoImg();
				}
			}
		}

	}

	/**
	 * Loads the next page when the last row becomes visible and at least one full page is loaded.
	 * Repeated calls while a request runs are stopped by bLoading, and calls after the end by pno
	 * == -2.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount)
			if (totalItemCount != 0 && lbbsPostList != null)
				if (lbbsPostList.size() >= page_len) {
					this.getPosts();
				}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// List positions include header rows, so they are subtracted before indexing lbbsPostList.
		// Taps on headers or the footer fall outside the range and are ignored.
		int i = position - this.listView.getHeaderViewsCount();

		MyLog.d(tag, "list-pos:::" + i + " list-size:" + (lbbsPostList != null? lbbsPostList.size() : 0));

		if (lbbsPostList == null || i >= lbbsPostList.size() || i < 0)
			return;

		LBbsPostInfo info = lbbsPostList.get(i);

		Intent intent = new Intent(LbbsPostListActivity.this,
				LbbsPostViewActivity.class);
		intent.putExtra("post_id", info.post_id);
		intent.putExtra("kind",kind);
		intent.putExtra("user_name", info.userName);
		intent.putExtra("uid", info.uid);
		intent.putExtra("subject", info.subject);
		intent.putExtra("simple", info.simple);
		intent.putExtra("label", label);
		intent.putExtra("create_time", info.create_time);
		intent.putExtra("distance", info.distance);
		intent.putExtra("tx_id",info.txImgId);
		intent.putExtra("pm", this.kind_pm);
		LbbsPostListActivity.this.startActivity(intent);
	}


	
	/**
	 * Receives a post's avatar (flag 0) or post image (flag 1) and stores it, or null on failure,
	 * in the matching field. It then posts a refresh to the UI handler so the adapter redraws with
	 * the new drawable.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {

		LBbsPostInfo info = null;

		int flag = 0;

		public LoadImageCallback(LBbsPostInfo info, int flag) {
			this.info = info;
			this.flag = flag;
		}

		@Override
		public void loadedImage(final Bitmap bm) {
			if (info != null) {
				if (bm == null){
					if (flag == 0)
						info.tx = null;
					else
						info.img = null;
					
				}else {
					Drawable bmp = new MyBitmapDrawable(bm);

					if (flag == 0)
						info.tx = bmp;
					else
						info.img = bmp;
				}
				updateUiHandler.post(new Runnable() {

					@Override
					public void run() {

						// The adapter is null between reInitPos and the next successful response,
						// so the refresh is skipped then.
						if (lbbsPostAdapter != null){

							lbbsPostAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}


	/**
	 * Same as LoadImageCallback with flag 0: it stores only the avatar and refreshes the adapter.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback {

		LBbsPostInfo info = null;

		public LoadTxImageCallback(LBbsPostInfo info) {
			this.info = info;
		}

		@Override
		public void loadedImage(final Bitmap bm) {
			if (info != null) {
				if (bm == null){
					info.tx = null;
				}else {

					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}
				updateUiHandler.post(new Runnable() {

					@Override
					public void run() {

						if (lbbsPostAdapter != null){

							lbbsPostAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * Sets the loaded bitmap as the logo background and ignores a failed load, so the default logo
	 * stays.
	 */
	public class LoadLogoCallback implements SelnotiaLoadImageCallback {

		View img = null;

		public LoadLogoCallback(View imgTmp) {
			this.img = imgTmp;
		}

		@Override
		public void loadedImage(Bitmap bm) {

			if (img == null || bm == null)
				return;

			Drawable bmp = new MyBitmapDrawable(bm);
			img.setBackgroundDrawable(bmp);
		}
	}



	/**
	 * All response handling and adapter refreshes are posted here, so list and view changes happen
	 * on the thread that created the activity.
	 */
	final Handler updateUiHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			getPostList();
			updateUI();
			
			loadingMoreView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);

			bLoading = false;
			
			if(bPullRefresh)listView.onRefreshComplete();
			
			bPullRefresh = false;

		}
	};

	int minDistance = Integer.MAX_VALUE;
}
