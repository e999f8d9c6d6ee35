/*
 * Loads the sender's still-valid key records with a Volley POST, keeps only the usable ones, turns
 * them into string maps and gives them to a new DelKeyAdapter on the pull-to-refresh list.
 * Deleting a key posts to the same url and reloads the list on success. Both requests share one
 * queue that is created lazily. On status 410 either request clears the stored token and opens the
 * login screen. The constructor needs the Activity that holds zuofeiListView, and stopQueue is
 * meant for when the screen is destroyed.
 */
package com.jalsavel.business.taskmanage.keymanage.delkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import cn.jalsavel.lockprotocol.BriefDate;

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
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.MyPwdZuofei;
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

/**
 * 功能说明：作废钥匙记录分类
 */
public class MyKeyDel {
	Context context;
	MyListView listView;
	/**
	 * User file that supplies userId and token for both requests; the token is blanked when the
	 * server answers 410.
	 */
	SharedPreferences prefs;
	String url;
	RequestQueue requestQueue;

	public MyKeyDel(Context c) {
		this.context = c;
		prefs = c.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		// The cast requires the context to be an Activity that contains zuofeiListView.
		listView = (MyListView) ((Activity) context).findViewById(R.id.zuofeiListView);
		url = MyUtil.getJalsavelUrl(c);
		initRefreshListener();// 初始化 下拉刷新
	}

	/**
	 * 初始化下拉刷新
	 */
	private void initRefreshListener() {
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The background task only queues the request. The network work and the response
				// callbacks are then handled by Volley, so doInBackground returns almost at once.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							queryKeyRecord();// 加载具体信息
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		});
	}

	/**
	 * 联网具体获取历史记录
	 */
	public void queryKeyRecord() {
		// Created on first use and shared with delKeyTask, so both requests go through the same
		// queue.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context);
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String recordStr) {
				handleResponse(recordStr);
			}

			public void handleResponse(String recordStr) {
				try {
					Log.d("作废记录", recordStr);
					JSONObject jobject = new JSONObject(recordStr);
					int status = jobject.getInt("status");
					// Any status other than 200 ends the refresh and shows the server message.
					// Status 410 also sends the user back to login.
					if (status != 200) {
						listView.onRefreshComplete();
						CustomToast.showToast(context, jobject.getString("message"));
						if (status == 410) {// token过期
							// 清除token
							SharedPreferences.Editor editor = prefs.edit();
							// The token is set to an empty string, not removed, so later requests
							// send it empty until the next login stores a new one.
							editor.putString("token", "");
							editor.commit();
							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					} else {
						// Success expects data.taskList. If either key is missing, a JSONException
						// is thrown and the catch below only ends the refresh.
						JSONArray taskArr = jobject.getJSONObject("data")// 获取任务集
								.getJSONArray("taskList");
						List<Map<String, String>> keyRecords = parseKeyList(taskArr);
						// A fresh adapter is made on every load. It deletes through this MyKeyDel
						// and resets the dialog callback.
						DelKeyAdapter adapter = new DelKeyAdapter(context, keyRecords, MyKeyDel.this);
						listView.setAdapter(adapter);
						// 通知UI更新数据源
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete();
					}
				} catch (JSONException e) {
					listView.onRefreshComplete();
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listView.onRefreshComplete();
				CustomToast.showToast(context, "记录获取失败");
			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildQueryParams();
			}
		};
		// A 10-second timeout with zero retries: a slow or failed request goes straight to
		// errorListener after one try.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(stringRequest);
	}

	/**
	 * 构建 查询的参数
	 */
	private Map<String, String> buildQueryParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// op selects the server action; number comes from the Intent that started the hosting
		// Activity.
		paramsMap.put("op", "YGetSendRecord");// 密钥发送记录
		paramsMap.put("userId", prefs.getString("userId", ""));
		paramsMap.put("token", prefs.getString("token", ""));
		paramsMap.put("opType", "OPEN");
		paramsMap.put("number",
				((Activity) context).getIntent().getStringExtra("number"));
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<String, String>(paramsMap);
		logMap.remove("token");
		Log.d("fafangMap", logMap.toString());
		return paramsMap;
	}

	/**
	 * 功能说明：解析json数组
	 */
	private List<Map<String, String>> parseKeyList(JSONArray taskArr) {
		List<Map<String, String>> taskList = new ArrayList<Map<String, String>>();
		// endTime is compared with this string lexically, so the check only orders times correctly
		// if the server uses the same fixed-width format as BriefDate.
		String currTime = BriefDate.fromNature(Calendar.getInstance().getTime()).toString();// 系统时间
		JSONObject jsonItem;
		try {
			// Walking from the end reverses the server order, so the server's last item becomes
			// the first row.
			for (int i = taskArr.length() - 1; i >= 0; i--) {// 从后往前遍历
				jsonItem = taskArr.getJSONObject(i);
				// Records whose status is past, invalid or delete are skipped before the time
				// check.
				if(!jsonItem.get("status").toString().equals("past") 
						&&!jsonItem.get("status").toString().equals("invalid") 
						&& !jsonItem.get("status").toString().equals("delete")){//过期、作废或删除的过滤掉
					String endTime = jsonItem.get("endTime").toString();
					Log.d("timeee", endTime + "--" + currTime +":"+ ((endTime.compareTo(currTime)) > 0));
					// Only an endTime strictly after the current time is kept; an endTime equal to
					// currTime is dropped.
					if ((endTime.compareTo(currTime)) > 0) {// 只看有效的钥匙
						Map<String, String> task = new HashMap<String, String>();// 解析任务内容
						// Each field is read with get, so a missing key throws. The catch sits
						// outside the loop, so parsing stops there and the rows already added are
						// returned.
						task.put("taskId", jsonItem.get("taskId").toString());
						task.put("userId", jsonItem.get("userId").toString());
						task.put("createName", jsonItem.get("createName").toString());
						task.put("userName", jsonItem.get("userName").toString());
						task.put("opType", jsonItem.get("opType").toString());
						task.put("sheetId", jsonItem.get("sheetId").toString());// 密钥id
						task.put("gainCode", jsonItem.get("gainCode").toString());
						// 0 and 1 map to labels; any other value, empty or not a number included,
						// maps to 未知状态.
						task.put("isRead", ReadEnums.nameOfIndex(jsonItem.optInt("isRead", -1)));
						// The raw status string is turned into its display label, and an unknown
						// value becomes 未知状态.
						task.put("status", StatusEnums.nameOfType(jsonItem.get("status").toString()));
						task.put("usedman", jsonItem.get("usedman").toString());
						task.put("usenum", jsonItem.get("usenum").toString());// 剩余可用次数
						task.put("createTime", jsonItem.get("createTime").toString());
						task.put("taskStartTime", jsonItem.get("taskStartTime").toString());
						task.put("taskEndTime", jsonItem.get("taskEndTime").toString());
						task.put("startTime", jsonItem.get("startTime").toString());
						task.put("endTime", jsonItem.get("endTime").toString());
						task.put("phone", jsonItem.get("phone").toString());
						task.put("password", jsonItem.get("password").toString());
						task.put("activateCode",
								jsonItem.get("activateCode").toString());
						taskList.add(task);// 放入任务列表中
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return taskList;
	}

	/**
	 * Stops the request queue, when the screen is destroyed.
	 */
	public void stopQueue() {
		// Does nothing if no request has been made yet, since the queue is only created on first
		// use.
		if (requestQueue != null) requestQueue.stop();
	}

	/**
	 * 作废未过期的任务
	 * 
	 */
	public void delKeyTask(final String taskId) {
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context);
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String jsonStr) {
				handleResponse(jsonStr);
			}

			public void handleResponse(String jsonStr) {
				try {
					JSONObject jobject = new JSONObject(jsonStr);
					int status = jobject.getInt("status");
					// Same handling as the query for non-200 and 410 answers. No refresh is ended
					// here because a delete is not started by a pull.
					if (status != 200) {
						CustomToast.showToast(context, jobject.getString("message"));
						if (status == 410) {// token过期
							// 清除token
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("token", "");
							editor.commit();
							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					} else {// 删除成功
						// On success the list is reloaded, which builds a new adapter with the
						// remaining records.
						CustomToast.showToast(context, "删除成功" );
						// 加载最新列表
						queryKeyRecord();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CustomToast.showToast(context, "记录获取失败");
			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				// taskId is captured from the delKeyTask argument, which is final so the anonymous
				// request can read it.
				return buildDelParams(taskId);// 参数
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(stringRequest);
	}

	/**
	 * taskId is the id picked in the adapter. The token is sent but left out of the logged copy.
	 */
	private Map<String, String> buildDelParams(String taskId) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("op", "YDelBleKey");// 作废 删除密钥任务
		paramsMap.put("userId", prefs.getString("userId", ""));
		paramsMap.put("token", prefs.getString("token", ""));
		paramsMap.put("taskId", taskId);// 任务id
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<String, String>(paramsMap);
		logMap.remove("token");
		Log.d("delPwdTask", logMap.toString());
		return paramsMap;
	}

	// 是否提取枚举
	public static enum ReadEnums {
		/**
		 * The labels are keyed by the integer isRead value.
		 */
		NOTREAD("未提取", 0), HASREAD("已提取", 1);
		private String label;
		private int index;

		private ReadEnums(String label, int index) {
			this.label = label;
			this.index = index;
		}

		public String getName() {
			return label;
		}

		public int getIndex() {
			return index;
		}

		private static String nameOfIndex(int type) {
			for (MyPwdZuofei.ReadEnums readEnums : MyPwdZuofei.ReadEnums.values()) {
				if (readEnums.getIndex() == type) {
					return readEnums.getName();
				}
			}
			return "未知状态";
		}
	}

	// 任务状态枚举
	public static enum StatusEnums {
		/**
		 * type holds the server's status string and label holds the text shown. Past, invalid and
		 * delete records are filtered out before this lookup runs.
		 */
		INIT("新建", "init"), EFFECT("完成", "effect"), CANCELING("作废中",
				"canceling"), INVALID("作废", "invalid"), PAST("已过期", "past"), DELETE(
				"删除", "delete");
		private String label;
		private String type;

		private StatusEnums(String label, String type) {
			this.label = label;
			this.type = type;
		}

		public String getName() {
			return label;
		}

		public String getType() {
			return type;
		}

		/**
		 * A linear, case-sensitive exact match: "effect" gives 完成, and a string with no match
		 * gives 未知状态.
		 */
		private static String nameOfType(String type) {
			for (StatusEnums statusEnums : StatusEnums.values()) {
				if (statusEnums.getType().equals(type)) {
					return statusEnums.getName();
				}
			}
			return "未知状态";
		}

	}

}
