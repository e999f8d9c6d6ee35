/*
 * Runs each lock task row on the task screen of property A-101 against a simulated Bluetooth lock
 * and the test server, then checks the lock's new state, the row's result text and the report the
 * server received. Further tests cover refusals and timeouts, the failed-report queue that
 * DataUploadService later sends, the multi-step reset, and the log upload with its local log
 * storage. TaskRows supplies the shared steps and access to the server state. setUp resets it and
 * gets the simulated lock at GATE, and tearDown stops the server after each test.
 */
package com.jalsavel.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.service.DataUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.SimDevices;

import pms.PmsServer;

/** The lock tasks on the own-company screen and the failed-report queue, the reset and the log upload. */
@RunWith(RobolectricTestRunner.class)
public class LockTaskTest {
    /**
     * Address of the lock most tasks here target; the open and time tasks of rows 11 and 12 use
     * the ...02 lock.
     */
    private static final String GATE = "C0:11:22:33:44:01";
    /**
     * Simulated lock at GATE; tests set its fields before a run and read them afterwards.
     */
    private SimDevices.Lock lock;

    @Before
    public void setUp() throws Exception {
        TaskRows.reset();
        lock = SimDevices.lock(GATE);
    }

    @After
    public void tearDown() {
        AppRun.server.stop();
    }

    @Test
    public void eachLockTaskChangesTheLockAndIsReported() {
        // Starts the lock's clock one hour off, so that the time task has something to correct.
        lock.clockOffset = -3600_000;
        synchronized (TaskRows.state()) {
            // A deleted send record for key K77 on GATE; the void task on row 6 later places
            // exactly this key on the lock.
            TaskRows.state().list("sendRecords").add(JSON.parseObject("{\"keyid\":\"K77\",\"mac\":\"" + GATE + "\",\"deleted\":true}"));
        }
        Activity a = TaskRows.open("admin", "A-101");
        List<View> rows = TaskRows.rows(a);

        // a room's open task with 3 opens: each open counts down on the lock; the last one ends the task
        View open = rows.get(11);
        // The task allows 3 opens, and each run leaves 2, then 1, then 0 both in the row title and
        // in the lock's counter for T2001.
        for (int left = 2; left >= 0; left--) {
            TaskRows.run(open);
            assertEquals("开锁成功", TaskRows.text(open, R.id.taskResultTv));
            assertEquals("剩余次数 : " + left + "次", TaskRows.text(open, R.id.taskTitle));
            assertEquals(left, (int) SimDevices.lock("C0:11:22:33:44:02").opensLeft.get("T2001"));
            assertEquals("200", TaskRows.opInfo(TaskRows.report("2001")).getString("ret"));
            TaskRows.later();
        }
        // After the last open the row shows its done status, and the server drops task 2001.
        assertTrue(open.findViewById(R.id.taskStatus).isShown());
        AppRun.waitFor(() -> !TaskRows.serverHasTask("2001"));

        TaskRows.run(rows.get(2));
        assertEquals("授时成功", TaskRows.text(rows.get(2), R.id.taskResultTv));
        assertTrue(TaskRows.text(rows.get(2), R.id.taskTitle).startsWith("锁内时间 : "));
        // The time task brings the lock's clock within 5 s of the real time.
        assertTrue(Math.abs(lock.clockOffset) < 5000);
        TaskRows.run(rows.get(3));
        assertEquals("同步密码成功", TaskRows.text(rows.get(3), R.id.taskResultTv));
        assertTrue(lock.passwords.containsKey("246810"));
        assertTrue(lock.passwords.containsKey("135790"));
        TaskRows.run(rows.get(4));
        assertEquals("作废成功", TaskRows.text(rows.get(4), R.id.taskResultTv));
        // Voiding removes 135790 and leaves only 246810.
        assertEquals(Collections.singleton("246810"), lock.passwords.keySet());
        TaskRows.run(rows.get(5));
        assertEquals("清空密码成功", TaskRows.text(rows.get(5), R.id.taskResultTv));
        assertTrue(lock.passwords.isEmpty());
        TaskRows.run(rows.get(6));
        assertEquals("作废成功", TaskRows.text(rows.get(6), R.id.taskResultTv));
        // The lock's pins now hold exactly K77, taken from the deleted record added above.
        assertEquals(Collections.singletonList("K77"), lock.pins);

        // Finished tasks are recorded by id in the TaskFile preferences.
        SharedPreferences done = a.getSharedPreferences(MyEntity.TaskFile, Context.MODE_PRIVATE);
        assertTrue(done.contains("2001"));
        // Tasks 1003 to 1007 are reported against sheets 9003 to 9007: "900" followed by t minus
        // 1000.
        for (int t = 1003; t <= 1007; t++) {
            JSONObject report = TaskRows.report("" + t);
            assertEquals("900" + (t - 1000), report.getString("sheetId"));
            JSONObject info = TaskRows.opInfo(report);
            assertEquals("200", info.getString("ret"));
            // the lock's answer to the command, passed on as hex
            assertEquals(GATE, JSON.parseObject(new String(BitConverter.fromHexString(info.getString("execLockCmdRet")),
                    StandardCharsets.UTF_8)).getString("mac"));
            assertFalse(TaskRows.serverHasTask("" + t));
            assertTrue(done.contains("" + t));
        }
        TaskRows.later();
        // Once done, the password-sync row shows its done status, and its result line is back to
        // the task's name.
        assertTrue(rows.get(3).findViewById(R.id.taskStatus).isShown());
        assertEquals("同步密码", TaskRows.text(rows.get(3), R.id.taskResultTv));
    }

    @Test
    public void refusalsAndTimeoutsShowOnTheRowAndAreReportedAsFailed() {
        synchronized (TaskRows.state()) {
            // Moves unit 10101 to an address with no simulated lock, so the time task on row 12
            // gets no answer.
            TaskRows.state().unit("10101").put("mac", "C0:11:22:33:44:99");
        }
        // No opens are left for T1001 on GATE, so the lock refuses the open on row 0.
        lock.opensLeft.put("T1001", 0);
        Activity a = TaskRows.open("admin", "A-101");
        List<View> rows = TaskRows.rows(a);

        TaskRows.run(rows.get(0));
        assertEquals("开锁失败", TaskRows.text(rows.get(0), R.id.taskResultTv));
        assertEquals("开锁次数已用完", ShadowToast.getTextOfLatestToast());
        JSONObject info = TaskRows.opInfo(TaskRows.report("1001"));
        // The failure is reported with ret 400 and the lock's own message.
        assertEquals("400", info.getString("ret"));
        assertEquals("开锁次数已用完", info.getString("message"));

        // a lock that does not answer
        TaskRows.run(rows.get(12));
        assertEquals("授时失败", TaskRows.text(rows.get(12), R.id.taskResultTv));
        assertEquals("蓝牙连接超时，请稍后重试。", ShadowToast.getTextOfLatestToast());
        assertEquals("400", TaskRows.opInfo(TaskRows.report("2002")).getString("ret"));
        // A failed task stays on the server.
        assertTrue(TaskRows.serverHasTask("2002"));

        // reset while the lock is not in reset mode
        AppRun.click(rows.get(7).findViewById(R.id.taskImg));
        AppRun.waitFor(() -> "请长按重置按钮后，才能进行重置".equals(ShadowToast.getTextOfLatestToast()) && MyEntity.CanClickFlag);
        // A refused reset leaves the lock's security key empty.
        assertEquals("", lock.securityKey);
        assertTrue(TaskRows.serverHasTask("1008"));

        // failed results are not kept for resending; the rows can be run again
        assertEquals("[]", a.getSharedPreferences(MyEntity.HuiChuanFile, Context.MODE_PRIVATE).getString("HuiChuanData", "[]"));
        TaskRows.later();
        // After the later step, the row's result line is back to the open label.
        assertEquals("开锁", TaskRows.text(rows.get(0), R.id.taskResultTv));
        // The timed-out row can be clicked again and shows no done status.
        assertTrue(rows.get(12).findViewById(R.id.taskImg).hasOnClickListeners());
        assertFalse(rows.get(12).findViewById(R.id.taskStatus).isShown());
    }

    @Test
    public void aReportTheServerRefusedIsQueuedAndSentByDataUploadServiceOnRefresh() {
        Activity a = TaskRows.open("admin", "A-101");
        View time = TaskRows.rows(a).get(12);
        // Expiring the tokens makes the report fail after the lock itself has already succeeded.
        TaskRows.state().expireTokens();
        TaskRows.run(time);
        assertEquals("授时成功", TaskRows.text(time, R.id.taskResultTv));
        assertTrue(Math.abs(SimDevices.lock("C0:11:22:33:44:02").clockOffset) < 5000);
        SharedPreferences queue = a.getSharedPreferences(MyEntity.HuiChuanFile, Context.MODE_PRIVATE);
        // The refused report is kept in HuiChuanData under task 2002, while the server has no
        // report and still holds the task.
        AppRun.waitFor(() -> queue.getString("HuiChuanData", "").contains("2002"));
        assertNull(TaskRows.lastIn("taskReports", "taskId", "2002"));
        assertTrue(TaskRows.serverHasTask("2002"));

        // signed in again; a pull on the task list starts the upload service
        a.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE).edit()
                .putString("token", TaskRows.state().issueToken("1")).commit();
        pull(a.findViewById(R.id.listView));
        // A one-element array lets the lambda keep the intent; other started services are skipped
        // until the upload service shows up.
        Intent[] started = new Intent[1];
        AppRun.waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(DataUploadService.class.getName())) started[0] = i;
            return started[0] != null;
        });
        // The service is run by hand, as Robolectric does not start it; it sends the queued
        // report.
        Robolectric.buildService(DataUploadService.class, started[0]).create().startCommand(0, 1);
        JSONObject report = TaskRows.report("2002");
        // The queued report carries sheet 9202, succeeds and ends task 2002.
        assertEquals("9202", report.getString("sheetId"));
        assertEquals("200", TaskRows.opInfo(report).getString("ret"));
        assertFalse(TaskRows.serverHasTask("2002"));
    }

    @Test
    public void resetRunsTheWholeChainThroughLockAndServer() {
        // Puts the lock in reset mode, which the reset task needs.
        lock.reset = true;
        Activity a = TaskRows.open("admin", "A-101");
        View reset = TaskRows.rows(a).get(7);
        TaskRows.run(reset);
        assertEquals("重置成功", TaskRows.text(reset, R.id.taskResultTv));
        // The newest KEY sheet on the server is effective, of type 2, and holds the key that is
        // now in the lock.
        JSONObject key = TaskRows.lastIn("sheets", "kind", "KEY");
        assertEquals("2", key.getString("skType"));
        assertTrue(key.getBooleanValue("effective"));
        assertEquals(key.getString("key"), lock.securityKey);
        // A finished reset leaves reset mode and clears every password.
        assertFalse(lock.reset);
        assertTrue(lock.passwords.isEmpty());
        JSONObject report = TaskRows.report("1008");
        // Task 1008 is reported against the newest EPWD sheet.
        assertEquals(TaskRows.lastIn("sheets", "kind", "EPWD").getString("sheetId"), report.getString("sheetId"));
        assertEquals("200", TaskRows.opInfo(report).getString("ret"));
        assertFalse(TaskRows.serverHasTask("1008"));
        synchronized (TaskRows.state()) {
            // Unit 101 on the server has no passwords left and the same security key as the lock.
            assertEquals(0, TaskRows.state().unit("101").getIntValue("pwdNum"));
            assertEquals(lock.securityKey, TaskRows.state().unit("101").getString("securityKey"));
        }
    }

    @Test
    public void aResetStepThatFailsEndsTheLoadingAndSaysWhy() {
        Activity a = TaskRows.open("admin", "A-101");
        TaskRows.failEachResetStep(TaskRows.rows(a).get(7), lock);
    }

    @Test
    public void logUploadReadsTheLockAndMarksTheTaskDone() {
        lock.battery = 55;
        Activity a = TaskRows.open("admin", "A-101");
        View slog = TaskRows.rows(a).get(8);
        TaskRows.run(slog);
        assertEquals("上传日志成功", TaskRows.text(slog, R.id.taskResultTv));
        JSONObject up = TaskRows.lastIn("logUploads", "taskId", "1009");
        assertEquals(GATE, up.getString("mac"));
        // The lock's battery of 55 is sent as the quantity.
        assertEquals("55", up.getString("quantity"));
        assertEquals("ZK-L1 V3.2.1", up.getString("romversion"));
        assertEquals("1", up.getString("pwdNum"));
        JSONArray logs = up.getJSONArray("logs");
        // Seven log entries, each the hex of UTF-8 text, starting with the lock's first record.
        assertEquals(7, logs.size());
        assertEquals("1 2024-05-01 08:00:00 OPEN 1001", new String(BitConverter.fromHexString(logs.getString(0)), StandardCharsets.UTF_8));
        assertFalse(TaskRows.serverHasTask("1009"));
        // LogIdx holds 7 for GATE, the number of log entries read.
        assertEquals(7, a.getSharedPreferences(MyEntity.LogIdx, Context.MODE_PRIVATE).getLong(GATE, 0));
        TaskRows.later();
        assertTrue(slog.findViewById(R.id.taskStatus).isShown());
    }

    @Test
    public void aRefusedLogUploadStaysStoredWhenALaterOneIsTaken() {
        PmsServer real = new PmsServer(TaskRows.state());
        // A second server over the same state answers every upload except one whose quantity is
        // 55, which it refuses with 500.
        AppRun.server.op("YUpLogs", p -> "55".equals(p.get("quantity")) ? PmsServer.fail(500, "服务器忙") : real.answer(p));
        lock.battery = 55;
        Activity a = TaskRows.open("admin", "A-101");
        View slog = TaskRows.rows(a).get(8);
        TaskRows.run(slog);
        // The first run, at battery 55, is refused.
        assertEquals("上传日志失败", TaskRows.text(slog, R.id.taskResultTv));
        TaskRows.later();

        // The next read is stored after the refused one; both are posted, and only the one taken leaves storage.
        lock.battery = 40;
        lock.log("OPEN 1003");
        TaskRows.run(slog);
        assertEquals("上传日志成功", TaskRows.text(slog, R.id.taskResultTv));
        JSONArray stored = JSON.parseArray(a.getSharedPreferences(MyEntity.LogFile, Context.MODE_PRIVATE).getString("LocalLogs", "[]"));
        assertEquals(1, stored.size());
        // Only the refused read, at battery 55, remains in LocalLogs.
        assertEquals("55", stored.getJSONObject(0).getString("quantity"));
    }

    /** Drags the list down past its refresh threshold and lets go. */
    private static void pull(View list) {
        // Moves from y=10 to y=1600 at x=100 in growing steps, all with one timestamp.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y : new int[]{60, 100, 200, 400, 800, 1600}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1600, 0));
    }
}
