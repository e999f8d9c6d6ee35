/*
 * Loads the send records for the task number given to the current Activity and shows them in a
 * pull-to-refresh list, in the reverse of the server's order. queryBindRecord checks the network,
 * then posts a YGetSendRecord request through a Volley queue created on first use. It parses the
 * returned taskList into maps and installs a new BindRecordAdapter. No network, a non-200 status,
 * a parse error, a network error and success each end with onRefreshComplete, so the list leaves
 * its refreshing state. Status 410 also clears the stored token and opens login.
 */
package com.jalsavel.business.taskmanage.sendbind.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBindRecord {

	Context context;

	SharedPreferences prefs;

	MyListView recordListView;

	RequestQueue requestQueue;
	String jalsavelUrl;

	public MyBindRecord(Context context) {
		super();
		this.context = context;
		this.prefs = context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		// Requires an Activity whose layout contains recordListView.
		recordListView = (MyListView) ((Activity) context)
				.findViewById(R.id.recordListView);
		jalsavelUrl = MyUtil.getJalsavelUrl(context);
	}

	public void setLVListener() {
		recordListView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh runs queryBindRecord on a background thread. Volley still
				// delivers its callbacks on the main thread, so the list is updated there.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							queryBindRecord();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		});
	}

	public void queryBindRecord() {

		// When offline it returns before sending. The toast and refresh reset are posted to the UI
		// thread because this call may come from the refresh AsyncTask.
		if (!MyUtil.isNetworkAvailable(context)) {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CustomToast.showToast(context, "不能访问网络了，请确保网络通畅");
					// 如果网络不通畅，讲listview刷新状态恢复到原始状态
					recordListView.onRefreshComplete();
				}
			});
			return;
		}

		// Created once and reused by every later refresh.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context);

		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				handleRecordResponse(response);
			}

			public void handleRecordResponse(String response) {
				try {
					Log.d("记录", response);

					JSONObject respJson = new JSONObject(response);
					int status = respJson.getInt("status");
					// Any non-200 status ends the refresh and shows the server's message; only 410
					// goes on to clear the token and open LoginActivity.
					if (status != 200) {
						recordListView.onRefreshComplete();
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
						// Expects data.taskList. A missing key throws JSONException, and the catch
						// below resets the refresh state.
						JSONObject dataJson = respJson.getJSONObject("data");
						JSONArray taskArr = dataJson.getJSONArray("taskList");
						List<Map<String, String>> records = parseRecords(taskArr);
						// A new adapter replaces the previous one on each load, so old rows are
						// dropped, not merged.
						BindRecordAdapter adapter = new BindRecordAdapter(
								context, records);
						recordListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						// 刷新完成后调用这个方法告诉他刷新完成
						recordListView.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// 如果解析出现错误，讲listview刷新状态恢复到原始状态
					recordListView.onRefreshComplete();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// 如果出现错误，讲listview刷新状态恢复到原始状态
				recordListView.onRefreshComplete();
			}
		};

		StringRequest request = new StringRequest(Request.Method.POST,
				jalsavelUrl, listener, errorListener) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildParams();
			}

		};
		// 10000 ms timeout with 0 retries, so one refresh sends at most one request.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	private Map<String, String> buildParams() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YGetSendRecord");
		map.put("userId", prefs.getString("userId", ""));
		map.put("token", prefs.getString("token", ""));
		map.put("opType", "BIND");
		// The number extra is the one SendBindHelper.openBindRecord puts on the Intent that
		// started this Activity.
		Intent it = ((Activity) context).getIntent();

		map.put("number", it.getStringExtra("number"));

		// the token is left out of the logged parameters
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("fafangMap", logMap.toString());
		return map;
	}

	private List<Map<String, String>> parseRecords(JSONArray arr) {
		List<Map<String, String>> records = new ArrayList<>();
		try {
			// Walks from the last element down, so a taskList of [a, b, c] is listed as c, b, a.
			for (int i = arr.length() - 1; i >= 0; i--) {
			    Map<String, String> map = new HashMap<>();
				JSONObject record = arr.getJSONObject(i);
				// Each field uses get, so a missing key throws and stops the loop, but records
				// parsed before it are still returned. A JSON null becomes the text null.
				map.put("taskId", record.get("taskId").toString());
				map.put("userId", record.get("userId").toString());
				map.put("userName", record.get("userName").toString());
				map.put("opType", record.get("opType").toString());
				map.put("sheetId", record.get("sheetId").toString());
				map.put("gainCode", record.get("gainCode").toString());
				map.put("createName", record.get("createName").toString());
				map.put("isRead", record.get("isRead").toString());
				map.put("status", record.get("status").toString());
				map.put("usedman", record.get("usedman").toString());
				map.put("usenum", record.get("usenum").toString());
				map.put("createTime", record.get("createTime").toString());
				map.put("taskStartTime", record.get("taskStartTime").toString());
				map.put("taskEndTime", record.get("taskEndTime").toString());
				
				records.add(map);
				Log.d("vvvvv", map.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return records;
	}

}
