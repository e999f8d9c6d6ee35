/*
 * Fetches the user's task list from the server and keeps the local property data and the list view
 * in step with it. requestTaskList posts the credentials from the user preferences through a
 * lazily created Volley queue. A 200 response is saved through MyProperty and shown with a fresh
 * TaskAdapter, while a 410 response clears the token and opens the login screen. getTaskStatus
 * classifies a task by comparing its start and end strings with the current time.
 */
package com.jalsavel.business.task.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jalsavel.lockprotocol.BriefDate;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.property.thirdparty.MyProperty;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class TaskListManager {

    RequestQueue requestQueue;
    Intent intent;
    String url;
    Context context;
    SharedPreferences userPrefs;
    MyProperty property;
    MyListView listView;

    /**
     * The context must be an Activity, since it is cast here; listView is taken from that
     * activity's R.id.listView.
     */
    public TaskListManager(Context context) {
        this.context = context;
        Activity act = (Activity) context;
        this.intent = act.getIntent();
        property = new MyProperty(context);
        userPrefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        url = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        listView = (MyListView) act.findViewById(R.id.listView);
    }

    /**
     * The comparison is lexicographic on strings, so startTime, endTime and BriefDate's text must
     * share one fixed-width format. A start strictly after now gives WEI_KAI_SHI, and now strictly
     * after the end gives YI_GUO_QI, so the boundary instants count as ZHNEG_CHNAG.
     */
    public TaskStatus getTaskStatus(JSONObject taskJson) throws JSONException {
        String now = BriefDate.fromNature(Calendar.getInstance().getTime()).toString();
        if (!taskJson.getString("opType").equals("BIND")) {
            // 状态处理，针对非BIND
            String startTime = taskJson.getString("startTime");
            String endTime = taskJson.getString("endTime");
            if (startTime.compareTo(now) > 0) {
                return TaskStatus.WEI_KAI_SHI;
            } else if (now.compareTo(endTime) > 0) {
                return TaskStatus.YI_GUO_QI;
            } else {
                return TaskStatus.ZHNEG_CHNAG;
            }
        } else {
            return TaskStatus.ZHNEG_CHNAG;
        }
    }

    /**
     * Stores the whole raw response, then rebuilds the adapter so TaskAdapter reads the newly
     * saved data.
     */
    private void applyPropertyList(String jsonResult) throws JSONException {
        property.savePropertyList(jsonResult);
        TaskAdapter taskAdapter = new TaskAdapter(this.context);
        listView.setAdapter(taskAdapter);
        taskAdapter.notifyDataSetChanged();
    }

    //开锁任务列表相关
    public void requestTaskList() {
        // Without a network, the toast and the end of the refresh are posted to the UI thread,
        // because this method is also called from a background task.
        if (!MyUtil.isNetworkAvailable(this.context)) {
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(context, "请求失败，请检查网络是否正常");
                        listView.onRefreshComplete();
                    }
                });
                return;
            }
        if (null == requestQueue) {
            requestQueue = Volley.newRequestQueue(this.context);
        }
        Response.Listener<String> getListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d("MyTask", "更新物业列表" + result);
                    int connResult = obj.getInt("status");
                    if (connResult==200) {
                        applyPropertyList(result);
                        listView.onRefreshComplete();
                    } else {
                        listView.onRefreshComplete();
                        // On status 410 the login screen opens and the server message is still
                        // shown; other non-200 statuses only show the message.
                        if (connResult==410) {
                            redirectToLogin((Activity) context);
                        }
                        CustomToast.showToast(context, obj.getString("message"));
                    }
                } catch (JSONException e) {
                    //下拉刷新停止
                    listView.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listView.onRefreshComplete();
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(context, "请求超时");
                } else {
                    CustomToast.showToast(context, "请求出错");
                }
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST, url, getListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildRequestParams();
            }
        };
        // Uses a 5000 ms timeout with zero retries, so one timeout goes straight to the error
        // listener.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Requests a single page of up to 1000 tasks from offset 0; missing credentials are sent as
     * empty strings.
     */
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "YTaskList");
        params.put("userId", userPrefs.getString("userId", ""));
        params.put("deviceId", userPrefs.getString("deviceId", ""));
        params.put("code", userPrefs.getString("code", ""));
        params.put("token", userPrefs.getString("token", ""));
        params.put("offset", "0");
        params.put("limit", "1000");
        return params;
    }

    /**
     * Contains the same credential fields as buildRequestParams, without the op and paging fields.
     */
    public Map<String, String> buildUserParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userPrefs.getString("userId", ""));
        params.put("deviceId", userPrefs.getString("deviceId", ""));
        params.put("code", userPrefs.getString("code", ""));
        params.put("token", userPrefs.getString("token", ""));
        return params;
    }


    //跳转到登录界面
    public void redirectToLogin(final Activity activity) {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("token", "");
        editor.commit();
        Intent newIntent = new Intent();
        newIntent.putExtra("isTokenOverdue", true);
        newIntent.setClass(activity, LoginActivity.class);
        activity.startActivity(newIntent);
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

}
