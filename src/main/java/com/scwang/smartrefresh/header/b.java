package com.scwang.smartrefresh.header;

import com.scwang.smartrefresh.layout.api.RefreshLayoutHook;

/**
 * Created only through the static factory. a() passes the captured superMethod to
 * CircleRefreshHeader$1.access$600 and nothing more.
 */
final class b implements CircleRefreshHeader.b {
    private final RefreshLayoutHook.SuperMethod a;

    public static CircleRefreshHeader.b a(RefreshLayoutHook.SuperMethod superMethod) {
        return new b(superMethod);
    }

    private b(RefreshLayoutHook.SuperMethod superMethod) {
        this.a = superMethod;
    }

    @Override // com.scwang.smartrefresh.header.CircleRefreshHeader.b
    public void a() {
        CircleRefreshHeader$1.access$600(this.a);
    }
}
