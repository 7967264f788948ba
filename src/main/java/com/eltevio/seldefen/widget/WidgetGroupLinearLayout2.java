/*
 * Builds a compound input panel that inflates one layout and switches between five mutually
 * exclusive sub-panels: recorder, recording playback, the "+" tool panel, a paged emoji grid, and
 * a drawing board. Each toggle button keeps its open or closed state as a Boolean view tag, and
 * opening one panel hides the others and resets the other buttons' tags to true. A long press on
 * the voice button starts a thread that posts message 11 to handlerUI once a second to update the
 * timer text and the voice animation, and releasing the button stops it and shows the playback
 * panel. Drawing tools change the Paint shared with PaintBoardView, and upload writes the board
 * bitmap to a JPEG and POSTs it with WHttpUtils.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import selnotia.util.PictureUtil;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;

import selnotia.seldefen.R;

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
 * Implements ColorPickerDialog.OnColorChangedListener, so a picker can push a new stroke color
 * through colorChanged. Only the two-argument constructor builds the view tree, and every later
 * method depends on the fields it fills in.
 */
public class WidgetGroupLinearLayout2 extends LinearLayout implements ColorPickerDialog.OnColorChangedListener {

    private Context context;
    private LinearLayout palyReLayout;
    private TextView playRecoBtn;
    private TextView completeBtn;
    private LinearLayout recorderLayout;
    private LinearLayout widgetLayout;
    private LinearLayout emojiLayout;
    private RelativeLayout drawingLayout;
    private ImageButton recorderImgBtn;
    private ImageButton addButton;
    private TextView recorderTime;
    private RelativeLayout recoLayout;
    private ImageView voice1, voice2, voice3, voice4, voice5, voice6;
    private ImageButton JVoiceSS;
    /**
     * time counts whole seconds since the current long press, and uiTime cycles through 0 to 3 to
     * pick the voice animation frame. RecorderTimeThread writes both, and handlerUI and the touch
     * listener read them on the UI thread.
     */
    private int time = 0;
    int uiTime = 0;

    private ViewPager mPager;
    private List<View> mListViews;
    private ImageButton faceBtn;
    private ImageButton picBtn;
    private ImageButton cameraBtn;
    private ImageButton hbBtn;

    private ImageButton dwSaveBtn ;
    private ImageButton dwClearBtn ;
    private ImageButton dwBrushBtn ;
    private ImageButton dwScreenBtn ;
    private ImageButton dwPaintBtn ;
    private ImageButton dwRepealBtn ;
    private ImageButton dwRecoverBtn ;
    private ImageButton dwUploadingBtn ;

    private WHttpUtils wHttpUtils;

    private GridView gridView1, gridView2, gridView3, gridView4, gridView5, gridView6;
    private List<View> dots;
    private Button sendBtn;
    private RecorderTimeThread recorderTimeThread;
    private PaintBoardView paintBoardView = null;

    Paint mPaint = null;

    /**
     * bIsClearNow and oldColor hold the stroke color saved when the eraser was chosen, so that
     * clearOld can restore it once.
     */
    boolean bIsClearNow = false;
    int oldColor = 0;
    /**
     * f1 and f2 only seed the first tags of the recorder and "+" buttons; after that the click
     * handlers read and flip the view tags, not these fields.
     */
    private boolean f1 = true;
    private boolean f2 = true;
    private boolean f3 = true;
    private boolean f4 = true;
    String tmpFileName = null;
    private MaskFilter mEmboss;
    private MaskFilter mBlur;

    /**
     * SRC_ATOP mode that colorChanged compares with the paint's current xfermode to decide whether
     * to use the translucent branch.
     */
    PorterDuffXfermode mXfer;

    /**
     * Only stores the context. It neither inflates the layout nor looks up views, so every view
     * field and wHttpUtils stay null when this constructor is used.
     */
    public WidgetGroupLinearLayout2(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 构造方法
     *
     * @param context
     * @param attrs
     */
    public WidgetGroupLinearLayout2(Context context, AttributeSet attrs) {
        // The order matters: wHttpUtils must exist before any upload, and the layout must be
        // inflated into this view before initWidget and initEmoji call findViewById, or each
        // lookup returns null.
        super(context, attrs);
        this.context = context;
        wHttpUtils = new WHttpUtils();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.emoji_layout2, this);
        initWidget();
        initEmoji(inflater);
    }

    /*
    * 初始化部件 如录音部件等
    */
    private void initWidget() {
        //喇叭
        palyReLayout = (LinearLayout) findViewById(R.id.play_re_layout);
        // All five sub-panels start hidden, so nothing shows until a button opens one.
        palyReLayout.setVisibility(GONE);
        //喇叭上为不可见的录音部件
        recorderLayout = (LinearLayout) findViewById(R.id.recorder_layout);
        recorderLayout.setVisibility(GONE);
        //"+"号键
        widgetLayout = (LinearLayout) findViewById(R.id.widget_layout);
        widgetLayout.setVisibility(GONE);
        //"emo_tip"
        emojiLayout = (LinearLayout) findViewById(R.id.emoji_layout);
        emojiLayout.setVisibility(GONE);

        drawingLayout = (RelativeLayout) findViewById(R.id.drawing_layout);
        drawingLayout.setVisibility(GONE);
        //录音键
        recorderImgBtn = (ImageButton) findViewById(R.id.audio_record);
        // A tag of true means the recorder panel is closed and the next click opens it.
        recorderImgBtn.setTag(f1);
        recorderImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tag is unboxed to a boolean, so it must always hold a Boolean; ImagerBtn
                // keeps that true when it resets tags.
                boolean f1 = (boolean) view.getTag();
                if (f1) {
                    // Opening the recorder clears any old timer display, puts the six voice images
                    // back on their idle frames, hides the other panels, and resets the "+" and
                    // play tags to true so their next click opens.
                    recoLayout.setVisibility(GONE);
                    recorderTime.setText("");
                    voice1.setBackgroundResource(R.drawable.voice_3);
                    voice2.setBackgroundResource(R.drawable.voice_2);
                    voice3.setBackgroundResource(R.drawable.voice_1);
                    voice4.setBackgroundResource(R.drawable.voice_4);
                    voice5.setBackgroundResource(R.drawable.voice_5);
                    voice6.setBackgroundResource(R.drawable.voice_6);
                    widgetMutualLin(palyReLayout, widgetLayout, emojiLayout);
                    widgetMutalRe(drawingLayout);
                    ImagerBtn(addButton);
                    TextViewBtn(playRecoBtn);

                    recorderLayout.setVisibility(VISIBLE);
                } else {
                    recorderLayout.setVisibility(GONE);
                }
                // Flips the toggle. For example, the first click sees true, opens the panel and
                // stores false, and the second click sees false, hides the panel and stores true.
                recorderImgBtn.setTag(!f1);

            }
        });

        addButton = (ImageButton) findViewById(R.id.addBtn);

        addButton.setTag(f2);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean f2 = (boolean) view.getTag();
                // Same toggle scheme as the recorder button, but it opens the "+" tool panel and
                // resets the recorder button's tag instead of the "+" button's.
                if (f2) {
                    recoLayout.setVisibility(GONE);
                    recorderTime.setText("");
                    widgetMutualLin(palyReLayout, recorderLayout, emojiLayout);
                    widgetMutalRe(drawingLayout);
                    ImagerBtn(recorderImgBtn);
                    TextViewBtn(playRecoBtn);

                    widgetLayout.setVisibility(VISIBLE);
                } else {
                    widgetLayout.setVisibility(GONE);
                }
                addButton.setTag(!f2);
            }
        });

        //录音
        initVoiceWidget();
        // Runs after initVoiceWidget because its handlers use recoLayout, recorderTime and the
        // voice images that initVoiceWidget looks up. dwBoard runs last and needs drawingLayout,
        // which is found above.
        playRecorder();
        //"+"号面板里的部件
        initWidgetGroup();
        //绘图
        dwBoard();


    }

    public void initVoiceWidget() {
        recorderTime = (TextView) findViewById(R.id.record_time_text);
        //设置初始值为""
        recorderTime.setText("");

        recoLayout = (RelativeLayout) findViewById(R.id.record_time);
        //录音计时键是否显示
        recoLayout.setVisibility(GONE);

        voice1 = (ImageView) findViewById(R.id.voice_img1);
        voice2 = (ImageView) findViewById(R.id.voice_img2);
        voice3 = (ImageView) findViewById(R.id.voice_img3);
        voice4 = (ImageView) findViewById(R.id.voice_img4);
        voice5 = (ImageView) findViewById(R.id.voice_img5);
        voice6 = (ImageView) findViewById(R.id.voice_img6);
        JVoiceSS = (ImageButton) findViewById(R.id.j_voice_ss);
        // Each long press starts a fresh timer thread and stores it in recorderTimeThread, where
        // the touch listener finds it on release. Returning false leaves the long press
        // unconsumed.
        JVoiceSS.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.e("JVoiceSS", "JVoiceSS长按时间");
                recorderTimeThread = new RecorderTimeThread();
                recorderTimeThread.start();
                return false;
            }
        });

        // The touch listener handles releasing the button: it stops the timer and shows the
        // playback panel.
        JVoiceSS.setOnTouchListener(imageButtonTouchListener);

    }

    /**
     * 播放语音
     */
    public void playRecorder() {
        playRecoBtn = (TextView) findViewById(R.id.play_recorder_btn);
        // The play button flips its own tag and shows a toast; apart from TextViewBtn resetting
        // it, nothing in this class reads that tag.
        boolean f1 = true;
        playRecoBtn.setTag(f1);
        playRecoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean f1 = (boolean) view.getTag();

                playRecoBtn.setTag(!f1);
                //播放录音
                Toast.makeText(context, "播放", Toast.LENGTH_SHORT).show();
            }
        });

        completeBtn = (TextView) findViewById(R.id.rerecording_btn);

        completeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-record reads the recorder button's tag, not its own, and repeats the recorder
                // toggle. After a release, ImagerBtn has set that tag to true, so pressing
                // re-record reopens the recorder panel and stores false.
                boolean f1 = (boolean) recorderImgBtn.getTag();
                if (f1) {
                    recoLayout.setVisibility(GONE);
                    recorderTime.setText("");
                    voice1.setBackgroundResource(R.drawable.voice_3);
                    voice2.setBackgroundResource(R.drawable.voice_2);
                    voice3.setBackgroundResource(R.drawable.voice_1);
                    voice4.setBackgroundResource(R.drawable.voice_4);
                    voice5.setBackgroundResource(R.drawable.voice_5);
                    voice6.setBackgroundResource(R.drawable.voice_6);
                    widgetMutualLin(palyReLayout, widgetLayout, emojiLayout);
                    widgetMutalRe(drawingLayout);
                    ImagerBtn(addButton);
                    TextViewBtn(playRecoBtn);

                    recorderLayout.setVisibility(VISIBLE);
                } else {
                    recorderLayout.setVisibility(GONE);
                }
                recorderImgBtn.setTag(!f1);
                Toast.makeText(context, "重录", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initWidgetGroup() {
        faceBtn = (ImageButton) findViewById(R.id.face_btn);
        faceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the emoji panel without flipping any tag of its own. It stays visible
                // until another panel's opening code hides it, and the recorder and "+" tags are
                // reset so their next click opens.
                widgetMutualLin(palyReLayout, recorderLayout, widgetLayout);
                widgetMutalRe(drawingLayout);
                ImagerBtn(recorderImgBtn, addButton);

                emojiLayout.setVisibility(VISIBLE);
            }
        });

        picBtn = (ImageButton) findViewById(R.id.pic_btn);
        picBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // TODO: 图片

            }
        });

        cameraBtn = (ImageButton) findViewById(R.id.camera_btn);
        cameraBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //TODO: 调用照相机

            }
        });

        hbBtn = (ImageButton) findViewById(R.id.hb_btn);
        hbBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the drawing board; all four linear sub-panels are hidden, and the recorder
                // and "+" tags are reset.
                widgetMutualLin(palyReLayout, recorderLayout, emojiLayout, widgetLayout);
                ImagerBtn(recorderImgBtn, addButton);

                drawingLayout.setVisibility(VISIBLE);
            }
        });

    }

    /**
     * Builds six emoji pages from the same grid layout. Pages one to five hold 20 faces plus a
     * delete cell (21 cells), and page six holds 7 faces plus delete (8 cells). The six dots must
     * stay in step with the six pages, because the page listener uses the page position as an
     * index into dots.
     */
    public void initEmoji(LayoutInflater inflater) {
        mPager = (ViewPager) findViewById(R.id.vp);
        mListViews = new ArrayList<View>();

        // Inflated with no parent; MyPagerAdapter attaches each page to the ViewPager only when it
        // is instantiated.
        View lay1 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView1 = (GridView) lay1.findViewById(R.id.grid_tab1);
        gridView1.setAdapter(new EmojiGridAdapter(context, new int[]{R.drawable.f000, R.drawable.f001,
                R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008, R.drawable.f009,
                R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015, R.drawable.f016, R.drawable.f017,
                R.drawable.f018, R.drawable.f019, R.drawable.del_emoji}));

        View lay2 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView2 = (GridView) lay2.findViewById(R.id.grid_tab1);
        gridView2.setAdapter(new EmojiGridAdapter(context, new int[]{R.drawable.f020, R.drawable.f021,
                R.drawable.f022, R.drawable.f023, R.drawable.f024, R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029,
                R.drawable.f030, R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034, R.drawable.f035, R.drawable.f036, R.drawable.f037,
                R.drawable.f038, R.drawable.f039, R.drawable.del_emoji}));

        View lay3 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView3 = (GridView) lay3.findViewById(R.id.grid_tab1);
        gridView3.setAdapter(new EmojiGridAdapter(context, new int[]{R.drawable.f040, R.drawable.f041,
                R.drawable.f042, R.drawable.f043, R.drawable.f044, R.drawable.f045, R.drawable.f046, R.drawable.f047, R.drawable.f048, R.drawable.f049,
                R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054, R.drawable.f055, R.drawable.f056, R.drawable.f057,
                R.drawable.f058, R.drawable.f059, R.drawable.del_emoji}));

        View lay4 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView4 = (GridView) lay4.findViewById(R.id.grid_tab1);
        gridView4.setAdapter(new EmojiGridAdapter(context, new int[]{R.drawable.f060, R.drawable.f061,
                R.drawable.f062, R.drawable.f063, R.drawable.f064, R.drawable.f065, R.drawable.f066, R.drawable.f067, R.drawable.f068, R.drawable.f069,
                R.drawable.f070, R.drawable.f071, R.drawable.f072, R.drawable.f073, R.drawable.f074, R.drawable.f075, R.drawable.f076, R.drawable.f077,
                R.drawable.f078, R.drawable.f079, R.drawable.del_emoji}));

        View lay5 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView5 = (GridView) lay5.findViewById(R.id.grid_tab1);
        gridView5.setAdapter(new EmojiGridAdapter(context, new int[]{R.drawable.f080, R.drawable.f081,
                R.drawable.f082, R.drawable.f083, R.drawable.f084, R.drawable.f085, R.drawable.f086, R.drawable.f087, R.drawable.f088, R.drawable.f089,
                R.drawable.f090, R.drawable.f091, R.drawable.f092, R.drawable.f093, R.drawable.f094, R.drawable.f095, R.drawable.f096, R.drawable.f097,
                R.drawable.f098, R.drawable.f099, R.drawable.del_emoji}));

        View lay6 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView6 = (GridView) lay6.findViewById(R.id.grid_tab1);
        gridView6.setAdapter(new EmojiGridAdapter(context, new int[]{R.drawable.f100, R.drawable.f101,
                R.drawable.f102, R.drawable.f103, R.drawable.f104, R.drawable.f105, R.drawable.f106, R.drawable.del_emoji}));

        mListViews.add(lay1);
        mListViews.add(lay2);
        mListViews.add(lay3);
        mListViews.add(lay4);
        mListViews.add(lay5);
        mListViews.add(lay6);

        mPager.setAdapter(new MyPagerAdapter(mListViews));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // A dot's position in this list is the page index it marks, so the order must match
        // mListViews.
        dots = new ArrayList<View>();
        dots.add(findViewById(R.id.v_dot0));
        dots.add(findViewById(R.id.v_dot1));
        dots.add(findViewById(R.id.v_dot2));
        dots.add(findViewById(R.id.v_dot3));
        dots.add(findViewById(R.id.v_dot4));
        dots.add(findViewById(R.id.v_dot5));
    }

    private void dwBoard() {
        dwSaveBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_save_btn);
        dwClearBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_clear_btn);
        dwClearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // paintBoardView is assigned near the end of dwBoard. This listener only
                // dereferences it on a click, which happens after construction has finished.
                paintBoardView.reset();

            }
        });

        dwBrushBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_brush_btn);
        dwBrushBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // clearOldParam already removes the mask filter, so the brush ends as an opaque
                // stroke with no xfermode and no mask filter.
                clearOldParam();
                mPaint.setMaskFilter(null);

            }
        });
        dwScreenBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_full_screen_btn);
        dwPaintBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_paint_btn);

        dwPaintBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Eraser setup. clearOld first restores a color saved by an earlier eraser click,
                // then the params are reset, the current color is saved, and CLEAR mode makes
                // strokes wipe pixels. For example, with red active, the first click saves red; a
                // second click restores red, then saves it again.
                clearOld();
                clearOldParam();
                saveOldColor();
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
        });

        dwRepealBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_repeal_btn);
        dwRecoverBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_recover_btn);
        dwUploadingBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_uploading_btn);
        dwUploadingBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("上传", "上传");
                // When nothing has been drawn, the user gets a prompt and no file is written or
                // sent.
                if (!paintBoardView.getPainted()) {
                    Toast.makeText(context, "请触摸屏幕绘制", Toast.LENGTH_SHORT).show();
                } else {

                    savePaintToNetwork();
                }
            }
        });

        // mXfer must be created before colorChanged runs, because colorChanged compares against
        // it. Passing the paint's own color runs the normal color path once without changing the
        // color.
        mXfer = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        paintBoardView = (PaintBoardView) drawingLayout.findViewById(R.id.paint_board);
        mPaint = paintBoardView.getPaint();
        colorChanged(mPaint.getColor());

    }

    /**
     * Gets the board bitmap, writes it to a JPEG, then uploads it. compressImg2TmpFile returns
     * null for a null bitmap or a file that can't be opened, and in that case neither recycle nor
     * upload runs.
     */
    void savePaintToNetwork() {
        //取bmp
        Bitmap bmp = paintBoardView.getCanvasBmp();
        Log.e("bmp", "" + bmp);
        if (bmp == null) {
            Toast.makeText(context, "获取画板图片失败！", Toast.LENGTH_SHORT).show();
        }

        //存tmpfile
        File bmpFile = compressImg2TmpFile(bmp);
        Log.e("bmpFile", "" + bmpFile);
        if (bmpFile != null) {
            //释放
            bmp.recycle();
            //upload
            uploadImg(bmpFile);
        }
    }

    void uploadImg(File file) {
        // The endpoint comes from a string resource resolved through UrlApi.
        String url = UrlApi.getUrl(context, R.string.comm_up_img_url);

        WRequestParams params = new WRequestParams();
        params.addBodyParameter("file", file);
        // The uid comes from SharedPrefUtils, and a fixed literal is used when it returns null.
        params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid() == null ? "150117" : SharedPrefUtils.getInstance().getsUdid());
        params.addBodyParameter("img_fmt", "jpg");
        // Sends a multipart POST. On failure only the message is logged. On success the body is
        // parsed as JSON and img_id is read only when ret is true; a non-JSON body or a missing
        // key raises JSONException, which is printed.
        wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(WHttpException error, String msg) {
                        Log.e("图片上传失败", "图片上传失败，原因：" + msg);
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.e("图片上传是否成功？", "" + responseInfo.result);
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            if (json != null && json.getBoolean("ret")) {
                                json.getString("img_id");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    File compressImg2TmpFile(Bitmap tmp) {
        File tmpF = null;
        if (tmp == null) {
            tmpF = null;
        } else {
            try {
                // The name uses month, minute and second. A save at 14:05:09 in March gives
                // "030509_user.jpg" inside the album directory from PictureUtil.
                String fileName = new SimpleDateFormat("MMmmss").format(new Date())+ "_user.jpg";
                FileOutputStream fos = new FileOutputStream(new File(new PictureUtil(context).getAlbumDir().getPath(), "" + fileName));
                // JPEG quality 40 on the 0 to 100 scale.
                tmp.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                // Built from the same directory and file name as the stream, so the returned File
                // points at the JPEG that was just written.
                tmpF = new File(new PictureUtil(context).getAlbumDir(), ""+fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return tmpF;
    }

    /**
     * Hides every layout it is given. The null check covers an explicit null array, but a null
     * element inside the array would throw.
     */
    public void widgetMutualLin(LinearLayout... layout) {//控件的状态互斥
        if (layout != null) {
            for (LinearLayout layout1 : layout) {
                layout1.setVisibility(GONE);
            }
        }
    }

    public void widgetMutalRe(RelativeLayout... layout) {
        if (layout != null) {
            for (RelativeLayout layout1 : layout) {
                layout1.setVisibility(GONE);
            }
        }
    }

    /**
     * Sets each button's tag to Boolean true, which the toggle handlers read as closed, so the
     * next click opens that panel.
     */
    public void ImagerBtn(ImageButton... view) {
        boolean f1 = true;
        if (view != null) {
            for (ImageButton imageButton : view) {
                imageButton.setTag(f1);
            }
        }
    }

    /**
     * Does for TextViews what ImagerBtn does for buttons: each tag becomes Boolean true.
     */
    public void TextViewBtn(TextView... view) {
        boolean f = true;
        if (view != null) {
            for (TextView textView : view) {
                textView.setTag(f);
            }
        }
    }    /**
     * 表情页改变时，dots相应的变化
     */

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0 to match the page the ViewPager shows first.
         */
        private int oldPosition = 0;

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int position, float arg1, int arg2) {

        }

        /**
         * Takes the highlight off the previous dot and puts it on the new one. For example, a
         * swipe from page 0 to 1 resets dot 0, highlights dot 1 and stores 1.
         */
        public void onPageSelected(int position) {
            dots.get(oldPosition).setBackgroundResource(R.drawable.j_dot_normal);
            dots.get(position).setBackgroundResource(R.drawable.j_dot_focused);
            oldPosition = position;
        }
    }

    class MyPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Uses the View-based overloads. Pages are pre-inflated and kept in the list, so
         * destroying one only detaches it from the pager.
         */
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        public void finishUpdate(View arg0) {
        }

        public int getCount() {
            return mListViews.size();
        }

        /**
         * Returns the page view itself as the key, which is why isViewFromObject can compare by
         * reference.
         */
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returns null, so the pager keeps no adapter state across save and restore.
         */
        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View arg0) {
        }

    }    //田字形的表情网格

    /**
     * Each cell's item is a drawable resource id, and its item id is its position.
     */
    class EmojiGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int[] str;
        private Context context;

        public EmojiGridAdapter(Context context, int[] str) {
            this.context = context;
            this.str = str;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return str.length;
        }

        @Override
        public Object getItem(int position) {
            return str[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView when one is supplied and inflates a new cell only when it is
            // null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.emjo_grid_item, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.emjo_item);
            imageView.setBackgroundDrawable(context.getResources().getDrawable(str[position]));
            // Tags the cell with its drawable id, so the view carries which emoji it shows.
            convertView.setTag(str[position]);
            return convertView;
        }
    }

    /**
     * Resets both counters, then posts message 11 once a second while isRun stays true. uiTime is
     * wrapped back to 0 when it reaches 4, so successive posts see frames 0, 1, 2, 3, 0 while time
     * climbs 0, 1, 2 and so on.
     */
    class RecorderTimeThread extends Thread {
        private boolean isRun = true;

        @Override
        public void run() {
            time = 0;
            uiTime = 0;
            while (isRun) {
                if (uiTime == 4) {
                    uiTime = 0;
                }
                handlerUI.sendMessage(handlerUI.obtainMessage(11));
                try {
                    // close only clears the flag, so the loop ends after the current sleep and
                    // increment, not at once.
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
    }    /**
     * 录音计时的界面更新
     */

    Handler handlerUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 11:

                    recoLayout.setVisibility(VISIBLE);

                    // Shows seconds followed by a double-quote mark: for example, 5 becomes 5".
                    recorderTime.setText(time + "\"");
                    // Frame 0 puts all six images back on their idle drawables. Frames 1 to 3
                    // switch pairs from the middle outward: voice3 and voice4, then voice2 and
                    // voice5, then voice1 and voice6.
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
                default:
                    break;

            }
        }
    };/**
     * 语音键的按下与松开事件
     */

    private OnTouchListener imageButtonTouchListener = new OnTouchListener() {


        // Down only logs. Up or cancel stops the timer, hides the recorder, "+" and emoji panels,
        // resets the "+" and recorder tags, and shows the playback panel. Returning false leaves
        // the events to the button's own handling, which is where its long press is detected.
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("按住事件", "按住事件");
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    Log.e("JVoiceSS", "JVoiceSS松开事件");
                    //关闭录音计时线程
                    if (recorderTimeThread != null) {
                        recorderTimeThread.close();
                    }
                    //关闭录音默认消失状态
                    widgetMutualLin(recorderLayout, widgetLayout, emojiLayout);
                    ImagerBtn(addButton, recorderImgBtn);
                    // Labels the play button with the last second count the timer thread wrote, in
                    // the same seconds-plus-quote form as the timer.
                    playRecoBtn.setText(time + "\"");


                    //唤出播放移动
                    palyReLayout.setVisibility(VISIBLE);

                    break;
                case MotionEvent.ACTION_MOVE:

                    break;

            }
            return false;
        }
    };

    /**
     * Always applies the new color. When the paint's current xfermode equals mXfer, the params are
     * reset and SRC_ATOP is set again with alpha 0x80, which is 128 of 255, about half opacity.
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
     * Returns the paint to plain opaque drawing: no xfermode, alpha 255 and no mask filter. The
     * color's RGB is kept, since setAlpha changes only the alpha channel.
     */
    void clearOldParam() {
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xFF);
        mPaint.setMaskFilter(null);
    }

    void saveOldColor() {
        oldColor = mPaint.getColor();
        bIsClearNow = true;
    }

    /**
     * Restores the saved color only once per save, because the flag is cleared before the color is
     * set back.
     */
    void clearOld() {
        if (bIsClearNow) {
            bIsClearNow = false;
            mPaint.setColor(oldColor);
        }
    }


}
