/*
 * Binds a one-time-password form on the hosting Activity to a server request and an SMS. The
 * constructor finds the phone, user-name and validity views, shows today's 00:00:00 to 23:59:59
 * window, and registers itself as the send button's click listener. A click checks the phone,
 * disables the button and calls requestPwd. requestPwd POSTs the fields from buildParams through
 * Volley. The response handler either texts the returned password to the entered phone or shows
 * the server's message, and on both of those paths re-enables the button.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class OncePwdSender implements View.OnClickListener {

    /**
     * Must be the Activity that holds the form views, because the constructor and the status-410
     * handler both cast it to Activity.
     */
    Context context;
    String url;
    /**
     * Supplies url, userId and token; the token is blanked here when the server answers with
     * status 410.
     */
    SharedPreferences prefs;

    EditText phoneEdit;
    EditText userNameEdit;
    TextView validStartView;
    TextView validEndView;
    ImageButton sendButton;

    /**
     * Created on the first requestPwd call and reused by later calls.
     */
    RequestQueue requestQueue;

    public OncePwdSender(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        // Falls back to MyEntity.jalsavelUrl when no URL has been stored.
        url = prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        Activity activity = (Activity) context;
        phoneEdit = (EditText) activity.findViewById(R.id.phoneYcxmm);
        userNameEdit = (EditText) activity.findViewById(R.id.userNameYcxmm);
        validStartView = (TextView) activity.findViewById(R.id.validStartYcxmm);
        validEndView = (TextView) activity.findViewById(R.id.validEndYcxmm);
        // The window is display text only, built from the device clock when the sender is
        // constructed; buildParams does not send it.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String nowString = sdf.format(calendar.getTime());
        validStartView.setText("生效时间 :  " + nowString + " 00:00:00");
        validEndView.setText("失效时间 :  " + nowString + " 23:59:59");
        sendButton = (ImageButton) activity.findViewById(R.id.fasongYicixingmima);
        sendButton.setOnClickListener(this);
    }

    public void requestPwd() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("发放结果", response);
                    JSONObject body = new JSONObject(response);
                    int status = body.getInt("status");
                    // Any status other than 200 shows the server's message. Status 410 also blanks
                    // the stored token and opens the login screen with isTokenOverdue set, so the
                    // user must sign in again.
                    if (status != 200) {
                        String msg = body.getString("message");
                        CustomToast.showToast(context, msg);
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
                        // On success the password is read from data.pwd and texted to the phone
                        // number still in the field, which is why the fields are cleared only
                        // after sending.
                        JSONObject data = body.getJSONObject("data");
                        String pwd = data.getString("pwd");
                        String msg = "您的一次性密码为" + pwd + "，密码于今晚24时失效。";
                        MyUtil.sendSMS(context, msg, phoneEdit.getText().toString().trim());
                        phoneEdit.setText("");
                        userNameEdit.setText("");
                    }
                    // Undoes the disabling done in onClick so another request can be made; the
                    // error listener does the same.
                    sendButton.setBackgroundResource(R.drawable.fasong_selector);
                    sendButton.setOnClickListener(OncePwdSender.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CustomToast.showToast(context, "任务生成失败");
                sendButton.setBackgroundResource(R.drawable.fasong_selector);
                sendButton.setOnClickListener(OncePwdSender.this);
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildParams();
            }
        };
        // Volley's DefaultRetryPolicy takes a 10000 ms timeout, 0 retries and a backoff multiplier
        // of 1, so each click makes a single attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, (float) 1.0));
        requestQueue.add(stringRequest);
    }

    /**
     * Volley calls this through getParams when it builds the POST body. number comes from the
     * extra of the Intent that started the Activity, and userId and token fall back to empty
     * strings. Any exception is printed and the map built so far is returned.
     */
    private Map<String, String> buildParams() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("op", "YGetOncePwd");
            map.put("number", ((Activity) context).getIntent().getStringExtra("number"));
            map.put("userId", prefs.getString("userId", ""));
            map.put("token", prefs.getString("token", ""));
            map.put("outerUserName", userNameEdit.getText().toString().trim());
            map.put("phone", phoneEdit.getText().toString().trim());
            // the session token is kept out of the log
            Map<String, String> logMap = new HashMap<String, String>(map);
            logMap.remove("token");
            Log.d("fafangMap", logMap.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fasongYicixingmima:
                // A number rejected by MyUtil.phoneCheck stops here and leaves the button enabled.
                if (!MyUtil.phoneCheck(context, phoneEdit.getText().toString().trim())) {
                    return;
                }
                // Removing the listener as well as changing the background stops a second tap from
                // sending a duplicate request while this one is pending.
                sendButton.setBackgroundResource(R.drawable.btn_fasong_pre);
                sendButton.setOnClickListener(null);
                requestPwd();
                break;
        }
    }
}
