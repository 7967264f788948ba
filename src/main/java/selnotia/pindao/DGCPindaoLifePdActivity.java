/*
 * Shows a list of life channels, first filled from a JSON copy cached in the database and then
 * refreshed from a network API. getLifePdFromCache reads the cached string on a BackTask, parses
 * it through processResult into kindList, and then calls updateUi on the second runnable. It then
 * starts getLifePindaos, after a 5000 ms delay if the cache gave rows, otherwise at once.
 * processResult saves each fresh network response to the cache once, and LoadImageCallback swaps
 * in logos as images arrive. The bLoading flag lets only one request run at a time.
 */
package selnotia.pindao;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSCommFunc;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.net.NetApi;
import com.seldefen.app.common.BackTask;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class  DGCPindaoLifePdActivity  extends SelnotiaBaseActivity
		implements AdapterView.OnItemClickListener,CSShareLayout.CSShareLinsenter,NetApi.NetApiListener{
	static boolean bCheckLocFlag=false;
	public String tag="PindaoKindSelectAcvtivity-TAG";

	ListView listView=null;	// 用于展示数据
	ArrayList<PindaoJiaInfo> kindList=null;	// 要展示的频道列表
	PindaoJiaAdapter adapter=null;	//频道列表适配器

	String []itemTitles=null;
	String []itemKeys=null;
	double gps_lng=0;
	double gps_lat=0;
	String loc_addr=null;
	View loading=null;
	TextView loadText=null;
	View loadResultView=null;
	TextView retText=null;
	View refreshView=null;

	PindaoInfoParser pindaoParser=null;
	CommCutImgUtil imgUtil=null;
	NetApi netApi=null;

	/**
	 * Read from the "user_start" intent extra; getPortalInfo uses it to pick which helper builds
	 * the portal info.
	 */
	boolean bUserStart=false;
	View	loadingMoreView;

	/**
	 * Key for the last good list JSON in db_handler: read in getLifePdFromCache, written by
	 * processResult and getLifePindaoList.
	 */
	public static final String LIFEPD_CACHED_KEY="pindao_lifepd_cached_key";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置无标题，必须在setContentView方法前执行才有作用。

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	

		this.setContentView(R.layout.dgc_simple_list);

		bUserStart=getIntent().getBooleanExtra("user_start",false);
		imgUtil=new CommCutImgUtil(this,120,120);
		imgUtil.DEFAULT_IMG=imgUtil.decodeImageRes(R.drawable.attention_life);
		// netApi's updateUiHandler is also used here to post the delayed refresh and the
		// image-driven list updates.
		netApi=new NetApi(db_handler);
		pindaoParser=new PindaoInfoParser(this);

		initTitleArea();
		initWidget();

		// An empty adapter lets the list render at once, before the cached data arrives.
		listView.setAdapter(new PindaoJiaAdapter(
					this,new ArrayList<PindaoJiaInfo>()));
		getLifePdFromCache();
	}

	void initWidget(){
		listView=(ListView)findViewById(R.id.list);

		loading=findViewById(R.id.loading);
		loadText=(TextView)findViewById(R.id.loadText);
		loadResultView=findViewById(R.id.load_result);
		retText=(TextView)findViewById(R.id.ret_info);
		refreshView=findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				reInitPos();
				getLifePindaos();
			}

		});
	}


	/**
	 * Clearing and notifying first empties the visible rows at once. Nulling both fields makes the
	 * next load build fresh ones, and LoadImageCallback skips notifying while adapter is null.
	 */
	void reInitPos(){
		if(	kindList!=null 
			&& adapter!=null){
			kindList.clear();
			adapter.notifyDataSetChanged();
		}

		kindList=null;
		adapter=null;
	}

	/**
	 * Set when the cache produced a non-empty list; getLifePindaos reads it once to keep the
	 * spinner hidden, then resets it.
	 */
	boolean	bLoadCachedSuccess=false;
	/**
	 * Shared by the background and UI runnables of the BackTask below: written on the first, read
	 * on the second.
	 */
	JSONObject  retJson=null;
	boolean	getLifePdFromCache(){
		new BackTask(
			new Runnable(){
				public void run(){
					// A missing or malformed stored string makes the JSONObject constructor throw;
					// retJson becomes null, so updateUi shows the failure view and a network fetch
					// follows at once.
					String  jsonStr=
						db_handler.queryOnlyValue(LIFEPD_CACHED_KEY);

					try{
						retJson=new JSONObject(jsonStr);
						// Cached JSON already carries "cached":true, so parsing it here does not
						// write it back to the database.
						processResult(retJson);
					}catch(Exception ex){
						retJson=null;
						ex.printStackTrace();
					}
				}

			},
			new Runnable(){
				public void run(){
					updateUi(retJson);
					// Example: a cache with 3 rows shows them at once and refreshes from the
					// network after 5000 ms; an empty or failed cache fetches immediately.
					if(kindList	!=null
						&& kindList.size()>0){
						bLoadCachedSuccess=true;
						netApi.updateUiHandler.postDelayed(
							new Runnable(){
								public void run(){
									getLifePindaos();

								}	
							},5000
						);
					}else{

						getLifePindaos();
					}
				}
					
			}
		).execute();

		return true;
	}


	@Override
	public PortalInfo getPortalInfo(){
		if(bUserStart){
			return (new CSCommFunc(this)).getPortalInfo("生活频道");
		}

		return CSInnerPage.getPortalInfo("生活频道");
	}

	TitleSimpleLayout titleLayout=null;
	void initTitleArea(){
		titleLayout=(TitleSimpleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("生活频道");
		titleLayout.setVisiable(true,true);
		titleLayout.setOPListener(
			new View.OnClickListener(){
			public void onClick(View arg){
				// Same reset as reInitPos, followed by a fresh request.
				if(	kindList!=null 
					&& adapter!=null){
					kindList.clear();
					adapter.notifyDataSetChanged();
				}

				kindList=null;
				adapter=null;
				getLifePindaos();
				
			}

			
		});

		titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}


	/**
	 * Set when a request starts and cleared in updateUi, so a second tap on refresh while loading
	 * sends nothing.
	 */
	boolean bLoading=false;
	private void getLifePindaos(){
		if(!bLoading){
			bLoading=true;
		}else{
			return;
		}

		// The spinner appears only when no cached list is already on screen.
		loading.setVisibility(bLoadCachedSuccess?View.GONE:View.VISIBLE);
		bLoadCachedSuccess=false;
		loadResultView.setVisibility(View.GONE);
		netApi.setProcessDataOnThread(true);
		netApi.setListener(this);
		// The response comes back through processResult and then updateUi of this listener.
		netApi.postApi(R.string.shop_pindaos_url);
	}

	@Override
	public void preLoad() {
	}

	@Override
	public boolean processResult(JSONObject json){
		try {
			// A missing "ret" or item key throws and is logged below. kindList then keeps only the
			// items parsed before the failure, and nothing is cached.
			if(json!=null  &&  json.getBoolean("ret")){
				JSONArray jarr=json.getJSONArray("list");
				kindList = new	ArrayList<PindaoJiaInfo>();
				for(int i=0;i<jarr.length();i++){
					JSONObject tmp=jarr.getJSONObject(i);
					PindaoJiaInfo info = new PindaoJiaInfo();
					PindaoInfo pInfo = new PindaoInfo();
					info.title=tmp.getString("title");
					info.img_id=tmp.getString("img_id");
					info.jia_num=tmp.getInt("user_num");
					info.pindaoInfo=pInfo;
					info.jiaed=false;
					info.showLoc=false;
					info.showJiaNum=true;

					// Starts with whatever getBitmapFromImgid returns now; LoadImageCallback
					// replaces the logo when the image finishes loading.
					info.logo=new MyBitmapDrawable(
								imgUtil.getBitmapFromImgid(
									info.img_id,
									new LoadImageCallback(info)));

					pInfo.id=tmp.getString("id");
					pInfo.img=info.logo;
					pInfo.img_id=info.img_id;
					pInfo.kind="life_pd";
					// Keeps the raw item JSON with the channel info.
					pInfo.param=tmp;
					pInfo.title=info.title;
					info.tips=tmp.getString("keyword");

					kindList.add(info);
				}

				// Network responses lack the "cached" marker, so they are saved once. Putting the
				// marker into json also changes the object updateUi receives next.
				if(!json.has("cached")){
					json.put("cached",true);
					boolean ret = db_handler.forceSaveKeyValue(
							LIFEPD_CACHED_KEY,""+json,"");
					MyLog.d(tag, "save lifepd list into cached,ret="+ret );

				}

			}
		}catch(Exception ex){
			MyLog.d(tag, ""+ex.getMessage());
		}

		return true;
	}

	@Override
	public boolean updateUi(JSONObject json){
		// Cleared on every outcome, success or failure, so later refreshes can run.
		bLoading=false;
		loading.setVisibility(View.GONE);
		try{
			if(json!=null  &&  json.getBoolean("ret")){

				// Wraps the kindList built by processResult; the channel cache argument is null.
				adapter = new DGCPindaoLifePdAdapter(this,kindList,null);

				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
			}else{
				// Example: {"ret":false,"msg":"x"} shows "无法获取生活频道列表！原因:x"; a null json gives no
				// reason, and a missing "msg" throws, so only the log gets it.
				String s=(json!=null) ? ("原因:"+json.getString("msg")):"";
				retText.setText("无法获取生活频道列表！"+s);
				loadResultView.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){
			MyLog.d(tag, ""+ex.getMessage());
		}

		return true;
	}

	/**
	 * Parses retJson and fills the list in one pass, so it touches views and must run on the UI
	 * thread.
	 */
	public void	getLifePindaoList(){
		JSONObject json=retJson;
		try{
			if(json!=null  &&  json.getBoolean("ret")){
				JSONArray jarr=json.getJSONArray("list");
				kindList = new	ArrayList<PindaoJiaInfo>();
				for(int i=0;i<jarr.length();i++){
					JSONObject tmp=jarr.getJSONObject(i);
					PindaoJiaInfo info = new PindaoJiaInfo();
					PindaoInfo pInfo = new PindaoInfo();
					info.title=tmp.getString("title");
					info.img_id=tmp.getString("img_id");
					info.jia_num=tmp.getInt("user_num");
					info.pindaoInfo=pInfo;
					info.jiaed=false;
					info.showLoc=false;
					info.showJiaNum=true;

					info.logo=new MyBitmapDrawable(
								imgUtil.getBitmapFromImgid(
									info.img_id,
									new LoadImageCallback(info)));

					pInfo.id=tmp.getString("id");
					pInfo.img=info.logo;
					pInfo.img_id=info.img_id;
					pInfo.kind="life_pd";
					pInfo.param=tmp;
					pInfo.title=info.title;
					info.tips=tmp.getString("keyword");

					kindList.add(info);
				}

				adapter = new DGCPindaoLifePdAdapter(this,kindList,null);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);

				if(!json.has("cached")){
					json.put("cached",true);
					db_handler.forceSaveKeyValue(
							LIFEPD_CACHED_KEY,""+json,"");
					MyLog.d(tag, "save lifepd list into cached" );
				}
				
			}else{
				String s=(json!=null) ? ("原因:"+json.getString("msg")):"";
				retText.setText("无法获取生活频道列表！"+s);
				loadResultView.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){
			// Resets the loading flag only when parsing fails.
			bLoading=false;
			MyLog.d(tag, ""+ex.getMessage());
		}

	}
	/**
	 * Bound to one list item. A null bitmap clears its logo, so getView falls back to the default
	 * drawable. The redraw is posted through updateUiHandler.
	 */
	public class LoadImageCallback  implements SelnotiaLoadImageCallback{
		PindaoJiaInfo info=null;
		public LoadImageCallback(PindaoJiaInfo info){
			this.info=info;
		}

		@Override
		public void loadedImage(final Bitmap bm) {
			if(info != null){
				if(bm==null){
					info.logo=null;
				}else{
					info.logo=new MyBitmapDrawable(bm);
				}
				
				netApi.updateUiHandler.post(
					new Runnable(){
						public void run(){
							if(adapter !=null){
								adapter.notifyDataSetChanged();
							}
						}

					}
				);
			}
		}
	}


	/**
	 * Inflates a new row view on every getView call and stores a ViewHolder in its tag.
	 */
	class DGCPindaoLifePdAdapter extends PindaoJiaAdapter{
		public String tag="DGCPindaoLifePdAdapter-TAG";

		public DGCPindaoLifePdAdapter(Context mContext,ArrayList<PindaoJiaInfo> list){
			super(mContext,list);
		}

		public DGCPindaoLifePdAdapter(
				Context mContext,ArrayList<PindaoJiaInfo> list,
				PindaoInfoCacher pindaoCache){
			super(mContext,list,pindaoCache);
		}

		@Override
		public void setPindaoCache(PindaoInfoCacher pindaoCache){
			this.pindaoCache=pindaoCache;
		}

		@Override
		public int getCount() {
			// Relies on a non-null list; updateUi and getLifePindaoList pass kindList after
			// parsing has created it.
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PindaoJiaInfo info=this.list.get(position);
			View v=layoutInflater.inflate(R.layout.dgc_lifepd_item,null);
			ViewHolder  holder=new ViewHolder();
			holder.titleText=(TextView)v.findViewById(R.id.title);
			holder.logo=(ImageView)v.findViewById(R.id.logo);
			holder.jiaNumText=(TextView)v.findViewById(R.id.jia_num);

			v.setTag(holder);

			holder.titleText.setText(""+info.title);
			// Example: jia_num 12 shows "12关注".
			holder.jiaNumText.setText(info.jia_num+"关注");
			// Items with no logo get the bundled default background.
			if(info!=null && info.logo!=null){
				holder.logo.setBackgroundDrawable(info.logo);
			}else{
				holder.logo.setBackgroundResource(R.drawable.dgc_default_100);
			}

			return v;
		}

		private class ViewHolder{
			ImageView logo=null;
			TextView  titleText=null;
			TextView  jiaNumText=null;
		}
	}

	
}
