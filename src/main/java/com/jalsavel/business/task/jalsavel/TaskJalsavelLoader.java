/*
 * Fetches the task list for the property whose id comes in the launching intent's "propertyId"
 * extra. It POSTs op YGetLodgeunitInfo with the stored credentials to the configured server. A
 * status-200 response is saved whole into a preferences file named after the user id, keyed by
 * property id, and a new TaskJalsavelAdapter is then bound to the list. Status 410 clears the
 * token and opens login. getTaskStatus separately classifies one task object by type and dates.
 */
package com.jalsavel.business.task.jalsavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jalsavel.lockprotocol.BriefDate;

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
import com.jalsavel.business.property.jalsavel.MyPropertyJalsavel;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context must be an Activity whose layout already holds R.id.listView; the constructor casts
 * it and caches its intent and list view.
 */
class TaskJalsavelLoader{
	Context context;
	SharedPreferences prefs;
	Intent intent;
	MyPropertyJalsavel property;
	String serverUrl;
	RequestQueue requestQueue;
	MyListView listView;
	
	public TaskJalsavelLoader(Context context) {
		this.context=context;
		intent=((Activity)context).getIntent();
		property=new MyPropertyJalsavel(context);
		prefs=context.getSharedPreferences(MyEntity.UserFile,Activity.MODE_PRIVATE);
		// A URL saved under "jalsavelUrl" overrides the default MyEntity.jalsavelUrl.
		serverUrl=prefs.getString("jalsavelUrl",MyEntity.jalsavelUrl);
		listView=(MyListView) ((Activity)context).findViewById(R.id.listView);
	}
	
	/**
	 * Dates are compared as strings, so the result is chronological only when BriefDate.toString
	 * and the task's times share a format that sorts by date. Both bounds are inclusive: a task
	 * whose startTime and endTime both equal today is ZHNEG_CHNAG.
	 */
	public TaskJalsavelStatus getTaskStatus(JSONObject task)throws JSONException{
		Date date=Calendar.getInstance().getTime();
		BriefDate todayDate=BriefDate.fromNature(date);
		String today=todayDate.toString();
		// Checking opType first means a BIND task never needs startTime or endTime; for other
		// tasks getString throws JSONException when either is missing.
		if(task.getString("opType").equals("BIND"))return TaskJalsavelStatus.ZHNEG_CHNAG;
		String startTime=task.getString("startTime");
		String endTime=task.getString("endTime");
		if(startTime.compareTo(today)>0)return TaskJalsavelStatus.WEI_KAI_SHI;
		if(today.compareTo(endTime)>0)return TaskJalsavelStatus.YI_GUO_QI;
		return TaskJalsavelStatus.ZHNEG_CHNAG;
	}
	
	private void saveTaskData(String data)throws JSONException{
		// The local prefs shadows the field. Data goes to a file named after the user id, so each
		// user's lists are kept apart. commit() writes synchronously, before the adapter below is
		// created.
		String userId=prefs.getString("userId", "");
		SharedPreferences prefs=context.getSharedPreferences(userId,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(intent.getStringExtra("propertyId"), data);
		editor.commit();
		TaskJalsavelAdapter adapter= new TaskJalsavelAdapter(context);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}


	/**
	 * This may run on a worker thread (pull refresh). Volley delivers the listeners below on the
	 * main thread.
	 */
	public void loadTaskList() {
		if(!MyUtil.isNetworkAvailable(context)){
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					CustomToast.showToast(context, "请求失败，请检查网络是否正常");
					listView.onRefreshComplete();
				}
			});
		}else{
			// The queue is built once and reused for later loads; the activity stops it in
			// onDestroy.
			if(requestQueue==null){
				requestQueue=Volley.newRequestQueue(context);
			}
			
			Response.Listener<String> responseListener=new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					JSONObject json;
					try {
						Log.d("ppppp", response);
						json = new JSONObject(response);
						int status=json.getInt("status");
						// Any status but 200 ends the refresh and toasts the server message; 410
						// first clears the token and opens login. A missing "message" throws into
						// the catch, which shows the parse-error toast instead.
						if(status!=200){
							listView.onRefreshComplete();
							if(status==410){
								logoutOnTokenExpired((Activity)context);
							}
							CustomToast.showToast(context, json.getString("message"));
							return;
						}
						Log.d("responses:", response);
						// The full raw response is stored, not a single field of it.
						saveTaskData(response);
						listView.onRefreshComplete();
					} catch (JSONException e) {
						listView.onRefreshComplete();
						CustomToast.showToast(context, "服务器返回数据解析出错");
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errorListener=new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					listView.onRefreshComplete();
					if(error instanceof TimeoutError){
						CustomToast.showToast(context, "请求超时");
					}else{
						CustomToast.showToast(context, "请求出错");
					}
				}
			};
			// DefaultRetryPolicy(5000, 0, 1) means a 5000 ms timeout, no retries, backoff
			// multiplier 1. getParams runs when Volley builds the body, so credentials are read at
			// send time.
			StringRequest request =(StringRequest) new StringRequest(Request.Method.POST, serverUrl, responseListener, errorListener){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return buildListParams();
				}
				
			}.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
			requestQueue.add(request);
		}
		
	}
	/**
	 * Missing preferences become empty strings. lodgeunitId is null when the intent has no
	 * "propertyId" extra.
	 */
	public Map<String, String> buildListParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YGetLodgeunitInfo");
		params.put("userId", prefs.getString("userId", ""));
		params.put("deviceId", prefs.getString("deviceId", ""));
		params.put("code", prefs.getString("code", ""));
		params.put("token", prefs.getString("token", ""));
		params.put("lodgeunitId", intent.getStringExtra("propertyId"));
		return params;
	}
	/**
	 * Same four credential fields as buildListParams, but without op or lodgeunitId.
	 */
	public Map<String, String> buildUserParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", prefs.getString("userId", ""));
		params.put("deviceId", prefs.getString("deviceId", ""));
		params.put("code", prefs.getString("code", ""));
		params.put("token", prefs.getString("token", ""));
		return params;
	}



	/**
	 * The token is committed as empty before login starts. This activity is not finished, so it
	 * stays on the back stack.
	 */
	public void logoutOnTokenExpired(Activity activity){
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("token", "");
		editor.commit();
		Intent intent=new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.enter,R.anim.exit);
	} 

}
