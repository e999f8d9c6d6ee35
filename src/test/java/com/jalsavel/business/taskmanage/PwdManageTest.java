/*
 * Robolectric tests drive PwdManageActivity's parts: the one-time password, activation code,
 * password set on the lock, sync task, send records and void list, against the in-process
 * PmsServer and the simulated gate lock. Each test opens the screen through LockScreens.open,
 * fills fields with type and the wheel helpers, and checks the SMS intent the app starts, toasts,
 * and the send records and tasks the server keeps. Tests needing existing records create them
 * straight on the server with pwdTask or op before switching tabs. Some wrap a PmsServer over the
 * same state to change or fail one operation's reply. tearDown stops the shared server after every
 * test.
 */
package com.jalsavel.business.taskmanage;

import static com.jalsavel.business.AppRun.click;
import static com.jalsavel.business.taskmanage.LockScreens.op;
import static com.jalsavel.business.taskmanage.LockScreens.pwdTask;
import static com.jalsavel.business.taskmanage.LockScreens.record;
import static com.jalsavel.business.taskmanage.LockScreens.row;
import static com.jalsavel.business.taskmanage.LockScreens.text;
import static com.jalsavel.business.taskmanage.LockScreens.toast;
import static com.jalsavel.business.taskmanage.LockScreens.type;
import static com.jalsavel.business.taskmanage.LockScreens.wheels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.SimDevices;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;

import pms.PmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** PwdManageActivity from A-101's gate lock (btnPwdImg). */
@RunWith(RobolectricTestRunner.class)
public class PwdManageTest {
    /**
     * Identifies the simulated gate lock whose clock offset and stored passwords the tests set and
     * read.
     */
    static final String MAC = "C0:11:22:33:44:01";

    @After
    public void tearDown() {
        AppRun.server.stop();
    }

    /**
     * Returns the last entry of the server's send records, that is, the one added most recently.
     */
    private static JSONObject last() {
        JSONArray recs = AppRun.server.state.list("sendRecords");
        return recs.getJSONObject(recs.size() - 1);
    }

    /**
     * Several date-range pickers on the screen contain children with the same ids, validStart and
     * validEnd, so the view is looked up inside one picker.
     */
    private static TextView in(Activity a, int picker, int id) {
        return a.findViewById(picker).findViewById(id);
    }

    @Test
    public void oneTimePasswordIsTexted() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        // The first tap with an empty phone field is refused before anything is sent.
        click(a.findViewById(R.id.fasongYicixingmima));
        toast("请输入手机号码");
        type(a, R.id.phoneYcxmm, "13800138000");
        type(a, R.id.userNameYcxmm, "孙先生");
        click(a.findViewById(R.id.fasongYicixingmima));
        Intent sms = LockScreens.sms(a);
        assertEquals("OPWD", last().getString("opType"));
        assertEquals("smsto:13800138000", sms.getDataString());
        // The SMS body carries the password the server generated for the record.
        assertEquals("您的一次性密码为" + last().getString("pwd") + "，密码于今晚24时失效。", sms.getStringExtra("sms_body"));
        // The phone field is emptied after a send.
        assertEquals("", text(a, R.id.phoneYcxmm));
    }

    @Test
    public void activationCodeWithPickedHourAndPresetEnd() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        click(a.findViewById(R.id.btnMmjhm));
        // the start picker keeps only the hour, of today
        click(in(a, R.id.mimaYxqDpv, R.id.validStart));
        // Picks 15 h and 42 min; the field shows 15:00 because the minutes are dropped.
        wheels(15, 42);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String today = fmt.format(new Date()).substring(0, 10);
        assertEquals(today + " 15:00", in(a, R.id.mimaYxqDpv, R.id.validStart).getText().toString());
        click(in(a, R.id.mimaYxqDpv, R.id.validEnd));
        // An end in 2020 falls before today's start, so it is refused and the end field stays
        // empty.
        wheels(2020);
        toast("失效时间不能小于生效时间");
        assertEquals("", in(a, R.id.mimaYxqDpv, R.id.validEnd).getText().toString());
        // btnYiyue fills the end one calendar month after the start, e.g. today 15:00 gives the
        // same day next month at 15:00, which Calendar.add reproduces below for the check.
        click(a.findViewById(R.id.mimaYxqDpv).findViewById(R.id.btnYiyue));
        String end = in(a, R.id.mimaYxqDpv, R.id.validEnd).getText().toString();
        Calendar month = Calendar.getInstance();
        month.setTime(fmt.parse(today + " 15:00"));
        month.add(Calendar.MONTH, 1);
        assertEquals(fmt.format(month.getTime()), end);
        // A phone number with a letter in it is refused.
        type(a, R.id.phoneMmjhm, "1380013800a");
        click(a.findViewById(R.id.fasongMimajihuoma));
        toast("请输入正确的手机号码");
        type(a, R.id.phoneMmjhm, "13800138000");
        click(a.findViewById(R.id.fasongMimajihuoma));
        Intent sms = LockScreens.sms(a);
        JSONObject r = last();
        // The server stores both times with seconds appended to what the screen showed.
        assertEquals(today + " 15:00:00", r.getString("startTime"));
        assertEquals(end + ":00", r.getString("endTime"));
        assertTrue(sms.getStringExtra("sms_body").startsWith("您的激活码为" + r.getString("activateCode") + "，密码为" + r.getString("pwd")));
    }

    @Test
    public void setPasswordOnTheLockNow() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        click(a.findViewById(R.id.btnSzmm));
        View set = a.findViewById(R.id.btnShezhimima);
        // a lock whose clock is behind refuses the command for its time window
        SimDevices.lock(MAC).clockOffset = -600_000;
        type(a, R.id.phoneSzmm, "13800138000");
        click(set);
        // This refusal shows as text in the latest dialog's tv_load view, not as a toast.
        AppRun.waitFor(() -> "不在指令有效期内".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_load)).getText().toString()));
        // The refused attempt leaves the SPWD record in init state on the server.
        assertEquals("init", op("op", "YGetSendRecord", "number", "101", "opType", "SPWD")
                .getJSONObject("data").getJSONArray("taskList").getJSONObject(0).getString("status"));

        SimDevices.lock(MAC).clockOffset = 0;
        type(a, R.id.userNameSzmm, "孙先生");
        // The end time the picker shows by default, which the lock must store.
        String end = in(a, R.id.szmmDpv, R.id.validEnd).getText().toString();
        click(set);
        Intent sms = LockScreens.sms(a);
        JSONObject r = last();
        String pwd = r.getString("pwd");
        // The lock keeps the new password with the end time plus seconds as its value.
        assertEquals(end + ":00", SimDevices.lock(MAC).passwords.get(pwd));
        assertTrue(sms.getStringExtra("sms_body").startsWith("您的密码为" + pwd + "，密码于"));
        // No server task remains for a password set on the lock directly.
        assertNull(AppRun.server.state.task(r.getString("taskId")));
        assertEquals(2, AppRun.server.state.unit("101").getIntValue("pwdNum"));
        AppRun.waitFor(() -> AppRun.server.state.list("logUploads").size() > 0);
    }

    @Test
    public void syncTaskForAPersonOrTheGateway() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        click(a.findViewById(R.id.btnTbmmrw));
        View send = a.findViewById(R.id.fasongTongbumima);
        // The send checks run in order: assignee, then user, then a six-digit password, so each
        // step below fixes one field and meets the next refusal.
        click(send);
        toast("请选择指派人员");
        LockScreens.pick(a.findViewById(R.id.zhipaiEt), "李维修");
        click(send);
        toast("请填写使用人员");
        type(a, R.id.usePeopleEt, "孙先生");
        type(a, R.id.pwdSetEt, "12345");
        click(send);
        toast("设置的密码必须为6位");
        type(a, R.id.pwdSetEt, "654321");
        String taskStart = in(a, R.id.renwuyxqDpv, R.id.validStart).getText().toString();
        click(send);
        toast("发送成功");
        JSONObject r = last();
        assertEquals("李维修", r.getString("userName"));
        // task returns an array; the first element holds the password and start time sent.
        JSONObject t = AppRun.server.state.task(r.getString("taskId"))[0];
        assertEquals("654321", t.getString("pwd"));
        assertEquals(taskStart + ":00", t.getString("startTime"));

        // Choosing the gateway hides the assignee field, and the next send goes out without one.
        click(a.findViewById(R.id.gateWayRadio));
        assertEquals(View.GONE, a.findViewById(R.id.zhipaiEt).getVisibility());
        type(a, R.id.usePeopleEt, "周女士");
        click(send);
        // Compares by reference, so the wait ends as soon as a different record is last in the
        // list.
        AppRun.waitFor(() -> last() != r);
        assertTrue(last().getBooleanValue("gw"));
        // A gateway record carries the gw flag and leaves no task on the server.
        assertNull(AppRun.server.state.task(last().getString("taskId")));
    }

    @Test
    public void sendRecordsShowTypesResendAndDetail() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        // Creates a one-time password record straight on the server, without the UI.
        String once = op("op", "YGetOncePwd", "number", "101", "outerUserName", "孙先生", "phone", "13800138000")
                .getJSONObject("data").getString("pwd");
        pwdTask("246813", "周女士", false);
        click(a.findViewById(R.id.tabFsjl));
        ListView list = a.findViewById(R.id.fasongjiluList);
        View sync = row(list, "密码 : 246813");
        assertTrue(AppRun.texts(sync).contains("类型 ：同步密码"));
        // A sync record has no resend button; the one-time row below has one.
        assertEquals(View.GONE, sync.findViewById(R.id.btnSendMsg).getVisibility());
        click(sync.findViewById(R.id.btnXiangqing));
        assertEquals("指派人员：李维修", text(a, R.id.userXq));
        assertEquals("状态：新建", text(a, R.id.zhuangtaiXq));
        // opening the detail logs no password
        assertFalse(ShadowLog.getLogsForTag("ddeeedeed").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("ddeeedeed").stream().anyMatch(l -> l.msg.contains("246813")));
        View onceRow = row(list, "密码 : " + once);
        assertTrue(AppRun.texts(onceRow).contains("类型 ：一次性密码"));
        click(onceRow.findViewById(R.id.btnSendMsg));
        assertEquals("您的一次性密码为" + once + "，密码于今晚24时失效。", LockScreens.sms(a).getStringExtra("sms_body"));
    }

    @Test
    public void detailHidesTheTaskTimesARecordLacks() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        pwdTask("246813", "周女士", false);
        // Only this second task's id is kept; it is the sync record whose times the wrapper
        // blanks.
        String lacking = pwdTask("135790", "孙先生", false).getString("taskId");
        String code = op("op", "YGetActivateCode", "number", "101", "hour", "8", "leaveDate", "2099-01-01 00:00",
                "outerUserName", "钱先生", "phone", "13800138000").getJSONObject("data").getString("activateCode");
        // a server that leaves the task times of the activation code and of one sync task empty
        PmsServer plain = new PmsServer(AppRun.server.state);
        // Each query is first answered by the plain server, then the task times of activation code
        // records and of the kept task are set to empty strings before the reply reaches the app.
        AppRun.server.op("YGetSendRecord", p -> {
            JSONObject r = plain.answer(p);
            for (Object o : r.getJSONObject("data").getJSONArray("taskList")) {
                JSONObject t = (JSONObject) o;
                if (t.getString("opType").equals("ACTC") || t.getString("taskId").equals(lacking)) {
                    t.put("taskStartTime", "");
                    t.put("taskEndTime", "");
                }
            }
            return r;
        });
        click(a.findViewById(R.id.tabFsjl));
        ListView list = a.findViewById(R.id.fasongjiluList);
        click(row(list, "密码 : 246813").findViewById(R.id.btnXiangqing));
        // A record with its task times shows the start row.
        assertEquals(View.VISIBLE, a.findViewById(R.id.taskStartXq).getVisibility());
        click(row(list, "激活码 : " + code).findViewById(R.id.btnXiangqing));
        assertEquals(View.GONE, a.findViewById(R.id.taskStartXq).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.taskEndXq).getVisibility());
        // Opening an ordinary record in between shows the rows again, so the final checks prove
        // the blanked sync record hides them itself.
        click(row(list, "密码 : 246813").findViewById(R.id.btnXiangqing));
        click(row(list, "密码 : 135790").findViewById(R.id.btnXiangqing));
        assertEquals(View.GONE, a.findViewById(R.id.taskStartXq).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.taskEndXq).getVisibility());
    }

    @Test
    public void voidListCancelsANewTask() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        JSONObject fresh = pwdTask("111222", "孙先生", false);
        pwdTask("333444", "周女士", true);
        // A record whose task window lies wholly in the past, which the void list leaves out.
        op("op", "YSyncPwd", "number", "101", "taskStartDate", "2020-01-01 00:00", "taskEndDate", "2020-01-02 00:00",
                "startDate", "2020-01-01 00:00", "endDate", "2020-01-02 00:00", "outerUserName", "过期", "assignUserId", "2");
        // a request refused for its assignee leaves no record
        assertEquals("指派人员不存在", op("op", "YSyncPwd", "number", "101", "taskStartDate", "2024-01-01 00:00",
                "taskEndDate", "2099-01-02 00:00", "startDate", "2024-01-01 00:00", "endDate", "2099-01-02 00:00",
                "outerUserName", "无人", "assignUserId", "99").getString("message"));
        click(a.findViewById(R.id.tabZfmm));
        ListView list = a.findViewById(R.id.zuofeiList);
        View done = row(list, "密码 : 333444");
        // This row offers the direct void button but not the plain void button.
        assertEquals(View.VISIBLE, done.findViewById(R.id.btnZjzf).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.btnZf).getVisibility());
        // Two rows: the past record and the refused request add none.
        assertEquals(2, LockScreens.rows(list));
        View newRow = row(list, "密码 : 111222");
        assertTrue(AppRun.texts(newRow).contains("状态：新建"));
        click(newRow.findViewById(R.id.btnZf));
        // Confirms the void in the dialog.
        click(a.findViewById(R.id.delBtn));
        toast("作废成功");
        AppRun.waitFor(() -> LockScreens.rows(list) == 1);
        // The record is marked cancelled on the server and its task is removed.
        assertTrue(record(fresh.getString("taskId")).getBooleanValue("cancelled"));
        assertNull(AppRun.server.state.task(fresh.getString("taskId")));
    }
}
