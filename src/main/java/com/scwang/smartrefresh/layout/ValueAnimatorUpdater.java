/*
 * Feeds each animated value to SmartRefreshLayout.moveSpinnerInfinitely. The animator must produce
 * Float values, otherwise the cast throws ClassCastException.
 */
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;

@SuppressWarnings("WeakerAccess")
final class ValueAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {

    private final SmartRefreshLayout layout;

    private ValueAnimatorUpdater(SmartRefreshLayout layout) {
        this.layout = layout;
    }

    public static ValueAnimator.AnimatorUpdateListener create(SmartRefreshLayout layout) {
        return new ValueAnimatorUpdater(layout);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        layout.moveSpinnerInfinitely((Float)animation.getAnimatedValue());
    }

}
