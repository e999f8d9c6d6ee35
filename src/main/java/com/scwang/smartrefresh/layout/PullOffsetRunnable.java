/*
 * Runnable that sets the layout's kernel to the PullUpToLoad state and then animates the spinner
 * to the negated offset. For example, create(layout, 100) animates to -100.
 */
package com.scwang.smartrefresh.layout;

import com.scwang.smartrefresh.layout.constant.RefreshState;

@SuppressWarnings("WeakerAccess")
final class PullOffsetRunnable implements Runnable {

    private final SmartRefreshLayout layout;
    private final float offset;

    private PullOffsetRunnable(SmartRefreshLayout layout,float offset) {
        this.layout = layout;
        this.offset = offset;
    }

    public static Runnable create(SmartRefreshLayout layout, float offset) {
        return new PullOffsetRunnable(layout, offset);
    }

    @Override
    public void run() {
        layout.mRefreshKernel.setState(RefreshState.PullUpToLoad);
        layout.animSpinner(-offset);
    }

}
