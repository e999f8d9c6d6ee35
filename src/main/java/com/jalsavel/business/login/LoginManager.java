/*
 * Checks the login form, posts the credentials to the configured server with Volley, and on
 * success stores the returned user data in shared preferences. It then opens the property screen
 * that matches the saved company code. The activity creates it with its own views, then calls
 * checkInput and then requestLogin; responses arrive on listeners that update the same warning
 * view. The userId read at construction is compared with the one saved after login to tell whether
 * a token-expired relogin switched users. The context must be an Activity, because the response
 * handler casts it to start screens and to finish.
 */
package com.jalsavel.business.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BriefDate;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.ActivityCollector;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.property.thirdparty.PropertyActivity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.util.SystemTool;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//登录信息的检查、请求与保存

class LoginManager {

    /**
     * Preferences file MyEntity.UserFile, read at construction and written by saveLoginInfo; the
     * routing code reads it again after the save.
     */
    private SharedPreferences userPrefs;
    Context context;               //活动上下文
    EditText usernameView;        //用户名编辑框
    EditText passwordView;        //密码编辑框
    EditText companyView;         //公司编辑框
    TextView warnView;            //警告框
    String serverUrl;
    String userId;


    //构造函数，参数：上下文，3个编辑信息和1个警告框，对象变量初始化，相关编辑框保存默认值
    //如果已做了登录，进入对话框显示的是最后一次登录的用户信息
    public LoginManager(Context context, EditText usernameView, EditText passwordView,
                        EditText companyView, TextView warnView) {
        // 构造登录辅助类

        userPrefs = context.getSharedPreferences(MyEntity.UserFile,
                Context.MODE_PRIVATE);

        this.context = context;
        this.usernameView = usernameView;
        this.passwordView = passwordView;
        this.companyView = companyView;
        companyView.setText(userPrefs.getString("code", "jalsavel"));
        this.warnView = warnView;

        usernameView.setText(userPrefs.getString("UserName", ""));  //默认用户名
        //密码不预填：本地只保存密码的摘要
        companyView.setText(userPrefs.getString("Company", ""));    //默认公司
        //登录服务地址
        this.serverUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        // Snapshot of the user before this login, empty when nobody has logged in. In that case
        // any successful relogin after token expiry counts as a user change.
        this.userId = userPrefs.getString("userId", "");

    }

    //检查输入的用户名和密码是否为空，返回真假值，警告框显示提示
    protected boolean checkInput() {
        // 检查输入

        warnView.setText("");//清空警告框内容


        //单独实现用户名和密码是否为空的检查，都非空为正确，否则弹框
        //Edittext内容为空，则警告框显示“用户名不能为空”，显示警告框，设置焦点
        if (usernameView.getText().toString().equals("")) {
            // Only the first empty field is reported, and the text is not trimmed, so a field
            // holding only spaces passes.
            warnView.setText("用户名不能为空");
            warnView.setVisibility(View.VISIBLE);
            usernameView.requestFocus();
            return false;
        } else if (passwordView.getText().toString().equals("")) {
            warnView.setText("密码不能为空");
            warnView.setVisibility(View.VISIBLE);
            passwordView.requestFocus();
            return false;
        }
        return true;
    }

    //请求登录，请求网络在分支线程中实现
    protected void requestLogin() {
        // 用户登录

        RequestQueue queue = Volley.newRequestQueue(context);  //执行登录请求队列

        //1.服务器响应监听，完成情况依据响应状态码进行的，登录响应的实现
        Response.Listener<String> loginListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jobj = new JSONObject(s);
                    // optInt gives 0 when status is absent. The getInt below then throws, and the
                    // catch only prints the stack trace, leaving the warning view unchanged.
                    Log.d("deviceId+login", String.valueOf(jobj.optInt("status")));
                    //登录成功，响应状态码为200
                    if (jobj.getInt("status") == 200) {

                        // Saved first because the routing below reads the company code the server
                        // just returned, not the typed one.
                        saveLoginInfo(jobj);     //保存登录所用的用户信息
                        //不是token过期时登录才进入主页
                        if (!(((Activity) context).getIntent().hasExtra("isTokenOverdue"))){
                            // A missing code defaults to "jalsavel", which selects
                            // PropertyJalsavelActivity; any other code opens PropertyActivity.
                            if (userPrefs.getString("code","jalsavel").equals("jalsavel")){
                                context.startActivity(new Intent(context, PropertyJalsavelActivity.class));
                            } else {
                                context.startActivity(new Intent(context, PropertyActivity.class));
                            }
                        ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);}
                        //token过期，用户名改变，登录进入
                        else if(!userId.equals(userPrefs.getString("userId",""))) {
                            ActivityCollector.finishAll();
                            if (userPrefs.getString("code","jalsavel").equals("jalsavel")){
                                context.startActivity(new Intent(context, PropertyJalsavelActivity.class));
                            } else {
                                context.startActivity(new Intent(context, PropertyActivity.class));
                            }
                            ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                        //结束登录页面
                        if (context != null) {
                            ((Activity) context).finish();
                        }
                    }

                    //响应状态码不为200，登录失败，警告框显示服务器返回的信息
                    else {

                        warnView.setVisibility(View.VISIBLE);
                        // getString throws if the reply has no message field; that exception lands
                        // in the catch below.
                        warnView.setText(jobj.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        //2.服务器响应异常监听，显示“请求异常”
        Response.ErrorListener errLister = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                //向Log中写响应异常错误
                Log.d("登陆", String.valueOf(volleyError.getMessage()));
                //警告框显示“请求服务器异常”
                warnView.setVisibility(View.VISIBLE);
                warnView.setText("请求服务器发生异常");


            }
        };
        //3.字符串请求，参数：请求方式，响应服务器地址（服务名）2个监听
        StringRequest loginRequest = new StringRequest(Request.Method.POST, serverUrl, loginListener, errLister)
        //loginRequest 中定义内部类来完成发送数据的传递
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // 组装请求数据

                return buildLoginParams();
            }

        };
        //4.设置重连参数：参数（超时时间10000ms,重连次数0,退避乘数1.0）
        DefaultRetryPolicy mPolicy = new DefaultRetryPolicy(10000, 0, 1.0f);
        // A 10000 ms timeout with zero retries means a slow server gets a single attempt, followed
        // by the error listener.
        loginRequest.setRetryPolicy(mPolicy);  //请求设置重连策略
        queue.add(loginRequest);   //请求队列添加将要传递请求
    }

    //组装登录请求参数
    private Map<String, String> buildLoginParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Username and company are trimmed, but the password is sent exactly as typed, so leading
        // or trailing spaces are part of it.
        params.put("op", "YLogin");
        params.put("username", usernameView.getText().toString().trim());
        params.put("passwd", passwordView.getText().toString());
        params.put("code", companyView.getText().toString().trim());

        //日志中不输出密码
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        // The log gets a copy without passwd; the returned map still carries it.
        loggedParams.remove("passwd");
        Log.e("MyLogin", loggedParams.toString());
        return params;
    }

    //如果登录成功，保存登录信息到本地配置
    private void saveLoginInfo(JSONObject jobj) {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("UserName", usernameView.getText().toString().trim());
        //只保存密码的摘要，不保存明文
        editor.putString("Password", SystemTool.sha256Hex(passwordView.getText().toString()));
        editor.putString("Company", companyView.getText().toString().trim());

        try {
            // If data or any field is missing, the remaining puts are skipped and hadLogin stays
            // unset. The names, password digest and loginDate are still committed.
            JSONObject userObj = jobj.getJSONObject("data");
            editor.putString("userId", userObj.getString("userId"));  //用户Id
            editor.putString("realName", userObj.getString("realName")); //真实姓名
            editor.putString("code", userObj.getString("code"));
            editor.putString("token", userObj.getString("token"));//访问令牌
            // isShowPms arrives as an integer and is stored as its string form, so 1 becomes "1".
            editor.putString("isShowPms", String.valueOf(userObj.getInt("isShowPms")));
            editor.putString("privilegeList", userObj.getString("privilegeList")); //用户权限列表
            editor.putString("hadLogin", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("loginDate", BriefDate.fromNature(Calendar//实例化日历
                .getInstance().getTime()).toString());
        // commit writes synchronously, so the routing in onResponse sees the new values.
        editor.commit();  //编辑提交
    }
}
