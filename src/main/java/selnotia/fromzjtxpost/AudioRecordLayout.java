/*
 * Provides a view with a microphone control that records audio while a centred popup shows elapsed
 * seconds and a wave animation, then uploads the recording and reports the result. Pressing the
 * control builds the popups and calls recordNow, which starts an AudioRecorder and a thread that
 * refreshes the timer every 500 ms. The popup's send button, or the neutral button of the discard
 * dialog, stops recording and calls sendAudioMsg. That method asks the listener first and
 * otherwise renames and uploads the file. The upload callback hands its JSON to a Handler, whose
 * runnable hides the loading popup and passes the outcome to the listener.
 */
package selnotia.fromzjtxpost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.audio.AudioNetUtil;
import selnotia.audio.AudioRecorder;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpUtil;
import selnotia.util.MyLog;
import selnotia.widget.UserAudioLibPopWin;

import java.io.File;

import org.json.JSONObject;

public class AudioRecordLayout extends LinearLayout
{
	/**
	 * Log tag for every MyLog call in this class.
	 */
	public static String tag = "AudioPlayLayout-TAG";
	View mMicImg = null;
	ImageView recordWaveImg = null;
	PopupWindow audioPopWin = null;
	PopupWindow loadingPopWin = null;
	AudioRecorder mAudioRecorder=null;
	AudioNetUtil audioUtil=null;

	MediaPlayer mediaPlayer=null;
	TextView userNameText=null;
	TextView uidText=null;

	/**
	 * Upload endpoint, set in init from the comm_up_audio_url resource and replaceable through
	 * setInitInfo.
	 */
	String mSaveUrl;

	/**
	 * Never null after init, because setListener swaps a null argument for defaultListener.
	 */
	AudioRecordLayoutListener mListener=null;
	HttpAsyn httpAsyn=null;
	SelnotiaDb db_handler = null;
	
	/**
	 * Anchor view for both popups, set to this layout in init.
	 */
	View rootView = null;
	Context context = null;

	String mAudioId = null;
	String mKind = null;
	String mId = null;

	boolean bRecording = false;
	boolean bInitInfo = false;

	final Handler handler = new Handler();
	/**
	 * Start of the current recording in ms; sendAudioMsg passes nowSendTime minus this as the
	 * duration, e.g. 12500 - 10000 = 2500 ms.
	 */
	long lastRecordTime=0;
	long nowSendTime=0;
	View popView = null;
	/**
	 * closeAudioPopWin clears this before dismissing, so the dismiss listener only asks about
	 * discarding when the popup closed some other way.
	 */
	boolean bShowing = false;
	UpdateNowTimeThread nowTimeThread = new UpdateNowTimeThread();
	/**
	 * Polls twice a second while the recording popup shows and ends once it is dismissed; a new
	 * instance is made for each start because a Java Thread can be started only once.
	 */
	class UpdateNowTimeThread extends Thread
	{
		public void run()
		{
			while(audioPopWin.isShowing())
			{
				try {
					sleep(500);
				}catch(Exception e){}
				// Runs off the UI thread; updateAudioPopWin posts the actual view change to a
				// Handler.
				updateAudioPopWin();
			}
		}
	}
    public AudioRecordLayout(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public AudioRecordLayout(Context context, AttributeSet attrs)
    {
        super( context, attrs );
        this.context = context;
        init();
    }
	

	/**
	 * mId and mKind go into the recording file name, and if this is never called they appear there
	 * as the text null. A null up_url keeps the resource default.
	 */
	public void setInitInfo(String id, String kind, String up_url)
	{
		mId = id;	
		mKind = kind;
		setSaveUrl(up_url);
	}

	void setSaveUrl(String up_url)
	{
		if(up_url == null)
		{	
			HttpUtil hu = new HttpUtil(context);
			mSaveUrl = hu.getUrl(R.string.comm_up_audio_url);
		}
		else
			mSaveUrl = up_url;
	}

    void init()
    {
    	LayoutInflater from = LayoutInflater.from( context );
    	// attachToRoot is true so the inflated children live in this layout, which lets
    	// initSendAudioWidget find send_audio.
    	from.inflate( R.layout.audio_record_posted, this, true );
    	db_handler = new SelnotiaDb(context);
    	httpAsyn=new HttpAsyn(db_handler);
    	mListener = defaultListener; 
    	audioUtil = new AudioNetUtil(context);

		rootView = this;
		HttpUtil hu = new HttpUtil(context);
		mSaveUrl = hu.getUrl(R.string.comm_up_audio_url);

    	initSendAudioWidget();
    }

	/**
	 * Lets a caller anchor the popups to another view instead of this layout.
	 */
	public void initPopupWin(View root)
	{
		rootView = root;
	}

    void initSendAudioWidget()
    {
        mMicImg = findViewById(R.id.send_audio);
				
		if(mMicImg != null)
		{
	   		// onTouch always returns false, leaving the event unconsumed; only ACTION_DOWN starts
	   		// a recording.
	   		mMicImg.setOnTouchListener(
	   		   new View.OnTouchListener()
			   {
				   @Override
				   public boolean onTouch(View v, MotionEvent event)
				   {
					   if(rootView == null)
					   {
						   Toast.makeText(context, "控件未初始化完成", Toast.LENGTH_SHORT).show();
					   }
					   else
					   {
						   // Runs on every touch event: the recording popup is built only the
						   // first time, while initLoadingPopWin makes a new loading popup on each
						   // call.
						   initAudioPopWin();
						   initLoadingPopWin();
					   		switch(event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
								{
									recordNow();
									handler.postDelayed(new Runnable(){
										public void run(){

										}}, 50);
								}
								break;
							default:
								break;
							}
					   }
					   return false;
				   }
			   });
		}
	}

	void recordNow()
	{
		mListener.onPreRecord();
		mAudioRecorder = new AudioRecorder(context);
		// The name is id_kind_tmp plus the current millis, so each press gets a distinct name.
		String flname = mAudioRecorder.setFileName(mId+"_"+mKind+"_tmp"+System.currentTimeMillis());
		MyLog.d(tag,"audio-save-file-name:"+flname);

		String flag = mAudioRecorder.start();
		// start reports its outcome as a string; anything but success, including null, is shown in
		// a toast and the popup is closed.
		if( flag != null && flag.equals("success"))
		{
			MyLog.d(tag, "show pop win");
			showAudioPopWin(false);
			bShowing = true;
			// Taken after the popup is shown; both the timer text and the sent duration are
			// measured from here.
			lastRecordTime = System.currentTimeMillis();
			nowTimeThread = new UpdateNowTimeThread();
			nowTimeThread.start();
		}
		else
		{
			Toast.makeText(context, "出错了！"+flag, Toast.LENGTH_SHORT).show();
			closeAudioPopWin();
		}
	}

	void initAudioPopWin()
	{
		// Built once and reused; its buttons read mAudioRecorder at click time, so they act on
		// whichever recorder is current.
		if(audioPopWin == null)
		{
			popView = LayoutInflater.from(context).inflate(R.layout.user_audio_popwin2, null);
			View okView = popView.findViewById(R.id.send);
			View cancelView = popView.findViewById(R.id.cancel);
			View audioLibView = popView.findViewById(R.id.audio_lib);
			recordWaveImg = (ImageView)popView.findViewById(R.id.wave);
			
			okView.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v)
					{
						// Closing first clears bShowing, so the dismiss listener does not open the
						// discard dialog for a deliberate send.
						closeAudioPopWin();
						mAudioRecorder.stop();
						nowSendTime = System.currentTimeMillis();
						sendAudioMsg();
					}
				}
			);
			cancelView.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v)
					{
						showUnsendAudioMsg(false);	
					}
				}
			);
			audioLibView.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v)
					{
						// Stops the recording without uploading it and opens the audio library
						// instead; the library's result reaches mListener through onAudioSended.
						mAudioRecorder.stop();
						nowSendTime = System.currentTimeMillis();
						closeAudioPopWin();
						UserAudioLibPopWin popWin = new UserAudioLibPopWin(context);
						popWin.showAudioLibPopWin(
							new UserAudioLibPopWin.UserAudioLibLisenter(){
								// The listener receives bSuc as reported by the library popup.
								public void selectAudioEnded(boolean bSuc, String msg, String audio_id, long slen){
									if(mListener != null)
											mListener.onAudioSended(bSuc, msg, audio_id, slen);
								}
								}
						);
					}
				}
			);

	        // The last argument makes the popup focusable so it can take key events.
	        audioPopWin = new PopupWindow( popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,true);
			audioPopWin.setOnDismissListener(
				new PopupWindow.OnDismissListener(){
					public void onDismiss()
					{
						// An unexpected dismiss, such as a touch outside or the back key, reaches
						// here with bShowing still true, and the user is then asked whether to
						// discard.
						if(bShowing)
							showUnsendAudioMsg(true);
					}
				}
			);
			View popWinArea = popView.findViewById(R.id.pop_win_area);
			popWinArea.setOnKeyListener(
				new View.OnKeyListener(){
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						if(event.getAction() == KeyEvent.ACTION_DOWN)
						{
							if(keyCode == KeyEvent.KEYCODE_BACK) 
							{
								return false;
							}
						}
						return false;
					}
				}
			);

		}

	}

	void initLoadingPopWin()
	{
		View loadingView = LayoutInflater.from(context).inflate(R.layout.loading, null);
	     loadingPopWin = new PopupWindow( loadingView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,true);
	}

	void showLoadingPopWin(boolean bShow)
	{
		if(loadingPopWin != null)
		{
				// Acts only on a change: showing a visible popup or hiding a hidden one does
				// nothing.
				if(loadingPopWin.isShowing() && ! bShow)
				{
					loadingPopWin.dismiss();
				}
				else if( ! loadingPopWin.isShowing() && bShow)
				{
					loadingPopWin.showAtLocation(rootView, Gravity.CENTER, 0, 0 );
				}
		}
	}

	void showAudioPopWin(boolean flag)
	{
		MyLog.d(tag, "into showAudioPopWin: flag:"+flag+" bShowing:"+(audioPopWin==null?audioPopWin:audioPopWin.isShowing()));
		// With flag false the popup is shown at the centre of rootView; since isShowing is then
		// true, the branch below starts the wave animation.
		if(!flag) audioPopWin.showAtLocation(rootView, Gravity.CENTER, 0, 0 );
			if(audioPopWin != null)
			{
				if(audioPopWin.isShowing() && ! flag)
				{
					audioPopWin.showAtLocation(rootView, Gravity.CENTER, 0, 0 );
					playWave(true);
				}
				else if( ! audioPopWin.isShowing() && flag)
				{
					bShowing = false;
					audioPopWin.dismiss();
					playWave(false);
				}
			}

	}

	void closeAudioPopWin()
		{
			bShowing = false;
			audioPopWin.dismiss();
			playWave(false);
		}

	void clearRecordTime()
	{
			TextView timeText = (TextView)popView.findViewById(R.id.now_time);
			timeText.setText(Html.fromHtml("已录<font color=#7bc5f4>0</font>秒.."));
	}
		
		
	void updateAudioPopWin()
	{
		updateUiHandler.post(new Runnable(){
			public void run(){
				if(popView != null)
				{
					TextView timeText = (TextView)popView.findViewById(R.id.now_time);
					if(timeText == null)
					{
						return ;
					}
					long nowTime = System.currentTimeMillis();
					// Elapsed seconds are rounded up: 2300 ms gives ceil(2.3) = 3, while exactly 0
					// ms gives 0.
					String htmlText = "已录<font color=#7bc5f4>"+(long)Math.ceil((nowTime-lastRecordTime)/1000.0)+"</font>秒...";
					timeText.setText(Html.fromHtml(htmlText));
					audioPopWin.update();
				}
			}	
		});
	}

	void playWave(boolean bPlay)
	{
		if(recordWaveImg != null)
		{
			if(bPlay)
			{
				// The animation is set and started 50 ms later through the handler.
				handler.postDelayed(
				new Runnable(){
					public void run(){
				recordWaveImg.setBackgroundResource(R.anim.record_mic_wave);
				AnimationDrawable anim = (AnimationDrawable)recordWaveImg.getBackground();
				anim.start();
					}
				}, 50);
			}
			else{
				clearRecordTime();
				// The cast fails when the background is not an AnimationDrawable; the exception is
				// only printed and the static frame is still set below.
				try{
				AnimationDrawable anim = (AnimationDrawable)recordWaveImg.getBackground();
				anim.stop();
				}catch(Exception ex){ex.printStackTrace();}
				recordWaveImg.setBackgroundResource(R.drawable.record_brave1);
			}
		}
	}
								
	/**
	 * The recording keeps running while the dialog is shown. The neutral button stops and sends,
	 * the positive one stops and discards, and the negative one returns to recording. onBack is
	 * only logged.
	 */
	void showUnsendAudioMsg(boolean onBack)
	{
		MyLog.d(tag, "into showUnsendAudioMsg:"+onBack);
		new AlertDialog.Builder(context).setMessage("正在录制语音，确定放弃该录音？")
					.setPositiveButton("放弃", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton){	
									// Discard stops and closes without uploading.
									mAudioRecorder.stop();
									closeAudioPopWin();
								}
							})
					.setNeutralButton("发送", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton){	
									mAudioRecorder.stop();
									nowSendTime = System.currentTimeMillis();
									closeAudioPopWin();
									sendAudioMsg();
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton){	
									// Restarts the timer only if the popup is gone; lastRecordTime
									// is kept, so the shown seconds continue from the original
									// start.
									if(!audioPopWin.isShowing())
									{
										showAudioPopWin(false);
										nowTimeThread = new UpdateNowTimeThread();
										nowTimeThread.start();
									}
								}
							})
					.setCancelable(false)
					.create().show();

	}

	void  sendAudioMsg()
	{
		MyLog.d( tag, "mListener:"+mListener );
		// A true return means the listener handled the file and no upload happens. The default
		// listener returns !isFileExist, which is false for the true passed here, so the file is
		// uploaded.
		if(!mListener.onRecordCompleted(true, null, nowSendTime-lastRecordTime, mAudioRecorder.path))
		{
			MyLog.d(tag, "bSending:"+bSending);
			// Blocks a second upload until mSendAudioResults clears the flag after the first reply
			// is handled.
			if( ! bSending )
			{
				bSending = true;
				showLoadingPopWin(true);

				String url = mSaveUrl;
				// renameFile receives the duration in ms; a null result keeps the old path.
				String ret = audioUtil.renameFile(mAudioRecorder.path, nowSendTime-lastRecordTime);
				MyLog.d(tag, "rename audio file:"+ret);

				mAudioRecorder.path = ret==null?mAudioRecorder.path:ret;
				httpAsyn.uploadFile(url, mAudioRecorder.path, new File(mAudioRecorder.path),
						new HttpAsynCallback(){
							public void dealWithData(JSONObject json){
								// Only stores the JSON and posts the result handling to
								// updateUiHandler, so the views are touched on that handler's
								// thread.
								retJson = json;
								updateUiHandler.post(mSendAudioResults);
							}
						});
			}
		}
	}

	JSONObject retJson = null;
	String msg = null;
	boolean bSending = false;
	/**
	 * Both Handlers bind to the thread that constructs this view, so posted work runs there.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mSendAudioResults = new Runnable(){
		public void run()
		{
				showLoadingPopWin(false);
				dealSendAudioMsgRet();
				bSending = false;
		}
	};

	void dealSendAudioMsgRet()
	{
		JSONObject json = retJson;
		try{
			// Success needs a non-null reply whose ret is true.
			if(json != null && json.getBoolean("ret"))
			{
				Toast.makeText(context, "保存语音成功.", Toast.LENGTH_SHORT).show();
				// Copies the local recording to a name taken from the returned audio_id.
				boolean bRet = audioUtil.cpFile(mAudioRecorder.path, json.getString("audio_id"));
				MyLog.d(tag, "cp record file to net_dir! bRet:"+bRet);
				mListener.onAudioSended(true, json.getString("msg"), json.getString("audio_id"), json.getLong("xlen"));
			}
			else
			{
				// A null reply gives an empty reason in the toast and a null message to the
				// listener.
				String info = json!=null?("原因:"+json.getString("msg")):"";
				Toast.makeText(context, "保存语音失败."+info, Toast.LENGTH_SHORT).show();
				mListener.onAudioSended(false, json!=null?json.getString("msg"):null, null, 0);
			}
		}
		catch(Exception e)
		{
			// Any exception, including a key missing from the reply, ends here with a fixed
			// failure message and no audio id.
			MyLog.d(tag, ""+(e!=null?e.getLocalizedMessage():"null"));
			Toast.makeText(context, "保存语音失败！", Toast.LENGTH_SHORT).show();
			mListener.onAudioSended(false, "保存语音失败，发生异常。", null, 0);
		}
	}
		

	/**
	 * Used when no listener is set; it only logs, and its onRecordCompleted return lets the upload
	 * go ahead whenever the file exists.
	 */
	AudioRecordLayoutListener defaultListener = new AudioRecordLayoutListener(){
		public boolean onRecordCompleted(boolean isFileExist, String filePath, final long recordTime, String localPath)
		{
			MyLog.d(tag, "bFlag:"+isFileExist+" msg:"+filePath+" len:"+recordTime+" path:"+localPath);
			return !isFileExist;
		}
		public void onAudioSended(boolean bSuc, String audio_path, String audio_id, long slen){MyLog.d(tag, "bFlag:"+bSuc+" msg:"+audio_path+" audio_id:"+audio_id);}
		public void onPreRecord(){}
	}; 

	public void setListener(AudioRecordLayoutListener l){ if(l == null) mListener = defaultListener; else mListener=l;}

	/**
	 * Callbacks in call order: onPreRecord before the recorder starts, onRecordCompleted when
	 * recording stops for sending, then onAudioSended with the upload or library result.
	 */
	public interface  AudioRecordLayoutListener{
		public boolean onRecordCompleted(boolean isFileExist, String filePath, final long recordTime, String localPath);
		public void onAudioSended(boolean bSuc, String audio_path, String audio_id, long slen);
		public void onPreRecord();
	}
}
