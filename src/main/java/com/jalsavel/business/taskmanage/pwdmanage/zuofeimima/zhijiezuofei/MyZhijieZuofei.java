/*
 * Runs a direct password-invalidation task for one lock, from a button tap to a finished activity.
 * onClick starts the spinner, opens a Bluetooth connector for the "mac" extra and calls
 * delPwdTask. That POSTs YDelPwdTask; on status 200 a worker thread sends the returned command to
 * the lock. A zero lock result posts msgSync, which POSTs YTaskSuc with the lock's cipher. Every
 * outcome reaches the UI as a message to ZuofeiHandler, and errorMessage carries the failure text.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.zhijiezuofei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommSyncPwd;
import cn.jalsavel.lockprotocol.LockCommSyncPwdResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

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
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.toast.CustomToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyZhijieZuofei implements View.OnClickListener{

	/**
	 * Message codes: msgSync sits between the lock reply and the result upload, so the upload
	 * starts on the handler's thread.
	 */
	private final int msgFailure = 1;
	private final int msgSuccess = 0;
	private final int msgSync = 2;
	
	
	Context context;
	
	SharedPreferences prefs;
	RequestQueue requestQueue;
	
	String serverUrl; 
	String taskId;
	ImageView animaView;
	ImageButton zuofeiButton;
	TextView statusText;
	
	String mac;
	String logIdx;
	/**
	 * Written on worker or listener threads just before msgFailure is posted, then shown by the
	 * handler as the toast text.
	 */
	String errorMessage = "";
	
	ZkLogGet logGetter; 
	ZuofeiHandler handler;
	
	// 待拼接的同步信息，从服务器请求结果中获取
	JSONObject taskData;
	/**
	 * Created anew on each tap in onClick, before delPwdTask, so sendDelPwdCommand always has a
	 * connector.
	 */
	BleLockConnector lockConnector;
	/**
	 * Hex of the lock reply's cipher with no separator, set in sendDelPwdCommand and read by
	 * buildOpInfo for the upload.
	 */
	String cmdCipherHex; 
	
	/**
	 * The context must be an Activity, whose layout is already set, since views and intent extras
	 * are read from it here.
	 */
	public MyZhijieZuofei(Context context){
		
		this.context = context;
		prefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		serverUrl =  prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		
		Activity activity = (Activity)context;
		taskId = activity.getIntent().getStringExtra("taskId");
		animaView = (ImageView) activity.findViewById(R.id.zuofeiAnima);
		
		zuofeiButton = (ImageButton) activity.findViewById(R.id.btnZuofei);
		statusText = (TextView) activity.findViewById(R.id.zuofeiTv);
		
		zuofeiButton.setOnClickListener(this);
		
		mac = activity.getIntent().getStringExtra("mac");
		logIdx = activity.getIntent().getStringExtra("logidx");
		logGetter = new ZkLogGet(mac, context, null);
		// The no-argument Handler binds to the constructing thread's looper, so updates made in
		// handleMessage run on that thread.
		handler = new ZuofeiHandler();
		
	}
	
	
	/**
	 * 	删除密码指令
	 */
	public void delPwdTask(){
		// Without a network the task fails at once and no request is queued.
		boolean isNetWork = MyUtil.isNetworkAvailable(context);
		if (!isNetWork) {
			errorMessage = "不能访问网络了，请确保网络通畅";
			handler.sendEmptyMessage(msgFailure);
			return;
		}
		
		// The queue is created once and shared by this request and the YTaskSuc upload.
		if(requestQueue == null)
			requestQueue = Volley.newRequestQueue(context);
		
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleDelResponse(response);
			}
			public void handleDelResponse(String response) {
				try {
					Log.d("response", response);
					JSONObject dataJson = new JSONObject(response);
					int status = dataJson.getInt("status");
					if (status != 200) {// 请求失败
						errorMessage = dataJson.getString("message");
						// msgFailure is posted before the 410 branch, so an expired token still
						// gets the failure UI and then opens the login screen.
						handler.sendEmptyMessage(msgFailure);
						if (status == 410) {// 密钥过期
							SharedPreferences.Editor edit = prefs.edit();// 清除token
							edit.putString("token", "");
							edit.commit();
							
							Intent intent = new Intent();// 返回登录界面
							intent.putExtra("isTokenOverdue",true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					} else {
						
						// Kept in a field because sendDelPwdCommand reads the command from it and
						// buildSyncParams reads the task fields from it.
						taskData = dataJson.getJSONObject("data");
						// 等待锁读取结束后，通过蓝牙发送作废指令
						Executors.newSingleThreadExecutor().execute(new Runnable() {
							
							@Override
							public void run() {
								// If a lock read is running, the flag is cleared and isReady is
								// polled every 200 ms with no time limit before sending. Otherwise
								// the command goes out at once.
								if (MyEntity.isReading) {
									MyEntity.isReading = false;
									while(!MyEntity.isReady){
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									sendDelPwdCommand();
								} else {
									sendDelPwdCommand();
								}
							}
						});
						
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorMessage = "服务器返回数据格式错误";
					handler.sendEmptyMessage(msgFailure);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorMessage = "创建作废任务失败";
				handler.sendEmptyMessage(msgFailure);
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildDelPwdParams();
			}
		};
		// 10000 ms timeout, zero retries and backoff 1.0, so a timed-out POST is never sent twice.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0,1.0f));
		requestQueue.add(request);
		
		
	}
	
	/**
	 * 	拼接发送pwd删除指令的参数
	 */
	private Map<String, String> buildDelPwdParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YDelPwdTask");
		params.put("userId", prefs.getString("userId", ""));
		params.put("token", prefs.getString("token", ""));
		params.put("isNowOpen", "1");
		// taskId is read from the intent again here, not taken from the field.
		params.put("taskId", ((Activity)context).getIntent().getStringExtra("taskId"));
		// The assigned user is the current user.
		params.put("assignUserId", prefs.getString("userId", ""));
		
		// 日志中不输出token
		Map<String, String> logParams = new HashMap<String, String>(params);
		logParams.remove("token");
		Log.d("直接作废", logParams.toString());
		return params;
	}
	
	/**
	 * Runs on the executor thread from delPwdTask, because send blocks until the lock answers or
	 * times out.
	 */
	private void sendDelPwdCommand(){
		

		try {
			
			// 得到发送指令
			byte[] delPwdCmd = MyUtil.decodeBase64(taskData.getString("delPwdCmd").substring(48));
			
			// 直接发送
			LockCommSyncPwd cmd = new LockCommSyncPwd(delPwdCmd);
			LockCommSyncPwdResponse lockResponse = (LockCommSyncPwdResponse) lockConnector.send(cmd);
			byte bleCode = lockResponse.getResultCode();
			// The cipher is kept whatever the result code, but only the success path uploads it.
			cmdCipherHex = BitConverter.toHexString(lockResponse.getCmdCipher(), "");
			
			// Only result code 0 leads on to the upload. Other codes become a message through
			// MyUtil.getWrongCode.
			if (bleCode == 0) {
				// 作废成功，回传结果
				
				handler.sendEmptyMessage(msgSync);
				
			}else{
				errorMessage = MyUtil.getWrongCode(bleCode);
				handler.sendEmptyMessage(msgFailure);
			}

		} catch (JSONException e) {
			errorMessage = "服务器返回数据异常";
			handler.sendEmptyMessage(msgFailure);
			e.printStackTrace();
		} catch (LockTimeoutException e1) {
			e1.printStackTrace();
			errorMessage = "蓝牙连接超时";
			handler.sendEmptyMessage(msgFailure);
		} catch (LockException e1) {
			e1.printStackTrace();
			errorMessage = "蓝牙通讯超时";
			handler.sendEmptyMessage(msgFailure);
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "数据异常";
			handler.sendEmptyMessage(msgFailure);
			e.printStackTrace();
		}
	
	}
	
	// 回传同步作废成功 YTaskSuc
	public void huichuanSyncPwd(){
		// Called from the handler on msgSync, after the lock has accepted the command.
		if(requestQueue == null)
			requestQueue = Volley.newRequestQueue(context);
		
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleSyncResponse(response);
			}
			public void handleSyncResponse(String response) {
				try {
					Log.d("回传结果", response);
					JSONObject dataJson = new JSONObject(response);
					int status = dataJson.getInt("status");
					if (status != 200) {// 请求失败
						errorMessage = dataJson.getString("message");
						handler.sendEmptyMessage(msgFailure);
						if (status == 410) {// 密钥过期
							SharedPreferences.Editor edit = prefs.edit();// 清除token
							edit.putString("token", "");
							edit.commit();
							
							Intent intent = new Intent();// 返回登录界面
							intent.putExtra("isTokenOverdue",true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					} else {
						
						// Only a 200 status from the upload counts as overall success.
						handler.sendEmptyMessage(msgSuccess);
						
					}
				} catch (JSONException e) {
					errorMessage = "服务器返回数据格式错误";
					handler.sendEmptyMessage(msgFailure);
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorMessage = "服务器返回数据异常";
				handler.sendEmptyMessage(msgFailure);
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildSyncParams();
				
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0,1.0f));
		requestQueue.add(request);
	}
	

	/**
	 * Builds the YTaskSuc form. A missing taskData key throws JSONException, which is caught, so
	 * the map goes out holding only the entries put before it.
	 */
	private Map<String, String> buildSyncParams(){
		Map<String, String> params = new HashMap<String, String>();
		try {
			
			
			params.put("op", "YTaskSuc");
			params.put("userId", prefs.getString("userId", ""));
			params.put("token", prefs.getString("token", ""));
			params.put("code", prefs.getString("code", ""));
			
			// get().toString() accepts these fields as JSON numbers or strings; opType must be a
			// string.
			params.put("taskId", taskData.get("taskId").toString());
			params.put("number", taskData.get("number").toString());
			params.put("sheetId", taskData.get("sheetId").toString());
			
			params.put("opType", taskData.getString("opType"));
			
			
			params.put("opInfo", buildOpInfo()); // 数组：opTime、ret、message、execLockCmdRet
			
			// 日志中不输出token
			Map<String, String> logParams = new HashMap<String, String>(params);
			logParams.remove("token");
			Log.d("YTaskSuc", logParams.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return params;
	}
	
	
	/**
	 * 	拼接回传的同步作废信息opinfo
	 * @return 返回拼接的回传信息，String类型
	 */
	private String buildOpInfo(){
		

		// Always a one-element array. ret is fixed at "200", and opTime is the current time
		// formatted by BriefDate.
		JSONArray array = new JSONArray();
		try {
			@SuppressWarnings("deprecation")
			BriefDate nature = BriefDate.fromNature(Calendar.getInstance().getTime());
			JSONObject object = new JSONObject();
			object.put("opTime", nature.toString());
			object.put("ret", "200");
			object.put("message", "直接作废成功");
			object.put("execLockCmdRet", cmdCipherHex);
			array.put(object);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return array.toString();
		
	}


	/**
	 * Only btnZuofei is handled; the listener is this class, attached in the constructor.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnZuofei:
			// 转圈
			MyUtil.startAnima(animaView,context);
			lockConnector = BleLockConnector.create(context, mac);
			// The listener is removed so taps are ignored while a task runs. The handler puts it
			// back on failure or success.
			zuofeiButton.setOnClickListener(null);
			delPwdTask();
			
			break;
		default:
			break;
		}
		
	}
	
	
	/**
	 * 	处理作废任务结果的 handler
	 */
	class ZuofeiHandler extends Handler{
		/**
		 * Each outcome code gets its own UI update. The default case ignores any other code.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msgSuccess:
				CustomToast.showToast(context, "作废成功");
				zuofeiButton.setOnClickListener(MyZhijieZuofei.this);
				zuofeiButton.setBackgroundResource(R.drawable.btn_zuofeimimachenggong);
				statusText.setText("作废成功");
				statusText.setTextColor(context.getResources().getColor(R.color.succtv));
				MyUtil.stopAnima(animaView);
				// Lock logs are fetched from logIdx on a separate thread, so finishing the
				// activity on the next lines does not wait for them.
				Executors.newSingleThreadExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						logGetter.getLockLogs(Long.parseLong(logIdx), null);
					}
				});
				((Activity)context).setResult(MyEntity.DEL_PWD_SUCC_RESULT_CODE);
				((Activity)context).finish();
				break;
			case msgSync:
				huichuanSyncPwd();
				break;
			
			case msgFailure:
				MyUtil.stopAnima(animaView);
				CustomToast.showToast(context, errorMessage);
				zuofeiButton.setBackgroundResource(R.drawable.btn_zuofeimimashibai);
				statusText.setText("作废失败");
				statusText.setTextColor(context.getResources().getColor(R.color.failtv));
				// After 3000 ms the button, listener and text go back to their idle state so the
				// user can retry.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						zuofeiButton.setOnClickListener(MyZhijieZuofei.this);
						zuofeiButton.setBackgroundResource(R.drawable.zuofeimima_btn_selector);
						statusText.setText("作废密码");
						statusText.setTextColor(context.getResources().getColor(R.color.nortv));
					}
				}, 3000);
				break;
			default:
				break;
			}
			
		}
	}
	
}
