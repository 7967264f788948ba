/*
 * Collects an icon, name, description, optional voice clip, three checkbox flags and the device
 * location, and posts them to the server to create a huashuo channel. Every submit path runs the
 * login check first, then validation, then an asynchronous POST. The response goes through a
 * main-thread Handler to dealResult, which caches the new channel, broadcasts a list refresh and
 * opens the channel's card list. bLoading and retJson are shared between the submit step and the
 * posted result. The icon id and audio clip are saved in onSaveInstanceState and restored when an
 * image-pick result arrives after the activity was recreated.
 */
package selnotia.pindao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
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
import selnotia.util.MyLog;
import selnotia.util.MyFormat;
import selnotia.widget.AudioTextRecord;
import selnotia.widget.CSShareLayout;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class PindaoHuashuoCreatorActivity extends SelnotiaBaseActivity implements 
											CSShareLayout.CSShareLinsenter
{
	public String tag = "PindaoHuashuoCreatorActivity-TAG";
	
	//str-widget
	ImageView logoImg = null;
	EditText nameText = null;
	EditText descText = null;
	AudioTextRecord audioRecord = null;
	View createBtn = null;
	/**
	 * kBoxIds, kStatus, kStatusFlag and kStatusVal are parallel by index: checkbox i writes
	 * kStatusFlag[i], and a set flag adds kStatusVal[i] to k_status.
	 */
	int[] kBoxIds = {R.id.nm_status,R.id.img_status,R.id.audio_status};
	CheckBox[] kStatus = new CheckBox[kBoxIds.length];
	boolean[] kStatusFlag = new boolean[kBoxIds.length];
	// bit flags combined into k_status, one per checkbox
	int[] kStatusVal = {1
						,2
						,4};
	
	//str-data
	String img_id = "0";
	String name = null;
	String desc = null;
	double gps_lng = 0.0;
	double gps_lat = 0.0;
	String loc_addr = null;
	
	Drawable defaultImg = null;
	
	//obj
	CommCutImgUtil imgUtil = null;
	
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;
	
	Bundle savedInstanceState = null;
	
	TitleLayout titleLayout = null;
	
	/**
	 * Set when a create request starts and cleared only by mUpdateResults, so repeated taps cannot
	 * send a second request while one is pending.
	 */
	boolean bLoading = false;
	JSONObject retJson = null;
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * runs posted work there.
	 */
	final Handler updateUiHandler = new Handler();
	
	/**
	 * Runs on the main thread after each response; bLoading is cleared and the spinner hidden
	 * whether dealResult succeeded or failed.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			dealResult();
			
			bLoading = false;
			loading.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Key of the nested Bundle written in onSaveInstanceState and read back in onActivityResult.
	 */
	String huashuo_pd_creator_key = "huashuo.pindao.creator";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);				//设置无标题
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);//设置进度提示
        setContentView(R.layout.pindao_huashuo_creator);
        
        // Kept so onActivityResult can restore the icon and audio after a recreation.
        this.savedInstanceState = savedInstanceState;
        
        imgUtil = new CommCutImgUtil(this,200,200);
        defaultImg = this.getResources().getDrawable(R.drawable.shop_service_g_1);
    	
    	pindaoCache = new PindaoInfoCacher(this,db_handler,imgUtil,false,null,null);
    	pindaoParser = new PindaoInfoParser(this);
    	
    	initTitleArea();
    	
    	initWidget();
    	
    	// Shows the login prompt at once when the stored login does not match; the returned value
    	// is not used here.
    	checkLogined();
    }
    
@Override
public  PortalInfo getPortalInfo(){
    	
    // Depends on initTitleArea having already set the title.
    return CSInnerPage.getPortalInfo(titleLayout.getTitle());
}

	void initTitleArea(){
		
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("创建话说频道");
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, true, true);
		
		// The title bar's refresh button acts as a second submit button, with the same login
		// check.
		titleLayout.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkLogined())
	    			createHuashuoPd();
			}
		});
	}
	
	void initWidget(){
		
    	//先主图标
    	logoImg = (ImageView)findViewById(R.id.logo);
    	nameText = (EditText)findViewById(R.id.name);
    	descText = (EditText)findViewById(R.id.desc);
    	audioRecord = (AudioTextRecord)findViewById(R.id.text_record);
    	
    	audioRecord.setInitInfo(new AudioTextRecord.InitParamInfo(ibg_udid, "huashuo_pindao_creator", false,true));
    	
    	logoImg.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showUploadLogoDialog();
    		}
    	});
    	
    	createBtn = findViewById(R.id.create);
    	
    	createBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    				if(checkLogined())
    					createHuashuoPd();
    		}
    	});
    	
    	// Every checkbox starts unchecked, which matches the false defaults in kStatusFlag.
    	for(int i=0;i<kBoxIds.length;i++){
    		kStatus[i] = (CheckBox)findViewById(kBoxIds[i]);
    		kStatus[i].setChecked(false);
    			kStatus[i].setVisibility(View.VISIBLE);
    		final int pos = i;
    		kStatus[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					kStatusFlag[pos] = arg1;
				}
			});
    	}
    	
    	loading = (LinearLayout)findViewById(R.id.loading);
    	loadText = (TextView)findViewById(R.id.loadText);
    	loadResultView = findViewById(R.id.load_result);
    	retText = (TextView)findViewById(R.id.ret_info);
    	refreshView = findViewById(R.id.refresh);
    	
    	refreshView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(checkLogined())
	    			createHuashuoPd();
			}
    	});
	}
	
	/**
	 * Fills gps_lng, gps_lat and loc_addr from application-wide values; a missing or wrongly typed
	 * value makes the cast throw, which is logged and leaves the previous field value.
	 */
	void getLocInfo() {
		
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		
		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch(Exception ex){
			MyLog.d(tag, "" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}
		
		try{
			gps_lat = (Double)app.get("gps_lat");
		}catch(Exception ex){
			MyLog.d(tag, "" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}
		
		try{
			loc_addr = (String)app.get("loc_addr");
		}catch(Exception ex){
			MyLog.d(tag, "" + ((ex != null) ? ex.getLocalizedMessage() : "null"));
		}
		
		// A combined magnitude under 0.1 degrees is treated as no fix; for example 0.05 and -0.03
		// sum to 0.08, so the last values stored in the database are used instead. Stored strings
		// that are not numbers become 0.
		if((Math.abs(gps_lng) + Math.abs(gps_lat)) < 0.1){
			
			MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
			
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			if((str_lng != null) &&
			   (str_lat != null))
			{
				gps_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0;
				gps_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0;
				loc_addr = ((loc_addr != null) && !loc_addr.equals("null") && (loc_addr.length() >= 3))
						? loc_addr
						: "未知地点";
			}
		}
		
		// Final normalisation: null, the text "null" or fewer than three characters becomes the
		// unknown-place label, so "AB" is replaced.
		loc_addr = ((loc_addr != null) && !loc_addr.equals("null") && (loc_addr.length() >= 3))
				? loc_addr
				: "未知地点";
	}
	
	/**
	 * Reads both fields into name and desc, then checks icon, name and description in that order;
	 * only the first failure is shown in a dialog, and false is returned.
	 */
	boolean checkInputVal(){
		
		boolean ret = false;
		
		name = nameText.getText().toString();
		desc = descText.getText().toString();
		
		// img_id still "0", or null after a restore from an empty bundle, means no icon was
		// uploaded.
		if(img_id == null || img_id.equals("0")){
    		
    		(new AlertDialog.
        			Builder(this).
        			setMessage("图标不能为空，请点击“图标”上传").
        			setNegativeButton("重新上传", null).
        			create()).show();
    		
			return ret;
    	}
		
		// Lengths count UTF-16 chars, so two Chinese characters pass the name check.
		if(name == null || name.length() < 2){
    		
    		(new AlertDialog.
        			Builder(this).
        			setMessage("错误的名称，须为2个字以上").
        			setNegativeButton("重新输入", null).
        			create()).show();
    		
			return ret;
    	}
		
		if(desc == null || desc.length() < 10){
    		
    		(new AlertDialog.
        			Builder(this).
        			setMessage("错误的文字介绍，须为10个字以上").
        			setNegativeButton("重新输入", null).
        			create()).show();
    		
			return ret;
    	}
		
		ret = true;
		
		return ret;
	}
	
	void createHuashuoPd() {
		
		// bLoading is tested before validation, so a pending request also suppresses the error
		// dialogs.
		if(!bLoading && checkInputVal()){
			
	    	bLoading = true;
	    	
	    	loading.setVisibility(View.VISIBLE);
	    	loadResultView.setVisibility(View.GONE);
	    	
	    	// ORs in the value of each checked flag; for example, with the first and third boxes
	    	// checked this gives 1|4 = 5.
	    	int k_status = 0;
	    	for(int i=0;i<kStatusVal.length;i++){
	    		if(kStatusFlag[i])
	    			k_status |= kStatusVal[i];
	    	}
	    	
	    	// Location is read again on every submit.
	    	getLocInfo();
	    	HttpAsyn asyn = new HttpAsyn(db_handler);
	    	asyn.getJsonByPostFunc(
	    			R.string.pindao_huashuo_create_url, 
	    			new HttpAsynCallback(){
	
						@Override
						public void dealWithData(JSONObject json) {
							// Stored in the shared field and consumed by dealResult through the
							// handler.
							retJson = json;
							updateUiHandler.post(mUpdateResults);
						}
	    		
	    			}, 
	    			new Object[]{"uid",ibg_udid,
	    						"name",name,
	    						"desc",desc,
	    						"img_id",img_id,
	    						"k_status",k_status,
	    						"audio_id",audioRecord.getAudioId(),
	    						"audio_len",audioRecord.getAudioLen(),
	    						"gps_lng",gps_lng,
	    						"gps_lat",gps_lat,
	    						"loc_addr",loc_addr});
		}
	}
	
	/**
	 * On success, builds a PindaoInfo for the new id, puts it at the head of the cache,
	 * invalidates the list, broadcasts a refresh and replaces this screen with the channel's card
	 * list. Otherwise it shows the failure view, adding the server's msg when a response exists. A
	 * JSON error such as a missing key is only printed.
	 */
	void dealResult() {
		
		JSONObject json = retJson;
		
    	try{
	    	if(json != null && 
	    			json.getBoolean("ret"))
    		{
    			Toast.makeText(this, "创建成功", Toast.LENGTH_LONG).show();
    			loading.setVisibility(View.GONE);
    			
    			PindaoInfo pInfo = new PindaoInfo();
    			pInfo.id = json.getString("id");
    			pInfo.img = null;
    			pInfo.img_id = img_id;
    			pInfo.kind = "huashuo_pd";
    			pInfo.title = name;
    			pInfo.title = name;
    			
    			pInfo.param = pindaoParser.parsePindaoInfo(pInfo);
    			// Creation time is stored in seconds.
    			pInfo.param.put("create_time", System.currentTimeMillis()/1000);
    			pInfo.param.put("lng", gps_lng);
    			pInfo.param.put("lat", gps_lat);
    			pInfo.param.put("kind", name);
    			pInfo.param.put("label", 0);
    			pInfo.param.put("user_num", 0);
    			
    			pindaoCache.addHeaderPindaoInfo(pInfo);
    			pindaoCache.invalidPindaoList(null);
    			
    			final 			String PINDAO_ACTION = this.getString(R.string.pindao_list_need_refresh);
    			Intent 	intent = new Intent(PINDAO_ACTION);
    			intent.putExtra("op", "refresh");
    			sendBroadcast(intent);
    			
    			Intent i = new Intent(this,LbbsMainCardListActivity.class);
    			i.putExtra("kind_id", json.getString("id"));
    			i.putExtra("kind", name);
    			// finish is called before startActivity, so this form leaves the back stack.
    			finish();
    			startActivity(i);
	    	}else{
	    		
	    		// A null response gives only the bare failure text, with no reason.
	    		String s = (json != null) ? "原因:" + json.getString("msg") : "";
	    		retText.setText("创建失败！" + s);
	    		loadResultView.setVisibility(View.VISIBLE);
	    	}
    	}catch (Exception ex){
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Logged in means the stored login_phone equals the stored ibg_udid. The method also refreshes
	 * the ibg_udid field, which the request sends as uid. Otherwise a dialog offers to open the
	 * login screen with request code 1.
	 */
	boolean checkLogined(){
		
		boolean ret = false;
		
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		
		MyLog.d(tag,"udid:" + udid + " ibg_udid:" + ibg_udid);
		
		if(udid != null && udid.equals(ibg_udid)){	//登陆了
			ret = true;
		}else{
			(new AlertDialog.
					Builder(this).
					setTitle("请先登录帐号").
					setMessage(this.getResources().getString(R.string.not_login_info2)).
					setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(PindaoHuashuoCreatorActivity.this,UserLoginActivity.class);
							startActivityForResult(intent,1);
						}
					}).
					create()).show();
		}
		return ret;
	}
	
	ImageUploadLayout imgUploadLayout = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		MyLog.d(tag,"onActivityResult: req:" + requestCode 
				+ " ret:" + resultCode 
				+ " intent:" + data);
		
		// A result with a code above 100 and no upload layout means the activity was recreated
		// while an image was being picked. Reopening the dialog creates a fresh layout, so the
		// forward below can reach it.
		if(requestCode > 100 && imgUploadLayout == null){
			showUploadLogoDialog();
			
			// activity was recreated while picking the image: restore the saved input
			if(savedInstanceState != null){
				
				MyLog.d(tag,"get info from savedInstanceState!");
				
				Bundle b = savedInstanceState.getBundle(huashuo_pd_creator_key);
				
				// Without the saved bundle, img_id becomes null and the audio length 0.
				if(b == null)
					b = new Bundle();
				
				img_id = b.getString("img_id");
				
				String audioId = b.getString("audio_id");
				long audioLen = b.getLong("audio_len");
				
				audioRecord.setContent("", audioId, 
						audioLen);
			}
			else{
				MyLog.d(tag,"savedInstanceState is null");
			}
		}
		
		// Only successful results are forwarded to the upload layout.
		if((resultCode == RESULT_OK) && imgUploadLayout != null)
			imgUploadLayout.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override  
    protected void onSaveInstanceState(Bundle outState) {  
    	
    	MyLog.d(tag,"into onSaveInstanceState");
    	
    	
        super.onSaveInstanceState(outState);  
        
        Bundle b = new Bundle();
        
        b.putString("img_id", img_id);
        b.putString("audio_id", audioRecord.getAudioId());
        b.putLong("audio_len", audioRecord.getAudioLen());
        
        // Stored as one nested bundle under huashuo_pd_creator_key.
        outState.putBundle(huashuo_pd_creator_key, b);
    }
    
    MyAlertDialog mTxDialog = null;
	
	void showUploadLogoDialog(){
		
		// Skips building a second dialog while one is showing; otherwise a new ImageUploadLayout
		// replaces the old one.
		if(mTxDialog == null || !mTxDialog.isShowing()){
			
			LayoutInflater.from(this);
			
			this.getResources().getString(R.string.shop_service_host);
			this.getResources().getString(R.string.user_save_tx_url);
			
			imgUploadLayout = new ImageUploadLayout(this);
			imgUploadLayout.setInitInfo(ibg_udid, ImageUploadLayout.MIDDLE_IMG, this, null,ibg_udid + "_huashuopd");
			
			// Crop ratio is 1:1.
			imgUploadLayout.setDropScale(1, 1);
			
			imgUploadLayout.setUploadListener(new ImageUploadLayout.ImgUploadListener(){

				@Override
				public void uploadImgCompleted(boolean bRet, String msg, String img_id) {
					
					// On success the new id is kept for submit, the logo redrawn and the dialog
					// closed; on failure a toast appears and the dialog stays open.
					if(bRet){
						PindaoHuashuoCreatorActivity.this.img_id = img_id;
						getLogoImg();
						
						mTxDialog.dismiss();
						
					}else{
						Toast.makeText(PindaoHuashuoCreatorActivity.this, "图片上传失败！" + msg, Toast.LENGTH_SHORT).show();
					}
				}
				
			});
			
			mTxDialog = MyAlertDialog.getInstance(getPContext());
			mTxDialog.setTitle("设置频道图标：");
			mTxDialog.setView(imgUploadLayout);
			
			mTxDialog.setBtnVisibility(View.GONE);
			
			mTxDialog.show();
		}
	}
	
	void getLogoImg(){
		
		Drawable drawable = null;
		
		
		// Uses the default icon until an upload has set img_id. Otherwise it shows whatever
		// getCommBmp returns now and lets LoadImageCallback replace the background when the bitmap
		// arrives.
		if(img_id == null || img_id.equals("0")){
			drawable = defaultImg;
		}else{
			Bitmap bmp = imgUtil.getCommBmp(img_id,new LoadImageCallback(logoImg));	

			drawable = new MyBitmapDrawable(bmp);
		}
		
        if(drawable != null)
        	logoImg.setBackgroundDrawable(drawable);
	}
	
	/**
	 * Sets the fetched bitmap as the background of the given view; a null view or null bitmap
	 * leaves the background unchanged.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{
		
		View img = null;
		public LoadImageCallback(View imgTmp){
			img = imgTmp;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			
			if(img == null) return;
			
			if(bm != null){
				Drawable bmp = new MyBitmapDrawable(bm);
				img.setBackgroundDrawable(bmp);
			}
		}
	}
}
