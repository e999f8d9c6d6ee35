package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Every animation frame goes to
 * WaveSwipeHeader.access$1200 with the captured header.
 */
final class f implements ValueAnimator.AnimatorUpdateListener {
    private final WaveSwipeHeader a;

    public static ValueAnimator.AnimatorUpdateListener a(WaveSwipeHeader header) {
        return new f(header);
    }

    private f(WaveSwipeHeader header) {
        this.a = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        WaveSwipeHeader.access$1200(this.a, animation);
    }
}
