/*
 * Shows a paged, pull-to-refresh list of hot channels fetched from a server by POST, and opens a
 * channel's card list when a row is tapped. getLbsKinds sends one page request at a time using the
 * current location and page index. Its callback hands the JSON to updateUiHandler, whose runnable
 * appends rows in dealBbsKindJson and then binds or refreshes the adapter in updateUI. Scrolling
 * to the bottom, the footer and the refresh controls all call getLbsKinds again, and the refresh
 * paths call reInitPos first. The shared fields pno, bLoading and reqGen decide whether a request
 * is sent and whether its reply is used.
 */
package selnotia.pindao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.adapter.BbsKindInfo;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoHotListActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener,CSShareLayout.CSShareLinsenter{
	public String tag = "PindaoKindSelectAcvtivity-TAG";

	PullToRefreshListView listView = null;
	ArrayList<PindaoJiaInfo> kindList = null;
	PindaoHotAdapter adapter = null;
	String[] itemTitles = null;
	String[] itemKeys = null;
	double gps_lng=0;
	double gps_lat=0;
	String loc_addr=null;
	/**
	 * Index of the next page to request. dealBbsKindJson sets it to -2 once the server has no more
	 * rows, and getLbsKinds then sends nothing.
	 */
	int pno=0;
	int page_len=10;
	/**
	 * Row count before the current request. updateUI scrolls to this row, and a value of zero
	 * makes it choose the full-screen error over the footer one.
	 */
	int last_item_cnt=0;
	boolean bPullRefresh=false;
	LoadingStatusLayout loadingStatus = null;
	View loadingMoreView;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText =null;
	View refreshView = null;
	CommCutImgUtil imgUtil=null;
	boolean bUserStart=false;
	String name=null;
	String app_kind=null;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.pindao_hot_list);

        // Thumbnails are cut to 120 by 120. The default image is decoded once here for rows whose
        // bitmap has not loaded yet.
        imgUtil = new CommCutImgUtil(this, 120, 120);
		imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
		imgUtil.DEFAULT_IMG=imgUtil.decodeImageRes(imgUtil.DEFAULT_IMG_RES_ID);
		
		// Callers that pass user_start false get the list without the title bar. A missing
		// app_kind falls back to the string resource.
		bUserStart=getIntent().getBooleanExtra("user_start", true);
		name=getIntent().getStringExtra("name");
		app_kind=getIntent().getStringExtra("app_kind");
		app_kind=(app_kind==null)?getString(R.string.ibg_kind):app_kind;
		
		initTitleArea();
		initWidget();
		// An empty adapter is set so the list is bound before the first reply arrives; updateUI
		// replaces it with one over kindList.
		listView.setAdapter(new PindaoHotAdapter(this, new ArrayList<PindaoJiaInfo>()));
		getLbsKinds();
	}
	
	void initWidget(){
		listView = (PullToRefreshListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
					// Do work to refresh the list here.

					bPullRefresh=true;

					reInitPos();
					getLbsKinds();

			}
		});
		

		loadingStatus= new LoadingStatusLayout(this);
		// The footer's row comes after every data row, so onItemClick ignores its position.
		listView.addFooterView(loadingStatus);

		loadingStatus.setRefreshListener(refreshLisenter);
		loadingStatus.setLoadingMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLbsKinds();
			}
		});

		loadingMoreView = findViewById(R.id.loading_more);
		loadingMoreView.setVisibility(View.GONE);
		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(refreshLisenter);
	}
	
	/**
	 * Shared by the footer and the load-failure view: it drops all rows and loads the first page
	 * again.
	 */
	View.OnClickListener refreshLisenter = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reInitPos();
				getLbsKinds();
			}
	};

	/**
	 * Resets paging to its start state. Rows are cleared and the old adapter is notified before
	 * the references are dropped, so the list shows empty at once. Setting adapter to null makes
	 * updateUI build a fresh one. Raising reqGen makes any reply still in flight fail its gen
	 * check; for example, a request sent at 3 is discarded once reqGen is 4. Clearing bLoading and
	 * removing any posted result let the new request start at once.
	 */
	void reInitPos(){
		if(kindList!=null&&adapter!=null){
			kindList.clear();
			adapter.notifyDataSetChanged();
		}
		kindList=null;
		adapter=null;
		bbsKindInfoList=null;
		pno=0;
		last_item_cnt=0;
		reqGen++;
		bLoading=false;
		updateUiHandler.removeCallbacks(mUpdateResults);
	}

	@Override
	public PortalInfo getPortalInfo(){
        return CSInnerPage.getPortalInfo("热门频道");
	}

	TitleLayout titleLayout=null;
	void initTitleArea(){
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle(name+"的热门频道");
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, false, true);
		titleLayout.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reInitPos();
				getLbsKinds();
			}
		});
		// Visibility follows user_start, so initTitleArea must run after onCreate reads the
		// extras.
		if(!bUserStart){
			titleLayout.setVisibility(View.GONE);
		}else{
			titleLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The field is static, so the fallback toast appears once per process, not once per activity.
	 */
	static boolean bCheckLocFlag=false;
	/**
	 * Fills gps_lng, gps_lat and loc_addr from the application object. Each read has its own try,
	 * so a missing or mistyped value leaves only that field unchanged. A null value also takes
	 * this path, because it throws when unboxed to double.
	 */
	void getLocInfo(){
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		try{
			gps_lng = (Double)app.get("gps_lng");
		}
		catch(Exception ex){
			MyLog.d(tag, ex!=null?ex.getLocalizedMessage():"null");
		}
		try{
			gps_lat = (Double)app.get("gps_lat");
		}
		catch(Exception ex){
			MyLog.d(tag, ex!=null?ex.getLocalizedMessage():"null");
		}

		try{
			loc_addr = (String)app.get("loc_addr");
		}
		catch(Exception ex){
			MyLog.d(tag, ex!=null?ex.getLocalizedMessage():"null");
		}

		// no usable live position: fall back to the last one stored in the db
		if(Math.abs(gps_lng)+Math.abs(gps_lat)<0.1){
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			// Near zero means the absolute values sum to under 0.1; for example, 0.03 plus 0.05
			// gives 0.08, so the stored values are used. An unparseable string leaves that
			// coordinate at 0, and the stored pair replaces the current one only when both strings
			// exist.
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng=0f;
			if(MyFormat.isDouble(str_lng))
				d_lng=Double.parseDouble(str_lng);
			double d_lat=0f;
			if(MyFormat.isDouble(str_lat))
				d_lat=Double.parseDouble(str_lat);
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			if(str_lng!=null&&str_lat!=null){
				gps_lng = d_lng;
				gps_lat = d_lat;
				// An address shorter than three characters, or equal to the text null, is replaced
				// by the unknown-place label.
				loc_addr = (loc_addr!=null&&!loc_addr.equals("null")&&loc_addr.length()>=3)
						?loc_addr:"未知地点";
				String locInfo=loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng, 2)+","+MyFormat.getDoubleScaleVal(d_lat, 2)+")";
				if(!bCheckLocFlag){
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："
							+locInfo, Toast.LENGTH_LONG).show();
				}
				bCheckLocFlag=true;
			}
		}

		String loc_txt="未知地点";
		if(loc_addr!=null&&!loc_addr.equals("null")&&loc_addr.length()>=3){
			loc_txt=loc_addr;
		}

		String locInfo=loc_txt+"("+MyFormat.getDoubleScaleVal(gps_lng, 3)+","+MyFormat.getDoubleScaleVal(gps_lat, 3)+")";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions count the pull-to-refresh headers, so those are subtracted. A position at
		// or past kindList.size() is the loading footer and is ignored.
		position -= listView.getHeaderViewsCount();
		if(kindList!=null&&position<kindList.size()){
			PindaoJiaInfo info = kindList.get(position);
			PindaoInfo pInfo=info.pindaoInfo;
			JSONObject param=info.pindaoInfo.param;
			if(info!=null){
					// Opens the card list for the tapped channel, passing its id and title with
					// label 0.
					Intent intent = new Intent();
					intent.setClass(this, LbbsMainCardListActivity.class);
					intent.putExtra("kind_id", pInfo.id);
					intent.putExtra("kind", pInfo.title);
					intent.putExtra("label", 0);
					startActivity(intent);
			}
		}
	}

	/**
	 * Requests the next page starting at pno*page_len; for example, pno 2 gives begin 20 with plen
	 * 10. The row count taken before the call decides whether the full-screen spinner or the
	 * footer spinner is shown. gen records reqGen at send time.
	 */
	private void getLbsKinds(){

		// pno==-2: all pages have been loaded
		if(pno==-2){
			if(bPullRefresh){
				listView.onRefreshComplete();
			}
			bPullRefresh=false;
			return;
		}

		// Scroll events fire repeatedly near the bottom; this guard keeps one request in flight,
		// and the posted result or reInitPos clears it.
		if(bLoading)
			return;
		bLoading=true;

		last_item_cnt = (kindList==null)?0:kindList.size();
		loadResultView.setVisibility(View.GONE);
		loadingStatus.hideAllView();
		if(last_item_cnt==0){
			loading.setVisibility(View.VISIBLE);
		}else{
			loadingStatus.showLoading();
		}

		// The coordinates are refreshed on every call, so each page is sent with the latest
		// position.
		getLocInfo();

		HttpAsyn asyn=new HttpAsyn(db_handler);
		final int gen=reqGen;

		asyn.getJsonByPostFunc(R.string.bbs_hot_kinds2_url, new HttpAsynCallback() {
				@Override
				public void dealWithData(JSONObject retJson) {
					// A reply sent before the last reInitPos is dropped, and bLoading stays as
					// reInitPos left it.
					if(gen!=reqGen)
						return;
					PindaoHotListActivity.this.retJson=retJson;
					// Parsing runs through updateUiHandler, which was created on the activity's
					// thread, so the list and views change only there.
					updateUiHandler.post(mUpdateResults);
				}
		},new Object[]{
			 "app_kind",app_kind
			 ,"day",getIntent().getStringExtra("app_kind")!=null?36500:0
			,"uid",ibg_udid
			,"gps_lng",gps_lng
			,"gps_lat",gps_lat
			,"begin",pno*page_len
			,"plen",page_len
		});
	}

	/**
	 * Appends one page to kindList. A reply without a true ret leaves the rows and pno unchanged.
	 */
	void dealBbsKindJson(JSONObject retJson){
		try{
			if(retJson!=null&&retJson.getBoolean("ret")){
				JSONArray list = retJson.getJSONArray("list");
				if(list!=null&&list.length()>0){
					// The list is created on the first non-empty page after each reInitPos, so
					// later pages append to the same instance the adapter holds.
					if(kindList==null){
						bbsKindInfoList = new ArrayList<BbsKindInfo>();

						kindList=new ArrayList<PindaoJiaInfo>();
						bbsKindInfoList=new ArrayList<BbsKindInfo>();

					}

					for(int i=0; i<list.length(); i++){



						PindaoJiaInfo jiaInfo=new PindaoJiaInfo();

						PindaoInfo pInfo=new PindaoInfo();





						// Each row has its own try, so a bad row is skipped while the rest of the
						// page is still added. A skipped row still counts toward list.length() in
						// the end-of-paging test.
						try{
						JSONObject kindJson = list.getJSONObject(i);

						// id, img_id, kind, distance and user_num are required; a row missing one
						// is skipped.
						pInfo.id=kindJson.getString("id");
						pInfo.img=jiaInfo.logo;
						pInfo.img_id=kindJson.getString("img_id");
						pInfo.kind="huashuo_pd";
						pInfo.param=kindJson;
						pInfo.title=kindJson.getString("kind");

						jiaInfo.pindaoInfo=pInfo;
						try{
						jiaInfo.addr=kindJson.getString("addr");
						}	catch(Exception ex){
						}
						try{
							jiaInfo.desc=kindJson.getString("desc");
						}	catch(Exception ex){
						}
						jiaInfo.title=kindJson.getString("kind");
						jiaInfo.distance=0;
						jiaInfo.showJiaNum=true;
						jiaInfo.showLoc=true;
						jiaInfo.distance=kindJson.getInt("distance");
						jiaInfo.showDesc=true;

						// An img_id of null or 0 means no logo. Otherwise the bitmap returned now
						// is wrapped, and LoadImgCallBack replaces the logo when the image
						// finishes loading.
						MyBitmapDrawable logo = pInfo.img_id!=null&&!pInfo.img_id.equals("0")
							?new MyBitmapDrawable(imgUtil.getBitmapFromImgid(pInfo.img_id, new LoadImgCallBack(jiaInfo)))
								:null;
						jiaInfo.logo=logo;
						jiaInfo.jia_num=kindJson.getInt("user_num");



						kindList.add(jiaInfo);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}

					// A short page means the end, e.g. 7 rows with page_len 10 sets pno to -2; an
					// empty list ends paging too.
					if(list.length()<page_len){
						pno=-2;
					}else{
						pno = pno+1;
					}
				}else{
					pno=-2;
				}
			}else{
				String ret_info="";
				if(retJson!=null){
					ret_info = "原因:"+retJson.getString("msg");
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Created during activity construction, so it posts to the main thread, where mUpdateResults
	 * touches views.
	 */
	final Handler updateUiHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
		// Parses, binds, then hides every spinner. Clearing bLoading lets the next scroll or tap
		// send a request, and any pending pull refresh is closed.
		public void run() {
			dealBbsKindJson(retJson);
			updateUI();
			loadingStatus.hideAllView();
			loading.setVisibility(View.GONE);
			loadingMoreView.setVisibility(View.GONE);

			bLoading = false;
			if(bPullRefresh){
					listView.onRefreshComplete();
			}
			bPullRefresh=false;
		}
    };
	JSONObject retJson=null;
	JSONObject retPostJson=null;
	boolean bLoading=false;
	/**
	 * Each request captures this generation and reInitPos raises it. It is volatile so a read in
	 * the reply callback sees the latest value from any thread.
	 */
	volatile int reqGen=0;

	/**
	 * On success it creates the adapter once over kindList, or notifies the existing one, then
	 * scrolls to the first new row. For example, 10 rows before a second page gives selection 10,
	 * and an empty start gives 1. On failure with no rows, the full-screen error shows the server
	 * message. With rows and ret false, paging stops. With rows and no reply, the footer shows its
	 * result view.
	 */
	void updateUI(){
		try{
		loadingStatus.hideAllView();
		loadResultView.setVisibility(View.GONE);

		if(retJson!=null&&retJson.getBoolean("ret")){
			if(adapter==null){
				if(kindList==null)
					kindList=new ArrayList<PindaoJiaInfo>();
				adapter = new PindaoHotAdapter(this, kindList);
				listView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
			listView.setOnItemClickListener(this);
			// The scroll listener is set only after the first successful reply, so loading more by
			// scrolling can begin only once data is present.
			listView.setOnScrollListener(this);
			int selection = (last_item_cnt<=0?1:last_item_cnt);
			if(kindList!=null&&kindList.size()>0){
				listView.setSelection(selection);
			}
			// While pages remain, the footer offers load more, and its click calls getLbsKinds.
			if(pno!=-2)
			loadingStatus.showLoadingMore();
		}else{
			if(last_item_cnt<=0){
				String ret_info="";
				if(retJson!=null){
					ret_info = "原因："+retJson.getString("msg");
				}
				retText.setText("获取话说频道失败！"+ret_info);
				loadResultView.setVisibility(View.VISIBLE);
			}else if(retJson!=null&&!retJson.getBoolean("ret")){
					pno=-2;
			}else{
				String ret_info="";
				if(retJson!=null){
					ret_info = "原因："+retJson.getString("msg");
				}
				loadingStatus.showResultView(ret_info);
			}
		}
		}
		catch(Exception ex){
			MyLog.d(tag, ex!=null?ex.getLocalizedMessage():"null");
		}
	}

	/**
	 * Loads the next page when the last item, counting the footer, is visible and at least one
	 * full page is held. getLbsKinds itself skips the call while a request is in flight or after
	 * the last page.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if((firstVisibleItem+visibleItemCount)==totalItemCount&&totalItemCount!=0){
			if(kindList!=null&&kindList.size()>=page_len){
				getLbsKinds();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Binds PindaoJiaInfo rows into pindao_list_item views, reusing inflated views through a
	 * ViewHolder kept in each view's tag.
	 */
	class PindaoHotAdapter extends BaseAdapter{
			public String tag = "PindaoHotAdapter-TAG";
			protected boolean bOnClicked=false;
			private class ViewHolder{
					ImageView logo=null;
					TextView titleText =null;
					TextView jiaNumText=null;
					View jiaNumArea=null;
					TextView descText=null;
			}
			protected Context context;
			protected ArrayList<PindaoJiaInfo> list;

			protected LayoutInflater layoutInflater;

			public PindaoHotAdapter(Context mContext, ArrayList<PindaoJiaInfo> list){
					this.context=mContext;
					this.list=list;
					this.layoutInflater=LayoutInflater.from(mContext);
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
			public View getView(final int position, View convertView, ViewGroup parent){
					ViewHolder viewHolder = null;
					// Reads from the list passed in, so rows appended to kindList appear after
					// notifyDataSetChanged without a new adapter.
					final PindaoJiaInfo item = list.get(position);

					if(convertView==null){
							convertView=layoutInflater.inflate(R.layout.pindao_list_item, null);
							viewHolder = new ViewHolder();
							viewHolder.titleText = (TextView)convertView.findViewById(R.id.title);
							viewHolder.logo = (ImageView)convertView.findViewById(R.id.logo);
							viewHolder.jiaNumArea = (View)convertView.findViewById(R.id.jia_num_area);
							viewHolder.jiaNumText = (TextView)convertView.findViewById(R.id.jia_num);
							viewHolder.descText = (TextView)convertView.findViewById(R.id.desc);

							convertView.setTag(viewHolder);
					}else{
							viewHolder = (ViewHolder)convertView.getTag();
					}

					viewHolder.titleText.setText(""+item.title);


					// The background is cleared when there is no logo, so a recycled view does not
					// keep the previous row's image.
					if(item!=null&&item.logo!=null)
						viewHolder.logo.setBackgroundDrawable(item.logo);
					else {
						viewHolder.logo.setBackgroundDrawable(null);
					}




					// The count area is shown only when showJiaNum is set and showDesc is not.
					// Rows built in dealBbsKindJson set both, so it stays hidden for them.
					if(item.showDesc||!item.showJiaNum){
						viewHolder.jiaNumArea.setVisibility(View.GONE);
					}else{
						viewHolder.jiaNumArea.setVisibility(View.VISIBLE);
					}


					if(viewHolder.descText!=null){
							viewHolder.descText.setText(""+item.desc);
							if(item.showDesc){
								viewHolder.descText.setVisibility(View.VISIBLE);
							}else{
								viewHolder.descText.setVisibility(View.GONE);
							}
					}
					return convertView;
			}
	}


	/**
	 * Receives a loaded bitmap for either a PindaoJiaInfo or a BbsKindInfo, depending on which
	 * constructor was used. Only the PindaoJiaInfo case refreshes the adapter. A null bitmap
	 * clears the logo, so the row shows none.
	 */
	class LoadImgCallBack implements SelnotiaLoadImageCallback{
		PindaoJiaInfo info=null;
		BbsKindInfo kindInfo=null;
		public LoadImgCallBack(BbsKindInfo kindInfo){
			this.kindInfo=kindInfo;
		}
		public LoadImgCallBack(PindaoJiaInfo info){
			this.info = info;
		}
		@Override
		public void loadedImage(Bitmap bitmap) {
			if(bitmap!=null){
				if(info!=null){
					MyBitmapDrawable logo=new MyBitmapDrawable(bitmap);
					info.logo=logo;
				}
				if(kindInfo!=null){
					MyBitmapDrawable logo=new MyBitmapDrawable(bitmap);
					kindInfo.logo=logo;
				}
				if(adapter!=null&&info!=null)
					adapter.notifyDataSetChanged();
			}else{
				if(info!=null)
					info.logo=null;

				if(kindInfo!=null)
					kindInfo.logo=null;
			}
		}

	}

	private List<BbsKindInfo> bbsKindInfoList=null;
}
