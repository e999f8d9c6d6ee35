/*
 * Hosts the direct invalidation screen: onCreate inflates the layout and sets up the action bar,
 * title and back button, then hands the task to MyZhijieZuofei.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.zhijiezuofei;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class ZhijieZuofeiActivity extends BaseActivity implements View.OnClickListener{
	
	MyZhijieZuofei zuofeiController;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhijie_zuofei);
		initViews();
		
	}
	
	private void initViews(){
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		
		RelativeLayout backButton = (RelativeLayout) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("直接作废密码");
		TextView btnRight = (TextView) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		
		// Must come after setContentView, because the controller looks up its views and intent
		// extras in this activity.
		zuofeiController = new MyZhijieZuofei(this);
		
	}

	/**
	 * Handles only the back button; the invalidate button has its own listener in the controller.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		default:
			break;
		}
		
	}
	
	

}
