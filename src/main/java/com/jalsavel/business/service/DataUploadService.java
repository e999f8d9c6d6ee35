/*
 * A started service that, on each start, reads the upload endpoint from user preferences and loads
 * the records flagged for upload through LoadData. Each record is posted as its own form request
 * on a Volley queue created lazily and then reused; replies are only logged. uploadLocalLog posts
 * a single map the same way, but on a non-200 status or a network error it keeps the map locally
 * through SaveData. The service returns no binder and does not stop itself.
 */
package com.jalsavel.business.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.manager.SaveData;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUploadService extends Service {

    /**
     * Replaced on every start with a fresh load.
     */
    List<Map<String,String>> dataList;
    RequestQueue queue;       //定义一个请求队列
    String serverUrl;
    public DataUploadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs=getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        // Re-read on every start, so a changed endpoint applies from the next start.
        serverUrl = prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        uploadHuiChuanData();

        return super.onStartCommand(intent, flags, startId);
    }

    private void uploadHuiChuanData() {
        dataList = LoadData.loadHuiChuanShuju(this);          //读取有回传标志的数据
        Log.d("resultDataList-result", dataList.toString());
        // Each record becomes an independent request, so replies may arrive in any order; an empty
        // list sends nothing.
        for (int i = 0; i < dataList.size(); i++) {
            uploadData(dataList.get(i));
        }
    }

    /**
     * The map itself is the form body, so every key in it is sent as a field.
     */
    private void uploadData(final Map<String, String> data) {   //上传单条信息
        if (queue == null) queue = Volley.newRequestQueue(DataUploadService.this);
        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject jobj = new JSONObject(response);
                    final String msg = jobj.getString("message");

                    // The outcome is only logged; this class does not update the stored record.
                    Log.d("huichuan-result", "结果回传("+msg+")--"+data.get("uploadFlag"));

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed record is only logged and left as it was.
                Log.e("huichuan", "连接服务器超时(VolleyError)");
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
                success, error) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return data;
            }

        };
            /*设置连接超时*/
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        queue.add(stringRequest);
    }

    /**
     * Unlike uploadData, a failed log entry is kept locally rather than dropped.
     */
    public void uploadLocalLog(final Map<String,String> data){
        if (queue == null) queue = Volley.newRequestQueue(DataUploadService.this);
        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject jobj = new JSONObject(response);
                    int status = jobj.getInt("status");
                    // Any status other than 200 counts as failure; the stored logs are printed
                    // before and after saving, so the added entry can be traced.
                    if (status != 200) {
                        Log.d("huichuan-logs-a",LoadData.loadLocalLogs(DataUploadService.this).toString());
                        SaveData.saveLogsToLocal(data,DataUploadService.this);
                        Log.d("huichuan-logs-b",LoadData.loadLocalLogs(DataUploadService.this).toString());
                    } else {
                        Log.d("DataUploadServece", "LocalLog已回传至服务器");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("huichuan-logs", "连接服务器超时(VolleyError)");
                // The local-log helpers can throw JSONException, which the error callback cannot
                // pass on.
                try {
                    Log.d("huichuan-logs-c",LoadData.loadLocalLogs(DataUploadService.this).toString());
                    SaveData.saveLogsToLocal(data,DataUploadService.this);
                    Log.d("huichuan-logs-d",LoadData.loadLocalLogs(DataUploadService.this).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
                success, error) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return data;
            }

        };
            /*设置连接超时*/
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        // Both upload paths use the same 10 s timeout with zero retries, so each upload is one
        // attempt.
        queue.add(stringRequest);
    }
}
