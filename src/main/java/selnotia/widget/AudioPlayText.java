/*
 * A clip view that shows the clip length and an animated voice icon while it plays, toggled by
 * tapping anywhere on it. The audio id and length come from setAudioInfo, and the file comes from
 * AudioNetUtil, either as a path returned at once or through a GetAudioCallback. play builds a
 * MediaPlayer that prepares asynchronously. Its prepared, completion and error callbacks share
 * bPlaying, mMediaPlayer and mNowPassTimeMs with stopPlay and with the ticker thread. The
 * two-argument stopPlay is the form that reports the outcome to the listener.
 */
package selnotia.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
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

public class AudioPlayText extends AudioPlayLayout
{
    public static String tag="AudioPlayText-TAG";


    public AudioPlayText(Context context) 
    {
        super(context);
        init(context);
    }

    public AudioPlayText(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Lengths at or below zero become 0, and the label rounds up to whole seconds: 1200 ms gives
     * 1.2 and shows 2". bInitInfo, which gates every tap, is true only for an id MyFormat.isNumber
     * accepts and a positive length.
     */
    public void setAudioInfo(String audio_id,long playTimeMs)
    {
        mAudioId = audio_id;

        if ( playTimeMs <=0 ) playTimeMs=0;

        mPlayTimeMs = playTimeMs;
        mTimeText.setText( (int)Math.ceil( playTimeMs/1000.0 )+"\"" );
        mNowPassTimeMs = 0;

        if ( ! MyFormat.isNumber(mAudioId) || playTimeMs <=0 )
            bInitInfo = false;
        else 
            bInitInfo = true;
    }

    /**
     * Passing null restores defaultListener instead of leaving mPlayListener null.
     */
    public void setListener(AudioPlayListener listener)
    {
        if ( listener == null ){
            mPlayListener = defaultListener;
        }else
            mPlayListener = listener;
    }

    public String getAudioId()
    {
        return mAudioId;
    }

    public long getAudioLen()
    {
        return mPlayTimeMs;
    }

    public boolean isInit()
    {
        return bInitInfo;
    } 

    /**
     * Shared by both constructors. The layout is inflated with this view as its parent and
     * attached, so the icon and label are looked up among its own children.
     */
    void init(Context context)
    {
        this.context = context;
        initLisenter(context);

        LayoutInflater.from(context).inflate(R.layout.audio_play_text, this, true);

        mPlayImg= (ImageView)findViewById( R.id.voice_play );
        mTimeText = (TextView)findViewById( R.id.voice_time );

        if ( mTimeText != null ) mTimeText.setText("0\"");
        if ( mPlayImg!=null ) mPlayImg.setBackgroundResource(R.drawable.pindao_voice_3);
        mAudioUtil = new AudioNetUtil(context);

        mNowPassTimeMs = 0;

        bindListener();
    }

    /**
     * The click listener covers the whole view; an uninitialised clip gets a short toast instead
     * of playback.
     */
    void bindListener()
    {
        setOnClickListener( new OnClickListener(){
            public void onClick(View v) {
                if ( bInitInfo ) onPlay();
                else{
                    Toast.makeText(context,"语音内容为空",Toast.LENGTH_SHORT).show();
                }
            } 
        });
    }

    /**
     * Each tap flips the state: playing leads to a user stop reported as finished, idle leads to
     * startPlay.
     */
    void onPlay()
    {
        MyLog.d(tag,"playing:"+bPlaying+" audio_id:"+mAudioId );
        if ( bPlaying ) stopPlay( true,"user stop" );
        else startPlay();
    }

    /**
     * The stop comes before the callback, so the listener sees the player already released.
     */
    public void stopPlay( boolean bFinish,String errorCode)
    {
        stopPlay();
        mPlayListener.onPlayCompleted(bFinish,errorCode,this);
    }

    /**
     * This form tells no listener. Setting bPlaying false is what makes the ticker thread leave
     * its loop.
     */
    public void stopPlay(  )
    {
        bPlaying = false;
        mPlayImg.setBackgroundResource(R.drawable.pindao_voice_3);
        if ( mMediaPlayer != null )
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * A true result from onPrePlay cancels the start. getAudio may hand back a path at once;
     * otherwise loadCompleted supplies it later, and a null there ends in stopPlay with a failure.
     */
    public void startPlay(  )
    {
        if ( mPlayListener.onPrePlay(this) ) return ;

        String audio_filename = mAudioUtil.getAudio( mAudioId+"",new GetAudioCallback(){
            public void loadCompleted(String flag)
            {
                MyLog.d(tag,"loadCompleted-flag:"+flag );
                play(flag);
            } 
        });

        if ( audio_filename != null ) play(audio_filename);
    }

    /**
     * The previous player is released before it is replaced, so only one MediaPlayer is kept.
     * Callbacks are attached before prepareAsync so none of them can be missed.
     */
    void play( String path )
    {
        if ( path != null ){
            if ( mMediaPlayer != null ) mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // true tells MediaPlayer the error is handled, so onCompletion does not also
                    // fire and stopPlay runs once.
                    stopPlay(false,"error happen:what:"+what+" extra:"+extra);
                    return true;
                } 
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                public void onCompletion(MediaPlayer mp) {
                    stopPlay( true,"play complete" );
                    // Set after stopping, so the elapsed time reads the full clip length.
                    mNowPassTimeMs = mPlayTimeMs;
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // Set before the ticker starts, because its loop runs only while bPlaying is
                    // true.
                    bPlaying = true;

                    mNowPassTimeMs = 0;
                    mPlayImg.setBackgroundResource(R.anim.voice_text_playing);
                    // The cast relies on the resource set above being an animation-list.
                    AnimationDrawable anim = (AnimationDrawable)mPlayImg.getBackground();
                    anim.start();

                    mMediaPlayer.start();

                    new UpdatePlayTimePassThread().start();
                }
            });
            // If setDataSource or prepareAsync throws, the trace is printed and onPrepared never
            // runs, so nothing plays and the listener hears nothing.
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
        }else{
            stopPlay(false,"audio unexists");
        }
    }

    /**
     * Tied to the looper of the thread that constructs the view, normally the UI thread.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable updateTimepassRunnable = new Runnable() {
        public void run() {
        }
    };

    // Advances the elapsed play time every 100 ms while playing
    class UpdatePlayTimePassThread extends Thread
    {
        public void run()
        {
            while ( bPlaying  )
            {
                // Elapsed time grows by a fixed 100 per pass and does not query the player: ten
                // passes give 1000 ms.
                mNowPassTimeMs += 100;
                updateUiHandler.post(updateTimepassRunnable );
                try{
                    Thread.sleep(100);
                }catch(Exception e){
                }
            }
        } 
    }

}
