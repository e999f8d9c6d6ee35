/*
 * Drives the ID-card authorization form. Date pickers fill the start and end views. Commit
 * validates the fields and checks that end is after start, then POSTs op YSyncIdcard with the form
 * values, the intent's "number" extra and the stored credentials. Status 200 toasts success and
 * finishes the activity; other statuses show the server message, and 410 also clears the token and
 * opens login. The helper holds the activity's views and its own lazily built Volley queue.
 */
package com.jalsavel.business.taskmanage.idcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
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
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.util.ToastUtil;
import com.jalsavel.business.view.timeselector.Utils.DateUtil;
import com.jalsavel.business.view.widget.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IdCardHelper implements View.OnClickListener {

    Context context;
    Activity activity;
    EditText userNameEdit;
    EditText cardCodeEdit;
    EditText remarkEdit;
    TextView startTimeView;
    TextView endTimeView;
    LinearLayout startTimeLayout;
    LinearLayout endTimeLayout;
    Button commitButton;
    SharedPreferences prefs;
    RequestQueue requestQueue; //volley

    public IdCardHelper(Context context) {
        this.context = context;
        activity = (Activity) context;
        // The context must be an Activity whose layout holds these ids. Each time text view and
        // its surrounding layout open the same picker.
        userNameEdit = activity.findViewById(R.id.user_name);
        cardCodeEdit = activity.findViewById(R.id.user_id_card);
        remarkEdit = activity.findViewById(R.id.et_content);
        startTimeView = activity.findViewById(R.id.tv_start_time);
        endTimeView = activity.findViewById(R.id.tv_end_time);
        startTimeLayout = activity.findViewById(R.id.ll_start_time);
        endTimeLayout = activity.findViewById(R.id.ll_end_time);
        commitButton = activity.findViewById(R.id.bt_commit);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        // The same MyEntity.UserFile preferences the task loader reads, holding userId and token.
        prefs = context.getSharedPreferences(MyEntity.UserFile, Activity.MODE_PRIVATE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_start_time:
            case R.id.ll_start_time:
                selectDate(startTimeView);
                break;
            case R.id.tv_end_time:
            case R.id.ll_end_time:
                selectDate(endTimeView);
                break;
            case R.id.bt_commit:
                submitIdCard();
                break;
        }
    }


    private void submitIdCard() {
        // && short-circuits, so the date parse in checkTimeOvdue only runs once validateInput has
        // rejected empty or unpicked times.
        if (validateInput() && checkTimeOvdue()) {
            sendAuthRequest();
        }
    }

    /*
        * volley方式请求授权身份证
        * */
    private void sendAuthRequest() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("返回结果", response);
                    // fastjson's getIntValue returns 0 for a missing status, so such a reply takes
                    // the non-200 branch.
                    JSONObject json = JSON.parseObject(response);
                    int status = json.getIntValue("status");
                    if (status != 200) {
                        CustomToast.showToast(context, json.getString("message"));
                        // Same logout as TaskJalsavelLoader.logoutOnTokenExpired: clear the token,
                        // then open login flagged isTokenOverdue.
                        if (status == 410) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", "");
                            editor.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    } else {
                        CustomToast.showToast(context, "授权身份证成功！");
                        activity.finish();
                    }
                } catch (JSONException e) {
                    CustomToast.showToast(context, "服务器返回数据格式错误");
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof TimeoutError) {
                    CustomToast.showToast(context, "请求超时");
                } else {
                    CustomToast.showToast(context, "授权身份证失败！");
                }
            }
        };
        // Always posts to MyEntity.jalsavelUrl, ignoring the "jalsavelUrl" preference. 15000 ms
        // timeout, no retries.
        StringRequest request = (StringRequest) new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildAuthParams();
            }

        }.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));
        requestQueue.add(request);
    }


    /**
     * remark is tested before trimming. A remark of "  " is not empty, so it is sent as "". Only
     * key names are logged, not values.
     */
    private Map<String, String> buildAuthParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YSyncIdcard");
        // null when the launching intent has no "number" extra.
        map.put("number", activity.getIntent().getStringExtra("number"));
        map.put("userId", prefs.getString("userId", ""));
        map.put("token", prefs.getString("token", ""));
        map.put("startDate", startTimeView.getText().toString().trim());
        map.put("endDate", endTimeView.getText().toString().trim());
        map.put("userName", userNameEdit.getText().toString().trim());
        map.put("cardCode", cardCodeEdit.getText().toString().trim());
        if (!remarkEdit.getText().toString().isEmpty()) {
            map.put("remark", remarkEdit.getText().toString().trim());
        }
        Log.d("YSyncIdcard", map.keySet().toString());
        return map;
    }

    /**
     * 验证输入
     */
    private boolean validateInput() {
        if (userNameEdit.getText().toString().trim().isEmpty()) {
            ToastUtil.showToast("使用者姓名不能为空！");
            return false;
        }
        // Non-short-circuit | evaluates both sides. Since length < 15 already covers empty, any
        // code under 15 characters after trimming is rejected: 14 characters fail, while 15 or 18
        // pass. No other format check is made.
        if (cardCodeEdit.getText().toString().trim().isEmpty() | cardCodeEdit.getText().toString().trim().length() < 15) {
            ToastUtil.showToast("请输入正确的身份证号！");
            return false;
        }
        if (startTimeView.getText().toString().trim().isEmpty() | endTimeView.getText().toString().trim().isEmpty()) {
            ToastUtil.showToast("生效时间和失效时间不能为空！");
            return false;
        }
        // Also rejects the literal text 请选择, so a time that was never picked counts as empty.
        if ("请选择".equals(startTimeView.getText().toString().trim()) | "请选择".equals(endTimeView.getText().toString().trim())) {
            ToastUtil.showToast("生效时间和失效时间不能为空！");
            return false;
        }
        return true;
    }



    /**
     * The callback writes the chosen time, trimmed, into whichever view was passed, so one method
     * serves both fields. now is given to the picker's constructor beside a fixed end string and
     * again to show().
     */
    public void selectDate(final TextView textView) {

        //日期格式为yyyy-MM-dd HH:mm
        String now ;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        now = sdf.format(new Date());


        CustomDatePicker customDatePicker = new CustomDatePicker(context, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                textView.setText(time.trim());
            }
        }, now, "2029-01-01 00:00");
        customDatePicker.showSpecificTime(true); // 显示时和分
        customDatePicker.setIsLoop(false); // 不允许循环滚动


        // 日期格式为yyyy-MM-dd HH:mm
        customDatePicker.show(now);

    }

    /**
     * Both views are converted through DateUtil.dateToStamp to numeric stamps. The check passes
     * only when end is strictly later: equal times, such as both at the same minute, return false.
     */
    public boolean checkTimeOvdue() {
        if (!startTimeView.getText().toString().isEmpty()
                && !endTimeView.getText().toString().isEmpty()) {
            Long startTime = null;
            Long endTime = null;

            try {
                startTime = Long.parseLong(DateUtil.dateToStamp(startTimeView.getText().toString().trim()));
                endTime = Long.parseLong(DateUtil.dateToStamp(endTimeView.getText().toString().trim()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (endTime > startTime) {
                return true;
            }
        }
        // Reached both when a view is empty and when end is not after start; both cases show the
        // same toast.
        ToastUtil.showToast("失效时间不能小于或等于生效时间！");
        return false;
    }

}
