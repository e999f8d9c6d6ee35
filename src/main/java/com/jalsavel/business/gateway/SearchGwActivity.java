/*
 * Screen that scans for a Bluetooth LE gateway and, on finding one, opens GwConfigActivity with
 * its MAC address. Pressing the search button, which initViews does once at start, checks
 * Bluetooth, detaches the button's listener, starts an animation and scans for up to 15 s. A
 * device named ZKBGW1 ends the scan and opens the config screen; if none is found, the shared
 * Handler reports failure. showError and onResume give the button its listener back, and onDestroy
 * stops the scan and any pending callbacks.
 */
package com.jalsavel.business.gateway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.valteto.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.toast.CustomToast;

public class SearchGwActivity extends BaseActivity implements View.OnClickListener {
    private final String tag = "SearchGwActivity";
    /**
     * Message codes that ResultHandler turns into error toasts.
     */
    private final int searchFailMsg = 1;
    private final int connectFailMsg = 2;
    SharedPreferences prefs;

    TextView displayTv;
    @BindView(R.id.searchBtn)
    ImageView searchBtn;
    @BindView(R.id.circleImg)
    ImageView circleImg;

    SearchGwActivity.ResultHandler handler;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Stays empty until a gateway is found; the scan timeout checks it to decide whether to report
     * failure.
     */
    String macAddress = "";
    public static SearchGwActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gw_search);
        ButterKnife.bind(this);
        initViews();
        instance = this;
    }

    private void initViews() {
        displayTv = (TextView) (findViewById(R.id.displayTv));
        displayTv.setOnClickListener(this);
        prefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
        ButterKnife.bind(this);
        ActionBarUtil.initTaskActionBar(getSupportActionBar());
        ((TextView) findViewById(R.id.titleTv)).setText(R.string.search_gw);
        ((RelativeLayout) findViewById(R.id.backBtn)).setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        handler = new SearchGwActivity.ResultHandler();
        // Starts the first search as soon as the screen opens.
        searchBtn.performClick();
    }

    private void startScan() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.startLeScan(scanCallback);
        // After 15 s the scan is always stopped, but failure is reported only if no gateway
        // address was recorded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(scanCallback);
                if (macAddress.equals(""))
                    handler.sendEmptyMessage(searchFailMsg);
            }
        }, 15000);
    }

    private void showError(String msg) {
        CustomToast.showToast(this,msg);
        MyUtil.stopAnima(circleImg);
        searchBtn.setBackgroundResource(R.drawable.btn_sousuoshibai_nor);
        // The button is re-enabled only after 3 s, so the failure image stays visible and taps
        // during that time are ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchBtn.setOnClickListener(SearchGwActivity.this);
                searchBtn.setBackgroundResource(R.drawable.search_gw_selector);
            }
        }, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the config screen resets the button image and listener, which the
        // successful scan path never restores.
        searchBtn.setBackgroundResource(R.drawable.search_gw_selector);
        searchBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchBtn:
                // If the Bluetooth check fails, no scan starts and the listener stays attached.
                if (!MyUtil.bleCheck(this)) {
                    MyUtil.stopAnima(circleImg);
                    return;
                }
                macAddress = "";
                // Removing the listener blocks overlapping scans until showError or onResume
                // attaches it again.
                searchBtn.setOnClickListener(null);
                MyUtil.startAnima(circleImg, this);
                startScan();
                break;
            case R.id.displayTv:
                // A missing or empty deviceName shows a prompt instead of opening the results
                // screen; MyGwConfig.getLockParam writes this key.
                if(prefs.getString("deviceName","").equals("")) {
                    CustomToast.showToast(this, "请先配置网关");
                }else{
                    startActivity(new Intent(this, ChakanPeizhiJieguoActivity.class));
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;
            case R.id.backBtn:
                // After finish, control falls through to the empty default.
                finish();
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyUtil.stopAnima(circleImg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still running ends with the screen, so a later match opens nothing and the 15 s
        // timeout reports nothing.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Created on the main thread in initViews, so failures sent from the scan callback or from the
     * timeout are shown on the main thread.
     */
    class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case searchFailMsg:
                   showError("请检查是否满足设置条件");
                    break;
                case connectFailMsg:
                    showError("连接失败");
                    break;
                default:
                    break;
            }
        }
    }

    private class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices that advertise no name are ignored.
            if (device.getName() != null) {
                try {
                    if (device.getName().equals("ZKBGW1")) {
                        Log.d(tag, device.getAddress() + "-??-" + device.getName());
                        // Recording the address before stopping the scan keeps the pending timeout
                        // from reporting failure.
                        macAddress = device.getAddress();
                        bluetoothAdapter.stopLeScan(scanCallback);

                        Intent intent = new Intent();
                        intent.putExtra("macAddress", macAddress);
                        intent.setClass(SearchGwActivity.this, GwConfigActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                    }
                } catch (LockTimeoutException e) {
                    // Any exception while handling a match is reported as a connection failure
                    // through the handler.
                    e.printStackTrace();
                    handler.sendEmptyMessage(connectFailMsg);
                } catch (LockException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(connectFailMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(connectFailMsg);
                }
            }
        }
    }

    /**
     * One callback instance is passed to both startLeScan and stopLeScan, because stopping needs
     * the same object that started the scan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new SearchGwActivity.LeScanCallbackImpl();
}
