/*
 * Adds pull-to-refresh to a ListView through a header TextView whose height is set by its top
 * padding. While the list is at its top, the header follows half of the finger's downward travel.
 * Releasing beyond refreshHeight calls the listener once and holds the header open in its
 * refreshing state until onRefreshComplete folds it. A smaller pull folds it at once.
 */
package com.sydator.boughblue.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新的ListView: a header that opens as the list is pulled down at its top; released far
 * enough, it calls OnRefreshListener.onRefresh() and stays open until onRefreshComplete().
 */
public class MyListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener refreshListener;
    private final TextView header;
    private final int refreshHeight;
    private final int textHeight;
    private float startY;
    private boolean tracking;
    private boolean refreshing;
    private int pullHeight;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 60 dp in pixels: at density 2 that is 120 px, which takes 240 px of finger
        // travel since the pull counts half.
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setText("Pull down to refresh");
        // measure(0, 0) gives the text's natural height, which setHeaderHeight subtracts so that
        // the padding yields exactly the height asked for.
        header.measure(0, 0);
        textHeight = header.getMeasuredHeight();
        // The header is not selectable and takes position 0, so getFirstVisiblePosition() == 0
        // means the header is at the top.
        addHeaderView(header, null, false);
        setHeaderHeight(0);
    }

    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setText("Pull down to refresh");
        setHeaderHeight(0);
    }

    /**
     * A negative top padding shortens the header: height 0 folds it away.
     */
    private void setHeaderHeight(int height) {
        header.setPadding(0, height - textHeight, 0, 0);
        header.setVisibility(height > 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull is tracked only from the top of the list, and not while a refresh is
                // running.
                tracking = getFirstVisiblePosition() == 0 && !refreshing;
                startY = ev.getY();
                pullHeight = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    // The difference is cut to an int before halving, and an upward move gives 0:
                    // a move of 251.6 px down gives 125.
                    pullHeight = Math.max(0, (int) (ev.getY() - startY) / 2);
                    header.setText(pullHeight >= refreshHeight ? "Release to refresh" : "Pull down to refresh");
                    setHeaderHeight(pullHeight);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (pullHeight >= refreshHeight && refreshListener != null) {
                        refreshing = true;
                        header.setText("Refreshing...");
                        setHeaderHeight(refreshHeight);
                        refreshListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // The list still gets each event, so it scrolls as usual while the header follows the
        // pull.
        return super.onTouchEvent(ev);
    }
}
