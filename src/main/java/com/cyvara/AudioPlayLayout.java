/*
 * Compound view that plays one voice clip identified by an id, with a play/stop image, a progress
 * bar, a seconds label and an optional share button. setAudioInfo must run first, because a tap
 * plays only when the id is numeric and the length is positive. A tap toggles playback. Starting
 * asks the AudioPlayListener for a veto, gets a path from AudioNetUtil either directly or through
 * a callback, and then prepares a MediaPlayer asynchronously. Stopping releases the player and
 * reports to the listener, while a background thread advances the progress in 100 ms steps during
 * playback.
 */
package com.cyvara;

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
import selnotia.audio.GetAudioCallback;
import selnotia.emoji.CSAudio;
import selnotia.emoji.CSParser;
import selnotia.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;

public class AudioPlayLayout extends LinearLayout {

	/**
	 * Estimates elapsed time by adding 100 ms per loop instead of asking the player for its
	 * position, and ends once stopPlay clears bPlaying. The bar is updated through updateUiHandler
	 * so the view is touched only on the handler's thread.
	 */
	class UpdatePlayTimePassThread extends Thread {
		public void run()
		{
			while( bPlaying )
			{
				mNowPassTimeMs += 100;
				updateUiHandler.post(updateTimepassRunnable);
				try{
					sleep(100);
				}catch( Exception ex){}
			}
		}
	}
	/**
	 * A host context implementing this is handed each instance during init.
	 */
	public interface AddAudioPlayLisenter {
		void addAudioPlayToList(AudioPlayLayout player);
	}

	public static String tag = "AudioPlayLayout-TAG";
	/**
	 * These are static and reassigned in every init, so all instances share the same icons.
	 */
	public static int PAUSE_RID = R.drawable.dgc_audio_stop;
	public static int PLAY_RID = R.drawable.dgc_audio_play;

	public interface AudioPlayListener {
		/**
		 * 播放请开始前的动作，可进行控制播放器是否播放 或其它相关动作
		 * 
		 * @return boolean, true 停止后面播放动作, else 继续播放
		 */
		boolean onPrePlay(AudioPlayLayout context);

		/**
		 * 播放完毕或出错时回调
		 * 
		 * @param bFinish
		 *            true 播放完毕 ,else 播放出错
		 * @param errorCode
		 *            起的作用暂为给一个提示，表明当前播放的状态 如停止可以用来赋值那一个控件的image为stop
		 * @param context
		 */
		void onPlayCompleted(boolean bFinish, String errorCode,
				AudioPlayLayout context);
	}

	protected MediaPlayer mMediaPlayer = null;
	protected AudioNetUtil mAudioUtil = null;

	protected ProgressBar mProgressBar = null;
	protected ImageView mPlayImg = null;
	protected TextView mTimeText = null;
	protected View shareView = null;

	protected Context context = null;
	protected String mAudioId = null;
	/**
	 * Clip length in milliseconds; it is also the progress bar maximum and the value set on
	 * completion.
	 */
	protected long mPlayTimeMs = 0;
	protected long mNowPassTimeMs = 0;
	/**
	 * True from onPrepared until stopPlay; it gates both the timer thread loop and the toggle in
	 * onPlay.
	 */
	protected boolean bPlaying = false;
	/**
	 * True only when setAudioInfo received a numeric id and a positive length; the play button
	 * checks it before playing.
	 */
	protected boolean bInitInfo = false;
	int shareBthWidth = 25;

	protected CSShareLayout.CSShareLinsenter mShareLinsenter;
	protected AudioPlayListener mPlayListener = null;
	/**
	 * Created together with the view, so posted runnables run on the looper of the thread that
	 * constructed it.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable updateTimepassRunnable = new Runnable() {
		@Override
		public void run() {
			mProgressBar.setProgress((int) mNowPassTimeMs);
		}
	};
	/**
	 * Returns true, which cancels playback in startPlay, for a null id, the id "0" or a
	 * non-positive length.
	 */
	protected AudioPlayListener defaultListener = new AudioPlayListener() {
		@Override
		public boolean onPrePlay(AudioPlayLayout context) {
			MyLog.d(tag, "default - onPrePlay!");
			if (context.getAudioId() == null
					|| context.getAudioId().equals("0")
					|| context.getAudioLen() <= 0)
				return true;
			return false;
		}

		@Override
		public void onPlayCompleted(boolean bFinish, String errorCode,
				AudioPlayLayout context) {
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

	public AudioPlayLayout(Context context) {
		super(context);

		init(context);
	}

	public AudioPlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * Negative lengths become 0. The label rounds up to whole seconds: 2500 ms gives ceil(2.5) =
	 * 3, shown as 3 followed by a double quote. With length 0 the progress maximum keeps its
	 * previous value and playback stays disabled. Elapsed time is reset, but a running player is
	 * not stopped.
	 */
	public void setAudioInfo(String id, long len) {
		this.mAudioId = id;
		if (len <= 0)
			len = 0;
		this.mPlayTimeMs = len;
		if (len > 0)
			mProgressBar.setMax((int) len);

		mTimeText.setText((int) Math.ceil(len / 1000.0d) + "\"");
		mNowPassTimeMs = 0;
		if (MyFormat.isNumber(mAudioId) && len > 0)
			bInitInfo = true;
		else
			bInitInfo = false;
	}

	/**
	 * A null listener falls back to defaultListener, so later calls through mPlayListener never
	 * see null.
	 */
	private void setListener(AudioPlayListener playerListener) {
		if (playerListener == null)
			mPlayListener = defaultListener;
		else
			mPlayListener = playerListener;
	}

	public void setShareFromCSListener(CSShareLayout.CSShareLinsenter listener) {
		this.mShareLinsenter = listener;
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

	public void setShareVisiable(boolean bVisiable) {
		if (shareView != null)
			shareView.setVisibility(bVisiable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Runs during construction; the final assignment guarantees a non-null mPlayListener even when
	 * the context implements neither interface.
	 */
	protected void initLisenter(Context context) {
		if (context instanceof AddAudioPlayLisenter)
			((AddAudioPlayLisenter) context).addAudioPlayToList(this);
		if (context instanceof AudioPlayListener)
			setListener((AudioPlayListener) context);
		mPlayListener = mPlayListener == null ? defaultListener : mPlayListener;
	}

	/**
	 * Listener wiring runs before inflation, views are looked up only after inflating into this
	 * layout, and the play click handler is bound last, once mAudioUtil exists.
	 */
	void init(Context context) {
		PAUSE_RID = R.drawable.dgc_audio_stop;
		PLAY_RID = R.drawable.dgc_audio_play;
		this.context = context;
		initLisenter(context);
		// Share starts with no listener, so a share tap does nothing until setShareFromCSListener
		// supplies one.
		setShareFromCSListener(null);
		LayoutInflater.from(context).inflate(R.layout.activity_audio_play, this,
				true);
		mProgressBar = (ProgressBar) findViewById(R.id.play_processbar);
		mPlayImg = (ImageView) findViewById(R.id.voice_play);
		mTimeText = (TextView) findViewById(R.id.voice_time);
		shareView = findViewById(R.id.share);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mTimeText.setText("0\"");
		mPlayImg.setBackgroundDrawable(getResources().getDrawable(PLAY_RID));
		final Context tmpContext = context;
		if (shareView != null)
			shareView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mShareLinsenter != null) {
						// Wraps the caller's listener: its PortalInfo, if any, is parsed into text
						// and attached to a new PortalInfo built from this clip's id and length.
						CSShareLayout.CSShareLinsenter localListener = new CSShareLayout.CSShareLinsenter() {
							@Override
							public PortalInfo getPortalInfo() {
								PortalInfo pi = mShareLinsenter.getPortalInfo();
								String node_cont = pi == null ? null : CSParser
										.parsePortalInfo(pi);
								return CSAudio.getPortalInfo(mAudioId,
										mPlayTimeMs, node_cont);
							}
						};
						CSShareLayout.showDialog(AudioPlayLayout.this
								.getContext(), localListener, tmpContext
								.getResources().getString(
										R.string.cs_share_audio_title),
								tmpContext.getResources().getString(
										R.string.cs_share_audio_msg));
					}
				}
			});

		mAudioUtil = new AudioNetUtil(context);
		mNowPassTimeMs = 0;
		bindListener();
	}

	void bindListener() {
		if (mPlayImg != null) {
			mPlayImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without valid info, a toast reports empty voice content instead of playing.
					if (bInitInfo)
						onPlay();
					else
						Toast.makeText(context, "语音内容为空", Toast.LENGTH_SHORT)
								.show();
				}
			});
		}
	}

	void onPlay() {
		MyLog.d(tag, "playing:" + bPlaying + " audio_id:" + mAudioId);
		// bPlaying stays false while the player prepares, so a tap during preparation reaches
		// startPlay again, and play then releases the preparing player and builds a new one.
		if (bPlaying)
			stopPlay(true, "user stop");
		else
			startPlay();
	}

	/**
	 * Reports the MediaPlayer's own state rather than the bPlaying flag.
	 */
	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * Stops, then tells the listener whether playback finished normally (true) or failed, with
	 * errorCode describing why.
	 */
	public void stopPlay(boolean bFinish, String errorCode) {
		stopPlay();
		mPlayListener.onPlayCompleted(bFinish, errorCode, this);
	}

	/**
	 * Clearing bPlaying first lets the timer thread exit on its next check. The player is stopped,
	 * released and dropped so that the next play builds a new one, and any Throwable is printed
	 * and swallowed. The progress bar is left where it was.
	 */
	public void stopPlay() {
		bPlaying = false;
		mPlayImg.setBackgroundDrawable(getResources().getDrawable(PLAY_RID));
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	public void startPlay() {
		// A true from onPrePlay cancels playback. getAudio may return a path at once, in which
		// case play runs immediately; loadCompleted also calls play, so the path can arrive by
		// either route.
		if (!mPlayListener.onPrePlay(this)) {
			String flagString = mAudioUtil.getAudio("" + mAudioId,
					new GetAudioCallback() {
						@Override
						public void loadCompleted(String flag) {
							MyLog.d(tag, "loadCompleted-flag:" + flag);
							play(flag);
						}
					});
			if (flagString != null) {
				play(flagString);
			}
		}
	}

	/**
	 * A null path ends with a failure report. If a player exists and is playing, the call does
	 * nothing; otherwise any old player is released and replaced.
	 */
	void play(String path) {
		if (path != null) {
			if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
				if (mMediaPlayer != null)
					mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning true marks the error as handled, so MediaPlayer does not also
						// invoke the completion listener.
						stopPlay(false, "error happen:what:" + what + " extra:"
								+ extra);
						return true;
					}
				});
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Progress is forced to the full length after stopping, because
								// the timer's 100 ms estimate may not land on it exactly.
								stopPlay(true, "play complete");
								mNowPassTimeMs = mPlayTimeMs;
								mProgressBar.setProgress((int) mPlayTimeMs);
							}
						});
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// bPlaying must be true before the thread starts, or its loop would exit
						// at once.
						bPlaying = true;
						mNowPassTimeMs = 0;
						mPlayImg.setBackgroundDrawable(getResources()
								.getDrawable(PAUSE_RID));
						mMediaPlayer.start();
						new UpdatePlayTimePassThread().start();
					}
				});
				// Preparation is asynchronous, so playback begins in onPrepared; a failure here
				// shows a busy toast and leaves bPlaying false.
				try {
					mMediaPlayer.setDataSource(path);
					mMediaPlayer.prepareAsync();
				} catch (Exception ex) {
					showFailed(ex);
					bPlaying = false;
				}
			}
		} else
			stopPlay(false, "audio unexists");
	}

	/**
	 * A null exception is ignored; otherwise the trace is printed and a device-busy toast is
	 * shown.
	 */
	void showFailed(Exception ex) {
		if (ex != null) {
			ex.printStackTrace();
			Toast.makeText(context, "播放语音失败，设备正忙！", Toast.LENGTH_SHORT).show();
		}
	}
}
