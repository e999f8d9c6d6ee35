/*
 * Hosts the ID-card authorization list. It sets the layout, titles the header and hides its right
 * button, then creates IdCardListHelper with this activity after setContentView. Only the back
 * button is handled here; a tap on any other view is ignored.
 */
package com.jalsavel.business.taskmanage.idcard;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class IdCardListActivity extends BaseActivity implements View.OnClickListener {
    RelativeLayout backBtn;
    IdCardListHelper helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.idcard_list);
        initViews();
    }

    private void initViews() {
        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        backBtn =  findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        TextView title =  findViewById(R.id.titleTv);
        title.setText("身份证授权列表");
        TextView right =  findViewById(R.id.btnRight);
        right.setVisibility(View.GONE);
        helper=new IdCardListHelper(this);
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
