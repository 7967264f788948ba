/*
 * Edits an existing board post: the post id, subject, body text and audio clip arrive in the
 * launching intent and prefill the subject field and the AudioTextRecord widget. Submitting (or
 * the retry view) checks login, copies and validates the widget values, then sends them through
 * HttpAsyn; the callback stores the JSON reply and posts a runnable to a main-thread Handler,
 * which finishes the activity on success or shows the failure reason. The bLoading flag spans that
 * round trip so a second submit is ignored until the reply is handled. Leaving with any subject,
 * text or audio present asks for confirmation first, and a set of helpers can save, restore or
 * clear a draft in SharedSaveUtil.
 */
package selnotia.lbbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.EmojiParser;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.SharedSaveUtil;
import selnotia.widget.AudioTextRecord;
import selnotia.widget.EmojiInputLayout;

import org.json.JSONObject;

public class LbbsPostEditActivity extends SelnotiaBaseActivity{
    public static String tag="LbbsPostEditActivity-TAG";
    /**
     * uid is the post author's user id (sent as "user_id"), while ibg_udid is the device id read
     * from preferences (sent as "uid").
     */
    String uid
        ,ibg_udid
        ,loc_addr
        ,post_id
        ,subject,content
        ,kind
        ,kind_id;
    
    double gps_lat,gps_lng;
    static boolean bCheckLocFlag=false;
    View newPostBtn=null;
    EditText subjectText=null;
    AudioTextRecord textRecord=null;
    
    String audioId=null;
    long audioLen=0;
    EmojiParser parser=null;
    EmojiInputLayout emojiInput=null;
    
    
    LinearLayout loading=null;
    TextView loadText=null;
    View loadResultView=null;
    TextView retText=null;
    View refreshView=null;
    
    
    SharedSaveUtil saveUtil=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.new_post);
        
        ibg_udid=SharedPrefUtils.getInstance().getsUdid();
        
        Intent intent=getIntent();
        if(intent!=null){
            post_id=intent.getStringExtra("post_id");
            
            audioId=intent.getStringExtra("audio_id");
            // A missing audio_len extra defaults to 0, which later counts as no audio.
            audioLen=intent.getLongExtra("audio_len", 0L);
            uid=intent.getStringExtra("uid");
            
            subject=intent.getStringExtra("subject");
            content=intent.getStringExtra("content");
            kind=intent.getStringExtra("kind");
        }
        
        // Draft values are kept in a preferences section named by a string resource.
        saveUtil
            =new SharedSaveUtil(this,getString(R.string.user_new_post_edit_sec));
        
        // Widgets are bound before the audio widget and title use the intent values; the login
        // check runs last and only shows a dialog if no user name is stored.
        initWidget();
        initAudioWiget();
        initTitleArea();
        checkLogined();
    }
    
    void initWidget(){
      subjectText=(EditText)findViewById(R.id.subject);
      newPostBtn=(View)findViewById(R.id.new_post_btn);
      
      // A missing subject extra shows as the text "null" because of string concatenation.
      subjectText.setText(""+subject);
      
      newPostBtn.setOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            editPost();
        }
          
      });
      
      loading=(LinearLayout)findViewById(R.id.loading);
      loadText=(TextView)findViewById(R.id.loadText);
      loadResultView=findViewById(R.id.load_result);
      retText=(TextView)findViewById(R.id.ret_info);
      refreshView=findViewById(R.id.refresh);
      // The retry view resubmits with the current field values.
      refreshView.setOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            editPost();
        }
          
      });
      
      
    }
    
    /**
     * True if a subject is typed, or a usable clip exists (numeric id other than "0" with length
     * above 0), or body text exists; e.g. empty fields with clip "123" of length 5 still count as
     * content.
     */
    public boolean isTextNotEmpty(){
        boolean ret=false;
        String tmpAudioId=textRecord.getAudioId();
        String context=textRecord.getText();
        
        ret=(subjectText.getText().length()>0
            || (MyFormat.isNumber(tmpAudioId)
                && textRecord.getAudioLen()>0
                && !tmpAudioId.equals("0"))
               || context.length()>0
            );
        
        return ret;
    }
    
    /**
     * The draft helpers share the four keys audio_id, audio_len, context and subject, so save,
     * restore and clear must stay in step.
     */
    public void saveTextNotEmpty(){
        String tmpAudioId=textRecord.getAudioId();
        String context=textRecord.getText();
        
        saveUtil.setSaveVal("audio_id", tmpAudioId);
        saveUtil.setSaveVal("audio_len", textRecord.getAudioLen());
        saveUtil.setSaveVal("context", context);
        saveUtil.setSaveVal("subject", subjectText.getText().toString());
    }
    
    public void clearSaveInfo(){
        saveUtil.removeVal("audio_id");
        saveUtil.removeVal("audio_len");
        saveUtil.removeVal("context");
        saveUtil.removeVal("subject");
    }
    
    public void restoreTextNotEmpty(){
        String tmpAudioId=saveUtil.getSaveVal("audio_id");
        long tmpAudioLen=saveUtil.getSaveLongVal("audio_len");
        String context=saveUtil.getSaveVal("context");
        String subject=saveUtil.getSaveVal("subject");
        
        textRecord.setContent(context,tmpAudioId,tmpAudioLen);
        // A missing saved subject becomes empty text rather than "null".
        subjectText.setText((subject==null)?"":subject);
    }
    
    /**
     * The positive button finishes the activity; the neutral one only dismisses the dialog.
     */
    void showExitDialog(){
        new AlertDialog.Builder(this)
        .setTitle("确定离开吗？")
        .setMessage("您编辑有内容，如离开将会丢失您编辑纪录")
        .setPositiveButton("离开", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
            
        })
        .setNeutralButton("取消",null)
        .create().show();
    }
    
    @Override
    public void onBackPressed(){
        if(isTextNotEmpty()){
            showExitDialog();
        }else{
            super.onBackPressed();
        }
    }
    
    public void onActivityResult(int req,int ret,Intent itt){
        MyLog.d(tag, "onActivityResult: req:"+req+" ret:"+ret+" intent:"+itt);
        // Request codes above 100 belong to image upload; if its layout is gone the upload dialog
        // is reopened. The login request uses code 1, so it never takes this branch.
        if(req>100
           && textRecord.getImgUploadWidget().getImgUploadLayout()==null){
            textRecord.getImgUploadWidget().showUploadDialog();
        }
        
        // Successful results are handed to the live upload layout before its dialog is shown
        // again.
        if(ret==Activity.RESULT_OK
                && textRecord.getImgUploadWidget().getImgUploadLayout()!=null
           ){
            textRecord.getImgUploadWidget()
                    .getImgUploadLayout().onActivityResult(req, ret, itt);
            
            textRecord.getImgUploadWidget().showUploadDialog();
        }
    }
    
    void initAudioWiget(){
        textRecord=(AudioTextRecord)findViewById(R.id.text_record);
        textRecord=(AudioTextRecord)findViewById(R.id.text_record);
        textRecord
            .setInitInfo(
                         new AudioTextRecord.InitParamInfo(ibg_udid,"post"
                                           ,true,false));
        
        textRecord.initImgUploadWidget(this);
        
        LogUtils.setLogOff(false);
        
        LogUtils.e(""+content);
        // Prefills the recorder with the body text and clip passed in the intent.
        textRecord.setContent(content,audioId,audioLen);
    }
    
    void initTitleArea(){
        View titleView=findViewById(R.id.title_area);
        
        if(titleView!=null){
            titleView.setVisibility(View.VISIBLE);
        }
        
        View retBtn=findViewById(R.id.ret_btn);
        TextView titleTextV
            =(TextView)findViewById(R.id.inner_title);
        
        if(titleTextV!=null){
            // The title uses the subject from the intent, so a missing extra shows "null".
            titleTextV.setText(subject+">>"+getString(R.string.lbbs_edit_post));
        }
        
        if(retBtn!=null){
            retBtn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    showExitDialog();
                }
                
            });
        }
        
        
    }
    
    /**
     * Fields are overwritten from the widgets before any check, even when validation fails. The
     * subject is checked first; a usable clip then makes the post valid without body text, and
     * only otherwise must the text pass checkContent. Each failure shows its own dialog and
     * returns false.
     */
    boolean getAndCheckWidgetVal(){
        boolean ret=false;
        
        subject=subjectText.getText().toString();
        content=textRecord.getText();
        
        audioId=textRecord.getAudioId();
        audioLen=textRecord.getAudioLen();
        
        if(!LbbsFormat.checkSubect(subject)){
            new AlertDialog.Builder(this)
            .setTitle("标题格式错误")
                    .setMessage("必须为两个字符以上！")
                    .setPositiveButton("确定", null)
                    .create().show();
        }else if(MyFormat.isNumber(audioId)
                 && !audioId.equals("0")
                 && audioLen>0){      
            ret=true;
        }else if(!LbbsFormat.checkContent(content)){
            new AlertDialog.Builder(this)
            .setTitle("文字内容不能为空")
                    .setMessage("必须为两个字符以上！")
                    .setPositiveButton("确定", null)
                    .create().show();
        }else{
            ret=true;
        }
        
        return ret;
    }
    
    public void onPause(){
        super.onPause();
        // Stops clip playback whenever the activity leaves the foreground.
        textRecord.getAudioPlay().stopPlay();
    }
    
    /**
     * Set when a request starts and cleared by the UI runnable, so taps in between send nothing.
     */
    boolean bLoading=false;

    void editPost(){
        // Short-circuit order matters: the login dialog can appear first, then validation dialogs,
        // and only then is the loading flag checked.
        if(checkLogined() && getAndCheckWidgetVal() && !bLoading){
            bLoading=true;
            loading.setVisibility(View.VISIBLE);
            loadResultView.setVisibility(View.GONE);
            
            HttpAsyn asyn=new HttpAsyn(db_handler);
            asyn.getJsonByPostFunc(
                                        R.string.edit_post_plus_url
                                       ,new HttpAsynCallback(){
                                        @Override
                                        public void dealWithData(JSONObject jobj) {
                                                // The reply is stored in a field and handled through
                                                // the Handler, which was created with the activity
                                                // and so runs the runnable on the main thread where
                                                // views may be changed.
                                                retJson=jobj;
                                                
                                                updateUiHandler
                                                    .post(mUpdateMyCardResults);
                                        }
                                           }
                                           ,new Object[]{"post_id",post_id
                                                         ,"uid",ibg_udid
                                                         ,"user_id",uid
                                                         ,"subject",subject
                                                         ,"content",content
                                                         ,"xid",audioId
                                                         ,"xlen",audioLen
                                                         ,"xkind","audio"
                                                });
        
        }
    }
    JSONObject retJson=null;
    
    final Handler updateUiHandler=new Handler();
    final Runnable mUpdateMyCardResults=new Runnable(){
        
        public void run(){
            // bLoading is cleared and the spinner hidden even if result handling throws, because
            // dealWithResult catches its own exceptions.
            dealWithResult();
            bLoading=false;
            loading.setVisibility(View.GONE);
        }
    };
    
    void dealWithResult(){
        JSONObject json=retJson;
        
        try {
            // A null reply gives a failure message with no reason; a reply lacking "ret" or "msg"
            // throws JSONException, which is caught and printed, leaving the result view
            // unchanged.
            if(json!=null && json.getBoolean("ret")){
                Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
                finish();
            }else{
                 String msg=(json!=null)?("原因："+json.getString("msg")):"";
                 retText.setText("保存失败！"+msg);
                 loadResultView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    boolean checkLogined(){
        String userName=SharedPrefUtils.getInstance().getUserName();
        ibg_udid=SharedPrefUtils.getInstance().getsUdid();
    
        // Being logged in means a non-empty stored user name; ibg_udid is refreshed on every
        // check.
        boolean ret=(userName!=null && userName.length()>0);
        
        if(!ret){
            new AlertDialog.Builder(this)
            .setTitle("请先登录帐号")
                    .setMessage(getResources().getString(R.string.not_login_info2))
                    .setPositiveButton("确定"
                                       ,new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(
                                                     LbbsPostEditActivity.this
                                                     ,LoginActivity.class);
                            
                            // Request code 1 keeps the login result out of the image-upload branch
                            // in onActivityResult, which needs codes above 100.
                            startActivityForResult(intent, 1);
                        }
                    })
                    .create().show();
        }
        
        return ret;
    }
    
    void getLocInfo(){
        String tmpLng= SharedPrefUtils.getInstance().getLongitude();
        String tmpLat=SharedPrefUtils.getInstance().getLatitude();
        
        // Coordinates that do not parse as doubles fall back to 0.0.
        gps_lng=MyFormat.isDouble(tmpLng)
                                ?Double.parseDouble(tmpLng):0.0;
        gps_lat=MyFormat.isDouble(tmpLat)
                                ?Double.parseDouble(tmpLat):0.0;
        
        loc_addr= SharedPrefUtils.getInstance().getAddress();
        
        // Addresses that are null, the literal "null" or shorter than 3 characters are replaced by
        // a fixed placeholder; "AB" would be replaced.
        String addrInfo=(loc_addr==null || loc_addr.equals("null") || loc_addr.length()<3)?"未知地点":loc_addr;
        
        // Longitude comes before latitude, each scaled to 3 decimal places.
        String locInfo=addrInfo
                         +"("+MyFormat.getDoubleScaleVal(gps_lng,3)
                         +","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";
    }

}
