/*
 * Drives the form that issues a void-password task. The constructor finds views in the hosting
 * activity, shows the current time as start and the intent's endTime as end, and sets up the
 * recipient radio group. On submit, onClick checks that a person is chosen (unless gateway mode)
 * and that the network is up. sendDelPwdTask then posts a Volley request whose parameters
 * buildParams reads at send time. A 200 reply finishes the activity with DEL_PWD_SUCC_RESULT_CODE;
 * other statuses show the server message, and 410 also clears the stored token and opens login.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.fafangzuofei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.peopleselect.MyPeopleSelect;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFafangZfmm implements View.OnClickListener {
	EditText assignEt;
	ImageButton fafangBtn;
	RequestQueue requestQueue;
	SharedPreferences prefs;
	Context context;
	/**
	 * Server address from preferences, falling back to MyEntity.jalsavelUrl when none is stored.
	 */
	String url;
	MyPeopleSelect peopleSelect;
	/**
	 * Holds the selected person's id, written by the people selector and sent as assignUserId.
	 */
	TextView peopleIdView;
	TextView validStartTv;
	TextView validEndTv;
	RadioGroup peopleRadioGroup;
	RadioButton internalRadio;
	RadioButton gatewayRadio;
	TextView tipsTv;
	/**
	 * Returned to the caller of startActivityForResult only after a 200 reply.
	 */
	private final int resultCode = MyEntity.DEL_PWD_SUCC_RESULT_CODE;

	public MyFafangZfmm(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		url = prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		assignEt = (EditText) ((Activity) context).findViewById(R.id.zhipaiEt);
		assignEt.setOnClickListener(this);
		fafangBtn = (ImageButton) ((Activity) context)
				.findViewById(R.id.btnFafangZuofei);
		fafangBtn.setOnClickListener(this);
		peopleSelect = new MyPeopleSelect(context);
		peopleSelect.initUserData();
		peopleIdView = (TextView) ((Activity) context)
				.findViewById(R.id.peopleIdTv);
		validStartTv = (TextView) ((Activity) context)
				.findViewById(R.id.validStart);
		validEndTv = (TextView) ((Activity) context).findViewById(R.id.validEnd);
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The start time is display only; buildParams sends isNowOpen=0 and no start time.
		validStartTv.setText("生效时间 :  " + sdf.format(calendar.getTime()));
		validEndTv
				.setText("失效时间 :  " + ((Activity) context).getIntent().getStringExtra("endTime"));
		initViews();
	}

	private void initViews() {
		tipsTv = (TextView)((Activity)context).findViewById(R.id.tipsTv);
		peopleRadioGroup = (RadioGroup) ((Activity) context).findViewById(R.id.rgPeo);
		internalRadio = (RadioButton) ((Activity) context)
				.findViewById(R.id.neibuPeoRadio);
		gatewayRadio = (RadioButton) ((Activity) context)
				.findViewById(R.id.gateWayRadio);
		peopleRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Internal mode needs an assignee, so the picker field shows; any other
						// choice hides it.
						if (checkedId == internalRadio.getId()) {
							assignEt.setVisibility(View.VISIBLE);
							tipsTv.setText("指派人员执行作废任务后，密码才会失效");
						} else {
							assignEt.setVisibility(View.GONE);
							tipsTv.setText("可在发放记录中查看密码状态");
						}
					}
				});
		Log.d("status", ((Activity) context).getIntent().getStringExtra("status"));
		// The recipient choice appears only when the intent's status extra is "1" or "2";
		// otherwise the group is hidden.
		if (((Activity) context).getIntent().getStringExtra("status").equals("1")
				|| ((Activity) context).getIntent().getStringExtra("status").equals("2")) {
			peopleRadioGroup.setVisibility(View.VISIBLE);
		} else {
			peopleRadioGroup.setVisibility(View.GONE);
		}
	}
	
	public void sendDelPwdTask() {
		// The queue is created on the first send and reused for later sends.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
			public void handleResponse(String response) {
				try {
					Log.d("response", response);
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					// Any status other than 200 counts as failure and shows the server's message.
					if (status != 200) {
						CustomToast.showToast(context, jsonObject.getString("message"));
						// 410: token expired, clear it and go back to login
						if (status==410) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("token", "");
							// commit writes synchronously, so the token is cleared before the
							// login screen starts.
							editor.commit();
							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					} else {
						CustomToast.showToast(context, "发放成功");
						((Activity)context).setResult(resultCode);
						((Activity)context).finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CustomToast.showToast(context, "服务器返回数据格式错误");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A timeout gets its own message; every other Volley error shows the generic
				// failure.
				if (error instanceof TimeoutError) {
					CustomToast.showToast(context, "请求超时");
				} else {
					CustomToast.showToast(context, "发放失败");
				}
			}
		};
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				// Volley calls this when it builds the body, so the radio state and picked id are
				// read at that moment.
				return buildParams();
			}
		};
		// A 15000 ms timeout with 0 retries makes each tap a single attempt.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0F));
		requestQueue.add(stringRequest);
	}
	
	private Map<String, String> buildParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YDelPwdTask");
		params.put("userId", prefs
				.getString("userId", ""));
		params.put("token", prefs.getString("token",
				""));
		params.put("isNowOpen", "0");
		// taskId comes from the extra that the adapter put on the intent before launching this
		// screen.
		params.put("taskId", ((Activity)context).getIntent().getStringExtra("taskId"));
		// Gateway mode needs no assigned user
		if (gatewayRadio.isChecked()) {
			params.put("isGwWay", "1");
		} else {
			// Internal mode sends the id text from peopleIdView, which holds whatever the selector
			// last wrote.
			params.put("assignUserId", peopleIdView.getText().toString());
		}
		Log.d("delPwdTask", params.keySet().toString());
		return params;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zhipaiEt:
			peopleSelect.showUserSelView(assignEt, peopleIdView);
			break;
		case R.id.btnFafangZuofei:
			// An assignee field still showing its placeholder means no one was picked; the check
			// is skipped in gateway mode.
			if (!gatewayRadio.isChecked()
					&& assignEt.getText().toString().equals("请选择指派人员")) {
				CustomToast.showToast(context, "请选择指派人员");
				return;
			}
			// Network is checked before queuing, so offline taps show a message and send nothing.
			if (!MyUtil.isNetworkAvailable(context)) {
				CustomToast.showToast(context, "请求失败，请检查网络是否正常");
				return;
			}
			sendDelPwdTask();
			break;
		default:
			break;
		}
	}
}
