/*
 * Keeps a header at position 0 whose height grows as the finger pulls down at the top of the list;
 * onTouchEvent turns the pull into that height, and on release it either starts a refresh or
 * collapses the header. The footer loads the next page when it is tapped or when onScroll sees the
 * user scroll to the end. Both of those paths go through startLoadMore, whose flags block a second
 * load while one runs, after no-more-data, or during a refresh. The flags pullRefreshing,
 * pullLoading and notMoreData are shared by the touch path, the scroll path and the owner's stop
 * and error calls. The list is its own scroll listener and passes each scroll call on to the
 * listener the owner sets.
 */
package com.ixmerel.tools.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmerel.tools.utils.ScreenUtil;

/**
 * A ListView with pull-down refresh (a header at position 0) and load-more (a footer that loads
 * when the user scrolls the list to its end or taps it). The owner answers through IXListViewListener
 * and ends each round with stopRefresh / stopLoadMore (or setDataError / setNotMoreData).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Told true when the list starts moving up (towards later items), false when down. */
    public interface IXListViewUpDownListener {
        void onUpOrDown(boolean value);
    }

    /**
     * The pull is divided by this before it becomes header height: a finger moved 90 pixels grows
     * the header by 50.
     */
    private static final float OFFSET_RADIO = 1.8f;
    /**
     * The header at position 0 is counted, so the return-top button shows once the first visible
     * position is 6 or more.
     */
    private static final int RETURN_TOP_AFTER = 5;

    private IXListViewListener listViewListener;
    private IXListViewUpDownListener upDownListener;
    private OnScrollListener scrollListener;
    private ImageButton returnTopView;

    private final LinearLayout headerView;
    private final TextView headerHint;
    /**
     * This is 60 dp: releasing with the header taller than this starts a refresh, and the header
     * stays this tall while the refresh runs.
     */
    private final int headerTriggerHeight;
    private final LinearLayout footerView;
    private final TextView footerHint;
    /**
     * Makes setAdapter add the footer once, however often an adapter is set.
     */
    private boolean footerAdded = false;

    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;
    private boolean enablePullLoad = true;
    private boolean pullLoading = false;
    private boolean notMoreData = false;
    private boolean enableScroll = true;
    /**
     * -1 means no start point yet; onTouchEvent then takes the current event's raw y as its start.
     */
    private float lastY = -1;
    private int lastFirstItem = 0;
    /**
     * Null until the first direction is reported, so the first move is told whichever way it goes.
     */
    private Boolean lastUp = null;
    /**
     * True while the scroll state is not idle, so onScroll calls that come from layout alone never
     * start a load.
     */
    private boolean userScrolling = false;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The super call is needed because setOnScrollListener is overridden to store the owner's
        // listener instead; this list forwards each call to that listener.
        super.setOnScrollListener(this);
        headerTriggerHeight = ScreenUtil.dip(context, 60);
        headerView = new LinearLayout(context);
        headerView.setGravity(Gravity.CENTER);
        headerHint = new TextView(context);
        headerHint.setText(hint("w_xlistview_header_hint_normal", "下拉刷新"));
        headerView.addView(headerHint);
        headerHint.setVisibility(GONE);
        // A height of 0 keeps the header collapsed until a pull.
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // With false, the header cannot be selected.
        addHeaderView(headerView, null, false);

        footerView = new LinearLayout(context);
        footerView.setGravity(Gravity.CENTER);
        int pad = ScreenUtil.dip(context, 12);
        footerView.setPadding(pad, pad, pad, pad);
        footerHint = new TextView(context);
        footerHint.setText(hint("w_xlistview_footer_hint_normal", "查看更多"));
        footerView.addView(footerHint);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    private String hint(String name, String fallback) {
        // The text is looked up by resource name in the app's package; getIdentifier gives 0 when
        // there is no such resource, and then the built-in text is used.
        int id = getResources().getIdentifier(name, "string", getContext().getPackageName());
        return id == 0 ? fallback : getResources().getString(id);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            // The footer is added before super.setAdapter, so the list wraps the adapter with the
            // footer already in it.
            addFooterView(footerView, null, false);
            // Applies any setPullLoadEnable call made before the first adapter.
            footerView.setVisibility(enablePullLoad ? VISIBLE : GONE);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // This also collapses a header that is pulled or refreshing.
        if (!enable) setHeaderHeight(0);
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (enable) {
            // Turning load on again clears a running load and the no-more-data state, so the
            // footer can load again.
            pullLoading = false;
            notMoreData = false;
            footerHint.setText(hint("w_xlistview_footer_hint_normal", "查看更多"));
            footerView.setVisibility(VISIBLE);
        } else {
            footerView.setVisibility(GONE);
        }
    }

    /** false: reaching the end of the list no longer loads more, and up/down is not reported. */
    public void setEnableScroll(boolean enable) {
        enableScroll = enable;
    }

    public void setXListViewListener(IXListViewListener l) {
        listViewListener = l;
    }

    public void setXListViewUpDownListener(IXListViewUpDownListener l) {
        upDownListener = l;
    }

    /** The button shows once the list is scrolled past a few items; tapping it goes to the top. */
    public void setReturnTopView(ImageButton view) {
        returnTopView = view;
        if (view == null) return;
        view.setVisibility(GONE);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the pull header, so this goes to the very top.
                setSelection(0);
                v.setVisibility(GONE);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false;
        }
        headerHint.setText(hint("w_xlistview_header_hint_normal", "下拉刷新"));
        setHeaderHeight(0);
    }

    /** Ends a refresh that failed: the header goes back and the footer offers to try again. */
    public void stopErrorRefresh() {
        // stopLoadMore first restores the normal footer text, then the error text replaces it; a
        // tap on the footer then retries through startLoadMore.
        stopRefresh();
        stopLoadMore();
        footerHint.setText(hint("w_xlistview_footer_hint_error", "加载失败，点击重试"));
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
        }
        // After setNotMoreData, the footer keeps its no-more text.
        if (!notMoreData) {
            footerHint.setText(hint("w_xlistview_footer_hint_normal", "查看更多"));
        }
    }

    /** Shows msg in the footer instead of the load-more hint; tapping the footer loads again. */
    public void setDataError(String msg) {
        pullLoading = false;
        // Clearing notMoreData lets a tap on the footer load again.
        notMoreData = false;
        footerHint.setText(msg);
    }

    /** There is nothing more to load: the footer says so and no longer loads. */
    public void setNotMoreData() {
        pullLoading = false;
        notMoreData = true;
        footerHint.setText(hint("w_xlistview_footer_hint_no_more", "没有更多了"));
    }

    private void startLoadMore() {
        // Example: while a refresh runs, or after setNotMoreData, a tap or a scroll to the end
        // does nothing until stopRefresh or setPullLoadEnable(true) clears the flag.
        if (!enablePullLoad || pullLoading || notMoreData || pullRefreshing) return;
        pullLoading = true;
        footerHint.setText(hint("w_xlistview_footer_hint_loading", "正在加载..."));
        if (listViewListener != null) listViewListener.onLoadMore();
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        if (lp == null) return;
        // Negative heights, which a fast pull back up can produce, are clamped to 0.
        lp.height = Math.max(0, height);
        // a list measures a header of height 0 by its content: the hint shows only while pulled
        headerHint.setVisibility(lp.height > 0 ? VISIBLE : GONE);
        headerView.setLayoutParams(lp);
    }

    private int getHeaderHeight() {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        return lp == null ? 0 : lp.height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A move can arrive here without its down event, for example after a child took the down;
        // the first event then sets the start point.
        if (lastY == -1) lastY = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Pull handling takes over only at the top of the list, and only when the header
                // is already out or the finger moves down; while the header is out, moving up
                // shrinks it by the same rule.
                if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    if (getHeaderHeight() == 0) {
                        // At the start of a pull, the list is given a cancel so it drops its own
                        // press and scroll for this gesture before the header takes over.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
                    headerHint.setText(getHeaderHeight() > headerTriggerHeight
                            ? hint("w_xlistview_header_hint_ready", "松开刷新")
                            : hint("w_xlistview_header_hint_normal", "下拉刷新"));
                    // Keeps the header pinned at the top while its height changes, so the pull
                    // grows the header instead of scrolling the list.
                    setSelection(0);
                    // The move is consumed here, so the list itself never sees it.
                    return true;
                }
                break;
            // Any action other than down or move, such as up or cancel, ends the pull.
            default:
                lastY = -1;
                if (enablePullRefresh && !pullRefreshing && getHeaderHeight() > 0) {
                    // Example: released at 80 dp, the header shows the refreshing text, shrinks to
                    // 60 dp and onRefresh is called; released at 40 dp, it collapses to 0.
                    if (getHeaderHeight() > headerTriggerHeight) {
                        pullRefreshing = true;
                        headerHint.setText(hint("w_xlistview_header_hint_loading", "正在刷新..."));
                        setHeaderHeight(headerTriggerHeight);
                        if (listViewListener != null) listViewListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        userScrolling = scrollState != SCROLL_STATE_IDLE;
        if (scrollListener != null) scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (returnTopView != null) {
            returnTopView.setVisibility(firstVisibleItem > RETURN_TOP_AFTER ? VISIBLE : GONE);
        }
        // With scrolling off, neither the up/down report nor the end-of-list load runs; the
        // return-top button and the owner's listener still do.
        if (enableScroll) {
            // A report is made only when the direction changes: first item 0 to 3 reports true, 3
            // to 5 reports nothing, and 5 to 2 reports false.
            if (upDownListener != null && firstVisibleItem != lastFirstItem) {
                boolean up = firstVisibleItem > lastFirstItem;
                if (lastUp == null || lastUp != up) {
                    lastUp = up;
                    upDownListener.onUpOrDown(up);
                }
            }
            // the user scrolled the footer into view: load the next page
            if (userScrolling && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                    && firstVisibleItem + visibleItemCount >= totalItemCount && footerView.getVisibility() == VISIBLE) {
                // This is reached only on a user scroll with data rows present; a list holding
                // just its header and footer never loads this way.
                startLoadMore();
            }
        }
        // Updated even with enableScroll off, so turning it back on compares against the current
        // position.
        lastFirstItem = firstVisibleItem;
        if (scrollListener != null) scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
