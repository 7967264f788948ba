/*
 * Shows a paged list of forum posts for one kind and lets the user open a post, start a new one,
 * pull to refresh or load more. init reads the kind from the intent, builds the widgets and an
 * empty adapter, then asks for page 0 after a short delay. getPosts sends the request.
 * processResult parses the reply through getPostList into a temporary list, and updateUi merges
 * that list into the adapter's list. pno, reqPno, bLoading and retJson are shared between these
 * steps, and a pno of -2 marks that no further pages exist. The image callbacks fill in each
 * post's drawables later and refresh the adapter through a Handler.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSParser;
import selnotia.emoji.CSPindao;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.fromzjtxpost.adapter.JDLTNewAdapter;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.util.BackThread;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own list click listener, share listener, NetApi result listener and XListView pull
 * listener, so every callback below runs against the same fields.
 */
public class LbbsMainPostsActivity extends LbbsBaseActivity 
implements AdapterView.OnItemClickListener,
CSShareLayout.CSShareLinsenter,
NetApi.NetApiListener,
XListView.IXListViewListener
{
    public static  String tag = "LbbsMainPostsActivity-TAG";
    /**
     * Static, so once the fallback-location toast has been shown it stays suppressed for every
     * later instance in the same process.
     */
    static boolean bCheckLocFlag = false;
    
    //lbbs post list area
    private List<LBbsPostInfo> lbbsPostList = null;
    /**
     * Filled by getPostList with the posts of the latest reply, then appended to lbbsPostList by
     * updateUi; a new list is made for each reply.
     */
    private List<LBbsPostInfo> lbbsPostListTmp = null;
    private JDLTNewAdapter lbbsPostAdapter = null;
	XListView listView;
	//memberd avlues for auto load new page data
	boolean bPullRefresh = false;
	
	NetApi netApi;
	int lastItemCnt = 0;
	
	int scrolledX = 0, scrolledY = 0;
	
	Drawable nmBmp = null;
	
	//post view
	View postLabelArea = null;
	View[] postLabels = new View[3];
	
	View loading = null;

	String kind_id;

	//post new post
	View newPostBtn = null;
	
	//location info for sent to server, to get sub info to the server
	double gps_lng = 0.0, gps_lat = 0.0;
	String loc_addr = null;
	String kind = null;
	
	//auto connect the server to get new pages of data
	int pno = 0;
	/**
	 * pno is the page the list wants and reqPno the page the request in flight was sent for;
	 * updateUi compares them to drop stale replies.
	 */
	int reqPno = 0;
	/**
	 * Page size, also used as the offset step: pno 2 asks for items from begin 40 with plen 20.
	 */
	int page_len = 20;
	/**
	 * List size when the last request started; a failure on an empty list (0) shows an error page,
	 * while a failure on a non-empty list touches the paging instead.
	 */
	int last_item_cnt = 0;
	
	TouxiangUtil txUtil = null;
	CommCutImgUtil commImgUtil = null;
	CommCutImgUtil bigImgUtil = null;
	
	
	/**
	 * Indexed by titlePos to choose which request getPosts sends.
	 */
	int urlIds[] = new int[]{
			R.string.new_bbs_posts2,
			R.string.hot_bbs_posts2,
			R.string.nearby_posts,
	};
	
	String[] tips = new String[]{
			"最新话题",
			"附近话题",
			"热门话题",
	};
	/**
	 * Also indexed by titlePos; initTitleArea shows kind instead when the entry is "新帖".
	 */
	String[] titles = new String[]{
			"新帖",
			"热门话题"
	};
	int titlePos = 0;
	
	TitleSimpleLayout titleLayout = null;
	
	/**
	 * True from sending a request until updateUi finishes with it; getPosts and onLoadMore send
	 * nothing while it is set.
	 */
	boolean bLoading = false;
	
	/**
	 * Created with the activity, so it posts to the thread that built it; the image callbacks use
	 * it to refresh the adapter there.
	 */
	final Handler updateUiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // 设置无标题 
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.lbbs_main_post_list);
        
        nmBmp = getResources().getDrawable(R.drawable.nm);
        commImgUtil = new CommCutImgUtil(this, 200, 200);
        bigImgUtil = new CommCutImgUtil(this, 600, 600);
        bigImgUtil.IMG_ROUND_PIX = 0;
        bigImgUtil.DEFAULT_IMG = bigImgUtil.decodeImageRes(R.drawable.dgc_default_100);
        // Results come back to this activity through processResult and updateUi.
        netApi = new NetApi(db_handler);
        netApi.setListener(this);
        
        // Defaults to 0, the first entry of urlIds and titles.
        titlePos = getIntent().getIntExtra("title_pos", 0);
        
        txUtil = new TouxiangUtil(this);
        
        commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.dgc_default_100);
        //reget the intent info
        init();
    }
    
    /**
     * Runs from onCreate and onNewIntent. getIntentInfo has to come first because the title, the
     * new-post button and the request all read kind_id and kind, and setEmptyPostList needs the
     * listView found by initWidget.
     */
    void init()
    {
    	getIntentInfo();

    	initWidget();
    	initOpArea();
    	
    	initTitleArea();
    	
    	setEmptyPostList();
    	// The first fetch and the history save run 50 ms later through the handler instead of
    	// inside onCreate.
    	updateUiHandler.postDelayed(new Runnable()
    	{
    		public void run()
    		{
		        getNetData();
		        saveHistoryCs();
    		}
    	}, 50);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntentInfo, called from init, reads the new extras
        // and not the ones from the first launch.
        this.setIntent(intent);
        //reget the intent info
        init();
    }
    
    void getIntentInfo()
    {
    	Intent i = getIntent();
    	kind_id = i.getStringExtra("kind_id");
    	kind = i.getStringExtra("kind");
    	
    }
    
    void getNetData()
    {
        MyLog.d(tag, "into getNetData");
        // Resets paging to page 0 with an empty adapter, so a reload always starts from the top.
        reInitPos();
    	getNextNetData();
    	
    }
    

	/**
	 * Any nonzero px is replaced by 1.6 dip and zero is kept as is; the list state is saved and
	 * restored around the change so the scroll position stays.
	 */
	void setListViewDividerHeight(int px)
	{
		Parcelable state = listView.onSaveInstanceState();
		if(px != 0)
		{
			px = ScreenUtil.dip(this, 1.6);
		}
		listView.setDividerHeight(px);
		listView.onRestoreInstanceState(state);
	}
    
    void getNextNetData()
    {
    	{
    		getPosts();
    	}
    	
    }
    
    /**
     * True only when login_phone is present and equal to ibg_udid; it also stores the queried
     * ibg_udid in the field as a side effect.
     */
    boolean checkLogined()
    {
    	String udid;
    	udid = db_handler.queryOnlyValue("login_phone");
    	ibg_udid = db_handler.queryOnlyValue("ibg_udid");
    	MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
    	if(udid == null || !udid.equals(ibg_udid))
    	{
    		return false;
    	}
    	return true;
    }
    
    void initWidget()
    {
    	listView = (XListView)findViewById(R.id.list);
    	listView.setXListViewListener(this);
    	// Both pull gestures stay off until updateUi gets the first successful reply.
    	listView.setPullLoadEnable(false);
    	listView.setPullRefreshEnable(false);
    	
    	loading = findViewById(R.id.loading);
    	
    }
    
    void initOpArea()
    {
        newPostBtn = findViewById(R.id.new_post_btn);

    	newPostBtn.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v)
    		{
    			{
	    			Intent i = new Intent(LbbsMainPostsActivity.this, LbbsNewPostActivity.class);
	    			// The new-post screen gets the same kind_id and kind as this list.
	    			i.putExtra("kind_id", kind_id);
	    			i.putExtra("kind", kind);
	    			startActivity(i);
    			}
    		}
    	});
    }
    
    
    void saveHistoryCs()
    {
        // One second later, records this channel's portal info in the history cache with a
        // timestamp in seconds and forces the cache to be saved.
        updateUiHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
                historyCs.addHeader(new CSHistoryInfo(CSParser.parsePortalInfo(getPortalInfo()), System.currentTimeMillis()/1000));
                MyLog.d(tag, "force-save-cs:"+ historyCs.forceSaveHistorys());
            }
        }, 1000);
    }
    
    /**
     * Replaces both the list and the adapter with new ones, so anything holding the old list no
     * longer feeds the view.
     */
    void setEmptyPostList()
    {
      lbbsPostList = new ArrayList<LBbsPostInfo>();
      lbbsPostAdapter = new JDLTNewAdapter(this, lbbsPostList);
      listView.setAdapter(lbbsPostAdapter);
      listView.setOnItemClickListener(this);
    }
    @Override
    public PortalInfo getPortalInfo()
    {
        return CSPindao.getPortalInfo(kind_id, kind);
    }
    
	String getNullStr(String str)
	{
		return str == null? "" : str;
	}
    
    void initTitleArea()
    {
        titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
        String title = titles[titlePos];
        if("新帖".equals(title))
        {
            title = kind;
        }
        titleLayout.setTitle(title);
        // The title bar action reloads from page 0.
        titleLayout.setOPListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getNetData();
            }
        });
        titleLayout.setVisiable(true, false);
    }
    
    /**
     * The old list is cleared before being dropped so the old adapter is left empty too; pno goes
     * back to 0 and a fresh adapter is installed.
     */
    void reInitPos()
    {
    	if(lbbsPostList != null && lbbsPostAdapter != null)
    	{
    		lbbsPostList.clear();
    	}
        lbbsPostList = null;
        lbbsPostAdapter = null;
        pno = 0;
        setEmptyPostList();
    }
    
    /**
     * Each application value is read in its own try, so a missing or mistyped one only keeps the
     * field's previous value. When the coordinates are near zero, for example 0.05 and 0.03
     * summing to 0.08 which is below 0.1, the last values stored in the database are used instead;
     * a stored string that is not a number becomes 0.
     */
    void getLocInfo()
    {
    	SelnotiaApplication app = (SelnotiaApplication)getApplication();
        try{
        	gps_lng = (Double)app.get("gps_lng");
        }catch(Exception ex)
        {
        	MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
        try{
        	gps_lat = (Double)app.get("gps_lat");
        }catch(Exception ex)
        {
        	MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
        try{
        	loc_addr = (String)app.get("loc_addr");
        }catch(Exception ex)
        {
        	MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
        if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1)
        {
            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");
            double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng):0;
            double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat):0;
            loc_addr = db_handler.queryOnlyValue("loc_addr");
            if(str_lng != null && str_lat != null)
            {
                gps_lng = d_lng;
                gps_lat = d_lat;
                // An address that is null, the text "null" or shorter than 3 characters is
                // replaced by "未知地点".
                loc_addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr;
                String addr = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + "," + MyFormat.getDoubleScaleVal(d_lat, 2) + ")";
                // The toast appears only the first time the stored location is used in this
                // process.
                if(!bCheckLocFlag)
                {
                    Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + addr, Toast.LENGTH_LONG).show();
                }
                bCheckLocFlag = true;
            }
        }
        String addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr;
        addr += "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
    }
    
    /**
     * With pno at -2 this only ends a pending pull refresh. Otherwise, if no request is in flight,
     * it records reqPno and sends the page starting at pno * page_len with the current location.
     */
    private void getPosts()
    {
		if (pno == -2)
		{
				if(bPullRefresh) listView.stopRefresh();
				bPullRefresh = false;
		}
		else if(!bLoading)
		{
			bLoading = true;
			reqPno = pno;
			
			last_item_cnt = lbbsPostList == null ? 0 : lbbsPostList.size();
			MyLog.d(tag, "last_item_cnt:" + last_item_cnt);
			if(last_item_cnt <= 0)
			{
				// The full-screen loading view is shown only when the list is empty; later pages
				// rely on the list footer.
				loading.setVisibility(View.VISIBLE);
			}
			
			getLocInfo();
			
			netApi.setProcessDataOnThread(true);
			netApi.postApi(urlIds[titlePos], new Object[]{
					"id", kind_id,
					"gps_lng", gps_lng,
					"gps_lat", gps_lat,
					"begin", pno * page_len,
					"plen", page_len,
					"addr", loc_addr,
					"need_flag", true,
					"need_imgs", "yes",
					"need_whs", "yes"
				});
			
		}
    }

	@Override
	public void preLoad() {
	}
	/**
	 * Shared between processResult and updateUi, which read the same reply.
	 */
	JSONObject retJson = null;
	@Override
	public boolean processResult(JSONObject json) {
		retJson = json;
		getPostList();
		return true;
	}
	@Override
	public boolean updateUi(JSONObject json) {

		// A response for a page that is no longer current (paging was reset meanwhile) is
		// dropped, and the current page is requested instead.
		if(pno != reqPno)
		{
			bLoading = false;
			getPosts();
			return true;
		}
		
		try{
			if(retJson != null && retJson.getBoolean("ret"))
			{
				// Page 0 replaces the whole list, so a pull refresh does not keep the old posts.
				if(pno == 0)
				{
					lbbsPostList.clear();
				}
				lbbsPostList.addAll(lbbsPostListTmp);
				lbbsPostAdapter.notifyDataSetChanged();
				
				// After the first good page, pull refresh and load more are turned on.
				listView.setOnItemClickListener(this);
				//set the load and refresh event 
				listView.setPullLoadEnable(true);
				listView.setPullRefreshEnable(true);
				
			}
			else if(last_item_cnt <= 0)
			{
				String ret = retJson != null ? "原因：" + retJson.getString("msg") : "";
				listView.setDataError("获取帖子列表失败!" + ret);
				setEmptyPostList();
			}
			else if(retJson != null && !retJson.getBoolean("ret"))
			{
				// The server said no when more items were already shown, so paging stops at -2 and
				// the footer shows that no more data exists.
				pno = -2;
				listView.stopLoadMore();
				listView.setNotMoreData();
			}
			else
			{
				// Any other failure steps pno back so the next load more asks for the same page
				// again: pno 3 becomes 2, and onLoadMore raises it to 3 again.
				if(pno > 0) pno--;
				String ret = retJson != null ? "原因：" + retJson.getString("msg") : "";
				listView.setDataError("获取帖子列表失败!" + ret);
			}
		}catch(Exception ex)
		{
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
		// Whatever the result, the loading view is hidden, requests are allowed again and a
		// running pull refresh is ended.
		loading.setVisibility(View.GONE);
		bLoading = false;
		
		
		if(bPullRefresh) listView.stopRefresh();
		bPullRefresh = false;
		return true;
	}
	/**
	 * Turns each element of the reply's list array into an LBbsPostInfo. A missing required field
	 * throws and ends the loop, so lbbsPostListTmp keeps only the posts parsed before it.
	 */
	public void getPostList()
	{
		JSONObject json = retJson;
		if(json != null)
		{
			try{
				if(json.getBoolean("ret"))
				{
	                   JSONArray jarr = json.getJSONArray("list");
	                   JSONObject tmp = null;
	                   LBbsPostInfo lpi = null;
	                   if(lbbsPostList == null)
	                   {
	                       lbbsPostList = new ArrayList<LBbsPostInfo>();
	                   }
	                   
	                   lbbsPostListTmp = new ArrayList<LBbsPostInfo>();
	                   
	                   for(int i = 0; i < jarr.length(); i ++)
	                   {
	                       tmp = jarr.getJSONObject(i);
	                       lpi = new LBbsPostInfo();
	                       lpi.distance = tmp.getInt("distance");
	                       lpi.simple = tmp.getString("simple");
	                       lpi.create_time = tmp.getLong("create_time");
	                       lpi.edit_time = tmp.getLong("edit_time");
	                       lpi.img_id = tmp.getString("img_id");
	                       lpi.post_id = tmp.getString("post_id");
	                       lpi.replyNum = tmp.getLong("reply_num");
	                       lpi.sub_reply_num = tmp.getLong("subr_num");
	                       lpi.subject = tmp.getString("subject");
	                       lpi.uid = tmp.getString("uid");
	                       lpi.userName = tmp.getString("user_name");
	                       lpi.audioId = tmp.getString("audio_id");
	                       lpi.audioLen = tmp.getLong("audio_len");
	                       try{
	                       	// flag is optional and defaults to 0; a value that is not an int is
	                       	// ignored.
	                       	lpi.label = tmp.has("flag") ? tmp.getInt("flag") : 0;
	                       }catch(Exception ex)
	                       {
	                       	
	                       }
	                       lpi.nmBmp = nmBmp;
	                       
	                       // Only images whose width and height, read from img_wh under "w" plus
	                       // id and "h" plus id, are both above 60 are kept along with their
	                       // sizes; for id 17 these keys are w17 and h17. Any error drops the
	                       // remaining images of this post but keeps the post.
	                       try
	                       {
				JSONArray array = tmp.getJSONArray("img_list");
	    			   JSONObject imgWH = tmp.getJSONObject("img_wh");
				for(int jj = 0; jj < array.length(); jj ++)
	    			   {
	    					if(imgWH.getBoolean("ret"))
	    					{
			    				float wOther = Float.parseFloat(imgWH.getString("w"+array.getString(jj)));
			    				float hOther = Float.parseFloat(imgWH.getString("h"+array.getString(jj)));
			    				LogUtils.e("wOther:"+wOther+"hOther:"+hOther);
			    				if(wOther > 60 && hOther > 60)
			    				{
			    					lpi.imgList.add(array.getString(jj));
				    				Map<String, String> map = new HashMap<String, String>();
				    				map.put("w", imgWH.getString("w"+array.getString(jj)));
				    				map.put("h", imgWH.getString("h"+array.getString(jj)));
				    				lpi.map.put(array.getString(jj), map);
			    				}
	    					}
	    			   }
	                       }catch(Exception ex)
	                       {
	                       }
	                       
	                       // A missing tx_id leaves the avatar id null so the default avatar is
	                       // used below.
	                       try{
	                           lpi.txImgId = tmp.getString("tx_id");
	                       }catch(Exception ex)
	                       {
	                           lpi.txImgId = null;
	                       }
	                       if(tmp.has("loc_addr"))
	                       {
	                    	   lpi.locAddr = tmp.getString("loc_addr");
	                       }
	                       // Flag 0 tells the callback that the image is the avatar; a null or "0"
	                       // id gives no request, and the next step falls back to the default
	                       // avatar.
	                       lpi.tx = (lpi.txImgId != null && !lpi.txImgId.equals("0")) ?
	                    		   new MyBitmapDrawable(txUtil.getBitmapFromImgid(lpi.txImgId, new LoadImageCallback(lpi, 0))) :
	                    			   null;
	                       
	                       lpi.tx = lpi.tx == null ?
	                    		   new MyBitmapDrawable(txUtil.DEFAULT_IMG) : lpi.tx;
	                       
	                       // Flag 1 marks the main post image; with no id the post has no image.
	                       lpi.img = (lpi.img_id != null && !lpi.img_id.equals("0")) ? 
	                        		   new MyBitmapDrawable(bigImgUtil.getBitmapFromImgid(lpi.img_id, new LoadImageCallback(lpi, 1)))
	                        		   : null;
	                       lbbsPostListTmp.add(lpi);
	                   }
					
				}
				
			}catch(Exception ex)
			{
				// Clears bLoading here as well, though updateUi clears it again after every reply.
				bLoading = false;
				MyLog.d(tag, ex.getMessage() + "");
			}
		}
	}
	//pull to refresh
	@Override
	public void onRefresh()
	{
		// Restarts at page 0; bPullRefresh makes updateUi or getPosts end the refresh indicator.
		pno = 0;
		bPullRefresh = true;
        getPosts();
	}
	//load more
	@Override
	public void onLoadMore()
	{
		// Nothing happens once the end marker -2 is set or while a request is in flight, so pno
		// never moves past an unanswered page.
		if(pno != -2 && !bLoading)
		{
			pno ++;
	        getPosts();
		}
	}
	
	/**
	 * Saves and restores the list state around the refresh so the scroll position stays.
	 */
	void notifyAdapter()
	{
		if(lbbsPostAdapter != null)
		{
			Parcelable state = listView.onSaveInstanceState();
			lbbsPostAdapter.notifyDataSetChanged();
			listView.onRestoreInstanceState(state);
		}
	}
	
	boolean bShowTextImg = false;
	/**
	 * Calls within the 50 ms window collapse into one run; if the post fails, the flag is reset so
	 * later calls can try again.
	 */
	void delayShowOrHideTextImgs()
	{
		MyLog.d(tag, "delayShowOrHideTextImgs-bShowTextImg:" + bShowTextImg);
		if(!bShowTextImg)
		{
			bShowTextImg = true;
			boolean bRet = new Handler().postDelayed(new Runnable(){
				@Override
				public void run()
				{
					showOrHideTextViewImg();
					bShowTextImg = false;
				}
			}, 50);
			if(!bRet) bShowTextImg = false;
		}
	}
	
	/**
	 * Positions outside the list are ignored.
	 */
	void setHide(int pos, boolean hide)
	{
		if(lbbsPostList != null && lbbsPostList.size() > pos)
		{
			lbbsPostList.get(pos).hideImg = hide;
		}
	}
	
	
	/**
	 * Marks posts within three rows of the visible range as shown and all others as hidden. With
	 * first 10, last 15 and 18 posts, start is 7 and end is 17 after clamping, so rows 0 to 6 are
	 * hidden and 7 to 17 are shown. The second runnable then posts notifyAdapter through netApi's
	 * handler.
	 */
	void showOrHideTextViewImg()
	{
		new BackThread(10).addRunnable(new Runnable(){
			public void run()
			{
				int start = listView.getFirstVisiblePosition() - 3;
				int end = listView.getLastVisiblePosition() + 3;
				
				if(lbbsPostList != null && lbbsPostList .size() != 0)
				{
					int size = lbbsPostList.size();
					
					start = start < 0 ? 0 : start;
					end = end >= size ? size - 1 : end;
					end = end < 0 ? 0 : end;
					
					for(int i = 0; i < start; i ++)
					{
						if(i < size){
							setHide(i, true);
						}
					}
					
					for(int i = start; i <= end; i ++)
					{
						if(i < size){
							setHide(i, false);
						}
					}
					
					for(int i = end + 1; i < size; i ++)
					{
						if(i < size){
							setHide(i, true);
						}
					}
					
				}
			}
		}, new Runnable(){
			public void run()
			{
				netApi.updateUiHandler.post(new Runnable(){
					public void run()
					{
						notifyAdapter();
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// List positions count the header views, so they are removed before indexing lbbsPostList;
		// clicks on headers or the footer fall outside the range.
		position  = position - listView.getHeaderViewsCount();
		MyLog.d(tag, "list-pos:::" + position + " list-size:" + (lbbsPostList != null ? lbbsPostList.size() : 0));
		
		if(lbbsPostList != null && position < lbbsPostList.size() && position >= 0)
		{
			LBbsPostInfo lbi = lbbsPostList.get(position);
			Intent i = new Intent(this, LbbsPostViewActivity.class);
			i.putExtra("post_id", lbi.post_id);
			i.putExtra("kind", kind);
			i.putExtra("user_name", lbi.userName);
			i.putExtra("uid", lbi.uid);
			i.putExtra("subject", lbi.subject);
			i.putExtra("simple", lbi.simple);
			// The label sent is always 0, whatever the post's own label.
			i.putExtra("label", 0);
			i.putExtra("create_time", lbi.create_time);
			i.putExtra("distance", lbi.distance);
			i.putExtra("tx_id", lbi.txImgId);
			startActivity(i);
		}
	}
    
    /**
     * Sets or clears only the avatar of its post, then posts an adapter refresh to
     * updateUiHandler.
     */
    class LoadTxImageCallback implements SelnotiaLoadImageCallback
    {
    	LBbsPostInfo info = null;
    	public LoadTxImageCallback(LBbsPostInfo info)
    	{
    		this.info = info;
    	}
		@Override
		public void loadedImage(Bitmap bm) 
		{
			if(info != null)
			{
	    		if(bm == null)
	    		{
	    			info.tx = null;
	    		}
	    		else
	    		{
	    			Drawable bmp = new MyBitmapDrawable(bm);
	    			info.tx = bmp;
	    		}
	    		updateUiHandler.post(new Runnable()
	    		{
					@Override
					public void run() 
					{
						if(lbbsPostAdapter != null)
						{
							lbbsPostAdapter.notifyDataSetChanged();
						}
					}
	    		});
    		}
		}
    }
    
    /**
     * flag 0 targets the avatar and any other value the main image; a null bitmap clears that
     * drawable. The adapter refresh is posted to updateUiHandler, so it runs on that handler's
     * thread.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback
    {
    	LBbsPostInfo info = null;
    	int flag = 0;
    	public LoadImageCallback(LBbsPostInfo info, int flag)
    	{
    		this.info = info;
    		this.flag = flag;
    	}
		@Override
		public void loadedImage(Bitmap bm) 
		{
			if(info != null)
			{
	    		if(bm == null)
	    		{
	    			if(flag == 0)
	    			{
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
	    			if(flag == 0)
	    			{
	    				info.tx = bmp;
	    			}
	    			else
	    			{
	    				info.img = bmp;
	    			}
	    		}
	    		updateUiHandler.post(new Runnable()
	    		{
					@Override
					public void run() 
					{
						if(lbbsPostAdapter != null)
						{
							lbbsPostAdapter.notifyDataSetChanged();
						}
					}
	    		});
    		}
		}
    }
}
