/*
 * Singleton DefaultRefreshFooterCreater that delegates every footer creation to the static
 * SmartRefreshLayout.getDefaultRefreshFooterCreater, so one shared object can be passed wherever
 * that static default logic is needed.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreater;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

@SuppressWarnings("WeakerAccess")
final class DefaultFooterFactory implements DefaultRefreshFooterCreater {

    /**
     * Built once at class load; the private constructor keeps it the only instance.
     */
    private static final DefaultFooterFactory INSTANCE = new DefaultFooterFactory();

    public static DefaultRefreshFooterCreater getInstance() {
        return INSTANCE;
    }

    private DefaultFooterFactory() {
    }

    @Override
    public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
        return SmartRefreshLayout.getDefaultRefreshFooterCreater(context, layout);
    }
}
