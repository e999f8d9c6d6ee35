/*
 * The password-change screen. onCreate sets the layout and binds the views, then initView wires
 * the back image and the confirm button and builds a PwdModifier over the three inputs. Leaving
 * the old-password field checks it at once. A confirm click checks the new password's length, then
 * whether it matches the confirmation, and only then submits. errTv shows both the old-password
 * and the mismatch messages.
 */
package com.jalsavel.business.pwd;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.toast.CustomToast;

public class PwdModifyActivity extends BaseActivity implements View.OnClickListener{
    ImageView backImage;
    @BindView(R.id.confirmBtn)
    ImageButton confirmBtn;
    @BindView(R.id.origPwd)
    MyEditText origPwd;
    @BindView(R.id.newPwd)
    MyEditText newPwd;
    @BindView(R.id.confirmPwd)
    MyEditText confirmPwd;
    @BindView(R.id.errTv)
    TextView errTv;

    PwdModifier modifier;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pwd);
        ButterKnife.bind(this);
        initView();
    }
    private void initView(){
        ActionBarUtil.initPwdModiActionBar(getSupportActionBar());
        backImage= (ImageView) findViewById(R.id.backImg);
        backImage.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        // Must come after ButterKnife.bind, or the three inputs passed in would still be null.
        modifier=new PwdModifier(this,origPwd,newPwd,confirmPwd);
        origPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check runs only when focus leaves the field, so an untouched empty field is
                // flagged once the user moves past it.
                if(!hasFocus){
                    if(!modifier.checkOldPassword()){
                        errTv.setText("原密码不正确");
                        errTv.setVisibility(View.VISIBLE);
                    }else{
                        errTv.setVisibility(View.GONE);
                    }

                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backImg:
                finish();
                break;
            case R.id.confirmBtn:
                // The old password is not re-checked here, so submission can proceed after the
                // focus warning and the server reply decides.
                if(!modifier.checkNewPasswordValid()){
                    // Splits the two failures: empty gives the first toast, while e.g. 3
                    // characters gives the 6~16 toast.
                    if(newPwd.getText().toString().isEmpty()){
                        CustomToast.showToast(PwdModifyActivity.this,"请先输入新密码");
                    }else{
                        CustomToast.showToast(PwdModifyActivity.this,"新密码要求6~16位字符");
                    }
                    break;
                }else if(!modifier.checkConfirmMatch()){
                    errTv.setText("两次密码输入不一致");
                    errTv.setVisibility(View.VISIBLE);
                }else{
                    modifier.submitModify();
                }
                break;
        }
    }
}
