/*
 * Caches one found device row's name and signal TextViews and its signal-strength icon.
 */
package com.jalsavel.business.fujinmensuo.device;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class DeviceHolder {
    public TextView deviceName, deviceRssi;
    public ImageView deviceStrength;
}
