/*
 * Voice-message row with a play button, a progress bar and a duration label, inflated from
 * audio_play_layout. setAudioInfo must supply an id that MyFormat.isNumber accepts and a positive
 * length before a click can play. The click then plays a cached .amr file named after the id,
 * downloading it into the audio directory first when it is absent. A static map under the key
 * "view" holds the playing instance, so starting one stops another, and a background thread
 * advances the progress bar through handler.
 */
package com.eltevio.seldefen.widget.custom;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.util.FileIOUtils;
import com.eltevio.seldefen.util.format.MyFormat;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;

import selnotia.seldefen.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 语音播放布局
 */
public class AudioPlayLayout extends LinearLayout {

    private ImageView mPlayImg;
    private ProgressBar mProgressBar;
    private TextView mTimeText;
    private Context mContext;
    private MediaPlayer mMediaPlayer;

    private String mAudioId;
    /**
     * Clip length in ms; it is also the progress bar maximum once set.
     */
    private long mPlayTimeMs;
    private boolean isPlaying = false;
    private View shareView;
    private boolean bInitInfo = false;
    /**
     * Elapsed play time in ms shown by the progress bar; the update thread writes it and
     * onPrepared resets it.
     */
    private long mNowPassTimeMs = 0;

    public AudioPlayLayout(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setAudioInfo(String audioId, long playTimeMs) {
        mAudioId = audioId;
        mPlayTimeMs = playTimeMs;
        if (playTimeMs > 0) {
            // Before playing, the bar shows as full, with max and progress both set to the length.
            mProgressBar.setMax((int) playTimeMs);
            mProgressBar.setProgress((int) playTimeMs);
        }
        // The label rounds up to whole seconds: 2300 ms shows 3".
        mTimeText.setText((int) Math.ceil(playTimeMs / 1000.0) + "\"");
        mNowPassTimeMs = 0;
        // Playback is enabled only when MyFormat.isNumber accepts the id and the length is
        // positive; otherwise a click just shows a toast.
        if (MyFormat.isNumber(mAudioId) && playTimeMs > 0) {
            bInitInfo = true;
        } else {
            bInitInfo = false;
        }
    }

    private void init(Context context) {
        mContext = context;
        // map is static and shared by every instance, so only the first layout built creates it.
        if (map == null)
            map = new HashMap<>();

        LayoutInflater.from(mContext).inflate(R.layout.audio_play_layout, this, true);
        mProgressBar = (ProgressBar) findViewById(R.id.play_progressbar);
        mPlayImg = (ImageView) findViewById(R.id.voice_play);
        mTimeText = (TextView) findViewById(R.id.voice_time);
        shareView = (View) findViewById(R.id.share);

        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mTimeText.setText("0\"");


        mPlayImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bInitInfo) {
                    // Stops whichever other layout is registered as playing before this one
                    // toggles.
                    if (!map.isEmpty() && map.get("view") != null && AudioPlayLayout.this != map.get("view")) {
                        map.get("view").stopPlay();
                    }
                    onPlay();
                } else {
                    Toast.makeText(mContext, "语音内容为空,无法播放！", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * 播放或者暂停语音
     */
    private void onPlay() {
        // Toggle: a second click while playing stops and releases the player.
        if (isPlaying) {
            stopPlay();
        } else {
            getAudio();
        }
    }

    /**
     * 获取语音
     */
    private void getAudio() {
        // The cache path is the audio directory plus the id with an .amr extension, so each id is
        // downloaded only while its file is missing.
        String strPath = FileIOUtils.createAudioDir() + "/" + mAudioId + ".amr"; //语音存放文件路径
        File file = new File(strPath);
        if (file.exists()) {
            startPlay(strPath);
        } else {
            getAudioFromNet(strPath);
        }
    }

    /**
     * Holds at most one entry, the playing layout under "view"; onPrepared adds it and stopPlay
     * removes it.
     */
    public static HashMap<String, AudioPlayLayout> map;

    /**
     * 开始播放
     *
     * @param strPath 文件路径
     */
    private void startPlay(String strPath) {

        // A new player is built only when none is playing; any idle player left over is released
        // first.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(strPath);
                // Preparation runs asynchronously; playback, registration and the progress thread
                // start only in onPrepared.
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                Toast.makeText(mContext, "播放语音失败，可能文件存在问题/n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                isPlaying = false;
            }
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isPlaying = true;
                    mNowPassTimeMs = 0;
                    mPlayImg.setBackgroundResource(R.drawable.voice_item_puase);

                    map.put("view", AudioPlayLayout.this);
                    mp.start();
                    new UpdatePlayTimePassThread().start();
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                    // Set after stopPlay so the bar ends full instead of at the last tick.
                    mNowPassTimeMs = mPlayTimeMs;
                    mProgressBar.setProgress((int) mPlayTimeMs);
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopPlay();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });

        }
    }

    public void stopPlay() {
        // Removes the entry whichever layout it belongs to.
        if (map.get("view") != null)
            map.remove("view");

        // Clearing this ends the update thread's loop within one 100 ms tick.
        isPlaying = false;
        mPlayImg.setBackgroundResource(R.drawable.voice_item_play);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Nulled so the next startPlay builds a fresh player.
            mMediaPlayer = null;
        }
    }


    /**
     * 从网络获取语音
     *
     * @param strPath 本地存放文件路径
     */
    private void getAudioFromNet(String strPath) {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // The request is a POST with the id in the body, and the response is saved straight to the
        // cache path.
        params.addBodyParameter("id", mAudioId);
        String url = UrlApi.getUrl(mContext, R.string.sns_get_audio_url);

        ocHttpUtils.download(WHttpRequest.WHttpMethod.POST, url, strPath, params, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> fileResponseInfo) {
                String strPath = fileResponseInfo.result.getPath();
                if (!TextUtils.isEmpty(strPath)) {
                    startPlay(strPath);
                } else {
                    Toast.makeText(mContext, "语音无法存放！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Created with the view, so it posts to the looper of the thread that built the layout.
     */
    Handler handler = new Handler();

    private class UpdatePlayTimePassThread extends Thread {

        @Override
        public void run() {
            // Counts time instead of reading the player position, so progress is the tick count
            // times 100: after 15 ticks the bar shows 1500 of mPlayTimeMs.
            while (isPlaying) {
                mNowPassTimeMs += 100;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress((int) mNowPassTimeMs);
                    }
                });
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    //ignore
                }
            }
        }
    }

}
