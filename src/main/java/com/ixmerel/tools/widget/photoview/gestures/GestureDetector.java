/*
 * Consumes touch events, reports whether a scale is in progress, and notifies a listener.
 */
package com.ixmerel.tools.widget.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	public boolean onTouchEvent(MotionEvent ev);

	public boolean isScaling();

	public void setOnGestureListener(OnGestureListener listener);

}
