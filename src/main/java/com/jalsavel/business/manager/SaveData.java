/*
 * Persists small records in SharedPreferences. Task status and log index are single keyed values.
 * Pending reports and lock logs are kept as a JSON array of objects stored under one string key,
 * which the private append method extends.
 */
package com.jalsavel.business.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalsavel.business.entity.MyEntity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes what LoadData reads back.
 */
public class SaveData {

    /**
     * Marks a task as done on this phone (LoadData.checkTaskStatus).
     */
    public static void saveTaskStatus(Context context, String taskId, String status) {
        // commit writes synchronously, so the status is on disk before this returns.
        context.getSharedPreferences(MyEntity.TaskFile, Context.MODE_PRIVATE).edit()
                .putString(taskId, status).commit();
    }

    /**
     * Queues a task result whose report did not reach the server (LoadData.loadHuiChuanShuju;
     * DataUploadService sends them).
     */
    public static void saveHuiChuanShuju(Map<String, String> params, Context context) throws JSONException {
        append(context, MyEntity.HuiChuanFile, "HuiChuanData", params);
    }

    /**
     * Keeps a lock-log upload (LoadData.loadLocalLogs) until the server takes it.
     */
    public static void saveLogsToLocal(Map<String, String> params, Context context) throws JSONException {
        append(context, MyEntity.LogFile, "LocalLogs", params);
    }

    /**
     * The last log index read from the lock with this MAC (LoadData.loadLogIdx).
     */
    public static void saveLogIdxToLocal(Context context, long logIdx, String mac) {
        // Keyed by MAC, so each lock keeps its own index, and a new value replaces the old one.
        context.getSharedPreferences(MyEntity.LogIdx, Context.MODE_PRIVATE).edit()
                .putLong(mac, logIdx).commit();
    }

    private static void append(Context context, String file, String key, Map<String, String> params)
            throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // Reads the stored array, or an empty one when the key is absent. A malformed stored
        // string throws JSONException to the caller.
        JSONArray list = new JSONArray(prefs.getString(key, "[]"));
        // Each map becomes one JSON object of string values, added at the end, so entries stay
        // oldest first.
        list.put(new JSONObject(params));
        prefs.edit().putString(key, list.toString()).commit();
    }
}
