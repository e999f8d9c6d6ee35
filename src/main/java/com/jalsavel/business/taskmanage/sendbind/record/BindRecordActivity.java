/*
 * Shows the bind-task send history for one task number and hands querying, list filling and
 * pull-to-refresh to MyBindRecord. The right-hand bar button is hidden, so back is the only click
 * handled here.
 */
package com.jalsavel.business.taskmanage.sendbind.record;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class BindRecordActivity extends BaseActivity implements View.OnClickListener {

	RelativeLayout backBtn;
	MyBindRecord bindRecordList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_record);

		initViews();
	}

	private void initViews() {
		ActionBarUtil.initNormalActionbar(getSupportActionBar());

		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		TextView titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("发放记录");
		TextView btnRight = (TextView) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);

		bindRecordList = new MyBindRecord(BindRecordActivity.this);
		// The first load runs directly here. Later loads come from pull-to-refresh through the
		// listener set on the next line.
		bindRecordList.queryBindRecord();
		bindRecordList.setLVListener();
	}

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
