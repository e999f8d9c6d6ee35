/*
 * Exchanges a typed extraction code for a task. The click handler posts op YGetTaskByCode with the
 * code and the stored device id to the server URL saved in the user prefs, or MyEntity's default
 * URL. The response listener branches on the JSON status. On 200 the task is stored in the tenant
 * task prefs, skipping a duplicate taskId, and the user is taken to the task list. On 410 the
 * login has expired, so the token is cleared and the login screen opens. Any other status shows
 * the server's message. All progress and errors go to msgTv, and the request queue is created on
 * the first click and reused after that.
 */
package com.jalsavel.business.tenant.extract;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.tenant.TenantTaskActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tenant types the code (gainCode) they were given; `op=YGetTaskByCode` answers with the task,
 * which is added to the TenantTaskFile "data" array that the tenant task screen shows.
 */
public class ExtractTaskActivity extends Activity implements View.OnClickListener {
    EditText codeEdit;
    TextView msgTv;
    /**
     * userPrefs holds the token, server URL and device id; taskPrefs holds the stored task array.
     */
    SharedPreferences userPrefs, taskPrefs;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_task);
        userPrefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
        taskPrefs = getSharedPreferences(MyEntity.TenantTaskFile, MODE_PRIVATE);
        codeEdit = (EditText) findViewById(R.id.gainCodeEdit);
        msgTv = (TextView) findViewById(R.id.extractMsgTv);
        findViewById(R.id.extractBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a code of only spaces counts as empty and sends no request.
        final String code = codeEdit.getText().toString().trim();
        if (code.isEmpty()) {
            msgTv.setText("请输入提取码");
            return;
        }
        msgTv.setText("正在提取...");
        // Created lazily on the first click and reused for later clicks.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getInt throws if status is missing or not a number, which lands in the
                    // parse-error branch.
                    int status = json.getInt("status");
                    if (status == 200) {
                        JSONObject task = json.getJSONObject("data");
                        // The panel fetches a fresh key later with the task's own gainCode.
                        if (!task.has("gainCode")) {
                            // The code just typed is added only when the server's task lacks its
                            // own gainCode, so a server value is never overwritten.
                            task.put("gainCode", code);
                        }
                        saveTask(task);
                        // Runs after saveTask even when the task was already stored, so a repeated
                        // code still closes this screen.
                        showTasks();
                    } else if (status == 410) {
                        // Clearing the token before opening the login screen means no request here
                        // can reuse the expired one.
                        SharedPreferences.Editor editor = userPrefs.edit();
                        editor.putString("token", "");
                        editor.commit();
                        Intent intent = new Intent(ExtractTaskActivity.this, LoginActivity.class);
                        // The flag tells the login screen the token expired; what it does with it
                        // is up to that screen.
                        intent.putExtra("isTokenOverdue", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                        CustomToast.showToast(ExtractTaskActivity.this, json.getString("message"));
                    } else {
                        // Covers every status other than 200 and 410, showing the server's text in
                        // place.
                        msgTv.setText(json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Also reached for a 200 whose data lacks taskId, since saveTask throws
                    // JSONException then.
                    msgTv.setText("服务器返回数据解析出错");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a timeout gets its own text; every other Volley failure shows the generic
                // one.
                msgTv.setText(error instanceof TimeoutError ? "请求超时" : "请求出错");
            }
        };
        StringRequest request = new StringRequest(Request.Method.POST,
                userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl), listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("op", "YGetTaskByCode");
                map.put("gainCode", code);
                // An empty string is sent when no deviceId has been stored.
                map.put("deviceId", userPrefs.getString("deviceId", ""));
                return map;
            }
        };
        // 10000 ms timeout with 0 retries, so there is exactly one attempt; the 1.0 backoff
        // multiplier has no effect without retries.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Appends the task to the stored array unless a task with its taskId is already there.
     */
    private void saveTask(JSONObject task) throws JSONException {
        // An empty or missing value is parsed as an empty array.
        String data = taskPrefs.getString("data", "");
        JSONArray tasks = new JSONArray(data.equals("") ? "[]" : data);
        // taskIds are compared as text, so a numeric 5 and a string "5" count as the same task.
        String taskId = task.get("taskId").toString();
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).get("taskId").toString().equals(taskId)) {
                // Returns without writing, so a duplicate leaves the stored array unchanged.
                return;
            }
        }
        tasks.put(task);
        // commit writes synchronously, so the task screen reads the new array when it resumes.
        taskPrefs.edit().putString("data", tasks.toString()).commit();
    }

    /**
     * Started for a result (the task screen's add button), this returns to it; otherwise the task
     * screen opens, replacing one already in the back stack (it reloads on resume either way).
     */
    private void showTasks() {
        // getCallingActivity is non-null only when this screen was started with
        // startActivityForResult.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        } else {
            Intent intent = new Intent(this, TenantTaskActivity.class);
            // CLEAR_TOP finishes any screens above an existing task screen and brings it forward
            // instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
        // This screen closes in both branches.
        finish();
    }
}
