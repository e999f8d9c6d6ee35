/*
 * Hook callback that uses reflection to call requestDisallowInterceptTouchEvent(boolean) as
 * declared on layout.mSuperClassGroup, made accessible first, on the layout itself with args as
 * its arguments.
 */
package com.scwang.smartrefresh.layout;

import com.scwang.smartrefresh.layout.api.RefreshLayoutHook;

import java.lang.reflect.Method;

@SuppressWarnings("WeakerAccess")
final class SuperMethodInvoker implements RefreshLayoutHook.SuperMethod {

    private final SmartRefreshLayout layout;

    private SuperMethodInvoker(SmartRefreshLayout layout) {
        this.layout = layout;
    }

    /**
     * 创建接口回调
     * @param layout SmartRefreshLayout
     * @return RefreshLayoutHook.SuperMethod
     */
    public static RefreshLayoutHook.SuperMethod create(SmartRefreshLayout layout) {
        return new SuperMethodInvoker(layout);
    }

    @Override
    public void invoke(Object[] args) {
        try {
            // The flag stays raised for the duration of the call and is cleared after the try
            // block, so it is reset even when the lookup or the call throws.
            layout.mInnerRequestDisallowInterceptTouchEvent = true;
            Method method = layout.mSuperClassGroup.getDeclaredMethod("requestDisallowInterceptTouchEvent", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(layout, args);
        } catch (Exception ignored) {
        }
        layout.mInnerRequestDisallowInterceptTouchEvent = false;
    }

}
