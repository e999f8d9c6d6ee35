/*
 * Hosts the lock action screen. It inflates the layout, sets up the action bar, shows the
 * numberName extra as the title and hides the right-hand button. All lock actions go to
 * LockActionHandler, whose request queue it stops on destroy.
 */
package com.jalsavel.business.taskmanage.other;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;

public class OtherActivity extends BaseActivity implements View.OnClickListener {

	LockActionHandler lockActionHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other);

		initViews();
	}

	/*初始化界面*/
	RelativeLayout backLayout;

	private void initViews() {
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		backLayout = (RelativeLayout) this.findViewById(R.id.backBtn);
		backLayout.setOnClickListener(this);
		// 门锁编号
		TextView titleTextView = (TextView) this.findViewById(R.id.titleTv);
		titleTextView.setText(this.getIntent().getStringExtra("numberName"));
		TextView btnRight = (TextView) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		// Must follow setContentView, because the handler looks up its buttons in this layout.
		lockActionHandler =  new LockActionHandler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The queue exists only if a request created it. Stopping it keeps queued requests from
		// being dispatched after the screen closes.
		if (lockActionHandler.requestQueue != null) lockActionHandler.requestQueue.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		}

	}
}
