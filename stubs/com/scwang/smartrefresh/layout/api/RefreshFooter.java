// Stand-in for the SmartRefreshLayout library's RefreshFooter (not served by any registry): the view shown below the
// content while pulling up.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public interface RefreshFooter {
    View getView();

    SpinnerStyle getSpinnerStyle();

    void setPrimaryColors(int... colors);

    void onInitialized(RefreshKernel kernel, int height, int extendHeight);

    /** While the finger pulls up: percent is the pulled offset over the footer height. */
    void onPullingUp(float percent, int offset, int footerHeight, int extendHeight);

    /** While the offset moves by itself (an animation). */
    void onPullReleasing(float percent, int offset, int footerHeight, int extendHeight);

    /** Loading has started. */
    void onStartAnimator(RefreshLayout refreshLayout, int height, int extendHeight);

    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);

    /** Loading has ended. */
    void onFinish(RefreshLayout refreshLayout);
}
