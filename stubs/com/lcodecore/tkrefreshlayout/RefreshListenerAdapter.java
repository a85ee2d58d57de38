/*
 * Stand-in for the refresh listener of TwinklingRefreshLayout (com.lcodecore:tkrefreshlayout), which no
 * package registry serves.
 */
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {
    /** Pull down at the top: refresh. */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** Pull up at the bottom: load more. */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
