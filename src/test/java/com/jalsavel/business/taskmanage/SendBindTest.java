/*
 * Robolectric test sends a bind task from the task screen's bind entry for room 102 of A-101,
 * finds it on the send records screen, then checks that a refused record query still ends that
 * list's refresh. The send is first refused without an assignee, then made with the btnWutian
 * times, and the record and task are compared with the times the screen showed.
 */
package com.jalsavel.business.taskmanage;

import static com.jalsavel.business.AppRun.click;
import static com.jalsavel.business.taskmanage.LockScreens.row;
import static com.jalsavel.business.taskmanage.LockScreens.text;
import static com.jalsavel.business.taskmanage.LockScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.taskmanage.sendbind.SendBindTaskActivity;

import pms.PmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bind task for A-101's room 102室 (no lock) and its records. */
@RunWith(RobolectricTestRunner.class)
public class SendBindTest {

    @After
    public void tearDown() {
        AppRun.server.stop();
    }

    @Test
    public void sendBindTaskThenSeeItInTheRecords() throws Exception {
        AppRun.startServer();
        Activity task = LockScreens.task();
        Activity s = LockScreens.next(task, R.id.bindSendImg);
        assertTrue(s instanceof SendBindTaskActivity);
        click(s.findViewById(R.id.btnFafang));
        toast("请选择指派人员");
        LockScreens.pick(s.findViewById(R.id.btnSelPeople), "李维修");
        // btnWutian fills both validity times; they are read back before sending so they can be
        // compared with the stored record.
        click(s.findViewById(R.id.btnWutian));
        String start = text(s, R.id.validStart), end = text(s, R.id.validEnd);
        click(s.findViewById(R.id.btnFafang));
        toast("发放成功");
        assertTrue(s.isFinishing());
        JSONArray recs = AppRun.server.state.list("sendRecords");
        JSONObject r = recs.getJSONObject(recs.size() - 1);
        assertEquals("BIND", r.getString("opType"));
        assertEquals("10102", r.getString("number"));
        assertEquals(end + ":00", AppRun.server.state.task(r.getString("taskId"))[0].getString("endTime"));

        // Opens the bind screen again, then its btnRight records screen.
        Activity records = LockScreens.next(LockScreens.next(task, R.id.bindSendImg), R.id.btnRight);
        String shown = AppRun.texts(row(records.findViewById(R.id.recordListView), "指派人员 : 李维修"));
        // The record shows the start with seconds appended, along with who created it.
        assertTrue(shown.contains("生效时间 : " + start + ":00") && shown.contains("创建人员 : 张管理"));

        // a refused query ends the list's refresh
        AppRun.server.op("YGetSendRecord", p -> PmsServer.fail(500, "服务器繁忙"));
        Activity refused = LockScreens.next(LockScreens.next(task, R.id.bindSendImg), R.id.btnRight);
        toast("服务器繁忙");
        // After the refusal the list no longer shows its refreshing text.
        assertFalse(AppRun.texts(refused.findViewById(R.id.recordListView)).contains("正在刷新..."));
    }
}
