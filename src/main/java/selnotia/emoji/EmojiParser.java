/*
 * Turns emoji codes in text into inline icons. The constructor loads the title array, pairs each
 * title by index with an image id to fill the title-to-drawable map, and compiles the code
 * pattern. replace then scans the text and looks each code up in that map. Each known code gets an
 * image span and a click span, and unknown codes stay plain text.
 */
package selnotia.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.widget.EmojiInputLayout;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiParser {
	public static String tag="EmojiParser-TAG";

	/**
	 * Icon side length as a multiple of the text size passed to replace.
	 */
	public static double BIG_R = 1.8; //边长倍数
	private Context mContext;
	private String[] mEmojiStrs;
    public HashMap<String,Integer> mEmojiMap;
	private Pattern mPattern;

	public EmojiParser(Context context) {
		mContext = context;
		mEmojiStrs = mContext.getResources().getStringArray(R.array.emoji_titles);
		mEmojiMap = getEmojiMap();
		mPattern = buildPattern();
	}

	/** build HashMap: emoji title -> drawable resource id */
	private HashMap<String,Integer> getEmojiMap(){
		 // Title i maps to image i; if the image table is shorter, the failing index is logged and
		 // that title gets no entry.
		 HashMap<String,Integer> emojiMap = new HashMap<String, Integer>(mEmojiStrs.length);

		 for (int i=0;i<mEmojiStrs.length;i++) {
			 try {
				int resId  = EmojiInputLayout.emojiImgs[i];
				emojiMap.put(mEmojiStrs[i], resId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
		 return emojiMap;
	}

	/** build regex like: [f000] */
	private Pattern buildPattern(){
		StringBuilder patternString = new StringBuilder(mEmojiStrs.length*10);
		// Matches codes from [f000] to [f199]; the brackets are stripped before the map lookup.
		return Pattern.compile("\\[f[0-1][0-9][0-9]\\]");
	}

    public CharSequence replace(CharSequence text, int textSize) {
    	// Rounded half up: a textSize of 20 gives 36.0 + 0.5, so 36 pixels.
    	int iconSize = (int)(textSize * BIG_R + 0.5);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = this.mPattern.matcher(text);
        while (matcher != null && matcher.find()) {
            String resStr = matcher.group();
            // "[f012]" becomes "f012", the form the map is keyed by.
            resStr=resStr.substring(1,resStr.length()-1);
            Integer resIdInteger  = mEmojiMap.get(resStr);
            if( resIdInteger != null ) {
            	int resId  = resIdInteger.intValue();
            Drawable drawable = mContext.getResources().getDrawable(resId);
            drawable.setBounds(0, 0, iconSize, iconSize);
            ImageSpan span = new ImageSpan(drawable);
            // Spans go on a builder copied from the input without editing its characters, so match
            // offsets from the original text stay valid.
            builder.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan click_span=new ClickableSpan(){
				@Override
				public void onClick(View widget) {
		            MyLog.d(tag, "into emoji onclick!");
				}
            };
            
            builder.setSpan(click_span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

}
