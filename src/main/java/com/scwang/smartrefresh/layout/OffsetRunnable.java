/*
 * Runnable that calls resetStatus on the layout and then animates the spinner to the fixed offset
 * given to create, always in that order.
 */
package com.scwang.smartrefresh.layout;

@SuppressWarnings("WeakerAccess")
final class OffsetRunnable implements Runnable {

    private final SmartRefreshLayout layout;
    private final float offset;

    private OffsetRunnable(SmartRefreshLayout layout,float offset) {
        this.layout = layout;
        this.offset = offset;
    }

    public static Runnable create(SmartRefreshLayout layout, float offset) {
        return new OffsetRunnable(layout, offset);
    }

    @Override
    public void run() {
        layout.resetStatus();
        layout.animSpinner(offset);
    }

}
