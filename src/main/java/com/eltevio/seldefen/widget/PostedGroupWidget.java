/*
 * Builds a composer toolbar whose toggle buttons open one of several mutually exclusive panels
 * below it: an emoji pager, a hold-to-record voice panel, a playback panel for the finished
 * recording, and a drawing board. The emoji, drawing and voice toggles keep their open or closed
 * state as a Boolean view tag, and opening one panel hides the others and resets their buttons'
 * tags to true. A recording runs from a long press until the finger lifts. Meanwhile a background
 * thread counts seconds and a Handler animates the level images; the file is then uploaded, and
 * the server's audio id and length are kept in public fields. The drawing board can be uploaded as
 * a JPEG, with the returned image id kept in img_dw_id, and callers can follow recording and
 * upload through an AudioRecordLayoutListener.
 */
package com.eltevio.seldefen.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.widget.BgColorDialog;
import com.eltevio.seldefen.widget.ColorPickerDialog;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.audio.AudioPlay;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import selnotia.util.PictureUtil;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;

import selnotia.audio.AudioNetUtil;
import selnotia.audio.AudioRecorder;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpUtil;
import selnotia.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the colour-picker and background-colour listener for its own drawing board, so the
 * dialogs opened from the board's buttons report back into colorChanged and setBgColor.
 */
public class PostedGroupWidget extends LinearLayout implements ColorPickerDialog.OnColorChangedListener, BgColorDialog.BgColorLisenter {

    /**
     * Log tag passed to MyLog in the voice upload path.
     */
    private final static String tag = "PostedGroupWidget";
    private Context context;

    private LayoutInflater inflater;

    /**
     * Panel toggles; the emoji, drawing and voice ones carry a Boolean tag where true means the
     * next click opens their panel.
     */
    public RelativeLayout emojiBtn, picBtn, camBtn, dwBtn, voiceBtn;
    /**
     * Badges: redIco is shown once a voice upload succeeds and hidden again on re-recording;
     * redIco2 is hidden when a board upload succeeds.
     */
    public ImageView redIco, redIco2;
    /**
     * Initial tag values for the five toggles; all start true, so each first click opens its
     * panel.
     */
    private boolean f1 = true, f2 = true, f3 = true, f4 = true, f5 = true;
    // 表情
    private LinearLayout emojiLayout;
    private ViewPager mPager;
    /**
     * The six emoji page views in page order, also handed to the pager adapter.
     */
    private List<View> mListViews;
    /**
     * Page indicator views, one per emoji page, indexed like the pager positions.
     */
    private List<View> dots;
    public GridView gridView1;
    public GridView gridView2;
    public GridView gridView3;
    public GridView gridView4;
    public GridView gridView5;
    public GridView gridView6;
    public EmojiListent emojiListent;
    /**
     * 录音
     */
    private LinearLayout recorderLayout;
    /**
     * Counts recording seconds; created on a successful long press and set to null when the finger
     * lifts, so null means no timed recording is in progress.
     */
    private RecorderTimeThread recorderTimeThread;
    /**
     * Whole seconds of the last recording, written by the timer thread and read on the UI thread
     * for the duration labels and the upload length.
     */
    private int time = 0;
    private TextView recorderTime;
    private RelativeLayout recoLayout;
    private TextView completeBtn;
    private ImageView voice1, voice2, voice3, voice4, voice5, voice6;
    private ImageButton JVoiceSS;
    /**
     * Server id of the uploaded recording; null or "0" means there is none, and the voice toggle
     * then opens the recorder instead of playback.
     */
    public String audio_id = null;
    /**
     * Length returned by the server as xlen together with audio_id.
     */
    public long audio_len = 0;
    MediaPlayer mediaPlayer = null;
    TextView userNameText = null;
    TextView uidText = null;
    String mAudioId = null;
    /**
     * Set by recordNow from the recorder's start result; the long-press handler only starts the
     * timer when it is true.
     */
    boolean bRecording = false;
    boolean bInitInfo = false;
    /**
     * 录音完成
     */
    private LinearLayout compelteLayout;
    private TextView playRecoBtn;
    private JProgress progress;
    /**
     * 画布
     */
    private LinearLayout dwLayout;
    private ImageButton dw_save_btn, dw_clear_btn, dw_brush_btn, dw_full_screen_btn,
            dw_paint_btn, dw_repeal_btn, dw_recover_btn, dw_uploading_btn;
    /**
     * Drawing surface whose Paint is shared with this class through mPaint, so colour changes made
     * here apply to later strokes.
     */
    private PaintBoardView paintBoardView;
    private MaskFilter mEmboss;
    private MaskFilter mBlur;
    Paint mPaint = null;
    private boolean full = false;
    String tmpFileName = null;

    // 回掉监听器
    AudioRecordLayoutListener mListener = null;

    /**
     * Upload helper backed by the local database handle; both are created in initPlay.
     */
    HttpAsyn httpAsyn = null;
    SelnotiaDb db_handler = null;

    /**
     * Used to hide the soft keyboard whenever a panel opens.
     */
    InputMethodManager manager;


    /**
     * Inflates the layout into this view before init, because init looks up every child by id; the
     * HTTP helper is created here so it exists before any board upload.
     */
    public PostedGroupWidget(Context context) {
        super(context);
        this.context = context;
        wHttpUtils = new WHttpUtils();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        manager = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        inflater.inflate(R.layout.posted_group_widget, this);
        init();
    }
    /**
     * Single-method callback type for handing an emoji string to the host.
     */
    public interface EmojiListent{
        public String getEmoji(String emoji);
    }

    /**
     * Same setup as the one-argument constructor, used when the widget is declared in XML.
     */
    public PostedGroupWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        wHttpUtils = new WHttpUtils();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        manager = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        inflater.inflate(R.layout.posted_group_widget, this);
        init();
    }


    /**
     * Wires the toggles first, then each panel in turn; every panel starts hidden, and the click
     * handlers only touch panel fields at click time, after all of them have been assigned here.
     */
    private void init() {
        //表情
        emojiBtn = (RelativeLayout) findViewById(R.id.emoji_rl);
        emojiBtn.setTag(f1);
        emojiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read fresh on each click because btns on another toggle may have
                // reset it to true; true opens the emoji panel, false closes it.
                boolean f = (Boolean) emojiBtn.getTag();
                if (f) {
                    hWidgetLi(recorderLayout, compelteLayout, dwLayout);
                    emojiLayout.setVisibility(View.VISIBLE);
                    // The keyboard is hidden through the window token of this widget's window.
                    manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Resetting the other two toggles makes their next click open their panel
                    // rather than close one that is already hidden.
                    btns(dwBtn, voiceBtn);
                } else {
                    emojiLayout.setVisibility(GONE);
                }
                // Flipped after acting, so an open panel closes on the next click.
                emojiBtn.setTag(!f);
            }
        });

        //图片
        picBtn = (RelativeLayout) findViewById(R.id.pic_rl);
        picBtn.setTag(f2);
        picBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        //相机
        camBtn = (RelativeLayout) findViewById(R.id.cam_rl);
        camBtn.setTag(f3);
        camBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        //画板
        dwBtn = (RelativeLayout) findViewById(R.id.huaban_rl);
        dwBtn.setTag(f4);
        dwBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean f = (Boolean) dwBtn.getTag();
                if (f) {
                    hWidgetLi(recorderLayout, compelteLayout, emojiLayout);
                    dwLayout.setVisibility(View.VISIBLE);
                    manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    btns(emojiBtn, voiceBtn);
                } else {
                    dwLayout.setVisibility(GONE);
                }
                dwBtn.setTag(!f);
            }
        });

        //录音
        voiceBtn = (RelativeLayout) findViewById(R.id.voice_rl);
        voiceBtn.setTag(f5);
        voiceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean f = (Boolean) voiceBtn.getTag();
                if (f) {
                    // With an uploaded recording already present, shows the playback panel with
                    // the last duration and returns early, leaving the tag true so another click
                    // shows playback again.
                    if (audio_id != null && !audio_id.equals("0")) {
                        Toast.makeText(context, "存在录音", Toast.LENGTH_SHORT).show();
                        hWidgetLi(emojiLayout, recorderLayout, dwLayout);
                        playRecoBtn.setText(time+"\"");
                        progress.resetCount();
                        compelteLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Otherwise clears the timer label and puts the six level images back to their
                    // idle drawables before showing the recorder.
                    recoLayout.setVisibility(GONE);
                    recorderTime.setText("");

                    voice1.setBackgroundResource(R.drawable.voice_3);
                    voice2.setBackgroundResource(R.drawable.voice_2);
                    voice3.setBackgroundResource(R.drawable.voice_1);
                    voice4.setBackgroundResource(R.drawable.voice_4);
                    voice5.setBackgroundResource(R.drawable.voice_5);
                    voice6.setBackgroundResource(R.drawable.voice_6);

                    hWidgetLi(compelteLayout, emojiLayout, dwLayout);
                    recorderLayout.setVisibility(View.VISIBLE);
                    manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    btns(emojiBtn, dwBtn);
                } else {
                    recorderLayout.setVisibility(GONE);
                }
                voiceBtn.setTag(!f);
            }
        });

        // Badges start hidden; only upload results show or hide them later.
        redIco = (ImageView) findViewById(R.id.red_ico);
        redIco.setVisibility(GONE);
        redIco2 = (ImageView) findViewById(R.id.red_ico2);
        redIco2.setVisibility(GONE);

        //emojiLayout
        emojiLayout = (LinearLayout) findViewById(R.id.emoji_layout);
        emojiLayout.setVisibility(GONE);

        // Runs after emojiLayout is found; the pager and dots it binds are looked up from this
        // widget.
        initEmojiWidget();

        //voice n
        recorderLayout = (LinearLayout) findViewById(R.id.recorder_layout);
        recorderLayout.setVisibility(GONE);

        initVoice();

        //play recorder
        compelteLayout = (LinearLayout) findViewById(R.id.play_re_layout);
        compelteLayout.setVisibility(GONE);

        initPlay();

        //paint brush
        dwLayout = (LinearLayout) findViewById(R.id.dw_layout);
        dwLayout.setVisibility(GONE);
        initDw();

    }

    /**
     * Closes every panel and resets all five toggle tags to true, returning the toolbar to its
     * starting state.
     */
    public void setLinearLayout() {
        emojiLayout.setVisibility(GONE);
        recorderLayout.setVisibility(GONE);
        compelteLayout.setVisibility(GONE);
        dwLayout.setVisibility(GONE);
        btns(emojiBtn, picBtn, camBtn, dwBtn, voiceBtn);

    }

    /**
     * Binds the drawing-board buttons; the save, repeal and recover buttons are only looked up
     * here and get no listener.
     */
    private void initDw() {
        dw_save_btn = (ImageButton) dwLayout.findViewById(R.id.dw_save_btn);
        dw_clear_btn = (ImageButton) dwLayout.findViewById(R.id.dw_clear_btn);
        dw_clear_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paintBoardView.reset();
            }
        });
        dw_brush_btn = (ImageButton) dwLayout.findViewById(R.id.dw_brush_btn);
        dw_brush_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts on the current brush colour and reports the choice back
                // through colorChanged.
                new ColorPickerDialog(context, PostedGroupWidget.this, mPaint.getColor()).show();

            }
        });
        dw_full_screen_btn = (ImageButton) dwLayout.findViewById(R.id.dw_full_screen_btn);
        dw_full_screen_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dw_paint_btn = (ImageButton) dwLayout.findViewById(R.id.dw_paint_btn);
        dw_paint_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists PaintBoardView.BACK_COLOR_LIST and reports the pick back
                // through setBgColor.
                BgColorDialog dialog = BgColorDialog.getInstance(context, PaintBoardView.BACK_COLOR_LIST);
                dialog.setLisenter(PostedGroupWidget.this);
                dialog.show();
            }
        });
        dw_repeal_btn = (ImageButton) dwLayout.findViewById(R.id.dw_repeal_btn);
        dw_recover_btn = (ImageButton) dwLayout.findViewById(R.id.dw_recover_btn);
        dw_uploading_btn = (ImageButton) dwLayout.findViewById(R.id.dw_uploading_btn);
        dw_uploading_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploads only when the board reports that something was drawn; otherwise asks the
                // user to draw first.
                if (!paintBoardView.getPainted()) {
                    Toast.makeText(context, "请触摸屏幕绘制", Toast.LENGTH_SHORT).show();
                } else {
                    savePaintToNetwork();
                }
            }
        });
        // Assigned before colorChanged below, which compares the paint's transfer mode against it.
        mXfer = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        paintBoardView = (PaintBoardView) dwLayout.findViewById(R.id.paint_board);
        mPaint = paintBoardView.getPaint();
        // Re-applies the board's own colour so the shared paint goes through the same path as a
        // picker change.
        colorChanged(mPaint.getColor());
    }

    /**
     * Grabs the board bitmap, writes it to a temporary JPEG and uploads that file. A null bitmap
     * shows a toast and then stops, because compressImg2TmpFile returns null for it.
     */
    void savePaintToNetwork(){
        Bitmap bmp = paintBoardView.getCanvasBmp();

        if(bmp==null) {
            Toast.makeText(context, "获取画板图片失败！", Toast.LENGTH_SHORT).show();
        }

        File bmpFile = compressImg2TmpFile(bmp);
        if(bmpFile==null){
            return;
        }

        // Recycled only after compression has written the file, so the bitmap cannot be drawn from
        // again after this point.
        bmp.recycle();

        uploadImg(bmpFile);
    }

    /**
     * Sends a multipart POST with the file, the stored user id and the format jpg to the
     * comm_up_img_url address; the result arrives later through the callback.
     */
    void uploadImg(File file){

        Log.e("图片上传","图片上传");
        String url = UrlApi.getUrl(context,R.string.comm_up_img_url);
        WRequestParams rp = new WRequestParams();

        rp.addBodyParameter("file", file);
        // Falls back to a fixed uid string when no id is stored.
        rp.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid()==null? "150117" : SharedPrefUtils.getInstance().getsUdid());
        rp.addBodyParameter("img_fmt","jpg");

        wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, rp, new RequestCallBack<String>() {

            @Override
            public void onFailure(WHttpException exception, String failMsg) {
                Log.e("图片上传失败","图片上传失败，原因："+failMsg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("图片上传是否成功？",responseInfo.result+"");
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Only a true ret stores the id and hides redIco2; a false ret or a JSON error
                    // changes nothing besides logging.
                    if(json!=null&&json.getBoolean("ret")){
                        img_dw_id = json.getString("img_id");
                        redIco2.setVisibility(GONE);
                        Toast.makeText(context, "画板图片上传成功，图片ID："+img_dw_id, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Created in both constructors, so it exists before any upload.
     */
    private WHttpUtils wHttpUtils;


    /**
     * Image id of the last uploaded board drawing, null until an upload succeeds.
     */
    public String img_dw_id = null;
    /**
     * Writes the bitmap as a JPEG at quality 40 into the album directory and returns a File for
     * it; returns null for a null bitmap or when the file cannot be opened.
     */
    File compressImg2TmpFile(Bitmap tmp){
        File tmpF = null;
        if(tmp==null){
            return null;
        }

        try {
            // Name is built from the month, minute and second digits followed by _user.jpg.
            String tmpFileName =  new SimpleDateFormat("MMmmss").format(new Date())+"_user.jpg";

            FileOutputStream fos = new FileOutputStream(
                    new File(new PictureUtil(context).getAlbumDir().getPath()
                            , tmpFileName + ""));

            tmp.compress(Bitmap.CompressFormat.JPEG, 40, fos);

            // A File for the same album path and name is returned, so the caller gets the file
            // just written.
            tmpF =

                    new File(new PictureUtil(context).getAlbumDir()
                            , tmpFileName + "");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return  tmpF;
    }

    /**
     * Source-atop transfer mode; the paint counts as being in that mode when its Xfermode equals
     * this instance.
     */
    PorterDuffXfermode mXfer;

    /**
     * Sets the new brush colour. If the paint is in the source-atop mode, other effects are
     * cleared and the mode is reapplied with alpha 0x80 (half opacity), since setColor also
     * overwrites the paint's alpha with the colour's own.
     */
    @Override
    public void colorChanged(int color) {
        mPaint.setColor(color);
        if (mXfer.equals(mPaint.getXfermode())) {
            clearOldParam();
            mPaint.setXfermode(mXfer);
            mPaint.setAlpha(0x80);
        }
    }

    /**
     * Returns the paint to plain drawing: no transfer mode, full alpha 0xFF and no mask filter.
     */
    void clearOldParam() {
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xFF);
        mPaint.setMaskFilter(null);
    }

    int oldColor = 0;

    /**
     * Records the current colour and arms clearOld, so one later clearOld call restores it.
     */
    void saveOldColor() {
        oldColor = mPaint.getColor();
        this.bIsClearNow = true;
    }

    boolean bIsClearNow = false;

    /**
     * Restores the colour saved by saveOldColor once; further calls do nothing until it is saved
     * again.
     */
    void clearOld() {
        if (bIsClearNow) {
            bIsClearNow = false;
            mPaint.setColor(oldColor);
        }
    }


    /**
     * Sets up the upload chain and the playback panel. The default listener is installed here, so
     * mListener is non-null from construction on; the play button reads mAudioRecorder, which only
     * a recording creates.
     */
    private void initPlay() {
        db_handler = new SelnotiaDb(context);
        httpAsyn = new HttpAsyn(db_handler);

        mListener = defaultListener;

        audioUtil = new AudioNetUtil(context);
        mSaveUrl = (new HttpUtil(context)).getUrl(R.string.comm_up_audio_url);
        final AudioPlay play = new AudioPlay(context);
        progress = (JProgress) findViewById(R.id.progressBarTwo);
        playRecoBtn = (TextView) findViewById(R.id.play_recorder_btn);
        playRecoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while playing stops playback, drops the player and switches the button
                // back to its play image.
                if (play.mMediaPlayer != null && play.mMediaPlayer.isPlaying()){
                    play.mMediaPlayer.stop();
                    play.mMediaPlayer = null;
                    playRecoBtn.setBackgroundResource(R.drawable.voice_play_btn);
                }else{
					play.play(mAudioRecorder.path);
                   playRecoBtn.setBackgroundResource(R.drawable.voice_stop1);
                  
                   // The duration is parsed back from the button label, e.g. 9" becomes 9.
                   String num = playRecoBtn.getText().toString().replace("\"","");
                   // Spreads the duration over 360 progress steps: 9 seconds gives 9000 / 360 = 25
                   // ms per step; with integer division a 0-second label gives 0 ms.
                   int min = (Integer.parseInt(num)*1000)/360;
                   // Resetting the shared counter before the thread starts lets it run its full
                   // 361 steps; any thread still running from an earlier tap advances the same
                   // counter.
                   progress1 = 0;
                   progress.resetCount();
                    jProgressThread(min);
                }
            }
        });
        // Re-record button: discards the uploaded id and length, hides the badge and resets the
        // recorder panel to idle before showing it.
        completeBtn = (TextView) findViewById(R.id.rerecording_btn);
        boolean cf = true;
        completeBtn.setTag(cf);
        completeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                audio_id = null;
                audio_len = 0;
                redIco.setVisibility(GONE);
                recoLayout.setVisibility(GONE);
                recorderTime.setText("");

                voice1.setBackgroundResource(R.drawable.voice_3);
                voice2.setBackgroundResource(R.drawable.voice_2);
                voice3.setBackgroundResource(R.drawable.voice_1);
                voice4.setBackgroundResource(R.drawable.voice_4);
                voice5.setBackgroundResource(R.drawable.voice_5);
                voice6.setBackgroundResource(R.drawable.voice_6);

                hWidgetLi(emojiLayout, compelteLayout, dwLayout);
                // Both playback-panel buttons get their tags reset to true.
                TextViewBtn(playRecoBtn, completeBtn);
                recorderLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Steps done by the progress thread; the UI thread resets it and the worker advances it.
     */
    int progress1 = 0;
    /**
     * Starts a thread that advances the progress bar 361 times with min milliseconds between
     * steps, e.g. 361 × 25 ms ≈ 9 s; incrementProgress is called from that worker thread.
     */
    public void jProgressThread(final int min) {
        new Thread() {
            public void run() {
                while (progress1 < 361) {
                    progress.incrementProgress();
                    progress1++;
                    try {
                        Thread.sleep(min);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Binds the timer label, the six level images and the record button. A recording starts on a
     * long press and ends in the touch listener on ACTION_UP or ACTION_CANCEL.
     */
    private void initVoice() {
        recorderTime = (TextView) findViewById(R.id.record_time_text);
        recorderTime.setText("");
        recoLayout = (RelativeLayout) findViewById(R.id.record_time);
        recoLayout.setVisibility(GONE);
        voice1 = (ImageView) findViewById(R.id.voice_img1);
        voice2 = (ImageView) findViewById(R.id.voice_img2);
        voice3 = (ImageView) findViewById(R.id.voice_img3);
        voice4 = (ImageView) findViewById(R.id.voice_img4);
        voice5 = (ImageView) findViewById(R.id.voice_img5);
        voice6 = (ImageView) findViewById(R.id.voice_img6);
        JVoiceSS=(ImageButton) findViewById(R.id.j_voice_ss);
        JVoiceSS.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// recordNow sets bRecording; on failure the timer is not started, so
				// recorderTimeThread stays null and the release only shows the hold-to-record
				// toast.
				recordNow();
				if (!bRecording) {
					return false;
				}
				playRecoBtn.setBackgroundResource(R.drawable.voice_play_btn);
				recorderTimeThread = new RecorderTimeThread();
                recorderTimeThread.start();
				return false;
			}
		});
        JVoiceSS.setOnTouchListener(imageButtonTouchListener);
    }

    /**
     * Ends a recording when the finger lifts or the gesture is cancelled: stops the timer and the
     * recorder, uploads, then shows the playback panel labelled with the counted seconds. Always
     * returns false, so the button's own long-press detection keeps receiving events.
     */
    private OnTouchListener imageButtonTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP://抬起松开事件
                    // Null means the press ended before a long press fired or recording failed to
                    // start.
                    if (recorderTimeThread == null) {
                        Toast.makeText(context, "请长按住进行录音", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    recorderTimeThread.close();
                    // a short tap without a new long press must not resend the last recording
                    recorderTimeThread = null;
                    // Stopped before sending, so the file is finished when it is renamed and
                    // uploaded.
                    mAudioRecorder.stop();
                    sendAudioMsg();

                    hWidgetLi(emojiLayout, recorderLayout, dwLayout);
                    playRecoBtn.setText(time+"\"");
                    progress.resetCount();
                    compelteLayout.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_DOWN://按住事件
                    Log.e("按住事件", "按住事件");
                    break;
            }
            return false;
        }
    };

    /**
     * Notifies the listener, creates a fresh recorder with a timestamped file name and starts it;
     * only the exact result string success counts as started.
     */
    void recordNow() {
        Log.e("System.currentTimeMillis()", "" + System.currentTimeMillis());
        mListener.onPreRecord();
        mAudioRecorder = new AudioRecorder(context);
        // mId and mKind are read here, before setInitInfo below assigns them, so the name uses the
        // values left by the previous call.
        mAudioRecorder.setFileName(mId + "_" + mKind + "_tmp" + System.currentTimeMillis());
        // The null save URL makes setSaveUrl reset mSaveUrl to the comm_up_audio_url address.
        setInitInfo("149165_话题语音_1_0.wav","",null);
        String ret = mAudioRecorder.start();
        if (ret != null && ret.equals("success")) {
            bRecording = true;
        } else {
            bRecording = false;
            Toast.makeText(context, "录音出错" + ret, Toast.LENGTH_SHORT).show();
            Log.e("录音出错", "录音出错" + ret);
        }
    }

    /**
     * Stores the id and kind used in recording file names and the upload address; a null saveUrl
     * selects the default audio upload URL.
     */
    public void setInitInfo(String id, String kind, String saveUrl) {
        mId = id;
        mKind = kind;
        setSaveUrl(saveUrl);
    }

    void setSaveUrl(String url) {
        if (url == null) {
            mSaveUrl = (new HttpUtil(context)).getUrl(R.string.comm_up_audio_url);
        } else {
            mSaveUrl = url;
        }
    }

    /**
     * Asks the listener first; a true return cancels the built-in upload. Otherwise renames the
     * file with the duration, keeps the new path when the rename returns one, uploads it and hands
     * the result to the UI handler.
     */
    void sendAudioMsg() {
        MyLog.d(tag, "mListener:" + mListener);
        // Passes the duration in milliseconds, e.g. 7 counted seconds gives 7000.
        if (!mListener.onRecordCompleted(true, null, time * 1000, mAudioRecorder.path)) {
            String url = mSaveUrl;
            String ret = audioUtil.renameFile(mAudioRecorder.path, time);
            MyLog.d(tag, "rename audio file:" + ret);
            mAudioRecorder.path = ((ret == null) ? mAudioRecorder.path : ret);
            httpAsyn.uploadFile(url, mAudioRecorder.path, new File(mAudioRecorder.path), new HttpAsynCallback() {

                @Override
                public void dealWithData(JSONObject json) {
                    retJson = json;
                    // Posting to updateUiHandler runs dealSendAudioMsgRet on that handler's
                    // thread, where views can be changed; retJson carries the result across.
                    updateUiHandler.post(mSendAudioResults);
                }

            });
        }
    }

    JSONObject retJson = null;
    String msg = null;
    boolean bSending = false;

    /**
     * Created with the widget, so it posts to the looper of the thread that constructed the view.
     */
    final Handler updateUiHandler = new Handler();

    final Runnable mSendAudioResults = new Runnable() {
        public void run() {
            dealSendAudioMsgRet();
        }
    };

    /**
     * Reads the stored upload result. A null JSON or a false ret reports failure with the server
     * message; success copies the recording under its audio id, notifies the listener, shows the
     * badge and stores audio_id and audio_len. Any exception, such as a missing key, ends in the
     * generic failure callback.
     */
    void dealSendAudioMsgRet() {
        JSONObject json = retJson;

        try {
            if (json == null || !(json.getBoolean("ret"))) {
                String info = (json != null) ? "原因:" + json.getString("msg") : "";
                Toast.makeText(context, "保存语音失败." + info, Toast.LENGTH_SHORT).show();
                mListener.onAudioSended(false, (json != null) ? json.getString("msg") : null, null, 0);
                return;
            } else {
                // The copy result is only logged; the listener is told of success either way.
                boolean bRet = audioUtil.cpFile(mAudioRecorder.path, json.getString("audio_id"));
                MyLog.d(tag, "cp record file to net_dir! bRet:" + bRet);
                mListener.onAudioSended(true, json.getString("msg"), json.getString("audio_id"), json.getLong("xlen"));

                redIco.setVisibility(VISIBLE);
                audio_id = json.getString("audio_id");
                audio_len = json.getLong("xlen");
                Log.e("语音上传成功", "audio_id:"+json.getString("audio_id") + "   xlen:" + json.getLong("xlen"));
                if (mAudioPlay != null) {
                    mAudioPlay.setAudioInfo(json.getString("audio_id"), json.getLong("xlen"));
                }
            }
        } catch (Exception e) {
            MyLog.d(tag, e != null ? e.getLocalizedMessage() : "null");
            Toast.makeText(context, "保存语音失败！", Toast.LENGTH_SHORT).show();
            mListener.onAudioSended(false, "保存语音失败，发生异常。", null, 0);
        }
    }

    // Func	：设置回掉监听器
    // input :AudioRecordLayoutListener listener = 监听器实例
    public void setListener(AudioRecordLayoutListener listener) {
        // A null listener restores the default, so mListener is never null.
        if (listener == null) {
            mListener = defaultListener;
        } else {
            mListener = listener;
        }
    }


    /**
     * Ticks once per second until close is called: posts message 11, sleeps, then increments time
     * and the animation phase uiTime, which wraps from 4 back to 0. The message goes out before
     * the sleep, so the label first shows 0".
     */
    class RecorderTimeThread extends Thread {
        /**
         * Cleared by close; the loop checks it once per second, so the thread can keep running for
         * up to a second after close.
         */
        private boolean isRun = true;
        @Override
        public void run() {
            // Both counters are reset on start, so each recording counts from zero.
            time = 0;
            uiTime = 0;
            while (isRun) {
                if(uiTime == 4){
                    uiTime = 0;
                }
                handlerUI.sendMessage(handlerUI.obtainMessage(11));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                time++;
                uiTime++;
            }
        }

        public void close() {
            isRun = false;
        }
    }

    /**
     * Animation phase 0 to 3, advanced by the timer thread and read by handlerUI.
     */
    int uiTime = 0;

    /**
     * Handles timer ticks on the UI thread: shows the elapsed seconds and sets the level images
     * for the current phase. Phase 0 restores all six idle drawables; phases 1 to 3 switch pairs
     * from the middle outwards, images 3 and 4, then 2 and 5, then 1 and 6.
     */
    Handler handlerUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    recoLayout.setVisibility(View.VISIBLE);
                    recorderTime.setText( time  + "\"");

                    if (uiTime == 0) {
                        voice1.setBackgroundResource(R.drawable.voice_3);
                        voice2.setBackgroundResource(R.drawable.voice_2);
                        voice3.setBackgroundResource(R.drawable.voice_1);
                        voice4.setBackgroundResource(R.drawable.voice_4);
                        voice5.setBackgroundResource(R.drawable.voice_5);
                        voice6.setBackgroundResource(R.drawable.voice_6);
                    } else if (uiTime == 1) {
                        voice3.setBackgroundResource(R.drawable.voice_1_);
                        voice4.setBackgroundResource(R.drawable.voice_4_);
                    } else if (uiTime == 2) {
                        voice2.setBackgroundResource(R.drawable.voice_2_);
                        voice5.setBackgroundResource(R.drawable.voice_5_);
                    } else if (uiTime == 3) {
                        voice1.setBackgroundResource(R.drawable.voice_1_);
                        voice6.setBackgroundResource(R.drawable.voice_6_);
                    }
                    break;
            }

        }
    };


    AudioNetUtil audioUtil = null;
    /**
     * Id and kind used in recording file names, set by setInitInfo.
     */
    String mId = null;
    String mKind = null;
    /**
     * Audio upload address, set in initPlay and by setSaveUrl.
     */
    String mSaveUrl = null;
    // 自用播放器
    private AudioPlayLayout2 mAudioPlay = null;

    // 录音类
    AudioRecorder mAudioRecorder = null;

    // 默认监听器
    AudioRecordLayoutListener defaultListener = new AudioRecordLayoutListener() {
        @Override
        public void onPreRecord() {
        }

        // sendAudioMsg passes true for bFlag, so this default returns false and the built-in
        // upload runs.
        @Override
        public boolean onRecordCompleted(boolean bFlag, String msg, long len, String path) {
            MyLog.d(tag, "bFlag:" + bFlag + " msg:" + msg + " len:" + len + " path:" + path);
            return !bFlag; // true return cancel upload completed
        }

        @Override
        public void onAudioSended(boolean bFlag, String msg, String audio_id, long len) {
            MyLog.d(tag, "bFlag:" + bFlag + " msg:" + msg + " audio_id:" + audio_id);
        }
    };


    /**
     * Called by the recording flow in this order: onPreRecord before the recorder is created,
     * onRecordCompleted after it stops, and onAudioSended once an upload result is handled, which
     * happens only when onRecordCompleted returned false.
     */
    public interface AudioRecordLayoutListener {
        // Fun 	: 当记录前的回调，可作开始、停止按钮作隐藏等功能
        public void onPreRecord();

        // Fun	:	当语音记录完成回调
        // InPut:
        //			bFlag 	= 语音是否正确录制成功
        //			msg		= 有时需要加入错误提示信息（当bFlag == false)
        //			len		= 录音时间长度
        //			path	= 音频文件名
        // Ret	:	是否对回调作取消上传操作（外部上传时可调用)
        //			true	= 取消上传
        //			false	= 不取消
        public boolean onRecordCompleted(boolean bFlag, String msg, long len, String path);

        // Fun	:	当上传成功以后的回调函数
        // InPut:
        //			bFlag 	= 是否成功上传
        //			msg		= 响应信息
        //			audio_id= 语音ID
        //			len 	= 语音长度
        public void onAudioSended(boolean bFlag, String msg, String audio_id, long len);
    }

    /**
     * Always returns null.
     */
    public String getEmoji(String emoji) {
        return null;
    }

    /**
     * Hides each given layout; a null array is ignored, but a null element would throw.
     */
    public void hWidgetLi(LinearLayout... lay) {
        if (lay != null) {
            for (LinearLayout w : lay) {
                w.setVisibility(GONE);
            }
        }
    }

    public void hWidgetRe(RelativeLayout... lay) {
        if (lay != null) {
            for (RelativeLayout w : lay) {
                w.setVisibility(GONE);
            }
        }
    }

    /**
     * Sets each toggle's tag to true, so its next click opens its panel.
     */
    public void btns(RelativeLayout... lay) {
        if (lay != null) {
            for (RelativeLayout w : lay) {
                boolean f = true;
                w.setTag(f);
            }
        }
    }


    /**
     * Sets each text button's tag to true, the same reset as btns.
     */
    public void TextViewBtn(TextView... lay) {
        if (lay != null) {
            for (TextView w : lay) {
                boolean f = true;
                w.setTag(f);
            }
        }
    }

    /**
     * Builds six emoji pages from the same grid layout: five pages of 20 faces plus a delete cell
     * (21 cells each) and a last page of 7 faces plus delete (8 cells). The pages feed the
     * ViewPager, and the six dot views track the selected page.
     */
    private void initEmojiWidget() {
        mPager = (ViewPager) findViewById(R.id.vp);
        mListViews = new ArrayList<View>();

        final View lay1 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView1 = (GridView) lay1.findViewById(R.id.grid_tab1);
        gridView1.setAdapter(
                new EmojiGridAdapter(context, new int[]{R.drawable.f000, R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006,
                        R.drawable.f007, R.drawable.f008, R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013,
                        R.drawable.f014, R.drawable.f015, R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019, R.drawable.del_emoji}));


        final View lay2 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView2 = (GridView) lay2.findViewById(R.id.grid_tab1);
        gridView2.setAdapter(
                new EmojiGridAdapter(context, new int[]{R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024, R.drawable.f025, R.drawable.f026,
                        R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030, R.drawable.f031, R.drawable.f032, R.drawable.f033,
                        R.drawable.f034, R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039, R.drawable.del_emoji}));

        final View lay3 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView3 = (GridView) lay3.findViewById(R.id.grid_tab1);
        gridView3.setAdapter(
                new EmojiGridAdapter(context, new int[]{R.drawable.f040, R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044, R.drawable.f045, R.drawable.f046,
                        R.drawable.f047, R.drawable.f048, R.drawable.f049, R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053,
                        R.drawable.f054, R.drawable.f055, R.drawable.f056, R.drawable.f057, R.drawable.f058, R.drawable.f059, R.drawable.del_emoji}));

        final View lay4 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView4 = (GridView) lay4.findViewById(R.id.grid_tab1);
        gridView4.setAdapter(
                new EmojiGridAdapter(context, new int[]{R.drawable.f060, R.drawable.f061, R.drawable.f062, R.drawable.f063, R.drawable.f064, R.drawable.f065, R.drawable.f066,
                        R.drawable.f067, R.drawable.f068, R.drawable.f069, R.drawable.f070, R.drawable.f071, R.drawable.f072, R.drawable.f073,
                        R.drawable.f074, R.drawable.f075, R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079, R.drawable.del_emoji}));

        final View lay5 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView5 = (GridView) lay5.findViewById(R.id.grid_tab1);
        gridView5.setAdapter(
                new EmojiGridAdapter(context, new int[]{R.drawable.f080, R.drawable.f081, R.drawable.f082, R.drawable.f083, R.drawable.f084, R.drawable.f085, R.drawable.f086,
                        R.drawable.f087, R.drawable.f088, R.drawable.f089, R.drawable.f090, R.drawable.f091, R.drawable.f092, R.drawable.f093,
                        R.drawable.f094, R.drawable.f095, R.drawable.f096, R.drawable.f097, R.drawable.f098, R.drawable.f099, R.drawable.del_emoji}));

        final View lay6 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView6 = (GridView) lay6.findViewById(R.id.grid_tab1);
        gridView6.setAdapter(
                new EmojiGridAdapter(context, new int[]{R.drawable.f100, R.drawable.f101, R.drawable.f102, R.drawable.f103, R.drawable.f104, R.drawable.f105, R.drawable.f106,
                        R.drawable.del_emoji}));


        // Transparent selectors keep the grids from drawing a highlight behind a pressed cell.
        gridView1.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView2.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView3.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView4.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView5.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView6.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mListViews.add(lay1);
        mListViews.add(lay2);
        mListViews.add(lay3);
        mListViews.add(lay4);
        mListViews.add(lay5);
        mListViews.add(lay6);

        mPager.setAdapter(new MyPagerAdapter(mListViews));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        dots = new ArrayList<View>();
        dots.add(findViewById(R.id.v_dot0));
        dots.add(findViewById(R.id.v_dot1));
        dots.add(findViewById(R.id.v_dot2));
        dots.add(findViewById(R.id.v_dot3));
        dots.add(findViewById(R.id.v_dot4));
        dots.add(findViewById(R.id.v_dot5));

    }

    /**
     * Moves the focused dot from the last page to the new one; oldPosition starts at 0, matching
     * the pager's first page.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private int oldPosition = 0;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            dots.get(oldPosition).setBackgroundResource(R.drawable.j_dot_normal);
            dots.get(position).setBackgroundResource(R.drawable.j_dot_focused);
            oldPosition = position;
        }
    }

    /**
     * Applies the chosen background index to the board, then reads back the board's resource for
     * it, so the surrounding area's background matches the board.
     */
    @Override
    public void setBgColor(int iPos, int rid) {
        paintBoardView.setBgColor(iPos);
        View paintBgView = (View) findViewById(R.id.paint_bg_area);
        paintBgView.setBackgroundResource(paintBoardView.getNowBackColorRid());
    }

    /**
     * Serves a fixed list of page views; each view is its own page key, so isViewFromObject
     * compares identity and destroyItem removes the same instance that instantiateItem added.
     */
    class MyPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Adds the stored view to the pager and returns that view as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returns null, so the pager keeps no adapter state to restore.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View containe) {
        }
    }

    /**
     * Grid adapter over drawable resource ids; the item and each cell's tag are the resource id,
     * so whoever reads a cell can tell which face, or the delete cell, it shows.
     */
    class EmojiGridAdapter extends BaseAdapter {
        private Context context;
        private int[] resIds;
        private LayoutInflater inflater;

        public EmojiGridAdapter(Context context, int[] resIds) {
            this.context = context;
            this.resIds = resIds;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return resIds.length;
        }

        @Override
        public Object getItem(int location) {
            return resIds[location];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a cell only when no recycled one is given; the image and tag are set every
            // time, so a reused cell never keeps its old face.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.emjo_grid_item, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.emjo_item);
            imageView.setBackgroundDrawable(context.getResources().getDrawable(resIds[position]));
            convertView.setTag(resIds[position]);
            return convertView;
        }

    }
}
