/*
 * Shared singleton OnRefreshListener whose onRefresh hands the layout to the static
 * SmartRefreshLayout.defaultRefresh. The private constructor leaves INSTANCE, built at class load,
 * as the only object.
 */
package com.scwang.smartrefresh.layout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

@SuppressWarnings("WeakerAccess")
final class DefaultRefreshListener implements OnRefreshListener {

    private static final DefaultRefreshListener INSTANCE = new DefaultRefreshListener();

    public static OnRefreshListener getInstance() {
        return INSTANCE;
    }

    private DefaultRefreshListener() {
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        SmartRefreshLayout.defaultRefresh(refreshLayout);
    }
}
