package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Every animation frame goes to
 * FlyRefreshHeader.access$1700 with the captured header.
 */
final class e implements ValueAnimator.AnimatorUpdateListener {
    private final FlyRefreshHeader a;

    public static ValueAnimator.AnimatorUpdateListener a(FlyRefreshHeader header) {
        return new e(header);
    }

    private e(FlyRefreshHeader header) {
        this.a = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        FlyRefreshHeader.access$1700(this.a, animation);
    }
}
