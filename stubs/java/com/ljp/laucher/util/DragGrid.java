/*
 * Stand-in for the launcher-grid library's grid (com.ljp.laucher.util.DragGrid): a GridView page
 * whose items can be rearranged. A long press turns on the edit mode (Configure.isEditing) and picks
 * the item up; while it is dragged the items between it and the slot under the finger shift over
 * by one, and letting go there reports the move to the G_ItemChangeListener, which reorders the data.
 */
package com.ljp.laucher.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DragGrid extends GridView {
    private G_PageListener pageListener;
    private G_ItemChangeListener itemListener;
    private int dragPosition = INVALID_POSITION;
    private int hoverPosition = INVALID_POSITION;
    private float downX;
    private float downY;

    public DragGrid(Context context) {
        super(context);
        init();
    }

    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                G_ItemChangeListener l = listener();
                if (!Configure.isEditing) {
                    Configure.isEditing = true;
                    if (l != null) {
                        l.onEditPindao();
                        l.invalidViews(false, false, false);
                    }
                }
                dragPosition = position;
                hoverPosition = position;
                return true;
            }
        });
    }

    public void setPageListener(G_PageListener listener) {
        pageListener = listener;
    }

    public void setOnItemChangeListener(G_ItemChangeListener listener) {
        itemListener = listener;
    }

    private G_ItemChangeListener listener() {
        return itemListener != null ? itemListener : Configure.itemListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        View dragged = getChildAt(dragPosition - getFirstVisiblePosition());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setTranslationX(ev.getX() - downX);
                    dragged.setTranslationY(ev.getY() - downY);
                    dragged.bringToFront();
                }
                int hover = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (hover != INVALID_POSITION && hover != hoverPosition) {
                    hoverPosition = hover;
                    moveAllView(dragPosition, hover);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragPosition;
                int to = ev.getAction() == MotionEvent.ACTION_UP
                        ? pointToPosition((int) ev.getX(), (int) ev.getY()) : INVALID_POSITION;
                dragPosition = INVALID_POSITION;
                hoverPosition = INVALID_POSITION;
                clearShifts();
                G_ItemChangeListener l = listener();
                int page = Configure.curentPage;
                int next = ev.getX() >= getWidth() ? page + 1 : ev.getX() < 0 ? page - 1 : page;
                if (l != null && next != page && next >= 0 && next < Configure.countPages) {
                    // dropped past an edge: onto the first slot of the next page or the last of the previous
                    ListAdapter a = l.getAdapter(next);
                    int slot = next > page ? 0 : (a == null ? 0 : Math.max(0, a.getCount() - 1));
                    l.change(next, from, slot, next - page, null);
                    l.invalidViews(false, true, false);
                    G_PageListener pl = pageListener != null ? pageListener : Configure.pageListener;
                    if (pl != null && !Configure.isChangingPage) {
                        Configure.isChangingPage = true;
                        pl.page(0, next);
                    }
                } else if (l != null && to != INVALID_POSITION && to != from) {
                    l.change(page, from, to, 0, null);
                    l.invalidViews(false, true, false);
                }
                return true;
        }
        return true;
    }

    /** Shows the items from dropPosition on moved over by moveNum slots. */
    public void moveAllViews(int moveNum, int dropPosition) {
        clearShifts();
        int first = getFirstVisiblePosition();
        for (int p = Math.max(dropPosition, first); p - first < getChildCount(); p++) {
            shift(p, p + moveNum);
        }
    }

    /** Shows the items between dragPostion and dropPosition moved one slot toward dragPostion. */
    public void moveAllView(int dragPostion, int dropPosition) {
        clearShifts();
        int step = dropPosition > dragPostion ? 1 : -1;
        for (int p = dragPostion + step; p != dropPosition + step; p += step) {
            shift(p, p - step);
        }
    }

    private void shift(int position, int toPosition) {
        int first = getFirstVisiblePosition();
        View v = getChildAt(position - first);
        View target = getChildAt(toPosition - first);
        if (v != null && target != null && position != dragPosition) {
            v.setTranslationX(target.getLeft() - v.getLeft());
            v.setTranslationY(target.getTop() - v.getTop());
        }
    }

    private void clearShifts() {
        for (int i = 0; i < getChildCount(); i++) {
            if (i + getFirstVisiblePosition() != dragPosition) {
                getChildAt(i).setTranslationX(0);
                getChildAt(i).setTranslationY(0);
            }
        }
    }

    public interface G_PageListener {
        /** cases 0: show page; cases 5: delete Configure.removeItem of the current page. */
        void page(int cases, int page);
    }

    public interface MoveAllDataListener {
        void finished();
    }

    public interface G_ItemChangeListener {
        /** Moves the item at reali of page nowPge - cases to position of page nowPge. */
        void change(int nowPge, int reali, int position, int cases, MoveAllDataListener listener);

        int getHaveValCount();

        ListAdapter getAdapter(int iPage);

        void setPindaoInfoUnvisiable(int iPage, int pos, boolean bVisiable);

        void moveAllViews(int moveNum, int dropPosition);

        void moveAllView(int dragPostion, int dropPosition);

        void invalidViews(boolean bReInit, boolean bShow, boolean bClean);

        View getChildViewAt(int iPage, int dropPosition);

        void onEditPindao();
    }
}
