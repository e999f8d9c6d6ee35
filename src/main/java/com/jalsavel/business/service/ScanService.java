/*
 * Runs a 10-second Bluetooth LE scan each time the service is started. For every advertisement
 * seen, it stores the reported RSSI under the device's address in the StrengthFile preferences.
 * The stop runnable shares the adapter and callback fields with the scan, since stopping needs the
 * same callback instance that started it.
 */
package com.jalsavel.business.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jalsavel.business.entity.MyEntity;

public class ScanService extends Service {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * One instance is kept so stopLeScan can receive exactly the callback passed to startLeScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback=new ScanCallback();
    SharedPreferences prefs;
    public ScanService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    public int onStartCommand(Intent intent, int flags, int startId) {
        startScan();

        return super.onStartCommand(intent, flags, startId);
    }
    private void startScan(){
        // Set before the scan starts, so the callback never sees null prefs.
        prefs=getSharedPreferences(MyEntity.StrengthFile, Context.MODE_PRIVATE);
        bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // A phone without Bluetooth has no default adapter: there is nothing to survey.
        if (bluetoothAdapter == null) {
            return;
        }
        bluetoothAdapter.startLeScan(scanCallback);
        Log.d("SplashActivity","开始搜索...xx...");
        // Bound to the calling thread's looper, which is the main thread for onStartCommand.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(scanCallback);
                Log.d("SplashActivity","已停止搜索.....");
            }
        },10*1000);
    }
    private class ScanCallback implements BluetoothAdapter.LeScanCallback{

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            SharedPreferences.Editor editor=prefs.edit();
            // Later readings overwrite earlier ones: -70 then -65 for one address leaves -65; each
            // advertisement triggers a synchronous commit.
            editor.putInt(device.getAddress(),rssi);
            editor.commit();
        }
    }
}
