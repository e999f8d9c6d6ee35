/*
 * Hosts the screen for issuing a void-password task: it sets the layout, action bar, title and
 * hidden right button, then hands the form logic to MyFafangZfmm. That helper is built after
 * setContentView because it finds its views in this activity. The back button finishes the
 * activity.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.fafangzuofei;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class FafangZuofeiActivity extends BaseActivity implements View.OnClickListener {
	MyFafangZfmm fafangPresenter;
	RelativeLayout backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fafang_zuofeimima);
		initView();
	}

	private void initView() {
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("发放作废密码任务");
		TextView editBtn = (TextView) findViewById(R.id.btnRight);
		editBtn.setVisibility(View.GONE);
		fafangPresenter = new MyFafangZfmm(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is routed here; the form buttons are handled by MyFafangZfmm.
		switch (v.getId()) {
		case R.id.backBtn:
			this.finish();
			break;
		default:
			break;
		}
	}
}
