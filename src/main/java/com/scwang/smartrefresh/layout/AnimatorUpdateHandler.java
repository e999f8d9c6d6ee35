/*
 * Passes each animated value to SmartRefreshLayout.moveSpinner as an int, with true as the second
 * argument. The animator must produce Integer values, or the cast throws ClassCastException.
 */
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;

@SuppressWarnings("WeakerAccess")
final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {

    private final SmartRefreshLayout layout;

    private AnimatorUpdateHandler(SmartRefreshLayout layout) {
        this.layout = layout;
    }

    public static ValueAnimator.AnimatorUpdateListener create(SmartRefreshLayout layout) {
        return new AnimatorUpdateHandler(layout);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        layout.moveSpinner((int) animation.getAnimatedValue(),true);
    }

}
