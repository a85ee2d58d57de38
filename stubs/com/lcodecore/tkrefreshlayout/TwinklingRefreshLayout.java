/*
 * Stand-in for TwinklingRefreshLayout (com.lcodecore:tkrefreshlayout), which no package registry
 * serves: a FrameLayout around one scrolling child that calls onRefresh on a pull down at the child's
 * top and onLoadMore on a pull up at its bottom.
 */
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {
    private RefreshListenerAdapter listener;
    private boolean refreshing;
    private boolean loading;
    private float downY;
    private final int touchSlop;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    /** Ends the refreshing state. */
    public void finishRefreshing() {
        refreshing = false;
    }

    /** Ends the loading state. */
    public void finishLoadmore() {
        loading = false;
    }

    /** Takes over a vertical drag that the child can't scroll any further. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            return dy > touchSlop && !getChildAt(0).canScrollVertically(-1)
                    || dy < -touchSlop && !getChildAt(0).canScrollVertically(1);
        }
        return false;
    }

    /** On release, a pull of more than an eighth of the height (100 px before layout) fires the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            float dy = ev.getY() - downY;
            int threshold = getHeight() > 0 ? getHeight() / 8 : 100;
            if (dy > threshold && !refreshing && !getChildAt(0).canScrollVertically(-1)) {
                refreshing = true;
                listener.onRefresh(this);
            } else if (dy < -threshold && !loading && !getChildAt(0).canScrollVertically(1)) {
                loading = true;
                listener.onLoadMore(this);
            }
        }
        return true;
    }
}
