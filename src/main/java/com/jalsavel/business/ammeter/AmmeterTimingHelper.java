/*
 * Loads one meter's timed power-off tasks from the server in pages of 20 and cancels single tasks,
 * both as Volley POST requests to the URL stored in preferences. Results go into a shared taskList
 * that an AmmeterTimingAdapter on the activity's XListView displays. A first-page load clears that
 * list and installs a new adapter, and later pages append to it. Both requests read emCode from
 * the hosting activity's intent and userId and token from preferences. A status of 410 clears the
 * token and sends the user to login, and a successful cancel reloads the first page.
 */
package com.jalsavel.business.ammeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CheckBox;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterTimingHelper {
    private Context context;
    private Activity activity;
    private String logTag="AmmeterTimingHelper";
    XListView listView;
    List<Map<String , String>> taskList;
    RequestQueue requestQueue;
    private SharedPreferences prefs;
    AmmeterTimingAdapter adapter;
    String url;
    CheckBox checkBox;

    /**
     * The context must be an Activity whose current layout holds timingListView, since the helper
     * keeps that view and touches it in every response, so setContentView must already have run.
     * The stored URL falls back to the MyEntity default when preferences hold none.
     */
    public AmmeterTimingHelper(Context context) {
        prefs=context.getSharedPreferences(MyEntity.UserFile,context.MODE_PRIVATE);
        this.context=context;
        activity=(Activity) context;
        listView=(XListView)activity.findViewById(R.id.timingListView);
        url=prefs.getString("jalsavelUrl",MyEntity.jalsavelUrl);
        checkBox=(CheckBox)activity.findViewById(R.id.checkbox);
        // Without the hadLogin flag the activity is finished and login is opened, but construction
        // still continues and the object is returned.
        if(!prefs.contains("hadLogin")){
            Log.d("判断hadLogin","没有");
            activity.finish();
            context.startActivity(new Intent(context,LoginActivity.class));
        }
        taskList=new ArrayList<>();
    }

    /**
     * Maps the server's status codes to the labels shown in the list, and the adapter compares
     * against INIT's label to decide which rows can be modified or cancelled.
     */
    public enum  TaskStatusEnums {
        INIT("待执行", "init"), SUCCESS("执行成功", "success"), FAIL("执行失败", "fail"), CANCEL("取消", "cancel");

        private String label;
        private String code;

        private TaskStatusEnums(String label, String code) {
            this.label = label;
            this.code = code;
        }

        public String getName() {
            return label;
        }

        public String getValue() {
            return code;
        }

        /**
         * A linear search runs over the four constants. A code that matches none, including null
         * because equals is called on the constant's code, gives the unknown-status label instead
         * of throwing.
         */
        private static String getNameByValue(String code) {
            for (TaskStatusEnums enums : TaskStatusEnums.values()) {
                if (enums.getValue().equals(code)) {
                    return enums.getName();
                }
            }
            return "未知状态";
        }
    }

    /**
     * 取消定时断电任务的请求参数
     * @param taskId 任务编号
     * @return
     */
    public Map<String, String> getCancelParam(String taskId) {
        // userId and token default to empty strings when absent, so a missing login still yields a
        // parameter map rather than failing here.
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YEmeOutageTaskCancel");
        map.put("emCode", activity.getIntent().getStringExtra("emCode"));
        map.put("userId", prefs.getString("userId", ""));
        map.put("token", prefs.getString("token", ""));
        map.put("taskId", taskId);
        return map;
    }

    public void cancelOutageTask(final String taskId){
        try {
            // Without a network the user gets a toast on the UI thread and any pull-refresh
            // indicator is stopped. No dialog or request is created.
            if(!MyUtil.isNetworkAvailable(context)){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(activity, "网络异常，请确保网络通畅");
                        listView.onRefreshComplete();
                    }
                });
                return;
            }
            // Every response, parse-failure and error path below closes this dialog with its own
            // message.
            final LoadingDialog dialog = new LoadingDialog(activity, "操作中");
            dialog.show();

            // The queue is created lazily and then reused by both request methods of this helper.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            Response.Listener listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Log.d(logTag, response);
                        listView.onRefreshComplete();
                        JSONObject json = new JSONObject(response);
                        int status = json.getInt("status");
                        // Any non-200 status shows the server's message, and 410 also clears the
                        // token and opens login before the dialog closes.
                        if (status != 200) {
                            if (status == 410) {
                                tokenOverduWork();
                            }
                            dialog.dimissFail(json.getString("message"));
                            return;
                        } else {
                            dialog.dimissSuc("操作成功");
                            // On success the first page is fetched again so the list reflects the
                            // cancelled task, which replaces the list view's adapter.
                            getAmmeterTimingList(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listView.onRefreshComplete();
                        dialog.dimissFail("解析服务器数据出错");
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(logTag, volleyError.getMessage(), volleyError);
                    dialog.dimissFail("接口访问出错");
                    listView.onRefreshComplete();
                }
            };

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getCancelParam(taskId);
                }
            };
            // A 30-second timeout with zero retries means the POST is sent at most once, even if
            // the server is slow.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                    30 * 1000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            stringRequest.setRetryPolicy(retryPolicy);

            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void tokenOverduWork(){
        // Empties the stored token and commits synchronously so the login screen already sees it
        // cleared, then opens login flagged with isTokenOverdue.
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("token","");
        editor.commit();
        Intent intent=new Intent();
        intent.putExtra("isTokenOverdue",true);
        intent.setClass(context,LoginActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter,R.anim.exit);
    }
    /**
     * 定时任务列表的请求参数，offset 为偏移量（用于分页展示）
     * @param isFirstPage
     * @return
     */
    public Map<String, String> getAmmeterTimingParam(boolean isFirstPage) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YEmeterTaskList");
        map.put("emCode", activity.getIntent().getStringExtra("emCode"));
        map.put("userId", prefs.getString("userId", ""));
        map.put("token", prefs.getString("token", ""));
        // Later pages start at the number of rows already held. For example, with 20 rows loaded
        // the request asks for offset 20 and limit 20, which is rows 20 to 39 in server order.
        // Volley calls getParams when it builds the body, so the offset reflects taskList at that
        // moment.
        if(isFirstPage) {
            map.put("offset", "0");
        }else {
            map.put("offset",taskList.size()+"");
        }
        map.put("limit", 20 + "");
        Log.d(logTag,"AmmeterTimingParam:"+map.toString());
        return map;
    }

    public void getAmmeterTimingList(final boolean isFirstPage){
        try{
            if(!MyUtil.isNetworkAvailable(context)){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(context, "网络异常，请确保网络通畅");
                        listView.onRefreshComplete();
                    }
                });
                return;
            }
            // A first page clears the shared list and binds a new adapter to it, so the rows
            // appended below appear after notifyDataSetChanged. A later page relies on the adapter
            // created by an earlier first-page call.
            if(isFirstPage){
                taskList.clear();
                adapter = new AmmeterTimingAdapter(context, taskList);
                listView.setAdapter(adapter);
            }
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            Response.Listener listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Log.d(logTag, response);
                        listView.onRefreshComplete();
                        JSONObject json = new JSONObject(response);
                        int status = json.getInt("status");
                        // Errors are shown as a toast with the server's message, and 410 also
                        // sends the user to login. Nothing is appended in either case.
                        if (status != 200) {
                            CustomToast.showToast(context, json.getString("message"));
                            if (status == 410) {
                                tokenOverduWork();
                            }
                            return;
                        } else {
                            JSONArray data = json.getJSONObject("data").getJSONArray("list");
                            int total=json.getJSONObject("data").getInt("total");
                            // "已全部加载" is shown when the rows already loaded plus this page reach
                            // total or the page is empty. For example, total 22 with 20 loaded and a
                            // page of 2 shows it.
                            if(taskList.size()+data.length()==total||data.length()==0){
                                CustomToast.showToast(context, "已全部加载");
                            }
                            // Each row is stored under the keys the adapter reads. The task type
                            // is always the fixed power-off label, and the status code is turned
                            // into its display label.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject info = data.getJSONObject(i);
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("taskNum", info.getString("id"));
                                map.put("taskType", "定时断电");
                                map.put("taskTime", info.getString("taskstime"));
                                map.put("taskStatus", TaskStatusEnums.getNameByValue(info.getString("status")));
                                taskList.add(map);
                            }
                            Log.d(logTag,taskList.size()+"------");
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listView.onRefreshComplete();
                        CustomToast.showToast(context, "解析服务器数据出错");
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("AmmeterOperate", volleyError.getMessage(), volleyError);
                    listView.onRefreshComplete();
                    CustomToast.showToast(context, "接口访问出错");
                }
            };

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return getAmmeterTimingParam(isFirstPage);
                }
            };
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                    30 * 1000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            stringRequest.setRetryPolicy(retryPolicy);

            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
