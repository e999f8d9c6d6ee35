/*
 * Checks the third-party task screen that a partner user reaches for C-301, with TaskRows opening
 * the screen, running rows and reading server reports. The tests run rows in list order and then
 * inspect the simulated lock's logs and passwords and the server's task records. They also cover a
 * reset chain failing step by step, the request-queue thread count across a second screen, a key
 * the lock refuses, and the move to login on expired tokens.
 */
package com.jalsavel.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.task.thirdparty.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import cn.jalsavel.lockprotocol.SimDevices;

/** The third-party task screen and its lock tasks (through MyTaskClickListener). */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTaskTest {
    private SimDevices.Lock lock;

    @Before
    public void setUp() throws Exception {
        TaskRows.reset();
        // Taken after reset, so it is the lock this test's screens talk to.
        lock = SimDevices.lock("C0:11:22:33:44:01");
    }

    @After
    public void tearDown() {
        AppRun.server.stop();
    }

    @Test
    public void partnerSeesTheThirdPartyTasksAndRunsThem() {
        Activity a = TaskRows.open("partner", "C-301");
        // The partner's property opens the third-party screen class, not the own-company one.
        assertTrue(a instanceof TaskActivity);
        assertTrue(AppRun.texts(a.findViewById(R.id.listView)).contains("合作路3号\nC-301\n开锁\n不限次数\n2024-01-01 00:00:00起\n"
                + "2099-12-31 23:59:59止\n同步密码\n密码 : 112233\n2024-01-01 00:00:00起\n2099-12-31 23:59:59止\n授时\n"));
        List<View> rows = TaskRows.rows(a);
        // Three rows, one for each task in the text checked above.
        assertEquals(3, rows.size());

        TaskRows.run(rows.get(0));
        assertEquals("开锁成功", TaskRows.text(rows.get(0), R.id.taskResultTv));
        // The title still shows the unlimited-count text after the run.
        assertEquals("不限次数", TaskRows.text(rows.get(0), R.id.taskTitle));
        // The lock logs OPEN with T followed by task id 4001.
        assertTrue(new String(lock.logs.lastEntry().getValue()).endsWith("OPEN T4001"));
        JSONObject open = TaskRows.report("4001");
        // The open report has no sheetId, while the password report below carries 9402.
        assertNull(open.getString("sheetId"));
        assertEquals("C-301", open.getString("number"));
        assertEquals("200", TaskRows.opInfo(open).getString("ret"));
        // The open task stays on the server after its report, but the password task is gone after
        // its own.
        assertTrue(TaskRows.serverHasTask("4001"));

        TaskRows.run(rows.get(1));
        assertEquals("同步密码成功", TaskRows.text(rows.get(1), R.id.taskResultTv));
        // The synced password is now in the lock's password map.
        assertTrue(lock.passwords.containsKey("112233"));
        assertEquals("9402", TaskRows.report("4002").getString("sheetId"));
        assertFalse(TaskRows.serverHasTask("4002"));

        // Once the result display ends, the finished password task shows its stamp, and the open
        // task returns to its idle label without a stamp.
        TaskRows.later();
        assertTrue(rows.get(1).findViewById(R.id.taskStatus).isShown());
        assertFalse(rows.get(0).findViewById(R.id.taskStatus).isShown());
        assertEquals("开锁", TaskRows.text(rows.get(0), R.id.taskResultTv));
    }

    @Test
    public void aResetStepThatFailsEndsTheLoadingAndSaysWhy() {
        synchronized (TaskRows.state()) {
            // Adds an RSET task to property 201 before the screen loads, so it becomes row 3.
            TaskRows.state().property("201").getJSONArray("tasks").add(JSON.parseObject("{\"taskId\":\"4004\","
                    + "\"opType\":\"RSET\",\"startTime\":\"2024-01-01 00:00:00\",\"endTime\":\"2099-12-31 23:59:59\"}"));
        }
        Activity a = TaskRows.open("partner", "C-301");
        TaskRows.failEachResetStep(TaskRows.rows(a).get(3), lock);
    }

    /** The screen's request queue stops with the screen; the task rows, built again on each load, add no queue. */
    @Test
    public void closingTheScreenStopsItsRequestQueue() {
        Activity a = TaskRows.open("partner", "C-301");
        TaskRows.run(TaskRows.rows(a).get(0));
        // An upload from this lock shows that the first screen's queue has run, so its threads are
        // in the count taken next.
        AppRun.waitFor(() -> TaskRows.lastIn("logUploads", "mac", lock.mac) != null);
        long before = AppRun.volleyThreads();
        ActivityController<TaskActivity> again = Robolectric.buildActivity(TaskActivity.class, a.getIntent()).setup();
        // Three rows means the second screen has loaded its tasks.
        AppRun.waitFor(() -> TaskRows.rows(again.get()).size() == 3);
        View first = TaskRows.rows(again.get()).get(0);
        again.pause().resume();
        // New row views after pause and resume show that the list was built again.
        AppRun.waitFor(() -> TaskRows.rows(again.get()).size() == 3 && !TaskRows.rows(again.get()).contains(first));
        TaskRows.run(TaskRows.rows(again.get()).get(0));
        again.pause().stop().destroy();
        // Destroying the second screen must bring the thread count back to the earlier level or
        // below.
        AppRun.waitFor(() -> AppRun.volleyThreads() <= before);
    }

    @Test
    public void refusedKeyAndExpiredSessionOnTheThirdPartyScreen() {
        // With T4001 in pins the lock refuses this key. The screen shows a failure, and its report
        // to the server carries ret 400.
        lock.pins = Collections.singletonList("T4001");
        Activity a = TaskRows.open("partner", "C-301");
        View open = TaskRows.rows(a).get(0);
        TaskRows.run(open);
        assertEquals("开锁失败", TaskRows.text(open, R.id.taskResultTv));
        assertEquals("钥匙已被作废", ShadowToast.getTextOfLatestToast());
        assertEquals("400", TaskRows.opInfo(TaskRows.report("4001")).getString("ret"));

        // Expiring the tokens and reopening the screen must end at the login screen.
        TaskRows.state().expireTokens();
        Activity login = AppRun.waitForNext(AppRun.open(a.getIntent()));
        AppRun.assertSentToLogin(login.getIntent());
    }
}
