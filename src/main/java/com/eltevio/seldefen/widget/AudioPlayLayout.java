/*
 * Plays one voice clip, named by an id and a length, from a compound view with a play button, a
 * seconds label and an optional progress bar. setAudioInfo decides whether the clip is playable,
 * and a tap toggles between startPlay and stopPlay. startPlay asks the listener for a veto, then
 * asks AudioNetUtil for a path. play builds a new MediaPlayer that prepares asynchronously and
 * starts in its prepared callback. While bPlaying is true, a background thread advances the
 * elapsed time and posts progress updates to the handler. The hosting context may register the
 * view in a list and may act as its play listener.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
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

public class AudioPlayLayout extends LinearLayout {

	public static String tag = "AudioPlayLayout-TAG";
	/**
	 * These are static, so every instance shares them. init writes the same two drawables back on
	 * each construction, and the play and pause paths read them when swapping the button
	 * background.
	 */
	public static int PAUSE_RID = R.drawable.dgc_audio_stop;
	public static int PLAY_RID  = R.drawable.dgc_audio_play;;

	/**
	 * When new AudioPlayLayout add in any list, you can put it on the list, and
	 * get it, do something...
	 * 
	 */
	public interface AddAudioPlayLisenter {
		void addAudioPlayToList(AudioPlayLayout t); // p = this!
	}

	public interface AudioPlayListener {
		// @param p: this.
		/**
		 * 
		 * @return if true , stop play ,or play music.
		 */
		boolean onPrePlay(AudioPlayLayout p);

		void onPlayCompleted(boolean bFinish, String errorCode, AudioPlayLayout p);
	}
	
	protected CSShareLayout.CSShareLinsenter mShareLinsenter;

	/**
	 * Sets the listener that supplies the portal info used when sharing.
	 * 
	 * @param l
	 */
	public void setShareFromCSListener(CSShareLayout.CSShareLinsenter l) {
		mShareLinsenter = l;
	}

	protected MediaPlayer mMediaPlayer = null;
	protected AudioNetUtil mAudioUtil = null;

	protected ProgressBar mProgressBar = null;
	protected ImageButton mPlayImg = null;
	protected TextView mTimeText = null;
	protected View shareView = null;

	protected Context context = null;
	protected String mAudioId = null;
	protected long mPlayTimeMs = 0; // ms
	/**
	 * This is estimated by the progress thread in 100 ms steps rather than read from the player,
	 * and it feeds the progress bar.
	 */
	protected long mNowPassTimeMs = 0; // now -- ms
	protected boolean bPlaying = false;
	/**
	 * This is true only after setAudioInfo got a numeric id and a positive length. Taps on the
	 * play button are refused while it is false.
	 */
	protected boolean bInitInfo = false;
	int shareBthWidth = 25;

	protected AudioPlayListener mPlayListener = null;
	final Handler updateUiHandler = new Handler();
	/**
	 * 需要加载的执行程序
	 */
	final Runnable updateTimepassRunnable = new Runnable() {
		@Override
		public void run() {
			if (mProgressBar != null) {
				mProgressBar.setProgress((int) mNowPassTimeMs);
			}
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
	 * Stores the clip and clamps a negative length to 0. The label shows whole seconds rounded up:
	 * 1500 ms gives ceil(1.5) = 2 and the label 2", while 0 ms gives 0". The bar max changes only
	 * for a positive length, and the elapsed time restarts at 0.
	 */
	public void setAudioInfo(String audioId,long playTimeMs){
		
		mAudioId = audioId;


		playTimeMs = (playTimeMs <= 0)?0:playTimeMs;
		
		mPlayTimeMs = playTimeMs;
		
		if (playTimeMs > 0 && mProgressBar != null){
			mProgressBar.setMax((int) playTimeMs);
		}
		
		mTimeText.setText((int) Math.ceil(playTimeMs / 1000.0) + "\"");

		mNowPassTimeMs = 0;

		if (!MyFormat.isNumber(mAudioId) || playTimeMs <= 0) {
			bInitInfo = false;
		} else {
			bInitInfo = true;
		}

	}
	
	private void setListener(AudioPlayListener listener) {
		if (listener == null) {
			mPlayListener = defaultListener;
		} else {
			mPlayListener = listener;
		}
	}

	public String getAudioId() {
		return mAudioId;
	}

	public long getAudioLen() {
		return mPlayTimeMs;
	}

	public boolean isInit() {
		return bInitInfo;
	}

	public void setShareVisiable(boolean v) {
		if (shareView != null) {
			shareView.setVisibility((v ? View.VISIBLE : View.INVISIBLE));
		}
	}

	/**
	 * Vetoes playback by returning true when the id is null or "0" or the length is not positive.
	 * Otherwise it only logs completions.
	 */
	protected AudioPlayListener defaultListener = new AudioPlayListener() {

		@Override
		public boolean onPrePlay(AudioPlayLayout p_context) {
			MyLog.d(tag, "default - onPrePlay!");
			if (p_context.getAudioId() == null	|| p_context.getAudioId().equals("0")
					|| p_context.getAudioLen() <= 0) {
				return true;
			}
			return false;
		}

		@Override
		public void onPlayCompleted(boolean bFinish, String errorCode,
				AudioPlayLayout p_context) {
			MyLog.d(tag, "onPlayCompleted ret: bFinish:" + bFinish
					+ ",error:" + errorCode);
		}
	};
	
	protected CSShareLayout.CSShareLinsenter defaultShareLinsenter = new CSShareLayout.CSShareLinsenter() {

		@Override
		public PortalInfo getPortalInfo() {
			return null;
		}
	};

	/**
	 * Runs during construction, before the layout is inflated. A context that collects these views
	 * receives this one before its children are bound, and a context that is also an
	 * AudioPlayListener becomes the play listener.
	 */
	protected void initLisenter(Context context) {

		if (context instanceof AddAudioPlayLisenter) {
			((AddAudioPlayLisenter) context).addAudioPlayToList(this);
		}
		if (context instanceof AudioPlayListener) {
			setListener((AudioPlayListener) context);
		}
		if (mPlayListener == null) {
			mPlayListener = defaultListener;
		};
	}

	void init(Context context) {

        PAUSE_RID = R.drawable.dgc_audio_stop;
        PLAY_RID  = R.drawable.dgc_audio_play;

		this.context = context;

		initLisenter(context);

		setShareFromCSListener(null);

		LayoutInflater inflater = LayoutInflater.from(context);

		inflater.inflate(R.layout.oc_inbox_me_play, this, true);

		mPlayImg = (ImageButton) findViewById(R.id.voice_play);
		mTimeText = (TextView) findViewById(R.id.voice_time);
		mTimeText.setText("0\"");

		mPlayImg.setBackgroundDrawable(getResources().getDrawable(PLAY_RID));

		Context tmpContext = context;
		// The share click handler is attached only if shareView is already non-null at this point.
		if (shareView != null) {
			shareView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mShareLinsenter != null) {
						// The wrapper asks the outer listener for portal info when sharing and
						// parses it to a string, or null when there is none. It then combines that
						// string with the current id and length.
						CSShareLayout.showDialog(getContext(), new CSShareLayout.CSShareLinsenter() {

							@Override
							public PortalInfo getPortalInfo() {
								PortalInfo info = mShareLinsenter
										.getPortalInfo();
								String s = info == null ? null : CSParser
										.parsePortalInfo(info);
								return CSAudio.getPortalInfo(mAudioId,
										mPlayTimeMs, s);
							}
						}, tmpContext.getResources().getString(R.string.cs_share_audio_title),
								tmpContext.getResources().getString(R.string.cs_share_audio_msg));
					}
				}
			});
		}

		mAudioUtil = new AudioNetUtil(context);

		mNowPassTimeMs = 0;

		bindListener();
	}

	void bindListener() {
		if (mPlayImg != null) {
			mPlayImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (bInitInfo) {

						onPlay();
					} else {
						Toast.makeText(context, "语音内容为空", Toast.LENGTH_SHORT).show();
					}

				}
			});
		}
	}

	void onPlay() {

		MyLog.d(tag, "playing:" + bPlaying + " audio_id:"+mAudioId);

		// bPlaying becomes true only once the player is prepared. A tap during preparation
		// therefore starts another load instead of stopping.
		if (bPlaying) {	
			
			  stopPlay(true, "user stop");
		} else {
			 startPlay();
		}
	}

	public boolean isPlaying() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

			return true;
		}
		return false;
	}

	public void stopPlay(boolean bFinish, String errorCode) {
		stopPlay();
		mPlayListener.onPlayCompleted(bFinish, errorCode, this);
	}

	public void stopPlay() {

		// Clearing the flag first makes the progress thread leave its loop at its next check.
		bPlaying = false;

		mPlayImg.setBackgroundDrawable(getResources().getDrawable(PLAY_RID));

		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void startPlay() {

		// A true answer cancels the start, and no completion callback is made.
		if (mPlayListener.onPrePlay(this))
			return;

		// A null id becomes the text "null" here. A non-null path returned at once is played
		// immediately, and the callback also calls play with any path it delivers later.
		String flag = mAudioUtil.getAudio("" + mAudioId,
				new GetAudioCallback() {
					@Override
					public void loadCompleted(final String flag) {
						MyLog.d(tag, "loadCompleted-flag:"+flag);
						play(flag);
					}
				});

		if (flag != null) {
			play(flag);
		}
	}

	void play(String path) {

        if (path == null) {
			stopPlay(false, "audio unexists");
			return;
		}

		// A new player is built only when none exists or the current one is not playing. An idle
		// player is released first.
		if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							 stopPlay(false, "error happen:what:"+what+" extra:"+extra);
							return true;
						}
					});
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {

							 // After stopping, the elapsed time and the bar are forced to the full
							 // length, so the bar ends at its max whatever count the thread
							 // reached.
							 stopPlay(true, "play complete");

							mNowPassTimeMs = mPlayTimeMs;
							if (mProgressBar != null) {
								mProgressBar.setProgress((int) mPlayTimeMs);
							}

						}
					});
			mMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {

							// Playback state changes only here: the pause icon is shown, the
							// player starts, and a new progress thread counts from 0.
							bPlaying = true;
							mNowPassTimeMs = 0;
							mPlayImg.setBackgroundDrawable(getResources()
									.getDrawable(PAUSE_RID));

							mMediaPlayer.start();

							new UpdatePlayTimePassThread().start();
						}
					});
			try {

				mMediaPlayer.setDataSource(path);
				// Preparation finishes in the prepared callback. An exception from setDataSource
				// or prepareAsync shows a toast and clears bPlaying.
				mMediaPlayer.prepareAsync();
			} catch (Exception ex) {
				showFailed(ex);
				bPlaying = false;
			}
		}
	}

	void showFailed(Exception ex) {
		if (ex != null) {
			ex.printStackTrace();
			Toast.makeText(context, "播放语音失败，设备正忙！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sleeps 100 ms per loop, so after 15 loops it reports 1500 ms; the posted runnable copies
	 * that value to the bar. Interruptions are ignored, and the loop ends once bPlaying is false.
	 */
	class UpdatePlayTimePassThread extends Thread {
		@Override
		public void run() {
			while (bPlaying) {
				mNowPassTimeMs += 100;
				updateUiHandler.post(updateTimepassRunnable);
				try {
					sleep(100);
				} catch (Exception ex) {
				}
			}
		}
	}


}
