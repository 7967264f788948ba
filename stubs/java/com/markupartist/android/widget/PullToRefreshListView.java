/*
 * Stand-in for the pull-to-refresh list widget (com.markupartist.android.widget.PullToRefreshListView):
 * a ListView with a header row. Pulling the list down from its top far enough and letting go (or
 * calling onRefresh) shows "refreshing" and calls the OnRefreshListener; onRefreshComplete folds the
 * header away again.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {
    private static final int IDLE = 0;
    private static final int PULLING = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    private OnRefreshListener onRefreshListener;
    private TextView headerText;
    private int state = IDLE;
    private float downY = -1;
    private int threshold;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        threshold = (int) (60 * density);
        FrameLayout header = new FrameLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setMinHeight((int) (48 * density));
        headerText.setVisibility(View.GONE);
        header.addView(headerText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // The header here is only a text line, hidden while idle, whereas the library's header
        // also holds an arrow, a progress bar and a last-updated line, and a tap on it starts a
        // refresh.
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /** Shows the refreshing header and asks the listener for new data. */
    public void onRefresh() {
        setState(REFRESHING, 0);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    /** The refresh is over: the header folds away. */
    public void onRefreshComplete() {
        setState(IDLE, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != REFRESHING) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downY < 0 && getFirstVisiblePosition() == 0) {
                        downY = ev.getY();
                    }
                    if (downY >= 0) {
                        int pull = (int) ((ev.getY() - downY) / 2);
                        if (pull > 0) {
                            setState(pull >= threshold ? RELEASE_TO_REFRESH : PULLING, pull);
                        } else if (state != IDLE) {
                            setState(IDLE, 0);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    if (state == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
                        onRefresh();
                    } else if (state == PULLING || state == RELEASE_TO_REFRESH) {
                        setState(IDLE, 0);
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void setState(int newState, int pull) {
        state = newState;
        if (newState == IDLE) {
            headerText.setVisibility(View.GONE);
            return;
        }
        headerText.setVisibility(View.VISIBLE);
        headerText.setPadding(0, newState == REFRESHING ? 0 : Math.min(pull, threshold * 2) / 2, 0, 0);
        headerText.setText(newState == REFRESHING ? "正在刷新…" : newState == RELEASE_TO_REFRESH ? "松开刷新" : "下拉刷新");
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
