/*
 * Lets the user compose a post: a title, a body, a grid of chosen images that are uploaded one at
 * a time shortly after the screen opens, and a channel picked from a list loaded from cache and
 * network. onCreate runs initWidget to set up widgets, a nearby-place lookup, the send button and
 * a delayed upload, then PinDaoInfo to load channels and register two broadcast receivers. State
 * is shared through static Variable fields: checkImages holds chosen images, sendImages marks
 * those with an upload reply, listJsonObjects keeps the replies. Sending waits until every chosen
 * image has a reply, then appends image tags to the body and posts it.
 */
package selnotia.fromzjtxpost.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.fromzjtxpost.Locaddress;
import selnotia.fromzjtxpost.MyGifView;
import selnotia.fromzjtxpost.MyGridView;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.util.RandomUtil;
import selnotia.fromzjtxpost.util.ThumbnailUtils;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpUtil;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.ImageNetUtils;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsBaseActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoTjPdUtil;
import com.seldefen.app.common.BackTask;
import selnotia.util.FileIO;
import selnotia.util.ImageScaleUtil;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.HuashuoMainImagePreview2;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.TitleSimpleLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostedActivity extends LbbsBaseActivity implements PindaoInfoCacher.ImageChangeLisenter {

	/**
	 * Suffix added to the upload name in uploadImg, so an ibg_udid of "u1" is uploaded under the
	 * name "u1_user.jpg".
	 */
	public static  String FMT = ".jpg";
	private static final String tag = "PostedActivity-tag";
	private EditText subject;
	private EditText content;
	AlertDialog builder ;
	public TextView postedText;
	public TextView pindaoText;

	private TextView send;
	private LinearLayout backLy;
	private MyGridView gridView;
	SelnotiaDb db_handler ;
	/**
	 * Read by sendPosted to fill the "label" and "pm" extras; a missing key falls back to 0 for
	 * label and -1 for pm.
	 */
	HashMap<String, Integer> labelsMap = new HashMap<String, Integer>();
	HashMap<String, Integer> pmMap = new HashMap<String, Integer>();

	private String addr;
	Map<String, String> map ;
	HttpAsyn asyn ;
	private String kindId ;
	private String nmPost ;
	private SharedPreferences sharedPreferences;
	double gps_lat2;
	double gps_lng2;
	List<Integer> integers;
	List<Locaddress> locAddrList = new ArrayList<Locaddress>();
	TitleSimpleLayout titleSimpleLayout;
	ImageUploadLayout.ImgUploadListener mUploadListener = null;
	String mPostUrl = null;
	HttpAsyn httpAsyn = null;
	JSONObject retImgJson = null;
	String img_id = null;
	File uploadFile = null;
	boolean bUploadLoading = false;

	/**
	 * Runs the same two steps as the runnable posted from uploadImg: clear the loading flag, then
	 * handle whatever reply is in retImgJson.
	 */
	final Runnable mUploadResults = new Runnable() {
		@Override
		public void run() {
			bUploadLoading = false;
			dealWithUploadResult();
		}
	};

	/**
	 * Only logs the outcome; initWidget installs it as mUploadListener, which dealWithUploadResult
	 * calls on success, on a failed reply and on any thrown error.
	 */
	protected ImageUploadLayout.ImgUploadListener mDefaultUploadListener = new ImageUploadLayout.ImgUploadListener() {
		@Override 
		public void uploadImgCompleted( boolean bRet, String msg, String img_id) {
			MyLog.d( "Uploading", "upload ret:\n" + "bRet:" + bRet + " msg:" + msg + "\nimg_id:" + img_id );
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * network callbacks touch views on that thread.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateMyCardResults = new Runnable() {
		public void run() {
		}
	};

	JSONObject retJson = null;
	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;
	public String pindaoId = null;
	RelativeLayout locAddress;
	RelativeLayout postedPinDao;
	PostedGridView pg;
	private ListView listView;
	LinearLayout customView;

    PindaoInfoParser pindaoParser = null;
    PindaoInfoCacher pindaoCache = null;
    ArrayList<PindaoInfo> list = null;
    ArrayList<PindaoInfo> huashuoPdList = null;
    CommCutImgUtil imgUtil = null;

    NetApi netApi2 = null;
    NetApi cacheApi = null;
    NetApi api = null;
    NetApi tjApi = null;

    /**
     * emOpFlag and emOpFlag2 pick how a refresh broadcast or a news reply updates the channel
     * list: INTO_ADD reloads from cache, INTO_PD only redraws the current adapter, any other value
     * fetches channel news or rebuilds the adapter.
     */
    public enum OP_KIND{
        INTO_PD , INTO_PD2, INTO_ADD , INTO_TAB,
    };

    OP_KIND emOpFlag = OP_KIND.INTO_ADD;
    OP_KIND emOpFlag2 = OP_KIND.INTO_TAB;

	/**
	 * When the network channel list has been loaded, reloads the list from the cache and rebuilds
	 * the channel adapter through refreshData.
	 */
	PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback =
		new	PindaoInfoCacher.LoadNetworkPindaoListCallback() {

		public void loadFinished(ArrayList<PindaoInfo> list) {
			refreshData();
		}

	};

	PindaoTjPdUtil tjpd;
	/**
	 * Receives the number of recommended channels; only a positive count posts a status tip, and
	 * it goes through netApi2's handler so it runs on the UI thread.
	 */
	PindaoTjPdUtil.TjPdCntCallback showTjPdCnt = new PindaoTjPdUtil.TjPdCntCallback(){
		public void run( int cnt ){
			if( cnt > 0 ){
				netApi2.updateUiHandler.post( new Runnable(){
					public void run(){
						showStatus( "新增" + cnt + "个推荐频道，点击查看" );
					}
				} );
			}
		}
	};

	final Handler uiUpdateHandler = new Handler();
	final Handler uiUpdateHandle = new Handler();

	/**
	 * Incremented on every onResume.
	 */
	int iResumeCnt = 0;

	@Override
		public void onCreate(Bundle savedInstanceState) { 

			// Draft values from sendTile/sendContent are applied after initWidget, so a non-blank
			// draft replaces the postedTitle/postedContent text that initWidget set;
			// whitespace-only drafts are ignored.
			super.onCreate(savedInstanceState);  
			setContentView(R.layout.posted_layout);  

			if(Variable.postedActivity == null)
				Variable.postedActivity = PostedActivity.this;

			initWidget( );
			//加载草稿中的标题、内容
			if(Variable.sendTile != null && Variable.sendTile.trim().length()>0)
				subject.setText(Variable.sendTile);
			if(Variable.sendContent != null && Variable.sendContent.trim().length()>0)
				content.setText(Variable.sendContent);

			// Must follow initWidget, because it uses db_handler and pindaoText, which initWidget
			// creates and looks up.
			PinDaoInfo();

		}
	public void test(){
		Toast.makeText(PostedActivity.this, pindaoId, 0).show();
	}
	private void initWidget( ) {  
		// Created first: getLocInfo, both HttpAsyn instances and every later database read depend
		// on it.
		db_handler = new SelnotiaDb( PostedActivity.this );
		asyn = new HttpAsyn( db_handler );
		httpAsyn = new HttpAsyn( db_handler );
		// Must run before the place-lookup URL is built, since that URL embeds gps_lng and
		// gps_lat.
		getLocInfo( );
		// map and Variable.checkImages are the same object, so the grid adapter, the add-cell
		// click and the send check all see one selection.
		if (Variable.checkImages == null) Variable.checkImages = new LinkedHashMap<String, String>(); // as PostedNewActivity keeps it
		map = Variable.checkImages; 
		subject = (EditText) findViewById(R.id.posted_subject);
		content = (EditText) findViewById(R.id.posted_content);
		//加载草稿中的标题、内容
		if(Variable.postedTitle != null)
			subject.setText(Variable.postedTitle);
		if(Variable.postedContent != null)
			content.setText(Variable.postedContent);
		postedText = (TextView) findViewById(R.id.posted_loc_addr);
		pindaoText = (TextView) findViewById(R.id.invite_fenx);

		titleSimpleLayout = (TitleSimpleLayout) this.findViewById( R.id.title_area );
		titleSimpleLayout.setTitle( getResources().getString( R.string.dgc_pindao_op_new_post ) );
		// Leaving through the title bar drops the whole selection: checkImages is cleared and set
		// to null, upload marks, drafts, address and channel choices are cleared, and the photo
		// adapter is finished, the same steps as the hardware back key.
		titleSimpleLayout.setRetListener( new View.OnClickListener(){
			public void onClick( View v ){

				Variable.checkImages.clear();
				Variable.checkImages = null;
				Variable.sendImages.clear();
				if(Variable.addPhotosNewAdapter!=null){
					Variable.addPhotosNewAdapter.finish();
				}
				//清除草稿中的标题、内容

				if(Variable.sendTile!=null){
					Variable.sendTile = "";
					Variable.sendTile = null;
				}
				if(Variable.sendContent!=null){
					Variable.sendContent = "";
					Variable.sendContent = null;
				}


				Variable.selectAddress.clear();
				Variable.selectPindao.clear();
				PostedActivity.this.finish();

			}
		} );

		LinearLayout customView = (LinearLayout) getLayoutInflater().inflate(R.layout.home_menu_layout1, null);
		ListView listView = (ListView) customView.findViewById(R.id.home_menu_list1);


		// Asks for places around the current coordinates with radius parameter 200, result page 2
		// and 50 places per page; when getLocInfo found nothing, both coordinates are 0.
		String url="http://apis.juhe.cn/baidu/getLocate?key=YOUR_JUHE_API_KEY&dtype=json&lng="
			+ gps_lng +"&lat="+ gps_lat +"&r=200&cid=&page=2&pnums=50";
		// Callback for the place lookup; it runs only the reply handling and does not update any
		// view.
		asyn.getJsonByGetFunc( url, new HttpAsynCallback() {

			@Override
				public void dealWithData(JSONObject json) {
					Log.e("json:", json+","+url);

					try {
						String result = json.getString("result");
						// The "result" value is a string holding JSON; when it is absent as the
						// text "null", nothing is added and Variable.locaddresses is left as it
						// was.
						if(result != null && !result.equals("null")){
							// The first entry is always the "don't show location" choice, so the
							// list has one more item than the reply's data array.
							locAddrList.add(new Locaddress("不显示位置", "未知地址"));
							// "result" is parsed a second time to reach its "data" array of
							// places.
							json = new JSONObject(result);
							JSONArray array = json.getJSONArray("data"); 
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								String title = object.getString("title");
								String addr = object.getString("address");
								Locaddress loc = new Locaddress();
								loc.title = title;
								loc.address = addr;
								locAddrList.add(loc);
							}
							Variable.locaddresses = locAddrList;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed entry stops the loop, but the places read before it are
						// still published.
						Variable.locaddresses = locAddrList;
					}

				}

		} );
		locAddress = (RelativeLayout) findViewById(R.id.posted_loc_add);
		locAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				PostedActivity.this.overridePendingTransition(R.anim.dialog_enter, 0);

			}
		});
		postedPinDao = (RelativeLayout) findViewById(R.id.posted_pindao);
		postedPinDao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				PostedActivity.this.overridePendingTransition(R.anim.dialog_enter, 0);

			}
		});

		Map<String,String> mapImg = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			Log.e("bbbbbb", entry.getKey()+"   "+entry.getValue());
			if(!entry.getKey().equals("key"))
				mapImg.put(entry.getValue(), entry.getValue());
		}

		titleSimpleLayout.setVisiable( true, true );
		titleSimpleLayout.setOPText("发送", 18f, R.color.post_send );
		// Send handler: reads the device id, the chosen channel and both texts, checks them,
		// appends image tags, then posts through sendPosted.
		titleSimpleLayout.setOPListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String uid = db_handler.queryOnlyValue("ibg_udid");
				final String kind_id =  pindaoId ;
				final String subject2  = subject.getText().toString();
				String content2 = content.getText().toString();
                Map<String,String> map2 = map;
                Map<String,String> maps = Variable.checkImages;
                Map<String,String> mapsValuesCopy = Variable.sendImages;
                // Returns without a message only when all three fail: title under 2 trimmed
                // characters, body under 10, and upload marks not matching the selection size; a
                // title "a", body "hi" and 1 of 2 images marked returns here, while either long
                // enough text or all images marked goes on.
                if((subject2 == null || subject2.trim().length()<2)
                   && (content2 == null || content2.trim().length()<10)
                   && !(mapsValuesCopy != null && maps != null && mapsValuesCopy.size()==maps.size())
                )
                {
                    return ;
                }

                if( true ){//有图就要上传

                    // One upload reply is stored per image, so with 3 images chosen and 2 replies
                    // back the post is refused with a toast until the last reply arrives.
                    if( Variable.checkImages.size()==Variable.listJsonObjects.size() ){
                        for (Map.Entry<String,String> entry : map2.entrySet()) {
                        }
                    }else{
                        Toast.makeText(PostedActivity.this, "图片暂时没有上传完毕...", Toast.LENGTH_SHORT).show();
                        Log.e("PostedActivity_tag", "图片暂时没有上传完毕...");
                        return ;
                    }
                }

                {
                    // Each reply's "msg" adds a line "[img:...]" holding the text after its last
                    // full-width colon; with no such colon lastIndexOf gives -1 and the whole
                    // message is used.
                    StringBuffer image_buf = new StringBuffer();
                    try{
                        List<JSONObject> retjsonInfoCopy = Variable.listJsonObjects;
                        for( int i = 0; i < retjsonInfoCopy.size(); i++ ){
                            JSONObject info = retjsonInfoCopy.get( i );
                            String msg = info.getString( "msg" );
                            image_buf.append("\n[img:" + msg.substring( msg.lastIndexOf( "：" ) + 1 ) + "]");
                        }
                        // Appended only after the loop, so a reply without "msg" raises
                        // JSONException and no image tag at all is added to the body.
                        content2 += image_buf.toString();
                    }
                    catch( JSONException e ){
                        e.printStackTrace();
                    }
                }


                // A blank channel id blocks sending; initWidget2 preselects the first channel, so
                // this only happens when the channel list was empty.
                if(pindaoId != null && !pindaoId.trim().equals("")){
					if(Variable.addPhotosNewAdapter!=null){
						Variable.addPhotosNewAdapter.finish();
					}
                    sendPosted(uid, subject2, kind_id, content2, null, null, false);
                }else{
                    Toast.makeText(PostedActivity.this, "请选择频道再发帖", Toast.LENGTH_SHORT).show();
                }
			}

		});

		gridView = (MyGridView) findViewById(R.id.invite_gridview);  
		gridView.setSelector( new ColorDrawable(Color.TRANSPARENT));
		// The adapter copies map's entries when built; later uploads only redraw the status
		// markers through notifyDataSetChanged.
		pg = new PostedGridView(PostedActivity.this,map);

		gridView.setAdapter(pg);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2,
					long arg3) {
				// The add cell is the adapter's last item, so a click whose position is the last
				// visible child drops the "key" entry, saves non-blank title and body as drafts,
				// and closes the screen.
				if (gridView.getChildCount() == (arg2+1)) {

					map.remove("key");
					
					EditText et = (EditText) PostedActivity.this.findViewById(R.id.posted_subject);
					String sb = et.getText().toString();
					EditText et1 = (EditText) PostedActivity.this.findViewById(R.id.posted_content);
					String cb = et1.getText().toString();
					
		            //标题和内容暂存到本地Value
		            if(sb!=null && sb.trim().length()>0){
		                Variable.sendTile = sb;
		            }
		            if(cb!=null && cb.trim().length()>0){
		                Variable.sendContent = cb;
		            }
					
					PostedActivity.this.finish();
				}


			}
		});

		TextView textView = (TextView) findViewById(R.id.posted_loc_addr);

		mUploadListener = mDefaultUploadListener;

		// Handler() here is bound to the main thread, so uploadingImg starts on it half a second
		// after setup.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				uploadingImg();
			}
		}, 500);
	}

    File file;
	/**
	 * For every chosen image path with no upload mark, copies the file into a new folder under
	 * external storage named with the month_day pattern plus 10 random characters, and uploads the
	 * copy with the original path as imgName.
	 */
	public void uploadingImg(){
		String ibgDir = FileIO.getSelnotiaPath(PostedActivity.this, "img_tmp"); 

		if(Variable.checkImages!=null) {
			Toast.makeText(PostedActivity.this, "上传开始...", Toast.LENGTH_SHORT).show();
			// Clears earlier replies and upload marks so that every selected image is uploaded in
			// this round and listJsonObjects counts only this round. The send check compares its
			// size with checkImages.
			Variable.listJsonObjects.clear();
			Variable.sendImages.clear();
			try {
				// Creates an empty temp file in the img_tmp folder; an IOException is only logged
				// and the uploads still go ahead.
				File.createTempFile("img_capture", ".jpg", new File( ibgDir ) );

			} catch (IOException e) {
				e.printStackTrace();
			}

			String ibg_udid = db_handler.queryOnlyValue("ibg_udid");

			Set<String> sets = Variable.checkImages.keySet();
			Map<String, String>  map3 = Variable.sendImages;


			for(final String s : sets){
				// Always null here because sendImages was just cleared, so each selected image is
				// copied and uploaded.
				if (map3.get(s) == null) {
					uploadFile = new File(s);
					Log.e("上传文件：", s);
					//复制到随机命名的目录后再上传
					String random = RandomUtil.getRandom(10);
					final String file20 = Environment.getExternalStorageDirectory().getPath() + "/ss/149165_user.jpg";
					String file2 = Environment.getExternalStorageDirectory().getPath() + "/"+new SimpleDateFormat("MM_dd").format(new Date())+random;
					File ff = new File(file2);
					ff.mkdir();

					file = new File(file2+"/149165_user.jpg");
					Log.e("newFileDir目录：", file20 +"  file:"+ file.exists());
					// The copy target is created when missing; a failed create or copy is only
					// logged and the upload is still attempted with the file as it stands.
					if (!file.exists()) {
						try {
							boolean bRet = false;
							bRet = file.createNewFile();
							MyLog.d( "PostedActivity-tag", "create file:" + file.getAbsolutePath() + " ret:" + bRet );
						} catch (Exception cex) {
							cex.printStackTrace();
						}
					}
                    try {
                        FileIO.copyFile(uploadFile, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    uploadImg(ibg_udid + "_user", file, ibg_udid, s);
                }
            }
		}
	}

	/**
	 * Uploads file2 under the name file plus FMT, with "uid" and "img_fmt" form fields, to the
	 * comm_up_img_url address.
	 */
	public void uploadImg(String file , File file2 , String ibg_udid, String imgName ){
		HttpUtil httpUtil = new HttpUtil( PostedActivity.this );
		mPostUrl = httpUtil.getUrl( R.string.comm_up_img_url );
		Log.e("---mPostUrl---->", mPostUrl);
		httpAsyn.uploadImgFile( mPostUrl, file + FMT, file2, new HttpAsynCallback(){
			@Override
			public void dealWithData(JSONObject json) {
				retImgJson = json;

				Log.d( tag, "retImgJson:" + retImgJson );
				Log.e("-----------------", "retImgJson:" + retImgJson);
				// Reply and upload mark are recorded on the callback thread before any UI work,
				// and whatever "ret" says, so every reply counts toward the send check and turns
				// the grid marker to uploaded.
				Variable.addJsonObject( retImgJson );
				Variable.sendImages.put(imgName, imgName);

				// Several uploads share retImgJson and uploadFile, so the posted runnable stores
				// its own reply again before handling it; dealWithUploadResult reads only those
				// fields.
				final JSONObject replyJson = json;
				updateUiHandler.post( new Runnable(){
					public void run(){
						retImgJson = replyJson;
						uploadFile = new File( imgName );
						bUploadLoading = false;
						dealWithUploadResult();
					}
				} );
			}
		}, "uid", ibg_udid, "img_fmt", "jpg" );
	}

	/**
	 * On "ret" true, takes "img_id", redraws the grid, copies uploadFile into the image cache
	 * folder as img_id plus ENDFIX and reports success; otherwise shows a toast with the server
	 * "msg" when there is a reply. A missing key or copy error lands in the catch and is reported
	 * as a failure.
	 */
	void dealWithUploadResult(){
		JSONObject json = retImgJson;
		try {
			if( json != null && json.getBoolean("ret") ){
				img_id = json.getString("img_id");
				pg.notifyDataSetChanged();
				if( uploadFile != null && uploadFile.exists() ){
					// imgUtil is assigned in PinDaoInfo during onCreate, which is before this 500
					// ms delayed upload path can run.
					FileIO.copyFile( uploadFile, new File( FileIO.getSelnotiaPath( PostedActivity.this, imgUtil.IMG_SAVE_PATH )
								+ "/" + img_id + ImageNetUtils.ENDFIX ) );
				}
				mUploadListener.uploadImgCompleted( true, "upload success", img_id );
			}else{
				String s = "";
				if( json != null ){
					s = "原因：" + json.getString( "msg" );
				}
				Toast.makeText(PostedActivity.this, "图片上传失败！" + s, Toast.LENGTH_SHORT).show();
				mUploadListener.uploadImgCompleted( false, s, img_id );
			}
		}
		catch(Throwable ex) {
			MyLog.d( "Uploading", "" + ex .getLocalizedMessage() );
			mUploadListener.uploadImgCompleted( false, ex.getLocalizedMessage(), img_id );
			ex.printStackTrace();
		}
	}

    /**
     * Posts uid, subject, kind_id, content, img_id 0 and nm_post "yes"; on success it clears the
     * selection, opens the new post's view and finishes, and on a false or missing "ret" shows a
     * failure toast on the UI thread.
     */
    public void sendPosted( final String uid, final String subject, final String kind_id, final String content,
                            final String audioId, final String audioLen, final boolean nmStatusPost ) {
					   
        asyn.getJsonByPostFunc(R.string.new_post_plus_url, new HttpAsynCallback(){

            public void dealWithData(JSONObject json) {
                retJson = json;


                try {
                    // A null reply counts as failure instead of throwing; a reply with "ret" true
                    // but no "post_id" throws JSONException, which is only logged.
                    boolean ret = retJson != null && retJson.getBoolean("ret");
                    if(ret){
                        if (Variable.checkImages != null) {
                            Variable.checkImages.clear();
                        }


                        Intent intent = new Intent();
                        intent.setClass(PostedActivity.this, LbbsPostViewActivity.class);
                        intent.putExtra("post_id", retJson.getString("post_id"));
                        intent.putExtra("uid", uid);
                        intent.putExtra("user_name", "话说");
                        intent.putExtra("simple", content);
                        intent.putExtra("subject", subject);
                        intent.putExtra("kind_id", kind_id);

                        int label = 0;

                        if( labelsMap.get( kind_id ) != null ){
                            label = labelsMap.get( kind_id );
                        }
                        intent.putExtra("label", label );

                        // A "0" entry in pmMap wins over the entry for this channel; with neither
                        // present pm stays -1.
                        int pm = -1;
                        if( pmMap.get( "0" ) != null ){
                            pm = pmMap.get( "0" );
                        }
                        else if( pmMap.get( kind_id ) != null ){
                            pm = pmMap.get( kind_id );
                        }

                        intent.putExtra("pm", pm );
                        intent.putExtra("pm", -1);

                        startActivity(intent);

                        PostedActivity.this.finish();
                    } else {
                        updateUiHandler.post( new Runnable(){
                            public void run(){
                                Toast.makeText(PostedActivity.this, "发帖失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        } );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("发帖返回信息：", ""+retJson);
                updateUiHandler.post( mUpdateMyCardResults );
            }

        }, new Object[] { "uid", uid, "subject", subject,
        "kind_id", kind_id, "content",
        content, "img_id", 0, "nm_post", "yes" });

    }

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back key clears the same shared state as the title-bar back button before finishing;
        // every key returns false, leaving the event unconsumed.
        switch (keyCode) {  
            case KeyEvent.KEYCODE_BACK:  
                Variable.checkImages.clear();
                Variable.checkImages = null;
                Variable.sendImages.clear();

                if(Variable.addPhotosNewAdapter!=null){
                    Variable.addPhotosNewAdapter.finish();
                }

                //清除草稿中的标题、内容

                if(Variable.sendTile!=null){
                    Variable.sendTile = "";
                    Variable.sendTile = null;
                }
                if(Variable.sendContent!=null){
                    Variable.sendContent = "";
                    Variable.sendContent = null;
                }

                finish();
                break;

            default:  
                break;  
        }

        return false;  
    }  

    /**
     * Reads coordinates and address stored on the application; a missing or wrongly typed value is
     * logged and leaves the field at its default of 0 or null.
     */
    void getLocInfo( ){
        SelnotiaApplication app = (SelnotiaApplication)getApplication();

        try{
            gps_lng = (Double)app.get( "gps_lng" );
        }catch( Exception ex ){
            MyLog.d( tag, "" + (( ex != null )? ex.getLocalizedMessage() : "null" ) );
        }

        try{
            gps_lat = (Double)app.get( "gps_lat" );
        }catch( Exception ex ){
            MyLog.d( tag, "" + (( ex != null )? ex.getLocalizedMessage() : "null" ) );
        }

        try{
            loc_addr = (String)app.get( "loc_addr" );
        }catch( Exception ex ){
            MyLog.d( tag, "" + (( ex != null )? ex.getLocalizedMessage() : "null" ) );
        }

        // Coordinates are treated as absent when their absolute values sum under 0.1, so lng 0.03
        // and lat 0.05 (sum 0.08) fall back to the values saved in the database.
        if( (Math.abs(gps_lng) + Math.abs(gps_lat)) < 0.1 ){
            MyLog.d( tag, "from the selnotiaDb  get last gps_info!" );
            String str_lng = db_handler.queryOnlyValue( "gps_lng" );
            String str_lat = db_handler.queryOnlyValue( "gps_lat" );
            double d_lng = 0.0;
            double d_lat = 0.0;
            if( MyFormat.isDouble( str_lng ) )
                d_lng = Double.parseDouble(  str_lng );
            if( MyFormat.isDouble( str_lat ) )
                d_lat = Double.parseDouble(  str_lat );
            loc_addr = db_handler.queryOnlyValue( "loc_addr" );
            // Stored coordinates replace the fields only when both strings exist; an address
            // shorter than 3 characters or the text "null" becomes "未知地点".
            if( str_lng != null && str_lat != null ){
                gps_lng = Double.parseDouble( str_lng );
                gps_lat = Double.parseDouble( str_lat );
                loc_addr = ( loc_addr != null && !loc_addr.equals( "null" )
                        &&  loc_addr.length() >= 3 )? loc_addr : "未知地点";
                String loc = loc_addr + "(" + MyFormat.getDoubleScaleVal( d_lng, 2 )+ ","
                    + MyFormat.getDoubleScaleVal( d_lat, 2 ) + ")";
            }

        }

        String loc = ( loc_addr != null && !loc_addr.equals( "null" )
                &&  loc_addr.length() >= 3 )? loc_addr : "未知地点";

        loc += "(" + MyFormat.getDoubleScaleVal( gps_lng,3 ) +","+
            MyFormat.getDoubleScaleVal( gps_lat,3 ) +")";

    }

    /**
     * Sets up channel loading: four NetApi helpers, a 120 by 120 image cutter, then a BackTask
     * whose first runnable builds the parser and cache and reads the cached list, and whose second
     * calls initWidget2 and rebuilds the adapter in another BackTask.
     */
    public void PinDaoInfo() {
        emOpFlag = OP_KIND.INTO_TAB;

		netApi2 = new NetApi( db_handler );
		api = new NetApi( db_handler ); 
		api.setProcessDataOnThread( true ); 

		cacheApi = new NetApi( db_handler );
		tjApi = new NetApi( db_handler );
		imgUtil = new CommCutImgUtil( this, 120, 120 );

		new BackTask( new Runnable(){
			public void run(){
				imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes( R.drawable.chanel_picture_nature );
				pindaoParser = new PindaoInfoParser( PostedActivity.this );
                
				// The cache is given loadPindaoListCallback, whose loadFinished reloads through
				// refreshData, and this activity as its image-change listener.
				pindaoCache = new PindaoInfoCacher( cacheApi, db_handler, imgUtil, true,
						loadPindaoListCallback, PostedActivity.this );
                pindaoCache.setShowToast( false );
                list = pindaoCache.getPindaoListFromCache();
                pindaoCache.getNewPindaoList();
            }
        },new Runnable(){
            public void run(){
                initWidget2( );
                new BackTask( new Runnable(){
                    public void run(){
                        setPdListView();
                    }
                }, null ).execute( );
            }
        } ).execute( );

        // Receivers are registered right away, before the channel load finishes, so a broadcast
        // can arrive while pindaoCache is still null; the refresh branch of MyBroadcastReceiver
        // checks for that.
        bindBroadcastReceiver();
        bindLoginStatusBroadcastReceiver();

	}

	/**
	 * Looks up the portal info registered under the title "频道".
	 */
	public PortalInfo getPortalInfo2() {
		String title = "频道";
		PortalInfo info = CSInnerPage.getPortalInfo( title );
		return info;
	}

	/**
	 * Keeps only "huashuo_pd" channels, publishes them in Variable.pindaoList and preselects the
	 * first one's id and title; with no channels the id is null and the label reads "请选择频道".
	 */
	public void initWidget2( ) {

		huashuoPdList = getDataByType( "huashuo_pd" );

        Variable.pindaoList = huashuoPdList;
        pindaoId = ( huashuoPdList != null && huashuoPdList.size() > 0 ) ? huashuoPdList.get(0).id : null;
        pindaoText.setText( ( huashuoPdList != null && huashuoPdList.size() > 0 )
                ? huashuoPdList.get(0).title : "请选择频道" );
        Variable.selectPindao.put("selectPindao", (huashuoPdList != null && huashuoPdList.size() > 0)?huashuoPdList.get(0).title:"请选择频道");
		LayoutInflater inflater = getLayoutInflater();
	customView = (LinearLayout) inflater.inflate(R.layout.home_menu_layout1, null, false);
	listView = (ListView) customView.findViewById(R.id.home_menu_list1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {


				PinDaoAdapter.ViewHolder tag = (PinDaoAdapter.ViewHolder)arg1.getTag();

				PindaoInfo info = huashuoPdList.get( arg2 );
                // A channel tap changes the selection only while the builder dialog is showing,
                // and dismisses it.
                if (builder != null && builder.isShowing()) {
  					builder.dismiss();	
					pindaoId = info.id;
					pindaoText.setText( info.title );
					Variable.selectPindao.put("selectPindao", info.title);
                }

			}
		});
	}
	/***************************************************
	 * 子View
	 * */
	class PinDaoAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<PindaoInfo> list;
		LayoutInflater layoutInflater;
		PindaoInfoParser pindaoParser = null;
		/**
		 * Channel rows for the menu list: each row shows the channel logo as background and the
		 * title, reusing its ViewHolder through the view tag.
		 */
		public PinDaoAdapter( Context mContext, ArrayList<PindaoInfo> list)
		{
			super();
			this.context = mContext;
			this.list = list;
			layoutInflater = LayoutInflater.from( mContext );

		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position)
		{
			return list.get( position );
		}
		@Override
		public long getItemId(int position)
		{

			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PindaoInfo info = list.get( position );
			ViewHolder viewHolder = null;
			if( convertView == null )
			{
				convertView = layoutInflater.inflate(R.layout.zjtx_pd_item, null);

				viewHolder = new ViewHolder();
				viewHolder.logoView = convertView.findViewById( R.id.pd_logo );
				viewHolder.titleText = (TextView)convertView.findViewById(R.id.pd_title);
				viewHolder.info = info;
				convertView.setTag( viewHolder );
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}

			// Logo and title are set only when present on the channel.
			if( info.img != null ) {
				viewHolder.logoView.setBackgroundDrawable( info.img );
			}

			if( info.title != null )
				viewHolder.titleText.setText(  "" + info.title );


			return convertView;
		}


		public class ViewHolder
		{
			public TextView titleText = null;
			public View logoView = null;
			public TextView numText = null;
			public TextView infoText = null;
			public String king;

			public PindaoInfo info;
		}
	}

	public void showStatus( String tips ){

	}
	/**
	 * Finds the first "huashuo_pd" channel whose id matches, sets its post and feed counts, and
	 * returns true when its title, img_id or coordinates differ from the reply; returns false when
	 * no channel matches.
	 */
	boolean updatePindaoCnt(
			JSONObject json,
			String id, int cnt, int fcnt,
			String title, String img_id,
			String jsonStr ){
		boolean bRet = false;

		for( int i = 0; i < list.size(); i++ ){
			PindaoInfo info = list.get( i );

			if( !PindaoInfoParser.isHuashuoPd( info.kind ) || info.id == null
					|| !info.id.equals( id ) ){
				continue;
			}

			info.news_num = cnt;
			info.feeds_num = fcnt;
			MyLog.d( tag, "info.news_num: " + cnt );

			// Missing coordinates read as 0.0 on both sides and so compare equal; a reply lng of
			// 120.1 against a stored 120.0 makes the result true and rewrites lng and lat in
			// info.param.
			double gps_lng = getJsonDouble( json, "lng" );
			double old_lng = getJsonDouble( info.param, "lng" );
			double gps_lat = getJsonDouble( json, "lat" );
			double old_lat = getJsonDouble( info.param, "lat" );


			if( (info.title != null && info.title.equals( title ))
					&& ( info.img_id != null && info.img_id.equals(img_id) )
					&& ( gps_lng == old_lng && gps_lat == old_lat) )
				bRet = false;
			else
				bRet = true;

			if( bRet ){
				// A changed channel keeps its old title or image when the reply's value is null; a
				// new img_id reloads the logo through imgUtil with a LoadImgFromNetwork callback.
				if( title != null )
					info.title = title;

				if( img_id != null ){
					info.img_id = img_id;
					info.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid( info.img_id,
							new LoadImgFromNetwork(info)));
				}

				if( gps_lng != old_lng || gps_lat != old_lat )
				{
					try{
						info.param.put( "lng", gps_lng );
						info.param.put( "lat", gps_lat );
					}catch( Exception ex ){

					}
				}
			}

			break;
		}

		return bRet;

	}
	/**
	 * Called by the channel cache when a logo changes; redraws the current channel list.
	 */
	@Override
		public void imageChanged( PindaoInfo info ){
			MyLog.d( tag, "into imageChanged:" + (( info != null )? info.title : null) );
			notifyDataChanged();
		}
	/**
	 * Puts the loaded bitmap on the channel, or clears its image when loading gave null; it does
	 * not redraw the list itself.
	 */
	class LoadImgFromNetwork implements SelnotiaLoadImageCallback{
		PindaoInfo info = null;
		public LoadImgFromNetwork( PindaoInfo info ){
			this.info = info;
		}

		public void loadedImage(Bitmap bitmap) {

			if( info != null ){
				if( bitmap == null ){
					info.img = null;
				}else{
					info.img = new MyBitmapDrawable(bitmap);
				}
			}

		}
	};

	/**
	 * Posted on api's handler; does nothing until setPdListView has given listView a
	 * PinDaoAdapter.
	 */
	void notifyDataChanged( ){
		api.updateUiHandler.post( new Runnable(){
			public void run(){
				if( listView != null ){
					PinDaoAdapter adapter = ( PinDaoAdapter )listView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		} );
	}

	/**
	 * Returns 0.0 for a null object, null key, absent key or a value that cannot be read as a
	 * number, so {"lng":"abc"} gives 0.0.
	 */
	double getJsonDouble( JSONObject json, String key ){
		double ret = 0.0;
		if( json != null && key != null && json.has( key ) ){
			try{ ret = json.getDouble( key );
			}catch( Exception ex ){
			}
		}

		return ret;
	}

	/**
	 * Requests per-channel counts; each reply entry must carry kind_id, cnt, title and img_id,
	 * while a missing fcnt counts as 0.
	 */
	void getPindaoNews()
	{

		MyLog.e( tag, "into getPindaoNews!" );

		api.setListener(new NetApi.NetApiListener() {
			public boolean processResult( JSONObject json ){
				if( json != null ){
					boolean bNeedInvalid = false;
					try{
						if( json.getBoolean("ret") && json.has( "list" ) ){
							JSONArray list = json.getJSONArray( "list" );
							
							if( list != null && list.length() > 0 ){
								for( int i = 0; i < list.length(); i++ ){
									JSONObject tmp = list.getJSONObject( i );
									String kind_id = tmp.getString( "kind_id" );
									int cnt = tmp.getInt( "cnt" );
									int fcnt = 0;
									try{ fcnt = tmp.getInt( "fcnt" );
									}catch( Exception e ){}
									String title = tmp.getString( "title" );
									String img_id = tmp.getString( "img_id" );

									boolean bNeedInvalid0 = updatePindaoCnt( tmp,
										kind_id, cnt, fcnt, title, img_id, tmp.toString() );
										

									if(bNeedInvalid0)
										MyLog.d( "PostedActivity-tag", "need invalide pindao-item:title:" + title + " img_id:" + img_id );

									// Change flags are combined with OR, so one changed channel is
									// enough to save the list; an entry missing a required key
									// ends the loop, but changes found before it are still saved.
									bNeedInvalid = bNeedInvalid0 || bNeedInvalid;

								}
							}

						}else{
							MyLog.d( "PostedActivity-tag", "getPindaoNews-processResult-json:" + json);
						}
					}catch( Exception ex ){
						ex.printStackTrace();
					}

					if( bNeedInvalid ){
						// list here is the activity's channel list field, since the JSONArray
						// named list is scoped to the try block.
						pindaoCache.invalidPindaoList( list );
						pindaoCache.savePindaoListToNetWork();
					}

					// After an INTO_PD visit only the adapter is redrawn and emOpFlag2 returns to
					// INTO_TAB; in any other state the adapter is rebuilt from the list.
					if( emOpFlag == OP_KIND.INTO_PD || emOpFlag2 == OP_KIND.INTO_PD ){
						notifyDataChanged(); 
						emOpFlag2 = OP_KIND.INTO_TAB;
					}else{
						setPdListView();
					}
				}
				return false;
			}

			public boolean updateUi(JSONObject json2) {
				return false;
			}
			@Override
				public void preLoad() {
				}

		});

		api.postApi( R.string.pindao_news_url, new Object[]{
				"uid", db_handler.queryOnlyValue( "ibg_udid" ),
				});

	}

	/**
	 * True only when the stored login phone is non-null and equal to the stored device id; also
	 * stores that device id in ibg_udid as a side effect.
	 */
	boolean checkLogined( ){
		String udid = db_handler.queryOnlyValue( "login_phone" );
		ibg_udid = db_handler.queryOnlyValue( "ibg_udid" );
		MyLog.d( tag, "udid:" + udid + " ibg_udid:" + ibg_udid );
		return ( udid != null && udid.equals( ibg_udid ) )? true : false;
	}
	/**
	 * Reloads the channel list from the cache and rebuilds the menu adapter.
	 */
	public void refreshData(){
		MyLog.e( "PostedActivity-tag", "into refreshData()" );
		list = pindaoCache.getPindaoListFromCache();
		setPdListView();

	}
	public ArrayList<PindaoInfo> getDataByType( String k ){
		ArrayList<PindaoInfo> ret = new ArrayList<PindaoInfo>( );

		// A null list yields an empty result instead of throwing.
		for( int i = 0; list != null && i < list.size(); i++ ){
			PindaoInfo p = list.get( i );
			// "" + k turns a null k into the text "null", so it then matches only channels whose
			// kind is that text.
			if( ( "" + k ).equals( p.kind ) )
				ret.add( p );
		}
		return ret;
	}
	/**
	 * Filtering runs on the calling thread; the adapter swap is posted to uiUpdateHandle, and the
	 * runnable reads huashuoPdList when it runs, so it uses the most recently filtered list.
	 */
	public void setPdListView( ){

		huashuoPdList = getDataByType( "huashuo_pd" );

        Variable.pindaoList = huashuoPdList;

        uiUpdateHandle.post( new Runnable(){
            public void run(){
                if( listView != null ){
                    listView.setAdapter(new PinDaoAdapter( PostedActivity.this, huashuoPdList ));
                }
            }
        } );
	}
	
    @Override
        public void onResume() {
            MyLog.d( tag, "onResume()" );
            super.onResume();
            iResumeCnt++;
            if( pindaoCache == null ){
            }
        }

    @Override
    public void onPause() {
        super.onPause();
    }


	/**
	 * The action name comes from a string resource; onDestroy unregisters this receiver.
	 */
	void bindBroadcastReceiver( ){
	    PINDAO_ACTION = getResources().getString( R.string.pindao_list_need_refresh );
	    IntentFilter filter = new IntentFilter( PINDAO_ACTION );
	    registerReceiver( receiver, filter );
	}
    String PINDAO_ACTION = null;
    BroadcastReceiver receiver = new MyBroadcastReceiver( );

    @Override
    public void onDestroy() {
        MyLog.d( tag, "into onDestroy()" );
        try{
            // Unregistering and stopping the preview share one try, so an error from the first
            // skips the second; the login receiver is released outside it.
            unregisterReceiver( receiver );
            ((HuashuoMainImagePreview2)findViewById( R.id.post_img_preview )).stopAutoView();
        }catch( Exception ex ){
            ex.printStackTrace();
        }
        unbindLoginStatusBroadcastReceiver();
        super.onDestroy();
    }

	/**
	 * Handles channel-list broadcasts: op "back" acts like the back key, "save" saves the list and
	 * resets both flags, anything else refreshes once pindaoCache exists.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
			public void onReceive( Context context, Intent intent ) {

				if( intent != null ){
					String action = intent.getAction();
					if( action != null && action.equals( PINDAO_ACTION ) ){
						String op = intent.getStringExtra( "op" );
						if( op != null && op.equals("back") ){

							onBackPressed();

						}else if( op != null && op.equals( "save" ) ){
							pindaoCache.savePindaoListToNetWork();
							emOpFlag = emOpFlag2 = OP_KIND.INTO_TAB;
						}else{
							MyLog.e( tag, "into onReceive,refresh! emOpFlag=" + emOpFlag + " emOpFlag2=" + emOpFlag2 );

							if( pindaoCache != null ){
								// With both flags at INTO_TAB, as PinDaoInfo leaves them, and op
								// null, this falls through to getPindaoNews; INTO_ADD in either
								// flag or op "refresh" reloads from cache instead.
								if( emOpFlag == OP_KIND.INTO_ADD || emOpFlag2 == OP_KIND.INTO_ADD
										|| ( op != null && op.equals( "refresh" ) ) )
								{
									refreshData();
								}else if( emOpFlag != OP_KIND.INTO_PD ){
									getPindaoNews();
								}else{
									notifyDataChanged();
								}
								emOpFlag = OP_KIND.INTO_TAB;
							}
						}
					}
				}
			}
	}
	void bindLoginStatusBroadcastReceiver( ){
	    LOGIN_ACTION = getResources().getString( R.string.user_login_status_action );
	    IntentFilter filter = new IntentFilter( LOGIN_ACTION );
	    registerReceiver( loginStatusReceiver, filter );
	}
	/**
	 * Errors from unregistering, such as a receiver that was never registered, are only logged.
	 */
	void unbindLoginStatusBroadcastReceiver( ){
		try{

		unregisterReceiver( loginStatusReceiver );

		}catch( Exception ex ){
			ex.printStackTrace();
		}
	}
    String LOGIN_ACTION = null;
    BroadcastReceiver loginStatusReceiver = new MyLoginStatusBroadcastReceiver( );
	/**
	 * On a login-status change, reloads channels from cache and network, then 100 ms later
	 * requests channel news and the count of recommended channels, reported through showTjPdCnt.
	 */
	class MyLoginStatusBroadcastReceiver extends BroadcastReceiver {
		@Override
			public void onReceive( Context context, Intent intent ) {
				String action = intent.getAction();
				if( action != null && action.equals( LOGIN_ACTION ) ){ 
					refreshData();
					pindaoCache.getNewPindaoList();
					uiUpdateHandle.postDelayed( new Runnable(){
							public void run(){
								getPindaoNews();
								tjpd = new PindaoTjPdUtil( PostedActivity.this, showTjPdCnt ); 
								tjpd.queryTjPdCnt();
							}
						}, 100 );
				}

			}
	}
	//dgc

	class DGCPindaoAdapter extends BaseAdapter
	{
		public static final String tag = "PindaoTDAdapter-TAG";
		private Context context;
		private ArrayList<PindaoInfo> list;
		LayoutInflater layoutInflater;
		PindaoInfoParser pindaoParser = null;

		/**
		 * Channel rows with logo, title, the "desc" text from the channel's params and a count
		 * badge.
		 */
		public DGCPindaoAdapter( Context mContext, ArrayList<PindaoInfo> list)
		{
			super();
			this.context = mContext;
			this.list = list;
			layoutInflater = LayoutInflater.from( mContext );

		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}
		@Override
		public long getItemId(int position)
		{

			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PindaoInfo info = list.get( position );
			ViewHolder viewHolder = null;
			if( convertView == null )
			{
				{
					convertView = layoutInflater.inflate(R.layout.dgc_pd_item2, null);

					viewHolder = new ViewHolder();
					viewHolder.logoView = convertView.findViewById( R.id.logo );
					viewHolder.titleText = (TextView)convertView.findViewById(R.id.title);
					viewHolder.infoText = (TextView)convertView.findViewById(R.id.info);
					viewHolder.numText = (TextView)convertView.findViewById(R.id.num);
					convertView.setTag( viewHolder );
				}
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}

			if( info.img != null ) {
				viewHolder.logoView.setBackgroundDrawable( info.img );
			}
			if( info.title != null )
				viewHolder.titleText.setText(  "" + info.title );

			// A channel without params or a "desc" value leaves the text the reused row already
			// had.
			try{
				viewHolder.infoText.setText( ""  + info.param.getString( "desc" ) ); 
			}catch( Exception ex ){

			}

			// Post count wins when positive, else the feed count is shown: news 0 and feeds 3
			// gives "3动态", news 2 and feeds 5 gives "2新贴", and a zero total hides the badge.
			int iNum = ( info.news_num > 0 )? info.news_num : info.feeds_num;
			if( info.feeds_num != 0 && info.news_num <= 0 ){
				viewHolder.numText.setText( iNum + "动态" );
			}else{
				viewHolder.numText.setText( iNum + "新贴" );
			}

			int i = ( info.news_num + info.feeds_num <= 0 ) ? View.GONE : View.VISIBLE;
			viewHolder.numText.setVisibility( i );

			return convertView;
		}


		public class ViewHolder
		{
			TextView titleText = null;
			View logoView = null;
			TextView numText = null;
			TextView infoText = null;
		}
	}

    /**
     * Grid cells are the map's values in iteration order, insertion order for a LinkedHashMap,
     * followed by one empty entry that is drawn as the add cell.
     */
    class PostedGridView extends BaseAdapter{

        private List<String> imgUrls;
        private LayoutInflater inflater;
        private Context context;
        public PostedGridView(Context context , Map<String, String> map ) {
            super();
            this.context =  context ;
            imgUrls = new ArrayList<String>();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                imgUrls.add(entry.getValue());
                Log.e("----ssss--11--ssss----", entry.getValue());
            }
            imgUrls.add("");
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imgUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imgUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_item, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.gridview_imgview);

            Log.e("长度：", imgUrls.size() + "");
            Log.e("imgUrls.get("+position+")", imgUrls.get(position) + "");
            // A value containing "/" is taken as a file path and shown as a 120 by 120 thumbnail;
            // the empty add entry shows the add_ico drawable at the same size.
            if (imgUrls.get(position).indexOf("/") >= 0)  {
                Bitmap bitmap=ImageScaleUtil.decodeFile(imgUrls.get(position),120, 120, ImageScaleUtil.ScalingLogic.FIT);
                Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120);  
                if (bitmap != null) bitmap.recycle();
                imageView.setImageBitmap(newBitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.add_ico);
                Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bmp, 120, 120);  
                bmp.recycle();
                imageView.setImageBitmap(newBitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            // Both markers are hidden first because convertView may be a reused cell still showing
            // the marker of an earlier image.
            ImageButton imageButton2 = (ImageButton) convertView.findViewById(R.id.gridview_imgbtn);
            imageButton2.setVisibility(View.GONE);

            MyGifView imageButton = (MyGifView) convertView.findViewById(R.id.gridview_imgbtn2);
            imageButton.setVisibility(View.GONE);

            // Uploaded images show gridview_imgbtn. Images that are selected but not yet uploaded
            // show the gif view. Any other cell, such as the add cell, shows neither.
            if(Variable.sendImages.get(imgUrls.get(position)) != null){
                imageButton2.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.GONE);
            }else if(Variable.checkImages.get(imgUrls.get(position)) != null && Variable.sendImages.get(imgUrls.get(position)) == null){
                imageButton.setVisibility(View.VISIBLE);
                imageButton2.setVisibility(View.GONE);
            }
            return convertView;
        }

    }
}
