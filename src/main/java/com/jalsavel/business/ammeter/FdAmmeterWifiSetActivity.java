package com.jalsavel.business.ammeter;

import android.os.Bundle;

/**
 * Sends the home WiFi to a meter over its access point, as AmmeterWifiSetActivity does. Opened
 * from the property drawer (isHome=1) with no serial, which the user then types, or after a bind
 * (isHome=0) with the bound meter's extras; leaving it then opens AmmeterAddSuccActivity with the
 * same extras (set the WiFi again, or skip to the task screen).
 */
public class FdAmmeterWifiSetActivity extends AmmeterWifiSetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent reads "ammeterSerialId" unconditionally; the drawer sends none.
        if (getIntent().getStringExtra("ammeterSerialId") == null) {
            getIntent().putExtra("ammeterSerialId", "");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        if (!isFinishing() && getIntent().getIntExtra("isHome", 1) == 0) {
            startActivity(getIntent().setClass(this, AmmeterAddSuccActivity.class));
        }
        super.finish();
    }
}
