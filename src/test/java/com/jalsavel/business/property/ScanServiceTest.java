/*
 * Checks the Bluetooth LE signal survey that launching the app starts: the service the launch
 * activity started is run by hand, simulated scan callbacks feed it, and both the per-address
 * strength store and the scan's ten-second lifetime are asserted. Order matters: the service must
 * have begun its scan before the single callback is fetched, and the main looper's clock is
 * advanced in two steps to bracket the moment the scan stops.
 */
package com.jalsavel.business.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalsavel.business.AppRun;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.service.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The BLE signal survey the start runs (ScanService writes StrengthFile). */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    @Test
    public void startScansTenSecondsAndKeepsTheLatestSignalOfEachDevice() {
        Context ctx = AppRun.context();
        Activity splash = AppRun.open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        // The launch activity is expected to have started the service, and its exact intent is
        // replayed so the service runs with what the app sent.
        Intent started = shadowOf(splash).getNextStartedService();
        // Robolectric does not run a started service on its own, so it is built here; startCommand
        // is what begins the LE scan.
        Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter ble = shadowOf(adapter);
        // Exactly one LE callback should be registered by now.
        BluetoothAdapter.LeScanCallback scan = ble.getSingleLeScanCallback();
        scan.onLeScan(adapter.getRemoteDevice("C0:11:22:33:44:02"), -70, new byte[0]);
        scan.onLeScan(adapter.getRemoteDevice("C0:11:22:33:44:01"), -48, new byte[0]);
        // A second report for the ...02 device overwrites its first value (-70 becomes -61), so
        // one entry is kept per address.
        scan.onLeScan(adapter.getRemoteDevice("C0:11:22:33:44:02"), -61, new byte[0]);
        SharedPreferences strength = ctx.getSharedPreferences(MyEntity.StrengthFile, Context.MODE_PRIVATE);
        // The default of 0 can never be a reported signal, so a missing entry fails instead of
        // matching.
        assertEquals(-61, strength.getInt("C0:11:22:33:44:02", 0));
        assertEquals(-48, strength.getInt("C0:11:22:33:44:01", 0));

        // After 9 of the 10 seconds the scan is still registered, and the last second removes it,
        // which pins the stop between 9 and 10 seconds.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(1, ble.getLeScanCallbacks().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ble.getLeScanCallbacks().isEmpty());
    }
}
