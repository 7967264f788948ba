/*
 * Shows a paged list of the posts a user has replied to: the current user by default, or the user
 * given by the "uid" and "name" extras. init reads the extras, wires the widgets, resets paging
 * and calls getPosts. getPosts sends a POST carrying location and paging values through HttpAsyn.
 * Its callback goes through updateUiHandler, drops stale replies by comparing reqSeq, stores
 * retJson and runs mUpdateResults. That runnable parses the page with getPostList, rebuilds the
 * adapter with updateUI and clears bLoading. pno, bLoading and reqSeq are the paging state shared
 * by these steps, and the image callbacks fill post drawables later and refresh the adapter.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.basic.UserHomeActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsUserReplyPostsActivity extends LbbsBaseActivity implements 
AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CSShareLayout.CSShareLinsenter{

	public static String tag="LbsBbsActivity-TAG";
	/**
	 * Static, so the cached-location toast shows once for as long as the class stays loaded, not
	 * once per screen.
	 */
	static boolean bCheckLocFlag = false;

	protected Intent intent = null;

	String kind = null;
	String kind_id;//对应版块id
	int label = 0; //最新,最热
	int kind_pm = -1;

	View opAreaView = null;
	int iOpAreaHeight = 0; 
	
	Drawable nmBmp = null;

	private PullToRefreshListView listView;

	LoadingStatusLayout loadingStatus = null;

	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	View loadingMoreView = null;


	View newPostBtn = null;
	
	String uid = null;
	String name = null;

	/**
	 * Holds every page loaded so far and is null after reInitPos; list positions run one ahead of
	 * its indexes, as onItemClick subtracts one.
	 */
	private List<LBbsPostInfo> lbbsPostList;
	private LbbsUserReplyPostsAdapter lbbsPostAdapter;

	/**
	 * Holds the last accepted server reply, which getPostList and then updateUI read.
	 */
	JSONObject retJson = null;

	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;

	/**
	 * Allows only one request at a time; mUpdateResults or reInitPos clears it.
	 */
	boolean bLoading = false;
	boolean bSetDataing = false;
	/**
	 * Generation counter that reInitPos bumps, so a reply to an earlier request is ignored.
	 */
	int reqSeq = 0;

	/**
	 * Index of the next page to fetch, or -2 once a short page shows there is no more; begin is
	 * pno*page_len, so pno 2 asks from row 40.
	 */
	int pno = 0;
	int page_len = 20;
	/**
	 * List size before the current request, used to keep the scroll position after the new page is
	 * added.
	 */
	int last_item_cnt = 0;

	TouxiangUtil txUtil = null;

	boolean bPullRefresh = false;
	
	TitleLayout titleLayout = null;


	final Handler updateUiHandler = new Handler();
	/**
	 * Runs on the UI thread. getPostList must come before updateUI, because updateUI builds the
	 * adapter from the list and reads the pno it set.
	 */
	final Runnable mUpdateResults = new Runnable(){
		public void run() {
			getPostList();
			updateUI();
		    loadingMoreView.setVisibility(View.GONE);
		    loading.setVisibility(View.GONE);
		    bLoading = false;
		    if(  bPullRefresh  )
		    {
		      // Ends the pull-to-refresh spinner only when a pull started this load.
		      listView.onRefreshComplete();
		    }
			bPullRefresh = false;
		}
	};//更新界面的runnable

	int minDistance = Integer.MAX_VALUE;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.lbbs_post_list);
		
		// One shared placeholder drawable, given to every post.
		nmBmp=getResources().getDrawable(R.drawable.nm);
		txUtil = new TouxiangUtil(this);

		init();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntentInfo reads the new extras when init runs again.
		setIntent(intent);
		init();
	}

	void init()
	{
		getIntentInfo();
		initWidget();
		initTitleArea();
		reInitPos();
		getPosts();
	}
	
	void getIntentInfo()
	{
		Intent i = getIntent();

		uid = i.getStringExtra("uid");
		name = i.getStringExtra("name");
		// With no uid extra, the list shows the inherited ibg_udid user's replies.
		uid = uid == null ? ibg_udid : uid;
	}

	void initWidget()
	{
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	        public void onRefresh() {
	            // Do work to refresh the list here.
	          	bPullRefresh = true;
	          	reInitPos();
	          	getPosts();
	        }
	    });
		// initWidget runs again on each new intent, so the footer is added only once.
		if( loadingStatus == null )
		{
			loadingStatus = new LoadingStatusLayout(this);
			listView.addFooterView(loadingStatus);
		}
		
		loadingStatus.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPosts();
			}
		});

		loading = findViewById(R.id.loading);
		loading.setVisibility(View.GONE);

		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);

		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPosts();
			}
		});


		loadingMoreView = findViewById(R.id.loading_more);

		newPostBtn = findViewById(R.id.new_post_btn);
		newPostBtn.setVisibility(View.GONE);
		newPostBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LbbsUserReplyPostsActivity.this, LbbsNewPostActivity.class);
				i.putExtra("kind_id",kind_id);
				i.putExtra("kind",kind);
				startActivity(i);
			}
		});

		
		opAreaView = findViewById(R.id.op_area);
		iOpAreaHeight = opAreaView.getLayoutParams().height;
		TextView myPostsView = (TextView) findViewById(R.id.my_post_btn);
		TextView myReplysView =  (TextView) findViewById(R.id.my_reply_btn);;
		// A non-null name means another user's list, so the two tabs get "his" labels.
		if( name != null ) {
			myPostsView.setText(getString(R.string.lbbs_his_posts));
			myReplysView.setText(getString(R.string.lbbs_his_replys));
		}
		
		myPostsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LbbsUserReplyPostsActivity.this, LbbsUserPostsActivity.class);
				i.putExtra("uid", uid);
				i.putExtra("name", name);
				// Finishing first swaps this screen for the posts list instead of stacking it.
				finish();
				startActivity(i);
			}
		});
		myReplysView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The replies tab is this screen, so tapping it reloads from the first page.
				reInitPos();
				getPosts();
			}
		});
	}

	@Override
	public PortalInfo getPortalInfo() {
		PortalInfo portalInfo = null;
		if( name == null ) {
			portalInfo = CSInnerPage.getPortalInfo(getString(R.string.lbbs_myreplys));
		}
		else {
			portalInfo = CSInnerPage.getPortalInfo(getString(R.string.lbbs_his_replys));
		}
		// For another user the name and uid are added to the content, e.g. name "x" and uid "7"
		// append ".x.7".
		if( name != null ) {
			portalInfo.content+="."+name+"."+uid;
		}
		return portalInfo;
	}
	
	void initTitleArea() {
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		String s = name == null ? getString(R.string.lbbs_myreplys) : name
				+ getString(R.string.lbbs_someones_replys);
		titleLayout.setTitle(s);
		titleLayout.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reInitPos();
				getPosts();
			}
		});
		titleLayout.setShareListener(this);
		titleLayout.setRetListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLayout.setVisiable(true, true, true);
	}

	void reInitPos()
	{
		// Null list and adapter make the next reply start a fresh list. Bumping reqSeq drops
		// replies still in flight, and clearing bLoading lets the next getPosts start at once.
		lbbsPostList = null;
		lbbsPostAdapter = null;
		pno = 0;
		last_item_cnt = 0;
		reqSeq++;
		bLoading = false;
	}

	void getLocInfo()
	{
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		// Each value is read in its own try, so a missing or wrongly typed entry keeps the earlier
		// value and the others are still read.
		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch( Exception ex ){ 
			MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		try{
			gps_lat= (Double)app.get("gps_lat");
		}catch( Exception ex ){ 
			MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		try{
			loc_addr= (String)app.get("loc_addr");
		}catch( Exception ex ){ 
			MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
		String locInfo = null;
		// Coordinates whose summed magnitudes are under 0.1 count as no fix, e.g. 0.03 and 0.05
		// sum to 0.08, and the last values stored in the database are used.
		if( Math.abs(gps_lng)+Math.abs(gps_lat)<0.1 )
		{
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
			
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			// A stored string that isn't numeric gives 0.0.
			double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng):0.0;
			double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat):0.0;
			
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			// The stored coordinates are used only if both strings exist, but loc_addr has already
			// been replaced by the stored address.
			if( str_lng != null && str_lat!=null ) {
			    gps_lng = d_lng;
				gps_lat = d_lat;
				// An address that is null, the text "null" or shorter than three characters is
				// shown as the unknown-place text.
				loc_addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3)
				 ? "未知地点" : loc_addr;
				locInfo = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + ","
						+ MyFormat.getDoubleScaleVal(d_lat, 2) + ")";
				if (!bCheckLocFlag) {
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + locInfo, Toast.LENGTH_LONG).show();
				}
				bCheckLocFlag = true;
			}
		}

		locInfo = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ?
		  "未知地点" : loc_addr;

		//显示的地址信息，用于发表新帖的地址显示....
		locInfo = locInfo +"(" + MyFormat.getDoubleScaleVal(gps_lng,3) +","+ MyFormat.getDoubleScaleVal(gps_lat,3) + ")";
	}

	//开始获取帖子信息，首先判断pno==-2进行返回，然后判断loading;
	private void getPosts()
	{
		// Every page is loaded, so nothing is fetched, but a pull spinner still has to be closed.
		if( pno == -2 )
		{
			if(  bPullRefresh  )
				listView.onRefreshComplete();
			bPullRefresh = false;
			return;
		}

		// onScroll calls this on every scroll event while the bottom is visible. This flag keeps
		// that to one request at a time. It is cleared in mUpdateResults once the response has
		// been handled, or by reInitPos.
		if( bLoading ) return;

		bLoading = true;
		// Kept so the callback can tell whether reInitPos ran while this request was out.
		final int seq = reqSeq;

		last_item_cnt = lbbsPostList == null ? 0 : lbbsPostList.size();

		loadResultView.setVisibility(View.GONE);

		// The first page shows the full-screen spinner; later pages show the footer spinner.
		if( last_item_cnt == 0 )
		{
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
		}else{
			loadingStatus.showLoading();
		}

		getLocInfo();

		// Alternating key and value pairs that getJsonByPostFunc sends.
		Object[]params = {"gps_lng",gps_lng,"gps_lat",gps_lat,
		  "begin",pno*page_len,"plen",page_len,"addr",loc_addr,"uid",uid};

		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(R.string.reply2posts_url, new HttpAsynCallback(){
			@Override
			public void dealWithData(final JSONObject json) {
				updateUiHandler.post(new Runnable(){
					@Override
					public void run() {
						// A reply from before a reset is dropped without touching the list, and
						// bLoading stays as reInitPos left it.
						if( seq != reqSeq ) return;
						retJson = json;
						mUpdateResults.run();
					}
				});
			}
		},params);
	}

	void updateUI()
	{
		try{

		loadingStatus.hideAllView();

		// On success the adapter is rebuilt over the whole list each time, not just given the new
		// rows.
		if( retJson != null && retJson.getBoolean("ret") )
		{
			//设置数据
			lbbsPostAdapter = new LbbsUserReplyPostsAdapter(this,lbbsPostList);
			listView.setAdapter(lbbsPostAdapter);
			listView.setOnItemClickListener(this);
		    listView.setOnScrollListener(this);

			// Scrolls to position last_item_cnt, near where the new page begins; the first page
			// uses 1, which onItemClick maps to the first post.
			int start_pos = last_item_cnt <= 0 ? 1 : last_item_cnt;
			if( lbbsPostList != null && lbbsPostList.size() > 0 )
			   listView.setSelection(start_pos);
			// The load-more footer is shown unless the last page has been reached.
			if( pno != -2)
				loadingStatus.showLoadingMore();
		}
		else if( last_item_cnt <= 0 ){

			String ret = retJson != null ? "原因："+retJson.getString("msg") : "";
			retText.setText("获取帖子列表失败"+ret);
			loadResultView.setVisibility(View.VISIBLE);

		}else if( retJson != null && !retJson.getBoolean("ret") ){

			pno=-2;

		}else{

			// Only a null reply on a later page gets here, so the footer error has no reason text.
			String ret = retJson != null ? "原因："+retJson.getString("msg") : "";
			loadingStatus.showResultView("获取帖子列表失败!"+ret);
		}

		}catch(Exception ex){
			MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
	}

	public void getPostList()
	{
		JSONObject json = retJson;
		if( json == null ) return;

		try
		{
		if(json.getBoolean("ret") ) {

			JSONArray jarr = json.getJSONArray("list");

			// Created lazily, since reInitPos leaves it null.
			if( lbbsPostList == null )
			{
				lbbsPostList = new ArrayList<LBbsPostInfo>();
			}

			if( pno == 0 )
				try{
					if( kind_pm >= 0 ) {
						int label = this.label;
					}
				}catch(Exception ex) { ex.printStackTrace(); }

			for( int i = 0; i< jarr.length(); i++ )
			{
				JSONObject tmp = jarr.getJSONObject(i);
				LBbsPostInfo info = new LBbsPostInfo();
				// Each of these getters throws when a field is missing, which ends the loop; posts
				// already added stay, and pno is not moved on.
				info.distance=tmp.getInt("distance");
				info.simple=tmp.getString("simple");
				info.create_time=tmp.getLong("create_time");
				info.edit_time=tmp.getLong("edit_time");
				info.img_id=tmp.getString("img_id");
				info.post_id=tmp.getString("post_id");
				info.replyNum=tmp.getLong("reply_num");
				info.subject=tmp.getString("subject");
				info.uid=tmp.getString("uid");
				info.userName=tmp.getString("user_name");
				info.kind=tmp.getString("kind");
				info.kind_id=tmp.getString("kind_id");
				info.label=tmp.getInt("label");
				info.audioId=tmp.getString("audio_id");
				info.audioLen=tmp.getLong("audio_len");
				info.nmBmp = nmBmp;

				// tx_id is optional; if it is missing, txImgId stays null and the post has no
				// avatar.
				try{
					info.txImgId=tmp.getString("tx_id");
					if( info.txImgId != null && !info.txImgId.equals("0") ) {
					  txUtil.getTxBmp(info.txImgId,
							new LoadTxImageCallback(info));
					}
				}catch(Exception ex){
					info.txImgId = null;
				}

				// "0" or null means no avatar. LoadImageCallback with flag 0 can later replace
				// info.tx.
				info.tx = ( info.txImgId == null || info.txImgId.equals("0") ) ?
						null :
						new MyBitmapDrawable(txUtil.getTxBmp(info.txImgId,
						   new LoadImageCallback(info,0))) ;


				// Same rule for the post image, whose callback uses flag 1.
				info.img = ( info.img_id == null || info.img_id.equals("0")  ) ? null :
				 								new MyBitmapDrawable(txUtil.getTxBmp(info.img_id,
										new LoadImageCallback(info,1)));

				lbbsPostList.add(info);
			}

			// A page shorter than page_len is the last, e.g. 13 rows set pno to -2, while a full
			// 20 moves on to the next page.
			if( jarr.length()<page_len ) pno=-2;
			else pno++;

		  }// end ret check
		}catch(Exception ex){
			// Lets a later getPosts retry after a parse error.
			bLoading = false;
			MyLog.d(tag,""+ex.getMessage());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible, e.g. 5 + 10 == 15. It repeats while scrolling, but
		// bLoading and pno -2 keep that to one request. An empty list is skipped.
		if( (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount!=0 )
		{
			getPosts();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Position 0 and footer positions past the list are ignored.
		if( lbbsPostList == null || position < 1 || position > lbbsPostList.size() ) return;
		LBbsPostInfo info = lbbsPostList.get(position-1);
		Intent intent = new Intent(this, LbbsPostViewActivity.class);
		intent.putExtra("post_id", info.post_id);
		intent.putExtra("kind", info.kind);
		intent.putExtra("user_name", info.userName);
		intent.putExtra("uid", info.uid);
		intent.putExtra("subject", info.subject);
		intent.putExtra("simple", info.simple);
		intent.putExtra("label", label);
		intent.putExtra("create_time",info.create_time);
		intent.putExtra("distance",info.distance);
		intent.putExtra("tx_id",info.txImgId);
		intent.putExtra("pm",kind_pm);
		startActivity(intent);
	}

	/**
	 * Opens the board listing for the post's kind.
	 */
	class BbsKindClkListenner implements View.OnClickListener {

		LBbsPostInfo info = null;
		public BbsKindClkListenner(LBbsPostInfo info){
			this.info = info;
		}
		@Override
		public void onClick(View v) {
			if (info != null )
			{
				Intent intent = new Intent(LbbsUserReplyPostsActivity.this, LbbsMainCardListActivity.class);
				intent.putExtra("kind_id", info.kind_id);
				intent.putExtra("kind", info.kind);
				int label = info.label;
				intent.putExtra("label",label);
				startActivity(intent);
			}
		}
	}
	
	
	class UserClkListenner implements View.OnClickListener {
		LBbsPostInfo info = null;
		public UserClkListenner(LBbsPostInfo info){
			this.info = info;
		}
		@Override
		public void onClick(View v) {
			if (info != null )
			{
				// The current user's own uid opens UserHomeActivity; any other uid opens
				// LbbsUserHomeActivity.
				Intent intent = info.uid.equals(ibg_udid) ? 
				   new Intent(LbbsUserReplyPostsActivity.this, UserHomeActivity.class) :
				   new Intent(LbbsUserReplyPostsActivity.this, LbbsUserHomeActivity.class);
				intent.putExtra("uid", info.uid);
				intent.putExtra("name", info.userName);
				intent.putExtra("tx_id",info.txImgId);
				startActivity(intent);
			}
		}
	}

	//获取用户的tx_img的回调
	class LoadTxImageCallback implements SelnotiaLoadImageCallback
	{
		LBbsPostInfo info = null;

		public LoadTxImageCallback(LBbsPostInfo info)
		{
			this.info=info;
		}
		@Override
		public void loadedImage(Bitmap bm) {
			// A null bitmap clears the avatar.
			if( info == null ) return;
			if( bm == null ) { info.tx = null; }
			else {
			    Drawable bmp = new MyBitmapDrawable(bm);
				info.tx = bmp;
			}

			// updateUiHandler was created with the activity, so the notify runs on the UI thread;
			// the adapter may be null after a reset.
			updateUiHandler.post(new Runnable(){
				@Override
				public void run() {
					if( lbbsPostAdapter != null )
						lbbsPostAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	//下载头像和图片的回调
	public class LoadImageCallback implements SelnotiaLoadImageCallback
	{
		LBbsPostInfo info = null;
		int flag = 0;

		public LoadImageCallback(LBbsPostInfo info,int flag)
		{
			this.info=info;
			this.flag=flag;
		}
		@Override
		public void loadedImage(Bitmap bm) {
			if( info == null ) return;
			if( bm == null ) {
				if( flag == 0 )
					info.tx = null;
				else
					info.img = null;
			}
			else {
				Drawable bmp = new MyBitmapDrawable(bm);
				if( flag == 0 )
			   		info.tx = bmp;
				else
					info.img = bmp;
			}

			updateUiHandler.post(new Runnable(){
				@Override
				public void run() {
					// The adapter is null between reInitPos and the next successful reply, so
					// nothing is notified then.
					if( lbbsPostAdapter != null )
						lbbsPostAdapter.notifyDataSetChanged();
				}
			});
		}
	}

}
