/*
 * Lets the user write and send a new post to a channel: a subject, a text or recorded-audio body,
 * and an "nm" checkbox flag. onCreate reads kind and kind_id from the launching intent, builds the
 * widgets, restores any saved draft, loads the channel list in the background and checks the
 * login. newPost checks the login and the fields, fills the GPS fields and submits through
 * HttpAsyn. The callback stores retJson and posts mUpdateMyCardResults to the UI handler, which
 * either opens LbbsPostViewActivity or shows the failure text with a retry view. Channel choice
 * goes through SelectPinDaoActivity (request code 88) and its static selectPindao map, and leaving
 * with content offers to save a local draft.
 */
package selnotia.dfmh;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.lbbs.LbbsFormat;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoTjPdUtil;
import com.seldefen.app.common.BackTask;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.SharedSaveUtil;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.AudioTextRecord;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Both listener interfaces are implemented with empty or constant bodies, so audio play events and
 * channel image changes cause no action here.
 */
public class DFMHNewPostActivity extends SelnotiaBaseActivity
  implements AudioPlayLayout.AudioPlayListener,PindaoInfoCacher.ImageChangeLisenter {

  public static String tag = "LbbsNewPostActivity-TAG";

  View newPostBtn = null;
  View rootView = null;

  EditText subjectText = null;
  EditText choseChannelET;
  CheckBox nmStatusBox = null;
  /**
   * Mirrors the checkbox and is sent as "yes" or "no" in the nm_post form field.
   */
  boolean nmStatusPost = false;
  AudioTextRecord textRecord = null;
  View audioArea = null;
  String audioId = null;
  long audioLen = 0;

  SharedSaveUtil saveUtil = null;
  LinearLayout loading = null;
  TextView loadText = null;
  View loadResultView = null;
  TextView retText = null;
  View refreshView = null;
  TitleSimpleLayout titleLayout = null;
  /**
   * Guards against overlapping submits: newPost sets it and mUpdateMyCardResults clears it on the
   * UI thread.
   */
  boolean bLoading = false;
  /**
   * Hands the server reply from the HTTP callback to the UI runnable; it may be null, which
   * dealWithNewCircleResult treats as failure.
   */
  JSONObject retJson = null;
  AlertDialog builder;

  /**
   * Created when the activity is constructed, so posts to it run on the main thread where the
   * views may be touched.
   */
  final Handler updateUiHandler = new Handler();
  String kind = null;
  String kind_id = null;
  String subject;
  String content;
  /**
   * Stay 0 until getLocInfo fills them from the application object or the stored last fix.
   */
  double gps_lng,gps_lat;
  double gps_lng2,gps_lat2;
  String loc_addr;
  /**
   * Static, so it outlives a single instance; once set, later fallbacks to the stored location no
   * longer show the toast.
   */
  static boolean bCheckLocFlag=false;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.dfmh_new_post);

    Intent intent = getIntent();
    if( intent != null ) {
      kind_id  = intent.getStringExtra("kind_id");
      kind    = intent.getStringExtra("kind");
    }

    // Draft storage section; holds the keys audio_id, audio_len, context and subject written by
    // saveTextNotEmpty.
    saveUtil = new SharedSaveUtil(this,getString(R.string.user_new_post_edit_sec));

    // Order matters: restoreTextNotEmpty writes into subjectText and textRecord, and PinDaoInfo
    // writes into choseChannelET, so the widgets must exist first.
    initWidget();
    initTitleArea();
    initAudioWiget();
    restoreTextNotEmpty();
    PinDaoInfo();
    checkLogined();
  }

  void initWidget(){
    rootView = findViewById(R.id.root_view);

    choseChannelET = (EditText)findViewById(R.id.post_chose_channel_et);
    // TYPE_NULL keeps the soft keyboard from opening; the field only acts as a button that opens
    // the channel picker.
    choseChannelET.setInputType(InputType.TYPE_NULL);      //禁止输入键盘弹出
    choseChannelET.setOnClickListener(choseChannelListener);

    subjectText = (EditText)findViewById(R.id.subject);

    newPostBtn = findViewById(R.id.new_post_btn);
    newPostBtn.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
        newPost();
      }
    });

    nmStatusBox = (CheckBox)findViewById(R.id.nm_status);
    nmStatusBox.setChecked(false);

    nmStatusBox.setVisibility(View.VISIBLE);
    nmStatusBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          nmStatusPost = isChecked;
        }
      });

    loading = (LinearLayout)findViewById(R.id.loading);
    loadText = (TextView)findViewById(R.id.loadText);
    loadResultView = (View)findViewById(R.id.load_result);
    retText = (TextView)findViewById(R.id.ret_info);

    // Retry after a failed submit; it runs the same checks and request as the post button.
    refreshView = (View)findViewById(R.id.refresh);
    refreshView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          newPost();
        }
      });
  }

  void initTitleArea() {
    titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
    // If the intent carried no "kind" extra, string concatenation puts the text "null" in the
    // title.
    titleLayout.setTitle(kind+">>"+getString(R.string.lbbs_new_post));
    titleLayout.setOPListener(new View.OnClickListener() {
        @Override
          public void onClick(View v) {
          newPost();
        }
      });
    titleLayout.setVisiable(true,true);
    // The back arrow always shows the exit dialog, unlike onBackPressed, which first checks for
    // content.
    titleLayout.setRetListener(new View.OnClickListener() {
        @Override
          public void onClick(View v) {
          showExitDialog();
        }
      });
    titleLayout.setVisiable(true,true);
  }

  /*AudioPlayLayout.audioPlayListener's method*/
  public boolean onPrePlay(AudioPlayLayout context) {
    return false;
  }
  /*AudioPlayLayout.audioPlayListener's method*/
  public void onPlayCompleted(
                              boolean bPreStartSuccess,
                              String audio_id,
                              AudioPlayLayout context) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 88 is the channel picker; its result is read from SelectPinDaoActivity's static map
    // rather than from the returned Intent.
    if(requestCode==88&&resultCode==88)
    {
      kind_id = SelectPinDaoActivity.selectPindao.get("selectPindaoId");
      String selectPindao = SelectPinDaoActivity.selectPindao.get("selectPindao");
      choseChannelET.setText(selectPindao);
    }
    MyLog.d(tag,"onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);

    // Request codes above 100 with no upload layout yet just reopen the image upload dialog.
    if( requestCode > 100 &&
        textRecord.getImgUploadWidget()
        .getImgUploadLayout() == null ) {
      textRecord.getImgUploadWidget().showUploadDialog();
    }

    // Result code 88 differs from RESULT_OK (-1), so picker returns never reach this forwarding
    // branch.
    if( resultCode == RESULT_OK &&
        textRecord.getImgUploadWidget()
        .getImgUploadLayout() != null ) {
      textRecord.getImgUploadWidget()
        .getImgUploadLayout().onActivityResult(
                                               requestCode,resultCode,data);
      textRecord.getImgUploadWidget().showUploadDialog();
      /*
        NOTE : 上传图片后 再次显示对话框
      */
    }
  }

  void initAudioWiget() {
    textRecord = (AudioTextRecord)findViewById(R.id.text_record);

    textRecord = (AudioTextRecord)findViewById(R.id.text_record);
    textRecord.setInitInfo( new AudioTextRecord.InitParamInfo
                            (ibg_udid,"post",true,false));
    textRecord.initImgUploadWidget(this);
  }

  /*检查是否输入了信息*/
  public  boolean isTextNotEmpty () {
    // True when any one of subject, valid audio or text is present; for example an empty subject,
    // audio id "0" with length 5, and empty text gives false.
    String audio_id = textRecord.getAudioId();
    String context = textRecord.getText();

    if( subjectText.getText().length() > 0 ) return true;

    // Audio counts only when the id is numeric, not "0" and has positive length; "0" is the same
    // value used to reset the recorder after a post.
    if( MyFormat.isNumber(audio_id) &&
        textRecord.getAudioLen() > 0 &&
        (!audio_id.equals("0")) )
      return true;

    if( context.length() > 0 ) return true;

    return false;
  }

  /*保存未提交的信息*/
  public void saveTextNotEmpty () {
    // Writes all four keys even when they are empty, replacing any earlier draft.
    String audio_id = textRecord.getAudioId();
    String context = textRecord.getText();

    saveUtil.setSaveVal("audio_id",audio_id);
    saveUtil.setSaveVal("audio_len",textRecord.getAudioLen());
    saveUtil.setSaveVal("context",context);
    saveUtil.setSaveVal("subject",subjectText.getText().toString());
  }

  /*清除保存的信息*/
  public void  clearSaveInfo () {
    saveUtil.removeVal("audio_id");
    saveUtil.removeVal("audio_len");
    saveUtil.removeVal("context");
    saveUtil.removeVal("subject");
  }

  /*还原上次未提交的信息*/
  public void restoreTextNotEmpty ()  {
    // A missing subject comes back as null and is turned into "" before setText; the audio and
    // text go to the recorder in one setContent call.
    String audio_id = saveUtil.getSaveVal("audio_id");
    long audio_len = saveUtil.getSaveLongVal("audio_len");
    String context =  saveUtil.getSaveVal("context");
    String subject = saveUtil.getSaveVal("subject");

    textRecord.setContent(context,audio_id,audio_len);

    if(subject == null) subject = "";
    subjectText.setText(subject);
  }

  /*显示退出对话框*/
  void showExitDialog() {

    // Save stores the draft and closes, keep editing has an empty handler, and leave removes the
    // draft and closes.
    MyAlertDialog.getInstance(DFMHNewPostActivity.this)
      .setTitle("确定离开吗？")
      .setMessage("您编辑有内容，是否保存为草稿（存放在您的手机中），"+
                  "方便下次继续编辑使用")
      .setBtnLisenter("保存",1,new View.OnClickListener(){
          @Override
          public void onClick(View v) {
            saveTextNotEmpty();
            finish();
          }
        })
      .setBtnLisenter("继续编辑",2,new View.OnClickListener(){
          @Override
          public void onClick(View v) {
          }
        })
      .setBtnLisenter("离开",4,new View.OnClickListener(){
          @Override
          public void onClick(View v) {
            clearSaveInfo();
            finish();
          }
        })
      .show();
  }

  @Override
  public void onBackPressed() {
    // Without content the default back action runs and any older draft stays in storage.
    if( isTextNotEmpty() ) {
      showExitDialog();
    } else {
      super.onBackPressed();
    }
  }

  boolean getAndCheckWidgetVal() {
    // Copies the widget values into the fields that newPost sends, so it must run before the
    // request is built.
    subject = subjectText.getText().toString();
    content = textRecord.getText().toString();
    audioId = textRecord.getAudioId();
    audioLen = textRecord.getAudioLen();

    // Returns true only if the subject passes checkSubect and either valid audio exists or the
    // text passes checkContent; for example subject "ab", empty text, audio id "12", length 3
    // passes on the audio alone.
    if( ! LbbsFormat.checkSubect(subject)){
    MyAlertDialog.getInstance(this).setTitle("话题格式错误").setMessage("必须为两个字符以上").show();
  }
    else if( ! ( MyFormat.isNumber(audioId)
                  && (!audioId.equals("0")) &&
                  audioLen > 0) &&
        ! LbbsFormat.checkContent(content)) {
  MyAlertDialog.getInstance(this).setTitle("话题内容不能为空").setMessage("必须为两个字符以上").show();
  } else {
  return true;
  }
    return false;
  }

  void newPost() {
    // Short-circuit order: when not logged in, the field checks are skipped so their dialogs do
    // not stack on the login dialog.
    if( ! checkLogined() ||
        ! getAndCheckWidgetVal() ) return;
    // Runs before the request so gps_lng, gps_lat and loc_addr hold current values.
    getLocInfo();

    // Taps made while a request is pending are ignored without feedback.
    if( !bLoading ) {
      bLoading = true;
      loading.setVisibility(View.VISIBLE);
      loadResultView.setVisibility(View.GONE);
      HttpAsyn asyn = new HttpAsyn(db_handler);
      // The callback only stores the reply and hands it to the main-thread handler, because the
      // result handling updates views.
      asyn.getJsonByPostFunc(R.string.new_post_plus_url, new HttpAsynCallback() {
          @Override
          public void dealWithData(JSONObject info) {
            retJson = info;
            updateUiHandler.post(mUpdateMyCardResults);
          }
        }, new Object[]{
          "uid", ibg_udid,
          "subject", subject,
          "kind_id", kind_id,
          "content", content,
          "gps_lng", gps_lng,
          "gps_lat", gps_lat,
          "addr", loc_addr,
          "img_id", "0",
          "xid", audioId,
          "xlen", audioLen,
          "xkind", "audio",
          "nm_post",nmStatusPost?"yes":"no"
        });
    }
  }

  /**
   * Clears bLoading after handling the result, so the retry view can start a new request.
   */
  final Runnable mUpdateMyCardResults = new Runnable() {
      public void run() {
        dealWithNewCircleResult();
        bLoading = false;
        loading.setVisibility(View.GONE);
      }
    };

  /**
   * Success needs a non-null reply with "ret" true; a missing "ret" or "post_id" throws, is
   * printed, and leaves the screen unchanged.
   */
  void dealWithNewCircleResult(){
    JSONObject json = retJson;
    String msg = "";
    try {
      if (json != null && json.getBoolean("ret")) {
        Toast.makeText(DFMHNewPostActivity.this, "发表成功！", Toast.LENGTH_SHORT).show();
        textRecord.setContent("","0",0);
        subjectText.setText("");

        // Writing the emptied widgets and then removing the keys leaves no draft behind after a
        // successful post.
        saveTextNotEmpty();
        clearSaveInfo();
        finish();
        // The subject and content extras come from the fields copied before the request, not from
        // the widgets just cleared.
        Intent i = new Intent(this,LbbsPostViewActivity.class);
        i.putExtra("post_id",json.getString("post_id"));
        i.putExtra("kind",kind);
        i.putExtra("kind_id",kind_id);
        i.putExtra("uid",ibg_udid);
        String userName = db_handler.queryOnlyValue("user-name");
        if( userName == null ) userName = "";
        i.putExtra("user_name",userName);
        i.putExtra("subject",subject);
        i.putExtra("simple",content);
        startActivity(i);
      } else {
        if (json != null)
          msg = "原因：" + json.getString("msg");
        retText.setText("发表失败！" + msg);
        loadResultView.setVisibility(View.VISIBLE);
      }
    } catch( Exception ex ) { ex.printStackTrace(); }
  }

  public void onPause(){
    super.onPause();
    // Stops any audio playback when the screen leaves the foreground.
    textRecord.getAudioPlay().stopPlay();
  }

/*检查登录状态*/
  boolean checkLogined() {

    // Logged in means the stored login_phone is non-null and equal to ibg_udid; this also
    // refreshes ibg_udid, which newPost sends as uid.
    String udid = db_handler.queryOnlyValue("login_phone");
    ibg_udid = db_handler.queryOnlyValue("ibg_udid");

    MyLog.d(tag,"udid:"+udid+" ibg_udid:"+ibg_udid);

    if (udid == null || !udid.equals(ibg_udid)) {
      // Confirm opens UserLoginActivity with request code 1; cancel closes this screen.
      MyAlertDialog.getInstance(DFMHNewPostActivity.this)
        .setTitle("请先登录帐号")
        .setMessage("登录后才可以发表话题")
        .setBtnLisenter("确定", 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(DFMHNewPostActivity.this, UserLoginActivity.class);
              startActivityForResult(intent, 1);
            }
          })
        .setBtnLisenter("取消", 4, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
          })
        .show();

      return false;
    }

    return true;
  }


  /**
   * Each read is in its own try, so a missing or non-Double value (a null unboxing throws) leaves
   * that field at its earlier value.
   */
  void getLocInfo() {

    SelnotiaApplication app = (SelnotiaApplication) getApplication();

    try {
      gps_lng = (Double)app.get("gps_lng");
    } catch( Exception ex ) {
      MyLog.d(tag,""+(ex!=null ? ex.getLocalizedMessage() : "null"));
    }

    try {
      gps_lat = (Double)app.get("gps_lat");
    } catch( Exception ex ) {
      MyLog.d(tag,""+(ex!=null ? ex.getLocalizedMessage() : "null"));
    }

    try {
      loc_addr = (String)app.get("loc_addr");
    } catch( Exception ex ) {
      MyLog.d(tag,""+(ex!=null ? ex.getLocalizedMessage() : "null"));
    }
  // Falls back to the stored last fix when the coordinates are near zero, for example lng 0.05 and
  // lat 0.04 sum to 0.09.
  if(Math.abs(gps_lng)+Math.abs(gps_lat) < 0.1) {
    MyLog.d(tag, "from the selnotiaDb  get last gps_info!");

    String str_lng = db_handler.queryOnlyValue("gps_lng");
    String str_lat = db_handler.queryOnlyValue("gps_lat");

    double d_lng = 0,d_lat = 0;

    if (MyFormat.isDouble(str_lng)) {
      d_lng = Double.parseDouble(str_lng);
    } else d_lng = 0;

    if (MyFormat.isDouble(str_lat)) {
      d_lat = Double.parseDouble(str_lat);
    } else d_lat = 0;

    // This address is kept even when the coordinate strings are missing, so it may be null in the
    // request.
    loc_addr = db_handler.queryOnlyValue("loc_addr");

    // The coordinates are replaced only when both strings exist.
    if (str_lng != null &&
        str_lat != null) {
      gps_lng = d_lng;
      gps_lat = d_lat;

      // An address must not be the text "null" and must have at least three characters, otherwise
      // "未知地点" is used.
      loc_addr = (loc_addr != null && (!loc_addr.equals("null"))
                  && loc_addr.length() >= 3) ?
        loc_addr : "未知地点";

      // d_lng and d_lat fall back to 0 when the stored text is not a number; this message rounds
      // them to 2 places.
      String pre_gpsInfo = (loc_addr + "(" +
                            MyFormat.getDoubleScaleVal(d_lng, 2)
                            + "," + MyFormat.getDoubleScaleVal(d_lat, 2) + ")");

      if(!bCheckLocFlag) Toast.makeText(this,"GPS定位较慢，使用上次的定位数据："+pre_gpsInfo,Toast.LENGTH_LONG).show();
      bCheckLocFlag = true;
    }
  }

    String locInfo = (loc_addr != null && (!loc_addr.equals("null")) && loc_addr.length() >= 3) ? loc_addr : "未知地点";

    String gpsInfo = (locInfo + "(" +
                      MyFormat.getDoubleScaleVal(gps_lng, 3)
                      + "," + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")");
}

  /**
   * PinDaoInfo switches emOpFlag from INTO_ADD to INTO_TAB.
   */
  public enum OP_KIND {
    INTO_PD,
    INTO_PD2,
    INTO_ADD,
    INTO_TAB
  }

  PindaoTjPdUtil tjpd;
  public String pindaoId = null;
  PindaoInfoParser pindaoParser = null;
  PindaoInfoCacher pindaoCache = null;
  ArrayList<PindaoInfo> list = null;
  ArrayList<PindaoInfo> huashuoPdList = null;

  CommCutImgUtil imgUtil = null;
  NetApi netApi2 = null;
  NetApi cacheApi = null;
  NetApi api = null;
  NetApi tjApi = null;

  OP_KIND emOpFlag = OP_KIND.INTO_ADD;
  OP_KIND emOpFlag2 = OP_KIND.INTO_TAB;

  /**
   * Creates the NetApi helpers, then runs a BackTask: the first runnable loads the cached channel
   * list into list and the static picker list and asks for a fresh list, the second filters list
   * for "huashuo_pd" and updates the channel field on the UI handler.
   */
  public void PinDaoInfo(){
    emOpFlag = OP_KIND.INTO_TAB;
    netApi2 = new NetApi(db_handler);
    api  = new NetApi(db_handler);
    api.setProcessDataOnThread(true);

    cacheApi = new NetApi(db_handler);
    tjApi = new NetApi(db_handler);

    imgUtil = new CommCutImgUtil(DFMHNewPostActivity.this,120,120);

    new BackTask(new Runnable(){
        public void run(){
          imgUtil.DEFAULT_IMG = imgUtil.
            decodeImageRes(R.drawable.chanel_picture_nature);
          pindaoParser = new PindaoInfoParser(DFMHNewPostActivity.this);
          pindaoCache = new PindaoInfoCacher(cacheApi,db_handler,imgUtil,true,loadPindaoListCallback,DFMHNewPostActivity.this);
          pindaoCache.setShowToast(false);//图片等下载成功时不进行提示
          list = pindaoCache.getPindaoListFromCache();
          SelectPinDaoActivity.pindaoList = list;
          pindaoCache.getNewPindaoList();
        }},new Runnable(){
          public void run(){
            // Reads list set by the first runnable; if it is still null, getDataByType returns an
            // empty list.
            huashuoPdList = getDataByType("huashuo_pd");

            SelectPinDaoActivity.pindaoList = huashuoPdList;

            uiUpdateHandle.post(new Runnable(){
                public void run(){
                  boolean hasPindao = huashuoPdList != null && !huashuoPdList.isEmpty();
                  if (hasPindao) {
                    // Only the title key is preset; kind_id keeps the intent value until the
                    // picker returns.
                    SelectPinDaoActivity.selectPindao.put("selectPindao", huashuoPdList.get(0).title);
                  }
                  // With no matching channel the field shows a prompt to pick one.
                  choseChannelET.setText( hasPindao ? (huashuoPdList.get(0).title) : "请选择频道");
                }});
          }}).execute();
    }

  /**
   * Returns a new, never-null list of entries whose kind equals k; a null k becomes "null" through
   * the concatenation.
   */
  public ArrayList<PindaoInfo> getDataByType(String k) {
    ArrayList<PindaoInfo> ret = new ArrayList<PindaoInfo>();

    for(int i = 0;list != null && i < list.size();i++) {
      PindaoInfo p = list.get(i);

      if(("" + k).equals(p.kind)) {
        ret.add(p);
      }
    }
    return ret;
  }

  /**
   * Field initializer, so it exists before PinDaoInfo's background task posts to it.
   */
  final Handler uiUpdateHandle = new Handler();

  /**
   * The network-refresh callback does nothing, so a fresh channel list is not applied to this
   * screen.
   */
  PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback =
    new PindaoInfoCacher.LoadNetworkPindaoListCallback() {
      public void loadFinished(ArrayList<PindaoInfo> alist) {
      }
    };

  public void imageChanged(PindaoInfo info) {

  }

/*主题与频道：频道选择功能*/
  private View.OnClickListener choseChannelListener = new View.OnClickListener() {
    public void onClick(View v) {
      if (v == choseChannelET) {
        Intent intent = new Intent();
        intent.setClass(DFMHNewPostActivity.this, SelectPinDaoActivity.class);
        // Request code 88 pairs with the check in onActivityResult.
        startActivityForResult(intent, 88);
        overridePendingTransition(R.anim.dialog_enter, 0);
      }

    }
  };
}
