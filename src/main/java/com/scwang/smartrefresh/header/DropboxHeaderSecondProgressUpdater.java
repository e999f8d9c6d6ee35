/*
 * A second, separate per-frame listener for the same kind of header. It feeds updateSecondProgress
 * instead of updateProgress, so one animator can drive each of the two static methods on the same
 * header.
 */
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Every animation frame goes to
 * DropboxHeader.updateSecondProgress with the captured header.
 */
final class DropboxHeaderSecondProgressUpdater implements ValueAnimator.AnimatorUpdateListener {
    private final DropboxHeader header;

    public static ValueAnimator.AnimatorUpdateListener create(DropboxHeader header) {
        return new DropboxHeaderSecondProgressUpdater(header);
    }

    private DropboxHeaderSecondProgressUpdater(DropboxHeader header) {
        this.header = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        DropboxHeader.updateSecondProgress(this.header, animation);
    }
}
