package com.ixmerel.tools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The library's plain text view for post and shop texts.
 */
public class CommonText extends TextView {

    public CommonText(Context context) {
        super(context);
    }

    public CommonText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
