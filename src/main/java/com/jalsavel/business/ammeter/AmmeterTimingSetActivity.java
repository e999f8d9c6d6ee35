/*
 * Lets the user pick a time for a scheduled power cut on one meter and posts it to the server. On
 * create, the stored user data and the server URL are loaded, the views are bound, and a time
 * passed in the "taskTime" extra is shown. Tapping save checks the field and the network, locks
 * the button and sends a POST built from the intent extras, the time field and the stored userId
 * and token. The reply leads to a success state that closes the screen after three seconds, or to
 * a failure state that unlocks the button after three seconds. A 410 status also clears the token
 * and opens login.
 */
package com.jalsavel.business.ammeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.util.DateUtil;
import com.jalsavel.business.view.widget.CustomDatePicker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterTimingSetActivity extends BaseActivity implements
		View.OnClickListener {
	ImageView saveBtn;
	TextView saveTv;
	SharedPreferences userPrefs;
	String url;
	RequestQueue requestQueue;
	ImageView circleImg;
	EditText timeEdit;
	private final String timeFormat = "yyyy-MM-dd HH:mm";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timing_set);
		initData();
	}

	/**
	 * Binds the views that onClick, the request and the result handlers use, so it has to run
	 * before any of them and before initData writes into timeEdit.
	 */
	private void initTitleBar() {
		ActionBarUtil.initBindActionBar(getSupportActionBar());
		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		TextView propertyTitle = (TextView) findViewById(R.id.propertyNumber);
		propertyTitle.setText("定时断电");
		saveBtn = (ImageView) findViewById(R.id.btnSaveImg);
		circleImg = (ImageView) findViewById(R.id.circleImg);
		saveTv = (TextView) findViewById(R.id.saveTv);
		timeEdit = (EditText) findViewById(R.id.timeDpv);
		saveBtn.setOnClickListener(this);
		timeEdit.setOnClickListener(this);
	}

	private void initData() {
		// userPrefs is read later for userId and token and is cleared by tokenOverduWork; url is
		// the endpoint that every request posts to.
		userPrefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
		url = MyUtil.getJalsavelUrl(this);
		initTitleBar();
		// The taskTime extra prefills the field, so saving without touching the picker resends
		// that time; initTitleBar above must already have bound timeEdit.
		if (getIntent().hasExtra("taskTime")) {
			timeEdit.setText(getIntent().getStringExtra("taskTime"));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;

		case R.id.btnSaveImg:
			if (TextUtils.isEmpty(timeEdit.getText().toString())) {
				CustomToast.showToast(this, "请设置断电时间");
				return;
			}
			if (!MyUtil.isNetworkAvailable(this)) {
				CustomToast.showToast(this, "网络异常，请确保网络通畅");
				return;
			}
			// Removing the listener blocks a second submit while the request is in flight. Only
			// the delayed reset in onSaveFail restores it, because success closes the screen
			// instead.
			saveBtn.setOnClickListener(null);
			MyUtil.startAnima(circleImg, this);

			ammeterTimingTaskEdit();
			break;
		case R.id.timeDpv:
			// The picker allows values from the current time up to the fixed end bound and opens
			// at the current time; the chosen value is trimmed before it goes into the field.
			CustomDatePicker datePicker = new CustomDatePicker(
					AmmeterTimingSetActivity.this,
					new CustomDatePicker.ResultHandler() {
						
						@Override
						public void handle(String time) {
							timeEdit.setText(time.trim());
						}
					}, DateUtil.getNowTime(), "2029-12-31 00:00");

			datePicker.showSpecificTime(true);
			datePicker.setIsLoop(false);

			datePicker.show(DateUtil.getNowTime());
			break;
		default:
			break;
		}

	}

	/**
	 * Empties the stored token with commit, which writes before returning, then opens
	 * LoginActivity with isTokenOverdue set; this activity is not finished and stays on the stack.
	 */
	public void tokenOverduWork() {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString("token", "");
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);

	}

	/**
	 * 
	 * @return 定时断电任务的请求参数
	 */
	public Map<String, String> getAmmeterTimingTaskParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YEmeOutageTaskEdit");
		// taskId is added only when the intent carries it; without it the map holds just op, time,
		// emCode, userId and token.
		if (getIntent().hasExtra("taskId")) {
			map.put("taskId", getIntent().getStringExtra("taskId"));
		}
		map.put("time", timeEdit.getText().toString());
		map.put("emCode", getIntent().getStringExtra("emCode"));
		// A missing userId or token is sent as an empty string rather than left out.
		map.put("userId", userPrefs.getString("userId", ""));
		map.put("token", userPrefs.getString("token", ""));
		Log.d("mapppp", map.toString());
		return map;

	}

	/**
	 * 设置定时断电任务
	 */
	public void ammeterTimingTaskEdit() {
		try {
			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(this);
			}
			Response.Listener<String> listener = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						Log.d("response", response);
						JSONObject json = new JSONObject(response);
						int status = json.getInt("status");
						// Any status other than 200 shows the server message and the failure
						// state. 410 means the token has expired and also leads to login.
						if (status != 200) {
							CustomToast.showToast(
									AmmeterTimingSetActivity.this,
									json.getString("message"));
							// After the login screen is opened, onSaveFail still runs, so this
							// screen shows the failure state and unlocks its button three seconds
							// later.
							if (status == 410) {
								tokenOverduWork();
							}
							onSaveFail();
							return;
						}

						onSaveSuccess();
					} catch (JSONException e) {
						e.printStackTrace();
						onSaveFail();

					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					onSaveFail();

				}
			};
			// Volley calls getParams when it builds the body, so the field and the prefs are read
			// at send time, not when the request object is created.
			StringRequest request = new StringRequest(Request.Method.POST, url,
					listener, errorListener) {

				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					return getAmmeterTimingTaskParam();
				}

			};
			// 30 second timeout and zero retries, so Volley sends the POST a single time; the 1.0
			// backoff multiplier has no effect without retries.
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void onSaveSuccess() {
		MyUtil.stopAnima(circleImg);
		saveBtn.setBackgroundResource(R.drawable.btn_confirm_succ);
		saveTv.setText(R.string.save_succ);
		saveTv.setTextColor(getResources().getColor(R.color.succtv));
		// The success look stays on screen for three seconds before the activity closes; the
		// button listener is not restored on this path.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();

			}
		}, 3000);
	}

	private void onSaveFail() {
		MyUtil.stopAnima(circleImg);
		saveBtn.setBackgroundResource(R.drawable.btn_confirm_fail);
		saveTv.setText(R.string.save_fail);
		saveTv.setTextColor(getResources().getColor(R.color.failtv));

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				saveBtn.setOnClickListener(AmmeterTimingSetActivity.this);
				saveBtn.setBackgroundResource(R.drawable.ammeter_timing_set_selector);
				saveTv.setText(R.string.save_nor);
				saveTv.setTextColor(getResources().getColor(R.color.nortv));
			}
		}, 3000);
	}

	/**
	 * Used only as a target for postDelayed, and handleMessage adds nothing to the default
	 * handling. It is created together with the activity, so the delayed runnables run on that
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

}
