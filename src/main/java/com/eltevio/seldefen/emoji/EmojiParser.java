/*
 * Turns bracketed emoji codes inside text into inline images. The constructor pairs each title
 * from the emoji_titles string array with the drawable id at the same index in
 * EmojiInputLayout.emojiImgs, then compiles a fixed code pattern. replace scans text with that
 * pattern and looks each match up in the map. It then lays image and click spans over the matched
 * characters and leaves the text itself unchanged.
 */
package com.eltevio.seldefen.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import selnotia.widget.EmojiInputLayout;

import selnotia.seldefen.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiParser {

    private Context mContext = null;

    private String[] mEmojiStrs = null;
    public HashMap<String, Integer> mEmojiMap;
    private Pattern mPattern;

    public static String tag = "EmojiParser-TAG";
    public static double BIG_R = 1.8;

    /**
     * Order matters here: mEmojiStrs must be loaded before getEmojiMap and buildPattern run,
     * because both read it.
     */
    public EmojiParser(Context context) {
        mContext = context;

        mEmojiStrs = context.getResources().getStringArray(R.array.emoji_titles);
        mEmojiMap = getEmojiMap();
        mPattern = buildPattern();
    }

    /**
     * Pairs titles and image ids by index. If reading an index fails, the exception is printed,
     * that title is left out of the map, and the loop goes on.
     */
    private HashMap<String, Integer> getEmojiMap() {
        HashMap<String, Integer> data = new HashMap<String, Integer>(mEmojiStrs.length);
        for (int i = 0; i < mEmojiStrs.length; i++) {
            try {
                int resID = EmojiInputLayout.emojiImgs[i];
                data.put(mEmojiStrs[i], resID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder(mEmojiStrs.length * 10);

        // matches emoji codes from [f000] to [f199]
        return Pattern.compile("\\[f[0-1][0-9][0-9]\\]");
    }

    /**
     * The size is rounded to the nearest pixel: a font height of 20 gives 20 * 1.8 + 0.5 = 36.5,
     * which the cast turns into 36.
     */
    public CharSequence replace(CharSequence text, int fontHeight) {
        int faceSize = (int) (fontHeight * BIG_R + 0.5);
        // Spans are placed at the matcher's offsets in the original text. These line up because
        // the builder starts as a copy of that text and no characters are inserted or removed.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        Matcher matcher = mPattern.matcher(text);
        while (null != matcher && matcher.find()) {
            String key = matcher.group();
            // Strips the brackets, so "[f012]" is looked up as "f012". Only titles stored without
            // brackets can match, and codes with no map entry stay as plain text.
            key = key.substring(1, key.length() - 1);
            Integer resIdInteger = mEmojiMap.get(key);
            if (resIdInteger != null) {
                int resId = resIdInteger;

                // emoji is drawn scaled relative to the font height
                Drawable drawable = mContext.getResources().getDrawable(resId);
                // An ImageSpan takes its size from the drawable bounds, so these bounds set the
                // square size of the emoji.
                drawable.setBounds(0, 0, faceSize, faceSize);
                ImageSpan imageSpan = new ImageSpan(drawable);

                builder.setSpan(imageSpan, matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Covers the same range with a click span whose handler takes no action.
                ClickableSpan click_span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                    }
                };
                builder.setSpan(click_span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
        return builder;
    }
}
