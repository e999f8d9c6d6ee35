/*
 * Fetches the sent records for one key from the server and shows them in a pull-to-refresh list.
 * The constructor reads the user preferences, finds the list in the hosting Activity, resolves the
 * server URL and registers the refresh listener. queryKeyRecord then posts the form built by
 * buildParams through a lazily created Volley queue. On status 200, parseRecords turns taskList
 * into string maps for a new FasongjiluAdapter. Status 410 clears the stored token and opens
 * LoginActivity, and other statuses or network errors show a toast. The two enums turn the
 * server's read and status codes into display labels.
 */
package com.jalsavel.business.taskmanage.keymanage.fasongjilu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyKeyFsju {
	
    Context context;
    SharedPreferences prefs;
    /**
     * The cast requires an Activity context whose layout contains fasongjiluList.
     */
    MyListView listView;
    String serverUrl;
    
    public MyKeyFsju(Context context) {
        this.context = context;
        // 获取配置文件
        prefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        listView = (MyListView) ((Activity) context).findViewById(R.id.fasongjiluList);
        // 服务器地址
        serverUrl = MyUtil.getJalsavelUrl(context);
        // 初始化下拉刷新
        setupRefresh();
    }
    
    /**
     * Created on the first query and reused, so later refreshes share one queue.
     */
    RequestQueue requestQueue;

    /**
     * 查询发送记录
     */
    public void queryKeyRecord() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    // 记录内容
                    Log.d("记录", response);
                    json = new JSONObject(response);
                    // A missing or non-numeric status throws JSONException and lands in the catch,
                    // which still ends the refresh.
                    int code = json.getInt("status");
                    // 请求成功
                    if (code == 200) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("taskList");
                        List<Map<String, String>> mapList = parseRecords(jsonArray);
                        // A new adapter is set for each response rather than updating the old
                        // one's list.
                        FasongjiluAdapter fsjlAdapter = new FasongjiluAdapter(context, mapList);
                        listView.setAdapter(fsjlAdapter);
                        fsjlAdapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                    } else {
                        listView.onRefreshComplete();
                        // 410 ends the session. The token is blanked with commit, which writes
                        // synchronously, before LoginActivity starts, so the next buildParams
                        // sends an empty token.
                        if (code == 410) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", "");
                            editor.commit();
                            
                            // 跳转到登录界面
                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else {
                            CustomToast.showToast(context, "记录获取失败");
                        }
                    }
                } catch (JSONException e) {
                    listView.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                listView.onRefreshComplete();
                CustomToast.showToast(context, "记录获取失败");
            }
        };
            
        // Volley calls getParams when it builds the POST body, so preferences and the intent extra
        // are read at send time, not when the request is created.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                serverUrl, responseListener, errorListener) {
            // 把参数放到请求中
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildParams();
            }
        };
        // 10-second timeout with zero retries: a timed-out request goes once to errorListener and
        // is not resent, so the backoff multiplier has no effect.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
    
    /**
     * 构建参数
     */
    private Map<String, String> buildParams() {
        // op and opType are fixed values. userId and token fall back to "" when absent from the
        // preferences.
        Map<String, String> fafangMap = new HashMap<String, String>();
        fafangMap.put("op", "YGetSendRecord");
        fafangMap.put("userId", prefs.getString("userId", ""));
        fafangMap.put("token", prefs.getString("token", ""));
        fafangMap.put("opType", "OPEN");
        /** 钥匙number */
        fafangMap.put("number", ((Activity)context).getIntent().getStringExtra("number"));
        Log.d("fafangMap", fafangMap.toString());
        return fafangMap;
    }
    
    /**
     * 初始化下拉刷新异步操作
     */
    private void setupRefresh() {
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The background task only enqueues the request. Volley delivers the listeners on
                // the main thread, where they touch the list views. Exceptions are printed and
                // swallowed.
                new AsyncTask<Void, Integer, Void>() {
                    // 执行后台耗时操作
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            //查询记录
                            queryKeyRecord();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                    }.execute();
                }
            });
    }
    
    /**
     * 解析JSONArray
     */
    private List<Map<String, String>> parseRecords(JSONArray jsonArray) {
        List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
        try {
            // Iterates from the last element to the first, so the list shows the server's order
            // reversed, e.g. [a, b, c] becomes [c, b, a].
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                Map<String, String> itemMap = new HashMap<String, String>();
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // get throws JSONException for a missing key, which leaves the loop and returns
                // the maps built so far. For [a, b, c] with b missing a field, only [c] is
                // returned. A JSON null becomes the string "null", so the adapter's equals checks
                // never see a Java null.
                itemMap.put("taskId", jsonObj.get("taskId").toString());
                itemMap.put("userId", jsonObj.get("userId").toString());
                itemMap.put("userName", jsonObj.get("userName").toString());
                itemMap.put("opType", jsonObj.get("opType").toString());
                itemMap.put("sheetId", jsonObj.get("sheetId").toString());
                itemMap.put("gainCode", jsonObj.get("gainCode").toString());
                // 0 and 1 map to labels; any other value, empty or not a number included, maps to
                // "未知状态".
                itemMap.put("isRead",
                        ReadEnums.findNameByIndex(jsonObj.optInt("isRead", -1)));
                // Matching is by exact type string: "past" gives "已过期", while "Past" or "null"
                // gives "未知状态".
                itemMap.put("status",
                        StatusEnums.findNameByType(jsonObj.get("status").toString()));
                itemMap.put("usedman", jsonObj.get("usedman").toString());
                itemMap.put("createName", jsonObj.get("createName").toString());
                // Kept as text, because the adapter compares it with "0" to show the unlimited
                // label.
                itemMap.put("usenum", jsonObj.get("usenum").toString());
                itemMap.put("createTime", jsonObj.get("createTime").toString());
                itemMap.put("taskStartTime", jsonObj.get("taskStartTime").toString());
                itemMap.put("taskEndTime", jsonObj.get("taskEndTime").toString());
                itemMap.put("startTime", jsonObj.get("startTime").toString());
                itemMap.put("endTime", jsonObj.get("endTime").toString());
                itemMap.put("phone", jsonObj.get("phone").toString());
                itemMap.put("password", jsonObj.get("password").toString());
                itemMap.put("activateCode", jsonObj.get("activateCode").toString());
                mapList.add(itemMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapList;
    }
    
    /**
     * 提取状态
     */
    public enum ReadEnums {
        /**
         * The indexes are the integer isRead values that findNameByIndex compares against.
         */
        NOTREAD("未提取", 0), HASREAD("已提取", 1);

        // 成员变量
        private String label;
        private int index;
        // 构造方法
        private ReadEnums(String label, int index) {
            this.label = label;
            this.index = index;
        }
        // 获取
        public String getName() {
            return label;
        }
        public int getIndex() {
            return index;
        }
        /**
         * A linear scan over the two constants. It is private, so within the shown code only
         * parseRecords calls it.
         */
        private static String findNameByIndex(int index) {
            for (ReadEnums c : ReadEnums.values()) {
                if (c.getIndex() == index) {
                    return c.getName();
                }
            }
            return "未知状态";
        }
    }
    
    /**
     * 任务状态
     */
    public enum StatusEnums {
        INIT("新建", "init"),
        EFFECT("完成", "effect"),
        CANCELING("作废中", "canceling"),
        INVALID("作废", "invalid"),
        PAST("已过期", "past"),
        DELETE("删除", "delete");

        // 成员变量
        private String label;
        private String type;
        // 构造方法
        private StatusEnums(String label, String type) {
            this.label = label;
            this.type = type;
        }
        // 获取
        public String getName() {
            return label;
        }
        public String getType() {
            return type;
        }
        /**
         * equals is case-sensitive and a null argument matches nothing. parseRecords always passes
         * a non-null string.
         */
        private static String findNameByType(String type) {
            for (StatusEnums c : StatusEnums.values()) {
                if (c.getType().equals(type)) {
                    return c.getName();
                }
            }
            return "未知状态";
        }
    }
}
