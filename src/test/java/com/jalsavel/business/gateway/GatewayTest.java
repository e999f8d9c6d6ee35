/*
 * Robolectric tests for the gateway flow reached from the property screen's gwCfgBtn: a BLE search
 * for the gateway, its WiFi setup screen, and the list of locks it reports. The gateway is one
 * SimDevices.Gateway fetched in setUp. configure types a network, presses the button and sends the
 * advertisements each step waits for, and the tests then read back the ssid, password and net
 * state the gateway kept. Timeouts are reached by idling the main looper for the stated seconds.
 */
package com.jalsavel.business.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.LockCommGetGwNetStateResponse.WifiStatusEnum;
import cn.jalsavel.lockprotocol.SimDevices;

import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Finding the gateway, its WiFi setup, and the locks it reports. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    static final String GW = "C0:11:22:33:55:01";
    /**
     * The simulated gateway behind GW; configure and the assertions act on this one instance.
     */
    SimDevices.Gateway gateway;

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Before
    public void setUp() throws Exception {
        gateway = SimDevices.gateway(GW);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private Activity openSearch() {
        Activity property = AppRun.login(AppRun.start(), "admin", "123456", "");
        AppRun.click(property.findViewById(R.id.gwCfgBtn));
        return AppRun.next(property);
    }

    /**
     * An advertisement with the gateway's own payload is what takes a running search on to the
     * config screen.
     */
    private Activity openConfig(Activity search) {
        AppRun.advertise(GW, "ZKBGW1", -50, gateway.advertisement());
        return AppRun.next(search);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the WiFi, presses the config button, and lets the gateway be found and take the profile. */
    private void configure(Activity config, String ssid, String pwd) {
        ((TextView) config.findViewById(R.id.accountEt)).setText(ssid);
        ((TextView) config.findViewById(R.id.pwdEt)).setText(pwd);
        AppRun.click(config.findViewById(R.id.configBtn));
        AppRun.advertise(GW, "ZKBGW1", -50, gateway.advertisement());
        AppRun.waitFor(() -> text(config, R.id.processText).equals("正在重启网关"));
        // The gateway restarts; its advertisements are read 3 s later.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // This second advertisement is the one read after the restart, and the screen reports the
        // net state from it.
        AppRun.advertise(GW, "ZKBGW1", -50, gateway.advertisement());
    }

    @Test
    public void searchFindsTheGatewayByNameOrSaysNoneFound() {
        Activity property = AppRun.login(AppRun.start(), "admin", "123456", "");
        // Bluetooth turned off: the search asks to turn it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppRun.click(property.findViewById(R.id.gwCfgBtn));
        Activity search = AppRun.next(property);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        AppRun.click(search.findViewById(R.id.searchBtn));
        // A lock's advertisement does not count as the gateway, so after 15 s the search gives up
        // with a toast and opens nothing.
        AppRun.advertise("C0:11:22:33:44:01", "ZK:C01122334401", -50, new byte[0]);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("请检查是否满足设置条件", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
        // displayTv needs a previously configured gateway; with none it only shows a toast.
        AppRun.click(search.findViewById(R.id.displayTv));
        assertEquals("请先配置网关", ShadowToast.getTextOfLatestToast());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppRun.click(search.findViewById(R.id.searchBtn));
        Activity config = openConfig(search);
        assertTrue(config instanceof GwConfigActivity);
        assertEquals(GW, config.getIntent().getStringExtra("macAddress"));
        // Finding the gateway stops the LE scan.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void leavingTheSearchEndsItsScan() {
        Activity search = openSearch();
        AppRun.click(search.findViewById(R.id.backBtn));
        assertTrue(search.isFinishing());
        // Pause, stop and destroy are driven by hand so that the search's teardown runs.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(search);
        system.callActivityOnStop(search);
        system.callActivityOnDestroy(search);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // A late advertisement after teardown must start nothing, even after 15 s.
        AppRun.advertise(GW, "ZKBGW1", -50, gateway.advertisement());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void wifiSetupSendsTheProfileRebootsAndReadsTheNetState() {
        // One network in the fake WiFi scan: tapping accountEt lists it, and picking the row fills
        // the account field whose text configure is then given.
        ScanResult office = new ScanResult();
        office.SSID = "PMS-Office";
        office.level = -40;
        WifiManager wifi = (WifiManager) AppRun.context().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(office));
        Activity config = openConfig(openSearch());
        AppRun.click(config.findViewById(R.id.accountEt));
        ListView networks = config.findViewById(R.id.wifiList);
        int row = AppRun.rowWithText(networks, "PMS-Office");
        // The row index serves as both position and id; this list is not scrolled.
        networks.performItemClick(networks.getChildAt(row), row, row);

        configure(config, text(config, R.id.accountEt), "office2024");
        assertEquals("PMS-Office", gateway.ssid);
        assertEquals("office2024", gateway.password);
        assertEquals(WifiStatusEnum.SERVER_CONNECT_SUCC, gateway.netState);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("配置成功", shadowOf(done).getTitle().toString());
        assertEquals("100%", text(config, R.id.processNum));
        // The title shows the MAC with its byte order reversed: C0:11:22:33:55:01 becomes
        // 01:55:33:22:11:C0.
        assertEquals("网关(01:55:33:22:11:C0)", text(config, R.id.titleTv));
        // A successful setup keeps the password in shared preferences, keyed by the SSID.
        assertEquals("office2024", AppRun.context().getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE)
                .getString("PMS-Office", null));
    }

    @Test
    public void failedWifiSetupShowsWhy() {
        Activity config = openConfig(openSearch());
        ((TextView) config.findViewById(R.id.pwdEt)).setText("office2024");
        AppRun.click(config.findViewById(R.id.configBtn));
        // An empty account is caught before any scan, and a seven-character password is refused
        // next; the gateway receives nothing from either.
        assertEquals("请填写WIFI账号", ShadowToast.getTextOfLatestToast());
        ((TextView) config.findViewById(R.id.accountEt)).setText("PMS-Office");
        ((TextView) config.findViewById(R.id.pwdEt)).setText("office2");
        AppRun.click(config.findViewById(R.id.configBtn));
        assertEquals("WIFI密码不得小于8位", ShadowToast.getTextOfLatestToast());
        assertNull(gateway.ssid);

        // The gateway is not in reach: the name scan gives up after 15 s.
        ((TextView) config.findViewById(R.id.pwdEt)).setText("office2024");
        AppRun.click(config.findViewById(R.id.configBtn));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("请检查网关是否处于可被配置状态", ShadowToast.getTextOfLatestToast());
        assertNull(gateway.ssid);

        // A wrong password: the gateway takes the profile but cannot join the network; the attempt ends at 40 s.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        configure(config, "PMS-Office", "office2025");
        assertEquals("office2025", gateway.password);
        assertEquals(WifiStatusEnum.WIFI_CONNECT_FAIL, gateway.netState);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("联网失败", shadowOf(failed).getTitle().toString());
        assertEquals("请检查wifi账号或密码是否正确", shadowOf(failed).getMessage().toString());
        // A failed setup stores no wifiName entry.
        assertFalse(AppRun.context().getSharedPreferences(MyEntity.WifiFile, Context.MODE_PRIVATE).contains("wifiName"));
    }

    @Test
    public void lockListShowsTheGatewaysLocksAndRefreshes() {
        Activity search = openSearch();
        Activity config = openConfig(search);
        configure(config, "PMS-Office", "office2024");
        // "查看" on the success dialog opens the lock list tab.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView tab = config.findViewById(R.id.listView);
        // The wait is on the -79db entry. The lock rows checked below show C0:11:22:33:44:01
        // online at -62db and C0:11:22:33:44:02 with its room.
        AppRun.waitFor(() -> AppRun.texts(tab).contains("在线(-79db)"));
        // The query's parameters are logged without the user id and the token.
        assertFalse(ShadowLog.getLogsForTag("map...").isEmpty());
        for (ShadowLog.LogItem logged : ShadowLog.getLogsForTag("map...")) {
            // Neither the token's value nor the userId key may appear in any message under the
            // map... tag.
            assertFalse(logged.msg, logged.msg.contains(AppRun.userPref("token")) || logged.msg.contains("userId"));
        }
        assertTrue(AppRun.texts(tab).contains("C0:11:22:33:44:01\nA-101\n在线(-62db)\nC0:11:22:33:44:02\nA-101 101室\n"));

        // The last configured gateway, from the search screen; it drops off the network, and a refresh shows it.
        config.finish();
        // displayTv now opens the last configured gateway, titled with the same reversed MAC.
        AppRun.click(search.findViewById(R.id.displayTv));
        Activity last = AppRun.next(search);
        assertEquals("网关(01:55:33:22:11:C0)", text(last, R.id.titleTv));
        ListView list = last.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.texts(list).contains("在线(-62db)"));
        // A changed password and a reboot leave the gateway unable to rejoin, so after a refresh
        // its lock shows offline and nothing shows online.
        gateway.password = "changed";
        gateway.reboot();
        AppRun.pullToRefresh(list);
        AppRun.waitFor(() -> AppRun.texts(list).contains("A-101 101室\n离线"));
        assertFalse(AppRun.texts(list).contains("在线"));

        AppRun.server.state.expireTokens();
        AppRun.pullToRefresh(list);
        // A one-slot array lets the lambda keep the started intent for the assertion after the
        // wait.
        Intent[] login = new Intent[1];
        AppRun.waitFor(() -> (login[0] = shadowOf(last).getNextStartedActivity()) != null);
        AppRun.assertSentToLogin(login[0]);
    }
}
