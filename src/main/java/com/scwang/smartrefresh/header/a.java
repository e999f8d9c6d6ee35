package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Each frame goes, with its animator, to
 * CircleHeader$1.access$600 for the captured owner.
 */
final class a implements ValueAnimator.AnimatorUpdateListener {
    private final CircleHeader$1 a;

    public static ValueAnimator.AnimatorUpdateListener a(CircleHeader$1 owner) {
        return new a(owner);
    }

    private a(CircleHeader$1 owner) {
        this.a = owner;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        CircleHeader$1.access$600(this.a, animation);
    }
}
