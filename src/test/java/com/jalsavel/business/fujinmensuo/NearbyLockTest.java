/*
 * Robolectric tests for the nearby-lock list, opened from the property screen's fjmsBtn, and for
 * the lock info screen a row leads to. Devices appear through AppRun.advertise or
 * advertiseUnhandled, and the locks behind them are SimDevices whose clock offset and log records
 * the tests set. The info screen connects to the lock, shows its details and uploads its logs. The
 * tests read the outcome from the loading dialog and the uploads from the fake server's logUploads
 * list.
 */
package com.jalsavel.business.fujinmensuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import cn.jalsavel.lockprotocol.SimDevices;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.fujinmensuo.lockinfo.LockInfoActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The nearby locks and the lock info with its log upload, from the property screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class NearbyLockTest {
    static final String GATE = "C0:11:22:33:44:01";

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private Activity openNearby() {
        // Logs in as admin; the returned activity is the property screen holding the drawer
        // button.
        Activity property = AppRun.login(AppRun.start(), "admin", "123456", "");
        AppRun.click(property.findViewById(R.id.fjmsBtn));
        return AppRun.next(property);
    }

    private static Activity openRow(Activity nearby, String text) {
        ListView rows = nearby.findViewById(R.id.listView);
        int at = AppRun.rowWithText(rows, text);
        // ListView children exist only for visible rows, so the child index is the position minus
        // the first visible one.
        rows.performItemClick(rows.getChildAt(at - rows.getFirstVisiblePosition()), at, rows.getItemIdAtPosition(at));
        return AppRun.next(nearby);
    }

    /** The rows' texts, once laid out. */
    private static String shown(ListView rows) {
        // Its index is unused; the call gets the rows laid out before their texts are read.
        AppRun.rowWithText(rows, "\n");
        return AppRun.texts(rows);
    }

    /** The loading dialog's text once it shows a result. */
    private static String result(Activity info) {
        // The dialog is taken before waiting, so the wait watches that same dialog until its
        // result icon shows.
        Dialog d = ShadowDialog.getLatestDialog();
        AppRun.waitFor(() -> d.findViewById(R.id.iv_load_result).isShown());
        return AppRun.texts(d.getWindow().getDecorView()).trim();
    }

    @Test
    public void nearbyListShowsLocksWithSignalAndRefreshes() {
        Activity nearby = openNearby();
        ListView rows = nearby.findViewById(R.id.listView);
        // Two locks advertise before the screen handles the first.
        advertiseUnhandled(GATE, "ZK:C01122334401", -45);
        advertiseUnhandled("C0:11:22:33:44:02", "ZK:C01122334402", -88);
        AppRun.advertise(GATE, "ZK:C01122334401", -60, new byte[0]);
        AppRun.advertise("C0:11:22:33:55:01", "ZKBGW1", -50, new byte[0]);
        String shown = shown(rows);
        assertTrue(shown, shown.contains("ZK:C01122334401\n-45 (强)\nZK:C01122334402\n-88 (弱)\n"));
        // Each row keeps its first signal, so GATE shows -45 and not -60, and the gateway's ZKBGW1
        // name gets no row.
        assertFalse(shown.contains("-60") || shown.contains("ZKBGW1"));

        // The scan ends after 10 s; pulling the list scans again from an empty list.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // No callbacks left means the LE scan was stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        AppRun.pullToRefresh(rows);
        AppRun.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        AppRun.waitFor(() -> rows.getAdapter().getCount() == 1);
        AppRun.advertise("C0:11:22:33:44:02", "ZK:C01122334402", -70, new byte[0]);
        // Only C0:11:22:33:44:02 advertises after the refresh, so the list built anew has no row
        // for GATE.
        assertFalse(shown(rows).contains("ZK:C01122334401"));

        Activity info = openRow(nearby, "-70 (中)");
        assertTrue(info instanceof LockInfoActivity);
        assertEquals("C0:11:22:33:44:02", info.getIntent().getStringExtra("deviceMac"));
    }

    @Test
    public void lockInfoReadsTheLockAndUploadsItsLogs() {
        Activity nearby = openNearby();
        AppRun.advertise(GATE, "ZK:C01122334401", -45, new byte[0]);
        // A lock clock offset of -120_000 is expected on the info screen as -120 seconds.
        SimDevices.lock(GATE).clockOffset = -120_000;
        Activity info = openRow(nearby, "ZK:C01122334401");
        assertEquals("日志上传成功", result(info));
        String shown = AppRun.texts(info.getWindow().getDecorView());
        assertTrue(shown, shown.contains("锁MAC: C0:11:22:33:44:01\n固件版本 : ZK-L1 V3.2.1\n电量 : 86%\n密码数量 : 1\n"));
        assertTrue(shown, shown.contains("手机锁时间差 : -120 (秒)"));

        JSONArray uploads = AppRun.server.state.list("logUploads");
        assertEquals(1, uploads.size());
        JSONObject up = uploads.getJSONObject(0);
        assertEquals(GATE, up.getString("mac"));
        assertEquals("86", up.getString("quantity"));
        assertEquals("1", up.getString("pwdNum"));
        JSONArray logs = up.getJSONArray("logs");
        // Seven records; the last is hex of its own text, which starts with its index 7.
        assertEquals(7, logs.size());
        assertEquals(hex("7 2024-05-04 08:05:00 OPEN 1001"), logs.getString(6));

        // A second visit uploads only the records after the last index the server received.
        info.onBackPressed();
        // One more record on the lock; the second visit should upload only it, with index 8.
        SimDevices.lock(GATE).log("OPEN 1003");
        Activity again = openRow(nearby, "ZK:C01122334401");
        assertEquals("日志上传成功", result(again));
        JSONArray last = uploads.getJSONObject(uploads.size() - 1).getJSONArray("logs");
        assertEquals(1, last.size());
        // Only the index and the event are checked, not the time between them.
        assertTrue(last.getString(0).startsWith(hex("8 ")) && last.getString(0).endsWith(hex(" OPEN 1003")));
    }

    /** A BLE device advertises to every running LE scan; the main looper does not run yet. */
    private static void advertiseUnhandled(String mac, String name, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            c.onLeScan(device, rssi, new byte[0]);
        }
    }

    /**
     * Each char becomes two upper-case hex digits, so "8 " gives "3820"; the texts used here are
     * ASCII.
     */
    private static String hex(String text) {
        return String.join("", text.chars().mapToObj(c -> String.format("%02X", c)).toArray(String[]::new));
    }

    @Test
    public void lockInfoStopsForAnUnboundOrAbsentLock() {
        Activity nearby = openNearby();
        AppRun.advertise("C0:11:22:33:44:03", "ZK:C01122334403", -45, new byte[0]);
        AppRun.advertise("C0:11:22:33:44:09", "ZK:C01122334409", -50, new byte[0]);
        Activity spare = openRow(nearby, "ZK:C01122334403");
        // The unbound lock is still read, so its firmware shows, yet the result reports it as not
        // bound.
        assertEquals("该门锁未绑定", result(spare));
        assertTrue(AppRun.texts(spare.getWindow().getDecorView()).contains("固件版本 : ZK-L1 V3.2.1"));

        Activity absent = openRow(nearby, "ZK:C01122334409");
        // The absent lock only advertises, so the connection times out.
        assertEquals("蓝牙连接超时", result(absent));
        // Neither visit uploaded anything: the server never created a logUploads list.
        assertNull(AppRun.server.state.data.getJSONArray("logUploads"));
    }
}
