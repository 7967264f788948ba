/*
 * Compound input bar that inflates a text box into itself, together with mutually exclusive panels
 * for emoji, extra tools, a drawing board, voice recording, voice playback and a strip of attached
 * pictures. Each toggle button keeps a Boolean view tag where true means its panel is closed;
 * opening one panel calls widgetMutualLin to hide the others and ImagerBtn to reset the other
 * toggles. Attached pictures live in pictrueMap keyed by local path, and uploadSend records which
 * of those paths already have a server image id, filled in only from the success callbacks of
 * uploadImg and uploadImages. Voice flows from a long press through recordNow and
 * RecorderTimeThread to sendAudioMsg on release; the upload callback then posts to updateUiHandler
 * so that dealSendAudioMsgRet updates audio_id, xlen and the listener. Picture preview and picture
 * adding cast the Context to Activity for startActivityForResult, so the view must be built with
 * an Activity context.
 */
package com.eltevio.seldefen.widget;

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
import com.ixmerel.tools.activity.PhotosPreviewActivity;
import com.ixmerel.tools.entity.ImageItem;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both dialog callbacks so the brush colour picker and the background dialog report
 * straight back into the drawing board through colorChanged and setBgColor.
 */
public class PostedWidgetGroup extends LinearLayout implements ColorPickerDialog.OnColorChangedListener, BgColorDialog.BgColorLisenter {
    private String            tag                 = "PostedWidgetGroup";

	/**
	 * Seed values for the toggle tags: f1 seeds the recorder button and f2 the add button. True
	 * means the panel is closed and the next click opens it.
	 */
	private boolean           f1                  = true, f2 = true, f3 = true, f4 = true;
	/**
	 * Panels that widgetMutualLin hides as a group; at most one of them is left visible by the
	 * button handlers.
	 */
	private LinearLayout      emojiLayout, widgetLayout, drawingLayout, recorderLayout, palyReLayout;
	public LinearLayout       pictrueLayout;
	private LinearLayout      pictrueList;
	private RelativeLayout    recoLayout;
	public MyGridView         gridView;
	private LayoutInflater    inflater;
	public InputMethodManager manager;
	public CommEditText       content;
	public RelativeLayout     pitrueNumRl;
	public TextView           pictrueNum;
	public Button             sendBtn;
	public ImageButton        addButton, picBtn, cameraBtn, hbBtn, recorderImgBtn;
	private ImageButton       faceBtn;
	public ImageView          redIco;
	public TextView           faceText, picText, cameraText, hbText;

	/* emoji */
	private GridView              gridView1, gridView2, gridView3, gridView4, gridView5, gridView6;
	private ViewPager             mPager;
	private List<View>            mListViews;
	private List<View>            dots;

	/**
	 * Pictures attached to the post, keyed by local file path. Insertion order fixes thumbnail
	 * positions and the order handed to the preview and add activities. The drawing-board upload
	 * stores the path as the value as well.
	 */
	public LinkedHashMap<String, String> pictrueMap      = new LinkedHashMap<String, String>();
	/**
	 * Maps a local path to the img_id the server returned for it. A key present here is skipped by
	 * uploadImages, and deleting a thumbnail removes the key from both maps.
	 */
	public LinkedHashMap<String, String> uploadSend      = new LinkedHashMap<String, String>();//用来保存已上传图片

	private Context           context;
	private WHttpUtils   wHttpUtils;
	private OCHttpUtils httpUtils;
	/**
	 * Recording length in whole seconds, counted by RecorderTimeThread. It is shown on the
	 * playback button as, for example, 5" and multiplied by 1000 in sendAudioMsg to report
	 * milliseconds.
	 */
	private int time = 0;
	/**
	 * Animation phase for the six level images; RecorderTimeThread wraps it from 4 back to 0, so
	 * handlerUI only sees 0 to 3.
	 */
	int uiTime = 0;
	// ===================== 录音 =============
	private RecorderTimeThread recorderTimeThread;
	AudioRecorder      mAudioRecorder     =null;
	AudioNetUtil       audioUtil          =null;
	MediaPlayer        mediaPlayer        =null;
	TextView           userNameText       =null;
	TextView           uidText            =null;

	/**
	 * Set to defaultListener in initVoicePlay, and setListener falls back to it when given null,
	 * so sendAudioMsg and recordNow can call it without a null check.
	 */
	AudioRecordLayoutListener mListener       =null;
	HttpAsyn           httpAsyn           =null;
	SelnotiaDb           db_handler         =null;

	/**
	 * Server id of the current recording; the voice buttons test audio_id, not this field.
	 */
	String mAudioId   =null;
	/**
	 * mId and mKind form the start of the recording file name and are assigned by setInitInfo.
	 */
	String mKind      =null;
	String mId        =null;
	/**
	 * True only when the last AudioRecorder.start call returned "success"; the long-click handler
	 * starts the timer thread only in that case.
	 */
	boolean bRecording=false;
	boolean bInitInfo =false;

	private AudioPlayLayout2  mAudioPlay = null;
	private ImageView voice1;
	private ImageView voice2;
	private ImageView voice3;
	private ImageView voice4;
	private ImageView voice5;
	private ImageView voice6;
	private ImageButton JVoiceSS;
	private TextView recorderTime, playRecoBtn, completeBtn;
	/**
	 * Playback progress ring that jProgressThread advances 361 steps per playback.
	 */
	private JProgress progress;

	/* 画板 */
	private ImageButton dwSaveBtn, dwClearBtn, dwBrushBtn, dwScreenBtn, dwPaintBtn;
	private ImageButton dwRepealBtn, dwRecoverBtn, dwUploadingBtn;
	/**
	 * Drawing surface inside drawingLayout; its Paint is shared as mPaint, so colour changes here
	 * act on the board directly.
	 */
	public PaintBoardView paintBoardView = null;
	Paint             mPaint     = null;
	/**
	 * SRC_ATOP transfer mode; colorChanged reapplies it only when the paint already carries this
	 * same mode.
	 */
	PorterDuffXfermode mXfer;
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	/**
	 * True while the eraser is active, set by saveOldColor and cleared by clearOld, which also
	 * restores oldColor.
	 */
	boolean           bIsClearNow=false;
	/**
	 * Server id of the last uploaded drawing, set in the uploadImg success callback.
	 */
	public String img_dw_id = null;
	int oldColor = 0;
	String tmpFileName = null;

	/**
	 * Constructor used when the bar is inflated from XML; it wires the same buttons as init() and
	 * also makes a touch on the text box close every panel except the picture strip.
	 */
	public PostedWidgetGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		wHttpUtils = new WHttpUtils();
		httpUtils = new OCHttpUtils();
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		manager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inflater.inflate(R.layout.emoji_layout2, this);
		content = (CommEditText) findViewById(R.id.msg_text);
		// On ACTION_DOWN, sethWidget hides the tool panels and resets both toggles. Returning
		// false lets the edit text still handle the touch and show the keyboard.
		content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						sethWidget();
						break;
				}
				return false;
			}
		});

	    // Recorder toggle: opens the playback panel when a recording already exists on the server,
	    // otherwise opens a fresh recorder panel.
	    recorderImgBtn = (ImageButton) findViewById(R.id.audio_record);
	    recorderImgBtn.setTag(f1);
	    recorderImgBtn.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

			    // Tags are always Boolean here, seeded from f1 and flipped at the end of the
			    // handler.
			    boolean f = (Boolean) v.getTag();
			    if (f) {
				    // A recording counts as existing when audio_id is neither null nor "0"; "0" is
				    // the initial value and the re-record button sets it to null.
				    if (audio_id != null && !audio_id.equals("0")) {
					    widgetMutualLin(recorderLayout, widgetLayout, emojiLayout,pictrueLayout);
					    ImagerBtn(addButton, recorderImgBtn);
					    playRecoBtn.setText(time+"\"");
					    progress.resetCount();
					    palyReLayout.setVisibility(View.VISIBLE);
					    // Returns before the tag flip; ImagerBtn has just set this button's tag to
					    // true, so the next click runs the open path again.
					    return;
				    } else {
					    // Resets the timer text and the six level images to their idle drawables
					    // before the recorder panel is shown.
					    recoLayout.setVisibility(View.GONE);
					    recorderTime.setText("");
					    voice1.setBackgroundResource(R.drawable.voice_3);
					    voice2.setBackgroundResource(R.drawable.voice_2);
					    voice3.setBackgroundResource(R.drawable.voice_1);
					    voice4.setBackgroundResource(R.drawable.voice_4);
					    voice5.setBackgroundResource(R.drawable.voice_5);
					    voice6.setBackgroundResource(R.drawable.voice_6);
					    ImagerBtn(addButton);
					    widgetMutualLin(palyReLayout, widgetLayout, emojiLayout,drawingLayout,pictrueLayout);
					    // The keyboard is hidden through this widget's window. Flag 2 is
					    // HIDE_NOT_ALWAYS.
					    manager.hideSoftInputFromWindow(getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					    recorderLayout.setVisibility(View.VISIBLE);
				    }
			    } else {
				    // Second click while the recorder panel is open: hide it, and the flip below
				    // sets the tag back to true.
				    recorderLayout.setVisibility(View.GONE);
			    }
			    recorderImgBtn.setTag(!f);
		    }
	    });

		redIco = (ImageView) findViewById(R.id.widget_red_cio);
		redIco.setVisibility(View.GONE);
	    addButton = (ImageButton) findViewById(R.id.addBtn);
	    addButton.setTag(f2);
	    // Add-button toggle: hides the other panels and the keyboard, then shows the tools panel;
	    // a second click hides it again.
	    addButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    boolean f = (Boolean) v.getTag();
			    if (f) {
				    ImagerBtn(recorderImgBtn);
				    widgetMutualLin(palyReLayout, recorderLayout, emojiLayout,drawingLayout,pictrueLayout);
					manager.hideSoftInputFromWindow(getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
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
	 * Code-built constructor; init() does the wiring, but unlike the XML constructor it attaches
	 * no touch listener to the text box.
	 */
	public PostedWidgetGroup(Context context) {
		super(context);
		this.context = context;
		manager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		init();
	}
	/**
	 * Inflation must come before every findViewById below, and initWidget must run last because it
	 * looks up views from the inflated layout.
	 */
	public void init(){
		wHttpUtils = new WHttpUtils();
		httpUtils = new OCHttpUtils();
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.emoji_layout2, this);
		content = (CommEditText) findViewById(R.id.msg_text);


		recorderImgBtn = (ImageButton) findViewById(R.id.audio_record);
		recorderImgBtn.setTag(f1);
		recorderImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean f = (Boolean) v.getTag();
				if (f) {
					if (audio_id != null && !audio_id.equals("0")) {
						widgetMutualLin(recorderLayout, widgetLayout, emojiLayout,pictrueLayout);
						ImagerBtn(addButton, recorderImgBtn);
						playRecoBtn.setText(time+"\"");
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
						widgetMutualLin(palyReLayout, widgetLayout, emojiLayout,drawingLayout,pictrueLayout);
						manager.hideSoftInputFromWindow(getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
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
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean f = (Boolean) v.getTag();
				if (f) {
					ImagerBtn(recorderImgBtn);
					widgetMutualLin(palyReLayout, recorderLayout, emojiLayout,drawingLayout,pictrueLayout);
					manager.hideSoftInputFromWindow(getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					widgetLayout.setVisibility(View.VISIBLE);
				} else {
					widgetLayout.setVisibility(View.GONE);
				}
				addButton.setTag(!f);
			}
		});
		sendBtn = (Button) findViewById(R.id.sendBtn);
		// The listener attached here has an empty body, so a click does nothing unless a caller
		// sets another listener on the public sendBtn.
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		initWidget();
	}
	/**
	 * 键盘控件删除
	 *
	 * @param content
	 */
	public void delContent(CommEditText content) {
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		content.onKeyDown(KeyEvent.KEYCODE_DEL, event);
	}

	/**
	 * 初始化控件
	 */
	private void initWidget() {

		faceBtn = (ImageButton) findViewById(R.id.face_btn);
		faceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Emoji button hides every other panel, resets both toggles to closed, and then
                // shows the emoji pager.
                widgetMutualLin(palyReLayout, recorderLayout, widgetLayout,drawingLayout,pictrueLayout);
				ImagerBtn(recorderImgBtn, addButton);
				emojiLayout.setVisibility(View.VISIBLE);
			}
		});

		// The picture count badge starts hidden with empty text; the drawing-upload callback shows
		// it once pictures exist.
		pitrueNumRl = (RelativeLayout) findViewById(R.id.widget_pictrue_rl);
		pitrueNumRl.setVisibility(View.GONE);
		pictrueNum = (TextView) findViewById(R.id.widget_pictrue_num);
		pictrueNum.setText("");
		picBtn = (ImageButton) findViewById(R.id.pic_btn);

		cameraBtn = (ImageButton) findViewById(R.id.camera_btn);

		hbBtn = (ImageButton) findViewById(R.id.hb_btn);
		hbBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Drawing button follows the same pattern as the emoji button but shows the
                // drawing panel.
                widgetMutualLin(palyReLayout, recorderLayout, emojiLayout,widgetLayout,pictrueLayout);
				ImagerBtn(recorderImgBtn, addButton);
				drawingLayout.setVisibility(View.VISIBLE);
			}
		});

		faceText = (TextView) findViewById(R.id.face_text);
		picText = (TextView) findViewById(R.id.pic_text);
		cameraText = (TextView) findViewById(R.id.camera_text);
		hbText = (TextView) findViewById(R.id.hb_text);

		// Every panel starts hidden; the buttons above only ever switch one of them to VISIBLE.
		palyReLayout = (LinearLayout) findViewById(R.id.play_re_layout);
		palyReLayout.setVisibility(View.GONE);
		recorderLayout = (LinearLayout) findViewById(R.id.recorder_layout);
		recorderLayout.setVisibility(View.GONE);
		widgetLayout = (LinearLayout) findViewById(R.id.widget_layout);
		widgetLayout.setVisibility(View.GONE);
		emojiLayout = (LinearLayout) findViewById(R.id.emoji_layout);
		emojiLayout.setVisibility(View.GONE);
		drawingLayout = (LinearLayout) findViewById(R.id.dw_layout);
		drawingLayout.setVisibility(View.GONE);
		pictrueLayout = (LinearLayout) findViewById(R.id.pictrue_layout);
		pictrueLayout.setVisibility(View.GONE);
		pictrueList = (LinearLayout) findViewById(R.id.pictrue_list);
		gridView = (MyGridView) findViewById(R.id.pictrue_gridview);
		initEmoji();
		initVoice();
		initVoicePlay();
		initDw();
	}

	/**
	 * Closes all six panels and marks both toggles closed, so the next click on either button
	 * opens its panel.
	 */
	public void hideWidget(){
		widgetMutualLin(palyReLayout, recorderLayout, widgetLayout, emojiLayout,drawingLayout,pictrueLayout);
		ImagerBtn(recorderImgBtn, addButton);
	}

	/**
	 * Rebuilds the thumbnail strip from pictrueMap: one item per picture, followed by one add
	 * tile. The strip is cleared first, so repeated calls never duplicate items.
	 */
	public void showPictrue(){
		pictrueList.removeAllViews();
		// With no pictures the badge is hidden, but only the add tile is drawn below; callers show
		// the badge when the map is not empty.
		if(pictrueMap.size()<=0){
			pitrueNumRl.setVisibility(View.GONE);
		}
		int index ;
		index = 0;
		for(Map.Entry<String,String> entry : pictrueMap.entrySet()){
			LinearLayout insertView = (LinearLayout)inflater.inflate(R.layout.pictrue_item,null);
			final RoundImageView imageView = (RoundImageView) insertView.findViewById(R.id.pictrue_ico);
			ImageButton imgBtn = (ImageButton) insertView.findViewById(R.id.pictrue_img_btn);
            // Decodes the file scaled to fit 80x80 and then crops a centred 88x88 thumbnail; the
            // intermediate bitmap is recycled once the thumbnail exists.
            Bitmap bitmap = ImageScaleUtil.decodeFile(entry.getKey(),80,80, ImageScaleUtil.ScalingLogic.FIT);
			Bitmap drawBitmap = ThumbnailUtils.extractThumbnail(bitmap, 88, 88);
			if(bitmap!=null){
				bitmap.recycle();
			}
			imageView.setImageBitmap(drawBitmap);
			// The tag holds the index in pictrueMap's iteration order, for example 0 for the first
			// picture added, which the preview activity receives as chosen_position.
			imageView.setTag(index);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(imageView.getTag()
							.toString());    //图片position作为tag绑定在ImageView上
					Toast.makeText(context, "第  " + position + " 个",
							Toast.LENGTH_SHORT).show();

					// Opens the preview with the whole list and request code 0; the result is
					// delivered to the hosting Activity, not to this view.
					Intent it = new Intent();
					it.setClass(context, PhotosPreviewActivity.class);
					it.putExtra("from", "remove_photos_action");
					it.putExtra("chosen_position", position);
					it.putExtra("chosen_photos_data",mapTransitionList(pictrueMap));
					((Activity) context).startActivityForResult(it, 0);
				}
			});
			// The delete button carries the map key, which is the local path, so removal does not
			// depend on the position.
			imgBtn.setTag(entry.getKey());
			imgBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("PostedWidgetGroup-添加图片","PostedWidgetGroup-添加图片");
					String key = (String) v.getTag(); // 获取map键值里的图片路径

					// Removing from both maps keeps uploadSend limited to attached pictures; the
					// count is refreshed and the strip rebuilt from the smaller map.
					pictrueMap.remove(key);
					uploadSend.remove(key);
					pictrueNum.setText(""+pictrueMap.size());
					showPictrue();
				}
			});
			pictrueList.addView(insertView);
			index++;
		}
		// The trailing add tile opens the photo picker with the current selection so the picker
		// can show it as already chosen.
		LinearLayout insertView = (LinearLayout) inflater.inflate(R.layout.pictrue_item_add,null);
		ImageView imageView = (ImageView) insertView.findViewById(R.id.pictrue_ico2);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Caps attachments at nine: with nine pictures in the map the tile ignores clicks.
				if (pictrueMap.size() < 9) {
					Intent it = new Intent();
					it.setClass(context, AddPhotosActivity.class);
					it.putExtra("chosen_photos_data",mapTransitionList(pictrueMap));
					((Activity) context).startActivityForResult(it, 0);
				}
			}
		});
		pictrueList.addView(insertView);
		pictrueLayout.setVisibility(View.VISIBLE);
	}
    /**
     * Shows the picture strip and hides every other panel; unlike showPictrue it does not rebuild
     * the thumbnails.
     */
    public void llPictrue(){
        widgetMutualLin(palyReLayout, recorderLayout, emojiLayout,widgetLayout,drawingLayout);
        ImagerBtn(recorderImgBtn, addButton);
        pictrueLayout.setVisibility(View.VISIBLE);
    }
	/**
	 * Map转换成LinkedList。
	 * @param mapPhotos
	 * @return
	 */
	public static LinkedList<ImageItem> mapTransitionList(
			Map<String, String> mapPhotos) {
		// Converts the map into picker items in insertion order; the local path is used both as
		// the origin path and as the item id, and map values are ignored.
		LinkedList<ImageItem> listPhotos = new LinkedList<ImageItem>();
		Iterator<Map.Entry<String, String>> iterator = mapPhotos.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			ImageItem item = new ImageItem();
			item.setOrigin_path(entry.getKey().toString());
			item.setId(entry.getKey().toString());
			listPhotos.add(item);
		}
		return listPhotos;
	}

	/**
	 * 插入内容
	 *
	 * @param str
	 */
	void insertEditTextVal(String str) {
		// Inserts at the cursor, or appends when the cursor is missing or already at the end.
		// Afterwards the cursor is always moved to the end of the text, not to the end of the
		// inserted part.
		if (str != null) {
			int index = content.getSelectionStart();
			Editable editable = content.getEditableText();
			if (index < 0 || index >= editable.length()) {
				editable.append(str);
			} else {
				editable.insert(index, str);
			}
			// Setting the text to itself makes the edit text reprocess the whole content after the
			// insertion.
			content.setText(content.getText());
			index += str.length();
			if (content.getText() != null) {
				content.setSelection(content.getText().length());
			}
		}
	}

	/* ************************ 画板 ************************** */
	private void initDw() {
		// Wires the drawing-panel buttons; buttons without a listener here keep only the behaviour
		// their layout gives them.
		dwSaveBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_save_btn);
		dwSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveFile();
			}
		});
		dwClearBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_clear_btn);
		dwClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clear wipes the board through PaintBoardView.reset.
				paintBoardView.reset();
			}
		});
		dwBrushBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_brush_btn);
		dwBrushBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens with the current brush colour and reports the choice back
				// through colorChanged.
				new ColorPickerDialog(context, PostedWidgetGroup.this,
						mPaint.getColor()).show();
			}
		});

		dwScreenBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_full_screen_btn);

		dwPaintBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_paint_btn);
		dwPaintBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The background dialog offers PaintBoardView.BACK_COLOR_LIST and reports the
				// choice through setBgColor.
				BgColorDialog dlg = BgColorDialog.getInstance(context, PaintBoardView.BACK_COLOR_LIST);
				dlg.setLisenter(PostedWidgetGroup.this);
				dlg.show();
			}
		});

		dwRepealBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_repeal_btn);

		dwRecoverBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_recover_btn);

		dwUploadingBtn = (ImageButton) drawingLayout.findViewById(R.id.dw_uploading_btn);
		dwUploadingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e("上传","上传");
				// Uploads only after the board reports that something was drawn; otherwise a toast
				// asks the user to draw first.
				if(!paintBoardView.getPainted()){
					Toast.makeText(context, "请触摸屏幕绘制", Toast.LENGTH_SHORT).show();
				}else{
					savePaintToNetwork();
				}
			}
		});

		// 新画刷设置
		mXfer = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
		// mPaint is the board's own Paint object, so colorChanged edits the brush the board draws
		// with; calling colorChanged here applies the initial colour through the same path.
		paintBoardView = (PaintBoardView) drawingLayout.findViewById(R.id.paint_board);
		mPaint = paintBoardView.getPaint();
		colorChanged(mPaint.getColor());
	}

	/**
	 * Sets the brush colour. When the paint already uses mXfer, its old style is cleared and the
	 * mode reapplied at alpha 0x80, about half opacity; otherwise only the colour changes.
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
	 * 画笔样式 清楚原有样式
	 */
	void clearOldParam() {
		// Restores a plain brush: no transfer mode, full opacity and no mask filter.
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);
		mPaint.setMaskFilter(null);
	}

	/**
	 * 储存原画笔颜色，进入橡皮擦状态
	 */
	void saveOldColor() {
		// Remembers the brush colour before the eraser takes over, so clearOld can bring it back.
		oldColor = mPaint.getColor();
		bIsClearNow = true;
	}

	/**
	 * 橡皮擦状态下选择新画笔颜色后，取消橡皮擦状态，使画笔颜色重新成为选择颜色
	 */
	void clearOld() {
		// Restores the remembered colour only when the eraser is active, then leaves eraser mode.
		if (bIsClearNow) {
			bIsClearNow = false;
			mPaint.setColor(oldColor);
		}
	}

	/**
	 * Writes the board to a JPEG in the album folder through compressImg2TmpFile, which returns
	 * null at once for a null bitmap, so the failure toast is the only visible result in that
	 * case.
	 */
	void saveFile() {
		Bitmap bmp = paintBoardView.getCanvasBmp();
		Log.e("bmp",""+bmp);
		if (bmp == null) {
			Toast.makeText(context, "获取画板图片失败！", Toast.LENGTH_SHORT).show();
		}
		compressImg2TmpFile(bmp);
	}

	/**
	 * Upload URL for recordings; initVoicePlay sets the default and setSaveUrl replaces it each
	 * time recordNow calls setInitInfo.
	 */
	String mSaveUrl;

	/**
	 * Writes the drawing to a temporary JPEG, frees the bitmap, then uploads the file; nothing is
	 * sent when the file could not be written.
	 */
	void savePaintToNetwork() {
		Bitmap bmp = paintBoardView.getCanvasBmp();
		Log.e("bmp",""+bmp);
		if (bmp == null) {
			Toast.makeText(context, "获取画板图片失败！", Toast.LENGTH_SHORT).show();
		}
		File tFile = compressImg2TmpFile(bmp);
		if (tFile != null) {
			bmp.recycle();
			uploadImg(tFile);
		}
	}

	/**
	 * Sends one drawing as a multipart POST with file, uid and img_fmt fields. On success the file
	 * joins the attachments and the board is cleared; on failure only a log line is written.
	 */
	void uploadImg(final File file) {
		String url = UrlApi.getUrl(context, R.string.comm_up_img_url);
		WRequestParams params = new WRequestParams();
		
		params.addBodyParameter("file", file);
		// Uses the stored device id as uid and falls back to a fixed value when none is stored.
		params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid()==null? "150117" : SharedPrefUtils.getInstance().getsUdid());
		params.addBodyParameter("img_fmt", "jpg"); 
		
		
		wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url,
			    params,
			    new RequestCallBack<String>() {

			        @Override
			        public void onFailure(WHttpException exception, String text) {
			        	Log.e("图片上传失败", "图片上传失败，原因："+text);
			        }
			        @Override
			        public void onSuccess(ResponseInfo<String> responseInfo) {
			        	Log.e("图片上传是否成功？",""+responseInfo.result);
			        	try {
							JSONObject json = new JSONObject(responseInfo.result);
							// A reply whose ret field is false leaves every map and view
							// unchanged; a missing ret field or text that is not JSON ends in the
							// JSONException handler.
							if(json == null || !json.getBoolean("ret"))
							{
								return;
							}
							// The server id is stored against the local path in uploadSend, so
							// uploadImages will not send this drawing a second time.
							img_dw_id = json.getString("img_id");
							final String imgStr = "[img:"+img_dw_id+"]";
							if(uploadSend == null) {
								uploadSend = new LinkedHashMap<String, String>();
							}Log.e("上传画板图片路径",""+file.getPath());
							uploadSend.put(file.getPath(),img_dw_id);
							pictrueMap.put(file.getPath(),file.getPath());  //封面微缩图用的是本地地址
							// After the put the map has at least one entry, so in practice the
							// else branch runs and shows the badge with the new count.
							if(pictrueMap==null || pictrueMap.size()<=0 ){
								pitrueNumRl.setVisibility(View.GONE);
                                pictrueNum.setText("0");
							}else {
                                pitrueNumRl.setVisibility(View.VISIBLE);
                                pictrueNum.setText(""+pictrueMap.size());
                            }
                            // Rebuilds the strip, switches to the picture panel and clears the
                            // board for the next drawing.
                            showPictrue();
							llPictrue();
                            paintBoardView.reset();
						} catch (JSONException e) {
							e.printStackTrace();
						}
							
			        }
			    });
	}
	/**
	 * Uploads every attached picture that has no server id yet. Each request is independent, and
	 * its id lands in uploadSend only when its own callback succeeds, so the map fills in after
	 * this method returns.
	 */
	public  void uploadImages(){
		String url = UrlApi.getUrl(context, R.string.comm_up_img_url);
		for(final Map.Entry<String,String> entry : pictrueMap.entrySet()){
			// Entries already in uploadSend, such as uploaded drawings, are skipped.
			if(uploadSend.get(entry.getKey())!=null){

			}else {
				File file = new File(entry.getKey());
				// Files of 300 KB or more are recompressed first; for example 307200 bytes gives
				// 300.0 and is compressed, while 300000 bytes gives about 292.97 and is sent as it
				// is.
				if(file != null && file.length()/1024.0>=300){
					file = getFileCompress(file);
				}
				// The copy is named from seconds and milliseconds plus _user.jpg in the external
				// storage root, so two uploads in the same second and millisecond would use the
				// same name.
				SimpleDateFormat formatter = new SimpleDateFormat("ssSS");
				String date = formatter.format(new Date());
				File tmpFile = new File(Environment.getExternalStorageDirectory().getPath(), date + "_user.jpg");
				if (!tmpFile.exists()) {
					try {
						tmpFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					// The request sends this copy, not the original file; a failed copy is only
					// logged and the request is still made.
					FileIO.copyFile(file,tmpFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				WRequestParams params = new WRequestParams();

				params.addBodyParameter("file", tmpFile);
				params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid()==null? "150117" : SharedPrefUtils.getInstance().getsUdid());
				params.addBodyParameter("img_fmt", "jpg");
				// Uses httpUtils rather than the wHttpUtils used for drawings; the request fields
				// are the same.
				httpUtils.send(WHttpRequest.WHttpMethod.POST, url,
						params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(WHttpException exception, String text) {
								Log.e("PostedWidgetGroup-上传文件：", "文件上传失败，原因：" + text);
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								Log.e("PostedWidgetGroup-图片上传是否成功？", "" + responseInfo.result);
								try {
									JSONObject json = new JSONObject(responseInfo.result);
									if (json == null || !json.getBoolean("ret")) {
										return;
									}
									String img_id = json.getString("img_id");
									// The id is keyed by the original map key, not by the
									// temporary copy's path, so removing the picture also removes
									// its id.
									uploadSend.put(entry.getKey().toString(), img_id);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			}
		}
	}
	/**
	 * 将bitmap保存着文件
	 * @param tmp
	 */
	File compressImg2TmpFile(Bitmap tmp) {
		// Writes the bitmap as a JPEG at quality 40 into the album folder and returns that file,
		// or null when the bitmap is null or the file cannot be opened.
		File tmpF = null;
		if (tmp == null) {return tmpF;
		}
		try {
			// The name uses month, minute and second, so two saves within the same second of the
			// same hour in a month produce the same name.
			SimpleDateFormat formatter = new SimpleDateFormat("MMmmss");
            String date = formatter.format(new Date())+"_user.jpg";
			FileOutputStream fout = new FileOutputStream(new File(new PictureUtil(context).getAlbumDir().getPath(),""+date));
			tmp.compress(Bitmap.CompressFormat.JPEG, 40, fout);
			File tmpFile = new File(new PictureUtil(context).getAlbumDir(),""+date);
			tmpF = tmpFile;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return tmpF;
	}
	//--------------------------上传图片压缩---------------------------------------
	public File getFileCompress(File file) {   //压缩图片
		Bitmap bm = null;
		if(file != null){
			try{
				// PictureUtil.getSmallBitmap provides the reduced bitmap, which is written at JPEG
				// quality 40.
				bm = PictureUtil.getSmallBitmap(file.getPath());  //压缩方法
				FileOutputStream fout = new FileOutputStream(new File(new PictureUtil(context).getAlbumDir().getPath(),"small_"+file.getName()));    //创建压缩缓缓存文件
				bm.compress(Bitmap.CompressFormat.JPEG, 40, fout);
				File compressFile = new File(new PictureUtil(context).getAlbumDir(),"small_"+file.getName());
				Log.e("压缩文件：","compressFile:"+compressFile);
				return compressFile;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}finally {
				// The finally block recycles the bitmap on both the return path and the exception
				// path.
				if(bm!=null)bm.recycle();
			}
		}

		return null;
	}

	/* *************************声音播放******************** */
    public void initVoicePlay(){
	    // Builds the audio helpers and sets mListener to defaultListener; recordNow and
	    // sendAudioMsg need these objects to exist before the first long press.
	    db_handler = new SelnotiaDb(context);
	    httpAsyn = new HttpAsyn(db_handler);
	    mListener = defaultListener;
	    audioUtil = new AudioNetUtil(context);
	    HttpUtil tHttpUtil = new HttpUtil(context);
	    mSaveUrl = tHttpUtil.getUrl(R.string.comm_up_audio_url);
	    // One AudioPlay is shared by every click on the playback button, so a second click can see
	    // and stop the player started by the first.
	    final AudioPlay play = new AudioPlay(context);
	    progress = (JProgress) findViewById(R.id.progressBarTwo);

	    playRecoBtn = (TextView) findViewById(R.id.play_recorder_btn);
	    playRecoBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // A click while playing stops playback, drops the player and restores the play
			    // icon; any other click plays the recorded file and starts the progress sweep.
			    if(play.mMediaPlayer!=null && play.mMediaPlayer.isPlaying()){
				    play.mMediaPlayer.stop();
				    play.mMediaPlayer = null;
				    playRecoBtn.setBackgroundResource(R.drawable.voice_play_btn);
			    }else {
				    play.play(mAudioRecorder.path);
				    playRecoBtn.setBackgroundResource(R.drawable.voice_stop1);
				    // The sweep speed comes from the button text: with 5" the text becomes 5, 5
				    // seconds is 5000 ms, and 5000 / 360 gives 13 ms per step after integer
				    // division.
				    String get_btn_val = playRecoBtn.getText().toString();
				    String val = get_btn_val.replace("\"", "");
				    int yu = Integer.parseInt(val);
                    int ms = 1000 * yu;
                    int btn_time = ms / 360;
                    progress1 = 0 ;
                    progress.resetCount();
				    // The step delay is in milliseconds; progress1 and the ring are reset just
				    // before, so every sweep starts from zero.
				    jProgressThread(btn_time);
			    }
		    }
	    });

	    // Re-record button: when the recorder toggle is closed it drops the server recording
	    // (audio_id null, xlen 0, red dot hidden) and reopens an empty recorder panel; otherwise
	    // it closes the recorder panel.
	    completeBtn = (TextView) findViewById(R.id.rerecording_btn);
	    completeBtn.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			    boolean f = (Boolean) recorderImgBtn.getTag();
			    if (f) {
				    redIco.setVisibility(View.GONE);
                    // Setting audio_id to null makes the recorder button take the record path
                    // instead of the playback path next time.
                    audio_id = null;
                    xlen = 0 ;
				    recoLayout.setVisibility(View.GONE);
				    recorderTime.setText("");
				    voice1.setBackgroundResource(R.drawable.voice_3);
				    voice2.setBackgroundResource(R.drawable.voice_2);
				    voice3.setBackgroundResource(R.drawable.voice_1);
				    voice4.setBackgroundResource(R.drawable.voice_4);
				    voice5.setBackgroundResource(R.drawable.voice_5);
				    voice6.setBackgroundResource(R.drawable.voice_6);
				    widgetMutualLin(palyReLayout, widgetLayout, emojiLayout,drawingLayout);
				    ImagerBtn(addButton);
				    TextViewBtn(playRecoBtn);
				    recorderLayout.setVisibility(View.VISIBLE);
			    } else {
				    recorderLayout.setVisibility(View.GONE);
			    }
			    // Flips the recorder toggle just as a click on the recorder button would, keeping
			    // both handlers in step.
			    recorderImgBtn.setTag(!f);
		    }
	    });
    }

	/**
	 * Step counter shared with the sweep thread; it runs from 0 to 361.
	 */
	int progress1 = 0 ;
	/**
	 * Background thread that advances the ring one step every ms milliseconds, so a full sweep of
	 * 361 steps lasts about 361 times ms, for example 361 × 13 = 4693 ms.
	 */
	public void jProgressThread(final int ms){
		new Thread(){
			public void run() {
				// The view is touched from this worker thread only through
				// progress.incrementProgress; the button icon change is sent to the main thread
				// through a handler.
				while (progress1<361){
					progress.incrementProgress();
					progress1++;
					// At step 361 playback is taken to be over and message 1 asks handlerPlayBtn
					// to restore the play icon.
					if(progress1==361){

						//此时播放结束了、修改按钮背景
						handlerPlayBtn.sendMessage(handlerPlayBtn.obtainMessage(1));
					}
					try {
						Thread.sleep(ms);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	/**
	 * Created on the thread that builds this view, so handleMessage runs there; only message 1 is
	 * handled.
	 */
	private Handler handlerPlayBtn = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					playRecoBtn.setBackgroundResource(R.drawable.voice_play_btn);
					break;
			}
		}
	};

	/**
	 * Finds the timer text and the six level images, then wires the hold-to-record button: a long
	 * press starts recording and the touch listener stops it on release.
	 */
	public void initVoice(){
		recorderTime = (TextView) findViewById(R.id.record_time_text);
		recorderTime.setText("");
		recoLayout = (RelativeLayout)findViewById(R.id.record_time);
		recoLayout.setVisibility(View.GONE);
		voice1 = (ImageView) findViewById(R.id.voice_img1);
		voice2 = (ImageView)findViewById(R.id.voice_img2);
		voice3 = (ImageView)findViewById(R.id.voice_img3);
		voice4 = (ImageView)findViewById(R.id.voice_img4);
		voice5 = (ImageView)findViewById(R.id.voice_img5);
		voice6 = (ImageView)findViewById(R.id.voice_img6);

		JVoiceSS = (ImageButton) findViewById(R.id.j_voice_ss);
		// Recording and the one-second timer start only after a long press, not on first touch; if
		// start failed, no timer thread is created.
		JVoiceSS.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {    //录音开始
				recordNow();
				// recordNow sets bRecording from the result of start; when it is false the error
				// toast is already shown and nothing else happens.
				if (!bRecording) {
					return false;
				}
				playRecoBtn.setBackgroundResource(R.drawable.voice_play_btn);
				// A new timer thread per recording; the touch listener reads this field to tell
				// whether a recording is running.
				recorderTimeThread = new RecorderTimeThread();
				recorderTimeThread.start();
				return false;
			}
		});
		JVoiceSS.setOnTouchListener(imageButtonTouchListener);

	}
	/**
	 * On release or cancel, a running timer means a recording is active: stop the timer and
	 * recorder, hand the file to sendAudioMsg, and switch to the playback panel.
	 */
	private View.OnTouchListener imageButtonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("按住事件", "按住事件");
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// No timer thread means the finger was lifted before a long press, or
					// recording failed to start, so the user is told to hold longer.
					if (recorderTimeThread == null) {
						Toast.makeText(context, "请长按住进行录音", Toast.LENGTH_SHORT).show();
					} else {
						// The timer is stopped before the recorder so that time keeps the final
						// count that sendAudioMsg and the duration label read.
						recorderTimeThread.close();
						recorderTimeThread = null;
						mAudioRecorder.stop();
						sendAudioMsg();
						widgetMutualLin(recorderLayout, widgetLayout, emojiLayout);
						ImagerBtn(addButton, recorderImgBtn);
						playRecoBtn.setText(time+"\"");
						progress.resetCount();
						palyReLayout.setVisibility(View.VISIBLE);
					}
					break;
			}
			return false;
		}
	};


	/**
	 * Starts a new recording. The listener is told first, then a new AudioRecorder is given a file
	 * name and started.
	 */
	void recordNow(){
		Log.e("System.currentTimeMillis()",""+System.currentTimeMillis());
		mListener.onPreRecord();
		mAudioRecorder = new AudioRecorder(context);
		// The file name is built from mId and mKind before setInitInfo below assigns them, so it
		// uses the values from the previous call, which are null on the first recording.
		mAudioRecorder.setFileName(mId+"_"+mKind+"_tmp"+System.currentTimeMillis());
		// Passing null as the third argument resets mSaveUrl to the default audio upload URL.
		this.setInitInfo("149165_话题语音_1_0.wav", "audio", null);
		String start_ret = mAudioRecorder.start();
		// Any result other than "success", including null, counts as failure and is shown in the
		// toast.
		bRecording = start_ret != null && start_ret.equals("success");
		if(start_ret == null || !start_ret.equals("success")){
			Toast.makeText(context, "录音出错"+start_ret, Toast.LENGTH_SHORT).show();
			Log.e("录音出错","录音出错"+start_ret);
		}
	}
	/**
	 * Created on the thread that builds this view. Message 11 shows the timer and sets the level
	 * images for the current uiTime phase.
	 */
	Handler handlerUI = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 11:
					recoLayout.setVisibility(View.VISIBLE);
					recorderTime.setText(time + "\"");

					// Phase 0 sets every image to its idle drawable; phases 1, 2 and 3 switch the
					// inner, middle and outer pairs to their active drawables, so the bars light
					// from the centre outward each second.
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
	 * Ticks once a second while isRun is true: each tick posts message 11, then increments time
	 * and uiTime after the sleep.
	 */
	class RecorderTimeThread extends Thread {
		private boolean isRun = true;
		public void run() {
			time = 0;
			uiTime = 0;
			while (isRun) {
				// Wraps the phase before posting, so a sequence of ticks shows phases 0, 1, 2, 3,
				// 0, and so on.
				if(uiTime == 4){
					uiTime = 0;
				}
				// The first message is posted with time 0, so the display reads 0" before the
				// first second passes.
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
		/**
		 * Only clears the flag; the loop ends after its current sleep, at most about one second
		 * later.
		 */
		public void close() {
			isRun = false;
		}
	}
	/**
	 * Stores the id and kind used for the next recording file name and picks the upload URL, where
	 * a null mType means the default audio URL.
	 */
	public void setInitInfo(String mId, String mKind, String mType) {// mType==>Net path

		this.mId   = mId;
		this.mKind = mKind;

		setSaveUrl(mType);
	}


	/**
	 * A null url selects the comm_up_audio_url resource; any other value is used exactly as given.
	 */
	void setSaveUrl(String url){
		if(url==null){
			HttpUtil tHttpUtil = new HttpUtil(context);
			mSaveUrl = tHttpUtil.getUrl(R.string.comm_up_audio_url);
		}else{
			mSaveUrl = url;
		}
	}
	/**
	 * Reports the finished recording to the listener and uploads it unless the listener returns
	 * true. The file is renamed with the length in milliseconds before the upload.
	 */
	void sendAudioMsg(){
		MyLog.d(tag,"mListener:"+mListener);
		// The length is reported as time × 1000, for example 5 seconds as 5000; defaultListener
		// returns !true, which is false, so the upload goes ahead.
		if(mListener.onRecordCompleted(true,null,time*1000,mAudioRecorder.path)){
			return ;
		}
		String url = mSaveUrl;
		// When the rename returns null the old path is kept, so the upload always has a file path
		// to send.
		String new_path = audioUtil.renameFile(mAudioRecorder.path, time*1000);
		MyLog.d(tag,"rename audio file:"+new_path);
		Log.e("rename audio file:", "rename audio file:" + new_path);
		mAudioRecorder.path = (new_path==null?mAudioRecorder.path:new_path);

		// The callback may run off the main thread, so it only stores the reply and posts
		// mSendAudioResults to updateUiHandler.
		httpAsyn.uploadFile(url,  mAudioRecorder.path,new File(mAudioRecorder.path), new HttpAsynCallback(){
			public void dealWithData(JSONObject retJson1){
				retJson = retJson1;
				updateUiHandler.post(mSendAudioResults);
			}
		});

	}
	/**
	 * Handles the stored upload reply on updateUiHandler's thread: on failure it shows a toast and
	 * reports false to the listener; on success it copies the file under the new audio_id and
	 * records audio_id and xlen.
	 */
	void dealSendAudioMsgRet(){
		JSONObject tJson = retJson;
		try{
			// A null reply or ret false counts as failure; the server's msg is added to the toast
			// only when a reply exists.
			if(tJson==null || !tJson.getBoolean("ret")){
				String info = "";
				if(tJson!=null){
					info = "原因:"+tJson.getString("msg");
				}
				Toast.makeText(context, "保存语音失败."+info, Toast.LENGTH_SHORT).show();
				mListener.onAudioSended(false,(tJson!=null?tJson.getString("msg"):null),null,0);
				return;
			}
			// The local file is copied under the server audio_id; a false result is only logged
			// and does not stop the success path.
			boolean bRet = audioUtil.cpFile(mAudioRecorder.path, tJson.getString("audio_id"));

			MyLog.d(tag,"cp record file to net_dir! bRet:"+bRet);

			// The listener receives the server's msg, audio_id and xlen; the red dot then marks
			// the recorder button as holding a saved recording.
			mListener.onAudioSended(true,tJson.getString("msg"),tJson.getString("audio_id"),tJson.getLong("xlen"));
			redIco.setVisibility(View.VISIBLE);
			audio_id = tJson.getString("audio_id");
			xlen = tJson.getLong("xlen");
			if(mAudioPlay != null){
				mAudioPlay.setAudioInfo(tJson.getString("audio_id"), tJson.getLong("xlen"));
			}
		}catch(Exception ex){
			MyLog.d(tag,ex!=null?ex.getLocalizedMessage():"null");
			Toast.makeText(context, "保存语音失败！", Toast.LENGTH_SHORT).show();
			mListener.onAudioSended(false,"保存语音失败，发生异常。",null,0);
		}
	}
	/**
	 * "0" means no saved recording. A real id makes the recorder button open playback, and the
	 * re-record button sets it to null.
	 */
	public String audio_id="0";
	/**
	 * Recording length reported by the server in the xlen field of the upload reply; reset to 0 on
	 * re-record.
	 */
	public long xlen = 0;
	//========================
	public static interface AudioRecordLayoutListener{  //录音动作接口
		/**
		 * Called at the start of recordNow, before a new AudioRecorder is created.
		 */
		public void onPreRecord();
		/**
		 * 录音动作完成时回调
		 * @param bFlag , 录音文件有效时为true,否则为false
		 * @param msg
		 * @param len ,  录音长度
		 * @param path，录音文件路径
		 * @return 为true时不再上传录音
		 */
		public boolean onRecordCompleted(boolean bFlag,String msg,long len,String path);

		/**
		 * 录音发送服务器之后调用
		 * @param bFlag  发送动作是否成功
		 * @param msg
		 * @param audio_id  录音发送到服务器后生成的音频ID
		 * @param len  录音文件长度，毫秒数
		 */
		public void onAudioSended(boolean bFlag,String msg,String audio_id,long len);
	}

	/**
	 * Fallback listener that only logs; it lets the upload go ahead whenever the recording is
	 * reported as valid.
	 */
	AudioRecordLayoutListener defaultListener = new AudioRecordLayoutListener(){

		@Override
		public void onPreRecord() {

		}

		@Override
		public boolean onRecordCompleted(boolean bFlag, String msg, long len,
		                                 String path) {
			MyLog.d(tag, "bFlag:"+bFlag+" msg:"+msg+" len:"+len+" path:"+path);
			// Returning true stops the upload, so only a recording flagged invalid is not sent.
			return !bFlag;
		}

		@Override
		public void onAudioSended(boolean bFlag, String msg, String audio_id,
		                          long len) {
			MyLog.d(tag, "bFlag:"+bFlag+" msg:"+msg+" audio_id:"+audio_id);
		}
	};

	/**
	 * Passing null restores defaultListener, so mListener never becomes null.
	 */
	public void setListener(AudioRecordLayoutListener listener){
		if(listener==null){
			mListener = defaultListener;
		}else {
			mListener = listener;
		}
	}

	/**
	 * The latest audio upload reply, written by the upload callback and read by
	 * dealSendAudioMsgRet; a newer reply replaces an unread one.
	 */
	JSONObject retJson         = null;
	String     msg             =null;
	boolean bSending =false;
	/**
	 * Created on the thread that builds this view, so posted runnables run there.
	 */
	final Handler updateUiHandler  = new Handler();

	/**
	 * Posted once per upload reply, so dealSendAudioMsgRet runs on updateUiHandler's thread.
	 */
	final Runnable mSendAudioResults = new Runnable(){
		public void run(){
			dealSendAudioMsgRet();
		}
	};


	/**
	 * 显示表情初始化
	 */
	public void initEmoji() {
		// Builds six emoji pages with the same layout; five pages hold 20 emoji and the last holds
		// 7, and each id array ends with del_emoji as the delete cell.
		mPager = (ViewPager) findViewById(R.id.vp);
		mListViews = new ArrayList<View>();
		LayoutInflater mg = LayoutInflater.from(context);

		// 进行数据填充的地方
		View view1 = mg.inflate(R.layout.emjo_tab1, null);
		gridView1 = (GridView) view1.findViewById(R.id.grid_tab1);
		// Page 1 holds f000 to f019 plus the delete cell, 21 items in all.
		gridView1.setAdapter(new EmojiGridAdapter(context, new int[] { R.drawable.f000, R.drawable.f001, R.drawable.f002,
				R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008,
				R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014,
				R.drawable.f015, R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019,
				R.drawable.del_emoji}));
		gridView1.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The click position is compared with the index of the last child view; when they
				// match the delete cell was hit, and one DEL key press is simulated.
				if (gridView1.getChildCount() - 1 == arg2) {
					// 删除
					delContent(content);
				} else {
					// The adapter stored the drawable resource id as the cell's tag, which is read
					// back here.
					int resId = (Integer) arg1.getTag();
					String str = context.getResources().getString(resId);
					// The resource's string value is cut after its last slash and .png is removed,
					// so a value ending in /f000.png is inserted as [f000].
					str = "[" + str.substring(str.lastIndexOf("/") + 1).replace(".png", "") + "]";
					Log.e("str", str);
					insertEditTextVal(str);
				}
			}
		});

		// 进行数据填充的地方
		View view2 = mg.inflate(R.layout.emjo_tab1, null);
		gridView2 = (GridView) view2.findViewById(R.id.grid_tab1);
		gridView2.setAdapter(new EmojiGridAdapter(context, new int[] { R.drawable.f020, R.drawable.f021, R.drawable.f022,
				R.drawable.f023, R.drawable.f024, R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028,
				R.drawable.f029, R.drawable.f030, R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034,
				R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039,
				R.drawable.del_emoji}));
		gridView2.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						if (gridView2.getChildCount() - 1 == arg2) {
							// 删除
							delContent(content);
						} else {
							int resId = (Integer) arg1.getTag();
							String str = context.getResources().getString(resId);
							str = "[" + str.substring(str.lastIndexOf("/") + 1).replace(".png", "") + "]";
							Log.e("str", str);
							insertEditTextVal(str);
						}
					}
				});

		// 进行数据填充的地方
		View view3 = mg.inflate(R.layout.emjo_tab1, null);
		gridView3 = (GridView) view3.findViewById(R.id.grid_tab1);
		gridView3.setAdapter(new EmojiGridAdapter(context, new int[] { R.drawable.f040, R.drawable.f041, R.drawable.f042,
				R.drawable.f043, R.drawable.f044, R.drawable.f045, R.drawable.f046, R.drawable.f047, R.drawable.f048,
				R.drawable.f049, R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054,
				R.drawable.f055, R.drawable.f056, R.drawable.f057, R.drawable.f058, R.drawable.f059,
				R.drawable.del_emoji}));
		gridView3.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						if (gridView3.getChildCount() - 1 == arg2) {
							// 删除
							delContent(content);
						} else {
							int resId = (Integer) arg1.getTag();
							String str = context.getResources().getString(resId);
							str = "[" + str.substring(str.lastIndexOf("/") + 1).replace(".png", "") + "]";
							Log.e("str", str);
							insertEditTextVal(str);
						}
					}
				});

		// 进行数据填充的地方
		View view4 = mg.inflate(R.layout.emjo_tab1, null);
		gridView4 = (GridView) view4.findViewById(R.id.grid_tab1);
		gridView4.setAdapter(new EmojiGridAdapter(context, new int[] { R.drawable.f060, R.drawable.f061, R.drawable.f062,
				R.drawable.f063, R.drawable.f064, R.drawable.f065, R.drawable.f066, R.drawable.f067, R.drawable.f068,
				R.drawable.f069, R.drawable.f070, R.drawable.f071, R.drawable.f072, R.drawable.f073, R.drawable.f074,
				R.drawable.f075, R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079,
				R.drawable.del_emoji}));
		gridView4.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						if (gridView4.getChildCount() - 1 == arg2) {
							// 删除
							delContent(content);
						} else {
							int resId = (Integer) arg1.getTag();
							String str = context.getResources().getString(resId);
							str = "[" + str.substring(str.lastIndexOf("/") + 1).replace(".png", "") + "]";
							Log.e("str", str);
							insertEditTextVal(str);
						}
					}
				});

		// 进行数据填充的地方
		View view5 = mg.inflate(R.layout.emjo_tab1, null);
		gridView5 = (GridView) view5.findViewById(R.id.grid_tab1);
		gridView5.setAdapter(new EmojiGridAdapter(context, new int[] { R.drawable.f080, R.drawable.f081, R.drawable.f082,
				R.drawable.f083, R.drawable.f084, R.drawable.f085, R.drawable.f086, R.drawable.f087, R.drawable.f088,
				R.drawable.f089, R.drawable.f090, R.drawable.f091, R.drawable.f092, R.drawable.f093, R.drawable.f094,
				R.drawable.f095, R.drawable.f096, R.drawable.f097, R.drawable.f098, R.drawable.f099,
				R.drawable.del_emoji}));
		gridView5.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						if (gridView5.getChildCount() - 1 == arg2) {
							// 删除
							delContent(content);
						} else {
							int resId = (Integer) arg1.getTag();
							String str = context.getResources().getString(resId);
							str = "[" + str.substring(str.lastIndexOf("/") + 1).replace(".png", "") + "]";
							Log.e("str", str);
							insertEditTextVal(str);
						}
					}
				});

		// 进行数据填充的地方
		View view6 = mg.inflate(R.layout.emjo_tab1, null);
		gridView6 = (GridView) view6.findViewById(R.id.grid_tab1);
		// The last page has seven emoji, f100 to f106, plus the delete cell.
		gridView6.setAdapter(new EmojiGridAdapter(context, new int[] { R.drawable.f100, R.drawable.f101, R.drawable.f102,
				R.drawable.f103, R.drawable.f104, R.drawable.f105, R.drawable.f106,
				R.drawable.del_emoji}));
		gridView6.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						if (gridView6.getChildCount() - 1 == arg2) {
							// 删除
							delContent(content);
						} else {
							int resId = (Integer) arg1.getTag();
							String str = context.getResources().getString(resId);
							str = "[" + str.substring(str.lastIndexOf("/") + 1).replace(".png", "") + "]";
							Log.e("str", str);
							insertEditTextVal(str);
						}
					}
				});

		// Transparent selectors hide the grid's default press highlight.
		gridView1.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView2.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView3.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView4.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView5.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView6.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mListViews.add(view1);
		mListViews.add(view2);
		mListViews.add(view3);
		mListViews.add(view4);
		mListViews.add(view5);
		mListViews.add(view6);
		// 设置填充ViewPager页面的适配器
		mPager.setAdapter(new MyPagerAdapter(mListViews));
		// Pages and dots are matched by index, so the six pages need the six dots below.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// 打点 初始化
		dots = new ArrayList<View>();
		// Dots v_dot0 to v_dot5 mark the six emoji pages; the page listener swaps their
		// backgrounds.
		dots.add(findViewById(R.id.v_dot0));
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
		dots.add(findViewById(R.id.v_dot5));
	}

	/**
	 * ViewPager适配器
	 *
	 */
	class MyPagerAdapter extends PagerAdapter {
		/**
		 * The same View objects are kept for the adapter's lifetime, so every page is reused
		 * rather than rebuilt when it is added again.
		 */
		private List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * Removes the page view at that position from the pager when the pager discards it.
		 */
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

		/**
		 * Adds the page view at child index 0 and returns the view itself as the page key.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		/**
		 * Because instantiateItem returns the page view as its key, identity comparison is enough.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		/**
		 * No state is saved, so the pager restores no page data of its own.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}

	/**
	 * viewpager附加事件
	 *
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * The page whose dot is currently focused; it starts at 0 for the first page.
		 */
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Moves focus from the old dot to the new one, so exactly one dot shows as focused.
			dots.get(oldPosition).setBackgroundResource(R.drawable.j_dot_normal);
			dots.get(arg0).setBackgroundResource(R.drawable.j_dot_focused);

			oldPosition = arg0;
		}

	}

	/**
	 * Grid adapter over an array of drawable ids; every cell shows one drawable and carries its id
	 * as the view tag for the click handlers.
	 */
	class EmojiGridAdapter extends BaseAdapter {
		private int[]         emojiIds;
		private Context       context;
		private LayoutInflater inflater;

		public EmojiGridAdapter(Context context, int[] emojiIds) {
			this.context = context;
			this.emojiIds = emojiIds;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return emojiIds.length;
		}

		@Override
		public Object getItem(int arg0) {
			return emojiIds[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Reuses the recycled cell when there is one; the image and the tag are reset on every
			// call, so a reused cell never keeps stale data.
			if (arg1 == null) {
				arg1 = inflater.inflate(R.layout.emjo_grid_item, null);
			}
			ImageView imageView = (ImageView) arg1.findViewById(R.id.emjo_item);
			imageView.setBackgroundDrawable(context.getResources().getDrawable(emojiIds[arg0]));
			// The tag is what the click handlers use to build the [name] text.
			arg1.setTag(emojiIds[arg0]);
			return arg1;
		}
	}

	/**
	 * Hides each given panel; a null array does nothing.
	 */
	public void widgetMutualLin(LinearLayout... lin) {
		if (lin != null) {
			for (LinearLayout linearLayout : lin) {
				linearLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * RelativeLayout counterpart of widgetMutualLin, hiding each given layout.
	 */
	public void widgetMutalRe(RelativeLayout... lin) {
		if (lin != null) {
			for (RelativeLayout linearLayout : lin) {
				linearLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets the given toggle buttons to true, the closed state, so their next click opens their
	 * panel.
	 */
	public void ImagerBtn(ImageButton... imgBtn) {
		boolean f = true;
		if (imgBtn != null) {
			for (ImageButton ib : imgBtn) {
				ib.setTag(f);
			}
		}
	}
	/**
	 * Same reset as ImagerBtn for text views.
	 */
	public void TextViewBtn(TextView... imgBtn) {
		boolean f = true;
		if (imgBtn != null) {
			for (TextView ib : imgBtn) {
				ib.setTag(f);
			}
		}
	}

	/**
	 * Runs when the text box is touched: it hides every panel except the picture strip and marks
	 * both toggles closed, so the keyboard does not share the screen with a tool panel.
	 */
	public void sethWidget(){
		widgetMutualLin(palyReLayout, recorderLayout, widgetLayout, emojiLayout,drawingLayout);
		boolean f = true;
		recorderImgBtn.setTag(f);
		addButton.setTag(f);
	}

	/**
	 * Background dialog callback: iPos selects the board's background, and the area behind the
	 * board then shows the board's current background drawable.
	 */
	@Override
	public void setBgColor(int iPos, int rid) {
		paintBoardView.setBgColor(iPos);
		View paintBgView = (View) findViewById(R.id.paint_bg_area);
		paintBgView.setBackgroundResource(paintBoardView.getNowBackColorRid());
	}
}
