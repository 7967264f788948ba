/*
 * Shows a pull-to-refresh list of channel news. onCreate reads the intent extras, builds the title
 * bar and list widgets, resets paging and calls getBbsNews, which posts the user's followed
 * channel ids to a JSON endpoint through HttpAsyn. The callback stores the reply in retJson and
 * posts mUpdateResults to the handler, which rebuilds the list in getNewsList, installs a fresh
 * BbsNewsAdapter in updateUI, hides the loading view and ends any pull-refresh animation. Row zero
 * is always a synthetic entry that opens the channel-follow screen, and other rows open the card
 * list for their channel; logos arrive later through LoadImageCallback.
 */
package selnotia.lbbs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoJiaHuashuoActivity;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsNewsActivity extends SelnotiaBaseActivity 
	implements AbsListView.OnScrollListener, 
	AdapterView.OnItemClickListener,
	CSShareLayout.CSShareLinsenter
{
	
	public static String tag = "LbbsNewsActivity-TAG";
	
	private List<BbsNewsInfo> list;
	private BbsNewsAdapter adapter;
	private PullToRefreshListView listView;
	protected Intent intent = null;
	String id = null;
	String kind = null;
	Drawable nmBmp = null;
	Drawable addPindaoImg = null;
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null; 
	JSONObject retJson = null;
	double gps_lng = 0, gps_lat = 0; //gps 定位地址经纬度
	String loc_addr = null; //地址位置

	/**
	 * bLoading keeps getBbsNews from starting a second request while one is in flight; it is set
	 * when a request starts and cleared in mUpdateResults, or in getNewsList when parsing throws.
	 */
	boolean bLoading = false, bSetDataing = false;
	/**
	 * pno counts pages loaded; -2 marks that no more data exists, set when the server answers
	 * not_have or returns fewer than page_len items, after which getBbsNews only ends the refresh
	 * animation until reInitPos sets it back to 0.
	 */
	int pno = 0, page_len=15;
	/**
	 * Taken from the list size just before each request, so updateUI can select that row once the
	 * new adapter is installed.
	 */
	int last_item_cnt = 0;//上次第一个条目项的序号，在翻页显示中使用
	
	TouxiangUtil txUtil = null;
	PindaoInfoCacher pindaoCache = null;
	boolean bPullRefresh = false;
	boolean bUserStart = false;
	JSONArray hsPdList = null; //网友话说频道id列表
	
	TitleLayout titleLayout = null;
	
	/**
	 * Both fields are created with the activity, so mUpdateResults runs on the handler's thread;
	 * it parses first, then redraws, and clears bLoading last so a new request cannot start
	 * mid-update.
	 */
	final Handler 	updateUiHandler = new Handler();
	final Runnable  mUpdateResults = new Runnable() {
    	public void run() {
    		getNewsList();
    		updateUI();
			loading.setVisibility(View.GONE);
			bLoading = false;
			if(bPullRefresh){
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
    	}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.list_comm_pull2refresh);

		intent = getIntent();
		
		bUserStart = intent.getBooleanExtra("user_start", false);
		id = intent.getStringExtra("id");
		kind = intent.getStringExtra("kind");
		nmBmp = getResources().getDrawable(R.drawable.nm);
		
		txUtil = new TouxiangUtil(this);
		txUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
		txUtil.DEFAULT_IMG = txUtil.decodeImageRes(R.drawable.chanel_picture_new);
		
		addPindaoImg = getResources().getDrawable(R.drawable.attention_usually);
		
		// The widgets must exist before getBbsNews runs, because it touches loading and
		// loadResultView.
		initTitleArea();
		initWidget();
		reInitPos();
		getBbsNews();
	}
	
	@Override
	public PortalInfo getPortalInfo(){
		// Returns null until initTitleArea has run.
		if(titleLayout==null) return null;
		return CSInnerPage.getPortalInfo("频道动态");
	}
	
	void initTitleArea(){
		titleLayout = (TitleLayout) findViewById(R.id.title_area);
		titleLayout.setTitle("频道动态");
		titleLayout.setRefreshListener(new View.OnClickListener() {
			public void onClick(View v) {
				reInitPos();
				getBbsNews();
			}
		});
		titleLayout.setShareListener(this);
		titleLayout.setRetListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleLayout.setVisiable(true,false,true);
		
		// Activities started with the user_start extra hide the whole title bar.
		if(bUserStart){
			titleLayout.setVisibility(View.GONE);
		}
	}
	
	void initWidget() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				bPullRefresh = true;
				reInitPos();
				getBbsNews();
			}
		});
		
		listView.setDividerHeight(ScreenUtil.dip(this, 3));
		listView.setDivider(getResources().getDrawable(R.drawable.home_funcion_line));

		loading = (LinearLayout) findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		loadText = (TextView) findViewById(R.id.loadText);
		
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				reInitPos();
				getBbsNews();
			}
		});

	}

	/**
	 * The old list is cleared and the adapter notified before both references are dropped, so the
	 * view stops showing stale rows; the next request then starts again from page 0.
	 */
	void reInitPos(){
		if(list!=null && adapter!=null){
			list.clear();
			adapter.notifyDataSetChanged();
		}
		
		list = null;
		adapter = null;
		pno = 0;
		last_item_cnt = 0;
	}
	
	private void getBbsNews(){
		if(pno==-2){
			if(bPullRefresh){
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
		}else if(!bLoading){
			bLoading = true;
			last_item_cnt = list==null? 0: list.size();
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			ibg_udid = db_handler.queryOnlyValue("ibg_udid");
			
			// A new cacher is built for each request so the id array sent as the "list" parameter
			// reflects the channels currently followed.
			pindaoCache = new PindaoInfoCacher(LbbsNewsActivity.this, db_handler, new CommCutImgUtil(LbbsNewsActivity.this,100,100), false, null, null);
	    	hsPdList = pindaoCache.getMyHuashuoPdsJarr();
			
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.bbs_user_news_url, new HttpAsynCallback(){
				@Override
				public void dealWithData(JSONObject json) {
					retJson = json;
					updateUiHandler.post(mUpdateResults);
				}
			}, "list",hsPdList);
		}
	}
	
	/**
	 * Builds a new adapter for each reply and then reports the outcome from retJson.
	 */
	void updateUI(){
		try{
			if(list!=null && list.size()>0){
				adapter = new BbsNewsAdapter(this, list, nmBmp);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);
				
				// With no earlier rows the selection falls back to 1; e.g. if 16 rows were shown
				// before the request, row 16 is selected.
				int i = last_item_cnt<=0? 1: last_item_cnt;
				if(list!=null && list.size()>0)
					listView.setSelection(i);
			}
			
			// A true "ret" needs nothing more; "not_have" ends paging silently; any other reply
			// shows the error view with the server's "msg". A missing key makes getBoolean throw,
			// and the catch only logs it.
			if(retJson!=null && retJson.getBoolean("ret")){
			}else if(retJson!=null && retJson.getBoolean("not_have")){
				pno = -2;
			}else{
				String s = "";
				if(retJson!=null)
					s = "原因："+retJson.getString("msg");
				
				retText.setText("无法获取数据!"+s);
				loadResultView.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){
			MyLog.d(tag, ""+(ex!=null? ex.getLocalizedMessage(): "null"));
		}
	}
	
	/**
	 * Rebuilds list from retJson, replacing earlier contents, and always puts the follow-channel
	 * entry first even when the reply is null or failed.
	 */
	public void getNewsList(){
		JSONObject json = retJson;
		try{
			if(list==null)
				list = new ArrayList<LbbsNewsActivity.BbsNewsInfo>();
			else
				list.clear();
			
			list.add(getAddPindaoItem());
			
			if (json!=null && json.getBoolean("ret")) {
				JSONArray jarr = json.getJSONArray("list");
				
				for (int i = 0; i < jarr.length(); ++i) {
					JSONObject tmp = jarr.getJSONObject(i);
					BbsNewsInfo info = new BbsNewsInfo();
					info.id = tmp.getString("id");
					info.kind = tmp.getString("kind");
					info.img_id = tmp.getString("img_id");
					info.cnt = tmp.getInt("cnt");
					
					//title 字段可能缺失，忽略异常
					if(info.cnt>0){
						try{
							info.tips = tmp.getString("title");
						}catch(Exception ex){
							
						}
					}
					
					//--- get image -----
					info.img = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.img_id, new LoadImageCallback(info)));
					
					list.add(info);
				}
				
				// E.g. with page_len 15, a reply of 12 items sets pno to -2, while exactly 15
				// moves to the next page.
				if(jarr.length()<page_len){
					pno = -2;
				}else
					pno++;
			}
		}catch (Exception ex) {
			bLoading = false;
			MyLog.d(tag, ""+ex.getMessage());
		}
	}
	
	/**
	 * The marker entry has no id; onItemClick recognises it by its non-null tips together with
	 * this kind string.
	 */
	public BbsNewsInfo getAddPindaoItem() {
		BbsNewsInfo info = new BbsNewsInfo();

		info.kind = "关注话说频道";
		info.img = addPindaoImg;
		info.tips = "请关注您感兴趣的话说频道";
		return info;
	}
	
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long idx) {
		MyLog.d(tag, "pos:"+position);
		// PullToRefreshListView counts its header views in position, so they are subtracted to
		// index list.
		position -= listView.getHeaderViewsCount();
		BbsNewsInfo info = (BbsNewsInfo)list.get(position);
		
		if(info!=null && info.tips!=null && info.kind.equals("关注话说频道")){
			Intent intent = new Intent(this, PindaoJiaHuashuoActivity.class);
			startActivity(intent);
		}else{
			Intent cardIntent = new Intent(this, LbbsMainCardListActivity.class);
			cardIntent.putExtra("kind_id", info.id);
			cardIntent.putExtra("kind", info.kind);
			cardIntent.putExtra("user_num", 0);
			cardIntent.putExtra("label", 0);
			
			startActivity(cardIntent);
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 判断滚动到底部
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
			if (list!=null && list.size()>page_len && pno!=-2) {
			}
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Holds the row whose logo is loading; a null bitmap clears img so the adapter falls back to
	 * nmBmp.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		BbsNewsInfo info = null;
		
		public LoadImageCallback(BbsNewsInfo i){
			info = i;
		}
		
		public void loadedImage(Bitmap bm) {
	        // update your model
			if(info!=null){
				if(bm==null){
					info.img = null;
				}else {
		        	info.img = new MyBitmapDrawable(bm);
	        	}
				
		        // post runnable to update interface
				updateUiHandler.post(new Runnable() {
					public void run() {
						if(adapter!=null)
							adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	/**
	 * One list row; jiaed and bManager decide how the adapter draws and handles the row's add
	 * button.
	 */
	public static class BbsNewsInfo {
		public String id;
		public String kind;
		public String tips = null;
		public String img_id;
		public Drawable img = null;
		public int cnt;
		
		public boolean jiaed = false;
		public boolean bManager = false;
	}
	
	/**
	 * Binds BbsNewsInfo rows to the bbs_news_item layout, reusing row views through ViewHolder.
	 */
	public static class BbsNewsAdapter extends BaseAdapter {
		
		public String tag = "BbsNewsAdapter-TAG";
		
		private List<BbsNewsInfo> userList;
		private LayoutInflater layoutInflater;
		private Context context = null;
		private Drawable nmBmp = null;
		protected PindaoInfoCacher pindaoCache = null;
		protected boolean bOnClicked = false;
		
		public BbsNewsAdapter(Context context, List<BbsNewsInfo> userList, Drawable nmBmp) {
			super();
			this.userList = userList;
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			
			this.nmBmp = nmBmp;
		}
		
		/**
		 * Only this constructor sets pindaoCache, which the add/remove button's click handler
		 * uses.
		 */
		public BbsNewsAdapter(Context context, List<BbsNewsInfo> list,
				Drawable nmBmp,
				PindaoInfoCacher pindaoCache
			) {
			super();
			this.userList = list;
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			
			this.nmBmp = nmBmp;
			
			this.pindaoCache = pindaoCache;
		}
		
		public int getCount() {
			return userList.size();
		}

		public Object getItem(int position) {
			return userList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup viewGroup) {
			
			final BbsNewsInfo info = (BbsNewsInfo)userList.get(position);
			ViewHolder viewHolder = null;
			
			if (view == null) {
				view = layoutInflater.inflate(R.layout.bbs_news_item, null);
				viewHolder = new ViewHolder();
				
				viewHolder.kindText = (TextView) view.findViewById(R.id.kind);
				viewHolder.logoView = (ImageView) view.findViewById(R.id.logo);
				viewHolder.infoText = (TextView) view.findViewById(R.id.info);
				
				viewHolder.jiaedView = (ImageView) view.findViewById(R.id.jia);
				
				view.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			//------- 加频道功能 ------
			if(context instanceof LbbsNewsActivity || 
					(info.kind != null &&
					info.kind.equals("关联频道")
					&& position==0))
				viewHolder.jiaedView.setVisibility(View.GONE);
			else
				viewHolder.jiaedView.setVisibility(View.VISIBLE);
			
			// Rows not in manager mode toggle following: a followed row shows the selected icon,
			// and a click deletes it, while other rows add it.
			if(!info.bManager){
				if(info.jiaed)
					viewHolder.jiaedView.setBackgroundResource(R.drawable.home_funcion_selected);
				else
					viewHolder.jiaedView.setBackgroundResource(R.drawable.jia_selector);
				
				viewHolder.jiaedView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PindaoInfo pdInfo = new PindaoInfo();
						boolean ret = true;

						pdInfo.id = info.id;
						pdInfo.img_id = info.img_id;
						pdInfo.kind = "huashuo_pd";
						pdInfo.title = info.kind;
						pdInfo.param = PindaoInfoParser.parsePindaoInfo(pdInfo);
						if(PindaoInfoParser.isCommFuncPd(pdInfo.kind) && info.jiaed){
							Toast.makeText(context, "暂不支持删除常用功能！", Toast.LENGTH_SHORT).show();
						}else{
							// bOnClicked blocks a second toggle until this one has finished.
							if(!bOnClicked){
								bOnClicked = true;
								// jiaed flips only if the cache operation reports success; e.g. a
								// failed add leaves it false and shows the failure toast.
								if(info.jiaed){
									ret = pindaoCache.delPindaoInfo(pdInfo);
									info.jiaed = ret? false: true;
								}else{
									ret = pindaoCache.addPindaoInfo(pdInfo);
									info.jiaed = ret? true: false;
								}
							
								if(ret){
									notifyDataSetChanged();
								
									// After a successful change the cached channel list is
									// invalidated and the new size is logged.
									ret = pindaoCache.invalidPindaoList(null);
									MyLog.d(tag, "force save pindaoList:"+ret+" list-size:"+pindaoCache.getPindaoList().size());
								}else{
									MyLog.d(tag, "op-failed!");
									Toast.makeText(context, "操作失败!", Toast.LENGTH_SHORT).show();
								}
								
								bOnClicked = false;
							}
						}
					}
				});
			}else{
				// Manager rows show a delete icon and pass the row to the context if it implements
				// DelClickLisenter.
				viewHolder.jiaedView.setBackgroundResource(R.drawable.confirm_x);
				viewHolder.jiaedView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(context instanceof DelClickLisenter){
							((DelClickLisenter)context).delBbsKind(info);
						}
					}
				});
			}
			
			TextPaint tp = viewHolder.kindText.getPaint();
			if(tp!=null)
				tp.setFakeBoldText(true);
			
			String numStr = "";
			
			// A count of 3 renders as the bold kind followed by "( 3 )", with the number in blue.
			if(info.cnt>0){
				numStr = "( <font color=#4688c0>"+info.cnt+"</font> )";
			}
			viewHolder.kindText.setText(Html.fromHtml("<b>"+info.kind+"</b>"+numStr));
			
			// Rows without tips get one of two fixed messages, chosen by whether the count is
			// positive.
			if(info.tips==null){
				if(info.cnt>0)
					viewHolder.infoText.setText(Html.fromHtml("该频道今天有动态，点击查看"));
				else
					viewHolder.infoText.setText(Html.fromHtml("该频道今天无动态，浏览或发言"));
			}
			else
				viewHolder.infoText.setText(info.tips);
			
			// Rows whose image is null fall back to nmBmp; if both are null the previous
			// background stays.
			if(info.img != null)
				viewHolder.logoView.setBackgroundDrawable(info.img);
			else if(nmBmp!=null)
				viewHolder.logoView.setBackgroundDrawable(nmBmp);

			return view;
		}
		
		/**
		 * Cached on each inflated row via setTag, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView kindText;
			ImageView logoView;
			TextView infoText;
			
			ImageView jiaedView = null;
		}
		
		public interface DelClickLisenter{
			public void delBbsKind(BbsNewsInfo info);
		}
	}
	
	int minDistance = Integer.MAX_VALUE;
}
