/*
 * Adapts a ValueAnimator's per-frame callback to a static method of the fly header. Each instance
 * is bound to one header for life and passes the animator along, so the header can read the
 * current animated value itself.
 */
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Every animation frame goes to
 * FlyRefreshHeader.updateProgress with the captured header.
 */
final class FlyRefreshHeaderProgressUpdater implements ValueAnimator.AnimatorUpdateListener {
    private final FlyRefreshHeader header;

    public static ValueAnimator.AnimatorUpdateListener create(FlyRefreshHeader header) {
        return new FlyRefreshHeaderProgressUpdater(header);
    }

    private FlyRefreshHeaderProgressUpdater(FlyRefreshHeader header) {
        this.header = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        FlyRefreshHeader.updateProgress(this.header, animation);
    }
}
