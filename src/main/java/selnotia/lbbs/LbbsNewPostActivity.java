/*
 * Lets a user write a board post (a subject, text, an optional recorded audio clip, and a flag
 * sent as nm_post) and publish it to a server, keeping unsent input as a local draft. onCreate
 * reads kind and kind_id from the launching intent, builds the widgets, restores any saved draft
 * and checks the login. newPost checks the login and the input, gathers a location and sends one
 * HTTP request. The callback stores the reply in retJson and posts a runnable that shows the
 * failure or opens the new post. Back and the title's return button offer to save, keep or drop
 * the draft.
 */
package selnotia.lbbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.SharedSaveUtil;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.AudioTextRecord;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import org.json.JSONObject;

public class LbbsNewPostActivity extends SelnotiaBaseActivity 
implements AudioPlayLayout.AudioPlayListener{
	public static String tag = "LbbsNewPostActivity-TAG";
	
	View newPostBtn = null;
	View rootView = null;
	EditText subjectText = null;
	CheckBox nmStatusBox = null;
	/**
	 * Mirrors the checkbox, which starts unchecked; it is sent as "yes" or "no".
	 */
	boolean nmStatusPost = false;
	
	AudioTextRecord textRecord = null;
	View audioArea = null;
	
	/**
	 * Filled by getAndCheckWidgetVal just before sending; other methods read the widget into
	 * locals of the same name instead.
	 */
	String audioId = null;
	long audioLen = 0;
	
	SharedSaveUtil saveUtil = null;
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	TitleSimpleLayout titleLayout = null;
	
	String kind;
	String kind_id;
	String subject;
	String content;

	/**
	 * Set by getLocInfo; since these are fields, a lookup that fails keeps the value from an
	 * earlier call.
	 */
	double gps_lat;
	double gps_lng;
	String loc_addr;

	/**
	 * True while a request is in flight, so repeated taps send nothing more; it is cleared by the
	 * UI runnable after the reply is handled.
	 */
	boolean bLoading = false;
	/**
	 * Hands the reply from the HTTP callback to mUpdateMyCardResults.
	 */
	JSONObject retJson = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
        
     
        setContentView(R.layout.new_post);
        
        Intent intent = getIntent();
        if(intent != null){
        	this.kind_id = intent.getStringExtra("kind_id");
        	this.kind = intent.getStringExtra("kind");
        }
        saveUtil = new SharedSaveUtil(this,getString(R.string.user_new_post_edit_sec));
        initWidget();
        initTitleArea();
        initAudioWiget();
        
        // Must follow initAudioWiget, because the restored draft is written into textRecord.
        restoreTextNotEmpty();
        
        // Its result is ignored here; if the user is not logged in, the dialog it shows offers
        // login or closing the screen.
        checkLogined();
    
    }
	
	void initWidget(){
		rootView = findViewById(R.id.root_view);
		subjectText = (EditText)findViewById(R.id.subject);
		
		newPostBtn = findViewById(R.id.new_post_btn);
    	newPostBtn.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			newPost();
    		}
    	});
    	
    	nmStatusBox = (CheckBox)findViewById(R.id.nm_status);
    	nmStatusBox.setChecked(false);
    	nmStatusBox.setVisibility(View.VISIBLE);
    	nmStatusBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				nmStatusPost = arg1;
			}
		});
    	
    	loading = (LinearLayout)findViewById(R.id.loading);
    	loadText = (TextView)findViewById(R.id.loadText);
    	loadResultView = (View)findViewById(R.id.load_result);
    	retText = (TextView)findViewById(R.id.ret_info);
    	refreshView = findViewById(R.id.refresh);
    	// The retry view, shown after a failed post, resends with the current input.
    	refreshView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				newPost();
			}
    	});
	}
	
	void initTitleArea(){
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
		// With no kind extra, the title begins with "null>>".
		titleLayout.setTitle(kind+">>"+getString(R.string.lbbs_new_post));
        titleLayout.setOPListener(new View.OnClickListener(){
        	public void onClick(View v){
        		newPost();
        	}
        });
        titleLayout.setVisiable(true, true);
        titleLayout.setRetListener(new View.OnClickListener(){
        	public void onClick(View v){
        		showExitDialog();
        	}
        });
        titleLayout.setVisiable(true, true);
	}
	
	public boolean onPrePlay(AudioPlayLayout context) {
		return false;
	}
	
	public void onPlayCompleted(boolean bFinish, String errorCode,
			AudioPlayLayout context) {
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data){
		MyLog.d(tag,"onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);
		
		// Codes above 100 with no upload layout yet only reopen the upload dialog; OK results go
		// to an existing layout, and then the dialog is shown again.
		if( requestCode > 100 && textRecord.getImgUploadWidget().getImgUploadLayout() == null){
			textRecord.getImgUploadWidget().showUploadDialog();
		}
		
		if( resultCode == Activity.RESULT_OK && 
				textRecord.getImgUploadWidget().getImgUploadLayout() != null){
			
			textRecord.getImgUploadWidget().getImgUploadLayout().onActivityResult(requestCode, resultCode, data);
			textRecord.getImgUploadWidget().showUploadDialog();
		}
		
	}
	
	
	void initAudioWiget(){
		textRecord = (AudioTextRecord)findViewById(R.id.text_record);
		
		textRecord = (AudioTextRecord)findViewById(R.id.text_record);
		textRecord.setInitInfo(new AudioTextRecord.InitParamInfo(this.ibg_udid,"post",true,false));
		textRecord.initImgUploadWidget(this);
	}
	
	/**
	 * && binds tighter than ||, so this is true when the subject has text, or the audio id is
	 * numeric, not "0" and its length is above 0, or the body has text. Example: an audio id of
	 * "0" with length 5 counts as no audio.
	 */
	public boolean isTextNotEmpty(){
		String audioId = textRecord.getAudioId();
		String context = textRecord.getText();
		
		return subjectText.getText().length() > 0 || 
		(MyFormat.isNumber(audioId) && textRecord.getAudioLen() > 0) && !(audioId.equals("0")) ||
		context.length() > 0;
	}
	
	/**
	 * Writes the four draft keys that clearSaveInfo removes and restoreTextNotEmpty reads.
	 */
	public void saveTextNotEmpty(){
		String audioId = textRecord.getAudioId();
		String context = textRecord.getText();
		
		saveUtil.setSaveVal("audio_id", audioId);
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
		String audioId = saveUtil.getSaveVal("audio_id");
		long audioLen = saveUtil.getSaveLongVal("audio_len");
		String context = saveUtil.getSaveVal("context");
		String subject = saveUtil.getSaveVal("subject");
		textRecord.setContent(context, audioId, audioLen);
		// A missing subject becomes an empty field; the text and audio values are passed to
		// textRecord exactly as stored.
		if(subject == null ) subject = "";
		subjectText.setText(subject);
	}
	
	void  showExitDialog(){
		// Save keeps the draft and closes, continue editing does nothing, and leave deletes the
		// draft and closes.
		MyAlertDialog.getInstance(this).setTitle("确定离开吗？")
		.setMessage("您编辑有内容，是否保存为草稿（存放在您的手机中），方便下次继续编辑使用").
		setBtnLisenter("保存", 1, new View.OnClickListener(){
			public void onClick(View v) {
				saveTextNotEmpty();
				finish();
			}
		}).
		setBtnLisenter("继续编辑", 2, new View.OnClickListener(){
			public void onClick(View v) {
			}
		}).
		setBtnLisenter("离开", 4, new View.OnClickListener(){
			public void onClick(View v) {
				clearSaveInfo();
				finish();
			}
		}).show();
	}
	
	@Override
	public void onBackPressed() {
		// The exit prompt appears only when there is something to lose.
		if(isTextNotEmpty()){
			showExitDialog();	
		}else{
			super.onBackPressed();
		}

	}
	
	/**
	 * The subject must pass first. A valid audio clip then skips the body check. Example: subject
	 * OK, audio id "12" and length 3 gives true even with an empty body.
	 */
	boolean getAndCheckWidgetVal(){
		boolean result = false;
		
		subject = subjectText.getText().toString();
		content = textRecord.getText().toString();
		audioId = textRecord.getAudioId();
		audioLen = textRecord.getAudioLen();
		
		if(!LbbsFormat.checkSubect(subject)){
			MyAlertDialog.getInstance(this).setTitle("话题格式错误").setMessage("必须为两个字符以上").show();
		}else if(MyFormat.isNumber(audioId) && !(audioId.equals("0")) && audioLen > 0 ){
			result = true;
		}else if(!LbbsFormat.checkContent(content)){
			MyAlertDialog.getInstance(this).setTitle("话题内容不能为空").setMessage("必须为两个字符以上").show();
		}else{
			result = true;
		}
		
		return result;
	}
	
	void newPost(){
		// Short-circuit: the input is not checked, and no error dialog appears for it, unless the
		// login check passes.
		if(checkLogined() && getAndCheckWidgetVal() ){
			getLocInfo();
			
			// The guard comes after getLocInfo, so a repeated tap still refreshes the location
			// before it returns.
			if(bLoading == false){
				bLoading = true;
				loading.setVisibility(View.VISIBLE);
				loadResultView.setVisibility(View.GONE);
			}else{
				return;
			}
			
			// The image id is fixed at "0" and the attachment kind at "audio"; nm_post carries the
			// checkbox state.
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.new_post_plus_url
					,new HttpAsynCallback() {
				@Override
				public void dealWithData(JSONObject json) {
					
					// The callback touches no views; it hands the reply to updateUiHandler so view
					// changes run on that handler's thread.
					retJson = json;
					updateUiHandler.post(mUpdateMyCardResults);
					
				}
			}
				,"uid",ibg_udid
  			,"subject",subject
  			,"kind_id",kind_id
  			,"content",content
  			,"gps_lng",gps_lng
  			,"gps_lat",gps_lat
  			,"addr",loc_addr
  			,"img_id","0"
  			,"xid",audioId
  			,"xlen",audioLen
  			,"xkind","audio"
  			,"nm_post",nmStatusPost?"yes":"no"
			);
			
		}
	}
	
	/**
	 * Created while the activity is built, so its runnables run on that thread's looper.
	 */
	final Handler updateUiHandler = new Handler();
	// Create runnable for posting
    final Runnable mUpdateMyCardResults = new Runnable() {
        public void run() {
        	dealWithNewCircleResult();
        	bLoading = false;
        	loading.setVisibility(View.GONE);
        	
        }
    };

	void dealWithNewCircleResult(){
		JSONObject json = retJson;
		
		try{
			// A null reply or ret false counts as failure; the server's msg is shown only when a
			// reply exists, and the retry view is revealed.
			if(json == null || json.getBoolean("ret") == false) {
				String reason = (json != null)? "原因："+json.getString("msg"):"";
				retText.setText("发表失败！"+reason);
				loadResultView.setVisibility(View.VISIBLE);
				return;
			}
			
			Toast.makeText(this,"发表成功！",Toast.LENGTH_SHORT).show();
			
			// Emptying the widgets, saving the now-empty values and then removing the keys leaves
			// no draft behind.
			textRecord.setContent("", "0", 0);
			subjectText.setText("");
			this.saveTextNotEmpty();
			clearSaveInfo();
			
			// The activity finishes before the post view starts; subject and content still hold
			// the values that were sent.
			finish();
			
			// start new activity
			Intent postIntent =	new Intent(this, LbbsPostViewActivity.class);
			postIntent.putExtra("post_id", json.getString("post_id"));
			postIntent.putExtra("kind", kind);
			postIntent.putExtra("kind_id", kind_id);
			postIntent.putExtra("uid", ibg_udid);
			// The user name falls back to an empty string when it is not stored.
			String userName = db_handler.queryOnlyValue("user-name");
			if(userName == null ) userName = "";
			postIntent.putExtra("user_name", userName);
			
			postIntent.putExtra("subject", subject);
			postIntent.putExtra("simple", content);
			
			this.startActivity(postIntent);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		
		// Stops audio playback whenever the screen loses the foreground.
		textRecord.getAudioPlay().stopPlay();
		
	}
	
	boolean checkLogined(){
		String udid = db_handler.queryOnlyValue("login_phone");
		
		// Refreshes ibg_udid, which newPost sends as uid and passes to the post view.
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);

		// The user counts as logged in only when the stored login_phone equals ibg_udid;
		// confirming opens the login screen with request code 1.
		if(udid == null || udid.equals(ibg_udid)  == false){
			MyAlertDialog.getInstance(this).setTitle("请先登录帐号")
			.setMessage("登录后才可以发表话题")
			.setBtnLisenter("确定", 1, new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(LbbsNewPostActivity.this,UserLoginActivity.class);
					startActivityForResult(intent,1);
				}
			})
			.setBtnLisenter("取消", 4, new View.OnClickListener(){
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
	 * Static, so the fallback toast appears at most once per process, not once per screen.
	 */
	static  boolean bCheckLocFlag = false;
	void getLocInfo(){
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		
		// Each value is read on its own: a missing or wrongly typed entry is only logged and
		// leaves that field as it was.
		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch(Exception e){
			MyLog.d(tag,""+(e != null?e.getLocalizedMessage():"null"));
		}
		
		try{
			gps_lat = (Double)app.get("gps_lat");
		}catch(Exception e){
			MyLog.d(tag,""+(e != null?e.getLocalizedMessage():"null"));
		}
		
		try{
			loc_addr = (String)app.get("loc_addr");
		}catch(Exception e){
			MyLog.d(tag,""+(e != null?e.getLocalizedMessage():"null"));
		}
		
		// Coordinates close to 0,0 are taken as no fix. Example: lng 0.03 and lat 0.05 sum to
		// 0.08, below 0.1, so the values stored in db_handler are used.
		if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			
			// A stored text that is not a number gives 0; the toast rounds these to two places.
			double d_lng = (MyFormat.isDouble(str_lng))? Double.parseDouble(str_lng):0;
			double d_lat = (MyFormat.isDouble(str_lat))? Double.parseDouble(str_lat):0;
			
			// The address is replaced from storage even when the stored coordinates are absent.
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			
			if(str_lng != null && str_lat != null){
				gps_lng = d_lng;
				gps_lat = d_lat;
				// An address counts only if it is not the text "null" and has at least three
				// characters; otherwise a placeholder is used.
				loc_addr = (loc_addr != null && loc_addr.equals("null") == false && loc_addr.length() >= 3 )?
						loc_addr:"未知地点";
				
				String locInfo = loc_addr+"("+MyFormat.getDoubleScaleVal(d_lng,2)+","+MyFormat.getDoubleScaleVal(d_lat,2)+")";
				if(bCheckLocFlag == false)
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+locInfo, Toast.LENGTH_LONG).show();
				
				bCheckLocFlag = true;
			}
			
		}
		
		String locInfo = (loc_addr != null && loc_addr.equals("null") == false && loc_addr.length() >= 3 )?
				loc_addr:"未知地点";
		
		locInfo += "("+MyFormat.getDoubleScaleVal(gps_lng,3)+","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";
	}
}
