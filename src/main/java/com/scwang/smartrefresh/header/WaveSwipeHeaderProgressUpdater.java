/*
 * Adapts a ValueAnimator's per-frame callback to a static method of the wave header. Each instance
 * is bound to one header for life and passes the animator along, so the header reads the animated
 * value itself.
 */
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Every animation frame goes to
 * WaveSwipeHeader.updateProgress with the captured header.
 */
final class WaveSwipeHeaderProgressUpdater implements ValueAnimator.AnimatorUpdateListener {
    private final WaveSwipeHeader header;

    public static ValueAnimator.AnimatorUpdateListener create(WaveSwipeHeader header) {
        return new WaveSwipeHeaderProgressUpdater(header);
    }

    private WaveSwipeHeaderProgressUpdater(WaveSwipeHeader header) {
        this.header = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        WaveSwipeHeader.updateProgress(this.header, animation);
    }
}
