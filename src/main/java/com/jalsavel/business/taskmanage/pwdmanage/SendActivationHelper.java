/*
 * Drives the activation-code panel. A click on the send button validates the phone number, locks
 * the button and posts a form request through Volley to jalsavelUrl with op YGetActivateCode. On
 * status 200, the returned activation code and password are put into an SMS sent to the entered
 * phone, and the inputs are cleared. On any other status the server message is shown, and status
 * 410 also clears the stored token and opens the login screen. The button is unlocked again once a
 * response is parsed or an error arrives.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DatePickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 激活码
class SendActivationHelper implements View.OnClickListener {

	/**
	 * Created on the first send and reused for every later send.
	 */
	RequestQueue requestQueue;
	Context context;
	SharedPreferences prefs;
	EditText phoneEt, userNameEt;
	TextView startTimeTv, endTimeTv;
	DatePickerView dateView;
	ImageButton sendBtn;

	String jalsavelUrl;

	/**
	 * The context must be the activity whose layout contains these views, or the casts and lookups
	 * fail. jalsavelUrl is read once here, so later changes to prefs are not seen by this instance.
	 */
	public SendActivationHelper(Context context) {

		this.context = context;
		prefs = context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);

		jalsavelUrl = prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);

		Activity act = (Activity) context;
		phoneEt = (EditText) act.findViewById(R.id.phoneMmjhm);
		userNameEt = (EditText) act.findViewById(R.id.userNameMmjhm);
		dateView = (DatePickerView) act.findViewById(R.id.mimaYxqDpv);
		dateView.showKeyView();
		startTimeTv = (TextView) act.findViewById(R.id.validStartJhm);
		endTimeTv = (TextView) act.findViewById(R.id.validEndJhm);

		// Both labels show today's date in the device's default time zone, covering the whole day
		// from 00:00:00 to 23:59:59.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		startTimeTv.setText("生效时间 :  " + format.format(c.getTime())
				+ " 00:00:00");
		endTimeTv.setText("失效时间 :  " + format.format(c.getTime()) + " 23:59:59");

		sendBtn = (ImageButton) act.findViewById(R.id.fasongMimajihuoma);
		sendBtn.setOnClickListener(this);
	}

	/**
	 * The activity calls this each time the activation-code button is pressed.
	 */
	public void setValidityType(int type) {
		dateView.setType(type);
	}

	public void sendActivationCode() {

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					int status = jsonObj.getInt("status");
					// 响应含密码与激活码，只记录状态码
					Log.d("发放结果", "status: " + status);

					// 返回码 200的时候，取得的数据进行处理
					if (status == 200) {

						JSONObject dataObj = jsonObj.getJSONObject("data");
						String pwd = dataObj.getString("pwd");
						String code = dataObj.getString("activateCode");
						// The end time is read when the response arrives, not when the request was
						// built, so the SMS reflects the picker's state at that moment.
						String endTime = dateView.getEndTime();

						// Expects endTime shaped like yyyy-MM-dd HH:mm:ss. The substrings (2,4),
						// (5,7), (8,10) and (11,13) pick the two-digit year, month, day and hour.
						String pwdMsg = "您的激活码为" + code + "，密码为" + pwd
								+ "，激活码于今晚24时失效，密码于"
								+ endTime.substring(2, 4) + "年"
								+ endTime.substring(5, 7) + "月"
								+ endTime.substring(8, 10) + "日"
								+ endTime.substring(11, 13) + "时失效，"
								+ "首次使用密码时 ，请先输入激活码将密码激活。";

						// The recipient is the phone field's text at response time. The fields are
						// cleared only after this call, so the clearing must stay below it.
						MyUtil.sendSMS(context, pwdMsg, phoneEt.getText()
								.toString().trim());

						phoneEt.setText("");
						userNameEt.setText("");

					} else {
						String msg = jsonObj.getString("message");

						CustomToast.showToast(context, msg);

						if (status == 410) {

							// commit writes the empty token synchronously before the login screen
							// is launched. The hosting activity is not finished here.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("token", "");
							editor.commit();

							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);

						}

					}

					// After any parsed response, whether or not the status is 200, the normal
					// image and the listener are restored, which ends the lock set in onClick.
					sendBtn.setBackgroundResource(R.drawable.fasong_selector);
					sendBtn.setOnClickListener(SendActivationHelper.this);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				CustomToast.showToast(context, "任务生成失败");
				// Network errors and timeouts unlock the button the same way.
				sendBtn.setBackgroundResource(R.drawable.fasong_selector);
				sendBtn.setOnClickListener(SendActivationHelper.this);
			}
		};

		StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl,
				listener, errorListener) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				return buildParams();
			}

		};

		// 10秒超时，不重试
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		requestQueue.add(request);
	}

	private Map<String, String> buildParams() {

		Map<String, String> map = new HashMap<String, String>();
		try {

			map.put("op", "YGetActivateCode");

			// The value comes from the Intent that started the hosting activity and is null when
			// that extra is absent.
			map.put("number", ((Activity) context).getIntent().getStringExtra(
					"number"));
			map.put("userId", prefs.getString("userId", ""));
			map.put("token", prefs.getString("token", ""));

			// Sends only the hour-of-day of the picker's start time, as a decimal string.
			map.put("hour", "" + MyUtil.getTime(dateView.getStartTime()).getHours());
			map.put("leaveDate", dateView.getEndTime());
			map.put("outerUserName", userNameEt.getText().toString().trim());
			map.put("phone", phoneEt.getText().toString().trim());

			Log.d("fafangMap", paramsForLog(map));

		} catch (Exception e) {
			// An exception stops the filling, and the entries put so far are still returned and
			// sent.
			e.printStackTrace();
		}
		Log.d("xxx", paramsForLog(map));
		return map;
	}

	// 日志中不输出 token
	private static String paramsForLog(Map<String, String> map) {
		// The map is copied so that removing the token for logging leaves the token in the map
		// that is sent.
		Map<String, String> copy = new HashMap<String, String>(map);
		copy.remove("token");
		return copy.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fasongMimajihuoma:

			// A failed check returns before the lock below, so the button stays usable.
			if (!MyUtil.phoneCheck(context, phoneEt.getText().toString()
					.trim())) {
				return;
			}

			sendBtn.setBackgroundResource(R.drawable.btn_fasong_pre);
			// Removing the listener blocks repeat sends until the response or error callback
			// restores it.
			sendBtn.setOnClickListener(null);

			sendActivationCode();

			break;

		default:
			break;
		}

	}

}
