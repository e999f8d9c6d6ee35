/*
 * Starts a system DownloadManager download from the address saved under "url" in prefs "data" to
 * the file saved under "path", and tells the rest of the app about it through two broadcasts. The
 * start broadcast goes out right after the download is enqueued. The end broadcast comes from a
 * one-shot receiver that compares the completion broadcast's download id with the enqueued one, so
 * other downloads finishing in the meantime are ignored.
 */
package com.jalsavel.business.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

/**
 * Downloads the new app version. The property screens keep its address and target file in prefs
 * "data" ("url", "path") before calling startApkDownload. Broadcasts "android.intent.action.loading"
 * when the download starts and "android.intent.action.loading_over" when it ends.
 */
public class LoadingService {

    public static void startApkDownload(Context context) {
        // The receiver is registered on, and later unregisters itself from, this application
        // context, so its lifetime is not tied to the calling screen.
        final Context app = context.getApplicationContext();
        SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(data.getString("url", "")));
        request.setTitle("下载新版本");
        request.setDestinationUri(Uri.fromFile(new File(data.getString("path", ""))));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        final long id = manager.enqueue(request);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
                    app.unregisterReceiver(this);
                    app.sendBroadcast(new Intent("android.intent.action.loading_over"));
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        app.sendBroadcast(new Intent("android.intent.action.loading"));
    }
}
