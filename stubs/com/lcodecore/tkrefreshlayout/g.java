/*
 * Stand-in for the refresh listener of TwinklingRefreshLayout (com.lcodecore:tkrefreshlayout, shipped
 * obfuscated in the app), which no package registry serves in this form.
 */
package com.lcodecore.tkrefreshlayout;

public abstract class g {
    /** Pull down at the top: refresh. */
    public void a(TwinklingRefreshLayout layout) {
    }

    /** Pull up at the bottom: load more. */
    public void b(TwinklingRefreshLayout layout) {
    }
}
