/*
 * Shows a paged list of recent posts near the user's location. onCreate reads the intent extras,
 * builds the title and list widgets, creates a NetApi that reports back to this activity, then
 * after a delay resets paging and calls getPosts. getPosts reads the location, guards against
 * overlapping requests and posts a request for page pno. processResult parses the reply into
 * lbbsPostListTmp, and updateUi then merges it into the adapter's list or records an error or the
 * end of data. pno, reqPno and bPostLoading are shared paging state, and image callbacks refresh
 * rows as bitmaps arrive.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.basic.SetMyPosActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.fromzjtxpost.adapter.JDLTNewAdapter;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangSmallUtil;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.util.BackThread;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsLastPostsActivity extends LbbsBaseActivity  
 	implements AdapterView.OnItemClickListener, CSShareLayout.CSShareLinsenter,NetApi.NetApiListener
	,XListView.IXListViewListener
{

	public static String tag="LbbsNearbyPostsActivity-TAG";
    /**
     * Static, so once set it stays set for every later instance in the same process.
     */
    static boolean bCheckLocFlag = false;

	private List<LBbsPostInfo> lbbsPostList;
	private JDLTNewAdapter lbbsPostAdapter;
	private List<LBbsPostInfo> lbbsPostListTmp;
	private XListView postListView;
	private XListView postListRefreshView;

	protected Intent intent = null;


	View loading = null;

	View gpsInfoView = null;
	TextView gpsText = null;
	String loc_addr = null;

	View gpsRefresh = null;
	View loadingGps = null;


	JSONObject retJson = null;
	JSONObject retPostJson = null;

	double gps_lng=0.0;
	double gps_lat=0.0;

	boolean bLoading = false;
	boolean bPostLoading = false;
	boolean bSetDataing = false;

	TouxiangUtil txUtil = null;
	NetApi netApi = null;

	Drawable nmBmp = null;

	/**
	 * Current page index; -2 marks that the server has no more pages, and getPosts and onLoadMore
	 * stop at it.
	 */
	int pno = 0;
	/**
	 * Page index captured when a request was sent, so updateUi can tell whether paging moved on in
	 * the meantime.
	 */
	int reqPno = 0;
	/**
	 * Request offset is pno * page_len, so page 3 asks for items from offset 60.
	 */
	int page_len = 20;
	/**
	 * List size when the last request started; zero means a failed reply should be shown as an
	 * error, not as the end of data.
	 */
	int last_item_cnt = 0;

	TouxiangSmallUtil  txSmallUtil = null;
	boolean bPullRefresh = false;

	HashMap<String, Integer> labelsMap = new HashMap<String, Integer>();
	HashMap<String, Integer> pmMap = new HashMap<String, Integer>();
	
	boolean bUserStart = false;
	String name = null;
	String app_kind = null;

	TitleLayout titleLayout = null;

	/**
	 * Created during construction on the main thread, so runnables posted here touch the adapter
	 * on the UI thread.
	 */
	final Handler updateUiHandler = new Handler();
	int minDistance = Integer.MAX_VALUE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why both calls come
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	

		this.setContentView(R.layout.lbs_bbs_test);

		bUserStart = this.getIntent().getBooleanExtra("user_start", false);
		name = this.getIntent().getStringExtra("name");	
		app_kind = this.getIntent().getStringExtra("app_kind");
		// Falls back to the app kind from resources when the starter gave none.
		app_kind = (app_kind == null)?this.getString(R.string.ibg_kind):app_kind;

		this.initTitleArea();

		initWidget();
		txSmallUtil = new TouxiangSmallUtil(this);
		txUtil = new TouxiangUtil(this);
		txUtil.clearFlag();

		// One placeholder drawable shared by every parsed post.
		nmBmp = new MyBitmapDrawable(txUtil.decodeImageRes(R.drawable.nm));

		netApi = new NetApi(this.db_handler);
		netApi.setListener(this);

		// reInitPos runs first so that lbbsPostList and the adapter exist before updateUi adds
		// rows to them.
		updateUiHandler.postDelayed(new Runnable(){
			public void run(){
				reInitPos();
				getPosts();
			}
		},this.getResources().getInteger(R.integer.huashuo_delayed_load_time));
	}


	public void onResume(){
		super.onResume();
	}

	void initWidget(){

		postListView = (XListView)findViewById(R.id.list);
		postListView.setXListViewListener(this);
		// Pull loading and refreshing stay off until the first successful page, where updateUi
		// turns them on.
		postListView.setPullLoadEnable(false);
		postListView.setPullRefreshEnable(false);

		new View.OnClickListener(){
			public void onClick(View v){
				getPosts();
			}
		};

		loading = findViewById(R.id.loading);
		loading.setVisibility(View.GONE);	

		View.OnClickListener refreshLisenter =
			new View.OnClickListener(){
				public void onClick(View v){
					reInitPos();
					getPosts();
				}
		};

		// Tapping the root view resets paging and reloads from the first page.
		View root = findViewById(R.id.root_view);
		if(root != null)
			root.setOnClickListener(refreshLisenter);

		loadingGps = findViewById(R.id.loading_gps);
		loadingGps.setVisibility(View.GONE);

		gpsInfoView = findViewById(R.id.gps_info);
		gpsText = (TextView)findViewById(R.id.gps_info_text);

		gpsRefresh = findViewById(R.id.refresh_gps);
		// Re-reads the stored location and redraws the location label.
		gpsRefresh.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				loadingGps.setVisibility(View.VISIBLE);
				gpsInfoView.setVisibility(View.GONE);
				getLocInfo();
				loadingGps.setVisibility(View.GONE);
				gpsInfoView.setVisibility(View.VISIBLE);
			}
		});			

		gpsInfoView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(LbbsLastPostsActivity.this,
						SetMyPosActivity.class);
				i.putExtra("gps_lng",gps_lng);
				i.putExtra("gps_lat",gps_lat);
				LbbsLastPostsActivity.this.startActivityForResult(i,1);

			}
		});	

	}


	/**
	 * Paging goes back to page 0 with a fresh empty list bound to the list view. If a request is
	 * in flight, its reply no longer matches pno and updateUi requests page 0 instead.
	 */
	void reInitPos(){

		lbbsPostList = null;
		lbbsPostAdapter = null;
		pno = 0;
		last_item_cnt = 0;

		this.setEmptyPostList();
	}

	void setEmptyPostList(){

		lbbsPostList = new ArrayList<LBbsPostInfo>();
		lbbsPostAdapter = new JDLTNewAdapter(LbbsLastPostsActivity.this, lbbsPostList);
		postListView.setAdapter(lbbsPostAdapter);
	}

	/**
	 * Returns null until the title area has been bound.
	 */
	public PortalInfo getPortalInfo(){
		if(titleLayout == null) return null;
		return CSInnerPage.getPortalInfo("最新互动");

	}


	void initTitleArea(){
		titleLayout = (TitleLayout)findViewById(R.id.title_area);

		titleLayout.setTitle(name + "的最新互动");

		titleLayout.setOnClickListener(new View.OnClickListener(){
	    	 public void onClick(View v){   
	    	 }
	     });

		titleLayout.setShareListener(this);
		titleLayout.setRetListener(new View.OnClickListener(){
	    	 public void onClick(View v){   
	    		 LbbsLastPostsActivity.this.finish();
	    	 }
	     });
		
		titleLayout.setVisiable(true,true,true);

		// The title bar is shown only when the activity was started with user_start set to true.
		if(!bUserStart)
			titleLayout.setVisibility(View.GONE);
		else
			titleLayout.setVisibility(View.VISIBLE);

	}


	/**
	 * Each value is read in its own try block, so a missing or non-Double entry only logs and
	 * leaves that field as it was.
	 */
	void getLocInfo(){

		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch(Exception ex){
                    MyLog.d(tag, ""+(ex==null?"null":ex.getLocalizedMessage()));
		}
		try{
			gps_lat = (Double)app.get("gps_lat");
		}catch(Exception ex){
                    MyLog.d(tag, ""+(ex==null?"null":ex.getLocalizedMessage()));
		}

		try{
			loc_addr = (String)app.get("loc_addr");
		}catch(Exception ex){
                    MyLog.d(tag, "" + (ex==null?"null":ex.getLocalizedMessage()));
		}

		// Coordinates whose absolute values sum below 0.1 (say 0.03 and 0.05) count as unset, and
		// the values stored in db_handler are used instead.
		if(Math.abs(gps_lng)+Math.abs(gps_lat) < 0.1){
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			double d_lng = 0.0;
			double d_lat = 0.0;

			// A value that is not numeric becomes 0.0, but the stored pair is adopted only when
			// both strings exist.
			if(MyFormat.isDouble(str_lng))
				d_lng = Double.parseDouble(str_lng);
			if(MyFormat.isDouble(str_lat))
				d_lat = Double.parseDouble(str_lat);

			loc_addr = db_handler.queryOnlyValue("loc_addr");

			if(str_lng != null && str_lat != null){
				gps_lng = d_lng;
				gps_lat = d_lat;
				loc_addr = (loc_addr == null || loc_addr.equals("null")||loc_addr.length()<3)?"未知地点":loc_addr;	
				String gi = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng,2) + "," +
						MyFormat.getDoubleScaleVal(d_lat,2) + ")";
							
				if(!bCheckLocFlag){
				}
				bCheckLocFlag = true;

			}
		}


		// A null address, the text "null", or one shorter than three characters is shown as the
		// fixed unknown-place text, followed by the coordinates to three decimals.
		String locInfo = (loc_addr == null || loc_addr.equals("null")||loc_addr.length()<3)?"未知地点":loc_addr;	
		String gi = locInfo + "(" + MyFormat.getDoubleScaleVal(gps_lng,3) + "," +
					MyFormat.getDoubleScaleVal(gps_lat,3) + ")";
		gpsText.setText(gi);


	}


	private void getPosts() {

		// At the end of data no request is made; only a pending pull refresh is stopped.
		if(pno == -2){
			if(bPullRefresh){
				postListView.stopRefresh();//取消刷新
			}
			bPullRefresh = false;
			return;
		}



		// Only one request runs at a time; updateUi clears the flag when the reply is handled.
		if(bPostLoading)  return;
		bPostLoading = true;
		reqPno = pno;

		last_item_cnt = lbbsPostList==null?0:lbbsPostList.size();

		this.loading.setVisibility(View.GONE);
		// The full-screen loading view appears only when the list is empty, so later pages load
		// without it.
		if(last_item_cnt == 0){
			this.loading.setVisibility(View.VISIBLE);
		}

		this.getLocInfo();

		netApi.setProcessDataOnThread(true);
		// "day" is 30 when the starter passed an app_kind and 0 otherwise; "begin" is the page
		// offset, e.g. pno 1 gives 20.
		netApi.postApi(R.string.new_posts_action2,
				new Object[]{"app_kind",app_kind,
					"day", this.getIntent().getStringExtra("app_kind") != null ? 30 : 0,
					"gps_lng",gps_lng,"gps_lat",gps_lat,
					"begin",pno*page_len,"plen",page_len,
					"need_imgs","yes","addr",loc_addr,"need_flag",true,"need_whs","yes"
					});

	}

	@Override
	public void preLoad(){

	}

	/**
	 * Stores the reply and parses it into lbbsPostListTmp; updateUi reads both later, so it
	 * depends on this running first.
	 */
	@Override
	public boolean processResult(JSONObject json){
		retPostJson = json;
		getPostList();
		return true;
	}

	@Override
	public boolean updateUi(JSONObject json){

		// A response for a page that is no longer current (paging was reset meanwhile) is
		// dropped, and the current page is requested instead.
		if(pno != reqPno){
			bPostLoading = false;
			getPosts();
			return true;
		}

		try {

			// Page 0 replaces the list and later pages append to it, so a pull refresh does not
			// duplicate rows.
			if(retPostJson != null && retPostJson.getBoolean("ret")){
				

				if(pno == 0 ) lbbsPostList.clear();

				lbbsPostList.addAll(lbbsPostListTmp);
				lbbsPostAdapter.notifyDataSetChanged();
				postListView.setOnItemClickListener(postListClkListener); 

				postListView.setPullLoadEnable(true);
				postListView.setPullRefreshEnable(true);

			}else if(last_item_cnt <= 0){
				String emt = "";
				if(retPostJson != null)
					emt = "原因："+retPostJson.getString("msg");
				postListView.setDataError("获取帖子列表失败!" + emt);

			}else if(retPostJson != null && !retPostJson.getBoolean("ret")){
				//already to the end
				this.pno = -2;
				postListView.stopLoadMore();//取消刷新
				postListView.setNotMoreData();							
			}else{
				if(pno > 0) pno--;
				String emt = "";
				if(retPostJson != null)
					emt = "原因："+retPostJson.getString("msg");
				postListView.setDataError("获取帖子列表失败!" + emt);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}


		this.loading.setVisibility(View.GONE);
		bPostLoading = false;

		if(bPullRefresh){
			postListView.stopRefresh();//取消刷新
		}
		bPullRefresh = false;

		return true;
	}

	public void getPostList(){


		JSONObject json = retPostJson;
        
        if (json == null) {
        	return ;
        }

		try{
			// A new temporary list is built only for a successful reply. A missing required field
			// throws, which ends the loop and keeps only the posts parsed before it.
			if(json.getBoolean("ret")){
				JSONArray jarr = json.getJSONArray("list");

				lbbsPostListTmp = new ArrayList<LBbsPostInfo>();

				for( int i=0;i<jarr.length();i++){
					JSONObject tmp = jarr.getJSONObject(i);

					LBbsPostInfo info = new LBbsPostInfo();
					info.distance = tmp.getInt("distance");
					info.simple = tmp.getString("simple");
					info.create_time = tmp.getLong("create_time");
					info.edit_time = tmp.getLong("edit_time");
					info.img_id = tmp.getString("img_id");
					info.post_id = tmp.getString("post_id");
					info.replyNum = tmp.getLong("reply_num");
					// sub-reply count is optional and stays at its default when absent.
					try{
						info.sub_reply_num = tmp.getLong("subr_num");	
					}catch(Exception ex){						
					}
					info.subject = tmp.getString("subject");
					info.uid = tmp.getString("uid");
					info.userName = tmp.getString("user_name");
					info.kind = tmp.getString("kind");
					info.kind_id = tmp.getString("kind_id");
					info.audioId = tmp.getString("audio_id");
					info.audioLen = tmp.getLong("audio_len");

					info.label = tmp.has("flag")?tmp.getInt("flag"):0;

					info.nmBmp = nmBmp;

					try{
					JSONArray array = tmp.getJSONArray("img_list");
					JSONObject imgWH = tmp.getJSONObject("img_wh");
					// Sizes come from img_wh under the keys "w"+id and "h"+id. An image whose
					// width or height is 60 or less is skipped, e.g. 80x50, and any error drops
					// the rest of that post's images.
					for(int j=0;j<array.length();j++){
						if(imgWH.getBoolean("ret")) { 
							float wOther = Float.parseFloat(imgWH.getString("w"+array.getString(j)));
							float hOther = Float.parseFloat(imgWH.getString("h"+array.getString(j)));
							LogUtils.e("wOther:" + wOther + "hOther:" + hOther);
							if(wOther <= 60 || hOther <= 60) continue;
							info.imgList.add(array.getString(j));
							Map<String, String> map = new HashMap<String, String>();
							map.put("w", imgWH.getString("w"+array.getString(j)));
							map.put("h", imgWH.getString("h"+array.getString(j)));
							info.map.put(array.getString(j), map);
						}
					}
					}catch(Exception ex){}

					try{
						info.txImgId = tmp.getString("tx_id");	
					}catch(Exception ex){						
						info.txImgId = null;
					}

					Bitmap tmpBmp = null;

					// An id of "0" means no image. A bitmap returned at once is used directly;
					// otherwise the field stays unset until LoadImageCallback gets a bitmap, with
					// flag 0 for the avatar and 1 for the main image.
					if(info.txImgId != null && !info.txImgId.equals("0")){
						tmpBmp =  txUtil.getBitmapFromImgid(info.txImgId,new LoadImageCallback(info,0));
					}
					if(tmpBmp != null){
						info.tx = new MyBitmapDrawable(tmpBmp);
					}

					tmpBmp = null;
					if(info.img_id != null && !info.img_id.equals("0")){
						tmpBmp =  txUtil.getBitmapFromImgid(info.img_id,new LoadImageCallback(info,1));
					}
					if(tmpBmp != null){
						info.img = new MyBitmapDrawable(tmpBmp);
					}

					lbbsPostListTmp.add(info);	

				}

			}


		}catch(Exception ex){
			bLoading = false;
                    MyLog.d(tag, "" + ex.getMessage());
		}

	}

	/**
	 * Restarting at page 0 while another page is loading lets getPosts return early; that reply
	 * then fails the reqPno check and page 0 is requested.
	 */
	@Override
	public void onRefresh(){
		this.pno = 0;
    	bPullRefresh = true;
		getPosts();
	}

	/**
	 * Advances only when more data exists and no request is running, so pno never skips a page.
	 */
	@Override
	public void onLoadMore(){
		if(pno != -2 && !bPostLoading){
			pno++;	
			getPosts();
		}
	}

	AdapterView.OnItemClickListener postListClkListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> arg0, View view, int position,long id) {
            MyLog.d(LbbsLastPostsActivity.tag, "pos:" + position);
			// Header rows shift positions, e.g. with one header a tap at position 1 opens item 0.
			position -= postListView.getHeaderViewsCount();
			if(lbbsPostList != null && position >= 0 && lbbsPostList.size() > position){
				LBbsPostInfo info = lbbsPostList.get(position);
				Intent intent = new Intent(LbbsLastPostsActivity.this,
						LbbsPostViewActivity.class);
				intent.putExtra("post_id", info.post_id);
				intent.putExtra("kind_id", info.kind_id);
				intent.putExtra("kind", info.kind);	
				intent.putExtra("user_name", info.userName);
				intent.putExtra("uid", info.uid);
				intent.putExtra("subject", info.subject);
				intent.putExtra("simple",info.simple);
					int label = labelsMap.get(info.kind_id) != null ? labelsMap.get(info.kind_id) : 0;
					intent.putExtra("label", label);
					//判断权限
				int pm = -1;
				// An entry under "0" takes precedence over the entry for the post's own kind.
				if(pmMap.get("0") != null){
					pm = pmMap.get("0");
				}else if(pmMap.get(info.kind_id) != null){
					pm = pmMap.get(info.kind_id);
				}	
                MyLog.d(LbbsLastPostsActivity.tag, "pm:" + pm);
				intent.putExtra("pm", pm);
				intent.putExtra("create_time",info.create_time);	
				intent.putExtra("distance",info.distance);
				intent.putExtra("tx_id",info.txImgId);
                // the "pm" extra is always sent as -1, replacing the value above
                intent.putExtra("pm", -1);
				startActivity(intent);			
			}
        }
    };


	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
	}

	/**
	 * Out-of-range positions are ignored.
	 */
	void setHide(int pos, boolean hide){

		if(lbbsPostList != null && lbbsPostList.size() > pos)
			lbbsPostList.get(pos).hideImg = hide;
	}

	void showOrHideTextViewImg(){
		Runnable r= new Runnable(){
			public void run(){
				// Rows from three above to three below the visible range keep their images, e.g.
				// visible rows 5 to 9 give 2 to 12, clamped to the list; all others are hidden.
				int fst  = postListView.getFirstVisiblePosition() - 3;
				int last = postListView.getLastVisiblePosition() + 3;

				if(lbbsPostList == null || lbbsPostList.size()==0) return;
				int list_len = lbbsPostList.size();

				fst = (fst<0)?0:fst;
				last = (last >= list_len)?list_len-1:last;

				last = (last<0)?0:last;

				for(int i=0;i<fst && i<list_len;i++){
					setHide(i,true);	
				}

				for(int i=fst;i<=last && i<list_len;i++){
					setHide(i,false);
				}

				for(int i=last+1;i<list_len ;i++){
					setHide(i,true);
				}

			}
		};

		Runnable loadOver = new Runnable(){
			public void run(){
				netApi.updateUiHandler.post(new Runnable(){
					public void run(){
						if(lbbsPostAdapter != null)
							lbbsPostAdapter.notifyDataSetChanged();	
					}
				});
			}
		};

		// The flags are set on a background thread, and loadOver then posts the adapter refresh
		// through netApi's UI handler.
		new BackThread(10).addRunnable(r,loadOver).start();

	}

	/**
	 * Fills the avatar (flag 0) or the main image (any other flag) of one post, clearing it when
	 * no bitmap came, then refreshes the adapter.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{

		LBbsPostInfo info = null;
		int flag = 0 ;

		public LoadImageCallback(LBbsPostInfo info,int flag){
			this.info = info;
			this.flag = flag;
		}

		public void loadedImage(Bitmap bm){
			if(info != null){
				if(bm == null){
					if(flag == 0)
						info.tx = null;
					else
						info.img = null;						
				}else{
					Drawable bmp = new MyBitmapDrawable(bm);
					if(flag == 0)
						info.tx = bmp;
					else
						info.img = bmp;
				}
				updateUiHandler.post(new Runnable(){
					public void run(){
						if(lbbsPostAdapter != null)
							lbbsPostAdapter.notifyDataSetChanged();	
					}
				});
			}
		}

	}


	/**
	 * Opens the home page of the post's author.
	 */
	class UserClkListenner implements View.OnClickListener{
		LBbsPostInfo info = null;

		public UserClkListenner(LBbsPostInfo in){
			info = in;
		}

		public void onClick(View v){
			if(info != null){
				Intent i = new Intent(LbbsLastPostsActivity.this,
						LbbsUserHomeActivity.class); 
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.userName);
				i.putExtra("tx_id",info.txImgId);
				LbbsLastPostsActivity.this.startActivity(i);				
			}

		}
	}

	/**
	 * Opens the card list for the post's kind, with label 0 when labelsMap has no entry for it.
	 */
	class BbsKindClkListenner implements View.OnClickListener{
		LBbsPostInfo info = null;

		public BbsKindClkListenner(LBbsPostInfo in){
			info = in;
		}

		public void onClick(View v){
			if(info != null){

				Intent intent = new Intent(LbbsLastPostsActivity.this,
						LbbsMainCardListActivity.class);
				intent.putExtra("kind_id",info.kind_id);
				intent.putExtra("kind",info.kind);		
				intent.putExtra("label",labelsMap.get(info.kind_id) == null ? 0 :labelsMap.get(info.kind_id));
				LbbsLastPostsActivity.this.startActivity(intent);
			}
		}
	}


	/**
	 * Variant of LoadImageCallback that only ever sets the avatar.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback{

		LBbsPostInfo info = null;

		public LoadTxImageCallback(LBbsPostInfo info){
			this.info = info;
		}

		public void loadedImage(Bitmap bm){
			if(info != null){
				if(bm == null){
					info.tx = null;	
				}else{
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;					
				}
				updateUiHandler.post(new Runnable(){
					public void run(){
						if(lbbsPostAdapter != null)
							lbbsPostAdapter.notifyDataSetChanged();	
					}
				});
			}
		}

	}

}
