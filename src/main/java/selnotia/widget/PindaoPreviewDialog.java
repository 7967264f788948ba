/*
 * Extends MyAlertDialog to preview a channel identified by kind_id. It requests preview data
 * through NetApi and shows a loading view, then either the channel's details or an error message
 * with a refresh control. The user can join the channel, which stores it in PindaoInfoCacher,
 * saves it and broadcasts a list refresh. The user can also open LbbsMainCardListActivity through
 * the "查看" button or by tapping the top view. getInstance sets the id and kind, and the first load
 * runs 50 ms later on NetApi's handler. Closing through closeDialog stops any audio playing.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import org.json.JSONObject;

public class PindaoPreviewDialog extends MyAlertDialog implements NetApi.NetApiListener{
    
public static String tag = "PindaoPreviewDialog-TAG";
    public Context context;
    
    NetApi netApi = null;
    String kind_id = null;
    String kind = null;
    
    View topView = null;
    ImageView logoView = null;
    TextView nameText;
    TextView descText;
    AudioPlayMiniLayout audioPlay = null;
    View joinView = null;
    TextView postNumText;
    TextView replyNumText;
    TextView jiaNumText;
    
    Drawable defaultImg = null;
    
    String img_id = null;
    
    View loading = null;
    TextView loadText = null;
    
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    
    PindaoInfoCacher pindaoCache = null;
    CommCutImgUtil commImgUtil = null;

    SelnotiaDb db_handler = null;
    String ibg_udid = null;
    
    /**
     * init runs twice. It first runs from MyAlertDialog's constructor as an override, but the
     * fields declared here with "= null" are reset after super() returns, discarding that run's
     * work. The explicit call is the one that leaves netApi, topView and the other fields set.
     */
    public PindaoPreviewDialog(Context context) {
        super(context);
	init(context);
    }//! Comstructor
    public PindaoPreviewDialog(Context context, int theme) {
        super(context, theme);
	init(context);
    }
    public PindaoPreviewDialog(Context context, boolean cancelable,
                               OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
	init(context);
    }

    /**
     * Reached from the back key and from every DialogClick button. It stops audio before
     * dismissing.
     */
    @Override public void closeDialog() {
	stopPlay();
        dismiss();
    }//! closeDialog

    public static PindaoPreviewDialog getInstance(Context context, String id, String kind) {
        PindaoPreviewDialog dialog = new PindaoPreviewDialog(context, R.style.CustomProgressDialog);
        dialog.setInitInfo(id, kind);
        return dialog;
    }//! getInstance
    
    /**
     * The load is posted 50 ms later on netApi's handler rather than run inline. netApi must
     * already exist, which init guarantees. initBbsInfo uses the id and kind set here, and then
     * the network request is issued.
     */
    public void setInitInfo(String id, String kind) {
        this.kind_id = id;
        this.kind = kind;

        netApi.updateUiHandler.postDelayed(new Runnable(){
                public void run() {
                    initBbsInfo();
                    getPreviewInfo();
                }
            }, 50);
    }//! setInitInfo

    void stopPlay() {
	if(audioPlay != null) {
	    audioPlay.stopPlay();
	}
    }//! stopPlay 关闭播放

    @Override 
        void init(Context c) {
        super.init(c);
        context = c;
        commImgUtil = new CommCutImgUtil(context, 400, 400);
        db_handler = new SelnotiaDb(context);
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        
        netApi = new NetApi(db_handler);

	// The base class's key listener is replaced below with one that behaves the same and calls the
	// override closeDialog.
	setCancelable(true);
	super.setScrollViewCanScroll(true);
	super.setTitle(context.getString(R.string.preview_tips));

        //! 监听返回按键
	this.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    boolean ret = false;
                    if (keyCode == 4 &&
                        event.getAction() == KeyEvent.ACTION_UP &&
                        !event.isCanceled()) {
                        closeDialog();
                        ret = true;
                    }

                    return ret;
                }
            });

	initTopView();
	// Goes through MyAlertDialog's override, so the message text is removed and the top view
	// becomes the sized content.
	setContentView(topView);

        //! 按钮监听器
        super.setBtnLisenter("查看", 1, new View.OnClickListener(){
                public void onClick(View arg0) {
                    look();
                    dismiss();
                }
            });

        // Opens the channel like the button does, but this listener is not wrapped in DialogClick,
        // so only dismiss runs afterwards.
        topView.setOnClickListener(new View.OnClickListener(){
                public void onClick(View arg0) {
                    look();
                    dismiss();
                }
            });
        
    }//! init 
    
    /**
     * Opens the channel screen with the current kind_id and kind, and passes 0 for user_num and
     * label.
     */
    void look() {
        //! 跳转到频道内置界面
        Intent i = new Intent(context, LbbsMainCardListActivity.class);
        i.putExtra("kind_id", kind_id);
        i.putExtra("kind", kind);
        i.putExtra("user_num", 0);
        i.putExtra("label", 0);
        context.startActivity(i);
    }//! look

    /**
     * The top area's height is 80% of the screen width, for example 864 px on a 1080 px screen.
     * SCREEN_WIDTH is looked up first only while it is still not positive and the context is an
     * Activity.
     */
    void initTopView() {
        if (ScreenUtil.SCREEN_WIDTH <= 0 && context instanceof Activity) {
            ScreenUtil.getScreenWidth((Activity) context);
        }
        topView = LayoutInflater.from(context).inflate(R.layout.lbbs_preview, null);
        View topArea = topView.findViewById(R.id.top_area);
        int dstH = (int)(ScreenUtil.SCREEN_WIDTH * 0.80);
        if (topArea.getLayoutParams() != null) {
            topArea.getLayoutParams().height = dstH;
        } else {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dstH);
            topArea.setLayoutParams(p);
        }
	initPInfoWidget();
	loading = topView.findViewById(R.id.loading);
	loadText = (TextView)topView.findViewById(R.id.loadText);
	loadResultView = topView.findViewById(R.id.load_result);
	retText = (TextView)topView.findViewById(R.id.ret_info);
	refreshView = topView.findViewById(R.id.refresh);

	// Re-sends the same preview request. preLoad then shows the loading view again and hides the
	// error panel.
	refreshView.setOnClickListener(new View.OnClickListener(){
                public void onClick(View arg0) {
                    getPreviewInfo();
                }
            });
    }//! initTopView

    void initPInfoWidget() {
        if (topView != null) {
            logoView = (ImageView)topView.findViewById(R.id.bbs_logo);
            nameText = (TextView)topView.findViewById(R.id.name);
            joinView = topView.findViewById(R.id.join);
            
            if (joinView != null) {
                joinView.setOnClickListener(joinListener);
            }
            descText = (TextView)topView.findViewById(R.id.desc);
            postNumText = (TextView)topView.findViewById(R.id.post_num);
            replyNumText = (TextView)topView.findViewById(R.id.reply_num);
            jiaNumText = (TextView)topView.findViewById(R.id.jia_num);
            audioPlay = (AudioPlayMiniLayout)topView.findViewById(R.id.audio_play);
        }
    }//! initPInfoWidget

    /**
     * A non-negative isJiaed result for this id under the "huashuo_pd" kind hides the join button.
     * Otherwise the button is shown. A null kind shows as the text "null".
     */
    void initBbsInfo() {
        //!@brief 初始化频道信息部件
        
        pindaoCache = new PindaoInfoCacher(context, null, commImgUtil, false, null, null);
        nameText.setText("" + kind);
        
        if (pindaoCache.isJiaed(kind_id, "huashuo_pd") >= 0) {
            joinView.setVisibility(View.GONE);
        } else {
            joinView.setVisibility(View.VISIBLE);
        }
    }//! initBbsInfo
    
    /**
     * Joining proceeds only if both addPindaoInfo and invalidPindaoList return true. Only then
     * does it toast, save the list to the network, hide the button and broadcast the refresh
     * action named in resources with op=refresh. img_id is whatever the last preview response set,
     * and null before any response arrives.
     */
    View.OnClickListener joinListener = new View.OnClickListener(){
            public void onClick(View arg0) {
                if (pindaoCache != null) {
                    PindaoInfo info = new PindaoInfo();
                    info.id = kind_id;
                    info.img_id = img_id;
                    info.kind = "huashuo_pd";
                    info.title = kind;
                    boolean bRet = pindaoCache.addPindaoInfo(info);
                    if (bRet) {
                        bRet = pindaoCache.invalidPindaoList(null);
                    }
                    if (bRet) {
                        Toast.makeText(context, context.getString(R.string.lbbs_join_success), Toast.LENGTH_SHORT).show();
                        pindaoCache.savePindaoListToNetWork();
                        joinView.setVisibility(View.GONE);

                        String PINDAO_ACTION = context.getResources().getString(R.string.pindao_list_need_refresh);
                        Intent i = new Intent(PINDAO_ACTION);
                        i.putExtra("op", "refresh");
                        context.sendBroadcast(i);
                    }
                }
            }//! onClick
        };//! joinListener

    /**
     * This dialog registers itself as the NetApi listener before each request, so preLoad,
     * processResult and updateUi below receive the results.
     */
    public void getPreviewInfo() {
        MyLog.d(tag, "into getTips!");
        netApi.setListener(this);
        //!@brief 通过网络获取频道预览信息
        netApi.postApi(R.string.bbs_preview, new Object[] {"id", kind_id});
    }//! getPreviewInfo

    @Override 
        public void preLoad() {
        loading.setVisibility(View.VISIBLE);
        loadResultView.setVisibility(View.GONE);
    }//! preLoad

    /**
     * Fills the widgets from the response and always returns true, whether or not any fields could
     * be read.
     */
    @Override 
        public boolean processResult(JSONObject json) {
        setBbsInfoWidget(json);
        return true;
    }

    @Override 
        public boolean updateUi(JSONObject json) {
        //!@brief 更新界面
        loading.setVisibility(View.GONE);
        try {
            // Nothing is left to do on success, because processResult has already filled the
            // widgets. A null response or ret false shows the error panel, with the server's msg
            // when present. A missing ret key throws, is caught, and leaves the error panel
            // hidden.
            if (json != null && json.getBoolean("ret")) {
            } else {
                String s = "";
                if (json != null) {
                    s = "原因：" + json.getString("msg");
                }
                retText.setText("无法获取频道信息！" + s);
                loadResultView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
            
        return true;
    }//! updateUi

    /**
     * Looks bbs_logo up again in the dialog's window. A null response or an img_id of "0" uses
     * defaultImg. Otherwise getCommBmp returns a bitmap to show now, and LoadLogoCallback replaces
     * it once the image has loaded.
     */
    void getLogoImg(JSONObject pJson) {
        //!@brief 获取并设置频道logo
        logoView = (ImageView)findViewById(R.id.bbs_logo);
        MyLog.d(tag, "lbbs-logo img-id:" + img_id + " logo-view:" + logoView);
        Drawable drawable = null;
        if (pJson == null || img_id.equals("0")) {
            drawable = defaultImg;
        } else {
            Bitmap bmp = commImgUtil.getCommBmp(img_id, new LoadLogoCallback(logoView));
            drawable = new MyBitmapDrawable(bmp);
        }

        if (drawable != null) {
            logoView.setBackgroundDrawable(drawable);
        }
    }//! getLogoImg

    /**
     * The keys kind, user_num, audio_id, audio_len and img_id are required: the first missing one
     * aborts the rest, including the logo. pm and creator are optional, default to -1 and false,
     * and are only logged. post_num, reply_num and desc have their own try block, so if they are
     * missing, the fields already set stay in place.
     */
    void setBbsInfoWidget(JSONObject pJson) {
        //!@brief 设置预览部件
        MyLog.d(tag, "into setBbsInfoWidget!");
        
        if (pJson != null) {
            try {
                nameText.setText("" + pJson.getString("kind"));
                jiaNumText.setText(pJson.getString("user_num") + "关注");
                //!语音控件
                int audioId = pJson.getInt("audio_id");
                long audioLen = pJson.getLong("audio_len");
                audioPlay.setAudioInfo("" + audioId, audioLen);
                if (audioLen > 0) {
                    audioPlay.stopPlay();
                }
                
                img_id = pJson.getString("img_id");
                
                getLogoImg(pJson);

                int pm = -1;
                boolean creator = false;
                try{
                    pm = pJson.getInt("pm");
                } catch(Exception ex) {
                    //! do nothing here!
                }

                try {
                    creator = pJson.getBoolean("creator");
                } catch(Exception ex) {
                }

                MyLog.d(tag, "pm:" + pm + " creator:" + creator);
                
                try{
                    int postNum = pJson.getInt("post_num");
                    int replyNum = pJson.getInt("reply_num");
                    String desc = pJson.getString("desc");
                    descText.setText("" + desc);
                    replyNumText.setText(replyNum + "参与");
                    postNumText.setText(postNum + "主题");
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }//! setBbsInfoWidget 设置预览部件
    
    //!@brief 载入logo图片的回调类
    public class LoadLogoCallback implements SelnotiaLoadImageCallback {
        View img = null;
        public LoadLogoCallback(View imgTmp) {
            img = imgTmp;
        }
                    
        public void loadedImage(Bitmap bm) {
            if (img == null || bm == null) {
                //! do nothing
            } else {
                Drawable bmp = new MyBitmapDrawable(bm);
                img.setBackgroundDrawable(bmp);
            }
        }//! loadedImage
    }//! LoadLogoCallback

}
