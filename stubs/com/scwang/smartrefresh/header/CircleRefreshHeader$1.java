// Stand-in for the SmartRefreshLayout header library's compiled CircleRefreshHeader$1 (not served by any registry):
// only the static access$600 that the committed b calls once the header's animation is over: it runs the layout's
// deferred call (one that takes no arguments).
package com.scwang.smartrefresh.header;

import com.scwang.smartrefresh.layout.api.RefreshLayoutHook;

final class CircleRefreshHeader$1 {

    static void access$600(RefreshLayoutHook.SuperMethod superMethod) {
        superMethod.invoke(new Object[0]);
    }
}
