/*
 * Binds a lock to a task on the server from a bind screen. The constructor reads the lock's
 * number, type and optional task id from the Activity's "bindObject" intent extra, and loads
 * settings from two preference files. When no task exists yet, createTask posts a YBindMacTask
 * request; on status 200 it stores the returned task id and goes straight on to sendBindRequest,
 * which can otherwise be called directly. The bind request reads the MAC from the search field
 * when it is sent, and its reply updates the button, the label and the spinner that showLockHint
 * started.
 */
package com.jalsavel.business.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context passed in must be an Activity, because the constructor, every response callback and
 * the UI helpers cast it to read the intent or look up views by id.
 */
class LockBinder {

    Context context;
    JSONObject bindObject;
    String number;
    String lockType;
    String taskId;//任务id
    String jalsavelUrl;
    /**
     * Created on first use by createTask or sendBindRequest, then reused for both requests.
     */
    RequestQueue requestQueue;
    SharedPreferences peoplePrefs;
    SharedPreferences userPrefs;
    Intent intent;
    /**
     * Looked up in the host Activity's layout; whatever text it holds when the bind body is built
     * is sent as the MAC.
     */
    EditText macSearchEditText;


    /**
     * If bindObject lacks a key, the JSONException is printed and the fields not yet read from it
     * stay null, while the preference and view lookups still run.
     */
    public LockBinder(Context context) {
        this.context = context;
        intent = ((Activity) context).getIntent();

        try {
            bindObject = new JSONObject(intent.getStringExtra("bindObject"));
            lockType = bindObject.getString("lockType");
            String bindType = bindObject.getString("bindType");
            // Only a normal bind carries a task id up front; for other bind types taskId stays
            // null until createTask's response fills it in.
            if (bindType.equals(String.valueOf(MyEntity.NORMALBANGDING))) {
                taskId = bindObject.getString("taskId");
            }
            number = bindObject.getString("number");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        peoplePrefs = context.getSharedPreferences(MyEntity.PeopleFile, Context.MODE_PRIVATE);
        userPrefs=context.getSharedPreferences(MyEntity.UserFile,Context.MODE_PRIVATE);
        // The server URL saved in user prefs wins; MyEntity.jalsavelUrl is only the fallback.
        jalsavelUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        Activity activity=(Activity)context;
        macSearchEditText=(EditText) activity.findViewById(R.id.macSearchEt);
    }

    //创建任务并发布
    public void createTask() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("发放结果", response);
                    JSONObject result = new JSONObject(response);
                    int status = result.getInt("status");
                    // Status 200 means the task was created; its numeric taskId is stored as a
                    // string before the bind request is chained, because buildBindInfo reads that
                    // field.
                    if (status == 200) {
                        JSONObject data = result.getJSONObject("data");
                        taskId = String.valueOf(data.getInt("taskId"));
                        //发送绑定请求
                        sendBindRequest();
                    } else {
                        //失败
                        hideCircle((ImageView) ((Activity)context). findViewById(R.id.bindCircle));
                        CustomToast.showToast(context, result.getString("message"));
                        // Status 410 means the session expired: the saved token is blanked with a
                        // synchronous commit before the login screen opens with isTokenOverdue set
                        // to true.
                        if (status == 410) {
                            //登陆超时
                            SharedPreferences.Editor editor=userPrefs.edit();
                            editor.putString("token", "");
                            editor.commit();
                            Intent intent=new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(context, LoginActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed still stops the spinner, so the screen does
                    // not keep spinning.
                    hideCircle((ImageView) ((Activity)context). findViewById(R.id.bindCircle));
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideCircle((ImageView) ((Activity)context). findViewById(R.id.bindCircle));
                CustomToast.showToast(context, "任务创建失败");
            }
        };

        // Volley calls getParams when it builds the request body, so the form values are read at
        // send time rather than when this method runs.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildCreateTaskParams();
            }
        };

        int socketTimeout = 10000;
        // A 10000 ms timeout with 0 retries and a 1.0 backoff multiplier gives one attempt of up
        // to 10 seconds before the error listener runs.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    //创建任务参数
    private Map<String, String> buildCreateTaskParams() {
        Map<String, String> map = new HashMap<>();

        Calendar calendar = Calendar.getInstance();
        String startDate = MyUtil.getTime(calendar.getTime());

        // The task window runs from now to five minutes later, e.g. a start of 10:00 gives an end
        // of 10:05; isNowOpen is "1" and assignUserId repeats userId, so the task goes to the
        // current user.
        calendar.add(Calendar.MINUTE, 5);
        String endDate = MyUtil.getTime(calendar.getTime());

        map.put("op", "YBindMacTask");
        map.put("number", number);
        map.put("userId", userPrefs.getString("userId", ""));
        map.put("token", userPrefs.getString("token", ""));
        map.put("startDate", startDate);
        map.put("endDate", endDate);
        map.put("isNowOpen", "1");
        map.put("assignUserId", userPrefs.getString("userId", ""));
        Log.d("mapppp", map.toString());
        return map;
    }

    //发送绑定请求
    public void sendBindRequest() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleBindResult(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAGxxxxx", error.getMessage(), error);
                hideCircle((ImageView) ((Activity)context). findViewById(R.id.bindCircle));
                CustomToast.showToast(context, "接口请求失败");
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildBindParams();
            }
        };
        // Same single-attempt, 10-second policy as the task request.
        int socketTimeout = 10000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    //绑定请求的参数
    public Map<String, String> buildBindParams() {
        Map<String, String> map = new HashMap<>();
        try {
            map.put("op", "YBindMac");
            map.put("userId", userPrefs.getString("userId", ""));
            map.put("deviceId", userPrefs.getString("deviceId", ""));
            map.put("code", userPrefs.getString("code", ""));
            map.put("token", userPrefs.getString("token", ""));

            //绑定所需信息
            map.put("lockType", lockType);
            map.put("bindInfo", buildBindInfo(macSearchEditText.getText().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("BindParam", map.toString());
        return map;
    }

    //绑定锁的具体信息
    private String buildBindInfo(String mac) throws JSONException {
        // Wraps one object in a JSON array, e.g. [{"number":"…","mac":"…","taskId":"…"}]; org.json
        // drops a key whose value is null, so a null taskId leaves that key out.
        JSONObject bindInfo = new JSONObject();
        bindInfo.put("number", number);
        bindInfo.put("mac", mac);
        bindInfo.put("taskId", taskId);
        JSONArray bindArray = new JSONArray();
        bindArray.put(bindInfo);
        return bindArray.toString();
    }

    //处理绑定的返回结果
    private void handleBindResult(String response) {
            try {
                JSONObject object = new JSONObject(response);
                int status = object.getInt("status");
                // The spinner is hidden before the status check so that both outcomes stop it.
                hideCircle((ImageView) ((Activity)context). findViewById(R.id.bindCircle));
                TextView tv = (TextView) ((Activity)context). findViewById(R.id.bindTv);
                ImageButton imgBtn = (ImageButton) ((Activity)context). findViewById(R.id.bindBtn);
                // Any status other than 200 shows the failure background, the bind_fail text in
                // the failtv colour and the server's message.
                if (status != 200) {
                    //绑定失败处理
                    imgBtn.setBackgroundResource(R.drawable.btn_bangdingmensuoshibai);
                    tv.setText(context.getResources().getText(R.string.bind_fail));
                    tv.setTextColor(context.getResources().getColor(R.color.failtv));
                    CustomToast.showToast(context, object.getString("message"));
                } else {
                    //绑定成功处理
                    imgBtn.setBackgroundResource(R.drawable.btn_bangdingmensuochenggong);
                    tv.setText(context.getResources().getText(R.string.bind_succ));
                    tv.setTextColor(context.getResources().getColor(R.color.succtv));
                    ((Activity)context).finish();
                    //关闭扫码界面
                    CaptureActivity.instance.finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                hideCircle((ImageView) ((Activity)context). findViewById(R.id.bindCircle));
            }
    }

    /**
     * 显示绑定锁的提示及转圈动画
     */
    public void showLockHint( ImageView bindCircle) {
        // Resets the button and label to their normal state before the spinner starts, so a retry
        // after a failure shows the neutral look again.
        View imgbtn = ((Activity)context). findViewById(R.id.bindBtn);
        imgbtn.setBackgroundResource(R.drawable.btn_bangdingmensuo_nor);
        TextView tv = (TextView) ((Activity)context). findViewById(R.id.bindTv);
        tv.setText(context.getText(R.string.bind_lock));
        tv.setTextColor(context.getResources().getColor(R.color.nortv));

        bindCircle.setVisibility(View.VISIBLE);
        Animation tipAnim = AnimationUtils.loadAnimation(context, R.anim.tip);
        // A linear interpolator keeps the tip animation running at a constant rate.
        tipAnim.setInterpolator(new LinearInterpolator());
        if (tipAnim != null) {
            bindCircle.startAnimation(tipAnim);
        }
    }

    /**
     * 隐藏转圈的动画
     */
    public void hideCircle(ImageView circle) {
        // Both steps are needed: GONE removes the view from the layout, and clearAnimation
        // detaches the animation that showLockHint started.
        circle.setVisibility(View.GONE);
        circle.clearAnimation();
    }
}
