// Stand-in for the SmartRefreshLayout library's RefreshKernel (not served by any registry): what a header or footer may
// drive in the layout.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshKernel {
    /** Animates the pull offset (positive: pulled down, negative: pulled up) to endSpinner. */
    void startSpinnerAnimator(int endSpinner);

    void setState(RefreshState state);
}
