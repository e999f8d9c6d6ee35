/*
 * Keeps a locally cached task list in step with the server. The ids of the cached tasks are
 * posted, the server answers with the ids that are still valid, the cache is cut down to those,
 * and the list view is rebuilt. Pull-to-refresh and the activity's onResume both go through
 * loadTasks, which shares one lazily created request queue. A 410 status clears the stored token
 * and opens the login screen. On other statuses, parse errors and network errors the list is still
 * redrawn, so the refresh indicator always finishes.
 */
package com.jalsavel.business.tenant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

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
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TenantTaskHelper {
	SharedPreferences userPrefs, taskPrefs;
	MyListView listView;
	Context context;
	Activity activity;
	RequestQueue requestQueue;
	/**
	 * Read once in the constructor, so a URL saved later is not seen until a new helper is built.
	 */
	String url = "";

	public TenantTaskHelper(Context context) {
		this.context = context;
		this.activity = (Activity) context;
		userPrefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		listView = (MyListView) activity.findViewById(R.id.tenantListView);
		taskPrefs = context.getSharedPreferences(MyEntity.TenantTaskFile, Context.MODE_PRIVATE);
		url = userPrefs.getString("jalsavelUrl", "");
	}

	public void bindRefresh() {
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// loadTasks only builds and enqueues the request on this background thread. Volley
				// delivers the response and error callbacks on the main thread, where the list is
				// updated.
				new AsyncTask<Void, String, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							loadTasks();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		});
	}

	public void loadTasks() {
		// The queue is kept in a field so repeated loads reuse it and the activity can stop it in
		// onDestroy.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.d("发放结果", response);
					JSONObject json = new JSONObject(response);
					int status = json.getInt("status");
					// For example, if the cache holds tasks 3, 5 and 8 and data is ["3","8"], task
					// 5 is dropped from the cache.
					if (status == 200) {
						// data是有效任务id组成的list
						List<String> ids = new ArrayList<String>();
						JSONArray data = json.getJSONArray("data");
						if (data.length() > 0) {
							for (int i = 0; i < data.length(); i++) {
								ids.add(data.get(i).toString());
							}
						}
						// 因为是有效任务id列表，所以要删除缓存中的旧任务
						retainCachedTasks(ids);
						// 用缓存更新列表
						updateAdapter();
					} else if (status == 410) {
						SharedPreferences.Editor editor = userPrefs.edit();
						editor.putString("token", "");
						editor.commit();
						Intent intent = new Intent();
						intent.putExtra("isTokenOverdue", true);
						intent.setClass(activity, LoginActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.enter, R.anim.exit);
						CustomToast.showToast(activity, json.getString("message"));
					} else {
						// 用缓存更新列表
						updateAdapter();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					updateAdapter();
				}
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 用缓存更新列表
				updateAdapter();
			}
		};

		StringRequest req = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildParams();
			}
		};
		// Ten-second timeout with zero retries, so a failed POST is not sent again.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		requestQueue.add(req);
	}

	private Map<String, String> buildParams() {
		Map<String, String> map = new HashMap<>();
		try {
			map.put("op", "YGetValidTaskList");
			// The cached ids are joined with commas, for example "3,5,8". An empty cache sends an
			// empty value.
			map.put("taskIdList", TextUtils.join(",", getCachedTaskIds()));
			Log.d("fafangMap", map.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public List<String> getCachedTaskIds() {
		List<String> result = new ArrayList<>();
		// With no stored data the default cannot be parsed as an array. The exception is caught
		// and an empty list is returned.
		String temp = taskPrefs.getString("data", "");
		try {
			JSONArray json = new JSONArray(temp);
			for (int i = 0; i < json.length(); i++) {
				JSONObject task = json.getJSONObject(i);
				result.add(task.getString("taskId"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void retainCachedTasks(List<String> ids) {
		JSONArray result = new JSONArray();
		// Here the default is "[]", so a missing cache parses cleanly and is written back as an
		// empty array.
		String temp = taskPrefs.getString("data", "[]");
		try {
			JSONArray json = new JSONArray(temp);
			for (int i = 0; i < json.length(); i++) {
				JSONObject task = json.getJSONObject(i);
				if (ids.contains(task.getString("taskId"))) {
					result.put(task);
				}
			}
			SharedPreferences.Editor editor = taskPrefs.edit();
			// clear() removes every key in this preferences file before the filtered array is
			// stored.
			editor.clear();
			editor.putString("data", result.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateAdapter() {
		// A new adapter is created on each call rather than refreshing the existing one.
		// onRefreshComplete then ends the pull-to-refresh state.
		TenantListAdapter adapter = new TenantListAdapter(context);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}

}
