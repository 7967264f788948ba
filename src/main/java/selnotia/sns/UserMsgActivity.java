/*
 * Shows a one-to-one message thread with the user named in the launching Intent, loads the thread
 * in pages and sends text, emoji, image, drawing and voice messages. Two NetApi objects split the
 * work: netApi fetches pages and reports to this activity's processResult and updateUi, while
 * msgApi posts outgoing messages and reports to msgLisenter. Each fetched page is parsed into
 * pendingMsgs and merged into msgList, which backs UserMsgAdapter2, only in updateUi, so older
 * pages are prepended above what is already shown. The bGeting and bSending flags keep at most one
 * page request and one send in flight, and pno tracks the next page, or -2 once the last page has
 * arrived.
 */
package selnotia.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.widget.PaintBoardDialog;
import com.eltevio.seldefen.widget.PaintBoardLayout;
import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import selnotia.audio.AudioNetUtil;
import com.eltevio.seldefen.audio.GetAudioCallback;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserHomeActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.emoji.CSUserMsg;
import selnotia.emoji.GlobalEmojiParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.emoji.TextImageParser;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.net.NetApi;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;
import selnotia.fromzjtxpost.AudioRecordLayout;
import selnotia.widget.CSShareLayout;
import selnotia.widget.EmojiInputLayout;
import selnotia.widget.ImageUploadWidget;
import selnotia.widget.TitleLayout;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the listener for its own list's scroll and item clicks, the title bar's share action,
 * the paint board and page-load results from netApi.
 */
public class UserMsgActivity extends SelnotiaBaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,CSShareLayout.CSShareLinsenter,PaintBoardLayout.PaintBoardLisenter,NetApi.NetApiListener{
	public static String tag="UserMsgActivity-TAG";
	
	protected Intent intent=null;
	
	EmojiInputLayout emojiInput=null;
	Button sendBtn=null;
	View sending=null;
	View userInfoView=null;
	View extraOpView=null;
	View upDownView=null;
	ImageView userTxView=null;
	PaintBoardDialog tuyaDialog=null;
	View tuyaBtn=null;

	AudioRecordLayout audioRecord=null;
	/**
	 * Holds an uploaded voice clip waiting to be sent. sendMsg accepts empty text only while both
	 * values are set, and a successful send clears them.
	 */
	String audioId=null;
	long audioLen=0;
	ImageUploadWidget imgUploadWidget=null;

	AudioNetUtil audioUtil=null;
	MediaPlayer mediaPlayer=null;
	
	TextView userNameText=null;
	TextView uidText=null;
	
	NetApi netApi=null;
	NetApi msgApi=null;
	
	ListView listView=null;
	LinearLayout loading=null;
	TextView loadText=null;
	View loadResultView=null;
	TextView retText=null;
	View  refreshView=null;
	boolean bLoading=false;
	JSONObject msgListJson=null;
	/**
	 * Index of the next page to request. The request offset is pno*page_len, and -2 means a short
	 * page has already ended the history.
	 */
	int pno=0;
	int page_len=10;
	int last_item_cnt=0;
	/**
	 * Sent with every outgoing message. These stay 0 until getLocInfo fills them.
	 */
	double gps_lng=0;
    double gps_lat=0;
    String  loc_addr=null;
	
	protected EditText msgText=null;//editMsg
	
	SelnotiaDb selnotiaDb=null;
	String uid=null;
	String name=null;
	String  user_name=null;

	/**
	 * Avatar id of the peer, as passed in the Intent. Null or "0" means the peer has no avatar,
	 * and the same convention applies to myImgId.
	 */
	String tx_id=null;
	String myImgId=null;
	Drawable userImg=null;
	SelnotiaApplication selnotiaApp=null;
	
	LinkedList<UserMsgInfo> msgList=null;
	UserMsgAdapter2 msgAdapter=null;
	TouxiangUtil txUtil=null;
	
	/**
	 * Chooses what the refresh button retries: 1 reloads the page and 2 resends with empty text.
	 * sendMsg sets it to 1 and a successful send resets it to 0.
	 */
	int iOpFlag=0;

	TitleLayout titleLayout=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
		setContentView(R.layout.user_msg);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		this.intent=this.getIntent();
		this.getIntentInfo();
		
		// Loaded before any page is parsed, because every UserMsgInfo copies this drawable.
		this.nmBmp=this.getResources().getDrawable(R.drawable.nm);
		
		this.txUtil=new TouxiangUtil(this);
		this.audioUtil=new AudioNetUtil(this);

		
		this.selnotiaDb=this.db_handler;
		// Uses two NetApi instances so that page results reach this activity's callbacks and send
		// results reach msgLisenter, and neither path has to tell the two replies apart.
		this.netApi=new NetApi(this.selnotiaDb);
		this.netApi.setListener(this);
		this.netApi.setProcessDataOnThread(true);
		this.msgApi=new NetApi(this.selnotiaDb);
		this.msgApi.setProcessDataOnThread(true);
		this.msgApi.setListener(this.msgLisenter);

		// The order matters here. initWidget needs txUtil and the Intent fields set above, and
		// getMsgs shows the loading views that initWidget looks up, so getMsgs must come last.
		this.initWidget();
		this.initTitleArea();
		this.initAudioInfo();
		this.checkLogined();
		this.bindButtonListener();
        this.reInitPos();
        this.getMsgs();

	}
	
	/**
	 * Drops the list and the adapter and rewinds paging. The next getMsgs then requests offset 0,
	 * and its updateUi builds a fresh adapter.
	 */
	void  reInitPos(){
		this.msgList=null;
		this.msgAdapter=null;
		this.pno=0;
		this.last_item_cnt=0;
	}
	
	/**
	 * Broadcasts an "op"="status" change-page Intent. updateUi calls this after each successful
	 * page load.
	 */
	void  refreshStatus(){
		Intent i =new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		this.sendBroadcast(i);
	}
	
	/**
	 * The peer's uid, name and avatar id come from the Intent, while this user's name and avatar
	 * id come from SharedPrefUtils.
	 */
	void getIntentInfo(){
		this.uid=this.intent.getStringExtra("uid");
		this.name=this.intent.getStringExtra("name");
		this.user_name=SharedPrefUtils.getInstance().getUserName();
		this.tx_id=this.intent.getStringExtra("tx_id");
		this.myImgId=SharedPrefUtils.getInstance().getUserImgId();
		
		this.setTitle("与“"+this.name+"”的对话");
		
	}
	
	@Override
	public  void onResume(){
		super.onResume();
        this.checkLogined();
	}
	
	/**
	 * Treats a missing stored user name as not logged in and shows a dialog that returns false.
	 * Because onResume calls this again, the dialog reappears on every resume until a name is
	 * stored.
	 */
	boolean	checkLogined(){
        String udid=SharedPrefUtils.getInstance().getUserName();

		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
        boolean bRet=true;
 		if(udid==null){
            AlertDialog d=new AlertDialog.Builder(this)
                    .setTitle("请先登录帐号")
                    .setMessage(this.getResources().getString(R.string.not_login_info2))
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            UserMsgActivity.this,
                                            LoginActivity.class);
                                    // Request code 1 is below the >100 threshold that
                                    // onActivityResult uses to reopen the image upload dialog.
                                    startActivityForResult(intent, 1);

                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean bRet = false;
                            // Only an uncancelled back-key release closes the whole activity.
                            // Every other key is left unconsumed.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                                    && !event.isCanceled()) {
                                UserMsgActivity.this.finish();
                                bRet = true;
                            }
                            return bRet;
                        }
                    })
                    .create();
            d.show();
            bRet=false;
        }
		return bRet;
	}

	void  initAudioInfo(){
		this.initSendAudioWidget();
	}

    /**
     * Configures the recorder with ibg_udid and the "user_audio" label and routes its results to
     * sendAudioLisenter.
     */
    void 	initSendAudioWidget(){
        this.audioRecord=(AudioRecordLayout) findViewById(R.id.audio_record);

        this.audioRecord.setInitInfo(this.ibg_udid, "user_audio", null);

        this.audioRecord.setListener(this.sendAudioLisenter);
    }

	@Override
    public  void     onBackPressed(){
        super.onBackPressed();
    }


	/**
	 * When tx_id is set, the avatar is wrapped immediately from whatever getTxBmp returns now.
	 * LoadImageCallback sets it again later as the view background once the bitmap loads.
	 */
	void  getTouxiang(){
		Drawable dTx=null;
		if(tx_id==null||tx_id.equals("0"))
			dTx=null;
		else
			dTx=new MyBitmapDrawable(txUtil.getTxBmp(tx_id, new LoadImageCallback(userTxView)));
		
		if(dTx!=null)
			userTxView.setBackgroundDrawable(dTx);
	}
	
	void	 initWidget(){
		this.msgText=(EditText)this.findViewById(R.id.editMsg);
		this.sending=this.findViewById(R.id.sending);


        this.emojiInput=(EmojiInputLayout)this.findViewById(R.id.emoji_input);
        // Appends the chosen emoji to the end of the current text instead of inserting it at the
        // cursor.
        this.emojiInput.setListener(new EmojiInputLayout.EmojiInputLayoutListener(){
            @Override
            public  void   onEmojiSelected(String emoji){
                String  text=msgText.getText().toString();
                text+=emoji;
                msgText.setText(text);
                msgText.setSelection(text.length()-1);
            }
        });


        this.imgUploadWidget=(ImageUploadWidget) findViewById(R.id.img_upload_widget);
        this.imgUploadWidget.setInitInfo(this);

        // A successful upload is turned into image-tag text by parseImgId2Text and sent as an
        // ordinary text message.
        this.imgUploadWidget.setListener(new ImageUploadWidget.ImageUploadWidgetLinstener(){
            @Override
            public void sendImgFinished(boolean bFlag, String msg, String img_id) {
                if(bFlag){
                    String imgText= GlobalEmojiParser.textImageParser.parseImgId2Text(img_id);
                    sendMsg(imgText);
                }
            }
        });

        this.tuyaBtn=this.findViewById(R.id.paint_board_btn);
        this.tuyaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTuyaDialog();
            }
        });
		
		this.userInfoView=this.findViewById(R.id.user_info);
		this.userTxView=(ImageView)findViewById(R.id.tx);
		this.userNameText=(TextView)findViewById(R.id.name);
		this.uidText=(TextView)findViewById(R.id.uid);

		if(this.userImg!=null)
			this.userTxView.setImageDrawable(this.userImg);
		else
			this.getTouxiang();

		
		if(this.name!=null)
			this.userNameText.setText(this.name);
		
		if(this.uid!=null)
			this.uidText.setText("UID:"+this.uid);

		this.listView=(ListView)this.findViewById(R.id.list);
		MyLog.d(tag, "listView:"+this.listView);
		this.listView.setOnScrollListener(this);
		this.listView.setOnItemClickListener(this);
		this.loading=(LinearLayout)findViewById(R.id.loading);
		this.loadText=(TextView)this.findViewById(R.id.loadText);
		this.loadResultView=this.findViewById(R.id.load_result);
		this.retText=(TextView)this.findViewById(R.id.ret_info);
		this.refreshView=this.findViewById(R.id.refresh);
		
		
		// Retries whichever operation iOpFlag names. With the value 0, a tap does nothing.
		this.refreshView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(iOpFlag==1)
					getMsgs();
				else if(iOpFlag==2){
					sendMsg("");
				}
			}
			
		});
		
		this.userInfoView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent i=new Intent(UserMsgActivity.this, LbbsUserHomeActivity.class);
				i.putExtra("uid", uid);
				i.putExtra("tx_id", tx_id);
				i.putExtra("name", name);
				startActivity(i);
			}
			
		});


		// The extra-options panel starts out expanded.
		this.showUpDown(true);
	}

    AudioRecordLayout.AudioRecordLayoutListener sendAudioLisenter=new AudioRecordLayout.AudioRecordLayoutListener(){
        @Override
        public void onPreRecord() {

        }

        @Override
        public boolean onRecordCompleted(boolean bFlag, String msg, long len, String path) {
            if (bFlag) {
                if (len < 200){
                    Toast.makeText(getApplicationContext(), "语音过短!", Toast.LENGTH_SHORT).show();
                    return  true;
                }
                else {

                    return false;
                }
            }
            return true;
        }

        @Override
        public void onAudioSended(boolean bFlag, String msg, String id, long len) {
            if (bFlag) {
                audioId=id;
                audioLen=len;
                sendMsg("");
            } else {
                Toast.makeText(getApplicationContext(),"发送语音消息失败", Toast.LENGTH_SHORT).show();
                audioId=null;
                audioLen=0;
            }
        }
    };

    @Override
    public void onPaintCompleted(boolean bFlag, String msg) {
        if(bFlag){
            this.sendMsg(TextImageParser.parseImgId2Text(msg));
        }
        else{
            MyLog.d(this.tag, "from tuya:"+bFlag+","+msg);
        }
    }


    /**
     * A back-key release recycles the paint board and consumes the key.
     */
    void   showTuyaDialog(){
        this.tuyaDialog=PaintBoardDialog.getIntance(this);
        this.tuyaDialog.setLisenter(this);
        this.tuyaDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean bRet = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    tuyaDialog.recycle();
                    bRet = true;
                }
                return bRet;
            }
        });

        this.tuyaDialog.show();
    }

	/**
	 * Shows or hides extra_op and swaps the toggle button's background to match. The click
	 * listener reads the current visibility each time, so every tap flips the panel's state.
	 */
	void  showUpDown(boolean flag){
        final View extraOpView=this.findViewById(R.id.extra_op);
        final View upDownView=findViewById(R.id.more_op);

        int iFlag=flag?View.VISIBLE:View.GONE;
        int bgResId=flag?R.drawable.friend_more_btn_pressed:R.drawable.friend_more_btn;

        extraOpView.setVisibility(iFlag);
        upDownView.setBackgroundResource(bgResId);

        upDownView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                boolean bFlag=extraOpView.getVisibility()==View.VISIBLE;
                showUpDown(!bFlag);
            }

        });

    }
	
	@Override
	public PortalInfo getPortalInfo() {
		PortalInfo info = CSUserMsg.getUserInfo(uid, name);
		return info;
	}
	/**
	 * The title refresh clears the loaded list before refetching, so the thread reloads from the
	 * newest page.
	 */
	void     initTitleArea(){
		this.titleLayout=(TitleLayout) findViewById(R.id.title_area);
		this.titleLayout.setTitle("与“"+this.name+"”的对话");
		
		this.titleLayout.setRefreshListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                reInitPos();
                
                getMsgs();
			}
			
		});

        this.titleLayout.setVisiable(true, true, true);

        this.titleLayout.setShareListener(this);
		
	}

    /**
     * Reopens the upload dialog when an image-picking request (code above 100) returns before the
     * upload layout exists. A RESULT_OK is forwarded to an existing upload layout, and the dialog
     * is then shown again.
     */
    public  void     onActivityResult(int  requestCode,  int resultCode, Intent data){
        MyLog.d(this.tag, "onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);

        if(requestCode>100&&this.imgUploadWidget.getImgUploadLayout()==null){
            this.imgUploadWidget.showUploadDialog();
        }

        if(resultCode==RESULT_OK&&this.imgUploadWidget.getImgUploadLayout()!=null){
            this.imgUploadWidget.getImgUploadLayout().onActivityResult(requestCode, resultCode, data);
            this.imgUploadWidget.showUploadDialog();
        }
    }
	/**
	 * Sends the typed text. The result of sendMsg is not acted on here.
	 */
	protected void   bindButtonListener(){
		this.sendBtn=(Button)this.findViewById(R.id.sendMsg);

		this.sendBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public	void 	onClick(View arg0) {
				String msg=msgText.getText().toString();
				boolean bRet=sendMsg(msg);
				if(bRet){
					
				}
				else{
					
				}
			}});
	}
	
	/**
	 * Runs from msgLisenter.updateUi after a send. On success it appends a local copy of the
	 * message so the sender does not have to wait for a reload.
	 */
	boolean   dealSendMsgRet(JSONObject ret){
		boolean bRet=false;
		
		try{
			if(ret!=null&&ret.getBoolean("ret")){
				UserMsgInfo  info=new UserMsgInfo();
				info.msg=this.msg;
                if(this.audioLen>0){
                    info.xkind="audio";
                    info.xid=this.audioId;
                    info.xlen=this.audioLen;
                }
				info.msg_id="0";
				info.name=this.user_name;
				info.nmBmp=this.nmBmp;
				// Stored in seconds, the same unit as server times, which MsgClkListener
				// multiplies by 1000.
				info.time=Calendar.getInstance().getTimeInMillis()/1000;
				info.tx=(myImgId==null||myImgId.equals("0"))?null:new MyBitmapDrawable(txUtil.getTxBmp(myImgId, new LoadMsgImageCallback(info)));
				info.tx_id=myImgId;
				info.uid=this.ibg_udid;
				// Overwrites the placeholder "0" with the server's id. If the reply lacks msg_id,
				// getString throws and the failure toast is shown even though ret was true.
				info.msg_id=ret.getString("msg_id");

                // With no list loaded yet, this refetches instead of appending, so the message
                // appears once the page loads.
                if(this.msgList!=null&&this.msgAdapter!=null){
                    this.msgList.add(info);
                    this.msgAdapter.notifyDataSetChanged();
                }
                else{
                    getMsgs();
                }

				if(this.listView!=null&&this.msgList!=null){
					this.listView.setSelection(this.msgList.size()-1);
				}
				this.msgText.setText("");

                // Clears the voice clip only after it has been recorded into info, so the next
                // send starts with no audio attached.
                this.audioId=null;
                this.audioLen=0;

				this.iOpFlag=0;
			}
			else{
				 Toast.makeText(this, "发送失败." + (ret != null ? "原因:" + ret.getString("msg") : ""), Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception ex){
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
			 Toast.makeText(this, "发送失败！", Toast.LENGTH_SHORT).show();
		}
		return bRet;
	}

	/**
	 * Empty text is allowed only when a voice clip is pending. For example, msg "" with audioId
	 * "57" and audioLen 1200 is posted, but with audioLen 0 it is refused with a toast.
	 */
	boolean   sendMsg(String msg){
		boolean bRet=true;
		if(msg==null||msg.length()==0){
			if(this.audioId==null||this.audioId.equals("0")||this.audioLen<=0){
				Toast.makeText(this, "发送内容不能为空！",  Toast.LENGTH_SHORT).show();
				bRet=false;
			}
		}
        // Drops the call while an earlier send is still awaiting its reply.
        if(bRet&&this.bSending){
            bRet=false;
        }

		if(bRet){
            this.bSending=true;
            this.msg=msg;

			// Swaps the send button for the progress view until msgLisenter.updateUi restores it.
			this.sending.setVisibility(View.VISIBLE);
			this.sendBtn.setVisibility(View.GONE);
			this.iOpFlag=1;
			try{
				JSONObject json=new JSONObject();
				json.put("msg", msg);
				json.put("from_uid", ""+this.ibg_udid);
				json.put("to_uid", this.uid);
				Log.e("特殊：", this.ibg_udid+"  "+this.uid);
                String kind="";
                // Tags the post as audio only when audioId is numeric and the clip has a length.
                // Otherwise xkind is sent empty.
                if(MyFormat.isNumber(this.audioId)&&this.audioLen>0)
                    kind="audio";
				this.msgApi.postApi(R.string.sns_send_msg_url, "msg",msg,"xid",this.audioId,"xlen",this.audioLen,"xkind",kind,"uid",this.ibg_udid,"to_uid",this.uid,"gps_lng",this.gps_lng,"gps_lat",this.gps_lat,"addr",this.loc_addr);
			}
			catch(Exception ex){
				Toast.makeText(this, "发送失败，原因：系统繁忙！", Toast.LENGTH_SHORT).show();
				MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
				bRet=false;
			}

		}
		
		return bRet;
	}
    /**
     * Set by sendMsg and cleared in msgLisenter.updateUi after the reply is handled.
     */
    boolean bSending=false;
	/**
	 * Receives the results of msgApi, the send requests. All of the handling happens in updateUi,
	 * which also restores the send button.
	 */
	NetApi.NetApiListener  msgLisenter=new NetApi.NetApiListener(){

		@Override
		public void preLoad() {
		}

		@Override
		public boolean processResult(JSONObject result) {
			return false;
		}

		@Override
		public boolean updateUi(JSONObject ret) {
            dealSendMsgRet(ret);
            bSending=false;
            sending.setVisibility(View.GONE);
            sendBtn.setVisibility(View.VISIBLE);
			return false;
		}
		
	};
	
	@Override
	public void preLoad() {
		
	}
	
	/**
	 * Created during construction, so it posts to the thread that built the activity. This lets
	 * the image callbacks update views on that thread.
	 */
	final Handler updateUiHandler=new Handler();

	JSONObject retJson=null;
    String msg=null;

	@Override
	public boolean processResult(JSONObject json) {
		this.dealMsgsRet(json);
		
		return false;
	}

	@Override
	public boolean updateUi(JSONObject json) {
		String s_ret="";
		try{
			if(json!=null&&json.getBoolean("ret")){
				// Older messages go in front of those already shown, because each page fetched is
				// earlier than the last.
				if(pendingMsgs!=null&&msgList!=null){
					msgList.addAll(0, pendingMsgs);
					pendingMsgs=null;
				}
				// On the first page this creates the adapter and jumps to the newest message at
				// the bottom.
				if (msgAdapter == null) {
					msgAdapter = new UserMsgAdapter2(this, msgList);
					listView.setAdapter(msgAdapter);
					this.listView.setSelection(this.msgList.size()-1);
				} else {
					// keep the scroll position while older messages are prepended
					Parcelable state = listView.onSaveInstanceState();
					msgAdapter.notifyDataSetChanged();
					listView.onRestoreInstanceState(state);
				}
                this.refreshStatus();
			}
			else{
                // A reply flagged not_have means there is nothing to load, so no error text is
                // shown. A missing flag counts as false.
                boolean bNotHave=false;
                try{
                    bNotHave= json!=null?json.getBoolean("not_have"):false;
                }
                catch(Exception ex){
                    bNotHave=false;
                }
                if(!bNotHave){
                    s_ret=(json!=null?"原因："+json.getString("msg"):"");
                    retText.setText("无法加载用户消息!"+s_ret);
                    loadResultView.setVisibility(View.VISIBLE);
                }
			}
		}
		catch(Exception ex){
		}
		// Reached on every outcome, so the loading view is hidden and the next getMsgs is allowed
		// even after an error.
		this.bGeting=false;
		this.loading.setVisibility(View.GONE);
		return false;
	}

	
	/**
	 * Reads the last fix from the application's value store. Each read has its own try, so one
	 * missing or mistyped value does not block the others.
	 */
	void  getLocInfo(){
		SelnotiaApplication app=(SelnotiaApplication) this.getApplication();
		
		try{
			this.gps_lng=(Double)app.get("gps_lng");
		}
		catch(Exception ex){
            MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
		try{
			this.gps_lat=(Double)app.get("gps_lat");
		}
		catch(Exception ex){
            MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
		try{
			this.loc_addr=(String)app.get("loc_addr");
		}
		catch(Exception ex){
            MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}

        // A combined magnitude under 0.1 is treated as no fix. For example, lng 0.03 and lat 0.05
        // give 0.08, so the stored coordinates are used instead.
        if (Math.abs(this.gps_lng) + Math.abs(this.gps_lat) < 0.1) {
            double d_lng = 0;
            double d_lat = 0;

            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");

            String  str_lng=SharedPrefUtils.getInstance().getLongitude();
            String  str_lat=SharedPrefUtils.getInstance().getLatitude();
            if (MyFormat.isDouble(str_lng)) {
                d_lng = Double.parseDouble(str_lng);
            }

            if (MyFormat.isDouble(str_lat)) {
                d_lat = Double.parseDouble(str_lat);
            }

            this.loc_addr=SharedPrefUtils.getInstance().getAddress();
            // Overrides the coordinates only when both stored strings exist. A string that is not
            // numeric still yields 0 here.
            if (str_lng != null && str_lat != null) {
                this.gps_lng = d_lng;
                this.gps_lat = d_lat;
                // An address that is null, the text "null" or shorter than 3 characters is
                // replaced by the "unknown place" label.
                this.loc_addr = this.loc_addr == null || this.loc_addr.equals("null") || this.loc_addr.length() < 3 ? "未知地点" : this.loc_addr;
                String str = this.loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + "," + MyFormat.getDoubleScaleVal(d_lat, 2) + ")";
                // Because the flag is static, the fallback toast appears at most once per process.
                if (!this.bCheckLocFlag) {
                    Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + str, Toast.LENGTH_LONG).show();
                }
                this.bCheckLocFlag = true;
            }
        }

		String str=this.loc_addr==null||this.loc_addr.equals("null")||this.loc_addr.length()<3?"未知地点":this.loc_addr;
		str+="("+MyFormat.getDoubleScaleVal(this.gps_lng, 3)+","+MyFormat.getDoubleScaleVal(this.gps_lat, 3)+")";
		
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(firstVisibleItem == 0){
			if(totalItemCount>=this.page_len&&bGeting==false){
				this.getMsgs();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	
	boolean bGeting=false;
	/**
	 * Ignored when pno is -2, meaning the history is exhausted, or while a load is running.
	 * bGeting is cleared in updateUi.
	 */
	void  getMsgs(){

		if(this.pno==-2){
		}
		else if(!this.bGeting){
			this.bGeting=true;
			this.loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			
			this.last_item_cnt=this.msgList==null?0:this.msgList.size();
			
			// Requests page_len messages from offset pno*page_len. For example, pno 2 asks for
			// offset 20, length 10.
			this.netApi.postApi(R.string.sns_get_msgs_url, "uid",this.ibg_udid,"to_uid",this.uid,"begin",this.pno*this.page_len,"plen",this.page_len);
		}
	}
	
	/**
	 * pendingMsgs holds the last parsed page until updateUi merges it into msgList and nulls it.
	 */
	JSONObject msgsJson=null;
	LinkedList<UserMsgInfo> pendingMsgs=null;
	/**
	 * Builds UserMsgInfo objects from the "list" array. A missing msg, time, uid, msg_id, xid or
	 * xkind throws and abandons the whole page.
	 */
	void   dealMsgsRet(JSONObject json){
		
		try{
			if(json!=null&&json.getBoolean("ret")){
				JSONArray jarr=json.getJSONArray("list");
				
				if(this.msgList==null)
					this.msgList=new LinkedList<UserMsgInfo>();
				LinkedList<UserMsgInfo> pageList=new LinkedList<UserMsgInfo>();
				
				JSONObject tmp=null;
				for(int i=0; i<jarr.length(); i++){
					tmp=jarr.getJSONObject(i);
					UserMsgInfo  info=new UserMsgInfo();
					
					info.msg=tmp.getString("msg");
					info.time=tmp.getLong("time");
					info.uid=tmp.getString("uid");
					info.msg_id=tmp.getString("msg_id");
                    info.xid=tmp.getString("xid");
                    info.xkind=tmp.getString("xkind");
                    // xlen is optional, so a missing value leaves it as constructed instead of
                    // failing the page.
                    try{
                        info.xlen=tmp.getLong("xlen");
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
					info.nmBmp=nmBmp;
					// Any message not sent by the peer, including one with a null uid, is treated
					// as this user's own and gets this user's avatar and name.
					info.tx_id=(info.uid==null||!info.uid.equals(uid))?this.myImgId:this.tx_id;
					
					info.bIsOwner=info.uid==null||!info.uid.equals(uid);
					info.name=info.uid!=null&&info.uid.equals(uid)?this.name:this.user_name;
					info.tx=info.tx_id==null||info.tx_id.equals("0")?null:new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id, new LoadMsgImageCallback(info)));

					// addFirst reverses the array's order within the page before it is merged.
					pageList.addFirst(info);
					
				}
				
				this.pendingMsgs=pageList;
				// A short page is the last one. For example, 10 items with page_len 10 advance
				// pno, but 4 items set pno to -2.
				if(jarr.length()<this.page_len)
					this.pno=-2;
				else
					this.pno++;
				

			}
		}
		catch(Exception ex){
			this.bLoading=false;
			MyLog.d(tag, ""+ex.getMessage());
		}
	}
	
	/**
	 * Updates a message's avatar once its bitmap loads, posting to updateUiHandler so the adapter
	 * is refreshed on that thread.
	 */
	public class LoadMsgImageCallback implements SelnotiaLoadImageCallback{
		UserMsgInfo  info=null;
		public LoadMsgImageCallback(UserMsgInfo i){
			info=i;
		}
		@Override
		public void loadedImage(Bitmap bm) {
			if(bm!=null){
				final Drawable bmp=new MyBitmapDrawable(bm);
				updateUiHandler.post(new Runnable(){

					@Override
					public void run() {
						if(info!=null){
							info.tx=bmp;
							if(msgAdapter!=null)
								msgAdapter.notifyDataSetChanged();
						}

					}
					
				});
			}
		}
	}
	

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		
		UserMsgInfo info=this.msgList.get(position);

		if(info.uid!=null&&info.uid.equals(this.ibg_udid)){
			Intent i=new Intent(this, UserHomeActivity.class);
			startActivity(i);
		}
		else{
			Intent i=new Intent(this, LbbsUserHomeActivity.class);
			
			i.putExtra("name", info.name);
			i.putExtra("tx_id", info.tx_id);
			i.putExtra("uid", info.uid);

			startActivity(i);
		}

	}
	
	
	/**
	 * Sets the loaded bitmap as the background of the given view, posting the change through
	 * updateUiHandler.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{
		View  view=null;
		
		public LoadImageCallback(View v){
			view=v;
		}
		
		@Override
		public void loadedImage(Bitmap bm) {
			if(bm!=null){
				final Drawable bmp=new MyBitmapDrawable(bm);
				
				updateUiHandler.post(new Runnable(){

					@Override
					public void run() {
						if(view!=null){
							view.setBackgroundDrawable(bmp);
						}

					}
					
				});
			}
		}
	}
	
	/**
	 * Stops any player, ignoring errors, before calling the framework's onDestroy.
	 */
	public  void    onDestory(){
        if(this.mediaPlayer!=null){
            try{
                this.mediaPlayer.stop();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
		super.onDestroy();
	}

    /**
     * Stops voice playback so audio does not keep playing while the screen is not in front.
     */
    public  void    onPause(){
        this.stopPlay();
        super.onPause();
    }


    /**
     * Playback state shared by all the AudioPlayClkListener instances, so only one clip plays at a
     * time.
     */
    boolean bSaying=false;
    String  playMsgId=null;
    UserMsgInfo playMsgInfo=null;
    View playVoiceView=null;
    /**
     * Resets the playback flags, releases the player and restores the idle record icon of the view
     * that was playing.
     */
    void    stopPlay(){
        this.bSaying=false;
        this.playMsgId=null;

        if(this.mediaPlayer!=null){
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer=null;
        }

        if(this.playVoiceView!=null){
            try {
                AnimationDrawable anim = (AnimationDrawable) this.playVoiceView.getBackground();
                anim.stop();
            }catch(Exception ex){

            }

            // Uses the same side as the play animation, the "me" icon for own messages and "you"
            // otherwise.
            this.playVoiceView.setBackgroundResource(playMsgInfo.bIsOwner?R.drawable.friend_me_record:R.drawable.friend_you_record);
        }
    }

    /**
     * Click handler for a voice bubble. It holds the message and the bubble view whose background
     * animates while playing.
     */
    public class AudioPlayClkListener implements View.OnClickListener{
        UserMsgInfo info=null;
        View     view=null;

        public AudioPlayClkListener(UserMsgInfo  _info, View  _view){
            this.info=_info;
            this.view=_view;
        }

        @Override
        public void onClick(View view) {
            if(info!=null){
                // Tapping the clip that is already playing stops it instead of restarting it.
                if((bSaying==true&&playMsgId!=null&&playMsgId.equals(info.msg_id))&&mediaPlayer!=null){
                    this.stopShow();
                }
                else {
                    if(bSaying)
                        stopPlay();

                    bSaying = true;
                    playMsgId = info.msg_id;
                    playVoiceView= this.view;
                    playMsgInfo=this.info;
                    // A non-null return is played at once. loadCompleted also plays whatever path
                    // it delivers, and a null path ends playback.
                    String file = audioUtil.getAudio(""+info.xid, new GetAudioCallback() {
                        @Override
                        public void loadCompleted(String flag) {
                            MyLog.d(UserMsgActivity.tag, "loadCompleted-flag:"+flag);
                            AudioPlayClkListener.this.play(flag);
                        }
                    });

                    if (file != null) {

                        this.play(file);
                    }
                }
            }
        }

        /**
         * Builds a new player each time. The animation starts only in onPrepared, and both
         * completion and error end playback through stopPlay.
         */
        void    play(String flag){
            if (flag != null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        stopShow();
                        return true;
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopShow();
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        view.setBackgroundResource(info.bIsOwner ? R.anim.voice_playing_l : R.anim.voice_playing_r);
                        AnimationDrawable anim = (AnimationDrawable) view.getBackground();
                        anim.start();
                    }
                });
                try {
                    mediaPlayer.setDataSource(flag);
                    // Preparation is asynchronous, so start() happens in onPrepared and not here.
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            }
            else{
                this.stopShow();
            }
        }

        void stopShow(){
            stopPlay();
        }
    }
	/**
	 * Shows the message's send time in a dialog. The time is stored in seconds, hence the
	 * multiplication by 1000.
	 */
	public class  MsgClkListener implements View.OnClickListener{
		
		UserMsgInfo  info=null;
		public MsgClkListener(UserMsgInfo _info){
			info=_info;
		}
		
		@Override
		public void onClick(View v) {
			if(info!=null){
				AlertDialog dlg=new AlertDialog.Builder(UserMsgActivity.this).
						setMessage("时间："+TimeTool.getFriedlyTimeStr2(info.time*1000)).
						setPositiveButton("确定", null).create();
				
				 dlg.show();
			}

		}
		
	}
	/**
	 * An avatar tap opens your own home screen with user_start for your own messages and the
	 * sender's page otherwise. A null message shows an "unknown error" toast.
	 */
	public class  TxClkListener implements View.OnClickListener{
		
		UserMsgInfo  info=null;
		public TxClkListener(UserMsgInfo _info){
			info=_info;
		}
		
		@Override
		public void onClick(View v) {
			if(info!=null&&info.bIsOwner){
				Intent i=new Intent(UserMsgActivity.this, UserHomeActivity.class);
				i.putExtra("user_start", true);
				startActivity(i);
			}
			else if(info!=null){
				Intent i=new Intent(UserMsgActivity.this, LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.name);
				i.putExtra("tx_id", info.tx_id);
				startActivity(i);
			}
			else{
				Toast.makeText(UserMsgActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	

	
	 /**
	  * Static, so it is shared by every instance of this screen for as long as the process lives.
	  */
	 static  boolean    bCheckLocFlag=false;
	 Drawable myTxImg=null;
	 /**
	  * The drawable that onCreate loads and each parsed or sent message copies.
	  */
	 Drawable   nmBmp=null;
}
