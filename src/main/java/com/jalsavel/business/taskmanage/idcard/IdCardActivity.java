/*
 * Hosts the ID-card authorization form. It sets the layout, titles the header and hides its right
 * button, then hands every form view to IdCardHelper. The helper looks those views up by id, so it
 * is created after setContentView. Only the back button is handled here.
 */
package com.jalsavel.business.taskmanage.idcard;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class IdCardActivity extends BaseActivity implements View.OnClickListener{
    RelativeLayout backBtn;
    IdCardHelper helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.idcard);
        initViews();
    }

    private void initViews() {
        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        backBtn =  findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        TextView title =  findViewById(R.id.titleTv);
        title.setText("身份证授权");
        TextView right =  findViewById(R.id.btnRight);
        right.setVisibility(View.GONE);
        helper=new IdCardHelper(this);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;
            default:
                break;
        }
    }

}
