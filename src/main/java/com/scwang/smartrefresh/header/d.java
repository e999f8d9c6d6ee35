package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Every animation frame goes to DropboxHeader.access$1800
 * with the captured header.
 */
final class d implements ValueAnimator.AnimatorUpdateListener {
    private final DropboxHeader a;

    public static ValueAnimator.AnimatorUpdateListener a(DropboxHeader header) {
        return new d(header);
    }

    private d(DropboxHeader header) {
        this.a = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        DropboxHeader.access$1800(this.a, animation);
    }
}
