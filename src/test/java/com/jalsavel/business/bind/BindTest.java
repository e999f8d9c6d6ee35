/*
 * Robolectric tests that drive the lock binding screens through AppRun against the fake server,
 * whose PmsState they read back after each bind. Each test opens a property's task screen and
 * reaches the QR scanner from one of its buttons. It then either scans a code, which routes to
 * BindActivity or to one of the add screens, or enters the bind screen by hand. Bluetooth is
 * switched on in setUp, and advertisements sent through AppRun.advertise or advertiseUnhandled are
 * the devices the screens can see.
 */
package com.jalsavel.business.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.ammeter.AmmeterAddActivity;
import com.jalsavel.business.ammeter.FdAmmeterAddActivity;
import com.jalsavel.business.smoke.AddSmokeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pms.PmsState;

/** The QR scan and its routing, the direct bind from the BLE scan list, and the bind through a BIND task. */
@RunWith(RobolectricTestRunner.class)
public class BindTest {
    /**
     * A lock MAC in the six-group form the scanner accepts; the tests bind it to units 102 and
     * 10102.
     */
    static final String SPARE = "C0:11:22:33:44:03";
    PmsState state;

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Before
    public void setUp() throws Exception {
        state = AppRun.server.state;
        // Bluetooth is on by default; a test that needs it off turns it off itself and back on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void scanRoutesTheCodeAsItSays() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects a shadow for every MediaPlayer created, so the newest one can be checked after
        // the valid scan.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity task = AppRun.openProperty("admin", "B-202");
        AppRun.click(task.findViewById(R.id.bindZhijieImg));
        Activity scanner = AppRun.openScanner(task);
        assertTrue(AppRun.texts(scanner.getWindow().getDecorView()).contains("B-202"));

        // Five groups are not a MAC: a toast offers manual entry and a fresh CaptureActivity
        // opens.
        AppRun.scan(scanner, "C0:11:22:33:44");
        assertEquals("MAC地址解析不正确，您可以选择手动添加", ShadowToast.getTextOfLatestToast());
        Activity again = AppRun.openScanner(scanner);
        assertTrue(again instanceof CaptureActivity);

        AppRun.scan(again, SPARE);
        // A valid MAC starts the newest player and vibrates for 200 ms, then the bind screen opens
        // with the MAC and the property number filled in.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals(200, shadowOf(again.getSystemService(Vibrator.class)).getMilliseconds());
        Activity bind = AppRun.next(again);
        assertTrue(bind instanceof BindActivity);
        assertEquals(SPARE, text(bind, R.id.macSearchEt));
        assertEquals("B-202", text(bind, R.id.propertyNumber));

        // The add menu's scanner passes the code on to an add screen; luId 102 is B-202's unit,
        // the same unit the direct bind test reads back.
        Intent to = addAndScan(task, R.id.btnAddAmmeter, "AM0001");
        assertEquals(AmmeterAddActivity.class.getName(), to.getComponent().getClassName());
        assertEquals("AM0001", to.getStringExtra("ammeterSerialId"));
        assertEquals("102", to.getStringExtra("luId"));
        to = addAndScan(task, R.id.btnAddAps, "AP0002");
        assertEquals(AmmeterAddActivity.class.getName(), to.getComponent().getClassName());
        assertEquals("aps", to.getStringExtra("type"));
        to = addAndScan(task, R.id.btnAddSmoke, "SD0003");
        assertEquals(AddSmokeActivity.class.getName(), to.getComponent().getClassName());
        assertEquals("SD0003", to.getStringExtra("ammeterSerialId"));

        AppRun.click(task.findViewById(R.id.btnAdd));
        AppRun.click(task.findViewById(R.id.btnAddFdAmmeter));
        Activity fd = AppRun.next(task);
        // Pass 0 scans through ammeterIdScan and pass 1 through ammeterZbIdScan; only pass 1 sets
        // ammeterTypeZiBiao, and both passes end the scanner with result code 2.
        for (int i = 0; i < 2; i++) {
            AppRun.click(fd.findViewById(i == 0 ? R.id.ammeterIdScan : R.id.ammeterZbIdScan));
            Activity fdScanner = AppRun.openScanner(fd);
            AppRun.scan(fdScanner, "FD000" + i);
            to = shadowOf(fdScanner).getNextStartedActivity();
            assertEquals(FdAmmeterAddActivity.class.getName(), to.getComponent().getClassName());
            assertEquals("FD000" + i, to.getStringExtra("ammeterSerialId"));
            assertEquals(i == 1, to.getBooleanExtra("ammeterTypeZiBiao", false));
            assertEquals("ytl", to.getStringExtra("type"));
            assertEquals(2, shadowOf(fdScanner).getResultCode());
        }
    }

    @Test
    public void bindDirectlyPicksALockFromTheScanList() {
        Activity task = AppRun.openProperty("admin", "B-202");
        AppRun.click(task.findViewById(R.id.bindZhijieImg));
        Activity scanner = AppRun.openScanner(task);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppRun.click(scanner.findViewById(R.id.shoudong));
        Activity bind = AppRun.next(scanner);
        // With Bluetooth off and the field empty, binding shows the format error, asks to enable
        // Bluetooth and starts no LE scan.
        assertEquals("", text(bind, R.id.macSearchEt));
        AppRun.click(bind.findViewById(R.id.bindBtn));
        assertEquals("MAC地址格式不正确", text(bind, R.id.errTv));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(bind).getNextStartedActivity().getAction());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppRun.click(bind.findViewById(R.id.macSearchBtn));

        // These are handled one at a time: the non-lock name and the unnamed device get no row,
        // and SPARE's second reading adds none.
        AppRun.advertise("AA:BB:CC:DD:EE:01", "Phone", -40, new byte[0]);
        AppRun.advertise(SPARE, "ZK:C01122334403", -67, new byte[0]);
        AppRun.advertise("AA:BB:CC:DD:EE:02", null, -50, new byte[0]);
        AppRun.advertise(SPARE, "ZK:C01122334403", -66, new byte[0]);
        ListView rows = bind.findViewById(R.id.bleDeviceListview);
        assertEquals(1, rows.getCount());
        // A lock, an unnamed device and the lock again, before the screen handles the first: one row, its own signal.
        advertiseUnhandled("C0:11:22:33:44:04", "ZK:C01122334404", -88);
        advertiseUnhandled("AA:BB:CC:DD:EE:03", null, -50);
        advertiseUnhandled("C0:11:22:33:44:04", "ZK:C01122334404", -87);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getCount());
        // A row reads MAC, padding, signal in db and a band label. It keeps the first reading it
        // got: -88 rather than -87 here, and -67 rather than -66 for SPARE.
        assertTrue(AppRun.rowWithText(rows, "C0:11:22:33:44:04               -88db(弱)") >= 0);
        int at = AppRun.rowWithText(rows, SPARE + "               -67db(中)");
        // getChildAt takes the position as the child index, which holds only while the list is not
        // scrolled.
        rows.performItemClick(rows.getChildAt(at), at, rows.getItemIdAtPosition(at));
        assertEquals(SPARE, text(bind, R.id.macSearchEt));

        AppRun.click(bind.findViewById(R.id.bindBtn));
        // A good bind hides the error and finishes both the bind screen and the scanner. The
        // server then holds SPARE on unit 102 as a gate, with its task list empty.
        assertEquals(View.GONE, bind.findViewById(R.id.errTv).getVisibility());
        AppRun.waitFor(bind::isFinishing);
        assertTrue(scanner.isFinishing());
        JSONObject unit = state.unit("102");
        assertEquals(SPARE, unit.getString("mac"));
        assertEquals("gate", unit.getString("ltype"));
        assertTrue(unit.getJSONArray("tasks").isEmpty());
        // The task screen is resumed by hand so it reloads and shows the new lock MAC.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(task);
        AppRun.waitFor(() -> AppRun.texts(task.getWindow().getDecorView()).contains("锁MAC：" + SPARE));
    }

    @Test
    public void bindThroughTheBindTask() {
        Activity task = AppRun.openProperty("admin", "A-101");
        // shown returns the visible view with this id, whereas findViewById would return the first
        // view with it, whether shown or not.
        AppRun.click(shown(task.getWindow().getDecorView(), R.id.bindImg));
        Activity scanner = AppRun.openScanner(task);
        AppRun.scan(scanner, SPARE);
        Activity bind = AppRun.next(scanner);
        assertEquals("A-101", text(bind, R.id.propertyNumber));
        AppRun.click(bind.findViewById(R.id.bindBtn));
        AppRun.waitFor(bind::isFinishing);
        JSONObject room = state.unit("10102");
        assertEquals(SPARE, room.getString("mac"));
        assertEquals("room", room.getString("ltype"));
        // Binding through the task stores a room lock on unit 10102 and removes task 2003.
        assertEquals(null, state.task("2003"));
    }

    @Test
    public void bindRefusesALockBoundElsewhereAndAnExpiredLogin() {
        Activity task = AppRun.openProperty("admin", "B-202");
        AppRun.click(task.findViewById(R.id.bindZhijieImg));
        Activity scanner = AppRun.openScanner(task);
        // Lower case is accepted; this MAC is already on unit 10101, so the server refuses it.
        AppRun.scan(scanner, "c0:11:22:33:44:02");
        Activity bind = AppRun.next(scanner);
        AppRun.click(bind.findViewById(R.id.bindBtn));
        AppRun.waitFor(() -> "绑定失败".equals(text(bind, R.id.bindTv)));
        assertEquals("该门锁已绑定其他房间", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bind.findViewById(R.id.bindCircle).getVisibility());
        assertFalse(bind.isFinishing());
        // The refusal leaves 102 without a MAC and 10101 unchanged, and the bind screen stays open
        // for another try.
        assertEquals("", PmsState.lockField(state.unit("102"), "mac"));
        assertEquals("C0:11:22:33:44:02", state.unit("10101").getString("mac"));

        // With the tokens expired, the same bind sends the user to login with a toast.
        state.expireTokens();
        AppRun.click(bind.findViewById(R.id.bindBtn));
        Activity login = AppRun.waitForNext(bind);
        AppRun.assertSentToLogin(login.getIntent());
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the task screen's add menu, takes one entry and scans the code; returns what the scanner started. */
    private static Intent addAndScan(Activity task, int entry, String code) {
        AppRun.click(task.findViewById(R.id.btnAdd));
        AppRun.click(task.findViewById(entry));
        Activity scanner = AppRun.openScanner(task);
        AppRun.scan(scanner, code);
        return shadowOf(scanner).getNextStartedActivity();
    }

    /** A BLE device advertises to every running LE scan; the main looper does not run yet. */
    private static void advertiseUnhandled(String mac, String name, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // The callbacks are copied first, so a callback that stops its scan during the loop does
        // not change the list being walked.
        for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            c.onLeScan(device, rssi, new byte[0]);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first and returns the first view that both has the id and is shown, or null.
     */
    private static View shown(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
