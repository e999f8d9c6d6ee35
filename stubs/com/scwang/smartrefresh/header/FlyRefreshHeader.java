// Stand-in for the SmartRefreshLayout header library's FlyRefreshHeader (not served by any registry):
// only what the listener FlyRefreshHeaderProgressUpdater calls: each frame of its animation is kept as the
// header's progress and the header redraws.
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

/**
 * Unlike the library's, this is not a RefreshHeader, so it is never taken as a header.
 */
public class FlyRefreshHeader extends View {
    float mProgress;

    public FlyRefreshHeader(Context context) {
        super(context);
    }

    static void updateProgress(FlyRefreshHeader header, ValueAnimator animation) {
        header.mProgress = animation.getAnimatedFraction();
        header.invalidate();
    }
}
