/*
 * Shows a short toast from any thread. On the main thread it shows it at once; otherwise it posts
 * the same call to a Handler on the main looper.
 */
package com.jalsavel.business.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The app's short toast. Callable from any thread: off the main thread it is posted there.
 */
public class CustomToast {

    public static void showToast(Context context, final String msg) {
        // The application context means a posted toast does not keep a screen alive that may close
        // before the toast shows.
        final Context app = context.getApplicationContext();
        // The caller is on the main thread exactly when its looper is the main looper. A
        // background thread without a looper gets null, which takes the post path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
