/*
 * Shows one forum post together with its commodity card, praise and collect state, a visitor grid
 * and a paged reply list, and lets the user reply, edit or delete replies, add sub-replies, attach
 * photos and share. onCreate wires the bottom reply composer and buttons, then init creates the
 * NetApi objects, reads the launching intent, queries praise and collect state, and on a BackTask
 * builds caches, views and the first post request. The post JSON is parsed in processResult (post
 * fields, visitors, first reply page), and dealPostInfoResult starts a commodity request whose
 * CommodityDataCallBack renders the header, grid and replies once it returns. Shared state lives
 * in fields: info is the post, replysList and replysAdapter hold the replies, pno drives paging,
 * and flags such as bLoading, bGetReplysing and replyBtnFlag block duplicate requests. Write
 * results from HttpAsyn callbacks are stored in fields and handed to the main thread through
 * updateUiHandler Runnables.
 */
package selnotia.lbbs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.activity.PersonalMainActivity;
import com.eltevio.seldefen.activity.SectionMainActivity;
import com.eltevio.seldefen.activity.SupportPostedListActivity;
import com.eltevio.seldefen.entity.ActsInfo;
import com.eltevio.seldefen.entity.AudioInfo;
import com.eltevio.seldefen.entity.HistoryInfo;
import com.eltevio.seldefen.entity.HotInfo;
import com.eltevio.seldefen.entity.MainImgsInfo;
import selnotia.sns.UserInfo;
import com.eltevio.seldefen.entity.api.PostsSimpleInfo;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.util.DataProcess;
import com.eltevio.seldefen.util.DelFileUTIL;
import com.eltevio.seldefen.util.FileIOUtils;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.CommodityDetailWebview;
import com.eltevio.seldefen.widget.KeyboardListenRelativeLayout;
import com.eltevio.seldefen.widget.PostedWidgetGroup;
import com.eltevio.seldefen.widget.custom.AudioPlayLayout;
import com.eltevio.seldefen.widget.custom.LoadingDialog;
import com.umeng.analytics.MobclickAgent;
import com.ixmerel.tools.activity.AddPhotosActivity;
import com.ixmerel.tools.activity.PhotosPreviewActivity;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.bitmap.callback.BitmapLoadCallBack;
import com.ixmerel.tools.bitmap.callback.BitmapLoadFrom;
import com.ixmerel.tools.bitmap.config.BitmapDisplayConfig;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.entity.ImageItem;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CircleImageView;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.SuperLinkRL;

import selnotia.dbop.SdKeyValueDb;
import selnotia.dfmh.MoreInfoWebViewActivity;
import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSParser;
import selnotia.emoji.CSPost;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.DGCViewActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoMemInfo;
import com.seldefen.app.common.BackTask;
import selnotia.util.BbsPostManage;
import selnotia.util.ListViewUtils;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.PictureUtil;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.CSShareLayout;
import selnotia.widget.CommReplyDialog;
import selnotia.widget.CommTextView;
import selnotia.widget.ImageListViewDialog;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.ShakeSensorUtil;
import selnotia.widget.TitleSimpleLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CSShareLayout's listener through getPortalInfo, the list scroll listener used for
 * reply paging, the shake listener (which only logs), and NetApi.NetApiListener so that viewApi
 * reports the post request back to processResult and updateUi here.
 */
public class LbbsPostViewActivity extends LbbsBaseActivity implements
        CSShareLayout.CSShareLinsenter, AbsListView.OnScrollListener, ShakeSensorUtil.ShakeLisenter,
        NetApi.NetApiListener {
    /**
     * Log tag passed to MyLog.d throughout the activity.
     */
    public String tag = "LbbsPostViewActivity-TAG";
    /**
     * The post being viewed; initIntentInfo fills post_id and sometimes kind_id and uid, and
     * dealPostInfoResult and CommodityDataCallBack overwrite the rest from server data.
     */
    LBbsPostInfo info = new LBbsPostInfo();
    /**
     * True when the current user may manage the post; initIntentInfo sets it from the intent, and
     * setWidgetVal recomputes it from the server uid.
     */
    boolean bManage = false;
    /**
     * Section permission level; -1 means none, and getPostInfo asks the server for it ("need_pm")
     * only while it is still negative. Any value of 0 or more shows edit and delete and grants
     * manage rights on replies.
     */
    int kind_pm = -1;
    Drawable nmBmp = null;
    /**
     * Reply rows already loaded, in display order; null until the first page arrives and reset to
     * null by reInitPos, which forces the next render to build a new adapter.
     */
    public List<LbbsPostReplyInfo> replysList = null;
    /**
     * Adapter bound to replysList; null means showReplyInfo must create it and attach it to
     * listView.
     */
    public LbbsReplyAdapter replysAdapter = null;

    View kindArea = null;

    private LinearLayout dynamicLL;
    ImageView iv;
    TextView subjectText = null;
    TextView updateDateTime;
    TextView contentText;

    TextView descText;
    TextView distanceText;
    View topAreaView = null;
    ListView listView = null;
    boolean bPullRefresh = false;
    PindaoInfoCacher pindaoCache = null;
    boolean isJiaed = false;
    SdKeyValueDb kvdb = null;
    View addPdView = null;
    // 第一帖内容的录音id
    String audioId = null;
    private LoadingDialog replyDialog;
    // 第一帖录音长度
    long audioLen = 0;
    TextView replyNumTextView;

    CommReplyDialog commReplyDialog = null;
    TextView editText, delText, replyText;

    /**
     * Points at the most recently created instance, assigned in onCreate.
     */
    public static LbbsPostViewActivity lbbsPostViewActivity;
    /**
     * Key of the nested Bundle that onSaveInstanceState writes and fromBundle reads back.
     */
    public static String BUNDLE_KEY = "LbbsPostViewActivity.bundlekey";
    /**
     * Folder where camera captures are written; onActivityResult rebuilds the same path from
     * rukouImg for request code 1.
     */
    public static final String IMAGE_DIR = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
    static boolean bCheckLocFlag = false;

    View visitorMoreView = null;
    GridView visitorGridView = null;
    LoadingStatusLayout loadingStatus = null;
    View loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    ImageView zanICO;
    ImageView topImageView;
    ImageView commodityLinkImageView;
    TextView shopName;

    TouxiangUtil txUtil = null;
    CommCutImgUtil commImgUtil = null;
    CommCutImgUtil commLogoUtil = null;
    // 网络请求部分
    NetApi netApi = null;
    /**
     * Used only by sendSubReply, which swaps in a new SendSubReplyLisenter before each request.
     */
    NetApi subNetApi = null;
    /**
     * Carries the post-info request; its listener is this activity and it has
     * setProcessDataOnThread(true) set.
     */
    NetApi viewApi = null;
    /**
     * Carries reply-page requests; its results go to replyLisenter.
     */
    NetApi replyApi = null;
    ShakeSensorUtil shakeUtil = null;

    View postPopBtn = null;
    private RelativeLayout zanBtn;
    private RelativeLayout postSKBtn;
    RelativeLayout supportListRl;

    View rootView = null;
    /**
     * Starts at 0, is incremented per full page, and is set to -2 once a short page or "not_have"
     * arrives, which stops getReplyList. The request offset is pno * page_len, so pno 2 with
     * page_len 10 asks for begin 20.
     */
    int pno = 0;// 加载下一页
    /**
     * Page size for replies; a page shorter than this marks the end of the list.
     */
    int page_len = 10;
    /**
     * Number of replies held when a page request was sent.
     */
    int last_item_cnt = 0;
    int showDialogId = 0;// 1=发表回帖，2=编辑回帖,3=回复回帖
    /**
     * Reply-list endpoint chosen by getReplyListUrl: newest-first or in posting order.
     */
    String reply_url = null;
    /**
     * Starts true, so the first getReplyListUrl call flips it to false and selects the in-order
     * endpoint. Every later call flips it again.
     */
    boolean bShowLastReply = true;
    private RelativeLayout postedBtn;

    /**
     * Becomes true only after CommodityDataCallBack has rendered everything; showReplyInfo checks
     * it before jumping the list selection and before showing a load-failure message.
     */
    boolean bGetPostInfoEnd = false;
    ScreenUtil screenUtil = null;

    /**
     * Share object built once by showOnekeyshare and reused on later calls.
     */
    OnekeyShare oks = null;

    CircleImageView[] imageView = new CircleImageView[3];// 点赞用户列表图片
    // 点赞人数
    TextView praiseNum;
    // 点赞人数提示
    TextView praiseUserNum;
    /**
     * Avatar image ids of users who praised the post, filled by requstData. praisePost uses its
     * size to choose which of the three avatar slots to change.
     */
    List<String> supportList;

    List<UserInfo> userInfos;

    /**
     * Regex shared by dealTextContent and showContent; each of them recompiles it before use.
     */
    private Pattern mPattern;
    /**
     * Every picture URL added by showPic, in display order; IvListener uses it to build the
     * preview list and the start position.
     */
    List<String> imgUrlList = new ArrayList<String>();

    /**
     * Pairs of image view and URL that get a click listener at the end of dealTextContent.
     */
    List<ImgBean> imgViewList = new ArrayList<ImgBean>();
    private Context mContext;
    private KeyboardListenRelativeLayout keyboardListenRelativeLayout;

    PopupWindow popupWindow;
    PopupWindow popMenu = null;

    BitmapUtils bitmapUtils;
    private DbUtils dbUtils;
    ImageListViewDialog dialog;
    /**
     * Location fields filled by getLocInfo and sent with post, reply and sub-reply requests.
     */
    double gps_lat;
    double gps_lng;
    String loc_addr;
    String kind;
    String kind_id;
    String xkind;
    String content;
    String subject;
    String post_id;
    LayoutInflater mInflater;
    public LbbsPostReplyInfo postReplyInfo;
    TitleSimpleLayout titleLayout = null;
    Boolean zf = null;
    /**
     * Looked up by kind id in initIntentInfo.
     */
    HashMap<String, Integer> labelsMap = new HashMap<String, Integer>();
    /**
     * Permission levels by kind id; initIntentInfo checks the "0" entry first, and when present it
     * applies to every kind ahead of the kind's own entry.
     */
    HashMap<String, Integer> pmMap = new HashMap<String, Integer>();
    JSONObject retJson = null;
    /**
     * Created along with the activity on the main thread, so every Runnable posted to it runs on
     * the UI thread. Network callbacks use it to touch views.
     */
    final Handler updateUiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests a 32-bit window format so gradients and photos are not shown with reduced color
        // depth.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // requestWindowFeature must run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.oc_dgc_post_view);
        // Progress dialog shown while a reply is being sent and closed in the reply callback.
        replyDialog = new LoadingDialog(this);
        mContext = this;
        // Publishes this instance through the static field.
        lbbsPostViewActivity = this;

        // Root layout that reports soft-keyboard changes; the callback below only logs them.
        keyboardListenRelativeLayout = (KeyboardListenRelativeLayout) this.findViewById(R.id.root_view);
        keyboardListenRelativeLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() { //软键盘状态变化的回调
            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state){
                    case -3: // 软键盘显示
                        Log.e("软键盘显示","软键盘显示");
                        break;
                    case -2: // 软键盘隐藏
                        Log.e("软键盘隐藏","软键盘隐藏");
                        break;
                    default:
                        break;
                }
            }
        });

        // Builds the bottom popup before any view that might show it.
        postedMenu();
        // Database keyed by the user's udid; dealPostInfoResult writes a browsing-history row into
        // it.
        dbUtils = DBManager.createDb(this, SharedPrefUtils.getInstance().getsUdid());
        bitmapUtils = new BitmapUtils(this);

        // Bottom reply composer that holds text, chosen pictures, upload ids and audio; replyPost
        // reads all of them.
        group = (PostedWidgetGroup) this.findViewById(R.id.widget_group);
        group.setInitInfo(SharedPrefUtils.getInstance().getsUdid(), kind, null);
        // Without a stored user name the user is sent to login. Otherwise the reply goes out only
        // while replyBtnFlag is true, which replyPost clears and the reply callback sets again, so
        // a second tap during sending does nothing.
        group.sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断当前用户是否登录,没有登录的就提示用户登录
                String userName = SharedPrefUtils.getInstance().getUserName();
                if(TextUtils.isEmpty(userName) || userName.length() <= 0) {
                    Intent intent = new Intent();
                    intent.setClass(LbbsPostViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else{
                    if (replyBtnFlag) {
                    replyPost(group.content.getText().toString());
                    }
                }
            }
        });
        // If pictures are already chosen it shows them in the composer; otherwise it opens the
        // photo picker with request code 0, handled in onActivityResult.
        group.picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group.pictrueMap != null && group.pictrueMap.size() > 0) {
                    group.llPictrue();
                    group.showPictrue();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(LbbsPostViewActivity.this, AddPhotosActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        });

        // Asks the camera to write into IMAGE_DIR under a name built from the current millisecond
        // time; rukouImg keeps that name so request code 1 in onActivityResult can find the file.
        group.cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rukouImg = String.valueOf(System.currentTimeMillis()) + ".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(IMAGE_DIR + "/" + rukouImg)));
                startActivityForResult(intent, 1);
            }
        });

        // Praise toggle. zanFlag is false while a praise request is running, so repeated taps only
        // show a toast until the callback sets it back to true.
        RelativeLayout zanRlBtn = (RelativeLayout) this.findViewById(R.id.zan_rl);
        zanRlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("赞", "赞-赞-赞-赞-赞");
                //判断当前用户是否登录,没有登录的就提示用户登录
                String userName = SharedPrefUtils.getInstance().getUserName();
                if(TextUtils.isEmpty(userName) || userName.length() <= 0) {
                    Intent intent = new Intent();
                    intent.setClass(LbbsPostViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else{
                if (!zanFlag) {
                    Toast.makeText(LbbsPostViewActivity.this,"不要性急，慢慢来",Toast.LENGTH_SHORT).show();
                } else {
                    zanFlag = false;
                    praisePost();
                }
                }
            }
        });

        commodityLinkImageView = (ImageView) findViewById(R.id.commodity_link_image_view);


        // Shows the composer for a logged-in user, moves focus to its text field and raises the
        // soft keyboard; otherwise it opens login.
        RelativeLayout postedRlBtn = (RelativeLayout) this.findViewById(R.id.posted_rl);
        postedRlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断当前用户是否登录,没有登录的就提示用户登录
                String userName = SharedPrefUtils.getInstance().getUserName();
                if(userName != null && userName.length() > 0) {
                    group.setVisibility(View.VISIBLE);
                    group.hideWidget();
                    group.content.setFocusable(true);
                    group.content.setFocusableInTouchMode(true);
                    group.content.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    imm.showSoftInput(editText, 0);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(LbbsPostViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        zanICO = (ImageView) this.findViewById(R.id.zan_rl_ico);

        // init must run before titleTop because it fills info.post_id, which titleTop uses as the
        // key into collectStates.
        init(savedInstanceState);
        titleTop();
    }

    /**
     * Builds a full-width, wrap-height popup from the widget-group layout that slides with
     * AnimBottom. The background is black at alpha 0xb0, and outside touches dismiss the popup.
     */
    public void postedMenu() {
        LinearLayout managerMenu = (LinearLayout) LbbsPostViewActivity.this.getLayoutInflater().inflate(R.layout.lbbs_widget_group, null);

        popupWindow = new PopupWindow(managerMenu, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setOutsideTouchable(true);

    }

    /**
     * 点赞
     */
    private void praisePost() {
        // The praise state recorded in praiseStates by selectZan or an earlier toggle takes
        // priority over info.isPraise. A true state selects the delete endpoint and false selects
        // the add endpoint, so each tap reverses the current state.
        String uid = SharedPrefUtils.getInstance().getsUdid();
        String addr = SharedPrefUtils.getInstance().getAddress();
        String gps_lng = SharedPrefUtils.getInstance().getLongitude();
        String gps_lat = SharedPrefUtils.getInstance().getLatitude();
        Boolean flag = praiseStates.get(info.post_id);
        String url;
        Log.e("--赞-flag", flag + "   " + info.isPraise);
        if(flag!=null){
            Log.e("--赞_1--", "--赞_1--");
            if(flag){
                url = UrlApi.getUrl(this, R.string.bbs_praise_del);
            } else {
                url = UrlApi.getUrl(this, R.string.bbs_praise_add);
            }
        } else {
            Log.e("--赞_2--", "--赞_2--");
            if(info.isPraise){
                url = UrlApi.getUrl(this, R.string.bbs_praise_del);
            } else {
                url = UrlApi.getUrl(this, R.string.bbs_praise_add);
            }
        }
        // 开始赞
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // praise_kind 1 marks the praised target as a post, and be_praised_uid is the post owner.
        params.addBodyParameter("support_id", info.post_id,
                "be_praised_uid",info.uid ,
                "praise_uid", uid,
                "praise_kind", 1,
                "addr", addr,
                "gps_lng", gps_lng,
                "gps_lat", gps_lat);

        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url,
                params,
                new OCRequestCallBack<String>() {
                    // Failure only shows a toast and clears the busy flag, so the icon and counts
                    // stay unchanged.
                    @Override
                    public void onFailure(WHttpException error, String msg) {
                        Toast.makeText(LbbsPostViewActivity.this, "赞失败，原因：" + msg, Toast.LENGTH_SHORT).show();
                        zanFlag = true;
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        super.onSuccess(responseInfo);
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            // Clears the busy flag before parsing, so a reply with ret false still
                            // lets the user tap again.
                            zanFlag = true;
                            if (json != null && json.getBoolean("ret")) {
                                // Only the exact success message counts as a new praise; any other
                                // successful reply is treated as a cancellation.
                                if (json.getString("msg").equals("点赞成功")) {
                                // 点赞
                                    info.isPraise = true;
                                    zanICO.setBackgroundResource(R.drawable.z1_2x);
                                    praiseStates.put(info.post_id, true);
                                    Toast.makeText(LbbsPostViewActivity.this, "已赞", Toast.LENGTH_SHORT).show();
                                    // Count is read back from the label text; for example "4"
                                    // becomes "5" and the summary reads that 5 people praised the
                                    // post.
                                    int num = Integer.parseInt(praiseNum.getText().toString());
                                    praiseNum.setText(num + 1 + "");
                                    praiseUserNum.setText("共" + (num + 1) + "人赞过");
                                    // 显示自己的头像
                                    String tx_id = SharedPrefUtils.getInstance().getUserImgId();
                                    // Own avatar goes into the first empty slot. With 3 or more
                                    // known praisers all slots are full and nothing changes, with
                                    // 2 it goes in slot 2, with 1 in slot 1, and with none in slot
                                    // 0. An image id that is null or "0" shows the default head.
                                    if (supportList != null && supportList.size() > 0) {
                                        String url = UrlApi.getImgUrl(LbbsPostViewActivity.this, R.string.comm_cut_img_url, tx_id);
                                        if (supportList.size() > 2) {
                                        } else if (supportList.size() == 2) {
                                            if (tx_id == null || tx_id.equals("0")) {
                                                imageView[2].setImageDrawable(getResources().getDrawable(R.drawable.default_head));
                                            } else {
                                            bitmapUtils.display(imageView[2], url);
                                            }
                                        } else {
                                            if (tx_id == null || tx_id.equals("0")) {
                                                imageView[1].setImageDrawable(getResources().getDrawable(R.drawable.default_head));
                                            } else {
                                            bitmapUtils.display(imageView[1], url);
                                            }
                                        }
                                    } else {
                                        if (tx_id == null || tx_id.equals("0")) {
                                            imageView[0].setImageDrawable(getResources().getDrawable(R.drawable.default_head));
                                        } else {
                                            String url = UrlApi.getImgUrl(LbbsPostViewActivity.this, R.string.comm_cut_img_url, tx_id);
                                            bitmapUtils.display(imageView[0], url);
                                        }
                                    }
                                } else {
                        // 取消点赞
                                    info.isPraise = false;
                                    // Cancelling reverses the add: the count goes down by one but
                                    // never below zero, and the slot the own avatar would have
                                    // taken is cleared by the same size rule.
                                    praiseStates.put(info.post_id, false);
                                    zanICO.setBackgroundResource(R.drawable.post_details_z2);
                                    Toast.makeText(LbbsPostViewActivity.this, "取消赞", Toast.LENGTH_SHORT).show();
                                    int num = Integer.parseInt(praiseNum.getText().toString());
                                    if (num > 0) {
                                        praiseNum.setText(num - 1 + "");
                                        praiseUserNum.setText("共" + (num - 1) + "人赞过");
                                    } else {
                                        praiseNum.setText(num + "");
                                        praiseUserNum.setText("共" + (num) + "人赞过");
                                    }
                                    if (supportList != null && supportList.size() > 0) {
                                        if (supportList.size() > 2) {
                                        } else if (supportList.size() == 2) {
                                            imageView[2].setImageDrawable(null);
                                        } else {
                                            imageView[1].setImageDrawable(null);
                                        }
                                    } else {
                                        imageView[0].setImageDrawable(null);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Collect state per post id; selectZan and the add and remove calls keep it in sync with the
     * title button icon.
     */
    private Map<String, Boolean> collectStates = new HashMap<String, Boolean>();
    /**
     * Title-bar icon switched between the collected and not-collected drawables.
     */
    private ImageView collectButtonIv;

    /**
     * 收藏
     */
    private void addCollect() {
        // Sends a request only when the map says not collected; action "0" and act_kind 1 are the
        // same pair that delSc sends to the remove endpoint.
        if (!collectStates.get(info.post_id)) {
            String url = UrlApi.getUrl(this, R.string.bbs_act_add);
            OCHttpUtils ocHttpUtils = new OCHttpUtils();
            WRequestParams params = new WRequestParams();
            params.addBodyParameter("post_id", info.post_id,
                    "uid", SharedPrefUtils.getInstance().getsUdid(),
                    "owner_uid", info.uid,
                    "action", "0",
                    "act_kind", 1);
            ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
                @Override
                public void onFailure(WHttpException error, String msg) {
                    Toast.makeText(LbbsPostViewActivity.this, "收藏失败，原因：" + msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    LogUtils.e("--帖子收藏--" + responseInfo.result);
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        // On success the server's msg is shown and the map and icon change to
                        // collected. On ret false only the message is shown and state is not
                        // touched.
                        if (json != null && json.getBoolean("ret")) {
                            info.isCollect = true;
                            Toast.makeText(LbbsPostViewActivity.this, json != null ? json.getString("msg") : "收藏成功", Toast.LENGTH_SHORT).show();
                            collectStates.put(info.post_id, info.isCollect);
                            setCollectButtonIv(info.isCollect);
                        } else {

                            Toast.makeText(LbbsPostViewActivity.this, json != null ? json.getString("msg") : "收藏失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Picks the filled drawable for a collected post and the outline drawable otherwise.
     */
    private void setCollectButtonIv(boolean isCollected) {
        if (isCollected) {
            collectButtonIv.setImageDrawable(getResources().getDrawable(R.drawable.post_details_sc_));
        } else {
            collectButtonIv.setImageDrawable(getResources().getDrawable(R.drawable.post_details_sc));
        }
    }

    /**
     * 删除收藏
     */
    private void delSc() {
        // Removes the collection and, on ret true, marks the post not collected in both info and
        // collectStates.
        String url = UrlApi.getUrl(this, R.string.bbs_act_del);
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("post_id", info.post_id,
                "uid", SharedPrefUtils.getInstance().getsUdid(),
                "action", "0",
                "act_kind", 1);

        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException error, String msg) {
                Toast.makeText(LbbsPostViewActivity.this, "收藏取消失败，原因：" + msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtils.e("删除收藏是否成功? json: " + responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    if (json != null && json.getBoolean("ret")) {
                        Toast.makeText(LbbsPostViewActivity.this, "收藏取消成功", Toast.LENGTH_SHORT).show();
                        info.isCollect = false;
                        collectStates.put(info.post_id, info.isCollect);
                        setCollectButtonIv(info.isCollect);
                    } else {
                        Toast.makeText(LbbsPostViewActivity.this, "收藏取消失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 查询点赞和收藏状态
     */
    private void selectZan() {
        // One request returns both praise ("isSupport") and collect ("isCollect") flags, which go
        // into praiseStates and collectStates. The praise icon is changed only when the post is
        // already praised.
        String url = UrlApi.getUrl(this, R.string.get_user_acts_url);
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("post_id", info.post_id,
                "uid", SharedPrefUtils.getInstance().getsUdid(),
                "act_kind", 1);

        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException error, String msg) {
                Log.e("赞的查询", "赞的查询失败，原因：" + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Log.e("LbbsPostViewActivity赞的查询", "" + responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);

                    // Nothing changes when ret is false or parsing fails, so the maps keep
                    // whatever they held before.
                    if (json != null && json.getBoolean("ret")) {


                        if (json.getBoolean("isSupport")) {
                            praiseStates.put(info.post_id, true);
                            zanICO.setBackgroundResource(R.drawable.z1_2x);
                        }else{
                            praiseStates.put(info.post_id, false);
                        }
                        if(json.getBoolean("isCollect")){
                            collectStates.put(info.post_id, true);
                        }else{
                            collectStates.put(info.post_id, false);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
    /**
     * Title bar whose right area gets the share and collect buttons.
     */
    private CustomTitleLayout newTitleLayout;

    /**
     * The inflated right-side layout must contain share_button, collect_button and
     * collect_button_iv.
     */
    public void titleTop() {// 向title右侧添加自定义控件。
        newTitleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        newTitleLayout.setTitleText("");
        View view = LayoutInflater.from(this).inflate(R.layout.custom_title_right_layout, null);
        newTitleLayout.getRightExpandLL().addView(view);
        ImageView sectionPost = (ImageView) view.findViewById(R.id.section_post);
        sectionPost.setVisibility(View.GONE);
        RelativeLayout shareButton = (RelativeLayout) view.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        RelativeLayout collectButton = (RelativeLayout) view.findViewById(R.id.collect_button);
        collectButtonIv = (ImageView) view.findViewById(R.id.collect_button_iv);

        String loginName=SharedPrefUtils.getInstance().getUserName();
        if(loginName!=null&&loginName.length()>0){
            collectButton.setClickable(false);

        }

        // Seeds the map with info.isCollect so the click handler finds an entry before selectZan's
        // answer replaces it.
        collectStates.put(info.post_id, info.isCollect);

        // Reverses the collect state: delSc when the map says collected, addCollect otherwise.
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (collectStates.get(info.post_id)) {
                    delSc();
                } else {
                    addCollect();
                }
            }
        });
    }

    /**
     * Praise state per post id, written by selectZan and by praisePost's callback and read by
     * praisePost to choose the endpoint.
     */
    private Map<String, Boolean> praiseStates = new HashMap<String, Boolean>();

    /**
     * Called from onCreate and again from onNewIntent. The order matters: initIntentInfo sets
     * info.post_id before selectZan and getPostInfo send it, and the NetApis must exist before the
     * BackTask's second Runnable starts requests.
     */
    void init(final Bundle savedInstanceState) {
        netApi = new NetApi(asyn);
        subNetApi = new NetApi(asyn);
        nmBmp = getResources().getDrawable(R.drawable.default_head);
        txUtil = new TouxiangUtil(this);
        commImgUtil = new CommCutImgUtil(this, 200, 200);
        commLogoUtil = new CommCutImgUtil(this, 100, 100);
        commLogoUtil.DEFAULT_IMG_RES_ID = R.drawable.default_p_small;
        // Flips the sort flag and picks the reply endpoint; because it flips, each init call
        // reverses the sort order.
        getReplyListUrl();
        initIntentInfo();

        // All NetApis built on db_handler; cacheNetApi serves the channel cache created in the
        // BackTask.
        cacheNetApi = new NetApi(db_handler);
        viewApi = new NetApi(db_handler);
        viewApi.setListener(this);
        // With this flag set, viewApi hands the post JSON to processResult, and updateUi is called
        // after it.
        viewApi.setProcessDataOnThread(true);
        replyApi = new NetApi(db_handler);
        replyApi.setListener(replyLisenter);
        replyApi.setProcessDataOnThread(true);
        // Sent as soon as post_id is known, in parallel with the post request.
        selectZan();
        initTitleArea();

        // The first Runnable prepares the default logo, the channel cache, the key-value store and
        // ScreenUtil. The second Runnable builds the list, op bar and header, requests the post
        // and restores any saved reply draft, so views exist before getPostInfo checks the loading
        // view.
        new BackTask(new Runnable() {
            @Override
            public void run() {
                // 初始化部分数据
                commLogoUtil.DEFAULT_IMG = commLogoUtil
                        .decodeImageRes(R.drawable.default_p_small);
                pindaoCache = new PindaoInfoCacher(cacheNetApi, db_handler,
                        commImgUtil, false, null, null);
                kvdb = new SdKeyValueDb(LbbsPostViewActivity.this);
                screenUtil = new ScreenUtil(LbbsPostViewActivity.this);
                pindaoCache.setShowToast(false);
                pindaoCache.getPindaoListFromCache();
            }

        }, new Runnable() {
            @Override
            public void run() {
                initBodyView();
                initOpArea();
                initTopView();
                getPostInfo();
                // Restores the draft only after the reply list may exist, so fromBundle can match
                // a saved reply id against replysList.
                fromBundle(savedInstanceState);

            }

        }).execute();
        // After five seconds the share object is built without being shown, so a later share tap
        // only calls show.
        updateUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOnekeyshare(null, false, false);
            }
        }, 1000 * 5);
    }

    /**
     * Binds the list, its loading and result views, and the retry button.
     */
    void initBodyView() {
        listView = (ListView) findViewById(R.id.list);
        listView.setOnScrollListener(this);
        loading = findViewById(R.id.loading);
        loadText = (TextView) findViewById(R.id.loadText);
        loadText.setVisibility(View.GONE);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView) findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        // Retry sends the post request again and clears reply paging, so the first page arriving
        // with the post starts a new list.
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPostInfo();
                reInitPos();
            }
        });
    }

    /**
     * Builds the post header. initWidget needs topAreaView and adds the paging footer before the
     * header is added to the list.
     */
    void initTopView() {
        topAreaView = getLayoutInflater().inflate(R.layout.dgc_post_top_view,
                null);
        initWidget();
        // This button only shows a toast.
        postSKBtn = (RelativeLayout) topAreaView.findViewById(R.id.posts_details_sha);
        postSKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(LbbsPostViewActivity.this, "AA收款", Toast.LENGTH_SHORT).show();
            }
        });

        // 点赞用户列表入口
        supportListRl = (RelativeLayout) topAreaView.findViewById(R.id.support_list_rl);
        // Opens the full list of praising users for this post.
        supportListRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("post_id", info.post_id);
                intent.setClass(LbbsPostViewActivity.this, SupportPostedListActivity.class);
                startActivity(intent);
            }
        });
        topImageView = (ImageView) topAreaView.findViewById(R.id.commodity_top_image_view);
        shopName = (TextView) topAreaView.findViewById(R.id.commodity_shop_name);
        updateDateTime = (TextView) topAreaView.findViewById(R.id.update_date_time);
        delText = (TextView) topAreaView.findViewById(R.id.del_post);
        editText = (TextView) topAreaView.findViewById(R.id.edit_post);
        replyText = (TextView) topAreaView.findViewById(R.id.r_post);
        // Edit and delete stay hidden until setWidgetVal finds the user owns the post or has
        // section permission.
        delText.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);

        listView.addHeaderView(topAreaView);

        // Edit passes the first post's text, subject, owner, audio id and length and kind to the
        // edit screen.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LbbsPostViewActivity.this,
                        LbbsPostEditActivity.class);
                i.putExtra("post_id", info.post_id);
                i.putExtra("subject", info.subject);
                i.putExtra("content", info.content);
                i.putExtra("uid", info.uid);
                i.putExtra("audio_id", audioId);
                i.putExtra("audio_len", audioLen);
                i.putExtra("kind", kind);
                startActivity(i);
            }
        });
        delText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                delPostDialog();
            }
        });

        replyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newReplyDialog();
            }
        });

        visitorMoreView = findViewById(R.id.visitor_more);
        visitorGridView = (GridView) findViewById(R.id.visitor_gridview);
        visitorGridView.setSelector(R.anim.grid_light);
        // The "more visitors" entry stays hidden until setVGridView finds at least five visitors
        // and manage rights.
        visitorMoreView.setVisibility(View.GONE);
        visitorMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LbbsPostViewActivity.this,
                        LbbsPostVisitorsActivity.class);
                i.putExtra("post_id", info.post_id);
                i.putExtra("subject", info.subject);
                startActivity(i);
            }
        });
    }

    /**
     * Asks for the top 5 praising users (topN 5, praise_kind 1) and shows up to three avatars in
     * imageView. An image id of "0" or the string "null" gets the default head as background.
     */
    private void  requstData(final String post_id, final ImageView[] imageView, final TextView textView){
        String url = UrlApi.getUrl(this,R.string.bbs_praise_topn_url);
        final BitmapUtils bitmapUtils = new BitmapUtils(this);
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // The textView argument is not read here; the count label is set in setWidgetVal.
        params.addBodyParameter("support_id",post_id,"praise_kind",1,"topN",5);
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException error, String msg) {
                Log.e("请求失败","获取赞该帖的用户信息失败，原因："+msg);
                Toast.makeText(LbbsPostViewActivity.this,"获取赞该帖的用户信息失败，原因："+msg,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Log.e("获取赞该帖的用户信息",""+responseInfo.result);
                try{
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Both lists are replaced on every reply, so only the latest answer is kept.
                    supportList = null;
                    supportList = new ArrayList<String>();
                    userInfos = null;
                    userInfos = new ArrayList<UserInfo>();
                    if (json != null && json.getBoolean("ret")){
                        JSONArray array = json.getJSONArray("list");
                        // Each entry gives its img_id to supportList; a UserInfo is filled from
                        // uid and img_id on each pass.
                        for (int i = 0; i<array.length();i++) {
                            supportList.add(array.getJSONObject(i).getString("img_id"));
                            UserInfo userInfo = new UserInfo();
                            userInfo.uid = array.getJSONObject(i).getString("uid");
                            userInfo.tx_id = array.getJSONObject(i).getString("img_id");
                        }
                    }
                    // Caps the slots at three; for example 5 praisers fill slots 0 to 2, and 2
                    // praisers fill slots 0 and 1 and leave slot 2 untouched.
                    if (supportList.size() >= 3){
                        for (int i = 0;i<3;i++){
                            if (!supportList.get(i).equals("0") && !supportList.get(i).equals("null")) {
                                String url = UrlApi.getImgUrl(LbbsPostViewActivity.this, R.string.comm_cut_img_url, supportList.get(i));
                                bitmapUtils.display(imageView[i], url);
                            } else {
                                imageView[i].setBackgroundResource(R.drawable.default_head);
                            }
                        }
                    } else{
                        for (int i = 0;i<supportList.size();i++){
                            if(!supportList.get(i).equals("0") && !supportList.get(i).equals("null")) {
                                String url = UrlApi.getImgUrl(LbbsPostViewActivity.this, R.string.comm_cut_img_url, supportList.get(i));
                                bitmapUtils.display(imageView[i], url);
                            } else {
                                imageView[i].setBackgroundResource(R.drawable.default_head);
                            }
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * When no replies are loaded it attaches an adapter over an empty list so the header and
     * footer still render; any exception is ignored.
     */
    void showEmptyListview() {
        try {
            if (replysList == null || replysList.size() == 0) {
                List<LbbsPostReplyInfo> list = new ArrayList<LbbsPostReplyInfo>();
                listView.setAdapter(new LbbsReplyAdapter(this, list,
                        updateUiHandler));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the image dialog first so it does not outlive the finishing activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.closeDialog();
        }
        super.onBackPressed();
        finish();
    }

    /**
     * Plays the rotate-in or rotate-out animation on the pop button.
     */
    void showBtnAnim(boolean in) {
        postPopBtn.startAnimation(AnimationUtils.loadAnimation(this,
                (in ? R.anim.post_btn_rotate_in : R.anim.post_btn_rotate_out)));
    }

    /**
     * Shake callback; it only logs.
     */
    @Override
    public void shakeNow() {
        MyLog.d(tag, "into shakeNow!");
    }

    /**
     * Lets the platform restore view state, then reapplies the saved reply draft.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fromBundle(savedInstanceState);
    }

    /**
     * Reads the draft text, audio id, audio length and dialog kind saved by onSaveInstanceState. A
     * missing Bundle or a missing nested Bundle changes nothing except the log line.
     */
    void fromBundle(Bundle savedInstanceState) {
        MyLog.d(tag, "into fromBundle");
        if (savedInstanceState != null) {
            Bundle b = savedInstanceState.getBundle(BUNDLE_KEY);
            if (b != null) {
                showDialogId = b.getInt("show_dialog_id");
                replyContent = b.getString("content");
                replyAudioId = b.getString("audioId");
                replyAudioLen = b.getLong("audioLen");
                // Only a reply-to-reply (id 3) needs a target. It is looked up by reply_id in
                // replysList; when the list is null or has no match, a stub holding only the id is
                // made so a later sendSubReply can still address it.
                if (showDialogId == 3) {
                    String reply_id = b.getString("reply_id");
                    if (reply_id != null) {
                        if (replysList != null) {
                            for (int i = 0; i < replysList.size(); i++) {
                                String tmpId = replysList.get(i).reply_id;
                                if (tmpId.equals(reply_id)) {
                                    subReplyToInfo = replysList.get(i);
                                    MyLog.d(tag,
                                            "from savedInstanceState-replyId:"
                                                    + tmpId);
                                    break;
                                }
                            }
                        }
                        if (subReplyToInfo == null) {
                            subReplyToInfo = new LbbsPostReplyInfo();
                            subReplyToInfo.reply_id = reply_id;
                        }
                    }
                }
            }
        }
        MyLog.d(tag, "replyContent:" + replyContent + " rAudioId:" + replyAudioId + " rAudioLen:" + replyAudioLen);
    }

    /**
     * Reuses this activity for a new post: replaces the intent, clears paging, takes off the
     * header and footer that init will add again, and runs init with no saved state.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        reInitPos();
        if (listView != null) {
            listView.removeHeaderView(topAreaView);
            listView.removeFooterView(loadingStatus);
        }
        init(null);
    }

    /**
     * The "page" extra tells which caller started the activity and which Serializable extra holds
     * the post. Each branch copies the post id and any kind id or owner uid it has, and most
     * compute bManage as owner-match or kindPm of 0 or more.
     */
    void initIntentInfo() {
        Intent intent = getIntent();

        Log.e("info.post_id", info.post_id + "");
        String page = intent.getStringExtra("page");
        if (page != null && page.equals("audio_page")) {
            AudioInfo audioInfo = (AudioInfo) intent.getSerializableExtra("audioInfo");
            info.post_id = audioInfo.getPost_id();
            info.uid = audioInfo.getUid();
            int kindPm = -1;
            if (labelsMap.get(audioInfo.getKind_id()) != null) {
                labelsMap.get(audioInfo.getKind_id()).intValue();
            }
            // A "0" entry in pmMap applies to all kinds and wins over the kind's own entry; for
            // example {"0":1} gives kindPm 1 and therefore manage rights even for another user's
            // post.
            if (pmMap.get("0") != null) {
                kindPm = pmMap.get("0");
            } else if (pmMap.get(audioInfo.getKind_id()) != null) {
                kindPm = pmMap.get(audioInfo.getKind_id());
            }
            bManage = (audioInfo.getUid() != null && audioInfo.getUid().equals(SharedPrefUtils.getInstance().getsUdid()) || kindPm >= 0) ? true
                    : false;
        } else if (page != null && page.equals("hotInfo_page")) {
            HotInfo hotInfo = (HotInfo) intent.getSerializableExtra("hotInfo");
            info.post_id = hotInfo.getPost_id();
            info.kind_id = hotInfo.getKind_id();
            info.kind = hotInfo.getBbs_kind();
            int kindPm = -1;
            if (labelsMap.get(hotInfo.getKind_id()) != null) {
                labelsMap.get(hotInfo.getKind_id()).intValue();
            }
            if (pmMap.get("0") != null) {
                kindPm = pmMap.get("0");
            } else if (pmMap.get(hotInfo.getKind_id()) != null) {
                kindPm = pmMap.get(hotInfo.getKind_id());
            }
            bManage = (hotInfo.getUid() != null && hotInfo.getUid().equals(SharedPrefUtils.getInstance().getsUdid()) || kindPm >= 0) ? true
                    : false;
        } else if (page != null && page.equals("simpleInfo_page")) {
            PostsSimpleInfo simpleInfo = (PostsSimpleInfo) intent
                    .getSerializableExtra("simpleInfo");
            info.post_id = simpleInfo.getPost_id();
            info.kind_id = getIntent().getStringExtra("kind_id");
            int kindPm = -1;
            if (pmMap.get("0") != null) {
                kindPm = pmMap.get("0");
            } else if (pmMap.get(simpleInfo.getKind_id()) != null) {
                kindPm = pmMap.get(simpleInfo.getKind_id());
            }
            bManage = (simpleInfo.getUid() != null && simpleInfo.getUid()
                    .equals(SharedPrefUtils.getInstance().getsUdid()) || kindPm >= 0) ? true
                    : false;
        } else if (page != null && page.equals("imagesInfo_page")) {
            MainImgsInfo imagesInfo = (MainImgsInfo) intent
                    .getSerializableExtra("mainImgsInfo");
            info.post_id = imagesInfo.getPost_id();
            // Image-list entries carry no kind, so only ownership decides manage rights here.
            bManage = (imagesInfo.getUid() != null && imagesInfo.getUid()
                    .equals(SharedPrefUtils.getInstance().getsUdid()));
        } else if (page != null && page.equals("posted_page")) {
            info.post_id = intent.getStringExtra("post_id");
            info.kind_id = intent.getStringExtra("kind_id");
            info.uid = intent.getStringExtra("uid");
            int kindPm = -1;
            if (pmMap.get("0") != null) {
                kindPm = pmMap.get("0");
            } else if (pmMap.get(info.kind_id) != null) {
                kindPm = pmMap.get(info.kind_id);
            }
            bManage = (info.uid != null && info.uid.equals(SharedPrefUtils.getInstance().getsUdid()) || kindPm >= 0) ? true
                    : false;
        } else if (page != null && page.equals("acts_page")) {
            ActsInfo actsInfo = (ActsInfo) intent.getSerializableExtra("acts_info");
            info.post_id = actsInfo.getPost_id();
            info.kind_id = actsInfo.getKind_id();
            info.uid = actsInfo.getOwner_uid();
            int kindPm = -1;
            if (pmMap.get("0") != null) {
                kindPm = pmMap.get("0");
            } else if (pmMap.get(actsInfo.getKind_id()) != null) {
                kindPm = pmMap.get(actsInfo.getKind_id());
            }
            // Here manage rights compare the action's uid with the post owner's uid instead of the
            // stored udid.
            bManage = (actsInfo.getUid().equals(actsInfo.getOwner_uid()) || kindPm >= 0) ? true
                    : false;
        } else if (page != null && page.equals("inbox_me")) {
            // Inbox and default launches carry only post_id; the rest arrives with the post
            // request.
            info.post_id = intent.getStringExtra("post_id");
        } else {
            info.post_id = intent.getStringExtra("post_id");
        }
    }

    /**
     * Share-layout hook; builds the portal record from the current post id and subject.
     */
    @Override
    public PortalInfo getPortalInfo() {
        LogUtils.e("info.subject:" + info.subject);
        return CSPost.getPortalInfo(info.post_id, info.subject);
    }

    /**
     * Turns null into an empty string and returns other strings unchanged.
     */
    String getNullStr(String str) {
        return str == null ? "" : str;
    }

    /**
     * Simple title bar whose right button sends the post request again and clears reply paging,
     * like the retry button.
     */
    void initTitleArea() {
        titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
        titleLayout.setOPListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPostInfo();
                reInitPos();
            }

        });
        titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
        titleLayout.setVisiable(true, true);
        titleLayout.setTitle(getString(R.string.dgc_post_title));
    }

    /**
     * The share button's path: sharePost, which shows the configured share panel.
     */
    void showShareDialog() {
        // 分享
        sharePost();

    }

    void sharePost() {
        showOnekeyshare(null, false, true);
    }

    /**
     * Initialises ShareSDK on every call and builds the OnekeyShare only while oks is null. Title,
     * text, image and the per-platform callback therefore hold the post data from the first build,
     * which init's delayed call usually does; later calls only show the panel when show is true.
     */
    public void showOnekeyshare(String platform, boolean silent, boolean show) {
        ShareSDK.initSDK(this, getResources().getString(R.string.shard_sdk_key));
        OnekeyShare share = oks == null ? new OnekeyShare() : oks;

        if (oks == null) {
            share.setCallback(new PlatformActionListener() {
                @Override
                public void onError(Platform arg0, int arg1, Throwable arg2) {
                    MyLog.e(tag, "share failed:" + arg2);
                    // Share callbacks post their toasts through updateUiHandler so they run on the
                    // main thread.
                    updateUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onComplete(Platform arg0, int arg1, HashMap arg2) {
                    MyLog.e(tag, "share success");

                    updateUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onCancel(Platform arg0, int arg1) {
                    MyLog.e(tag, "share cancel");
                    updateUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "取消分享", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            share.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));

            // The same home URL is used as link, title link and site link for every platform.
            final String postUrl = getResources().getString(R.string.seldefen_home_url);

            share.setTitle(info.subject);// 标题
            share.setTitleUrl(postUrl);
            String simple = "";
            if (info != null && !TextUtils.isEmpty(info.content)) {
                // Removes image markers such as "[img:123]" (1 to 15 digits) by turning each into
                // a space, then trims.
                simple = info.content.replaceAll("\\[img:[0-9]{1,15}\\]", " ").trim();
            }
            // Very short text, fewer than 2 characters such as an image-only post, gets a "shared
            // from" suffix with the app name.
            if (simple.length() < 2) {
                simple += "(分享来自" + getString(R.string.app_name) + ")";
            }
            // Keeps text and URL together within 140 characters. With a 30-character URL the text
            // is cut to 109 characters, then a space and the URL are added.
            if (simple != null && simple.length() > 139 - postUrl.length()) {
                simple = simple.substring(0, 139 - postUrl.length()) + " " + postUrl;
            }
            final String simpleContent = simple;
            share.setText(simple);// 分享文本
            if (info.commodityInfo != null && info.commodityInfo.coverPicUrl != null) {
                share.setImageUrl(info.commodityInfo.coverPicUrl);// 网络图片的url：所有平台
            }
            share.setUrl(postUrl);
            share.setComment(simple);
            share.setSite(getString(R.string.app_name));// 分享此内容的网站名称
            share.setSiteUrl(postUrl);
            share.setVenueName(getString(R.string.app_name));
            share.setVenueDescription(getString(R.string.app_desc));
            share.setLatitude((float) gps_lat);// 地址纬度
            share.setLongitude((float) gps_lng);
            // Silent mode shares at once; otherwise the user gets an editor first.
            share.setSilent(silent);// 设置true关闭编辑界面直接分享，false为打开编辑界面并可以重新编辑内容
            // A null platform lets the user choose in the panel.
            if (platform != null) {
                share.setPlatform(platform);
            }

            // 按平台单独设置分享内容
            share.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

                // Runs per chosen platform just before sending, replacing the generic parameters
                // with platform-specific ones.
                @Override
                public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                    LogUtils.e(platform.getName());
                    // Every platform gets the commodity cover image, read from info.commodityInfo
                    // at share time.
                    paramsToShare.setImageUrl(info.commodityInfo.coverPicUrl);

                    // WechatMoments shares as a web page (type 4) linked to the home URL.
                    if (platform.getName().equals(WechatMoments.NAME)) {
                        paramsToShare.setShareType(4); // 网页分享
                        paramsToShare.setUrl(postUrl);
                    }
                    if (platform.getName().equals(QZone.NAME)) {
                    }
                    // Wechat and QQ use info.simple as title and the home URL for their link
                    // fields.
                    if (platform.getName().equals(Wechat.NAME)) {
                        paramsToShare.setTitle(info.simple);
                        paramsToShare.setUrl(postUrl);
                        paramsToShare.setTitleUrl(postUrl);
                        paramsToShare.setSiteUrl(postUrl);
                    }
                    if (platform.getName().equals(QQ.NAME)) {
                        paramsToShare.setTitle(info.simple);
                        paramsToShare.setUrl(postUrl);
                        paramsToShare.setTitleUrl(postUrl);
                    }

                    // TencentWeibo and SinaWeibo cut the text to 80 characters before adding the
                    // URL; for example 120 characters become the first 80, a space and the URL.
                    if (platform.getName().equals(TencentWeibo.NAME)) {
                        if (simpleContent != null && simpleContent.length() > 80) {
                            paramsToShare.setText(simpleContent.substring(0, 80) + " " + postUrl);
                        } else {
                            paramsToShare.setText(simpleContent + " " + postUrl);
                        }
                        paramsToShare.setTitle(info.simple);
                        paramsToShare.setUrl(postUrl);
                        paramsToShare.setTitleUrl(postUrl);
                        paramsToShare.setSiteUrl(postUrl);
                    }

                    if (platform.getName().equals(SinaWeibo.NAME)) {
                        if (simpleContent != null && simpleContent.length() > 80) {
                            paramsToShare.setText(simpleContent.substring(0, 80) + " " + postUrl);
                        } else {
                            paramsToShare.setText(simpleContent + " " + postUrl);
                        }
                        paramsToShare.setTitle(info.simple);
                        paramsToShare.setUrl(postUrl);
                        paramsToShare.setTitleUrl(postUrl);
                        paramsToShare.setSiteUrl(postUrl);
                    }
                }
            });
        }
        // Keeping the object means the next call skips the whole configuration block.
        oks = share;
        if (show) {
            share.show(this);
        }
    }

    /**
     * Records this post as the newest history entry (time in seconds) and writes the history list
     * to storage at once; the log shows whether the save succeeded.
     */
    void saveHistoryCs() {
        CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
        CSHistoryInfo info = new CSHistoryInfo(
                CSParser.parsePortalInfo(getPortalInfo()),
                System.currentTimeMillis() / 1000);
        historyCs.addHeader(info);
        boolean ret = historyCs.forceSaveHistorys();
        MyLog.d(tag, "force-save-cs:" + ret);
    }

    /**
     * Switches the follow control between the followed icon and gray text and the follow icon and
     * blue text.
     */
    void showAddPdView(boolean isJiaed) {
        View focusView = addPdView.findViewById(R.id.focus);
        TextView focusTextView = (TextView) addPdView
                .findViewById(R.id.focus_tips);
        if (isJiaed) {
            focusView.setBackgroundResource(R.drawable.dgc_pindao_del_icon);
            focusTextView.setText("已关注");
            focusTextView
                    .setTextColor(getResources().getColor(
                            R.drawable.dgc_pindao_jia_gray));
        } else {
            focusView.setBackgroundResource(R.drawable.dgc_pindao_jia_icon);
            focusTextView.setText("关注");
            focusTextView.setTextColor(getResources().getColor(
                    R.drawable.dgc_comm_blue));
        }
    }

    /**
     * Follow toggle for the post's channel: builds a channel record from kind_id, the kind name
     * and the kind image, then adds it if the cache does not hold it and removes it otherwise.
     */
    View.OnClickListener joinListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PindaoInfo info = new PindaoInfo();
            info.id = kind_id;
            info.img_id = LbbsPostViewActivity.this.info.k_imgid;
            info.kind = "huashuo_pd";
            info.title = kind;
            // isJiaed on the cache returns a negative number when the channel is not followed.
            isJiaed = pindaoCache.isJiaed(kind_id, "huashuo_pd") < 0 ? false
                    : true;
            boolean bRet = false;
            if (isJiaed == false) {
                bRet = pindaoCache.addPindaoInfo(info);
            } else {
                bRet = pindaoCache.delPindaoInfo(info);
            }
            // On success the cached list is invalidated, the local state flipped, the list synced
            // to the server, and a broadcast with op "refresh" tells other screens to reload their
            // channel list.
            if (bRet) {
                pindaoCache.invalidPindaoList(null);
            }
            if (bRet) {
                isJiaed = (isJiaed ? false : true);
                pindaoCache.savePindaoListToNetWork();
                String ACTION = getApplicationContext().getResources().getString(R.string.pindao_list_need_refresh);
                Intent i = new Intent(ACTION);
                i.putExtra("op", "refresh");
                sendBroadcast(i);
                showAddPdView(isJiaed);
            }
        }
    };

    /**
     * Binds header widgets and adds the footer that shows paging status.
     */
    void initWidget() {
        dynamicLL = (LinearLayout) topAreaView.findViewById(R.id.dynamic_view);

        subjectText = (TextView) topAreaView.findViewById(R.id.subject);
        contentText = (TextView) topAreaView.findViewById(R.id.content);
        ((CommTextView) contentText).setImgGoodShow(true);
        // Draws the subject bold through its paint instead of a typeface.
        TextPaint tp = subjectText.getPaint();
        tp.setFakeBoldText(true);
        kindArea = topAreaView.findViewById(R.id.kind_area);
        descText = (TextView) topAreaView.findViewById(R.id.desc);
        distanceText = (TextView) topAreaView.findViewById(R.id.distance);
        addPdView = topAreaView.findViewById(R.id.add_pd);
        addPdView.setOnClickListener(joinListener);
        // Footer inside the reply list; tapping it loads the next page.
        loadingStatus = new LoadingStatusLayout(this);
        listView.addFooterView(loadingStatus);
        loadingStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReplyList();
            }
        });
        // Opens the section screen with the post's kind id, name, description and image id.
        kindArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LbbsPostViewActivity.this,
                        SectionMainActivity.class);
                intent.putExtra("from", "lbbs_post_view_activity");
                intent.putExtra("kind_id", info.kind_id);
                intent.putExtra("kind_name", info.kind);
                intent.putExtra("kind_desc", info.k_desc);
                intent.putExtra("kind_img_id", info.k_imgid);
                startActivity(intent);
            }
        });
    }

    /**
     * Toggles bShowLastReply and picks the matching endpoint: newest-first when true, in posting
     * order when false.
     */
    void getReplyListUrl() {
        bShowLastReply = (!bShowLastReply);
        reply_url = bShowLastReply ? getString(R.string.post_last_replys_url)
                : getString(R.string.post_replys_url);
    }

    /**
     * Opens the reply dialog with the saved draft. The button copies the dialog's text, audio id
     * and audio length into the draft fields before replyPost, so a recreated activity can restore
     * them.
     */
    void newReplyDialog() {
        new BackTask(null,  new Runnable() {
            @Override
            public void run() {
                showCommReplyDialog("post_reply",replyAudioId,replyAudioLen,replyContent)
                    .setTitle("参与该话题")
                    .setButtonLisenter(1,"发言",new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            replyContent = commReplyDialog.getReplyWidget().getText();
                            replyAudioId = commReplyDialog.getReplyWidget().getAudioId();
                            replyAudioLen = commReplyDialog.getReplyWidget().getAudioLen();
                            replyPost(replyContent);
                        }
                    });
                // showDialogId 1 tells state restore and onActivityResult to reopen the new-reply
                // dialog.
                showDialogId = 1;
            }

        }).execute();
    }

    /**
     * Sets up one op-bar item; the view found by areaId must contain op_logo and op_text.
     */
    void initOpAreaItem(int areaId, int bgId, int logoId, int textId,
                        View.OnClickListener l) {
        View opView = findViewById(areaId);
        opView.setBackgroundResource(bgId);
        View imgView = opView.findViewById(R.id.op_logo);
        TextView textView = (TextView) opView.findViewById(R.id.op_text);
        imgView.setBackgroundResource(logoId);
        textView.setText(getString(textId));
        opView.setOnClickListener(l);
    }

     /**
      * Op-bar reply button; opens the new-reply dialog.
      */
     View.OnClickListener replyListener = new View.OnClickListener() { // 回复
        @Override
        public void onClick(View v) {
            newReplyDialog();
        }
    };

     /**
      * Op-bar sort button; flips the order and reloads replies.
      */
     View.OnClickListener sortListener = new View.OnClickListener() { // 排序
        @Override
        public void onClick(View v) {
            refreshReplys();
        }
    };
     /**
      * Op-bar share button.
      */
     View.OnClickListener shareListener = new View.OnClickListener() { // 分享
        @Override
        public void onClick(View v) {
            showShareDialog();
        }
    };
     /**
      * Finishes this screen and opens the main view without a transition animation.
      */
     View.OnClickListener returnListener = new View.OnClickListener() { // 返回
        @Override
        public void onClick(View v) {
            Intent i = new Intent(LbbsPostViewActivity.this,
                    DGCViewActivity.class);
            // finish runs before the start call, but the new activity still launches because the
            // context stays valid until destruction.
            finish();
            startActivityNoAnim(i);
        }
    };

    /**
     * Fills the four op-bar items: reply, sort, share and return.
     */
    void initOpArea() {
        initOpAreaItem(R.id.op_reply, R.drawable.dgc_post_op_reply_bg_selector,
                R.drawable.dgc_post_op_reply_selector,
                R.string.dgc_post_op_reply,
                replyListener);
        initOpAreaItem(R.id.op_sort, R.drawable.dgc_post_op_sort_bg_selector,
                R.drawable.dgc_post_op_sort_selector, R.string.dgc_post_op_sort,
                sortListener);
        initOpAreaItem(R.id.op_share,
                R.drawable.dgc_post_op_share_bg_selector,
                R.drawable.dgc_post_op_share_selector,
                R.string.dgc_post_op_share,
                shareListener);
        initOpAreaItem(R.id.op_ret, R.drawable.dgc_post_op_ret_bg_selector,
                R.drawable.dgc_post_op_ret_selector, R.string.dgc_post_op_ret,
                returnListener);
    }

    /**
     * Flips the sort order, toasts which order is now used, clears paging and fetches the first
     * page in the new order.
     */
    void refreshReplys() {
        new BackTask(null, new Runnable() {
            @Override
            public void run() {
                // 切换评论排序
                getReplyListUrl();
                Toast.makeText(getApplicationContext(),
                        bShowLastReply ? "最新的评论" : "顺序查看评论", Toast.LENGTH_SHORT).show();
                reInitPos();
                getReplyList();
            }
        }).execute();

    }

    /**
     * NetApi given to the channel cache built in init's background step.
     */
    NetApi cacheNetApi = null;

    // 显示评论输入对话框
    CommReplyDialog showCommReplyDialog(String kind,String audioId,long len, String content){
        // One dialog instance is reused for new replies, edits and sub-replies. It is created
        // without a key listener and cannot be cancelled, so it closes only through its own
        // buttons or closeDialog.
        if(commReplyDialog == null){
            commReplyDialog = new CommReplyDialog(this, R.style.CustomProgressDialog);
            commReplyDialog.setOnKeyListener(null);
            commReplyDialog.setCancelable(false);
        }
        // A null draft is shown as empty text.
        if(content == null) content = "";
        commReplyDialog.setInitInfo(kind, audioId, len, content);
        commReplyDialog.show();
        return commReplyDialog;
    }

    /**
     * Saves which dialog was open and the dialog's current text, audio id and length, or empty
     * values if no dialog exists. For a reply to a reply it also saves the target reply id;
     * fromBundle reads the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyLog.d(tag, "into onSaveInstanceState");
        Bundle b = new Bundle();
        b.putInt("show_dialog_id", showDialogId);
        String content = (commReplyDialog == null ? "" : commReplyDialog.getReplyWidget().getText());
        String audioId = (commReplyDialog == null ? "" : commReplyDialog.getReplyWidget().getAudioId());
        long len = (commReplyDialog == null ? 0 : commReplyDialog.getReplyWidget().getAudioLen());
        b.putString("content", content);
        b.putString("audioId", audioId);
        b.putLong("audioLen", len);
        MyLog.d(tag, "content:" + content + "\t audioId:" + audioId + "\t audioLen:" + audioLen);
        if (showDialogId == 3 && subReplyToInfo != null) { // 回复回复
            b.putString("reply_id", subReplyToInfo.reply_id);
        }
        outState.putBundle(BUNDLE_KEY, b);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reports the click event to Umeng analytics, then opens the commodity page in the in-app web
     * view.
     */
    private void showCommodityLink(String url) {
        String clickEventId = getResources().getString(R.string.commodityLinkClick);
        MobclickAgent.onEvent(mContext, clickEventId);
        Intent intent = new Intent(this, CommodityDetailWebview.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Fills the header after a successful post load. It needs info.commodityInfo, which
     * CommodityDataCallBack sets before calling showPostInfo, and ibg_udid, which checkLogined
     * sets.
     */
    void setWidgetVal(JSONObject jsonObject) {
        LogUtils.e("into setWidgetVal");
        // Server data replaces the intent-based value: only the real owner passes here, and
        // section permission is checked separately below.
        bManage = info.uid != null && info.uid.equals(ibg_udid);
        DataProcess.CommodityInfo commodityInfo = info.commodityInfo;
        final String url = commodityInfo.commodityLink;
        // The subject gets an HTML prefix built from the post's flag bits, so it is passed through
        // Html.fromHtml.
        subjectText.setText(Html.fromHtml(BbsPostManage.getPostFlagStrAll(info.label) + info.subject));
        shopName.setText(commodityInfo.shopName);
        // create_time is in seconds; multiplying by 1000 gives the milliseconds the formatter
        // expects.
        updateDateTime.setText(TimeTool.getFriedlyTimeStr3(info.create_time * 1000L));
        // Rebuilds the post body from content and the image size map.
        dealTextContent(info, jsonObject);
        commodityLinkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.e("click: " + url);
                showCommodityLink(url);
            }
        });
        // The three avatar slots must be bound before requstData, whose callback fills them.
        imageView[0] = (CircleImageView) topAreaView.findViewById(R.id.posted_support_img1);
        imageView[1] = (CircleImageView) topAreaView.findViewById(R.id.posted_support_img2);
        imageView[2] = (CircleImageView) topAreaView.findViewById(R.id.posted_support_img3);
        praiseUserNum = (TextView) topAreaView.findViewById(R.id.posted_support_num);
        requstData(info.post_id, imageView, praiseUserNum);
        praiseNum = (TextView) findViewById(R.id.post_praise_num);
        // A missing praise count shows as "0" in both the number and the summary.
        praiseNum.setText((info.praise_num == null ? "0" : info.praise_num) + "");
        praiseUserNum.setText("共" + (info.praise_num == null ? "0" : info.praise_num) + "人赞过");
        replyNumTextView = (TextView) findViewById(R.id.post_reply_num);
        // Shown total counts replies and sub-replies; for example 7 replies and 3 sub-replies show
        // "10".
        replyNumTextView.setText("" + (info.replyNum + info.sub_reply_num));
        LogUtils.e("info.replyNum+info.sub_reply_num=" + (info.replyNum + info.sub_reply_num));
        LogUtils.e("info.replyNum:info.sub_reply_num=" + info.replyNum + ":" + info.sub_reply_num);
        info.locAddr = info.locAddr == null ? "" : info.locAddr;
        distanceText.setText("" + info.locAddr);
        kind = info.kind;
        kind = kind == null ? "" : kind;
        descText.setText("" + info.k_desc);
        // Re-reads follow state from the channel cache now that kind_id comes from the server.
        isJiaed = pindaoCache.isJiaed(kind_id, "huashuo_pd") >= 0;
        showAddPdView(isJiaed);
        // Edit and delete appear for the owner or for anyone with section permission.
        if (bManage || kind_pm >= 0) {
            if (editText != null) {
                editText.setVisibility(View.VISIBLE);
            }
            if (delText != null) {
                delText.setVisibility(View.VISIBLE);
            }
        }
    }

    // 解析帖子内容，把文字、图片、表情依次加入动态区域
    private void dealTextContent(LBbsPostInfo postInfo, JSONObject jsonObject) {
        // Text lies outside the image markers; each marker becomes an image view or, for small
        // images, stays in the text for CommTextView to render.
        String content = postInfo.content;
        LogUtils.e(content);
        // Clears the previous body so a refresh does not append a second copy.
        dynamicLL.removeAllViews();
        // Matches "[img:<digits>]" optionally followed by groups of up to 20 characters ending in
        // "(<digits>)".
        mPattern = Pattern.compile("\\[img:[0-9]{1,15}\\]{1,1}(.{1,20}\\(\\d{1,15}\\))*");
        String img_url = postInfo.commodityInfo.coverPicUrl;
        // The commodity cover is loaded into the header image through TopBitmapLoadCallBack, which
        // scales it and adds the gradient.
        bitmapUtils.display(topImageView, img_url, new TopBitmapLoadCallBack());
        setCollectButtonIv(postInfo.isCollect);
        // oldEnd is where the previous marker ended; the text between it and the next marker is
        // the text to show.
        Matcher matcher = mPattern.matcher(content);
        int oldEnd = 0;
        boolean isBiaoqing = false;
        float w = 0.0F;
        float h = 0.0F;
        String s;
        while (matcher != null && matcher.find()) {
            String matStr = matcher.group();
            // The id lies between "[img:" and the first "]"; for "[img:123]" the "]" is at index 8
            // and the id is "123".
            int lastIdx = matStr.indexOf(']', "img:".length());
            String imgId = matStr.substring("img:".length() + 1, lastIdx);
            try {
                // Width and height come from keys "w<id>" and "h<id>". If a key is missing, w, h
                // and isBiaoqing keep the values from the previous marker.
                w = Float.parseFloat(jsonObject.getString("w" + imgId));
                h = Float.parseFloat(jsonObject.getString("h" + imgId));
                LogUtils.e("w:" + w + "h:" + h + imgId);
                // 宽或高不超过60的图片按表情处理
                isBiaoqing = w <= 60.0F || h <= 60.0F;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Gap of plain text since the previous marker; for the first marker it equals its
            // start position.
            int jianxi = matcher.start() - oldEnd;
            // First marker not at the start: the leading text is shown. For an emoji-sized image
            // the marker is kept in that text; a larger image follows it as its own view.
            if (jianxi == matcher.start() && matcher.start() != 0) {
                if (isBiaoqing) {
                    s = content.substring(0, matcher.end());
                } else {
                    s = content.substring(0, matcher.start());
                }
                showContent(s);
                if (!isBiaoqing) {
                    showPic(imgId, w, h);
                }
            } else if (matcher.start() == 0) {
                // Marker at position 0: large images get their own view, and emoji markers become
                // a text view of their own.
                if (!isBiaoqing) {
                    showPic(imgId, w, h);
                } else {
                    s = matStr;
                    showContent(s);
                }
            }
            // Later markers: a gap of 0 or 1 character, for example the "\n" in
            // "[img:5]\n[img:6]", is dropped and only the image is shown. A longer gap is shown as
            // text first.
            if (jianxi != matcher.start() && oldEnd > 0) {
                if (jianxi <= 1) {
                    if (!isBiaoqing) {
                        showPic(imgId, w, h);
                    } else {
                        s = matStr;
                        showContent(s);
                    }
                } else {
                    if (isBiaoqing) {
                        s = content.substring(oldEnd, matcher.end());
                    } else {
                        s = content.substring(oldEnd, matcher.start());
                    }
                    showContent(s);
                    if (!isBiaoqing) {
                        showPic(imgId, w, h);
                    }
                }
            }
            // Moves the cursor past this marker so the next gap starts after it.
            oldEnd = matcher.end();
        }
        // Any text after the last marker, or the whole content if there were no markers, is shown
        // last.
        if (oldEnd < content.length()) {
            s = content.substring(oldEnd, content.length());
            showContent(s);
        }
        // Commodity pictures follow the body as square views (ratio 1.0).
        for (String picurl : info.commodityInfo.picList) {
            showPic(picurl, 1.0F);
        }
        // Click listeners are attached only after all images exist, each carrying its own URL for
        // the preview.
        for (int k = 0; k < imgViewList.size(); k++) {
            String imgUrl = imgViewList.get(k).getImgUrl();
            imgViewList.get(k).getView().setOnClickListener(new IvListener(imgUrl));
        }
    }

    // 拆分文字中的语音标记 [yy:id:len]
    private void showContent(String s) {
        // Audio markers look like "[yy:<id>:<len>]", each number 1 to 15 digits.
        mPattern = Pattern.compile("\\[yy:[0-9]{1,15}:[0-9]{1,15}\\]");
        Matcher matcher = mPattern.matcher(s);
        int oldEnd = 0;
        String text;
        while (matcher != null && matcher.find()) {
            String matStr = matcher.group();
            // Skips the 4-character "[yy:" prefix; together with dropping the closing "]",
            // "[yy:42:15]" becomes "42:15".
            int begin = "yy:".length() + 1;
            // The regex allows exactly one colon between the numbers, so splitting always gives id
            // and length; 15 digits fit in a long.
            String[] infos = matStr.substring(begin, matStr.length() - 1).split(":");
            if (infos.length == 2) {
                String id = infos[0];
                long len = Long.parseLong(infos[1]);
                int jianxi = matcher.start() - oldEnd;
                // Same gap rules as the image markers: leading text then audio, audio at position
                // 0, and a gap of 1 or fewer characters dropped.
                if (jianxi == matcher.start() && matcher.start() != 0) {
                    text = s.substring(0, matcher.start());
                    showText(text);
                    showAudio(id, len);
                } else if (matcher.start() == 0) {
                    showAudio(id, len);
                }
                if (jianxi != matcher.start() && oldEnd > 0) {
                    if (jianxi <= 1) {
                        showAudio(id, len);
                    } else {
                        text = s.substring(oldEnd, matcher.start());
                        showText(text);
                        showAudio(id, len);
                    }
                }
                // Only matched markers move the cursor.
                oldEnd = matcher.end();
            }
        }
        // Text after the last audio marker goes on to link splitting.
        if (oldEnd < s.length()) {
            text = s.substring(oldEnd, s.length());
            showText(text);
        }
    }

    /**
     * Creates an audio player for one clip and adds it to the body.
     */
    private void showAudio(String id, long len) {
        AudioPlayLayout audioPlayLayout = new AudioPlayLayout(this);
        audioPlayLayout.setAudioInfo(id, len);
        // Registered so onPause can stop every player.
        audioList.add(audioPlayLayout);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        audioPlayLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        dynamicLL.addView(audioPlayLayout);
    }

    // 拆分文字中的短链接
    private void showText(String s) {
        // Short links are the fixed host followed by 1 to 15 letters or digits; each becomes its
        // own link view.
        Pattern mPattern = Pattern.compile("(http://cs.forum.example/)[a-zA-z0-9]{1,15}");
        Matcher matcher = mPattern.matcher(s);
        int oldEnd = 0;
        String text;
        // Same splitting as for images and audio, with text segments going to showText2.
        while (matcher.find()) {
            String shortLinK = matcher.group();
            LogUtils.e(shortLinK + "----------------------------------||----");
            // A gap of 1 or fewer characters between two links is dropped.
            int jianxi = matcher.start() - oldEnd;
            if (jianxi == matcher.start() && matcher.start() != 0) {
                text = s.substring(0, matcher.start());
                showText2(text);
                showLinK(shortLinK);
            } else if (matcher.start() == 0) {
                showLinK(shortLinK);
            }
            if (jianxi != matcher.start() && oldEnd > 0) {
                if (jianxi <= 1) {
                    showLinK(shortLinK);
                } else {
                    text = s.substring(oldEnd, matcher.start());
                    showText2(text);
                    showLinK(shortLinK);
                }
            }
            oldEnd = matcher.end();
        }
        // The text after the last link is rendered as plain text.
        if (oldEnd < s.length()) {
            text = s.substring(oldEnd, s.length());
            showText2(text);
        }
    }

    /**
     * Creates a link preview view and adds it before configuring it; it opens
     * MoreInfoWebViewActivity with the post id and image base URL.
     */
    private void showLinK(String shortLinK) {
        SuperLinkRL rl = new SuperLinkRL(this);
        // The view is in the body before requestLink runs, so the view passed as the last argument
        // is already attached.
        dynamicLL.addView(rl);
        rl.setStartClass(MoreInfoWebViewActivity.class, info.post_id, UrlApi.getUrl(this, R.string.comm_cut_img_url));
        // Starts resolving the short link into preview content.
        rl.requestLink(getString(R.string.ibg_kind), shortLinK, rl);
    }

    /**
     * Renders one plain text segment. Line breaks are normalised first, so
     * "\r\n\r\nhi\r\n\r\nyo\r\n" becomes "hi\nyo".
     */
    private void showText2(String text) {
        // Business-card links are stripped first, then leading and trailing CRLF runs are removed,
        // and inner runs become one newline.
        String s = replaceCs(text).replaceAll("^(\r\n)+", "").replaceAll("(\r\n)+$", "").replaceAll("(\r\n)+", "\n");
        CommTextView commEditText = new CommTextView(this);
        commEditText.setTextSize(16.0F);
        // 2 extra pixels plus a 1.38 line-height multiplier.
        commEditText.setLineSpacing(2.0F, 1.38F);
        commEditText.setTextColor(getResources().getColor(R.drawable.dgc_post_content_gray));
        commEditText.setText(s);
        // 15 is the Linkify mask for web, email, phone and map links together.
        commEditText.setAutoLinkMask(15);
        commEditText.setLinkTextColor(-13276496);
        commEditText.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        dynamicLL.addView(commEditText);
    }

    // 去掉文字中的 cs:// 名片标记
    public String replaceCs(String text) {
        String regex = "cs://[^\\[:#!'\\s\"?\\.]{1,20}(\\.[0-9]{1,20})*/.{1,}?//";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        // For each card link found, a fixed welcome prefix and the link itself are removed;
        // replace removes every copy of each.
        while (matcher.find()) {
            text = text.replace("欢迎大家关注：", "");
            text = text.replace(matcher.group(), "");
        }
        return text;
    }

    /**
     * Adds one picture view sized to the screen: width is screen minus 25 px, and height is screen
     * width times the ratio. For a 1080 px screen and ratio 0.75 the view is 1055 by 810.
     */
    private void showPic(String imgUrl, float wh1) {
        // Recorded so the preview can page through every picture in order.
        imgUrlList.add(imgUrl);
        iv = new ImageView(this);
        ImgBean imgBean = new ImgBean();
        imgBean.setImgUrl(imgUrl);
        imgBean.setView(iv);
        // Paired with its URL so dealTextContent can attach the preview listener later.
        imgViewList.add(imgBean);
        dynamicLL.addView(iv);
        int screen_width = ScreenUtil.getScreenWidth(this);
        int height = (int) (screen_width * wh1);
        iv.setLayoutParams(new LinearLayout.LayoutParams(screen_width - 25, height));
        // Placeholder background until the bitmap loads.
        iv.setBackgroundResource(R.drawable.dgc_default_100);
        dynamicLL.postInvalidate();
        // On load the bitmap is kept in bitmapList and the placeholder gives way to white.
        BitmapLoadCallBack callBack = new BitmapLoadCallBack() {
            @Override
            public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig displayConfig,
                    BitmapLoadFrom loadFrom) {
                super.onLoadCompleted(container, uri, bitmap, displayConfig, loadFrom);
                bitmapList.add(bitmap);
                container.setBackgroundResource(R.color.white);
            }
        };
        if (wh1 >= 4.0F) {
            bitmapUtils.display(iv, imgUrl, callBack);
        } else {
            bitmapUtils.display(iv, imgUrl, callBack);
        }
    }

    /**
     * Height-to-width ratio picks the size requested from the image cutter. Tall images (ratio 4
     * or more, such as 300 by 1500 with ratio 5) ask for 2000 by 2000; all others ask for 600 by
     * 600.
     */
    private void showPic(String imgId, float w, float h) {
        float wh1 = h / w;
        if (wh1 >= 4.0F) {
            String img_url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, imgId, 2000, 2000);
            showPic(img_url, wh1);
        } else {
            String img_url = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, imgId, 600, 600);
            showPic(img_url, wh1);
        }
    }

    /**
     * Uploads one local picture and records its server image id in the composer's uploadSend under
     * the original path, which replyPost uses to add "[img:id]" markers. A null path does nothing.
     */
    private void uploadingImages(final String picPath) {
        if (picPath != null) {
            String url = UrlApi.getUrl(this, R.string.comm_up_img_url);
            File uploadingFile = new File(picPath);
            // 大于300K的图片先压缩
            if (uploadingFile != null && uploadingFile.length() / 1024.0 >= 300.0) {
                // Files of 300 KB or more are recompressed first; for example 450 KB is 439.45 by
                // this 1024-based sum and is compressed.
                uploadingFile = getFileCompress(uploadingFile);
            }
            // Copies the file into the reduce folder under a name built from uploadIndex, so each
            // pending upload has its own file; the folder is deleted after a reply is sent.
            copyFile(uploadingFile.getPath(), FileIOUtils.createReduceDir() + "/15011" + uploadIndex + "_user.jpg");
            File file = new File(FileIOUtils.createReduceDir() + "/15011" + uploadIndex + "_user.jpg");
            uploadIndex++;
            OCHttpUtils httpUtils = new OCHttpUtils();
            WRequestParams params = new WRequestParams();
            params.addBodyParameter("file", file);
            // Falls back to a fixed uid when no udid is stored.
            params.addBodyParameter("uid",
                    SharedPrefUtils.getInstance().getsUdid() == null ? "150117"
                    : SharedPrefUtils.getInstance().getsUdid());
            params.addBodyParameter("img_fmt", "jpg");
            // Uploads run asynchronously; a failure is only logged, so that picture never gets an
            // id in uploadSend.
            httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
                @Override
                public void onFailure(WHttpException error, String msg) {
                    Log.e("图片上传失败", "图片上传失败，原因：" + msg);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    Log.e("图片上传是否成功？", "" + responseInfo.result);
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        if (json != null && json.getBoolean("ret")) {
                            img_id = json.getString("img_id");
                            // Keyed by the original path, which is also the key in pictrueMap, so
                            // replyPost can check that the picture is still selected.
                            group.uploadSend.put(picPath, img_id);
                            LogUtils.e(" 上传图片信息  " + picPath + img_id);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Copies a file byte by byte with a 1444-byte buffer. A missing source does nothing, and any
     * error is printed and otherwise ignored.
     */
    public void copyFile(String oldPath, String newPath) {
        int bytesum = 0;
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                int byteread;
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    System.out.println(bytesum);
                    Log.e("字节数 文件大小", "" + bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }

    /**
     * Writes a reduced JPEG (quality 40) named "small_<name>" into the album folder and returns
     * that file. It returns null for null input or on an IOException.
     */
    public File getFileCompress(File f) {
        Bitmap bm = null;
        if (f != null) {
            try {
                // PictureUtil supplies a subsampled bitmap so the full-size image is not decoded.
                bm = PictureUtil.getSmallBitmap(f.getPath());
                new PictureUtil(this);
                String path = PictureUtil.getAlbumDir().getPath();
                File file = new File(path, "small_" + f.getName());
                FileOutputStream fos = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                fos.close();
                new PictureUtil(this);
                File compressFile = new File(PictureUtil.getAlbumDir(), "small_" + f.getName());
                Log.e("压缩文件：", "compressFile:" + compressFile);
                return compressFile;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The bitmap is recycled in every case once written or on failure.
                if (bm != null) {
                    bm.recycle();
                }
            }
        }
        return null;
    }

    /**
     * Camera output file name set when the camera is launched and read when it returns.
     */
    private String rukouImg = null;
    /**
     * Counter that makes each reduced upload copy's name unique.
     */
    int uploadIndex = 0;

    /**
     * Handles the photo picker (0), camera (1), gallery (2), result code 88 from a reply screen,
     * and request codes above 100, which belong to the reply dialog's image-upload widget.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.d(tag, "onActivityResult: req:" + requestCode + " ret:" + resultCode + " intent:" + data);
        // The picker returns the full selection, so it replaces pictrueMap instead of adding to it
        // and starts an upload for each picture.
        if (requestCode == 0 && resultCode == AddPhotosActivity.RESULT_CHOSEN) {
            List<ImageItem> list = (List<ImageItem>) data.getSerializableExtra("chosen_photos_data");
            if(list != null && list.size() > 0) {
                // A LinkedHashMap keeps the pick order and collapses a path chosen twice.
                LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
                for (ImageItem item : list) {
                    hashMap.put(item.getOrigin_path(), item.getOrigin_path());
                    uploadingImages(item.getOrigin_path());

                    uploadIndex++;
                }
                group.pictrueMap.clear();
                group.pictrueMap.putAll(hashMap);
            }else{
                group.pictrueMap.clear();
            }
            // The count badge is shown only when pictures are chosen.
            if(group.pictrueMap != null && group.pictrueMap.size() > 0){
                group.pitrueNumRl.setVisibility(View.VISIBLE);
                group.pictrueNum.setText(group.pictrueMap.size() + "");
            }else{
                group.pitrueNumRl.setVisibility(View.GONE);
                group.pictrueNum.setText("0");
            }

            group.showPictrue();
            group.llPictrue();
        }
        // Result code 88 means a reply changed on another screen; the adapter redraws.
        if(resultCode == 88 && replysAdapter != null){
            replysAdapter.notifyDataSetChanged();
        }

        if(resultCode == RESULT_OK){
            if(requestCode == 1){
                // Rebuilds the capture path from rukouImg, uploads it and adds it to the
                // selection.
                String picturePath = IMAGE_DIR + "/" + rukouImg;
                uploadingImages(picturePath);
                group.pictrueMap.put(picturePath, picturePath);
                if(group.pictrueMap != null && group.pictrueMap.size() > 0){
                    group.pitrueNumRl.setVisibility(View.VISIBLE);
                    group.pictrueNum.setText(group.pictrueMap.size() + "");
                }else{
                    group.pitrueNumRl.setVisibility(View.GONE);
                    group.pictrueNum.setText("0");
                }

                group.showPictrue();
                return;
            }
            if (requestCode == 2) {
                Uri uri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // A gallery URI is turned into a file path through the MediaStore DATA column; a
                // missing column or empty cursor gives null, which ends handling.
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (picturePath == null) return;
                uploadingImages(picturePath);
                group.pictrueMap.put(picturePath, picturePath);
                if(group.pictrueMap != null && group.pictrueMap.size() > 0){
                    group.pitrueNumRl.setVisibility(View.VISIBLE);
                    group.pictrueNum.setText(group.pictrueMap.size() + "");
                }else{
                    group.pitrueNumRl.setVisibility(View.GONE);
                    group.pictrueNum.setText("0");
                }
                group.showPictrue();
                return;
            }
        }

        // Codes above 100 come from the reply dialog's upload widget. If the activity was
        // recreated the dialog is rebuilt from showDialogId and the saved draft before the result
        // is forwarded.
        if (requestCode > 100) {
            if (commReplyDialog == null) {
                if (showDialogId == 1) {
                    newReplyDialog();
                } else if (showDialogId == 2) {
                    editReplyDialog(replyContent);
                } else {
                    subReplyDialog(subReplyToInfo);
                }
                // Only a reply to a reply (id 3) uses the "sub_reply" kind.
                String kind = (showDialogId == 3 ? "sub_reply" : "post_reply");
                commReplyDialog.setInitInfo(kind, replyAudioId, replyAudioLen, replyContent);
            }
            if (commReplyDialog.getReplyWidget().getImgUploadWidget().getImgUploadLayout() == null) {
                commReplyDialog.getReplyWidget().getImgUploadWidget().showUploadDialog();
            }
        }

        // An OK result is passed to the upload layout, and the upload dialog is shown again.
        if (resultCode == RESULT_OK && commReplyDialog.getReplyWidget().getImgUploadWidget().getImgUploadLayout() != null) {
            commReplyDialog.getReplyWidget().getImgUploadWidget().getImgUploadLayout().onActivityResult(requestCode, resultCode, data);
            commReplyDialog.getReplyWidget().getImgUploadWidget().showUploadDialog();
        }
    }

    /**
     * Web views from link previews sit in SuperLinkRL's static list; each is detached and
     * destroyed, and the list is cleared so the next screen does not reuse them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (WebView wv : SuperLinkRL.wvList) {
            ViewGroup parent = (ViewGroup) wv.getParent();
            if (parent != null) {
                parent.removeView(wv);
            }
            wv.removeAllViews();
            wv.destroy();
            dynamicLL.removeAllViews();
        }
        SuperLinkRL.wvList.clear();
        isOnPause = false;
        finish();
    }

    /**
     * Returns whether a user name is stored; if not, it offers a login dialog. It also refreshes
     * ibg_udid, which setWidgetVal and the reply parsers compare against.
     */
    boolean checkLogined() {
        String chk_id = SharedPrefUtils.getInstance().getUserName();
        ibg_udid = SharedPrefUtils.getInstance().getsUdid();
        boolean bLogined = (chk_id != null && chk_id.length() > 0);
        if (bLogined == false) {
            MyAlertDialog.getInstance(this)
                    .setTitle("请先登录帐号")
                    .setMessage(getResources().getString(R.string.not_login_info2))
                    .setBtnLisenter(1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(LbbsPostViewActivity.this, LoginActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    })
                    .setBtnLisenter(4, null).show();
        }
        return bLogined;
    }

    /**
     * Confirms before deleting; delPost runs only on the positive button.
     */
    void delPostDialog() {
        new AlertDialog.Builder(this).setTitle("确定删除帖子吗？")
                .setMessage("删除后将无法恢复！")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        delPost();
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    /**
     * Does nothing before initBodyView has bound the loading view or while a post request is
     * running. bLoading is cleared either in updateUi on failure or by CommodityDataCallBack.
     */
    private void getPostInfo() {
        if (loading != null) {
            if (bLoading == false) {
                bLoading = true;
                bGetPostInfoEnd = false;
                loading.setVisibility(View.VISIBLE);
                loadResultView.setVisibility(View.GONE);
                // One request returns the post, its visitors and the first reply page (begin 0,
                // len page_len). need_pm asks for section permission only while kind_pm is still
                // negative, and need_whs returns the image size map used as img_wh.
                viewApi.postApi(R.string.post_info2_url, new Object[] { "post_id",
                        info.post_id, "uid", ibg_udid, "need_pm", "" + (kind_pm < 0),
                        "gps_lng", gps_lng, "gps_lat", gps_lat, "addr", loc_addr,
                        "s_udid", ibg_udid, "s_id",
                        SharedPrefUtils.getInstance().getsId(), "begin", 0, "len", page_len,
                        "need_flag", true, "need_imgs", "yes", "need_whs", "yes" });
            }
        }
    }

    /**
     * Nothing to prepare before the post request.
     */
    @Override
    public void preLoad() {

    }

    /**
     * Fills post fields, the visitor list and the first reply page from the same JSON, so one
     * request feeds header, grid and list.
     */
    @Override
    public boolean processResult(JSONObject json) {
        // On success this also starts the commodity request whose callback does the rendering.
        dealPostInfoResult(json);
        processVisitorList(json);
        dealWithReplysResult(json);
        return true;
    }

    /**
     * Renders the header when ret is true. On failure it either closes the screen when the server
     * says the post does not exist, or shows the retry view with the server's reason.
     */
    void showPostInfo(JSONObject json) {
        try {
            if (json != null && json.getBoolean("ret")) {
                topAreaView.setVisibility(View.VISIBLE);
                // img_wh holds the "w<id>" and "h<id>" entries that dealTextContent reads.
                JSONObject imgWH = json.getJSONObject("img_wh");
                setWidgetVal(imgWH);
                // On the first page the subject takes focus so the list opens at the top.
                if (pno <= 1) {
                    subjectText.setFocusable(true);
                    subjectText.setFocusableInTouchMode(true);
                    subjectText.requestFocus();
                }
            } else {
                boolean notHave = false;
                try {
                    notHave = json.getBoolean("not_have");
                } catch (Exception e) {
                }
                if (notHave) {
                    Toast.makeText(this, "帖子不存在", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String s = "";
                    if (json != null)
                        s = "原因:" + json.getString("msg");
                    retText.setText("获取帖子信息失败！" + s);
                    loadResultView.setVisibility(View.VISIBLE);
                    topAreaView.setVisibility(View.GONE);
                    showCustomToast("获取帖子信息失败！" + s + ", 请刷新！");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Binds or refreshes the reply list after a page has been parsed into replysList. A failure
     * with not_have ends paging; any other failure shows a message in the footer once the post has
     * fully loaded.
     */
    void showReplyInfo(JSONObject json) {
        loadingStatus.hideAllView();
        try {
            if (json != null && json.getBoolean("ret")) {
                JSONArray jarr = json.getJSONArray("list");
                if (jarr.length() < page_len) {
                    loadingStatus.hideAllView();
                }
                // The first page creates the adapter. Later pages refresh it and restore the saved
                // list state, so appending does not move the scroll position.
                if (replysAdapter == null) {
                    replysAdapter = new LbbsReplyAdapter(this, replysList,
                            updateUiHandler);
                    listView.setAdapter(replysAdapter);
                } else {
                    Parcelable state = listView.onSaveInstanceState();
                    replysAdapter.notifyDataSetChanged();
                    listView.onRestoreInstanceState(state);
                }
                // After the first page of at most page_len replies, the selection jumps to the
                // first reply below the headers.
                if (bGetPostInfoEnd && pno <= 1 && (replysList == null || replysList.size() <= page_len)) {
                    listView.setSelection(listView.getHeaderViewsCount());
                }
            } else {
                boolean not_have = false;
                try {
                    not_have = json.getBoolean("not_have");
                } catch (Exception e) {
                }
                // not_have means no more replies, so pno -2 blocks further requests.
                if (json != null && not_have) {
                    pno = -2;
                    loadingStatus.hideAllView();
                } else {
                    String s = (json != null ? "原因:" + json.getString("msg") : "");
                    if (bGetPostInfoEnd) {
                        loadingStatus.showResultView("获取评论列表失败！" + s);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Copies post fields from the server into info. Required fields sit in the outer try, and
     * optional groups (kind, audio, location, kind description, permission) each have their own
     * try, so one missing group does not stop the rest.
     */
    void dealPostInfoResult(JSONObject json) {
        MyLog.d(tag, "json-str:" + json);
        try {
            if (json != null && json.getBoolean("ret")) {
                LogUtils.e("get posts info :" + json.toString());
                info.content = json.getString("content");
                info.create_time = json.getLong("create_time");
                info.edit_time = json.getLong("edit_time");
                info.uid = json.getString("uid");
                info.userName = json.getString("user_name");
                // kind_id is also copied into the field used by the follow controls.
                try {
                    info.kind = json.getString("kind");
                    info.kind_id = json.getString("kind_id");
                    kind_id = info.kind_id;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                info.replyNum = json.getLong("reply_num");
                info.sub_reply_num = json.getLong("subr_num"); // 子评论个数
                info.subject = json.getString("subject");
                info.txImgId = json.getString("tx_id");
                // A missing "flag" counts as no flags (0).
                info.label = json.has("flag")?json.getInt("flag"):0;
                info.isPraise = json.getBoolean("isPraise");
                info.reply_num = json.getString("reply_num");
                info.subr_num = json.getString("subr_num");
                info.praise_num = json.getString("praise_num");
                info.isCollect = json.getBoolean("isCollect");
                // The raw subject carries a commodity id; it is split into haitaoId and the plain
                // title before the title is shown or saved.
                info.haitaoId = DataProcess.getIdFromOriTitle(info.subject);
                info.subject = DataProcess.getTitleFromOriTitle(info.subject);
                // Rendering waits for this request; its callback shows the header and replies with
                // the same JSON.
                requestCommodityData(info.haitaoId, json);
                // Saves a history row for this post (flag 1, time in seconds) through dbUtils.
                HistoryInfo h = new HistoryInfo();
                h.setComm_id(info.post_id);
                h.setFlag(1);
                h.setSubject(info.subject + "");
                h.setSave_time(System.currentTimeMillis() / 1000);
                dbUtils.saveOrUpdate(h);
                try {
                    audioLen = json.getLong("xlen");
                    audioId = json.getString("xid");
                    xkind = json.getString("xkind");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    info.locAddr = json.getString("addr");
                    info.gps_lat = json.getDouble("gps_lat");
                    info.gps_lng = json.getDouble("gps_lng");
                } catch (Exception e) {
                }

                try {
                    info.k_desc = json.getString("k_desc");
                    info.k_imgid = json.getString("k_imgid");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // kind_pm changes only when the server sends "pm", so an earlier permission
                // survives a refresh without it.
                try {
                    if (json.has("pm")) {
                        kind_pm = json.getInt("pm");
                    }
                    MyLog.d(tag, "kind_pm:" + kind_pm);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                MyLog.d(tag, "kind_pm:" + kind_pm);
            }
        } catch (Exception ex) {
            MyLog.d(tag, "" + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Called after processResult. Only failures are handled here; successful loads are rendered by
     * CommodityDataCallBack after the commodity request returns.
     */
    @Override
    public boolean updateUi(JSONObject json) {
        if (json == null || !json.optBoolean("ret")) {
            bLoading = false;
            loading.setVisibility(View.GONE);
            showPostInfo(json);
        }
        return true;
    }

    /**
     * @param haitaoId   商品Id
     * @param oriJson 帖子信息json
     * */
    private void requestCommodityData(long haitaoId, JSONObject oriJson){
        // Sends the commodity id as a GET parameter; the callback keeps the original post JSON so
        // it can render the post once the commodity arrives.
        String idParam = Long.toString(haitaoId);
        final OCHttpUtils ocHttpUtils = new OCHttpUtils();
        final WRequestParams params = new WRequestParams();
        params.addBodyParameter("id",idParam);
        String url = getResources().getString(R.string.commodity_info_url);
        LogUtils.e("[Request] " + url + "?id=" + idParam);
        CommodityDataCallBack commodityDataCallBack = new CommodityDataCallBack(oriJson);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.GET,url,params,commodityDataCallBack);
    }



    /**
     * Needs a logged-in user and no delete already running. The result is stored in retDelJson and
     * handled on the main thread by mDelPostResults.
     */
    void delPost() {
        if (checkLogined() && bDelLoading == false) {
            bDelLoading = true;
            String s_id = SharedPrefUtils.getInstance().getsId();
            // HttpAsyn runs on db_handler; its callback only stores the JSON and posts the
            // Runnable.
            HttpAsyn asyn = new HttpAsyn(db_handler);
            asyn.getJsonByPostFunc(R.string.del_post_url,
                    new HttpAsynCallback() {
                        @Override
                        public void dealWithData(JSONObject json) {
                            Log.e("删除话题，服务器返回数据：", "" + json);
                            retDelJson = json;
                            updateUiHandler.post(mDelPostResults);
                        }
                    }, new Object[] { "post_id", info.post_id, "uid", info.uid,
                            "s_udid", SharedPrefUtils.getInstance().getsUdid(), "s_id", s_id });
        }
    }

    /**
     * Finishes a post load: it stores the commodity, then renders the header, visitor grid and
     * replies from the post JSON in that order.
     */
    public class CommodityDataCallBack extends OCRequestCallBack<String> {
        /**
         * The post JSON that was held back until the commodity arrived.
         */
        JSONObject oriJson = null;
        CommodityDataCallBack(JSONObject json){
            oriJson = json;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            LogUtils.e("json::::::" + responseInfo.result.toString());
            try{
                // A parse failure lands in the catch, leaving the loading view up and bLoading
                // set.
                DataProcess.CommodityInfo commodityInfo = DataProcess.parseCommodityInfo(responseInfo.result);
                info.commodityInfo = commodityInfo;
                bLoading = false;
                loading.setVisibility(View.GONE);
                // commodityInfo is set just above, which setWidgetVal needs.
                showPostInfo(oriJson);
                setVGridView();
                showReplyInfo(oriJson);
                showEmptyListview();
                // Set last, so during this first showReplyInfo the selection jump and failure
                // message are skipped.
                bGetPostInfoEnd = true;
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        /**
         * Ends loading and asks the user to refresh; the header is not rendered.
         */
        @Override
        public void onFailure(WHttpException error, String msg) {
            LogUtils.e("responseInfo.params:" + error.getMessage() + " s:" + msg);
            bLoading = false;
            loading.setVisibility(View.GONE);
            showCustomToast("获取帖子信息失败！原因:" + msg + ", 请刷新！");
        }
    }


    boolean bLoading = false;// GET网络数据操作，使此值真。

    /**
     * Reply draft kept in fields so it survives dialog rebuilds and is saved with the instance
     * state.
     */
    String replyContent = null;
    String replyAudioId = null;
    long replyAudioLen = 0;

    /**
     * Images attached to the reply being sent, from original path to server image id.
     */
    LinkedHashMap<String, String> uploadSend = new LinkedHashMap<String, String>();

    // 点击评论发表按钮，发表评论
    void replyPost(String content) {
        // Appends an image marker for each uploaded picture that is still selected, then sends the
        // reply with location and composer audio. Send is blocked until the HttpAsyn callback
        // runs.
        if (checkLogined()) {
            // Cleared on every send, so it lists only the images in this reply.
            uploadSend.clear();
            if(group.uploadSend != null && group.uploadSend.size() > 0){
                for (Map.Entry<String, String> entry : group.uploadSend.entrySet()) {
                    // Uploads whose picture was removed from the selection are skipped; for
                    // example "nice" with one selected upload with id 88 becomes "nice[img:88]\n".
                    if(group.pictrueMap.get(entry.getKey()) != null){
                        content += "[img:" + entry.getValue() + "]\n";
                        uploadSend.put(entry.getKey(), entry.getValue());
                    }
                }
            }else if((group.audio_id == null || group.audio_id.equals("0"))
            && !LbbsFormat.checkContent(content)){
                // Reached only with no uploaded images, no audio and too little text; it explains
                // why nothing was sent.
                if(group.pictrueMap.size() > 0 && group.pictrueMap.size() != uploadSend.size()){
                    // 有图片还未全部上传
                    Toast.makeText(mContext, "图片上传中...", Toast.LENGTH_SHORT).show();

                }else{
                    Toast.makeText(mContext, "请输入两个以上字符或者一段语音。", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Refreshes gps_lng, gps_lat and loc_addr from preferences just before they are sent.
            getLocInfo();
            String uid = SharedPrefUtils.getInstance().getsUdid();
            String s_id = SharedPrefUtils.getInstance().getsId();
            if(group.audio_id != null && !group.audio_id.equals("0")){
            }
            // Blocks the send button until the reply callback runs.
            replyBtnFlag = false;
            replyDialog.showDlg("正在发送...");
            // The text as sent, with image markers, is kept so the locally added reply matches the
            // server copy.
            groupContent = content;
            HttpAsyn asyn = new HttpAsyn(db_handler);
            asyn.getJsonByPostFunc(R.string.new_reply_plus_url,
                    new HttpAsynCallback() {
                        @Override
                        public void dealWithData(JSONObject json) {
                            replyBtnFlag = true;
                            replyDialog.closeDlg();
                            // The reduce folder holds only the temporary upload copies; it is
                            // removed once the reply request ends.
                            DelFileUTIL.delFolder(FileIOUtils.createReduceDir());
                            replyJson = json;
                            updateUiHandler.post(mReplyResults);
                        }
                    }, new Object[] { "post_id", info.post_id, "content",
                    content, "uid", uid, "s_id", s_id, "s_udid",
                    uid, "gps_lng", gps_lng, "gps_lat", gps_lat, "addr", loc_addr, "xid",
                    group.audio_id, "xlen", group.xlen, "xkind", "audio"
            });
        }
    }

    /**
     * Text of the last reply sent, used to build the local reply row.
     */
    private String groupContent = null;
    /**
     * False while a praise request is running.
     */
    private boolean zanFlag = true;

    boolean bReplying = false;
    JSONObject replyJson = null;
    /**
     * Runs on the main thread once a new reply's JSON is stored in replyJson.
     */
    final Runnable mReplyResults = new Runnable() {
        @Override
        public void run() {
            bReplying = false;
            dealWithReplyResult();
        }
    };

    /**
     * Blocks overlapping reply-page requests; replyLisenter's updateUi clears it.
     */
    boolean bGetReplysing = false;
    JSONObject replysJson = null;
    /**
     * Reply-page results: processResult appends the page to replysList, then updateUi binds it and
     * allows the next request.
     */
    NetApi.NetApiListener replyLisenter = new NetApi.NetApiListener() {

        @Override
        public boolean updateUi(JSONObject json) {
            showReplyInfo(json);
            showEmptyListview();
            bGetReplysing = false;
            return false;
        }

        @Override
        public boolean processResult(JSONObject json) {
            dealWithReplysResult(json);
            return false;
        }

        @Override
        public void preLoad() {

        }
    };
    /**
     * Blocks a second post delete until its result has been handled.
     */
    boolean bDelLoading = false;
    JSONObject retDelJson = null;
    final Runnable mDelPostResults = new Runnable() {
        @Override
        public void run() {
            dealWithDelPostResult();
            bDelLoading = false;
        }
    };

    /**
     * Handles a new reply. On success it increases the reply count, clears the composer and
     * keyboard, and adds a local row so the list updates without a reload; on failure it shows the
     * server's reason.
     */
    void dealWithReplyResult() {
        JSONObject json = replyJson;
        try {
            if (json != null && json.getBoolean("ret")) {
                Toast.makeText(this, "评论成功", Toast.LENGTH_LONG).show();
                // The count is increased only if the label is all digits; otherwise it is reset to
                // "0".
                String s = replyNumTextView.getText().toString();
                if (s != null) {
                    Pattern pattern = Pattern.compile("[0-9]*");
                    boolean b = pattern.matcher(s).matches();
                    if (b) {
                        replyNumTextView.setText((Integer.parseInt(s) + 1) + "");
                    } else {
                        replyNumTextView.setText("0");
                    }
                }
                // Audio id and length are read before the composer is cleared, because the local
                // row needs them.
                String temp1 = group.audio_id;
                long temp2 = group.xlen;
                // 发表后清空评论输入框
                group.content.setText("");
                img_id = null;
                group.audio_id="0";
                group.audio_id = null;
                group.xlen =0;
                group.img_dw_id = null;
                group.uploadSend.clear();
                group.pictrueMap.clear();
                group.pitrueNumRl.setVisibility(View.GONE);
                group.pictrueNum.setText("");
                group.pictrueLayout.setVisibility(View.GONE);
                if(group.redIco != null){
                    group.redIco.setVisibility(View.GONE);
                }
                if(group.paintBoardView != null){
                    group.paintBoardView.reset();
                }
                group.setVisibility(View.GONE);
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                replyContent = groupContent;
                LbbsPostReplyInfo info = new LbbsPostReplyInfo();
                info.reply_id = json.getString("reply_id");
                info.reply_time = System.currentTimeMillis() / 1000;
                info.content = replyContent;
                info.uid = SharedPrefUtils.getInstance().getsUdid();
                info.tx_id = SharedPrefUtils.getInstance().getUserImgId();
                info.user_name = SharedPrefUtils.getInstance().getUserName();
                // Floor number is the post's reply count plus one, and the count is then
                // increased.
                info.layer = this.info.replyNum + 1;
                info.post_id = this.info.post_id;
                info.bManage = true;
                info.show_op = false;
                this.info.replyNum++;
                info.xid = temp1 == null ? "0" : temp1;
                info.xkind = "audio";
                info.xlen = temp2;
                int lastPos = listView.getHeaderViewsCount();
                // With no rows loaded, paging is reset and the first page fetched instead of
                // adding locally.
                if (replysList == null || replysList.size() == 0) {
                    reInitPos();
                    getReplyList();
                } else {
                    // Newest-first lists get the row at the top. In-order lists add it at the end
                    // and scroll to it; with 1 header and 5 rows after adding, lastPos is 5.
                    if (bShowLastReply) {
                        replysList.add(0, info);
                    } else {
                        replysList.add(info);
                        lastPos = replysList.size() + lastPos - 1;
                    }
                    replysAdapter.notifyDataSetChanged();
                }
                // The adapter is attached again so the selection below applies to the current
                // data.
                listView.setAdapter(replysAdapter);
                listView.setSelection(lastPos);
                // The draft is cleared so the next dialog opens empty.
                replyContent = "";
                replyAudioId = "0";
                replyAudioLen = 0;
                commReplyDialog.getReplyWidget().setContent("", null, 0);
                commReplyDialog.closeDialog();
            } else {
                String s = json != null ? "原因:" + json.getString("msg") : "";
                Toast.makeText(this, "发言失败" + s, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Clears rows and paging; the next showReplyInfo builds a new adapter and the next request
     * starts at offset 0.
     */
    void reInitPos() {
        replysList = null;
        replysAdapter = null;
        pno = 0;
        last_item_cnt = 0;
    }

    /**
     * Skips when paging has ended (pno -2) or a page request is running. Otherwise it shows the
     * footer spinner and asks for page_len rows from offset pno * page_len, so pno 3 starts at 30.
     */
    void getReplyList() {
        if (pno != -2 && bGetReplysing == false) {
            bGetReplysing = true;
            last_item_cnt = (replysList == null ? 0 : replysList.size());
            loadingStatus.showLoading();
            // Builds the full URL from the server path and the endpoint chosen by the sort flag.
            String url = "http://" + httpUtil.getServerPath() + reply_url;
            MyLog.d(tag, "url:" + url);
            Log.e("-------------111---------------", "url:" + url + "\ns_udid:" + SharedPrefUtils.getInstance().getsUdid() + "   s_id:" + SharedPrefUtils.getInstance().getsId());
            replyApi.postApi(url, new Object[] { "post_id", info.post_id,
                    "begin", pno * page_len, "len", page_len , "s_udid",
                    SharedPrefUtils.getInstance().getsUdid(), "s_id",
                    SharedPrefUtils.getInstance().getsId()});
        }
    }

    /**
     * Appends one page of replies. It is called both for the first page inside the post JSON and
     * for later pages, and it moves paging forward.
     */
    void dealWithReplysResult(JSONObject json) {
        try {
            if (json != null && json.getBoolean("ret")) {
                if(json.has("list")) {
                    Log.e("得到回帖列表",json.toString());
                    JSONArray jarr = json.getJSONArray("list");
                    if (replysList == null) {
                        replysList = new ArrayList<LbbsPostReplyInfo>();
                    }
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject tmp = jarr.getJSONObject(i);
                        LbbsPostReplyInfo info = new LbbsPostReplyInfo();
                        info.praise_num = tmp.getInt("praise_num");
                        info.isPraise = tmp.getBoolean("isPraise");
                        info.isCollect = tmp.getBoolean("isCollect");
                        info.isReport = tmp.getBoolean("isReport");
                        info.content = tmp.getString("content");
                        info.reply_time = tmp.getLong("reply_time");
                        info.edit_time = tmp.getLong("edit_time");
                        info.post_id = this.info.post_id;
                        info.reply_id = tmp.getString("reply_id");
                        info.uid = tmp.getString("uid");
                        info.user_name = tmp.getString("user_name");
                        int iLayer = tmp.getInt("layer");
                        // A layer of 0 from the server is replaced by the row's position; with 12
                        // rows already held, the next one gets layer 13.
                        info.layer = iLayer == 0 ? replysList.size() + 1 : iLayer;
                        // A row is the user's own when its uid matches ibg_udid; bParentManage
                        // gives edit and delete to the post owner or section managers.
                        info.bManage = (info.uid != null && info.uid.equals(ibg_udid));
                        info.bParentManage = (bManage || kind_pm >= 0);
                        try
                        {
                            info.tx_id = tmp.getString("tx_id");
                            // Avatars load through txUtil, and LoadReplyImageCallback refreshes
                            // the adapter once a bitmap arrives.
                            this.info.tx = (info.tx_id != null && !info.tx_id.equals("0")) ? new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id, new LoadReplyImageCallback(info))) : null;
                            info.xid = tmp.getString("xid");
                            info.xlen = tmp.getLong("xlen");
                            info.xkind = tmp.getString("xkind");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Parses this reply's nested sub-replies from the same JSON object.
                        getReplySubReplytList(info, tmp);
                        replysList.add(info);
                    }
                    // A short page ends paging; a full page moves to the next. For example 10 rows
                    // move pno from 0 to 1, and 7 rows set it to -2.
                    if(jarr.length() < page_len){
                        pno = -2;
                    }else pno++;
                }
            }
        } catch (Exception ex) {
            bGetReplysing = false;
            MyLog.d(tag, ""+ex.getMessage());
            ex.printStackTrace();
        }
    }

    // 删除帖子的结果处理
    void dealWithDelPostResult() {
        // On success the screen closes, since the post is gone; otherwise it shows the server's
        // reason.
        JSONObject json = retDelJson;
        try {
            if (json != null && json.getBoolean("ret")) {
                Toast.makeText(this, "删帖成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this,
                        "删帖失败" + (json != null ? "原因:" + json.getString("msg") : ""),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the dialog in edit mode with the reply's current text. Save copies the dialog content
     * into the draft fields and calls editPostReply, which uses replyInfo set by
     * MyEditReplyListener.
     */
    void editReplyDialog(String content){
        showCommReplyDialog("post_reply", replyAudioId, replyAudioLen, content)
                .setTitle("编辑发言")
                .setButtonLisenter(1,"保存",new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        replyContent = commReplyDialog.getReplyWidget().getText();
                        replyAudioId = commReplyDialog.getReplyWidget().getAudioId();
                        replyAudioLen = commReplyDialog.getReplyWidget().getAudioLen();
                        editPostReply();
                    }
                });
        // showDialogId 2 lets restore and onActivityResult reopen the edit dialog.
        showDialogId = 2;
    }

    /**
     * Sends an edit when the reply has audio with a positive length or text that passes
     * checkContent; otherwise it explains the rule.
     */
    void editPostReply(){
        if((commReplyDialog.getReplyWidget().getAudioId() != null && commReplyDialog.getReplyWidget().getAudioLen() > 0) || LbbsFormat.checkContent(replyContent)){
            if(bEditReplyLoading == false){
                bEditReplyLoading = false;
                HttpAsyn asyn = new HttpAsyn(db_handler);
                // Edits the reply in replyInfo; the result is handled on the main thread by
                // mEditReplyResults.
                asyn.getJsonByPostFunc(R.string.edit_post_reply_plus_url, new HttpAsynCallback() {
                    @Override
                    public void dealWithData(JSONObject json) {
                        jsonEditReply = json;
                        updateUiHandler.post(mEditReplyResults);
                    }
                }, new Object[]{"reply_id", replyInfo.reply_id, "uid", replyInfo.uid, "content", replyContent, "xid", replyAudioId, "xlen", replyAudioLen, "xkind", "audio"
                });
            }
        }else{
            new AlertDialog.Builder(this).setTitle("内容不能为空")
                    .setMessage("请输入两个字符以上文字或者一段语音。")
                    .setPositiveButton("确定", null).create().show();
        }
    }

    /**
     * Reply chosen through the edit or delete menu; edit and delete requests and their handlers
     * work on it.
     */
    LbbsPostReplyInfo replyInfo = null;
    boolean bEditReplyLoading = false;
    JSONObject jsonEditReply = null;

    /**
     * Hands the edit result to the main thread, then clears the loading flag.
     */
    final Runnable mEditReplyResults = new Runnable() {
        @Override
        public void run() {
            dealWithEditReplyResuklt();
            bEditReplyLoading = false;
        }
    };

    /**
     * On success it copies the new text and audio into the shown reply, redraws, closes the dialog
     * and recomputes the list height.
     */
    void dealWithEditReplyResuklt() {
        JSONObject json = jsonEditReply;
        try {
            if (json != null && json.getBoolean("ret")) {
                Toast.makeText(this, "保存修改成功！", Toast.LENGTH_SHORT).show();
                replyInfo.content = replyContent;
                replyInfo.xid = replyAudioId;
                replyInfo.xlen = replyAudioLen;
                replyInfo.xkind = "audio";
                replysAdapter.notifyDataSetChanged();
                commReplyDialog.getReplyWidget().setContent("", null, 0);
                commReplyDialog.closeDialog();
                ListViewUtils.setListViewHeightBasedOnChildren(listView);
            } else {
                Toast.makeText(this, "保存修改失败！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // 删除评论
    void delPostReply() {
        // Blocks overlapping deletes; the reply to delete is replyInfo, set by MyDelReplyListener.
        if (bDelReplying == false) {
            bDelReplying = true;
            Log.e("-------------222---------------", "\ns_udid:" + SharedPrefUtils.getInstance().getsUdid() + "   s_id:" + SharedPrefUtils.getInstance().getsId());
            String s_id = SharedPrefUtils.getInstance().getsId();
            HttpAsyn asyn = new HttpAsyn(db_handler);
            asyn.getJsonByPostFunc(R.string.del_post_reply_url,
                    new HttpAsynCallback() {
                        @Override
                        public void dealWithData(JSONObject json) {
                            delReplyJson = json;
                            updateUiHandler.post(mDelReplyResults);
                        }
                    }, new Object[] { "reply_id", replyInfo.reply_id, "uid",
                    replyInfo.uid, "s_id", s_id, "s_udid", SharedPrefUtils.getInstance().getsUdid()
            });
        }
    }

    boolean bDelReplying = false;
    JSONObject delReplyJson = null;
    /**
     * Hands the delete result to the main thread, then allows another delete.
     */
    final Runnable mDelReplyResults = new Runnable() {
        @Override
        public void run() {
            dealWithDelReplyResuklt();
            bDelReplying = false;
        }
    };
    // 删除评论的结果处理
    void dealWithDelReplyResuklt() {
        // On success the same object is removed from replysList and the list redraws.
        JSONObject json = delReplyJson;
        try {
            if (json != null && json.getBoolean("ret")) {
                Toast.makeText(this, "删除发言成功！", Toast.LENGTH_SHORT).show();
                replysList.remove(replyInfo);
                replysAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                        "删除发言失败：" + (json != null ? "原因：" + json.getString("msg") : ""), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // 回复评论
    void subReplyDialog(LbbsPostReplyInfo info){
        // A null target is ignored. Otherwise the target is remembered for state saving and the
        // dialog opens in sub-reply mode with audio URLs shown.
        if (info != null) {
            subReplyToInfo = info;
            final LbbsPostReplyInfo tmpInfo = info;
            showCommReplyDialog("sub_reply", replyAudioId, replyAudioLen, replyContent)
                    .setTitle("回复该发言")
                    .setButtonLisenter(1, "回复", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            replyContent = commReplyDialog.getReplyWidget().getText();
                            sendSubReply(tmpInfo, replyContent);
                        }
                    });
            commReplyDialog.getReplyWidget().setShowAudioUrl(true, this);
            // showDialogId 3 makes onSaveInstanceState store the target reply id.
            showDialogId = 3;
        }
    }

    /**
     * Reply currently being answered; fromBundle may rebuild it as a stub holding only the id.
     */
    LbbsPostReplyInfo subReplyToInfo = null;
    LbbsPostSubReplyInfo subInfo = null;

    // 发送子回复
    void sendSubReply(LbbsPostReplyInfo info, String content){
        // Needs a logged-in user. A new listener is bound to netApi for each send so the result
        // knows which reply and text it belongs to.
        if(checkLogined()){
            String uid = SharedPrefUtils.getInstance().getsUdid();
            String s_id = SharedPrefUtils.getInstance().getsId();
            netApi.setListener(new SendSubReplyLisenter(info, content));
            // Refreshes the location fields sent with the sub-reply.
            getLocInfo();
            netApi.postApi(R.string.post_sub_reply_url, new Object[] { "reply_id", info.reply_id, "content",
                    content, "uid", uid, "s_id", s_id, "s_udid", uid, "gps_lng", gps_lng, "gps_lat", gps_lat, "addr", loc_addr,
            });
        }
    }

    /**
     * Receives one sub-reply result and keeps the target reply and sent text so a local row can be
     * built.
     */
    class SendSubReplyLisenter implements NetApi.NetApiListener {
        LbbsPostReplyInfo replyInfo = null;
        String content = null;

        public SendSubReplyLisenter(LbbsPostReplyInfo info, String content) {
            replyInfo = info;
            this.content = content;
        }

        @Override
        public void preLoad() {
        }

        @Override
        public boolean processResult(JSONObject json) {
            try {
                // On success it adds a local sub-reply to the parent's list, creating the list if
                // needed, refreshes both adapters and closes the dialog.
                if (json != null && json.getBoolean("ret")) {
                    LbbsPostSubReplyInfo info = new LbbsPostSubReplyInfo();
                    info.reply_id = this.replyInfo.reply_id;
                    info.content = this.content;
                    info.reply_time = System.currentTimeMillis() / 1000;
                    info.sub_id = json.getString("sub_id");
                    info.tx_id = SharedPrefUtils.getInstance().getUserImgId();
                    info.uid = SharedPrefUtils.getInstance().getsUdid();
                    info.user_name = SharedPrefUtils.getInstance().getUserName();
                    info.bManage = true;
                    // A reply with no sub-replies has a null list, so the first one creates it.
                    if (this.replyInfo.list == null) {
                        this.replyInfo.list = new ArrayList<LbbsPostSubReplyInfo>();
                    }
                    this.replyInfo.list.add(info);
                    if (this.replyInfo.listAdapter != null)
                        this.replyInfo.listAdapter.notifyDataSetChanged();

                    replysAdapter.notifyDataSetChanged();

                    replyContent = "";
                    commReplyDialog.getReplyWidget().setContent("", null, 0);
                    commReplyDialog.closeDialog();
                    Toast.makeText(LbbsPostViewActivity.this, "评论成功！",
                            Toast.LENGTH_SHORT).show();
                } else {
                    String s = (json != null ? "原因:" + json.getString("msg") : "");
                    Toast.makeText(LbbsPostViewActivity.this, "评论失败!" + s, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * All work is done in processResult.
         */
        @Override
        public boolean updateUi(JSONObject json) {
            return true;
        }
    }

    /**
     * Replaces the reply's sub-reply list. The list stays null when "sub_list" is empty or
     * missing, and parsing errors are ignored.
     */
    void getReplySubReplytList(LbbsPostReplyInfo info, JSONObject json) {
        if (info == null || json == null)
            return;
        info.list = null;
        try {
            JSONArray jarr = json.getJSONArray("sub_list");
            MyLog.d(tag, "sub_list-jarr:" + jarr.length());
            if (jarr != null && jarr.length() > 0) {
                info.list = new ArrayList<LbbsPostSubReplyInfo>();
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject tmp = jarr.getJSONObject(i);
                    LbbsPostSubReplyInfo tmpInfo = new LbbsPostSubReplyInfo();
                    tmpInfo.uid = tmp.getString("uid");
                    // A sub-reply is manageable by its author, section managers or the post owner.
                    tmpInfo.bManage = ibg_udid.equals(tmpInfo.uid)
                            || kind_pm >= 0 || bManage;
                    tmpInfo.content = tmp.getString("content");
                    tmpInfo.reply_id = info.reply_id;
                    tmpInfo.reply_time = (tmp.getLong("reply_time"));
                    tmpInfo.sub_id = tmp.getString("sub_id");
                    tmpInfo.tx_id = (tmp.getString("tx_id"));
                    tmpInfo.user_name = (tmp.getString("user_name"));
                    if (tmpInfo.tx_id != null && !tmpInfo.tx_id.equals("0")) {
                    }
                    info.list.add(tmpInfo);

                }
                MyLog.d(tag, "sub_list-slist:" + info.list.size());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the next page when the last row, including the footer, becomes visible and at least
     * one full page is held. For example 10 replies plus header and footer give 12 items, and rows
     * 5 to 11 visible make 5 + 7 = 12.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount == totalItemCount
                && totalItemCount != 0) {
            if (replysList != null && replysList.size() >= page_len)
                getReplyList();
        }
    }

    /**
     * A finger scroll hides the composer and its keyboard.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && group != null && group.getVisibility() == View.VISIBLE){
            group.setVisibility(View.GONE);
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reads the visitor list from the post JSON.
     */
    void processVisitorList(JSONObject json) {
        processMemList(json, "visitorlist");
    }

    /**
     * Builds a new member list for a given JSON key; only "visitorlist" is stored, as visitorList.
     * Each entry needs uid, name and tx_id, while creator, distance and save time are optional.
     */
    void processMemList(JSONObject json, String listKey) {
        List<PindaoMemInfo> memList = null;
        if (listKey.equals("visitorlist")) {
            memList = new ArrayList<PindaoMemInfo>();
            visitorList = memList;
        }
        try {
            if (json != null && json.getBoolean("ret")) {
                JSONArray jarr = json.getJSONArray(listKey);
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject tmp = jarr.getJSONObject(i);
                    PindaoMemInfo info = new PindaoMemInfo();
                    if (tmp.has("pm")) {
                        info.pm = tmp.getInt("pm");
                    }
                    info.uid = tmp.getString("uid");
                    info.name = tmp.getString("name");
                    info.nmBmp = nmBmp;
                    info.tx_id = tmp.getString("tx_id");
                    info.bCreator = false;
                    try {
                        if (tmp.has("creator")) {
                            info.bCreator = tmp.getBoolean("creator");
                            info.createTime = tmp.getLong("create_time");
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        info.distance = (tmp.getLong("distance"));
                    } catch (Exception ex) {
                    }
                    try {
                        info.jiaTime = (tmp.getLong("save_time"));
                    } catch (Exception ex) {
                    }
                    // Avatars load in the background; LoadMemImageCallback replaces tx when the
                    // bitmap arrives.
                    info.tx = (info.tx_id != null && !info.tx_id.equals("0")) ? new MyBitmapDrawable(
                            txUtil.getBitmapFromImgid(info.tx_id,
                                    new LoadMemImageCallback(info))) : null;
                    memList.add(info);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Grid sizes computed in setVGridView and used when visitor cells are inflated.
     */
    class GridViewParam {
        int itemHeight;
        int itemWidth;
        int gridColumn = 6;
    }

    GridViewParam visitorGridItemInfo = new GridViewParam();



    /**
     * Adapter over visitor members showing avatar, name and follow time; cells reuse a ViewHolder.
     */
    class VisitorAdapter extends BaseAdapter {
        public String tag = "PostAdapter-TAG";
        protected Context context;
        protected LayoutInflater layoutInflater;
        protected ArrayList<PindaoMemInfo> list;

        public VisitorAdapter(Context mContext, List<PindaoMemInfo> list) {
            context = mContext;
            this.list = (ArrayList<PindaoMemInfo>) list;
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
        public View getView(int position, View view, ViewGroup parent) {
            PindaoMemInfo info = (PindaoMemInfo) list.get(position);
            ViewHolder viewHolder = null;
            // New cells get square image areas sized to the current grid width.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.title);
                viewHolder.innerTips = (TextView) view.findViewById(R.id.inner_tips);
                viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
                viewHolder.imgArea = view.findViewById(R.id.img_area);
                viewHolder.imgView = (ImageView) view.findViewById(R.id.img);
                setImgAreaParam(viewHolder.imgArea, visitorGridItemInfo.itemWidth);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.newsNumText.setVisibility(View.GONE);
            viewHolder.innerTips.setText(TimeTool.getFriedlyTimeStr3(info.jiaTime * 1000));
            // Members whose avatar has not loaded show the default bitmap.
            info.tx = info.tx == null ? new MyBitmapDrawable(
                    txUtil.DEFAULT_IMG) : info.tx;
            viewHolder.imgView.setBackgroundDrawable(info.tx);
            viewHolder.titleText.setText(info.name);
            return view;
        }

        private class ViewHolder {
            TextView titleText = null;
            TextView innerTips = null;
            TextView newsNumText = null;
            ImageView imgView = null;
            View imgArea = null;
        }
    }

    List<PindaoMemInfo> visitorList;
    /**
     * Sets up the visitor grid with 6 columns and sizes its height to fit all rows, so it needs no
     * scrolling of its own.
     */
    void setVGridView() {
        visitorGridItemInfo.gridColumn = 6;
        visitorGridView.setNumColumns(visitorGridItemInfo.gridColumn);
        visitorGridView.setHorizontalSpacing(screenUtil.dip(1));
        visitorGridView.setVerticalSpacing(screenUtil.dip(1));
        // Available width is the screen width minus 54 dp; each cell gets one sixth of it, and its
        // height adds 19 dp for the label.
        int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(this, 54.0);
        visitorGridItemInfo.itemHeight = (int) ((double) scrollViewW
                / visitorGridItemInfo.gridColumn + ScreenUtil.dip(this, 19.0));
        visitorGridItemInfo.itemWidth = (int) ((double) scrollViewW / visitorGridItemInfo.gridColumn);
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) visitorGridView
                .getLayoutParams();
        // Row count rounds up; 7 visitors in 6 columns give (7 + 5) / 6 = 2 rows.
        l.height = (visitorList.size() + visitorGridItemInfo.gridColumn - 1)
                / visitorGridItemInfo.gridColumn * visitorGridItemInfo.itemHeight;
        visitorGridView.setLayoutParams(l);
        visitorGridView.setAdapter(new VisitorAdapter(this, visitorList));
        visitorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The "more" entry appears only for managers when at least 5 visitors exist.
        if (visitorList != null && visitorList.size() >= 5
                && (kind_pm >= 0 || bManage)) {
            visitorMoreView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the image area an iW by iW square, creating layout params if none exist; a null area
     * is only logged.
     */
    void setImgAreaParam(View imgArea, int iW) {
        if (imgArea != null) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imgArea
                    .getLayoutParams();
            if (param == null) {
                param = new RelativeLayout.LayoutParams(iW, iW);
            } else {
                param.width = iW;
                param.height = iW;
            }
            imgArea.setLayoutParams(param);
        } else {
            MyLog.d(tag, "imgArea:" + imgArea);
        }
    }

    /**
     * True between onPause and the next onResume, so web views are resumed only after a real
     * pause.
     */
    boolean isOnPause = false;

    @Override
    public void onResume() {
        super.onResume();
        // Web view onResume is looked up by name at runtime and called on every preview view;
        // lookup or call failures are printed.
        if (isOnPause) {
            for (WebView wv : SuperLinkRL.wvList) {
                try {
                    wv.getClass().getMethod("onResume").invoke(wv, (Object[]) null);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            isOnPause = false;
        }
    }

    /**
     * Stops every audio clip in the body and pauses every link-preview web view through the same
     * runtime method lookup.
     */
    @Override
    public void onPause() {
        super.onPause();
        for(AudioPlayLayout audioPlayLayout: audioList) {
            audioPlayLayout.stopPlay();
        }

        for (WebView wv : SuperLinkRL.wvList) {
            try {
                wv.getClass().getMethod("onPause").invoke(wv, (Object[]) null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        isOnPause = true;
    }

    /**
     * Holds a picture view and its URL so a click listener can be attached after the body is
     * built.
     */
    private class ImgBean {
        private View view;
        private String imgUrl;

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }
    }

    /**
     * Opens the photo preview at the clicked picture, with every picture in imgUrlList as pages.
     */
    private class IvListener implements View.OnClickListener {
        private String imgUrl;

        private IvListener(String imgNow) {
            this.imgUrl = imgNow;
        }

        @Override
        public void onClick(View view) {
            List<ImageItem> list = new ArrayList<ImageItem>();
            String[] imgIds = new String[imgUrlList.size()];
            int position = 0;
            // The start position is the last index whose URL equals the clicked one.
            for (int i = 0; i < imgIds.length; i++) {
                imgIds[i] = imgUrlList.get(i);
                if (imgIds[i].equals(imgUrl)) {
                    position = i;
                }
                ImageItem imageItem = new ImageItem();
                imageItem.setId(imgIds[i]);
                imageItem.setRotationDegree(0);
                imageItem.setOrigin_path(imgUrl);
                list.add(imageItem);
            }
            Intent intent = new Intent();
            intent.setClass(view.getContext(), PhotosPreviewActivity.class);
            intent.putExtra("from", "preview_photos_action");
            // The list is passed as Serializable; FileIOUtils supplies the folder where the
            // preview saves pictures.
            intent.putExtra("photos_data", (Serializable) list);
            intent.putExtra("chosen_position", position);
            intent.putExtra("save_photos_path", FileIOUtils.createImageDir());
            startActivity(intent);
        }
    }

    PostedWidgetGroup group;

    List<String> imgIdsList;
    /**
     * Bitmaps loaded into body pictures, collected by showPic's callback.
     */
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();

    /**
     * Stores a loaded avatar in a visitor entry; a null bitmap clears it so the adapter falls back
     * to the default.
     */
    public class LoadMemImageCallback implements SelnotiaLoadImageCallback {
        PindaoMemInfo info = null;

        public LoadMemImageCallback(PindaoMemInfo info) {
            this.info = info;
        }

        @Override
        public void loadedImage(Bitmap bm) {
            if (info != null) {
                if (bm == null) {
                    info.tx = null;
                } else {
                    info.tx = new MyBitmapDrawable(bm);
                }
                updateUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Puts a loaded bitmap straight into the given image view; a null bitmap leaves the view as it
     * was.
     */
    public class LoadPostImageCallback implements SelnotiaLoadImageCallback {
        ImageView img = null;
        int flag = 0;

        public LoadPostImageCallback(ImageView imgTmp, int flag) {
            img = imgTmp;
            this.flag = flag;
        }

        @Override
        public void loadedImage(Bitmap bm) {
            if (img != null) {
                if (bm != null) {
                    Drawable bmp = new MyBitmapDrawable(bm);
                    img.setImageDrawable(bmp);
                }
                updateUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * When a reply avatar loads, the reply adapter redraws on the main thread.
     */
    public class LoadReplyImageCallback implements SelnotiaLoadImageCallback {
        LbbsPostReplyInfo info = null;

        public LoadReplyImageCallback(LbbsPostReplyInfo info) {
            this.info = info;
        }

        @Override
        public void loadedImage(Bitmap bm) {
            if (info != null) {
                updateUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (replysAdapter != null) {
                            replysAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets a loaded bitmap as the view's background on the main thread; a null bitmap or view is
     * ignored.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback {
        View img = null;

        public LoadImageCallback(View imgTmp) {
            img = imgTmp;
        }

        @Override
        public void loadedImage(Bitmap bm) {
            if (img != null && bm != null) {
                final Drawable bmp = new MyBitmapDrawable(bm);
                updateUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        img.setBackgroundDrawable(bmp);
                    }
                });
            }
        }
    }

    /**
     * Reads longitude, latitude and address from preferences. A missing or unparsable coordinate
     * becomes 0.
     */
    void getLocInfo() {
        try {
            gps_lng = Double.parseDouble(SharedPrefUtils.getInstance().getLongitude());
        } catch (Exception ex) {
            gps_lng = 0;
        }
        try {
            gps_lat = Double.parseDouble(SharedPrefUtils.getInstance().getLatitude());
        } catch (Exception ex) {
            gps_lat = 0;
        }
        loc_addr = SharedPrefUtils.getInstance().getAddress();
        String pos_info = (loc_addr == null || loc_addr.equals("null") || loc_addr
                .length() < 3) ? "未知地点" : loc_addr;
        pos_info += "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + ","
                + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
    }

    String img_id = null;

    /**
     * False while a reply is being sent.
     */
    private boolean replyBtnFlag = true;

    /**
     * Opens the reply author's personal page with uid, name and avatar id.
     */
    public class UserPageListener implements View.OnClickListener{
        LbbsPostReplyInfo info = null;
        public UserPageListener ( LbbsPostReplyInfo info){
            this.info = info;
        }
        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(LbbsPostViewActivity.this, PersonalMainActivity.class);
            i.putExtra("user_id",info.uid);
            i.putExtra("name",info.user_name);
            i.putExtra("tx_id",info.tx_id);
            startActivity(i);
        }
    }

    /**
     * Closes the reply's menu popup, makes this reply the edit target and opens the edit dialog
     * with its text.
     */
    public class MyEditReplyListener implements View.OnClickListener {
        LbbsPostReplyInfo info = null;
        PopupWindow popupWindow;
        public MyEditReplyListener(LbbsPostReplyInfo info, PopupWindow popupWindow) {
            this.info = info;
            this.popupWindow = popupWindow;
        }
        @Override
        public void onClick(View v) {
            if (info != null) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                replyInfo = info;
                editReplyDialog(info.content);
            }
        }
    }

    /**
     * Closes the menu popup, sets the delete target and asks for confirmation before delPostReply.
     */
    public class MyDelReplyListener implements View.OnClickListener {
        LbbsPostReplyInfo info = null;
        PopupWindow popupWindow;
        public MyDelReplyListener(LbbsPostReplyInfo info, PopupWindow popupWindow) {
            this.info = info;
            this.popupWindow = popupWindow;
        }
        @Override
        public void onClick(View v) {
            if (info != null) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                replyInfo = info;
                new AlertDialog.Builder(LbbsPostViewActivity.this)
                        .setTitle("确定删除评论吗？")
                        .setMessage("删除后将无法恢复！")
                        .setPositiveButton("删除",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        delPostReply();
                                    }
                                }).setNegativeButton("取消", null).create().show();
            }
        }
    }



    /**
     * Players created for the post body, stopped together in onPause.
     */
    private List<AudioPlayLayout> audioList = new ArrayList<>();

    // 顶部商品大图：缩放后居中绘制并叠加渐变蒙层
    public class TopBitmapLoadCallBack<T extends View> extends BitmapLoadCallBack<T> {
        /**
         * Replaces the loaded cover with the screen-wide composed bitmap before it is shown.
         */
        @Override
        public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig displayConfig,
                BitmapLoadFrom loadFrom) {
            Bitmap overLayBitmap = getOverlayBitmap3(bitmap);
            setBitmap(container, overLayBitmap);
        }

        /**
         * On failure the library's fallback drawable is shown.
         */
        @Override
        public void onLoadFailed(T container, String uri, Drawable drawable, String toastMsg) {
            setDrawable(container, drawable);
        }

        /**
         * Draws the cover scaled to fit inside the top area, centered, on a screen-width canvas,
         * then paints a 3-color vertical gradient at alpha 60 over it.
         */
        public Bitmap getOverlayBitmap3(Bitmap bmp) {
            long start = System.currentTimeMillis();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int topImageHeight = getResources().getDimensionPixelSize(R.dimen.commodity_top_image_height);
            int beginColor = getResources().getColor(R.color.bg_start_color);
            int centerColor = getResources().getColor(R.color.bg_center_color);
            int endColor = getResources().getColor(R.color.bg_end_color);
            // The result is always screen width by the top-image dimension, whatever the source
            // size.
            Bitmap newBitmap = Bitmap.createBitmap(dm.widthPixels, topImageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            Shader mShader = new LinearGradient(0.0F, 0.0F, 0.0F, topImageHeight,
                    new int[]{beginColor, centerColor, endColor}, null, Shader.TileMode.CLAMP);
            paint.setShader(mShader);
            paint.setAlpha(60);
            // 10 px narrower than the screen, so the scaled picture leaves a margin.
            int maxPicWidth = dm.widthPixels - 10;
            int maxPicHeight = topImageHeight + 0;
            int oriWidth = bmp.getWidth();
            int oriHeight = bmp.getHeight();
            double widthScale = maxPicWidth * 1.0F / oriWidth;
            double heightScale = maxPicHeight * 1.0F / oriHeight;
            Matrix matrix = new Matrix();
            // Uses the smaller of the two scales so the whole picture fits. With a 1080 px screen,
            // 600 px height and an 800 by 800 image, the scales are 1.3375 and 0.75, giving 600 by
            // 600 drawn at x 240, y 0.
            if (!(widthScale < heightScale)) {
                widthScale = heightScale;
            }
            float scale = (float) widthScale;
            matrix.postScale(scale, scale);
            // Filtering is on, for smoother scaling.
            Bitmap oriScaleBitmap = Bitmap.createBitmap(bmp, 0, 0, oriWidth, oriHeight, matrix, true);
            int xOffset = (dm.widthPixels - oriScaleBitmap.getWidth()) / 2;
            int yOffset = (topImageHeight - oriScaleBitmap.getHeight()) / 2;
            canvas.drawBitmap(oriScaleBitmap, xOffset, yOffset, null);
            // The gradient covers the whole canvas, picture and margins alike.
            canvas.drawRect(new RectF(0.0F, 0.0F, dm.widthPixels, topImageHeight), paint);
            canvas.save(31);
            canvas.restore();
            oriScaleBitmap.recycle();
            long end = System.currentTimeMillis();
            LogUtils.e("overlayAmeliorate used time=" + (end - start));
            return newBitmap;
        }

        /**
         * Draws the overlay resource at alpha 90, then the cover scaled to the overlay height
         * minus 20 px, placed 10 px from the top and centered horizontally. A negative centering
         * offset is clamped to 0.
         */
        public Bitmap getOverlayBitmap2(Bitmap bmp) {
            long start = System.currentTimeMillis();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int topImageHeight = getResources().getDimensionPixelSize(R.dimen.commodity_top_image_height);
            float f = dm.widthPixels * 1.0F / topImageHeight;
            Bitmap overlayBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.top_area_overlay);
            int overlayBitmapWidth = overlayBitmap.getWidth();
            int overlayBitmapHeight = overlayBitmap.getHeight();
            Bitmap newBitmap = Bitmap.createBitmap(overlayBitmapWidth, overlayBitmapHeight, Bitmap.Config.ARGB_8888);
            int heightOffset = 10;
            int oriWidth = bmp.getWidth();
            int oriHeight = bmp.getHeight();
            // For an overlay 300 px high and a 560 px image the scale is 280 / 560 = 0.5.
            float oriScale = (overlayBitmapHeight - 20) * 1.0F / oriHeight;
            Matrix newMatrix = new Matrix();
            newMatrix.postScale(oriScale, oriScale);
            Bitmap oriScaleBitmap = Bitmap.createBitmap(bmp, 0, 0, oriWidth, oriHeight, newMatrix, true);
            oriScaleBitmap = oriScaleBitmap.copy(Bitmap.Config.ARGB_8888, true);
            oriWidth = oriScaleBitmap.getWidth();
            int widthOffset = (int) Math.ceil((overlayBitmapWidth - oriWidth) * 1.0F / 2.0F);
            if (widthOffset < 0) {
                widthOffset = 0;
            }
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            paint.setAlpha(90);
            canvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, paint);
            paint.setAlpha(90);
            canvas.drawBitmap(oriScaleBitmap, widthOffset, heightOffset, paint);
            canvas.save(31);
            canvas.restore();
            overlayBitmap.recycle();
            long end = System.currentTimeMillis();
            LogUtils.e("overlayAmeliorate used time=" + (end - start));
            return newBitmap;
        }

        /**
         * Blends the overlay resource and the cover pixel by pixel: 20 percent overlay and 80
         * percent cover for each channel, including alpha. The cover is scaled to the overlay
         * height and centered.
         */
        public Bitmap getOverlayBitmap(Bitmap bmp) {
            long start = System.currentTimeMillis();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int topImageHeight = getResources().getDimensionPixelSize(R.dimen.commodity_top_image_height);
            float f = dm.widthPixels * 1.0F / topImageHeight;
            Bitmap overlayBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.top_area_overlay);
            int overlayBitmapWidth = overlayBitmap.getWidth();
            int overlayBitmapHeight = overlayBitmap.getHeight();
            // RGB_565 keeps no alpha, so the blended alpha does not show in the result.
            Bitmap newBitmap = Bitmap.createBitmap(overlayBitmapWidth, overlayBitmapHeight, Bitmap.Config.RGB_565);
            int oriWidth = bmp.getWidth();
            int oriHeight = bmp.getHeight();
            float oriScale = overlayBitmapHeight * 1.0F / oriHeight;
            Matrix newMatrix = new Matrix();
            newMatrix.postScale(oriScale, oriScale);
            Bitmap oriScaleBitmap = Bitmap.createBitmap(bmp, 0, 0, oriWidth, oriHeight, newMatrix, true);
            oriWidth = oriScaleBitmap.getWidth();
            oriHeight = oriScaleBitmap.getHeight();
            int[] oriPixels = new int[oriWidth * oriHeight];
            int[] overlayPixels = new int[overlayBitmapWidth * overlayBitmapHeight];
            oriScaleBitmap.getPixels(oriPixels, 0, oriWidth, 0, 0, oriWidth, oriHeight);
            overlayBitmap.getPixels(overlayPixels, 0, overlayBitmapWidth, 0, 0, overlayBitmapWidth, overlayBitmapHeight);
            // Half the width difference, rounded up; columns outside the centered picture blend
            // with transparent white.
            int widthOffset = (int) Math.ceil((overlayBitmapWidth - oriWidth) * 1.0F / 2.0F);
            // 逐像素按 2:8 混合蒙层与原图
            for (int i = 0; i < overlayBitmapHeight; i++) {
                // For example overlay red 100 and cover red 200 give 20 + 160 = 180; results are
                // clamped to 0–255.
                for (int k = 0; k < overlayBitmapWidth; k++) {
                    int posOverLay = i * overlayBitmapWidth + k;
                    int pixColor = overlayPixels[posOverLay];
                    int pixR = Color.red(pixColor);
                    int pixG = Color.green(pixColor);
                    int pixB = Color.blue(pixColor);
                    int pixA = Color.alpha(pixColor);
                    int layColor;
                    if (k >= widthOffset && k < overlayBitmapWidth - widthOffset) {
                        int pos = i * oriWidth + (k - widthOffset);
                        layColor = oriPixels[pos];
                    } else {
                        layColor = 0xFFFFFF;
                    }
                    int layR = Color.red(layColor);
                    int layG = Color.green(layColor);
                    int layB = Color.blue(layColor);
                    int layA = Color.alpha(layColor);
                    int newR = (int) (pixR * 0.2F + layR * 0.8F);
                    int newG = (int) (pixG * 0.2F + layG * 0.8F);
                    int newB = (int) (pixB * 0.2F + layB * 0.8F);
                    layA = (int) (pixA * 0.2F + layA * 0.8F);
                    newR = Math.min(255, Math.max(0, newR));
                    newG = Math.min(255, Math.max(0, newG));
                    newB = Math.min(255, Math.max(0, newB));
                    int newA = Math.min(255, Math.max(0, layA));
                    overlayPixels[posOverLay] = Color.argb(newA, newR, newG, newB);
                }
            }
            // The blended pixels are written into the new bitmap in one call.
            newBitmap.setPixels(overlayPixels, 0, overlayBitmapWidth, 0, 0, overlayBitmapWidth, overlayBitmapHeight);
            long end = System.currentTimeMillis();
            LogUtils.e("overlayAmeliorate used time=" + (end - start));
            return newBitmap;
        }
    }
}
