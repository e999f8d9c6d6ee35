/*
 * Drives one task row of a lock-task list: a click runs the task's lock operation over Bluetooth,
 * shows the outcome on the row and reports it to the server. Plain operations post a lock command
 * built from the task's base64 "cmd". The answer comes back through BleResultCallback, which moves
 * to the UI thread and dispatches by opType to a handler that paints success or failure. A reset
 * ("RSET") instead runs a chain: read the lock's key-exchange type, fetch a shared key from the
 * server, send it to the lock, confirm it with the server, then fetch and send a clear-password
 * command, with handler messages and short-lived executors moving each step between threads. The
 * static MyEntity flags CanClickFlag, SkExType, isReading and isReady are shared beyond this row,
 * and errorMessage and cmdCipherHex carry each run's outcome into the result upload.
 */
package com.jalsavel.business.task.thirdparty;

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
import com.android.volley.RetryPolicy;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener per task row. A click sends the task's lock command over BLE, shows the result on
 * the row for 3 s, and reports it to the server at jalsavelUrl.
 */
public class MyTaskClickListener implements View.OnClickListener {
	private final String logTag = "MyTaskClickListener";
	/**
	 * Clear-password command bytes from the YClearPwd reply, decoded from the text after its first
	 * 48 characters; sent to the lock as the last step of a reset.
	 */
	private byte[] clearPwdCmd;
	/**
	 * Key bytes from the YGetShareKey reply, sent to the lock by exchangeShareKey.
	 */
	private byte[] sharedKey;
	/**
	 * Sheet id from the YClearPwd reply; buildTaskSucParams reports it as sheetId for an RSET
	 * task.
	 */
	private String emptyPwdSheetId;
	/**
	 * Hex of the lock's reply to the key exchange, sent to the server as retInfo by
	 * getEffectParam.
	 */
	private String lockCmdHex;
	/**
	 * Sheet id from the YGetShareKey reply, echoed back in the YShareKeyEffect request.
	 */
	private String shareSheetId;
	Context context;
	JSONObject taskObject;
	/**
	 * Text of the last failure. It is set before each fail display so that showFailStatus can
	 * toast it, and it is sent as the message of the result upload.
	 */
	String errorMessage = "";
	/**
	 * Hex of the cipher block from a successful lock reply, sent as execLockCmdRet in the result
	 * upload.
	 */
	private String cmdCipherHex = "";
	String mac = "";
	SharedPreferences taskPrefs;
	SharedPreferences userPrefs;
    SharedPreferences remainOpenPrefs;
    SharedPreferences timePrefs;
    SharedPreferences powerPrefs;
    TaskListManager userSession;
	View taskView;
    ImageView animaView;
    ImageButton imgButton;
    TextView titleView;
    ImageView statusView;
    TextView resultView;
    WrongCode wrongCodeTable;
    MyTaskClickListener self;
    String jalsavelUrl;
    /**
     * Index taken from the task's logidx; lock-log reads start from it.
     */
    long logIdx;
    String taskId;
    ZkLogGet logGetter;
    /**
     * Created afresh for the task's mac on each accepted click, so each run has its own connection
     * object and callback.
     */
    BleLockConnector bleConnector;
    // One queue for every request of the task rows (the reset chain's steps and the result
    // uploads), kept for the app's life: the rows are built again on every load, and an upload may
    // be sent after its screen has closed.
    static RequestQueue requestQueue;
    
    /**
     * The context must be an Activity: it is cast here and in every UI-thread hop. mac, taskId and
     * logidx are read in one try, so if one is missing, that field and those after it keep their
     * defaults (mac "", taskId null, logIdx 0). The row view must hold the five view ids looked up
     * below.
     */
    public MyTaskClickListener(JSONObject task,Context context,View taskView){
    	this.taskObject = task;
    	this.context = context;
    	Activity activity  = (Activity)context;
        Intent i = activity.getIntent();
        taskPrefs = context.getSharedPreferences(MyEntity.TaskFile, Context.MODE_PRIVATE);
        userPrefs = context.getSharedPreferences(MyEntity.UserFile ,  Context.MODE_PRIVATE);
        remainOpenPrefs = context.getSharedPreferences(MyEntity.RemainOpenCount, Context.MODE_PRIVATE);
        timePrefs = context.getSharedPreferences(MyEntity.TimeFile, Context.MODE_PRIVATE);
        powerPrefs = context.getSharedPreferences(MyEntity.PowerFile, Context.MODE_PRIVATE);
        userSession = new TaskListManager(context);
        try {
        	mac = task.getString("mac");
    		taskId = task.getString("taskId");
    		logIdx = task.getLong("logidx");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        this.taskView = taskView;
        animaView = (ImageView) taskView.findViewById(R.id.taskAnima);
        imgButton = (ImageButton) taskView.findViewById(R.id.taskImg);
        titleView = (TextView) taskView.findViewById(R.id.taskTitle);
        statusView = (ImageView) taskView.findViewById(R.id.taskStatus);
        resultView = (TextView) taskView.findViewById(R.id.taskResultTv);
	    wrongCodeTable = new WrongCode();
	    self = this;
	    // Server address saved in the user preferences, falling back to MyEntity.jalsavelUrl;
	    // every request of this row is posted there.
	    jalsavelUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
	    // Log reader bound to this lock's mac; the SLOG task and shuJuHuiChuan use it.
	    logGetter = new ZkLogGet(mac, context, null);
    }
    /**
     * Receives the outcome of a command posted by sendLockCommand. A non-null exception becomes
     * errorMessage and is shown as the task's failure on the UI thread. A non-null response goes
     * to handleResponse, which makes its own UI-thread hop.
     */
    class BleResultCallback implements BleLockConnector.IResultCallback{

		/**
		 * Only logs the state; nothing on the row reacts to connection changes.
		 */
		@Override
		public void onConnectionState(String address,
				BleLockConnector.ConnectionStateEnum state, Exception ex) {
			new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			Log.e("BleResultCallback", state + "----");
		}
		@Override
		public void onExecutionResult(String address, Exception ex,
				LockCommResponse response) {
			if (ex != null) {
				errorMessage = "接收指令发生异常，请稍后重试。";
				// The exception's own message, when present, replaces the generic text, and the
				// request to retry is appended to it.
				if (ex.getMessage() != null) {
					errorMessage = ex.getMessage() + "，请稍后重试。";
				}
				ex.printStackTrace();
				Activity act = (Activity) MyTaskClickListener.this.context;
				act.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						// hideLoading comes first so that the global click flag is released before
						// the failure is painted and reported.
						hideLoading();
						showToast(errorMessage);
						handleCommandError();
					}
				});
			}
			if (response != null) {
				try {
					handleResponse(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    	
    }
    /**
     * Runs a task only when Bluetooth passes MyUtil.bleCheck, no row is busy
     * (MyEntity.CanClickFlag) and this row's spinner is GONE. A BIND task opens the scanning
     * screen instead. Other tasks are refused while the result label contains 成功 or 失败, or while
     * statusView is visible. Only the success and count-exhausted displays make statusView
     * visible, so a failure never blocks a task through that check.
     */
    @Override
    public void onClick(View v){
    	if(!MyUtil.bleCheck(this.context)){
    		return;
    	}
        try {
        	if(!MyEntity.CanClickFlag) return;
        	// Cleared before any run so that a failure upload never carries the cipher of an
        	// earlier success.
        	cmdCipherHex = "";
        	if(animaView.getVisibility() == View.GONE){
        		bleConnector = BleLockConnector.create(context, mac);
        		String opType = taskObject.getString("opType");
            	if(opType.equals("BIND")){
            		startBindActivity(taskObject);
            	}else{
            		if(resultView.getText().toString().contains("成功") || resultView.getText().toString().contains("失败")){
                		return;
                	}
            		if(statusView.getVisibility() == View.VISIBLE){
            			return;
            		}
            		showLoading();
            		// The work leaves the UI thread because the reset chain and the log read make
            		// blocking lock calls.
            		ExecutorService executorService = Executors.newSingleThreadExecutor();
            		executorService.execute(new Runnable() {
						@Override
						public void run() {
							// If isReading is set, this thread clears it and then polls every 200
							// ms, with no time limit, until isReady turns true before running the
							// task; otherwise the task runs at once.
							if(MyEntity.isReading){
								MyEntity.isReading = false;
								while(!MyEntity.isReady){
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								dispatchTask();
							}else{
								dispatchTask();
							}
						}
            		});
            	}
        	}
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * Routes by opType on the worker thread. RSET starts the reset chain, which goes on only when
     * queryKeyExchangeType succeeds. SLOG reads lock logs from logIdx with this row attached to
     * the log reader. Every other type detaches the row from the log reader and posts a lock
     * command.
     */
    private void dispatchTask(){
    	try{
    		String taskOp = taskObject.getString("opType");
        	if(taskOp.equals("RSET")){
        		// When queryKeyExchangeType returns false it has already posted the failure to the
        		// UI thread, so nothing more is needed here.
        		if(queryKeyExchangeType()){
        			getSsKeyFromServer();
        		}
        	}else if(taskOp.equals("SLOG")){
				logGetter.setTaskView(taskView);
				logGetter.getLockLogs(logIdx, taskId);
        	}else{
        		logGetter.setTaskView(null);
        		sendLockCommand(taskObject);
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Hands the whole task JSON, as text under bindObject, to CaptureActivity and plays the
     * enter/exit transition.
     */
    private void startBindActivity(JSONObject taskObject) throws JSONException{
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	bundle.putString("bindObject", taskObject.toString());
    	Log.d("bindObject", taskObject.toString());
    	intent.putExtras(bundle);
		intent.setClass(this.context, CaptureActivity.class);
		this.context.startActivity(intent);
	    ((Activity)this.context).overridePendingTransition(R.anim.enter, R.anim.exit);
    }
    
    /**
     * Builds the lock command for the task and posts it without waiting; the answer arrives
     * through BleResultCallback. The server's base64 cmd is decoded from its 49th character on. A
     * cmd shorter than 48 characters throws StringIndexOutOfBoundsException, which is not a
     * JSONException, so it reaches the general catch in dispatchTask.
     */
    private void sendLockCommand(JSONObject taskObject) throws JSONException{
    	// Device id stored as hex in the user preferences; only the OPEN command takes it.
    	byte[] deviceId = BitConverter.fromHexString(userPrefs.getString("deviceId", ""));
    	String lockCmdBase64 = taskObject.getString("cmd");
    	bleConnector.CompatibleBleScanTimes = -2;
    	byte[] lockCmd = MyUtil.decodeBase64(lockCmdBase64.substring(48));
    	// The callback is attached before posting so that it is in place when the reply arrives.
    	bleConnector.setResultCallback(new BleResultCallback());
    	String opType = taskObject.getString("opType");
    	// At most one branch matches. DPWD, EPWD and SPWD share the password-sync command, and
    	// DKEY sends the PIN-sync command. TIME also carries the phone's current time, and OPEN
    	// carries the device id.
    	if (opType.equals("OPEN"))
		{
            LockCommOpen cmd = new LockCommOpen(deviceId, lockCmd);
            bleConnector.post(cmd);
		}

		if (opType.equals("TIME"))
		{
			BriefDate nowTime = BriefDate.fromNature(Calendar.getInstance().getTime());
            LockCommSyncTime cmd = new LockCommSyncTime(nowTime, lockCmd);
            bleConnector.post(cmd);
		}

		if (opType.equals("DPWD") || opType.equals("EPWD") || opType.equals("SPWD"))
		{
            LockCommSyncPwd cmd = new LockCommSyncPwd(lockCmd);
            bleConnector.post(cmd);
		}

		if (opType.equals("DKEY"))
		{
            LockCommSyncPINs cmd = new LockCommSyncPINs(lockCmd);
            bleConnector.post(cmd);
		}
    }
    /**
     * Marks the row busy. The static click flag blocks onClick on every row until hideLoading
     * runs, and the visible spinner blocks this row, since onClick goes on only while it is GONE.
     */
    private void showLoading(){
    	MyEntity.CanClickFlag = false;
    	animaView.setVisibility(View.VISIBLE);
    	Animation anima = AnimationUtils.loadAnimation(context, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        anima.setInterpolator(lin);
        if(anima != null){
            animaView.startAnimation(anima);
        }
    }
    /**
     * Undoes showLoading. Each finished path must reach this, directly or through the result
     * upload's callbacks, or no row accepts clicks again.
     */
    private void hideLoading(){
		MyEntity.CanClickFlag = true;
        animaView.setVisibility(View.GONE);
        animaView.clearAnimation();
    }
    private void showToast(String msg){
        CustomToast.showToast(context, msg);
    }
    /**
     * May be called off the UI thread, so hiding the spinner and painting the result are posted to
     * it; an exception from a handler's response cast is only logged.
     */
    private void handleResponse(final LockCommResponse response){
    	Activity act = (Activity) this.context;
		act.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try {
					hideLoading();
					String opType = taskObject.getString("opType");
	            	dispatchResponse(opType, response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Maps the opType to the handler that casts the reply to its concrete response class: OPEN,
     * TIME, DPWD, SPWD, EPWD, DKEY and RSET. Any other type is ignored.
     */
    private void dispatchResponse(String opType, LockCommResponse response){
    	if (opType.equals("OPEN"))
		{
		    handleOpenResponse(response);
            return;
		}

		if (opType.equals("TIME"))
		{
			handleSyncTimeResponse(response);
		    return;
		}

		if (opType.equals("DPWD"))
		{
			handleDelPwdResponse(response);
            return;
		}

		if (opType.equals("SPWD"))
		{
            handleSyncPwdResponse(response);
            return;
		}

		if (opType.equals("EPWD"))
		{
            handleEmptyPwdResponse(response);
            return;
		}

		if (opType.equals("DKEY"))
		{
            handleDelKeyResponse(response);
            return;
		}

		if (opType.equals("RSET"))
		{
            handleResetResponse(response);
            return;
		}
    }
    /**
     * Result code 0 is success, and the lock's cipher is kept for the upload. Any other code is
     * looked up in WrongCode for the toast text, and codes 13 and 11 also close the Bluetooth
     * connection. The TIME, DPWD, EPWD, DKEY and RSET handlers repeat this pattern.
     */
    private void handleSyncPwdResponse(LockCommResponse response){
    	LockCommSyncPwdResponse temp = (LockCommSyncPwdResponse)response;
		if (temp.getResultCode() == 0)
		{
			cmdCipherHex = BitConverter.toHexString(temp.getCmdCipher(), "");
			showSyncPwdSuccess();
		}
		else
		{
			errorMessage = wrongCodeTable.get(String.valueOf(temp.getResultCode()));
			if(temp.getResultCode() == 13 || temp.getResultCode() == 11){
				bleConnector.disconnect();
			}
			showSyncPwdFail();
		}
    }
    
    /**
     * The arguments are, in order: success button image, success label and success color, then the
     * done icon, the disabled button, the normal label and the disabled color used after 3 s.
     */
    private void showSyncPwdSuccess(){
    	showSuccessStatus(R.drawable.btn_tongbumimachenggong_dis, R.string.sync_pwd_succ, R.color.succtv,R.drawable.icon_yiwancheng, R.drawable.btn_tongbumima_dis, R.string.sync_pwd_nor, R.color.distv);
    }
    /**
     * Failure arguments: fail button image, label and color, then the clickable selector, normal
     * label and color restored after 3 s.
     */
    private void showSyncPwdFail(){
    	showFailStatus(R.drawable.btn_tongbumimashibai, R.string.sync_pwd_fail, R.color.failtv, R.drawable.tongbumima_btn_selector, R.string.sync_pwd_nor, R.color.nortv);
    }
    /**
     * Unlike the other handlers, this one shows the failure toast itself. The open displays never
     * save the task as done, so the door can be opened again while opens remain.
     */
    private void handleOpenResponse(LockCommResponse response){
    	try {
    		LockCommOpenResponse temp = (LockCommOpenResponse)response;
            if (temp.getResultCode() == 0)
            {
            	showOpenSuccess();
            	updateRemainOpenCount(response);
            }
            else
            {
            	errorMessage = wrongCodeTable.get(String.valueOf(temp.getResultCode()));
            	if(temp.getResultCode() == 13 || temp.getResultCode() == 11){
    				bleConnector.disconnect();
    			}
            	showToast(errorMessage);
            	showOpenFail();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The success report is queued before the row is repainted; the label returns to normal after
     * 3 s.
     */
    private void showOpenSuccess(){
    	shuJuHuiChuan("200");
		imgButton.setBackgroundResource(R.drawable.btn_kaisuochenggong);
		resultView.setText(R.string.open_succ); 
    	resultView.setTextColor(context.getResources().getColor(R.color.succtv));
    	resetOpenStatusLater();
    }
    
    private void showOpenFail(){
    	shuJuHuiChuan("400");
		imgButton.setBackgroundResource(R.drawable.btn_kaisuoshibai);
		resultView.setText(R.string.open_fail);
    	resultView.setTextColor(context.getResources().getColor(R.color.failtv));
    	resetOpenStatusLater();
    }
    
    /**
     * Restores the clickable open button and label; statusView stays hidden, so the task can run
     * again.
     */
    private void resetOpenStatusLater(){
    	//3秒后恢复原状
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
	    		imgButton.setBackgroundResource(R.drawable.kaisuo_btn_selector);
				resultView.setText(R.string.open_nor);
		    	resultView.setTextColor(context.getResources().getColor(R.color.nortv));
			}
		}, 3000);
    }
    /**
     * updateRemainOpenCount queues this after resetOpenStatusLater with the same 3 s delay, so the
     * handler runs it second. Its done icon, disabled button and gray label then replace the
     * restored state, and the visible statusView blocks later clicks in onClick.
     */
    private void showOpenCountExhausted(){
        //3秒后恢复原状
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				statusView.setVisibility(View.VISIBLE);
				statusView.setBackgroundResource(R.drawable.icon_yiwancheng);
				imgButton.setBackgroundResource(R.drawable.btn_kaisuo_dis);
				resultView.setText(R.string.open_nor);
		    	resultView.setTextColor(context.getResources().getColor(R.color.distv));
			}
		}, 3000);
    }
    /**
     * Skipped when the title reads 不限次数. Otherwise the lock's remaining count is shown and saved
     * under taskId in remainOpenPrefs, and the task preferences get the value only when it reaches
     * 0. Example: a reply of 2 shows 剩余次数 : 2次 and stores "2"; a reply of 0 also writes "0" to
     * taskPrefs and queues the exhausted display.
     */
    private void updateRemainOpenCount(LockCommResponse response){
    	if(!titleView.getText().toString().equals("不限次数")){
    		SharedPreferences.Editor editor = remainOpenPrefs.edit();
    		SharedPreferences.Editor taskEditor = taskPrefs.edit();
    		byte remainNum = ((LockCommOpenResponse)response).getRemainOpenNum();
    		titleView.setText("剩余次数 : " + remainNum + "次");
    		editor.putString(this.taskId, remainNum + "");
    		if(remainNum == 0){
    			taskEditor.putString(this.taskId, remainNum + "");
    		}
    		taskEditor.commit();
    		editor.commit();
    		if(remainNum == 0){
    			showOpenCountExhausted();
    		}
    	}
	}
	
	/**
	 * On success a TIME reply also shows the lock's own clock, read from the reply, in the title.
	 */
	private void handleSyncTimeResponse(LockCommResponse response){
		LockCommSyncTimeResponse temp = (LockCommSyncTimeResponse)response;
        if (temp.getResultCode() == 0)
        {
        	cmdCipherHex = BitConverter.toHexString(temp.getCmdCipher(), "");
        	showLockTime(temp);
        }
        else
        {
        	errorMessage = wrongCodeTable.get(String.valueOf(temp.getResultCode()));
        	if(temp.getResultCode() == 13 || temp.getResultCode() == 11){
				bleConnector.disconnect();
			}
        	showTimeSyncFail();
        }
	}
	
	private void showLockTime(LockCommResponse response){
		// Formats with the phone's default time zone, as yyyy-MM-dd HH:mm:ss.
		DateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		titleView.setVisibility(View.VISIBLE);
	    titleView.setText("锁内时间 : " + sp.format(((LockCommSyncTimeResponse)response).getLockTime()));
	    showSuccessStatus(R.drawable.btn_shoushichenggong, R.string.time_set_succ, R.color.succtv,R.drawable.icon_yiwancheng, R.drawable.btn_shoushi_dis, R.string.time_set_nor, R.color.distv);
	}
	
	private void showTimeSyncFail(){
		showFailStatus(R.drawable.btn_shoushishibai, R.string.time_set_fail, R.color.failtv, R.drawable.shoushi_btn_selector, R.string.time_set_nor, R.color.nortv);
	}
	
	/**
	 * A DPWD reply is read as the password-sync response and follows the same result-code
	 * handling.
	 */
	private void handleDelPwdResponse(LockCommResponse response){
		LockCommSyncPwdResponse temp = (LockCommSyncPwdResponse)response;
		if (temp.getResultCode() == 0)
        {
        	cmdCipherHex = BitConverter.toHexString(temp.getCmdCipher(), "");
        	showDelPwdSuccess();
        }
        else
        {
        	errorMessage = wrongCodeTable.get(String.valueOf(temp.getResultCode()));
        	if(temp.getResultCode() == 13 || temp.getResultCode() == 11){
				bleConnector.disconnect();
			}
        	showDelPwdFail();
        }
	}
	
	private void showDelPwdSuccess(){
		showSuccessStatus(R.drawable.btn_zuofeimimachenggong, R.string.del_key_succ, R.color.succtv,R.drawable.icon_yiwancheng, R.drawable.btn_zuofeimima_dis, R.string.del_pwd_nor, R.color.distv);
	}
	private void showDelPwdFail(){
		showFailStatus(R.drawable.btn_zuofeimimashibai, R.string.del_pwd_fail, R.color.failtv, R.drawable.zuofeimima_btn_selector, R.string.del_pwd_nor, R.color.nortv);
	}
	
	/**
	 * An EPWD reply is read as the password-sync response as well.
	 */
	private void handleEmptyPwdResponse(LockCommResponse response){
		LockCommSyncPwdResponse temp = (LockCommSyncPwdResponse)response;
		if (temp.getResultCode() == 0)
        {
        	cmdCipherHex = BitConverter.toHexString(temp.getCmdCipher(), "");
        	showEmptyPwdSuccess();
        }
        else
        {
        	errorMessage = wrongCodeTable.get(String.valueOf(temp.getResultCode()));
        	if(temp.getResultCode() == 13 || temp.getResultCode() == 11){
				bleConnector.disconnect();
			}
        	showEmptyPwdFail();
        }
	}
	private void showEmptyPwdSuccess(){
		showSuccessStatus(R.drawable.btn_qingkongmimachenggong, R.string.empty_pwd_succ, R.color.succtv,R.drawable.icon_yiwancheng, R.drawable.btn_qingkongmima_dis, R.string.empty_pwd_nor, R.color.distv);
	}
	private void showEmptyPwdFail(){
		showFailStatus(R.drawable.btn_qingkongmimashibai, R.string.empty_pwd_fail, R.color.failtv, R.drawable.qingkongmima_btn_selector, R.string.empty_pwd_nor, R.color.nortv);
	}
	
	/**
	 * A DKEY reply is read as the PIN-sync response.
	 */
	private void handleDelKeyResponse(LockCommResponse response){
		LockCommSyncPINsResponse temp = (LockCommSyncPINsResponse)response;
		if (temp.getResultCode() == 0)
        {
        	cmdCipherHex = BitConverter.toHexString(temp.getCmdCipher(), "");
        	showDelKeySuccess();
        }
        else
        {
        	errorMessage = wrongCodeTable.get(String.valueOf(temp.getResultCode()));
        	if(temp.getResultCode() == 13 || temp.getResultCode() == 11){
				bleConnector.disconnect();
			}
        	showDelKeyFail();
        }
	}
	private void showDelKeySuccess(){
		showSuccessStatus(R.drawable.btn_zuofeiyaoshichenggong, R.string.del_key_succ, R.color.succtv,R.drawable.icon_yiwancheng, R.drawable.btn_zuofeiyaoshi_dis, R.string.del_key_nor, R.color.distv);
	}
	private void showDelKeyFail(){
		showFailStatus(R.drawable.btn_zuofeiyaoshishibai, R.string.del_key_fail, R.color.failtv, R.drawable.dkey_btn_selector, R.string.del_key_nor, R.color.nortv);
	}
	
	/**
	 * Handles an RSET reply that arrives through BleResultCallback; the reset chain paints its own
	 * final result in doEmptyPwdCmd.
	 */
	private void handleResetResponse(LockCommResponse response){
		LockCommSyncPwdResponse temp = (LockCommSyncPwdResponse)response;
		if (temp.getResultCode() == 0)
        {
        	cmdCipherHex = BitConverter.toHexString(temp.getCmdCipher(), "");
        	showResetSuccess();
        }
        else
        {
        	errorMessage = wrongCodeTable.get(String.valueOf(temp.getResultCode()));
        	if(temp.getResultCode() == 13 || temp.getResultCode() == 11){
				bleConnector.disconnect();
			}
        	showResetFail();
        }
	}
	private void showResetSuccess(){
		showSuccessStatus(R.drawable.btn_chongzhichenggong, R.string.reset_succ, R.color.succtv,R.drawable.icon_yiwancheng, R.drawable.btn_chongzhi_dis, R.string.reset_nor, R.color.distv);
	}
	private void showResetFail(){
		showFailStatus(R.drawable.btn_chongzhishibai, R.string.reset_fail, R.color.failtv, R.drawable.reset_btn_selector, R.string.reset_nor, R.color.nortv);
	}
	
	/**
	 * Paints the success state at once. After 3 s it shows the done icon and the disabled button,
	 * and the visible statusView stops onClick from running the task again. The task is also saved
	 * as 已完成 through SaveData and reported with ret 200, which also starts a log read.
	 */
	private void showSuccessStatus(final int resImgSucc, int resStrSucc, int resColorSucc, final int resImgStatus, final int resImgNor, final int resStrNor, final int resColorNor){    
		imgButton.setBackgroundResource(resImgSucc);
		resultView.setText(resStrSucc); 
    	resultView.setTextColor(context.getResources().getColor(resColorSucc));
    	//3秒后恢复原状
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				statusView.setVisibility(View.VISIBLE);
				statusView.setBackgroundResource(resImgStatus);
	    		imgButton.setBackgroundResource(resImgNor);
				resultView.setText(resStrNor);
		    	resultView.setTextColor(context.getResources().getColor(resColorNor));
			}
		}, 3000);
    	SaveData.saveTaskStatus(context, taskId, "已完成");
    	shuJuHuiChuan("200");
	}
	
	/**
	 * Toasts errorMessage, so callers must set it first. It paints the failure, restores the
	 * clickable state after 3 s without showing statusView, and reports ret 400.
	 */
	private void showFailStatus(final int resImgFail, int resStrFail, int resColorFail, final int resImgNor, final int resStrNor, final int resColorNor){
		showToast(errorMessage);
		imgButton.setBackgroundResource(resImgFail);
		resultView.setText(resStrFail);
      	resultView.setTextColor(context.getResources().getColor(resColorFail));
      	//3秒后恢复原状
      	handler.postDelayed(new Runnable() {
  			@Override
  			public void run() {
  				imgButton.setBackgroundResource(resImgNor);
  				resultView.setText(resStrNor);
  		    	resultView.setTextColor(context.getResources().getColor(resColorNor));
  			}
  		}, 3000);
      	shuJuHuiChuan("400");
	}
    
    /**
     * Shows the failure display for the task's type after a command exception; a type with no
     * display of its own, such as SLOG or BIND, gets none.
     */
    private void handleCommandError(){
    	try {
    		String opType = taskObject.getString("opType");
	    	if(opType.equals("SPWD")){
				showSyncPwdFail();
			}else if(opType.equals("OPEN")){
				showOpenFail();
			}else if(opType.equals("TIME")){
				showTimeSyncFail();
			}else if(opType.equals("DPWD")){
				showDelPwdFail();
			}else if(opType.equals("EPWD")){
				showEmptyPwdFail();
			}else if(opType.equals("DKEY")){
				showDelKeyFail();
			}else if(opType.equals("RSET")){
				showResetFail();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Parameters of the YGetShareKey request. skType is read from MyEntity.SkExType, so
     * queryKeyExchangeType must have run first; mac is converted by MyUtil.changeToMacServer.
     */
    private Map<String,String> buildShareKeyParams(){
    	Map<String,String> params = new HashMap<>();
		params.put("op", "YGetShareKey");
		Log.d("jalsavelUrl",jalsavelUrl);
		params.put("mac", MyUtil.changeToMacServer(mac));
		Map<String,String> userParams = userSession.buildUserParams();
		params.put("userId", userParams.get("userId"));
		params.put("deviceId", userParams.get("deviceId"));
		params.put("token", userParams.get("token"));
		params.put("skType", MyEntity.SkExType + "");
		Log.d("SkExType",params.get("skType"));
		params.put("taskId", taskId);
		// the token is left out of the log
		Map<String,String> loggedParams = new HashMap<>(params);
		loggedParams.remove("token");
		Log.e(logTag, loggedParams.toString());
		return params;
    }
    
    /**
     * Second step of a reset, called on the worker thread. Volley delivers the reply on the main
     * thread, where the key is parsed; the lock exchange then moves to a new worker because it
     * blocks. Every failure here paints the reset failure, which toasts errorMessage and reports
     * ret 400, and that upload clears the spinner when it returns.
     */
    public void getSsKeyFromServer(){
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
	    
	    //1.set request
	    Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponseBody(response);
			}
	        public void handleResponseBody(String response){
	        	// the body carries the shared key, so only its length is logged
	        	Log.d("TAG", "response length " + response.length());
	            try{
	            	JSONObject jsonObject = new JSONObject(response);
	            	int statusCode = jsonObject.getInt("status");
					if (statusCode != 200){
						errorMessage = jsonObject.getString("message");
						showResetFail();
						return ;
					}
					jsonObject = jsonObject.getJSONObject("data");
					shareSheetId = jsonObject.getString("sheetId");
					// The key may arrive wrapped as the text of a one-element JSON array, e.g.
					// ["KEY"] becomes KEY. The first 48 characters of what remains are then
					// skipped before base64 decoding.
					String base64Text = jsonObject.getString("sharedKey").replace("[\"", "").replace("\"]", "");
					sharedKey = MyUtil.decodeBase64(base64Text.substring(48));
					Log.d(logTag, "shared key length " + sharedKey.length);
					ExecutorService executorService = Executors.newSingleThreadExecutor();
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							exchangeShareKey();
						}
					});
	            } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = "接口请求失败，重置失败";
                    showResetFail();
                }
	            
	        }
	        
	    };
	    Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("MyTaskClickListener", volleyError.getMessage(), volleyError);
				errorMessage = "接口请求失败，重置失败";
				showResetFail();
			}
	        
		};
	    StringRequest mRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
	        @Override//set http params by POST
	        protected Map<String, String> getParams() throws AuthFailureError {
	        	return buildShareKeyParams();
	        }
	    };
	    //2.set retry policy
	    int socketTimeout = 10000;
	    // 10 s timeout, zero retries and a backoff of 1.0, so a slow server fails the reset after
	    // a single attempt.
	    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
	    mRequest.setRetryPolicy(policy);
	     
	    //3.add to queue
	    requestQueue.add(mRequest);
	}
    /**
	 * get key exchange type from lock command
	 * @return whether success to get key exchange type
	 */
	private boolean queryKeyExchangeType(){
		// First step of a reset, run on the worker thread as a blocking status read. The reply's
		// exchange type sets the static MyEntity.SkExType to 2 for ECDH and to 1 otherwise;
		// buildShareKeyParams and exchangeShareKey read it later. Any exception from the send or
		// the cast paints the reset failure on the UI thread and returns false.
		boolean result = true;
		try{
			LockCommGetStatus cmd = new LockCommGetStatus();
			LockCommGetStatusResponse resp = (LockCommGetStatusResponse) bleConnector.send(cmd);
			if(resp.getExchangeType() == LockCommGetStatusResponse.KeyExType.ECDH){
				MyEntity.SkExType = 2; //ECDH
			}else{
				MyEntity.SkExType = 1;
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
			errorMessage = "密钥交换方式获取失败";
			Activity act = (Activity) MyTaskClickListener.this.context;
			act.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					showResetFail();
				}
			});
		}
		return result;
	}
	
	//调用锁指令 交换密钥
	private void exchangeShareKey(){
		// Third step, run on a worker thread: sends the shared key with the exchange-type byte and
		// waits for the lock. Status 7 gets its own prompt and ends the reset. Any other non-zero
		// status is toasted from WrongCode, with 13 and 11 also closing the connection, and an
		// exception toasts 通讯超时. None of these paths uploads a result.
		try{
			LockCommExchangeSecurityKey cmd = new LockCommExchangeSecurityKey(
					(byte)MyEntity.SkExType, sharedKey);
			Log.d("MyTaskClick", cmd.toString());
			final LockCommExchangeKeyResponse resp = (LockCommExchangeKeyResponse)bleConnector.send(cmd);
			if (resp.getStatusCode() == 7){
				// 显示提示：请长按重置按钮
				Activity act = (Activity) MyTaskClickListener.this.context;
				act.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						hideLoading();
						showToast("请长按重置按钮后，才能进行重置");
					}
				});
				return;
			}
			if (resp.getStatusCode() != 0){
				Activity act = (Activity) MyTaskClickListener.this.context;
				act.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						hideLoading();
						errorMessage = wrongCodeTable.get(String.valueOf(resp.getStatusCode()));
						if(resp.getStatusCode() == 13 || resp.getStatusCode() == 11){
							bleConnector.disconnect();
						}
						showToast(errorMessage);
					}
				});
				return;
			}
			lockCmdHex = BitConverter.toHexString(resp.getLockCmd(), "");
		}catch(Exception e){
			e.printStackTrace();
			Activity act = (Activity) this.context;
			act.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					hideLoading();
					showToast("通讯超时");
				}
			});
			return;
		}
		// The next server call runs on the handler's thread, not on this worker; the lock's reply
		// is already stored in lockCmdHex.
		handler.sendEmptyMessage(effectShareKeyMsg);
	}
	
	/**
	 * YShareKeyEffect parameters: the sheet issued with the key and the lock's reply hex, plus the
	 * user's token and id.
	 */
	public Map<String, String> getEffectParam(){
		Map<String,String> params = new HashMap<>();
		Map<String,String> userParams = userSession.buildUserParams();
		params.put("op", "YShareKeyEffect");
		params.put("token", userParams.get("token"));
		params.put("userId", userParams.get("userId"));
		params.put("sheetId", shareSheetId + "");
		params.put("retInfo", lockCmdHex);
		return params;
	}
	
	/**
	 * Fourth step: confirms the key exchange with the server. On status 200 it posts emptyPwdMsg
	 * to run the clear-password step. A non-200 status toasts the server's message and ends the
	 * reset without a result upload.
	 */
	public void effectShareKey(){
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
	    //1.set request
	    Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponseBody(response);
			}
			public void handleResponseBody(String response){
	        	Log.d("TAG", response);
	            try{
	            	final JSONObject jsonObject = new JSONObject(response);
	            	final int statusCode = jsonObject.getInt("status");
					if (statusCode != 200){
						Activity act = (Activity) MyTaskClickListener.this.context;
						act.runOnUiThread(new Runnable(){
							@Override
							public void run(){
								try{
									hideLoading();
									CustomToast.showToast(MyTaskClickListener.this.context, jsonObject.getString("message"));
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
						
						return;
					}
					handler.sendEmptyMessage(emptyPwdMsg);
	            } catch (JSONException e) {
	            	hideLoading();
					showToast("服务器返回的密钥生效JSON格式异常");
                    e.printStackTrace();
                }
	            
	        }
	    };
	    Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("TAG", volleyError.getMessage(), volleyError);
				hideLoading();
				CustomToast.showToast(MyTaskClickListener.this.context, "接口请求失败");
			}
		};
	    StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
	        @Override//set http params by POST
	        protected Map<String, String> getParams() throws AuthFailureError {
	        	return getEffectParam();
	        }
	    };
	    int socketTimeout = 10000;
	    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
	    request.setRetryPolicy(policy);
	    //3.add to queue
	    requestQueue.add(request);
	}
	
	/**
	 * Message codes for the handler; the two values only need to differ.
	 */
	final private int effectShareKeyMsg = 1, emptyPwdMsg = 2;
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * this listener. The reset chain posts its server steps here from worker threads.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case effectShareKeyMsg:
				effectShareKey();
				break;
			case emptyPwdMsg:
				doEmptyPwdCmd();
				break;
			}
		}
	};
	
	/**
	 * YClearPwd parameters: the lock mac in server form, the user's ids and token, and taskId.
	 */
	public Map<String, String> getEmptyPwdParam(){
		Map<String,String> params = new HashMap<>();
		params.put("op", "YClearPwd");
		params.put("mac", MyUtil.changeToMacServer(mac));
		Map<String,String> userParams = userSession.buildUserParams();
		params.put("userId", userParams.get("userId"));
		params.put("deviceId", userParams.get("deviceId"));
		params.put("token", userParams.get("token"));
		params.put("taskId", taskId);
		return params;
	}
	
	/**
	 * Last step of a reset: fetches the clear-password command, then on a new worker sends it to
	 * the lock and paints the reset result on the UI thread. On success the reset shows as done
	 * and is reported with ret 200, with emptyPwdSheetId as its sheet.
	 */
	public void doEmptyPwdCmd(){
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
	    //1.set request
	    Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponseBody(response);
			}
			public void handleResponseBody(String response){
	            try{
	            	final JSONObject jsonObject = new JSONObject(response);
	            	int statusCode = jsonObject.getInt("status");
					if (statusCode != 200){
						hideLoading();
						CustomToast.showToast(MyTaskClickListener.this.context, jsonObject.getString("message"));
						return;
					}
					ExecutorService executorService = Executors.newSingleThreadExecutor();
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							final LockCommSyncPwdResponse resp;
							try {
								JSONObject obj = jsonObject.getJSONObject("data");
								// Stored before the lock call so that the result upload can name
								// this sheet.
								emptyPwdSheetId = obj.getString("sheetId");
								// Unwrapped like the shared key: the array brackets and quotes are
								// removed and the first 48 characters skipped before decoding.
								String base64Text = obj.getString("clearPwdCmd").replace("[\"", "").replace("\"]", "");
								clearPwdCmd = MyUtil.decodeBase64(base64Text.substring(48));
								LockCommSyncPwd cmd = new LockCommSyncPwd(clearPwdCmd);
								resp = (LockCommSyncPwdResponse)bleConnector.send(cmd);
								
								Activity act = (Activity)MyTaskClickListener.this.context;
								act.runOnUiThread(new Runnable(){
									@Override
									public void run(){
										if (resp.getResultCode() == 0)
								        {
								        	cmdCipherHex = BitConverter.toHexString(resp.getCmdCipher(), "");
								        	showResetSuccess();
								        }
								        else
								        {
								        	errorMessage = wrongCodeTable.get(String.valueOf(resp.getResultCode()));
								        	if(resp.getResultCode() == 13 || resp.getResultCode() == 11){
												bleConnector.disconnect();
											}
								        	showResetFail();
								        }
									}
								});
							} catch (Exception e) {
								Activity act = (Activity)MyTaskClickListener.this.context;
								act.runOnUiThread(new Runnable(){
									@Override
									public void run(){
										hideLoading();
									}
								});
								e.printStackTrace();
							}
						}
					});
	            } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                    showToast("接口请求失败，重置失败");
                }
	        }
	    };
	    Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("TAG", volleyError.getMessage(), volleyError);
				hideLoading();
				showToast("服务器请求超时");
			}
		};
	    StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
	        @Override//set http params by POST
	        protected Map<String, String> getParams() throws AuthFailureError {
	        	return getEmptyPwdParam();
	        }
	    };
	    int socketTimeout = 10000;
	    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
	    request.setRetryPolicy(policy);
	    //3.add to queue
	    requestQueue.add(request);
	}
    
	/**
	 * Wraps the outcome in the text of a one-element JSON array with opTime, ret, message and
	 * execLockCmdRet, the last one being the run's cipher hex or "" if there is none. If building
	 * the object fails, the text is [].
	 */
	private String buildOpInfo(String ret,String messageInfo){
		JSONArray jsonArray = new JSONArray();
		try {
			BriefDate nowTime = BriefDate.fromNature(Calendar.getInstance().getTime());
			JSONObject opObject = new JSONObject();
			opObject.put("opTime", nowTime.toString());
			opObject.put("ret", ret);
			opObject.put("message", messageInfo);
			opObject.put("execLockCmdRet", cmdCipherHex);
			jsonArray.put(opObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray.toString();
	}
	
	/**
	 * YTaskSuc parameters. sheetId depends on the type: none for OPEN, emptyPwdSheetId for RSET
	 * and the task's own sheetId otherwise. A JSONException stops filling the map at that point,
	 * and the partial map is returned.
	 */
	private Map<String,String> buildTaskSucParams(String ret,String messageInfo){
		Map<String,String> params = new HashMap<>();
		try {
			params.put("op", "YTaskSuc");
    		Map<String,String> userparams = userSession.buildUserParams();
    		params.put("userId", userparams.get("userId"));
    		params.put("token", userparams.get("token"));
    		params.put("code", userparams.get("code"));
    		params.put("taskId", taskId);
    		params.put("number", taskObject.getString("propertyNumber"));
    		if(!taskObject.getString("opType").equals("OPEN")){
    			if(taskObject.getString("opType").equals("RSET")){
    				params.put("sheetId", emptyPwdSheetId);
    			}else{
    				params.put("sheetId", taskObject.getString("sheetId"));
    			}
    		}
    		params.put("opType", taskObject.getString("opType"));
    		params.put("opInfo", buildOpInfo(ret,messageInfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
		/**
		 * Reports a result code, 200 or 400, unless the task is SLOG. A success also starts a
		 * lock-log read from logIdx on a new worker, passing a null taskId.
		 */
		public void shuJuHuiChuan(final String ret){
			try {
				String opType = taskObject.getString("opType");
				if(opType.equals("SLOG")){
					return;
				}
				uploadTaskResult(ret);
				if(ret.equals("200")){
					ExecutorService executorService = Executors.newSingleThreadExecutor();
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							logGetter.getLockLogs(logIdx, null);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Posts YTaskSuc with a 10 s timeout and no retry. Volley asks for the parameters when it
		 * sends, so errorMessage and cmdCipherHex are read at that moment. Both callbacks clear
		 * the spinner. When the server answers non-200 or the request fails, only a ret 200 report
		 * is kept through SaveData.saveHuiChuanShuju; nothing is kept for ret 400.
		 */
		private void uploadTaskResult(final String ret){
		
			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(context);
			}
		    //1.set request
		    Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					handleResponseBody(response);
				}
				public void handleResponseBody(String response){
					hideLoading();
					try {
						JSONObject jsonObject = new JSONObject(response);
						int statusCode = jsonObject.getInt("status");
		                if (statusCode == 200){
		                	Log.d(logTag, "操作结果已回传至服务器");
		                }else{
		                	if(ret.equals("200")){
				    			SaveData.saveHuiChuanShuju(buildTaskSucParams(ret,errorMessage), context);
				    		}
		                }
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    };
		    Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					hideLoading();
					try {
			    		if(ret.equals("200")){
			    			SaveData.saveHuiChuanShuju(buildTaskSucParams(ret,errorMessage), context);
			    		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		    StringRequest mRequest = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener) {
		        @Override//set http params by POST
		        protected Map<String, String> getParams() throws AuthFailureError {
		        	return buildTaskSucParams(ret,errorMessage);
		        }
		    };
		    //2.set retry policy
		    int socketTimeout = 10000;
		    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
		    mRequest.setRetryPolicy(policy);
		     
		    //3.add to queue
		    requestQueue.add(mRequest);
		}

}
