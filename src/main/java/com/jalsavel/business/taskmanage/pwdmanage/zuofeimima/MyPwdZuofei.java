/*
 * Lists the password tasks for one number that can still be voided, and voids a chosen one.
 * Construction follows the same pattern as MyPwdRecord but binds zuofeiList. queryPwdRecord asks
 * only for SPWD and ACTC records. parseRecords drops tasks that are past, invalid, SPWD tasks that
 * failed, or ones whose end time is not after now; a fresh ZuofeimimaAdapter shows the rest.
 * delPwdTask posts YDelPwdTask and, on success, calls queryPwdRecord to reload the list. On either
 * request, a 410 status blanks the stored token and opens the login screen.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import cn.jalsavel.lockprotocol.BriefDate;

import com.android.volley.AuthFailureError;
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
import com.jalsavel.business.taskmanage.pwdmanage.fasongjilu.MyPwdRecord;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPwdZuofei {

	Context context;
	MyListView listView;
	String url;
	SharedPreferences preferences;
	/**
	 * Created on the first query or delete, then shared by both kinds of request.
	 */
	RequestQueue requestQueue;
	private final int enabledCode = 1;
	private final int disabledCode = 0;

	/**
	 * The context must be an Activity whose layout holds R.id.zuofeiList, because it is cast to
	 * Activity both here and in buildQueryParams.
	 */
	public MyPwdZuofei(Context context) {
		this.context = context;
		preferences = this.context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		listView = (MyListView) ((Activity) context)
				.findViewById(R.id.zuofeiList);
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
						try {
							// Exceptions from building or enqueueing the request are printed and
							// swallowed.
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
					Log.d("作废记录", response);
					JSONObject json = new JSONObject(response);
					int status = json.getInt("status");
					// In every path, onRefreshComplete runs only after the response is handled:
					// after the new adapter is set on success, before the toast otherwise, and
					// inside the catch on a JSON failure.
					if (status == 200) {
						// 拿到密码发送记录
						JSONArray taskList = json.getJSONObject("data")
								.getJSONArray("taskList");
						// 解析返回的数据
						List<Map<String, String>> mSource = parseRecords(taskList);
						ZuofeimimaAdapter adapter = new ZuofeimimaAdapter(
								context, mSource);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();

						listView.onRefreshComplete();
					} else {
						listView.onRefreshComplete();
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
					// A malformed response is only logged: no toast is shown and the previous
					// adapter stays in place.
					listView.onRefreshComplete();
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				listView.onRefreshComplete();
				// Every Volley error, not only a timeout, shows the failure toast.
				CustomToast.showToast(context, "记录获取失败");

			}
		};
		// No retry policy is set, so Volley's default timeout and retry behaviour applies.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildQueryParams();
			}
		};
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
		// Only SPWD and ACTC records are requested, so parseRecords never sees other operation
		// types.
		map.put("opType", "SPWD,ACTC");
		String number = ((Activity) context).getIntent().getStringExtra(
				"number");
		map.put("number", number);
		Log.d("fafangMap", map.toString());
		return map;
	}

	private List<Map<String, String>> parseRecords(JSONArray taskList) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// now is computed once before the loop, so every record is compared against the same
			// instant.
			Calendar calendar = Calendar.getInstance();
			String now = BriefDate.fromNature(calendar.getTime()).toString();
			for (int i = taskList.length() - 1; i >= 0; i--) {
				JSONObject object = taskList.getJSONObject(i);
				String status = object.get("status").toString();
				// Tasks whose status is past or invalid are skipped before any other check.
				if(status.equals("past") || status.equals("invalid")){
					continue;
				}
				String gwstate = object.get("gwState").toString();
				if(gwstate.equals("success")){
					// 比较结果未被使用
					object.get("opType").equals("DPWD");
				}
				//判断设置密码操作是否失败
				if(gwstate.equals("exception")){
					// A failed task is dropped only when it is an SPWD operation; a failed ACTC
					// task continues to the end-time check.
					String op = object.get("opType").toString();
					//操作类型是'设置密码' 且状态为'执行失败'
					if(op.equals("SPWD")){
						continue;
					}
				}
				// This is a plain String comparison against now. A record is kept only when
				// endTime sorts strictly after it, so an endTime equal to now is dropped.
				String endTimeStr = object.get("endTime").toString();
				if (endTimeStr.compareTo(now) > 0) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("taskId", object.get("taskId").toString());
					map.put("userId", object.get("userId").toString());
					map.put("createName", object.get("createName").toString());
					map.put("userName", object.get("userName").toString());
					map.put("opType", object.get("opType").toString());
					map.put("sheetId", object.get("sheetId").toString());
					map.put("gainCode", object.get("gainCode").toString());
					// isRead must parse as an integer: 0 and 1 get labels and anything else gets
					// the unknown-state label. A non-numeric value throws NumberFormatException,
					// which is not caught here.
					map.put(
							"isRead",
							ReadEnums.nameForIndex(Integer.parseInt(object
									.get("isRead").toString())));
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
					// displayStatus is stored as its label, not the raw type as in MyPwdRecord. An
					// unmatched type gives the unknown-state label, and displayStatusName is not
					// copied.
					map.put("displayStatus", StatusEnums.nameForType(object
							.get("displayStatus").toString()));
					list.add(map);
				}
			}
		} catch (JSONException e) {
			// A missing key ends the whole loop; the maps collected before it are still returned.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 删除临时匹配密码
	 * @param assignUserId	任务的分配给一方用户id
	 * @param taskId	临时匹配密码任务id
	 */
	public void delPwdTask(final String assignUserId, final String taskId) {
		// Reuses the queue that queryPwdRecord may already have created.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					Log.d("response", object.toString());
					int status = object.getInt("status");
					if (status == 200) {
						CustomToast.showToast(context, "作废成功");
						// A successful void triggers a fresh query, so the voided task drops out
						// once its status comes back as invalid or it fails the other filters.
						queryPwdRecord();
					} else {
						CustomToast.showToast(context,
								object.getString("message"));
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
					// A malformed delete response is only logged, with no toast.
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Any network or server error shows the same failure toast; the list is not
				// refreshed.
				CustomToast.showToast(context, "作废失败");

			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Builds the delete parameters from the final method arguments when Volley encodes
				// the body.
				return buildDeleteParams(assignUserId, taskId);
			}
		};
		requestQueue.add(stringRequest);

	}

	/**
	 * 构建删除临时匹配密码的请求参数
	 * 
	 * @param assignUserId
	 *            任务的分配给一方用户id
	 * @param taskId
	 *            临时匹配密码任务id
	 * @return 封装的请求参数
	 */
	private Map<String, String> buildDeleteParams(String assignUserId,
			String taskId) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YDelPwdTask");
		// 用户id
		params.put("userId", preferences.getString("userId", ""));
		params.put("token", preferences.getString("token", ""));
		// 任务id
		params.put("taskId", taskId);
		// Every delete sends isNowOpen as the fixed string 0.
		params.put("isNowOpen", "0");
		// assignUserId is omitted entirely when null, whereas taskId is always put, even if null.
		if (assignUserId != null) {
			params.put("assignUserId", assignUserId);
		}
		Log.d("delPwdTask", params.toString());
		return params;
	}

	/**
	 * 已读状态枚举
	 * 
	 */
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
	 * 状态的枚举
	 * 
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

		/**
		 * Searches MyPwdRecord.StatusEnums, which holds the same constants as this enum. The match
		 * is exact and case-sensitive: "success" returns that constant's label, while "Success" or
		 * a null type returns the unknown-state label, because equals(null) is false.
		 */
		private static String nameForType(String type) {
			for (MyPwdRecord.StatusEnums se : MyPwdRecord.StatusEnums.values()) {
				if (se.getType().equals(type))
					return se.getName();
			}
			return "未知状态";
		}
	}
}
