/*
 * Plays one voice clip from a compound view whose single text view is both the button and the
 * rounded-up seconds label. Its background switches between play and pause icons. A tap toggles
 * playback when setAudioInfo accepted the clip. startPlay lets the listener veto, fetches a path
 * through AudioNetUtil and hands it to play, which prepares a new MediaPlayer asynchronously and
 * starts it when it is ready. A background thread counts elapsed time in 100 ms steps for an
 * optional progress bar while bPlaying holds.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

public class AudioPlayLayout2 extends LinearLayout {

	public static String tag = "AudioPlayLayout-TAG";
	/**
	 * These static drawable ids are shared by all instances and rewritten with the same values in
	 * init.
	 */
	public static int PAUSE_RID = R.drawable.dgc_audio_stop;
	public static int PLAY_RID  = R.drawable.dgc_audio_play;;

	/**
	 * When new AudioPlayLayout add in any list, you can put it on the list, and
	 * get it, do something...
	 * 
	 */
	public interface AddAudioPlayLisenter {
		void addAudioPlayToList(AudioPlayLayout2 t); // p = this!
	}

	public interface AudioPlayListener {
		// @param p: this.
		/**
		 * 
		 * @return if true , stop play ,or play music.
		 */
		boolean onPrePlay(AudioPlayLayout2 p);

		void onPlayCompleted(boolean bFinish, String errorCode, AudioPlayLayout2 p);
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
	/**
	 * This one text view takes taps, shows the duration text, and carries the play or pause
	 * background.
	 */
	protected TextView mPlayImg = null;
	protected View shareView = null;

	protected Context context = null;
	protected String mAudioId = null;
	protected long mPlayTimeMs = 0; // ms
	/**
	 * This counter is advanced only by the progress thread and reset on setup, on prepare and on
	 * completion.
	 */
	protected long mNowPassTimeMs = 0; // now -- ms
	protected boolean bPlaying = false;
	protected boolean bInitInfo = false;
	int shareBthWidth = 25;

	protected AudioPlayListener mPlayListener = null;
	/**
	 * It binds to the constructing thread's looper, so progress updates run on the thread that
	 * owns the view.
	 */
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

	public AudioPlayLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AudioPlayLayout2(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * A length of 2300 ms is labelled ceil(2.3) = 3" on the button itself, and a negative length
	 * is clamped to 0 and labelled 0".
	 */
	public void setAudioInfo(String audioId,long playTimeMs){
		
		mAudioId = audioId;


		playTimeMs = (playTimeMs <= 0)?0:playTimeMs;
		
		mPlayTimeMs = playTimeMs;
		
		if (playTimeMs > 0 && mProgressBar != null){
			mProgressBar.setMax((int) playTimeMs);
		}
		
		mPlayImg.setText((int) Math.ceil(playTimeMs / 1000.0) + "\"");

		mNowPassTimeMs = 0;

		// A clip is playable only with a numeric id and a positive length; otherwise a tap shows a
		// toast.
		if (!MyFormat.isNumber(mAudioId) || playTimeMs <= 0) {
			bInitInfo = false;
		} else {
			bInitInfo = true;
		}

	}

	
	/**
	 * A null argument falls back to the default listener.
	 */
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
	 * Returns true, which skips playback, for a null or "0" id or a length that is not positive.
	 */
	protected AudioPlayListener defaultListener = new AudioPlayListener() {

		@Override
		public boolean onPrePlay(AudioPlayLayout2 p_context) {
			MyLog.d(tag, "default - onPrePlay!");
			if (p_context.getAudioId() == null	|| p_context.getAudioId().equals("0")
					|| p_context.getAudioLen() <= 0) {
				return true;
			}
			return false;
		}

		@Override
		public void onPlayCompleted(boolean bFinish, String errorCode,
				AudioPlayLayout2 p_context) {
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
	 * Called before inflation, so a registering context gets this view before the button exists.
	 * Without a context listener, the default one is used.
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

		// The layout is attached to this view, so findViewById below finds its children.
		inflater.inflate(R.layout.complete_recorder2, this, true);

		mPlayImg = (TextView) findViewById(R.id.voice_play);
		mPlayImg.setText("0\"");

		mPlayImg.setBackgroundDrawable(getResources().getDrawable(PLAY_RID));

		Context tmpContext = context;
		// The share handler is set up only when shareView is already set.
		if (shareView != null) {
			shareView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mShareLinsenter != null) {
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

		// Because bPlaying is set in the prepared callback, a tap while a clip is loading calls
		// startPlay again.
		if (bPlaying) {	
			
			  stopPlay(true, "user stop");
		} else {
			 startPlay();
		}
	}

	/**
	 * Reports the player's own state, not bPlaying. It is false before the player is prepared and
	 * after it is released.
	 */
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

		// Cleared first so the progress thread stops looping.
		bPlaying = false;

		mPlayImg.setBackgroundDrawable(getResources().getDrawable(PLAY_RID));

		// A failure in stop or release is printed and not rethrown.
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

		if (mPlayListener.onPrePlay(this))
			return;

		// The path may come back at once or through the callback; each non-null path reaches play.
		// A null id is sent as "null".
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

	/**
	 * A null path is reported to the listener as an unsuccessful stop. A running player is left
	 * alone, and an idle one is released and replaced.
	 */
	public void play(String path) {

        if (path == null) {
			stopPlay(false, "audio unexists");
			return;
		}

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

							 // Completion reports a finished stop and then fills the bar to the
							 // clip length.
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

							// Marks playing, shows the pause icon, starts audio and launches a
							// fresh progress thread.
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
				// The prepared callback runs later. Errors thrown here only show a toast and clear
				// bPlaying.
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
	 * Each loop adds 100 ms and posts a bar update, so 20 loops give 2000 ms. Sleep interruptions
	 * are swallowed.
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
