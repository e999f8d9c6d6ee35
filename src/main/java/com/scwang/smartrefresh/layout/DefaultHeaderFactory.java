/*
 * Singleton DefaultRefreshHeaderCreater that delegates every header creation to the static
 * SmartRefreshLayout.getDefaultRefreshHeaderCreater, so one shared object can be passed wherever
 * that static default logic is needed.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;

import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreater;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

@SuppressWarnings("WeakerAccess")
final class DefaultHeaderFactory implements DefaultRefreshHeaderCreater {

    /**
     * Built once at class load; the private constructor keeps it the only instance.
     */
    private static final DefaultHeaderFactory INSTANCE = new DefaultHeaderFactory();

    public static DefaultRefreshHeaderCreater getInstance() {
        return INSTANCE;
    }

    private DefaultHeaderFactory() {
    }

    @Override
    public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
        return SmartRefreshLayout.getDefaultRefreshHeaderCreater(context, layout);
    }
}
