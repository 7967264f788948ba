/*
 * Searches channels by a typed keyword, loads the results into a ListView one page at a time, and
 * lets the user follow or unfollow each channel. The search button, the refresh controls, the list
 * footer and scrolling to the bottom all call getLbsKinds. It posts key, app_kind, begin and plen,
 * and hands the reply through updateUiHandler to mUpdateResults, which parses it with
 * dealBbsKindJson and then binds or refreshes the list with updateUI. The fields pno, bLoading,
 * reqGen, kindList and adapter hold the shared paging state, and reInitPos resets them before each
 * fresh search. The row adapter writes follow changes through PindaoInfoCacher and broadcasts a
 * refresh action, while LoadImgCallBack swaps in logos as their bitmaps arrive.
 */
package selnotia.pindao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.adapter.BbsKindInfo;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.util.MyLog;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own item-click and scroll listener, so a row tap opens that channel and reaching the
 * bottom requests the next page.
 */
public class DGCPindaoSearchActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener{


	public static String tag = "DGCPindaoSearchActivity-TAG";
	public static String DGC_PINDAO_JIA_CACHE_KEY =
    "dgc_pindao_jia_cache_key";


	View loadingMoreView;
	ListView listView = null;
	ArrayList<PindaoJiaInfo> kindList = null;
	DGCPindaoJiaAdapter adapter = null;
	/**
	 * Zero-based page index, where the request offset is pno*page_len and -2 means no pages
	 * remain. For example, pno 2 with page_len 10 asks for rows from 20.
	 */
	int pno = 0;
	/**
	 * Also a threshold: a reply shorter than this ends paging, and onScroll loads more only once
	 * kindList holds at least this many rows.
	 */
	int page_len = 10;
	/**
	 * Row count taken just before a request; zero selects the full-screen loading view and error
	 * panel instead of the footer.
	 */
	int last_item_cnt = 0;
    View searchView = null;
    TextView keyText = null;
    View searchBtn = null;
    /**
     * Read only by the search button; the refresh controls reuse the stored value rather than
     * re-reading the text box.
     */
    String key = null;

	LoadingStatusLayout loadingStatus = null;

	View loading       = null;
	TextView loadText      = null;
	View loadResultView    = null;
	TextView retText        = null;
	View refreshView       = null;

	int reqUrls      = R.string.bbs_hot_kinds_url;
	CommCutImgUtil imgUtil   = null;
	
	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache  = null;

    String app_kind   = null;

	/**
	 * Used as the footer's retry action; it restarts from the first page with the stored key.
	 */
	View.OnClickListener refreshLisenter =
		new View.OnClickListener() {

			@Override
				public void onClick(View arg0) {
					reInitPos();
					getLbsKinds();
				}
		};

	TitleSimpleLayout titleLayout = null;

	/**
	 * Latest accepted reply, set on the handler's thread just before mUpdateResults runs, and read
	 * by both dealBbsKindJson and updateUI.
	 */
	JSONObject retJson = null;
	JSONObject retPostJson = null;
	boolean bLoading = false;
	/**
	 * Generation counter that each request captures and compares against when its reply comes
	 * back.
	 */
	int reqGen = 0;


  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which Android enforces for
        // requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);     
		  requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.dgc_pindao_search);


			app_kind = getString(R.string.ibg_kind);
			
			// Fixed 120 by 120 size for the decoded channel logos.
			int img_width = 120;
			int img_height = 120;

			imgUtil = new CommCutImgUtil(this,img_width,img_height);
			// The fallback resource id and its decoded bitmap are both set up front, before any
			// row asks the util for an image.
			imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
			imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new);

			// The same cacher is shared with the adapter, and dealBbsKindJson uses it to mark rows
			// that are already followed.
			pindaoCache = new PindaoInfoCacher(this,db_handler,imgUtil,false, null,null);

			pindaoParser = new PindaoInfoParser(this);

			initTitleArea();

			initWidget();


	}

	void initWidget(){

        listView = (ListView)findViewById(R.id.listview);
        searchView = findViewById(R.id.search_area);
        keyText    = (TextView)findViewById(R.id.key);
        searchBtn  = findViewById(R.id.search_btn);

        searchBtn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    key = keyText.getText().toString();
                    // An empty box only shows a dialog; the current results and paging state stay
                    // as they were.
                    if(key == null || key.length() <= 0){
                        new android.app.AlertDialog.Builder(DGCPindaoSearchActivity.this)
                        .setTitle("请您输入正确的搜索关键词")
                        .setMessage("可以为频道名称或者频道ID")
                        .create()
                        .show();
                    }else{
                        // Resetting first makes the new key start at begin 0 and drops any reply
                        // still pending for the old key.
                        reInitPos();
                        getLbsKinds();
                    }
                }
            });

			loadingStatus = new LoadingStatusLayout(this);
			// The footer is added here, before updateUI calls setAdapter, which is the order older
			// ListView versions require for footer views.
			listView.addFooterView(loadingStatus);
			loadingStatus.setRefreshListener(refreshLisenter);
			// The footer's load-more action fetches the next page without resetting, so rows are
			// appended.
			loadingStatus.setLoadingMoreListener(
					new View.OnClickListener(){
						@Override
							public void onClick(View v) {
								getLbsKinds();	
							}
					});

			loading = (View)findViewById(R.id.loading);
			loadText = (TextView)findViewById(R.id.loadText);
			loadResultView = (View)findViewById(R.id.load_result);
			retText = (TextView)findViewById(R.id.ret_info);
			refreshView = (View)findViewById(R.id.refresh);

			// The error panel's retry control restarts paging from the first page.
			refreshView.setOnClickListener(
					new View.OnClickListener(){
						@Override
							public void onClick(View v) {
							reInitPos();
							getLbsKinds();
							}
					});

            searchView = findViewById(R.id.search_area);
            searchView.setVisibility(View.VISIBLE);

	}

	void initTitleArea(){

		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);

        // The title bar's action button works as a refresh of the current search.
        titleLayout.setOPListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                reInitPos();
                getLbsKinds();
            }
        });
        titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
        titleLayout.setVisiable(true, true);
        titleLayout.setTitle(getString(R.string.dgc_pindao_search_title));
	}

    /**
     * Empties the old list and notifies its adapter before dropping both, so the view shows no
     * stale rows. Resetting pno to 0 also lifts the end-of-results stop set by pno = -2.
     * Bumping reqGen makes any reply still in flight be ignored, so a new load may start at once.
     */
    void reInitPos(){
        ++reqGen;
        bLoading = false;

        if(kindList != null && adapter != null){
            kindList.clear();
            adapter.notifyDataSetChanged();
        }
        kindList = null;
        adapter = null;

		pno = 0;
		last_item_cnt = 0;
    }

	/**
	 * Loads the next page of search results for the current key. pno == -2 marks the last page as
	 * already loaded, and bLoading blocks a second request until mUpdateResults or reInitPos
	 * clears it, so scroll and footer triggers cannot stack requests.
	 */
	private void getLbsKinds(){

        if(pno == -2 || bLoading){
            return;
        }

        bLoading = true;

		// updateUI later reads this count to choose between the full error panel and the footer.
		last_item_cnt = kindList==null?0:kindList.size();
		loadResultView.setVisibility(View.GONE);
        loadingStatus.hideAllView();
		// The first page shows the full-screen loading view; later pages show only the footer
		// spinner.
		if(last_item_cnt == 0)
			loading.setVisibility(View.VISIBLE);
		else
			loadingStatus.showLoading();

		// The result is handed to updateUiHandler and stored in retJson there, unless a newer
		// search has started, so parsing and view updates run on the thread that created the handler.
		final int gen = reqGen;
		// Arguments are name and value pairs. For example, pno 1 with page_len 10 sends begin 10
		// and plen 10.
		asyn.getJsonByPostFunc(
				R.string.bbs_kinds_query2_url,
				new HttpAsynCallback() {
					@Override
						public void dealWithData(final JSONObject json) {
							updateUiHandler.post(new Runnable() {
								public void run() {
									if(gen != reqGen) return;
									retJson = json;
									mUpdateResults.run();
								}
							});
						}
				},
				new Object[]{
                            "key",key,
                            "app_kind",app_kind,
                            "begin",pno*page_len,
                            "plen",page_len
					});
	}

	/**
	 * The handler is created while the activity is being constructed, so posted runnables run on
	 * that thread's looper.
	 */
	final Handler updateUiHandler = new Handler();
    // Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		 // Parse first so kindList and pno are current before updateUI reads them. bLoading is
		 // cleared here or by reInitPos, so if the callback never fires, only a new search starts a load.
		 public void run() {
				 dealBbsKindJson(retJson);
				 updateUI();
                 loadingStatus.hideAllView();
				 loading.setVisibility(View.GONE);
                bLoading = false;
			 }
	};

	/**
	 * Appends one page of results to kindList and advances pno. An empty "list" marks the last page;
	 * a missing one returns before pno changes. A row that throws is skipped.
	 */
	void dealBbsKindJson(JSONObject retJson){

		try{

			// The failure path returns before kindList or pno change, leaving updateUI to report
			// the error.
			if(retJson == null || !retJson.getBoolean("ret")) {

				if(retJson != null){
					String ret = "原因:" + retJson.getString("msg");
				}

				loadResultView.setVisibility(View.VISIBLE);

				return;
			}

			JSONArray l = retJson.getJSONArray("list");
			if(l == null || l.length() <= 0){
				pno = -2;
				return;
			}

			if(kindList == null){
				kindList = new ArrayList<PindaoJiaInfo>();
			}

			for(int i=0; i<l.length(); ++i){
                PindaoJiaInfo jia = new PindaoJiaInfo();
                PindaoInfo pinfo = new PindaoInfo();

				try{
				JSONObject tmp = l.getJSONObject(i);

                pinfo.id = tmp.getString("id");
                pinfo.img = jia.logo;
                pinfo.img_id = tmp.getString("img_id");

                // This fixed kind is the same key passed to isJiaed below.
                pinfo.kind = "huashuo_pd";
                pinfo.param = tmp;
                pinfo.title = tmp.getString("kind");

                jia.pindaoInfo = pinfo;

                // addr and desc are optional, so a missing one keeps the field's default without
                // dropping the row.
                try{
                    jia.addr   = tmp.getString("addr");
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                try{
                    jia.desc = tmp.getString("desc");
                }catch(Exception ex){
                }

                jia.title = tmp.getString("kind");
				jia.distance = 0;

                // isJiaed returns a position, and any non-negative value counts as already
                // followed.
                jia.jiaed = this.pindaoCache.isJiaed(pinfo.id,"huashuo_pd") >= 0;

				// An img_id that is null or "0" means no logo. Otherwise, whatever
				// getBitmapFromImgid returns is wrapped and shown until LoadImgCallBack replaces
				// it.
				jia.logo = pinfo.img_id==null||pinfo.img_id.equals("0")?null:
					new MyBitmapDrawable(
							imgUtil.getBitmapFromImgid(
								pinfo.img_id,
								new LoadImgCallBack(jia)));

				// user_num is required; if it is missing the inner catch skips the whole row.
				jia.jia_num = tmp.getInt("user_num");

				kindList.add(jia);
				}catch(Exception ex){
					ex.printStackTrace();
				}
		}

		// For example, 10 rows with page_len 10 advances pno, while 7 rows sets -2 so no further
		// page is requested.
		if(l.length() < page_len){
			pno = -2;
		}else{
			++pno;
		}

		}catch(Exception ex){
			MyLog.e(tag,""+ex.getLocalizedMessage());
		}
	}

	void updateUI(){

        try{
		loadingStatus.hideAllView();
		loadResultView.setVisibility(View.GONE);

		// Errors are handled here before any adapter work, so a failed page leaves the rows
		// already shown untouched.
		if(retJson == null || !retJson.getBoolean("ret")){

			// With no rows on screen, the full panel shows the failure and the server's msg when
			// there is one.
			if(last_item_cnt <= 0){
				String ret ="";
				if(retJson != null){
				    ret = "原因：" + retJson.getString("msg");
				}
				retText.setText("获取话说频道失败！"+ret);
				loadResultView.setVisibility(View.VISIBLE);
			}else{
				// When rows are already shown, a server reply with ret false just stops paging,
				// while a missing reply shows the msg-less result view in the footer.
				if(retJson != null && !retJson.getBoolean("ret")){
					pno = -2;
				}else{
						String ret = "";
						if(retJson != null){
							ret = "原因：" + retJson.getString("msg");
						}
						loadingStatus.showResultView(ret);
				}
			}

	        return;
        }

		// The first successful page creates the adapter over kindList itself. Later pages append
		// to that same list, so only a notify is needed.
		if(adapter == null){

			if(kindList == null){
				kindList = new ArrayList<PindaoJiaInfo>();
			}
			adapter = new DGCPindaoJiaAdapter(this,kindList,pindaoCache);
            
			listView.setAdapter(adapter);
			// Jumps to the first data row, past any header views.
			listView.setSelection(listView.getHeaderViewsCount());

		}else{
            // Saving and restoring the list state around the notify keeps the scroll position when
            // a page is appended.
            Parcelable p = listView.onSaveInstanceState();
			adapter.notifyDataSetChanged();
            listView.onRestoreInstanceState(p);
        }

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		// Load-more is offered in the footer only while another page can exist.
		if(pno != -2){
			loadingStatus.showLoadingMore();
		}

        }catch(Exception ex){
	        MyLog.d(tag,""+(ex!= null?ex.getLocalizedMessage():"null"));
		}

	}

	@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {

			// Positions include header views. A tap on the footer gives idx equal to the list size
			// and is ignored.
			int idx = pos - listView.getHeaderViewsCount(); 

			if(kindList == null || idx >=  kindList.size()){
				return;
			}

            PindaoJiaInfo info = kindList.get(idx);
            PindaoInfo pInfo = info.pindaoInfo;

            JSONObject param = info.pindaoInfo.param;

            if(info != null){
                Intent intent = 
                    new Intent(this,LbbsMainCardListActivity.class);

                        // The card list screen receives the channel id, the channel name and a
                        // label of 0.
                        intent.putExtra("kind_id",pInfo.id);
                        intent.putExtra("kind",pInfo.title);
                        int label = 0;
                        intent.putExtra("label",label);

				this.startActivity(intent);

            }

		}

	@Override
		public void onScroll(AbsListView arg0, int fpos, int vis_item_num, int totalItemCount) {

			// Fires when the last visible item is the last item, footer included. For example,
			// first position 5 with 6 visible items and a total of 11 matches.
			if( fpos + vis_item_num == totalItemCount && totalItemCount != 0){

				// Only a full first page allows loading by scroll; getLbsKinds then blocks repeats
				// while a request is running or after the last page.
				if(kindList != null && kindList.size() >= this.page_len){
					getLbsKinds();
				}
			}
		}

	@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

    /**
     * Renders each search result row and toggles that channel's follow state through the shared
     * cacher.
     */
    public class DGCPindaoJiaAdapter extends BaseAdapter{

        public String tag = "DGCPindaoJiaAdapter-TAG";
        protected Context context;
        protected ArrayList<PindaoJiaInfo> list;
        protected LayoutInflater layoutInflater;
        protected PindaoInfoCacher pindaoCache = null;
        /**
         * Set for the duration of one follow toggle so that a second tap is ignored until it
         * finishes.
         */
        protected boolean bOnClicked = false;

        /**
         * This form leaves pindaoCache null; the activity uses the three-argument form.
         */
        public DGCPindaoJiaAdapter(Context mContext,ArrayList<PindaoJiaInfo> list){
            context = mContext;   
            this.list = list;
            layoutInflater = LayoutInflater.from(mContext);
        }

		public DGCPindaoJiaAdapter(Context mContext,ArrayList<PindaoJiaInfo> list
                ,PindaoInfoCacher cache){
            context = mContext;   
            this.list = list;
            layoutInflater = LayoutInflater.from(mContext);
			setPindaoCache(cache);
        }

		public void setPindaoCache(PindaoInfoCacher cache){
			this.pindaoCache = cache;
		}

        @Override
			public int getCount() {
				return list.size();
			}

        @Override
			public Object getItem(int pos) {
				return list.get(pos);
			}

        @Override
			public long getItemId(int pos) {
				// The row position doubles as the item id.
				return pos;
			}

        private class ViewHolder{
            
            ImageView logoView = null;
			TextView  focusView = null;
			TextView  focusTextView = null;
            View focusArea = null;
            TextView titleText = null;
            TextView infoText = null;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

			final int pos = position;

            PindaoJiaInfo mv = list.get(position);
            ViewHolder holder = null;

			// A new row is inflated only when none is recycled, and its child views are cached in
			// a ViewHolder tag.
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.dgc_pindao_jia_item,null);
                holder = new ViewHolder();
                
                holder.titleText = (TextView)convertView.findViewById(R.id.title);
                holder.logoView = (ImageView)convertView.findViewById(R.id.logo);
                holder.focusView = (TextView)convertView.findViewById(R.id.focus);
                holder.focusTextView = (TextView)convertView.findViewById(R.id.focus_tips);
                holder.focusArea = convertView.findViewById(R.id.focus_area);
                holder.infoText = (TextView)convertView.findViewById(R.id.info);
           
                convertView.setTag(holder);
			}else{
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.titleText.setText(""+mv.title);
			holder.infoText.setText(""+mv.desc);
			// A null logo clears the background, so a recycled row does not keep the previous
			// channel's image.
			holder.logoView.setBackgroundDrawable(mv.logo);

            final ViewHolder fHolder = holder;

            // The listener is rebuilt on every bind, so a recycled row always acts on its current
            // position.
            View.OnClickListener onFocus = new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    
                    PindaoJiaInfo tmpInfo = list.get(pos);
                    PindaoInfo pindao = list.get(pos).pindaoInfo;
                    if(!bOnClicked){
                        bOnClicked = true;
                        boolean bSuccess = false;

                        // jiaed flips only when the cache call succeeds: a successful delete sets
                        // it false, and a successful add sets it true.
                        if(tmpInfo.jiaed){
                            bSuccess = pindaoCache.delPindaoInfo(pindao);
                            tmpInfo.jiaed = !bSuccess;
                        }else{
                            bSuccess = pindaoCache.addPindaoInfo(pindao);
                            tmpInfo.jiaed = bSuccess;
                        }
                        if(bSuccess){
                            notifyDataSetChanged();
                            // After the stored list is invalidated, a broadcast with op "refresh"
                            // goes out on the action named in resources, for any receiver of the
                            // channel list.
                            boolean bRet = pindaoCache.invalidPindaoList(null);
                            MyLog.d(tag,"force save pindaoList:"+bRet
                                    +" list-size:"+pindaoCache.getPindaoList().size());

                            String PINDAO_ACTION = context.getResources().getString(
                                    R.string.pindao_list_need_refresh);

                            Intent i = new Intent(PINDAO_ACTION);
                            i.putExtra("op", "refresh");

                            context.sendBroadcast(i);

                        }else{
                            MyLog.d(tag,"op-failed!");
							Toast.makeText(context,"操作失败!",
									Toast.LENGTH_SHORT).show();
                        }
                        bOnClicked = false;
                        // Redraws the tapped row from the final jiaed value, whether or not the
                        // operation succeeded.
                        focusView(fHolder,tmpInfo.jiaed);
                    }       
                }
            };

			holder.focusArea.setOnClickListener(onFocus);

            focusView(fHolder,mv.jiaed);

			return convertView;
		}

        /**
         * True shows the delete icon with gray "已关注" (followed); false shows the add icon with
         * blue "关注" (follow).
         */
        void focusView(ViewHolder v,boolean focus){
            
            if(focus){
                v.focusView.setBackgroundResource(R.drawable.dgc_pindao_del_icon);
                v.focusTextView.setText("已关注");
				v.focusTextView.setTextColor(context.getResources().
						getColor(R.drawable.dgc_pindao_jia_gray));
            }else{
                v.focusView.setBackgroundResource(R.drawable.dgc_pindao_jia_icon);
                v.focusTextView.setText("关注");
				v.focusTextView.setTextColor(context.getResources().
						getColor(R.drawable.dgc_comm_blue));
            }
        }
    }

	/**
	 * Delivers a loaded logo to either a search row or a BbsKindInfo, depending on which
	 * constructor was used.
	 */
	class LoadImgCallBack implements SelnotiaLoadImageCallback{

		PindaoJiaInfo info = null;
		BbsKindInfo   kindInfo = null;

		public LoadImgCallBack(BbsKindInfo tmp){
			this.kindInfo = tmp;
		}

		public LoadImgCallBack(PindaoJiaInfo info){
			this.info = info;
		}

        @Override
        public void loadedImage(Bitmap tm) {
            // A null bitmap clears the logo, so the row shows no image rather than a placeholder.
            if(tm != null){

				if(info!=null){
					info.logo = new MyBitmapDrawable(tm);
				}

				if(kindInfo!=null){
					kindInfo.logo = new MyBitmapDrawable(tm);
				}

				// Only search rows trigger a redraw. After reInitPos sets adapter to null, the
				// logo is still stored but nothing is redrawn.
				if(adapter != null){
					if(info != null){
						adapter.notifyDataSetChanged();
					}
                }
            }else{
                if(info != null){
                    info.logo = null;
                }
                if(kindInfo != null){
                    kindInfo.logo = null;
                }
            }
        }

    }

}
