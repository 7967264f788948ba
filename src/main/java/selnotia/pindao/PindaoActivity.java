/*
 * Shows the user's channels as a paged grid of tiles that can be dragged between pages, deleted,
 * edited, opened, and saved. The flat `list` is split into pages of six in `lists`, and each page
 * list backs its own DragGrid inside the ScrollLayout. The drag and page callbacks edit `lists`
 * directly. `reInitData` then flattens the pages back into `list` and repaginates them. State
 * shared with the grids goes through static `Configure` fields: current page, page count, edit
 * mode, popup state and the item being removed. Cache and network results replace `list`, and
 * server counts update titles, images and news counts.
 */
package selnotia.pindao;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ljp.laucher.util.Configure;
import com.ljp.laucher.util.DragGrid;
import com.ljp.laucher.util.ScrollLayout;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserHomeActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.net.NetApi;
import selnotia.util.MyLog;
import selnotia.util.NetStatusUtil;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.PageLinearLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoActivity extends SelnotiaBaseActivity implements CSShareLayout.CSShareLinsenter,PindaoInfoCacher.ImageChangeLisenter {

	public static String tag = "PindaoActivity-TAG";
	private DragGrid gridView;
	private LinearLayout linear;
	private ScrollLayout lst_views;
	
	Animation up;
	Animation down;
	TranslateAnimation left;
	TranslateAnimation right;
	
	LinearLayout.LayoutParams param;
	ScreenUtil screenUtil = null;
	PageLinearLayout pageNoView = null;
	
	TextView addPdText = null;
	TextView pdTips = null;
	PopupWindow popMenu = null;
	
	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;
	
	View redTips = null;
	
	/**
	 * One DragGrid per page, in page order; `removeViews` rebuilds it, and index i must line up
	 * with `lists.get(i)`.
	 */
	ArrayList<DragGrid> gridviews = new ArrayList<DragGrid>();
	/**
	 * Per-page item lists, each padded to PAGE_SIZE by initData. The page lists are cleared and
	 * refilled rather than replaced, so the adapters built on them in addGridView keep seeing
	 * current data.
	 */
	ArrayList<ArrayList<PindaoInfo>> lists = new ArrayList<ArrayList<PindaoInfo>>();
	/**
	 * Flat channel list in display order, without filler entries; this is what gets handed to the
	 * cache.
	 */
	ArrayList<PindaoInfo> list = new ArrayList<PindaoInfo>();

	int rockCount = 0;
	public static final int GRID_COLUMN= 3;
	public static final int PAGE_SIZE= 6;
	
	CommCutImgUtil imgUtil = null;
	
	/**
	 * Fallback minimum number of channels; the deferred setup in onCreate overwrites it from
	 * resources.
	 */
	int PINDON_MIN_SIZE = 2;
	
	PindaoTjPdUtil tjpd = null;
	
	TitleLayout titleLayout = null;
	
	/**
	 * Called with the list fetched by getNewPindaoList; it replaces the cached list, repaginates,
	 * and fully redraws all pages.
	 */
	PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback = new PindaoInfoCacher.LoadNetworkPindaoListCallback() {
		
		@Override
		public void loadFinished(ArrayList<PindaoInfo> list) {
			 PindaoActivity.this.list = list;
			 MyLog.d(PindaoActivity.tag, "LoadNetworkPindaoListCallback list-size:" + list.size());
			 initData();
			 PindaoActivity.this.dragGridItemListener.invalidViews(true, true, true);
			 
			 Toast.makeText(PindaoActivity.this, "云同步频道列表成功", Toast.LENGTH_SHORT).show();
		}
	};
	
	
	DragGrid.G_PageListener pageListener = new DragGrid.G_PageListener(){
		
		@Override
		public void page(int cases,int page) {
			
			// Case 0 is a page switch, and case 5 asks to delete the item at Configure.removeItem
			// on the current page.
			switch(cases){
				case 0:
					lst_views.snapToScreen(page);
					setCurPage(page);
					// Configure.isChangingPage is cleared 600 ms later, so another page change is
					// not handled while the snap is still running.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							Configure.isChangingPage = false;
						}
					}, 600);
					
					break;
					
				case 5:
					// getHaveValCnt counts only entries with both a title and a kind, so the add
					// placeholder and filler are not counted. With the minimum at 2 and 3 real
					// channels, a delete is allowed, and the next attempt is refused.
					if(getHaveValCnt(list) > PINDON_MIN_SIZE){
						
						PindaoInfo info = lists.get(Configure.curentPage).get(Configure.removeItem);
						
						// A channel is protected only if its kind is a common function channel and
						// its id is one of the initial title ids.
						if(info != null && PindaoInfoParser.isCommFuncPd(info.kind) && PindaoInfoParser.isInitTitleIds(PindaoActivity.this, info.id)){
							Toast.makeText(PindaoActivity.this, "不能删除功能性频道", Toast.LENGTH_LONG).show();
						}
						else{
							 lists.get(Configure.curentPage).remove(Configure.removeItem);
							
							 // The redraw is posted 10 ms later instead of being run inside the
							 // grid's callback. It repaginates and rebuilds the grids after the
							 // removal.
							 new Handler().postDelayed(new Runnable() {
								 public void run() {
									 PindaoActivity.this.dragGridItemListener.invalidViews(true, true, true);
								 }
							 }, 10);

						}
					}
					else{
						Toast.makeText(PindaoActivity.this, "至少关注"+PINDON_MIN_SIZE+"个频道", Toast.LENGTH_LONG).show();
					}
				
					break;
			}
		}

	};
	
	DragGrid.G_ItemChangeListener dragGridItemListener = new DragGrid.G_ItemChangeListener(){

		// Moves one item from page nowPge-cases, index reali, to page nowPge. When cases > 0 it
		// goes in after `position`, otherwise at `position`. For example, nowPge=1, cases=1,
		// reali=2, position=3 takes lists[0][2] and inserts it at lists[1][4]. Negative indices
		// mean no move.
		public void change(int nowPge,int reali, int position, int cases, DragGrid.MoveAllDataListener listener) {
			
			if(reali >=0 && position >= 0){
				
				PindaoInfo fromInfo = lists.get(nowPge-cases).remove(reali);
				
				if(cases >0){
					lists.get(nowPge).add(position + 1 ,fromInfo);
				}else{
					lists.get(nowPge).add(position ,fromInfo);
				}
				
				// The list is flattened and repaginated before the cache sees it, so the stored
				// order matches the pages. In edit mode the cache is left alone until save.
				PindaoActivity.this.reInitData();
				
				if(!Configure.isEditing)
					PindaoActivity.this.pindaoCache.invalidPindaoList(PindaoActivity.this.list);
				
				// The grid's follow-up is run only after the data has been repaginated, so it sees
				// the new layout.
				if(listener != null){
					listener.finished();
				}
			}
		}
		
		public int getHaveValCount() {
			// If the current page is out of range, this returns 0 rather than throwing.
			int iPos = Configure.curentPage;
			
			if(iPos >= Configure.countPages || iPos < 0)
				return 0;
				
			return ((PindaoAdapter)gridviews.get(iPos).getAdapter()).getHaveValCount();
		}

		public PindaoAdapter getAdapter(int iPage) {
			return (iPage < 0 || iPage >= Configure.countPages) ? null : ((PindaoAdapter)gridviews.get(iPage).getAdapter());
		}

		@Override
		public void setPindaoInfoUnvisiable(int iPage, int pos,
				boolean bVisiable) {
			// Out-of-range page or slot requests are ignored. The flag is stored as is in the
			// item's isDraging field.
			if(iPage < 0 || iPage >= Configure.countPages || pos < 0 || pos >= PAGE_SIZE)
				return;
			
			lists.get(iPage).get(pos).isDraging = bVisiable;	
					
		}

		@Override
		public void moveAllViews(int moveNum, int dropPosition) {
			int iPos = Configure.curentPage;
			gridviews.get(iPos).moveAllViews(moveNum, dropPosition);
		}

		@Override
		public void moveAllView(int dragPostion, int dropPosition) {
			int iPos = Configure.curentPage;
			gridviews.get(iPos).moveAllView(dragPostion, dropPosition);
		}

		@Override
		public void invalidViews(boolean bReInit, boolean bShow, boolean bClean) {
			
			// bReInit flattens and repaginates; bShow clears the isDraging flag on every real
			// item; bClean rebuilds every page grid. In all cases, every adapter is then notified.
			if(bReInit){
				PindaoActivity.this.reInitData();
			}
			
			if(bShow){
				for(int i = 0; i < list.size(); i++){
					list.get(i).isDraging = false;
				}
			}
			
			if(bClean){
				int curPage = Configure.curentPage;
				
				// Deletion can leave fewer pages than before, so the current page is clamped to
				// the last page before snapping to it.
				if(curPage >= Configure.countPages){
					curPage = Configure.countPages - 1;
				}
				
				PindaoActivity.this.refreshGridViews();
				
				PindaoActivity.this.removeViews();
				
				Configure.curentPage = curPage;
			
				PindaoActivity.this.lst_views.snapToScreen(curPage);
				
			}
			
			//重新加载
			for(int i = 0; i < gridviews.size(); i++){
				((PindaoAdapter)gridviews.get(i).getAdapter()).notifyDataSetChanged();		
			}
			
		}

		@Override
		public View getChildViewAt(int iPage,int dropPosition) {
			return (iPage < 0 || iPage >= Configure.countPages) ? null : gridviews.get(iPage).getChildAt(dropPosition);
		}

		@Override
		public void onEditPindao() {
			PindaoActivity.this.showStatus(getString(R.string.lbbs_edit_pindao_list));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.pindao_main);
		
		initTitleArea();
		
		bindBroadcastReceiver();
	
		// Setup is posted so that it runs after onCreate returns. Inside it the order matters: the
		// cache must exist before the list is read, initWidget must set pageNoView and Configure
		// before initData uses them, and initData must fill `lists` before addGridView reads each
		// page.
		new Handler().post(new Runnable(){

			
			@Override
			public void run() {
					
					PINDON_MIN_SIZE = getResources().getInteger(R.integer.pindao_list_min_size);
				
					imgUtil = new CommCutImgUtil(PindaoActivity.this, 150, 150);
					imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_nature);
					pindaoCache = new PindaoInfoCacher(PindaoActivity.this, db_handler, imgUtil, true,loadPindaoListCallback, PindaoActivity.this);
					pindaoParser = new PindaoInfoParser(PindaoActivity.this);

				    list = pindaoCache.getPindaoListFromCache();
					// Starts a network fetch, whose result comes back through
					// loadPindaoListCallback.
					pindaoCache.getNewPindaoList();
					
					initWidget();
					initData();
					
					for(int i=0;i<Configure.countPages;i++)
					{
						lst_views.addView(addGridView(i));
					}
					
					lst_views.setPageListener(new ScrollLayout.PageListener() {
						
						@Override
						public void page(int page) {
							PindaoActivity.this.setCurPage(page);
						}
					});
					
					// The news counts and the count of recommended channels are requested 200 ms
					// after the grids are built. By then onResume's checkLogined has set ibg_udid,
					// which the news request sends.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							getPindaoNews();
							
							tjpd = new PindaoTjPdUtil(PindaoActivity.this, showTjPdCnt);
							tjpd.queryTjPdCnt();
						}
					}, 200);
		}
	});

	}
	
	@Override
	public PortalInfo getPortalInfo(){

		// Returns null until initTitleArea has bound the title bar.
		if(titleLayout == null)
			return null;
		
		return CSInnerPage.getPortalInfo("频道");
	}
	
	void initTitleArea(){
		
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		
		titleLayout.setTitle("  "+getString(R.string.app_name)+"，"+getString(R.string.app_pdesc));
				
		titleLayout.setShareListener(this);
		
		boolean user_init = this.getIntent().getBooleanExtra("user_start", false);

		titleLayout.setVisiable(false, false, true);
		
		// The title bar's refresh button is reused as the button that opens and closes the popup
		// menu.
		titleLayout.setRefreshDrawable(R.drawable.pindao_more_bg_selector);
				
		titleLayout.setRefreshListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopMenu();
			}
		});
		
	}

	void initPopMenu(){
		
		// The popup is built once and reused. Each of the four labels is paired with the class at
		// the same index. The null fourth entry makes PopMenuClicker switch to edit mode instead
		// of starting an activity.
		if(popMenu == null){
			
			View contentView = LayoutInflater.from(this).inflate(R.layout.pindao_pop_menu, null);
			
			{
				popMenu = new PopupWindow(contentView, 
						ScreenUtil.dip(this, 130), 
						ScreenUtil.dip(this, 190), false);	
				
				popMenu.setFocusable(false);
				
				int[] labelIds = {R.id.label1,R.id.label2,R.id.label3, R.id.label4};
				
				Class<?>[] clses = {UserHomeActivity.class, PindaoHuashuoCreatorActivity.class
						,PindaoJiaHuashuoActivity.class, null};
				
				View[] labels = new View[labelIds.length];
				
				for(int i=0;i<labels.length;i++){
					labels[i] = (View)contentView.findViewById(labelIds[i]);
					
					labels[i].setOnClickListener(new PopMenuClicker(clses[i]));
				}
				
				contentView.findViewById(R.id.root_view).setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						
						// The key is not consumed (returns false), so the back press still reaches
						// the next handler after the popup closes.
						if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
							Configure.isPopMenu = false;
							popMenu.dismiss();
						}
						
						return false;
					}
				});
	
			}
			
		}
		
	}
	
	void showPopMenu(){
		
		initPopMenu();
		
		// Each call toggles the popup, and Configure.isPopMenu is kept in step with its
		// visibility.
		if(!popMenu.isShowing()){
			Configure.isPopMenu = true;
			popMenu.showAsDropDown(titleLayout.getRefreshBtn());
		}
		else{
			Configure.isPopMenu = false;
			popMenu.dismiss();
		}
		
	}
	
	public void showStatus(String tips){
	
		if(tips == null)
			return;
		
		// The tips view is looked up once, on first use.
		if(pdTips == null){
			pdTips = (TextView)findViewById(R.id.pindao_tips);
		}
		
		pdTips.setText(tips);
		
		pdTips.setVisibility(View.VISIBLE);
		
		pdTips.setGravity(Gravity.CENTER);
		
		// The click action depends on the tip text: a login prompt at the start opens login, a
		// no-network tip opens wireless settings, the edit label runs onBackPressed (which brings
		// up the save dialog), and a recommended-channel tip opens the recommendation list. Any
		// other text keeps the listener set earlier.
		if(tips.indexOf("您尚未登录") == 0){
			
			pdTips.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PindaoActivity.this, UserLoginActivity.class);
					startActivity(intent);
				}
			});
			
		}
		else if(tips.indexOf("无法联网") >= 0){
			
			pdTips.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				}
			});
			
		}
		else if(tips.equals(getString(R.string.lbbs_edit_pindao_list))){
			pdTips.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});	
		}
		else if(tips.indexOf("推荐频道") >= 0){
			pdTips.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PindaoActivity.this, PindaoTjActivity.class);
					startActivity(intent);
				}
			});
		}
		
		
	}
		
	void removeStatus(){
		if(pdTips != null){
			pdTips.setVisibility(View.GONE);
		}
	}
	
	void checkStatus(){
		
		// Each later showStatus call replaces the text, so the edit-mode tip wins over the
		// no-network tip, which wins over the login prompt.
		boolean bLogined = checkLogined();
		
		if(!bLogined){
			showStatus("您尚未登录，登录后体验所有功能");
		}
		else{
			removeStatus();
		}
		
		if(-1 == NetStatusUtil.getNetworkState(this)){
			showStatus("无法联网，请设置网络连接");
		}
		
		if(Configure.isEditing){
			showStatus(getString(R.string.lbbs_edit_pindao_list));
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Any touch that reaches the activity closes an open popup menu.
		if(popMenu != null && popMenu.isShowing()){
			Configure.isPopMenu = false;
			popMenu.dismiss();
		}
		
		return super.onTouchEvent(event);
	}

	public void initWidget() {
		
		screenUtil = new ScreenUtil(this);
	
		lst_views = (ScrollLayout)findViewById(R.id.views);
		
		MyLog.d(tag, "lst_views-w:"+lst_views.getLayoutParams().width+" h:"+lst_views.getLayoutParams().height);
		MyLog.d(tag, "lst_views-w:"+lst_views.getWidth()+" h:"+lst_views.getHeight());
	
		addPdText = (TextView)findViewById(R.id.add_pd);
		
		addPdText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PindaoActivity.this, PindaoJiaHuashuoActivity.class);
				startActivity(intent);
			}
		});
		
		pageNoView = (PageLinearLayout)findViewById(R.id.page_area);

		// Must run before the layout math below, which reads Configure.screenWidth and
		// screenHeight.
		Configure.init(this);

		Configure.itemListener = dragGridItemListener;
		Configure.pageListener = pageListener;

		param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		
		// A single spacing value is used for the left, right and top margins of every page grid.
		int lrSpace = screenUtil.dip(
				getResources().getInteger(R.integer.pindao_left_right_space_dp));

		param.rightMargin = lrSpace;
		param.leftMargin = lrSpace;
		param.topMargin = lrSpace;
		
		View rootView = getWindow().findViewById(android.R.id.content);  
		  
		Rect scrollRect = new Rect();  
		rootView.getWindowVisibleDisplayFrame(scrollRect);  
		
		screenUtil.dip(getResources().getInteger(R.integer.pindao_item_margin_dp));
		
		int subVal = screenUtil.dip(getResources().getInteger(R.integer.pindao_scroll_area_sub_dp));
		int pageHeight = screenUtil.dip(getResources().getInteger(R.integer.pindao_page_height_dp));
		int huashuoTabWidgetH = screenUtil.dip(getResources().getInteger(R.integer.huashuo_tabwidget_height));
		
		int listHeight =  Configure.screenHeight 
				- screenUtil.dip(getResources().getInteger(R.integer.comm_title_height))
				- screenUtil.dip(huashuoTabWidgetH) 
				- lrSpace * 2 - subVal - pageHeight;
		
		// Items are a third of the usable width, one per column; the height adds 34 dp for the
		// label. For example, a 720 px screen with 10 px margins gives 700/3 = 233 px wide and 233
		// px plus 34 dp tall.
		int scrollViewW = Configure.screenWidth - lrSpace * 2;
		
		{
			Configure.itemHeight = (int)((double)scrollViewW/3)+ScreenUtil.dip(this, 34);
			Configure.itemWidth = (int)((double)scrollViewW/3);
		}
		
		MyLog.d(tag, "lst_views: left:"+lst_views.getLeft()+" right:"+lst_views.getRight());
		MyLog.d(tag, "lst_views: top:"+lst_views.getTop()+" bottom:"+lst_views.getBottom());
		MyLog.d(tag, "lst_views: w:"+lst_views.getMeasuredWidth()+" h:"+lst_views.getMeasuredHeight());
		
	    int w = View.MeasureSpec.makeMeasureSpec(0,  
	                 View.MeasureSpec.EXACTLY);  
	     int h = View.MeasureSpec.makeMeasureSpec(0,  
	                 View.MeasureSpec.EXACTLY);  
	     lst_views.measure(w, h);  
			 
		MyLog.d(tag, "lst_views: w:"+lst_views.getMeasuredWidth()+" h:"+lst_views.getMeasuredHeight());
		
		MyLog.d(tag, "item-w:"+Configure.itemWidth+"  h:"+Configure.itemHeight);
		MyLog.d(tag, "screen-w:"+Configure.screenWidth+"  h:"+Configure.screenHeight);
		
		// gridView is set only after addGridView has run, so the existing pages are removed only
		// when widgets are set up again.
		if(gridView != null){
			lst_views.removeAllViews();
		}
		
		redTips = findViewById(R.id.red_tips);
		
		redTips.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(PindaoActivity.this, PindaoTjActivity.class);
				intent.putExtra("user_start", true);
				startActivity(intent);
				
			}
		});
		
	}

	boolean updatePindaoCnt(String id, int cnt,String title,String img_id){

		boolean bRet = false;
		
		for(int i=0; i < list.size(); i++){
			PindaoInfo info = list.get(i);
			// Only channels of the huashuo kind with a matching id are updated, and the first
			// match ends the search. The news count is always stored. The method returns true only
			// when the title or image id is missing or differs, so a change in count alone returns
			// false.
			if(PindaoInfoParser.isHuashuoPd(info.kind) && info.id != null && info.id.equals(id)){
				info.news_num = cnt;
				
				if(info.title == null || !info.title.equals(title) || info.img_id == null || !info.img_id.equals(img_id))
					bRet = true;
				
				if(bRet){
					if(title != null)
						info.title = title;
					
					if(img_id != null){		
						info.img_id = img_id;
						// Loads the new image by id. LoadImgFromNetwork replaces info.img when a
						// network load finishes.
						info.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id, new LoadImgFromNetwork(info)));
					}
				}
				
				break;
			}
		}
		
		return bRet;
	}
	
	
	@Override
	public void imageChanged(PindaoInfo info) {

		if(info == null)
			return;
		
		MyLog.d(tag, "into imageChanged:" + info.title);
		
		// Every page adapter is refreshed, since the entry could be on any page.
		for(int i=0; i < gridviews.size(); i++){
			if(gridviews.get(i) != null && gridviews.get(i).getAdapter() != null)
				((PindaoAdapter)gridviews.get(i).getAdapter()).notifyDataSetChanged();
		}

	}
	
	void getPindaoNews(){
		
		NetApi api = new NetApi(this);
		
		api.setListener(new NetApi.NetApiListener() {
			
			@Override
			public void preLoad() {
				
			}
			
			@Override
			public boolean updateUi(JSONObject json) {
				
				// Redraws all pages after the reply, whatever it contained.
				PindaoActivity.this.dragGridItemListener.invalidViews(true, true, true);
				
				return false;
			}
			
			@Override
			public boolean processResult(JSONObject json) {
				
				if(json != null){
					
					boolean bNeedInvalid = false;
					
					try{
						
						JSONArray list = json.getJSONArray("list");
						
						if(list != null && list.length() > 0){
							
							for(int i = 0; i < list.length(); i++){
								
								JSONObject tmp = list.getJSONObject(i);
								
								String kind_id = tmp.getString("kind_id");
								
								int cnt = tmp.getInt("cnt");
								
								String title = tmp.getString("title");
								
								String img_id = tmp.getString("img_id");
								
								// Once one entry reports a title or image change, updatePindaoCnt
								// is skipped for the rest of the reply, so later entries do not
								// have their counts stored.
								if(!bNeedInvalid){
									bNeedInvalid = updatePindaoCnt(kind_id, cnt, title, img_id);
									
									if(bNeedInvalid){
										MyLog.d(PindaoActivity.tag, "need invalide pindao-item:title:"+title+" img_id:"+img_id);
									}
								}	
							}
							
						}
					}
					catch(Exception ex){
						// A missing field or bad entry stops the loop there. Updates made before
						// it are kept, and the save below still runs if one of them needs it.
						ex.printStackTrace();
					}
                    
					// Only title or image changes cause the list to be stored locally and
					// uploaded.
					if(bNeedInvalid){
						pindaoCache.invalidPindaoList(PindaoActivity.this.list);	
						pindaoCache.savePindaoListToNetWork();
						dragGridItemListener.invalidViews(true, true, true);
					}
				}
				
				return false;
			}

		});
		
		api.postApi(R.string.pindao_news_url, new Object[]{"uid", ibg_udid});
	}

	
	boolean checkLogined(){
		
		// The user counts as logged in only when the stored login phone equals the stored
		// ibg_udid. As a side effect, the ibg_udid field is refreshed for later requests.
		String udid = db_handler.queryOnlyValue("login_phone");
		
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		
		MyLog.d(PindaoActivity.tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
		
		if(udid != null && udid.equals(ibg_udid))
			return true;
		
		return false;
	}
	
	/**
	 * 初始化数据
	 */
	public void initData() {
		
		if(list == null)
			list = new ArrayList<PindaoInfo>();
		
		// The +1 keeps a slot for the add placeholder. For example, 5 channels give ceil(6/6) = 1
		// page, 6 channels give ceil(7/6) = 2 pages, and 0 channels give 1 page.
		Configure.countPages = (int) Math.ceil((list.size() + 1) / (float) (PAGE_SIZE));		

		pageNoView.setPageInfo(Configure.countPages, Configure.curentPage);

		lists = (lists == null ? new ArrayList<ArrayList<PindaoInfo>>() : lists);
		
		// Page lists are only ever added here, never removed; any beyond countPages are emptied at
		// the end.
		if (lists.size() < Configure.countPages) {
			for (int i = lists.size(); i < Configure.countPages; i++) {
				ArrayList<PindaoInfo> toLists = new ArrayList<PindaoInfo>();
				lists.add(i, toLists);
			}
		}
		
		PindaoInfo noneInfo = new PindaoInfo("none");
		
		int i = 0;
		
		for ( i = 0; i < list.size(); i++) {
			// A page is cleared as soon as its first slot is reached, so the same ArrayList
			// objects are refilled without stale items.
			if ((i)%(PAGE_SIZE) == 0) {
				lists.get(i / (PAGE_SIZE)).clear();
			}
			lists.get(i / (PAGE_SIZE)).add(list.get(i));
		}
		
		// Always true, because of the +1 in the page count. The placeholder goes at index
		// list.size(), and filler fills the last page. For example, 6 channels give page 1 as one
		// placeholder plus 5 shared "none" entries, for 6 slots in all.
		if(list.size() < Configure.countPages * PAGE_SIZE){
			i = list.size();
			
			// When the channel count is a whole multiple of six, the placeholder starts a new
			// page, which has not been cleared yet.
			if ((i)%(PAGE_SIZE) == 0) {
				lists.get(i / (PAGE_SIZE)).clear();
			}
			
			lists.get(i / (PAGE_SIZE)).add(new PindaoInfo());
			
			for(int j=i + 1; j < Configure.countPages * PAGE_SIZE; j++){
				lists.get(i / (PAGE_SIZE)).add(noneInfo);
			}
			
		}
		
		for(i = Configure.countPages; i < lists.size(); i++){
			if(lists.get(i) != null){
				lists.get(i).clear();
			}
		}
	}

	/**
	 * 重新初始化数据
	 */
	public void reInitData() {
		// Flattens the pages in order, keeping only entries with a non-null title other than
		// "none". This drops filler and untitled placeholders, so initData can pad the result
		// again.
		list = new ArrayList<PindaoInfo>();
		int j=0;
		for(int i=0;i<lists.size();i++)
		{
			j=0;
			while(j < lists.get(i).size()){
				ArrayList<PindaoInfo> tmpList = lists.get(i);
                
				if(tmpList != null && tmpList.get(j) != null  &&  (tmpList.get(j).title == null || !tmpList.get(j).title.equals("none"))
						&& tmpList.get(j).title != null && tmpList.get(j) !=null && tmpList.get(j).title != null){
				  list.add(tmpList.get(j));
				}
				
				j++;
			}
		}
		System.out.println(list.size());
		this.initData();
	}

	/**
	 * Throws away all page views and builds one fresh grid per page, because gridviews is rebuilt
	 * from index 0 to match `lists`.
	 */
	public void removeViews() {
		
		MyLog.d(tag, "into removeViews !");
	
		lst_views.clearAnimation();
		lst_views.removeAllViews();
		gridviews = new  ArrayList<DragGrid>();
		for(int i=0;i<Configure.countPages;i++)
		{
			lst_views.addView(addGridView(i));
		}

		MyLog.d(tag, "lists.size()="+lists.size());
		MyLog.d(tag, "cur-page="+Configure.curentPage);
		
		MyLog.d(tag, "out of  removeViews !");
	
	}
	/**
	 * Adds grids only for pages that have none yet; existing grids are left as they are.
	 */
	public void refreshGridViews(){
		while(Configure.countPages>gridviews.size()){
			lst_views.addView(addGridView(gridviews.size()));
		}
	}
	
	public int getHaveValCnt(ArrayList<PindaoInfo> array) {
		if(array == null || array.size() <= 0)
			return 0;
		
		int iCnt = 0;
		
		for(int i = 0; i < array.size(); i++){
			if(array.get(i) != null && array.get(i).title != null && array.get(i).kind != null)
				iCnt++;
		}
		
		return iCnt;
		
	}
	
	/**
	 * Returns the index of the first "none" filler, or -1 if there is none.
	 */
	public int getFristNonePosition(ArrayList<PindaoInfo> array) {
		
		for(int i = 0; i < array.size(); i++){
			if(array.get(i) != null && array.get(i).title != null 
					&& array.get(i).title.equals("none"))
				return i;
		}
		
		return -1;
	}

	/**
	 * Returns the index of the first entry with no title, or -1.
	 */
	public int getFristNullPosition(ArrayList<PindaoInfo> array) {

		for(int i = 0; i < array.size(); i++){
			if(array.get(i) != null && array.get(i).title == null)
				return i;
		}
		
		return -1;
	}
	/**
	 * The adapter wraps `lists.get(i)` itself, not a copy, so data changes show after
	 * notifyDataSetChanged. The fields linear and gridView end up pointing at the most recently
	 * built page.
	 */
	public LinearLayout addGridView(final int i) {
		linear = new LinearLayout(this);
		gridView = new DragGrid(this);

		gridView.setNumColumns(GRID_COLUMN);

		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);

		gridView.setAdapter(new PindaoAdapter(this,lists.get(i), pindaoParser));

		final int pageIndex = i;
		// The page's grid is held in a final local so the click listener does not depend on the
		// field, which is overwritten as later pages are built.
		final DragGrid gridView = this.gridView;
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Taps are ignored in edit mode. A tap on an untitled entry opens the channel-kind
				// picker. Any other tap clears the news count, redraws, and opens the channel if
				// the parser returns an intent.
				if(!Configure.isEditing){
					
					if(lists.get(pageIndex).get(arg2) != null  && lists.get(pageIndex).get(arg2).title == null){
						Intent i = new Intent(PindaoActivity.this,PindaoKindSelectActivity.class);
						PindaoActivity.this.overridePendingTransition(R.anim.zoom_bottom_in,
								R.anim.fade_out);
						startActivity(i);
						PindaoActivity.this.overridePendingTransition(R.anim.zoom_bottom_in,
						R.anim.fade_out);
					}
					else if(lists.get(pageIndex) != null){
						
						PindaoInfo info = lists.get(pageIndex).get(arg2);		
						
						Intent i = PindaoActivity.this.pindaoParser.getPindaoInfoIntent(info);
						
						info.news_num = 0;
						PindaoActivity.this.dragGridItemListener.invalidViews(true, true, true);
						
						if(i != null){
							PindaoActivity.this.showLoadDialog();
							PindaoActivity.this.startActivity(i);
							PindaoActivity.this.delayHideLoadDialog();
						}

					}
				}

			}
		});
		
		gridView.setSelector(R.anim.grid_light);
		gridView.setPageListener(pageListener);
		gridView.setOnItemChangeListener(dragGridItemListener);

		gridviews.add(gridView);
		linear.addView(gridView,param);
		return linear;
	}

	public void setCurPage(int page) {
		pageNoView.setPno(page);
	}
	
	int iResumeCnt = 0;
	
	@Override
	public void onResume(){
		super.onResume();
		
		checkStatus();
		
		// The first resume follows onCreate, which has already loaded the list. Later resumes
		// reload only if the cache reports a change, then upload it and fetch news again.
		iResumeCnt ++;
		
		// pindaoCache stays null until the deferred setup from onCreate has run.
		if(pindaoCache != null){
			
			MyLog.d(tag, "onResume  pindaoList-isModifyed:"+pindaoCache.isModifyed());
			
			if(iResumeCnt > 1 && pindaoCache.isModifyed()){
				 list = pindaoCache.getPindaoListFromCache();
				 MyLog.d(tag, "onResume list-size:" + list.size());
				 initData();
				 dragGridItemListener.invalidViews(true, true, true);
				 
				 pindaoCache.savePindaoListToNetWork();
				 
				 getPindaoNews();
			}
			
		}

	}
	
	@Override
	public void onPause(){
		
		if(popMenu != null){

			Configure.isPopMenu = false;
			popMenu.dismiss();
		}
		
		super.onPause();
	}
	
	private long exitTime = 0;

	@Override
	public boolean exitApp(){
		
		boolean bExit = false;
		
		// When the activity was started with user_start, back closes it at once. Otherwise, the
		// first press shows a hint and records the time, and a second press within back_press_time
		// closes it. Since exitTime starts at 0, the first press always shows the hint.
		boolean user_start = this.getIntent().getBooleanExtra("user_start", false);
		
		if(user_start){
			finish();
			bExit = true;
		}
		else if((System.currentTimeMillis()-exitTime) > getResources().getInteger(R.integer.back_press_time)){
			Toast.makeText(this, getResources().getString(R.string.back_press_tips), Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
			bExit = false;
		}
		else{
			finish();
			bExit = true;
		}
		
		return bExit;
	}
	
	@Override
	public void onBackPressed() {

		// Back is handled in order: an open popup closes first, then edit mode asks whether to
		// save, and only after that does the exit logic run.
		if(popMenu != null && popMenu.isShowing()){
			
			popMenu.dismiss();
			
			Configure.isPopMenu = false;
		}
		else if(Configure.isEditing){
			
			new AlertDialog.Builder(this) 
			.setMessage("是否保存您的更改？")
			.setPositiveButton("保存", new DialogInterface.OnClickListener() { 
			    @Override 
			    public void onClick(DialogInterface dialog, int which) { 
			    	// Saving stores the edited order in the cache and uploads it. Moves made in
			    	// edit mode skip the cache, so this is the only place they are kept.
			    	PindaoActivity.this.removeStatus();
			    	Configure.isEditing = false;
			    	PindaoActivity.this.dragGridItemListener.invalidViews(true, true, true);
					PindaoActivity.this.pindaoCache.invalidPindaoList(PindaoActivity.this.list);
			    	PindaoActivity.this.pindaoCache.savePindaoListToNetWork();	
			    	
			    } 
			}) 
			.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
                @Override 
			    public void onClick(DialogInterface dialog, int which) { 
                	// Cancelling reloads the list from the cache, which drops every move and
                	// delete made since edit mode started.
                	PindaoActivity.this.removeStatus();
                	Configure.isEditing = false;
			    	list = PindaoActivity.this.pindaoCache.getPindaoListFromCache();	
			    	initData();  
			        PindaoActivity.this.dragGridItemListener.invalidViews(true, true, true);
			    } 
			}).create().show(); 
		}
		else if(exitApp()){
			super.onBackPressed();
		}
	}
    
    class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) { 
						
			if(intent != null){
				
				String action = intent.getAction();
				
				// Only the action read from resources is handled. The extra "op" equal to "back"
				// acts like a back press, and anything else reloads from the cache, redraws,
				// uploads and fetches news again.
				if(action != null && action.equals(PINDAO_ACTION)){

					String op = intent.getStringExtra("op");
				
					if( op != null && op.equals("back"))
						PindaoActivity.this.onBackPressed();
					else if(pindaoCache != null){
						 list = pindaoCache.getPindaoListFromCache();
						 MyLog.d(tag, "onResume list-size:" + list.size());
						 initData();
						 if(dragGridItemListener != null)
							 dragGridItemListener.invalidViews(true, true, true);
						 
						 pindaoCache.savePindaoListToNetWork();
						 
						 getPindaoNews();
					}
				
				}
			}
		}
	}

	String PINDAO_ACTION = null;
	
	BroadcastReceiver receiver = new MyBroadcastReceiver();
	
	/**
	 * Called from onCreate, which sets PINDAO_ACTION before the receiver can fire; onDestroy
	 * unregisters it.
	 */
	void bindBroadcastReceiver(){
		
		//动态注册一个广播
		PINDAO_ACTION = getResources().getString(R.string.pindao_list_need_refresh);
		IntentFilter filter = new IntentFilter(PINDAO_ACTION);
		//注册广播
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy(){
		//注销广播
		unregisterReceiver(receiver);
		
		super.onDestroy();
	}
	
	class LoadImgFromNetwork implements SelnotiaLoadImageCallback{
		
		PindaoInfo info = null;
		
		public LoadImgFromNetwork(PindaoInfo info){
			this.info = info;
		}
		
		@Override
		public void loadedImage(Bitmap bitmap) {
			
			// Sets only the item's image; a null bitmap clears it, and no redraw is triggered
			// here.
			if(info != null){
				if(bitmap == null){ 
					info.img = null;
				}
				else{
					info.img = new MyBitmapDrawable(bitmap);
				}
			}
		}
		
	}
	
	class PopMenuClicker implements View.OnClickListener{

		Class<?> cls = null;
		
		public PopMenuClicker(Class<?> c){
			cls = c;
		}
		
		@Override
		public void onClick(View v) {

			// Any label closes the popup first. A null class turns on edit mode: tiles are
			// refreshed without repaginating, and the edit tip is shown.
			popMenu.dismiss();
			Configure.isPopMenu = false;
			
			if(cls != null){
				Intent i = new Intent(PindaoActivity.this, cls);
				startActivity(i);
			}
			else{
				Configure.isEditing = true;
				dragGridItemListener.invalidViews(false, false, false);
				showStatus(getString(R.string.lbbs_edit_pindao_list));
			}
		}
		
	}
	
	
	PindaoTjPdUtil.TjPdCntCallback showTjPdCnt = new PindaoTjPdUtil.TjPdCntCallback() {
		
		@Override
		public void run(int cnt) {
			// The tip text contains the recommended-channel phrase, so showStatus makes it open
			// the recommendation list when tapped.
			if(cnt > 0){
				PindaoActivity.this.showStatus("新增"+cnt+"个推荐频道，点击查看");
			}
		}
	};
	
}
