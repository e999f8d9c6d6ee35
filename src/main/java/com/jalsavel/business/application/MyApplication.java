/*
 * Sets up process-wide services when the app starts. It reads the saved user id from the private
 * user preferences, initialises toasts, starts the cloud push channel and binds that id as the
 * push account, then registers the MiPushRegister and HuaWeiRegister channels. On Android 8.0 and
 * later it also creates a notification channel, and it finishes by configuring the logger. prefs
 * must be assigned before initCloudPush runs, because bindAccount reads the user id from it.
 */
package com.jalsavel.business.application;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.loggerlibrary.IConfig;
import com.jalsavel.business.loggerlibrary.Logger;
import com.jalsavel.business.loggerlibrary.TLogApplication;
import com.jalsavel.business.util.ToastUtil;

public class MyApplication extends TLogApplication {
    /**
     * Preferences file named by MyEntity.UserFile; assigned in onCreate and read again by
     * initCloudPush.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        // When no userId has been saved, the default empty string is logged here and later bound
        // as the push account.
        Logger.d("Init", "userId:" + prefs.getString("userId", ""));

        ToastUtil.init(this);
        // Must come after the prefs assignment above, since initCloudPush reads userId from prefs.
        initCloudPush(this);

        MiPushRegister.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        HuaWeiRegister.register(this);

        // NotificationChannel exists only from API 26, so older systems skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Notifications must name channel id "1" to use these settings; IMPORTANCE_HIGH lets
            // them make sound and pop up.
            NotificationChannel channel = new NotificationChannel("1", "notification channel", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("notification description");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // The pattern alternates off and on times in milliseconds, starting with a wait: 100
            // ms off, 200 on, 300 off, 400 on, and so on.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }

        // 100*1000 gives a log file size of 100,000 bytes.
        IConfig.getInstance().isShowLog(true)//设置是否显示log日志(true显示，false不显示)
                .isWriteLog(true)//设置是否写入log日至(true写入，false不写入)
                .fileSize(100*1000)//设置log文件的大小(单位为:字节)
                .tag("myTag");//log日志输出时的tag
    }

    /**
     * 初始化云推送通道
     */
    private void initCloudPush(Context applicationContext) {
        // 初始化SDK
        PushServiceFactory.init(applicationContext);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();

        // Both callbacks only log the outcome; a failed registration is not retried here.
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("Init", "init cloudchannel success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Logger.d("Init", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });

        // Binds the stored userId as the push account, or the empty string when none is saved.
        pushService.bindAccount(prefs.getString("userId", ""), new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("Init", "推送成功");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d("Init", "推送失败");
            }
        });
    }
}
