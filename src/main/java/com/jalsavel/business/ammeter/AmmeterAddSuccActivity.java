/*
 * Shows the confirmation screen after an ammeter is added, with a skip button and a Wi-Fi setup
 * entry. Both pass on the intent that opened this screen, with its extras, to the next screen.
 * Skip opens TaskJalsavelActivity and then finishes the capture screen, the add screen and this
 * one through their static instance fields.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;

public class AmmeterAddSuccActivity extends BaseActivity implements
					View.OnClickListener {

	/**
	 * Set in initViews to the most recently created screen, so the skip path can finish it by
	 * reference like the other screens in the add flow.
	 */
	public static AmmeterAddSuccActivity instance;

	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ammeter_add_succ);

		initViews();
	}
	
	private void initViews() {

		instance = this;
		
		prefs = this.getSharedPreferences(MyEntity.UserFile,
				MODE_PRIVATE);
		
		ActionBarUtil.initNormalActionbar(this.getSupportActionBar());

		// ActionBar界面部分
		RelativeLayout back = (RelativeLayout) this.findViewById(R.id.backBtn);
		TextView propertyNumber = (TextView) this.findViewById(R.id.titleTv);
		propertyNumber.setText("添加成功");
		TextView skipTv = (TextView) this.findViewById(R.id.btnRight);
		skipTv.setText("跳过");
		skipTv.setOnClickListener(this);
		back.setOnClickListener(this);
		
		this.findViewById(R.id.wifiAmmeterSet).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backBtn:
			
			this.finish();
			
			break;
			
        case R.id.btnRight:
        	
        	// Reuses the incoming intent rather than building a new one, so every extra it carried
        	// reaches the task screen.
        	Intent intent = this.getIntent();

			intent.setClass(this, TaskJalsavelActivity.class);
			this.startActivity(intent);
			// Each static instance is null-checked before finish, because a screen in the flow may
			// never have been created.
			if (CaptureActivity.instance != null) {
				CaptureActivity.instance.finish();
			}
			if(AmmeterAddActivity.instance != null) {
				AmmeterAddActivity.instance.finish();
			}
			if(AmmeterAddSuccActivity.instance != null) {
				AmmeterAddSuccActivity.instance.finish();
			}
        	
			break;
			
        case R.id.wifiAmmeterSet:
        	
        	// Same reuse as the skip path: the Wi-Fi setup screen receives this screen's extras,
        	// including "ammeterSerialId".
        	Intent in = this.getIntent();
			Log.d("wenqi..",in.getStringExtra("ammeterSerialId"));
			in.setClass(this, AmmeterWifiSetActivity.class);
			this.startActivity(in);
        	
			break;

		}

	}
	
	
}
