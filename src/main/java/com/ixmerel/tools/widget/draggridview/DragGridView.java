/*
 * Lets the user move grid items by a long press. dispatchTouchEvent sees every touch first: on
 * down it records the pressed position and schedules startDrag after dragResponseMS, and it
 * cancels that if the finger moves more than 10 pixels or lifts first. Once startDrag has run,
 * onTouchEvent takes every event away from the grid. It asks the adapter to reorder and hide items
 * as the finger crosses them, and to show them all again on up or cancel. Dragging needs a
 * DragGridBaseAdapter; with any other adapter the grid acts as a plain GridView.
 */
package com.ixmerel.tools.widget.draggridview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose items can be moved: pressing an item for dragResponseMS picks it up (the
 * adapter hides it), moving over another item moves it there through the adapter's
 * reorderItems, and lifting the finger puts it down.
 */
public class DragGridView extends GridView {

    /**
     * Press time in milliseconds before a drag starts: one second until setDragResponseMS changes
     * it.
     */
    private long dragResponseMS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DragGridBaseAdapter dragAdapter;
    private int dragPosition = AdapterView.INVALID_POSITION;
    /**
     * Set only by startDrag and cleared on up or cancel in onTouchEvent; while it is true, the
     * grid's own touch handling is bypassed.
     */
    private boolean dragging = false;
    private int downX, downY;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            // No drag starts if the press landed between items or the adapter cannot drag.
            if (dragPosition != AdapterView.INVALID_POSITION && dragAdapter != null) {
                dragging = true;
                dragAdapter.setHideItem(dragPosition);
            }
        }
    };

    public DragGridView(Context context) {
        super(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragResponseMS(long dragResponseMS) {
        this.dragResponseMS = dragResponseMS;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves dragAdapter null, so startDrag never sets dragging and
        // onTouchEvent never reaches the adapter calls.
        dragAdapter = adapter instanceof DragGridBaseAdapter ? (DragGridBaseAdapter) adapter : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                dragPosition = pointToPosition(downX, downY);
                if (dragPosition != AdapterView.INVALID_POSITION) {
                    // It is removed again on a move past the slop, on up or on cancel, so only a
                    // press held still long enough starts the drag.
                    handler.postDelayed(startDrag, dragResponseMS);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    int slop = 10;
                    if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                        handler.removeCallbacks(startDrag);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(startDrag);
                break;
        }
        // The event goes on to the grid in every case, so a short tap still clicks and scrolling
        // still works until a drag starts.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Example: an item dragged from 2 over 5 calls reorderItems(2, 5), then position 5
                // becomes the hidden one, so the hidden slot follows the finger.
                if (to != AdapterView.INVALID_POSITION && to != dragPosition) {
                    dragAdapter.reorderItems(dragPosition, to);
                    dragPosition = to;
                    dragAdapter.setHideItem(to);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                dragPosition = AdapterView.INVALID_POSITION;
                // -1 is no position, so the adapter shows every item again.
                dragAdapter.setHideItem(-1);
                break;
        }
        return true;
    }
}
