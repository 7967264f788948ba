/*
 * Activity form that creates a huashuo channel from a logo, a name, a description, an optional
 * audio clip and three check boxes, then posts it to the server. The title refresh button, the
 * create button and the retry view each run checkLogined and then createHuashuoPd. That method
 * validates the input, reads the stored location and sends the request. The HTTP callback stores
 * the reply in retJson and posts mUpdateResults, which runs dealResult. img_id is set by the
 * upload dialog's listener, and bLoading blocks a second request while one is pending. On success
 * the new channel is cached, a list refresh is broadcast, and the activity finishes and opens the
 * channel's card list.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.util.MyLog;
import selnotia.widget.AudioTextRecord;
import selnotia.widget.CSShareLayout;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class CreatePindaoActivity extends SelnotiaBaseActivity implements CSShareLayout.CSShareLinsenter {

    public String tag = "PindaoHuashuoCreatorActivity-TAG";

    ImageView logoImg = null;
    EditText nameText = null;
    EditText descText = null;

    AudioTextRecord audioRecord = null;

    View createBtn = null;

    /**
     * Index i of kBoxIds matches kStatus[i], kStatusFlag[i] and kStatusVal[i]. The first two
     * arrays are sized from kBoxIds.length, so a new box id also needs its own bit value in
     * kStatusVal.
     */
    int[] kBoxIds = new int[]{
            R.id.nm_status,
            R.id.img_status,
            R.id.audio_status,
    };

    CheckBox kStatus[] = new CheckBox[kBoxIds.length];
    /**
     * Kept in step with each check box by its listener and read when the request is built.
     */
    boolean kStatusFlag[] = new boolean[kBoxIds.length];

    // bit values combined into k_status for each checked box
    int kStatusVal[] = new int[]{
            1, 2, 4,
    };

    /**
     * "0" or null means no logo has been uploaded yet: checkInputVal rejects it and getLogoImg
     * shows defaultImg.
     */
    String img_id = "0";

    /**
     * Filled by checkInputVal and reused by dealResult to describe the new channel once the server
     * replies.
     */
    String name = null;
    String desc = null;
    String gps_lng = "0";
    String gps_lat = "0";

    String loc_addr = null;

    Drawable defaultImg = null;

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
     * Set when a request is sent and cleared by mUpdateResults after the reply is handled, so
     * repeated taps send one request.
     */
    boolean bLoading = false;
    JSONObject retJson = null;

    final Handler updateUiHandler = new Handler();
    /**
     * dealResult runs before bLoading is cleared and the spinner is hidden. On success dealResult
     * has already called finish by the time these two lines run.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            dealResult();
            bLoading = false;
            loading.setVisibility(View.GONE);
        }
    };

    /**
     * Key of the nested bundle written by onSaveInstanceState and read back in onActivityResult.
     */
    String huashuo_pd_creator_key = "huashuo.pindao.creator";

    MyAlertDialog mTxDialog = null;
    ImageUploadLayout imgUploadLayout = null;

    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.pindao_huashuo_creator);

        this.savedInstanceState = savedInstanceState;

        // imgUtil is built before pindaoCache because the cache constructor takes it. checkLogined
        // runs last, so a logged-out user sees the login prompt as soon as the form opens.
        imgUtil = new CommCutImgUtil(this, 200, 200);
        defaultImg = getResources().getDrawable(R.drawable.shop_service_g_1);

        pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false, null, null);
        pindaoParser = new PindaoInfoParser(this);

        initTitleArea();

        initWidget();

        checkLogined();
    }

    @Override
    public PortalInfo getPortalInfo() {
        // The portal lookup is keyed by the current title text, so changing the title set in
        // initTitleArea also changes what this returns.
        return CSInnerPage.getPortalInfo(titleLayout.getTitle());
    }

    void initTitleArea() {
        titleLayout = (TitleLayout) findViewById(R.id.title_area);
        titleLayout.setTitle("创建话说频道");
        titleLayout.setShareListener(this);
        titleLayout.setVisiable(true, true, true);
        titleLayout.setRefreshListener(new OnClickListener() {
            public void onClick(View v) {
                if (checkLogined()) {
                    createHuashuoPd();
                }
            }
        });
    }

    void initWidget() {
        logoImg = (ImageView) findViewById(R.id.logo);
        nameText = (EditText) findViewById(R.id.name);
        descText = (EditText) findViewById(R.id.desc);

        audioRecord = (AudioTextRecord) findViewById(R.id.text_record);
        // ibg_udid is read here before checkLogined refreshes it from SharedPrefUtils at the end
        // of onCreate.
        audioRecord.setInitInfo(new AudioTextRecord.InitParamInfo(ibg_udid, "huashuo_pindao_creator", false, true));
        logoImg.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showUploadLogoDialog();
            }
        });

        createBtn = findViewById(R.id.create);
        createBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (checkLogined()) {
                    createHuashuoPd();
                }
            }
        });

        // pos is a final copy of i for the listener to capture. Each box is reset to unchecked,
        // which matches the false defaults of kStatusFlag.
        for (int i = 0; i < kBoxIds.length; ++i) {
            final int pos = i;
            kStatus[i] = (CheckBox) findViewById(kBoxIds[i]);
            kStatus[pos].setChecked(false);
            kStatus[pos].setVisibility(View.VISIBLE);
            kStatus[pos].setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    kStatusFlag[pos] = isChecked;
                }
            });
        }

        loading = (LinearLayout) findViewById(R.id.loading);
        loadText = (TextView) findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView) findViewById(R.id.ret_info);

        // The retry view sits in the failure area that dealResult shows, and it resends the same
        // form.
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (checkLogined()) {
                    createHuashuoPd();
                }
            }
        });
    }

    void getLocInfo() {
        gps_lng = SharedPrefUtils.getInstance().getLongitude();
        gps_lat = SharedPrefUtils.getInstance().getLatitude();

        loc_addr = SharedPrefUtils.getInstance().getAddress();

        // A null address, the literal text "null", or one shorter than three characters is
        // replaced. For example, "AB" becomes "未知地点".
        loc_addr = ((loc_addr == null) || (loc_addr.equals("null") || loc_addr.length() < 3)) ? "未知地点" : loc_addr;
    }

    /**
     * Checks run in a fixed order: the logo, then a name of at least 2 characters, then a
     * description of at least 10 characters. The first failure shows its dialog and returns false
     * without checking the rest. name and desc are captured even when validation fails.
     */
    boolean checkInputVal() {
        boolean ret = false;

        name = nameText.getText().toString();
        desc = descText.getText().toString();

        if (img_id == null || img_id.equals("0")) {
            (new AlertDialog.Builder(this))
                    .setMessage("图标不能为空，请点击“图标”上传")
                    .setNegativeButton("重新上传", null).create().show();
        } else if (name == null || name.length() < 2) {
            (new AlertDialog.Builder(this))
                    .setMessage("错误的名称，须为2个字以上")
                    .setNegativeButton("重新输入", null).create().show();
        } else if (desc == null || desc.length() < 10) {
            (new AlertDialog.Builder(this))
                    .setMessage("错误的文字介绍，须为10个字以上")
                    .setNegativeButton("重新输入", null).create().show();
        } else {
            ret = true;
        }

        return ret;
    }

    void createHuashuoPd() {
        // bLoading is tested first, so a pending request short-circuits before any validation
        // dialog can appear.
        if (!bLoading && checkInputVal()) {
            bLoading = true;
            getLocInfo();

            loading.setVisibility(View.VISIBLE);
            loadResultView.setVisibility(View.GONE);

            // OR of the bit values of the checked boxes. For example, the first and third boxes
            // checked gives 1 | 4 = 5, and none checked sends 0.
            int k_status = 0;
            for (int i = 0; i < kStatusVal.length; ++i) {
                if (kStatusFlag[i]) k_status |= kStatusVal[i];
            }

            HttpAsyn asyn = new HttpAsyn(db_handler);
            // The trailing arguments are key/value pairs. The callback touches no views: it stores
            // the JSON and posts mUpdateResults through updateUiHandler.
            asyn.getJsonByPostFunc(
                    R.string.pindao_huashuo_create_url,
                    new HttpAsynCallback() {

                        public void dealWithData(JSONObject json) {
                            retJson = json;
                            updateUiHandler.post(mUpdateResults);
                        }
                    },
                    "uid", ibg_udid, "name", name, "desc", desc, "img_id", img_id, "k_status", k_status,
                    "audio_id", audioRecord.getAudioId(), "audio_len", audioRecord.getAudioLen(),
                    "gps_lng", gps_lng, "gps_lat", gps_lat, "loc_addr", loc_addr
            );
        }
    }

    void dealResult() {
        JSONObject json = retJson;
        try {
            // A null reply or a false "ret" shows the failure area with the server's "msg" when
            // present. If a key is missing, getString throws and the catch only prints the trace,
            // leaving the views as they were.
            if (json == null || !json.getBoolean("ret")) {
                String msg = (json != null) ? ("原因:" + json.getString("msg")) : "";
                retText.setText("创建失败！" + msg);
                loadResultView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, "创建成功", Toast.LENGTH_LONG).show();
                loading.setVisibility(View.GONE);

                // A local PindaoInfo is built from the reply id and the submitted fields, so the
                // cache can show the new channel before the list is reloaded. The "kind" param
                // holds the channel name.
                PindaoInfo pInfo = new PindaoInfo();
                pInfo.id = json.getString("id");
                pInfo.img = null;
                pInfo.img_id = img_id;

                pInfo.kind = "huashuo_pd";
                pInfo.title = name;
                pInfo.title = name;

                pInfo.param = pindaoParser.parsePindaoInfo(pInfo);

                pInfo.param.put("create_time", System.currentTimeMillis() / 1000);
                pInfo.param.put("lng", gps_lng);
                pInfo.param.put("lat", gps_lat);
                pInfo.param.put("kind", name);
                pInfo.param.put("label", 0);
                pInfo.param.put("user_num", 0);

                // The channel is put at the head of the cache and the cached list is marked
                // invalid. The broadcast then tells listening screens to refresh.
                pindaoCache.addHeaderPindaoInfo(pInfo);
                pindaoCache.invalidPindaoList(null);

                String PINDAO_ACTION = getString(R.string.pindao_list_need_refresh);
                Intent intent = new Intent(PINDAO_ACTION);
                intent.putExtra("op", "refresh");
                sendBroadcast(intent);

                // The card list is opened with the server-assigned id as kind_id. finish is called
                // before startActivity, but both still run.
                Intent i = new Intent(CreatePindaoActivity.this, LbbsMainCardListActivity.class);
                i.putExtra("kind_id", json.getString("id"));
                i.putExtra("kind", name);

                finish();
                startActivity(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    boolean checkLogined() {
        // ibg_udid is refreshed on every call, so later requests use the stored udid. A user
        // counts as logged in when the stored user name is non-empty.
        ibg_udid = SharedPrefUtils.getInstance().getsUdid();

        boolean bRet;
        String uname = SharedPrefUtils.getInstance().getUserName();
        if (uname == null || uname.length() <= 0) {
            (new AlertDialog.Builder(this)).setTitle("请先登录帐号")
                    .setMessage(getResources().getString(R.string.not_login_info2))
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(CreatePindaoActivity.this, LoginActivity.class);
                            // Request code 1 stays below the >100 branch of onActivityResult, so
                            // returning from login does not reopen the logo dialog.
                            startActivityForResult(intent, 1);
                        }
                    }).create().show();
            // Returns at once while the dialog is still showing, so the caller does not wait for
            // the login to finish.
            bRet = false;
        } else bRet = true;
        return bRet;
    }

    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        MyLog.d(tag, "onActivityResult: req:" + requestCode + " ret:" + resultCode + " intent:" + data);

        // A request code above 100 with no upload layout means the activity was recreated while an
        // image request was out. The dialog is reopened and img_id and the audio are restored from
        // the saved bundle. With no saved bundle, img_id becomes null and audio_len becomes 0,
        // which checkInputVal treats as no logo.
        if (requestCode > 100 && imgUploadLayout == null) {
            showUploadLogoDialog();

            if (savedInstanceState != null) {
                MyLog.d(tag, "get info from savedInstanceState!");
                Bundle bundle = savedInstanceState.getBundle(huashuo_pd_creator_key);
                if (bundle == null) bundle = new Bundle();

                img_id = bundle.getString("img_id");
                String audio_id = bundle.getString("audio_id");
                long audio_len = bundle.getLong("audio_len");
                audioRecord.setContent("", audio_id, audio_len);
            } else {
                MyLog.d(tag, "savedInstanceState is null");
            }
        }

        // Only successful results reach the upload layout; cancelled picks are dropped here.
        if (resultCode == Activity.RESULT_OK && imgUploadLayout != null) {
            imgUploadLayout.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onSaveInstanceState( Bundle outState ) {
        MyLog.d(tag, "into onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Saves the uploaded logo id and the recorded audio so that onActivityResult can restore
        // them after recreation.
        Bundle bundle = new Bundle();

        bundle.putString("img_id", img_id);
        bundle.putString("audio_id", audioRecord.getAudioId());
        bundle.putLong("audio_len", audioRecord.getAudioLen());


        outState.putBundle(huashuo_pd_creator_key, bundle);
    }

    /* 上传频道图标 */
    void showUploadLogoDialog() {
        // A dialog that is already open is left alone. Otherwise a fresh ImageUploadLayout
        // replaces the field, which onActivityResult forwards image results to.
        if (mTxDialog == null || !mTxDialog.isShowing()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            final String host = getResources().getString(R.string.shop_service_host);
            final String save_tx_url = getResources().getString(R.string.user_save_tx_url);
            imgUploadLayout = new ImageUploadLayout(this);
            imgUploadLayout.setInitInfo(ibg_udid, ImageUploadLayout.MIDDLE_IMG, this, null, ibg_udid + "_huashuopd");
            imgUploadLayout.setDropScale(1, 1);
            imgUploadLayout.setUploadListener(new ImageUploadLayout.ImgUploadListener() {
                @Override
                public void uploadImgCompleted( boolean bRet, String msg, String img_id ) {
                    //已经上传到服务器，只需要保存Id;
                    if (bRet) {
                        // On success the returned id is kept, the preview is refreshed and the
                        // dialog is closed. On failure the dialog stays open so the user can try
                        // again.
                        CreatePindaoActivity.this.img_id = img_id;
                        getLogoImg();
                        mTxDialog.dismiss();
                    } else {
                        Toast.makeText(CreatePindaoActivity.this, "图片上传失败！" + msg, Toast.LENGTH_SHORT).show();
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

    void getLogoImg() {
        Drawable d = null;
        if (img_id == null || img_id.equals("0")) {
            d = defaultImg;
        } else {
            // getCommBmp may return a bitmap at once; LoadImageCallback updates logoImg again when
            // the image finishes loading.
            d = new MyBitmapDrawable(imgUtil.getCommBmp(img_id, new LoadImageCallback(logoImg)));
        }
        if (d != null) {
            logoImg.setBackgroundDrawable(d);
        }
    }

    /**
     * Sets the loaded bitmap as the view's background and ignores a null bitmap or view.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback {
        View img = null;

        public LoadImageCallback( View imgTmp ) {
            img = imgTmp;
        }

        @Override
        public void loadedImage( Bitmap bitmap ) {
            if (img != null && bitmap != null) {
                Drawable bitmapDrawable = new MyBitmapDrawable(bitmap);
                img.setBackgroundDrawable(bitmapDrawable);
            }
        }
    }
}
