// Stand-in for the SmartRefreshLayout library's RefreshLayout (not served by any registry): what a listener may call on
// the layout.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    /**
     * Returns nothing in this stub, unlike SmartRefreshLayout, whose finishRefresh and
     * finishLoadmore return the RefreshLayout for chaining.
     */
    void finishRefresh();

    void finishLoadmore();
}
