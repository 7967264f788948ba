/*
 * Runs a one-to-one chat screen. It loads the conversation with the friend named in the launch
 * intent from the server, shows it in a list, and posts new text messages, reloading the whole
 * list after each successful send. Below the input sit several panels: voice recorder, playback
 * bar, extras, emoji pager and drawing tools. They are kept mutually exclusive by hiding the
 * others through widgetMutualLin and by resetting their toggle buttons' Boolean tags. A long press
 * starts the recorder and a RecorderTimeThread, whose once-per-second messages reach handlerUI on
 * the main thread; releasing the button stops both and shows the playback bar.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.adapter.EmojiGridAdapter;
import com.eltevio.seldefen.adapter.UserMsgAdapter;
import com.eltevio.seldefen.audio.AudioPlay;
import com.eltevio.seldefen.audio.AudioRecorder;
import com.eltevio.seldefen.audio.RecorderUTIL;
import com.eltevio.seldefen.emoji.EmojiParser;
import com.eltevio.seldefen.entity.UserMsgInfo;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.AudioPlayLayout;
import com.eltevio.seldefen.widget.PaintBoardDialog;
import com.eltevio.seldefen.widget.PaintBoardLayout.PaintBoardLisenter;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;

import selnotia.seldefen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll and item-click listener in initViews, and as the paint
 * board's listener in showTuyaDialog.
 */
public class FriendMsgActivity extends Activity implements OnScrollListener,
		OnItemClickListener, PaintBoardLisenter {

	private ImageButton showHideBtn;
	/**
	 * recorderImgBtn and addButton carry a Boolean view tag: true means the next click opens the
	 * button's panel, false means it closes it. ImagerBtn sets tags back to true when another
	 * panel takes over.
	 */
	private ImageButton recorderImgBtn, addButton, faceBtn, picBtn, cameraBtn,
			hbBtn;
	private Button sendBtn;
	private ListView listView;
	private EditText msgText;
	private TextView refreshBtn;
	private TextView friendMsgTitle, recorderTime, playRecoBtn,completeBtn;
	private RelativeLayout recoLayout;
	private LinearLayout recorderLayout, fpchLayout, faceLayout, emojiLayout,
			widgetLayout, palyReLayout,drawingLayout;
	// 画板布局控件
	private ImageButton dwSaveBtn, dwClearBtn, dwBrushBtn, dwScreenBtn,
			dwPaintBtn, dwRepealBtn, dwRecoverBtn, dwUploadingBtn;
	private AudioPlayLayout audioPlay;

	/**
	 * Friend's uid from the launch intent. It is the to_uid of each request, and getMsgs compares
	 * it with each message's uid to tell the friend's messages apart.
	 */
	private String fromUid;
	private String fromName;
	/**
	 * uid and s_udid are both filled from the same preference value in onCreate.
	 */
	private String uid;
	private String sessionId;
	private String s_udid;
	/**
	 * Seconds elapsed in the current recording. RecorderTimeThread resets it to 0 and increments
	 * it, and the main thread reads it for the timer overlay and the playback label.
	 */
	private int time = 0;
	private String audioLRId = "0";
	private String audioLRkind = "wav";
	private long audioLRLen = 0;
	private AudioPlay play;
	private AudioRecorder mAudioRecorder = null;
	private RecorderTimeThread recorderTimeThread;
	private ViewPager mPager;// 页卡内容
	private List<View> mListViews; // Tab页面列表
	/**
	 * Six level bars that handlerUI animates while a recording runs.
	 */
	private ImageView voice1, voice2, voice3, voice4, voice5, voice6;
	private ImageButton JVoiceSS;
	long lastRecordTime = 0, nowSendTime = 0;
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	PaintBoardDialog tuyaDialog = null;

	/**
	 * Replaced with a new list at the start of each getMsgs call, then handed to a fresh
	 * UserMsgAdapter when the response arrives.
	 */
	LinkedList<UserMsgInfo> msgList = null;
	UserMsgAdapter msgAdapter = null;
	/**
	 * Paging counters; reInitPos puts pno and last_item_cnt back to 0 before every reload.
	 */
	int pno = 0, page_len = 10, last_item_cnt = 0;

	/**
	 * Indicator dots, one per emoji page, in the same order as mListViews.
	 */
	private List<View> dots;

	/**
	 * Initial values for the toggle tags, where true means the panel is closed.
	 */
	private boolean f1 = true, f2 = true, f3 = true, f4 = true;

	/**
	 * Animation phase from 0 to 3, advanced together with time once per second by
	 * RecorderTimeThread.
	 */
	int uiTime = 0;
	/**
	 * Created as an activity field on the main thread, so handleMessage runs there and may touch
	 * views even though the messages are sent from RecorderTimeThread.
	 */
	Handler handlerUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 11 arrives once per second while recording. It shows the timer overlay and
			// the seconds count, e.g. a time of 7 is shown as 7".
			case 11:
				recoLayout.setVisibility(View.VISIBLE);
				recorderTime.setText(time + "\"");
				// Phase 0 restores every bar to its base image. Phases 1, 2 and 3 then switch
				// voice3/voice4, voice2/voice5 and voice1/voice6 in turn to their alternate
				// images, so one cycle lasts four seconds.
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

	RecorderUTIL recorder;
	/**
	 * Camera output folder, computed once, when the class loads, from the external storage root.
	 */
	private static final String IMAGE_DIR = Environment
			.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
	/**
	 * File name of the last camera capture. It is kept so onActivityResult can rebuild the path,
	 * because the capture intent writes to the file given in EXTRA_OUTPUT.
	 */
	String rukouImg;
	/**
	 * Turns bracketed emoji codes in the input text into images; setEdit uses it.
	 */
	EmojiParser emojiParser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_msg);

		SharedPrefUtils prefUtils = SharedPrefUtils.getInstance();
		Intent intent = this.getIntent();
		// The launching intent supplies nick for the title and from_uid for every request.
		this.fromName = intent.getStringExtra("nick");
		this.fromUid = intent.getStringExtra("from_uid");
		this.uid = prefUtils.getsUdid();
		this.sessionId = prefUtils.getsId();
		this.s_udid = prefUtils.getsUdid();
		emojiParser = new EmojiParser(FriendMsgActivity.this);

		recorder = new RecorderUTIL(FriendMsgActivity.this);
		// Configures the recorder before any long press can call recordNow.
		recorder.setInitInfo("149165", "", null);

		// initViews already calls initVoiceWidget before wiring the panels. This second call looks
		// up the same views again and registers the voice listeners once more.
		this.initViews();

		initVoiceWidget();

	}

	/**
	 * Looks up the views and hides every bottom panel so the screen starts with none open. It then
	 * wires the toggles, starts the first load and calls the other init methods. The toggle
	 * handlers use recoLayout, recorderTime, the voice images and playRecoBtn, which those later
	 * calls assign, so everything must be set up before the first click.
	 */
	protected void initViews() {

		palyReLayout = (LinearLayout) this.findViewById(R.id.play_re_layout);
		palyReLayout.setVisibility(View.GONE);
		recorderLayout = (LinearLayout) this
				.findViewById(R.id.recorder_layout);
		recorderLayout.setVisibility(View.GONE);
		widgetLayout = (LinearLayout) this.findViewById(R.id.widget_layout);
		widgetLayout.setVisibility(View.GONE);
		emojiLayout = (LinearLayout) this.findViewById(R.id.emoji_layout);
		emojiLayout.setVisibility(View.GONE);
		drawingLayout = (LinearLayout) this.findViewById(R.id.dw_layout);
		drawingLayout.setVisibility(View.GONE);

		recorderImgBtn = (ImageButton) this.findViewById(R.id.audio_record);
		recorderImgBtn.setTag(f1);
		recorderImgBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the recorder panel clears the timer overlay and resets the bars. It
				// hides the playback, extras, emoji and drawing panels and marks the add and play
				// buttons as reset. The tag is then flipped: with tag true the panel opens and the
				// tag becomes false, so the next click hides the panel and the tag returns to
				// true.
				boolean f = (Boolean) v.getTag();
				if (f) {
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
				recorderImgBtn.setTag(!f);
			}
		});
		addButton = (ImageButton) this.findViewById(R.id.addBtn);
		addButton.setTag(f2);
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle pattern for the extras panel; here the recorder, playback, emoji and
				// drawing panels are the ones closed.
				boolean f = (Boolean) v.getTag();
				if (f) {
					recoLayout.setVisibility(View.GONE);
					recorderTime.setText("");
					widgetMutualLin(palyReLayout, recorderLayout, emojiLayout,drawingLayout);
					ImagerBtn(recorderImgBtn);
					TextViewBtn(playRecoBtn);
					widgetLayout.setVisibility(View.VISIBLE);
				} else {
					widgetLayout.setVisibility(View.GONE);
				}
				addButton.setTag(!f);
			}
		});

		friendMsgTitle = (TextView) this.findViewById(R.id.friend_msg_title);
		friendMsgTitle.setText("与 " + this.fromName + " 聊天");

		refreshBtn = (TextView) this.findViewById(R.id.msg_refresh);
		refreshBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops the current list state and loads the conversation again from the start.
				refreshInfo();
			}
		});

		listView = (ListView) this.findViewById(R.id.msg_list);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		loading = (LinearLayout) this.findViewById(R.id.loading);
		loadText = (TextView) this.findViewById(R.id.loadText);
		// The loading view stays visible until getMsgs gets a response that parses.
		loading.setVisibility(View.VISIBLE);

		this.msgText = (EditText) this.findViewById(R.id.msg_text);
		this.sendBtn = (Button) this.findViewById(R.id.sendBtn);
		this.sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendInfo(msgText.getText().toString());
			}
		});

		// Resets the paging state before the first load, the same sequence refreshInfo uses.
		reInitPos();
		getMsgs();

		initVoiceWidget();
		playRecorder();
		initWidget();
		initEmoji();
		initDrawing();

	}
	//录音按钮与录音时长界面
	public void initVoiceWidget() {

		// Binds the timer overlay and the bars, which start hidden, and the hold-to-record button.
		recorderTime = (TextView) this.findViewById(R.id.record_time_text);
		recorderTime.setText("");
		recoLayout = (RelativeLayout) this.findViewById(R.id.record_time);
		recoLayout.setVisibility(View.GONE);

		voice1 = (ImageView) this.findViewById(R.id.voice_img1);
		voice2 = (ImageView) this.findViewById(R.id.voice_img2);
		voice3 = (ImageView) this.findViewById(R.id.voice_img3);
		voice4 = (ImageView) this.findViewById(R.id.voice_img4);
		voice5 = (ImageView) this.findViewById(R.id.voice_img5);
		voice6 = (ImageView) this.findViewById(R.id.voice_img6);

		JVoiceSS = (ImageButton) this.findViewById(R.id.j_voice_ss);
		// A long press starts recording and a new timer thread. Returning false does not mark the
		// long press as consumed.
		JVoiceSS.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Log.e("JVoiceSS", "JVoiceSS长按时间");
				recorder.recordNow();
				recorderTimeThread = new RecorderTimeThread();
				recorderTimeThread.start();
				return false;
			}
		});
		// The touch listener handles the release that ends the recording. It returns false, so the
		// button's own long-press detection still receives the events.
		JVoiceSS.setOnTouchListener(imageButtonTouchListener);
	}

	/**
	 * On release or cancel it stops the recorder and the timer thread, if the long press had
	 * started one. It closes the recorder, extras and emoji panels and marks the add and recorder
	 * buttons closed. It then shows the playback bar labelled with the recorded seconds.
	 */
	private OnTouchListener imageButtonTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//按住事件
				Log.e("按住事件", "按住事件");
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// 停止录音
				recorder.stopRecor();
				Log.e("JVoiceSS", "JVoiceSS松开事件");
				// 短按时未开始计时
				if (recorderTimeThread != null) {
					recorderTimeThread.close();
					recorderTimeThread = null;
				}
				widgetMutualLin(recorderLayout, widgetLayout, emojiLayout);
				ImagerBtn(addButton, recorderImgBtn);
				playRecoBtn.setText(time + "\"");
				palyReLayout.setVisibility(View.VISIBLE);
				Log.e("播放文件：", recorder.path);
				break;
			}
			return false;
		}
	};

	/**
	 * Counts recording time on a background thread: it posts message 11, sleeps one second, then
	 * increments time and uiTime, until close clears isRun. Trace: posts go out with time/phase
	 * 0/0, 1/1, 2/2 and 3/3; then uiTime reaches 4 and wraps to 0 before the fifth post, which has
	 * time 4.
	 */
	class RecorderTimeThread extends Thread {
		private boolean isRun = true;

		@Override
		public void run() {
			// Each new thread restarts the count, so every long press begins at 0 seconds.
			time = 0;
			uiTime = 0;
			while (isRun) {

				if (uiTime == 4) {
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

		/**
		 * The loop sees the cleared flag only after its current one-second sleep and one more
		 * increment of time and uiTime.
		 */
		public void close() {
			isRun = false;
		}
	}

	/**
	 * Sets up the playback bar. The play button's tag flips on every click, and playback starts
	 * only when the tag was true, so clicks alternate between playing recorder.path and doing
	 * nothing. TextViewBtn sets the tag back to true.
	 */
	public void playRecorder() {
		boolean f = true;
		playRecoBtn = (TextView) this.findViewById(R.id.play_recorder_btn);
		playRecoBtn.setTag(f);
		playRecoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean f = (Boolean) v.getTag();
				if (f) {
					// The player is created on first use and reused afterwards.
					if (play == null) play = new AudioPlay(FriendMsgActivity.this);
					play.play(recorder.path);
				}
				playRecoBtn.setTag(!f);
				Toast.makeText(FriendMsgActivity.this, "播放", Toast.LENGTH_SHORT)
						.show();
			}
		});

		// The re-record button repeats the recorder button's toggle, using recorderImgBtn's tag.
		// After a release, ImagerBtn has set that tag to true, so a click reopens the recorder
		// panel and hides the playback bar.
		completeBtn = (TextView) this.findViewById(R.id.rerecording_btn);
		completeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean f = (Boolean) recorderImgBtn.getTag();
				if (f) {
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
				recorderImgBtn.setTag(!f);
				Toast.makeText(FriendMsgActivity.this, "重录", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * The face and drawing buttons each hide the other panels and show their own without a toggle
	 * tag, and reset the recorder and add buttons to closed. The picture and camera buttons start
	 * the image chooser and capture flows.
	 */
	public void initWidget() {
		faceBtn = (ImageButton) this.findViewById(R.id.face_btn);
		faceBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				widgetMutualLin(palyReLayout, recorderLayout, widgetLayout,
						drawingLayout);
				ImagerBtn(recorderImgBtn, addButton);
				emojiLayout.setVisibility(View.VISIBLE);
			}
		});

		picBtn = (ImageButton) this.findViewById(R.id.pic_btn);
		picBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				picOnClick();
			}
		});

		cameraBtn = (ImageButton) this.findViewById(R.id.camera_btn);
		cameraBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				camerOnClick();
			}
		});

		hbBtn = (ImageButton) this.findViewById(R.id.hb_btn);
		hbBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				widgetMutualLin(palyReLayout, recorderLayout, widgetLayout,
						emojiLayout);
				ImagerBtn(recorderImgBtn, addButton);
				drawingLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	//表情
	public void initEmoji() {
		// Builds six emoji pages from the same layout. The first five hold twenty icons each and
		// the sixth holds seven, every page ending with the del_emoji cell; the pages are paired
		// with six dots.
		mPager = (ViewPager) this.findViewById(R.id.vp);
		mListViews = new ArrayList<View>();
		View lay1 = getLayoutInflater().inflate(R.layout.emjo_tab1, null);
		final GridView gridView1 = (GridView) lay1.findViewById(R.id.grid_tab1);
		EmojiGridAdapter adapter1 = new EmojiGridAdapter(this, new int[] {
				R.drawable.f000, R.drawable.f001, R.drawable.f002,
				R.drawable.f003, R.drawable.f004, R.drawable.f005,
				R.drawable.f006, R.drawable.f007, R.drawable.f008,
				R.drawable.f009, R.drawable.f010, R.drawable.f011,
				R.drawable.f012, R.drawable.f013, R.drawable.f014,
				R.drawable.f015, R.drawable.f016, R.drawable.f017,
				R.drawable.f018, R.drawable.f019, R.drawable.del_emoji });
		gridView1.setAdapter(adapter1);
		gridView1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position is compared with the last child index, so the trailing
				// del_emoji cell only shows a toast. For other cells the tag is read as a resource
				// id, and the text returned for it is cut between its last '/' and last '.'. A
				// value such as res/drawable/f012.png gives f012, and [f012] is appended to the
				// current input before setEdit renders it.
				if (gridView1.getChildCount() - 1 != arg2) {
					String str = getString((Integer) arg1.getTag());
					str = str.substring(str.lastIndexOf("/") + 1,
							str.lastIndexOf("."));
					str = msgText.getText().toString() + "[" + str + "]";
					setEdit(str);
				} else {
					Toast.makeText(FriendMsgActivity.this, "删除内容",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View lay2 = getLayoutInflater().inflate(R.layout.emjo_tab1, null);
		final GridView gridView2 = (GridView) lay2.findViewById(R.id.grid_tab1);
		EmojiGridAdapter adapter2 = new EmojiGridAdapter(this, new int[] {
				R.drawable.f020, R.drawable.f021, R.drawable.f022,
				R.drawable.f023, R.drawable.f024, R.drawable.f025,
				R.drawable.f026, R.drawable.f027, R.drawable.f028,
				R.drawable.f029, R.drawable.f030, R.drawable.f031,
				R.drawable.f032, R.drawable.f033, R.drawable.f034,
				R.drawable.f035, R.drawable.f036, R.drawable.f037,
				R.drawable.f038, R.drawable.f039, R.drawable.del_emoji });
		gridView2.setAdapter(adapter2);
		gridView2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same handling as the first page, for the second set of icons.
				if (gridView2.getChildCount() - 1 != arg2) {
					String str = getString((Integer) arg1.getTag());
					str = str.substring(str.lastIndexOf("/") + 1,
							str.lastIndexOf("."));
					str = msgText.getText().toString() + "[" + str + "]";
					setEdit(str);
				} else {
					Toast.makeText(FriendMsgActivity.this, "删除内容",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View lay3 = getLayoutInflater().inflate(R.layout.emjo_tab1, null);
		final GridView gridView3 = (GridView) lay3.findViewById(R.id.grid_tab1);
		EmojiGridAdapter adapter3 = new EmojiGridAdapter(this, new int[] {
				R.drawable.f040, R.drawable.f041, R.drawable.f042,
				R.drawable.f043, R.drawable.f044, R.drawable.f045,
				R.drawable.f046, R.drawable.f047, R.drawable.f048,
				R.drawable.f049, R.drawable.f050, R.drawable.f051,
				R.drawable.f052, R.drawable.f053, R.drawable.f054,
				R.drawable.f055, R.drawable.f056, R.drawable.f057,
				R.drawable.f058, R.drawable.f059, R.drawable.del_emoji });
		gridView3.setAdapter(adapter3);
		gridView3.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same handling as the first page, for the third set of icons.
				if (gridView3.getChildCount() - 1 != arg2) {
					String str = getString((Integer) arg1.getTag());
					str = str.substring(str.lastIndexOf("/") + 1,
							str.lastIndexOf("."));
					str = msgText.getText().toString() + "[" + str + "]";
					setEdit(str);
				} else {
					Toast.makeText(FriendMsgActivity.this, "删除内容",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View lay4 = getLayoutInflater().inflate(R.layout.emjo_tab1, null);
		final GridView gridView4 = (GridView) lay4.findViewById(R.id.grid_tab1);
		EmojiGridAdapter adapter4 = new EmojiGridAdapter(this, new int[] {
				R.drawable.f060, R.drawable.f061, R.drawable.f062,
				R.drawable.f063, R.drawable.f064, R.drawable.f065,
				R.drawable.f066, R.drawable.f067, R.drawable.f068,
				R.drawable.f069, R.drawable.f070, R.drawable.f071,
				R.drawable.f072, R.drawable.f073, R.drawable.f074,
				R.drawable.f075, R.drawable.f076, R.drawable.f077,
				R.drawable.f078, R.drawable.f079, R.drawable.del_emoji });
		gridView4.setAdapter(adapter4);
		gridView4.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same handling as the first page, for the fourth set of icons.
				if (gridView4.getChildCount() - 1 != arg2) {
					String str = getString((Integer) arg1.getTag());
					str = str.substring(str.lastIndexOf("/") + 1,
							str.lastIndexOf("."));
					str = msgText.getText().toString() + "[" + str + "]";
					setEdit(str);
				} else {
					Toast.makeText(FriendMsgActivity.this, "删除内容",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View lay5 = getLayoutInflater().inflate(R.layout.emjo_tab1, null);
		final GridView gridView5 = (GridView) lay5.findViewById(R.id.grid_tab1);
		EmojiGridAdapter adapter5 = new EmojiGridAdapter(this, new int[] {
				R.drawable.f080, R.drawable.f081, R.drawable.f082,
				R.drawable.f083, R.drawable.f084, R.drawable.f085,
				R.drawable.f086, R.drawable.f087, R.drawable.f088,
				R.drawable.f089, R.drawable.f090, R.drawable.f091,
				R.drawable.f092, R.drawable.f093, R.drawable.f094,
				R.drawable.f095, R.drawable.f096, R.drawable.f097,
				R.drawable.f098, R.drawable.f099, R.drawable.del_emoji });
		gridView5.setAdapter(adapter5);
		gridView5.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same handling as the first page, for the fifth set of icons.
				if (gridView5.getChildCount() - 1 != arg2) {
					String str = getString((Integer) arg1.getTag());
					str = str.substring(str.lastIndexOf("/") + 1,
							str.lastIndexOf("."));
					str = msgText.getText().toString() + "[" + str + "]";
					setEdit(str);
				} else {
					Toast.makeText(FriendMsgActivity.this, "删除内容",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View lay6 = getLayoutInflater().inflate(R.layout.emjo_tab1, null);
		final GridView gridView6 = (GridView) lay6.findViewById(R.id.grid_tab1);
		EmojiGridAdapter adapter6 = new EmojiGridAdapter(this, new int[] {
				R.drawable.f100, R.drawable.f101, R.drawable.f102,
				R.drawable.f103, R.drawable.f104, R.drawable.f105,
				R.drawable.f106, R.drawable.del_emoji });
		gridView6.setAdapter(adapter6);
		gridView6.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same handling for the short last page, where del_emoji follows seven icons.
				if (gridView6.getChildCount() - 1 != arg2) {
					String str = getString((Integer) arg1.getTag());
					str = str.substring(str.lastIndexOf("/") + 1,
							str.lastIndexOf("."));
					str = msgText.getText().toString() + "[" + str + "]";
					setEdit(str);
				} else {
					Toast.makeText(FriendMsgActivity.this, "删除内容",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		mListViews.add(lay1);
		mListViews.add(lay2);
		mListViews.add(lay3);
		mListViews.add(lay4);
		mListViews.add(lay5);
		mListViews.add(lay6);
		// Pages are passed in as prebuilt views, so the adapter never inflates anything.
		mPager.setAdapter(new MyPagerAdapter(mListViews));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Dot order must match page order, because MyOnPageChangeListener indexes both by page
		// position.
		dots = new ArrayList<View>();
		dots.add(findViewById(R.id.v_dot0));
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
		dots.add(findViewById(R.id.v_dot5));

	}
	//画板布局
	public void initDrawing(){
		dwSaveBtn = (ImageButton) this.findViewById(R.id.dw_save_btn);
		dwSaveBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(FriendMsgActivity.this, "保存", Toast.LENGTH_SHORT).show();
			}
		});
		dwClearBtn = (ImageButton) this.findViewById(R.id.dw_clear_btn);
		dwClearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(FriendMsgActivity.this, "清除", Toast.LENGTH_SHORT).show();
			}
		});
		dwBrushBtn = (ImageButton) this.findViewById(R.id.dw_brush_btn);
		dwBrushBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(FriendMsgActivity.this, "画板", Toast.LENGTH_SHORT).show();
			}
		});
		dwScreenBtn = (ImageButton) this.findViewById(R.id.dw_full_screen_btn);
		dwScreenBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(FriendMsgActivity.this, "全屏", Toast.LENGTH_SHORT).show();
			}
		});
		dwPaintBtn = (ImageButton) this.findViewById(R.id.dw_paint_btn);
		dwPaintBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(FriendMsgActivity.this, "油漆", Toast.LENGTH_SHORT).show();
			}
		});
		dwRepealBtn = (ImageButton) this.findViewById(R.id.dw_repeal_btn);
		dwRepealBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(FriendMsgActivity.this, "撤销", Toast.LENGTH_SHORT).show();
			}
		});
		dwRecoverBtn = (ImageButton) this.findViewById(R.id.dw_recover_btn);
		dwRecoverBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(FriendMsgActivity.this, "恢复", Toast.LENGTH_SHORT).show();
			}
		});
		dwUploadingBtn = (ImageButton) this.findViewById(R.id.dw_uploading_btn);
		dwUploadingBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(FriendMsgActivity.this, "上传", Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	/**
	 * 互斥的LinearLayout
	 */
	public void widgetMutualLin(LinearLayout... layout) {
		// Hides every layout passed in. Callers list all panels except the one they show next,
		// which keeps only one panel open. A null array does nothing, but a null element would
		// throw.
		if (layout != null) {
			for (LinearLayout l : layout) {
				l.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same hiding rule for RelativeLayouts.
	 */
	public void widgetMutalRe(RelativeLayout... layout) {
		if (layout != null) {
			for (RelativeLayout l : layout) {
				l.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 互斥ImageButton的Tag
	 * 
	 * @param button
	 */
	public void ImagerBtn(ImageButton... button) {
		// Sets each given button's tag to true, so its next click opens its panel.
		boolean f1 = true;
		if (button != null) {
			for (ImageButton b : button) {
				b.setTag(f1);
			}
		}
	}

	/**
	 * 互斥的TextView的Tag
	 * 
	 * @param TextViews
	 */
	public void TextViewBtn(TextView... TextViews) {
		// Same for TextViews; for playRecoBtn, a true tag means the next click plays.
		boolean f = true;
		if (TextViews != null) {
			for (TextView texts : TextViews) {
				texts.setTag(f);
			}
		}
	}

	/**
	 * 设置表情图标，edit
	 * 
	 * @param str
	 *            请于getString(R.drawable.f102)搭配使用
	 * 
	 * **/
	public void setEdit(String str) {
		// Converts bracketed codes into emoji through emojiParser and replaces the whole input
		// text. It moves the cursor to the end so further typing appends.
		CharSequence cs = emojiParser.replace(str, 20);
		msgText.setText(cs);
		msgText.setSelection(cs.length());
	}
	
	public void showTuyaDialog() {
		// Gets the paint board dialog from PaintBoardDialog.getIntance, registers this activity
		// for its completion callback, and handles the back key itself.
		tuyaDialog = PaintBoardDialog.getIntance(this);
		tuyaDialog.setLisenter(this);
		tuyaDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean b = false;
				// 只对返回键生效
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					b = true;

					tuyaDialog.recycle();
				}
				return b;
			}
		});
		tuyaDialog.show();
	}
	
	public void sendInfo(String msg) {
		// Null or empty text is rejected before any request; text made only of spaces is still
		// sent.
		if (msg == null || msg.length() == 0) {
			Toast.makeText(this, "发送内容不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String url = UrlApi.getUrl(this, R.string.sns_send_msg);
		WHttpUtils httpUtils = new WHttpUtils();
		WRequestParams params = new WRequestParams();
		// Text messages carry xid 0, xlen 0 and an empty xkind, and s_udid is filled from uid.
		params.addBodyParameter("uid", this.uid, "to_uid", fromUid, "msg", msg,
				"xid", 0, "xlen", 0, "xkind", "", "s_id", this.sessionId,
				"s_udid", this.uid);
		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(WHttpException error, String msg) {
						// String concatenation turns a null failure message into the text null
						// instead of passing null to the toast.
						Toast.makeText(FriendMsgActivity.this, msg + "",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("信息：", responseInfo.result);
						try {
							JSONObject jsonObjs = new JSONObject(
									responseInfo.result);
							// Only a true ret reloads the list and clears the input, so the typed
							// text survives a rejected send. A reply that is not JSON or lacks ret
							// throws JSONException and is only logged.
							if (jsonObjs != null && jsonObjs.getBoolean("ret")) {
								refreshInfo();
								msgText.setText("");
							} else {
								Toast.makeText(FriendMsgActivity.this, "发送失败",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Always reloads from the first message rather than appending to the current list.
	 */
	public void refreshInfo() {
		reInitPos();
		getMsgs();
	}

	private void reInitPos() {
		// Clearing the list and adapter here does not detach the adapter already set on the list
		// view, which keeps showing the old rows until the next load succeeds.
		msgList = null;
		msgAdapter = null;
		pno = 0;
		last_item_cnt = 0;
	}

	// 用户消息
	private void getMsgs() {
		// The list is replaced before the request; nothing is shown from it until onSuccess builds
		// an adapter around it.
		this.msgList = new LinkedList<UserMsgInfo>();
		String url = UrlApi.getUrl(this, R.string.sns_get_msgs);
		WHttpUtils httpUtils = new WHttpUtils();
		WRequestParams params = new WRequestParams();
		// Every load sends begin 0 and plen 50, plus the same session fields as sendInfo.
		params.addBodyParameter("uid", this.uid, "to_uid", fromUid, "xid", 0,
				"xlen", 0, "xkind", "", "s_id", this.sessionId, "s_udid",
				this.uid, "begin", 0, "plen", 50);
		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(WHttpException error, String msg) {
						Toast.makeText(FriendMsgActivity.this, msg + "",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("getMsgs：", responseInfo.result);
						JSONObject jsonObjs = null;
						JSONArray jsonArray = null;
						try {
							jsonObjs = new JSONObject(responseInfo.result);
							// A missing field makes a getX call throw, which aborts the whole
							// parse. The loading view then stays visible and the list view keeps
							// its earlier adapter.
							if (jsonObjs != null && jsonObjs.getBoolean("ret")) {
								jsonArray = jsonObjs.getJSONArray("list");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject json = jsonArray.getJSONObject(i);
									UserMsgInfo userMsg = new UserMsgInfo();
									userMsg.setUid(json.getString("uid"));
									userMsg.setTime(json.getLong("time"));
									userMsg.setTx_id(json.getString("tx_id"));
									userMsg.setMsg_id(json.getString("msg_id"));
									userMsg.setMsg(json.getString("msg"));
									userMsg.setXkind(json.getString("xkind"));
									userMsg.setXid(json.getString("xid"));
									userMsg.setXlen(json.getLong("xlen"));
									// A message counts as the owner's unless its uid equals the
									// friend's uid. A null uid also counts as the owner's.
									userMsg.bIsOwner = (userMsg.getUid() == null || !userMsg
											.getUid().equals(fromUid)) ? true
											: false;
									Log.e("msgInfo.bIsOwner", userMsg.bIsOwner
											+ "");
									// Items are appended in response order.
									FriendMsgActivity.this.msgList.add(userMsg);
								}
								// A new adapter is created on every load instead of updating an
								// existing one.
								FriendMsgActivity.this.msgAdapter = new UserMsgAdapter(
										FriendMsgActivity.this, msgList);
								FriendMsgActivity.this.listView
										.setAdapter(FriendMsgActivity.this.msgAdapter);
								FriendMsgActivity.this.listView
										.setSelection(FriendMsgActivity.this.listView
												.getBottom());
								loading.setVisibility(View.GONE);

							} else {
								// The loading view is hidden on ret false as well, leaving an
								// empty screen rather than a spinner.
								loading.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> view, View arg1, int arg2, long id) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * If a recording is still running, the timer thread is told to stop and the recorder is
	 * stopped. Pending message 11 is then removed, so handlerUI does not update views after
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		if (recorderTimeThread != null) {
			recorderTimeThread.close();
			recorderTimeThread = null;
			recorder.stopRecor();
		}
		handlerUI.removeMessages(11);
		finish();
		super.onDestroy();
	}

	/**
	 * Moves the focused image from the previous dot to the selected one. oldPosition starts at 0,
	 * matching the first page shown.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		private int oldPosition = 0;

		@Override
		public void onPageSelected(int position) {
			dots.get(oldPosition).setBackgroundResource(R.drawable.j_dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.j_dot_focused);
			oldPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

	/**
	 * Serves the six prebuilt emoji pages. instantiateItem adds the stored view at child index 0
	 * and returns that same view as the page key, so isViewFromObject is an identity check;
	 * destroyItem removes it again.
	 */
	class MyPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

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

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across configuration changes.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}
	
	//图库
	public void picOnClick() {
		// Opens any app that returns an image. Request code 2 tells onActivityResult to resolve
		// the returned Uri.
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, 2);
	}
	//相机
	public void camerOnClick() {
		// A millisecond timestamp names the photo, and rukouImg keeps that name for request code
		// 1.
		rukouImg = String.valueOf(System.currentTimeMillis()) + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);// 横拍
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(IMAGE_DIR + "/" + rukouImg)));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored. For request code 1 the path is rebuilt from
		// IMAGE_DIR and rukouImg; for request code 2 the MediaStore DATA column of the returned
		// Uri is read.
		if (resultCode == RESULT_OK) {
			String camPath = null;
			if (requestCode == 1) {
				camPath = IMAGE_DIR + "/" + rukouImg;
			} else if (requestCode == 2) {
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// 查询所选图片在多媒体数据库中的记录
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				// A null cursor ends handling here. After it, an empty cursor, where moveToFirst
				// is false, or a negative column index yields a null path instead of throwing.
				if (cursor == null) {
					return;
				}
				// 获得图片路径所在列的索引
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				// 最后根据索引值获取图片路径
				String path = cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : null;
			}
		}

	}

	boolean checkLogined() {
		return false;
	}

	@Override
	public void onPaintCompleted(boolean isDrawed, String path) {
	}
}
