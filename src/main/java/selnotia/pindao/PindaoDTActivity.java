/*
 * Android home screen that shows the user's channels as a grid of life channels and a list of
 * huashuo channels grouped into distance bands around the last known location. Setup in onCreate
 * is deferred twice. After 50 ms it builds the image helper, cache and parser, shows the cached
 * list, asks the cache for a fresh network list, sizes grid items and wires the widgets. After a
 * further 200 ms it fetches per-channel news counts and the recommended-channel count. The field
 * list is the shared master data: cache reloads, the network callback, onResume and the broadcast
 * receiver all replace it, and refreshData rebuilds both views from it. The static flags
 * Configure.isPopMenu and Configure.isEditing carry popup and edit state.
 */
package selnotia.pindao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ljp.laucher.util.Configure;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserHomeActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfoCacher.LoadNetworkPindaoListCallback;
import selnotia.util.GPSTool;
import selnotia.util.ListViewUtils;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.NetStatusUtil;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.FastPostButton;
import selnotia.widget.HuashuoMainImagePreview;
import selnotia.widget.HuashuoMainImagePreview2;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*   首页面
 * 
 * 1. 分为生活频道和画说频道两块内容

 * */

public class PindaoDTActivity extends SelnotiaBaseActivity  
						implements CSShareLayout.CSShareLinsenter, 
						PindaoInfoCacher.ImageChangeLisenter,
						HuashuoMainImagePreview.LoadDataFinished ,
						HuashuoMainImagePreview2.LoadDataFinished  {

	public static String tag = "PindaoDTActivity-TAG";
	
	/**
	 * Used three ways: as the grid's column count, as the divisor for item width in initData, and
	 * for rounding rows up in setLifeGridView.
	 */
	public static final int GRID_COLUMN = 4;  // 每行的格子数
    ScreenUtil screenUtil = null;
    TextView pdTips = null;
    PopupWindow popMenu = null;
    View mainImgPostView = null;

    PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null; 
	
	/**
	 * Master channel list. It is null until the deferred setup reads the cache, and it is replaced
	 * wholesale, never merged, by every later load.
	 */
	ArrayList<PindaoInfo> list = null;
	
	/**
	 * Filtered views of list, rebuilt on each refresh. Grid click positions index lifePdList, so
	 * it must match the adapter built alongside it.
	 */
	ArrayList<PindaoInfo> lifePdList = null;
	ArrayList<PindaoInfo> huashuoPdList = null;
	
	View lifepdArea = null;
	GridView lifepdGrid = null;
	
	ListView pdListView = null;

	CommCutImgUtil imgUtil = null;
	PindaoTjPdUtil tjpd = null;
	
	TitleLayout titleLayout = null;

	/**
	 * Set by checkStatus. While false, getHuashuoPdDtData treats every channel as distance 0, so
	 * all of them fall into the first band.
	 */
	boolean bLogined = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.pindao_main2);
        
        MyLog.d(tag, "udid:" + ibg_udid);

        initTitleArea();
        
        // Registered here and unregistered in onDestroy.
        this.bindBroadcastReceiver();

        lifepdArea = findViewById(R.id.lifepd_tips_area);
        
    	//lifepd-area  visible 
        if(lifepdArea != null && !getResources().getBoolean(R.bool.pindao_dt_lifepd_list)){
        	lifepdArea.setVisibility(View.GONE);
        }
		
        // Everything below runs 50 ms later on the main thread. Until then pindaoCache, imgUtil
        // and the views are null, which is why onResume and the receiver check pindaoCache for
        // null.
        new Handler().postDelayed(
				new Runnable(){

					@Override
					public void run() {
						

				        imgUtil = new CommCutImgUtil(PindaoDTActivity.this,
				        		120,
				        		120);
				        // The default drawable is set before the cacher is constructed, so the
				        // cacher receives a helper that already holds it.
				        imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_nature);
				        
						pindaoCache = new PindaoInfoCacher(PindaoDTActivity.this, 
								db_handler, 
								imgUtil, true, loadPindaoListCallback,
								PindaoDTActivity.this);


						pindaoParser = new PindaoInfoParser(PindaoDTActivity.this);


			        	// The cached list is shown at once. The fresh list requested next comes
			        	// back through loadPindaoListCallback, which replaces list and refreshes
			        	// both views.
			        	list = pindaoCache.getPindaoListFromCache();
			        	pindaoCache.getNewPindaoList();

			        	// initData must run before initWidget, because setLifeGridView sizes the
			        	// grid from Configure.itemHeight, which initData computes.
			        	initData();

						initWidget();

						checkStatus();
						
						new Handler().postDelayed(new Runnable(){

							@Override
							public void run() {
							    getPindaoNews();
							    
							    tjpd = new PindaoTjPdUtil(PindaoDTActivity.this, showTjPdCnt);
							    tjpd.queryTjPdCnt();
							}
							
						}, 200);
					}
				}, 50);

    }

    /* 获取用于统计当前页的信息
     * 
     **/
    @Override
    public PortalInfo getPortalInfo(){
    	// Returns null until initTitleArea has assigned titleLayout.
    	return this.titleLayout == null ? null : CSInnerPage.getPortalInfo("频道");
    }
    
    /*  初始化标题栏 */
    void initTitleArea(){
    	titleLayout = (TitleLayout)this.findViewById(R.id.title_area);

		titleLayout.
		setTitle("  " + this.getString(R.string.app_name) + "，" + this.getString(R.string.app_pdesc));

		titleLayout.setShareListener(this);

        getIntent().getBooleanExtra("user_start", false);
        titleLayout.setVisiable(true, false, true);
        titleLayout.showSlidingMenuBtn();
        
        titleLayout.setRefreshDrawable(R.drawable.pindao_more_bg_selector);
        // The title bar's refresh button is reused as the menu button; each tap toggles the popup.
        titleLayout.setRefreshListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showPopMenu();
			}
        	
        });
        
        titleLayout.setVisiable(true, false, false);
	}
	

    /* 初始化popmenu */
    void initPopMenu(){
    	// Built lazily on first use and reused afterwards.
    	if(popMenu == null){
    		View contentView = LayoutInflater.from(this).inflate(R.layout.pindao_pop_menu, null);

    		// The popup is non-focusable, so it is closed from onTouchEvent, onPause, the back-key
    		// listener, a menu click or a second tap on the menu button.
    		popMenu = new PopupWindow(contentView, ScreenUtil.dip(this, 130), ScreenUtil.dip(this, 190), false);
    		popMenu.setFocusable(false);
    		
    		// labelIds and clses are parallel arrays: label i opens clses[i]. The fourth entry is
    		// null, which makes PopMenuClicker switch to edit mode instead of starting an
    		// activity.
    		int[] labelIds = {R.id.label1, R.id.label2, R.id.label3, R.id.label4};
    		Class<?>[] clses = {UserHomeActivity.class, PindaoHuashuoCreatorActivity.class, PindaoJiaHuashuoActivity.class, null};
    		View[] labels = new View[labelIds.length];
    		for(int i=0; i<labels.length; i++){
    			labels[i] = contentView.findViewById(labelIds[i]);
    			labels[i].setOnClickListener(new PopMenuClicker(clses[i]));
    		}

    		contentView.findViewById(R.id.root_view).setOnKeyListener(new OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_DOWN 
							&& keyCode == KeyEvent.KEYCODE_BACK){
						Configure.isPopMenu = false;
						popMenu.dismiss();
					}
					// Returning false lets the back key continue through normal handling after the
					// popup is closed.
					return false;
				}
    			
    		});
    	}
    }

    /* 显示/隐藏popmenu */
    void showPopMenu(){
    	initPopMenu();

        // Configure.isPopMenu is kept equal to the popup's showing state on every path.
        if (!popMenu.isShowing()) {
        	Configure.isPopMenu = true;
        	popMenu.showAsDropDown(titleLayout.getRefreshBtn());
        } else {
        	Configure.isPopMenu = false;
        	popMenu.dismiss();
        }
    }

    /* 设置状态 */
    public void showStatus(String tips){
    	// Null tips are ignored. The click action is picked by matching the text. The login tip
    	// must start with its phrase (index 0), while the network and recommended tips may contain
    	// theirs anywhere.
    	if(tips != null){
    		if(pdTips == null){
    			pdTips = (TextView)this.findViewById(R.id.pindao_tips);
    		}
    		pdTips.setText(tips);
    		pdTips.setVisibility(View.VISIBLE);
    		pdTips.setGravity(Gravity.CENTER);
    		
    		if(tips.indexOf("您尚未登录") == 0){
    			pdTips.setOnClickListener(new OnClickListener(){

        			@Override
        			public void onClick(View v) {
     		           Intent intent = new Intent(PindaoDTActivity.this, UserLoginActivity.class);
     		           PindaoDTActivity.this.startActivity(intent);
     		           pdTips.setVisibility(View.GONE);
        			}    				
    			});
    		} else if(tips.indexOf("无法联网") >= 0){
    			pdTips.setOnClickListener(new OnClickListener(){

        			@Override
        			public void onClick(View v) {
        				// Opens the system wireless settings through the platform action string.
        				Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
     		           	PindaoDTActivity.this.startActivity(intent);
     		           	pdTips.setVisibility(View.GONE);
        			}    				
    			});
    		} else if(tips.equals(getString(R.string.lbbs_edit_pindao_list))){
    			pdTips.setOnClickListener(new OnClickListener(){

        			@Override
        			public void onClick(View v) {
        				onBackPressed();
        			}    				
    			});
    		} else if(tips.indexOf("推荐频道") >= 0){
    			pdTips.setOnClickListener(new OnClickListener(){

        			@Override
        			public void onClick(View v) {
        				Intent intent = new Intent(PindaoDTActivity.this, PindaoTjActivity.class);
        				startActivity(intent);
        				pdTips.setVisibility(View.GONE);
        			}    				
    			});
    		}
    	}
    }
    
    /*  隐藏状态显示 */
    void removeStatus(){
    	if(pdTips != null){
    		pdTips.setVisibility(View.GONE);
    	}
    }
    
    /**
     * All tips share one TextView, so later calls overwrite earlier ones. When several conditions
     * hold, the priority is editing, then no network, then not logged in.
     */
    void checkStatus(){
    	bLogined = checkLogined();
        if(!bLogined){
        	showStatus("您尚未登录，登录后体验所有功能");
        } else{
        	removeStatus();
        }
        
        // A state of -1 from NetStatusUtil is treated as having no network.
        if(-1 == NetStatusUtil.getNetworkState(this)){
        	showStatus("无法联网，请设置网络连接");
        }
        
        if(Configure.isEditing){
        	showStatus(this.getString(R.string.lbbs_edit_pindao_list));
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Any touch that reaches the activity closes an open popup menu.
    	if(popMenu != null){
    		if(popMenu.isShowing()){
    			Configure.isPopMenu = false;
    			popMenu.dismiss();
    		}
    	}
    	return super.onTouchEvent(ev);
    }
    
    
    
    /*  初始化当前页对象 */
    public void initWidget(){

    	//生活频道  - 添加新频道
    	View addLifePdView = findViewById(R.id.lifepd_add);
    	addLifePdView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(PindaoDTActivity.this, PindaoJiaLifeFuncActivity.class);
				startActivity(i);
			}
    		
    	});

    	// The grid must be looked up before setLifeGridView, which dereferences lifepdGrid.
    	lifepdGrid = (GridView)findViewById(R.id.lifepd_gridview);
        setLifeGridView();
        
    	//画说频道  - 添加新频道
    	View addPdView = findViewById(R.id.huashuo_pd_add);
    	addPdView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(PindaoDTActivity.this, PindaoJiaHuashuoActivity.class);
				startActivity(i);
			}
    		
    	});
    	
    	pdListView = (ListView)findViewById(R.id.huashuo_pd_list);
        setPdListView();
        
        //-------------- 获取焦点  ------------------
        final View firstPoint = this.findViewById(R.id.first_point);
        firstPoint.setFocusable(true);
        firstPoint.setFocusableInTouchMode(true);
        firstPoint.requestFocus();
        
        //------------------  推荐频道  ------------------
        View tjPdTips = findViewById(R.id.huashuo_tj_pd);
        tjPdTips.setOnClickListener(new OnClickListener(){

        	@Override
			public void onClick(View v) {
				Intent intent = new Intent(PindaoDTActivity.this, PindaoTjActivity.class);
				intent.putExtra("user_start", true);
				startActivity(intent);
			}
        	
        });

        //----------快捷发帖按钮----------
        View fastSay = findViewById(R.id.fast_post_btn);
        final FastPostButton fastBtn = (FastPostButton)findViewById(R.id.fast_post);
        // The quick-post dialog is prepared 3 seconds after the widgets are set up, through
        // uiUpdateHandler.
        uiUpdateHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				fastBtn.initDialog();
			}
        	
        }, 3000);
        
        fastSay.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				fastBtn.showFastSelectPindaoDialog();
			}
        	
        });
        
        //------------------ 创建原创频道 ------------------
        View createPdBtn = this.findViewById(R.id.create_pd_btn);
        createPdBtn.setOnClickListener(new OnClickListener(){

        	@Override
			public void onClick(View v) {
				Intent i = new Intent(PindaoDTActivity.this, PindaoHuashuoCreatorActivity.class);
				PindaoDTActivity.this.startActivity(i);
			}
        	
        });
    }


    /*
     * 加载数据完成后的回调函数
     * */
    LoadNetworkPindaoListCallback loadPindaoListCallback = 
    		new LoadNetworkPindaoListCallback(){
        
        // Called when the cache finishes a network load. It replaces list, recomputes sizes and
        // rebuilds both views, then toasts that cloud sync succeeded.
        public void loadFinished(ArrayList<PindaoInfo> list){
			PindaoDTActivity.this.list = list;
			MyLog.d(tag, "LoadNetworkPindaoListCallback list-size:" + list.size());
			initData();
			refreshData();
        	Toast.makeText(PindaoDTActivity.this, "云同步频道列表成功", Toast.LENGTH_SHORT).show();
        }

	};
	
	/*   更新频道的cnt(新say)  和  feeds num (新帖，转发)
	 *   
	 **/
	boolean updatePindaoCnt(JSONObject json, String id, int cnt, int fcnt, String title, String img_id, String jsonStr){
		// Finds the first huashuo channel whose id equals id. It stores cnt and fcnt on it
		// unconditionally and returns true only if the title, image id or coordinates changed.
		// Example: same title and img_id, incoming lng 116.40 against stored 116.39 gives loc_ch
		// true, so param is rewritten and the method returns true. A missing coordinate on either
		// side reads as 0.
		boolean bRet = false;
		
		for(int i=0; i<list.size(); i++){
			PindaoInfo info = list.get(i);
			if(this.pindaoParser.isHuashuoPd(info.kind) && info.id != null && info.id.equals(id)){
				info.news_num = cnt;
				info.feeds_num = fcnt;
								
				MyLog.d(tag, "info.news_num: " +  cnt);
				
				double gps_lng = getJsonDouble(json, "lng");
				double old_lng = getJsonDouble(info.param, "lng");
				
				double gps_lat = getJsonDouble(json, "lat");
				double old_lat = getJsonDouble(info.param, "lat");
				
				// A null stored title or image id always counts as changed.
				boolean val_ch = (info.title == null || !info.title.equals(title));
				boolean img_ch = (info.img_id == null || !info.img_id.equals(img_id));
				boolean loc_ch = (gps_lng != old_lng || gps_lat != old_lat);				
				
				bRet = img_ch || loc_ch || val_ch;
				
				if(bRet){
					// Null incoming values leave the stored title and image id in place, even
					// though the change flags are already set.
					if(title != null){			
						info.title = title;
					}
					if(img_id != null){						
						info.img_id = img_id;
						
						// LoadImgFromNetwork is passed in so that a bitmap delivered later through
						// loadedImage replaces info.img for this channel.
						info.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id,  new LoadImgFromNetwork(info)));
					}
	
					if(gps_lng != old_lng || gps_lat != old_lat){
						try{
							// Failures from put are swallowed, so a failed coordinate write leaves
							// the old values without stopping the update.
							info.param.put("lng", gps_lng);
							info.param.put("lat", gps_lat);
						} catch(Exception ex){}
					}
				}
				// Only the first matching channel is updated; later entries with the same id keep
				// their old counts.
				break;
			}
		}
		
		return bRet;
	}
	
	
	/**
	 * Cache callback for a changed channel image; both adapters are told to redraw.
	 */
	@Override
	public void imageChanged(PindaoInfo info) {
		MyLog.d(tag, "into imageChanged:" + (info != null ? info.title : null));
		
		this.notifyDataChanged();
	}
	
	/**
	 * The null checks allow calls before initWidget has created the views or set their adapters.
	 */
	void notifyDataChanged(){
        if(lifepdGrid != null){
        	PindaoDTAdapter adapter = ((PindaoDTAdapter)lifepdGrid.getAdapter());
        	if(adapter != null){
                adapter.notifyDataSetChanged();
        	}
        }
        
        if(pdListView != null){
        	PindaoDtListAdapter adapter = ((PindaoDtListAdapter)pdListView.getAdapter());
        	if(adapter != null){
        		adapter.notifyDataSetChanged();
        	}
        }
	}
	
	/**
	 * Returns 0 for a null object, null key, absent key or non-numeric value. A missing coordinate
	 * is therefore indistinguishable from a real 0.
	 */
	double getJsonDouble(JSONObject json, String key){
		double d = 0;
		
		if(json != null && key != null){
			if(json.has(key)){
				try{
					d = json.getDouble(key);
				}catch(Exception ex){}
			}
		}
		
		return d;
	}
	
	/**
	 * Posts the uid to the news URL. processResult updates counts per channel; if any title, image
	 * or location changed, it marks the cache list invalid and saves it to the network, then
	 * rebuilds the distance list. updateUi rebuilds both views from the cache.
	 */
	void getPindaoNews(){
		NetApi api = new NetApi(this);
		api.setListener(new NetApi.NetApiListener(){

			@Override
			public boolean updateUi(JSONObject json) {
				refreshData();
				return false;
			}

			@Override
			public boolean processResult(JSONObject json) {
				if(json != null){
					boolean bNeedInvalid = false;
					
					try{
						// Expects {"ret":true,"list":[{"kind_id","cnt","title","img_id", optional
						// "fcnt","lng","lat"}]}. If a required field is missing, the outer catch
						// abandons the remaining items, but items already applied stay updated.
						if(json.getBoolean("ret")
								&& json.has("list")){
							JSONArray list = json.getJSONArray("list");
							if(list != null && list.length() > 0){
								for(int i=0; i<list.length(); i++){
									JSONObject tmp = list.getJSONObject(i);
									
									String kind_id = tmp.getString("kind_id");
									int cnt = tmp.getInt("cnt");
									// fcnt is optional and defaults to 0 when absent or
									// unreadable.
									int fcnt = 0;
									try{
										fcnt = tmp.getInt("fcnt");
									}catch(Exception ex){}
									
									String title = tmp.getString("title");
									String img_id = tmp.getString("img_id");
									
									boolean bNeedInvalid0 = updatePindaoCnt(tmp, kind_id, cnt, fcnt, title, img_id, tmp.toString());
									
									if(bNeedInvalid0){
										MyLog.d(tag, "need invalide pindao-item:title:" + title + " img_id:" + img_id);
									}
									
									// A single changed item is enough to force the save below.
									bNeedInvalid = bNeedInvalid0 || bNeedInvalid;
								}
							}
						}else{
							MyLog.d(tag, "getPindaoNews-processResult-json:" + json);
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				
					if(bNeedInvalid){
						pindaoCache.invalidPindaoList(PindaoDTActivity.this.list);
						pindaoCache.savePindaoListToNetWork();
					}
					
					setPdListView();
				}
				
				return false;
			}

			@Override
			public void preLoad() {
				
			}
			
		});
		
		// The uid sent is the ibg_udid value stored in the local database.
		api.postApi(R.string.pindao_news_url, new Object[]{"uid", db_handler.queryOnlyValue("ibg_udid")});
		
	}
	
	/* 是否已经登录 */
	boolean checkLogined(){
		// Counts as logged in only when a stored login_phone exists and equals the stored
		// ibg_udid. As a side effect it refreshes the inherited ibg_udid field.
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
        
        return udid != null && udid.equals(ibg_udid);
	}
	
	/*  刷新数据 */
	public void refreshData(){
        // list is replaced with the cache's current list before both views are rebuilt, so the
        // grid and the distance list see the same data.
        list = pindaoCache.getPindaoList();
        
        setLifeGridView();
        
        setPdListView();
    }
    
	/* 初始化data */
	public void initData(){

        // Turns a null list into an empty one, so later loops over list do nothing instead of
        // failing.
        if(list == null)
        	list = new ArrayList<PindaoInfo>();
        
        // Configure.init runs before Configure.screenWidth and screenHeight are read below.
        Configure.init(this);
        
        screenUtil = new ScreenUtil(this);
        
        int lrSpace = screenUtil.dip(this.getResources().getInteger(R.integer.pindao_left_right_space_dp));

		View rootView=  (PindaoDTActivity.this).getWindow().findViewById(android.R.id.content);
        Rect scrollRect = new Rect();
        rootView.getWindowVisibleDisplayFrame(scrollRect);
        
        int margin = screenUtil.dip(this.getResources().getInteger(R.integer.pindao_item_margin_dp));

        int sub_val = screenUtil.dip(this.getResources().getInteger(R.integer.pindao_scroll_area_sub_dp));
        int apco_h = screenUtil.dip(this.getResources().getInteger(R.integer.pindao_page_height_dp));
        
        int huashuo_height = screenUtil.dip(this.getResources().getInteger(R.integer.huashuo_tabwidget_height));
        
        int i = Configure.screenHeight - screenUtil.dip(this.getResources().getInteger(R.integer.comm_title_height)) - screenUtil.dip(huashuo_height) 
        		- lrSpace * 2 - sub_val - apco_h;

        int scrollViewW = Configure.screenWidth - lrSpace * 2;

        // Example: with scrollViewW 680 px and dip(10) = 20 px (density 2), 680 / 4 = 170 minus 20
        // gives width 150. Height is 150 + dip(40) = 230.
        Configure.itemWidth = (int)((double)scrollViewW / GRID_COLUMN) - ScreenUtil.dip(this, 10);
        Configure.itemHeight = Configure.itemWidth + ScreenUtil.dip(this, 40);
        
        MyLog.d(tag, "item-w:" + Configure.itemWidth + "  h:" + Configure.itemHeight);
        
        MyLog.d(tag, "screen-w:" + Configure.screenWidth+"  h:" + Configure.screenHeight);
    }
    
	/* 缓存gps信息 */
    double gps_lng = 0, gps_lat = 0;
    /**
     * Static, so the value survives across instances of this activity.
     */
    static boolean bCheckLocFlag = false;
    String loc_addr = null;
    
    /**
     * Loads coordinates and address from application-wide values. A missing, null or wrongly typed
     * value only logs, and the field keeps its previous value (0 at first). If both coordinates
     * are still near zero, the last values saved in the database are used instead.
     */
    void getLocInfo(){
    	SelnotiaApplication app = (SelnotiaApplication)getApplication();
        try{
           gps_lng = (Double)app.get("gps_lng");
        } catch(Exception ex){
        	MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }

        try{
            gps_lat = (Double)app.get("gps_lat");
            } catch(Exception ex){
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
            }

        try{
            loc_addr = (String)app.get("loc_addr");
        } catch(Exception ex){
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
            }

        // Example: lng 0.05 and lat 0.03 sum to 0.08, which is below 0.1, so the database fallback
        // runs.
        if(Math.abs(gps_lng) + Math.abs(gps_lat)<0.1){
            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
            
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");

            double d_lng = 0.0;
            double d_lat = 0.0;
            // A database string that is not numeric parses as 0 rather than throwing.
            if(MyFormat.isDouble(str_lng)){
            	d_lng = Double.parseDouble(str_lng);
            }
            if(MyFormat.isDouble(str_lat)){
            	d_lat = Double.parseDouble(str_lat);
            }
            loc_addr = db_handler.queryOnlyValue("loc_addr");
            
            // The fields are overwritten only when both database strings exist.
            if(str_lng != null && str_lat != null){
                gps_lng = d_lng;
                gps_lat = d_lat;
                // The literal text "null", or an address shorter than 3 characters, is replaced by
                // "未知地点".
                if(loc_addr == null || loc_addr.equals("null") || loc_addr.length()<3){
                    loc_addr = "未知地点";
                }
                String towerInfo = loc_addr + "("+MyFormat.getDoubleScaleVal(d_lng, 2)+","+MyFormat.getDoubleScaleVal(d_lat, 2)+")";

                if(!bCheckLocFlag){
                }
                bCheckLocFlag = true;
            }
        }

        String locInfo;
        if(loc_addr == null || loc_addr.equals("null") || loc_addr.length()<3){
            locInfo = "未知地点";
        } else{
            locInfo = loc_addr;
        }
        String towerInfo = locInfo + "("+MyFormat.getDoubleScaleVal(gps_lng, 3)+","+MyFormat.getDoubleScaleVal(gps_lat, 3)+")";
    }

    
    /*  根据类型从数据集中获取对象 
     * 
     */
    public ArrayList<PindaoInfo> getDataByType(String k){
        // Filters by exact kind. ""+k turns a null k into "null", and a channel with a null kind
        // never matches.
        ArrayList<PindaoInfo> ret = new ArrayList<PindaoInfo>();
        
        for(int i=0; list != null && i<list.size(); i++){
            PindaoInfo p = list.get(i);

            if((""+k).equals(p.kind)){
                ret.add(p);
            }
        }
        return ret;
    }

    /*  设置生活频道的GridView参数
     * 
     */
    public void setLifeGridView(){
        lifepdGrid.setNumColumns(GRID_COLUMN);
        lifepdGrid.setHorizontalSpacing(0);
        lifepdGrid.setVerticalSpacing(0);
		
    	lifePdList = this.getDataByType("life_pd");
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)lifepdGrid.getLayoutParams();
        // Rounds the row count up: 9 channels give (9 + 3) / 4 = 3 rows times itemHeight, and 0
        // channels give height 0.
        l.height = (lifePdList.size() + GRID_COLUMN - 1) / GRID_COLUMN * Configure.itemHeight;
        
        lifepdGrid.setLayoutParams(l);
        lifepdGrid.setAdapter(new PindaoDTAdapter(this, lifePdList, this.pindaoParser));
        
        lifepdGrid.setOnItemClickListener(new OnItemClickListener(){


            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // position indexes lifePdList, which is reassigned together with the adapter on
                // every call of this method.
                PindaoInfo info = lifePdList.get(position);
                Intent i = pindaoParser.getPindaoInfoIntent(info);
                
                // The new-item count is cleared and both views rebuilt even when the parser
                // returns no intent.
                info.news_num = 0;
                refreshData();

                if(i != null){
                    PindaoDTActivity.this.showLoadDialog();
                    PindaoDTActivity.this.startActivity(i);
                    PindaoDTActivity.this.delayHideLoadDialog();
                }
            }
        });
        
        lifepdGrid.setSelector(R.anim.grid_light);
    }
    
    /**
     * Keeps channels whose rounded distance len satisfies minLen < len <= maxLen, in the same
     * units as the bands in setPdListView. (long)(0.5 + d) rounds to nearest, so 999.6 becomes
     * 1000. A channel without coordinates throws inside the try, and its len stays 0.
     */
    ArrayList<PindaoInfo> getHuashuoPdDtData(ArrayList<PindaoInfo> list, int minLen, int maxLen){
    	ArrayList<PindaoInfo> ret = new ArrayList<PindaoInfo>();
    	
        for(int i=0; list != null && i<list.size(); i++){
            PindaoInfo info = list.get(i);
            
            long len = 0;
            
            try{
                len = (long)(0.5 + GPSTool.calcDistance(info.param.getDouble("lng"), info.param.getDouble("lat"), gps_lng, gps_lat));
                if(!bLogined){
                	len = 0;
                }
            } catch(Exception ex){}

            if(len <= maxLen && len > minLen){
            	ret.add(info);
            }
        }
        
        return ret;
    }
    
    public void setPdListView(){
    	// Runs on the UI thread first, so the gps fields are set before the background thread
    	// reads them.
    	this.getLocInfo();

    	new BackgroundProcessor(
    			
    			new Runnable(){

					@Override
					public void run() {
				        huashuoPdList = PindaoDTActivity.this.getDataByType("huashuo_pd");
				        
				        ArrayList<PindaoDtListInfo> dtList = new ArrayList<PindaoDtListInfo>();
				        
				        // Starts at -1 so a distance of 0 is inside the first band.
				        int maxLen = -1;
				        
				        
				        // The bands are (-1,1000], (1000,10000], (10000,50000], (50000,300000] and
				        // (300000,MAX]. Band i takes label tips[i]. Example: a channel at 4200
				        // falls in band 1, labelled "1km", with maxDistance 10000.
				        int[] lens = {1000, 10000, 50000, 300000, Integer.MAX_VALUE};
				        String[] tips = {"离我0m", "1km", "10km", "50km", "300km", ">300km"};
				        
				        PindaoDtListInfo info = null;
				        for(int i=0; i<lens.length; i++){
				        	int minLen = maxLen;
				        	maxLen = lens[i];
				        	
				        	info = new PindaoDtListInfo();
				        	info.tips = tips[i];
				        	info.maxDistance = maxLen;
				        	info.data = getHuashuoPdDtData(
				        			huashuoPdList, minLen, maxLen);
				        	
				        	// Empty bands are left out of the list entirely.
				        	if(info.data != null && info.data.size() > 0){
				        		dtList.add(info);
				        	}
				        	
				        }

				        // The adapter is set through the main-thread handler because views must
				        // not be touched from the BackgroundProcessor thread. The list height is
				        // then set from its children.
				        uiUpdateHandle.post(
								new Runnable(){

									@Override
									public void run() {
										pdListView.setAdapter(new PindaoDtListAdapter(
								                PindaoDTActivity.this, dtList, pindaoParser, screenUtil));
								        ListViewUtils.setListViewHeightBasedOnChildren(pdListView);
									}
							});
					}
    				
    			}
    			
    			).start();
	}
    
    /**
     * Both handlers are created with the activity on the main thread. This one delays the
     * quick-post setup; uiUpdateHandle posts the distance-list adapter.
     */
    final Handler uiUpdateHandler = new Handler();
    
    final Handler uiUpdateHandle = new Handler();
    
    /**
     * The first onResume directly follows onCreate. A reload happens only from the second resume
     * on, and only if the cache reports a modification.
     */
    int iResumeCnt = 0;
    @Override
    public void onResume(){
    	   	
    	MyLog.d(tag, "onResume()");
        
        super.onResume();
        
        checkStatus();

        iResumeCnt ++;
        
        if(pindaoCache != null){
        	MyLog.d(tag, "onResume  pindaoList-isModifyed:" + pindaoCache.isModifyed());
        	
            if(iResumeCnt > 1 && pindaoCache.isModifyed()){
            	MyLog.d(tag, "onResume():refresh-data!");
            	
            	list = pindaoCache.getPindaoListFromCache();
            	MyLog.d(tag, "onResume list-size:" + list.size());
            	this.initData();
            	this.refreshData();
            	
            	this.pindaoCache.savePindaoListToNetWork();
            	
            	this.getPindaoNews();
            }
    	}
    }
    
    @Override
    public void onPause(){

        // The popup is closed and its flag cleared when the activity leaves the foreground.
        if(popMenu != null){
        	Configure.isPopMenu = false;
            popMenu.dismiss();
        }
        
        super.onPause();
    }
    
	/* 监听函数相关 */
	String PINDAO_ACTION = null;
	/**
	 * PINDAO_ACTION is filled in bindBroadcastReceiver before registration; onReceive compares
	 * incoming actions against it.
	 */
	BroadcastReceiver receiver = new MyBroadcastReceiver();
	void bindBroadcastReceiver(){
		   //-----  添加广播接收者   -------   接收 频道列表需要刷新的 intent 信息
        PINDAO_ACTION = this.getResources().getString(R.string.pindao_list_need_refresh);
        IntentFilter filter = new IntentFilter(PINDAO_ACTION);  
        this.registerReceiver(receiver, filter);
	}
    
    @Override
    public void onDestroy(){
        MyLog.d(tag, "into onDestroy()");
        
        try{
        	// Both calls share one try block, so an exception from either is printed and
        	// destruction continues.
        	this.unregisterReceiver(receiver);

			((HuashuoMainImagePreview2)findViewById(R.id.post_img_preview)).stopAutoView();

        } catch(Exception ex){
        	ex.printStackTrace();
        }
        
        super.onDestroy();
    }
    
    /****************    监听函数相关    ****************/
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent != null){
        		String action = intent.getAction();
        		if(action != null && action.equals(PINDAO_ACTION)){
        			String op = intent.getStringExtra("op");
        			// op "back" closes the page. Any other op, or none, reloads from the cache as
        			// onResume does and re-checks status, but only once pindaoCache exists.
        			if(op != null && op.equals("back")){
        				onBackPressed();
        			}else{
	                 	if(pindaoCache != null){
	    	            	list = pindaoCache.getPindaoListFromCache();
	    	            	MyLog.d(tag, "onResume list-size:" + list.size());
	    	            	initData();
	    	            	refreshData();
	    	            	
	    	            	pindaoCache.savePindaoListToNetWork();
	    	                
	    	                getPindaoNews();
	    	                
	    	                checkStatus();
	                 	}
        			}
        		}
        	}
        }
    };
    
	    /* 推荐频道  */
	    PindaoTjPdUtil.TjPdCntCallback showTjPdCnt = new PindaoTjPdUtil.TjPdCntCallback(){

			@Override
			public void run(int cnt) {
		        // Zero or negative counts show no tip.
		        if(cnt > 0){
		        	showStatus("新增" + cnt + "个推荐频道，点击查看");
		    	}
			}
	    	
	    };
	    
    /**
     * Holds one channel, so an image loaded asynchronously is assigned back to that channel.
     */
    class LoadImgFromNetwork implements SelnotiaLoadImageCallback{
    	PindaoInfo info  = null;
    	public LoadImgFromNetwork(PindaoInfo info){
    		this.info = info;
    	}
    	
		@Override
		public void loadedImage(Bitmap tm) {
			if(info != null){
				// A null bitmap clears the channel's image instead of keeping the old one.
				if(tm == null){
					info.img = null;
				}else{
					info.img = new MyBitmapDrawable(tm);
				}
			}
		}
    }
    
    /**
     * Each menu label gets its own instance bound to one target class. The popup is dismissed
     * first. A null class turns on edit mode, which checkStatus shows again on later calls.
     */
    class PopMenuClicker implements OnClickListener{

    	Class<?> cls = null;
    	
    	public PopMenuClicker(Class<?> c){
    		cls = c;
    	}
    	
		@Override
		public void onClick(View v) {
			popMenu.dismiss();
			Configure.isPopMenu = false;
			
			if(cls != null){
		        Intent i = new Intent(PindaoDTActivity.this, cls);
		        startActivity(i);
			}else{
				Configure.isEditing = true;
				showStatus(getString(R.string.lbbs_edit_pindao_list));
			}
		}
		
    }

	/**
	 * color_line is hidden first and shown again only when the response has ret true. A null
	 * response or unreadable ret leaves it hidden.
	 */
	@Override
	public void ImgPostloadEnded(JSONObject json) {
		View view = this.findViewById(R.id.color_line);
		if(view != null){
			view.setVisibility(View.GONE);
			if(json != null){
				try{
					if(json.getBoolean("ret")){
						if(view != null){
							view.setVisibility(View.VISIBLE);
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs the wrapped Runnable once on a new thread. setPdListView starts a fresh one on every
	 * call.
	 */
	class BackgroundProcessor extends Thread{
		
		Runnable backRun = null;
		
		public BackgroundProcessor(Runnable run){
			backRun = run;
		}
		
		public void run(){
			backRun.run();
		}
	}
}
