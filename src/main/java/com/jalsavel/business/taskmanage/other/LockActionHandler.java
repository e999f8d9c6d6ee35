/*
 * Drives the lock actions on the lock detail screen. It binds clicks on the time-sync, log-read,
 * ID-card and unbind buttons, and gates each one on the privilege string saved in shared
 * preferences and on extras of the launching intent. Time sync first gets a command from the
 * server with a Volley POST. It then sends that command to the lock over Bluetooth on a worker
 * thread, shows the outcome for three seconds, posts the result back to the server and starts a
 * log read. Unbind posts to the same server URL and finishes the activity on success. All three
 * kinds of request share one lazily created queue.
 */
package com.jalsavel.business.taskmanage.other;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;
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
import com.jalsavel.business.taskmanage.idcard.IdCardActivity;
import com.jalsavel.business.taskmanage.idcard.IdCardListActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity builds this after setContentView, because the constructor finds every view
 * by id in that layout. The launching intent is kept, and all later checks read their extras from
 * it.
 */
class LockActionHandler implements View.OnClickListener {
	Context context;
	Activity activity;
	Intent intent;
	String mac;
	SharedPreferences preferences;
	RequestQueue requestQueue;
	/**
	 * Set only by a successful time-sync server response. The result report reads taskId, number,
	 * sheetId and opType from it, and reportResult is reached only after it is set.
	 */
	JSONObject taskData = null;
	String privileges;
	String serverUrl;
	/**
	 * Message sent in the result report. Each time-sync outcome overwrites this default before it
	 * calls reportResult.
	 */
	String resultMessage = "请求出错";


	// 授时
	ImageButton timeSetButton;
	TextView timeSetText;

	ZkLogGet logGetter;
	ImageView circleTimeImage;

	RelativeLayout logUploadLayout;
	ImageView taskAnimaImage;
	ImageButton taskButton;
	TextView taskResultText;

	RelativeLayout idCardLayout;
	RelativeLayout idCardListLayout;
	ImageButton idCardButton;
	ImageButton idCardListButton;
	RelativeLayout unbindLayout;
	DelView deleteView;
	/**
	 * Holds the hex of the lock's cipher reply after a successful sync and is sent as
	 * execLockCmdRet. Failure reports leave it as it was.
	 */
	String lockCmdResult =  "";
	BleLockConnector bleConnector;
	/**
	 * Log start index from the "logidx" extra. Every log read parses it with Long.parseLong.
	 */
	String logIndex;

	/**
	 * Created on the thread that builds this object, the activity's UI thread. The delayed
	 * runnables that reset the time-sync button therefore run there.
	 */
	Handler handler = new Handler (){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
	};

	public LockActionHandler(Context context) {
		this.context = context;
		activity = (Activity) context;
		intent = activity.getIntent();
		mac = intent.getStringExtra("mac");
		bleConnector=BleLockConnector.create(context,mac);

		preferences = context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		// Falls back to MyEntity.jalsavelUrl when no server URL has been stored.
		serverUrl = preferences.getString("jalsavelUrl", MyEntity.jalsavelUrl);

		// 授时
		timeSetButton = (ImageButton) activity.findViewById(R.id.shoushiImg);
		timeSetButton.setOnClickListener(this);
		timeSetText = (TextView) activity.findViewById(R.id.shoushiTv);
		circleTimeImage = (ImageView) activity.findViewById(R.id.circleTimeImg);

		// 获取日志
		logUploadLayout = (RelativeLayout) activity
				.findViewById(R.id.btnLogUpload);
		taskAnimaImage = (ImageView) logUploadLayout
				.findViewById(R.id.taskAnima);
		taskButton = (ImageButton) logUploadLayout.findViewById(R.id.taskImg);
		
		taskResultText = (TextView)logUploadLayout.findViewById(R.id.taskResultTv);
		taskButton.setOnClickListener(this);


		// 身份证授权
		idCardLayout = (RelativeLayout) activity
				.findViewById(R.id.btnIdcard);
		idCardListLayout = (RelativeLayout) activity
				.findViewById(R.id.btnIdcardList);
		idCardButton = (ImageButton) idCardLayout
				.findViewById(R.id.idCardImg);
		idCardButton.setOnClickListener(this);
		idCardListButton = (ImageButton) idCardListLayout
				.findViewById(R.id.idCardListImg);
		idCardListButton.setOnClickListener(this);
		// 解绑
		unbindLayout = (RelativeLayout) activity
				.findViewById(R.id.btnUnbind);
		unbindLayout.setOnClickListener(this);
		deleteView = (DelView) activity.findViewById(R.id.zuofeiDialog);
		deleteView.setDelTxt("确定");
		deleteView.setDelTitle("确认要解绑该门锁吗？");
		// The unbind button only shows this dialog. The request is sent only when the user
		// confirms.
		deleteView.setDelCallback(new DelCallback() {
			@Override
			public void doConfirm() {
				//执行解绑
				requestUnbind();
			}
		});

		mac = activity.getIntent().getStringExtra("mac");
		logIndex = activity.getIntent().getStringExtra("logidx");
		// Log reading goes through ZkLogGet, which is given the lock address and the log panel.
		logGetter = new ZkLogGet(mac, context, logUploadLayout);

		//获取权限列表
		loadPrivileges();
		
	}

	private void loadPrivileges() {
		// Privileges are kept as one raw string, and every check below is a substring search on
		// it. When nothing is stored, the empty default fails every check.
		privileges = preferences.getString("privilegeList", "");
		Log.d("manageAuthority", privileges.toString());

	}

	// 点击事件处理
	@Override
	public void onClick(View v) {
		// These three extras are parsed on every click, before the switch. Each must hold an
		// integer string for any button here to respond.
		int nfcState = Integer.parseInt(intent.getStringExtra("nfcState"));
		int maxDnNum = Integer.parseInt(intent.getStringExtra("maxDnNum"));
		int dnNum = Integer.parseInt(intent.getStringExtra("dnNum"));

		switch (v.getId()) {
		case R.id.taskImg:
			if (!privileges.contains("slog")) {
				CustomToast.showToast(context,
						"没有该权限");
				return;
			}
            //蓝牙未开启错误
			if(!MyUtil.bleCheck(activity)){
				return;
			}

			// Time sync and log read talk to the same lock. Each refuses to start while the
			// other's animation is visible.
			if (circleTimeImage.getVisibility() == View.VISIBLE) {
				CustomToast.showToast(context, "请等待授时完成");
				return;
			}

			// A read starts only when no animation is running and the label shows neither a
			// success nor a failure result. Taps during a read, or during the result display, are
			// ignored.
			if (taskAnimaImage.getVisibility() == View.GONE
					&& !taskResultText.getText().toString().contains("成功")
					&& !taskResultText.getText().toString().contains("失败")) {
				MyUtil.startAnima(taskAnimaImage, context);
				Executors.newSingleThreadExecutor().execute(new Runnable() {
					@Override
					public void run() {
						// If another lock read is flagged as running, clearing isReading asks it
						// to stop. This thread then polls isReady every 200 ms before reading.
						// Both branches read from logIndex on this worker thread.
						if(MyEntity.isReading){
							MyEntity.isReading=false;
							while(!MyEntity.isReady){
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							//获取日志
							logGetter.setTaskView(logUploadLayout);
							logGetter.getLockLogs(Long.parseLong(logIndex),null);
						}
						else{
							//获取日志
							logGetter.setTaskView(logUploadLayout);
							logGetter.getLockLogs(Long.parseLong(logIndex),null);
						}
					}
				});
			}
			break;
		case R.id.shoushiImg:
			if (!privileges.contains("stime")) {
				CustomToast.showToast(context,
						"没有该权限");
				return;
			}
			//蓝牙未开启错误
			if(!MyUtil.bleCheck(activity)){
				return;
			}

			if (taskAnimaImage.getVisibility() == View.VISIBLE) {
				CustomToast.showToast(context, "请等待日志读取完成");
				return;
			}
			// Same guard as the log read: a new sync starts only when it is idle and the label no
			// longer shows a result. The animation starts before the server request, and every
			// failure path stops it.
			if (circleTimeImage.getVisibility() == View.GONE
					&& !timeSetText.getText().toString().contains("成功")
					&& !timeSetText.getText().toString().contains("失败")) {
                MyUtil.startAnima(circleTimeImage,context);
				requestSetTime();
			}
			break;
		case R.id.btnUnbind:
			if (!privileges.contains("unbind")) {
				CustomToast.showToast(context,
						"没有该权限");
				return;
			}
			deleteView.show();
			break;
		case R.id.idCardImg: {
			if ("false".equals(intent.getStringExtra("DnOpen"))) {
				CustomToast.showToast(context,
						"该锁不支持身份证开锁功能");
				return;
			}

			// The quotes are part of the match, so a list holding only "idcardlist" does not grant
			// this privilege, even though it contains the letters idcard.
			if (!privileges.contains("\"idcard\"")) {
				CustomToast.showToast(context,
						"您没有身份证授权权限");
				return;
			}

			// NFC states 1 and 3 both block authorization. The single | evaluates both comparisons
			// but gives the same result as ||.
			if ((nfcState == 1 | (nfcState == 3))) {
				CustomToast.showToast(context,
						"该锁暂未开通身份证授权");
				return;
			}

			// For example, maxDnNum 5 and dnNum 5 give 0, so no new ID-card key is allowed. With
			// dnNum 4 there is 1 slot left and the screen opens.
			if (maxDnNum - dnNum <= 0) {
				CustomToast.showToast(context,
						"因身份证钥匙已达上线，不可新增授权");
				return;
			}

			Log.e("number", intent.getStringExtra("number"));
			// This local intent shadows the field, so the lock number is read through this.intent.
			Intent intent = new Intent(context, IdCardActivity.class);
			intent.putExtra("number", this.intent.getStringExtra("number"));
			context.startActivity(intent);

			break;
		}
		case R.id.idCardListImg:
			if ("false".equals(intent.getStringExtra("DnOpen"))) {
				CustomToast.showToast(context,
						"该锁不支持身份证开锁功能");
				return;
			}

			if (!privileges.contains("idcardlist")) {
				CustomToast.showToast(context,
						"您没有查看身份证授权列表权限");
				return;
			}

			if ((nfcState == 1 | nfcState == 3)) {
				CustomToast.showToast(context,
						"该锁暂未开通身份证授权");
				return;
			}

			Intent intentlist = new Intent(context,
					IdCardListActivity.class);
			intentlist.putExtra("number",
					intent.getStringExtra("number"));
			context.startActivity(intentlist);
			break;
		}

	}

	/*手动授时开始*/
	public void requestSetTime (){
		if (!MyUtil.isNetworkAvailable(context)) {
			CustomToast.showToast(context,
					"不能访问网络了，请确保网络通畅");
			return;
		}

		// Created on first use and shared by time sync, unbind and result reports. OtherActivity
		// stops it in onDestroy.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(String response){
				try {
					Log.d("response", response);
					JSONObject data = new JSONObject(response);
					int status = data.getInt("status");
					// Any non-200 status stops the animation and shows the server message. Status
					// 410 also clears the stored token and opens the login screen with
					// isTokenOverdue set. The failure look stays for 3 seconds.
					if (status != 200) {
                        MyUtil.stopAnima(circleTimeImage);
						String messageString = data.getString("message");
						CustomToast.showToast(context, messageString);
						if(status == 410){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("token", "");
							editor.commit();

							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context,LoginActivity.class);
							context.startActivity(intent);
							activity.overridePendingTransition(R.anim.enter, R.anim.exit);
						}
						timeSetButton.setBackgroundResource(R.drawable.btn_shoushishibai);
						timeSetText.setText(R.string.time_set_fail);
						timeSetText.setTextColor(activity.getResources().getColor(R.color.failtv));

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								timeSetButton.setBackgroundResource(R.drawable.shoushi_btn_selector);
								timeSetText.setText(R.string.time_set_nor);
								timeSetText.setTextColor(activity.getResources().getColor(R.color.nortv));
							}
						},3 * 1000);//延迟3秒执行
					}
					else{
						// The task data is kept for the later result report. The Bluetooth
						// exchange runs on a new single-thread executor, not on the Volley
						// callback, which is delivered on the main thread.
						taskData = data.getJSONObject("data");
						final String setTimeCmd = taskData.getString("setTimeCmd");


						Executors.newSingleThreadExecutor().execute(new Runnable() {
							@Override
							public void run() {
								// Same handshake as the log read: stop a running read, then wait
								// for isReady before sending to the lock.
								if(MyEntity.isReading){
									MyEntity.isReading=false;
									while(!MyEntity.isReady){
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									applySetTime(setTimeCmd);
								}
								else{
									applySetTime(setTimeCmd);
								}
							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
					CustomToast.showToast(context, "获取授时命令失败");
					MyUtil.stopAnima(circleTimeImage);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CustomToast.showToast(context, "获取授时命令失败");
                MyUtil.stopAnima(circleTimeImage);
			}
		};

		// Volley calls getParams when it builds the POST body, so the parameters, including the
		// time, are taken at send time.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildSetTimeParams();
			}
		};
		// 10-second timeout, zero retries, backoff multiplier 1: a slow server gives one error
		// callback and no resend.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));

		requestQueue.add(stringRequest);
	}

	private Map<String, String> buildSetTimeParams() {
		Map<String, String> options = new HashMap<String, String>();
		try {
			// Current device time in the lock protocol's date form. It is sent to the server as
			// controlTime.
			BriefDate controlTime = BriefDate.fromNature(Calendar.getInstance().getTime());
			options.put("op", "YSetTime");
			options.put("number", intent.getStringExtra("number"));
			options.put("controlTime", controlTime.toString());
			options.put("userId", preferences.getString("userId", ""));
			options.put("token", preferences.getString("token", ""));
			// 日志中不输出token
			Map<String, String> loggedOptions = new HashMap<String, String>(options);
			loggedOptions.remove("token");
			Log.d("fafangMap", loggedOptions.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return options;
	}

	// 通过蓝牙向门锁发送授时命令
	private void applySetTime (String setTimeCmd){
		// Drops the first 48 characters of the server command and Base64-decodes the rest. Those
		// bytes go into LockCommSyncTime.
		String decodeString = setTimeCmd.substring(48);
		try {
			byte []setTimeCmdByte = MyUtil.decodeBase64(decodeString);
			// A fresh time is taken here, so the lock receives the device time at the moment of
			// sending.
			BriefDate controlTime = BriefDate.fromNature(Calendar.getInstance().getTime());
			Log.d("fafangMap", controlTime.toString());
			LockCommSyncTime setTime = new LockCommSyncTime(controlTime, setTimeCmdByte);
			// Runs on the worker thread, and the reply is cast to the sync-time response. Result
			// code 0 counts as success, and any other code as a lock-side failure.
			final LockCommSyncTimeResponse response = (LockCommSyncTimeResponse)BleLockConnector.create(context, mac).send(setTime);
			final byte resultCode  = response.getResultCode();
			if(resultCode == 0) {
				activity.runOnUiThread(new Runnable(){
					public void run(){
                        MyUtil.stopAnima(circleTimeImage);
						resultMessage = "成功";
						CustomToast.showToast(context, "锁内时间：" +  response.getLockBriefTime().toString());
						timeSetButton.setBackgroundResource(R.drawable.btn_shoushichenggong);
						timeSetText.setText(R.string.time_set_succ);
						timeSetText.setTextColor(activity.getResources().getColor(R.color.succtv));

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								timeSetButton.setBackgroundResource(R.drawable.shoushi_btn_selector);
								timeSetText.setText(R.string.time_set_nor);
								timeSetText.setTextColor(activity.getResources().getColor(R.color.nortv));
							}
						},3 * 1000);//延迟3秒执行

						// Set before reportResult so the report's opInfo carries the lock's reply
						// as hex.
						lockCmdResult = BitConverter.toHexString(response.getCmdCipher(), "");
						reportResult("200");

					}
				});
				// After a successful sync, a log read starts on this same worker thread with no
				// panel attached. The UI update above has only been queued at that point.
				logGetter.setTaskView(null);
				logGetter.getLockLogs(Long.parseLong(logIndex),null);
			}
			else {
				activity.runOnUiThread(new Runnable(){
					public void run(){
                        MyUtil.stopAnima(circleTimeImage);
						// The text for a non-zero code comes from MyUtil.getWrongCode. It is used
						// both for the toast and for the "400" report.
						resultMessage = MyUtil.getWrongCode(resultCode);
						CustomToast.showToast(context, MyUtil.getWrongCode(resultCode));
						timeSetButton.setBackgroundResource(R.drawable.btn_shoushishibai);
						timeSetText.setText(R.string.time_set_fail);
						timeSetText.setTextColor(activity.getResources().getColor(R.color.failtv));

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								timeSetButton.setBackgroundResource(R.drawable.shoushi_btn_selector);
								timeSetText.setText(R.string.time_set_nor);
								timeSetText.setTextColor(activity.getResources().getColor(R.color.nortv));
							}
						},3 * 1000);//延迟3秒执行

						reportResult("400");

					}
				});
			}

		} catch (final LockTimeoutException e) {
			e.printStackTrace();
			activity.runOnUiThread(new Runnable(){
				public void run(){
                    MyUtil.stopAnima(circleTimeImage);
					CustomToast.showToast(activity, "蓝牙连接超时");
					resultMessage = "蓝牙连接超时";
					timeSetButton.setBackgroundResource(R.drawable.btn_shoushishibai);
					timeSetText.setText(R.string.time_set_fail);
					timeSetText.setTextColor(activity.getResources().getColor(R.color.failtv));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

							timeSetButton.setBackgroundResource(R.drawable.shoushi_btn_selector);
							timeSetText.setText(R.string.time_set_nor);
							timeSetText.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					},3 * 1000);//延迟3秒执行
					reportResult("400");

				}
			});
		} catch (final LockException e){
			e.printStackTrace();
			activity.runOnUiThread(new Runnable(){
				public void run(){
                    MyUtil.stopAnima(circleTimeImage);
					CustomToast.showToast(activity, "蓝牙通讯超时");
					resultMessage = "蓝牙通讯超时";
					timeSetButton.setBackgroundResource(R.drawable.btn_shoushishibai);
					timeSetText.setText(R.string.time_set_fail);
					timeSetText.setTextColor(activity.getResources().getColor(R.color.failtv));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

							timeSetButton.setBackgroundResource(R.drawable.shoushi_btn_selector);
							timeSetText.setText(R.string.time_set_nor);
							timeSetText.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					},3 * 1000);//延迟3秒执行
					reportResult("400");

				}
			});
		}
	}
	/*手动授时结束*/

	/*解绑功能开始*/
	public void requestUnbind() {
		
		// Reached only from the dialog's confirm callback. Without network it returns before any
		// request is built.
		if (!MyUtil.isNetworkAvailable(context)) {
			
			CustomToast.showToast(context,
					"不能访问网络了，请确保网络通畅");
			return;
		}

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(String response){
				try {
					Log.d("response", response);
					JSONObject data = new JSONObject(response);
					int status = data.getInt("status");
					// Non-200 shows the server message. Status 410 also clears the token and sends
					// the user to login, as in time sync.
					if (status != 200) {
						String messageString = data.getString("message");
						CustomToast.showToast(context, messageString);
						if(status == 410){
							SharedPreferences.Editor  editor = preferences.edit();
							editor.putString("token", "");
							editor.commit();

							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context,LoginActivity.class);
							context.startActivity(intent);
							activity.overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					}
					else{
						CustomToast.showToast(context, "解绑成功");
						// The result code tells the launching screen that the lock was unbound,
						// then this screen closes.
						activity.setResult(MyEntity.UNBAND_SUCC_RESULT_CODE);//返回值为100代表解绑
						activity.finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or timeout errors only show a toast, with no retry because the retry
				// count is 0.
				CustomToast.showToast(context, "任务生成失败");
			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildUnbindParams();
			}
		};
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
       
		requestQueue.add(stringRequest);
	}

	private Map<String, String> buildUnbindParams() {
		Map<String, String> options = new HashMap<String, String>();
		try {
			// Unbind needs only the lock number and the user credentials. The token is again kept
			// out of the logged copy.
			options.put("op", "YUnBindMac");
			options.put("number", intent.getStringExtra("number"));
			options.put("userId", preferences.getString("userId", ""));
			options.put("token", preferences.getString("token", ""));
			// 日志中不输出token
			Map<String, String> loggedOptions = new HashMap<String, String>(options);
			loggedOptions.remove("token");
			Log.d("fafangMap", loggedOptions.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return options;
	}
	/*解绑功能结束*/
	private void reportResult(final String ret) {
		// Reports share the queue of time set and unbind. Network errors are ignored and nothing
		// is retried.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(String response) {
				try {
					JSONObject data = new JSONObject(response);
					int status = data.getInt("status");
					// Only status 200 is logged. Other statuses and unparsable bodies are dropped
					// without a toast.
					if (status == 200) {
						Log.d("结果上传", "操作结果已回传至服务器");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// resultMessage is read when Volley builds the body, after the UI runnable that
				// called reportResult has set it.
				return buildTaskSuccessParams(ret,resultMessage);
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));

		requestQueue.add(stringRequest);

	}

	private Map<String, String> buildTaskSuccessParams(String ret, String
			message) {
		Map<String, String> options = new HashMap<String, String>();
		try {
			options.put("op", "YTaskSuc");
			options.put("userId", preferences.getString("userId", ""));
			options.put("token", preferences.getString("token", ""));
			options.put("code", preferences.getString("code", ""));
			// A missing key makes get throw. The catch then returns the map with only the entries
			// put so far, and it is still sent.
			options.put("taskId", taskData.get("taskId").toString());
			options.put("number", taskData.get("number").toString());
			options.put("sheetId", taskData.get("sheetId").toString());
			options.put("opType", taskData.get("opType").toString());
			options.put("opInfo", buildOpInfo(ret,message));			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return options;
	}
	private String buildOpInfo(String ret, String message) {
		// Builds a one-element array such as
		// [{"opTime":…,"ret":"200","message":"…","execLockCmdRet":"…"}] with the current time as
		// opTime. On a JSON error it returns the array built so far.
		JSONArray opinfo = new JSONArray();
		try {	
			BriefDate briefDate = BriefDate.fromNature(Calendar.getInstance().getTime());
			JSONObject object = new JSONObject();
			object.put("opTime", briefDate.toString());
			object.put("ret", ret);
			object.put("message", message);
			object.put("execLockCmdRet", lockCmdResult);
			opinfo.put(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return opinfo.toString();
	}
}
