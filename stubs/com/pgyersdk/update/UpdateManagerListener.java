// Stand-in for the Pgyer app-update SDK's UpdateManagerListener (not served by any registry): told
// by PgyUpdateManager whether the update record names a newer version; onUpdateAvailable gets the
// record's JSON text, {"status":200,"data":{"last_version_code":N,"last_version_name":..,
// "url":..,"description":..}}.
package com.pgyersdk.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.pgyersdk.javabean.AppBean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManagerListener {

    public abstract void onNoUpdateAvailable();

    public abstract void onUpdateAvailable(String result);

    /**
     * The version in an update record; null when the text is no such record.
     */
    public static AppBean getAppBeanFromString(String result) {
        try {
            AppBean bean = new AppBean();
            bean.setDownloadURL(new JSONObject(result).getJSONObject("data").getString("url"));
            return bean;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Hands the download of the new version to the system's DownloadManager.
     */
    public static void startDownloadTask(Activity activity, String downloadUrl) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setTitle("下载新版本");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
