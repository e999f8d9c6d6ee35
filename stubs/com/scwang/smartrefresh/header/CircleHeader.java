// Stand-in for the SmartRefreshLayout header library's CircleHeader (not served by any registry):
// only what the listener CircleHeaderProgressUpdater calls: each frame of its animation is kept as the
// header's progress and the header redraws.
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

/**
 * Unlike the library's, this is not a RefreshHeader, so it is never taken as a header.
 */
public class CircleHeader extends View {
    float mProgress;

    public CircleHeader(Context context) {
        super(context);
    }

    static void updateProgress(CircleHeader header, ValueAnimator animation) {
        header.mProgress = animation.getAnimatedFraction();
        header.invalidate();
    }
}
