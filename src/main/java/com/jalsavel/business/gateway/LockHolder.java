/*
 * Caches the name, address and status TextViews of one lock row.
 */
package com.jalsavel.business.gateway;

import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class LockHolder {
    public TextView lockName, lockAddress, lockStatus;
}
