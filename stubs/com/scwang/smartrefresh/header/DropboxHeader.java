// Stand-in for the SmartRefreshLayout header library's DropboxHeader (not served by any registry):
// only what the listeners DropboxHeaderProgressUpdater and DropboxHeaderSecondProgressUpdater call: each frame of
// its two animations is kept as the header's progress in that animation and the header redraws.
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

/**
 * Unlike the library's DropboxHeader, this is not a RefreshHeader, so SmartRefreshLayout never
 * takes it as its header.
 */
public class DropboxHeader extends View {
    float mProgress;
    float mSecondProgress;

    public DropboxHeader(Context context) {
        super(context);
    }

    static void updateProgress(DropboxHeader header, ValueAnimator animation) {
        header.mProgress = animation.getAnimatedFraction();
        header.invalidate();
    }

    static void updateSecondProgress(DropboxHeader header, ValueAnimator animation) {
        header.mSecondProgress = animation.getAnimatedFraction();
        header.invalidate();
    }
}
