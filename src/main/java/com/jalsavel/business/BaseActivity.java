/*
 * Registers every screen with ActivityCollector once the framework has created it, and removes it
 * when it is destroyed, so the collector holds only screens that are still alive.
 */
package com.jalsavel.business;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valteto.ActivityCollector;

/**
 * Base of the app's screens. Each screen is kept in ActivityCollector while it lives, so a login
 * as another user can close them all (ActivityCollector.finishAll).
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing on destroy keeps a later finishAll from reaching a screen that has already
        // gone.
        ActivityCollector.removeActivity(this);
    }
}
