/*
 * Adapts any View into a RefreshFooter. getView returns the wrapped view unchanged, and
 * getSpinnerStyle derives a style from its layout height and caches it. Every other callback is a
 * no-op, so the view receives no pull, release, state or color updates.
 */
package com.scwang.smartrefresh.layout.impl;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class RefreshBottomWrapper implements RefreshFooter {

    private View view;
    private SpinnerStyle spinnerStyle;
    public RefreshBottomWrapper(View view) {
        this.view = view;
    }

    @Override
    @NonNull
    public View getView() {
        return view;
    }
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // The style is computed on the first call only, so later changes to the view's layout
        // params are not picked up.
        if (spinnerStyle != null) {
            return spinnerStyle;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // Only a height of exactly 0 selects Scale. Any other height, including MATCH_PARENT
            // (-1) and WRAP_CONTENT (-2), and a view with no LayoutParams fall through to
            // Translate.
            if (lp.height == 0) {
                spinnerStyle = SpinnerStyle.Scale;
                return spinnerStyle;
            }
        }
        spinnerStyle = SpinnerStyle.Translate;
        return spinnerStyle;// 指定为平移，不能改变大小的 View
    }

    @Override public void setPrimaryColors(int... colors) {}
    @Override public void onInitialized(RefreshKernel kernel, int height, int extendHeight) {}
    @Override public void onPullingUp(float percent, int offset, int footerHeight, int extendHeight) {}
    @Override public void onPullReleasing(float percent, int offset, int footerHeight, int extendHeight) {}
    @Override public void onStartAnimator(RefreshLayout refreshLayout, int height, int extendHeight) {}
    @Override public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {}
    @Override public void onFinish(RefreshLayout refreshLayout) {}
}
