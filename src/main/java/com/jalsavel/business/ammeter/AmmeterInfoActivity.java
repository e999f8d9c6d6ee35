/*
 * Shows one electricity meter's name, type and maker, and lets the user rename it or switch it
 * between main and sub meter. On start it POSTs a YEmeterInfo request with Volley and fills the
 * labels from the reply; with no network it falls back to the name and type passed in the
 * launching Intent. The edit dialog and the type sheet both end in modifyAmmeterInfo, which sends
 * YUpdateEmInfo carrying either the new type or the new name. The fields emType and nameEdit carry
 * the chosen value from the click handlers to the parameter builder. A status of 410 in any reply
 * clears the stored token and opens the login screen.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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

import zhangphil.iosdialog.widget.ActionSheetDialog;

public class AmmeterInfoActivity extends BaseActivity implements View.OnClickListener
{
    RequestQueue requestQueue;
    SharedPreferences userPrefs;
    String url;

    TextView ammeterNameTv;
    TextView ammeterTypeTv;
    EditText nameEdit;
    ImageView clearImg;
    ImageView cancelBtn;
    ImageView confirmBtn;
    TextView companyTv;
    RelativeLayout editDialog;
    RelativeLayout ammeterNameRel;

    //修改类型：0为修改总子表类型，1为修改电表名称
    private final int MODIFY_TYPE = 0;
    private final int MODIFY_NAME = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammeter_info);
        initData();
    }


    private void initTitleBar()
    {
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout backBtn = (RelativeLayout)findViewById(R.id.backBtn);//返回按键
        TextView titleTv = (TextView)findViewById(R.id.propertyNumber);//标题
        titleTv.setText("电表信息");
        backBtn.setOnClickListener(this);
    }


    /**
     * The Intent extra in initData replaces this default. The reply handler and the type sheet
     * both branch on "ytl", "aps" or anything else.
     */
    private String ptype="ytl";
    private void initData()
    {
        // Runs first because it binds nameEdit and clearImg, which the click handlers and the info
        // reply write to.
        initNameEt();//清除文字的EditText
        userPrefs = getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        url= MyUtil.getJalsavelUrl(this);
        initTitleBar();

        ptype=getIntent().getStringExtra("ptype");
        ammeterNameTv = (TextView)findViewById(R.id.ammeterNameTv);
        ammeterTypeTv = (TextView)findViewById(R.id.ammterType);
        companyTv = (TextView)findViewById(R.id.ammterCompany);
        RelativeLayout changeTypeRel = (RelativeLayout)findViewById(R.id.typeChangeRel);
        changeTypeRel.setOnClickListener(this);

        // Stays hidden until the name row is tapped; btnCancel and btnConfirm hide it again.
        editDialog = (RelativeLayout)findViewById(R.id.editDialog);//修改名称的对话框
        cancelBtn = (ImageView)findViewById(R.id.btnCancel);
        confirmBtn = (ImageView)findViewById(R.id.btnConfirm);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        ammeterNameRel = (RelativeLayout)findViewById(R.id.ammeterNameRel);
        // Every listener is attached before the network check, so the back, rename and type rows
        // still respond when the screen opens offline.
        ammeterNameRel.setOnClickListener(this);



        // Offline path: no request is sent, and the labels come from the "emname" and "emtype"
        // extras. Here the type always reads 总表 or 分表, whatever ptype is.
        if (!MyUtil.isNetworkAvailable(this))
        {
            CustomToast.showToast(this,"网络异常，请确保网络通畅");
            ammeterNameTv.setText(getIntent().getStringExtra("emname"));
            if (getIntent().getStringExtra("emtype").equals("summeter"))
            {
                ammeterTypeTv.setText("总表");
            }
            else {
                ammeterTypeTv.setText("分表");
            }
            return;
        }

        // The dialog must exist before getAmmeterInfo runs, because its listeners dismiss whatever
        // the loadingDialog field holds when the reply arrives.
        loadingDialog = new LoadingDialog(this,"正在读取");
        loadingDialog.show();
        getAmmeterInfo();
    }


    protected void initNameEt()
    {
        clearImg = (ImageView)findViewById(R.id.clearImg);
        clearImg.setOnClickListener(this);
        nameEdit = (EditText)findViewById(R.id.nameEdit);
        nameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Shows the clear icon only while the field has text. The check also runs when code
            // calls setText, so loading a name shows the icon and tapping it hides it again.
            @Override
            public void afterTextChanged(Editable s)
            {
                if(nameEdit.getText().length()>0){
                    clearImg.setVisibility(View.VISIBLE);

                }else{
                    clearImg.setVisibility(View.GONE);
                }
            }
        });
    }



    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.backBtn:
                InputMethodManager manager = ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE));
                // The check on getCurrentFocus() avoids asking a null view for its window token.
                // The keyboard is hidden before finish so it does not stay on screen after the
                // activity closes.
                if (manager.isActive()&&this.getCurrentFocus()!=null)
                {
                    manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                }
                finish();
                break;
            case R.id.ammeterNameRel://修改名称
                // Fills the field with the name currently shown, so the user edits the existing
                // name instead of typing it again.
                nameEdit.setText(ammeterNameTv.getText().toString());
                editDialog.setVisibility(View.VISIBLE);
                break;
            case R.id.typeChangeRel://点击修改电表类型
                if (!MyUtil.isNetworkAvailable(this))
                {
                    CustomToast.showToast(this,"网络异常，请确保网络通畅");
                    return;
                }
                // Only "ytl" gets the 总表/分表 wording. Any other ptype, "aps" included, gets 主表/子表.
                // Both sheets send the same two values, summeter and submeter.
                if (ptype.equals("ytl"))
                {
                    new ActionSheetDialog(AmmeterInfoActivity.this).builder()
                            .setTitle("选择电表类型")
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem("总表", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which)
                                {
                                    // The label changes and emType is set before the request goes
                                    // out; modifyAmmeterInfoParam reads emType when the request
                                    // body is built.
                                    emType = "summeter";
                                    ammeterTypeTv.setText("总表");
                                    modifyAmmeterInfo(MODIFY_TYPE);
                                }
                            })
                            .addSheetItem("分表", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which)
                                {
                                    emType = "submeter";
                                    ammeterTypeTv.setText("分表");
                                    modifyAmmeterInfo(MODIFY_TYPE);
                                }
                            }).show();
                }
                else
                {
                    new ActionSheetDialog(AmmeterInfoActivity.this).builder()
                            .setTitle("选择电表类型")
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem("主表", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which)
                                {
                                    emType = "summeter";
                                    ammeterTypeTv.setText("主表");
                                    modifyAmmeterInfo(MODIFY_TYPE);
                                }
                            })
                            .addSheetItem("子表", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which)
                                {
                                    emType = "submeter";
                                    ammeterTypeTv.setText("子表");
                                    modifyAmmeterInfo(MODIFY_TYPE);
                                }
                            }).show();
                }

                break;
            case R.id.btnCancel:
                editDialog.setVisibility(View.GONE);
                break;
            case R.id.clearImg:
                nameEdit.setText("");
                break;
            case R.id.btnConfirm:
                // Input that trims to empty, such as "   ", is rejected while the dialog is still
                // open, so the user can correct it in place.
                if (nameEdit.getText().toString().trim().isEmpty())
                {
                    CustomToast.showToast(this,"请输入电表名称");
                    return ;
                }
                editDialog.setVisibility(View.GONE);
                // This check comes after the dialog is hidden, so with no network the dialog
                // closes and the rename is not sent.
                if (!MyUtil.isNetworkAvailable(this))
                {
                    CustomToast.showToast(this,"网络异常，请确保网络通畅");
                    return ;
                }
                modifyAmmeterInfo(MODIFY_NAME);
                break;
        }
    }




    /**
     * Called by both reply handlers when the server returns status 410. It blanks the stored token
     * and opens LoginActivity with isTokenOverdue set to true.
     */
    public void tokenOverduWork()
    {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("token","");
        // commit writes synchronously, so the token is already blank in the preferences file when
        // the login screen starts.
        editor.commit();

        Intent intent = new Intent();
        intent.putExtra("isTokenOverdue",true);
        intent.setClass(AmmeterInfoActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);


    }


    /**
     * Only sent for type changes. The sheet handlers set it just before calling
     * modifyAmmeterInfo(MODIFY_TYPE).
     */
    String emType="summeter";


    // volley请求电表详细信息
    public Map<String, String> getAmmeterInfoParam()
    {
        // A missing "emCode" extra or missing stored values become null or "" here; nothing is
        // checked before the request is sent.
        Map<String, String> map = new HashMap<>();

        map.put("op","YEmeterInfo");
        map.put("emCode",getIntent().getStringExtra("emCode"));
        map.put("userId",userPrefs.getString("userId",""));
        Log.d("mapppp",map.toString());
        // The token is added after the log line, so the logged map holds only op, emCode and
        // userId.
        map.put("token",userPrefs.getString("token",""));
        return map;
    }

    LoadingDialog loadingDialog;
    /**
     * Sends the info request and fills the screen from the reply's "data" object. It depends on
     * url, userPrefs and loadingDialog having been set in initData first.
     */
    public void getAmmeterInfo()
    {
        try
        {

            // The queue is created on first use and kept in a field, so this method and
            // modifyAmmeterInfo send through the same queue.
            if (requestQueue == null)//初始化volley
            {
                requestQueue = Volley.newRequestQueue(AmmeterInfoActivity.this);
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
                        // Status 200 is the only success code. A missing "status" or "data" key
                        // throws JSONException, and the catch below reports a read failure.
                        if(reslutCode==200) {
                            loadingDialog.dimissSuc("读取成功");
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            ammeterNameTv.setText(dataJson.getString("emName"));
                            // Preloads the edit field too, so opening the rename dialog starts
                            // from the name the server returned.
                            nameEdit.setText(dataJson.getString("emName"));

                            // Maker label and wording follow ptype: "ytl" and "aps" use 总表/分表, and
                            // any other value uses 主表/子表. Only the exact string "summeter" counts
                            // as a main meter; every other emType value takes the sub-meter
                            // wording.
                            if (ptype.equals("ytl"))
                            {
                                companyTv.setText("示例电表");
                                if(dataJson.getString("emType").equals("summeter"))
                                    ammeterTypeTv.setText("总表");
                                else ammeterTypeTv.setText("分表");

                            }
                            else if(ptype.equals("aps"))
                            {
                                companyTv.setText("APS智能电表");
                                if(dataJson.getString("emType").equals("summeter"))
                                    ammeterTypeTv.setText("总表");
                                else ammeterTypeTv.setText("分表");
                            }
                            else {
                                companyTv.setText("蜂电电表");
                                if(dataJson.getString("emType").equals("summeter"))
                                    ammeterTypeTv.setText("主表");
                                else ammeterTypeTv.setText("子表");
                            }

                        }
                        else
                        {
                            // On a non-200 reply the server's "message" is shown, and the labels
                            // fall back to the Intent extras as in the offline path.
                            loadingDialog.dimissFail(jsonObject.getString("message"));
                            ammeterNameTv.setText(getIntent().getStringExtra("emname"));
                            if (getIntent().getStringExtra("emtype").equals("summeter"))
                            {
                                ammeterTypeTv.setText("总表");
                            }
                            else {
                                ammeterTypeTv.setText("分表");
                            }
                            // 410 marks an expired token. Other failure codes only show the
                            // message.
                            if (reslutCode == 410)
                            {
                                tokenOverduWork();
                            }
                        }

                    }
                    catch (JSONException e)
                    {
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
            // Volley calls getParams when it builds the POST body, so the form fields are read
            // then, not at the moment the request is queued.
            StringRequest stringRequest = new StringRequest(Request.Method.POST,url, responselistener,errorListener )
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    return getAmmeterInfoParam();
                }
            };

            // 30 000 ms timeout with 0 retries, so a slow server produces one error callback after
            // 30 seconds. The backoff multiplier has no effect when no retry happens.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));// 超时或重连次数
            requestQueue.add(stringRequest);
        } catch (Exception e){
            e.printStackTrace();
        }
    }




    // volley请求请求修改电表信息
    public Map<String, String> modifyAmmeterInfoParam(int type) //type：0为修改总子表类型，1为修改电表名称
    {
        // Exactly one of emtype or emName is sent: MODIFY_TYPE sends the emType field, and any
        // other value sends the trimmed text of nameEdit.
        Map<String, String> map = new HashMap<>();
        map.put("op","YUpdateEmInfo");
        map.put("emCode",getIntent().getStringExtra("emCode"));
        if (type == MODIFY_TYPE) {
            map.put("emtype", emType);
        }
        else {
            map.put("emName", nameEdit.getText().toString().trim());
        }
        map.put("userId",userPrefs.getString("userId",""));
        Log.d("mappp",map.toString());
        map.put("token",userPrefs.getString("token",""));
        return map;
    }

    /**
     * Shared by rename and type change. The type is declared final so that the anonymous getParams
     * can capture it and rebuild the same parameters.
     */
    public void modifyAmmeterInfo(final int type)
    {
        // Replaces the loadingDialog field, so both listeners below dismiss this dialog.
        loadingDialog = new LoadingDialog(this,"正在修改");
        loadingDialog.show();

        try
        {
            if (requestQueue == null)//初始化volley
            {
                requestQueue = Volley.newRequestQueue(AmmeterInfoActivity.this);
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
                            loadingDialog.dimissSuc("修改成功");
                            // Runs for both kinds of change and copies whatever nameEdit holds
                            // into the name label; after a type change that is the name loaded
                            // earlier or last typed.
                            ammeterNameTv.setText(nameEdit.getText().toString().trim());
                        }
                        else
                        {
                            loadingDialog.dimissFail(jsonObject.getString("message"));
                            // On failure the type label keeps the value the sheet set before the
                            // request.
                            if (reslutCode == 410)
                            {
                                tokenOverduWork();
                            }
                        }

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        loadingDialog.dimissFail("修改失败");
                    }
                }
            };
            Response.ErrorListener errorListener =  new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    loadingDialog.dimissFail("修改失败");
                }
            };
            StringRequest stringRequest = new StringRequest(Request.Method.POST,url, responselistener,errorListener )
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    return modifyAmmeterInfoParam(type);
                }
            };

            // Same policy as the info request: one attempt, 30-second timeout.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));// 超时或重连次数
            requestQueue.add(stringRequest);
        } catch (Exception e){
            e.printStackTrace();
        }
    }




}
