// Stand-in for the SmartRefreshLayout library's RefreshHeader (not served by any registry): the view shown above the
// content while pulling down.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * The library's header also gets pulling, start and finish calls; here it hears only of state
 * changes.
 */
public interface RefreshHeader {
    View getView();

    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);
}
