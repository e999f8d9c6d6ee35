// Stand-in for the SmartRefreshLayout header library's CircleRefreshHeader (not served by any registry): only its
// callback AnimationEndCallback, run when the header's own animation is over (CircleRefreshHeaderEndCallback
// implements it), and invokeSuperMethod, which that callback calls: it runs the layout's deferred call (one that
// takes no arguments).
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshLayoutHook;

public class CircleRefreshHeader extends View {

    public CircleRefreshHeader(Context context) {
        super(context);
    }

    interface AnimationEndCallback {
        void onAnimationEnd();
    }

    static void invokeSuperMethod(RefreshLayoutHook.SuperMethod superMethod) {
        superMethod.invoke(new Object[0]);
    }
}
