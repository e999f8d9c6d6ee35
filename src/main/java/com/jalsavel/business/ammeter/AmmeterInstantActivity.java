/*
 * Shows one meter's live readings: total and remaining energy, relay state, voltage, current and
 * power. initData binds the six labels and, if the network is up, opens a loading dialog and POSTs
 * a YEmeterInfo request for the "emCode" Intent extra through Volley. The reply's "data" fields
 * are written into the labels with their units, and a status of 410 clears the stored token and
 * opens the login screen. The back button is the only click this screen handles, and onDestroy
 * stops the request queue.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterInstantActivity extends BaseActivity implements View.OnClickListener
{
    RequestQueue requestQueue;
    SharedPreferences userPrefs;
    String url;

    EditText nameEdit;

    TextView totalPowerUsedTv;
    TextView powerRemaindTv;
    TextView powerStatusTv;
    TextView voltageTv;
    TextView currentTv;
    TextView powerTv;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammeter_instant);
        initData();

    }


    private void initTitleBar()
    {
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout backBtn = (RelativeLayout)findViewById(R.id.backBtn);//返回按键
        TextView titleTv = (TextView)findViewById(R.id.propertyNumber);//标题
        titleTv.setText("瞬时数据");
        backBtn.setOnClickListener(this);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The queue exists only if getAmmeterInfo ran, which it does not when the screen opened
        // offline, so the null check guards that case.
        if (requestQueue != null) requestQueue.stop();
    }


    private void initData()
    {
        userPrefs = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        url= MyUtil.getJalsavelUrl(this);
        initTitleBar();

        totalPowerUsedTv = (TextView)findViewById(R.id.totalPowerUsed);
        powerRemaindTv = (TextView)findViewById(R.id.powerRemaind);
        powerStatusTv = (TextView)findViewById(R.id.powerStatus);
        voltageTv = (TextView)findViewById(R.id.dianyaTv);
        currentTv = (TextView)findViewById(R.id.dianliuTv);
        powerTv = (TextView)findViewById(R.id.ssglTv);

        // Offline, no request is sent and the six labels keep the text the layout gives them.
        if (!MyUtil.isNetworkAvailable(this))
        {
            CustomToast.showToast(this,"网络异常，请确保网络通畅");
            return;
        }
        // Must be set before getAmmeterInfo, since its listeners dismiss this dialog.
        loadingDialog = new LoadingDialog(this,"正在读取");
        loadingDialog.show();
        getAmmeterInfo();
    }



    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.backBtn:
                InputMethodManager manager = ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE));
                // getCurrentFocus() is checked first so getWindowToken is never called on null.
                if (manager.isActive()&&this.getCurrentFocus()!=null)
                {
                    manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                }
                finish();
                break;

        }
    }




    /**
     * Blanks the stored token synchronously with commit, then opens LoginActivity with
     * isTokenOverdue set to true.
     */
    public void tokenOverduWork()
    {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("token","");
        editor.commit();

        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue",true);
        intent.setClass(AmmeterInstantActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);


    }


    // volley请求电表详细信息
    public Map<String, String> getAmmeterInfoParam()
    {
        Map<String, String> map = new HashMap<>();

        map.put("op","YEmeterInfo");
        map.put("emCode",getIntent().getStringExtra("emCode"));
        map.put("userId",userPrefs.getString("userId",""));
        Log.d("mapppp",map.toString());
        // Added after the log line, so the token is kept out of the debug output.
        map.put("token",userPrefs.getString("token",""));
        return map;
    }

    LoadingDialog loadingDialog;
    public void getAmmeterInfo()
    {
        try
        {

            // Created on first use. onDestroy stops the same queue.
            if (requestQueue == null)//初始化volley
            {
                requestQueue = Volley.newRequestQueue(AmmeterInstantActivity.this);
            }
            Response.Listener<String> responselistener = new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    try
                    {
                        Log.d("response",response);
                        JSONObject jsonObject = new JSONObject(response);
                        int reslutCode = jsonObject.getInt("status");
                        if(reslutCode==200) {
                            loadingDialog.dimissSuc("读取成功");


                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            // get(...).toString() accepts a number or a string from the JSON. For
                            // example, totalKwh 12.5 shows as "12.5度" and voltage 220 as "220V".
                            totalPowerUsedTv.setText(dataObject.get("totalKwh").toString()+"度");
                            powerRemaindTv.setText(dataObject.get("enableKwh").toString()+"度");
                            // Only the value "1" (the number 1 or the string "1") means the power
                            // is cut and shows 断电; any other value shows 通电.
                            if (dataObject.get("relay").toString().equals("1"))  powerStatusTv.setText("断电");
                            else   powerStatusTv.setText("通电");
                            voltageTv.setText(dataObject.get("voltage").toString()+"V");
                            currentTv.setText(dataObject.get("current").toString()+"A");
                            powerTv.setText(dataObject.get("power").toString()+"w");


                        }
                        else
                        {
                            loadingDialog.dimissFail(jsonObject.getString("message"));
                            // 410 means the token has expired. Any other non-200 code only shows
                            // the server's message.
                            if (reslutCode == 410)
                            {
                                tokenOverduWork();
                            }
                        }

                    }
                    catch (JSONException e)
                    {
                        // A missing key in the reply, or a body that is not JSON, ends here with a
                        // generic read-failure message.
                        e.printStackTrace();
                        loadingDialog.dimissFail("读取失败");

                    }
                }
            };
            Response.ErrorListener errorListener =  new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    error.printStackTrace();
                    loadingDialog.dimissFail("读取失败");
                }
            };
            StringRequest stringRequest = new StringRequest(Request.Method.POST,url, responselistener,errorListener )
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    return getAmmeterInfoParam();
                }
            };

            // 30-second timeout and no retry, so one slow reply yields a single error callback.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));// 超时或重连次数
            requestQueue.add(stringRequest);
        } catch (Exception e){
            e.printStackTrace();
        }
    }




    // volley请求请求修改电表名称
    public Map<String, String> modifyAmmeterNameParam()
    {
        // Builds a YUpdateEmName request from the trimmed text in nameEdit plus the stored userId
        // and token.
        Map<String, String> map = new HashMap<>();

        map.put("op","YUpdateEmName");
        map.put("emCode",getIntent().getStringExtra("emCode"));
        map.put("emName",nameEdit.getText().toString().trim());
        map.put("userId",userPrefs.getString("userId",""));
        map.put("token",userPrefs.getString("token",""));
        return map;
    }



}
