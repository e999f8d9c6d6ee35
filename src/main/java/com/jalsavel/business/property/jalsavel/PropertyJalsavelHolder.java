/*
 * Caches the number and address TextViews of one property row.
 */
package com.jalsavel.business.property.jalsavel;

import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class PropertyJalsavelHolder {
    public TextView propertyNumber, propertyAddress;
}
