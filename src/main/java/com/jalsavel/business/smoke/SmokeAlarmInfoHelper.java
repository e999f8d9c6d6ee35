/*
 * Keeps a context and the same object cast to Activity, so passing a non-Activity context throws
 * ClassCastException.
 */
package com.jalsavel.business.smoke;

import android.app.Activity;
import android.content.Context;

public class SmokeAlarmInfoHelper {
    Context context;
    Activity activity;

    public SmokeAlarmInfoHelper(Context context) {
        this.context = context;
        this.activity = (Activity) context;
    }
}
