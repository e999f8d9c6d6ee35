/*
 * Screen for sending a bind task. The user sets validity dates in the date picker and picks an
 * assignee through MyPeopleSelect, then taps send, which passes the chosen id to SendBindHelper.
 * The right-hand bar button opens the send history for the same task number, and back closes the
 * screen.
 */
package com.jalsavel.business.taskmanage.sendbind;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DatePickerView;
import com.jalsavel.business.view.peopleselect.MyPeopleSelect;

public class SendBindTaskActivity extends BaseActivity implements View.OnClickListener {

	RelativeLayout backBtn;
	TextView selPeopleTv;
	TextView peopleIdTv;
	ImageButton fafangBtn;

	MyPeopleSelect peopleSelect;
	DatePickerView datePicker;

	SendBindHelper sendBindHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_bind_task);

		initViews();
	}

	private void initViews() {
		datePicker = (DatePickerView) findViewById(R.id.yxqDpv);
		datePicker.showRenwuView();
		// Built after setContentView, because its constructor looks up validStart and validEnd in
		// this layout and reads this Activity's Intent.
		sendBindHelper = new SendBindHelper(SendBindTaskActivity.this);
		ActionBarUtil.initNormalActionbar(getSupportActionBar());

		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		TextView titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("发放绑定任务");

		fafangBtn = (ImageButton) findViewById(R.id.btnFafang);
		fafangBtn.setOnClickListener(this);
		TextView btnRight = (TextView) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		selPeopleTv = (TextView) findViewById(R.id.btnSelPeople);
		selPeopleTv.setOnClickListener(this);
		peopleIdTv = (TextView) findViewById(R.id.peopleIdTv);

		peopleSelect = new MyPeopleSelect(SendBindTaskActivity.this);
		peopleSelect.initUserData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.btnRight:
			// Opens BindRecordActivity with the task number taken from the bind object.
			sendBindHelper.openBindRecord();
			break;
		case R.id.btnSelPeople:
			// Both views are passed in; the send branch below reads the chosen id back from
			// peopleIdTv.
			peopleSelect.showUserSelView(selPeopleTv, peopleIdTv);
			break;
		case R.id.btnFafang:
			// While the label still shows its prompt text, no one has been picked, so the request
			// is blocked with a toast.
			if (selPeopleTv.getText().toString().equals("请选择指派人员")) {
				CustomToast.showToast(this, "请选择指派人员");
			} else {
				sendBindHelper.sendBind(peopleIdTv.getText().toString());
			}
		// The send case has no break and falls through to default, which only breaks.
		default:
			break;
		}

	}

}
