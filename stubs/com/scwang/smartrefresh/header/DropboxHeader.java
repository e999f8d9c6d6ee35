// Stand-in for the SmartRefreshLayout header library's DropboxHeader (not served by any registry):
// only what the committed listeners c and d call: each frame of its two animations is kept as the header's
// progress in that animation and the header redraws.
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

public class DropboxHeader extends View {
    float mProgress;
    float mProgress2;

    public DropboxHeader(Context context) {
        super(context);
    }

    static void access$1700(DropboxHeader header, ValueAnimator animation) {
        header.mProgress = animation.getAnimatedFraction();
        header.invalidate();
    }

    static void access$1800(DropboxHeader header, ValueAnimator animation) {
        header.mProgress2 = animation.getAnimatedFraction();
        header.invalidate();
    }
}
