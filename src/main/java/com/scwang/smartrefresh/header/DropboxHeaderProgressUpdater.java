/*
 * Lets a ValueAnimator drive its header's first progress step without the header implementing the
 * listener itself. Each instance is bound to one header for life, and the animator is passed along
 * so the header can read the current value.
 */
package com.scwang.smartrefresh.header;

import android.animation.ValueAnimator;

/**
 * Created only through the static factory. Every animation frame goes to DropboxHeader.updateProgress
 * with the captured header.
 */
final class DropboxHeaderProgressUpdater implements ValueAnimator.AnimatorUpdateListener {
    private final DropboxHeader header;

    public static ValueAnimator.AnimatorUpdateListener create(DropboxHeader header) {
        return new DropboxHeaderProgressUpdater(header);
    }

    private DropboxHeaderProgressUpdater(DropboxHeader header) {
        this.header = header;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        DropboxHeader.updateProgress(this.header, animation);
    }
}
