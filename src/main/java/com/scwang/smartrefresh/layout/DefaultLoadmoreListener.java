/*
 * Shared singleton OnLoadmoreListener whose onLoadmore hands the layout to the static
 * SmartRefreshLayout.defaultLoadmore. The private constructor leaves INSTANCE, built at class
 * load, as the only object.
 */
package com.scwang.smartrefresh.layout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;

@SuppressWarnings("WeakerAccess")
final class DefaultLoadmoreListener implements OnLoadmoreListener {

    private static final DefaultLoadmoreListener INSTANCE = new DefaultLoadmoreListener();

    public static OnLoadmoreListener getInstance() {
        return INSTANCE;
    }

    private DefaultLoadmoreListener() {
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        SmartRefreshLayout.defaultLoadmore(refreshLayout);
    }
}
