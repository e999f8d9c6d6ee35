/*
 * Caches the network name and signal-strength icon of one WiFi scan row.
 */
package com.jalsavel.business.gateway;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class WifiHolder {
    public TextView wifiName;
    public ImageView wifiStrength;
}
