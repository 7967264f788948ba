/*
 * A compound view that plays one voice clip given by an id and a length in milliseconds, showing a
 * play/pause image, a seconds label, a progress bar and an optional share button. setAudioInfo
 * must run first, and the view only allows playback when the id is numeric and the length is
 * positive. A click toggles playback: startPlay lets the listener's onPrePlay veto, asks
 * AudioNetUtil for a path, and play prepares a MediaPlayer asynchronously. When the player is
 * prepared, playback starts along with a background thread that advances the elapsed time in 100
 * ms steps and posts progress updates to the UI thread. User stops, completion, player errors and
 * a null path all go through stopPlay, which resets the icon, releases the player and reports to
 * the listener.
 */
package selnotia.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.audio.AudioNetUtil;
import com.eltevio.seldefen.audio.GetAudioCallback;
import selnotia.emoji.CSAudio;
import selnotia.emoji.CSParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

public class AudioPlayLayout extends LinearLayout {
	public static String tag = "AudioPlayLayout-TAG";
	protected MediaPlayer mMediaPlayer = null;
	protected AudioNetUtil mAudioUtil = null;
	protected ProgressBar mProgressBar = null;
	protected ImageView mPlayImg;
	protected TextView mTimeText;
	protected View shareView;
	protected Context context = null;
	/**
	 * PAUSE_RID and PLAY_RID are static, so every init call, including a subclass's, overwrites
	 * them for all instances. stopPlay and onPrepared read whatever values were stored last.
	 */
	public static int PAUSE_RID = R.drawable.dgc_audio_stop;
	public static int PLAY_RID = R.drawable.dgc_audio_play;
	
	protected String mAudioId = null;
	/**
	 * Clip length in milliseconds. It is never negative after setAudioInfo and also serves as the
	 * progress bar maximum.
	 */
	protected long mPlayTimeMs = 0; 
	/**
	 * Elapsed time estimated by counting 100 ms ticks, not read from the player. setAudioInfo and
	 * onPrepared reset it to 0.
	 */
	protected long mNowPassTimeMs = 0;
	
	/**
	 * Becomes true only in onPrepared and false in stopPlay or after a failed setup. Both the
	 * click toggle and the updater thread's loop test it.
	 */
	protected boolean bPlaying = false;
	/**
	 * True only when setAudioInfo received a numeric id and a positive length; otherwise the click
	 * handler refuses to play.
	 */
	protected boolean bInitInfo = false;
	
	int shareBthWidth = 25;
	
	protected AudioPlayListener mPlayListener = null;
	final Handler updateUiHandler = new Handler();
	/**
	 * Posted from the updater thread so that the ProgressBar is only touched on the looper of the
	 * thread that constructed this view.
	 */
	final Runnable updateTimepassRunnable = new Runnable(){
		public void run() {
			mProgressBar.setProgress((int)mNowPassTimeMs);
		}
	};
	
	public AudioPlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
		
	public AudioPlayLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Trace: a 1500 ms clip sets the bar maximum to 1500, shows ceil(1.5)=2 as "2\"", and enables
	 * play if MyFormat.isNumber accepts the id. A length of -5 clamps to 0, keeps the previous bar
	 * maximum, shows "0\"" and disables play.
	 */
	public void setAudioInfo(String audioId, long playTimeMs){
		mAudioId = audioId;
		if ( playTimeMs <= 0 )
			playTimeMs = 0;
		mPlayTimeMs = playTimeMs;
		if ( playTimeMs > 0 ) 
			mProgressBar.setMax((int)playTimeMs);			
		mTimeText.setText((int)Math.ceil(((double)playTimeMs/1000))+"\"");
		mNowPassTimeMs = 0;
		
		if ( MyFormat.isNumber(mAudioId) && playTimeMs > 0 )
			bInitInfo = true;
		else 
			bInitInfo = false;
		
	}
	
	/**
	 * A null listener falls back to defaultListener, so mPlayListener is not left null by this
	 * call.
	 */
	private void setListener(AudioPlayListener listener){
		if ( listener == null )
			mPlayListener = defaultListener;
		else 
			mPlayListener = listener;
	}
	
	protected CSShareLayout.CSShareLinsenter mShareLinsenter = null;
	
	/**
	 * Passing null, as init does, makes share clicks do nothing until a caller supplies a
	 * listener.
	 */
	public void setShareFromCSListener(CSShareLayout.CSShareLinsenter l){
		mShareLinsenter = l;
	}
	
	public static interface AudioPlayListener{
		// return true to interrupt play ...  or forbid
		public boolean onPrePlay(AudioPlayLayout context);
		/**
		 * Called from stopPlay(boolean, String) on a user stop, completion, a player error or a
		 * null path; bFinish is false for the last two.
		 */
		public void onPlayCompleted(boolean bFinish, String errorCode, AudioPlayLayout context);
	}
	
	/**
	 * A hosting context implementing this receives each view from initLisenter while the view is
	 * being constructed.
	 */
	public static interface AddAudioPlayLisenter{
		public void addAudioPlayToList(AudioPlayLayout al);		
	}
	
	public String getAudioId(){
		return mAudioId;
	}
	
	public long getAudioLen(){
		return mPlayTimeMs;
	}

	public boolean isInit(){
		return bInitInfo;
	}
	
	public void setShareVisiable(boolean v) {
	    if (shareView != null) {
	        shareView.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
	    }
	}
	
	/**
	 * Runs before inflation, so the view handed to addAudioPlayToList has no child views yet.
	 */
	protected void initLisenter(Context context){
		if ( context instanceof AddAudioPlayLisenter )
			((AddAudioPlayLisenter)context).addAudioPlayToList(this);
		if ( context instanceof AudioPlayListener )
			setListener((AudioPlayListener)context);
		// Guarantees a listener even when the context implements neither interface, since
		// startPlay and stopPlay call it without a null check.
		mPlayListener = mPlayListener==null? defaultListener : mPlayListener;
	}
	
	/**
	 * Inflates the layout into this view, looks up its children, and sets the idle state: bar
	 * maximum 100, progress 0, label "0\"" and the play icon. It then wires the share and play
	 * clicks and creates the AudioNetUtil. Subclasses in this package override it to swap the
	 * layout and icons.
	 */
	void init(Context context){
		PAUSE_RID = R.drawable.dgc_audio_stop;
		PLAY_RID = R.drawable.dgc_audio_play;
		this.context = context;
		initLisenter(context);
		setShareFromCSListener(null);
		
		LayoutInflater.from(context)
			.inflate(R.layout.audio_play_dgc, this, true);
		mProgressBar = (ProgressBar)findViewById(R.id.play_processbar);
		mPlayImg = (ImageView) findViewById(R.id.voice_play);
		mTimeText = (TextView) findViewById(R.id.voice_time);
		shareView = findViewById(R.id.share);
		
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mTimeText.setText("0\"");
		mPlayImg.setBackgroundDrawable(
				getResources().getDrawable(PLAY_RID));
		
		// A final copy lets the anonymous listener read the context for the dialog strings.
		final Context tmpContext = context; 
		if ( shareView != null ){
			shareView.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// The dialog gets a wrapping listener that builds portal info from mAudioId,
					// mPlayTimeMs and, when the outer listener returns one, the text CSParser
					// derives from it. The values are read when getPortalInfo is called, so a
					// later setAudioInfo is reflected.
					if ( mShareLinsenter != null )
						CSShareLayout.showDialog(getContext(), 
								new CSShareLayout.CSShareLinsenter(){
									public PortalInfo getPortalInfo() {
										PortalInfo pti = mShareLinsenter.getPortalInfo();
										String ti = null;
										if ( pti != null )
											ti = CSParser.parsePortalInfo(pti);
										return CSAudio.getPortalInfo(mAudioId, mPlayTimeMs, ti);
									}
								},
								tmpContext.getResources().getString(R.string.cs_share_audio_title),
								tmpContext.getResources().getString(R.string.cs_share_audio_msg)
								);
				}			
			});	
		}
		
		mAudioUtil = new AudioNetUtil(context);
		mNowPassTimeMs = 0;
		bindListener();
	}
	
	void bindListener(){
		if ( mPlayImg != null ){
			mPlayImg.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Clicks before a valid setAudioInfo only show a toast saying the voice
					// content is empty.
					if ( bInitInfo ){
						onPlay();	
					}
					else {
						Toast.makeText(context, "语音内容为空", Toast.LENGTH_SHORT).show();
					}					
				}				
			});			
		}
	}
	
	void onPlay(){
	    MyLog.d(tag, "playing:"+bPlaying+" audio_id:"+mAudioId);
		// bPlaying decides, not the player state, and it becomes true only once onPrepared has
		// run.
		if ( bPlaying )
			stopPlay(true, "user stop");
		else {
			startPlay();
		}
	}
	
	/**
	 * Asks the MediaPlayer itself, so this is false while the clip is still preparing even though
	 * a player exists.
	 */
	public boolean isPlaying(){
		return mMediaPlayer!=null && mMediaPlayer.isPlaying();
	}
	
	public void stopPlay(boolean bFinish, String errorCode){
		stopPlay();
		// The player is already released when onPlayCompleted runs.
		mPlayListener.onPlayCompleted(bFinish, errorCode, this);
	}
	
	public void stopPlay(){
		// Cleared first so the updater thread leaves its loop at its next check, within about 100
		// ms.
		bPlaying = false;
		mPlayImg.setBackgroundDrawable(
				getResources().getDrawable(PLAY_RID));
		if ( mMediaPlayer != null ){
			// stop can throw IllegalStateException in some player states, for example before
			// preparation finishes. The catch keeps such a throw from reaching the caller.
			try{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startPlay(){
		// The default onPrePlay vetoes a null or "0" id or a non-positive length.
		if ( !mPlayListener.onPrePlay(this) ){
		    // Both a non-null return and the callback's flag are handed to play, and play treats
		    // null as a missing clip that ends with "audio unexists".
		    String ret = mAudioUtil.getAudio(""+mAudioId, new GetAudioCallback(){
        
				public void loadCompleted(String flag) {
					MyLog.d(tag, "loadCompleted-flag:"+flag);
					play(flag);
				}			
		    });
			if ( ret != null )
				play(ret);
		}
	}
	
	/**
	 * Used whenever neither setListener nor the context supplies a listener; it only logs.
	 */
	protected AudioPlayListener defaultListener = new AudioPlayListener(){

		public boolean onPrePlay(AudioPlayLayout context) {
			MyLog.d(tag, "default - onPrePlay!");
			return context.getAudioId() == null || context.getAudioId().equals("0") || context.getAudioLen() <= 0;
		}

		public void onPlayCompleted(boolean bFinish,
				String errorCode, AudioPlayLayout context) {
			MyLog.d(tag, "onPlayCompleted ret: bFinish:"+bFinish+",error:"+errorCode);
		}
	};
	
	// share listener that provides no portal info
	protected CSShareLayout.CSShareLinsenter defaultShareLinsenter = new CSShareLayout.CSShareLinsenter(){
		public PortalInfo getPortalInfo() {
			return null;
		}
	};
	
	/**
	 * path goes to MediaPlayer.setDataSource, so it must be a file path or URL the player accepts.
	 */
	void play(String path){ 
		if ( path != null ){
			// While a clip is actually playing, a second call is ignored. An idle or
			// still-preparing player is released and replaced.
			if ( mMediaPlayer == null || !mMediaPlayer.isPlaying() ){
				if ( mMediaPlayer != null )
					mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				// Returning true marks the error as handled, so the player does not also fire
				// OnCompletionListener.
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {  
					public boolean onError(MediaPlayer mp, int what, int extra) {  
					    stopPlay(false, "error happen:what:"+what+" extra:"+extra);
						return true;
					}  
				});  
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						stopPlay(true, "play complete");
						// Set after stopPlay so the bar shows the full length, for example 1500 of
						// 1500, instead of the last 100 ms tick.
						mNowPassTimeMs = mPlayTimeMs;
						mProgressBar.setProgress((int)mPlayTimeMs);
					}
				});
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						bPlaying = true;
						mNowPassTimeMs = 0;
						mPlayImg.setBackgroundDrawable(
								getResources().getDrawable(PAUSE_RID));
						mMediaPlayer.start();
						// A new updater thread starts for each prepared clip and ends once
						// bPlaying turns false.
						new UpdatePlayTimePassThread().start();
					}
				});
				try {
					mMediaPlayer.setDataSource(path);
					mMediaPlayer.prepareAsync();
				} catch (Exception ex) {
					// On failure a toast says playback failed because the device is busy. bPlaying
					// stays false and onPlayCompleted is not called.
					showFailed(ex);
					bPlaying = false;
				}
			}
		}
		else {
		    stopPlay(false, "audio unexists");
		}
	}
	
	/**
	 * A null exception is ignored; otherwise the trace is printed and the device-busy toast is
	 * shown.
	 */
	void showFailed(Exception ex){
		if ( ex != null ) {
			ex.printStackTrace();
			Toast.makeText(context, "播放语音失败，设备正忙！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Counts time instead of querying the player: each 100 ms sleep adds 100 to mNowPassTimeMs, so
	 * a 1500 ms clip's bar fills after 15 ticks. Drift from sleep delays or buffering is not
	 * corrected.
	 */
	class UpdatePlayTimePassThread extends Thread{
		public void run(){
			while(bPlaying){
				mNowPassTimeMs += 100;
				updateUiHandler.post(updateTimepassRunnable);
				try{
					sleep(100);
				}catch(Exception ex){
				}
			}
		}		
	}
}
