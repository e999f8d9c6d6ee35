// Stand-in for the Pgyer app-update SDK's PgyUpdateManager (not served by any registry): fetches
// the update record from MyEntity.updateAppUrl (the stand-in server serves it) on a worker thread
// and answers on the main thread: onUpdateAvailable(record) when the record's last_version_code
// is above the installed version code, else onNoUpdateAvailable(). Without a listener a newer
// version is offered in a dialog. A record that cannot be fetched or read gives no answer.
package com.pgyersdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.jalsavel.business.entity.MyEntity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class PgyUpdateManager {
    /**
     * Counts unregister calls; a check started before the latest one is not answered.
     */
    private static int generation;

    public static void register(final Activity activity) {
        register(activity, new UpdateManagerListener() {
            @Override
            public void onNoUpdateAvailable() {
            }

            @Override
            public void onUpdateAvailable(String result) {
                final String url = getAppBeanFromString(result).getDownloadURL();
                new AlertDialog.Builder(activity).setTitle("发现新版本")
                        .setPositiveButton("立即更新", (dialog, which) -> startDownloadTask(activity, url))
                        .setNegativeButton("以后再说", null).show();
            }
        });
    }

    public static void register(final Activity activity, final UpdateManagerListener listener) {
        final int started = generation;
        final String address = MyEntity.updateAppUrl;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                String record;
                try (InputStream in = connection.getInputStream()) {
                    record = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                int newest = new JSONObject(record).getJSONObject("data").getInt("last_version_code");
                int installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionCode;
                main.post(() -> {
                    if (started != generation) {
                        return;
                    }
                    if (newest > installed) {
                        listener.onUpdateAvailable(record);
                    } else {
                        listener.onNoUpdateAvailable();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Drops the checks still under way: their listeners are not called.
     */
    public static void unregister() {
        generation++;
    }
}
