/*
 * Builds and sends a forum post with a subject, content, up to nine photos, an optional recorded
 * audio clip, a location and a channel (pindao). onCreate checks the login, creates the image
 * maps, wires the widgets, and then takes the channel either from the intent or from the first
 * cached channel. A photo taken with the camera or picked from the gallery goes into checkImages.
 * addImage then rebuilds the grid list and calls uploadingImages, which uploads each pending file
 * and stores the returned id in sendImages under the same path. The send buttons are held back
 * until the upload counts match. sendInfo validates the text, appends an "[img:id]" tag for each
 * uploaded image and hands everything to sendPosted. Static fields of Variable share the chosen
 * address, channel and nearby-place list with the screens this activity opens.
 */
package com.cyvara;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.android.widget.PaintBoardDialog;
import com.net.android.widget.PaintBoardLayout;
import com.cyvara.util.DeleteDirectory;
import com.cyvara.util.RandomUtil;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.emoji.TextImageParser;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpUtil;
import selnotia.img.CommCutImgUtil;
import selnotia.lbbs.LbbsBaseActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoIniter;
import selnotia.pindao.PindaoInfoParser;
import selnotia.util.FileIO;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CommEditText;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.MyDialog;
import selnotia.widget.TitleSimpleLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PindaoInfoCacher.ImageChangeLisenter, but imageChanged only logs the changed channel.
 */
public class PostedActivity extends LbbsBaseActivity implements
		PindaoInfoCacher.ImageChangeLisenter {

	private LinearLayout backLy;// 后退
	private TextView send;// 发送
	private CommEditText content;// 内容
	private EditText subject;// 标题
	private Button postedBtn;// 课件创建
	private LinearLayout postedKJLy;// 课件选择
	private PostedEmojiInputLayout emojiInputLayout;//表情
	private ImageButton postedHBBtn;//画板
    private String uId;//用户id
    private PostedAdapter adapter;
	private MyGridView gridView ;
	/**
	 * Each getLocalAddress callback appends to this list: first a "不显示位置" entry, then one entry
	 * per search result. The list is then published to Variable.locaddresses.
	 */
	List<Locaddress> locAddrList = new ArrayList<Locaddress>();

	/**
	 * Keyed by an image's value path from checkImages. When uploadingImages finds a bitmap here,
	 * it saves that bitmap as a PNG and uploads it in place of the original file, even if the
	 * image already has an id.
	 */
	public LinkedHashMap<String, Bitmap> rotateImages;	//旋转过的图片

	private String mPostUrl;

	/**
	 * The message code that uploadingHandler treats as "an image finished uploading". The upload
	 * callback sends the literal 888, which equals this value.
	 */
	public  static final int UPLOADING=888;//uploading 888
	
	/**
	 * Backing list of the grid. It holds the image paths in checkImages order and, while fewer
	 * than nine images are chosen, one trailing "" entry that stands for the add-photo tile.
	 */
	private List<String> data;
	TitleSimpleLayout titleLayout = null;

	//音频功能
	private AudioRecordLayout mAudioRecord = null;
	/**
	 * Length reported by the most recent recording; it becomes part of the audio file name.
	 */
	private long mlen = 0 ;
	private RelativeLayout mAudioPlayRl;
    private AudioPlayLayout mAudioPlay = null ;
    /**
     * Id of the uploaded audio clip, sent as "xid". It is "0" until an upload succeeds and null
     * after the user deletes the clip.
     */
    private String audioLRId = "0";
    private String audioLRkind = "wav";
    private long audioLRLen = 0;
    boolean bShowAudioUrl  = false;
    private ImageView delAudio;
    private PaintBoardDialog tuyaDialog = null;
    public String  pindaoId = null;
    /**
     * Toggled by nmButton and sent as nm_post "yes" or "no".
     */
    private boolean nmFlag = false; //匿名发帖

	HttpAsyn httpAsyn = null;
	/**
	 * Both key and value are the image's file path. onActivityResult stores the same path in both,
	 * and the key is also the key used in sendImages.
	 */
	public LinkedHashMap<String, String> checkImages;// 选择图片信息
	/**
	 * Maps a checkImages key to the img_id the server returned. An entry here makes
	 * uploadingImages skip that image unless it has a rotated bitmap.
	 */
	public LinkedHashMap<String, String> sendImages;// 存放发送图片id,供上传使用

	JSONObject retImgJson = null;
	
	private PopupWindow pwMenu1;
	private LinearLayout popLayout;
	private boolean postedFlag = false;
	/**
	 * Extension appended to the upload file name given to the server.
	 */
	public static String FMT = ".jpg" ;
	/**
	 * Read in sendPosted by kind_id to fill the label extra; a missing key yields 0.
	 */
	HashMap<String,Integer> labelsMap = new HashMap<String,Integer>();
	HashMap<String,Integer> pmMap = new HashMap<String,Integer>();
	MyAlertDialog dialog;
	MyDialog dialog2;
	private PindaoInfoCacher pindaoInfoCacher;

	/**
	 * Filled by getLocInfo. A near-zero sum of both values counts as "no position known".
	 */
	double gps_lng = 0.0;
	double gps_lat = 0.0;
	String loc_addr = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Publishes this instance in a static field so other classes can reach the running
		// activity.
		Variable.postedActivity = this;
		setContentView(R.layout.activity_zbt_posted);

		infoIniter = new PindaoInfoIniter(this);
		infoIniter.getCacheTjPlist();
		
		// The result is not checked, so the rest of onCreate still runs even after the login
		// screen has been started and finish() requested.
		checkLogined();
		
		// httpAsyn is used only for the image uploads; the inherited asyn handles the location
		// search and the post request.
		httpAsyn = new HttpAsyn(db_handler);

		// The three maps must exist before any handler can fire, because the send, grid and result
		// handlers read them without creating them.
		checkImages = new LinkedHashMap<String, String>();
		sendImages = new LinkedHashMap<String, String>();
		rotateImages = new LinkedHashMap<String, Bitmap>();
		
			
		initWidget();
		listenWidget();
		
		// A "pindao" extra fixes the channel from the "kind" and "kind_id" extras. In that case
		// listenWidget leaves the channel row without a click handler. Otherwise getPindao picks
		// the first cached channel.
		if(getIntent().getStringExtra("pindao")!=null){
			pindaoText.setText(""+getIntent().getStringExtra("kind"));
			pindaoId = getIntent().getStringExtra("kind_id");
		}else{
			getPindao();
		} 
			
	}
    
	/**
	 * Treats the user as logged in only when the stored login_phone equals ibg_udid. A null or
	 * different value opens UserLoginActivity and finishes this screen. uId is set from ibg_udid
	 * in both cases.
	 */
	boolean checkLogined() {
		boolean ret = false;

		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		uId = ibg_udid;
		if (udid == null || !udid.equals(ibg_udid)) {
			Intent intent = new Intent();
			intent.setClass(PostedActivity.this, UserLoginActivity.class);
			startActivity(intent);

			overridePendingTransition(R.anim.dialog_enter, 0);
			finish();
		} else {
			ret = true;
		}

		return ret;
	}
	RelativeLayout locAddress,postedPinDao;// 当前计划地址（执行）
	public TextView postedText;
	public TextView pindaoText;
	private ImageButton nmButton;//匿名发帖

	public void initWidget() {
		initTitleArea();
		backLy = (LinearLayout) findViewById(R.id.posted_left);
		send = (TextView) findViewById(R.id.posted_send);
		subject = (EditText) findViewById(R.id.posted_subject);
		content = (CommEditText) findViewById(R.id.posted_content);
		postedBtn = (Button) findViewById(R.id.posted_kj);
		postedKJLy = (LinearLayout) findViewById(R.id.posted_kj_ly);// 课件选择
		emojiInputLayout  = (PostedEmojiInputLayout) findViewById(R.id.posted_bq);// 表情
		emojiInputLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.posted_bq));
		postedHBBtn = (ImageButton)findViewById(R.id.posted_hb);
		 mAudioRecord = (AudioRecordLayout) findViewById(R.id.posted_yy);
		 
		 // The file name is built with mlen still 0 at this point. onRecordCompleted rebuilds it
		 // with the real recorded length.
		 mAudioRecord.setInitInfo( uId + "_话题语音_1_" + mlen + ".wav", kindId, null);
		  
		 mAudioPlayRl =(RelativeLayout) findViewById(R.id.audio_play_area);
		 mAudioPlayRl.setVisibility(View.GONE);
		 delAudio = (ImageView)findViewById(R.id.del);
		 
		 mAudioPlay  = (AudioPlayLayout) findViewById(R.id.audio_play);
        
		gridView = (MyGridView) findViewById(R.id.invite_gridview); 
		//使GridView上但Item点击没有颜色
		gridView.setSelector(new ColorDrawable(0)); 
		// On first setup the list holds only the "" placeholder, so the grid shows just the add
		// tile.
		if (gridView.getChildCount() == 0) {
			data = new ArrayList<String>();
			data.add("");
			adapter = new PostedAdapter(this, data);
			gridView.setAdapter(adapter);
		}
		locAddress = (RelativeLayout) findViewById(R.id.posted_loc_add); 
		postedText = (TextView) findViewById(R.id.posted_loc_addr);
		postedPinDao = (RelativeLayout) findViewById(R.id.posted_pindao);  
		pindaoText = (TextView) findViewById(R.id.invite_fenx);
		nmButton = (ImageButton) findViewById(R.id.invite_nm_btn);
		//获取地址信息
		getLocInfo();
		getLocalAddress();
	}
	
	void initTitleArea(){
		// Loading dialog: sendInfo shows it, and it is cancelled when validation fails or the post
		// request answers.
		dialog2 = new MyDialog(this, 200, 200, R.layout.loading, R.style.Theme_dialog);
		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		titleLayout.setTitle("发帖");
		titleLayout.setVisiable(true, true);
		titleLayout.setOPText("发送", 18.0f, R.color.post_send);
		
		// 发送事件
		titleLayout.setOPListener(new OnClickListener() {
			@Override
			public void onClick(View v) {  
				// Sending is allowed when no images are chosen, or when the adapter's imageUrl2
				// count equals the checkImages count. For example, 3 chosen and 2 counted shows
				// the "uploading" toast instead of sending.
				if(checkImages!=null&&checkImages.size()>0&&adapter!=null&&adapter.imageUrl2!=null&&checkImages.size()!=adapter.imageUrl2.size()){
					Toast.makeText(PostedActivity.this, "图片上传中，请稍后...", Toast.LENGTH_SHORT).show();	
				}else{
					sendInfo();
				}
			}
			});
	}
	    
	/**
	 * Asks the map place-search service for up to 20 places matching loc_addr near the current
	 * coordinates, sorted by distance.
	 */
	private void getLocalAddress() {
		// 按当前位置检索附近的地点
		String url = "http://api.map.baidu.com/place/v2/search?ak=YOUR_BAIDU_AK&output=json&query="+
			loc_addr+"&page_size=20&page_num=0&scope=2&location="+gps_lat+","+gps_lng+"&filter=sort_name:distance";
		asyn.getJsonByGetFunc(url, new HttpAsynCallback() {

			@Override
			public void dealWithData(JSONObject json) {
				Log.e("json:",json+","+url);
				// The opt-out entry is added even when json is null or parsing fails, so the list
				// always offers "不显示位置".
				locAddrList.add(new Locaddress("不显示位置","未知地址"));
				if(json!=null){
					try {
						JSONArray results = json.getJSONArray("results");
						for(int i= 0;i<results.length();i++){
							JSONObject result = results.getJSONObject(i);
							String title = result.getString("name");
							String address = result.getString("address");
							Locaddress la = new Locaddress();
							la.title = title;
							la.address = address;
							locAddrList.add(la);
						}
						// Reached only when every result parsed. A JSONException part way through
						// leaves the list partly filled and Variable.locaddresses unassigned.
						Variable.locaddresses=locAddrList;
					} catch (JSONException e) {
						 
						e.printStackTrace();
					}
				}
				
			}
			
		});
	}
    //------获取位置信息---------------------
	private void getLocInfo() {
		// Each value is read from the application object first. A missing entry unboxes null or
		// fails the cast; the exception is logged and the field keeps its old value.
		SelnotiaApplication the_app = (SelnotiaApplication) getApplication();

		//先从application中取，取不到再从ibugerDb中取
		try {
			gps_lng = (Double) the_app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}

		try {
			gps_lat = (Double) the_app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}
		
		try {
			loc_addr = (String) the_app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}
		
		// Falls back to the database values when both coordinates are near zero. For example, 0.0
		// and 0.0 give 0.0 < 0.1, so the database is used.
		if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1 ){
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");

			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			double lng1 = 0.000 , lat1 = 0.000;
			if(MyFormat.isDouble(str_lng)){
				lng1 = Double.parseDouble(str_lng);
			}

			if(MyFormat.isDouble(str_lat)){
				lat1 = Double.parseDouble(str_lat);
			}

			// loc_addr is taken from the database whenever this fallback runs, even if the
			// coordinates end up unchanged.
			loc_addr = db_handler.queryOnlyValue("loc_addr");

			// Coordinates are replaced only when both stored strings exist. A string that is not a
			// number parses as 0.0.
			if(str_lng !=null && str_lat != null){
				gps_lng = lng1;
				gps_lat = lat1;
			}
		}
	}

	public void listenWidget() {

		backLy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
                finish();
			}
		});

		send.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				Log.e("选择图片数量：",checkImages !=null?checkImages.size()+"":"0");
				if(checkImages!=null&&checkImages.size()>0&&adapter!=null&&adapter.imageUrl2!=null&&checkImages.size()!=adapter.imageUrl2.size()){
					Toast.makeText(PostedActivity.this, "图片上传中，请稍后...", Toast.LENGTH_SHORT).show();	
				}else{
					sendInfo();
				}
			}
		});

		// The button's tag stores whether the panel is open. For example, the initial tag false
		// opens the panel on the first click and stores true, so the next click closes it.
		postedBtn.setTag(postedFlag);
		postedBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				postedFlag = (Boolean) postedBtn.getTag();
				if (postedFlag == false) {
					postedKJLy.setVisibility(View.VISIBLE);
					postedBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.posted_kj2));
					} else {
					postedKJLy.setVisibility(View.GONE);
					postedBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.posted_kj));
						}
				postedBtn.setTag(!postedFlag);
			}
		});

		// 表情操作
		emojiInputLayout.setListener(new PostedEmojiInputLayout.EmojiInputLayoutListener(){
			@Override
			public void onEmojiSelected(String text){
				insertEditTextVal(text);
			}			
		});

		// 画板涂鸦
		postedHBBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				showTuyaDialog();
			}
		});


		// 语音组件
		mAudioRecord.setListener(new AudioRecordLayout.AudioRecordLayoutListener(){

			@Override
			public boolean onRecordCompleted(boolean bFlag, String msg, long len, String path) {
				boolean bRet = false ;
				
				mlen = len ;
				String mm = uId + "_话题语音_1_" + len + ".wav" ;
				mAudioRecord.setInitInfo(mm, pindaoId, null);
				
				if(len < 300 ){
                  bRet = true ;	
                  Toast.makeText(PostedActivity.this, "录制语音过短！", Toast.LENGTH_SHORT).show();	 
				}

				return bRet ;
			}

			@Override
			public void onPreRecord() {
			}

			@Override
			public void onAudioSended(boolean bFlag, String msg,
					String audioId, long len) {
				
				// Only a successful upload records the clip's id and length and shows the play
				// area.
				if(bFlag){
					audioLRId = audioId ;
					audioLRkind = "wav" ;
					audioLRLen = len ;
					
					mAudioPlayRl.setVisibility(View.VISIBLE);
					if(mAudioPlay != null)
					 mAudioPlay.setAudioInfo(audioLRId, audioLRLen);
					}
				}	
		});
		
		delAudio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(PostedActivity.this)
						.setMessage("确定删除改录音吗？")
						.setPositiveButton("删除",	new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Clearing the id here means a later post sends a null
										// "xid".
										audioLRId =  null;
										audioLRLen = 0;
										mAudioPlayRl.setVisibility(View.GONE);
									}
								}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).create().show();
			}
		});
        
		// gridView的Item响应
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {

				// The last child is the add tile while fewer than nine images are chosen, so
				// tapping it opens the photo menu. For example, with 3 images data has 4 entries
				// and tapping position 3 opens the popup. With 9 images there is no placeholder,
				// so the last tile is an image and opens the viewer.
				if ((gridView.getChildCount() == arg2 + 1)) {
                    if(checkImages!=null&&checkImages.size()==9){
                    	Intent intent = new Intent();
    					intent.setClass(PostedActivity.this, ImagePageActivity.class);
    					intent.putExtra("path", data.get(arg2));// 选中图片的路径
    					intent.putExtra("imagesList",StringTools.getMapResult(checkImages));// 选中图片容器
    					intent.putExtra("position",arg2);// 选中第几张图片
    					intent.putExtra("className", "posted");
    					startActivity(intent);
                    }else{
                    	initPopupWindow();
                    	pwMenu1.showAtLocation(findViewById(R.id.posted), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,0);
                    }
				} else {
					Intent intent = new Intent();
					intent.setClass(PostedActivity.this, ImagePageActivity.class);
					intent.putExtra("path", data.get(arg2));// 选中图片的路径
					intent.putExtra("imagesList",StringTools.getMapResult(checkImages));// 选中图片容器
					intent.putExtra("position",arg2);// 选中第几张图片
					intent.putExtra("className", "posted");
					startActivity(intent);
				}
			}
		});
		
		locAddress.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(PostedActivity.this, SelectAddressActivity.class);
				intent.putExtra("address", loc_addr);
				intent.putExtra("gps_lat", gps_lat);
				intent.putExtra("gps_lng", gps_lng);
				startActivity(intent);
				overridePendingTransition(R.anim.dialog_enter, 0);
			}
		});
		// The channel picker is active only when the channel was not fixed by the intent.
		if(getIntent().getStringExtra("pindao")==null){
			postedPinDao.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(PostedActivity.this, SelectPinDaoActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}
			});
		}
		nmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon is switched to match the new state before nmFlag flips.
				if(!nmFlag){
					nmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.p_nm_btn2));
				}else{
					nmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.p_nm_btn1));
				}
				nmFlag = !nmFlag;
			}
		});
	}

    public void sendInfo(){
    	{
    		String uid = db_handler.queryOnlyValue("ibg_udid");
			String kind_id = pindaoId;
			String subject1 = subject.getText().toString();
			String content1 = content.getText().toString();
			double gps_lng = this.gps_lng;
			double gps_lat = this.gps_lat;

			// The subject must have at least 2 characters after trimming. The content is checked
			// untrimmed for at least 10 characters, before any image tags are added.
			if(subject1==null || subject1.trim().length() < 2){
				Toast.makeText(PostedActivity.this, "标题长度必须大于2(含2)", Toast.LENGTH_SHORT).show();
				return ;
			}

             if(content1==null || content1.length() < 10 ){
				Toast.makeText(PostedActivity.this, "内容长度必须大于10(含10)", Toast.LENGTH_SHORT).show();
				return ;
			}
			if(pindaoText==null && !(pindaoText.equals(""))){
				Toast.makeText(PostedActivity.this, "请选择频道", Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog is shown before the image tags are built; the channel check below cancels
			// it again if no channel is set.
			dialog2.show();
			StringBuffer buffer = new StringBuffer();
			
			 LinkedHashMap<String, String> map = sendImages;
			 for(int j =0;j < data.size()-1;j++){
				 Log.e("---ID---",""+map.get(data.get(j)) );
			 }
             // Covers every entry; the trailing "" add tile and images without an uploaded id
             // have no id and are left out.
             for(int i=0;i<data.size();i++){
            	 String imageId = map.get(data.get(i));
            	 if(imageId != null){
                 buffer.append("\n[img:" + imageId + "]"); 
                 }
             }
             // Tags are appended after validation, so they don't count toward the length rule. For
             // example, "hello world" with uploaded ids 5 and 7 becomes "hello
             // world\n[img:5]\n[img:7]".
             content1 = content1 + buffer.toString();
			
			if (pindaoId==null || pindaoId.trim().equals("")) {
				dialog2.cancel();
				Toast.makeText(PostedActivity.this, "请选择频道再发帖", Toast.LENGTH_SHORT).show();	
			}else{
				// The shared address and channel selections are emptied once the post is handed
				// off, whatever the server later answers.
				Variable.selectAddress.clear();
				Variable.selectPindao.clear();
				String address = postedText.getText().toString();
				// A blank field or the unchanged "所在位置" placeholder is sent as "未知".
				if(address==null || address.trim().equals("") || address.trim().equals("所在位置")){
					address = "未知";
				}
				
				sendPosted(uid, subject1, gps_lng, gps_lat, address, kind_id, content1,audioLRId,"" + audioLRLen, nmFlag);
				
				
			}
    	}
	
    }
    
    /**
     * Posts the form to new_post_plus_url. img_id is always 0 because images travel as tags inside
     * content, and the audio kind is always "wav". A true "ret" opens LbbsPostViewActivity for the
     * new post and closes this screen.
     */
    public void sendPosted(String uid, String subject, double gps_lng, double gps_lat,String addr,String kind_id, String content,String audioId,String audioLen,boolean nmStatusPost) {
		asyn.getJsonByPostFunc(R.string.new_post_plus_url, new HttpAsynCallback() {

			@Override
			public void dealWithData(JSONObject json) {
				boolean flag = false ;
				Log.e("发帖成功：", ""+json);
				try {
				if (json!=null){
					// A missing or non-boolean "ret" counts as failure.
					flag = json.optBoolean("ret");
					
				}
					if (flag){
						Intent intent = new Intent();
						intent.setClass(PostedActivity.this,LbbsPostViewActivity.class);

						dialog2.cancel();
						// The dialog is cancelled before getString, so a reply without "post_id"
						// throws a JSONException that is only logged and leaves the screen open.
						Log.e("发帖成功：", "post_id:"+json.getString("post_id")+"\nuid:"+uid+"\nuser_name:"+"话说"+"\nsimple:"+content+"\nsubject:"+subject+"\nkind_id:"+kind_id);
						intent.putExtra("post_id", json.getString("post_id"));
						intent.putExtra("uid", uid);
						intent.putExtra("user_name", "话说");
						intent.putExtra("simple", content);
						intent.putExtra("subject", subject);
						intent.putExtra("kind_id", kind_id);
						
						int label = labelsMap.get(kind_id)!=null?labelsMap.get(kind_id):0;
	        			intent.putExtra("label", label);
	        			int pm = pmMap.get("0")!=null?pmMap.get("0"):(pmMap.get(kind_id)!=null?pmMap.get(kind_id):-1);
	        			intent.putExtra("pm", pm);
	        			intent.putExtra("pm", -1);
	        			startActivity(intent);
	        			finish();
                    } else {
						dialog2.cancel();
						// The toast goes through uiUpdateHandle, a Handler created with the
						// activity, so it runs on that Handler's thread whichever thread delivered
						// the reply.
						uiUpdateHandle.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PostedActivity.this, "发帖失败", Toast.LENGTH_SHORT).show();
							}
						});
                    }
				
				} catch (JSONException e) {
					
					e.printStackTrace();
				} 
			}
		}, new Object[] { "uid", uid, "subject", subject,
						  "kind_id", kind_id, "content", content, "gps_lng", gps_lng,
						  "gps_lat", gps_lat, "addr", addr, "img_id", 0, "xid", audioId,
						  "xkind", "wav", "xlen", audioLen ,
						   "nm_post" ,nmStatusPost ? "yes" : "no"}
		);
	}
    
    // 在光标所在处插入字符串
  	void insertEditTextVal(String code) {
  		if (code == null) {
  			return;
  		}
  		/** 光标当前作用的位置 */
  		int index = content.getSelectionStart();
  		Editable edit = content.getEditableText();
  		if (index < 0 || index >= edit.length()) {
  			edit.append(code);
  		} else {
  			edit.insert(index, code);
  		}
  		
	  // The text is written back into the field and the cursor is then placed at the end of the
	  // whole text.
	  content.setText(content.getText());

	  /** 光 标所在的位置加上字符长度 */
	  index += code.length();

	  if( content.getText() != null ) {
	  content.setSelection(content.getText().length());
	  }
    }
    // 弹出画板
    void showTuyaDialog(){
		// getIntance supplies the dialog; a listener and a key handler are set on it each time the
		// board is opened.
		tuyaDialog = PaintBoardDialog.getIntance(this);
		tuyaDialog.setLisenter(new PaintBoardLayout.PaintBoardLisenter(){
			@Override
			public void onPaintCompleted(boolean bFlag, String msg){
				if(bFlag){
					// The drawing's id is turned into text by TextImageParser and padded with
					// spaces so it stays apart from the surrounding words.
					String code = " " + TextImageParser.parseImgId2Text(msg) + " ";
					insertEditTextVal(code);
				} else {
					 MyLog.d(SelnotiaBaseActivity.tag, "bFlag:" + bFlag + " msg:"+msg);
				}
			}
		});

		tuyaDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bRet = false;
				// Only a completed, uncancelled release of the back key is consumed; it recycles
				// the board and returns true to the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) { //这里屏蔽返回键
					bRet = true;
					tuyaDialog.recycle();
				}
				return bRet;
			}
		});

		tuyaDialog.show();
	}
        
	/**
	 * 图片压缩处理
	 * @param file 源File
	 * @return 返回处理后的File
	 */ 
	public File getFileCompress(File file) {
		
		// Decodes a reduced bitmap with PictureUtil.getSmallBitmap and writes it as JPEG to the
		// album directory under "small_" plus the original name. It returns null when file is null
		// or the output cannot be opened.
		Bitmap bitmap = null;
		File file1 = null;
		try {
			if (file != null) {
				bitmap = PictureUtil.getSmallBitmap(file.getPath());
				FileOutputStream out = new FileOutputStream(new File(new PictureUtil(this)
						.getAlbumDir().getPath(), "small_" + file.getName()));
				/**
				 * JPEG质量40，数字越小图片越小
				 */
				bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
				file1 = new File(new PictureUtil(this).getAlbumDir(), "small_"
						+ file.getName());
			}
		} catch (FileNotFoundException e) {
			 e.printStackTrace();
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return file1;
	}
    
    String rukouImg;
     /**
      * 上传图片
      * 
      * */
     
 	public void uploadingImages(){
 		// Walks every chosen image and starts one asynchronous upload per image that still needs
 		// one. Ids arrive in completion order, but sendInfo orders the tags by data.
 		mPostUrl = new HttpUtil(this).getUrl(R.string.comm_up_img_url);
 		int i=0 ;
		 
 		for (Map.Entry<String, String> entry : checkImages.entrySet()) {
			 Log.e("旋转过的图片：",i+"   "+String.valueOf((rotateImages.get(entry.getValue()))));
			 i++;
			 Bitmap bm = rotateImages.get(entry.getValue());
			 
			 // Images that already have an id and no rotated bitmap are skipped. An upload that
			 // failed left no id, so the next call tries that image again.
			 if(sendImages.get(entry.getKey())!=null&&bm==null){
				 continue;
			 }
			 File file = null;
			 
			 if(bm != null){
				 file = saveRotateImages(bm, new File(entry.getValue()).getName());	
				 Log.e("-------------上传旋转图片文件----------","uploadingFile:"+ file + "     uploadingFile.length():"+ (file != null ? file.length() : 0));
			 }else{
				 file = new File(entry.getKey()); 
				 Log.e("-------------上传没有旋转图片文件----------","uploadingFile:"+file);
			 }

			 // Sizes are compared in whole kilobytes. For example, 307200 bytes gives 300 and is
			 // compressed, while 307199 bytes gives 299 and is sent as is.
			 if(file!=null&&(file.length() / 1024) >= 300 ) {
				 file = getFileCompress(file);
			 }
			 //存放图片
			 String dir = RandomUtil.getRandom(20);
			 String newDir= Environment.getExternalStorageDirectory().getPath()+"/"+new SimpleDateFormat("MM_dd").format(new Date())+dir ;
			 File files = new File(newDir);
			 files.mkdir();
			 File file2 = new File(newDir+"/149165"+"_user"+".jpg");
			 if(!file2.exists()){
				 try {
                    boolean bRet = file2.createNewFile();
                    MyLog.d(tag,"create file:"+ file2.getAbsolutePath()+ " ret:"+bRet);
                 } catch (Exception e) {
					e.printStackTrace();
				 }
			 }
			 try {
				FileIO.copyFile(file, file2);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			 
			  	 // The server receives the file under uId + "_user.jpg", with uid and img_fmt as
			  	 // extra fields.
			  	 httpAsyn.uploadImgFile(mPostUrl, uId+"_user"+FMT, file2, 
								 new HttpAsynCallback() {
				    @Override
					public void dealWithData(JSONObject json) {
	                   Log.e("文件上传：","json:"+json);
					   try {
						if (json != null) {
							if (json.getBoolean("ret")) {
								
								  String img_id = json.getString("img_id");
								  // On success the id is stored under the image's original path,
								  // the temporary directory holding file2 is deleted, and the grid
								  // is told to refresh.
								  sendImages.put(entry.getKey(), img_id);
								  Log.e("图片ID：",img_id);
								  String delPath = file2.getPath();
								  delPath = delPath.substring(0, delPath.lastIndexOf("/"));
								  Log.e("删除是否成功：", DeleteDirectory.deleteDir(new File(delPath))?"成功":"失败"+"  图片ID："+img_id);
								  uploadingHandler.sendMessage(uploadingHandler.obtainMessage(888));
							}
						}
						}catch (JSONException e) {
							e.printStackTrace();
						  }
						}
					}, "uid", uId, "img_fmt", "jpg"); 
 	    }
 	}  
 	
 	
     //利用Handler 来更新界面
 	Handler uploadingHandler = new Handler(){
 		@Override
 		public void handleMessage(Message msg) {
 		      switch (msg.what) {
 		      case UPLOADING:
 		           // 更新界面
 		    	  Log.e("刷新","刷新");
 		        adapter.notifyDataSetChanged();
 		        break;
 		       default:
 		        break;
 		         }
 		       }
 	  };
     
	 /**
	  * 根据选中的图片刷新列表并上传
	  * */
	 public void addImage() {
		// data is rebuilt from the checkImages values in insertion order.
		data.clear();
		if(checkImages!=null){
		  // An empty selection also clears sendImages, so ids of removed images are not appended
		  // to a later post.
		  if(checkImages.size()<=0){
			     checkImages.clear();
			     sendImages.clear();  
		    }
			for (Map.Entry<String, String> entry : checkImages.entrySet()) {
				data.add(entry.getValue());
				Log.e("new -------------------",entry.getKey() );
			}
		}else {   
			data.add("");
			if(sendImages !=null){
			sendImages.clear();	
			}
		}
		// The placeholder tile is added only below nine images. For example, 3 images give [p1,
		// p2, p3, ""], while 9 images give no add tile.
		if(checkImages!=null&&checkImages.size()<9){
			data.add("");
		}
		 
		adapter.setImageUrl(data);
		adapter.notifyDataSetChanged();
		
        // Every call scans all selected images; already-uploaded images without a rotated bitmap
        // are skipped there.
        uploadingImages();
	}
   
    //保存修改后的图片
    public File saveRotateImages(Bitmap bitmap,String bitName){ 
    	 
        
         // Writes to a fixed rotate directory; a file with the same name there is overwritten.
         String newDir= Environment.getExternalStorageDirectory().getPath()+"/ibg_zjtx/rotate"; 
         File file = new File(newDir);
         if(!file.exists())
         {    boolean f = file.mkdir();
              Log.e("创建目录：",""+f);
         }
		try {    
			File f = new File(newDir+"/"+bitName);
			Log.e("1111文件是否存在：", f.exists() + "   " + bitName);
			f.createNewFile(); 
			Log.e("2222文件是否存在：", f.exists() + "    " + bitName);
			FileOutputStream fOut = null; 
			fOut = new FileOutputStream(f); 
			// The JPEG quality argument has no effect for PNG, which is lossless. The method
			// returns null if creating or writing the file fails.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut); 
			fOut.flush(); 
			fOut.close();
			Log.i("------PostedActivity------","已经保存");
			return f ;
		   } catch (FileNotFoundException e) { 
			   e.printStackTrace(); 
			   } catch (IOException e) { 
			   e.printStackTrace();
			   }
		return null; 
    }
    
    /**
     * 把图片以PNG格式保存到旋转图片目录
     * @param mBitmap
     * @param bitName
     * @return 保存的文件，失败时为null
     */
   public File saveMyBitmap(Bitmap mBitmap, String bitName)  {  
    // Saves to the same rotate directory as saveRotateImages, as a PNG. It returns null instead of
    // the file when any IOException occurs.
    String  path = Environment.getExternalStorageDirectory().getPath()+"/ibg_zjtx/rotate";    
    
        File file = new File(path);

        if(!file.exists())

        {  boolean f = file.mkdir();
           Log.e("创建目录：",""+f);
        }
        File f = new File(path + "/" + bitName );


        try {

            f.createNewFile();

            FileOutputStream fOut = new FileOutputStream(f);

            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.flush();

            fOut.close();

        } catch (IOException e) {

            f = null;
        }

        return f;
    }
    
   /**
    * popupWindow初始化
    * */
   public void initPopupWindow() {
    	// A new popup and layout are built on every call. Any earlier popup has already been
    	// dismissed and set to null by the handlers below.
    	popLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_add_photoshop_pop, null);
	    popLayout.getBackground().setAlpha(80);
     	pwMenu1 = new PopupWindow(this );
 		pwMenu1.setContentView(popLayout);    // 设置View
 		pwMenu1.setWidth(LayoutParams.MATCH_PARENT);  // 设置宽度
 		pwMenu1.setHeight(LayoutParams.WRAP_CONTENT); // 设置高度
 		pwMenu1.setFocusable(true);   //Popup Window是否具有获取焦点的能力
 		ColorDrawable dw = new ColorDrawable(0xb0000000);
 		pwMenu1.setBackgroundDrawable(dw);     // 設置Popup Window的背景(非必要)
 		pwMenu1.setAnimationStyle(R.style.AnimBottom);
 		
 		// A touch anywhere on the root view dismisses the popup. Returning false lets the touch
 		// continue to the views underneath.
 		findViewById(R.id.posted).setOnTouchListener(new OnTouchListener(){
        	@Override
        	public boolean onTouch(View arg0, MotionEvent arg1) {
        		if(pwMenu1!=null && pwMenu1.isShowing()){
        			pwMenu1.dismiss();
		            pwMenu1 = null;
        		}
        		return false;
        	}
        });

	//在这里添加新的监听事件
 		LinearLayout p_onclick = (LinearLayout) popLayout.findViewById(R.id.posted_c_onclick);
 		p_onclick.setOnClickListener(listener1);  
 		popLayout.findViewById(R.id.posted_p_images1).setOnClickListener(listener1);  
		LinearLayout p_onclick_1 = (LinearLayout) popLayout.findViewById(R.id.posted_p_onclick1);
		p_onclick_1.setOnClickListener(listener2); 
		popLayout.findViewById(R.id.posted_p_images2).setOnClickListener(listener2); 
		LinearLayout p_onclick_2 = (LinearLayout) popLayout.findViewById(R.id.posted_p_onclick2);
		p_onclick_2.setOnClickListener(listener3); 
		popLayout.findViewById(R.id.posted_p_images3).setOnClickListener(listener3); 
 		// The cancel button only closes the popup.
 		Button btn = (Button) popLayout.findViewById(R.id.posted_btn);
 		btn.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				if(pwMenu1!=null && pwMenu1.isShowing()){
			  		pwMenu1.dismiss();
		            pwMenu1 = null;
			    }
 			}
 		});
    }
    /**
     * Camera option: the photo is written to IMAGE_DIR under a millisecond timestamp name. That
     * name is kept in rukouImg so onActivityResult can find the file for request 1.
     */
    View.OnClickListener listener1 = new OnClickListener() { 
		@Override 
		public void onClick(View arg0) { 
			if(pwMenu1!=null && pwMenu1.isShowing()){
		  		pwMenu1.dismiss();
	            pwMenu1 = null;
		    }
			// 自定义存放路径 
		    File fileDir = new File(Variable.IMAGE_DIR);
			if (!fileDir.exists() && !fileDir.isDirectory())
				fileDir.mkdirs();
			String imgName="";  
			imgName = System.currentTimeMillis()+".jpg"; 
			rukouImg = imgName;
			 
			Intent intent =  new 
			Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
				// 制定存放目录需要用到 putExtra方法 
				intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(Variable.IMAGE_DIR+"/"+imgName)));
				intent.putExtra("orientation", 0);
				startActivityForResult(intent, 1);
			} 
	 }; 
	 /**
	  * Opens AddPhotosActivity without waiting for a result.
	  */
	 View.OnClickListener listener2 = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(pwMenu1!=null && pwMenu1.isShowing()){
		  		pwMenu1.dismiss();
	            pwMenu1 = null;
		    }
			Intent intent = new Intent();
			intent.setClass(PostedActivity.this, AddPhotosActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.dialog_enter, 0);
			
		}
	}; 
	 /**
	  * Gallery option, handled in onActivityResult as request 2.
	  */
	 View.OnClickListener listener3 = new OnClickListener() {

		@Override 
		public void onClick(View arg0) {
			if(pwMenu1!=null && pwMenu1.isShowing()){
		  		pwMenu1.dismiss();
	            pwMenu1 = null;
		    }
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, 2);   
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
	    	// Cancelled or failed results are ignored, so the image list stays unchanged.
	    	if (resultCode == RESULT_OK) { 
	    		if (requestCode == 1) {
        			// The camera wrote to the path chosen in listener1, so the same path serves as
        			// both key and value.
        			checkImages.put(Variable.IMAGE_DIR+"/"+rukouImg, Variable.IMAGE_DIR+"/"+rukouImg);
	    		    addImage(); 
        		}else if (requestCode == 2) {
        			Uri uri = data.getData();
        			// 得到图片的全路径
        			String[] filePathColumn = { MediaStore.Images.Media.DATA };
        			// The picked content URI is turned into a file path through the DATA column. A
        			// null path adds nothing.
        			Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        			cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    if (picturePath != null) {
                    Log.e("2014-10-21-picturePath",picturePath);
                    checkImages.put(picturePath,picturePath);
					addImage();  
                    }
        		} 
	       }
	    } 
	@Override
	public void imageChanged(PindaoInfo info) {
		Log.e("public void imageChanged(PindaoInfo info",""+info);
	}
	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;
	ArrayList<PindaoInfo> list = null;
	ArrayList<PindaoInfo> huashuoPdList = null;
	private PindaoInfoIniter infoIniter;
	/**
	 * 获取频道信息
	 */
	
	 private String kindId;
	 private List<PindaoInfo> pindaoInfos;
	/**
	 * Replaces the PindaoInfoIniter made in onCreate. The first cached channel becomes the
	 * default: its title goes into the text view and Variable.selectPindao, and its id into
	 * pindaoId. loadPindaoListCallback is a field set when the object is built, so it already
	 * exists when passed here.
	 */
	public void getPindao() {
		
		infoIniter = new PindaoInfoIniter(this);
		
		
		NetApi cacheApi = new NetApi(db_handler);
		 
		CommCutImgUtil imgUtil = new CommCutImgUtil(this, 120, 120);
		
	    pindaoCache = new PindaoInfoCacher(cacheApi, db_handler, imgUtil, true, loadPindaoListCallback, this);
	
	    list = pindaoCache.getPindaoListFromCache();
	    pindaoInfos = list;
		 
		if(list!=null){
			PindaoInfo pindaoInfo = list.get(0);
			
			Variable.selectPindao.put("selectPindao", pindaoInfo.title);
			pindaoText.setText(pindaoInfo.title);
			pindaoId=pindaoInfo.id;
			
			Log.e("pindaoCache.getPindaoListFromCache()",""+pindaoInfo.title);
		}
		 
	
		Log.e("pindaoCache.getPindaoListFromCache()",""+list);
		
	}
	 /**
	  * Called by the cacher once the network channel list has loaded. It reloads the list from the
	  * cache and shows a sync toast.
	  */
	 PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback = new PindaoInfoCacher.LoadNetworkPindaoListCallback() {
		 
		@Override
		public void loadFinished(ArrayList<PindaoInfo> pindaoList) {
			Log.e("------------------------>>>","------------------->>");
			refreshData();
			Toast.makeText(PostedActivity.this, "云同步频道列表成功", Toast.LENGTH_SHORT).show();
			
		}
	};	
	/**
	 * 刷新频道列表信息
	 */
	public void refreshData() {
		
		// The cache is re-read here, so list reflects the network result that just arrived.
		list = pindaoCache.getPindaoListFromCache();
        Log.e("--list--",""+list);
        
    
        setPdListView();
        
	}
	final Handler uiUpdateHandle = new Handler();
	/**
	 * Keeps only "huashuo_pd" channels and sorts them by feeds_num + news_num, highest first. For
	 * example, totals 5 and 10 put the channel with 10 first.
	 */
	public void setPdListView() {
		huashuoPdList = getDataByType("huashuo_pd");

		Comparator<PindaoInfo> comparator = new Comparator<PindaoInfo>() {
			@Override
			public int compare(PindaoInfo s1, PindaoInfo s2) {
				return (s2.feeds_num + s2.news_num) - (s1.feeds_num + s1.news_num);
			}
		};

		Collections.sort(huashuoPdList, comparator);

		uiUpdateHandle.post(new Runnable() {
			@Override
			public void run() {
				if (huashuoPdList != null) {
					Log.e("---------------------------------->>>",
							"---------------------------------->>>");
				}
			}
		});

	}
	/**
	 * Returns the cached channels whose kind equals k, or an empty list when list is null. A null
	 * k is compared as the string "null".
	 */
	public ArrayList<PindaoInfo> getDataByType(String k) {
		ArrayList<PindaoInfo> ret = new ArrayList<PindaoInfo>();

		for (int i = 0; list != null && i < list.size(); i++) {
			PindaoInfo p = list.get(i);
			if (("" + k).equals(p.kind)) {
				ret.add(p);
			}
		}

		return ret;
	}
}
