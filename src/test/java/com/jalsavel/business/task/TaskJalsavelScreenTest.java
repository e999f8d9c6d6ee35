/*
 * Drives the own-company task screen under Robolectric, from login to the filled list. TaskRows
 * opens a property, finds task rows and reads the test server's state, and AppRun supplies clicks,
 * view text and the server itself. setUp runs TaskRows.reset and tearDown stops AppRun.server, so
 * each test starts with fresh server data and fresh MyEntity flags. The tests check what an admin
 * and a staff user see, and the lock info panel. They also cover direct opens against SimDevices
 * locks and their error toasts, the move to login once tokens expire, and the thread count after
 * the screen closes.
 */
package com.jalsavel.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;
import com.jalsavel.business.taskmanage.pwdmanage.PwdManageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.jalsavel.lockprotocol.SimDevices;

import pms.PmsServer;

/** The own-company task screen, the direct open by an admin and the lock info panel. */
@RunWith(RobolectricTestRunner.class)
public class TaskJalsavelScreenTest {
    /**
     * MAC of the first section's lock. It is the first lock line in the admin list, and
     * SimDevices.lock looks the simulated lock up by this value.
     */
    private static final String GATE = "C0:11:22:33:44:01";

    @Before
    public void setUp() throws Exception {
        // Must run before any open, because open logs in against the server that reset starts.
        TaskRows.reset();
    }

    @After
    public void tearDown() {
        // Stops the server that reset started, so the next test's reset can start a new one.
        AppRun.server.stop();
    }

    @Test
    public void adminSeesPropertyAndRoomSectionsWithLocksMetersDetectorsAndAddMenu() {
        // open returns as soon as the first task row is in the window.
        Activity a = TaskRows.open("admin", "A-101");
        String screen = AppRun.texts(a.findViewById(R.id.listView));
        // The expected text is a run of consecutive lines, each ending in a newline. So the order
        // of address, unit, lock header, admin buttons and first task is checked, not just their
        // presence.
        assertTrue(screen.contains("示例路1号1栋\nA-101\n锁详情\n锁MAC：C0:11:22:33:44:01\n在线(强)\n开锁\n钥匙管理\n密码管理\n其他\n"
                + "开锁\n剩余次数 : 5次\n2024-01-01 00:00:00起\n"));
        assertTrue(screen.contains("电表(公共照明 - 201805000001)\n在线(通电)\n"));
        assertTrue(screen.contains("烟雾报警器(一楼走廊)\n在线\n85%\n"));
        assertTrue(screen.contains("101室\n锁详情\n锁MAC：C0:11:22:33:44:02\n在线(弱)\n电量：\n8%(请更换电池)\n"));
        assertTrue(screen.contains("102室\n未绑定门锁\n"));
        List<View> rows = TaskRows.rows(a);
        // The 14 rows cover every task row in all sections, including the unlocked room's bind
        // row. Each row is found by walking up from its taskStartTime view to the child of the
        // tasks container.
        assertEquals(14, rows.size());
        // Row 3 is the gate lock's password sync task, and its password comes from the seeded
        // server state.
        assertTrue(AppRun.texts(rows.get(3)).startsWith("同步密码\n密码 : 246810\n"));
        // The first task can run: its button has a listener and its status stamp is hidden.
        assertTrue(rows.get(0).findViewById(R.id.taskImg).hasOnClickListeners());
        assertFalse(rows.get(0).findViewById(R.id.taskStatus).isShown());
        // not started (1010) and expired (1011): stamped, cannot be run
        for (int i : new int[]{9, 10}) {
            // Rows 9 and 10 are those two tasks in list order; they show the stamp and their
            // button gets no listener.
            assertTrue(rows.get(i).findViewById(R.id.taskStatus).isShown());
            assertFalse(rows.get(i).findViewById(R.id.taskImg).hasOnClickListeners());
        }
        // the room without a lock shows its BIND task with the bind button
        assertTrue(rows.get(13).findViewById(R.id.bindBtn).isShown());
        // In a room with no lock, the task button is hidden and the bind button is shown instead.
        assertFalse(rows.get(13).findViewById(R.id.taskImg).isShown());

        // a section's admin buttons act on its lock
        AppRun.click(TaskRows.views(a.findViewById(R.id.listView), R.id.btnPwdImg).get(1));
        // Index 1 of btnPwdImg is the second section's button, so the intent must carry that
        // section's number 10101 and MAC …:02, not the gate's.
        Intent pwd = shadowOf(a).getNextStartedActivity();
        assertEquals(PwdManageActivity.class.getName(), pwd.getComponent().getClassName());
        assertEquals("10101", pwd.getStringExtra("number"));
        assertEquals("C0:11:22:33:44:02", pwd.getStringExtra("mac"));

        // btnAdd shows the add menu; choosing the smoke detector hides the menu again and starts
        // the scanner.
        AppRun.click(a.findViewById(R.id.btnAdd));
        assertTrue(a.findViewById(R.id.addLaFunctionsLayout).isShown());
        AppRun.click(a.findViewById(R.id.btnAddSmoke));
        assertFalse(a.findViewById(R.id.addLaFunctionsLayout).isShown());
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check; 3 and luId 101 are what this
        // screen passes for the detector.
        assertEquals(3, scan.getIntExtra("smokeAddFlag", -1));
        assertEquals("101", scan.getStringExtra("luId"));
    }

    @Test
    public void staffWithoutAdminRightsSeesOnlyTheTasks() {
        Activity a = TaskRows.open("staff", "A-101");
        String screen = AppRun.texts(a.findViewById(R.id.listView));
        // The unit line is followed directly by the first task, which shows that the lock header
        // is left out for staff.
        assertTrue(screen.contains("A-101\n开锁\n剩余次数 : 5次\n"));
        assertFalse(screen.contains("锁MAC"));
        assertFalse(screen.contains("电表"));
        assertFalse(screen.contains("未绑定门锁"));
        assertFalse(a.findViewById(R.id.btnAdd).isShown());
        // The row count matches the admin's: hiding the admin panels must not drop any tasks.
        assertEquals(14, TaskRows.rows(a).size());
    }

    @Test
    public void lockInfoPanelShowsTheLockOfEachSection() {
        Activity a = TaskRows.open("admin", "A-101");
        // The detail panel starts hidden and is filled from the section whose info button is
        // tapped.
        View panel = a.findViewById(R.id.lockXq);
        assertFalse(panel.isShown());
        List<View> info = TaskRows.views(a.findViewById(R.id.listView), R.id.lockInfoImg);
        AppRun.click(info.get(0));
        // Battery, key count, password count, type and firmware come from the gate lock's seeded
        // data, and the close button's label is part of the panel text.
        assertEquals("门锁详情\n关闭\n电量\n86%\n钥匙数量\n2把\n密码数量\n1个\n门锁类型\nZ2plus\n固件版本\nZK-L1 V3.2.1\n",
                AppRun.texts(panel));
        // After the panel closes, tapping the second section's button must refill it rather than
        // show the gate's values again.
        AppRun.click(a.findViewById(R.id.btnXqClose));
        assertFalse(panel.isShown());
        AppRun.click(info.get(1));
        // The low battery value carries the same suffix as the room's line in the list.
        assertEquals("门锁详情\n关闭\n电量\n8%(请更换电池)\n钥匙数量\n1把\n密码数量\n0个\n门锁类型\nROOM\n固件版本\nZK-L1 V3.1.0\n",
                AppRun.texts(panel));
    }

    @Test
    public void directOpenFetchesAKeyOnceThenOpensWithTheCachedOne() {
        Activity a = TaskRows.open("admin", "A-101");
        View open = TaskRows.views(a.findViewById(R.id.listView), R.id.btnOpenImg).get(0);
        View label = ((View) open.getParent()).findViewById(R.id.btnOpenTv);
        // Log count before the first tap, so the last check can count exactly the two lock
        // commands made by the two taps.
        int logs = SimDevices.lock(GATE).logs.size();
        // No key is cached yet, so this tap fetches one from the server: a send record for user 1
        // with isNowOpen 1.
        AppRun.click(open);
        AppRun.waitFor(() -> text(label).equals("开锁成功"));
        JSONObject key = TaskRows.lastIn("sendRecords", "assignUserId", "1");
        assertEquals(1, key.getIntValue("isNowOpen"));
        assertEquals(GATE, key.getString("mac"));
        // The lock's last log ends with OPEN and the fetched key id, which ties the lock command
        // to the server record.
        assertTrue(new String(SimDevices.lock(GATE).logs.lastEntry().getValue()).endsWith("OPEN " + key.getString("keyid")));
        // The key is stored in the BleKeyFile preferences under the lock's MAC, and that is what
        // lets the second tap skip the server.
        assertTrue(a.getSharedPreferences(MyEntity.BleKeyFile, Context.MODE_PRIVATE).getString(GATE, "").contains(key.getString("key")));

        // later lets the 3-second result display run out, so the label returns to its idle text
        // before the second tap.
        TaskRows.later();
        assertEquals("开锁", text(label));
        AppRun.click(open);
        AppRun.waitFor(() -> text(label).equals("开锁成功"));
        // Two lock commands but still only one send record: the second open used the cached key.
        assertEquals(logs + 2, SimDevices.lock(GATE).logs.size());
        // Reads of the server state hold its monitor, as every read in TaskRows does.
        synchronized (TaskRows.state()) {
            assertEquals(1, TaskRows.state().list("sendRecords").size());
        }
    }

    @Test
    public void directOpenShowsLockRefusalTimeoutAndExpiredSession() {
        // Points room 101's unit at a MAC with no matching lock, so its open can only end in a
        // connection timeout.
        synchronized (TaskRows.state()) {
            TaskRows.state().unit("10101").put("mac", "C0:11:22:33:44:99");
        }
        // the gate lock's clock is an hour behind: the fresh key has not started for it
        SimDevices.lock(GATE).clockOffset = -3600_000;
        Activity a = TaskRows.open("admin", "A-101");
        List<View> opens = TaskRows.views(a.findViewById(R.id.listView), R.id.btnOpenImg);
        View gateLabel = ((View) opens.get(0).getParent()).findViewById(R.id.btnOpenTv);
        AppRun.click(opens.get(0));
        AppRun.waitFor(() -> text(gateLabel).equals("开锁失败"));
        // The toast shows the lock's own refusal text for a command outside its valid time.
        assertEquals("不在指令有效期内", ShadowToast.getTextOfLatestToast());

        View roomLabel = ((View) opens.get(1).getParent()).findViewById(R.id.btnOpenTv);
        AppRun.click(opens.get(1));
        AppRun.waitFor(() -> text(roomLabel).equals("开锁失败"));
        // No lock answers at the changed MAC, so the room open ends with the timeout toast.
        assertEquals("蓝牙连接超时", ShadowToast.getTextOfLatestToast());

        // a key too short to hold a lock command
        TaskRows.later();
        // Clearing the key cache forces the next open to fetch a key, and the overridden
        // YGetBleKey then hands back the two-character key K1.
        a.getSharedPreferences(MyEntity.BleKeyFile, Context.MODE_PRIVATE).edit().clear().commit();
        AppRun.server.op("YGetBleKey", p -> PmsServer.ok(JSON.parseObject("{\"key\":\"K1\"}")));
        View circle = ((View) opens.get(0).getParent()).findViewById(R.id.circleImg);
        AppRun.click(opens.get(0));
        // The open has ended when the spinner is gone and the generic failure toast shows, so a
        // short key must not leave the loading state hanging.
        AppRun.waitFor(() -> !circle.isShown() && "开锁失败".equals(ShadowToast.getTextOfLatestToast()));

        // Expiring the tokens and clearing the cache again makes the next open call the server,
        // which rejects the session and must send the screen to login.
        TaskRows.state().expireTokens();
        a.getSharedPreferences(MyEntity.BleKeyFile, Context.MODE_PRIVATE).edit().clear().commit();
        AppRun.click(opens.get(0));
        // waitForNext returns the activity started from a.
        Activity login = AppRun.waitForNext(a);
        AppRun.assertSentToLogin(login.getIntent());
    }

    /** The screen's request queue, which its sections share, stops with the screen; the task rows, built again on
     * each load, add no queue. */
    @Test
    public void closingTheScreenStopsItsRequestQueue() {
        Activity a = TaskRows.open("admin", "A-101");
        // Running a task and waiting for its log upload makes sure the first screen's queue is
        // running before threads are counted.
        TaskRows.run(TaskRows.rows(a).get(0));
        AppRun.waitFor(() -> TaskRows.lastIn("logUploads", "mac", GATE) != null);
        // Thread count with the first screen's queue included. The second screen, once destroyed,
        // must bring the count back to this level or lower.
        long before = AppRun.volleyThreads();
        ActivityController<TaskJalsavelActivity> again =
                Robolectric.buildActivity(TaskJalsavelActivity.class, a.getIntent()).setup();
        AppRun.waitFor(() -> TaskRows.rows(again.get()).size() == 14);
        View first = TaskRows.rows(again.get()).get(0);
        // Pause then resume reloads the list. The wait below demands new row views, proving the
        // rows were rebuilt, and that rebuild must not add queues.
        again.pause().resume();
        AppRun.waitFor(() -> TaskRows.rows(again.get()).size() == 14 && !TaskRows.rows(again.get()).contains(first));
        TaskRows.run(TaskRows.rows(again.get()).get(0));
        View open = TaskRows.views(again.get().findViewById(R.id.listView), R.id.btnOpenImg).get(0);
        AppRun.click(open);
        AppRun.waitFor(() -> text(((View) open.getParent()).findViewById(R.id.btnOpenTv)).equals("开锁成功"));
        // Destroying the second screen must stop its queue, so the count can only drop to the
        // earlier level or below.
        again.pause().stop().destroy();
        AppRun.waitFor(() -> AppRun.volleyThreads() <= before);
    }

    @Test
    public void taskScreenWithAnExpiredSessionOpensLogin() {
        Activity a = TaskRows.open("admin", "A-101");
        TaskRows.state().expireTokens();
        // Reopening the screen with expired tokens: the first load fails on the session and must
        // lead to the login screen.
        Activity again = AppRun.open(a.getIntent());
        Activity login = AppRun.waitForNext(again);
        AppRun.assertSentToLogin(login.getIntent());
    }

    /**
     * Used only on label views, which are TextViews.
     */
    private static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }
}
