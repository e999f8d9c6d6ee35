/*
 * Lets the user bind a detector code to a location by posting it to the server. onCreate loads the
 * layout and wires the back and bind buttons, and the code field starts with the intent's
 * ammeterSerialId. Pressing bind sends a Volley POST whose parameters come from the saved user
 * preferences, the intent's luId and the trimmed field text. A 200 reply opens
 * TaskJalsavelActivity with the same propertyId and finishes this screen. A 410 reply clears the
 * saved token and opens the login screen, and other replies or network errors only show a toast.
 */
package com.jalsavel.business.smoke;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen for binding a smoke detector. The code field is prefilled from the intent, and a
 * successful bind opens TaskJalsavelActivity and closes this screen.
 */
public class AddSmokeActivity extends BaseActivity implements View.OnClickListener  {
    RelativeLayout backButton;
    EditText contentEditText;
    SharedPreferences userPrefs;
    /**
     * Created on the first bind press and reused for later presses; it stays null until then and
     * is stopped in onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smoke_add);
        initViews();
    }
    private void initViews(){
        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        backButton=((RelativeLayout)findViewById(R.id.backBtn));
        backButton.setOnClickListener(this);
        ((TextView)findViewById(R.id.titleTv)).setText("添加烟雾报警器");
        ((TextView)findViewById(R.id.btnRight)).setVisibility(View.GONE);
        contentEditText=(EditText)findViewById(R.id.et_smoke_content);
        contentEditText.setText(this.getIntent().getStringExtra("ammeterSerialId"));
        // The intent must carry ammeterSerialId, since its length is read here. The cursor goes
        // after the last prefilled character, for example position 8 for an 8-character id.
        contentEditText.setSelection(this.getIntent().getStringExtra("ammeterSerialId").length());
        ((Button)findViewById(R.id.bt_bind)).setOnClickListener(this);
        // Read later by buildParams and the response listener. initViews runs in onCreate, before
        // the bind button can be pressed, so this is set by then.
        userPrefs = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a screen closed before any bind press. Stopping the queue halts
        // its dispatchers once the screen is gone.
        if (requestQueue != null) requestQueue.stop();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.backBtn:
                this.finish();
                break;
            case R.id.bt_bind:
                bindSmokeDetector();
                break;
        }
    }
    private void bindSmokeDetector(){
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(AddSmokeActivity.this);
        }
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("返回结果", response);
                    // JSON.parseObject throws JSONException on text that is not JSON, which is
                    // caught below. getIntValue gives 0 when status is missing, so such a reply
                    // takes the failure branch and shows its message.
                    JSONObject resultObject = JSON.parseObject(response);
                    int status = resultObject.getIntValue("status");
                    if (status != 200) {
                        CustomToast.showToast(AddSmokeActivity.this, resultObject.getString("message"));
                        // On 410 the saved token is blanked with commit before LoginActivity
                        // starts, so the next screen reads it empty, and isTokenOverdue tells that
                        // screen why it opened. This screen is not finished and stays underneath.
                        if (status == 410) {
                            SharedPreferences.Editor editor = userPrefs.edit();
                            editor.putString("token", "");
                            editor.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);//要传递的参数，token过期
                            intent.setClass(AddSmokeActivity.this, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    } else {
                        CustomToast.showToast(AddSmokeActivity.this, "绑定成功");
                        // propertyId is passed on unchanged from this screen's intent. Finishing
                        // afterwards keeps this form off the back stack.
                        startActivity(new Intent(AddSmokeActivity.this,TaskJalsavelActivity.class).putExtra("propertyId", getIntent().getStringExtra("propertyId")));
                        AddSmokeActivity.this.finish();
                    }
                } catch (JSONException e) {
                    CustomToast.showToast(AddSmokeActivity.this, "服务器返回数据格式错误");
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley routes timeouts, connection failures and non-2xx HTTP replies here; only
                // timeouts get their own message.
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(AddSmokeActivity.this, "请求超时");
                } else {
                    CustomToast.showToast(AddSmokeActivity.this, "授权身份证失败！");
                }
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MyEntity.jalsavelUrl, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildParams();
            }
        };
        // With zero retries and a multiplier of 1, Volley does not resend a bind that timed out.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));//表示超时时间为 15s
        requestQueue.add(stringRequest);
    }
    private Map<String, String> buildParams() {
        Map<String, String> map = new HashMap<>();
        map.put("op","YBindSDetector");
        // A missing userId or token is sent as an empty string rather than left out.
        map.put("userId", userPrefs.getString("userId",""));
        map.put("token", userPrefs.getString("token",""));
        map.put("luId",this.getIntent().getStringExtra("luId"));
        // Surrounding spaces are dropped, so " AB12 " is sent as "AB12", and an empty field is
        // sent as an empty code.
        map.put("code",contentEditText.getText().toString().trim());
        // the token is kept out of the log
        Map<String, String> logMap = new HashMap<>(map);
        logMap.remove("token");
        Log.d("YBindSDetector", logMap.toString());
        return map;
    }
}
