// Stand-in for the Alibaba Cloud push SDK's Xiaomi channel register (not served by any registry):
// there is no vendor push channel here, and nothing in the app waits on it.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
