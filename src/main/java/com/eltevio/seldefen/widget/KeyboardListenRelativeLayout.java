/*
 * Reports the keyboard through the listener by comparing each new height with the old one: a
 * shrink is reported as SHOW, and a later growth as HIDE. HIDE is sent only after a SHOW. Nothing
 * is reported on the first layout, when the old height is 0, or while no listener is set.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A root layout that tells when the soft keyboard shows or hides: the window shrinks (resize mode)
 * when it shows and grows back when it hides.
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {
    public static final int KEYBOARD_STATE_INIT = -1;
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_SHOW = -3;

    /**
     * True between a reported SHOW and the HIDE after it; it keeps a growth that no shrink came
     * before from being reported.
     */
    private boolean hasKeyboard = false;
    private IOnKeyboardStateChangedListener onKeyboardStateChangedListener;

    public interface IOnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }

    public KeyboardListenRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
        this.onKeyboardStateChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first size change arrives with oldh 0; that is the first layout, not a keyboard.
        if (oldh == 0 || onKeyboardStateChangedListener == null) {
            return;
        }
        // Every shrink sends SHOW again, even while the keyboard is already up. E.g. heights 1800
        // -> 1000 -> 900 give two SHOWs.
        if (h < oldh) {
            hasKeyboard = true;
            onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
        } else if (h > oldh && hasKeyboard) {
            hasKeyboard = false;
            onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
        }
    }
}
