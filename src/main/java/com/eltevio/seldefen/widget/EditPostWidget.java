/*
 * Builds a post editor with a title field, an emoji-aware content field and toggle buttons that
 * open bottom panels: voice recorder and playback, a plus menu, a six-page emoji pager, a drawing
 * board and a picture strip. Most panel openers first hide the others through widgetMutualLin, and
 * the record and plus buttons keep their open or closed state as Boolean view tags. A long press
 * on the record button starts AudioRecorder and RecorderTimeThread, whose ticks drive the seconds
 * label and bar animation through handlerUI. Releasing stops both, and sendAudioMsg uploads the
 * file; the reply is handled on updateUiHandler, which stores audio_id and xlen. Pictures live in
 * pictrueMap keyed by local path, and uploadSend maps each path to the server image id once
 * uploadImages or uploadImg gets one; the drawing board's bitmap is saved as a JPEG, uploaded,
 * then joins the strip.
 */
package com.eltevio.seldefen.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import selnotia.util.PictureUtil;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.activity.AddPhotosActivity;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.widget.RoundImageView;

import selnotia.audio.AudioNetUtil;
import selnotia.audio.AudioRecorder;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpUtil;
import selnotia.util.FileIO;
import selnotia.util.ImageScaleUtil;
import selnotia.util.MyLog;
import selnotia.widget.CommEditText;
import selnotia.fromzjtxpost.MyGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供四种操作：文字，录音、图片、画板
 *
 */
public class EditPostWidget extends LinearLayout implements ColorPickerDialog.OnColorChangedListener, BgColorDialog.BgColorLisenter {

    /**
     * Log tag passed to MyLog calls and prefixed to the picture-removal log line.
     */
    private String tag = "PostedWidgetGroup";

    private Context context;

    public EditText title;
    public CommEditText content;
    public ImageButton recorderImgBtn;
    public ImageView redIco;//录音完成
    public ImageButton addButton;
    public Button sendBtn;

    public TextView picText;

    //录音
    private RelativeLayout recoLayout;
    private TextView playRecoBtn;
    private TextView completeBtn;
    private LinearLayout palyReLayout;
    private LinearLayout recorderLayout;
    private LinearLayout widgetLayout;
    private LinearLayout emojiLayout;
    private LinearLayout drawingLayout;//画板
    public LinearLayout pictrueLayout;

    public ImageButton picBtn;//图片按钮
    private ImageButton faceBtn;//表情按钮
    public ImageButton cameraBtn;//相机按钮
    public ImageButton hbBtn;
    public TextView faceText;//表情文字
    public TextView cameraText;//相机文字
    public TextView hbText;//画板文字;
    private TextView recorderTime;
    public RelativeLayout pitrueNumRl;
    public TextView pictrueNum;//图片数量

    private LinearLayout pictrueList;//显示图片列表
    public MyGridView gridView;//grid

    private ImageButton JVoiceSS;

    private ViewPager mPager;//页卡内容
    private List<View> mListViews; // Tab页面列表
    private List<View> dots;
    private GridView gridView1, gridView2, gridView3, gridView4, gridView5, gridView6;

    private RecorderTimeThread recorderTimeThread;

    /**
     * Pictures chosen for the post, keyed by local file path; uploadImg stores a board picture
     * with its path as its own value too. LinkedHashMap keeps insertion order, which is the order
     * showPictrue draws thumbnails in, and the add tile stops offering the picker at 9 entries.
     */
    public LinkedHashMap<String, String> pictrueMap = new LinkedHashMap<String, String>();
    /**
     * Maps a local path from pictrueMap to the img_id the server returned for it. A key present
     * here marks that picture as uploaded, so uploadImages skips it; removing a thumbnail drops
     * the key from both maps.
     */
    public LinkedHashMap<String, String> uploadSend = new LinkedHashMap<String, String>();
    private LayoutInflater inflater;
    public InputMethodManager manager;
    /**
     * Whole seconds of the current or last recording. RecorderTimeThread resets it to 0 and adds
     * one per second, the UI shows it as N" and sendAudioMsg passes time * 1000 as the length in
     * milliseconds, e.g. 7 becomes 7000.
     */
    private int time = 0; // 时间
    /**
     * Animation phase for the six voice bars, cycled 0, 1, 2, 3 by RecorderTimeThread and read by
     * handlerUI.
     */
    int uiTime = 0;

    AudioRecorder mAudioRecorder = null;
    AudioNetUtil audioUtil = null;

    MediaPlayer mediaPlayer = null;

    TextView userNameText = null;
    TextView uidText = null;
    AudioRecordLayoutListener mListener = null;

    HttpAsyn httpAsyn = null;
    SelnotiaDb db_handler = null;

    String mAudioId = null;
    String mKind = null;
    String mId = null;
    /**
     * True only when the last recordNow got "success" from AudioRecorder.start; the long-press
     * listener starts the timer only then.
     */
    boolean bRecording = false;
    boolean bInitInfo = false;
    private AudioPlayLayout2 mAudioPlay = null;

    /**
     * 画板
     */
    public PaintBoardView paintBoardView = null;
    Paint mPaint = null;
    PorterDuffXfermode mXfer;
    /**
     * Paint color kept by saveOldColor; clearOld puts it back once, while bIsClearNow is true, and
     * then clears the flag.
     */
    int oldColor = 0;
    boolean bIsClearNow = false;
    private MaskFilter mEmboss, mBlur;
    public String img_dw_id = null; //画板图片ID

    private ImageButton dwSaveBtn;
    private ImageButton dwClearBtn;
    private ImageButton dwBrushBtn;
    private ImageButton dwScreenBtn;
    private ImageButton dwPaintBtn;
    private ImageButton dwRepealBtn;
    private ImageButton dwRecoverBtn;
    private ImageButton dwUploadingBtn;

    /**
     * Initial values for the toggle buttons' view tags. A tag of true means the button's panel is
     * closed and the next click opens it; each click stores the negation.
     */
    private boolean f1 = true;
    private boolean f2 = true;
    private boolean f3 = true;
    private boolean f4 = true;

    private OCHttpUtils httpUtils;
    private WHttpUtils wHttpUtils;

    String tmpFileName = null;

    /**
     * Programmatic constructor; init() does the inflation and wiring. Unlike the XML constructor
     * it inflates emoji_layout2, sets an empty click listener on sendBtn and puts no touch
     * listener on content.
     */
    public EditPostWidget(Context context) {
        super(context);
        this.context = context;
        manager = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        init();
    }

    /**
     * Constructor used when the widget is inflated from XML. It inflates edit_post_layout into
     * this view, looks up the title and content fields, wires the record and plus buttons, then
     * hands the rest to initWidget.
     */
    @SuppressLint("ClickableViewAccessibility")
    public EditPostWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        wHttpUtils = new WHttpUtils();
        httpUtils = new OCHttpUtils();
        inflater = (LayoutInflater) context.getSystemService(
                context.LAYOUT_INFLATER_SERVICE);
        manager = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        // Inflating with this as root attaches the layout's children to the widget itself, which
        // is what lets the findViewById calls here and in initWidget find them.
        inflater.inflate(R.layout.edit_post_layout, this);
        title = (EditText) findViewById(R.id.edit_post_title);
        content = (CommEditText) findViewById(R.id.msg_text);

        // Touching the content field collapses the bottom panels; the picture strip is left as it
        // is because sethWidget does not list it.
        content.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    sethWidget();//隐藏
                }
                // Returning false leaves the event unconsumed, so the EditText still takes focus,
                // moves the cursor and can open the keyboard.
                return false;
            }
        });

        recorderImgBtn = (ImageButton) findViewById(R.id.audio_record);//录音按钮
        // The tag starts as f1, true: closed, so the first click opens the recorder.
        recorderImgBtn.setTag(f1);
        recorderImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is unboxed to boolean; every writer of this tag in the class (ImagerBtn,
                // sethWidget, completeBtn and the flip below) stores a Boolean, which this cast
                // depends on.
                boolean f = (boolean) view.getTag();
                if (f) {
                    // A saved recording exists when audio_id is neither null nor "0": the playback
                    // row opens with its length label and a reset progress view instead of the
                    // recorder. The early return skips the flip, and ImagerBtn sets this button's
                    // tag back to true, so the next click runs this branch again.
                    if (audio_id != null && !audio_id.equals("0")) {
                        widgetMutualLin(recorderLayout, widgetLayout, emojiLayout, pictrueLayout);
                        ImagerBtn(addButton, recorderImgBtn);
                        playRecoBtn.setText(time + "\"");
                        progress.resetCount();
                        palyReLayout.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        // No saved recording: clear the timer label and put the six bars back on
                        // their idle frames, the same frames handlerUI uses for phase 0, before
                        // showing the recorder.
                        recoLayout.setVisibility(View.GONE);
                        recorderTime.setText("");
                        voice1.setBackgroundResource(R.drawable.voice_3);
                        voice2.setBackgroundResource(R.drawable.voice_2);
                        voice3.setBackgroundResource(R.drawable.voice_1);
                        voice4.setBackgroundResource(R.drawable.voice_4);
                        voice5.setBackgroundResource(R.drawable.voice_5);
                        voice6.setBackgroundResource(R.drawable.voice_6);
                        ImagerBtn(addButton);
                        widgetMutualLin(palyReLayout, widgetLayout, emojiLayout, drawingLayout, pictrueLayout);
                        // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. The keyboard is hidden
                        // through this widget's window.
                        manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        recorderLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    recorderLayout.setVisibility(View.GONE);
                }
                recorderImgBtn.setTag(!f);
            }
        });
        redIco = (ImageView) findViewById(R.id.widget_red_cio);
        redIco.setVisibility(View.GONE);

        addButton = (ImageButton) findViewById(R.id.addBtn);
        addButton.setTag(f2);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean f = (boolean) view.getTag();
                // Opening the plus menu resets the record button's tag to true so that, with the
                // recorder now hidden, its next click opens it rather than trying to close it.
                if (f) {
                    ImagerBtn(recorderImgBtn);
                    widgetMutualLin(palyReLayout, recorderLayout, emojiLayout, drawingLayout, pictrueLayout);
                    manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    widgetLayout.setVisibility(View.VISIBLE);
                } else {
                    widgetLayout.setVisibility(View.GONE);
                }
                addButton.setTag(!f);

            }
        });

        sendBtn = (Button) findViewById(R.id.sendBtn);
        initWidget();
    }

    /**
     * Wiring for the programmatic constructor; the record and plus handlers below match the XML
     * constructor's one for one, so a change to panel toggling has to be made in both places.
     */
    public void init() {
        wHttpUtils = new WHttpUtils();
        httpUtils = new OCHttpUtils();
        inflater = (LayoutInflater) context.getSystemService(
                context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.emoji_layout2, this);
        title = (EditText) findViewById(R.id.edit_post_title);
        content = (CommEditText) findViewById(R.id.msg_text);

        recorderImgBtn = (ImageButton) findViewById(R.id.audio_record);//录音按钮
        recorderImgBtn.setTag(f1);
        recorderImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean f = (boolean) view.getTag();
                if (f) {
                    if (audio_id != null && !audio_id.equals("0")) {
                        widgetMutualLin(recorderLayout, widgetLayout, emojiLayout, pictrueLayout);
                        ImagerBtn(addButton, recorderImgBtn);
                        playRecoBtn.setText(time + "\"");
                        progress.resetCount();
                        palyReLayout.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        recoLayout.setVisibility(View.GONE);
                        recorderTime.setText("");
                        voice1.setBackgroundResource(R.drawable.voice_3);
                        voice2.setBackgroundResource(R.drawable.voice_2);
                        voice3.setBackgroundResource(R.drawable.voice_1);
                        voice4.setBackgroundResource(R.drawable.voice_4);
                        voice5.setBackgroundResource(R.drawable.voice_5);
                        voice6.setBackgroundResource(R.drawable.voice_6);
                        ImagerBtn(addButton);
                        widgetMutualLin(palyReLayout, widgetLayout, emojiLayout, drawingLayout, pictrueLayout);
                        manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        recorderLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    recorderLayout.setVisibility(View.GONE);
                }
                recorderImgBtn.setTag(!f);
            }
        });
        redIco = (ImageView) findViewById(R.id.widget_red_cio);
        redIco.setVisibility(View.GONE);

        addButton = (ImageButton) findViewById(R.id.addBtn);
        addButton.setTag(f2);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean f = (boolean) view.getTag();
                if (f) {
                    ImagerBtn(recorderImgBtn);
                    widgetMutualLin(palyReLayout, recorderLayout, emojiLayout, drawingLayout, pictrueLayout);
                    manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    widgetLayout.setVisibility(View.VISIBLE);
                } else {
                    widgetLayout.setVisibility(View.GONE);
                }
                addButton.setTag(!f);

            }
        });

        sendBtn = (Button) findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Must follow the inflation above, since initWidget looks up the panels inside the
        // inflated layout.
        initWidget();
    }

    /**
     * 删除EditText文本
     */
    public void delContent(CommEditText comm) {
        KeyEvent event = null;
        event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        comm.onKeyDown(KeyEvent.KEYCODE_DEL, event);
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initWidget() {
        faceBtn = (ImageButton) findViewById(R.id.face_btn);
        // Unlike the record and plus buttons, the emoji button does not toggle: each click opens
        // the emoji pager and resets both toggle tags.
        faceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetMutualLin(palyReLayout, recorderLayout, widgetLayout, drawingLayout, pictrueLayout);
                ImagerBtn(recorderImgBtn, addButton);
                emojiLayout.setVisibility(VISIBLE);//显示表情
            }
        });

        //显示图片数量
        pitrueNumRl = (RelativeLayout) findViewById(R.id.widget_pictrue_rl);
        // The count badge stays hidden until uploadImg adds a board picture; showPictrue hides it
        // again when the map is empty.
        pitrueNumRl.setVisibility(View.GONE);
        pictrueNum = (TextView) findViewById(R.id.widget_pictrue_num);
        pictrueNum.setText("");

        //加图片
        picBtn = (ImageButton) findViewById(R.id.pic_btn);

        //相机
        cameraBtn = (ImageButton) findViewById(R.id.camera_btn);
        //画板
        hbBtn = (ImageButton) findViewById(R.id.hb_btn);
        // Same pattern as the emoji button: hide the other panels, reset both toggle tags, then
        // show the drawing board.
        hbBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetMutualLin(palyReLayout, recorderLayout, emojiLayout, widgetLayout, pictrueLayout);
                ImagerBtn(recorderImgBtn, addButton);
                drawingLayout.setVisibility(VISIBLE);//显示画板
            }
        });

        faceText = (TextView) findViewById(R.id.face_text);
        picText = (TextView) findViewById(R.id.pic_text);
        cameraText = (TextView) findViewById(R.id.camera_text);
        hbText = (TextView) findViewById(R.id.hb_text);

        palyReLayout = (LinearLayout) findViewById(R.id.play_re_layout);
        palyReLayout.setVisibility(View.GONE);

        recorderLayout = (LinearLayout) findViewById(R.id.recorder_layout);
        recorderLayout.setVisibility(View.GONE);

        widgetLayout = (LinearLayout) findViewById(R.id.widget_layout);
        widgetLayout.setVisibility(View.GONE);

        emojiLayout = (LinearLayout) findViewById(R.id.emoji_layout);
        emojiLayout.setVisibility(View.GONE);

        drawingLayout = (LinearLayout) findViewById(R.id.dw_layout);//画板区域
        drawingLayout.setVisibility(View.GONE);

        pictrueLayout = (LinearLayout) findViewById(R.id.pictrue_layout);
        pictrueLayout.setVisibility(GONE);
        pictrueList = (LinearLayout) findViewById(R.id.pictrue_list);

        gridView = (MyGridView) findViewById(R.id.pictrue_gridview);

        initEmoji();
        initVoice();
        initVoicePlay();
        initDw();
    }

    //隐藏
    public void hideWidget() {
        widgetMutualLin(palyReLayout, recorderLayout, widgetLayout, emojiLayout, drawingLayout, pictrueLayout);
        ImagerBtn(recorderImgBtn, addButton);
    }

    //显示图片
    public void showPictrue() {
        pictrueList.removeAllViews();
        // An empty map hides the badge, but the strip is still shown holding only the add tile.
        if (pictrueMap.size() <= 0) {
            pitrueNumRl.setVisibility(View.GONE);
        }
        for (Map.Entry<String, String> entry : pictrueMap.entrySet()) {
            LinearLayout picItem = (LinearLayout) inflater.inflate(R.layout.pictrue_item, null);
            RoundImageView imageView = (RoundImageView) picItem.findViewById(R.id.pictrue_ico);
            ImageButton button = (ImageButton) picItem.findViewById(R.id.pictrue_img_btn);
            // The file is decoded scaled to fit 80 x 80, then cropped to an 88 x 88 thumbnail; the
            // intermediate bitmap is recycled once the thumbnail exists, and the null check allows
            // for a failed decode.
            Bitmap bitmap = ImageScaleUtil.decodeFile(entry.getKey(), 80, 80, ImageScaleUtil.ScalingLogic.FIT);
            Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 88, 88);
            if (bitmap != null) {
                bitmap.recycle();
            }
            imageView.setImageBitmap(newBitmap);
            // The delete button carries its map key so the shared listener knows which picture to
            // drop.
            button.setTag(entry.getKey());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(tag + "-添加图片", tag + "-添加图片");
                    String key = (String) v.getTag();
                    // Removing from uploadSend as well means the same path, if added again, is
                    // uploaded afresh by uploadImages.
                    pictrueMap.remove(key);
                    uploadSend.remove(key);
                    pictrueNum.setText(pictrueMap.size() + "");
                    showPictrue();
                    //刷新
                }
            });


            pictrueList.addView(picItem);
        }
        //添加一个addview
        LinearLayout picItem = (LinearLayout) inflater.inflate(R.layout.pictrue_item_add, null);
        ImageView imageView = (ImageView) picItem.findViewById(R.id.pictrue_ico2);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nine pictures is the limit: at 9 or more the tap does nothing. The result goes
                // to the host activity's onActivityResult with request code 0, and the cast
                // requires the widget's context to be an Activity.
                if (pictrueMap.size() < 9) {
                    Intent intent = new Intent();
                    intent.setClass(context, AddPhotosActivity.class);
                    ((Activity) context).startActivityForResult(intent, 0);
                }
            }
        });
        pictrueList.addView(picItem);
        pictrueLayout.setVisibility(VISIBLE);
    }


    //显示图片区域
    public void llPictrue() {
        widgetMutualLin(palyReLayout, recorderLayout, emojiLayout, widgetLayout, drawingLayout);
        ImagerBtn(recorderImgBtn, addButton);
        pictrueLayout.setVisibility(VISIBLE);
    }

    /**
     * Inserts a token into the content field at the cursor; a null value is ignored.
     */
    void insertEditTextVal(String val) {
        if (val != null) {
            int pos = content.getSelectionStart();
            Editable editable = content.getEditableText();
            // A cursor inside the text inserts there; a cursor at the end (pos equal to the
            // length) or no selection (-1) appends instead, which for the end case gives the same
            // text.
            if (pos >= 0 && pos < editable.length()) {
                editable.insert(pos, val);
            } else {
                editable.append(val);
            }
            // Re-sets the field to its own text so the whole content passes through setText again.
            content.setText(content.getText());
            pos += val.length();
            if (content.getText() != null) {
                // The cursor is then placed at the end of the text rather than just after the
                // token, so inserting in the middle moves the cursor to the end.
                content.setSelection(content.getText().length());
            }
        }
    }

    /*************
     * 画板开始
     *******************************/
    private void initDw() {
        dwSaveBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_save_btn);
        dwSaveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFile();
            }
        });
        dwClearBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_clear_btn);
        dwClearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paintBoardView.reset();
            }
        });
        dwBrushBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_brush_btn);
        dwBrushBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the color picker preset to the current brush color; the chosen color comes
                // back through colorChanged.
                new ColorPickerDialog(context, EditPostWidget.this, mPaint.getColor()).show();
            }
        });
        dwScreenBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_full_screen_btn);
        dwPaintBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_paint_btn);
        dwPaintBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background choices come from PaintBoardView.BACK_COLOR_LIST; the pick comes back
                // through setBgColor.
                BgColorDialog colorDialog = BgColorDialog.getInstance(context, PaintBoardView.BACK_COLOR_LIST);
                colorDialog.setLisenter(EditPostWidget.this);
                colorDialog.show();
            }
        });
        dwRepealBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_repeal_btn);
        dwRecoverBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_recover_btn);
        dwUploadingBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_uploading_btn);
        dwUploadingBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("上传", "上传");
                // Uploading an untouched board is refused with a toast asking the user to draw
                // first.
                if (!paintBoardView.getPainted()) {
                    Toast.makeText(context, "请触摸屏幕绘制", Toast.LENGTH_SHORT).show();
                } else {
                    savePaintToNetwork();
                }
            }
        });
        // SRC_ATOP mode kept for colorChanged, which only touches the transfer mode when the paint
        // already holds this same object.
        mXfer = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        paintBoardView = (PaintBoardView) drawingLayout.findViewById(R.id.paint_board);
        // Applying the board's current color once runs the same path a picker choice would.
        mPaint = paintBoardView.getPaint();
        colorChanged(mPaint.getColor());
    }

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

    /**
     * Remembers the current color and arms clearOld to restore it.
     */
    void saveOldColor() {
        oldColor = mPaint.getColor();
        bIsClearNow = true;
    }

    void clearOld() {
        if (bIsClearNow) {
            bIsClearNow = false;
            mPaint.setColor(oldColor);
        }
    }

    /**
     * Writes the board as a JPEG into the album directory through compressImg2TmpFile; the file is
     * neither uploaded nor added to the picture maps. A null bitmap gets a toast, and
     * compressImg2TmpFile then returns null without writing.
     */
    void saveFile() {
        Bitmap bmp = paintBoardView.getCanvasBmp();
        Log.e("bmp", "" + bmp);
        if (bmp == null) {
            Toast.makeText(context, "获取画板图片失败！", Toast.LENGTH_SHORT).show();
        }

        compressImg2TmpFile(bmp);

    }

    //保存画板并上传
    void savePaintToNetwork() {
        Bitmap bmp = paintBoardView.getCanvasBmp();
        Log.e("bmp", "" + bmp);
        if (bmp == null) {
            Toast.makeText(context, "获取画板图片失败！", Toast.LENGTH_SHORT).show();
        }
        File bmpFile = compressImg2TmpFile(bmp);

        if (bmpFile != null) {
            bmp.recycle();
            uploadImg(bmpFile);
        }
    }

    /**
     * Multipart POST of the file with the stored uid and format jpg. A failure is only logged, and
     * the board keeps its drawing.
     */
    void uploadImg(File file) {

        String url = UrlApi.getUrl(context, R.string.comm_up_img_url);

        WRequestParams params = new WRequestParams();
        params.addBodyParameter("file", file);
        // Falls back to a fixed uid literal when SharedPrefUtils has none stored.
        params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid() == null ? "150117" : SharedPrefUtils.getInstance().getsUdid());
        params.addBodyParameter("img_fmt", "jpg");
        wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException arg0, String arg1) {
                Log.e("图片上传失败", "图片上传失败，原因：" + arg1);
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                Log.e("图片上传是否成功？", "" + arg0.result);
                try {
                    JSONObject json = new JSONObject(arg0.result);
                    // The reply is JSON whose boolean ret marks success and whose img_id names the
                    // stored image; a missing key throws JSONException, which is only printed.
                    if (json != null && json.getBoolean("ret")) {
                        img_dw_id = json.getString("img_id");
                        String str = "[img:" + img_dw_id + "]";
                        if (uploadSend == null) {
                            uploadSend = new LinkedHashMap<String, String>();
                        }
                        Log.e("上传画板图片路径", "" + file.getPath());
                        // The board file is added to both maps under its path: uploadSend holds
                        // the server id so uploadImages will not send it again, and pictrueMap
                        // holds the path so the strip shows it.
                        uploadSend.put(file.getPath(), img_dw_id);
                        pictrueMap.put(file.getPath(), file.getPath());
                        // pictrueMap has just gained an entry, so the badge shows its size here,
                        // e.g. 3 after two picked pictures and this one.
                        if (pictrueMap != null && pictrueMap.size() > 0) {
                            pitrueNumRl.setVisibility(VISIBLE);
                            pictrueNum.setText(pictrueMap.size() + "");
                        } else {
                            pitrueNumRl.setVisibility(View.GONE);
                            pictrueNum.setText("0");
                        }
                        // Redraw the strip, show it alone, and clear the board only after the
                        // picture is recorded in both maps.
                        showPictrue();
                        llPictrue();//显示图片
                        paintBoardView.reset();//初始化重置
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*************画板结束*******************************/


    /*********************************
     * 表情与图片选择开始
     ******************************************************************************************/

    //遍历上传
    public void uploadImages() {

        String url = UrlApi.getUrl(context, R.string.comm_up_img_url);

        for (Map.Entry<String, String> entry : pictrueMap.entrySet()) {
            if (uploadSend.get(entry.getKey()) == null) {
                File uploadingFile = new File(entry.getKey());
                // Files of 300 KB or more are re-encoded first: 307200 bytes gives 307200 / 1024.0
                // = 300.0 and is compressed, while 307199 bytes is sent as it is.
                if (uploadingFile != null && uploadingFile.length() / 1024.0 >= 300.0) {
                    //压缩
                    uploadingFile = getFileCompress(uploadingFile);
                }
                Date now = new Date(System.currentTimeMillis());
                // The copy's name is the seconds and milliseconds of the current time plus
                // _user.jpg, at the root of external storage.
                SimpleDateFormat df = new SimpleDateFormat("ssSS");
                String formatTime = df.format(now);
                File file = new File(Environment.getExternalStorageDirectory().getPath(), formatTime + "_user.jpg");
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The upload sends this copy, not the source file; the map key stays the
                    // original path.
                    FileIO.copyFile(uploadingFile, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                WRequestParams params = new WRequestParams();
                params.addBodyParameter("file", file);
                params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid() == null ? "150117" : SharedPrefUtils.getInstance().getsUdid());
                params.addBodyParameter("img_fmt", "jpg");
                // Uses httpUtils (OCHttpUtils) here, while the board upload goes through
                // wHttpUtils.
                httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(WHttpException arg0, String arg1) {
                        Log.e("PostedWidgetGroup-上传文件：", "文件上传失败，原因：" + arg1);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        Log.e("PostedWidgetGroup-图片上传是否成功？", "" + arg0.result);
                        try {
                            JSONObject json = new JSONObject(arg0.result);
                            if (json != null && json.getBoolean("ret")) {
                                String img_id = json.getString("img_id");
                                // Stored under the original path from pictrueMap, so both maps
                                // keep the same keys.
                                uploadSend.put(entry.getKey(), img_id);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes a bitmap as a JPEG at quality 40 into the album directory from PictureUtil and
     * returns that file, or null when the bitmap is null or the output file cannot be opened.
     */
    File compressImg2TmpFile(Bitmap tmp) {
        if (tmp == null) {
            return null;
        }
        File compressFile = null;
        try {
            // The name is month, minute and second plus _user.jpg; e.g. March at 10:14:05 gives
            // 031405_user.jpg.
            SimpleDateFormat dft = new SimpleDateFormat("MMmmss");
            String formatTime = dft.format(new Date()) + "_user.jpg";
            FileOutputStream fos = new FileOutputStream(new File(new PictureUtil(context).getAlbumDir().getPath(), "" + formatTime));
            tmp.compress(Bitmap.CompressFormat.JPEG, 40, fos);
            // A new File for the same directory and name is returned, pointing at the JPEG just
            // written.
            compressFile = new File(new PictureUtil(context).getAlbumDir(), "" + formatTime);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return compressFile;
    }

    //压缩图片
    public File getFileCompress(File f) {
        File compressFile = null;
        Bitmap bm = null;
        if (f != null) {
            try {
                bm = PictureUtil.getSmallBitmap(f.getPath());
                FileOutputStream fos = new FileOutputStream(new File(new PictureUtil(context).getAlbumDir().getPath(), "small_" + f.getName()));
                bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                compressFile = new File(new PictureUtil(context).getAlbumDir(), "small_" + f.getName());
                Log.e("压缩文件：", "compressFile:" + compressFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (bm != null) {
                    bm.recycle();
                }
            }
            return compressFile;
        } else {
            if (bm != null) {
                bm.recycle();
            }
            return null;
        }
    }

    /**************
     * 语音命令开始
     *************************************************/
    private ImageView voice1;
    private ImageView voice2;
    private ImageView voice3;
    private ImageView voice4;
    private ImageView voice5;
    private ImageView voice6;
    /**
     * Progress view for playback, advanced 361 steps per play by jProgressThread.
     */
    private JProgress progress;
    /**
     * Step counter for jProgressThread, reset to 0 before each play.
     */
    int progress1 = 0;

    /**
     * Server id of the saved recording. It starts as "0" and completeBtn sets it to null; the
     * record button treats either value as no recording and opens the recorder instead of the
     * playback row.
     */
    public String audio_id = "0";//语音id
    /**
     * Recording length from the server's xlen, set together with audio_id after a successful
     * upload and cleared to 0 on re-record.
     */
    public long xlen = 0;//语音长度

    /**
     * Sets up the database-backed HttpAsyn uploader, the default listener and upload URL, the play
     * button and the re-record button.
     */
    public void initVoicePlay() {
        db_handler = new SelnotiaDb(context);
        httpAsyn = new HttpAsyn(db_handler);
        // The default listener lets sendAudioMsg upload; setListener can replace it later.
        mListener = defaultListener;
        audioUtil = new AudioNetUtil(context);
        mSaveUrl = new HttpUtil(context).getUrl(R.string.comm_up_audio_url);

        final AudioPlay play = new AudioPlay(context);
        progress = (JProgress) findViewById(R.id.progressBarTwo);
        playRecoBtn = (TextView) findViewById(R.id.play_recorder_btn);
        playRecoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button stops and plays: while playing it stops the player and drops it,
                // otherwise it plays the last recording's path and starts the progress animation.
                if (play.mMediaPlayer != null && play.mMediaPlayer.isPlaying()) {
                    play.mMediaPlayer.stop();
                    play.mMediaPlayer = null;
                    playRecoBtn.setBackgroundResource(R.drawable.voice_play_btn);
                } else {
                    play.play(mAudioRecorder.path);
                    playRecoBtn.setBackgroundResource(R.drawable.voice_stop1);
                    String time = playRecoBtn.getText().toString();
                    time = time.replace("\"", "");
                    // Spreads 360 steps over the recording: the label's seconds times 1000,
                    // divided by 360, is the sleep per step in ms. E.g. a 5" label gives 5000 /
                    // 360 = 13 ms, and 361 steps take about 4.7 s. The label must hold only digits
                    // and a quote mark, or parseInt throws.
                    int y = (((Integer.parseInt(time) * 1000) / 360));
                    progress1 = 0;
                    progress.resetCount();
                    jProgressThread(y);

                }
            }
        });


        // Re-record button. When the record button's tag is true it throws away the saved
        // recording's id and length, hides the red mark, resets the recorder view and opens the
        // recorder; when false it only closes the recorder. Either way it flips the record
        // button's tag.
        completeBtn = (TextView) findViewById(R.id.rerecording_btn);
        completeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean f = (boolean) recorderImgBtn.getTag();
                if (f) {//重新录制
                    redIco.setVisibility(View.GONE);
                    // A null audio_id makes the record button open the recorder on its next click.
                    audio_id = null;
                    xlen = 0;
                    recoLayout.setVisibility(View.GONE);
                    recorderTime.setText("");
                    voice1.setBackgroundResource(R.drawable.voice_3);
                    voice2.setBackgroundResource(R.drawable.voice_2);
                    voice3.setBackgroundResource(R.drawable.voice_1);
                    voice4.setBackgroundResource(R.drawable.voice_4);
                    voice5.setBackgroundResource(R.drawable.voice_5);
                    voice6.setBackgroundResource(R.drawable.voice_6);
                    widgetMutualLin(palyReLayout, widgetLayout, emojiLayout, drawingLayout);
                    ImagerBtn(addButton);
                    TextViewBtn(playRecoBtn);
                    recorderLayout.setVisibility(View.VISIBLE);
                } else {
                    recorderLayout.setVisibility(View.GONE);
                }
                recorderImgBtn.setTag(!f);

            }
        });
    }

    /**
     * Runs a background thread that advances the progress view until progress1 reaches 361,
     * sleeping time ms between steps. It reads and writes the shared progress1 field, which the
     * play button resets before each call.
     */
    public void jProgressThread(final int time) {
        Thread thread = new Thread() {
            public void run() {
                while (progress1 < 361) {
                    progress.incrementProgress();
                    progress1++;
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Looks up the timer label and six bars, hides the timer row, and wires the record button: a
     * long press starts recording, and imageButtonTouchListener stops it on release.
     */
    public void initVoice() {
        recorderTime = (TextView) findViewById(R.id.record_time_text);
        recorderTime.setText("");
        recoLayout = (RelativeLayout) findViewById(R.id.record_time);
        recoLayout.setVisibility(View.GONE);
        voice1 = (ImageView) findViewById(R.id.voice_img1);
        voice2 = (ImageView) findViewById(R.id.voice_img2);
        voice3 = (ImageView) findViewById(R.id.voice_img3);
        voice4 = (ImageView) findViewById(R.id.voice_img4);
        voice5 = (ImageView) findViewById(R.id.voice_img5);
        voice6 = (ImageView) findViewById(R.id.voice_img6);

        JVoiceSS = (ImageButton) findViewById(R.id.j_voice_ss);

        // A long press starts both the recorder and the one-second timer. The matching stop
        // happens on ACTION_UP or ACTION_CANCEL in the touch listener below.
        JVoiceSS.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                recordNow();
                if (!bRecording) {
                    return false;
                }
                // The play button is shown in its play state for the new recording.
                playRecoBtn.setBackgroundResource(R.drawable.voice_play_btn);
                recorderTimeThread = new RecorderTimeThread();
                recorderTimeThread.start();
                return false;
            }
        });

        JVoiceSS.setOnTouchListener(imageButtonTouchListener);
    }

    private OnTouchListener imageButtonTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                // A press only logs; starting is left to the long-click listener, which Android
                // fires from this same touch stream as long as onTouch returns false.
                case MotionEvent.ACTION_DOWN:
                    Log.e("按住事件", "按住事件");
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // a short tap releases before any recording was started
                    if (recorderTimeThread == null || mAudioRecorder == null) {
                        break;
                    }
                    // Order matters: the timer stops first so time holds the final seconds, the
                    // recorder stops so the file is complete, and only then does sendAudioMsg
                    // rename and upload it. recorderTimeThread is set to null, so a later release
                    // hits the guard above.
                    recorderTimeThread.close();
                    recorderTimeThread = null;
                    mAudioRecorder.stop();
                    sendAudioMsg();
                    // Afterwards the playback row opens with the recorded seconds, e.g. 6" after
                    // six ticks.
                    widgetMutualLin(recorderLayout, widgetLayout, emojiLayout);
                    ImagerBtn(addButton, recorderImgBtn);
                    playRecoBtn.setText(time + "\"");
                    progress.resetCount();
                    palyReLayout.setVisibility(View.VISIBLE);
                    break;
            }
            // Returning false leaves the event to the button's own handling, which is what drives
            // the long click.
            return false;
        }
    };

    /**
     * Starts a new AudioRecorder after telling the listener through onPreRecord.
     */
    void recordNow() {
        Log.e("System.currentTimeMillis()", System.currentTimeMillis() + "");
        mListener.onPreRecord();

        mAudioRecorder = new AudioRecorder(context);
        // The file name uses mId and mKind as they stand before setInitInfo below replaces them,
        // plus the current time in ms.
        mAudioRecorder.setFileName(mId + "_" + mKind + "_tmp" + System.currentTimeMillis());
        // With a null url, setInitInfo also resets mSaveUrl to the configured audio upload URL.
        setInitInfo("149165_话题语音_1_0.wav", "audio", null);

        // start() reports success with the exact string "success". Anything else, including null,
        // is shown to the user, and the caller then starts no timer.
        String ok = mAudioRecorder.start();
        bRecording = ok != null && ok.equals("success");
        if (ok == null || !ok.equals("success")) {
            Toast.makeText(context, "录音出错" + ok, Toast.LENGTH_SHORT).show();
            Log.e("录音出错", "录音出错" + ok);
        }
    }

    /**
     * Stores the id and kind used in later recording names and sets the upload URL; null picks the
     * configured default.
     */
    public void setInitInfo(String id, String kind, String url) {
        mId = id;
        mKind = kind;
        setSaveUrl(url);
    }

    String mSaveUrl = null;

    /**
     * Null selects the comm_up_audio_url string through HttpUtil; any other value is used as
     * given.
     */
    void setSaveUrl(String url) {
        if (url == null) {
            mSaveUrl = new HttpUtil(context).getUrl(R.string.comm_up_audio_url);
        } else {
            mSaveUrl = url;
        }
    }

    /**
     * Hands the finished recording to the listener; when it returns false, the file is renamed
     * with its length in ms and uploaded, and the JSON reply is handled later on updateUiHandler.
     */
    void sendAudioMsg() {
        MyLog.d(tag, "mListener:" + mListener);
        // onRecordCompleted returns true to take the recording over and skip the upload; the
        // default listener returns !bFlag, false here, so it uploads.
        if (!mListener.onRecordCompleted(true, null, time * 1000, mAudioRecorder.path)) {
            String url = mSaveUrl;
            String ret = audioUtil.renameFile(mAudioRecorder.path, time * 1000);
            MyLog.d(tag, "rename audio file:" + ret);
            Log.e("rename audio file:", "rename audio file:" + ret);
            // renameFile's result replaces the path only when it is not null, so the upload and
            // the later copy use the renamed file if there is one.
            mAudioRecorder.path = ret != null ? ret : mAudioRecorder.path;
            httpAsyn.uploadFile(url, mAudioRecorder.path, new File(mAudioRecorder.path),
                    new HttpAsynCallback() {
                        public void dealWithData(JSONObject jj) {
                            // The reply goes through the retJson field and a posted Runnable so
                            // dealSendAudioMsgRet, which touches views and shows toasts, runs on
                            // updateUiHandler's thread.
                            retJson = jj;
                            updateUiHandler.post(mSendAudioResults);
                        }
                    });
        }
    }

    /**
     * Last audio upload reply, written by the HttpAsyn callback and read by dealSendAudioMsgRet.
     */
    JSONObject retJson = null;
    String msg = null;
    boolean bSending = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the widget.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mSendAudioResults = new Runnable() {
        public void run() {
            dealSendAudioMsgRet();
        }
    };

    /**
     * Handles the audio upload reply stored in retJson. On ret true it copies the file under the
     * returned audio_id, tells the listener, shows the red mark and keeps audio_id and xlen;
     * otherwise it toasts the server's msg, if any, and reports failure.
     */
    void dealSendAudioMsgRet() {
        JSONObject jj = retJson;
        try {
            if (jj != null && jj.getBoolean("ret")) {
                // AudioNetUtil.cpFile copies the local recording under the server's audio_id; its
                // boolean result is only logged.
                boolean bRet = audioUtil.cpFile(mAudioRecorder.path, jj.getString("audio_id"));
                MyLog.d(tag, "cp record file to net_dir! bRet:" + bRet);
                mListener.onAudioSended(true, jj.getString("msg"),
                        jj.getString("audio_id"), jj.getLong("xlen"));
                redIco.setVisibility(View.VISIBLE);

                audio_id = jj.getString("audio_id");//语音id
                xlen = jj.getLong("xlen");//语音长度

                if (mAudioPlay != null) {
                    mAudioPlay.setAudioInfo(jj.getString("audio_id"), jj.getLong("xlen"));
                }
            } else {
                String info = "";
                if (jj != null) {
                    info = "原因:" + jj.getString("msg");
                }
                Toast.makeText(context, "保存语音失败." + info, Toast.LENGTH_SHORT).show();
                mListener.onAudioSended(false, (jj != null ? jj.getString("msg") : null),
                        null, 0);
            }

        } catch (Exception e) {
            MyLog.d(tag, "" + (e != null ? e.getLocalizedMessage() : "null"));
            Toast.makeText(context, "保存语音失败！", Toast.LENGTH_SHORT).show();
            mListener.onAudioSended(false, "保存语音失败，发生异常。",
                    null, 0);
        }
    }

    /**
     * A null listener restores the default one, so mListener is not null after this call.
     */
    public void setListener(AudioRecordLayoutListener l) {
        if (l == null) {
            mListener = defaultListener;
        } else {
            mListener = l;
        }
    }

    AudioRecordLayoutListener defaultListener = new AudioRecordLayoutListener() {

        public void onPreRecord() {
        }

        // Returns false for a good recording, which tells sendAudioMsg to upload it.
        public boolean onRecordCompleted(boolean bFlag, String est, long len, String path) {
            MyLog.d(tag, "bFlag:" + bFlag + " msg:" + est + " len:" + len + " path:" + path);
            return !bFlag;
        }

        @Override
        public void onAudioSended(boolean bFlag, String msg, String audio_id,
                                  long len) {
            MyLog.d(tag, "bFlag:" + bFlag + " msg:" + msg + " audio_id:" + audio_id);
        }
    };

    /**
     * Callbacks for a recording's life: onPreRecord before the recorder starts, onRecordCompleted
     * when it stops (true means the listener takes the file and the widget does not upload), and
     * onAudioSended with the upload result.
     */
    public interface AudioRecordLayoutListener {
        void onPreRecord();

        boolean onRecordCompleted(boolean bSaveOk, String msg, long len, String fullName);

        void onAudioSended(boolean bFlag, String msg, String audio_id, long len);
    }

    /**
     * 更新时间和动画计数的工作线程
     */
    class RecorderTimeThread extends Thread {
        private boolean isRun = true;

        @Override

        public void run() {
            time = 0;
            uiTime = 0;
            while (isRun) {

                // uiTime wraps from 4 back to 0 before the message, so the phases run 0, 1, 2, 3,
                // 0.
                if (uiTime == 4) {
                    uiTime = 0;
                }
                // The message goes out before the sleep, so the timer row appears right away
                // rather than after the first second.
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
     * Main-thread side of RecorderTimeThread: message 11 shows the timer row with time as N" and
     * sets bar frames by uiTime.
     */
    Handler handlerUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    recoLayout.setVisibility(View.VISIBLE);
                    recorderTime.setText(time + "\"");
                    // Phase 0 puts all six bars on idle frames; 1 switches bars 3 and 4 to their
                    // underscore frames, 2 adds bars 2 and 5, 3 adds 1 and 6. Earlier frames stay
                    // until the next phase 0, so at phase 3 all six show underscore frames.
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

    /**
     * 初始化表情
     */
    public void initEmoji() {

        mPager = (ViewPager) findViewById(R.id.vp);

        mListViews = new ArrayList<View>();

        View lay1 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView1 = (GridView) lay1.findViewById(R.id.grid_tab1);
        // Page one: 20 faces, f000 to f019, then the delete icon as cell 21.
        gridView1.setAdapter(new EmojiGridAdapter(context,
                new int[]{R.drawable.f000, R.drawable.f001, R.drawable.f002,
                        R.drawable.f003, R.drawable.f004, R.drawable.f005,
                        R.drawable.f006, R.drawable.f007, R.drawable.f008,
                        R.drawable.f009, R.drawable.f010, R.drawable.f011,
                        R.drawable.f012, R.drawable.f013, R.drawable.f014,
                        R.drawable.f015, R.drawable.f016, R.drawable.f017,
                        R.drawable.f018, R.drawable.f019, R.drawable.del_emoji
                }));

        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The last cell is the delete icon; it is found by comparing the tapped position
                // with the grid's child count minus one, which equals the last index while all
                // cells are on screen.
                if (gridView1.getChildCount() - 1 == arg2) {
                    delContent(content);
                } else {
                    // Each cell's tag is the drawable id set by EmojiGridAdapter.
                    int resId = (int) arg1.getTag();
                    String replace = context.getResources().getString(resId);
                    // A file-based drawable's string value is its resource path; the part after
                    // the last slash, with .png removed, is wrapped in brackets, e.g.
                    // res/drawable/f007.png becomes [f007].
                    replace = "[" + replace.substring(replace.lastIndexOf("/") + 1).replace(".png", "") + "]";
                    Log.e("str", replace);
                    insertEditTextVal(replace);
                }

            }

        });

        View lay2 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView2 = (GridView) lay2.findViewById(R.id.grid_tab1);
        gridView2.setAdapter(new EmojiGridAdapter(context,
                new int[]{R.drawable.f020, R.drawable.f021, R.drawable.f022,
                        R.drawable.f023, R.drawable.f024, R.drawable.f025,
                        R.drawable.f026, R.drawable.f027, R.drawable.f028,
                        R.drawable.f029, R.drawable.f030, R.drawable.f031,
                        R.drawable.f032, R.drawable.f033, R.drawable.f034,
                        R.drawable.f035, R.drawable.f036, R.drawable.f037,
                        R.drawable.f038, R.drawable.f039, R.drawable.del_emoji}));

        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                if (gridView2.getChildCount() - 1 == arg2) {
                    delContent(content);
                } else {
                    int resId = (int) arg1.getTag();
                    String replace = context.getResources().getString(resId);
                    replace = "[" + replace.substring(replace.lastIndexOf("/") + 1).replace(".png", "") + "]";

                    Log.e("str", replace);
                    insertEditTextVal(replace);

                }

            }

        });

        View lay3 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView3 = (GridView) lay3.findViewById(R.id.grid_tab1);
        gridView3.setAdapter(new EmojiGridAdapter(context,
                new int[]{R.drawable.f040, R.drawable.f041, R.drawable.f042,
                        R.drawable.f043, R.drawable.f044, R.drawable.f045,
                        R.drawable.f046, R.drawable.f047, R.drawable.f048,
                        R.drawable.f049, R.drawable.f050, R.drawable.f051,
                        R.drawable.f052, R.drawable.f053, R.drawable.f054,
                        R.drawable.f055, R.drawable.f056, R.drawable.f057,
                        R.drawable.f058, R.drawable.f059, R.drawable.del_emoji}));

        gridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                if (gridView3.getChildCount() - 1 == arg2) {
                    delContent(content);
                } else {
                    int resId = (int) arg1.getTag();

                    String replace = context.getResources().getString(resId);
                    replace = "[" + replace.substring(replace.lastIndexOf("/") + 1).replace(".png", "") + "]";


                    Log.e("str", replace);
                    insertEditTextVal(replace);
                }

            }

        });

        View lay4 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView4 = (GridView) lay4.findViewById(R.id.grid_tab1);
        gridView4.setAdapter(new EmojiGridAdapter(context, new int[]{R.drawable.f060, R.drawable.f061, R.drawable.f062,
                R.drawable.f063, R.drawable.f064, R.drawable.f065,
                R.drawable.f066, R.drawable.f067, R.drawable.f068,
                R.drawable.f069, R.drawable.f070, R.drawable.f071,
                R.drawable.f072, R.drawable.f073, R.drawable.f074,
                R.drawable.f075, R.drawable.f076, R.drawable.f077,
                R.drawable.f078, R.drawable.f079, R.drawable.del_emoji}));

        gridView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                if (gridView4.getChildCount() - 1 == arg2) {
                    delContent(content);
                } else {
                    int resId = (int) arg1.getTag();

                    String replace = context.getResources().getString(resId);
                    replace = "[" + replace.substring(replace.lastIndexOf("/") + 1).replace(".png", "") + "]";

                    Log.e("str", replace);
                    insertEditTextVal(replace);
                }

            }

        });

        View lay5 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView5 = (GridView) lay5.findViewById(R.id.grid_tab1);
        gridView5.setAdapter(new EmojiGridAdapter(context,
                new int[]{R.drawable.f080, R.drawable.f081, R.drawable.f082,
                        R.drawable.f083, R.drawable.f084, R.drawable.f085,
                        R.drawable.f086, R.drawable.f087, R.drawable.f088,
                        R.drawable.f089, R.drawable.f090, R.drawable.f091,
                        R.drawable.f092, R.drawable.f093, R.drawable.f094,
                        R.drawable.f095, R.drawable.f096, R.drawable.f097,
                        R.drawable.f098, R.drawable.f099, R.drawable.del_emoji
                }));

        gridView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                if (gridView5.getChildCount() - 1 == arg2) {
                    delContent(content);
                } else {
                    int resId = (int) arg1.getTag();

                    String replace = context.getResources().getString(resId);
                    replace = "[" + replace.substring(replace.lastIndexOf("/") + 1).replace(".png", "") + "]";

                    Log.e("str", replace);
                    insertEditTextVal(replace);


                }

            }

        });

        View lay6 = inflater.inflate(R.layout.emjo_tab1, null);
        gridView6 = (GridView) lay6.findViewById(R.id.grid_tab1);
        // The last page holds seven faces, f100 to f106, plus delete, so its delete cell is at
        // position 7.
        gridView6.setAdapter(new EmojiGridAdapter(context,
                new int[]{R.drawable.f100, R.drawable.f101, R.drawable.f102,
                        R.drawable.f103, R.drawable.f104, R.drawable.f105,
                        R.drawable.f106, R.drawable.del_emoji
                }));

        gridView6.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                if (gridView6.getChildCount() - 1 == arg2) {
                    delContent(content);
                } else {
                    int resId = (int) arg1.getTag();

                    String replace = context.getResources().getString(resId);
                    replace = "[" + replace.substring(replace.lastIndexOf("/") + 1).replace(".png", "") + "]";

                    Log.e("str", replace);
                    insertEditTextVal(replace);
                }

            }

        });

        //设置边框为无色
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

        // Dots are in page order; MyOnPageChangeListener indexes this list with the page position.
        dots = new ArrayList<View>();
        dots.add(findViewById(R.id.v_dot0));
        dots.add(findViewById(R.id.v_dot1));
        dots.add(findViewById(R.id.v_dot2));
        dots.add(findViewById(R.id.v_dot3));
        dots.add(findViewById(R.id.v_dot4));
        dots.add(findViewById(R.id.v_dot5));


    }

    /***
     * 关闭Widget:LinearLayout
     */
    public void widgetMutualLin(LinearLayout... linearLayouts) {
        if (linearLayouts != null) {
            for (LinearLayout lay : linearLayouts) {
                lay.setVisibility(View.GONE);
            }
        }
    }

    /***
     * 关闭Widget:RelativeLayout
     */
    public void widgetMutalRe(RelativeLayout... relativeLayouts) {
        if (relativeLayouts != null) {
            for (RelativeLayout re : relativeLayouts) {
                re.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets each toggle button's tag to true, meaning closed: its next click opens its panel.
     */
    public void ImagerBtn(ImageButton... imgageBtn) {
        if (imgageBtn != null) {
            for (ImageButton img : imgageBtn) {
                img.setTag(true);
            }
        }
    }

    /**
     * Same as ImagerBtn for text views; completeBtn uses it on the play button.
     */
    public void TextViewBtn(TextView... textView) {
        if (textView != null) {
            for (TextView textView1 : textView) {
                textView1.setTag(true);
            }
        }
    }


    /**
     * 重置Widget
     */

    public void sethWidget() {
        widgetMutualLin(palyReLayout, recorderLayout, widgetLayout, emojiLayout, drawingLayout);

        recorderImgBtn.setTag(true);
        addButton.setTag(true);
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Starts at 0 to match the pager's first page.
         */
        private int oldPosition = 0;

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Unfocus the previous page's dot and focus the new one.
         */
        public void onPageSelected(int arg0) {
            dots.get(oldPosition).setBackgroundResource(R.drawable.j_dot_normal);
            dots.get(arg0).setBackgroundResource(R.drawable.j_dot_focused);
            oldPosition = arg0;
        }

    }

    /**
     * 适配器
     */
    class MyPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved; the pages are rebuilt by initEmoji.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }

    /**
     * Grid adapter for one emoji page: item i is the drawable id resIds[i].
     */
    class EmojiGridAdapter extends BaseAdapter {
        private int[] resIds;
        private LayoutInflater inflater;
        private Context context;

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
        public Object getItem(int pos) {
            return resIds[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Recycled cells are reused; the background and tag are set on every bind, so a reused
            // cell does not keep the previous id.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.emjo_grid_item, null);
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.emjo_item);

            img.setBackgroundDrawable(context.getResources().getDrawable(resIds[pos]));
            // The tag holds the drawable id that the page's click listener reads back as an int.
            convertView.setTag(resIds[pos]);
            return convertView;
        }
    }

    /**
     * BgColorDialog callback: iPos is the chosen entry's index; the board stores it and the
     * paint_bg_area view takes the board's matching background resource.
     */
    @Override
    public void setBgColor(int iPos, int rid) {
        paintBoardView.setBgColor(iPos);
        View paintBgView = findViewById(R.id.paint_bg_area);
        paintBgView.setBackgroundResource(paintBoardView.getNowBackColorRid());
    }
}
