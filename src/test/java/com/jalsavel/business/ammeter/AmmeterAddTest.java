/*
 * Walks the meter add flows under Robolectric: the add screen with its list of meter access
 * points, the sub-meter add screen fed by the scanner, the access-point search, and the two WiFi
 * setup screens that join the meter's network and send it the home network. Each test runs inside
 * the AppRun.World rule and talks to AppRun's server. Tests that need the meter itself start an
 * AmmeterAccessPoint and pass its port through the ammeter.host and ammeter.port system properties
 * before any screen is built. Meters supplies the networks a WiFi scan reports, field reads and
 * typing, and the server's stored meter records, so the assertions cover both screen text and what
 * was stored or sent.
 */
package com.jalsavel.business.ammeter;

import static com.jalsavel.business.ammeter.Meters.text;
import static com.jalsavel.business.ammeter.Meters.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.gateway.MyGwConfig;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ammeterap.AmmeterAccessPoint;
import pms.PmsServer;

/** Adding a meter, adding a main or sub meter, searching a meter's access point. */
@RunWith(RobolectricTestRunner.class)
public class AmmeterAddTest {

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Test
    public void addMeterListsItsAccessPointBindsItAndOpensWifiSetup() {
        // Meters.taskScreen returns the task list already logged in; the networks in reach are set
        // after it and before the add screen exists, so they are there for that screen's first
        // scan.
        Activity task = Meters.taskScreen();
        // The second SSID is the server's access point name YTLAPS0001 followed by serial
        // 201805000077, so it is the one that becomes a row, shown by its serial; PMS-Office and
        // Cafe carry no such prefix and must stay out of the list.
        Meters.inReach("PMS-Office", "YTLAPS0001201805000077", "Cafe");
        ListView rows = task.findViewById(R.id.listView);
        // btnAdd is looked up inside the list, in the row's own view, and opens the add choices on
        // the task screen, where btnAddAmmeter leads to the scanner.
        AppRun.click(rows.findViewById(R.id.btnAdd));
        AppRun.click(task.findViewById(R.id.btnAddAmmeter));
        Activity scanner = AppRun.openScanner(task);
        // The scanned code arrives on the add screen as its serial, which the later tap on an
        // access-point row replaces.
        AppRun.scan(scanner, "201805000088");
        Activity add = AppRun.next(scanner);
        assertTrue(add instanceof AmmeterAddActivity);
        assertEquals("201805000088", text(add, R.id.ammeterSerialEdit));
        // The scan's results with the server's access point name: the meters in reach, by serial.
        ListView aps = add.findViewById(R.id.ammeterListView);
        // The rows appear only after the access point name comes back from the server and the scan
        // results are filtered, so the test polls; the name and password are then found kept in
        // the user preferences.
        AppRun.waitFor(() -> AppRun.rowWithText(aps, "201805000077") >= 0);
        assertEquals("YTLAPS0001", AppRun.userPref("apName"));
        assertEquals("ap888888", AppRun.userPref("apPwd"));
        assertFalse(AppRun.texts(aps).contains("Cafe"));

        // With no meter type chosen yet, the add is refused with a toast before any other field is
        // checked.
        AppRun.click(add.findViewById(R.id.btnAmmeterAdd));
        assertEquals("请选择电表类型", ShadowToast.getTextOfLatestToast());
        Spinner types = add.findViewById(R.id.field_item_spinner_content);
        // Position 1 of the type spinner fills the name field with that type's label; idling the
        // main looper lets the spinner's selection callback run before the name is read.
        types.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("总表", text(add, R.id.ammeterNameEdit));
        // The checks run in the order type, name, serial: an empty name is refused here while the
        // serial is still filled.
        type(add, R.id.ammeterNameEdit, "");
        AppRun.click(add.findViewById(R.id.btnAmmeterAdd));
        assertEquals("请输入电表名称", ShadowToast.getTextOfLatestToast());
        // The typed name holds a space, but the stored record later reads 三楼总表, so the space is
        // dropped before the name is sent.
        type(add, R.id.ammeterNameEdit, "三楼 总表");
        type(add, R.id.ammeterSerialEdit, "");
        AppRun.click(add.findViewById(R.id.btnAmmeterAdd));
        assertEquals("请输入电表序列号", ShadowToast.getTextOfLatestToast());
        int at = AppRun.rowWithText(aps, "201805000077");
        // performItemClick with the row's own child view, and its index as both position and id,
        // copies that row's serial into the serial field that was just cleared.
        aps.performItemClick(aps.getChildAt(at), at, at);
        assertEquals("201805000077", text(add, R.id.ammeterSerialEdit));
        AppRun.click(add.findViewById(R.id.btnAmmeterAdd));

        // The add goes to the server asynchronously, so the test waits for the next activity
        // instead of reading it at once.
        Activity wifiSet = AppRun.waitForNext(add);
        JSONObject m = Meters.meter("201805000077");
        assertEquals("三楼总表", m.getString("emname"));
        assertEquals("summeter", m.getString("emtype"));
        assertEquals("ytl", m.getString("ptype"));
        assertTrue(wifiSet instanceof FdAmmeterWifiSetActivity);
        // Because the read defaults to 1, a 0 here proves the add screen put isHome 0 in the
        // intent rather than leaving it out.
        assertEquals(0, wifiSet.getIntent().getIntExtra("isHome", 1));
        assertEquals("201805000077", text(wifiSet, R.id.serialEdit));

        // Leaving the setup after a bind: the added screen, whose skip opens the task screen with the meter.
        AppRun.click(wifiSet.findViewById(R.id.backBtn));
        Activity added = AppRun.next(wifiSet);
        assertTrue(added instanceof AmmeterAddSuccActivity);
        // btnRight is the skip; the task screen it opens loads its rows afresh, so the new meter's
        // row is awaited.
        AppRun.click(added.findViewById(R.id.btnRight));
        Activity again = AppRun.next(added);
        assertTrue(again instanceof TaskJalsavelActivity);
        ListView newRows = again.findViewById(R.id.listView);
        // The row label is built as 电表(name - serial) from the stored name, here 三楼总表 with
        // 201805000077.
        AppRun.waitFor(() -> AppRun.rowWithText(newRows, "电表(三楼总表 - 201805000077)") >= 0);
    }

    /**
     * Enters the setup directly with the same extras the add flow passes, isHome 0 and the bound
     * serial, so only how a successful setup ends is checked.
     */
    @Test
    public void aSuccessfulSetupAfterABindEndsTheAddFlow() throws Exception {
        AmmeterAccessPoint ap = new AmmeterAccessPoint().start();
        System.setProperty("ammeter.host", "127.0.0.1");
        System.setProperty("ammeter.port", String.valueOf(ap.port()));
        AppRun.login(AppRun.start(), "admin", "123456", "");
        Meters.inReach("PMS-Office", "YTLAPS0001201805000077");
        Intent bound = new Intent().putExtra("isHome", 0).putExtra("ammeterSerialId", "201805000077");
        Activity set = Robolectric.buildActivity(FdAmmeterWifiSetActivity.class, bound).setup().get();
        type(set, R.id.wifiAccountEdit, "PMS-Office");
        type(set, R.id.wifiPwdEdit, "office2024");
        AppRun.click(set.findViewById(R.id.configBtn));
        // One configured network means the phone has joined the meter's access point; only then is
        // the main looper advanced 10 s, so that the delayed connect step runs.
        AppRun.waitFor(() -> Meters.wifi().getConfiguredNetworks().size() == 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppRun.waitFor(() -> "配置成功".equals(text(set, R.id.configTv)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A success finishes the setup and starts nothing, unlike backing out after a bind, which
        // opens the added screen in the first test.
        assertTrue(set.isFinishing());
        assertNull(shadowOf(set).getNextStartedActivity());
        ap.stop();
    }

    @Test
    public void addSubMeterWithTheScanButtonsUnderABoundMainMeter() {
        Activity task = Meters.taskScreen();
        AppRun.click(((ListView) task.findViewById(R.id.listView)).findViewById(R.id.btnAdd));
        AppRun.click(task.findViewById(R.id.btnAddFdAmmeter));
        // The screen is built by hand from the started intent, so the controller can later hand
        // newIntent to this same instance, which is how the single-task screen receives each scan.
        ActivityController<FdAmmeterAddActivity> c =
                Robolectric.buildActivity(FdAmmeterAddActivity.class, shadowOf(task).getNextStartedActivity()).setup();
        Activity add = c.get();
        ((Spinner) add.findViewById(R.id.field_item_spinner_content)).setSelection(2);
        // Idling lets the selection of position 2, the sub-meter type, run its callback, which
        // shows the layout holding the main meter's serial field and its scan button.
        ShadowLooper.idleMainLooper();
        assertTrue(add.findViewById(R.id.ziBiaoLayout).isShown());
        // Each scan button fills its own field: ammeterIdScan the main meter serial and
        // ammeterZbIdScan the sub-meter serial; 209900000000 is a main meter the server holds no
        // binding for.
        scan(c, R.id.ammeterIdScan, "209900000000");
        scan(c, R.id.ammeterZbIdScan, "201805000099");
        assertEquals("209900000000", text(add, R.id.ammeterSerialEdit));
        assertEquals("201805000099", text(add, R.id.ammeterZiBiaoSerialEdit));
        AppRun.click(add.findViewById(R.id.btnAmmeterAdd));
        assertEquals("请填写主表名称", ShadowToast.getTextOfLatestToast());
        type(add, R.id.ammeterNameEdit, "201室");
        AppRun.click(add.findViewById(R.id.btnAmmeterAdd));
        // The refusal comes back from the server rather than from a field check, so the toast is
        // awaited; afterwards no record exists for the sub-meter.
        AppRun.waitFor(() -> "主表未绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Meters.meter("201805000099"));

        // Rescanning only the main serial with Meters.CODE, a meter bound on the server, lets the
        // same add go through and the screen finish.
        scan(c, R.id.ammeterIdScan, Meters.CODE);
        AppRun.click(add.findViewById(R.id.btnAmmeterAdd));
        AppRun.waitFor(add::isFinishing);
        JSONObject m = Meters.meter("201805000099");
        assertEquals("submeter", m.getString("emtype"));
        assertEquals("fd", m.getString("ptype"));
        // pemcode ties the new sub-meter record to the main meter it was added under.
        assertEquals(Meters.CODE, m.getString("pemcode"));
    }

    /** Taps a scan button; the scanner reads the code and hands it back to the single-task add screen. */
    private static void scan(ActivityController<FdAmmeterAddActivity> c, int button, String code) {
        AppRun.click(c.get().findViewById(button));
        Activity scanner = AppRun.openScanner(c.get());
        AppRun.scan(scanner, code);
        // The scanner returns no result; it starts the add screen again, and c.newIntent delivers
        // that intent to the existing instance as a single-task launch would, filling the field
        // the tapped button chose.
        Intent back = shadowOf(scanner).getNextStartedActivity();
        assertEquals(FdAmmeterAddActivity.class.getName(), back.getComponent().getClassName());
        c.newIntent(back);
    }

    @Test
    public void searchFindsTheAccessPointAndTheSetupSendsTheHomeWifiToTheMeter() throws Exception {
        AmmeterAccessPoint ap = new AmmeterAccessPoint().start();
        System.setProperty("ammeter.host", "127.0.0.1");
        System.setProperty("ammeter.port", String.valueOf(ap.port()));
        Activity home = AppRun.login(AppRun.start(), "admin", "123456", "");
        AppRun.click(home.findViewById(R.id.ammeterCfgBtn));
        // Choosing this brand in the dialog opens the search screen, whereas the other brand, in
        // the last test, opens the drawer setup directly.
        Meters.tapInDialog("榉树电表");
        Activity search = AppRun.next(home);
        // No SSID with the server's prefix is in reach, so the first search ends with a toast
        // asking to power the meter; the 3 s idle lets that search's delayed work finish before
        // the button is tapped again.
        Meters.inReach("PMS-Office", "Cafe");
        AppRun.click(search.findViewById(R.id.searchBtn));
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("请给电表上电"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Meters.inReach("PMS-Office", "YTLAPS0001201805000077", "Cafe");
        AppRun.click(search.findViewById(R.id.searchBtn));
        // The server's AP prefix matches the meter's network; a second later the setup screen opens.
        AppRun.waitFor(() -> {
            // The setup screen is started on a delay, so each check advances the main looper 100
            // ms until a started activity is queued; peek leaves that activity for AppRun.next to
            // take.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(search).peekNextStartedActivity() != null;
        });
        Activity set = AppRun.next(search);
        assertTrue(set instanceof AmmeterWifiSetActivity);
        assertEquals("201805000077", text(set, R.id.serialEdit));

        // The home network from the list in reach, its password typed; the meter is sent both.
        AppRun.click(set.findViewById(R.id.wifiAccountEdit));
        // Tapping the account field shows the list of networks in reach, and choosing its
        // PMS-Office row fills the account field.
        ListView nets = set.findViewById(R.id.wifiListView);
        int at = AppRun.rowWithText(nets, "PMS-Office");
        nets.performItemClick(nets.getChildAt(at), at, at);
        assertEquals("PMS-Office", text(set, R.id.wifiAccountEdit));
        type(set, R.id.wifiPwdEdit, "office2024");
        AppRun.click(set.findViewById(R.id.configBtn));
        // The phone joins the meter's access point (apName + serial, the server's password), then talks to it.
        AppRun.waitFor(() -> Meters.wifi().getConfiguredNetworks().size() == 1);
        // WifiConfiguration keeps the SSID and key in double quotes; the SSID is apName plus
        // serial, and the key is the apPwd the server gave, as kept in the preferences in the
        // first test.
        WifiConfiguration apNet = Meters.wifi().getConfiguredNetworks().get(0);
        assertEquals("\"YTLAPS0001201805000077\"", apNet.SSID);
        assertEquals("\"ap888888\"", apNet.preSharedKey);
        // The connect step comes 10 s after joining, so the clock is advanced that far before the
        // result text is awaited.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppRun.waitFor(() -> "配置成功".equals(text(set, R.id.configTv)));
        // The access point records what the meter was sent: the home SSID and password, the
        // channel, that it applied them, and zero refusals, so the first try succeeded.
        assertEquals("PMS-Office", ap.ssid);
        assertEquals("office2024", ap.password);
        assertEquals(6, ap.channel);
        assertTrue(ap.applied);
        assertEquals(0, ap.refused);
        // Back to the home network, kept for next time.
        WifiConfiguration homeNet = Meters.wifi().getConfiguredNetworks().get(1);
        // The second configured network is the home one; the last enabled network id matching it
        // shows the phone was switched back.
        assertEquals("\"PMS-Office\"", homeNet.SSID);
        assertEquals(homeNet.networkId, (int) shadowOf(Meters.wifi()).getLastEnabledNetwork().first);
        // MyGwConfig keeps the home password, so the next setup can use it.
        assertEquals("office2024", new MyGwConfig(set).getWifi().get("wifiPwd"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(set.isFinishing());
        // Success closes both the setup screen and the search screen within one more second.
        assertTrue(search.isFinishing());
        ap.stop();
    }

    @Test
    public void theMeterListShowsAgainWhenALaterScanFindsAMeter() {
        AppRun.login(AppRun.start(), "admin", "123456", "");
        Meters.inReach("PMS-Office", "Cafe");
        // An empty serial and no meter in reach leave the list hidden; the test then checks that a
        // later scan still refills it.
        Activity add = Robolectric.buildActivity(AmmeterAddActivity.class, new Intent().putExtra("luId", "101")
                .putExtra("ammeterSerialId", "")).setup().get();
        ListView aps = add.findViewById(R.id.ammeterListView);
        AppRun.waitFor(() -> aps.getVisibility() == View.GONE);
        Meters.inReach("PMS-Office", "YTLAPS0001201805000077", "Cafe");
        // startScan makes the shadow WiFi report the networks now in reach; the screen must still
        // be taking scan results after its first, so that 201805000077 shows as a row.
        Meters.wifi().startScan();
        AppRun.waitFor(() -> AppRun.rowWithText(aps, "201805000077") >= 0);
    }

    @Test
    public void aFailedSearchLetsTheUserSearchAgain() {
        Activity home = AppRun.login(AppRun.start(), "admin", "123456", "");
        AppRun.click(home.findViewById(R.id.ammeterCfgBtn));
        Meters.tapInDialog("榉树电表");
        Activity search = AppRun.next(home);
        View button = search.findViewById(R.id.searchBtn);
        Meters.inReach("PMS-Office", "Cafe");
        // Offline with no access point name kept from the server.
        ConnectivityManager net = (ConnectivityManager) AppRun.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored; setting null makes the app see no
        // active network.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        AppRun.click(button);
        AppRun.waitFor(() -> "网络异常，请确保网络通畅".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // After the failure toast and 3 s, the spinning image is hidden and the button still has
        // its listener, so the screen is back to a searchable state.
        assertFalse(search.findViewById(R.id.circleImg).isShown());
        assertTrue(button.hasOnClickListeners());
        // The server refuses the access point name.
        shadowOf(net).setActiveNetworkInfo(online);
        // This op is answered with a 500 carrying the server's message, which the screen shows as
        // its toast; the same reset must follow.
        AppRun.server.op("GetEmeterApName", p -> PmsServer.fail(500, "服务器繁忙"));
        AppRun.click(button);
        AppRun.waitFor(() -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(search.findViewById(R.id.circleImg).isShown());
        assertTrue(button.hasOnClickListeners());
    }

    @Test
    public void theWifiSetupEndsEachFailedTryAndSendsNothingOnceLeft() throws Exception {
        AmmeterAccessPoint ap = new AmmeterAccessPoint().start();
        System.setProperty("ammeter.host", "127.0.0.1");
        System.setProperty("ammeter.port", String.valueOf(ap.port()));
        AppRun.login(AppRun.start(), "admin", "123456", "");
        Meters.inReach("YTLAPS0001201805000077");
        ActivityController<AmmeterWifiSetActivity> c = Robolectric.buildActivity(AmmeterWifiSetActivity.class,
                new Intent().putExtra("ammeterSerialId", "201805000077")).setup();
        Activity set = c.get();
        // The meter refuses a WiFi name it cannot take: each try is refused at once, the third ends the setup.
        type(set, R.id.wifiAccountEdit, "办公室");
        type(set, R.id.wifiPwdEdit, "office2024");
        AppRun.click(set.findViewById(R.id.configBtn));
        // idleUntil gives the three tries up to 200 one-second steps, since each waits for the
        // meter's reply on another thread.
        idleUntil(() -> "配置失败".equals(text(set, R.id.configTv)), 200);
        assertEquals(3, ap.refused);
        // A home network out of reach has no channel: the meter refuses to apply it, and no try follows.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Only the meter's own SSID was put in reach, so PMS-Office has no scanned channel to
        // send.
        type(set, R.id.wifiAccountEdit, "PMS-Office");
        AppRun.click(set.findViewById(R.id.configBtn));
        idleUntil(() -> "配置失败".equals(text(set, R.id.configTv)), 60);
        // A never-true condition just idles the full 60 s, giving any further try time to reach
        // the meter before the frame count is read.
        idleUntil(() -> false, 60);
        // Five frames reached the meter over both setups, and the later check compares against
        // this count.
        assertEquals(5, ap.frames);
        // Left during the wait before the connect step: nothing more reaches the meter.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A third start joins the meter's network and queues the connect step; the controller then
        // tears the screen down while that message is still pending.
        AppRun.click(set.findViewById(R.id.configBtn));
        AppRun.waitFor(() -> c.get().handler.hasMessages(2)); // the connect step, 10 s after joining the meter's network
        c.pause().stop().destroy();
        idleUntil(() -> false, 20);
        // Twenty more seconds pass and the count is still 5, so destroying the screen dropped the
        // pending connect step.
        assertEquals(5, ap.frames);
        ap.stop();
    }

    /** Runs the main looper a second at a time (the device's work runs on other threads) until the condition holds. */
    private static void idleUntil(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is tested before each step, so one that is already true returns without
        // idling. On timeout the loop returns silently and the caller's assertions report the
        // failure. The 20 ms sleep lets the other threads answer between steps.
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void drawerSetupChecksItsFieldsAndFailsWhenNoMeterAnswers() throws Exception {
        AmmeterAccessPoint gone = new AmmeterAccessPoint().start();
        System.setProperty("ammeter.host", "127.0.0.1");
        System.setProperty("ammeter.port", String.valueOf(gone.port()));
        // Starting and then stopping an access point leaves a local port with nothing listening,
        // so every connect attempt fails.
        gone.stop();
        Activity home = AppRun.login(AppRun.start(), "admin", "123456", "");
        AppRun.click(home.findViewById(R.id.ammeterCfgBtn));
        // This brand opens FdAmmeterWifiSetActivity straight from home with no search, so the
        // serial must be typed.
        Meters.tapInDialog("APS智能电表");
        Activity set = AppRun.next(home);
        assertTrue(set instanceof FdAmmeterWifiSetActivity);
        type(set, R.id.wifiAccountEdit, "PMS-Office");
        type(set, R.id.wifiPwdEdit, "");
        AppRun.click(set.findViewById(R.id.configBtn));
        assertEquals("wifi密码不能为空", ShadowToast.getTextOfLatestToast());
        type(set, R.id.wifiPwdEdit, "office2024");
        AppRun.click(set.findViewById(R.id.configBtn));
        // The fields are checked password first, then serial, each refused with its own toast.
        assertEquals("电表序列号不能为空", ShadowToast.getTextOfLatestToast());
        type(set, R.id.serialEdit, "201805000077");
        AppRun.click(set.findViewById(R.id.configBtn));
        // Three tries, each 10 s after joining the meter's network, find nothing listening.
        for (int i = 0; i < 100 && !"配置失败".equals(text(set, R.id.configTv)); i++) {
            // Up to 100 one-second steps allow the three tries, each with its 10 s wait.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertEquals("配置失败，请重试", ShadowToast.getTextOfLatestToast());
        // The meter's access point is still the first configured network and the screen stays
        // open, so the user can retry from it.
        assertEquals("\"YTLAPS0001201805000077\"", Meters.wifi().getConfiguredNetworks().get(0).SSID);
        assertFalse(set.isFinishing());
    }
}
