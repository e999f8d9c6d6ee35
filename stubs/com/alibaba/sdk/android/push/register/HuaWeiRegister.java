// Stand-in for the Alibaba Cloud push SDK's Huawei channel register (not served by any registry):
// there is no vendor push channel here, and nothing in the app waits on it.
package com.alibaba.sdk.android.push.register;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {
    }
}
