/*
 * Keeps one application context in a static field so any code can show a CustomToast without
 * passing a context; init must run before the first showToast, since appContext is null until
 * then.
 */
package com.jalsavel.business.util;

import android.content.Context;

import com.jalsavel.business.toast.CustomToast;

/**
 * Toasts on the application context given once by init (MyApplication.onCreate).
 */
public class ToastUtil {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void showToast(String msg) {
        CustomToast.showToast(appContext, msg);
    }
}
