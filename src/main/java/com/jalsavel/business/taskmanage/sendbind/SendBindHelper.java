/*
 * Sends a bind task for one task number to a chosen person, and opens the send history for that
 * number. The constructor reads the server address from prefs, looks up the two date fields in the
 * calling Activity and parses the "bindObject" JSON string extra of that Activity's Intent once.
 * sendBind posts one form request built from the parsed number, the stored userId and token, the
 * two dates and the assignee id. On status 200 it closes the Activity; on 410 it clears the stored
 * token and sends the user to login.
 */
package com.jalsavel.business.taskmanage.sendbind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.taskmanage.sendbind.record.BindRecordActivity;
import com.jalsavel.business.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SendBindHelper {

	/**
	 * Opened on MyEntity.UserFile; buildParams reads userId and token from it, and the 410 branch
	 * writes an empty token back.
	 */
	SharedPreferences prefs;

	Context context;
	RequestQueue requestQueue;
	String jalsavelUrl;

	EditText validStartEt;
	EditText validEndEt;
	/**
	 * Parsed once in the constructor; buildParams and openBindRecord both read its number field.
	 */
	JSONObject bindObject;

	public SendBindHelper(Context context) {
		super();
		this.context = context;
		prefs = context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		// Falls back to MyEntity.jalsavelUrl when no address is stored in prefs.
		jalsavelUrl = prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);

		// The context is cast to Activity here and in later methods, so the helper must be built
		// from an Activity whose layout holds these views.
		validStartEt = (EditText) ((Activity) context)
				.findViewById(R.id.validStart);
		validEndEt = (EditText) ((Activity) context)
				.findViewById(R.id.validEnd);

		String bindObjectStr = ((Activity) context).getIntent()
				.getStringExtra("bindObject");
		try {
			bindObject = new JSONObject(bindObjectStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendBind(final String peopleId) {
		// The queue is created on the first send and reused by later sends from the same helper.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context);

		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				handleSendResponse(response);
			}

			public void handleSendResponse(String response) {
				try {
					Log.d("发放结果", response);
					JSONObject respJson = new JSONObject(response);
					int status = respJson.getInt("status");
					// Any status other than 200 shows the server's message; only 410 also clears
					// the token and opens LoginActivity with isTokenOverdue set to true.
					if (status != 200) {
						CustomToast.showToast(context,
								respJson.getString("message"));
						if (status == 410) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("token", "");
							editor.commit();

							Intent it = new Intent();
							it.putExtra("isTokenOverdue", true);
							it.setClass(context, LoginActivity.class);
							context.startActivity(it);
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					} else {
						CustomToast.showToast(context, "发放成功");
						((Activity) context).finish();
					}
				} catch (JSONException e) {
					// A reply that is not JSON or has no status field is only printed, and the
					// user sees no toast.
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors and timeouts end here with one fixed toast, and the screen stays
				// open.
				CustomToast.showToast(context, "发放失败");
			}
		};

		StringRequest request = new StringRequest(Request.Method.POST,
				jalsavelUrl, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it builds the request body, so the dates and prefs
				// are read at that moment rather than when sendBind runs.
				return buildParams(peopleId);
			}

		};
		// 10000 ms timeout with 0 retries, so a timed-out POST is not sent again.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	private Map<String, String> buildParams(String peopleId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YBindMacTask");
		try {
			map.put("number", bindObject.getString("number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		map.put("userId", prefs.getString("userId", ""));
		map.put("token", prefs.getString("token", ""));
		map.put("startDate", validStartEt.getText().toString());
		map.put("endDate", validEndEt.getText().toString());
		map.put("assignUserId", peopleId);
		map.put("isNowOpen", "0");

		// the token is left out of the logged parameters
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("fafangMap", logMap.toString());

		Log.d("xxx", logMap.toString());
		return map;
	}

	protected void openBindRecord() {
		Intent it = new Intent();
		try {
			// BindRecordActivity's record query reads this extra as the task number.
			it.putExtra("number", bindObject.getString("number"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		it.setClass(context, BindRecordActivity.class);
		context.startActivity(it);
		((Activity) context).overridePendingTransition(R.anim.enter,
				R.anim.exit);
	}

}
