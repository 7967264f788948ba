/*
 * Builds a settings screen from the huashuo_setting layout. onCreate wires each row's click to a
 * method of this class, then loads the stored user name, avatar id and login state from
 * db_handler. onResume reloads that state, so returning from the login or user-home screen
 * refreshes the header. The cache-clearing actions run their deletions inside a runnable started
 * through MyHandler, and post the loading popup and result toast through the shared handler field.
 * The update check tests network state before asking UpdateAppPopWin to compare versions.
 */
package selnotia.seldefen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.util.DelFileUTIL;
import com.eltevio.seldefen.util.FileIOUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.ImShopActivity;
import selnotia.basic.MoreInfoActivity;
import selnotia.basic.UserHomeActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.basic.UserRegistShareAppActivity;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.ImageNetUtils;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.FileIO;
import selnotia.util.MyHandler;
import selnotia.util.MyLog;
import selnotia.util.NetStatusUtil;
import selnotia.widget.LoadingPopWin;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.SystemTipsDialog;
import selnotia.widget.TitleLayout;
import selnotia.widget.UpdateAppPopWin;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class HuashuoSettingActivity extends SelnotiaBaseActivity{
    /**
     * Log tag passed to every MyLog.d call in this class.
     */
    public String tag = "HuashuoSettingActivity-TAG";

    ImageView logoView = null;
    TextView nameText = null;

    View userInfoArea = null;
    View appNews = null;
    View shareView = null;

    View checkUpdateView = null;
    View clearImgView = null;
    View clearAudioView = null;
    View userProtocolTips = null;
    CheckBox phoneDownImgBox = null;

    View moreInfoView = null;
    /**
     * Avatar image id; getTouxiang treats null or "0" as "no custom avatar" and shows the default
     * drawable instead.
     */
    String img_id = "0";

    TouxiangUtil txUtil = null;

    String userName;

    TitleLayout titleLayout = null;
    /**
     * Created while the activity is constructed, so runnables posted to it from the cache-clearing
     * jobs run on that thread's looper, where the popup and toasts are shown.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.huashuo_setting);

        txUtil = new TouxiangUtil(this);
        // Set before any avatar lookup so txUtil has a default image to fall back on.
        txUtil.DEFAULT_IMG_RES_ID = R.drawable.nm;

        initTitleArea();
        // initWidget must run before getUserInfoOldValue and initStatusCntFromCache, because those
        // use logoView, nameText, userInfoArea and appNews, which it assigns.
        initWidget();
        getUserInfoOldValue();
        initStatusCntFromCache();
    }
    void initTitleArea(){
        CustomTitleLayout custom_title_layout = (CustomTitleLayout)findViewById(R.id.custom_title_layout);	
        custom_title_layout.setTitleText("设置");
        titleLayout = (TitleLayout) findViewById(R.id.title_area);
        titleLayout.setTitle("  设置");
        // The user_start extra defaults to false, which hides the first title button and adds the
        // sliding-menu button; true shows the first button and no sliding-menu button.
        boolean bUserStart = getIntent().getBooleanExtra("user_start", false);
        if (bUserStart){
            titleLayout.setVisiable(true, false, true);
        }else{
            titleLayout.setVisiable(false, false, true);
        }
        // The refresh button rereads the stored user info without recreating the screen.
        titleLayout.setRefreshListener(new OnClickListener() {
            public void onClick(View v) {
                getUserInfoOldValue();
            }
        });
        if (!bUserStart){
            titleLayout.showSlidingMenuBtn();
        }
    }

    void initWidget(){
        logoView = (ImageView) findViewById(R.id.touxiang);
        nameText = (TextView) findViewById(R.id.name);

        userInfoArea = findViewById(R.id.user_info_area);

        shareView = findViewById(R.id.share);
        shareView.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                share();
            }
        });
        
        checkUpdateView = findViewById(R.id.check_update_area);
        checkUpdateView.setOnClickListener(new OnClickListener() {
            /*
             * 检查是否有新版本
             * */
            public void onClick(View v) {
                optUpdate();
            }
        });

        clearImgView = findViewById(R.id.clear_img_cache);
        clearImgView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clearImageCache();
            }
        });
        clearAudioView = findViewById(R.id.clear_audio_cache);
        clearAudioView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clearAudioCache();
            }
        });
        userProtocolTips = findViewById(R.id.user_protocol_tips);
        userProtocolTips.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SystemTipsDialog tipsdialog = SystemTipsDialog.getInstance(HuashuoSettingActivity.this);
                tipsdialog.showTips(getString(R.string.huashuo_user_protocol_tips),
                        "0", getString(R.string.huashuo_user_protocol));
            }
        });

        moreInfoView = findViewById(R.id.more_info_area);
        moreInfoView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                moreInfo();
            }
        });

        phoneDownImgBox = (CheckBox) findViewById(R.id.phone_down_img_checkbox);
        // The initial checked state comes from a fresh ImageNetUtils, while the click handler
        // below reads and writes the flag through txUtil.
        boolean bSeted = (new ImageNetUtils(this)).getDownNetImgFlag();
        phoneDownImgBox.setChecked(bSeted);
        OnClickListener downImgFlagClick = new OnClickListener() {
            public void onClick(View v) {
                // The click negates the flag read from txUtil instead of reading the checkbox's
                // own checked state.
                boolean bSeted = txUtil.getDownNetImgFlag();
                setDownImgFlag(!bSeted);
            }
        };
        phoneDownImgBox.setOnClickListener(downImgFlagClick);

        appNews = findViewById(R.id.app_news);
        // Hidden until showStatusCnt finds a newer version in the cached status.
        appNews.setVisibility(View.GONE);
    }

    void getUserInfoOldValue(){
        userName = db_handler.queryOnlyValue("user-name");
        // queryOnlyValue can return null; normalising to "" keeps setText from receiving null.
        userName = userName == null ? "" : userName;
        // ibg_udid is not declared here, so it is a field of the base activity; checkLogined reads
        // it again anyway.
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");

        img_id = db_handler.queryOnlyValue("user-img-id");

        // The header listener is replaced on every call, so its target always matches the login
        // state found at the last reload.
        if (checkLogined()){
            getTouxiang();
            nameText.setText(userName);
            userInfoArea.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(HuashuoSettingActivity.this,
                            UserHomeActivity.class);
                    startActivity(i);
                }
            });
        }else{
            logoView.setBackgroundResource(R.drawable.nm);
            nameText.setText(getString(R.string.user_unlogin_tips));
            userInfoArea.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(HuashuoSettingActivity.this,
                            UserLoginActivity.class);
                    startActivity(i);
                }
            });
        }
    }
    /**
     * Reports logged in only when login_phone is stored and equals ibg_udid. A missing login_phone
     * gives false. It also refreshes ibg_udid as a side effect.
     */
    boolean checkLogined(){
         String udid = db_handler.queryOnlyValue("login_phone");
         ibg_udid = db_handler.queryOnlyValue("ibg_udid");
         MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
         return udid != null && udid.equals(ibg_udid);
    }

    /**
     * For a real id, wraps whatever bitmap txUtil returns now and passes a LoadImageCallback that
     * replaces the background when a loaded bitmap arrives. For null or "0", uses the default
     * drawable.
     */
    void getTouxiang(){
        Drawable drawable = null;
        if (img_id != null && !img_id.equals("0")){
            drawable = new MyBitmapDrawable(txUtil.getBitmapFromImgid(img_id, new LoadImageCallback(logoView)));
        }else{
            drawable = getResources().getDrawable(R.drawable.nm);
        }
        if (drawable != null){
            logoView.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        getUserInfoOldValue();
    }

    /**
     * Receives a bitmap loaded later and sets it as the target view's background. It ignores a
     * null bitmap, so the earlier background stays.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback{
        View img = null;
        public LoadImageCallback(View i){
            img = i;
        }
        public void loadedImage(Bitmap bm) {
            if (img != null && bm != null){
                Drawable bmp = new MyBitmapDrawable(bm);
                img.setBackgroundDrawable(bmp);
            }
        }
    }

    void initStatusCntFromCache(){
        // Uses the status JSON already cached by HuashuoNotifyCenter rather than fetching it.
        JSONObject json = HuashuoNotifyCenter.getStatusJson(this);
        showStatusCnt(json);
    }
    /**
     * Shows appNews when the cached app_ver is greater than the integer in R.string.version; for
     * example, app_ver 12 against version "11" shows it. A missing key or a non-numeric version
     * throws, is caught and leaves appNews hidden, and a null json does nothing.
     */
    void showStatusCnt(JSONObject json){
        if (json != null){
            try{
                int app_ver = json.getInt("app_ver");
                MyLog.d(tag, "user-status-app-ver:"+app_ver);
                if (app_ver > Integer.parseInt(getString(R.string.version))){
                    appNews.setVisibility(View.VISIBLE);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows R.string.help_info in a plain dialog; the single button's empty listener just lets the
     * dialog close.
     */
    protected void showHelpInfo() {
        new AlertDialog.Builder(this).setTitle("帮助信息").setMessage(
                getResources().getString(R.string.help_info))
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Same single-button dialog, showing R.string.about_info.
     */
    protected void showAboutInfo() {
        new AlertDialog.Builder(this).setTitle("关于").setMessage(
                getResources().getString(R.string.about_info))
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Decodes a drawable resource within 1000x1000 bounds and writes it as a quality-100 JPEG to a
     * new file under the tmp_img directory. It returns that file's Uri. It returns null when
     * decoding fails, when the directory can't be obtained, or when writing throws; the last two
     * also show a toast.
     */
    Uri compressImg2TmpFile(int rid){
        ImageNetUtils imgUtil = new ImageNetUtils(this);

        // The bounds are set on this instance only, before decodeImageRes reads them.
        imgUtil.IMG_SHOW_WIDTH = 1000;
        imgUtil.IMG_SHOW_HEIGHT = 1000;
        Bitmap bmp = imgUtil.decodeImageRes(rid);
        Uri uri = null;
        if (bmp == null){
            return uri;
        }

        try{
            String ibgDir = FileIO.getSelnotiaPath(this, "tmp_img");
            if (ibgDir == null){
                Toast.makeText(this, "创建临时图片文件失败，请检测SD卡是否挂载！", Toast.LENGTH_SHORT).show();
                return uri;
            }

            String fileName = "tmp_" + System.currentTimeMillis();
            // createTempFile adds its own unique part to the timestamp prefix, so two calls in the
            // same millisecond still get distinct files.
            File tmpF = File.createTempFile(fileName, ".jpg", new File(ibgDir));
            fileName = tmpF.getName();

            FileOutputStream fileOut = new FileOutputStream(tmpF);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
            uri = Uri.fromFile(tmpF);
        }catch(Exception ex){
            MyLog.d(tag, ""+ex.getLocalizedMessage());
            Toast.makeText(this, "压缩图片失败，原因："+(ex == null ? "null":ex.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
        }

        return uri;
    }
    /**
     * Opens the share screen with share_app set to true.
     */
    void shareFriend(){
        String body = getResources().getString(R.string.share_friend_info);
        Intent i = new Intent(this, UserRegistShareAppActivity.class);
        i.putExtra("share_app", true);
        startActivity(i);
    }
    /*
     * 分享给朋友们
     * */
    void shareShop(){
        // Sends R.string.share_shop_info as plain text through a system chooser, with a fixed
        // subject line.
        String body = getResources().getString(R.string.share_shop_info);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain"); 
        
        Uri imgUri = compressImg2TmpFile(R.drawable.ic_launcher);
        intent.putExtra(Intent.EXTRA_SUBJECT, "话说是个不错的应用，分享给朋友哦");
        intent.putExtra(Intent.EXTRA_TEXT, body); 
        startActivity(Intent.createChooser(intent, "分享给朋友"));   
    }


    /**
     * Deletion starts only when the confirm dialog's button 1 is pressed. It clears the common
     * image cache and the WH32 image cache and deletes the reduce folder. Success is reported if
     * either of the first two clears returns true; the folder deletion's outcome is not checked.
     */
    void clearImageCache(){
        final LoadingPopWin loadingWin = LoadingPopWin.getInstance(this, null);
        MyAlertDialog.getInstance(this)
        .setTitle("确定清除图片缓存？").setMessage(getResources().getString(R.string.clear_cache_tips))
        .setBtnLisenter(1, new OnClickListener() {
            public void onClick(View v) {
                (new MyHandler(new Runnable() {
                    public void run() {
                            // The loading popup is shown through handler rather than directly from
                            // this runnable, so it runs on handler's looper.
                            handler.postDelayed(new Runnable(){
                                public void run(){
                                    loadingWin.showLoading();
                                }
                            },10);
                            // Both results are final so the posted runnable below can read them
                            // after the deletions finish.
                            final boolean bRet = FileIO.getInstance(HuashuoSettingActivity.this).clearCommImageCache();
                            final boolean bRet1 = FileIO.getInstance(HuashuoSettingActivity.this).clearImageWH32Cache();
                            //删除压缩图片的文件夹
                            DelFileUTIL.delFolder(FileIOUtils.createReduceDir());

                            handler.postDelayed(new Runnable(){
                                public void run(){
                                    MyLog.d(tag, "clear image cache:"+bRet+" and clean imgWH32:" + bRet1);
                                    if (bRet || bRet1){
                                        Toast.makeText(HuashuoSettingActivity.this, "清除缓存成功！", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(HuashuoSettingActivity.this, "清除缓存失败！", Toast.LENGTH_SHORT).show();
                                    }
                                    loadingWin.closeDialog();
                                }
                            },10);
                    }
                })).start();
            }
        })
        .show();
    }
    /**
     * Same confirm-then-clear flow as clearImageCache, but the toast depends on the single
     * audio-cache result.
     */
    void clearAudioCache(){
        final LoadingPopWin loadingWin = LoadingPopWin.getInstance(this, null);
        MyAlertDialog.getInstance(this)
        .setTitle("确定清除语音缓存？").setMessage(getResources().getString(R.string.clear_audio_cache_tips))
        .setBtnLisenter(1, new OnClickListener() {
            public void onClick(View v) {
                (new MyHandler(new Runnable() {
                    public void run() {
                            handler.postDelayed(new Runnable(){
                                public void run(){
                                    loadingWin.showLoading();
                                }
                            },10);
                            final boolean bRet = FileIO.getInstance(HuashuoSettingActivity.this).clearCommAudioCache();

                            handler.postDelayed(new Runnable(){
                                public void run(){
                                    if (bRet){
                                        Toast.makeText(HuashuoSettingActivity.this, "清除缓存成功！", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(HuashuoSettingActivity.this, "清除缓存失败！", Toast.LENGTH_SHORT).show();
                                    }
                                    loadingWin.closeDialog();
                                }
                            },10);
                    }
                })).start();
            }
        })
        .show();
    }

    /**
     * Opens MoreInfoActivity.
     */
    void moreInfo(){
        Intent i = new Intent(this, MoreInfoActivity.class);
        startActivity(i);
    }
    
    /**
     * Opens ImShopActivity.
     */
    void imShop(){
        Intent i = new Intent(this, ImShopActivity.class);
        startActivity(i);
    }

    /**
     * Sharing goes through shareFriend, not shareShop.
     */
    void share() {
        shareFriend();
    }

    /**
     * Writes the flag through txUtil, the same object the checkbox click reads from, so repeated
     * clicks alternate the stored value.
     */
    void setDownImgFlag(boolean flag) {
        txUtil.setDownNetImgFlag(flag);
    }

    /**
     * With no network, offers a button that opens the system wireless settings. Otherwise it
     * passes the inherited asyn field to UpdateAppPopWin and compares against the integer in
     * R.string.version, which must parse or parseInt throws.
     */
    void optUpdate() {
        int networkState = NetStatusUtil.getNetworkState(this);
        if (-1 == networkState) {// -1：无网络
            // 提示对话框
            MyAlertDialog.getInstance(this).setTitle("无法联网")
                    .setMessage("无法联网，请设置网络连接")
                    .setBtnLisenter("设置", 1,
                            new OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(intent);
                                }
                            }).show();
        } else {
            new UpdateAppPopWin(asyn).checkUpdate(Integer.parseInt(getString(R.string.version)));
        }
    }
}
