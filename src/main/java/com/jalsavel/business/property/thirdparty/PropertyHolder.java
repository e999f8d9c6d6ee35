/*
 * Holds one row's two text views, so a recycled row skips findViewById.
 */
package com.jalsavel.business.property.thirdparty;

import android.widget.TextView;

public class PropertyHolder {
	public TextView propertyNumber;
	public TextView propertyAddress;
}
