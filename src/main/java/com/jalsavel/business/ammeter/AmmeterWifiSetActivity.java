/*
 * Configures an ammeter's Wi-Fi from the phone: the user picks the home network and password, the
 * phone joins the meter's own access point, sends the credentials and a takes-effect command over
 * a TCP socket, then rejoins the home network. onClick starts a run that connectWifi carries out
 * on a worker thread. After a delay, the handler's connect step talks to the device. A failed
 * reply, an exception or the overall timeout posts a retry message that reruns connectWifi until
 * the attempt count runs out. The handler, connCount and configuring are shared between the UI
 * thread and worker threads, and showSetFailure or showSetSuccess end a run and later re-enable
 * the start button.
 */
package com.jalsavel.business.ammeter;

import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;

import com.valteto.MyUtil;
import com.valteto.ammeter.Protocol;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.gateway.MyGwConfig;
import com.jalsavel.business.gateway.WifiAdapter;
import com.jalsavel.business.toast.CustomToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Acts as its own click listener for the back button, the start button and the network name field,
 * and as the item listener for the scanned network list.
 */
public class AmmeterWifiSetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    EditText wifiAccountEdit, wifiPwdEdit,serialEdit;
    ListView wifiListView;
    /**
     * Filled only when the network field opens the list, and the same list is given to the
     * adapter, so onItemClick can index it by the tapped row.
     */
    List<ScanResult> scanResults;
    ImageView configButton,circleImage;
    MyGwConfig gwConfig;

    WifiAdmin wifiAdmin;
    SharedPreferences userPrefs;
    TextView configTextView;
    int state ;
    private final String logTag = "AmmeterWifiSetActivity";
    String ammeterSerial;
    /**
     * Counts retry messages in the current run and is reset to 0 at each start, so a run makes the
     * first attempt plus at most two retries before failing.
     */
    int connCount=0;
    /**
     * True from the start of a run until showSetFailure or showSetSuccess runs; a retry arriving
     * after the last attempt reports failure only while this is still set.
     */
    private boolean configuring=false;
    /**
     * Milliseconds before the retry message scheduled at the start of a run fires; it is removed
     * whenever a retry is sent at once or the run fails.
     */
    private final int setupTimeout=40000;
    private final int retryMessage= 1;
    private final int connectMessage = 2;
    /**
     * Milliseconds between the call to join the device's access point and the opening of the
     * socket, giving the phone time to join it first.
     */
    private final int connectDelay = 10000;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammeter_wifi_set);
        initViews();
    }

    private void initToolbar() {
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout btnback = (RelativeLayout) findViewById(R.id.backBtn);
        TextView titleTv = (TextView) findViewById(R.id.propertyNumber);
        titleTv.setText("设置WIFI");
        btnback.setOnClickListener(this);

        wifiAdmin = new WifiAdmin(this);
        // A scan is started only when Wi-Fi could be switched on, since scanning needs it enabled.
        if (wifiAdmin.OpenWifi()) wifiAdmin.startScan();
    }

    private void initViews() {
        initToolbar();
        userPrefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);

        circleImage = (ImageView) findViewById(R.id.circleImg);
        configTextView = (TextView) findViewById(R.id.configTv);

        // Spaces are stripped because connectWifi appends the serial field's text directly to the
        // access point name prefix.
        ammeterSerial = getIntent().getStringExtra("ammeterSerialId").replace(" ","");
        serialEdit = (EditText) findViewById(R.id.serialEdit);
        serialEdit.setText(ammeterSerial);

        wifiAccountEdit = (EditText) findViewById(R.id.wifiAccountEdit);
        wifiPwdEdit = (EditText) findViewById(R.id.wifiPwdEdit);
        gwConfig = new MyGwConfig(this);
        Map<String,String>map = gwConfig.getWifi();
        wifiAccountEdit.setText(map.get("wifiName"));
        wifiAccountEdit.setOnClickListener(this);
        // Focusing the serial field hides the network list so it no longer covers the form.
        serialEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                wifiListView.setVisibility(View.GONE);
            }
        });

        wifiListView = (ListView) findViewById(R.id.wifiListView);
        wifiListView.setOnItemClickListener(this);

        configButton = (ImageView) findViewById(R.id.configBtn);
        configButton.setOnClickListener(this);

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getSSID wraps names in quotes, hence the replace calls below. When the current network's
        // name contains the stored apName, the saved home network and password are shown instead
        // of that network.
        if(wifiInfo.getSSID().contains(userPrefs.getString("apName",""))){
            Map<String ,String> gwMap = gwConfig.getWifi();
            wifiAccountEdit.setText(gwMap.get("wifiName"));
            wifiPwdEdit.setText(gwMap.get("wifiPwd"));
            Log.d(logTag,"包涵AMMETER_FlAG");
        }else {
            wifiAccountEdit.setText(wifiInfo.getSSID().replace("\"", ""));
            // The password is looked up by the unquoted name, so a network saved earlier is filled
            // in again.
            wifiPwdEdit.setText(gwConfig.getWifiPwd(wifiInfo.getSSID().replace("\"","")));
            Log.d(logTag,"不含 AMMETER_FlAG:"+wifiInfo.getSSID());
        }

        wifiAccountEdit.requestFocus();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backBtn:
                finish();
                break;
            case R.id.configBtn:
                //开始配置
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if(!wifiManager.isWifiEnabled()){CustomToast.showToast(this,"请打开手机wifi");return;}
                if(wifiPwdEdit.getText().toString().isEmpty()){CustomToast.showToast(this,"wifi密码不能为空");return;}
                if(wifiAccountEdit.getText().toString().isEmpty()){CustomToast.showToast(this,"wifi帐号不能为空");return;}
                if(serialEdit.getText().toString().isEmpty()){CustomToast.showToast(this,"电表序列号不能为空");return;}
                if(!wifiAdmin.OpenWifi()){
                    CustomToast.showToast(this,"无法打开手机wifi");
                    return;
                }

                state = 0;
                MyUtil.startAnima(circleImage,this);
                // Removing the listener blocks a second run until showSetFailure or showSetSuccess
                // puts it back after its delay.
                configButton.setOnClickListener(null);
                // The overall timeout is sent as a retry message, so 40000 ms without an outcome
                // counts as a failed attempt and reconnects rather than failing outright.
                handler.sendEmptyMessageDelayed(retryMessage,setupTimeout);
                configuring = true;
                connCount = 0;
                connectWifi();

                break;
            case R.id.wifiAccountEdit:
                // Nothing happens while the list is already shown; otherwise the keyboard is
                // hidden so it does not cover the list of nearby networks.
                if(wifiListView.getVisibility()==View.GONE){
                    //收起键盘
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(wifiAccountEdit.getWindowToken(),0);
                    if(wifiAdmin.OpenWifi()){
                        scanResults = wifiAdmin.getWifiList();
                        WifiAdapter adapter = new WifiAdapter(this, scanResults);
                        wifiListView.setAdapter(adapter);
                        wifiListView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:break;
        }
    }

    /**
     * Created with the default constructor while the activity is built on the UI thread, so
     * handleMessage and its posted runnables run there; the socket work is moved to new
     * single-thread executors.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case connectMessage:
                    Log.d(logTag,"开始连接");
                    // Socket I/O must stay off the UI thread, so each connect step runs on a fresh
                    // executor.
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            Socket deviceSocket = null;
                            try {
                                // The device is reached at a fixed address and port on its own
                                // access point, so this only works after connectWifi has joined
                                // that network (settings ammeter.host/ammeter.port point elsewhere).
                                deviceSocket = new Socket(System.getProperty("ammeter.host", "192.168.4.1"), Integer.getInteger("ammeter.port", 31201));
                                // The name's character count is passed as unpadded hex text: a
                                // 7-character name gives "7" and a 12-character one gives "c".
                                String wifiCmd = Protocol.SetWifiNamePassword(Integer.toHexString(wifiAccountEdit.getText().length()),
                                        wifiAccountEdit.getText().toString(),wifiPwdEdit.getText().toString());
                                sendCommand(wifiCmd, deviceSocket);
                                String responStr = readResponse(deviceSocket);
                                // If this first reply fails the check, the next attempt starts at
                                // once, as for a failed socket below.
                                if (Protocol.CheckReturnCmd(responStr)) {
                                    //发送立即生效命令
                                    String takesEffectImmediately = Protocol.SetTakesEffectImmediately(wifiChannel());
                                    // This second command is sent only after the credentials reply
                                    // passes the check, and it carries the home network's channel
                                    // from wifiChannel.
                                    sendCommand(takesEffectImmediately, deviceSocket);
                                    String cmdResponse = readResponse(deviceSocket);
                                    if (Protocol.CheckReturnCmd(cmdResponse)) {
                                        Log.d(logTag, "立即生效命令成功");
                                        //开始提示连接正确wifi
                                        gwConfig.saveWifi(wifiAccountEdit.getText().toString(),wifiPwdEdit.getText().toString());
                                        Log.d(logTag,"saveWifi():"+wifiAccountEdit.getText().toString());
                                        // Saving first lets connectSavedWifi read the new name and
                                        // password back from gwConfig.
                                        connectSavedWifi();
                                        showSetSuccess();
                                    } else {
                                        Log.d(logTag, "设置失败");
                                        showSetFailure("配置失败，请重试");
                                    }

                                } else {
                                    handler.removeMessages(retryMessage);
                                    handler.sendEmptyMessage(retryMessage);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                handler.removeMessages(retryMessage);
                                Log.d(logTag,"重试一次");
                                handler.sendEmptyMessage(retryMessage);
                            }
                        }
                    });
                    break;
                case retryMessage:
                    //重试
                    connCount++;
                    Log.d(logTag,"connCount : "+connCount);
                    // Trace: a start sets connCount to 0; the first retry makes it 1 and
                    // reconnects, the second makes it 2 and reconnects, and the third makes it 3
                    // and reports failure.
                    if(connCount <= 2)
                        connectWifi();
                    else {
                        // Failure is reported only while a run is still marked as in progress.
                        if(configuring){
                            showSetFailure("配置失败，请重试");
                        }
                    }
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Converts the hex text to raw bytes before writing; an I/O error is only logged, so the
     * caller goes on to read a reply anyway.
     */
    private void sendCommand(String command, Socket socket) {

        try {
            OutputStream outputStream = socket.getOutputStream();
            if (socket.isConnected()) {
                outputStream.write(Protocol.strToHexBytes(command));
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bytes from one read as hex text, or "" when nothing arrives in time or an I/O or
     * interrupt error occurs.
     */
    private String readResponse(Socket socket) {
        try {
            InputStream inputStream = socket.getInputStream();
            // Only one read of at most 104 bytes is kept, so a longer or split reply yields just
            // its first chunk.
            byte[] buffer = new byte[104];
            int recv = inputStream.read(buffer);
            int i = 0;
            // poll a few more times while nothing has been received
            while (recv<=0){
                i++;
                if(i > 6){
                    Log.d(logTag,"超时返回空值");
                    return "";
                }
                Thread.sleep(500);
                recv = inputStream.read(buffer);
            }
            Log.d(logTag, BitConverter.toHexString(Arrays.copyOf(buffer, recv), ""));
            return BitConverter.toHexString(Arrays.copyOf(buffer, recv), "");

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void disconnectWifi() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        // The current network is dropped only while Wi-Fi is on.
        if(wifiManager.isWifiEnabled()){
            wifiManager.disconnect();
            Log.d(logTag,"断开当前wifi");
        }
    }

    /**
     * Joins the access point named apName plus the serial on a worker thread, with a default
     * prefix and password when none is stored, and reuses a saved configuration for that name when
     * one exists.
     */
    private void connectWifi(){
        Log.d(logTag,"尝试设置");
        try {
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        WifiConfiguration conf = wifiAdmin.IsExsits(userPrefs.getString("apName","YTLAPS0001")+serialEdit.getText().toString());
                        if(conf==null) {
                            wifiAdmin.Connect(userPrefs.getString("apName", "YTLAPS0001") + serialEdit.getText().toString(), userPrefs.getString("apPwd", "YTLAPS0001"), WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
                        }else {
                            Log.d(logTag,"not null:"+conf.SSID);
                            wifiAdmin.Connect(conf);
                        }

                        // The connect step is scheduled only when the join call returns normally;
                        // an exception ends the run through showSetFailure instead of retrying.
                        handler.sendEmptyMessageDelayed(connectMessage, connectDelay);
                    } catch (Exception e){
                        e.printStackTrace();
                        showSetFailure("配置失败，请重试");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectSavedWifi() {
        try{
            // Runs on the connect step's worker thread and reuses a stored configuration for the
            // saved name when there is one, otherwise joining with the saved password as WPA.
            WifiConfiguration conf = wifiAdmin.IsExsits(gwConfig.getWifi().get("wifiName"));
            if(conf == null)
                wifiAdmin.Connect(gwConfig.getWifi().get("wifiName"),gwConfig.getWifi().get("wifiPwd"), WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
            else wifiAdmin.Connect(conf);
        }catch (Exception e){
            e.printStackTrace();
            showSetFailure("配置失败，请重试");
        }
    }

    // The home network's channel (2.4 GHz: 1-13) as one hex digit, from the last scan.
    private String wifiChannel() {
        List<ScanResult> list = wifiAdmin.getWifiList();
        if (list != null) for (ScanResult r : list)
            if (r.SSID.equals(wifiAccountEdit.getText().toString())) return Integer.toHexString((r.frequency - 2407) / 5);
        return "0";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        wifiAccountEdit.setText(scanResults.get(position).SSID);
        // Fills the password saved for the tapped network, then hides the list.
        wifiPwdEdit.setText(gwConfig.getWifiPwd(scanResults.get(position).SSID));
        wifiListView.setVisibility(View.GONE);
    }

    /**
     * Callable from worker threads because the UI changes are posted to the UI thread; the button
     * is restored only 3000 ms later so the failure state stays visible.
     */
    private void showSetFailure(final String message){
        // A failure ends this setup: a still-pending timeout must not start another attempt.
        handler.removeMessages(retryMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configuring = false;
                MyUtil.stopAnima(circleImage);
                CustomToast.showToast(AmmeterWifiSetActivity.this,message);
                configButton.setBackgroundResource(R.drawable.btn_shezhishibai_nor);
                configTextView.setText(R.string.wifi_set_fail);
                configTextView.setTextColor(getResources().getColor(R.color.failtv));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        configButton.setOnClickListener(AmmeterWifiSetActivity.this);
                        configButton.setBackgroundResource(R.drawable.gw_peizhi_selector);
                        configTextView.setText(R.string.wifi_set_nor);
                        configTextView.setTextColor(getResources().getColor(R.color.nortv));
                    }
                },3000);
            }
        });
    }

    /**
     * Shows success, then after 1000 ms restores the button and closes this screen along with any
     * add-flow screens still open through their static instance fields.
     */
    private void showSetSuccess(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configuring=false;
                MyUtil.stopAnima(circleImage);
                configButton.setBackgroundResource(R.drawable.btn_shezhichenggong_nor);
                configTextView.setText(R.string.wifi_set_succ);
                configTextView.setTextColor(getResources().getColor(R.color.succtv));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        configButton.setOnClickListener(AmmeterWifiSetActivity.this);
                        configButton.setBackgroundResource(R.drawable.gw_peizhi_selector);
                        configTextView.setText(R.string.wifi_set_nor);
                        configTextView.setTextColor(getResources().getColor(R.color.nortv));
                        //关闭所有添加页面
                        finish();
                        if( CaptureActivity.instance != null)
                            CaptureActivity.instance.finish();
                        if( AmmeterAddActivity.instance != null)
                            AmmeterAddActivity.instance.finish();
                        if( AmmeterAddSuccActivity.instance != null)
                            AmmeterAddSuccActivity.instance.finish();
                        if( AmmeterSearchActivity.instance != null)
                            AmmeterSearchActivity.instance.finish();
                    }
                },1000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timeout, retry or connect step from running after the screen is gone.
        handler.removeMessages(retryMessage);
        handler.removeMessages(connectMessage);
    }
}
