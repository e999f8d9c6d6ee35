package com.jalsavel.business.ammeter;

import android.os.Bundle;
import android.view.View;

import com.jalsavel.business.R;

/**
 * Sends the home WiFi to a meter over its access point, as AmmeterWifiSetActivity does. Opened
 * from the property drawer (isHome=1) with no serial, which the user then types, or after a bind
 * (isHome=0) with the bound meter's extras.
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
    public void onClick(View v) {
        // The frames use the serial in the field, the one the access point name is built from.
        if (v.getId() == R.id.configBtn) {
            ammeterSerial = serialEdit.getText().toString().replace(" ", "");
        }
        super.onClick(v);
    }
}
