/*
 * Scans for Bluetooth LE devices whose name contains "ZK:", lists each name once with its signal
 * strength, and opens the lock screen on tap. Each scan first clears the list, then runs for 10
 * seconds before stopping and ending the pull-to-refresh. A scan starts on creation and again on
 * every refresh. The scan callback only filters devices and posts messages, and the handler
 * applies every list change and adapter notification. deviceList is the same instance held by the
 * adapter and the click listener.
 */
package com.jalsavel.business.fujinmensuo.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valteto.MyUtil;
import com.pgyersdk.javabean.AppBean;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceListActivity extends BaseActivity implements View.OnClickListener {



    RelativeLayout backButton;


    public static AppBean appBean;
    private BluetoothAdapter bluetoothAdapter;

    private final String logTag=DeviceListActivity.class.getSimpleName();

    private MyListView listView;




    private DeviceAdapter adapter;
    private Map<String, Object> currentDevice;

    /**
     * Message codes for the handler's switch.
     */
    private final int msgAddDevice=0;
    private final int msgClear=1;




    private ArrayList<Map<String, Object>> deviceList=new ArrayList<>();
    /**
     * Names already seen in the current scan, so each name is posted only once until the next
     * clear.
     */
    private List<String> deviceNames=new ArrayList<>();
    private BluetoothAdapter.LeScanCallback scanCallback=new LeScanListener();


    private class LeScanListener implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] bytes) {

            try {
                String deviceName = device.getName();
                // Devices without an advertised name are skipped.
                if(!TextUtils.isEmpty(deviceName))
                {
                    if(deviceName.contains("ZK:"))
                    {
                        // Only the first advertisement for a name is kept. Its RSSI is not updated
                        // by later packets until the next scan clears the names.
                        if(!deviceNames.contains(deviceName))
                        {
                            deviceNames.add(deviceName);
                            // Passed to the handler in the message, so a later advertisement cannot
                            // replace it before msgAddDevice is handled.
                            currentDevice=new HashMap<>();
                            currentDevice.put("deviceName",deviceName);
                            currentDevice.put("deviceRssi",rssi);
                            currentDevice.put("deviceMac",device.getAddress());
                            handler.obtainMessage(msgAddDevice,currentDevice).sendToTarget();
                        }

                    }
                }

            }catch (Exception e) {
                // Errors are swallowed so one bad callback does not end the scan.
                e.printStackTrace();
            }


        }
    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both lists are cleared so devices seen in an earlier scan can be added again.
                case msgClear:
                    deviceList.clear();
                    deviceNames.clear();
                    adapter.notifyDataSetChanged();
                    break;
                case msgAddDevice:
                    deviceList.add((Map<String, Object>) msg.obj);
                    // HashMap equality compares contents, so an entry with the same name, RSSI and
                    // MAC as an earlier one is dropped.
                    removeDuplicateWithOrder();
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devece_list);
        initViews();
    }

    private void initViews() {
        ButterKnife.bind(this);
        ActionBarUtil.initNormalActionbar(getSupportActionBar());
        backButton=(RelativeLayout)findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);
        ((TextView)findViewById(R.id.titleTv)).setText("附近门锁");
        ((TextView)findViewById(R.id.btnRight)).setVisibility(View.GONE);


        listView=(MyListView) findViewById(R.id.listView);
        // The adapter shares deviceList, so handler edits show after notifyDataSetChanged.
        adapter=new DeviceAdapter(this,deviceList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new DeviceItemClickListener(deviceList,this));

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        MyUtil.bleCheck(this);
        // The refresh listener is installed before the first scan, so a pull during that scan
        // starts another one.
        setupRefresh();
        startScan();

    }


    private  void setupRefresh() {

        try{
            listView.setonRefreshListener(new MyListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The background task only posts to the handler and starts the LE scan. List
                    // changes still go through the handler, and the scheduled stop runs on the
                    // handler's thread.
                    new AsyncTask<Void, Void, Void>() {


                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                startScan();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;

                        }

                    }.execute();
                }
            });}catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        switch (id){
            case R.id.backBtn:
                finish();
                break;
        }
    }

    /**
     * Dedupes in place while keeping first-seen order, because HashSet.add returns false for an
     * element equal to one already added. For example, [A, B, A'] with A' equal to A becomes [A,
     * B]. The same list instance is refilled, so the adapter and click listener stay in sync.
     */
    public  void removeDuplicateWithOrder() {
        Set set = new HashSet();
        List newList = new ArrayList();
        for (Iterator iter = deviceList.iterator(); iter.hasNext();) {
            Object element = iter.next();
            if (set.add(element))
                newList.add(element);
        }
        deviceList.clear();
        deviceList.addAll(newList);


    }

    private void startScan(){

        try {
            // Queued as a message rather than cleared directly, so the clear is handled before any
            // add that the new scan posts.
            handler.sendEmptyMessage(msgClear);
            bluetoothAdapter.startLeScan(scanCallback);
            // After 10000 ms (10 seconds), this stops the scan and ends the refresh indicator.
            // Each call schedules its own stop.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(scanCallback);
                    listView.onRefreshComplete();
                }
            },10000);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }






}
