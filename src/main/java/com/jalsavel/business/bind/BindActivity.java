/*
 * Screen that picks a lock's Bluetooth address and starts binding it. On creation it reads the
 * bind request, passed as JSON, and the scanned address from the intent, then starts a Bluetooth
 * LE scan. The scan callback keeps devices whose name contains "ZK:" and posts each new address to
 * uiHandler, the only place the device list changes and the adapter is refreshed. Tapping a row
 * copies its address into the text field. The bind button checks that address and, by the
 * request's bindType, has LockBinder create a task or send a bind request.
 */
package com.jalsavel.business.bind;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valteto.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.property.jalsavel.MyPropertyJalsavel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.macSearchBtn)
    ImageButton macSearchBtn;
    @BindView(R.id.macSearchEt)
    EditText macSearchEt;
    @BindView(R.id.errTv)
    TextView errTv;
    @BindView(R.id.bleDeviceListview)
    ListView bleDeviceListview;
    @BindView(R.id.bindBtn)
    ImageButton bindBtn;
    @BindView(R.id.bindCircle)
    ImageView bindCircle;
    @BindView(R.id.bindTv)
    TextView bindTv;

    /**
     * Built in initData with this activity; used by the bind button.
     */
    private LockBinder bindController;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Backing list of deviceAdapter. Each row is the 17-character device address followed by
     * spaces and a signal label, which is why a row click can cut the address with substring(0,
     * 17).
     */
    private ArrayList<String> deviceList = new ArrayList<String>();
    private final int msgAddDevice = 0;
    private final int msgClearList = 1;
    /**
     * The last address and signal the scan callback saw. Each add message carries its own copy,
     * which uiHandler reads when it adds the row.
     */
    private String lastAddress = "";
    /**
     * Signal strength stored as a positive number, e.g. a reported -67 becomes 67.
     */
    int rssi;
    JSONObject bindInfo;
    private BluetoothAdapter.LeScanCallback scanCallback = new LeScanListener();

    private class LeScanListener implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                lastAddress = device.getAddress();
                BindActivity.this.rssi = Math.abs(rssi);

                String name = device.getName();
                // Devices that advertise no name are ignored.
                if (name == null) {
                    return;
                }

                if (name.contains("ZK:")) {
                    // First duplicate check, made before posting, so devices already listed send
                    // no message.
                    for (int j = 0; j < deviceList.size(); j++) {
                        if (deviceList.get(j).contains(lastAddress)) {
                            return;
                        }
                    }
                    // The list is only changed on uiHandler's thread, where the adapter is
                    // notified. The message carries this device's address and signal.
                    uiHandler.obtainMessage(msgAddDevice, BindActivity.this.rssi, 0, lastAddress).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Created during activity construction, so it runs on the main thread, where the list and
     * adapter may be touched.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case msgAddDevice:

                    String address = (String) msg.obj;
                    int rssi = msg.arg1;
                    // A device seen again before its first message was handled is listed once.
                    for (String row : deviceList) {
                        if (row.contains(address)) {
                            return;
                        }
                    }
                    String str;
                    // Thresholds: above 80 is weak, 51 to 80 medium, 50 or below strong. For
                    // example, 85 gives "-85db(弱)", 65 gives "-65db(中)" and 40 gives "-40db(强)".
                    if (rssi > 80) {
                        str = "-" + rssi + "db(弱)";
                    } else if (rssi > 50) {
                        str = "-" + rssi + "db(中)";
                    } else {
                        str = "-" + rssi + "db(强)";
                    }

                    deviceList.add(address + "               " + str);
                    deviceAdapter.notifyDataSetChanged();
                    break;

                case msgClearList:
                    deviceList.clear();
                    deviceAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_lock);
        ButterKnife.bind(this);
        initData();
    }

    private void initData() {
        initActionBar();
        try {
            // The bind request arrives as a JSON string under "bindObject"; a parse error is only
            // printed.
            bindInfo = new JSONObject(getIntent().getStringExtra("bindObject"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bindController = new LockBinder(this);

        bindBtn.setOnClickListener(this);
        macSearchBtn.setOnClickListener(this);

        // Prefills the address decoded by the scan screen, or an empty string on manual entry.
        macSearchEt.setText(getIntent().getStringExtra("macAddress"));

        // Must run after the click listeners are set, because initDeviceList clicks macSearchBtn
        // to start the first scan.
        initDeviceList();
    }

    private void initDeviceList() {
        try {
            deviceAdapter = new ArrayAdapter<String>(BindActivity.this, android.R.layout.simple_list_item_1, deviceList);
            ListView lstDevice = (ListView) this.findViewById(R.id.bleDeviceListview);
            lstDevice.setAdapter(deviceAdapter);
            lstDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String str = (String) parent.getItemAtPosition(position);
                    // The first 17 characters of a row are the address; the signal label after it
                    // is dropped.
                    macSearchEt.setText(str.substring(0, 17));
                }
            });
            // A programmatic click goes through onClick, so the Bluetooth-enabled check also
            // guards the first scan.
            macSearchBtn.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startScan() {
        try {
            // The clear is queued through uiHandler before scanning starts, so it is handled
            // before any add message from the new scan.
            uiHandler.sendEmptyMessage(msgClearList);

            bluetoothAdapter.startLeScan(scanCallback);

            // The scan stops after 10,000 ms.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            }, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initActionBar() {
        ActionBarUtil.initBindActionBar(getSupportActionBar());
        RelativeLayout backBtn = findViewById(R.id.backBtn);
        TextView propertyNumber = findViewById(R.id.propertyNumber);
        propertyNumber.setText(getIntent().getStringExtra("properytNumber"));
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                BindActivity.this.finish();
                break;

            case R.id.macSearchBtn:
                try {
                    // If Bluetooth is off, MyPropertyJalsavel.checkBleEnable is called and no scan
                    // starts.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        new MyPropertyJalsavel(this).checkBleEnable(this);
                        return;
                    }
                    startScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.bindBtn:
                // An address rejected by MyUtil.checkMacAddress shows the error text and stops
                // before any bind work.
                if (!MyUtil.checkMacAddress(macSearchEt.getText().toString())) {
                    errTv.setVisibility(View.VISIBLE);
                    errTv.setText(R.string.mac_error);
                    return;
                }

                errTv.setVisibility(View.GONE);

                bindController.showLockHint(bindCircle);
                try {
                    // bindType is compared as text with the string form of the MyEntity constants;
                    // any other value does nothing after the hint is shown.
                    if (bindInfo.getString("bindType").equals(String.valueOf(MyEntity.ZHIJIEBANGDING))) {
                        bindController.createTask();
                    } else if (bindInfo.getString("bindType").equals(String.valueOf(MyEntity.NORMALBANGDING))) {
                        bindController.sendBindRequest();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
