/*
 * Wraps a held SuperMethod as an animation-end callback, so that it runs only when the header
 * reports that its animation ended, rather than at the moment it is created. The SuperMethod is
 * fixed at creation; each call to onAnimationEnd hands it over again.
 */
package com.scwang.smartrefresh.header;

import com.scwang.smartrefresh.layout.api.RefreshLayoutHook;

/**
 * Created only through the static factory. onAnimationEnd() passes the captured superMethod to
 * CircleRefreshHeader.invokeSuperMethod and nothing more.
 */
final class CircleRefreshHeaderEndCallback implements CircleRefreshHeader.AnimationEndCallback {
    private final RefreshLayoutHook.SuperMethod superMethod;

    public static CircleRefreshHeader.AnimationEndCallback create(RefreshLayoutHook.SuperMethod superMethod) {
        return new CircleRefreshHeaderEndCallback(superMethod);
    }

    private CircleRefreshHeaderEndCallback(RefreshLayoutHook.SuperMethod superMethod) {
        this.superMethod = superMethod;
    }

    @Override // com.scwang.smartrefresh.header.CircleRefreshHeader.AnimationEndCallback
    public void onAnimationEnd() {
        CircleRefreshHeader.invokeSuperMethod(this.superMethod);
    }
}
