/*
 * Forwards each float value of a ValueAnimator to SmartRefreshLayout.animSpinner, and ignores
 * frames while layout.mIsBeingDragged is set; create wraps the private constructor.
 */
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;

/**
 * 动画监听
 */
final class AnimatorUpdateCallback implements ValueAnimator.AnimatorUpdateListener {

    private final SmartRefreshLayout layout;

    private AnimatorUpdateCallback(SmartRefreshLayout layout) {
        this.layout = layout;
    }

    public static ValueAnimator.AnimatorUpdateListener create(SmartRefreshLayout layout) {
        return new AnimatorUpdateCallback(layout);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!layout.mIsBeingDragged) {
            layout.animSpinner((float)animation.getAnimatedValue());
        }
    }

}
