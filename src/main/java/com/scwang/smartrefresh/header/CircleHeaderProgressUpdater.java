/*
 * Lets a ValueAnimator drive a header's redraw without the header implementing the listener
 * itself. Each instance holds exactly one header for its whole life, so a listener made for one
 * header never updates another.
 */
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Each frame goes, with its animator, to
 * CircleHeader.updateProgress for the captured header.
 */
final class CircleHeaderProgressUpdater implements ValueAnimator.AnimatorUpdateListener {
    private final CircleHeader header;

    public static ValueAnimator.AnimatorUpdateListener create(CircleHeader header) {
        return new CircleHeaderProgressUpdater(header);
    }

    private CircleHeaderProgressUpdater(CircleHeader header) {
        this.header = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        CircleHeader.updateProgress(this.header, animation);
    }
}
