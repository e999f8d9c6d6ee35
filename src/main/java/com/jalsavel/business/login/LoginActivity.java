/*
 * Shows the login screen: it restores the last entered values through LoginManager and validates
 * and submits credentials when the login view is tapped. It also opens one of two tenant screens
 * depending on cached tenant task data. onCreate must bind the views before building LoginManager,
 * because the manager reads and fills those fields at once. The static instance exposes the most
 * recently created activity to other code.
 */
package com.jalsavel.business.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pgyersdk.update.PgyUpdateManager;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.tenant.TenantTaskActivity;
import com.jalsavel.business.tenant.extract.ExtractTaskActivity;

public class LoginActivity extends Activity

{
//实现登录页面的活动

    LoginManager loginHelper;  //登录帮助对象
    public static LoginActivity instance; //登录实例

    @BindView(R.id.usernameEdit)
    EditText usernameEdit;//用户名编辑框
    @BindView(R.id.passwordEdit)
    EditText passwordEdit;//密码编辑框
    @BindView(R.id.companyEdit)
    EditText companyEdit;//公司编辑框
    @BindView(R.id.loginBtn)
    ImageView loginBtn;//登录按钮
    @BindView(R.id.warnTv)
    TextView warnTv;//警告框
    @BindView(R.id.iamTenant)
    ImageButton iamTenant;//我是租客到租客主页按钮

//登录页面的主要方法：1.构建登录帮助对象，包含保存初始值及登录执行
//                  2.验证登录信息，执行登录
//                  3.根据公司进入相应的页面

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ButterKnife.bind(this);

        //构造登录帮助对象，参数：上下文对象、3个编辑框和警告框
        loginHelper = new LoginManager(this, usernameEdit, passwordEdit, companyEdit, warnTv);
        instance = this;//保存当前实例

        //在应用中进行蒲公英的用户更新检查功能
        PgyUpdateManager.register(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a view holds focus, a touch only hides the soft keyboard and returns that result,
        // so the event never reaches the default handling.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // 隐藏软键盘
            return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); // 隐藏软键盘
        }
        return super.onTouchEvent(event);
    }

//绑定butterknife登录按钮点击事件，
//当点击登录时验证用户输入编辑框内容，满足条件执行登录方法

    @OnClick(R.id.loginBtn)
    public void onClick() {
        // The request is sent only when both username and password are non-empty; otherwise
        // checkInput has already shown the warning.
        if (loginHelper.checkInput()) // 检查用户输入
            loginHelper.requestLogin();  //发送登录请求
    }



//“我是租客”按钮触发事件
    @OnClick(R.id.iamTenant)
    public void goToTenantpage(){
        SharedPreferences preferences = getSharedPreferences(MyEntity.TenantTaskFile, Context.MODE_PRIVATE);
        String lastdata = preferences.getString("data", "");

        // An empty string (nothing saved, the default) or "[]" (an empty saved list) both mean
        // there are no cached tasks, so the user goes to ExtractTaskActivity first.
        if (lastdata.equals("") || lastdata.equals("[]")) {//第一次进入租客主页，没有缓存数据
            startActivity(new Intent(this, ExtractTaskActivity.class));
         }else {
            startActivity(new Intent(this, TenantTaskActivity.class));
        }
        overridePendingTransition(R.anim.enter,R.anim.exit);
    }
}
