/*
 * Runnable that asks the layout's refresh kernel to animate the spinner back to offset 0 when run;
 * create wraps the private constructor.
 */
package com.scwang.smartrefresh.layout;

final class KernelRunnable implements Runnable {

    private final SmartRefreshLayout layout;

    private KernelRunnable(SmartRefreshLayout layout) {
        this.layout = layout;
    }

    public static Runnable create(SmartRefreshLayout layout) {
        return new KernelRunnable(layout);
    }

    @Override
    public void run() {
        layout.mRefreshKernel.startSpinnerAnimator(0);
    }
}
