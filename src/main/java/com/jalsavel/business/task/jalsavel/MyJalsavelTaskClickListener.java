/*
 * Runs one task row's lock operation when the row is tapped, and reports the outcome to the
 * server. A tap passes the Bluetooth check, the shared click gate and the row-state checks, then
 * starts the spinner and moves to a worker thread. From there it sends the task's lock command
 * through BleLockConnector, fetches lock logs, or runs the reset chain of lock and server steps.
 * Lock replies arrive in ResultCallback, move to the UI thread, and are routed by opType to
 * handlers that redraw the row and call shuJuHuiChuan. The static MyEntity flags CanClickFlag,
 * isReading, isReady and SkExType are shared with other code.
 */
package com.jalsavel.business.task.jalsavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommExchangeKeyResponse;
import cn.jalsavel.lockprotocol.LockCommExchangeSecurityKey;
import cn.jalsavel.lockprotocol.LockCommGetStatus;
import cn.jalsavel.lockprotocol.LockCommGetStatusResponse;
import cn.jalsavel.lockprotocol.LockCommOpen;
import cn.jalsavel.lockprotocol.LockCommOpenResponse;
import cn.jalsavel.lockprotocol.LockCommResponse;
import cn.jalsavel.lockprotocol.LockCommSyncPINs;
import cn.jalsavel.lockprotocol.LockCommSyncPINsResponse;
import cn.jalsavel.lockprotocol.LockCommSyncPwd;
import cn.jalsavel.lockprotocol.LockCommSyncPwdResponse;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;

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
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.manager.SaveData;
import com.jalsavel.business.toast.CustomToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one task row. It keeps that row's task JSON, views and connector, plus the
 * values the reset chain passes from step to step.
 */
public class MyJalsavelTaskClickListener implements View.OnClickListener {
	private final String logTag = "MyTaskClickListener";
	/**
	 * Task JSON from the task list. This class reads mac, taskId, logidx, opType, cmd,
	 * propertyNumber and sheetId from it.
	 */
	JSONObject task;
	Context context;
	Intent intent;
	SharedPreferences taskPrefs;
	SharedPreferences userPrefs;
	SharedPreferences remainOpenPrefs;
	SharedPreferences timePrefs;
	SharedPreferences powerPrefs;
	TaskJalsavelLoader session;
	String taskId;
	/**
	 * Log index handed to logGetter.getLockLogs, both for SLOG tasks and for the log fetch that
	 * follows a reported success.
	 */
	long logIdx;
	String mac = "";
	/**
	 * Written by the worker thread, the UI thread and the Volley listeners. showFailState shows it
	 * in a toast, and it is the "message" field of the result report.
	 */
	String errorMessage = "";
	BleLockConnector bleConnector;
	ZkLogGet logGetter;
	
	View view;
	ImageView animaView;
	ImageButton imageButton;
	TextView titleView;
	ImageView statusView;
	TextView resultView;
	WrongCode wrongCodes;
	//指令执行结果
	private String execResultHex = "";
	
	/**
	 * sheetId returned by the YGetShareKey step of the reset chain. It is sent back unchanged in
	 * the YShareKeyEffect request.
	 */
	private String sheetId;
	/**
	 * Hex of the lock's reply to the key exchange. It is sent to the server as retInfo.
	 */
	private String lockCmdHex;
	
	/**
	 * Decoded shared key from the server. exchangeSecurityKey sends it to the lock.
	 */
	private byte[] sharedKey;
	/**
	 * Decoded clear-password command from the YClearPwd step. doEmptyPwdCmd sends it to the lock.
	 */
	private byte[] clearPwdCmd;
	/**
	 * sheetId from the YClearPwd reply. buildTaskSucParams reports it as the sheetId of an RSET
	 * task.
	 */
	private String pwdSheetId;
	
	MyJalsavelTaskClickListener self;

	//访问服务器的地址
	String serverUrl;
	// One queue for every request of the task rows (the reset chain's steps and the result
	// reports), kept for the app's life: the rows are built again on every load, and a report may
	// be sent after its screen has closed.
	static RequestQueue requestQueue;

	/**
	 * The context is cast to Activity here and in several UI-thread hand-offs, so it must be an
	 * Activity.
	 */
	public MyJalsavelTaskClickListener(JSONObject task, Context context, View view) {
		this.task = task;
		this.context = context;

		// Reads the key values in order. If "mac" is missing, the exception skips the rest, so mac
		// stays "" and taskId stays null.
		intent = ((Activity) context).getIntent();
		taskPrefs = context.getSharedPreferences(MyEntity.TaskFile,
				Context.MODE_PRIVATE);
		userPrefs = context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		remainOpenPrefs = context.getSharedPreferences(
				MyEntity.RemainOpenCount, Context.MODE_PRIVATE);
		timePrefs = context.getSharedPreferences(MyEntity.TimeFile,
				Context.MODE_PRIVATE);
		powerPrefs = context.getSharedPreferences(MyEntity.PowerFile,
				Context.MODE_PRIVATE);
		session = new TaskJalsavelLoader(context);

		try {
			mac = task.getString("mac");
			taskId = task.getString("taskId");
			logIdx = task.getLong("logidx");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.view = view;
		animaView = (ImageView) view.findViewById(R.id.taskAnima);// 加载
		imageButton = (ImageButton) view.findViewById(R.id.taskImg);// 图标
		titleView = (TextView) view.findViewById(R.id.taskTitle);// 标题
		statusView = (ImageView) view.findViewById(R.id.taskStatus);// 蒙版
		resultView = (TextView) view.findViewById(R.id.taskResultTv);// 结果
		wrongCodes = new WrongCode();
		self = this;

		// Uses the server address saved under "jalsavelUrl", or MyEntity.jalsavelUrl if none is
		// saved. Every request in this class posts to it.
		serverUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		logGetter = new ZkLogGet(mac, context, null);

	}

	@Override
	public void onClick(View v) {
		// 蓝牙没有打开
		if (!MyUtil.bleCheck(context)) {
			return;
		}
		try {
			// startLoading clears this global flag and stopLoading sets it again. While any row is
			// loading, taps on every row are ignored.
			if (!MyEntity.CanClickFlag) {
				return;
			}
			// Clears the lock reply hex of the previous run. An OPEN task never sets it, so its
			// report carries an empty execLockCmdRet.
			execResultHex = "";
			// A visible spinner means this row already has an operation running, and the tap is
			// dropped.
			if (animaView.getVisibility() == View.GONE) {
				// A new connector is made on each tap. Later steps and callbacks of this run use
				// it.
				bleConnector = BleLockConnector.create(context, mac);
				// 绑定由绑定扫码页面统一完成
				if (task.getString("opType").equals("BIND")) {
					// BIND returns before startLoading, so the click gate and the spinner are left
					// as they were.
					launchBindCapture(task);
					return;
				}

				// The show methods write a success or failure word into the result text, and their
				// 3-second runnables replace it. Taps in that window are ignored.
				if (resultView.getText().toString().contains("成功")
						|| resultView.getText().toString().contains("失败")) {
					// 不是绑定操作，操作结果成功或者失败的时候，不响应点击事件
					return;
				} else {
					// 不是绑定操作，任务已完成（蒙版显示）的时候，不响应点击事件
					if (statusView.getVisibility() == View.VISIBLE) {
						return;
					}
				}

				startLoading();

				// The lock and server steps block on Bluetooth I/O, so they run on a new
				// single-thread executor instead of the UI thread.
				Executors.newSingleThreadExecutor()
				.execute(
					new Runnable() {

					@Override
					public void run() {
						// If MyEntity.isReading is set, it is cleared, and this worker then waits
						// in 200 ms steps until MyEntity.isReady becomes true before dispatching.
						if (MyEntity.isReading) {
							MyEntity.isReading = false;
							while (!MyEntity.isReady) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
							}
							dispatchOperation();
						}
						else {
							dispatchOperation();
							}
						}
					}
				);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 操作分发中心
	private void dispatchOperation() {
		// Runs on the worker thread. RSET starts the reset chain only if reading the key-exchange
		// type worked. SLOG fetches logs into this row's view. Every other opType posts the task's
		// lock command.
		try {
			if (task.getString("opType").equals("RSET")) {
				if (queryKeyExchangeType()) {
					getSsKeyFromServer();
				}
				
			} else {
				if (task.getString("opType").equals("SLOG")) {
					logGetter.setTaskView(view);
					logGetter.getLockLogs(logIdx, taskId);
				} else {
					// Clears the log getter's view, so the log fetch that shuJuHuiChuan starts
					// after a success runs without this row's view.
					logGetter.setTaskView(null);
					postLockCommand(task);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 跳转到扫码界面
	private void launchBindCapture(JSONObject task) throws JSONException {
		// The whole task JSON goes to CaptureActivity as the "bindObject" string extra.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("bindObject", task.toString());

		Log.d("bindObject", task.toString());

		intent.putExtras(bundle);
		intent.setClass(context, CaptureActivity.class);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	// 发布锁命令
	private void postLockCommand(JSONObject task) throws JSONException {
		// The stored device id hex is turned into bytes. Only the OPEN command uses them.
		String deviceIdHex = userPrefs.getString("deviceId", "");
		byte[] deviceId = BitConverter.fromHexString(deviceIdHex);
		String myCmd = task.getString("cmd");

		bleConnector.CompatibleBleScanTimes = -2;
		// Drops the first 48 characters of the task's cmd string and Base64-decodes the rest. A
		// cmd of 48 + N characters decodes only its last N characters.
		byte[] lockCmd = MyUtil.decodeBase64(myCmd.substring(48));

		// The callback must be set before posting, because the lock's reply is delivered through
		// it.
		bleConnector.setResultCallback(new ResultCallback());
		String opType = task.getString("opType");
		// Only OPEN, TIME, DPWD, EPWD, SPWD and DKEY post anything. Any other opType posts nothing,
		// and the loading state started in onClick stays on.
		if (opType.equals("OPEN")) {
			LockCommOpen cmd = new LockCommOpen(deviceId, lockCmd);
			bleConnector.post(cmd);
		}
		if (opType.equals("TIME")) {
			// TIME sends the phone's current time, converted to BriefDate, along with the server
			// command bytes.
			BriefDate date = BriefDate.fromNature(Calendar.getInstance().getTime());
			LockCommSyncTime cmd = new LockCommSyncTime(date, lockCmd);
			bleConnector.post(cmd);
		}
		// DPWD, EPWD and SPWD all post the same command type. Only the response handler differs
		// per opType.
		if (opType.equals("DPWD") || opType.equals("EPWD") || opType.equals("SPWD")) {
			LockCommSyncPwd cmd = new LockCommSyncPwd(lockCmd);
			bleConnector.post(cmd);
		}
		if (opType.equals("DKEY")) {
			LockCommSyncPINs cmd = new LockCommSyncPINs(lockCmd);
			bleConnector.post(cmd);
		}
	}

	/**
	 * Closes the global click gate and shows the spinner, which stays until stopLoading runs on
	 * one of the result or error paths.
	 */
	private void startLoading() {
		MyEntity.CanClickFlag = false;
		animaView.setVisibility(View.VISIBLE);

		Animation animation = AnimationUtils
				.loadAnimation(context, R.anim.tip);
		LinearInterpolator tip = new LinearInterpolator();
		animation.setInterpolator(tip);
		if (animation != null) {
			animaView.startAnimation(animation);
		}
	}

	/**
	 * Opens the click gate again and hides the spinner. It touches views, so it must run on the UI
	 * thread.
	 */
	private void stopLoading() {
		MyEntity.CanClickFlag = true;
		animaView.setVisibility(View.GONE);
		animaView.clearAnimation();
	}

	/**
	 * Receives connector events. Anything that touches views is first posted to the UI thread.
	 */
	class ResultCallback implements BleLockConnector.IResultCallback {
		@Override
		public void onConnectionState(String mac, BleLockConnector.ConnectionStateEnum state, Exception ce) {
			ToneGenerator toneGenerator = new ToneGenerator(
					AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			Log.e("BleResultCallback", state+"----");
		}

		@Override
		public void onExecutionResult(String mac, Exception err, LockCommResponse resp) {
			// A transport error becomes a toast built from the exception message, plus the failure
			// look for this opType. That failure look also sends a "400" report.
			if (err != null) {
				errorMessage = "接收指令发生异常，请稍后重试。";
				if (err.getMessage() != null) {
					errorMessage = err.getMessage() + "，请稍后重试。";
				}
				err.printStackTrace();
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoading();
						showMessage(errorMessage);
						showFailureForOpType();
					}
				});
			} 
			// Checked separately from err, so a reply is still handled even when an error was
			// reported in the same call.
			if (resp != null) {
				try {
					handleResponseOnUi(resp);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

	}
	
	private void showMessage(String message) {
		CustomToast.showToast(context, message);
	}
	
	/**
	 * Stops the spinner on the UI thread, then routes the reply by the task's opType. A reply of
	 * an unexpected class fails its cast inside the try and is only logged.
	 */
	private void handleResponseOnUi(final LockCommResponse resp) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					stopLoading();
					String opType = task.getString("opType");
					dispatchResponse(opType, resp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Each branch casts the reply to the class its opType expects. RSET replies are read as
	 * LockCommSyncPwdResponse.
	 */
	private void dispatchResponse(String opType, LockCommResponse resp) {
		if (opType.equals("OPEN")) {
			handleOpenResponse(resp);
		} else if (opType.equals("TIME")){
			handleSyncTimeResponse(resp);
		} else if (opType.equals("DPWD")){
			handleDelPwdResponse(resp);
		} else if (opType.equals("SPWD")){
			handleSyncPwdResponse(resp);
		} else if (opType.equals("EPWD")){
			handleEmptyPwdResponse(resp);
		} else if (opType.equals("DKEY")){
			handleDelKeyResponse(resp);
		} else if (opType.equals("RSET")) {
			handleResetResponse(resp);
		}
	}
	
	/**
	 * Result code 0 means success: the reply cipher is kept as hex for the report. Any other code
	 * is looked up in WrongCode by its decimal text, codes 11 and 13 also drop the Bluetooth link,
	 * and the failure look shows that message.
	 */
	private void handleSyncPwdResponse(LockCommResponse resp) {
		LockCommSyncPwdResponse tresp = (LockCommSyncPwdResponse)resp;
		if (tresp.getResultCode() == 0) {
			execResultHex = BitConverter.toHexString(tresp.getCmdCipher(),"");
			showSyncPwdSuccess();
		} else {
			errorMessage = wrongCodes.get(String.valueOf(tresp.getResultCode()));
			if (tresp.getResultCode() == 13 ||tresp.getResultCode() == 11 ) {
            	bleConnector.disconnect();
            }
			showSyncPwdFail();
		}
	}
	
	private void showSyncPwdSuccess() {
		showSuccessState(R.drawable.btn_tongbumimachenggong_dis, R.string.sync_pwd_succ,
				R.color.succtv, R.drawable.icon_yiwancheng,
				R.drawable.btn_tongbumima_dis, R.string.sync_pwd_nor, R.color.distv);
	}
	
	private void showSyncPwdFail() {
		showFailState(R.drawable.btn_tongbumimashibai, R.string.sync_pwd_fail,
				R.color.failtv, R.drawable.tongbumima_btn_selector, R.string.sync_pwd_nor, R.color.nortv);
	}
	
	/**
	 * Uses the same code pattern as handleSyncPwdResponse, but shows the toast itself and does not
	 * record a reply cipher.
	 */
	private void handleOpenResponse(LockCommResponse resp) {
		try {
			LockCommOpenResponse tresp = (LockCommOpenResponse) resp;
			if (tresp.getResultCode() == 0) {
				// The success look is drawn and reported before the remaining count is updated.
				// Both of them schedule 3-second runnables.
				showOpenSuccess();
				updateRemainOpenCount(resp);
			} else {
				errorMessage = wrongCodes.get(String.valueOf(tresp.getResultCode()));
				if (tresp.getResultCode() == 13 ||tresp.getResultCode() == 11 ) {
	            	bleConnector.disconnect();
	            }
				showMessage(errorMessage);
				showOpenFail();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports "200", shows the success look, and returns the row to its normal open look after 3
	 * seconds. Unlike the other operations it adds no completed mask, so the row stays usable.
	 */
	private void showOpenSuccess() {
		shuJuHuiChuan("200");
		imageButton.setBackgroundResource(R.drawable.btn_kaisuochenggong);
		resultView.setText(R.string.open_succ);
		resultView.setTextColor(context.getResources().getColor(R.color.succtv));
		resetOpenStatusLater();
	}
	
	private void showOpenFail() {
		shuJuHuiChuan("400");
		imageButton.setBackgroundResource(R.drawable.btn_kaisuoshibai);
		resultView.setText(R.string.open_fail);
		resultView.setTextColor(context.getResources().getColor(R.color.failtv));
		resetOpenStatusLater();
	}
	
	/**
	 * Restores the normal open button and text 3 seconds later, which ends the window in which
	 * onClick ignores taps.
	 */
	private void resetOpenStatusLater() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				imageButton.setBackgroundResource(R.drawable.kaisuo_btn_selector);
				resultView.setText(R.string.open_nor);
				resultView.setTextColor(context.getResources().getColor(R.color.nortv));
			}
		}, 3000);
	}
	
	/**
	 * Posted after resetOpenStatusLater with the same 3-second delay, so it runs after it and the
	 * completed mask is the final state.
	 */
	private void showOutOfOpensLater() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				statusView.setVisibility(View.VISIBLE);
				statusView.setBackgroundResource(R.drawable.icon_yiwancheng);
				imageButton.setBackgroundResource(R.drawable.btn_kaisuo_dis);
				resultView.setText(R.string.open_nor);
				resultView.setTextColor(context.getResources().getColor(R.color.distv));
			}
		}, 3000);
	}
	
	/**
	 * Skipped when the title shows the unlimited-count text. The lock's remaining count goes into
	 * the title and into remainOpenPrefs under taskId.
	 */
	private void updateRemainOpenCount(LockCommResponse resp) {
		if (!titleView.getText().toString().equals("不限次数")) {
			SharedPreferences.Editor remainOpenEditor = remainOpenPrefs.edit();
			SharedPreferences.Editor taskEditor = taskPrefs.edit();

			byte remainOpenCount = ((LockCommOpenResponse) resp).getRemainOpenNum();
			titleView.setText("剩余次数 : " + remainOpenCount + "次");

			remainOpenEditor.putString(taskId, "" + remainOpenCount);

			// Only a count of 0 is written to the task file as well. For example, a count of 3
			// updates just the title and remainOpenPrefs, while 0 writes "0" to both files and
			// later shows the completed mask.
			if (remainOpenCount == 0) {
				taskEditor.putString(taskId, "" + remainOpenCount);
			}

			taskEditor.commit();
			remainOpenEditor.commit();
			
			// 只有当开锁操作没有次数的时候，才改变成完成状态
			if (remainOpenCount == 0) {
				showOutOfOpensLater();
			}
		}
	}
	
	/**
	 * Uses the same code pattern as handleSyncPwdResponse, with the time-sync reply class.
	 */
	private void handleSyncTimeResponse(LockCommResponse resp) {
		LockCommSyncTimeResponse tresp = (LockCommSyncTimeResponse)resp;
		if (tresp.getResultCode() == 0) {
			execResultHex = BitConverter.toHexString(tresp.getCmdCipher(),"");
			showTimeSetSuccess(tresp);
		} else {
			errorMessage = wrongCodes.get(String.valueOf(tresp.getResultCode()));
			if (tresp.getResultCode() == 13 ||tresp.getResultCode() == 11 ) {
            	bleConnector.disconnect();
            }
			showTimeSetFail();
		}
	}
	
	/**
	 * Shows the time the lock reports, formatted as yyyy-MM-dd HH:mm:ss in the phone's default
	 * time zone, before the success look.
	 */
	private void showTimeSetSuccess(LockCommResponse resp) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		titleView.setVisibility(View.VISIBLE);
		titleView.setText("锁内时间 : " + df.format(((LockCommSyncTimeResponse) resp).getLockTime()));

		showSuccessState(R.drawable.btn_shoushichenggong, R.string.time_set_succ,
				R.color.succtv, R.drawable.icon_yiwancheng,
				R.drawable.btn_shoushi_dis, R.string.time_set_nor, R.color.distv);
	}
	
	private void showTimeSetFail() {
		showFailState(R.drawable.btn_shoushishibai, R.string.time_set_fail,
				R.color.failtv, R.drawable.shoushi_btn_selector, R.string.time_set_nor, R.color.nortv);
	}
	
	/**
	 * Uses the same code pattern as handleSyncPwdResponse, for the delete-password task.
	 */
	private void handleDelPwdResponse(LockCommResponse resp) {
		LockCommSyncPwdResponse tresp = (LockCommSyncPwdResponse)resp;
		if (tresp.getResultCode() == 0) {
			execResultHex = BitConverter.toHexString(tresp.getCmdCipher(),"");
			showDelPwdSuccess();
		} else {
			errorMessage = wrongCodes.get(String.valueOf(tresp.getResultCode()));
			if (tresp.getResultCode() == 13 ||tresp.getResultCode() == 11 ) {
            	bleConnector.disconnect();
            }
			showDelPwdFail();
		}
	}
	
	private void showDelPwdSuccess() {
		showSuccessState(R.drawable.btn_zuofeimimachenggong, R.string.del_key_succ,
				R.color.succtv, R.drawable.icon_yiwancheng,
				R.drawable.btn_zuofeimima_dis, R.string.del_pwd_nor, R.color.distv);
	}
	
	private void showDelPwdFail() {
		showFailState(R.drawable.btn_zuofeimimashibai, R.string.del_pwd_fail,
				R.color.failtv, R.drawable.zuofeimima_btn_selector, R.string.del_pwd_nor, R.color.nortv);
	}
	
	/**
	 * Uses the same code pattern as handleSyncPwdResponse, for the empty-password task.
	 */
	private void handleEmptyPwdResponse(LockCommResponse resp) {
		LockCommSyncPwdResponse tresp = (LockCommSyncPwdResponse)resp;
		if (tresp.getResultCode() == 0) {
			execResultHex = BitConverter.toHexString(tresp.getCmdCipher(),"");
			showEmptyPwdSuccess();
		} else {
			errorMessage = wrongCodes.get(String.valueOf(tresp.getResultCode()));
			if (tresp.getResultCode() == 13 ||tresp.getResultCode() == 11 ) {
            	bleConnector.disconnect();
            }
			showEmptyPwdFail();
		}
	}
	
	private void showEmptyPwdSuccess() {
		showSuccessState(R.drawable.btn_qingkongmimachenggong, R.string.empty_pwd_succ,
				R.color.succtv, R.drawable.icon_yiwancheng,
				R.drawable.btn_qingkongmima_dis, R.string.empty_pwd_nor, R.color.distv);
	}
	
	private void showEmptyPwdFail() {
		showFailState(R.drawable.btn_qingkongmimashibai, R.string.empty_pwd_fail,
				R.color.failtv, R.drawable.qingkongmima_btn_selector, R.string.empty_pwd_nor, R.color.nortv);
	}
	
	/**
	 * Uses the same code pattern as handleSyncPwdResponse, but reads a LockCommSyncPINsResponse.
	 */
	private void handleDelKeyResponse(LockCommResponse resp) {
		LockCommSyncPINsResponse tresp = (LockCommSyncPINsResponse)resp;
		if (tresp.getResultCode() == 0) {
			execResultHex = BitConverter.toHexString(tresp.getCmdCipher(),"");
			showDelKeySuccess();
		} else {
			errorMessage = wrongCodes.get(String.valueOf(tresp.getResultCode()));
			if (tresp.getResultCode() == 13 ||tresp.getResultCode() == 11 ) {
            	bleConnector.disconnect();
            }
			showDelKeyFail();
		}
	}
	
	private void showDelKeySuccess() {
		showSuccessState(R.drawable.btn_zuofeiyaoshichenggong, R.string.del_key_succ,
				R.color.succtv, R.drawable.icon_yiwancheng,
				R.drawable.btn_zuofeiyaoshi_dis, R.string.del_key_nor, R.color.distv);
	}
	
	private void showDelKeyFail() {
		showFailState(R.drawable.btn_zuofeiyaoshishibai, R.string.del_key_fail,
				R.color.failtv, R.drawable.dkey_btn_selector, R.string.del_key_nor, R.color.nortv);
	}
	
	/**
	 * Handles an RSET reply that arrives through the callback. The reset chain itself checks its
	 * final reply inside doEmptyPwdCmd.
	 */
	private void handleResetResponse(LockCommResponse resp) {
		LockCommSyncPwdResponse tresp = (LockCommSyncPwdResponse)resp;
		if (tresp.getResultCode() == 0) {
			execResultHex = BitConverter.toHexString(tresp.getCmdCipher(),"");
			showResetSuccess();
		} else {
			errorMessage = wrongCodes.get(String.valueOf(tresp.getResultCode()));
			if (tresp.getResultCode() == 13 ||tresp.getResultCode() == 11 ) {
            	bleConnector.disconnect();
            }
			showResetFail();
		}
	}
	
	private void showResetSuccess() {
		showSuccessState(R.drawable.btn_chongzhichenggong, R.string.reset_succ,
				R.color.succtv,  R.drawable.icon_yiwancheng,
				R.drawable.btn_chongzhi_dis,  R.string.reset_nor, R.color.distv);
	}
	
	private void showResetFail() {
		showFailState(R.drawable.btn_chongzhishibai, R.string.reset_fail,
				R.color.failtv,  R.drawable.reset_btn_selector,  R.string.reset_nor, R.color.nortv);
	}
	
	/**
	 * Shows the success look at once. After 3 seconds it shows the completed mask and the disabled
	 * look, which makes onClick ignore the row from then on. It also saves the task status as
	 * completed and reports "200".
	 */
	private void showSuccessState(int btnImgResId, int resultTextResId, 
			int resultColorResId, 
			final int completeImgResId,
			final int btnResetImgResId,
			final int resultResetTextResId, final int resultResetColorResId) {
		imageButton.setBackgroundResource(btnImgResId);
		resultView.setText(resultTextResId);
		resultView.setTextColor(context.getResources().getColor(resultColorResId));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				statusView.setVisibility(View.VISIBLE);
				statusView.setBackgroundResource(completeImgResId);
				imageButton.setBackgroundResource(btnResetImgResId);
				resultView.setText(resultResetTextResId);
				resultView.setTextColor(context.getResources().getColor(resultResetColorResId));
			}
		}, 3000);
		SaveData.saveTaskStatus(context, taskId, "已完成");
		shuJuHuiChuan("200");
	}
	
	/**
	 * Callers must set errorMessage first, because it is shown right away. The normal look returns
	 * after 3 seconds so the task can be retried. The "400" report stops the spinner when its
	 * request finishes.
	 */
	private void showFailState(int btnImgResId, int resultTextResId, int resultColorResId,
			final int btnResetImgResId,
			final int resultResetTextResId, final int resultResetColorResId) {
		showMessage(errorMessage);
		imageButton.setBackgroundResource(btnImgResId);
		resultView.setText(resultTextResId);
		resultView.setTextColor(context.getResources().getColor(resultColorResId));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				imageButton.setBackgroundResource(btnResetImgResId);
				resultView.setText(resultResetTextResId);
				resultView.setTextColor(context.getResources().getColor(resultResetColorResId));
			}
		}, 3000);
		shuJuHuiChuan("400");
	}
	
	/**
	 * Used when the connector reports an error. opTypes with no failure look, such as SLOG and
	 * BIND, get nothing here.
	 */
	private void showFailureForOpType() {
		try {
			String opType = task.getString("opType");
			if (opType.equals("SPWD")) {
				showSyncPwdFail();
			} else if (opType.equals("OPEN")) {
				showOpenFail();
			} else if (opType.equals("TIME")) {
				showTimeSetFail();
			} else if (opType.equals("DPWD")) {
				showDelPwdFail();
			} else if (opType.equals("EPWD")) {
				showEmptyPwdFail();
			} else if (opType.equals("DKEY")) {
				showDelKeyFail();
			} else if (opType.equals("RSET")) {
				showResetFail();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//重置流程，第一步，获取蓝牙加密中需要的ssKey
	private Map<String, String> getShareKeyParams() {
		// Builds the YGetShareKey request. skType comes from MyEntity.SkExType, so
		// queryKeyExchangeType must have run first.
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YGetShareKey");
		Log.d("jalsavelUrl", serverUrl);
		params.put("mac", MyUtil.changeToMacServer(mac));
		Map<String, String> bps = session.buildUserParams();
		params.put("userId", bps.get("userId"));
		params.put("deviceId", bps.get("deviceId"));
		params.put("token", bps.get("token"));
		params.put("skType", MyEntity.SkExType + "");
		Log.d("SkExType", params.get("skType"));
		params.put("taskId", taskId);
		// Logs a copy of the parameters with the token removed.
		Map<String, String> loggedParams = new HashMap<String, String>(params);
		loggedParams.remove("token");
		Log.e(logTag, loggedParams.toString());
		return params;
	}
	
	public void getSsKeyFromServer() {
		// The static queue is created on first use from this context and then reused by every row.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Volley delivers responses on the main thread, so view updates are allowed here.
				// The blocking lock step is passed to a new worker.
				handleResponse(response);
			}
			
			public void handleResponse(String response) {
				Log.d("TAG", response);
				try {
					JSONObject responseObject = new JSONObject(response);
					int status = responseObject.getInt("status");
					if(status == 200) {
						JSONObject bodyJSONObject = responseObject.getJSONObject("data");
						sheetId = bodyJSONObject.getString("sheetId");
						//提取ss-key
						String ss_Key = bodyJSONObject.getString("sharedKey");
						// Removes the ["…"] wrapper around the key, then drops the first 48
						// characters and Base64-decodes the rest, the same way postLockCommand
						// decodes cmd.
						ss_Key = ss_Key.replace("[\"", "");
						ss_Key = ss_Key.replace("\"]", "");
						sharedKey = MyUtil.decodeBase64(ss_Key.substring(48));
						//第一步结束，完成密钥交换
						Executors.newSingleThreadExecutor().execute(new Runnable() {
							@Override
							public void run() {
								exchangeSecurityKey();
							}
						});
					} else {
						errorMessage = responseObject.getString("message");
						showResetFail();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorMessage = "接口请求失败，重置失败";
					showResetFail();
				}
			}
		};
		
		Response.ErrorListener errorListener =new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	Log.e(logTag, error.getMessage(), error);
	        	errorMessage = "接口请求失败，重置失败";
	        	showResetFail();
	        }
	    };

		StringRequest myReq = new StringRequest(Request.Method.POST, serverUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getShareKeyParams();
			}
		};
		
		// Sets a 10 second timeout and 0 retries, so one failed request ends this step.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(myReq);
	}
	
	//取密钥交换方式
	private boolean queryKeyExchangeType() {
		// Returns false after the failure has been handed to the UI thread, so the caller must not
		// continue the reset.
		boolean result = true;
		// Asks the lock for its status over a blocking send. An ECDH exchange type sets SkExType
		// to 2 and any other type sets it to 1. The request to the server and the exchange command
		// both read this value later.
		try {
			LockCommGetStatus cmd = new LockCommGetStatus();
			LockCommGetStatusResponse reply = (LockCommGetStatusResponse) bleConnector.send(cmd);
			LockCommGetStatusResponse.KeyExType exchangeType = reply.getExchangeType();
			if (exchangeType == LockCommGetStatusResponse.KeyExType.ECDH) {
				MyEntity.SkExType = 2;
			} else {
				MyEntity.SkExType = 1;
			}
		} catch (Exception ce) {
			// Any failure, including a null reply, ends the reset here with the reset failure look
			// and its "400" report.
			ce.printStackTrace();
			result = false;
			errorMessage = "密钥交换方式获取失败";
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showResetFail();
				}
			});
		}
		return result;
	}
	
	private void exchangeSecurityKey() {
		// Runs on a worker thread. It sends SkExType and the server's shared key to the lock and
		// waits for the reply.
		try {
			LockCommExchangeSecurityKey cmd = new LockCommExchangeSecurityKey((byte) MyEntity.SkExType, sharedKey);
			Log.d("MyTaskClick", cmd.toString());
			final LockCommExchangeKeyResponse keyResponse = (LockCommExchangeKeyResponse) bleConnector.send(cmd);
			// Status 7 means the lock wants its reset button held down first. It ends the chain
			// with a toast only, and no report is sent.
			if (keyResponse.getStatusCode() == 7) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoading();
						showMessage("请长按重置按钮后，才能进行重置");
					}
				});
				return;
			}
			else if (keyResponse.getStatusCode() != 0) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoading();
						errorMessage = wrongCodes.get(String.valueOf(keyResponse.getStatusCode()));
						if (keyResponse.getStatusCode() == 13 ||keyResponse.getStatusCode() == 11 ) {
							bleConnector.disconnect();
						}
						showMessage(errorMessage);
					}
				});
				return;
			} else {
				// Kept so that getEffectParam can send the lock's exchange reply to the server.
				lockCmdHex = BitConverter.toHexString(keyResponse.getLockCmd(), "");
			}
		} catch (Exception ce) {
			ce.printStackTrace();
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopLoading();
					showMessage("通讯超时");	
				}
			});
			return;
		}
		
		// Passes the next step, effectShareKey, to the handler's thread. It is only reached on
		// status 0.
		handler.sendEmptyMessage(msgEffectShareKey);
	}
	
	/**
	 * Builds the YShareKeyEffect request. If sheetId was never set, the + "" turns it into the
	 * text "null".
	 */
	public Map<String, String> getEffectParam() {
		Map<String, String> bps = session.buildUserParams();
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YShareKeyEffect");
		params.put("token", bps.get("token"));
		params.put("userId", bps.get("userId"));
		params.put("sheetId", sheetId + "");
		//锁返回的密钥交换指令
		params.put("retInfo", lockCmdHex);
		return params;
	}
	
	public void effectShareKey() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
			
			public void handleResponse(String response) {
				Log.d("TAG", response);
				try {
					final JSONObject respJsonObject = new JSONObject(response);
					int restatus = respJsonObject.getInt("status");
					// A status other than 200 shows the server's message and stops the spinner.
					// Nothing is reported.
					if (restatus != 200) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									stopLoading();
									CustomToast.showToast(context, respJsonObject.getString("message"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						// On status 200, message 2 moves the chain to doEmptyPwdCmd.
						handler.sendEmptyMessage(msgEmptyPwdCmd);
					}
				} catch (JSONException e) {
					stopLoading();
					showMessage("服务器返回的密钥生效JSON格式异常");
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener =new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	Log.e("TAG", error.getMessage(), error);
	        	stopLoading();
	        	CustomToast.showToast(context, "接口请求失败");
	        }
	    };

		StringRequest myReq = new StringRequest(Request.Method.POST, serverUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getEffectParam();
			}
		};
		
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(myReq);
	}
	
	/**
	 * Builds the YClearPwd request, identifying the lock by its server-format mac and the task by
	 * taskId.
	 */
	public Map<String, String> getEmptyPwdParam() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("op", "YClearPwd");
		params.put("mac",MyUtil.changeToMacServer(mac));
		Map<String, String> bps = session.buildUserParams();
		params.put("userId", bps.get("userId"));
		params.put("deviceId", bps.get("deviceId"));
		params.put("token", bps.get("token"));
		params.put("taskId", taskId);
		return params;
	}
	
	public void doEmptyPwdCmd() {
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
					final JSONObject result = new JSONObject(response);
					if (result.getInt("status") != 200) {
						stopLoading();
						CustomToast.showToast(context, result.getString("message"));
					} else {
						// The blocking lock send runs off the main thread. The reply check is then
						// posted back to the UI thread.
						Executors.newSingleThreadExecutor().execute(new Runnable() {
							@Override
							public void run() {
								final  LockCommSyncPwdResponse response;
								try {
									JSONObject bodyJSONObject = result.getJSONObject("data");
									// Stored so that the RSET result report carries this sheetId.
									pwdSheetId = bodyJSONObject.getString("sheetId");
									//提取清空密码指令
									String clear_pwd_cmd = bodyJSONObject.getString("clearPwdCmd");
									// Unwrapped and decoded the same way as the shared key in
									// getSsKeyFromServer.
									clear_pwd_cmd = clear_pwd_cmd.replace("[\"", "");
									clear_pwd_cmd = clear_pwd_cmd.replace("\"]", "");
									clearPwdCmd = MyUtil.decodeBase64(clear_pwd_cmd.substring(48));
									LockCommSyncPwd cmd = new LockCommSyncPwd(clearPwdCmd);
									response = (LockCommSyncPwdResponse) bleConnector.send(cmd);
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// A result code of 0 is the last step of the reset
											// chain. It records the cipher and shows the reset
											// success, which reports "200".
											if (response.getResultCode() == 0) {
												execResultHex = BitConverter.toHexString(response.getCmdCipher(),"");
												showResetSuccess();
												
											} else {
												errorMessage = wrongCodes.get(String.valueOf(response.getResultCode()));
												if (response.getResultCode() == 13 ||response.getResultCode() == 11 ) {
								            		bleConnector.disconnect();
								            	}
												showResetFail();
											}
										}
									});
								} catch (Exception error) {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											stopLoading();
										}
									});
									error.printStackTrace();
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					stopLoading();
					showMessage("接口请求失败，重置失败");
				}
			}
		};
		Response.ErrorListener errorListener =new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	Log.e("TAG", error.getMessage(), error);
	        	stopLoading();
	        	showMessage("服务器请求超时");
	        }
	    };

		StringRequest myReq = new StringRequest(Request.Method.POST, serverUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getEmptyPwdParam();
			}
		};
		
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(myReq);
	}
	
	/**
	 * Made when this listener is created, with no explicit looper. Its messages continue the reset
	 * chain: 1 makes the key effective, and 2 requests and sends the clear-password command.
	 */
	private Handler handler = new Handler (){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msgEffectShareKey:
				effectShareKey();
				break;
			case msgEmptyPwdCmd:
				doEmptyPwdCmd();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Constant values, so the switch above can use them as case labels even though they are
	 * declared after it.
	 */
	private final int msgEffectShareKey = 1;
	private final int msgEmptyPwdCmd = 2;
	
	private String buildOpInfoJson(String ret, String message) {
		// Builds a one-element JSON array. For example, an OPEN success with no earlier error
		// gives [{"opTime":…,"ret":"200","message":"","execLockCmdRet":""}].
		JSONArray opInfoJsonArray = new JSONArray();
		JSONObject responseItemJsonObject;
		try {
			BriefDate simpleDateTime = BriefDate.fromNature(Calendar.getInstance().getTime());
			responseItemJsonObject = new JSONObject();
			responseItemJsonObject.put("opTime",simpleDateTime.toString());
			responseItemJsonObject.put("ret",ret);
			responseItemJsonObject.put("message", message);
			responseItemJsonObject.put("execLockCmdRet", execResultHex);
			opInfoJsonArray.put(responseItemJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return opInfoJsonArray.toString();
	}
	
	/**
	 * Builds the YTaskSuc report. If a JSON key is missing, the map is returned with only the
	 * fields added before that point.
	 */
	private Map<String, String> buildTaskSucParams(String ret, String message) {
		Map<String, String> taskParams = new HashMap<String, String>();
		try {
			taskParams.put("op", "YTaskSuc");
			Map<String, String> userParams = session.buildUserParams();
			taskParams.put("userId", userParams.get("userId"));
			taskParams.put("token", userParams.get("token"));
			taskParams.put("code", userParams.get("code"));
			taskParams.put("taskId", taskId);
			taskParams.put("number", task.getString("propertyNumber"));
			// OPEN sends no sheetId. RSET sends pwdSheetId from the YClearPwd step. Every other
			// opType sends the task's own sheetId.
			if (task.getString("opType").equals("OPEN")) {
			} else  if(task.getString("opType").equals("RSET")) {
				taskParams.put("sheetId", pwdSheetId);
			} else {
				taskParams.put("sheetId", task.getString("sheetId"));
			}
			
			taskParams.put("opType", task.getString("opType"));
			taskParams.put("opInfo", buildOpInfoJson(ret, message));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return taskParams;
	}
	
	/**
	 * Sends every result except those of SLOG tasks. A "200" result also starts a lock log fetch
	 * from logIdx on a new thread, with no taskId.
	 */
	public void shuJuHuiChuan(final String statusCode) {
		try {
			if (!task.getString("opType").equals("SLOG")) {
				reportResultToServer(statusCode);
				if (statusCode.equals("200")) {
					Executors.newSingleThreadExecutor().execute(new Runnable() {
						@Override
						public void run() {
							// 操作成功以后，获取锁日志
							logGetter.getLockLogs(logIdx, null);
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getParams runs when Volley builds the request body, so the report carries errorMessage and
	 * execResultHex as they are at that moment.
	 */
	private void reportResultToServer(final String statusCode) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
			
			public void handleResponse(String response) {
				// Both listeners stop the spinner. For server-side reset failures, this is the
				// only point where it stops.
				stopLoading();
				JSONObject responseObject;
				try {
					responseObject = new JSONObject(response);
					int status = responseObject.getInt("status");
					// Only a success the server did not accept is saved locally through SaveData.
					// Failed "400" reports are dropped.
					if (status != 200) {
						if(statusCode.equals("200")){
							SaveData.saveHuiChuanShuju(buildTaskSucParams(statusCode, errorMessage), context);
						}
					} else {
						Log.d(logTag, "操作结果已回传至服务器");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener =new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	// A network error also saves only "200" reports. The saved parameters are built
	        	// again at this point.
	        	stopLoading();
	        	try {
					if(statusCode.equals("200")){
						SaveData.saveHuiChuanShuju(buildTaskSucParams(statusCode, errorMessage), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    };

		StringRequest myReq = new StringRequest(Request.Method.POST, serverUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildTaskSucParams(statusCode, errorMessage);
			}
		};
		
		// Sets a 10 second timeout and no retries. A lost success is kept only through the local
		// save above.
		myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(myReq);
	}
	
}
