/*
 * Queries the electricity used by one meter between two chosen times and shows the returned total.
 * On create, the stored user data, the server URL and the views are set up, and the "ptype" extra
 * picks the time format. The query button checks both time fields and the network, locks itself
 * and sends a POST built from the fields, the "emCode" extra and the stored userId and token. The
 * reply fills in the total and shows a success or failure state that resets the button after three
 * seconds. A 410 status instead clears the token and opens login. A separate row opens
 * AmmeterInstantActivity for the same meter.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class AmmeterUsedActivity extends BaseActivity implements
		View.OnClickListener {
	ImageView queryBtn, circleImg;
	SharedPreferences userPrefs;
	String url;
	TextView totalPowerUsedTv, queryTv;
	EditText startTimeEt;
	EditText endTimeEt;

	/**
	 * The "ytl" default is replaced in initData by the ptype extra.
	 */
	String ptype = "ytl";

	RequestQueue requestQueue;

	/**
	 * Set from ptype in initData: date only for "fd", date plus hours and minutes for any other
	 * value.
	 */
	private String timeFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ammeter_used);
		initData();
	}

	private void initTitleBar() {
		ActionBarUtil.initAmmeterUsedActionbar(getSupportActionBar());
		RelativeLayout shunshiRel = (RelativeLayout) findViewById(R.id.shunshiRel);
		shunshiRel.setOnClickListener(this);

		RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

	}

	private void initData() {
		userPrefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
		url = MyUtil.getJalsavelUrl(this);
		queryTv = (TextView) findViewById(R.id.queryTv);
		queryBtn = (ImageView) findViewById(R.id.btnQuery);
		queryBtn.setOnClickListener(this);
		totalPowerUsedTv = (TextView) findViewById(R.id.totalPowerUsed);
		circleImg = (ImageView) findViewById(R.id.circleImg);
		startTimeEt = (EditText) findViewById(R.id.startTime);
		endTimeEt = (EditText) findViewById(R.id.endTime);
		startTimeEt.setOnClickListener(this);
		endTimeEt.setOnClickListener(this);
		// The launching intent must carry ptype. When it is absent, getStringExtra returns null
		// and equals throws, so the activity fails during onCreate.
		ptype = getIntent().getStringExtra("ptype");
		if (ptype.equals("fd")) {
			timeFormat = "yyyy-MM-dd";
		} else {
			timeFormat = "yyyy-MM-dd HH:mm";
		}
		// Runs after the views above are bound; it wires only the action bar rows.
		initTitleBar();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			// Hides the soft keyboard only when it is active and a view has focus, since
			// getCurrentFocus can be null and calling getWindowToken on it would throw.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive() && getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
			finish();
			break;

		case R.id.shunshiRel:
			// Forwards only emCode. AmmeterInstantActivity opens on top, and this screen stays
			// underneath.
			Intent intent = new Intent();
			intent.putExtra("emCode",
					getIntent().getStringExtra("emCode"));
			intent.setClass(this, AmmeterInstantActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;

		case R.id.startTime:
			// Both pickers allow values from DateUtil.getThreeMonthTime up to the fixed end bound
			// and open at the current time; each writes its trimmed result into its own field.
			CustomDatePicker startTimePicker = new CustomDatePicker(
					AmmeterUsedActivity.this,
					new CustomDatePicker.ResultHandler() {
						@Override
						public void handle(String time) {
							startTimeEt.setText(time.trim());
						}
					}, DateUtil.getThreeMonthTime(), "2029-12-31 00:00");

			startTimePicker.showSpecificTime(true);
			startTimePicker.setIsLoop(false);
			startTimePicker.show(DateUtil.getNowTime());
			break;

		case R.id.endTime:
			CustomDatePicker endTimePicker = new CustomDatePicker(
					AmmeterUsedActivity.this,
					new CustomDatePicker.ResultHandler() {
						@Override
						public void handle(String time) {
							endTimeEt.setText(time.trim());
						}
					}, DateUtil.getThreeMonthTime(), "2029-12-31 00:00");
			endTimePicker.showSpecificTime(true);
			endTimePicker.setIsLoop(false);
			endTimePicker.show(DateUtil.getNowTime());
			break;
		case R.id.btnQuery:
			// Only emptiness is checked. The end time is not compared with the start time, so an
			// inverted range is sent as entered.
			if (TextUtils.isEmpty(startTimeEt.getText().toString())) {
				CustomToast.showToast(this, "请选择开始时间");
				return;
			}
			if (TextUtils.isEmpty(endTimeEt.getText().toString())) {
				CustomToast.showToast(this, "请选择结束时间");
				return;
			}

			if (!MyUtil.isNetworkAvailable(this)) {
				CustomToast.showToast(this, "网络异常，请确保网络通畅");
				return;
			}
			MyUtil.startAnima(circleImg, this);
			// Detaching the listener blocks repeat queries until the delayed reset in
			// onQuerySuccess or onQueryFail puts it back.
			queryBtn.setOnClickListener(null);
			ammeterUsedQuery();
			break;

		}

	}

	/**
	 * Empties the stored token synchronously with commit and opens LoginActivity flagged with
	 * isTokenOverdue; this activity is not finished.
	 */
	public void tokenOverduWork() {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString("token", "");
		editor.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(AmmeterUsedActivity.this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);

	}

	/**
	 * Success does not close the activity. After three seconds the button returns to its normal
	 * look and listener, so another range can be queried.
	 */
	private void onQuerySuccess() {
		MyUtil.stopAnima(circleImg);
		queryBtn.setBackgroundResource(R.drawable.btn_sousuochenggong_nor);
		queryTv.setText(R.string.query_succ);
		queryTv.setTextColor(getResources().getColor(R.color.succtv));
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				queryBtn.setOnClickListener(AmmeterUsedActivity.this);
				queryBtn.setBackgroundResource(R.drawable.search_gw_selector);
				queryTv.setText(R.string.query_nor);
				queryTv.setTextColor(getResources().getColor(R.color.nortv));
			}
		}, 3000);
	}

	private void onQueryFail() {
		MyUtil.stopAnima(circleImg);
		queryBtn.setBackgroundResource(R.drawable.btn_sousuoshibai_nor);
		queryTv.setText(R.string.query_fail);
		queryTv.setTextColor(getResources().getColor(R.color.failtv));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				queryBtn.setOnClickListener(AmmeterUsedActivity.this);
				queryBtn.setBackgroundResource(R.drawable.search_gw_selector);
				queryTv.setText(R.string.query_nor);
				queryTv.setTextColor(getResources().getColor(R.color.nortv));
			}
		}, 3000);
	}

	/**
	 * 
	 * @return 获取已用电量的 请求参数
	 */
	public Map<String, String> getQueryParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YEmeterQuery");
		// The field texts are sent as the pickers wrote them after trimming; nothing is parsed or
		// reformatted here.
		map.put("startTime", startTimeEt.getText().toString());
		map.put("endTime", endTimeEt.getText().toString());
		map.put("emCode",
				getIntent().getStringExtra("emCode"));
		// A missing userId or token falls back to an empty string.
		map.put("userId", userPrefs.getString("userId", ""));
		map.put("token", userPrefs.getString("token", ""));
		Log.d("mapppp", map.toString());
		return map;

	}

	/**
	 * 
	 * 已用电量查询
	 */
	public void ammeterUsedQuery() {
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
						if (status != 200) {
							CustomToast
									.showToast(AmmeterUsedActivity.this,
											json.getString("message"));
							// For 410 only the login handoff runs. onQueryFail is not called, so
							// the button is not re-enabled on this path.
							if (status == 410) {
								tokenOverduWork();
							} else {
								onQueryFail();
							}
							return;
						}
						// count is read with get and toString, so either a number or a string
						// value displays. A missing data object or count throws JSONException and
						// ends in onQueryFail.
						JSONObject data = json.getJSONObject("data");
						totalPowerUsedTv.setText(data.get("count").toString());
						onQuerySuccess();

					} catch (JSONException e) {
						e.printStackTrace();
						onQueryFail();

					}
				}
			};
			// Network errors and timeouts arrive here and show the failure state.
			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					onQueryFail();
				}
			};
			// Volley calls getParams when it builds the body, so the field values are read at send
			// time.
			StringRequest request = new StringRequest(Request.Method.POST, url,
					listener, errorListener) {

				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					return getQueryParam();
				}

			};
			// 30 second timeout with zero retries; the 1.0 backoff multiplier has no effect
			// without retries.
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Serves only as a target for postDelayed; handleMessage keeps the default behaviour.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

}
