/*
 * Configures a gateway's WiFi over Bluetooth LE and shows the progress of that run. Pressing
 * configBtn checks the inputs and starts a 40 second timeout and a once-per-second progress
 * counter. It then either scans for a gateway by name or, if the connector is already connected,
 * goes straight to setGwWifi, which sends the name query, the WiFi profile and a reboot command on
 * a background thread. Each result comes back as a message to StateHandler, which makes every
 * later UI change: after the reboot it disconnects and either scans the gateway's advertisements
 * for its network state or reports success directly. Success, failure and timeout all end in
 * onConfigSuccess or onConfigFinished, which stop the timer, the status scan and the animation.
 */
package com.jalsavel.business.gateway;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalsavel.lockprotocol.BLEAdGwData;
import cn.jalsavel.lockprotocol.GateWayConnector;
import cn.jalsavel.lockprotocol.LockCommGetGwDeviceName;
import cn.jalsavel.lockprotocol.LockCommGetGwDeviceNameResponse;
import cn.jalsavel.lockprotocol.LockCommGetGwNetStateResponse;
import cn.jalsavel.lockprotocol.LockCommReBootGateWayResponse;
import cn.jalsavel.lockprotocol.LockCommReBootGateway;
import cn.jalsavel.lockprotocol.LockCommSetProfileForWifi;
import cn.jalsavel.lockprotocol.LockCommSetProfileForWifiResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.valteto.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class GwConfigActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    @BindView(R.id.wifiPzBtn)
    ImageView wifiPzBtn;

    @BindView(R.id.pzCsBtn)
    ImageView pzCsBtn;

    @BindView(R.id.wifiPzRel)
    RelativeLayout wifiPzRel;

    @BindView(R.id.pzCsRel)
    RelativeLayout pzCsRel;

    @BindView(R.id.gwConfig)
    RelativeLayout gwConfig;

    @BindView(R.id.accountEt)
    EditText accountEt;

    @BindView(R.id.pwdEt)
    EditText pwdEt;

    @BindView(R.id.configBtn)
    ImageView configBtn;

    @BindView(R.id.circleImg)
    ImageView circleImg;

    TextView titleText;

    /**
     * Starts as the intent's macAddress extra. startGatewayScan clears it and the name scan
     * refills it, and the advertisement scan only accepts a device whose address equals it.
     */
    String macAddress;

    /**
     * Loaded from the saved user preferences, replaced in setGwWifi with the name the gateway
     * reports, and passed to every lock list query.
     */
    String deviceName;

    TextView processNumText;

    TextView processText;

    RelativeLayout processNumRel;

    BluetoothAdapter bluetoothAdapter;

    private WifiManager wifiManager;

    List<ScanResult> scanResults;

    MyGwConfig configHelper;

    MyListView lockListView;

    ListView wifiList;

    WrongCode wrongCodes;

    /**
     * Percentage shown in processNumText: reset to 0 for each run, raised by one on every tick,
     * and lifted to at least 40 once the profile and reboot succeed.
     */
    private int progress;

    /**
     * Written by the background thread and the scan callbacks before they send a message, then
     * read by StateHandler and onConfigFinished to choose what the user sees; an empty value ends
     * as the generic failure toast.
     */
    String errorMessage = "";

    /**
     * Also acts as a guard: while it is non-null no further dialog opens, so each run shows at
     * most one; configBtn resets it to null.
     */
    AlertDialog.Builder dialogBuilder;

    GateWayConnector connector;

    /**
     * Assumed true at the start of each run; setGwWifi clears it when the gateway reports an empty
     * ROM version, which skips the advertisement check after the reboot.
     */
    boolean newFirmware = true;

    private final int msgShowError = 0;
    private final int msgWifiSet = 0x1;
    private final int msgConfigDone = 0x10;
    private final int msgRecheckStatus = 0x12;
    private final int msgTimeout=0x13;
    private final int msgSpare=0x14;
    /**
     * Limit of 40 000 ms for a whole run; if no success arrives first, msgTimeout ends the run
     * through onConfigFinished.
     */
    private final int configTimeoutMs=1000*40;
    private final int msgProgressTick=0x16;

    StateHandler stateHandler;
    /**
     * Created on the UI thread in initViews, so its messages run there; the background sender and
     * the scan callbacks only send messages and leave every view change to this class.
     */
    class StateHandler extends Handler

    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what){
                case msgShowError:
                {
                    // Errors and timeouts end the same way, and the text shown depends on
                    // errorMessage at that moment. For example, a timeout after the advertisement
                    // scan saw WIFI_CONNECT_FAIL shows the failed-network dialog rather than a
                    // toast.
                    onConfigFinished(errorMessage);
                    break;
                }
                case msgTimeout:{
                    onConfigFinished(errorMessage);
                    break;
                }
                case msgProgressTick:{
                    // Re-posts itself every second until onConfigSuccess or onConfigFinished
                    // removes it, so progress counts seconds and has reached about 40 when the 40
                    // s timeout fires.
                    progress++;
                    processNumText.setText(progress + "%");
                    stateHandler.sendEmptyMessageDelayed(msgProgressTick, 1000);
                    break;
                }
                case msgWifiSet:
                {
                    Log.d("协议", "GW_SET_SUCC");

                    // Jumps the bar ahead without letting it go backwards: a reboot confirmed at
                    // 12% shows 40%, while one confirmed at 45% stays at 45%.
                    if (progress < 40)
                    {
                        progress = 40;
                    }

                    processNumText.setText(progress + "%");
                    processText.setText("正在重启网关");
                    // The Bluetooth link is closed because the gateway reboots; from here on its
                    // state is read only from its advertisements.
                    connector.disconnect();

                    // Old firmware, detected in setGwWifi, is treated as configured three seconds
                    // after the reboot, with no status scan.
                    if (newFirmware)
                    {
                        // Waits 30 s before scanning on releases before Lollipop and 3 s on later
                        // ones; either wait counts against the same 40 s timeout.
                        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                            stateHandler.sendEmptyMessageDelayed(msgRecheckStatus, 30000);
                        }else{
                            stateHandler.sendEmptyMessageDelayed(msgRecheckStatus, 3000);
                        }

                    }
                    else
                    {
                        stateHandler.sendEmptyMessageDelayed(msgConfigDone, 3000);
                    }
                    break;
                }
                case msgRecheckStatus:
                {
                    processText.setText("正在查询网关连接状态");
                    // Set in initViews and startGatewayScan; null only if no adapter was found.
                    if(bluetoothAdapter==null)
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // The scan keeps running until onConfigSuccess or onConfigFinished stops it;
                    // adScanCallback decides the outcome from what it sees.
                    bluetoothAdapter.startLeScan(adScanCallback);
                    break;
                }
                case msgConfigDone:
                {
                    onConfigSuccess();
                    break;
                }
            }
        }
    }

    /** 按设备名搜索可配置的网关 */
    private BluetoothAdapter.LeScanCallback nameScanCallback=new NameScanCallback();
    /**
     * Stops the name scan at the first device named exactly "ZKBGW1", records its address and
     * starts the WiFi setup; devices without a name are skipped.
     */
    private class NameScanCallback implements BluetoothAdapter.LeScanCallback{
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes)
        {
            String deviceName=bluetoothDevice.getName();
            if(deviceName!=null) {
                if (deviceName.equals("ZKBGW1")) {
                    bluetoothAdapter.stopLeScan(nameScanCallback);
                    macAddress = bluetoothDevice.getAddress();
                    setGwWifi();
                }
            }
        }
    }

    private BluetoothAdapter.LeScanCallback adScanCallback=new AdScanCallback();
    /**
     * Reads only the gateway whose address matches macAddress. Failure states just record
     * errorMessage and scanning continues, so a later success can still win; if none comes, the 40
     * s timeout shows the recorded failure. SERVER_CONNECT_SUCC is the only state that ends the
     * run, through msgConfigDone.
     */
    private class AdScanCallback implements BluetoothAdapter.LeScanCallback{
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes)
        {
            //根据网关广播中的联网状态判断配置结果
            if (bluetoothDevice.getAddress().equals(macAddress))
            {
                BLEAdGwData gwData = BLEAdGwData.parse(bluetoothDevice.getAddress(), bytes);
                if (gwData.getNetState() == LockCommGetGwNetStateResponse.WifiStatusEnum.WIFI_CONNECT_FAIL
                        || gwData.getNetState() == LockCommGetGwNetStateResponse.WifiStatusEnum.WIFI_NOT_SET)
                {
                    Log.d("广播", "联网失败");
                    errorMessage = "联网失败";
                }
                else if (gwData.getNetState() == LockCommGetGwNetStateResponse.WifiStatusEnum.SERVER_CONNECT_FAIL)
                {
                    Log.d("广播", "配置失败");
                    errorMessage = "配置失败";
                }
                else if (gwData.getNetState() == LockCommGetGwNetStateResponse.WifiStatusEnum.SERVER_CONNECT_SUCC)
                {
                    errorMessage = "配置成功";
                    bluetoothAdapter.stopLeScan(nameScanCallback);
                    stateHandler.sendEmptyMessage(msgConfigDone);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gw_config);
        ButterKnife.bind(this);
        initViews();
    }

    /**初始化页面*/
    private void initViews(){
        // Runs once from onCreate, and the order matters: connector needs macAddress from the
        // intent, and configHelper needs the connector, circleImg and lockListView.
        SharedPreferences sharedPreferences=getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        deviceName=sharedPreferences.getString("deviceName", "");
        processNumText = (TextView) findViewById(R.id.processNum);
        processText = (TextView) findViewById(R.id.processText);
        processNumRel = (RelativeLayout) findViewById(R.id.processNumRel);
        wrongCodes=new WrongCode();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ButterKnife.bind(this);
        ActionBarUtil.initTaskActionBar(getSupportActionBar());
        titleText = (TextView) findViewById(R.id.titleTv);
        macAddress = getIntent().getStringExtra("macAddress");
        titleText.setText("网关");
        RelativeLayout backBtn=(RelativeLayout)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        wifiPzBtn.setOnClickListener(this);
        pzCsBtn.setOnClickListener(this);
        gwConfig.setOnClickListener(this);
        accountEt.setOnClickListener(this);
        configBtn.setOnClickListener(this);
        // The handler exists before any click can start a run, since onClick posts to it.
        stateHandler = new StateHandler();

        lockListView = (MyListView) findViewById(R.id.listView);
        setupRefresh();

        //wifi
        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        wifiList=(ListView) findViewById(R.id.wifiList);
        wifiList.setOnItemClickListener(this);

        // Only warns when the last WiFi scan list is empty; the list is read again each time the
        // account field is clicked.
        scanResults = wifiManager.getScanResults();
        if(scanResults==null || scanResults.size()==0)
            Toast.makeText(this,"请打开WiFi！",Toast.LENGTH_LONG).show();

        // Set here too, because an already connected connector skips startGatewayScan, and
        // onConfigSuccess and onConfigFinished stop the status scan through this field.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connector=GateWayConnector.create(this,macAddress);
        configHelper=new MyGwConfig(this, macAddress, circleImg, lockListView, connector);

        // Pre-fills the fields from the WiFi values that configHelper stores, which saveWifi
        // updates after a successful run.
        Map<String, String> map=configHelper.getWifi();
        accountEt.setText(map.get("wifiName"));
        pwdEt.setText(map.get("wifiPwd"));
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backBtn:
                finish();
                break;
            case R.id.wifiPzBtn:
                wifiPzBtn.setBackgroundResource(R.drawable.btn_wifipeizhi_pre);
                pzCsBtn.setBackgroundResource(R.drawable.ceshi_peizhi_selector);
                pzCsRel.setVisibility(View.GONE);
                wifiPzRel.setVisibility(View.VISIBLE);
                break;
            // Switching to the test tab queries the lock list for the current deviceName, which
            // setGwWifi may already have replaced with the gateway's reported name.
            case R.id.pzCsBtn:
                configHelper.queryLockList(deviceName);
                wifiPzBtn.setBackgroundResource(R.drawable.wifi_peizhi_selector);
                pzCsBtn.setBackgroundResource(R.drawable.btn_peizhicishi_pre);
                pzCsRel.setVisibility(View.VISIBLE);
                wifiPzRel.setVisibility(View.GONE);
                break;
            case R.id.gwConfig:
                wifiList.setVisibility(View.GONE);
                break;
            case R.id.accountEt:
                // Acts only while the list is hidden: it hides the keyboard and shows the current
                // scan results, and clicking gwConfig or picking an item hides the list again.
                if(wifiList.getVisibility()==View.GONE){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(accountEt.getWindowToken(), 0);

                    scanResults = wifiManager.getScanResults();
                    if(scanResults==null || scanResults.size()==0){
                        Toast.makeText(this,"请打开WiFi！",Toast.LENGTH_LONG).show();
                    }else{
                        wifiList.setAdapter(new WifiAdapter(this, scanResults));
                        wifiList.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.configBtn:
                // Resetting these three fields starts a fresh run: progress from 0, dialogs
                // allowed again, and the firmware assumed new until setGwWifi finds otherwise.
                progress=0;
                dialogBuilder = null;
                newFirmware = true;
                // Any failed check returns before the timer, counter or scan starts, so the button
                // stays usable.
                if(!MyUtil.bleCheck(this))return;
                if(!configHelper.wifiAccountCheck(accountEt))return;
                if(!configHelper.wifiPwdCheck(pwdEt))return;

                MyUtil.startAnima(circleImg, this);
                // Removing the listener stops a second tap from starting a parallel run;
                // onConfigFinished restores it three seconds after a failure.
                configBtn.setOnClickListener(null);
                stateHandler.sendEmptyMessageDelayed(msgTimeout, configTimeoutMs);

                processNumRel.setVisibility(View.VISIBLE);
                configBtn.setVisibility(View.GONE);
                processNumText.setText("0%");
                stateHandler.sendEmptyMessageDelayed(msgProgressTick, 1000);
                processText.setText("正在设置wifi");
                // A connected connector already reaches the gateway, so the name scan is skipped
                // and macAddress keeps its intent value.
                if(!connector.isConnected()){
                    Log.d("ZkBleLockConnector-广播", "断开状态");
                    startGatewayScan();
                }else{
                    Log.d("ZkBleLockConnector-广播", "已连接上");
                    setGwWifi();
                }
                break;
        }
    }

    /**wifi列表的item监听*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes scanResults, the same list given to the adapter on the last account
        // click; the password comes from the one configHelper holds for that SSID.
        accountEt.setText(scanResults.get(position).SSID);
        pwdEt.setText(configHelper.getWifiPwd(scanResults.get(position).SSID));
        wifiList.setVisibility(View.GONE);
    }


    /**通过蓝牙搜索广播,获取网关的macAddress */
    private void startGatewayScan()
    {
        // Clearing macAddress lets the check after 15 s tell whether the name scan found a
        // gateway.
        macAddress = "";
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.startLeScan(nameScanCallback);
        // After 15 s the scan is stopped in any case. An empty address then ends the run with an
        // error; a found address has already started setGwWifi.
        stateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(nameScanCallback);
                if(macAddress.equals("")){
                    errorMessage="请检查网关是否处于可被配置状态";
                    stateHandler.sendEmptyMessage(msgShowError);
                }
            }
        }, 15000);
    }

    /**配置成功*/
    private void showSuccessDialog(String title,String content)
    {
        // Returns without showing anything if a dialog was already shown in this run.
        if (dialogBuilder != null)
        {
            return;
        }
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(content);
        dialogBuilder.setPositiveButton("查看", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The view button switches to the test tab by clicking its button, which also
                // reloads the lock list.
                pzCsBtn.performClick();
            }
        });
        dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**配置失败提示*/
    private void showFailDialog(String title,String content)
    {
        if (dialogBuilder != null)
        {
            return;
        }
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(content);
        dialogBuilder.setPositiveButton("知道了", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**配置成功*/
    private void onConfigSuccess(){
        // Stops the ticks, the status scan and the timeout so none of them can end the run a
        // second time, saves the WiFi credentials that worked, and puts the gateway's name in the
        // title.
        processNumText.setText("100%");
        processText.setText("");
        stateHandler.removeMessages(msgProgressTick);
        bluetoothAdapter.stopLeScan(adScanCallback);
        stateHandler.removeMessages(msgTimeout);
        titleText.setText("网关(" + deviceName + ")");
        MyUtil.stopAnima(circleImg);
        configHelper.saveWifi(accountEt.getText().toString(), pwdEt.getText().toString());
        showSuccessDialog("配置成功", "请查看网关上报的门锁");
    }

    /**
     * 配置失败或者超时
     * @param msg 提示信息，为空时提示“配置失败”
     */
    private void onConfigFinished(String msg){
        // Shows the start button again at once, but leaves its listener off for 3 s behind the
        // failure image; after that the normal image and the listener come back.
        configBtn.setVisibility(View.VISIBLE);
        processNumRel.setVisibility(View.GONE);
        processText.setText("");
        stateHandler.removeMessages(msgProgressTick);
        bluetoothAdapter.stopLeScan(adScanCallback);
        stateHandler.removeMessages(msgTimeout);
        MyUtil.stopAnima(circleImg);
        configBtn.setBackgroundResource(R.drawable.btn_shezhishibai_nor);
        stateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configBtn.setOnClickListener(GwConfigActivity.this);
                configBtn.setBackgroundResource(R.drawable.gw_peizhi_selector);
            }
        }, 3000);
        // Two errorMessage values set by the advertisement scan get a dialog with a hint. Any
        // other message, including those from setGwWifi, becomes a toast, and an empty one is
        // shown as "配置失败".
        if(errorMessage.equals("配置失败"))
        {
            showFailDialog(errorMessage, "网关无法连接到服务器");
        }
        else if (errorMessage.equals("联网失败"))
        {
            showFailDialog(errorMessage, "请检查wifi账号或密码是否正确");
        }
        else
        {
            CustomToast.showToast(this, msg.equals("") ? "配置失败" : msg);
        }
    }

    /**下拉更新门锁块*/
    private void setupRefresh() {
        lockListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs the query on a background task and only prints any exception it throws.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            configHelper.queryLockList(deviceName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    public void setGwWifi(){
        // Runs on a new single-thread executor so the blocking sends stay off the UI thread;
        // results go back only as handler messages.
        Executors.newSingleThreadExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The three sends run in a fixed order: name query, then WiFi profile, then
                // reboot; each waits for its response before the next is built.
                try
                {
                    LockCommGetGwDeviceName cmdGetDeviceName=new LockCommGetGwDeviceName();
                    LockCommGetGwDeviceNameResponse rspGetDeviceName= (LockCommGetGwDeviceNameResponse) connector.send(cmdGetDeviceName);
                    // An empty ROM version text marks an older gateway.
                    if(rspGetDeviceName.getRomVerText().equals("")){
                        newFirmware=false;
                        Log.d("广播", "旧版本网关");
                    }
                    //获取网关的设备名，并赋值给deviceName
                    deviceName= MyUtil.changeToMacServer(rspGetDeviceName.getDeviceNameText()).toUpperCase();

                    // Sends the current field texts as the WiFi name and password, with 0 as the
                    // last argument.
                    LockCommSetProfileForWifi cmdSetWifi=new LockCommSetProfileForWifi(accountEt.getText().toString(), pwdEt.getText().toString(), (byte)0);
                    LockCommSetProfileForWifiResponse response=(LockCommSetProfileForWifiResponse)connector.send(cmdSetWifi);

                    // Result code 0 counts as success, and the reboot is sent only after the
                    // profile is accepted. Any other code is looked up in wrongCodes by its
                    // decimal string (code 3 looks up "3") and becomes errorMessage.
                    if(response.getResultCode()==(byte)0){
                        LockCommReBootGateway cmdReboot=new LockCommReBootGateway();
                        LockCommReBootGateWayResponse rspReboot=(LockCommReBootGateWayResponse) connector.send(cmdReboot);
                        if(rspReboot.getResultCode()==0){
                            stateHandler.sendEmptyMessage(msgWifiSet);
                        }
                        else {
                            errorMessage = wrongCodes.get(String.valueOf(rspReboot.getResultCode()));
                            stateHandler.sendEmptyMessage(msgShowError);
                        }
                    }else {
                        errorMessage = wrongCodes.get(String.valueOf(response.getResultCode()));
                        stateHandler.sendEmptyMessage(msgShowError);
                    }
                }
                catch (LockTimeoutException e)
                {
                    // Caught ahead of the LockException handler so a timeout gets its own message;
                    // any other exception falls through to the generic one below.
                    e.printStackTrace();
                    errorMessage="连接超时，请重试.";
                    stateHandler.sendEmptyMessage(msgShowError);
                }
                catch (LockException e)
                {
                    e.printStackTrace();
                    errorMessage="蓝牙通讯异常，请重试.";
                    stateHandler.sendEmptyMessage(msgShowError);
                }
                catch (Exception e){
                    e.printStackTrace();
                    errorMessage="设置失败，请重试.";
                    stateHandler.sendEmptyMessage(msgShowError);
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the gateway link when the screen is destroyed.
        connector.disconnect();
    }
}
