/*
 * Extends the WiFi setup screen to cover two entry points. It gives the parent a serial extra when
 * none was sent. It also routes the back button and the system back action through one path, which
 * returns to the add-success screen for the post-bind entry.
 */
package com.jalsavel.business.ammeter;

import android.os.Bundle;
import android.view.View;

import com.jalsavel.business.R;

/**
 * Sends the home WiFi to a meter over its access point, as AmmeterWifiSetActivity does. Opened
 * from the property drawer (isHome=1) with no serial, which the user then types, or after a bind
 * (isHome=0) with the bound meter's extras; leaving it then without a successful setup (back)
 * opens AmmeterAddSuccActivity with the same extras (set the WiFi again, or skip to the task screen).
 */
public class FdAmmeterWifiSetActivity extends AmmeterWifiSetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent reads "ammeterSerialId" unconditionally; the drawer sends none.
        if (getIntent().getStringExtra("ammeterSerialId") == null) {
            // Writing into getIntent() before super.onCreate lets the parent read an empty serial
            // instead of null.
            getIntent().putExtra("ammeterSerialId", "");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // The title-bar back button goes through onBackPressed so it shares the redirect below.
        // All other clicks keep the parent's handling.
        if (v.getId() == R.id.backBtn) {
            onBackPressed();
        } else {
            super.onClick(v);
        }
    }

    /** Leaving without success; a successful setup closes the add flow itself. */
    @Override
    public void onBackPressed() {
        // A missing isHome counts as 1, so only an explicit 0 from the bind flow redirects.
        if (getIntent().getIntExtra("isHome", 1) == 0) {
            // Reuses this screen's own intent with all its extras, retargeted to
            // AmmeterAddSuccActivity.
            startActivity(getIntent().setClass(this, AmmeterAddSuccActivity.class));
        }
        // The super call then finishes this screen, leaving the success screen on top.
        super.onBackPressed();
    }
}
