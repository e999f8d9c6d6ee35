// Stand-in for the zbar scanner library's CaptureActivityHandler (not served by any registry):
// with no camera frames to decode, the code "read" is the JVM system property scan.code. When it
// is set and the activity wants a frame read, it comes back through this handler on the main
// thread to CaptureActivity.handleDecode, as a decoded frame would; unset, nothing is read.
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalsavel.business.bind.CaptureActivity;

public final class CaptureActivityHandler extends Handler {
    private static final int DECODE_SUCCEEDED = 1;
    private final CaptureActivity activity;
    private boolean running = true;

    public CaptureActivityHandler(CaptureActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
        String code = System.getProperty("scan.code");
        if (code != null && activity.isNeedCapture()) {
            obtainMessage(DECODE_SUCCEEDED, code).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (running && message.what == DECODE_SUCCEEDED) {
            running = false;
            activity.handleDecode((String) message.obj);
        }
    }

    /**
     * Stops decoding: a code not yet handed over is dropped.
     */
    public void quitSynchronously() {
        running = false;
        removeMessages(DECODE_SUCCEEDED);
    }
}
