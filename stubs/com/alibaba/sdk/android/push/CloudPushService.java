// Stand-in for the Alibaba Cloud push SDK's CloudPushService (not served by any registry): no push
// channel is reached. register answers with this install's push device id (made once, kept in
// prefs "cloud_push"); bindAccount answers with the account. Both answer later on the main thread,
// as the service's replies would.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class CloudPushService {
    private final Handler main = new Handler(Looper.getMainLooper());

    public void register(Context context, final CommonCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("cloud_push", Context.MODE_PRIVATE);
        final String deviceId = prefs.getString("deviceId", UUID.randomUUID().toString().replace("-", ""));
        prefs.edit().putString("deviceId", deviceId).commit();
        // This never calls onFailed, whereas the real service reports a failed registration
        // through it.
        main.post(() -> callback.onSuccess(deviceId));
    }

    public void bindAccount(final String account, final CommonCallback callback) {
        main.post(() -> callback.onSuccess(account));
    }
}
