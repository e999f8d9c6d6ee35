/*
 * Shows a door lock's firmware version, battery level, stored-password count and clock offset over
 * Bluetooth, then reads the lock's log records and posts them to the server. Control passes in a
 * chain: a background read of the lock's info, then a server request for the log start index, then
 * a background log read, then an upload. Each link hands off to the next by posting a message code
 * (0, 1, 2) to uiHandler. The activity's fields are shared between these steps. They are written
 * on worker threads during the reads and read back when the upload request builds its parameters.
 */
package com.jalsavel.business.fujinmensuo.lockinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommGetLogList;
import cn.jalsavel.lockprotocol.LockCommGetLogResponse;
import cn.jalsavel.lockprotocol.LockCommGetPower;
import cn.jalsavel.lockprotocol.LockCommGetPowerResponse;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfo;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfoResponse;
import cn.jalsavel.lockprotocol.LockCommGetVer;
import cn.jalsavel.lockprotocol.LockCommGetVerResponse;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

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
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lock traffic runs on throwaway single-thread executors because connector.send blocks; views are
 * only touched through runOnUiThread or uiHandler.
 */
public class LockInfoActivity extends BaseActivity  implements View.OnClickListener{

    RelativeLayout backLayout;

    TextView versionTv;
    TextView powerTv;
    TextView pwdCountTv;
    TextView lockTimeTv;
    TextView timeDiffTv;
    TextView lockMacTv;
    ImageView powerImg;



    SharedPreferences prefs;
    String serverUrl;
    /**
     * Quoted hex strings, one per log record, appended by logCallback and joined into the "logs"
     * upload parameter.
     */
    List<String> logEntries;
    /**
     * Created lazily by readLockInfo and reused by getLockLogs, which is reached only after
     * readLockInfo has succeeded.
     */
    BleLockConnector connector;
    /**
     * Created on the first getLogIdxByMac call and kept for later ones.
     */
    RequestQueue requestQueue;
    String deviceMac;
    LoadingDialog loadingDialog;




    /**
     * Used twice: as the batch size passed to getLogFromOldest and as the entry count at which
     * logCallback starts an upload.
     */
    private final short logBatchSize = 2000;

    /**
     * These fields are filled by getLockLogs and sent by buildUploadParams. If getLockLogs fails
     * before setting them, the upload carries these defaults, e.g. quantity "100" and pwdNum "0".
     */
    private int lockPower = 100;
    private String romVersion = "";
    private String readTime = "";
    private String lockTime = "";
    private int pwdCount = 0;
    long lastLogIdx;
    /**
     * The server's log index as a decimal string. It is set by getLogIdxByMac and parsed with
     * Long.parseLong in getLockLogs.
     */
    String logIdx = "0";
    /**
     * Zero means no total yet; showLogProgress sets it from the first batch and then leaves it
     * alone.
     */
    private int logTotal = 0;
    /**
     * Set in onDestroy and returned to the log reader from every logCallback call.
     */
    private boolean destroyed = false;
    private final int statusNone = 0;
    private final int statusRunning = 1;
    private final int statusDone = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockinfo);
        initViews();
    }

    private void initViews() {
        prefs = getSharedPreferences(MyEntity.UserFile,Context.MODE_PRIVATE);
        serverUrl = prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        logEntries = new ArrayList<String>();
        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        backLayout = (RelativeLayout)findViewById(R.id.backBtn);
        backLayout.setOnClickListener(this);
        ((TextView)findViewById(R.id.titleTv)).setText("锁内信息");
        ((TextView)findViewById(R.id.btnRight)).setVisibility(View.GONE);
        versionTv = (TextView)findViewById(R.id.versionTv);
        powerTv = (TextView)findViewById(R.id.powerTv);
        powerImg = (ImageView) findViewById(R.id.imgPower);
        pwdCountTv = (TextView)findViewById(R.id.pwdCountTv);
        lockTimeTv = (TextView)findViewById(R.id.lockTimeTv);
        timeDiffTv = (TextView)findViewById(R.id.timeDiffTv);
        lockMacTv = (TextView) findViewById(R.id.lockMac);
        // The same MAC drives both the Bluetooth connection and the server parameters, after
        // MyUtil.changeToMacServer converts it.
        deviceMac = getIntent().getStringExtra("deviceMac");
        lockMacTv.setText("锁MAC: " + deviceMac);
        loadingDialog = new LoadingDialog(this, "正在读取锁信息");
        loadingDialog.show();
        // readLockInfo blocks on Bluetooth round trips, so it runs off the main thread while the
        // loading dialog stays up.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                readLockInfo();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.backBtn:
                finish();
                break;

        }
    }

    private void readLockInfo() {
        try {
            final LockCommGetVer cmdGetVer = new LockCommGetVer();
            if(connector==null){
                connector = BleLockConnector.create(this, deviceMac);
            }
            // send blocks until the lock answers or throws, so each field is shown before the next
            // command goes out.
            final LockCommGetVerResponse verResponse = (LockCommGetVerResponse)connector.send(cmdGetVer);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    versionTv.setText("固件版本 : " + verResponse.getRomVerText());
                    versionTv.setVisibility(View.VISIBLE);
                }
            });
            LockCommGetPower cmdGetPower = new LockCommGetPower();
            final LockCommGetPowerResponse powerResponse = (LockCommGetPowerResponse)connector.send(cmdGetPower);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Later checks override earlier ones, so the last matching range picks the
                    // icon. For example, power 35 first sets the 20 icon, then the 50 icon since
                    // 35 > 20, and fails the > 50 test. Power 10 ends on the 20 icon.
                    if(powerResponse.getPower()<10){
                        powerImg.setBackgroundResource(R.drawable.icon_dianliangdi);
                    }
                    if(powerResponse.getPower()>=10){
                        powerImg.setBackgroundResource(R.drawable.icon_dianliang20);
                    }
                    if(powerResponse.getPower()>20){
                        powerImg.setBackgroundResource(R.drawable.icon_dianliang50);
                    }
                    if(powerResponse.getPower()>50){
                        powerImg.setBackgroundResource(R.drawable.icon_dianliang100);
                    }
                    powerTv.setText("电量 : " + powerResponse.getPower() + "%");
                    powerTv.setVisibility(View.VISIBLE);

                }
            });
            LockCommGetPwdInfo cmdGetPwdInfo = new LockCommGetPwdInfo();
            final LockCommGetPwdInfoResponse pwdInfoResponse = (LockCommGetPwdInfoResponse)connector.send(cmdGetPwdInfo);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pwdCountTv.setText("密码数量 : " + pwdInfoResponse.getCurrentAlreadyPwdCount());
                    pwdCountTv.setVisibility(View.VISIBLE);
                }
            });
            // The no-argument constructor is used here; getLockLogs instead passes the phone's
            // current time.
            LockCommSyncTime cmdSynTime = new LockCommSyncTime();
            final LockCommSyncTimeResponse timeResponse = (LockCommSyncTimeResponse)connector.send(cmdSynTime);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lockTimeTv.setText("锁内时间 : " + timeResponse.getLockBriefTime().toString());
                    lockTimeTv.setVisibility(View.VISIBLE);
                    timeDiffTv.setText("手机锁时间差 : " + timeResponse.getDifferenceToLocal() + " (秒)");
                    timeDiffTv.setVisibility(View.VISIBLE);
                }
            });
            // Reached only if all four commands returned, so the server query starts only after a
            // complete Bluetooth read.
            uiHandler.sendEmptyMessage(0);
        }catch (LockTimeoutException te){
            te.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dimissFail("蓝牙连接超时");
                }
            });
        }catch(Exception e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dimissFail("蓝牙通讯异常");
                }
            });
        }

    }

    /**
     * Built with the no-argument Handler constructor during activity construction, so it is bound
     * to the main thread's looper. Messages from worker threads therefore run here on the UI
     * thread. Codes: 0 fetch the log index, 1 read logs, 2 upload.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    getLogIdxByMac();
                    break;
                case 1:
                    // Reading logs talks to the lock and blocks, so it is moved back off the main
                    // thread.
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the logIdx field when the task runs; getLogIdxByMac has set it
                            // just before sending code 1.
                            getLockLogs(logIdx);
                        }
                    });
                    break;
                case 2:
                    loadingDialog.showNewMsg("开始上传日志");
                    uploadLogToServer();
                    break;
            }
        }
    };
    /**
     * Asks the server for the lock's log index. Only a status-200 reply with errCode 0 continues
     * the chain, by sending code 1.
     */
    public void getLogIdxByMac(){
        if (!MyUtil.isNetworkAvailable(this)) {
            loadingDialog.dimissFail("网络未连接");
            return ;
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        Response.Listener<String> okListener = new Response.Listener<String>() {

            public void onResponse(String response) {
                try {

                    Log.d("response",response);

                    JSONObject json = new JSONObject(response);

                    String msg = json.getString("message");

                    int status = json.getInt("status");

                    // Any status other than 200 closes the dialog and shows the server's message.
                    // Status 410 also clears the stored token and opens LoginActivity flagged with
                    // isTokenOverdue.
                    if (status != 200) {

                        CustomToast.showToast(LockInfoActivity.this, msg);
                        loadingDialog.dismiss();
                        if (status == 410) {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("token", "");
                            prefsEditor.commit();
                            Intent intent = new Intent();
                            intent.putExtra("isTokenOverdue", true);
                            intent.setClass(LockInfoActivity.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                        }

                    } else {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray lockList = data.getJSONArray("lockList");
                        // The request names one MAC, so only the first lockList entry is read; an
                        // empty list throws JSONException.
                        JSONObject lockInfo = (JSONObject) lockList.get(0);
                        // errCode is read through toString and parsed, so it works whether the
                        // JSON holds a number or a numeric string.
                        int errcode = Integer
                                .parseInt(lockInfo.get("errCode").toString());
                        if(errcode==0){
                            logIdx = lockInfo.getString("logidx");
                            uiHandler.sendEmptyMessage(1);
                        }else{
                            loadingDialog.dimissFail(lockInfo.getString("errMsg"));
                        }

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    CustomToast.showToast(LockInfoActivity.this, "服务器返回数据格式错误");

                }

            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(LockInfoActivity.this, "请求超时");
                } else {
                    CustomToast.showToast(LockInfoActivity.this, "请求logidx失败");
                }
            }
        };
        StringRequest sr = new StringRequest(Request.Method.POST, serverUrl, okListener,
                errListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildLogIdxParams();
            }

        };

        // 15-second timeout, no retries; backoff multiplier 1.0 has no effect with zero retries.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
        requestQueue.add(sr);
    }

    private Map<String,String> buildLogIdxParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "YQueryNearLock");
        // The server expects a JSON array of MACs even for one lock, so the converted MAC is
        // wrapped as ["…"].
        map.put("mac", "[\"" + MyUtil.changeToMacServer(deviceMac)
                + "\"]");
        Log.d("getLogIdParam",map.toString());
        return map;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed  = true;
        // Sends whatever entries have been collected so far.
        uploadLogToServer();
    }

    /**
     * Progress text shows hasMoreLog() over logTotal. The total is fixed from the first batch: a
     * first batch with logCount 5 and hasMoreLog 120 gives 125. A first batch with logCount 3
     * gives 3.
     */
    private void showLogProgress(final LockCommGetLogResponse response) {
        if (logTotal == 0) {
            if (response != null && response.logCount() != 0) {
                logTotal = response.hasMoreLog() + 5;
            }

            // Overrides the value just set, so a first batch of fewer than five records makes its
            // own count the total.
            if (response.logCount() < 5) {
                logTotal = response.logCount();
            }

        }

        String txt = "#### 日志索引["+response.getLogIndexMin()+"-"+response.getLogIndexMax()+"]";


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the UI thread, so it uses the logTotal value at the time it runs.
                    loadingDialog.showNewMsg("正在读取日志("+response.hasMoreLog() +"/"+logTotal +")");
                }catch (Exception e){
                    loadingDialog.dimissFail("读取异常");
                }

            }
        });
    }
    /**
     * Re-reads version, power, clock and password count so the upload carries fresh values, then
     * streams logs through logCallback. Any failure closes the dialog and still uploads what was
     * collected.
     */
    public void getLockLogs(String logIdx) {
        try{
            // 获得固件版本
            LockCommGetVer cmdGetVer = new LockCommGetVer();
            LockCommGetVerResponse verResponse= (LockCommGetVerResponse) connector.send(cmdGetVer);
            // 获得电量
            LockCommGetPower cmdGetPower = new LockCommGetPower();
            LockCommGetPowerResponse powerResponse = (LockCommGetPowerResponse) connector.send(cmdGetPower);
            // 调校时间
            BriefDate localBriefDate = BriefDate.fromNature(Calendar.getInstance().getTime());
            // Sends the phone's current time, captured once in localBriefDate, which is later
            // reused as readTime.
            LockCommSyncTime cmdSynTime = new LockCommSyncTime(localBriefDate, MyEntity.byteZero);
            LockCommSyncTimeResponse timeResponse= (LockCommSyncTimeResponse) connector.send(cmdSynTime);
            Log.e("time,resultCode",""+(int) timeResponse.getResultCode());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LockCommGetPwdInfo cmdGetPwdInfo = new LockCommGetPwdInfo();
            LockCommGetPwdInfoResponse pwdInfoResponse = (LockCommGetPwdInfoResponse) connector.send(cmdGetPwdInfo);
            // Stored into fields so buildUploadParams can include them in the upload.
            pwdCount = pwdInfoResponse.getCurrentAlreadyPwdCount();
            lockPower = powerResponse.getPower();
            romVersion = verResponse.getRomVerText();
            lockTime  = sdf.format(timeResponse.getLockTime());
            readTime = localBriefDate.toString();
            // The start index comes from MyUtil.getLogIdx, using the server index, MAC and this
            // activity. A non-numeric logIdx makes parseLong throw, which the last catch handles.
            LockCommGetLogList.getLogFromOldest(connector, MyUtil.getLogIdx(Long.parseLong(logIdx), deviceMac, LockInfoActivity.this), logBatchSize, logCallback);
        }catch (LockTimeoutException te){
            te.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loadingDialog!=null){
                        loadingDialog.dimissFail("日志读取失败");
                    }
                    uploadLogToServer();
                }
            });
        }catch(LockException le){
            le.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loadingDialog!=null){
                        loadingDialog.dimissFail("日志读取失败");
                    }
                    uploadLogToServer();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loadingDialog!=null){
                        loadingDialog.dimissFail("日志读取失败");
                    }
                    uploadLogToServer();
                }
            });
        }

    }
    /**
     * Called by getLogFromOldest with each batch. It appends records, triggers an upload on the
     * last batch or once exactly logBatchSize entries are held, and returns the destroyed flag.
     */
    private LockCommGetLogList.IResultCallback logCallback = new LockCommGetLogList.IResultCallback() {
        @Override
        public boolean getLogs(final LockCommGetLogResponse response) {
            showLogProgress(response);
            for (LockCommGetLogResponse.LogRecord logRecord : response.getLogRecord()) {
                lastLogIdx = logRecord.getIdx();
                // Each record becomes a quoted hex string with commas removed, so the list's own
                // ", " separators stay the only commas. Two records give ["0A1B", "FF00"] in
                // buildUploadParams.
                logEntries.add(("\""+BitConverter.toHexString(logRecord.getLogBytes()) + "\"").replace(",", ""));
            }
            // Sends code 2 to post the upload on the UI thread rather than from this worker
            // thread.
            if (response.hasMoreLog() == 0 || logEntries.size()==logBatchSize) {
                uiHandler.sendEmptyMessage(2);
            }
            // False while the activity is alive, true once onDestroy has run.
            return destroyed;
        }
    };
    /**
     * Posts the collected logs and lock info. Success or a server error closes the dialog; network
     * errors only show a toast.
     */
    public void uploadLogToServer() {
        // A new queue per call, unlike getLogIdxByMac, which reuses requestQueue.
        RequestQueue queue = Volley.newRequestQueue(this);
        Response.Listener<String> okListener = new Response.Listener<String>() {

            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    Log.d("uploadLogToServer",json.toString());
                    int status = json.getInt("status");
                    if (status != 200) {
                        if(loadingDialog!=null){
                            loadingDialog.dimissFail(json.getString("message"));
                        }
                    } else {
                        if(loadingDialog!=null){
                            loadingDialog.dimissSuc("日志上传成功");
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if(loadingDialog!=null){
                        loadingDialog.dimissFail("服务器返回数据无法正常解析");
                    }

                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    CustomToast.showToast(LockInfoActivity.this, "请求服务器超时");
                } else {
                    CustomToast.showToast(LockInfoActivity.this, "请求服务器出错");
                }
            }
        };

        StringRequest sr = new StringRequest(Request.Method.POST,serverUrl, okListener,
                errListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildUploadParams();
            }

        };
        // 10-second timeout and no retries.
        sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        queue.add(sr);
    }

    /**
     * Volley calls getParams when it builds the request body, so values are read then, not when
     * uploadLogToServer is called. Missing prefs entries are sent as empty strings.
     */
    private Map<String,String> buildUploadParams() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("op", "YUpLogs");
            map.put("userId", prefs.getString("userId", ""));
            map.put("code", prefs.getString("code", ""));
            map.put("token", prefs.getString("token", ""));
            map.put("mac", MyUtil.changeToMacServer(deviceMac));
            // ArrayList.toString joins the quoted entries inside brackets with ", ", producing
            // text in JSON array form, or [] when nothing was read.
            map.put("logs", logEntries.toString());
            // The battery percentage is sent under the name quantity.
            map.put("quantity", String.valueOf(lockPower));
            map.put("romversion", romVersion);
            map.put("lockTime", lockTime);
            map.put("readTime", readTime);
            map.put("pwdNum", String.valueOf(pwdCount));
            Log.d("logMsg", map.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

}
