/*
 * Lets a logged-in user write and send a new post with a title, body text holding emoji and
 * drawing codes, up to nine images, a recorded voice clip, a location, an anonymity flag and a
 * target channel. Picked images are collected in the shared Variable.checkImages map and mirrored
 * into the grid's data list by addImage. uploadingImages then uploads each one, and
 * dealWithUploadResult records each server answer on the UI thread in Variable.sendImages as local
 * path to img_id. The send button posts only once every grid image has an id: sendInfo checks the
 * input and appends [img:id] tokens, and sendPosted submits the post. On success it clears the
 * shared selections and opens the post view. Channel lists are loaded through PindaoInfoCacher and
 * filtered to the "huashuo_pd" kind, and broadcast receivers refresh them when the channel list
 * changes or the user logs in.
 */
package selnotia.fromzjtxpost.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.widget.PaintBoardDialog;
import com.eltevio.seldefen.widget.PaintBoardLayout;
import com.ixmerel.tools.activity.AddPhotosActivity;
import com.ixmerel.tools.entity.ImageItem;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.basic.UserLoginActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.emoji.TextImageParser;
import selnotia.fromzjtxpost.AudioPlayLayout;
import selnotia.fromzjtxpost.AudioRecordLayout;
import selnotia.fromzjtxpost.Locaddress;
import selnotia.fromzjtxpost.MyGridView;
import selnotia.widget.EmojiInputLayout;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.adapter.PostedNewAdapter;
import selnotia.fromzjtxpost.util.RandomUtil;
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
import selnotia.pindao.PindaoInfoIniter;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoTjPdUtil;
import com.seldefen.app.common.BackTask;
import selnotia.util.DeleteDirectory;
import selnotia.util.FileIO;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.PictureUtil;
import selnotia.widget.CommEditText;
import selnotia.widget.HuashuoMainImagePreview2;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表
 */
public class PostedNewActivity extends LbbsBaseActivity implements PindaoInfoCacher.ImageChangeLisenter {
    /**
     * Log tag passed to MyLog and used by tag-based log calls in this class.
     */
    private static final String tag = "PostedNewActivity-tag";
    public static int[] mImgSizePx = new int[]{120, 250, 500, 1000, 3000};
    /**
     * Appended to the upload name in uploadImg, so the fixed base name "149165_user" goes to the
     * server as "149165_user.jpg".
     */
    public static String FMT = ".jpg";
    /**
     * postedText supplies the address sent with the post, and pindaoText shows the currently
     * selected channel title.
     */
    public TextView postedText, pindaoText;//地址；频道
    private LinearLayout backLy;
    private EditText subject;
    private CommEditText content;
    private String kindId;   //发的内容所在的频道id
    private MyGridView gridView;
    private Button postedBtn;//扩建
    private LinearLayout postedKJLy, popLayout;
    private PostedNewAdapter adapter;
    private TextView send; //发表
    private ImageButton nmButton;  //匿名
    TitleSimpleLayout titleSimpleLayout;
    private EmojiInputLayout emojiInputLayout;//表情输入
    private ImageButton postedHBBtn;///画笔
    private AudioRecordLayout mAudioRecord = null;
    /**
     * Length reported by the last onRecordCompleted; it is built into the recording's file name.
     */
    private long mlen = 0; // 语音时长
    private AudioPlayLayout mAudioPlay = null;
    /**
     * Voice clip id sent as the "xid" form field: "0" until a clip has been sent, the server's id
     * after onAudioSended succeeds, and null after the user deletes the clip.
     */
    private String audioLRId = "0";// 语音id
    private String audioLRkind = "wav";// wav, amr, spx...
    /**
     * Voice length sent as the "xlen" field in string form; reset to 0 when the clip is deleted.
     */
    private long audioLRLen = 0;
    boolean bShowAudioUrl = false;
    private RelativeLayout mAudioPlayRl;//语音区
    private ImageView delAudio;//删除语音
    private PaintBoardDialog tuyaDialog = null;
    private String uId;
    /**
     * Toggled by nmButton and sent as "nm_post" with the value "yes" or "no".
     */
    private boolean nmFlag = false; // 匿名
    /**
     * Image-source popup. Every dismiss path also sets this to null, so initPopupWindow builds a
     * new one each time the add tile is tapped.
     */
    private PopupWindow pwMenu1;
    /**
     * Backing list shared with the grid adapter. The last entry is always the "" placeholder for
     * the add tile, so the image count is data.size() - 1.
     */
    private List<String> data;
    private ListView listView;
    LinearLayout customView;
    int mSizeFlag = 0;
    /**
     * Name of the last temporary file written by compressImg2TmpFile.
     */
    String tmpFileName = null;
    /**
     * Receives the outcome of each upload from dealWithUploadResult; onCreate sets it to
     * mDefaultUploadListener.
     */
    ImageUploadLayout.ImgUploadListener mUploadListener = null;
    String mPostUrl = null;
    HttpAsyn httpAsyn = null;
    SelnotiaDb db_handler;
    /**
     * Last upload reply. It is written on the UI thread together with imgName2 just before
     * dealWithUploadResult reads both.
     */
    JSONObject retImgJson = null;
    String img_id = null;
    File uploadFile = null;
    /**
     * Local path of the image whose upload reply is being handled; it is used as the key in
     * Variable.sendImages.
     */
    String imgName2 = null;
    boolean bUploadLoading = false;//是否正在上传
    RelativeLayout postedPinDao;//选择频道
    RelativeLayout locAddress;//位置信息
    /**
     * Camera output file name (timestamp plus ".jpg"). The same field rebuilds the path in
     * onActivityResult, so it must not change between the capture request and its result.
     */
    String rukouImg;//入口图片
    AlertDialog builder;
    /**
     * Camera option of the popup: closes the popup, makes sure Variable.IMAGE_DIR exists, and asks
     * the camera to write to that directory under request code 1.
     */
    View.OnClickListener listener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pwMenu1 != null && pwMenu1.isShowing()) {
                pwMenu1.dismiss();
                pwMenu1 = null;
            }
            //点击照相
            File fileDir = new File(Variable.IMAGE_DIR);
            // mkdirs runs only when nothing exists at the path; an existing directory is left
            // alone.
            if (!fileDir.exists() && !fileDir.isDirectory()) {
                fileDir.mkdirs();
            }
            // Uses the current time in milliseconds: a clock reading of 12345 gives "12345.jpg".
            rukouImg = String.valueOf(System.currentTimeMillis()) + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("orientation", 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Variable.IMAGE_DIR + "/" + rukouImg)));
            startActivityForResult(intent, 1);
        }
    };
    /**
     * Coordinates sent with the post. They stay 0 until getLocInfo fills them from the application
     * or the database.
     */
    double gps_lng = 0, gps_lat = 0;
    double gps_lng2;
    double gps_lat2;
    String loc_addr = null;
    PindaoTjPdUtil tjpd;
    /**
     * Gallery option: opens AddPhotosActivity under request code 99. onActivityResult reads the
     * chosen photos only when the result code is AddPhotosActivity.RESULT_CHOSEN.
     */
    View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pwMenu1 != null && pwMenu1.isShowing()) {
                pwMenu1.dismiss();
                pwMenu1 = null;
            }
            //点击相册
            Intent intent = new Intent();
            intent.setClass(PostedNewActivity.this, AddPhotosActivity.class);
            startActivityForResult(intent, 99);
            overridePendingTransition(R.anim.dialog_enter, 0); //自定义动画效果
        }
    };
    View.OnClickListener listener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pwMenu1 != null && pwMenu1.isShowing()) {
                pwMenu1.dismiss();
                pwMenu1 = null;
            }
            //点击文件夹
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 2);
        }
    };
    /**
     * Default upload listener; it only logs the outcome.
     */
    protected ImageUploadLayout.ImgUploadListener mDefaultUploadListener = new ImageUploadLayout.ImgUploadListener() {

        @Override
        public void uploadImgCompleted(boolean bRet, String msg, String img_id) {
            MyLog.d("Uploading", "upload ret:\n" + "bRet:" + bRet
                    + " msg:" + msg + "\nimg_id:" + img_id);
        }
    };
    /**
     * Created while the activity is constructed, so it is bound to that thread's Looper and its
     * posts run on the UI thread.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mUpdateMyCardResults = new Runnable() {
        public void run() {
        }
    };
    JSONObject retJson = null;
    /**
     * Run by uploadImg's callback through updateUiHandler, so dealWithUploadResult always runs on
     * the UI thread.
     */
    final Runnable mUploadResults = new Runnable() {

        @Override
        public void run() {
            bUploadLoading = false;
            dealWithUploadResult();
        }
    };
    /**
     * Looked up by kind_id in sendPosted to fill the "label" and "pm" extras; a missing key leaves
     * label at 0 and pm at -1.
     */
    HashMap<String, Integer> labelsMap = new HashMap<String, Integer>();
    HashMap<String, Integer> pmMap = new HashMap<String, Integer>();
    /**
     * Filled by locdAddr: first a "不显示位置" entry, then one Locaddress per result. It is published
     * as Variable.locaddresses for the address picker.
     */
    List<Locaddress> locAddrList = new ArrayList<Locaddress>();
    /**
     * asyn carries the post and the location lookup, and httpAsyn carries image uploads; both use
     * db_handler.
     */
    HttpAsyn asyn;
    /**
     * Copy of the image that is currently being sent by uploadingImages.
     */
    File file;

    /**
     * 频道相关
     */
     public String pindaoId = null;

    /**
     * 页面操作相关
     */
    public static enum OP_KIND {
        /**
         * Values compared by MyBroadcastReceiver to choose between a full refresh and a plain list
         * redraw.
         */
        INTO_PD, INTO_PD2, INTO_ADD, INTO_TAB
    }

    private PindaoInfoIniter infoIniter;  //初始化频道信息
    PindaoInfoParser pindaoParser = null; // 频道信息分析器
    PindaoInfoCacher pindaoCache = null;
    ArrayList<PindaoInfo> list = null;
    ArrayList<PindaoInfo> huashuoPdList = null; // 话说频道的列表
    CommCutImgUtil imgUtil = null;
    NetApi netApi2 = null;
    NetApi cacheApi = null;
    NetApi api = null;
    NetApi tjApi = null;
    /**
     * Set to INTO_TAB by PinDaoInfo. MyBroadcastReceiver resets it to INTO_TAB after each refresh.
     */
    OP_KIND emOpFlag = OP_KIND.INTO_ADD; // 记录激发onStart()的原因
    OP_KIND emOpFlag2 = OP_KIND.INTO_TAB; // 记录最近一次在哪个提示界面
    /**
     * When the cacher finishes a network fetch, refreshData reloads the list from the cache and
     * rebuilds the menu adapter.
     */
    PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback = new PindaoInfoCacher.LoadNetworkPindaoListCallback() {

        @Override
        public void loadFinished(ArrayList<PindaoInfo> pdList) {
            refreshData();
        }
    };
    /**
     * Called with the number of new recommended channels. It posts to netApi2's handler only when
     * cnt > 0, so a count of 0 produces no UI work.
     */
    PindaoTjPdUtil.TjPdCntCallback showTjPdCnt = new PindaoTjPdUtil.TjPdCntCallback() {

        @Override
        public void run(int cnt) {
            if (cnt > 0) {
                netApi2.updateUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showStatus("新增" + cnt + "个推荐频道，点击查看");
                    }
                });
            }
        }
    };
    final Handler uiUpdateHandler = new Handler();
    /**
     * Handler used by setPdListView and by the login receiver's delayed check. Like
     * updateUiHandler, it runs on the UI thread.
     */
    final Handler uiUpdateHandle = new Handler();
    /**
     * Incremented by each onResume.
     */
    int iResumeCnt = 0;
    String PINDAO_ACTION = null;
    /**
     * Both receivers are registered only in PinDaoInfo and are unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new MyBroadcastReceiver();
    String LOGIN_ACTION = null;
    BroadcastReceiver loginStatusReceiver = new MyLoginStatusBroadcastReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.posted_layout);
        infoIniter =new PindaoInfoIniter(this) ;
        // Fills infoIniter.tjPlist, which is read a few lines below to choose the default channel.
        infoIniter. getCacheTjPlist();//获取缓存中指定存储的推荐频道列表
        // Publishes this activity in the shared Variable holder so that other screens can reach
        // it.
        Variable.postedNewActivity = this;
        db_handler = new SelnotiaDb(this);
        asyn = new HttpAsyn(db_handler);
        httpAsyn = new HttpAsyn(db_handler);
        // Runs before any view lookup. Besides checking the login, it assigns ibg_udid and uId,
        // which name the voice recording below; when the user is not logged in, a dialog is shown
        // but setup continues.
        checkLogined();

        postedText = (TextView) findViewById(R.id.posted_loc_addr);
        pindaoText = (TextView) findViewById(R.id.invite_fenx);
        // With a cached recommended list, its first entry becomes the default channel. checkFromPD
        // or initWidget2 may replace this choice later.
        if(infoIniter.tjPlist!=null&&infoIniter.tjPlist.size()>0) {
            PindaoInfo info = infoIniter.tjPlist.get(0);
            Variable.selectPindao.put("selectPindao", info.title);//刚进来，是没有选取频道，则默认添加第一个推荐频道
            pindaoText.setText(info.title);
            pindaoId = info.id;
        }

        subject = (EditText) findViewById(R.id.posted_subject);        //标题
        content = (CommEditText) findViewById(R.id.posted_content);    //内容

        nmButton = (ImageButton) findViewById(R.id.invite_nm_btn);
        nmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable is chosen from the old flag value, then the flag is flipped, so the
                // image always shows the new state.
                if (!nmFlag) {
                    nmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.p_nm_btn2));
                } else {
                    nmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.p_nm_btn1));
                }
                nmFlag = !nmFlag;
            }
        });
        titleSimpleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
        titleSimpleLayout.setTitle(getResources().getString(R.string.dgc_pindao_op_new_post));
        // Back in the title bar clears every shared Variable selection and closes a live photo
        // picker adapter, so the next compose screen starts empty.
        titleSimpleLayout.setRetListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Variable.checkImages = null;
                Variable.sendImages.clear();
                if (Variable.addPhotosNewAdapter != null) {
                    Variable.addPhotosNewAdapter.finish();
                }
                if (Variable.sendTile != null) {
                    Variable.sendTile = "";
                    Variable.sendTile = null;
                }
                if (Variable.sendContent != null) {
                    Variable.sendContent = "";
                    Variable.sendContent = null;
                }
                Variable.selectAddress.clear();
                Variable.selectPindao.clear();
                finish();
            }
        });

        postedKJLy = (LinearLayout) findViewById(R.id.posted_kj_ly);//添加内容部分
        postedBtn = (Button) findViewById(R.id.posted_kj);
        boolean postedFlag = false;
        // The Boolean tag holds whether the extra-content area is expanded; each click reads it,
        // toggles the area and stores the negated value.
        postedBtn.setTag(postedFlag);
        postedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //背景变色
                boolean pf = (Boolean) postedBtn.getTag();
                if (!pf) {
                    postedKJLy.setVisibility(View.VISIBLE);
                    postedBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.posted_kj2));
                } else {
                    postedKJLy.setVisibility(View.GONE);
                    postedBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.posted_kj));
                }
                postedBtn.setTag(!pf);
            }
        });

        emojiInputLayout = (EmojiInputLayout) findViewById(R.id.posted_bq);
        emojiInputLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.posted_bq));
        // Each emoji code chosen in the input layout is inserted at the body's cursor.
        emojiInputLayout.setListener(new EmojiInputLayout.EmojiInputLayoutListener() {
            @Override
            public void onEmojiSelected(String code) {
                insertEditTextVal(code);
            }
        });

        postedHBBtn = (ImageButton) findViewById(R.id.posted_hb);
        postedHBBtn.setOnClickListener(new View.OnClickListener() { //画笔
            @Override
            public void onClick(View v) {
                showTuyaDialog();
            }
        });

        mAudioPlayRl = (RelativeLayout) findViewById(R.id.audio_play_area);
        mAudioPlayRl.setVisibility(View.GONE);

        delAudio = (ImageView) findViewById(R.id.del);
        // Deleting the clip only forgets its id and length and hides the player; sendPosted will
        // then send a null xid and "0" as xlen.
        delAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(PostedNewActivity.this)
                        .setMessage("确定删除改录音吗？")
                        .setPositiveButton("删除",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        audioLRId = null;
                                        audioLRLen = 0;
                                        mAudioPlayRl.setVisibility(View.GONE);
                                    }

                                }).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
            }
        });

        mAudioPlay = (AudioPlayLayout) findViewById(R.id.audio_play);

        mAudioRecord = (AudioRecordLayout) findViewById(R.id.posted_yy);
        // Initial recording name, built from the user id and mlen (0 here): a uId of "u1" gives
        // "u1_话题语音_1_0.wav".
        mAudioRecord.setInitInfo(uId + "_话题语音_1_" + mlen + ".wav", kindId, null);
        mAudioRecord.setListener(new AudioRecordLayout.AudioRecordLayoutListener() {

            @Override
            public void onPreRecord() {

            }

            @Override
            public boolean onRecordCompleted(boolean bFlag, String msg, long len, String path) {
                boolean bRet = false;
                mlen = len;
                String mm = uId + "_话题语音_1_" + len + ".wav";
                mAudioRecord.setInitInfo(mm, pindaoId, null);

                if (len < 300) {
                    bRet = true;
                    Toast.makeText(PostedNewActivity.this, "录制语音过短！", Toast.LENGTH_SHORT).show();
                }
                return bRet;
            }

            @Override
            public void onAudioSended(boolean bFlag, String msg, String audioId, long len) {
                if (bFlag) {
                    audioLRId = audioId;
                    audioLRkind = "wav";
                    audioLRLen = len;

                    mAudioPlayRl.setVisibility(View.VISIBLE);
                    if (mAudioPlay != null) {
                        mAudioPlay.setAudioInfo(audioLRId, audioLRLen);
                    }
                }
            }
        });

       // Runs the location lookup before the location row is wired, so the address list can be
       // ready when the picker opens.
       locdAddr();
        locAddress = (RelativeLayout) findViewById(R.id.posted_loc_add);//位置信息
        // The address picker is started without a result code, so this class does not read the
        // choice back here.
        locAddress.setOnClickListener(new View.OnClickListener() { //选择地址
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PostedNewActivity.this, SelectAddressActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.dialog_enter, 0);
            }
        });
        // 频道选择
        postedPinDao = (RelativeLayout) findViewById(R.id.posted_pindao);
        // Opens the channel picker. checkFromPD removes this listener when the screen is locked to
        // one channel.
        postedPinDao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PostedNewActivity.this, SelectPinDaoActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.dialog_enter, 0);
            }
        });

        titleSimpleLayout.setVisiable(true, true);
        titleSimpleLayout.setOPText("发送", 18, R.color.post_send);
        // Sends only when logged in and, if the adapter tracks uploaded images, only when every
        // grid image has an id. With three images, data has four entries, so adapter.imageUrl2
        // must hold three.
        titleSimpleLayout.setOPListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkLogined()) {
                    if (adapter != null && adapter.imageUrl2 != null) {
                        if (data.size() - 1 == adapter.imageUrl2.size()) {
                            Log.e("上传图片完毕...", "上传图片完毕...");
                            sendInfo();
                        } else {
                            Log.e("正在上传图片...", "正在上传图片...");
                            Toast.makeText(PostedNewActivity.this, "正在上传图片...", Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        Log.e("没有图片", "没有图片");
                        sendInfo();
                    }
                }
            }
        });

        mUploadListener = mDefaultUploadListener;

        gridView = (MyGridView) findViewById(R.id.invite_gridview);
        // A transparent selector hides the grid's pressed highlight.
        gridView.setSelector(new ColorDrawable(0));
        ImageView image = new ImageView(this);
        image.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_ico));
        // On first creation the grid is empty, so data starts with only the "" placeholder for the
        // add tile.
        if (gridView.getChildCount() == 0) {
            data = new ArrayList<String>();
            data.add("");
            adapter = new PostedNewAdapter(this, data);
            gridView.setAdapter(adapter);
        }
        // Only a tap on the last visible cell opens the popup. For example, with two images plus
        // the tile there are three children, and only position 2 reacts.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Log.e("点击最后一个", "" + (arg2 + 1));
                if (gridView.getChildCount() == arg2 + 1) {
                    // No popup once nine images have been chosen.
                    if (Variable.checkImages == null || Variable.checkImages.size() != 9) {
                        initPopupWindow();
                        pwMenu1.showAtLocation((View) findViewById(R.id.posted), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                }
            }
        });
        //label为0时从频道页面进入，只能发布在当前频道
        if (getIntent().getIntExtra("label",1)==0){
            checkFromPD();
        }else {
            PinDaoInfo();
        }
    }

    /***
     * 从频道页面进入新发表页面，选择频道
     * 限制只能发布在当前频道
     */
    private void checkFromPD() {
        // Reads the channel title from "kind" and its id from "kind_id". PinDaoInfo does not run
        // on this path, so channel lists are not loaded and neither receiver is registered.
        String kind=getIntent().getStringExtra("kind");
        String kind_id=getIntent().getStringExtra("kind_id");
        Variable.selectPindao.put("selectPindao", kind);
        pindaoId =kind_id;
        pindaoText.setText(kind);
        // Removing the click listener keeps the user from choosing another channel.
        postedPinDao.setOnClickListener(null);
    }


    /**
     * Inserts code at the body's cursor, or appends it when there is no cursor or the cursor is at
     * the end. For example, "abcd" with the cursor at 2 and code "[e1]" becomes "ab[e1]cd". The
     * text is then set again as a whole and the cursor is moved to the end of the text, not to
     * just after the insert.
     */
    void insertEditTextVal(String code) {
        if (code != null) {
            int index = content.getSelectionStart();
            Editable edit = content.getEditableText();
            if (index < 0 || index >= edit.length()) {
                edit.append(code);
            } else {
                edit.insert(index, code);
            }
            content.setText(content.getText());
            index += code.length();
            if (content.getText() != null) {
                content.setSelection(content.getText().length());
            }
        }
    }
    /**
     * Opens the shared drawing dialog. A finished drawing arrives as an image id, which
     * TextImageParser turns into a text token; the token is inserted padded with a space on each
     * side.
     */
    void showTuyaDialog() {
        tuyaDialog = PaintBoardDialog.getIntance(this);
        tuyaDialog.setLisenter(new PaintBoardLayout.PaintBoardLisenter() {

            @Override
            public void onPaintCompleted(boolean bFlag, String msg) {
                if (bFlag) {
                    String code = " " + TextImageParser.parseImgId2Text(msg) + " ";
                    insertEditTextVal(code);
                } else {
                    MyLog.d(tag, "bFlag:" + bFlag + " msg:" + msg);
                }
            }

        });
        tuyaDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                boolean bRet = false;
                // Only a completed Back release that was not cancelled recycles the board and
                // consumes the key; other keys go on to the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {

                    tuyaDialog.recycle();
                    bRet = true;
                }
                return bRet;
            }

        });

        tuyaDialog.show();
    }
    /**
     * Alternative image chooser with camera, gallery and cancel buttons. Its camera path matches
     * listener1 (request code 1), while its gallery button opens AddPhotosNewActivity without
     * asking for a result.
     */
    public void selectOperate(){
        final MyAlertDialog dialog=MyAlertDialog.getInstance(this);
        dialog.setTitle("图片选择操作").setMessage("1、点击拍照。\n2、点击相册进行相机图片选择 \n")
                .setBtnLisenter("拍照", 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点击拍照
                        File fileDir = new File(Variable.IMAGE_DIR);
                        if (!fileDir.exists() && !fileDir.isDirectory()) {
                            fileDir.mkdirs();
                        }
                        rukouImg = String.valueOf(System.currentTimeMillis()) + ".jpg";
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("orientation", 0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Variable.IMAGE_DIR + "/" + rukouImg)));
                        startActivityForResult(intent, 1);
                    }
                }).setBtnLisenter("相册", 2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击相册
                Intent intent = new Intent();
                intent.setClass(PostedNewActivity.this, AddPhotosNewActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.dialog_enter, 0); //自定义动画效果
            }
        }) .setBtnLisenter("取消", 4, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and file results need RESULT_OK. The multi-photo result, code 99, is checked
        // separately below against its own result code.
        if (resultCode == RESULT_OK) {
             // The captured file is keyed by its full path built from rukouImg. The LinkedHashMap
             // keeps insertion order and lets a path that was already added collapse to one entry.
             if (requestCode == 1) { //拍照相机
                if (Variable.checkImages == null) {
                    Variable.checkImages = new LinkedHashMap<String, String>();
                    Variable.checkImages.put(Variable.IMAGE_DIR + "/" + rukouImg, Variable.IMAGE_DIR + "/" + rukouImg);

                } else {
                    Variable.checkImages.put(Variable.IMAGE_DIR + "/" + rukouImg, Variable.IMAGE_DIR + "/" + rukouImg);
                }
                addImage();
                uploadingImages();
            } else if (requestCode == 2) { //相册
                // The picked Uri is resolved to a file path through the DATA column. A missing
                // column or an empty cursor gives null, and the result is then ignored.
                Uri uri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = managedQuery(uri, proj, null, null, null);
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                String path = cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : null;
                if (path == null) return;
                Log.e("uri", uri.toString() + ":" + uri.getPath() + "\n---path:" + path);
                if (Variable.checkImages == null) {
                    Variable.checkImages = new LinkedHashMap<String, String>();
                    Variable.checkImages.put(path, path);
                } else {
                    Variable.checkImages.put(path, path);
                }
                addImage();
                uploadingImages();
            }
        }
        // Each chosen photo adds its original path, or its thumbnail path when the original is
        // empty. The grid is then rebuilt and any image not yet uploaded is sent.
        if (requestCode == 99 && resultCode == AddPhotosActivity.RESULT_CHOSEN) {
            List<ImageItem> photos = (List<ImageItem>) data.getSerializableExtra("chosen_photos_data");
            if (Variable.checkImages == null) {
                Variable.checkImages = new LinkedHashMap<String, String>();
            }
            for (int i = 0; i < photos.size(); i++) {
                String tmpUrl = photos.get(i).getOrigin_path();
                if (TextUtils.isEmpty(tmpUrl)) {
                    tmpUrl = photos.get(i).getThumbnail_path();
                }
                Variable.checkImages.put(tmpUrl, tmpUrl);
                LogUtils.e("" + tmpUrl);
            }
            addImage();
            uploadingImages();
        }
    }

    /**
     * Decodes the whole file and writes it as JPEG at quality 100 into a new temporary file in the
     * "img_1000_1000" directory. It returns null when decoding fails or the directory is
     * unavailable. If a write error happens after the file was created, the partly written file is
     * still returned.
     */
    public File compressImg2TmpFile(File file) {
        Bitmap tmp = BitmapFactory.decodeFile(file.getPath());
        File tmpF = null;
        if (tmp == null) {
            return tmpF;
        }

        try {
            String ibgDir = FileIO.getSelnotiaPath(this, "img_1000_1000");
            if (ibgDir == null) {
                Toast.makeText(this, "创建临时图片文件失败，请检测SD卡是否挂载！",
                        Toast.LENGTH_SHORT).show();
                return tmpF;
            }
            tmpF = File.createTempFile(file.getName(), ".jpg", new File(ibgDir));
            tmpFileName = tmpF.getName();
            FileOutputStream fileOut = new FileOutputStream(tmpF);
            tmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
        } catch (Exception ex) {
            MyLog.d(tag, "" + ex.getLocalizedMessage());
            Toast.makeText(this, "压缩图片失败，原因：" +
                    (ex != null ? ex.getLocalizedMessage() : "null"), Toast.LENGTH_SHORT).show();
        }
        return tmpF;
    }

    /**
     * The user counts as logged in only when the stored "login_phone" equals the stored
     * "ibg_udid"; a null phone gives false. Otherwise a dialog offers the login screen, started
     * under request code 1, or closes this screen on cancel.
     */
    boolean checkLogined() {
        boolean bRet = true;
        /*在这儿必须进入登录流程但是我们已成功登录就不会进入登录流程*/
        String udid = db_handler.queryOnlyValue("login_phone");
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        uId = ibg_udid;
        MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
        if (udid != null && udid.equals(ibg_udid)) {
            // 表示已经注册
        } else {
            MyAlertDialog.getInstance(this)
                    .setTitle("请先登录帐号").setMessage("登录后才可以发表话题").setBtnLisenter("确定", 1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PostedNewActivity.this, UserLoginActivity.class);//登录界面
                    startActivityForResult(intent, 1);
                }
            })
                    .setBtnLisenter("取消", 4, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //取消
                            PostedNewActivity.this.finish();
                        }
                    }).show();
            bRet = false;
        }
        return bRet;
    }

    /**
     * Builds the post from the form and the shared maps, then hands it to sendPosted. It returns
     * early with a toast when the text is too short or no channel is set.
     */
    public void sendInfo() {
        String uid = db_handler.queryOnlyValue("ibg_udid");
        String kind_id = pindaoId;
        String subject = this.subject.getText().toString();
        String content = this.content.getText().toString();
        double gps_lng = this.gps_lng, gps_lat = this.gps_lat;
        LinkedHashMap<String, String> checkImages = Variable.checkImages;
        Map<String, String> sendImages = Variable.sendImages;//图片存储键值对集合
        // Rejects the post only when both parts are short: a title under 2 characters and a body
        // under 10, counted after trimming. Title "a" with body "hello world!" passes, while "a"
        // with "hi" is rejected.
        if ((subject == null || subject.trim().length() < 2) &&
                (content == null || content.trim().length() < 10)
                ) {

            Toast.makeText(PostedNewActivity.this, "标题长度必须大于2(含2)",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuffer buffer = new StringBuffer();
        Map<String, String> map = Variable.sendImages;
        // Visits every grid path except the trailing placeholder, in grid order. Ids 11 and 12
        // append "\n[img:11]\n[img:12]" to the body; paths without an id are left out.
        for (int i = 0; i < data.size() - 1; i++) {
            Log.e("---ID---", "" + map.get(data.get(i)));
            String imageId = map.get(data.get(i));
            if (imageId != null) {
                buffer.append("\n[img:" + imageId + "]");
            }

        }
        content = content + buffer.toString();
        if (pindaoId == null || pindaoId.trim().equals("")) {
            Toast.makeText(PostedNewActivity.this, "请选择频道再发帖",
                    Toast.LENGTH_SHORT).show();
            return;
        }


        // Shared selections are cleared only after the server accepts the post.
        Log.e("发帖", "--------------------");
        String address = postedText.getText().toString();
        // A blank address, or the "所在位置" text, is sent as "未知".
        if (address == null || address.trim().equals("") || address.trim().equals("所在位置")) {
            address = "未知";
        }
        // The coordinates passed are the locals declared at the top of this method, copied from
        // the fields filled by getLocInfo.
        sendPosted(uid, subject, gps_lng, gps_lat, address, kind_id, content, audioLRId, "" + audioLRLen, nmFlag);
    }

    /**
     * Rebuilds data in place from checkImages values in insertion order and adds the "" tile last.
     * data is cleared and not replaced because the adapter was built on this same list.
     */
    public void addImage() {
        data.clear();
        Map<String, String> checkImages = Variable.checkImages;
        if (checkImages != null) {
            for (Map.Entry<String, String> entry : checkImages.entrySet()) {
                data.add(entry.getValue());
                Log.e("new -------------------", entry.getKey());
            }
        }
        data.add("");
        adapter.setImageUrl(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Uploads every chosen image that has no id in Variable.sendImages yet. Each one is first
     * copied, compressed if large, into its own new directory on external storage.
     */
    public void uploadingImages() {

        Log.e("------------->", "------------->");

        String ibgDir = FileIO.getSelnotiaPath(this, "img_tmp");
        if (Variable.checkImages != null) {
            try {
                File.createTempFile("img_capture", ".jpg", new File(ibgDir));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            db_handler.queryOnlyValue("ibg_udid");
            Set<String> set = Variable.checkImages.keySet();
            Map<String, String> sendImages = Variable.sendImages;
            for (String urlImg : set) {
                // Images that already have an id in sendImages are skipped, so picking more images
                // does not send the earlier ones again.
                if (sendImages.get(urlImg) == null) {      //尚未上传的图片
                    File uF = new File(urlImg);
                    // Files over 250 KB are compressed first. For example, 256000 bytes is exactly
                    // 250.0 KB and is sent as is, while 300000 bytes is about 293 KB and is
                    // compressed.
                    if (uF != null && uF.length() / 1024.0 > 250) {
                        uploadFile = getFileCompress(uF);


                    } else {
                        uploadFile = uF;
                    }
                    String dir = RandomUtil.getRandom(10);
                    String newFileDir = Environment.getExternalStorageDirectory().getPath() + "/ss/149165_user.jpg";
                    // The directory name is the current month and day followed by a
                    // RandomUtil.getRandom(10) value. uploadImg deletes this directory once the
                    // server answers.
                    String newDir = Environment.getExternalStorageDirectory().getPath() + "/" + new SimpleDateFormat("MM_dd").format(new Date()) + dir;
                    File files = new File(newDir);
                    files.mkdir();
                    file = new File(newDir + "/149165_user.jpg");
                    Log.e("newFileDir目录：", newFileDir + "  file:" + file.exists());
                    // An empty target file is created first; copyFile then fills it with the
                    // chosen or compressed image.
                    if (!file.exists()) {

                        try {
                            boolean bRet = file.createNewFile();
                            MyLog.d(tag, "create file:" + file.getAbsolutePath() + " ret:" + bRet);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    try {
                        FileIO.copyFile(uploadFile, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The local key urlImg goes along so that the reply can be stored against the
                    // path the user picked, not against the temporary copy.
                    uploadImg("149165_user", file, db_handler.queryOnlyValue("ibg_udid"), urlImg);


                }
            }

        }
    }

    /**
     * @return 获取压缩之后的文件 */
    public File getFileCompress(File f) {
        FileOutputStream fos = null;
        Bitmap bm = null;
        File file = null;
        if (f != null) {
            try {
                Log.e("压缩前：", ((double) f.length() / 1000000) + "\n目录：" + f.getPath());
                bm = PictureUtil.getSmallBitmap(f.getPath());
                fos = new FileOutputStream(new File(PictureUtil.getAlbumDir(), "small_" + f.getName()));
                bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                fos.close();
                file = new File(PictureUtil.getAlbumDir(), "small_" + f.getName());
                Log.e("压缩后：", ((double) file.length() / 1048576) + "\n目录：" + file.getPath());


                bm.recycle();
            } catch (IOException e) {
            } finally {
                if (bm != null) {
                    bm.recycle();
                }
            }
        }
        if (bm != null) {
            bm.recycle();
        }
        return file;
    }

    /**
     * Uploads uploadFile under fileName + FMT with the form fields uid and img_fmt=jpg.
     */
    public void uploadImg(String fileName, File uploadFile, String ibg_udid, final String imgName) {

        mPostUrl = new HttpUtil(this).getUrl(R.string.comm_up_img_url);
        Log.e("---mPostUrl---->", mPostUrl);
        httpAsyn.uploadImgFile(mPostUrl, fileName + FMT, uploadFile, new HttpAsynCallback() {
            @Override
            public void dealWithData(JSONObject json) {
                // The result and the original path go into fields on the thread of updateUiHandler,
                // each answer just before dealWithUploadResult reads them.
                Log.d(tag, "retImgJson:" + json);
                Log.e("--------上传成功---------", "retImgJson:" + json);
                Log.e("上传成功", imgName);
                String uploadFilePath = uploadFile.getPath();
                // Cuts the path at its last slash and deletes that parent directory; for
                // "<dir>/149165_user.jpg" this removes "<dir>". The delete runs whatever the reply
                // says.
                String substring = uploadFilePath.substring(0, uploadFilePath.lastIndexOf("/"));
                Log.e("删除是否成功：", DeleteDirectory.deleteDir(new File(substring)) ? "成功" : "失败");//删除图片文件
                updateUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        retImgJson = json;
                        imgName2 = imgName;
                        mUploadResults.run();
                    }
                });
            }
        }, "uid", ibg_udid, "img_fmt", "jpg");
    }

    /**
     * A reply is a success only when it contains "ret" set to true. A missing "ret" or "img_id"
     * raises a JSON exception, which the catch reports as a failed upload.
     */
    void dealWithUploadResult() {
        JSONObject json = retImgJson;
        try {
            if (json != null && json.getBoolean("ret")) {
                img_id = json.getString("img_id");
                Log.e("图片上传成功,图片ID：", img_id);
                // Storing the id here is what lets the send button's count check pass and lets
                // sendInfo add the [img:id] token. It happens before the copy below, so a failed
                // copy still leaves the image counted as uploaded.
                Variable.sendImages.put(imgName2, img_id); //把本地加载的键值对，和返回ID存储进行一个sendImage中
                adapter.notifyDataSetChanged();
                if (imgName2 != null && new File(imgName2).exists()) {
                    // Keeps a copy of the picked image under its new img_id in the image save
                    // path. Failures here fall into the catch below and are reported as an upload
                    // failure.
                    FileIO.copyFile(new File(imgName2), new File(
                            FileIO.getSelnotiaPath(this, imgUtil.IMG_SAVE_PATH)
                                    + "/" + img_id + ImageNetUtils.ENDFIX));
                }
                mUploadListener.uploadImgCompleted(true, "upload success", img_id);
            } else {
                // On failure the server's "msg" text is added to the toast and passed to the
                // listener, together with the previous img_id value.
                String info = "";
                if (json != null) {
                    info = "原因：" + json.getString("msg");
                }
                Toast.makeText(this, "图片上传失败！" + info, Toast.LENGTH_SHORT).show();
                mUploadListener.uploadImgCompleted(false, info, img_id);
            }
        } catch (Throwable ex) {
            MyLog.d("Uploading", "" + ex.getLocalizedMessage());
            mUploadListener.uploadImgCompleted(false, ex.getLocalizedMessage(), img_id);
            ex.printStackTrace();
        }
    }

    /**
     * Posts the form fields through asyn. img_id is always sent as 0, xkind as "wav", and nm_post
     * as "yes" or "no".
     */
    public void sendPosted(final String uid, final String subject, double gps_lng, double gps_lat,
                           String addr, final String kind_id, final String content, String audioId,
                           final String audioLen, boolean nmStatusPost) {
        asyn.getJsonByPostFunc(R.string.new_post_plus_url,
                new HttpAsynCallback() {
                    public void dealWithData(JSONObject json) {
                        retJson = json;
                        Log.e("发帖成功：", json + "");
                        try {
                            // A null reply or a missing or false "ret" counts as a failure and
                            // shows a retry toast on the UI thread.
                            boolean flag = json != null && json.getBoolean("ret");
                            if (flag) {
                                // The shared selections are cleared only here, after success, so a
                                // failed post keeps the user's images, address and channel.
                                Variable.sendImages.clear();
                                Variable.selectAddress.clear();
                                Variable.selectPindao.clear();
                                if (Variable.checkImages != null) {
                                    Variable.checkImages.clear();
                                }
                                Intent intent = new Intent();
                                // The post view gets the new post_id along with the text and
                                // channel that were sent. The label falls back to 0 and pm is
                                // looked up first under "0" and then under kind_id.
                                intent.setClass(PostedNewActivity.this, LbbsPostViewActivity.class);
                                intent.putExtra("post_id", json.getString("post_id"));
                                intent.putExtra("uid", uid);
                                intent.putExtra("user_name", "话说");
                                intent.putExtra("simple", content);
                                intent.putExtra("subject", subject);
                                intent.putExtra("kind_id", kind_id);
                                int label = 0;
                                if (labelsMap.get(kind_id) != null) {
                                    label = labelsMap.get(kind_id);
                                }
                                intent.putExtra("label", label);
                                int pm = -1;
                                if (pmMap.get("0") != null) {
                                    pm = pmMap.get("0");
                                } else if (pmMap.get(kind_id) != null) {
                                    pm = pmMap.get(kind_id);
                                }
                                intent.putExtra("pm", pm);
                                intent.putExtra("pm", -1);
                                PostedNewActivity.this.startActivity(intent);

                                finish();
                            } else {
                                updateUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PostedNewActivity.this, "发帖失败，请重试",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateUiHandler.post(mUpdateMyCardResults);
                    }
                }, "uid", uid, "subject", subject,
                "kind_id", kind_id, "content", content,
                "gps_lng", gps_lng, "gps_lat", gps_lat,
                "addr", addr, "img_id", 0,
                "xid", audioId, "xkind", "wav", "xlen", audioLen,
                "nm_post", nmStatusPost ? "yes" : "no");

    }

    /**
     * 获取百度地址
     */
    public void locdAddr() {
        // Replaces the db_handler and asyn set up in onCreate with new instances before the
        // lookup.
        db_handler = new SelnotiaDb(this);
        asyn = new HttpAsyn(db_handler);
        // Fills gps_lng and gps_lat first, so the query below uses current or cached coordinates.
        getLocInfo();
        Log.e("经纬度：",gps_lng+":"+gps_lat);
        String url = "http://apis.juhe.cn/baidu/getLocate?key=YOUR_JUHE_API_KEY&dtype=json&lng=" + gps_lng + "&lat=" + gps_lat + "&r=200&cid=&page=2&pnums=50";
        // The reply's "result" field is itself a JSON text holding a "data" array; each item's
        // title and address become one Locaddress. A missing field raises a JSONException, after
        // which the list is published as it stands.
        asyn.getJsonByGetFunc(url, new HttpAsynCallback() {
            @Override
            public void dealWithData(JSONObject json) {
                Log.e("json:", json + "," + url);
                try {
                    String result = json.getString("result");
                    // A literal "null" text counts as no result, so no list is added.
                    if (result!=null&&!result.equals("null")) {

                        locAddrList.add(new Locaddress("不显示位置", "未知地址"));
                        JSONArray array = new JSONObject(result)
                                .getJSONArray("data");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String title = object.getString("title");
                            String addr = object.getString("address");
                            final Locaddress loc = new Locaddress();
                            loc.title = title;
                            loc.address = addr;

                            locAddrList.add(loc);
                        }
                        Variable.locaddresses = locAddrList;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Variable.locaddresses = locAddrList;
                }
            }
        });
    }
    /**
     * Reads coordinates and an address from the application object. A missing value, or one of the
     * wrong type, throws inside its own try, and the field keeps its earlier value.
     */
    void getLocInfo() {
        SelnotiaApplication app = (SelnotiaApplication) getApplication();
        try {
            gps_lng = (Double) app.get("gps_lng");
        } catch (Exception ex) {
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
        try {
            gps_lat = (Double) app.get("gps_lat");
        } catch (Exception ex) {
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }

        try {
            loc_addr = (String) app.get("loc_addr");
        } catch (Exception ex) {
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
        // 使用上次的数据
        if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {
            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");
            // A stored value that is not a number becomes 0.0. The coordinates are replaced only
            // when both stored texts exist.
            double d_lng = (MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0.0);
            double d_lat = (MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0.0);
            loc_addr = db_handler.queryOnlyValue("loc_addr");
            if (str_lng != null && str_lat != null) {
                gps_lng = d_lng;
                gps_lat = d_lat;
                // An address that is null, the text "null" or shorter than 3 characters becomes
                // "未知地点".
                loc_addr = ((loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr);
                String str2 = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + "," + MyFormat.getDoubleScaleVal(d_lat, 2) + ")";

            }
        }

        String locInfo = ((loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr);
        String locText = locInfo + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";

    }

    // 动态频道 初始化

    /***
     * 话说频道主功能初始化
     */
    public void PinDaoInfo() {
        emOpFlag = OP_KIND.INTO_TAB; // 记录激发onStart()的原因
        netApi2 = new NetApi(db_handler);
        api = new NetApi(db_handler);
        // Only api processes replies on its worker thread; notifyDataChanged posts through its
        // handler.
        api.setProcessDataOnThread(true);
        cacheApi = new NetApi(db_handler);
        tjApi = new NetApi(db_handler);
        imgUtil = new CommCutImgUtil(this, 120, 120);

        new BackTask(new Runnable() {
            @Override
            public void run() {
                imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_nature);
                pindaoParser = new PindaoInfoParser(PostedNewActivity.this);
                pindaoCache = new PindaoInfoCacher(cacheApi,
                        db_handler, imgUtil, true, loadPindaoListCallback,
                        PostedNewActivity.this);

                pindaoCache.setShowToast(false);
                // The first cache read fills list, which initWidget2 and updatePindaoCnt depend
                // on.
                list = pindaoCache.getPindaoListFromCache(); // 初次调用进行缓存的加载工作

                // 更新频道的信息
                pindaoCache.getNewPindaoList();
            }
        }, new Runnable() {
            @Override
            public void run() {
                initWidget2();
                new BackTask(new Runnable() {
                    @Override
                    public void run() {
                        setPdListView();
                    }
                }, null).execute();
            }
        }).execute();
        // Registering here ties both receivers to screens not opened through checkFromPD.
        bindBroadcastReceiver();
        bindLoginStatusBroadcastReceiver();
    }
    public PortalInfo getPortalInfo2() {
        return CSInnerPage.getPortalInfo("频道");
    }
    /**
     * Filters the cached list to "huashuo_pd" channels, publishes it as Variable.pindaoList and
     * selects the first one, replacing the default chosen in onCreate. An empty list leaves
     * pindaoId null and shows "请选择频道", so sendInfo will then refuse to post.
     */
    public void initWidget2() {

        // 获取数据
        huashuoPdList = getDataByType("huashuo_pd");
        Variable.pindaoList=huashuoPdList;
        pindaoId = huashuoPdList != null && !huashuoPdList.isEmpty() ? huashuoPdList.get(0).id : null;
        pindaoText.setText(huashuoPdList!=null&&!huashuoPdList.isEmpty()?huashuoPdList.get(0).title:"请选择频道");
        Variable.selectPindao.put("selectPindao",huashuoPdList!=null&&!huashuoPdList.isEmpty()?huashuoPdList.get(0).title:"请选择频道");//刚进来，是没有选取频道，则默认添加第一个推荐频道

        // Builds the channel menu; its adapter is set later by setPdListView.
        customView = (LinearLayout) getLayoutInflater().inflate(R.layout.home_menu_layout1, null, false);
        listView = (ListView) customView.findViewById(R.id.home_menu_list1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                PinDaoAdapter.ViewHolder tag = (PinDaoAdapter.ViewHolder) arg1.getTag();
                PindaoInfo info = huashuoPdList.get(arg2);
                // A pick takes effect only while the builder dialog is showing: it closes the
                // dialog and stores the channel's id and title.
                if (builder!=null&&builder.isShowing()) {
                    builder.dismiss();
                    pindaoId = info.id;
                    pindaoText.setText(info.title);
                    Variable.selectPindao.put("selectPindao", info.title);//选择的id title添加进去
                }
            }
        });
    }
    public void showStatus(String tips) {

    }
    /**
     * 信息更新
     */
    boolean updatePindaoCnt(JSONObject json, String id, int cnt, int fcnt,
                            String title, String img_id, String jsonStr) {
        boolean bRet = false;
        for (int i = 0; i < list.size(); ++i) {
            PindaoInfo info = list.get(i);
            if (PindaoInfoParser.isHuashuoPd(info.kind)
                    && info.id != null && info.id.equals(id)) {
                info.news_num = cnt;
                info.feeds_num = fcnt;
                MyLog.d(tag, "info.news_num: " + cnt);

                double gps_lng = getJsonDouble(json, "lng");
                double old_lng = getJsonDouble(info.param, "lng");
                double gps_lat = getJsonDouble(json, "lat");
                double old_lat = getJsonDouble(info.param, "lat");
                if (info.title == null || !info.title.equals(title)
                        || info.img_id == null || !info.img_id.equals(img_id)
                        || gps_lng != old_lng || gps_lat != old_lat) {
                    bRet = true;
                }
                if (bRet) {
                    // update
                    if (title != null) {
                        info.title = title;
                    }
                    // A new image id starts an image load; LoadImgFromNetwork replaces info.img
                    // when the bitmap arrives.
                    if (img_id != null) {
                        info.img_id = img_id;
                        info.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(
                                info.img_id, new LoadImgFromNetwork(info)));
                    }
                    if (gps_lng != old_lng || gps_lat != old_lat) {
                        try {
                            info.param.put("lng", gps_lng);
                            info.param.put("lat", gps_lat);
                        } catch (Exception ex) {
                        }
                    }
                }
                break;
            }
        }
        return bRet;
    }

    /***
     * 推荐频道的图标更新
     */
    @Override
    public void imageChanged(PindaoInfo info) {
        MyLog.d(tag, "into imageChanged:" + (info != null ? info.title : null));
        notifyDataChanged();
    }

    /**
     * Posts through api's handler because the cacher may call in from another thread; nothing
     * happens before listView exists.
     */
    void notifyDataChanged() {
        api.updateUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    PinDaoAdapter adapter = (PinDaoAdapter) listView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Rereads the list from the cache, not the network, and rebuilds the menu adapter.
     */
    public void refreshData() {
        MyLog.e(tag, "into refreshData()");

        // 直接从本地缓存中获取频道数据
        list = pindaoCache.getPindaoListFromCache();//获取PindaoInfo中list列表
        setPdListView();
    }
    /**
     * Returns 0.0 for a null object, a null or missing key, or a value that is not a number, so a
     * missing coordinate compares as 0.0.
     */
    double getJsonDouble(JSONObject json, String key) {
        double val = 0.0;
        if (json != null && key != null && json.has(key)) {
            try {
                val = json.getDouble(key);
            } catch (Exception ex) {
            }
        }
        return val;
    }
    /**
     * Keeps entries whose kind equals k exactly. A null k is compared as the text "null", and a
     * null list gives an empty result.
     */
    public ArrayList<PindaoInfo> getDataByType(String k) {
        ArrayList<PindaoInfo> ret = new ArrayList<PindaoInfo>();
        for (int i = 0; list != null && i < list.size(); ++i) {
            PindaoInfo p = list.get(i);
            if (("" + k).equals(p.kind)) {
                ret.add(p);
            }
        }
        return ret;
    }

    /**
     * Filters in the calling thread and sets the adapter on the UI thread through uiUpdateHandle;
     * calls made before initWidget2 creates listView only refresh the lists.
     */
    public void setPdListView() {
        huashuoPdList = getDataByType("huashuo_pd");
        Variable.pindaoList = huashuoPdList;
        uiUpdateHandle.post(new Runnable() {

            @Override
            public void run() {
                if (listView != null) {
                    listView.setAdapter(new PinDaoAdapter(PostedNewActivity.this,
                            huashuoPdList));
                }
            }
        });
    }
    @Override
    public void onResume() {
        MyLog.d(tag, "onResume()");
        super.onResume();
        iResumeCnt++;
        if (pindaoCache == null) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    void bindBroadcastReceiver() {//与register绑定
        // The action name comes from resources; MyBroadcastReceiver compares against this same
        // value.
        PINDAO_ACTION = getResources().getString(R.string.pindao_list_need_refresh);
        IntentFilter filter = new IntentFilter(PINDAO_ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Both unregister calls are guarded because on the checkFromPD path neither receiver was
        // registered. A missing preview view also ends in the catch.
        MyLog.d(tag, "into onDestroy()");
        try {
            // 结束广播接收器
            unregisterReceiver(receiver);
            ((HuashuoMainImagePreview2) findViewById(
                    R.id.post_img_preview)).stopAutoView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        unbindLoginStatusBroadcastReceiver();
        super.onDestroy();
    }

    void bindLoginStatusBroadcastReceiver() {
        LOGIN_ACTION = getResources().getString(R.string.user_login_status_action);
        IntentFilter filter = new IntentFilter(LOGIN_ACTION);
        registerReceiver(loginStatusReceiver, filter);
    }

    void unbindLoginStatusBroadcastReceiver() {
        try {
            // 结束广播接收器
            unregisterReceiver(loginStatusReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Builds a new popup for each tap on the add tile. The content background gets alpha 80 of
     * 255, and the window is translucent black.
     */
    public void initPopupWindow() {
        popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_add_photoshop_pop, null);
        popLayout.getBackground().setAlpha(80);
        pwMenu1 = new PopupWindow(this);
        pwMenu1.setContentView(popLayout);
        pwMenu1.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pwMenu1.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pwMenu1.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        pwMenu1.setBackgroundDrawable(dw);
        pwMenu1.setAnimationStyle(R.style.AnimBottom);
        // Any touch on the root layout closes the popup. Returning false lets the touch continue
        // to the touched view.
        findViewById(R.id.posted).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pwMenu1 != null && pwMenu1.isShowing()) {
                    pwMenu1.dismiss();
                    pwMenu1 = null;
                }
                return false;
            }
        });
        //点击拍照
        LinearLayout layout1 = (LinearLayout) popLayout.findViewById(R.id.posted_c_onclick);
        layout1.setOnClickListener(listener1);
        popLayout.findViewById(R.id.posted_p_images1).setOnClickListener(listener1);
        //点击相册
        LinearLayout layout2 = (LinearLayout) popLayout.findViewById(R.id.posted_p_onclick1);
        layout2.setOnClickListener(listener2);
        popLayout.findViewById(R.id.posted_p_images2).setOnClickListener(listener2);
        //点击文件夹
        LinearLayout layout3 = (LinearLayout) popLayout.findViewById(R.id.posted_p_onclick2);
        layout3.setOnClickListener(listener3);
        popLayout.findViewById(R.id.posted_p_images3).setOnClickListener(listener3);
        //取消
        Button button = (Button) popLayout.findViewById(R.id.posted_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pwMenu1 != null && pwMenu1.isShowing()) {
                    pwMenu1.dismiss();
                    pwMenu1 = null;
                }
            }
        });
    }
    /**
     * 频道适配器
     */
    class PinDaoAdapter extends BaseAdapter {
        PindaoInfoParser pindaoParser = null;
        private Context context;
        private ArrayList<PindaoInfo> list;
        LayoutInflater layoutInflater;

        public PinDaoAdapter(Context mContext, ArrayList<PindaoInfo> list) {
            this.context = mContext;
            this.list = list;
            this.layoutInflater = LayoutInflater.from(mContext);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            final PindaoInfo info = list.get(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.zjtx_pd_item,
                        null);
                viewHolder = new ViewHolder();
                viewHolder.logoView = convertView.findViewById(R.id.pd_logo);
                viewHolder.titleText = (TextView) convertView
                        .findViewById(R.id.pd_title);
                viewHolder.info=info;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The icon and title are set only when present; otherwise a reused row keeps whatever
            // it showed before.
            if (info.img != null) {
                viewHolder.logoView.setBackgroundDrawable(info.img);
            }
            if (info.title != null) {
                viewHolder.titleText.setText(info.title + "" );
            }
            return convertView;
        }

        public class ViewHolder {
            public View logoView;
            public TextView numText;
            public TextView titleText = null;
            public TextView infoText;//频道描述
            public String king;  //kind
            public PindaoInfo info;
        }
    }
    /***
     * 当用户登录成功后需要执行频道信息的刷新
     */
    class MyLoginStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent1) {
            String action = intent1.getAction();
            if (action != null && action.equals(LOGIN_ACTION)) {
                refreshData();
                pindaoCache.getNewPindaoList();
                // 检测用户登录后的推荐频道情况
                uiUpdateHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tjpd = new PindaoTjPdUtil(PostedNewActivity.this, showTjPdCnt);
                        tjpd.queryTjPdCnt();
                    }
                }, 100);
            }
        }
    }


    /**
     * Adapter for rows with icon, title, description from info.param "desc", and a count of new
     * posts or activity.
     */
    class DGCPindaoAdapter extends BaseAdapter {
        public static final String tag = "PindaoTDAdapter-TAG";
        PindaoInfoParser pindaoParser = null;


        private Context context;
        private ArrayList<PindaoInfo> list;
        LayoutInflater layoutInflater;

        public DGCPindaoAdapter(Context mContext, ArrayList<PindaoInfo> list) {
            this.context = mContext;
            this.list = list;
            this.layoutInflater = LayoutInflater.from(mContext);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            final PindaoInfo info = list.get(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.dgc_pd_item2,
                        null);
                viewHolder = new ViewHolder();
                viewHolder.logoView = convertView.findViewById(R.id.logo);
                viewHolder.titleText = (TextView) convertView
                        .findViewById(R.id.title);
                viewHolder.infoText = (TextView) convertView
                        .findViewById(R.id.info);
                viewHolder.numText = (TextView) convertView.findViewById(R.id.num);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (info.img != null) {
                viewHolder.logoView.setBackgroundDrawable(info.img);
            }

            if (info.title != null) {
                viewHolder.titleText.setText("" + info.title);
            }

            try {
                // A missing "desc" throws and is ignored, leaving the text as it was.
                viewHolder.infoText.setText("" + info.param.getString("desc"));
            } catch (Exception ex) {
            }

            {

                // news_num wins when it is above 0, otherwise feeds_num is shown. For example,
                // news 3 and feeds 7 show "3新贴", news 0 and feeds 5 show "5动态", and 0 and 0 show
                // "0新贴" with the view hidden.
                int iNum = 0;
                if (info.news_num > 0) {
                    iNum = info.news_num;
                } else {
                    iNum = info.feeds_num;
                }
                if (info.feeds_num == 0 || info.news_num > 0) {
                    viewHolder.numText.setText(iNum + "新贴");
                } else {
                    viewHolder.numText.setText(iNum + "动态");
                }
                int isShow = (info.news_num + info.feeds_num > 0 ? View.VISIBLE : View.GONE);

                viewHolder.numText.setVisibility(isShow);
            }
            return convertView;
        }


            public class ViewHolder{
            View logoView;
            TextView numText; // 贴子的数量
            TextView infoText;
            TextView titleText = null;
        }
    }
    /**
     * Handles the channel-refresh broadcast. The "op" extra selects the action: "back" closes the
     * screen, "save" pushes the list to the network and resets both flags, and anything else
     * refreshes.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null || !action.equals(PINDAO_ACTION)) {
                return;
            }
            String op = intent.getStringExtra("op");
            if (op != null && op.equals("back")) {
                onBackPressed();
            } else if (op != null && op.equals("save")) {
                pindaoCache.savePindaoListToNetWork();
                emOpFlag = emOpFlag2 = OP_KIND.INTO_TAB;
            } else {
                MyLog.e(tag, "into onReceive,refresh! emOpFlag=" + emOpFlag
                        + " emOpFlag2=" + emOpFlag2);
                if (pindaoCache != null) {
                    // A full reload happens when either flag is INTO_ADD or op is "refresh". With
                    // emOpFlag at INTO_PD, rows are only redrawn. Either way emOpFlag returns to
                    // INTO_TAB.
                    if (emOpFlag == OP_KIND.INTO_ADD || emOpFlag2 == OP_KIND.INTO_ADD
                            || (op != null && op.equals("refresh"))) {
                        // 需要刷新界面
                        refreshData();
                    } else if (emOpFlag == OP_KIND.INTO_PD) {
                        notifyDataChanged();
                    }

                    emOpFlag = OP_KIND.INTO_TAB;
                }
            }
        }
    }
    /**
     * Image callback for one channel: it stores the loaded bitmap as the channel's icon. It does
     * not redraw the list itself.
     */
    class LoadImgFromNetwork implements SelnotiaLoadImageCallback {
        PindaoInfo info = null;

        public LoadImgFromNetwork(PindaoInfo info) {
            this.info = info;
        }

        @Override
        public void loadedImage(Bitmap tm) {
            if (info != null) {
                if (tm == null) {
                    info.img = null; // 使用缺省图片;
                } else {
                    info.img = new MyBitmapDrawable(tm);
                }
            }

        }
    }



}
