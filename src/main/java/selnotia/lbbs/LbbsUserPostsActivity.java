/*
 * Shows a paged, pull-to-refresh list of the posts written by one user, whose uid and optional
 * name come from the launching intent. init reads the extras, wires the list, footer and title
 * bar, resets paging with reInitPos and calls getPosts. getPosts sends the location and page
 * offset to the server, and its callback hops onto updateUiHandler. There it drops replies older
 * than reqGen and runs mUpdateResults, which parses with getPostList and redraws with updateUI.
 * pno, bLoading and lbbsPostList are shared by these steps, and scrolling to the bottom asks for
 * the next page while image callbacks fill in drawables later.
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
import android.widget.AbsListView.OnScrollListener;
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

public class LbbsUserPostsActivity   extends LbbsBaseActivity
   implements AdapterView.OnItemClickListener,OnScrollListener, CSShareLayout.CSShareLinsenter {

	public static String tag = "LbbsUserPostsActivity-TAG";

	protected Intent intent = null;

	String kind = null;
	String kind_id;
	int label = 0 ;
	int kind_pm = -1;

	View  opAreaView  = null;
	int   iOpAreaHeight = 0;

	/**
	 * Default drawable handed to every parsed post as its nmBmp.
	 */
	Drawable nmBmp = null;

	String uid = null;
	String name = null;

	LoadingStatusLayout loadingStatus = null;  

	View    loading = null;
	TextView loadText = null;

	View    loadResultView = null;
	TextView retText = null;
	View    refreshView = null;
	View    loadingMoreView = null;

	View    newPostBtn = null;

	/**
	 * Latest server reply; set on the main thread just before mUpdateResults reads it.
	 */
	JSONObject retJson = null;

	double gps_lng = 0.0d;
	double gps_lat = 0.0d;
	String loc_addr = null;

	/**
	 * bLoading stops a second request while one is pending, and reqGen is raised on every reset so
	 * replies from earlier requests are ignored.
	 */
	boolean bLoading = false;
	boolean bSetDataing = false;
	int reqGen = 0;

	/**
	 * pno is the next page to fetch, or -2 once the last page has arrived; last_item_cnt is the
	 * list size taken just before a request and is used to restore the scroll position.
	 */
	int pno = 0;
	int page_len = 20;
	int last_item_cnt = 0;

	private LbbsUserPostAdapter lbbsPostAdapter;
	private PullToRefreshListView listView;
	private List<LBbsPostInfo> lbbsPostList;

	TouxiangUtil txUtil = null;

	boolean bPullRefresh = false;

	TitleLayout titleLayout = null;

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it touch
	 * views on that thread.
	 */
	final Handler updateUiHandler = new Handler();

	/**
	 * Parses before redrawing because updateUI rebuilds the adapter from lbbsPostList, then clears
	 * bLoading so the next page may load and closes the pull header if a pull started this load.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			getPostList();
			updateUI();
			loadingMoreView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);

			bLoading = false;
			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
		}
	};

	int minDistance = Integer.MAX_VALUE;


	/**
	 * Window features are requested before setContentView, as Android requires them to be.
	 */
	@Override 
		public void onCreate(Bundle savedInstanceState)
		{

			super.onCreate(savedInstanceState);

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			setContentView(R.layout.lbbs_post_list);

			nmBmp = getResources().getDrawable(R.drawable.nm);

			txUtil = new TouxiangUtil(this);

			init();
		}	

	/**
	 * Intent extras are read first because initWidget and initTitleArea branch on name, and
	 * reInitPos runs before getPosts so loading starts from page 0.
	 */
	void init() {

		getIntentInfo();

		initWidget();

		initTitleArea();

		reInitPos();

		getPosts();
	}

	/**
	 * setIntent lets getIntentInfo see the new extras; re-running init raises reqGen, so any reply
	 * still pending for the previous user is discarded.
	 */
	@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent); 
			setIntent(intent);  

			init();
		}



	void getIntentInfo() {

		Intent i = getIntent();
		uid = i.getStringExtra("uid");
		name = i.getStringExtra("name");
	}

	void initWidget() {

		listView =   (PullToRefreshListView) findViewById(R.id.list);

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			      public void onRefresh() {
				      bPullRefresh = true;
				      reInitPos();
				      getPosts();
			      }
		      });

		// The footer is created and added only once, since init can run again from onNewIntent;
		// its retry listener is simply replaced.
		if (loadingStatus == null) {
			loadingStatus = new LoadingStatusLayout(this);
			listView.addFooterView(loadingStatus);
		}
		// Retry keeps the current pno, so it asks again for the page that failed.
		loadingStatus.setRefreshListener(new View.OnClickListener() {
			      public void onClick(View view) {  getPosts(); }
		      });

		loading = findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		loadText = (TextView) findViewById(R.id.loadText);

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() { 
			      public void onClick(View view) { getPosts(); }
		      });

		loadingMoreView = findViewById(R.id.loading_more);

		newPostBtn = findViewById(R.id.new_post_btn);
		newPostBtn.setVisibility(View.GONE);

		newPostBtn.setOnClickListener(new View.OnClickListener() { 
			      public void onClick(View view) { 


				      Intent i = new Intent(LbbsUserPostsActivity.this, LbbsNewPostActivity.class);

				      i.putExtra("kind_id",kind_id);
				      i.putExtra("kind",kind);

				      startActivity(i);
			      }
		      });

		opAreaView = findViewById(R.id.op_area);

		iOpAreaHeight = opAreaView.getLayoutParams().height;

		TextView myPostsView = (TextView)findViewById(R.id.my_post_btn);
		TextView myReplysView = (TextView)findViewById(R.id.my_reply_btn);

		// A non-null name means another user's posts are shown, so both buttons switch to the
		// third-person labels.
		if(name!=null){
			myPostsView.setText(getString(R.string.lbbs_his_posts));
			myReplysView.setText(getString(R.string.lbbs_his_replys));
		}

		myPostsView.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

				      reInitPos();
				      getPosts();
					}
				});

		myReplysView.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

				Intent i = new Intent(LbbsUserPostsActivity.this, LbbsUserReplyPostsActivity.class);

				i.putExtra("uid", uid);
				i.putExtra("name", name);

				// Replaces this screen with the reply list for the same uid and name instead of
				// stacking it.
				finish();
				startActivity(i);
					}
				});
	}
	@Override
		public PortalInfo getPortalInfo(){
			PortalInfo portalInfo=(name==null?CSInnerPage.getPortalInfo(getString(R.string.lbbs_myposts)):CSInnerPage.getPortalInfo(getString(R.string.lbbs_his_posts)));
			if(name!=null)portalInfo.content=portalInfo.content+"."+name+"."+uid;
			return  portalInfo;
		}
	void initTitleArea() {

		titleLayout = (TitleLayout) findViewById(R.id.title_area);

		String s = (name == null?getString(R.string.lbbs_myposts):name+getString(R.string.lbbs_someones_posts));

		titleLayout.setTitle(s);

		titleLayout.setRefreshListener(
				new View.OnClickListener() { 
					public void onClick(View view) { 

						reInitPos();

						getPosts();
					}
				});

		titleLayout.setShareListener(this);

		titleLayout.setRetListener(
				new View.OnClickListener() {
					public void onClick(View view) {

						finish();
					}
				});
		// Only when launched with user_start true are all three title-bar controls made visible.
		boolean bUserStart = getIntent().getBooleanExtra("user_start", false);

		if (bUserStart) {

			titleLayout.setVisiable(true, true, true);
		}
	}

	/**
	 * Nulling the list makes the next getPosts count zero items and show the full-screen spinner,
	 * and clearing bLoading lets a new request start even while an older one is still pending.
	 */
	void reInitPos() {

		lbbsPostList = null;
		lbbsPostAdapter = null;

		pno = 0;
		last_item_cnt = 0;
		reqGen++;
		bLoading = false;
	}


	/**
	 * Static, so the fallback-location toast appears at most once while the process lives, across
	 * all instances.
	 */
	static boolean bCheckLocFlag = false;

	/**
	 * Reads the location from the application store; a failed cast or unboxing is logged and
	 * leaves the earlier value in place.
	 */
	void getLocInfo() {

		SelnotiaApplication app = ((SelnotiaApplication)getApplication());
		try {
			gps_lng = (Double) app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag, (""+(ex!=null?ex.getLocalizedMessage():"null")));
		}
		try {
			gps_lat = (Double) app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag, (""+(ex!=null?ex.getLocalizedMessage():"null")));
		}
		try {
			loc_addr = (String) app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag, (""+(ex!=null?ex.getLocalizedMessage():"null")));
		}
		String locInfo = null;

		// Treats a near-zero fix as missing, e.g. lng 0.03 and lat 0.05 sum to 0.08 and fall back
		// to the values stored in the database.
		if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1d) {

			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			double d_lng = 0.0d;
			double d_lat = 0.0d;
			// A stored string that is not a number parses as 0.0, and the stored pair is used only
			// when both strings are non-null.
			if (MyFormat.isDouble(str_lng)) d_lng = Double.parseDouble(str_lng);
			if (MyFormat.isDouble(str_lat)) d_lat = Double.parseDouble(str_lat);

			loc_addr = db_handler.queryOnlyValue("loc_addr");

			if (str_lng != null && str_lat != null) {

				gps_lng = d_lng;
				gps_lat = d_lat;

				// An address that is null, the text "null" or shorter than three characters is
				// replaced by a fixed unknown-place label.
				loc_addr = ((loc_addr==null||loc_addr.equals("null")||loc_addr.length()<3)?"未知地点":loc_addr);

				locInfo =  loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng, 2)+","+MyFormat.getDoubleScaleVal(d_lat, 2)+")";

				if (!bCheckLocFlag) {

					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+locInfo, Toast.LENGTH_LONG).show();
				}
				bCheckLocFlag =true;
			}
		}

		locInfo = ((loc_addr==null||loc_addr.equals("null")||loc_addr.length()<3)?"未知地点":loc_addr);

		String s =  locInfo+"("+MyFormat.getDoubleScaleVal(gps_lng, 3)+","+MyFormat.getDoubleScaleVal(gps_lat, 3)+")";
	}


	private void getPosts() {

		// After the last page nothing is requested, but a pending pull-to-refresh header still has
		// to be closed.
		if (pno == -2) {

			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
			return;
		}

		if (bLoading) {
			return;
		}
		bLoading = true;

		last_item_cnt = (lbbsPostList == null?0:lbbsPostList.size());


		loadResultView.setVisibility(View.GONE);
		// An empty list shows the full-screen spinner, while later pages show the spinner in the
		// footer.
		if (last_item_cnt == 0) {
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
		} else {
			loadingStatus.showLoading();
		}

		getLocInfo();

		// Captured so the callback can tell whether a reset happened after this request was sent.
		final int gen = reqGen;
		HttpAsyn asyn = new HttpAsyn(db_handler);

		// The offset is pno * page_len, e.g. pno 2 with page_len 20 asks for posts from index 40.
		asyn.getJsonByPostFunc(R.string.user_posts_url, 
				new HttpAsynCallback() {

					public void dealWithData(final JSONObject _retJson) {

						updateUiHandler.post(new Runnable() {
							public void run() {
								// A reply from before the latest reInitPos is dropped without
								// touching retJson or bLoading.
								if (gen != reqGen) return;
								retJson = _retJson; 
								mUpdateResults.run();
							}
						});
					}
				},
				new Object[]{
					"gps_lng", gps_lng, 
					"gps_lat", gps_lat,
					"begin",pno * page_len,
					"plen",page_len,
					"addr",loc_addr,
					"uid",uid});
	}


	/**
	 * On success a new adapter over the whole accumulated list replaces the old one, and the
	 * selection moves to where the previous end was.
	 */
	void updateUI() {
		try {
			loadingStatus.hideAllView();

			if (retJson != null && retJson.getBoolean("ret")) {

				lbbsPostAdapter = new LbbsUserPostAdapter(this, lbbsPostList);

				listView.setAdapter(lbbsPostAdapter); 
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);

				// Row 0 is the pull header, so selection 1 puts the first post at the top; with 20
				// posts before the load, selection 20 shows the 20th post.
				int i = (last_item_cnt<=0?1:last_item_cnt);

				if (lbbsPostList != null && lbbsPostList.size() > 0) 
					listView.setSelection(i);

				// The load-more footer appears only while more pages remain.
				if(pno!=-2)
					loadingStatus.showLoadingMore();

			} else {
				// 显示错误信息和刷新按钮

				loadingStatus.hideAllView();
				// With nothing shown yet, the error and the server's msg appear in the full-screen
				// result view with its refresh button.
				if (last_item_cnt <= 0) {

					String ret = "";
					if(retJson!=null) ret="原因："+retJson.getString("msg");
					retText.setText("获取帖子列表失败"+ ret);
					loadResultView.setVisibility(View.VISIBLE);
				} else {
					// With posts already shown, a reply whose ret is false ends paging, while a
					// null reply shows the error in the footer instead.
					if(retJson!=null && !retJson.getBoolean("ret")){
						pno = -2;    // 已显示完所有
					}
					else {
						String ret = "";
						if(retJson!=null) ret="原因："+retJson.getString("msg");
						loadingStatus.showResultView("获取帖子列表失败!" + ret);
					}
				}
			}
		} catch (Exception ex) {

			MyLog.d(tag, (""+(ex!=null?ex.getLocalizedMessage():"null")));
		}
	}

	/**
	 * Appends one page of posts to lbbsPostList, creating it on first use; pm is read only for
	 * page 0.
	 */
	public void getPostList() {

		if (retJson != null) {
			try {
				if (retJson.getBoolean("ret")) {

					JSONArray jarr = retJson.getJSONArray("list");

					if (lbbsPostList == null) lbbsPostList =new ArrayList<LBbsPostInfo>();  

					if(pno==0)
					try{
					kind_pm = retJson.getInt("pm");
					}catch(Exception e){e.printStackTrace();}

					// A missing required field throws, which ends parsing of the page: posts added
					// before it stay, and pno is not advanced.
					for (int i = 0; i < jarr.length(); i++) {

						JSONObject tmp = jarr.getJSONObject(i);

						LBbsPostInfo info = new LBbsPostInfo();

						info.distance  = tmp.getInt("distance");
						info.simple        = tmp.getString("simple");
						info.create_time   = tmp.getLong("create_time");
						info.edit_time     = tmp.getLong("edit_time");
						info.img_id        = tmp.getString("img_id");
						info.post_id       = tmp.getString("post_id");
						info.replyNum      = tmp.getLong("reply_num");
						info.subject       = tmp.getString("subject");
						info.uid           = tmp.getString("uid");
						info.userName      = tmp.getString("user_name");
						info.nmBmp         = nmBmp;
						info.kind          = tmp.getString("kind");

						info.kind_id = tmp.getString("kind_id");
						info.label = tmp.getInt("label");

						info.audioId = tmp.getString("audio_id");
						info.audioLen = tmp.getLong("audio_len");

						// tx_id is optional; when it is absent txImgId stays null, and "0" means
						// the post has no avatar.
						try {
							//tx_id
							info.txImgId = tmp.getString("tx_id");
							if(info.txImgId != null && !info.txImgId.equals("0")){
								txUtil.getTxBmp(info.txImgId, new LoadTxImageCallback(info));
							}
						} catch (Exception e) {
							info.txImgId = null;
						}

						// Each drawable starts from whatever getTxBmp returns now, and the
						// callback replaces it once the bitmap arrives.
						info.tx = 
							(info.txImgId == null || info.txImgId.equals("0") ? null :
							 new MyBitmapDrawable(txUtil.getTxBmp(info.txImgId, new LoadImageCallback(info, 0))));

						info.img = 
							(info.img_id == null || info.img_id.equals("0") ? null:
							 new MyBitmapDrawable(txUtil.getTxBmp(info.img_id, new LoadImageCallback(info, 1))));

						lbbsPostList.add(info);
					}

					// A short page is the last one, e.g. 13 posts with page_len 20 sets pno to -2,
					// while a full page of 20 advances pno.
					if (jarr.length() < page_len) {
						pno = -2;    // 已显示完所有
					} else {
						pno++; 
					}
				}
			} catch (Exception ex) {
				bLoading = false;
				MyLog.d(tag, ""+ex.getMessage());
			}
		}
	}


	/**
	 * The counts include the header and footer rows; getPosts's own guards stop repeat requests
	 * while a load is pending or after the last page.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if ((firstVisibleItem + visibleItemCount) == totalItemCount
				&& totalItemCount != 0) {
			getPosts();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}


	/**
	 * Position 0 is the pull header, so post n sits at position n + 1, and the footer's position
	 * is ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (lbbsPostList == null || position < 1 || position > lbbsPostList.size()) return;
		LBbsPostInfo info = lbbsPostList.get(position - 1);

		Intent intent = new Intent(this, LbbsPostViewActivity.class);

		intent.putExtra("post_id", info.post_id);
		intent.putExtra("kind", info.kind);
		intent.putExtra("user_name", info.userName);
		intent.putExtra("uid", info.uid);
		intent.putExtra("subject", info.subject);
		intent.putExtra("simple", info.simple);
		intent.putExtra("label", label);

		intent.putExtra("create_time", info.create_time);
		intent.putExtra("distance", info.distance);

		intent.putExtra("tx_id", info.txImgId);
		intent.putExtra("pm", kind_pm);

		startActivity(intent);
	}

	/**
	 * Opens the board list for the kind and label of the post it was built with.
	 */
	class BbsKindClkListenner implements View.OnClickListener {

		LBbsPostInfo info = null;

		public BbsKindClkListenner(LBbsPostInfo _info) {
			info = _info;
		}

		public void onClick(View view) {
			if (info != null) {
				Intent intent = new Intent(LbbsUserPostsActivity.this, LbbsMainCardListActivity.class);
				intent.putExtra("kind_id", info.kind_id);
				intent.putExtra("kind", info.kind);

				int label = info.label;
				intent.putExtra("label", label);

				startActivity(intent);
			}
		}
	}

	class UserClkListenner implements View.OnClickListener {

		LBbsPostInfo info = null;

		public UserClkListenner(LBbsPostInfo _info) {
			info = _info;
		}

		/**
		 * A uid equal to ibg_udid opens UserHomeActivity; any other uid opens
		 * LbbsUserHomeActivity.
		 */
		public void onClick(View view) {
			if (info != null) {
				Intent intent;
				if(info.uid.equals(ibg_udid)){
					intent = new Intent(LbbsUserPostsActivity.this, UserHomeActivity.class);
				} else{
					intent = new Intent(LbbsUserPostsActivity.this, LbbsUserHomeActivity.class);
				}
				intent.putExtra("uid", info.uid);
				intent.putExtra("name", info.userName);
				intent.putExtra("tx_id", info.txImgId);
				startActivity(intent);
			}
		}
	}

	class LoadTxImageCallback implements SelnotiaLoadImageCallback {

		LBbsPostInfo info = null;

		public LoadTxImageCallback(LBbsPostInfo _info) {
			info = _info;
		}

		/**
		 * A null bitmap clears the avatar; the redraw is posted to the main thread and skipped
		 * when reInitPos has nulled the adapter.
		 */
		public void loadedImage(Bitmap bm) {
			if (info != null) {

				if (bm == null) {

					info.tx = null;
				} else {
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}
				updateUiHandler.post( new Runnable() {
					          public void run() { 
						          if (lbbsPostAdapter != null) { 
							          lbbsPostAdapter.notifyDataSetChanged();
						          }
					          }
				          });
			}
		}
	}

	/**
	 * flag 0 stores the loaded bitmap as the avatar (tx), and any other value stores it as the
	 * post image (img).
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {

		LBbsPostInfo info = null;
		int        flag = 0;

		public  LoadImageCallback(LBbsPostInfo _info, int _flag) {
			info = _info;
			flag = _flag;
		}

		public void loadedImage(Bitmap bm) {
			if (info != null) {

				if (bm == null) {
					if (flag == 0) {
						info.tx = null;
					} else {
						info.img = null;
					}
				} else {
					Drawable bmp = new MyBitmapDrawable(bm);
					if (flag == 0) {
						info.tx = bmp;
					} else {
						info.img = bmp;
					}}
				updateUiHandler.post( new Runnable() {
					          public void run() { 
						          if (lbbsPostAdapter != null) { 
							          lbbsPostAdapter.notifyDataSetChanged();
						          }
					          }
				          });}}

	}
}
