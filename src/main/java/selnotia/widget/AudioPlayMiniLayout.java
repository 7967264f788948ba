/*
 * A compact player with only a play/pause image and a seconds label, with no progress bar or share
 * button. It reuses the base listener wiring and AudioNetUtil lookup but overrides setAudioInfo,
 * init, the toggle, stopPlay and play to use its own fixed icons. A click either starts playback
 * through startPlay and play or stops it. When the player is prepared, playback starts along with
 * a counter thread that advances mNowPassTimeMs every 100 ms, paired with a UI update that does
 * nothing. Completion, player errors and a null path all end in stopPlay(boolean, String), which
 * reports to the listener.
 */
package selnotia.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.audio.AudioNetUtil;
import com.eltevio.seldefen.audio.GetAudioCallback;
import selnotia.seldefen.R;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.io.IOException;

public class AudioPlayMiniLayout extends AudioPlayLayout {
	public static String tag = "AudioPlayMiniLayout-TAG";
		
	public AudioPlayMiniLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
		
	public AudioPlayMiniLayout(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Uses the same clamping and validity rule as the base (2300 ms shows ceil(2.3)=3 as "3\""),
	 * but leaves mProgressBar alone because this layout never looks one up.
	 */
	public void setAudioInfo(String audioId, long playTimeMs){
		mAudioId = audioId;
		if ( playTimeMs <= 0 )
			playTimeMs = 0;
		mPlayTimeMs = playTimeMs;
		mTimeText.setText((int)Math.ceil(((double)playTimeMs/1000))+"\"");
		mNowPassTimeMs = 0;
		
		if ( MyFormat.isNumber(mAudioId) && playTimeMs > 0 )
			bInitInfo = true;
		else 
			bInitInfo = false;
		
	}
	
	/**
	 * Public here, unlike the base; a null listener restores defaultListener.
	 */
	public void setListener(AudioPlayListener listener){
		if ( listener == null )
			mPlayListener = defaultListener;
		else 
			mPlayListener = listener;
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
	
	/**
	 * Skips the share setup and the static icon fields and uses fixed play and pause drawables, so
	 * these instances do not change the icons other layouts show.
	 */
	void init(Context context){
		this.context = context;
		initLisenter(context);
		LayoutInflater.from(context)
			.inflate(R.layout.audio_play_mini, this, true);
		mPlayImg = (ImageView) findViewById(R.id.voice_play);
		mTimeText = (TextView) findViewById(R.id.voice_time);
		
		mTimeText.setText("0\"");
		mPlayImg.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.home_commercial_play));
		
		mAudioUtil = new AudioNetUtil(context);
		mNowPassTimeMs = 0;
		bindListener();
	}
	
	void bindListener(){
		if ( mPlayImg != null ){
			mPlayImg.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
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
		if ( bPlaying )
			stopPlay(true, "user stop");
		else {
			startPlay();
		}
	}
	
	public void stopPlay(boolean bFinish, String errorCode){
		stopPlay();
		mPlayListener.onPlayCompleted(bFinish, errorCode, this);
	}
	
	/**
	 * Clears bPlaying first so the counter thread exits, then restores the play icon and releases
	 * the player.
	 */
	public void stopPlay(){
		bPlaying = false;
		mPlayImg.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.home_commercial_play));
		if ( mMediaPlayer != null ){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	public void startPlay(){
		if ( !mPlayListener.onPrePlay(this) ){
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
	 * A null path, from either getAudio's return or its callback, stops with the reason "audio
	 * unexists".
	 */
	void play(String path){
		if ( path != null ){
			// Any previous player, even one still preparing, is released before a new one is created.
			if ( mMediaPlayer != null )
				mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {  
				public boolean onError(MediaPlayer mp, int what, int extra) {  
				    stopPlay(false, "error happen:what:"+what+" extra:"+extra);
					return true;
				}  
			});  
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
				    // stopPlay runs before the elapsed time is set to the full length, so the
				    // counter thread has already been told to stop.
				    stopPlay(true, "play complete");
					mNowPassTimeMs = mPlayTimeMs;
					
				}
			});
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					bPlaying = true;
					mNowPassTimeMs = 0;
					mPlayImg.setBackgroundDrawable(
							getResources().getDrawable(R.drawable.home_commercial_pause));
					mMediaPlayer.start();
					new UpdatePlayTimePassThread().start();
				}
			});
			// Setup failures are only printed: no toast is shown, bPlaying is not touched and the
			// listener is not called.
			try {
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.prepareAsync();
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
		else {
	        stopPlay(false, "audio unexists");
		}
	}
	
	/**
	 * These fields hide the base class's handler and runnable, and the nested thread below uses
	 * these instead.
	 */
	final Handler updateUiHandler = new Handler();
	// the mini layout has no progress bar to update
	final Runnable updateTimepassRunnable = new Runnable(){
		public void run() {
		}
	};
	
	/**
	 * Uses the same 100 ms counting as the base thread, so mNowPassTimeMs tracks elapsed time even
	 * though nothing here displays it.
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
