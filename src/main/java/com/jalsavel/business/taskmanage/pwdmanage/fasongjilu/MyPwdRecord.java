/*
 * Loads the password send records for one number into a pull-to-refresh list. The constructor
 * binds the list view, reads the user preferences and server URL, and registers a refresh listener
 * that runs queryPwdRecord. That method posts a form request through a lazily created Volley
 * queue. On success, parseRecords turns the returned taskList into string maps and a fresh adapter
 * displays them. A 410 status blanks the stored token and opens the login screen. ReadEnums turns
 * the numeric isRead flag into a display label.
 */
package com.jalsavel.business.taskmanage.pwdmanage.fasongjilu;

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
import com.android.volley.TimeoutError;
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

public class MyPwdRecord {

	Context context;
	MyListView listView;
	String url;
	SharedPreferences preferences;
	/**
	 * Null until the first query, then kept and reused by every later refresh.
	 */
	RequestQueue requestQueue;

	/**
	 * The context must be an Activity whose current layout holds R.id.fasongjiluList, because it
	 * is cast to Activity both here and when the request parameters are built.
	 */
	public MyPwdRecord(Context context) {
		this.context = context;
		preferences = this.context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		listView = (MyListView) ((Activity) context)
				.findViewById(R.id.fasongjiluList);
		url = MyUtil.getJalsavelUrl(context);
		initRefreshListener();
	}

	private void initRefreshListener() {
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 异步刷新临时匹配密码列表信息
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// Any exception from building or enqueueing the request is printed and
						// swallowed here, so the refresh listener never sees it.
						try {
							queryPwdRecord();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		});
	}

	// 查询密码发送记录
	public void queryPwdRecord() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					Log.d("记录", response);
					JSONObject json = new JSONObject(response);
					int status = json.getInt("status");
					// The refresh indicator is cleared before branching, so it stops for success
					// and server-side errors alike; if parsing fails earlier, the catch block
					// clears it instead.
					listView.onRefreshComplete();
					if (status == 200) {
						// A missing data object or taskList array throws JSONException, which the
						// catch below reports with the format-error toast.
						JSONArray taskList = json.getJSONObject("data")
								.getJSONArray("taskList");

						List<Map<String, String>> mSource = parseRecords(taskList);

						// A new adapter is built on every successful response, so the list is
						// replaced rather than appended to.
						FasongjiluAdapter adapter = new FasongjiluAdapter(
								context, mSource);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						CustomToast.showToast(context,
								json.getString("message"));
						// token过期跳转到登录界面重新登录获取token
						if (status == 410) {
							SharedPreferences.Editor editor = preferences
									.edit();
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
				} catch (JSONException e) {
					listView.onRefreshComplete();
					CustomToast.showToast(context, "服务器返回数据格式错误");
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Every Volley failure ends the refresh, but only a TimeoutError shows a toast;
				// other errors leave the list unchanged without a message.
				listView.onRefreshComplete();
				// 判断是否为请求超时
				if (error instanceof TimeoutError) {
					CustomToast.showToast(context, "请求超时");
				}
			}
		};
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildQueryParams();
			}
		};
		// The timeout is 15000 ms with zero retries and a multiplier of 1.0, so a request that
		// gets no answer fails once after 15 seconds.
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1.0f);
		// 设置超时时间
		stringRequest.setRetryPolicy(retryPolicy);
		requestQueue.add(stringRequest);
	}

	/**
	 * 构建请求参数
	 */
	private Map<String, String> buildQueryParams() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YGetSendRecord");
		map.put("userId", preferences.getString("userId", ""));
		map.put("token", preferences.getString("token", ""));
		// Four operation types are requested as one comma-separated value; MyPwdZuofei asks only
		// for SPWD and ACTC.
		map.put("opType", "SPWD,ACTC,OPWD,DPWD");
		// The number comes from the hosting Activity's launch intent; if the extra is absent, null
		// is stored under "number".
		String number = ((Activity) context).getIntent().getStringExtra(
				"number");
		map.put("number", number);
		Log.d("fafangMap", map.toString());
		return map;
	}

	/**
	 * Iterates from the last index to the first, so three tasks at indices 0, 1 and 2 come out as
	 * 2, 1, 0. A missing key throws JSONException outside the loop, so maps built before the
	 * failure are returned and the rest are dropped.
	 */
	private List<Map<String, String>> parseRecords(JSONArray taskList) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {

			for (int i = taskList.length() - 1; i >= 0; i--) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject object = taskList.getJSONObject(i);
				Log.d("record", object.toString());
				map.put("taskId", object.get("taskId").toString());
				map.put("userId", object.get("userId").toString());
				map.put("createName", object.get("createName").toString());
				map.put("userName", object.get("userName").toString());
				map.put("opType", object.get("opType").toString());
				map.put("sheetId", object.get("sheetId").toString());
				map.put("gainCode", object.get("gainCode").toString());
				// isRead must parse as an integer: 0 and 1 get labels and any other number gets
				// the unknown-state label. A non-numeric value throws NumberFormatException, which
				// this catch does not handle.
				map.put(
						"isRead",
						ReadEnums.nameForIndex(Integer.parseInt(object.get(
								"isRead").toString())));
				map.put("status", object.get("status").toString());
				map.put("usedman", object.get("usedman").toString());
				map.put("usenum", object.get("usenum").toString());
				map.put("createTime", object.get("createTime").toString());
				
				map.put("taskStartTime", object.get("taskStartTime").toString());
				map.put("taskEndTime", object.get("taskEndTime").toString());
				map.put("startTime", object.get("startTime").toString());
				map.put("endTime", object.get("endTime").toString());
				map.put("phone", object.get("phone").toString());
				map.put("password", object.get("password").toString());
				map.put("activateCode", object.get("activateCode").toString());
				map.put("gwState", object.get("gwState").toString());
				map.put("errCode", object.get("errCode").toString());
				map.put("errMsg", object.get("errMsg").toString());
				map.put("displayStatus", object.get("displayStatus").toString());
				map.put("displayStatusName", object.get("displayStatusName").toString());
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public enum ReadEnums {
		NOTREAD("未提取", 0), HASREAD("已提取", 1);
		private String label;
		private int index;

		private ReadEnums(String label, int index) {
			this.label = label;
			this.index = index;
		}

		public String getName() {
			return this.label;
		}

		public int getIndex() {
			return this.index;
		}

		/**
		 * Linear scan over the constants; the first one whose index matches wins.
		 */
		private static String nameForIndex(int index) {
			for (ReadEnums re : ReadEnums.values()) {
				if (re.getIndex() == index)
					return re.getName();
			}
			return "未知状态";
		}
	}

	/**
	 * Pairs each display label with a lowercase type string. MyPwdZuofei.StatusEnums.nameForType
	 * searches this enum, not its own. GW_NEW and INIT share the same label.
	 */
	public enum StatusEnums {
		GW_NEW("新建", "new"), GW_DOING("进行中", "doing"), GW_SUCCESS("成功执行",
				"success"), GW_EXCEPTION("执行失败", "exception"), GW_CANCEL("已取消",
				"cancel"), INIT("新建", "init"), EFFECT("完成", "effect"), CANCELING(
				"作废中", "canceling"), INVALID("作废", "invalid"), PAST("已过期",
				"past"), DELETE("删除", "delete");

		private String label;
		private String type;

		private StatusEnums(String label, String type) {

			this.label = label;
			this.type = type;
		}

		public String getName() {
			return this.label;
		}

		public String getType() {
			return this.type;
		}

	}
}
