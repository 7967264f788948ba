/*
 * EditText that runs every setText through the shared parsers held statically in
 * GlobalEmojiParser, which each constructor prepares with initParser. Parsers that transform the
 * CharSequence (emoji, then csManager) run before super.setText, while textImageParser and
 * yyParser act on the view itself and so run after the text is in place. Each parser is skipped
 * when its static field is null.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmerel.tools.utils.LogUtils;

import selnotia.emoji.EmojiParser;
import selnotia.emoji.GlobalEmojiParser;

public class CommEditText extends EditText{
	
	
	public CommEditText(Context context) {
		super(context, null);
		
		GlobalEmojiParser.initParser( context );
	}

	public CommEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		GlobalEmojiParser.initParser( context );
		
	}

	public CommEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		GlobalEmojiParser.initParser( context );
	}


    public void setText(CharSequence text, TextView.BufferType type) 
	{
		LogUtils.e( "CommEditText-Tag--setText()  ---"+text );
		
        EmojiParser parser = GlobalEmojiParser.emojiParser;
        LogUtils.e( "CommEditText-Tag--setText()  ---parser: "+parser );
        
		if( parser != null  ) {			
			// Emoji replacement is sized to the current text size in pixels, cast to int.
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
			
	}
}
