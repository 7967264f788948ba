/*
 * A TextView that runs every setText through shared parsers from GlobalEmojiParser and offers a
 * copy dialog on long press when auto-linking is on. The emoji and csManager parsers rewrite the
 * text first, the text is set, and then the image and voice parsers work on the view itself. Image
 * spans registered through setImgSpanInfos let getClickImgPos map a character index to an image
 * number. Construction reads display flags from XML and strips phone-number linking.
 */
package com.eltevio.seldefen.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import selnotia.emoji.EmojiParser;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.seldefen.R;
import selnotia.util.MyLog;

import java.util.ArrayList;

public class CommTextView extends TextView {
	
	public static String tag = "CommTextView-TAG";
	
	private final boolean DEBUG = true;
	
	Context context = null;
	
	protected boolean mDirectVisitCS = false;
	
	protected boolean bShowGoodImg = false;
	protected boolean bShowMiddleImg = false;
	public static final int SHOW_BIG = 1;
	public static final int SHOW_MIDDLE = 2;
	
	protected int nowClickPos = 0;

	static public class ImgSec {
		public int begin = 0;
		public int end = 0;
		public ImgSec(int b,int e) {
			MyLog.d(tag,"ImgSec("+b+","+e+")");
			begin = b;
			end = e;
		}
	}

	protected ArrayList<String> imgIds = null;
	protected ArrayList<ImgSec> imgSecs = null;
	
	/**
	 * Null or empty input keeps any earlier lists; ids and sections pair up by index.
	 */
	public void setImgSpanInfos(ArrayList<String> ids,ArrayList<ImgSec> secs) {
		if(DEBUG)MyLog.d(tag,"into setImgSpanInfos!");
		if(ids!=null&&ids.size()>0&&secs!=null&&secs.size()>0){
			imgIds = ids;
			imgSecs = secs;
			if(DEBUG)MyLog.d(tag,"imgIds-size:"+(imgIds!=null?imgIds.size():0)+
					" imgSecs:"+(imgSecs!=null?imgSecs.size():0));
		}

	}
	
	/**
	 * Returns the first section whose begin..end range includes index, with both ends inclusive,
	 * and ignores pairs beyond the shorter list; with sections (0,5) and (10,15), index 12 gives 1
	 * and index 7 gives -1.
	 */
	public int getClickImgPos(int index) {
		if(DEBUG)MyLog.d(tag,"imgIds-size:"+(imgIds!=null?imgIds.size():0)+
				" imgSecs:"+(imgSecs!=null?imgSecs.size():0)+" index:"+index);
		if(imgIds==null||imgSecs==null||index<0){
			return -1;
		}
		for(int i=0;i<imgIds.size() && i<imgSecs.size();i++) {
			if(index>=imgSecs.get(i).begin&&index<=imgSecs.get(i).end)
				return i;
		}
		return -1;
	}
	
	public boolean getDirectVisitCS() {
		return mDirectVisitCS;
	}
	
	public boolean getImgGoodShow() {
		return bShowGoodImg;
	}
	
	public void setImgGoodShow(boolean bFlag) {
		bShowGoodImg = bFlag;
	}
	
	public boolean getImgMiddleShow() {
		return bShowMiddleImg;
	}
	
	public void hideTextImg() {
		if(GlobalEmojiParser.textImageParser!=null) {
			GlobalEmojiParser.textImageParser.hideImg(this);
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {

		EmojiParser emojiParser = GlobalEmojiParser.emojiParser;
		
		CharSequence cs = text;
		
		if(emojiParser!=null) {
			// The emoji parser is given the current text size in pixels.
			cs=emojiParser.replace(cs,(int)getTextSize());
		}

		if(GlobalEmojiParser.csManager!=null) {
			cs = GlobalEmojiParser.csManager.replace(this,cs);
		}

		super.setText(cs,type);
		
		// These two parsers take the view rather than the text, so they can run only after
		// super.setText has stored the converted text.
		if(GlobalEmojiParser.textImageParser!=null) {
			GlobalEmojiParser.textImageParser.replace(this);
		}

		if(GlobalEmojiParser.yyParser!=null) {
			GlobalEmojiParser.yyParser.replace(this);
		}
		
		// The copy dialog is attached only while some auto-link mask is set; clearing the mask
		// later does not detach it.
		if(this.getAutoLinkMask()!=0){
			this.setOnLongClickListener(pasteClick);
		}
	}
	
	/**
	 * Caches a mask the first time a clear method runs, for resetAutoLink to restore; 0 means
	 * nothing is cached.
	 */
	int autoLinkFlag = 0;

	public void clearAutoLink() {

		if(autoLinkFlag == 0)
			autoLinkFlag = this.getAutoLinkMask();
		this.setAutoLinkMask(0);
	}
	
	// just clear phone link:
	public void clearPhoneLink() {
		// Removes only the phone bit: WEB_URLS|PHONE_NUMBERS (5) becomes WEB_URLS (1). Because
		// init calls this, a view built with a nonzero mask already caches the phone-stripped
		// value, and clearAutoLink and resetAutoLink then keep that value.
		if(autoLinkFlag == 0)
			autoLinkFlag = this.getAutoLinkMask()&~Linkify.PHONE_NUMBERS;

		this.setAutoLinkMask(autoLinkFlag);
	}
	
	public void resetAutoLink() {
		this.setAutoLinkMask(autoLinkFlag);
	}
	
    View.OnLongClickListener pasteClick = new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) {

			new AlertDialog.Builder(context).
			setMessage("是否复制该内容？").
			setPositiveButton("复制", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					ClipboardManager clipboard = (ClipboardManager)
							context.getApplicationContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
					// Copies the view's current text, which is the parsed CharSequence.
					clipboard.setText(getText());
					
					MyLog.d(tag,"复制内容："+getText());
					
				}
				
			}).
			setNegativeButton("取消", null).
			create().show();
			
			return true;
		}
    	
    };

    public CommTextView(Context context) {
        this(context, null);
		init(context,null);
    }

    public CommTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public CommTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }
    
    void init(Context context,AttributeSet attrs) {
    	if(attrs!=null){
	    	// Index 0 of the MyTextView styleable is read as the direct-visit flag and index 1 as
	    	// the show mode: 1 sets bShowGoodImg, 2 sets bShowMiddleImg, and the default -1 sets
	    	// neither.
	    	TypedArray arr = context.obtainStyledAttributes(attrs,R.styleable.MyTextView);
	    	mDirectVisitCS = arr.getBoolean(0,false);
	    	int iShowFlag = arr.getInt(1,-1);
	    	bShowGoodImg = (iShowFlag==SHOW_BIG)?true:false;
	    	bShowMiddleImg = (iShowFlag==SHOW_MIDDLE)?true:false;
    	}
    	this.context = context;
		// Runs after the superclass has applied any XML autoLink, so phone links are stripped from
		// the start.
		clearPhoneLink();
    }

}
