/*
 * Inflates a small audio player with a play button, progress bar, duration text and share button,
 * and plays one audio clip chosen by id. setAudioInfo supplies the id and length, and only a
 * numeric id with a positive length lets a click on the play button reach onPlay, which toggles
 * between startPlay and stopPlay. startPlay lets the listener veto playback, gets a local path
 * from AudioNetUtil either at once or through a callback, and play prepares a MediaPlayer
 * asynchronously. Once prepared, playback starts along with a worker thread that advances the
 * elapsed time and posts progress to the main thread through updateUiHandler. Completion and
 * errors both pass through stopPlay(bFinish, errorCode), which frees the player and tells the
 * listener.
 */
package selnotia.fromzjtxpost;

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
import selnotia.widget.CSShareLayout;
import selnotia.widget.CSShareLayout.CSShareLinsenter;

public class AudioPlayLayout  extends LinearLayout {
	
	protected MediaPlayer mMediaPlayer = null;
	protected AudioNetUtil mAudioUtil = null;
	protected ProgressBar mProgressBar = null;
	protected ImageView mPlayImg  = null;
	protected TextView mTimeText = null;
	protected View shareView = null;
	protected Context context = null;
	protected String mAudioId = null;
	protected long mPlayTimeMs = 0;
	protected long mNowPassTimeMs = 0;
	protected boolean bPlaying  = false;
	protected boolean  bInitInfo = false;
	protected CSShareLinsenter mShareLinsenter;
	int shareBthWidth = 25;
	protected AudioPlayListener mPlayListener = null;
	/**
	 * Static, so every instance shares these ids; init resets them on each construction, so any
	 * change must be made after constructing the view.
	 */
	public static int PAUSE_RID = R.drawable.dgc_audio_stop; 
	public static int  PLAY_RID = R.drawable.dgc_audio_play;
	final Handler updateUiHandler = new Handler();
	/**
	 * Runs on the thread that created the view; the worker thread only writes mNowPassTimeMs and
	 * posts this.
	 */
	final Runnable updateTimepassRunnable = new Runnable() {
		@Override
		public void run() {
			mProgressBar.setProgress((int)mNowPassTimeMs);
		}
	};
	
	public interface AddAudioPlayLisenter{
		void addAudioPlayToList(AudioPlayLayout player);
	}

	public static String tag = "AudioPlayLayout-TAG";

	public AudioPlayLayout(Context context) {
		super(context);
		this.init(context);
	}

	public AudioPlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}
	
	public void setAudioInfo(String audioId, long playTimeMs){
		mAudioId = audioId;
		if(playTimeMs <= 0)
			playTimeMs = 0;
		mPlayTimeMs = playTimeMs;
		if(playTimeMs > 0)
			mProgressBar.setMax((int) playTimeMs);
		// The progress bar counts in milliseconds, while the text shows whole seconds rounded up;
		// 3200 ms gives ceil(3.2) = 4 and the label 4".
		mTimeText.setText(((int)Math.ceil(playTimeMs/1000.0)) + "\"");
		mNowPassTimeMs = 0;
		if(MyFormat.isNumber(mAudioId) && playTimeMs > 0)
			bInitInfo = true;
		else
			bInitInfo = false;
	}
	
	private void setListener(AudioPlayListener listener){
		if(listener == null)
			mPlayListener = defaultListener;
		else
			mPlayListener = listener;
	}
	
	protected AudioPlayListener  defaultListener = new AudioPlayListener() {
		
		@Override
		public boolean onPrePlay(AudioPlayLayout context) {
			MyLog.d(tag,"default - onPrePlay!");
			return (context.getAudioId() == null) || context.getAudioId().equals("0") ||
					(context.getAudioLen() <= 0);
		}
		
		@Override
		public void onPlayCompleted(boolean bFinish,String errorCode, AudioPlayLayout context) {
			MyLog.d(tag,"onPlayCompleted ret: "+ "bFinish:" + bFinish + ",error:" + errorCode);
		}
	};
	
	public  void setShareFromCSListener(CSShareLinsenter l){
		mShareLinsenter = l;
	}
	
	protected CSShareLinsenter defaultShareLinsenter = new CSShareLinsenter() {
		
		@Override
		public PortalInfo getPortalInfo() {
			return null;
		}
	};
	
	public String getAudioId(){
		return mAudioId;
	}
	
	public long getAudioLen(){
		return mPlayTimeMs;
	}
	
	public boolean isInit(){
		return bInitInfo;
	}
	
	public void setShareVisiable(boolean v){
		if(shareView != null)
			shareView.setVisibility(v ? View.VISIBLE:View.INVISIBLE);
	}
	
	protected void initLisenter(Context context){
		if(context instanceof AddAudioPlayLisenter)
			((AddAudioPlayLisenter)context).addAudioPlayToList(this);
		// A context that implements AudioPlayListener replaces the default listener; otherwise the
		// next line falls back to defaultListener, so mPlayListener is never null after init.
		if(context instanceof AudioPlayListener)
			setListener((AudioPlayListener)context);
		mPlayListener = mPlayListener == null ? 
				defaultListener : mPlayListener;
	}
	
	void init(Context context){
		//set default source,when exent change it
		PAUSE_RID = R.drawable.dgc_audio_stop;
		PLAY_RID = R.drawable.dgc_audio_play;
		this.context = context;
		initLisenter(context);
		// With a null listener the share button's click does nothing until setShareFromCSListener
		// is called with a real one.
		setShareFromCSListener(null);
		final LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is attached to this view, so the findViewById calls below find its children;
		// setAudioInfo depends on these views being set.
		inflater.inflate(R.layout.activity_audio_play, this, true);
		mProgressBar = (ProgressBar)this.findViewById(R.id.play_processbar);
		mPlayImg = (ImageView)this.findViewById(R.id.voice_play);
		mTimeText = (TextView)this.findViewById(R.id.voice_time);
		shareView = this.findViewById(R.id.share);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mTimeText.setText(0 + "\"");
		mPlayImg.setBackgroundDrawable(getResources().getDrawable(PLAY_RID));
		final Context tmpContext = context;
		if(shareView != null)
			shareView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mShareLinsenter != null){
						// The dialog's listener is read at share time: it merges the caller's
						// PortalInfo, parsed to a string, with the current id and length.
						CSShareLayout.showDialog(getContext(), new CSShareLinsenter() {
							
							@Override
							public PortalInfo getPortalInfo() {
								PortalInfo portalInfo = mShareLinsenter.getPortalInfo();
								String exInfo = portalInfo == null ? null :CSParser.parsePortalInfo(portalInfo);
								return CSAudio.getPortalInfo(mAudioId,mPlayTimeMs,exInfo);
							}
						},tmpContext.getResources().getString(R.string.cs_share_audio_title),
								tmpContext.getResources().getString(R.string.cs_share_audio_msg));
					}
				}
			});
		mAudioUtil = new AudioNetUtil(context);
		mNowPassTimeMs = 0;
		bindListener();
	}
	
	void bindListener(){
		if(mPlayImg != null)
			mPlayImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(bInitInfo)
						onPlay();
					else
						Toast.makeText(context, "语音内容为空", Toast.LENGTH_SHORT).show();
				}
			});
	}
	
	void onPlay(){
		MyLog.d(tag,"playing:" + bPlaying + " audio_id:"+ mAudioId);
		if(bPlaying)
			stopPlay(true,"user stop");
		else
			startPlay();
		
	}
	
	public boolean isPlaying(){
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}
	
	/**
	 * Only this overload reports to mPlayListener; the plain stopPlay() just resets the icon and
	 * frees the player.
	 */
	public void stopPlay(boolean bFinish,String errorCode){
		this.stopPlay();
		mPlayListener.onPlayCompleted(bFinish, errorCode,this);
	}
	
	public void stopPlay(){
		// Clearing bPlaying also ends the UpdatePlayTimePassThread loop.
		bPlaying = false;
		mPlayImg.setBackgroundDrawable(getResources().getDrawable(PLAY_RID));
		if(mMediaPlayer != null){
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startPlay(){
		// Stops here when the listener vetoes; with the default listener this happens for an id of
		// "0" or a length of 0.
		if(mPlayListener.onPrePlay(this)) return;
		String path = mAudioUtil.getAudio(""+mAudioId ,new GetAudioCallback() {
			
			@Override
			public void loadCompleted(String flag) {
				MyLog.d(tag, "loadCompleted-flag:"+flag);
				play(flag);
			}
		});
		// A non-null path plays at once; the callback's loadCompleted also leads to play with its
		// flag.
		if(path != null){
			play(path);
		}
	}
	
	
	/*播放API*/
    void play(String path){
		if(path != null){
			// A new player is built only when none exists; while one is active this call does
			// nothing.
			if(mMediaPlayer == null){
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						stopPlay(false,"error happen:" + "what:"+ what + " extra:" + extra);
						return true;
					}
				});
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopPlay(true,"play complete");
						// The worker thread may stop a little short of the end, so progress is set
						// to the full length after stopPlay.
						mNowPassTimeMs = mPlayTimeMs;
						mProgressBar.setProgress((int)mPlayTimeMs);
					}
				});
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						// bPlaying has to be true before the thread starts, because its loop ends
						// as soon as the flag is false.
						bPlaying = true;
						mNowPassTimeMs = 0;
						mPlayImg.setBackgroundDrawable(getResources().getDrawable(PAUSE_RID));
						mMediaPlayer.start();
						(new UpdatePlayTimePassThread()).start();
					}
				});
				try {
					mMediaPlayer.setDataSource(path);
					mMediaPlayer.prepareAsync();
				} catch (Exception ex) {
					showFailed(ex);
					mMediaPlayer.release();
					mMediaPlayer = null;
					bPlaying = false;
				}
			}
		}
		else
			stopPlay(false,"audio unexists");
	}
	
	void showFailed(Exception ex) {
		if (ex != null) {
			ex.printStackTrace();
			Toast.makeText(context, "播放语音失败，设备正忙！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/** Advances the elapsed time every 100 ms while playing and posts a progress update. */
	class UpdatePlayTimePassThread extends Thread{

		@Override
		public void run() {
			while(bPlaying){
				// The elapsed time is counted, not read from the player: after 12 passes it is
				// 1200 ms. Exceptions from sleep are ignored, so the loop only stops when bPlaying
				// turns false.
				mNowPassTimeMs += 100;
				updateUiHandler.post(updateTimepassRunnable);
				try{
					sleep(100);
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	public  interface AudioPlayListener{
		/**
		 * Returning true from onPrePlay cancels the play; onPlayCompleted is called on every stop
		 * made through the two-argument stopPlay.
		 */
		boolean onPrePlay(AudioPlayLayout context);
		void onPlayCompleted(boolean bFinish, String errorCode, AudioPlayLayout context);
	}


}
