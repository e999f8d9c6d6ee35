/*
 * Exercises the key management screen reached from A-101's gate lock. It checks input and sending
 * keys to an inside user or an outside phone, the send-record list with its detail panel, and
 * deleting keys. key() seeds keys straight into the server, filling default YGetBleKey fields
 * before the caller's. Results are read back from the server's sendRecords. LockScreens.open
 * starts the server itself, so there is no setUp; tearDown stops it.
 */
package com.jalsavel.business.taskmanage;

import static com.jalsavel.business.AppRun.click;
import static com.jalsavel.business.taskmanage.LockScreens.op;
import static com.jalsavel.business.taskmanage.LockScreens.record;
import static com.jalsavel.business.taskmanage.LockScreens.row;
import static com.jalsavel.business.taskmanage.LockScreens.rows;
import static com.jalsavel.business.taskmanage.LockScreens.text;
import static com.jalsavel.business.taskmanage.LockScreens.toast;
import static com.jalsavel.business.taskmanage.LockScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;

import pms.PmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KeyManageActivity from A-101's gate lock (btnKeyImg). */
@RunWith(RobolectricTestRunner.class)
public class KeyManageTest {

    @After
    public void tearDown() {
        AppRun.server.stop();
    }

    /**
     * Puts twelve default strings (six name/value pairs) ahead of the caller's pairs. op fills a
     * map in order, so a later pair with the same name, such as startDate, overrides the default.
     */
    private static JSONObject key(String... kv) {
        // kv must have an even length, since op reads it in pairs.
        String[] all = new String[kv.length + 12];
        System.arraycopy(new String[]{"op", "YGetBleKey", "number", "101", "startDate", "2024-01-01 00:00",
                "endDate", "2099-01-01 00:00", "isNowOpen", "0", "openNum", "0"}, 0, all, 0, 12);
        System.arraycopy(kv, 0, all, 12, kv.length);
        // Returns the data of the server's answer, which the tests read for taskId and gainCode.
        return op(all).getJSONObject("data");
    }

    @Test
    public void sendKeyToInsideUserOrOutsidePhone() throws Exception {
        Activity a = LockScreens.open(R.id.btnKeyImg);
        View send = a.findViewById(R.id.btnFsKey);
        // '-' and 101 both give the range toast. 3 passes, and the next check to fail is the
        // missing assignee.
        type(a, R.id.useNumber, "-");
        click(send);
        toast("次数不在可用范围内");
        type(a, R.id.useNumber, "101");
        click(send);
        toast("次数不在可用范围内");
        type(a, R.id.useNumber, "3");
        click(send);
        toast("请选择指派人员");
        // After pick chooses the user, peopleIdTv holds that user's id, 2.
        LockScreens.pick(a.findViewById(R.id.zhipaiEt), "李维修");
        assertEquals("2", text(a, R.id.peopleIdTv));
        // The shown start is kept for comparison; the stored record adds seconds (":00").
        String start = text(a, R.id.validStart);
        click(send);
        toast("发送成功");
        JSONArray recs = AppRun.server.state.list("sendRecords");
        JSONObject inner = recs.getJSONObject(0);
        assertEquals("李维修", inner.getString("userName"));
        assertEquals(3, inner.getIntValue("usenum"));
        assertEquals(start + ":00", inner.getString("startTime"));
        // After a successful send, the assignee field shows its prompt again.
        assertEquals("请选择指派人员", text(a, R.id.zhipaiEt));

        // For an outside person, a 10-digit phone is refused and 11 digits are accepted.
        click(a.findViewById(R.id.waibuPeople));
        type(a, R.id.phoneEt, "1380013800");
        click(send);
        toast("请输入正确的手机号码");
        type(a, R.id.phoneEt, "13800138000");
        type(a, R.id.usePeopleWaibuEt, "孙先生");
        click(send);
        // The outside send opens the SMS app, and the message body holds the record's pickup code.
        Intent sms = LockScreens.sms(a);
        JSONObject outer = recs.getJSONObject(1);
        assertEquals("孙先生", outer.getString("userName"));
        assertEquals("smsto:13800138000", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("提取码为" + outer.getString("gainCode")));
    }

    @Test
    public void sendRecordsNewestFirstWithDetail() throws Exception {
        Activity a = LockScreens.open(R.id.btnKeyImg);
        // The outside key is made first and the inside key second, so the inside key is newer and
        // must head the list. Its openNum of 5 overrides the default 0.
        JSONObject outer = key("isInner", "0", "outerUserName", "孙先生", "phone", "13800138000");
        JSONObject inner = key("isInner", "1", "assignUserId", "2", "openNum", "5");
        click(a.findViewById(R.id.tabFsjl));
        ListView list = a.findViewById(R.id.fasongjiluList);
        View top = row(list, "使用人员 ：李维修");
        // A position right after the headers means the row is the first data row.
        assertEquals(list.getHeaderViewsCount(), list.getPositionForView(top));
        click(top.findViewById(R.id.btnXiangqing));
        assertEquals(View.VISIBLE, a.findViewById(R.id.xiangqingRel).getVisibility());
        // openNum 5 shows as the remaining count; the outside key, with openNum 0, shows the
        // unlimited text.
        assertEquals("剩余次数：5", text(a, R.id.usenumXq));
        assertEquals("序列号：" + inner.getString("taskId"), text(a, R.id.serialXq));
        assertEquals("创建人员：张管理", text(a, R.id.creatorXq));
        click(row(list, "提取码 ：" + outer.getString("gainCode")).findViewById(R.id.btnXiangqing));
        assertEquals("手机号：13800138000", text(a, R.id.phoneXq));
        assertEquals("剩余次数：无限制", text(a, R.id.usenumXq));
        assertEquals("状态：完成", text(a, R.id.zhuangtaiXq));
    }

    @Test
    public void deleteKeyLeavesTheListAndTheTenant() throws Exception {
        Activity a = LockScreens.open(R.id.btnKeyImg);
        JSONObject gone = key("isInner", "0", "outerUserName", "孙先生", "phone", "13800138000");
        key("isInner", "0", "outerUserName", "周女士", "phone", "13900139000");
        // Four keys are seeded, one dated wholly in the past, but the list counts three.
        key("isInner", "0", "outerUserName", "过期", "phone", "13900139001", "startDate", "2020-01-01 00:00", "endDate", "2020-02-01 00:00");
        key("isInner", "1", "assignUserId", "2");
        click(a.findViewById(R.id.tabDelkey));
        ListView list = a.findViewById(R.id.zuofeiListView);
        // an inside key has no pickup code: its detail shows no phone of the outside key viewed before
        click(row(list, "提取码 ：" + gone.getString("gainCode")).findViewById(R.id.btnXqDel));
        click(row(list, "使用人员 ：李维修").findViewById(R.id.btnXqDel));
        assertEquals(View.GONE, a.findViewById(R.id.phoneXq).getVisibility());
        // Taken before the delete, so the later check shows that the delete and the reload started
        // no new thread.
        long threads = AppRun.volleyThreads();
        // btnDelKey alone does not remove the row; the count drops only after delBtn.
        click(row(list, "提取码 ：" + gone.getString("gainCode")).findViewById(R.id.btnDelKey));
        assertEquals(3, rows(list));
        click(a.findViewById(R.id.delBtn));
        toast("删除成功");
        AppRun.waitFor(() -> rows(list) == 2);
        // the delete and the reload after it go through the list's one request queue
        assertEquals(threads, AppRun.volleyThreads());
        // The server marks the record deleted and keeps it, and its pickup code no longer resolves
        // (status 400).
        assertTrue(record(gone.getString("taskId")).getBooleanValue("deleted"));
        assertEquals(400, AppRun.server.answer(new java.util.HashMap<>(java.util.Map.of("op", "YGetTaskByCode",
                "gainCode", gone.getString("gainCode")))).getIntValue("status"));
        // an expired login sends the user back to the login screen
        AppRun.server.state.expireTokens();
        // With tokens expired, reloading the tab leads to login; sms returns the next started
        // intent.
        click(a.findViewById(R.id.tabDelkey));
        Intent login = LockScreens.sms(a);
        AppRun.assertSentToLogin(login);
    }

    @Test
    public void recordsWithAnEmptyReadFlagOrPhoneShowAsTheyAre() throws Exception {
        Activity a = LockScreens.open(R.id.btnKeyImg);
        JSONObject withPhone = key("isInner", "0", "outerUserName", "孙先生", "phone", "13800138000");
        JSONObject noPhone = key("isInner", "0", "outerUserName", "周女士", "phone", "");
        // a server whose records carry an empty read flag
        PmsServer plain = new PmsServer(AppRun.server.state);
        // Wraps a second PmsServer on the same state, so the records are real but each one gets an
        // empty isRead.
        AppRun.server.op("YGetSendRecord", p -> {
            JSONObject r = plain.answer(p);
            for (Object t : r.getJSONObject("data").getJSONArray("taskList")) ((JSONObject) t).put("isRead", "");
            return r;
        });
        click(a.findViewById(R.id.tabFsjl));
        // The row with an empty read flag still shows, with the name followed by the suffix
        // checked here.
        row(a.findViewById(R.id.fasongjiluList), "使用人员 ：孙先生(未知状态)");
        click(a.findViewById(R.id.tabDelkey));
        ListView list = a.findViewById(R.id.zuofeiListView);
        click(row(list, "提取码 ：" + withPhone.getString("gainCode")).findViewById(R.id.btnXqDel));
        click(row(list, "提取码 ：" + noPhone.getString("gainCode")).findViewById(R.id.btnXqDel));
        // Viewing the empty-phone key's detail after one with a phone must hide phoneXq.
        assertEquals(View.GONE, a.findViewById(R.id.phoneXq).getVisibility());
    }
}
