/*
 * A tappable audio clip view that toggles playback of the clip set by setAudioInfo, fetching the
 * file through AudioNetUtil and playing it with a MediaPlayer. setAudioInfo must run before a tap,
 * since only it sets bInitInfo; without it a tap only shows a toast. startPlay first asks the
 * listener through onPrePlay, then plays a path returned at once or waits for the
 * GetAudioCallback. play prepares asynchronously, and onPrepared sets bPlaying, starts the icon
 * animation and a 100 ms ticker thread. Stopping goes through stopPlay, which clears bPlaying and
 * releases the player, and in its two-argument form also reports to the listener.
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

public class AudioPlayMiniLayout2 extends AudioPlayLayout
{
    public static String tag="AudioPlayMiniLayout2-TAG";


    public AudioPlayMiniLayout2(Context context) 
    {
        super(context);
        init(context);
    }

    public AudioPlayMiniLayout2(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Negative or zero lengths are clamped to 0, and the label shows whole seconds rounded up:
     * 2500 ms gives 2.5 and displays 3". The clip counts as playable only when MyFormat.isNumber
     * accepts the id and the length is above zero, so a zero-length clip is rejected even with a
     * valid id.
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
     * A null listener falls back to defaultListener, so startPlay and stopPlay can call
     * mPlayListener without a null check.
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
     * Called from both constructors after super. The layout is inflated into this view itself, so
     * findViewById finds the icon and time label among its own children.
     */
    void init(Context context)
    {
        this.context = context;
        initLisenter(context);

        LayoutInflater.from(context).inflate(R.layout.audio_play_mini2, this, true);

        mPlayImg= (ImageView)findViewById( R.id.voice_play );
        mTimeText = (TextView)findViewById( R.id.voice_time );

        if ( mTimeText != null ) mTimeText.setText("0\"");
        if ( mPlayImg!=null ) mPlayImg.setBackgroundResource(R.drawable.dgc_pindao_audio_0);
        mAudioUtil = new AudioNetUtil(context);

        mNowPassTimeMs = 0;

        bindListener();
    }

    /**
     * The whole view is the click target.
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
     * A tap while playing counts as a user stop and is reported as finished (true).
     */
    void onPlay()
    {
        MyLog.d(tag,"playing:"+bPlaying+" audio_id:"+mAudioId );
        if ( bPlaying ) stopPlay( true,"user stop" );
        else startPlay();
    }

    /**
     * Stops first and then notifies, so the listener sees bPlaying already false and the player
     * released.
     */
    public void stopPlay( boolean bFinish,String errorCode)
    {
        stopPlay();
        mPlayListener.onPlayCompleted(bFinish,errorCode,this);
    }

    /**
     * Stops without telling the listener; the preview dialog calls this form. Clearing bPlaying
     * also ends the ticker thread's loop at its next check, within about 100 ms.
     */
    public void stopPlay(  )
    {
        bPlaying = false;
        mPlayImg.setBackgroundResource(R.drawable.dgc_pindao_audio_0);
        if ( mMediaPlayer != null )
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * If onPrePlay returns true the listener has taken over and nothing is loaded. A path returned
     * by getAudio is played directly; otherwise the callback delivers a path later, and a null
     * path there makes play report a failed stop.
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
     * Any earlier player is released before a new one is made, so mMediaPlayer holds at most one
     * player. All listeners are set before prepareAsync, so no callback can be missed.
     */
    void play( String path )
    {
        if ( path != null ){
            if ( mMediaPlayer != null ) mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and stopPlay reports once.
                    stopPlay(false,"error happen:what:"+what+" extra:"+extra);
                    return true;
                } 
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                public void onCompletion(MediaPlayer mp) {
                    stopPlay( true,"play complete" );
                    // Runs after the stop, so the elapsed time ends at the full length rather than
                    // at the ticker's last count.
                    mNowPassTimeMs = mPlayTimeMs;
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // bPlaying must be true before the ticker thread starts, or its while loop
                    // would exit at once.
                    bPlaying = true;

                    mNowPassTimeMs = 0;
                    mPlayImg.setBackgroundResource(R.anim.dgc_pindao_audio_playing); 
                    // The cast holds only while the background set just above is an
                    // animation-list.
                    AnimationDrawable anim = (AnimationDrawable)mPlayImg.getBackground();
                    anim.start();

                    mMediaPlayer.start();

                    new UpdatePlayTimePassThread().start();
                }
            });
            // On any of these exceptions the trace is printed and onPrepared never fires, so the
            // player is not started and the listener is not told.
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
     * Created on the thread that builds the view, so posted runnables run on that thread's looper,
     * normally the UI thread.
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
                // The count comes from ticks, not from the player's position: after 30 passes it
                // reads 3000 ms whatever the real progress.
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
