/*
 * Sets a lock password in a chain of steps driven by a Handler: onClick checks the phone number
 * and Bluetooth, opens a lock connection and posts "YSyncPwd"; on status 200 a worker thread sends
 * the returned lock command over Bluetooth; on result code 0 the handler posts "YTaskSuc"; and on
 * that success it texts the password to the entered phone and starts reading lock logs. Steps
 * share state through fields: responseData from the first reply, cipherHex and password from the
 * lock reply, and errorMsg for whichever step fails. Any failure sends MSG_FAIL, which shows
 * errorMsg and re-enables the button.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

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
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.view.DatePickerView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PwdSyncController implements View.OnClickListener
{
	Context context;
	SharedPreferences prefs;
	String serverUrl;
	/**
	 * Message codes for ResultHandler: MSG_SYNC moves from the lock step to the report step,
	 * MSG_SUCCESS ends the chain, MSG_FAIL ends it with errorMsg.
	 */
	private final int MSG_FAIL=1,MSG_SUCCESS=0,MSG_SYNC=2;
	ImageButton setButton;
	EditText phoneEdit,userNameEdit;
	DatePickerView dateView;
	RequestQueue requestQueue;
	LoadingDialog loadingDialog;
	String mac,logIdx;
	/**
	 * The "data" object of the YSyncPwd reply, read later by syncPwdToLock and buildTaskSucParams,
	 * so it must be set before either runs.
	 */
	JSONObject responseData;
	BleLockConnector lockConnector;
	String errorMsg="";
	/**
	 * Hex of the lock's command cipher, sent back to the server as execLockCmdRet in opInfo.
	 */
	String cipherHex;
	String password;
	ZkLogGet logGetter;
	ResultHandler handler;
	public PwdSyncController(Context context)
	{
		this.context=context;
		prefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		serverUrl=prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		Activity activity=(Activity)context;
		phoneEdit=(EditText)activity.findViewById(R.id.phoneSzmm);
		userNameEdit=(EditText)activity.findViewById(R.id.userNameSzmm);
		dateView=(DatePickerView)activity.findViewById(R.id.szmmDpv);
		dateView.showKeyView();
		setButton=(ImageButton)activity.findViewById(R.id.btnShezhimima);
		setButton.setOnClickListener(this);	
		
		mac=activity.getIntent().getStringExtra("mac");
		// The lock address and starting log index come from the launching intent; logIdx is parsed
		// as a long only after a successful run.
		logIdx=activity.getIntent().getStringExtra("logidx");
		logGetter=new ZkLogGet(mac, context,null);
		// The handler is created in the constructor, so it uses that thread's Looper;
		// worker-thread results are posted to it so the dialog and views are touched there.
		handler=new ResultHandler();
	}
	public void setDateType(int datetype) {
	  dateView.setType(datetype);	
	}
	public void postSyncPwd()
	{
		if(requestQueue==null)
			requestQueue=Volley.newRequestQueue(context);		
		Response.Listener<String> listener=new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
			public void handleResponse(String s)
			{
				try {
					JSONObject jsonObject = new JSONObject(s);
					int status=jsonObject.getInt("status");
					// the response body carries the password, so only the status is logged
					Log.d("发放结果", String.valueOf(status));
					// The failure message is shown before a 410 redirect to login, so the dialog
					// is dismissed either way.
					if(status != 200){
						errorMsg= jsonObject.getString("message");							
						handler.sendEmptyMessage(MSG_FAIL);
						if(status == 410)
						{
							SharedPreferences.Editor editor=prefs.edit();
							editor.putString("token", "");
							editor.commit();
							Intent intent=new Intent();							
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					}
					else
					{
					   responseData=jsonObject.getJSONObject("data");
					   // The lock exchange blocks, so it runs on a new single-thread executor
					   // instead of the Volley callback thread.
					   ExecutorService pool = Executors.newSingleThreadExecutor();						
						Runnable runable = new Runnable() {							
							@Override
							public void run() {
								// wait until a running read has stopped before talking to the lock
								if(MyEntity.isReading){
									MyEntity.isReading=false;
									// Clearing isReading asks the ongoing read to stop; this polls
									// every 200 ms until isReady is set, with no time limit,
									// before using the lock.
									while (!MyEntity.isReady) {
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									syncPwdToLock();
								}else{
									syncPwdToLock();
								}
							}
					    }; 
				       pool.execute(runable);
					}
				} catch (JSONException e) {
					errorMsg="服务器返回数据异常";
					handler.sendEmptyMessage(MSG_FAIL);
					e.printStackTrace();
					}
			}
		};
		Response.ErrorListener errorListener=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorMsg="任务生成失败";
				handler.sendEmptyMessage(MSG_FAIL);
			}
		};
		// The body is built by getParams at send time; 10000 ms timeout, 0 retries.
		StringRequest stringRequest=(StringRequest)new StringRequest(Request.Method.POST, serverUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				return buildSyncParams();
			}
		}.setRetryPolicy(new DefaultRetryPolicy(10000, 0
				,1.0f));		
		requestQueue.add(stringRequest);
	}
	private Map<String, String> buildSyncParams()
	{
		Map<String, String> map=new HashMap<String, String>();
		try {
			map.put("op","YSyncPwd");
			map.put("number", ((Activity)context).getIntent().getStringExtra("number"));//工单编号
			map.put("userId",prefs.getString("userId", ""));
			map.put("token", prefs.getString("token", ""));

			// The task window is fixed to one minute from now: for a start of 10:15 the end is
			// 10:16, while the key window comes from the date picker.
			Calendar calendar = Calendar.getInstance();
			String startDate = MyUtil.getTime(calendar.getTime());
			calendar.add(Calendar.MINUTE, +1);
			String endDate = MyUtil.getTime(calendar.getTime());
			map.put("taskStartDate", startDate);
			map.put("taskEndDate",endDate);
			map.put("startDate",dateView.getStartTime());
			map.put("endDate", dateView.getEndTime());
			// This screen assigns the task to the logged-in user's own id rather than to a chosen
			// person.
			map.put("assignUserId", prefs.getString("userId", ""));
			map.put("outerUserName", userNameEdit.getText().toString().trim());
			map.put("phone", phoneEdit.getText().toString().trim());
			// keep the token out of the log
			Map<String, String> logMap=new HashMap<String, String>(map);
			logMap.remove("token");
			Log.d("fafangMap", logMap.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	/**
	 * Runs on the worker thread and requires lockConnector, created in onClick, and responseData,
	 * set by the first reply.
	 */
	private void syncPwdToLock()
	{
		try {	
			String strRet= responseData.getString("syncPwdCmd");
			// The first 48 characters of syncPwdCmd are skipped; only the rest is Base64-decoded
			// into the lock command bytes.
			strRet = strRet.substring(48);
			byte[] cmdBytes = MyUtil.decodeBase64(strRet);
			LockCommSyncPwd cmd = new LockCommSyncPwd(cmdBytes);
			LockCommSyncPwdResponse pwdResponse =
				(LockCommSyncPwdResponse)lockConnector.send(cmd);
			Log.d("密码同步结果", pwdResponse.getResultCode()+"---");
			byte code=pwdResponse.getResultCode();
			// The cipher is stored whatever the result code, but it is only reported after code 0.
			cipherHex = BitConverter.toHexString(pwdResponse.getCmdCipher(),"");
			if(code == 0) {
				// The password is read before MSG_SYNC, whose success path texts it.
				password = responseData.getString("pwd");
				handler.sendEmptyMessage(MSG_SYNC);
			}
			else {
				// A nonzero lock result is turned into a message by MyUtil.getWrongCode, and the
				// server is not told of the failure.
				errorMsg=MyUtil.getWrongCode(code);
				handler.sendEmptyMessage(MSG_FAIL);
			}
		}catch (JSONException e) {
			errorMsg="服务器返回数据异常";
			handler.sendEmptyMessage(MSG_FAIL);
			e.printStackTrace();
		}catch (LockTimeoutException e) {
			e.printStackTrace();
			errorMsg="蓝牙连接超时";
			handler.sendEmptyMessage(MSG_FAIL);
			return;
		} catch (LockException e) {
			e.printStackTrace();
			errorMsg="蓝牙通讯异常";
			handler.sendEmptyMessage(MSG_FAIL);
			return;
		}
	}
	
	/**
	 * Reports the successful lock change to the server; only a 200 reply leads to MSG_SUCCESS and
	 * the SMS.
	 */
	public void postTaskSuccess()
	{
		if(requestQueue==null)
			requestQueue=Volley.newRequestQueue(context);		
		Response.Listener<String> listener=new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
			public void handleResponse(String s)
			{
				try {
					Log.d("发放结果", s);
					JSONObject jsonObject = new JSONObject(s);
					int status=jsonObject.getInt("status");
					if(status != 200){
						errorMsg=jsonObject.getString("message");
						handler.sendEmptyMessage(MSG_FAIL);
						if(status == 410)
						{
							SharedPreferences.Editor editor=prefs.edit();
							editor.putString("token", "");
							editor.commit();

							Intent intent=new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					}
					else
					{
					  handler.sendEmptyMessage(MSG_SUCCESS);
					}
				} catch (JSONException e) {
					errorMsg="服务器返回数据异常";
					handler.sendEmptyMessage(MSG_FAIL);
					e.printStackTrace();
					}
			}
		};
		Response.ErrorListener errorListener=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				errorMsg="服务器返回数据异常";
				handler.sendEmptyMessage(MSG_FAIL);
			}
		};
		StringRequest stringRequest=(StringRequest)new StringRequest(Request.Method.POST, serverUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildTaskSucParams();
			}
		}.setRetryPolicy(new DefaultRetryPolicy(10000, 0
				,1.0f));
		requestQueue.add(stringRequest);
	}
	private Map<String, String> buildTaskSucParams()
	{
		Map<String, String> map=new HashMap<String, String>();
		try {
			map.put("op","YTaskSuc");
			map.put("userId",prefs.getString("userId", ""));
			map.put("token", prefs.getString("token", ""));
			map.put("code", prefs.getString("code", ""));			
			// get(...).toString() accepts numbers or strings for these ids, whereas opType must be
			// a JSON string.
			map.put("taskId", responseData.get("taskId").toString());
			map.put("number", responseData.get("number").toString());
			map.put("sheetId",responseData.get("sheetId").toString());
			map.put("opType",responseData.getString("opType"));
			map.put("opInfo", buildOpInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
	/**
	 * Builds a one-element JSON array with the current time, a fixed 200 result and message, and
	 * the lock cipher; a JSONException yields an empty array "[]".
	 */
	private String buildOpInfo()
	{
		JSONArray jsonArray=new JSONArray();
		try
		{
			BriefDate nowDate=BriefDate.fromNature(Calendar.getInstance().getTime());
			JSONObject opInfo=new JSONObject();
			opInfo.put("opTime", nowDate.toString());
			opInfo.put("ret", "200");
			opInfo.put("message","密码设置成功");
			opInfo.put("execLockCmdRet", cipherHex);
			jsonArray.put(opInfo);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonArray.toString();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnShezhimima:
			// The phone is checked first because the success step texts the password to it.
			if(!MyUtil.phoneCheck(context, phoneEdit.getText().toString().trim()))
				return;
			if(!MyUtil.bleCheck(context))
				return;
			// Clearing the old errorMsg and making a fresh connector on each attempt keeps state
			// from a previous run from leaking into this one.
			errorMsg="";
			lockConnector = BleLockConnector.create(context, mac);
			loadingDialog=new LoadingDialog(context, "正在设置");
			loadingDialog.show();
			setButton.setBackgroundResource(R.drawable.btn_pwd_shezhi_pre);
			setButton.setOnClickListener(null);
			postSyncPwd();
			break;

		default:
			break;
		}
		
	}
	/**
	 * Runs each step's result on the handler's thread; loadingDialog must exist, which onClick
	 * ensures before any message can be sent.
	 */
	class ResultHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_FAIL:
				loadingDialog.dimissFail(errorMsg);
				setButton.setBackgroundResource(R.drawable.pwd_shezhi_selector);
				setButton.setOnClickListener(PwdSyncController.this);
				break;
			case MSG_SUCCESS:
				loadingDialog.dimissSuc("设置成功");
				// The expiry text takes fixed positions of the key end time: characters 2–4 as a
				// two-digit year, 5–7 month, 8–10 day, 11–16 hour and minute, so it expects a
				// layout like yyyy-MM-dd HH:mm.
				String endDate= dateView.getEndTime();
				String smsContent="您的密码为"+password+"，密码于"+endDate.substring(2, 4)+"年"
						+endDate.substring(5, 7)+"月"+endDate.substring(8, 10)+"日"+endDate.substring(11, 16)+"失效。";
				MyUtil.sendSMS(context, smsContent, phoneEdit.getText().toString().trim());
				phoneEdit.setText("");
				userNameEdit.setText("");
				setButton.setBackgroundResource(R.drawable.pwd_shezhi_selector);
				setButton.setOnClickListener(PwdSyncController.this);
			    // Log reading blocks, so it runs on its own executor and starts from the intent's
			    // log index.
			    ExecutorService pool = Executors.newSingleThreadExecutor();						
				Runnable logReader = new Runnable() {							
					@Override
					public void run() {
						logGetter.getLockLogs(Long.parseLong(logIdx), null);
					}
			    }; 
		       pool.execute(logReader);
				break;
			case MSG_SYNC:
				// The lock accepted the password; the server must be told before the run counts as
				// a success.
				postTaskSuccess();
				break;
			default:
				break;
			}
		}
	}
}
