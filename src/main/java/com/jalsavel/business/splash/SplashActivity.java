/*
 * Shows the app version, chooses the server base URLs and stores them and a device id, starts
 * ScanService, and after 1.5 seconds opens the next screen and closes itself. The URLs are written
 * into MyEntity's static fields, so this must run before any screen sends a request. The app label
 * picks one of three URL sets, and the "pms.server" system property overrides them. The next
 * screen is the login screen when the saved token is empty; otherwise the saved "code" chooses
 * between the two property screens.
 */
package com.jalsavel.business.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;

import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.property.thirdparty.PropertyActivity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.service.ScanService;

public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds before leaving the splash screen.
     */
    private final int splashDelay = 1500;
    /**
     * Created while the activity is constructed on the main thread, so the delayed runnable runs
     * on the main thread and may start activities.
     */
    private final Handler handler = new Handler();

    TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        versionText=(TextView)findViewById(R.id.appVersionTv);
        // Falls back to a fixed string when the package lookup fails.
        versionText.setText(getVersion());

        // Runs first so MyEntity's URLs are set before ScanService starts or any later screen uses
        // them.
        initServerUrls();
        saveDeviceId();
        //启动扫描服务
        Intent scanService = new Intent(SplashActivity.this, ScanService.class);
        startService(scanService);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // An empty token means either it was never saved or it was cleared after a 410
                // reply, and in both cases the user goes to login.
                if (getToken().equals("")) {
                    intent.setClass(SplashActivity.this, LoginActivity.class);
                } else {
                    // A missing "code" defaults to "jalsavel", so a saved token with no code opens
                    // PropertyJalsavelActivity.
                    if(getCode().equals("jalsavel")){
                        intent.setClass(SplashActivity.this, PropertyJalsavelActivity.class);
                    }else{
                        intent.setClass(SplashActivity.this, PropertyActivity.class);
                    }
                }
                startActivity(intent);
                overridePendingTransition(R.anim.enter,R.anim.exit);

                // Finishing removes the splash from the back stack, so Back on the next screen
                // does not return here.
                finish();
            }
        }, splashDelay);//延时1.5s执行
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the splash (Back) before the delay ends opens no screen afterwards.
        handler.removeCallbacksAndMessages(null);
    }

    private String getToken() {
        SharedPreferences preferences = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        return preferences.getString("token", "");
    }
    private String getCode() {
        SharedPreferences preferences = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        return preferences.getString("code", "jalsavel");
    }

    private byte[] getDeviceUuidBytes() {
        DeviceUuidFactory factory = new DeviceUuidFactory(this);
        return factory.getDeviceUuidByte();
    }

    /**
     * 保存设备id
     */
    private void saveDeviceId() {
        // Runs on every launch and overwrites any earlier "deviceId" value.
        SharedPreferences preferences = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        String deviceId = BitConverter.toHexString(getDeviceUuidBytes(), "");
        Log.d("deviceId", deviceId);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceId", deviceId);
        editor.commit();
    }

    /**
     * Also stores MyEntity.mPmsUrl, so it must be called after initServerUrls has set that field;
     * write failures are only logged.
     */
    private void saveJalsavelUrl(String url) {
        try {
            SharedPreferences preferences = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("jalsavelUrl", url);
            editor.putString("mPmsUrl", MyEntity.mPmsUrl);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVersion() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned only when the package lookup throws.
        return "v1.1.1";
    }

    private void initServerUrls() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            String appName = (String) packageManager.getApplicationLabel(applicationInfo);
            Log.d("applicationInfo", appName);
            // The label is compared with the app_name and app_name_pre resources; any other label
            // gets the third URL set.
            if (appName.equals(getResources().getString(R.string.app_name))) {
                MyEntity.jalsavelUrl = "https://api.pms.example/index.php?";
                MyEntity.mPmsUrl = "https://mpms.example/index.php?";
            } else if (appName.equals(getResources().getString(R.string.app_name_pre))) {
                MyEntity.jalsavelUrl = "https://api.pre.pms.example/index.php?";
                MyEntity.mPmsUrl = "https://mpms.pre.example/index.php?";
            } else {
                MyEntity.jalsavelUrl = "https://apitestpms.example/index.php?";
                MyEntity.mPmsUrl = "https://mpms.test.example/index.php?";
            }
            // Setting pms.server (e.g. http://127.0.0.1:8080/) points every server URL at that server.
            String server = System.getProperty("pms.server");
            if (server != null) {
                MyEntity.jalsavelUrl = MyEntity.mPmsUrl = server + "index.php?";
                MyEntity.updateAppUrl = server + "update.json";
            }
            // Saved after the override, so the preferences hold the URL actually in use.
            saveJalsavelUrl(MyEntity.jalsavelUrl);
            Log.d("applicationInfo", MyEntity.jalsavelUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
