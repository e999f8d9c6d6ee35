// Stand-in for the SmartRefreshLayout library's RefreshLayoutHook (not served by any registry): only its
// SuperMethod, a call the layout defers to its super class.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayoutHook {
    interface SuperMethod {
        void invoke(Object[] args);
    }
}
