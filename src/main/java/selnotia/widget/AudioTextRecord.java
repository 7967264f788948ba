/*
 * Combines an editable text field with voice recording, playback of one attached clip, an emoji
 * picker, image upload and a paint-board dialog. init inflates the layout, reads optional styled
 * attributes and wires the listeners, so emoji, uploaded image codes, finished drawings and, when
 * bShowAudioUrl is set, recorded-audio codes all reach the same EditText through
 * insertEditTextVal. The attached clip lives in mAudioId and mPlayTimeMs; the recorder callback,
 * the delete dialog and setContent update it, and getAudioId and getAudioLen read it back.
 * setInitInfo supplies uid and kind to the recorder and chooses which sections are visible.
 */
package selnotia.widget;
import selnotia.fromzjtxpost.AudioRecordLayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eltevio.seldefen.widget.PaintBoardDialog;
import com.eltevio.seldefen.widget.PaintBoardLayout;

import selnotia.emoji.EmojiParser;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.emoji.TextImageParser;
import selnotia.emoji.YYImageParser;
import selnotia.seldefen.R;
import selnotia.util.MyLog;

public class AudioTextRecord extends  LinearLayout implements PaintBoardLayout.PaintBoardLisenter{

	public static String tag = "AudioTextRecord-TAG";

	EditText mEditText = null;
	View textArea = null;
	AudioRecordLayout mAudioRecord = null;
	AudioPlayLayout mAudioPlay = null;
	EmojiInputLayout mEmojiInput = null;
	EmojiParser emojiParser = null;
	ImageUploadWidget imgUploadWidget = null;
	PaintBoardDialog tuyaDialog = null;

	
	/**
	 * May be absent from the inflated layout, so each use checks it for null.
	 */
	View tuyaBtn = null;

	View mDelAudioView = null;
	/**
	 * Wraps the playback view; setContent, the delete dialog and the send callback each recompute
	 * its visibility.
	 */
	View mPlayAudioArea = null;

	Context context = null;

	/**
	 * Null id with length 0 means no clip is attached, which is what the delete dialog sets.
	 */
	String mAudioId = null;
	long   mPlayTimeMs;

	String mText = null;
	String mUid= null;
	String mKind = null;

	/**
	 * bShowPlayArea true keeps the play area visible even when no clip is attached.
	 */
	boolean bShowText = true;
	boolean bShowPlayArea = false;

	/**
	 * Styled attribute 0 sets this and defaults to true when attributes are present; without an
	 * attribute set it stays false.
	 */
	boolean bAutoFixLine = false;
	boolean bShowAudioUrl = false;

	/**
	 * Styled attributes 1 and 2 override these defaults only when an attribute set is given.
	 */
	int MIN_LINE = 6;
	int HINT_LINE = 2;

	/**
	 * Stored together with bShowAudioUrl by setShowAudioUrl.
	 */
	CSShareLayout.CSShareLinsenter shareLisenter = null;


	/**
	 * Argument bundle for setInitInfo(InitParamInfo); the four-argument constructor leaves
	 * audioId, text and len at null, null and 0.
	 */
	public static class InitParamInfo{
		public String audioId = null;
		public String text = null;
		public String uid = null;
		public String kind = null;
		public long len = 0;

		public boolean bShowPlayArea = false;
		public boolean bShowText = true;

		public InitParamInfo(){
		}

		public InitParamInfo(String uid,String kind, boolean bShowText, boolean bShowPlayArea){
			this.uid = uid;
			this.kind = kind;

			this.bShowPlayArea = bShowPlayArea;
			this.bShowText = bShowText;
		}
	}


	public AudioTextRecord (Context context){
		super(context);
		init(context, null);
	}

	public AudioTextRecord (Context context, AttributeSet attrs){
		super(context, attrs);
		init(context, attrs);
	}


	/**
	 * With bShowAudioUrl true, a successfully sent recording goes into the text as a code and the
	 * play area is hidden.
	 */
	public void setShowAudioUrl(boolean bShowAudioUrl, CSShareLayout.CSShareLinsenter listener){
		this.bShowAudioUrl = bShowAudioUrl;
		this.shareLisenter = listener;
	}


	public void setRecordVisiable(boolean b){
		if( b ){
			mAudioRecord.setVisibility(VISIBLE); 
		}else{
			mAudioRecord.setVisibility(GONE);
		}
	}


	/**
	 * Gives the recorder a null upload url, replacing any url from setRecordUploadUrl.
	 * bShowPlayArea is stored before setContent because setContent reads it.
	 */
	public void setInitInfo(String audioId, long len, String text, String uid, String kind, boolean bShowText, boolean bShowPlayArea ) {
		this.mUid = uid;
		this.mKind = kind;
		mAudioRecord.setInitInfo(this.mUid, this.mKind, null);

		this.bShowText = bShowText;
		this.bShowPlayArea = bShowPlayArea;

		if( bShowText ){
			mEmojiInput.setVisibility(View.VISIBLE);
			textArea.setVisibility(VISIBLE);
		}else{
			mEmojiInput.setVisibility(View.GONE);
			textArea.setVisibility(GONE);
		}

		if( tuyaBtn != null){
			if( bShowText ){
				tuyaBtn.setVisibility(VISIBLE);
			}else{
				tuyaBtn.setVisibility(GONE);
			}
		}

		setContent(text, audioId, len);
	}

	public void setInitInfo(InitParamInfo info){
		setInitInfo(info.audioId, 
				info.len,
				info.text, 
				info.uid, 
				info.kind, 
				info.bShowText, 
				info.bShowPlayArea);
	}

	/**
	 * Null text becomes an empty string. The play area shows if the player reports isInit or
	 * bShowPlayArea is true.
	 */
	public void setContent(String text, String audioId, long len){
		this.mAudioId = audioId;
		this.mPlayTimeMs = len;
		this.mText = text;
		this.mText = (this.mText == null? "" : this.mText);
		mEditText.setText(this.mText);
		mAudioPlay.setAudioInfo(mAudioId, mPlayTimeMs);

		if( mAudioPlay.isInit() || bShowPlayArea ){
			mPlayAudioArea.setVisibility(View.VISIBLE);
		}else{
			mPlayAudioArea.setVisibility(View.GONE);
		}
	}

	public AudioPlayLayout getAudioPlay(){
		return mAudioPlay;
	}

	/**
	 * Paint-board result: on success msg is treated as an image id, turned into a text code padded
	 * with spaces and inserted at the cursor; failures are only logged.
	 */
	@Override
	public void onPaintCompleted(boolean bFlag, String msg) {
		if( bFlag ){
			String code = " " + TextImageParser.  parseImgId2Text(msg) + " ";
			insertEditTextVal(code);
		}else{
			MyLog.d(tag,"bFlag:" + bFlag + " msg:" + msg);
		}
	}


	/**
	 * Every view field is looked up here, so this must run before any other method; inflating with
	 * this view as root makes the children reachable through findViewById.
	 */
	void init(Context context, AttributeSet attrs){

		this.context = context;
		emojiParser = new EmojiParser(context);

		LayoutInflater.from(context).inflate(R.layout.audio_text_record, this, true);

		if( attrs != null ){
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AudioTextRecord);
			bAutoFixLine = arr.getBoolean(0, true);
			MIN_LINE = arr.getInt(1, MIN_LINE);
			HINT_LINE = arr.getInt(2, HINT_LINE);
		}

		mEditText = (EditText)findViewById(R.id.text);
		textArea = findViewById(R.id.textArea);

		if( bAutoFixLine ){
			mEditText.setOnFocusChangeListener(new OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});
		}

		mAudioRecord = (AudioRecordLayout)findViewById(R.id.audio_record);
		mAudioPlay = (AudioPlayLayout)findViewById(R.id.audio_play);
		mEmojiInput = (EmojiInputLayout)findViewById(R.id.emoji_input);
		imgUploadWidget = (ImageUploadWidget)findViewById(R.id.img_upload);
		// Stays hidden until initImgUploadWidget supplies an Activity.
		imgUploadWidget.setVisibility(GONE);

		mDelAudioView = findViewById(R.id.del);
		mPlayAudioArea = findViewById(R.id.audio_play_area);
		if( mPlayAudioArea != null ){
			mPlayAudioArea.setVisibility(View.GONE);
		}

		mDelAudioView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Confirming clears the id and length, passes them to the player, and hides the
				// play area unless bShowPlayArea keeps it visible.
				AlertDialog dialog = new AlertDialog.Builder(context).
						setMessage("确定删除该语音吗？").
						setPositiveButton("删除",new  DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mAudioId = null;
								mPlayTimeMs = 0;
								mAudioPlay.setAudioInfo(mAudioId, mPlayTimeMs);
								if( !bShowPlayArea){
									mPlayAudioArea.setVisibility(View.GONE);
								}
							}}).
							setNegativeButton("取消", null).create();
				dialog.show();
			}});

		View rootView = findViewById(R.id.root_view);

		// mUid and mKind are still null here, so the recorder only gets real values from a later
		// setInitInfo.
		mAudioRecord.initPopupWin(rootView);
		mAudioRecord.setInitInfo(mUid, mKind, null);
		mAudioRecord.setListener(new AudioRecordLayout.AudioRecordLayoutListener(){

			@Override
			public boolean onRecordCompleted(boolean bFlag, String msg,
					long len, String path) {
				// True only when the clip is below the threshold: len 250 shows a toast and
				// returns true, len 300 returns false.
				boolean result = false;

				// recordings shorter than 300 ms are rejected
				if( len < 300 ){
					Toast.makeText(context, "录制语音过短！", Toast.LENGTH_SHORT).show();
					result = true;
				}

				return result;
			}

			@Override
			public void onPreRecord() {

			}

			@Override
			public void onAudioSended(boolean bFlag, String msg,
					String audioId, long len) {
				// A successful send replaces the attached clip; with bShowAudioUrl the clip is
				// embedded as a code plus newline instead of being shown in the play area.
				if( bFlag ){
					if( mAudioPlay != null )
						mAudioPlay.setAudioInfo(audioId, len);
					mAudioId = audioId;
					mPlayTimeMs = len; 

					if( bShowAudioUrl ){
						String url = YYImageParser.  parseAudioInfo2Text(audioId, len);
						insertEditTextVal(url + "\n");
						mPlayAudioArea.setVisibility(View.GONE);
					}else{
						mPlayAudioArea.setVisibility(View.VISIBLE);
					}
				}
			}});

		mEmojiInput.setListener(new EmojiInputLayout.EmojiInputLayoutListener(){
			@Override
			public void onEmojiSelected(String emoji) {
				insertEditTextVal(emoji);
			}});

		imgUploadWidget.setListener(new ImageUploadWidget.ImageUploadWidgetLinstener(){
			@Override
			public void sendImgFinished(boolean bFlag, String msg, String img_id) {

				if( bFlag ){
					// Same padded code as onPaintCompleted; this path also hands the field to the
					// global parser's replace after insertion.
					String code = " " + TextImageParser.  parseImgId2Text(img_id) + " ";
					insertEditTextVal(code);

					GlobalEmojiParser.textImageParser.replace(mEditText);
				}else{
					MyLog.d(tag, "send img failed:" + msg);
				}
			}});

		tuyaBtn = findViewById(R.id.paint_board_btn);

		if( tuyaBtn != null ){
			tuyaBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					showTuyaDialog();
				}});
		}

	}


	/**
	 * Registers this view as listener so results arrive in onPaintCompleted. The key listener
	 * consumes only a completed, uncanceled back-key release and recycles the dialog; other key
	 * events return false so default handling runs.
	 */
	void showTuyaDialog(){
		tuyaDialog = PaintBoardDialog.getIntance(context);
		tuyaDialog.setLisenter(this);
		tuyaDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = true;

				if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && ! event.isCanceled()){
					tuyaDialog.recycle();
				}else{
					result = false;
				}

				return result;
			}});

		tuyaDialog.show();
	}



	/**
	 * Inserts at the selection start, or appends when the index is negative or at or past the end:
	 * text "ab", cursor 1, code "x" gives "axb"; cursor 2 appends. Setting the text again resets
	 * the selection, so the cursor then moves to the end of the text, not to just after the code.
	 * Null code does nothing.
	 */
	void insertEditTextVal(String code){	
		if( code != null ){
			int index = mEditText.getSelectionStart();
			Editable edit = mEditText.getEditableText();

			if (index < 0 || index >= edit.length()) {
				edit.append(code);
			} else {
				edit.insert(index, code);
			}

			mEditText.setText(mEditText.getText());

			index += code.length();
			if( mEditText.getText() != null ){
				mEditText.setSelection(mEditText.getText().length());
			}
		}
	}


	/**
	 * Gives the uploader its Activity and reveals it.
	 */
	public void initImgUploadWidget(Activity act){
		imgUploadWidget.setInitInfo(act);
		imgUploadWidget.setVisibility(View.VISIBLE);
	}


	public ImageUploadWidget getImgUploadWidget(){
		return imgUploadWidget;
	}

	/**
	 * Keeps the current uid and kind; a later setInitInfo resets the url to null.
	 */
	public void setRecordUploadUrl(String url){
		mAudioRecord.setInitInfo(mUid, mKind, url);
	}

	/**
	 * Reads the live field so user edits are included, and caches the result in mText.
	 */
	public String getText(){
		mText = mEditText.getText().toString();
		return mText;
	}

	/**
	 * Unlike setContent, this leaves the audio state and the play area untouched.
	 */
	public void setText(String text){
		mText = text;
		mText = (mText == null ?  "" : mText);
		mEditText.setText(mText);
	}

	public String getAudioId(){
		return mAudioId;
	}

	public long getAudioLen(){
		return mPlayTimeMs; 
	}

}
