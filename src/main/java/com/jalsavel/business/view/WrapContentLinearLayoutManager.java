/*
 * A LinearLayoutManager subclass that only forwards its constructor arguments and adds no
 * behaviour of its own.
 */
package com.jalsavel.business.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical list layout of the ID-card and smoke-event lists.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
