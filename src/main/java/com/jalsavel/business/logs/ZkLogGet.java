/*
 * Reads a Bluetooth lock's log records and status, stores them as one upload bundle on the device,
 * and posts every stored bundle to the server, showing progress on an optional task view.
 * getLockLogs sends version, power, time-sync and password-info commands, then starts a batched
 * log read whose callback gathers quoted hex strings into logRecords. Once the lock reports no
 * more logs or the batch is full, the callback saves the bundle and starts the uploads. A failed
 * read saves what was gathered without uploading. Each stored item the server accepts with status
 * 200 is removed from storage, so an item that failed stays for a later upload. The static
 * MyEntity flags isReading, isReady and CanClickFlag are shared with the rest of the app and
 * flipped here.
 */
package com.jalsavel.business.logs;

import android.content.Context;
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
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.manager.SaveData;
import com.jalsavel.business.toast.CustomToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//获取日志并上传给服务器
public class ZkLogGet {
    /**
     * Made once per reader for the lock's mac, and every lock command goes through it. Only the
     * aborted-read path disconnects it here.
     */
    BleLockConnector connector;
    /**
     * Passed to getLogFromOldest as the record count, and the callback also ends the read when
     * logRecords holds exactly this many entries.
     */
    private final short logBatchSize = 2000;
    /**
     * Cleared at the start of each read. Its toString becomes the "logs" parameter, so records
     * like 0A1B and 2C3D are sent as ["0A1B", "2C3D"].
     */
    List<String> logRecords;
    /**
     * Overwritten by each record in turn, so after a batch it holds the last record's index. It is
     * stored per mac along with the bundle.
     */
    long lastLogIdx;
    SharedPreferences userPrefs;
    SharedPreferences logPrefs;
    /**
     * The handler message codes. Failure is shown with a toast and a failure image, and reset
     * stops the busy animation.
     */
    private final int msgShowFailure = 11;
    private final int msgResetTask = 12;
    // taskPage
    ImageView taskAnimaView;
    ImageButton taskImgButton;
    ImageView taskStatusView;
    TextView taskResultView;
    View taskView;
    /**
     * These defaults are sent as they stand if a read fails before its responses arrive; after an
     * earlier read they hold that read's values.
     */
    private int powerLevel = 100;
    private String romVersion = "";
    private String readTime = "";
    private String lockTime = "";
    private int pwdCount = 0;
    /**
     * Replaced only by a non-null argument to getLockLogs, so a later call with null keeps the
     * earlier task.
     */
    String taskId = null;
    String mac;
    String errorMsg = "请求出错";
    Context context;
    String serverUrl;
    /**
     * Called per batch of records. It returns true once reading has finished and false while more
     * records are still wanted.
     */
    private LockCommGetLogList.IResultCallback resultCallback = new LockCommGetLogList.IResultCallback() {
        @Override
        public boolean getLogs(LockCommGetLogResponse rsp) {
            String title = "#### 日志索引[" + rsp.getLogIndexMin() + "-" + rsp.getLogIndexMax() + "]";
            Log.d("logMsg", title + "还剩" + rsp.hasMoreLog() + "条");
            for (LockCommGetLogResponse.LogRecord node : rsp.getLogRecord()) {
                // The loop leaves lastLogIdx at the index of the last record in the batch.
                lastLogIdx = node.getIdx();


                // The quotes make the list's toString read like a JSON array of strings, and any
                // commas in the hex text are dropped.
                String lockLogBytes = "\"" + BitConverter.toHexString(node.getLogBytes()) + "\"";
                lockLogBytes = lockLogBytes.replace(",", "");

                logRecords.add(lockLogBytes);
            }
            // The read stops when the lock says no logs remain or the batch is full, for example
            // at 2000 records.
            if (rsp.hasMoreLog() == 0 || logRecords.size() == logBatchSize) {
                MyEntity.isReading = false;
            }
            // The flag is tested again on its own, so a read ended elsewhere also saves and
            // uploads here.
            if (!MyEntity.isReading) {
                MyEntity.isReady = true;
                //保存日志到本地，上传日志到服务器
                saveLocalLogs();
                uploadLocalLogs();
            }
            return !MyEntity.isReading;
        }
    };
    /**
     * Loaded by uploadLocalLogs. Requests read their parameters from it by index when they are
     * sent, so it must not change until they go out.
     */
    List<Map<String, String>> localLogs;

    /**
     * taskView may be null for a read with no screen. Each UI step checks for that, and serverUrl
     * falls back to MyEntity.jalsavelUrl when none is stored.
     */
    public ZkLogGet(String lockMac, Context context, View taskView) {
        this.mac = lockMac;
        this.context = context;
        connector = BleLockConnector.create(context, lockMac);
        logRecords = new ArrayList<>();
        userPrefs = context.getSharedPreferences(MyEntity.UserFile,
                Context.MODE_PRIVATE);
        logPrefs = context.getSharedPreferences(MyEntity.LogFile,
                Context.MODE_PRIVATE);

        if (taskView != null) {
            this.taskView = taskView;
            taskAnimaView = (ImageView) taskView.findViewById(R.id.taskAnima);
            taskImgButton = (ImageButton) taskView.findViewById(R.id.taskImg);
            taskStatusView = (ImageView) taskView.findViewById(R.id.taskStatus);
            taskResultView = (TextView) taskView.findViewById(R.id.taskResultTv);
        }

        serverUrl = userPrefs.getString("jalsavelUrl",
                MyEntity.jalsavelUrl);
    }

    //重设置任务页
    public void setTaskView(View taskView) {
        // Passing null detaches the screen so later callbacks skip UI work, but the old widget
        // fields are kept.
        this.taskView = taskView;
        if (taskView != null) {
            this.taskView = taskView;
            taskAnimaView = (ImageView) taskView.findViewById(R.id.taskAnima);
            taskImgButton = (ImageButton) taskView.findViewById(R.id.taskImg);
            taskStatusView = (ImageView) taskView.findViewById(R.id.taskStatus);
            taskResultView = (TextView) taskView.findViewById(R.id.taskResultTv);
        }
    }

    //日志存到本地
    private void saveLocalLogs() {
        // Builds the bundle from the current metadata and logRecords. Any failure is only printed,
        // so nothing is stored.
        try {
            Map<String, String> params = buildUploadParams(taskId);
            SaveData.saveLogsToLocal(params, context);
            SaveData.saveLogIdxToLocal(context, lastLogIdx, mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //将本地存的日志通过网络上传到服务器
    private void uploadLocalLogs() {
        // When offline nothing is sent, and the stored bundles wait for the next call.
        if (!MyUtil.isNetworkAvailable(context)) {
            return;
        }
        localLogs = LoadData.loadLocalLogs(context);

        // All stored items are queued at once without waiting for one another, and each response
        // is handled on its own.
        for (int i = 0; i < localLogs.size(); ++i) {
            this.uploadLogItemToServer(i);
            Log.d("logMsg", localLogs.get(i).toString());
        }
    }

    //上传日志成功后清除本地数据: only the stored item that was uploaded
    private void clearLogPrefs(Map<String, String> uploaded) {
        try {
            // An item is matched on mac, readTime and logs, and only the first match is removed.
            // If the stored text cannot be parsed, the rewrite is skipped and storage is left as
            // it was.
            JSONArray stored = new JSONArray(logPrefs.getString("LocalLogs", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject item = stored.getJSONObject(i);
                if (item.optString("mac").equals(uploaded.get("mac")) && item.optString("readTime").equals(uploaded.get("readTime"))
                        && item.optString("logs").equals(uploaded.get("logs"))) {
                    stored.remove(i);
                    break;
                }
            }
            SharedPreferences.Editor logEditor = logPrefs.edit();
            logEditor.putString("LocalLogs", stored.toString());
            logEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("logMsg", "clear log");
    }

    /**
     * A no-argument Handler runs on the looper of the thread that built the reader. The read path
     * uses it to hand UI work to that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgResetTask:
                    resetTaskView();
                    break;
                case msgShowFailure:
                    showUploadFailure();
                    break;
                default:
                    break;
            }
        }
    };

    //获取锁的日志，先查询版本、电量、密码信息并同步时间
    public void getLockLogs(long beforeIdx, String taskId) {
        logRecords.clear();
        if (taskId != null) {
            this.taskId = taskId;
        }
        // isReading stays true until the callback finishes the batch or the read aborts, and
        // isReady is set again at either end.
        MyEntity.isReading = true;
        MyEntity.isReady = false;

        errorMsg = "";
        try {
            //获取锁的固件版本号
            LockCommGetVer cmdGetVer = new LockCommGetVer();
            LockCommGetVerResponse verResponse = (LockCommGetVerResponse) this.connector
                    .send(cmdGetVer);
            //获取锁的电量
            LockCommGetPower cmdGetPower = new LockCommGetPower();
            LockCommGetPowerResponse powerResponse = (LockCommGetPowerResponse) this.connector
                    .send(cmdGetPower);
            //同步时间
            BriefDate now = BriefDate.fromNature(Calendar.getInstance()
                    .getTime());
            // Sets the lock's clock to the phone's current time. The lock time read back from the
            // response is what gets uploaded.
            LockCommSyncTime cmdSynTime = new LockCommSyncTime(now,
                    MyEntity.byteZero);
            LockCommSyncTimeResponse timeResponse = (LockCommSyncTimeResponse) this.connector
                    .send(cmdSynTime);

            Log.e("time,resultCode", timeResponse.getResultCode() + "");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LockCommGetPwdInfo cmdGetPwdInfo = new LockCommGetPwdInfo();
            LockCommGetPwdInfoResponse pwdInfoResponse = (LockCommGetPwdInfoResponse) this.connector
                    .send(cmdGetPwdInfo);
            pwdCount = pwdInfoResponse.getCurrentAlreadyPwdCount();

            powerLevel = powerResponse.getPower();
            romVersion = verResponse.getRomVerText();
            lockTime = sdf.format(timeResponse.getLockTime());
            // readTime is one of the keys clearLogPrefs uses to find this bundle again.
            readTime = now.toString();

            // Gets the log index to start from for this mac, based on beforeIdx.
            short startLogIdx = MyUtil.getLogIdx(beforeIdx, this.mac, context);

            // The save and upload happen in resultCallback, not after this call returns.
            LockCommGetLogList.getLogFromOldest(this.connector, startLogIdx,
                    this.logBatchSize, this.resultCallback);

        } catch (LockTimeoutException te) {
            te.printStackTrace();
            errorMsg = te.getMessage();
            onReadAborted();

        } catch (LockException le) {
            le.printStackTrace();
            errorMsg = le.getMessage();
            onReadAborted();

        } catch (Exception ex) {
            ex.printStackTrace();
            // For any other failure the generic Bluetooth message is shown instead of the
            // exception text.
            errorMsg = "蓝牙通讯异常";
            onReadAborted();
        }
    }

    /**
     * The handler runs its messages in order, so the reset comes before the failure toast. The
     * bundle is saved even if it is partial, but it is not uploaded here.
     */
    private void onReadAborted() {
        MyEntity.isReading = false;
        if (taskView != null) {
            handler.sendEmptyMessage(msgResetTask);
            handler.sendEmptyMessage(msgShowFailure);
        }

        connector.disconnect();

        // 获取日志后保存至本地
        MyEntity.isReady = true;
        this.saveLocalLogs();
    }

    /**
     * idx indexes localLogs. When offline, only a toast is shown and the item stays stored.
     */
    public void uploadLogItemToServer(final int idx) {

        if (!MyUtil.isNetworkAvailable(context)) {
            CustomToast.showToast(context, "不能访问网络了，请确保网络通畅");
            return;
        }

        // Built on first use with the first context passed in.
        if (requestQueue == null) {
            // 创建RequestQueue
            requestQueue = Volley.newRequestQueue(context);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleUploadResponse(response);
            }

            public void handleUploadResponse(String response) {
                try {
                    // Only the response for the last stored item updates the UI. Each item the
                    // server takes is removed from storage, so an item that failed stays for a
                    // later upload.
                    if (idx == localLogs.size() - 1) {
                        Log.d("uploadLogToServer", response);
                        JSONObject jso = new JSONObject(response);
                        int status = jso.getInt("status");
                        if (taskView != null) {
                            // A 200 with a taskId marks the task done; a 200 without one shows
                            // success and then returns to the normal upload button.
                            if (status == 200) {
                                if (taskId != null) {
                                    applySuccessStatus();
                                } else {
                                    applyUnfinishedStatus();
                                }
                                clearLogPrefs(localLogs.get(idx));
                            } else {
                                // Shows the server's own message with the failure state, and the
                                // item stays stored.
                                errorMsg = jso.getString("message");
                                showUploadFailure();
                            }
                            resetTaskView();
                        } else if (status == 200) {
                            clearLogPrefs(localLogs.get(idx));
                        }
                    } else if (new JSONObject(response).getInt("status") == 200) {
                        clearLogPrefs(localLogs.get(idx));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The reply could not be read, so the item is not removed.
                    errorMsg = "服务器返回数据无法正常解析";
                    if (taskView != null) {
                        resetTaskView();
                    }
                }
            }
        };
        // 请求失败回调
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (taskView != null) {
                    resetTaskView();
                }
                // errorMsg is set for a timeout even with no screen, but other errors change it
                // only when a screen is shown.
                if (error instanceof TimeoutError) {
                    errorMsg = "请求超时";
                }
                if (taskView != null) {
                    if (!(error instanceof TimeoutError)) {
                        errorMsg = "请求出错";
                    }
                    showUploadFailure();
                }
            }
        };
        // 以POST的方式，创建基本的请求
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                serverUrl, listener, error) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // The stored map is sent as the form body, with the same keys that
                // buildUploadParams wrote.
                Log.d("日志", localLogs.get(idx).toString());
                return localLogs.get(idx);
            }
        };
        // A 10-second timeout, no retries and a backoff multiplier of 1.0, so each item gets a
        // single attempt per upload run.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Missing preferences are sent as empty strings, and taskId is added only when one is set.
     */
    private Map<String, String> buildUploadParams(String taskId) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("op", "YUpLogs");
            params.put("userId", userPrefs.getString("userId", ""));
            params.put("code", userPrefs.getString("code", ""));
            params.put("token", userPrefs.getString("token", ""));
            if (taskId != null) {
                params.put("taskId", taskId);
            }
            params.put("mac", MyUtil.changeToMacServer(mac));
            params.put("logs", logRecords.toString());
            // "quantity" carries the lock's power level, which defaults to 100.
            params.put("quantity", String.valueOf(powerLevel));
            params.put("romversion", romVersion);
            params.put("lockTime", lockTime);
            params.put("readTime", readTime);
            params.put("pwdNum", String.valueOf(pwdCount));
            Log.d("hhhhhh", params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * After success the button is left in its disabled style with the distv colour.
     */
    private void applySuccessStatus() {
        applyTaskStatus(R.drawable.btn_shangchuanrizhichenggong,
                R.string.log_upload_succ, R.color.succtv,
                R.drawable.icon_yiwancheng,
                R.drawable.btn_shangchuanrizhi_dis, R.string.log_upload_nor,
                R.color.distv);
    }

    /**
     * Same success display, but the button returns to its normal selector so the user can upload
     * again.
     */
    private void applyUnfinishedStatus() {
        applyTaskStatus(R.drawable.btn_shangchuanrizhichenggong,
                R.string.log_upload_succ, R.color.succtv,
                R.drawable.icon_yiwancheng,
                R.drawable.shangchuanrizhi_btn_selector,
                R.string.log_upload_nor, R.color.nortv);
    }

    /**
     * 显示错误结果
     */
    private void showUploadFailure() {
        // Uses the widget fields, so it runs only when a task view is set; each caller checks this
        // first.
        CustomToast.showToast(context, errorMsg);
        applyStatusDelayed(R.drawable.btn_shangchuanrizhishibai,
                R.string.log_upload_fail, R.color.failtv,
                R.drawable.shangchuanrizhi_btn_selector, R.string.log_upload_nor, R.color.nortv);
    }

    /**
     * The first state shows at once. After 3000 ms the status icon appears and the later state
     * replaces it.
     */
    private void applyTaskStatus(int imgId, int textId, int colorId,
                                 final int resultBackground, final int laterImgId,
                                 final int laterTextId, final int laterColorId) {
        taskImgButton.setBackgroundResource(imgId);
        taskResultView.setText(textId);// 设置字
        taskResultView.setTextColor(context.getResources().getColor(colorId));// 设置字体颜色
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                taskStatusView.setVisibility(View.VISIBLE);
                taskStatusView.setBackgroundResource(resultBackground);// 设置背景
                taskImgButton.setBackgroundResource(laterImgId);// 设置背景
                taskResultView.setText(laterTextId);// 设置字
                taskResultView.setTextColor(context.getResources().getColor(
                        laterColorId));// 设置字体颜色
            }
        }, 3000);
        // The task is saved as done right away rather than after the delay. Only the success path
        // reaches this with a taskId.
        if (taskId != null) {
            SaveData.saveTaskStatus(context, taskId, "已完成");
        }
    }

    /**
     * Works like applyTaskStatus but leaves the status icon hidden and saves no task status.
     */
    private void applyStatusDelayed(int imgId, int textId, int colorId,
                                    final int laterImgId, final int laterTextId, final int laterColorId) {
        taskImgButton.setBackgroundResource(imgId);
        taskResultView.setText(textId);// 设置字
        taskResultView.setTextColor(context.getResources().getColor(colorId));// 设置字体颜色
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                taskImgButton.setBackgroundResource(laterImgId);// 设置背景
                taskResultView.setText(laterTextId);// 设置字
                taskResultView.setTextColor(context.getResources().getColor(
                        laterColorId));// 设置字体颜色
            }
        }, 3000);
    }

    private void resetTaskView() {
        // Re-enables clicks for the whole app and stops the busy animation.
        MyEntity.CanClickFlag = true;
        taskAnimaView.setVisibility(View.GONE);
        taskAnimaView.clearAnimation();
    }

    // One queue for the uploads of every reader, kept for the app's life: each task row and lock
    // screen makes its own reader, and an upload may start after its screen has closed.
    static RequestQueue requestQueue;

}
