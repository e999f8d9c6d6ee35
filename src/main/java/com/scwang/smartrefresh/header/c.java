package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Every animation frame goes to DropboxHeader.access$1700
 * with the captured header.
 */
final class c implements ValueAnimator.AnimatorUpdateListener {
    private final DropboxHeader a;

    public static ValueAnimator.AnimatorUpdateListener a(DropboxHeader header) {
        return new c(header);
    }

    private c(DropboxHeader header) {
        this.a = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        DropboxHeader.access$1700(this.a, animation);
    }
}
