/*
 * TextView with the same setText parser chain as the edit field, plus image-section lookup, two
 * styled attributes, long-press copy and save and restore of the auto-link mask. Callers give
 * image ids and their matching character ranges, and getClickImgPos maps a character index to the
 * position of the image covering it. init reads the MyTextView attributes and always calls
 * clearPhoneLink, so the mask saved for resetAutoLink is normally taken at construction. When
 * auto-linking is active after setText, a long press offers to copy the text to the clipboard.
 */
package selnotia.widget;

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

public class CommTextView extends TextView 
{
    public static String tag = "CommTextView-TAG";


    private final boolean DEBUG = true;
	Context context = null;
	protected boolean mDirectVisitCS = false;
	protected boolean bShowGoodImg = false;
	protected boolean bShowMiddleImg = false;
	/**
	 * Values of the second MyTextView attribute, read in init.
	 */
	public static final int SHOW_BIG    = 1;
	public static final int SHOW_MIDDLE = 2;

	protected int nowClickPos = 0;
	protected ArrayList<String> imgIds = null;
	protected ArrayList<ImgSec> imgSecs = null;

	// saved auto-link mask, 0 while nothing has been saved
	int autoLinkFlag = 0;

	public CommTextView(Context context) 
	{
		this(context, null);
		
		init( context, null );		
	}

	public CommTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
        
		init( context, attrs );	
	}

	public CommTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init( context, attrs );		
	}

    /**
     * Both lists must be non-empty, or the earlier lists stay in place; entries are paired by
     * position, imgIds.get(i) with imgSecs.get(i).
     */
    public void setImgSpanInfos( ArrayList<String> imgIds, 
    		                     ArrayList<ImgSec> imgSecs )
    					{
    	MyLog.d( tag, "into setImgSpanInfos!" );
    	if( imgIds == null 
    		|| imgIds.size() <= 0 ) return;

    	if( imgSecs == null 
    		|| imgSecs.size() <= 0 ) return;

    	this.imgIds = imgIds;
    	this.imgSecs = imgSecs;
    	  
    	MyLog.d( tag, "imgIds-size:"+(imgIds!=null?imgIds.size():0) + " imgSecs:"+(imgSecs!=null?imgSecs.size():0 ));

    }

    /**
     * Ranges are inclusive and the first match wins; example: sections [0,3] and [10,12] give 1
     * for index 11 and -1 for index 5.
     */
    public int getClickImgPos( int index )
    {
        MyLog.d( tag, "imgIds-size:"+(imgIds!=null?imgIds.size():0) + " imgSecs:"+(imgSecs!=null?imgSecs.size():0 )
          +" index:"+index );
    	if( imgIds == null || imgSecs == null  ) return -1;

    	if( index < 0 ) return -1;
    	
		for( int i=0; i<imgIds.size() && i<imgSecs.size(); i++ )
		{

			if( index >= imgSecs.get(i).begin 
				&& index <= imgSecs.get(i).end ) {
			    return i;
			}
		}		

		return -1;
	}

	public boolean getDirectVisitCS()
	{
		return mDirectVisitCS;
	}

	public boolean getImgGoodShow()
	{
		return bShowGoodImg;
	}

	public void setImgGoodShow( boolean bFlag )
	{
		bShowGoodImg = bFlag;
	}

	public boolean getImgMiddleShow()
	{
		return bShowMiddleImg;
	}

	public void hideTextImg()
	{	
		if( GlobalEmojiParser.textImageParser != null ) {
		   GlobalEmojiParser.textImageParser.hideImg( this );	
		}
	}
	
    public void setText(CharSequence text, BufferType type) 
	{
        EmojiParser parser = GlobalEmojiParser.emojiParser;
		if( parser != null  ) {			
			text = parser.replace( text, (int)getTextSize() );
		}		
		
		text = GlobalEmojiParser.csManager != null ? GlobalEmojiParser.csManager.replace( this, text ) : text;
		super.setText( text ,type);
		
		if( GlobalEmojiParser.textImageParser != null ) {
		   GlobalEmojiParser.textImageParser.replace( this );	
		}
		
		if( GlobalEmojiParser.yyParser != null ) {
		   GlobalEmojiParser.yyParser.replace( this );
		}

		
		// Installed only while the mask is non-zero, and not removed by a later setText.
		if( this.getAutoLinkMask() != 0 ) {
			setOnLongClickListener( pasteClick );
		}
		
		
			
	}

	public void clearAutoLink()
	{
		// Saved only when nothing has been saved yet, so repeated calls keep the first mask.
		if( autoLinkFlag == 0 ) {
		   autoLinkFlag = this.getAutoLinkMask();
		}
		
		this.setAutoLinkMask( 0 );

	}

	public void clearPhoneLink()
	{
		if( autoLinkFlag == 0 ) {
		   // Keeps every flag except PHONE_NUMBERS for resetAutoLink, then sets the live mask to 1
		   // (Linkify.WEB_URLS); example: mask ALL (15) saves 11.
		   autoLinkFlag = this.getAutoLinkMask() & (int)~Linkify.PHONE_NUMBERS;
		}
		
		this.setAutoLinkMask( 1 );

	}


	/**
	 * With nothing saved this passes 0 and turns auto-linking off.
	 */
	public void resetAutoLink()
	{
		setAutoLinkMask( autoLinkFlag );
	}
	
	void init( Context context, AttributeSet attrs )
	{
	
		if( attrs != null ) {

           TypedArray typedArray =  context.obtainStyledAttributes(attrs, 
                                    R.styleable.MyTextView );
           // Index 0 and 1 are the first two MyTextView attributes; a missing second attribute
           // gives -1, so both show flags stay false.
           mDirectVisitCS = typedArray.getBoolean( 0, false );

		   int iShowFlag = typedArray.getInt( 1, -1 );
		   bShowGoodImg = iShowFlag == SHOW_BIG;
		   bShowMiddleImg = iShowFlag == SHOW_MIDDLE;

		}

		this.context = context;
		clearPhoneLink();
	}
	
	
	/**
	 * Character range covered by one image, both ends inclusive.
	 */
	static public class ImgSec {
		
		public int begin = 0;
		public int end = 0;
		
		public ImgSec( int b, int e )
		{
			MyLog.d( tag, "ImgSec("+b+","+e+")" );
			begin = b;
			end = e;
		}
	}

	/**
	 * Copies the text the view shows when Copy is pressed, through the text-only ClipboardManager
	 * fetched from the application context.
	 */
	View.OnLongClickListener pasteClick = new  View.OnLongClickListener() {
	     
		public boolean onLongClick(View v) {			
			new AlertDialog.Builder( context ).
			    setMessage( "是否复制该内容？" ).
			    setPositiveButton( "复制", new DialogInterface.OnClickListener(){
                   public void onClick(DialogInterface dialog, int which) 
                   {
                        ClipboardManager clipboard = ( ClipboardManager )
                        context.getApplicationContext().getSystemService
                        ( Context.CLIPBOARD_SERVICE );  

                        clipboard.setText( CommTextView.this.getText() );
                        MyLog.d( tag, "复制内容："+ CommTextView.this.getText() );
                   }
			    }  ).
				setNegativeButton( "取消", null ).
				create().show();			
			
			return true;
		}
	};
	
}
