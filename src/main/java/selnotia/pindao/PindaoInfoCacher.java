/*
 * Keeps one user's channel list (PindaoInfo items) in memory, keyed by the user id stored under
 * IBG_UDID. The list loads from the local temporary file while a steady-state counter marks
 * unsynced edits, otherwise from the versioned SD-card copy, and falls back to built-in defaults
 * or a network fetch when neither exists. add/update/delete change only the in-memory list;
 * forceSavePindaoList writes it to the temporary file and marks it unsteady, and
 * savePindaoListToNetWork uploads it. Network replies from HttpAsyn are stored in fields and
 * finished on a Handler by saveRunnable and loadResult, with bSaving and bLoading blocking
 * overlapping requests. Channel images load lazily through imgUtil, and inner callbacks notify an
 * ImageChangeLisenter.
 */
package selnotia.pindao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.net.NetApi;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoInfoCacher {
    
    static public String tag = "PindaoInfoCacher-TAG";
    static public String SAVE_PATH = "pindao_cache";
    static public String FILE_NAME = "pindao_list_";
    /**
     * Database key for the user id. Every load, save and network request reads it fresh through
     * queryOnlyValue, and the value "0" is treated like a missing id before any network call.
     */
    static public final String IBG_UDID = "ibg_udid";

    PindaoInfoParser  pindaoParser = null;
    PindaoInfoIniter   pindaoIniter = null;
    Context    context = null;
    CommCutImgUtil imgUtil = null;
    SelnotiaDb   db_handler = null;
    String ibg_udid = null;
    ArrayList<PindaoInfo> pindaoList = null;
    
    int ver = 0;
    /**
     * The default of 2 is overwritten from a resource in every constructor; delPindaoInfo refuses
     * to delete while the list size is at or below this value.
     */
    int PINDON_MIN_SIZE = 2;
    
    boolean  bLoadImg = true;//是否加载网络图片
    
    NetApi  mApi = null;
    
    LoadNetworkPindaoListCallback  loadCallback = null;
    ImageChangeLisenter            imgChangeLisenter = null;
    
    public static interface ImageChangeLisenter{
    	public void imageChanged(PindaoInfo info);
    }
    
    public static interface LoadNetworkPindaoListCallback{
    	public void loadFinished(ArrayList<PindaoInfo> pindaoList);
    }
    
    boolean  bShowToast = true;//是否显示Toast提示
    
    private PindaoInfoCacher(Context ctx,SelnotiaDb idb,
    		CommCutImgUtil util,LoadNetworkPindaoListCallback loadCallback){
    	
    	context = ctx;
    	// mDefaultLoadCallback is a field initializer, so it is already assigned when this
    	// constructor body runs, and loadResult therefore always has a callback to call.
    	this.loadCallback = loadCallback == null ? mDefaultLoadCallback : loadCallback;
    	pindaoParser = new PindaoInfoParser(ctx);
    	pindaoIniter = new PindaoInfoIniter(ctx);
    	imgUtil = util;
    	db_handler = idb == null ? new SelnotiaDb(ctx):idb;
    	
    	pindaoList = getPindaoListFromCache();
    	PINDON_MIN_SIZE = ctx.getResources().getInteger(R.integer.pindao_list_min_size);
    	
    }
    
    public  PindaoInfoCacher(Context ctx,SelnotiaDb idb,
    		CommCutImgUtil util,boolean bLoadImg,
    		LoadNetworkPindaoListCallback loadCallback,
    		ImageChangeLisenter imgLisenter){

    	context = ctx;
    	this.bLoadImg = bLoadImg; 
    	db_handler = idb == null ? new SelnotiaDb(ctx):idb;
    	mApi = new NetApi(db_handler);
    	// Runnables from getNewPindaoList and the upload reply are posted to NetApi's
    	// updateUiHandler, so they run on whatever thread that handler belongs to.
    	handler  = mApi.updateUiHandler;
    	ibg_udid = db_handler.queryOnlyValue(IBG_UDID);
    	this.loadCallback = loadCallback == null ?  mDefaultLoadCallback : loadCallback;
    	pindaoParser = new PindaoInfoParser(ctx);
    	pindaoIniter = new PindaoInfoIniter(ctx);
    	imgUtil = util;
    	setImgChangeLisenter(imgLisenter);
    	
    	// Loading the list may write the temporary file or start a network fetch, so the database,
    	// parser, initer and image util must be assigned before this call.
    	pindaoList = getPindaoListFromCache();
    	PINDON_MIN_SIZE = ctx.getResources().getInteger(R.integer.pindao_list_min_size);
    	
    }
    
    /**
     * Takes the context and database from the given NetApi and does not load the list, so
     * pindaoList stays null until the caller runs getPindaoListFromCache; handler stays null until
     * first use fills it from mApi.
     */
    public  PindaoInfoCacher(NetApi api,SelnotiaDb idb,
    		CommCutImgUtil util,boolean bLoadImg,
    		LoadNetworkPindaoListCallback loadCallback,
    		ImageChangeLisenter imgLisenter){

    	context = api.getDbHandler().getContext();
    	this.bLoadImg = bLoadImg; 
    	db_handler = api.getDbHandler();
    	mApi = api;
    	ibg_udid = db_handler.queryOnlyValue(IBG_UDID);
    	this.loadCallback = loadCallback == null ?  mDefaultLoadCallback : loadCallback;
    	pindaoParser = new PindaoInfoParser(context);
    	pindaoIniter = new PindaoInfoIniter(context);
    	imgUtil = util;
    	setImgChangeLisenter(imgLisenter);
    	
    	PINDON_MIN_SIZE = context.getResources().getInteger(R.integer.pindao_list_min_size);
    	
    }
    
    public void setImgChangeLisenter(ImageChangeLisenter  listener){
    	imgChangeLisenter = listener;
    }
    
    public void  setImgUtil(CommCutImgUtil util){
    	imgUtil = util;
    }
    
    public ArrayList<PindaoInfo>  getPindaoList(){
    	return  pindaoList;
    }
    
    public PindaoInfoIniter  getPindaoInfoIniter(){
    	return pindaoIniter;
    }
    
    /**
     * 使cache的频道列表数据失效，写入临时列表并标记为未同步
     * @param  plist 新的频道列表，为null时保存当前列表
     * @return bRet boolean
     */
    public synchronized boolean  invalidPindaoList(ArrayList<PindaoInfo>  plist){
    	
    	MyLog.d(tag,"into invalidPindaoList!");
    	
    	boolean  bRet = false;
    	if(plist == null)
    		bRet = forceSavePindaoList();
    	else {
			pindaoList = plist;
			bRet =  forceSavePindaoList();
		}
    	
    	return bRet;
    }
    
    public void  getNewPindaoList(){
    	
    	MyLog.d(tag,"into getNewPindaoList");
    	
    	 // Filled lazily because the NetApi constructor leaves handler unset.
    	 handler = handler == null ?  mApi.updateUiHandler : handler;
    	
    	 // After a 5-second delay the user id is read again, so an id set during the wait is used;
    	 // the fetch is skipped while another is in flight or the id is null or "0", and it sends
    	 // the locally stored version.
    	 handler.postDelayed(new Runnable(){
    		public void run(){
    	   		
    			MyLog.d(tag,"into getNewPindaoList-run(): bLoading:"+bLoading+" udid:"+udid);

				String  udid = db_handler.queryOnlyValue(IBG_UDID);
				
			    if( ! bLoading){
			   	   	if(udid != null  && ! udid.equals("0") ){
			   	   		getPindaoFromNetwork(pindaoIniter.getVer(udid));
			   	   	}
				}
    		
    		}
    	 }, 5*1000);
    }
    
    /**
     * A steady state above zero means local edits exist that the server has not yet confirmed.
     */
    public  boolean isModifyed(){
    	String udid = db_handler.queryOnlyValue(IBG_UDID);
    	return  pindaoIniter.getSteadyState(udid) > 0;
    }
   
    public void  setShowToast(boolean  flag){
    	bShowToast = flag;
    }
    // 从本地缓存加载频道列表，缓存不存在时初始化或从网络获取
    public synchronized  ArrayList<PindaoInfo>  getPindaoListFromCache(){
    	
    	
    	String udid = db_handler.queryOnlyValue(IBG_UDID);
    	MyLog.d(tag,"udid:"+udid);
    	// 本地修改尚未同步到服务器时读取临时列表
    	JSONObject  json = null;
    	
    	// Unsynced local edits take priority over the last server copy, which is stored per
    	// version and read with the version saved by getVer.
    	if(pindaoIniter.getSteadyState(udid) > 0  ){
    		
    		json = PindaoInfoReader.readTmpPindaoList(context, udid);
    		
    	}else{
    		json = PindaoInfoReader.readPindaoListFromSdCard(db_handler, db_handler.queryOnlyValue(IBG_UDID), pindaoIniter.getVer(udid));	
    	}
		
    	MyLog.d(tag,"pindao-json:"+json);
		
		pindaoIniter.getInitPindaoList();
		
		if(json == null){
			
			// Once inited, a local list should already exist, so its absence is repaired by
			// fetching with version 0 after showing the defaults meanwhile; for a non-numeric id
			// the defaults are only saved locally as unsynced.
			if(pindaoIniter.isInited()){
				
				MyLog.d(tag,"load pindaolist from network!");
				pindaoList = pindaoIniter.getInitPindaoList();
				
				if(MyFormat.isNumber(udid)){
					
					if(bShowToast)
						Toast.makeText(context, "云同步频道列表...",
								 Toast.LENGTH_SHORT).show();
					
					//从网络获取，使用版本号0
					getPindaoFromNetwork(0);
				}
				else
					invalidPindaoList(null);
				
			}else{
				// First run for this id: build, save and mark the default list.
				initUserPindaoList(udid);
			}
			
			
		}else{
			// A cached list proves initialisation happened, so the flag is set to make a later
			// missing cache trigger a network fetch instead of a re-init.
			if(! pindaoIniter.isInited()){
				boolean bRet =  pindaoIniter.setInited(true);
				MyLog.d(tag,"json not null, and force init! bRet:"+bRet);
			}
			
			MyLog.d(tag,"load pindaoInfo from sd-card!");
			getPindaoListFromJson(json);
		}
		
		// Images are requested before duplicates and null items are removed from the returned
		// list.
		forceGetImgFromNetWork(pindaoList);
		
		clearMutilTimesPindaoInfo();
    		
		return pindaoList;
    }
    
    /**
     * Builds the default list, loads its images and writes it to the temporary file; on success
     * the list is marked inited and unsteady so the next savePindaoListToNetWork uploads it, while
     * on failure the flags are left unchanged.
     */
    void initUserPindaoList(String udid){
    	
    	MyLog.d(tag,"save init data to sd-card!");
		//初始化用户默认的频道数据，然后保存下来
    	if(MyFormat.isNumber(udid) && bShowToast)
			Toast.makeText(context, "初始化频道列表..",
					 Toast.LENGTH_SHORT).show();
		pindaoList = pindaoIniter.getInitPindaoList();	
		getPindaoListImgs();	
		JSONObject initJson = pindaoParser.parsePindaoList(udid, pindaoList);
		boolean bRet = PindaoInfoReader.writeTmpPindaoList(context, udid, initJson.toString());
		if(bRet){
			// setInited is tried a second time if the first call returns false.
			if( ! pindaoIniter.setInited(true))
				pindaoIniter.setInited(true);
			pindaoIniter.setUnSteadyState(udid);
		}
		else{
			
			if(udid != null  && bShowToast)
				Toast.makeText(context,"保存初始化频道列表失败，SD卡已满或者未挂载",
						Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * 为列表中没有图片或图片已被回收的频道重新加载图片
     */
    protected void  getPindaoListImgs(){
    	
    	if(pindaoList != null){
			for (int i = 0; i < pindaoList.size(); i++) {
				PindaoInfo item = pindaoList.get(i);
				boolean isRecycled = false;
				if(item.img != null  && imgUtil != null 
						&& ((BitmapDrawable)item.img).getBitmap() != null 
				 		&& ((BitmapDrawable)item.img).getBitmap().isRecycled())
					isRecycled = true;
				if(isRecycled)
					MyLog.d(tag,i+"-isRecycled:"+isRecycled);
				if( (item.img == null  && imgUtil != null)||isRecycled){
					
					// Non-comm-function channels get a MyBitmapDrawable around whatever
					// getBitmapFromImgid returns now, with LoadImgFromNetwork to swap in the
					// downloaded bitmap and ImgIsNull as a rebuild hook; comm-function channels
					// use a built-in drawable looked up by id.
					item.img = (!PindaoInfoParser.isCommFuncPd(item.kind))
						? new MyBitmapDrawable( imgUtil.getBitmapFromImgid(
								item.img_id, new LoadImgFromNetwork(item) ), new ImgIsNull(item)
									) 
						: pindaoParser.getCommFuncDrawable(item.id);
				}
				if(item.img != null  && imgUtil != null 
						&& ((BitmapDrawable)item.img).getBitmap() != null 
				 		&& ((BitmapDrawable)item.img).getBitmap().isRecycled()){
					
				}
			}
		}
    	
    }
    /**
     * The first item for each kind:title:id key is kept. After each removal, i steps back so the
     * element that shifted into slot i is still checked. Example: [A, null, A, B] removes null at
     * i=1, retests i=1 and removes the second A, leaving [A, B].
     */
    protected void  clearMutilTimesPindaoInfo(){
    	
    	// 去除列表中的空项和重复的频道
    	if(pindaoList != null){
			HashMap<String,String>  ifs = new HashMap<String, String>();
			for (int i = 0; i < pindaoList.size(); i++) {
				PindaoInfo item = pindaoList.get(i);
				if(item == null){
					pindaoList.remove(i);
					i--;
					continue;
				}
				if(ifs.get(item.kind+":"+item.title+":"+item.id)  != null){
					pindaoList.remove(i);
					i--;
					continue;
				}
				ifs.put(item.kind+":"+item.title+":"+item.id, "");
			}
		}
    }
    
    /**
     * These fields carry state from savePindaoListToNetWork to saveRunnable; udid is also written
     * by getPindaoFromNetwork, so overlapping save and fetch share its latest value.
     */
    boolean bSaving = false;//是否正在保存
    String udid = null;
    String  pindaoListStr = null;
    
    /**
     * Snapshot of the steady-state counter taken when an upload starts, compared in saveRunnable
     * to detect edits made during the upload.
     */
    long  lastUnSteadyState = 0;
    Handler handler = null;
    
    /**
     * Returns without sending when there is no user id, the state shows nothing unsynced, or an
     * upload is already running. The exact string sent is kept in pindaoListStr so the SD copy
     * matches what the server stored.
     */
    public void savePindaoListToNetWork(){
    	
    	udid = db_handler.queryOnlyValue(IBG_UDID);
    	if(udid == null  || udid.equals("0") ) return;
    	
    	long  nowState = pindaoIniter.getSteadyState(udid);
    	
    	if(nowState <= 0 || bSaving) return;
    	
    	bSaving = true;
    	
    	lastUnSteadyState = nowState;
    	
    	clearMutilTimesPindaoInfo();
    	
    	JSONObject  json = pindaoParser.parsePindaoList(udid, pindaoList);
    	
    	pindaoListStr = json.toString();
    	
    	HttpAsyn  asyn = new HttpAsyn(db_handler);
		// The reply is stored in saveJson and handled on the handler thread, where saveRunnable
		// updates the version, file and state.
		asyn.getJsonByPostFunc(R.string.pindao_save_user_pindaolist_url, new HttpAsynCallback() {
			
			@Override
			public void dealWithData(JSONObject retJson) {
				
				saveJson = retJson;
				
				MyLog.d(tag, "save-network-pindao-list-json:"+retJson);
				
				handler = handler == null ?  mApi.updateUiHandler : handler;
				
				handler.post(saveRunnable);
			}
		}, "uid",udid,"list",json != null ? json.toString() : null);
    }
    
    JSONObject saveJson = null;
    /**
     * On "ret" true, saves the returned version and writes the uploaded string as that version's
     * SD copy. Example: upload started at state 3; if the counter still reads 3, it is set to 0,
     * while a different value stays unsteady so later edits are uploaded on a later call.
     */
    final Runnable  saveRunnable = new Runnable(){
    	public void run(){
    		try {
			
    		if(saveJson != null  && saveJson.getBoolean("ret")){

    			int  ver = saveJson.getInt("ver");
    			
    			pindaoIniter.saveVer(udid, ver);
    			
    			PindaoInfoReader.writePindaoListToSdCard(db_handler, ver, 
    					db_handler.queryOnlyValue(IBG_UDID), pindaoListStr);

    			// 保存期间列表未再修改时，设置为稳定状态
    			if(lastUnSteadyState == pindaoIniter.getSteadyState(udid)){
    				boolean bRet =  pindaoIniter.setSteadyState(udid, 0);
    				if( ! bRet )
    					pindaoIniter.setSteadyState(udid, 0);
    				MyLog.d(tag,"save-network-pindaolist set steady-state:0 bRet:"+bRet);
    			}
    			MyLog.d(tag,"save-network-pindaolist lastState:"+lastUnSteadyState+
    					" nowState:"+pindaoIniter.getSteadyState(udid));
    		}
    			
    		} catch (Exception e) {
				MyLog.d(tag,"exception:"+e.getMessage());
			}
			
			// Reset outside the try, so a false reply or a JSON error still lets the next upload
			// start.
			bSaving = false;
    	}
    };
    
    /**
     * Returns false when the list is null, serialising fails, the file write fails or the unsteady
     * state cannot be set; setting the state is what makes savePindaoListToNetWork willing to
     * upload.
     */
    public synchronized  boolean  forceSavePindaoList(){
    	
    	boolean bRet = false;
    	if(pindaoList == null){
    		MyLog.d(tag,"pindaoList is null!");
    		return bRet;
    	}
    	
    	clearMutilTimesPindaoInfo();
    	
    	String udid = db_handler.queryOnlyValue(IBG_UDID);
    	
    	JSONObject  json = pindaoParser.parsePindaoList(udid, pindaoList);
    	
    	if(json != null){
    	
    		bRet = PindaoInfoReader.writeTmpPindaoList(context, udid, json.toString());
    		
    		if(bRet){
    			bRet =  pindaoIniter.setUnSteadyState(udid);
    		}
    		
    		
    	}else{
    		
    		MyLog.d(tag,"json is null! pindaoList:"+pindaoList);
    	}
    	return bRet;
    }
    
    boolean  bLoading = false;//防止重复加载
    JSONObject  retJson = null;// 从网络获取的json
    /**
     * Read by loadResult to tell whether the request asked with version 0.
     */
    int  getNetworkVer = 0;// 本地ver
    
    /**
     * Same id guard as the upload; bLoading is cleared only at the end of loadResult.
     */
    protected void getPindaoFromNetwork(int  ver){
    	
    	udid = db_handler.queryOnlyValue(IBG_UDID);	
    	if(udid == null  || udid.equals("0") ) return ;
    	
    	if(bLoading) return;// 防止重复获取
    	
    	bLoading = true;
    	getNetworkVer = ver;
    	
    	HttpAsyn  asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(R.string.pindao_get_user_list_url, new HttpAsynCallback() {
			
			@Override
			public void dealWithData(JSONObject retjson) {
				
				retJson = retjson;
				
				MyLog.d(tag, "get-network-pindaolist-json:"+retjson);
				
				mApi.updateUiHandler.post(loadResult);
			}
		}, "uid",udid,"ver",ver);
    }
    
    /**
     * On "ret" true the server list replaces pindaoList, is deduplicated, written as the versioned
     * SD copy and marked steady, and the callback runs only after the write succeeds. On "ret"
     * false, a version-0 request leads to uploading the local list, and a list with no huashuo
     * channels is re-initialised and uploaded.
     */
    final Runnable loadResult = new Runnable(){
    	public void run(){
    		
    		try {
    			
    		if(retJson != null  && retJson.getBoolean("ret")){
    				
    			int  ver = retJson.getInt("ver");
    			pindaoIniter.saveVer(udid, ver);
    			
    			String str = retJson.getString("list");
    			
    			// The reply carries the list as a JSON string in "list", so it is parsed a second
    			// time.
    			JSONObject  list = new JSONObject(str);
    			
    			getPindaoListFromJson(list);
    			
    			clearMutilTimesPindaoInfo();
    			
    			boolean  bRet = PindaoInfoReader.writePindaoListToSdCard(
    					db_handler, ver, db_handler.queryOnlyValue(IBG_UDID), list.toString());
    			if(bRet){
    				
    				if( ! pindaoIniter.setSteadyState(udid, 0) )
    					pindaoIniter.setSteadyState(udid, 0);// 重试一次以保证设置为稳定状态
    				
    				if(loadCallback != null)
    					loadCallback.loadFinished(pindaoList);
    				
    				MyLog.d(tag, "save network pindaolist success!");
    				
    			}
    			else{
    				if(bShowToast)
    					Toast.makeText(context, "云同步的频道无法写入SD卡，请检查SD是否已满或者未挂载", 
    							Toast.LENGTH_LONG).show();
    				MyLog.d(tag, "save network pindaolist  failed!");
    			}
    			
    		}else if(retJson != null  && !retJson.getBoolean("ret")){
    			
    			MyLog.d(tag,"getNetworkVer:"+getNetworkVer);
    			
    			if(getNetworkVer  <= 0){
        			// 本地版本号为0时，把本地列表上传
    				invalidPindaoList(null);
        			// Uploads only if invalidPindaoList just marked the state unsteady.
        			savePindaoListToNetWork();
        			if(bShowToast)
        				Toast.makeText(context, "初始化频道将进行云备份...",
                				 0).show();
    			}
    	
    			if(getHuashuoPindaoCnt() <= 0){
    				
    				if(bShowToast)
        				Toast.makeText(context, "重新初始化频道..",
        						 Toast.LENGTH_SHORT).show();
    				initUserPindaoList(udid);
    				savePindaoListToNetWork();
    				if(loadCallback != null)
    					loadCallback.loadFinished(pindaoList);
    			}
    			
    		}
    		
    		} catch (Exception e) {
				e.printStackTrace();
			}
    		
    		// Cleared even after an exception, so later fetches are not blocked.
    		bLoading = false;
    	}
    };
    
    /**
     * Returns 0 for a null or empty list; loadResult uses 0 to decide on re-initialisation.
     */
    int getHuashuoPindaoCnt(){
    	
    	int  iCnt = 0;
    	for (int i = 0; pindaoList != null && i < pindaoList.size(); i++) {
    		PindaoInfo  info = pindaoList.get(i);
    		
    		iCnt = PindaoInfoParser.isHuashuoPd(info.kind) ?
    				iCnt+1 :iCnt;
		}
    	
    	return iCnt;
    }
    
    /**
     * Expects an object with a "list" array. The old list is replaced before parsing, so an
     * exception partway leaves only the items parsed so far; a null json leaves the current list
     * untouched.
     */
    void getPindaoListFromJson(JSONObject json){
    	
    	if(json == null) return;
    	
    	pindaoList = new ArrayList<PindaoInfo>();
    	try {
    	   
    	   JSONArray jarr = json.getJSONArray("list");
    	   for (int i = 0; i < jarr.length(); i++) {
    		   JSONObject item = jarr.getJSONObject(i);
    		   PindaoInfo info = new PindaoInfo(imgUtil, item, bLoadImg);
    		   pindaoParser.parse(info);
    		   pindaoList.add(info);
    	   }
    	   
    	   forceGetImgFromNetWork(pindaoList);
    	   
    	} catch (Exception e) {
			
			e.printStackTrace();
		}
    }
    
   
    
    // id：频道id，kind：频道类型
    public  synchronized  int isJiaed(String  id,String kind){
    	
    	//判断是否关注，如果关注的话，返回它在列表中的位置，否则返回-1
    	
    	if(id == null  || kind == null) return -1;
    	if(pindaoList == null  || pindaoList.size() <= 0)
    		return -1;
    	
    	// Returns the first match; null items are skipped.
    	for (int i = 0; i < pindaoList.size(); i++) {
    		PindaoInfo info = pindaoList.get(i);
    		if(info == null) continue;
			// comm_fuc类型的频道按title区分
			if(kind.equals("comm_fuc") && kind.equals(info.kind)
					&& id.equals(info.title)  )
				return i;
			
			if( ( kind.equals(info.kind)
			           && id.equals(info.id)  ) 
			           )
				return i;
		}
    	
    	return -1;
    	
    }
    
    /**
     * Returns true without replacing when the channel is already present, otherwise appends it;
     * the change stays in memory until forceSavePindaoList or invalidPindaoList writes it.
     */
    public  synchronized  boolean addPindaoInfo(PindaoInfo  info){
    	
    	if(info == null  || info.kind == null  || info.title == null ) return false;
    	
    	boolean bRet = false;
    	String  kind = info.kind;
    	int iPos = isJiaed(kind.equals("comm_fuc") ? info.title : info.id, kind);
    	
    	MyLog.d(tag,"title:"+info.title +" id:"+info.id+" kind:"+kind+" iPos:"+iPos);
    	
    	if(iPos >= 0 )
    		bRet =  true;
    	else{
    		MyLog.d(tag,"pindaoList is "+pindaoList);
    		if(pindaoList == null)
    			pindaoList = new ArrayList<PindaoInfo>();
    		bRet = pindaoList.add(info);
    	}
    	    	
    	return bRet;
    }
    
    /**
     * Returns true whenever the null checks pass, whether the item was inserted or already
     * present.
     */
    public  synchronized  boolean addHeaderPindaoInfo(PindaoInfo  info){
    	
    	if(info == null  || info.kind == null  || info.title == null ) return false;
    	
    	boolean bRet = true;
    	String  kind = info.kind;
    	int iPos = isJiaed(kind.equals("comm_fuc") ? info.title : info.id, kind);
    	
    	MyLog.d(tag,"title:"+info.title +" id:"+info.id+" kind:"+kind+" iPos:"+iPos);
    	
    	if(iPos >= 0 )
    		bRet =  true;
    	else{
    		//未关注时插入到列表头部
    		MyLog.d(tag,"pindaoList is "+pindaoList);
    		if(pindaoList == null)
    			pindaoList = new ArrayList<PindaoInfo>();
    		pindaoList.add(0, info);
    	
    	}
    	    	
    	return bRet;
    }
    
    /**
     * Replaces the item at its matched position and returns false when the channel is not in the
     * list.
     */
    public  synchronized  boolean updatePindaoInfo(PindaoInfo  info){
    	
    	if(info == null  || info.kind == null  || info.title == null ) return false;
    	
    	boolean bRet = false;
    	String  kind = info.kind;
    	
    	int iPos = isJiaed(kind.equals("comm_fuc") ? info.title : info.id, kind);
    	
    	MyLog.d(tag,"title:"+info.title +" id:"+info.id+" kind:"+kind+" iPos:"+iPos);
    	
    	if(iPos >= 0 ){
    		
    		pindaoList.set(iPos, info);
    		bRet = true;
    	}
    	   	
    	return bRet;
    }
    
    /**
     * A channel not in the list counts as deleted and returns true. With PINDON_MIN_SIZE 2, a
     * two-item list refuses and shows a toast, while a three-item list removes the match.
     */
    public  synchronized  boolean delPindaoInfo(PindaoInfo  info){
    	
    	if(info == null  || info.kind == null  || info.title == null ) return false;
    	
    	boolean bRet = false;
    	String  kind = info.kind;
    	int iPos = isJiaed(kind.equals("comm_fuc") ?  info.title : info.id, kind);
    	
    	if(iPos >= 0 ){
    		//频道数不能少于PINDON_MIN_SIZE
    		if(pindaoList.size() <= PINDON_MIN_SIZE){
    			bRet = false;
    			if(bShowToast)
    				Toast.makeText(context,"至少关注"+PINDON_MIN_SIZE+"个频道",
    						   Toast.LENGTH_LONG).show();
    		}else 
    			bRet = pindaoList.remove(iPos) != null;
    	}
    	else
    		bRet = true;
    	   	
    	return bRet;
    }
    
    /**
     * Returns null for a null or empty list, and otherwise an array, possibly empty, of huashuo
     * channel ids in list order.
     */
    public JSONArray  getMyHuashuoPdsJarr(){//获取自己关注的话说频道
    	
    	JSONArray  jpds = null;
    	if(pindaoList == null || pindaoList.size() <= 0 )
    		return jpds;
    	
    	jpds = new JSONArray();
    	for (int i = 0; i < pindaoList.size(); i++) {
    		PindaoInfo item = pindaoList.get(i);
    		if(PindaoInfoParser.isHuashuoPd(item.kind)){
    			jpds.put(item.id);
    		}
		}
    	return jpds;
    }
    
    /**
     * The parameter shadows the field. A missing image is loaded only when the parser says the
     * item needs network info, bLoadImg is on and imgUtil is set; recycled bitmaps are reloaded
     * regardless of those conditions.
     */
    void forceGetImgFromNetWork(ArrayList<PindaoInfo> pindaoList){
    	
    	if(pindaoList != null){
			for (int i = 0; i < pindaoList.size(); i++) {
				PindaoInfo item = pindaoList.get(i);
				boolean isRecycled = false;
				if(item.img != null  && imgUtil != null 
						&& ((BitmapDrawable)item.img).getBitmap() != null 
				 		&& ((BitmapDrawable)item.img).getBitmap().isRecycled())
					isRecycled = true;
				if( ( pindaoParser.needLoadNetInfo(item)
						&& bLoadImg
							&& item.img == null  && imgUtil != null ) ||isRecycled ){
					
					item.img = (!PindaoInfoParser.isCommFuncPd(item.kind))
						? new MyBitmapDrawable( imgUtil.getBitmapFromImgid(
								item.img_id, new LoadImgFromNetwork(item) ), new ImgIsNull(item)
									) 
						: pindaoParser.getCommFuncDrawable(item.id);
				}
			}
		}
    }
    
/**
 * Receives the downloaded bitmap, replaces the channel's drawable and tells the listener so the UI
 * can refresh that item; a null bitmap is ignored.
 */
class LoadImgFromNetwork implements SelnotiaLoadImageCallback {
    	
    	PindaoInfo  info = null;
    	public LoadImgFromNetwork(PindaoInfo  info){
    		
    		this.info = info;
    	}
    	@Override
    	public void loadedImage(Bitmap bm) {
    		
    		if( info != null && bm != null ){
    			
    			info.img = new MyBitmapDrawable(bm);
    			if(imgChangeLisenter != null)
    				imgChangeLisenter.imageChanged(info);
    	   	}
    	}
	};

/**
 * Handed to each MyBitmapDrawable as a rebuild hook. It rebuilds the drawable the same way and
 * attaches a fresh ImgIsNull, so the hook can fire again on the new drawable.
 */
class ImgIsNull implements Runnable {
    PindaoInfo  info = null;
    
    public ImgIsNull(PindaoInfo  info){
		this.info = info;
	}
    
	@Override
	public void run() {
		info.img = (!PindaoInfoParser.isCommFuncPd(info.kind))
				? new MyBitmapDrawable(imgUtil.getBitmapFromImgid(
						info.img_id, new LoadImgFromNetwork(info)), new ImgIsNull(info)
							) 
				: pindaoParser.getCommFuncDrawable(info.id);
		MyLog.d(tag, "reload-img:" + info.img);
		if(imgChangeLisenter != null)
			imgChangeLisenter.imageChanged(info);
	}
};

/**
 * Default for a null callback: replaces pindaoList with the given list, which in loadResult is the
 * list just loaded.
 */
LoadNetworkPindaoListCallback  mDefaultLoadCallback = new LoadNetworkPindaoListCallback(){

	@Override
	public void loadFinished(ArrayList<PindaoInfo> pindaoList) {
		MyLog.d(tag,"into mDefaultLoadCallback! ret-network-pindaolist-size:"+(pindaoList != null ? pindaoList.size() : 0) );
		PindaoInfoCacher.this.pindaoList = pindaoList;
	}
};
    
}
