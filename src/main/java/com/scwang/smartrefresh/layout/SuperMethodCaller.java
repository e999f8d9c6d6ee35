/*
 * Hook callback that uses reflection to call the setPadding(int, int, int, int) declared on
 * layout.mSuperClassGroup, on the layout itself, with args as the four values. Any reflection
 * failure is swallowed, and the call then does nothing.
 */
package com.scwang.smartrefresh.layout;

import com.scwang.smartrefresh.layout.api.RefreshLayoutHook;

@SuppressWarnings("WeakerAccess")
final class SuperMethodCaller implements RefreshLayoutHook.SuperMethod {

    private final SmartRefreshLayout layout;

    private SuperMethodCaller(SmartRefreshLayout layout) {
        this.layout = layout;
    }

    public static RefreshLayoutHook.SuperMethod create(SmartRefreshLayout layout) {
        return new SuperMethodCaller(layout);
    }

    @Override
    public void invoke(Object[] args) {
        try {
            //noinspection PrimitiveArrayArgumentToVarargsMethod
            layout.mSuperClassGroup.getDeclaredMethod("setPadding", int.class, int.class, int.class, int.class).invoke(layout, args);
        } catch (Exception ignored) {
        }
    }
}
