// Stand-in for the SmartRefreshLayout header library's compiled listener CircleHeader$1 (not served by any
// registry): only the static access$600 that the committed listener a calls, keeping each frame of the animation
// as the progress of the header view it belongs to and redrawing that view.
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;
import android.view.View;

final class CircleHeader$1 {
    final View mHeader;
    float mProgress;

    CircleHeader$1(View header) {
        mHeader = header;
    }

    static void access$600(CircleHeader$1 owner, ValueAnimator animation) {
        owner.mProgress = animation.getAnimatedFraction();
        owner.mHeader.invalidate();
    }
}
