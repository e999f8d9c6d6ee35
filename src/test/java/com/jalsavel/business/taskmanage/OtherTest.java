/*
 * Robolectric tests drive OtherActivity and the ID card screens it opens against the in-process
 * PmsServer and the simulated gate lock from SimDevices. They check toasts, view text and the
 * records the server keeps. Each test reaches the screen either through LockScreens.open or by
 * starting the server and stepping on from the task screen, and tearDown stops the shared
 * AppRun.server after every test. Some tests replace one server operation with a failing reply and
 * restore it later through a PmsServer built over the same state. The helpers pickDate, find, drag
 * and layout stand in for user gestures and give the window a fixed size so that list rows get
 * bound.
 */
package com.jalsavel.business.taskmanage;

import static com.jalsavel.business.AppRun.click;
import static com.jalsavel.business.taskmanage.LockScreens.text;
import static com.jalsavel.business.taskmanage.LockScreens.toast;
import static com.jalsavel.business.taskmanage.LockScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;

import cn.jalsavel.lockprotocol.SimDevices;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.taskmanage.idcard.IdCardActivity;
import com.jalsavel.business.taskmanage.other.OtherActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import pms.PmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** OtherActivity from A-101's gate lock (btnOtherImg) and the ID card screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class OtherTest {
    /**
     * Identifies the simulated gate lock whose clock offset, log and passwords the tests set and
     * read through SimDevices.lock.
     */
    static final String MAC = "C0:11:22:33:44:01";

    @After
    public void tearDown() {
        AppRun.server.stop();
    }

    /**
     * Looks up unit 101 in the server state on every call; tests read its mac, dnNum and idcards
     * fields and also write to it before opening screens.
     */
    private static JSONObject unit() {
        return AppRun.server.state.unit("101");
    }

    @Test
    public void setTheLocksTime() throws Exception {
        Activity o = LockScreens.open(R.id.btnOtherImg);
        // Puts the lock's clock an hour (3,600,000 ms) behind, so the later check that the offset
        // is under 5,000 ms shows the time set reached the lock.
        SimDevices.lock(MAC).clockOffset = -3_600_000;
        click(o.findViewById(R.id.shoushiImg));
        AppRun.waitFor(() -> "授时成功".equals(text(o, R.id.shoushiTv)));
        assertTrue(Math.abs(SimDevices.lock(MAC).clockOffset) < 5000);
        JSONArray reports = AppRun.server.state.list("taskReports");
        AppRun.waitFor(() -> reports.size() > 0);
        JSONObject report = reports.getJSONObject(0);
        assertEquals("TIME", report.getString("opType"));
        assertTrue(report.getString("opInfo").contains("\"ret\":\"200\""));
        // A time set leaves no task on the server: looking up the report's taskId gives null.
        assertEquals(null, AppRun.server.state.task(report.getString("taskId")));
        AppRun.waitFor(() -> AppRun.server.state.list("logUploads").size() > 0);
        // a second time set reports through the same request queue
        long threads = AppRun.volleyThreads();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(o.findViewById(R.id.shoushiImg));
        AppRun.waitFor(() -> reports.size() > 1);
        // Equal thread counts before and after the second report show that no new request queue
        // was started for it.
        assertEquals(threads, AppRun.volleyThreads());
    }

    @Test
    public void aTimeSetReplyWithoutCommandFailsAndLeavingReleasesTheQueue() throws Exception {
        // Starts OtherActivity by hand through an ActivityController rather than LockScreens.next,
        // so the test can drive it through pause, stop and destroy later.
        AppRun.startServer();
        Activity task = LockScreens.task();
        // Thread count before OtherActivity exists; the test ends only once the count drops back
        // to this value or lower.
        long before = AppRun.volleyThreads();
        AppRun.click(task.findViewById(R.id.btnOtherImg));
        ActivityController<OtherActivity> c = Robolectric.buildActivity(OtherActivity.class,
                shadowOf(task).getNextStartedActivity()).setup();
        Activity o = c.get();
        // YSetTime now answers ok with an empty data object, a success reply that carries no
        // command, which must give the failure toast and leave the spinning image hidden.
        AppRun.server.op("YSetTime", p -> PmsServer.ok(new JSONObject()));
        click(o.findViewById(R.id.shoushiImg));
        toast("获取授时命令失败");
        assertEquals(View.GONE, o.findViewById(R.id.circleTimeImg).getVisibility());
        // Destroying the screen is what must release the queue's threads, which the wait below
        // checks.
        c.pause().stop().destroy();
        AppRun.waitFor(() -> AppRun.volleyThreads() <= before);
    }

    @Test
    public void uploadTheLocksLogs() throws Exception {
        Activity o = LockScreens.open(R.id.btnOtherImg);
        // Puts one entry in the lock's log, so the upload has at least one log to send.
        SimDevices.lock(MAC).log("OPEN 1003");
        click(o.findViewById(R.id.taskImg));
        AppRun.waitFor(() -> "上传日志成功".equals(text(o, R.id.taskResultTv)));
        JSONObject up = AppRun.server.state.list("logUploads").getJSONObject(0);
        assertTrue(up.getJSONArray("logs").size() > 0);
    }

    @Test
    public void unbindReturnsToTheTaskScreenWithoutTheLock() throws Exception {
        AppRun.startServer();
        Activity task = LockScreens.task();
        Activity o = LockScreens.next(task, R.id.btnOtherImg);
        click(o.findViewById(R.id.btnUnbind));
        assertEquals("确认要解绑该门锁吗？", text(o, R.id.delTitle));
        click(o.findViewById(R.id.delBtn));
        toast("解绑成功");
        // OtherActivity finishes with result code 100 after the unbind.
        assertEquals(100, shadowOf(o).getResultCode());
        assertTrue(o.isFinishing());
        // The server leaves an empty string as the unit's mac after the unbind.
        assertEquals("", unit().getString("mac"));
        // Right after the unbind the task screen still lists the lock; only the onResume call
        // below makes it reload and drop that line.
        assertTrue(AppRun.texts(task.getWindow().getDecorView()).contains("锁MAC：" + MAC));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(task);
        AppRun.waitFor(() -> !AppRun.texts(task.getWindow().getDecorView()).contains("锁MAC：" + MAC));
    }

    @Test
    public void refusalsByPrivilegeAndCardCount() throws Exception {
        AppRun.startServer();
        // Without the stime privilege the time-set tap is refused with a toast before any request
        // reaches the lock.
        AppRun.server.state.userByName("admin").getJSONArray("privilegeList").remove("stime");
        // With the unit's ID card count at 5, the app refuses to open a new authorization.
        unit().put("dnNum", 5);
        Activity o = LockScreens.next(LockScreens.task(), R.id.btnOtherImg);
        click(o.findViewById(R.id.shoushiImg));
        toast("没有该权限");
        click(o.findViewById(R.id.idCardImg));
        toast("因身份证钥匙已达上线，不可新增授权");
    }

    /** Confirms the date picker dialog now open, `days` after the time it shows. */
    private static void pickDate(int days) {
        // Takes the latest dialog, so a date picker must be the last dialog shown when this is
        // called.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker p = find(d.getWindow().getDecorView());
        Calendar c = Calendar.getInstance();
        // Adding the days through Calendar handles month and year rollover, e.g. the 31st of
        // January plus 1 becomes the 1st of February.
        c.set(p.getYear(), p.getMonth(), p.getDayOfMonth());
        c.add(Calendar.DATE, days);
        p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Depth-first search of the view tree for the first DatePicker; returns null when no view in
     * the tree is one.
     */
    private static DatePicker find(View v) {
        if (v instanceof DatePicker) return (DatePicker) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                DatePicker p = find(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    @Test
    public void authorizeAnIdCard() throws Exception {
        Activity o = LockScreens.open(R.id.btnOtherImg);
        click(o.findViewById(R.id.idCardImg));
        Activity c = AppRun.next(o);
        assertTrue(c instanceof IdCardActivity);
        View commit = c.findViewById(R.id.bt_commit);
        // The checks run in a fixed order, name, card number format, both times, then their order,
        // so each commit below fixes one field and meets the next refusal.
        click(commit);
        toast("使用者姓名不能为空！");
        type(c, R.id.user_name, "吴先生");
        // A 14-digit number is refused as malformed; the 18-character number below passes the
        // format check.
        type(c, R.id.user_id_card, "11010119930303");
        click(commit);
        toast("请输入正确的身份证号！");
        type(c, R.id.user_id_card, "11010119930303111X");
        click(commit);
        toast("生效时间和失效时间不能为空！");
        click(c.findViewById(R.id.ll_start_time));
        // Start one day past what its picker shows and end left at what its picker shows; the
        // toast after the next commit shows the app treats that end as not after the start.
        pickDate(1);
        click(c.findViewById(R.id.ll_end_time));
        pickDate(0);
        click(commit);
        toast("失效时间不能小于或等于生效时间！");
        click(c.findViewById(R.id.ll_end_time));
        pickDate(2);
        // The screens show times without seconds; the server stores them with ":00" appended, as
        // checked at the end.
        String start = text(c, R.id.tv_start_time), end = text(c, R.id.tv_end_time);
        // This number is already authorized on the unit, so the commit is refused as a duplicate.
        type(c, R.id.user_id_card, "110101199001011234");
        click(commit);
        toast("该身份证已授权");
        type(c, R.id.user_id_card, "110101199303031111");
        click(commit);
        toast("授权身份证成功！");
        assertTrue(c.isFinishing());
        JSONArray cards = unit().getJSONArray("idcards");
        JSONObject card = cards.getJSONObject(cards.size() - 1);
        assertEquals("吴先生", card.getString("name"));
        assertEquals(start + ":00", card.getString("startTime"));
        assertEquals(end + ":00", card.getString("endTime"));
        // The unit holds 2 cards before (23 in all minus the 21 addCards puts there), so one new
        // card makes 3.
        assertEquals(3, unit().getIntValue("dnNum"));
        // the request's log shows neither the card number nor the token
        assertTrue(ShadowLog.getLogsForTag("YSyncIdcard").size() > 0);
        assertFalse(ShadowLog.getLogsForTag("YSyncIdcard").stream().anyMatch(
                l -> l.msg.contains("110101199303031111") || l.msg.contains(AppRun.userPref("token"))));
    }

    /**
     * Sends a down, ten evenly spaced moves and an up at x = 100; e.g. from 1500 to 900 the moves
     * go 1440, 1380, … up to 900, using integer steps of (toY - fromY) * i / 10.
     */
    private static void drag(View v, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /**
     * Measures and lays out the whole window at exactly 1080 × 1920 pixels so the RecyclerView has
     * a size and binds rows that texts and findViewById can reach.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The ID card list of A-101's gate lock, opened from OtherActivity with 21 more cards there (23 in all), once
     * its first page of 20 shows. */
    private static Activity openCardList() throws Exception {
        AppRun.startServer();
        addCards();
        Activity o = LockScreens.next(LockScreens.task(), R.id.btnOtherImg);
        click(o.findViewById(R.id.idCardListImg));
        Activity l = AppRun.next(o);
        RecyclerView rv = l.findViewById(R.id.rc_content);
        // The first page holds 20 of the 23 cards; waiting for it makes the list ready before a
        // test acts.
        AppRun.waitFor(() -> rv.getAdapter().getItemCount() == 20);
        return l;
    }

    /** 21 more ID cards on A-101's gate lock, 23 in all. */
    private static void addCards() {
        // Each card gets dnId 900 + i and a card code ending in 10 + i, e.g. i = 0 gives 900 and
        // "…10", so all 21 codes differ and stay 18 characters long.
        JSONArray cards = unit().getJSONArray("idcards");
        for (int i = 0; i < 21; i++)
            cards.add(JSONObject.parseObject("{\"dnId\":" + (900 + i) + ",\"name\":\"租户" + i + "\",\"cardCode\":\"1101011990010100"
                    + (10 + i) + "\",\"startTime\":\"2024-01-01 00:00:00\",\"endTime\":\"2099-01-01 00:00:00\",\"activate\":0,"
                    + "\"status\":\"init\",\"statusName\":\"新建\",\"remark\":\"\"}"));
        // Keeps the unit's count in step with the 23 cards now listed.
        unit().put("dnNum", 23);
    }

    @Test
    public void idCardListPagesRefreshesAndCancels() throws Exception {
        Activity l = openCardList();
        RecyclerView rv = l.findViewById(R.id.rc_content);
        View refresh = l.findViewById(R.id.refresh);
        View root = l.getWindow().getDecorView();
        layout(root);
        assertTrue(AppRun.texts(rv).contains("赵租户\n"));
        // Scrolling to the 20th row puts the list at its end, so the upward drag below loads the
        // remaining 3 cards, making 23.
        rv.scrollToPosition(19);
        layout(root);
        drag(refresh, 1500, 900);
        AppRun.waitFor(() -> rv.getAdapter().getItemCount() == 23);
        rv.scrollToPosition(0);
        layout(root);
        // Back at the top, a downward drag refreshes and the list returns to a first page of 20.
        drag(refresh, 300, 900);
        AppRun.waitFor(() -> rv.getAdapter().getItemCount() == 20);

        layout(root);
        // Only laid-out rows are children of the RecyclerView, so the search for the row runs
        // after layout.
        View row = null;
        for (int i = 0; i < rv.getChildCount(); i++)
            if (AppRun.texts(rv.getChildAt(i)).contains("钱租户")) row = rv.getChildAt(i);
        click(row.findViewById(R.id.tv_clear));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure));
        // Layout is redone on every poll, so rows bound after the deletion are the ones checked.
        AppRun.waitFor(() -> {
            layout(root);
            // The count stays 20 while the deleted name is gone, so the list reloaded a full first
            // page from the remaining cards.
            return rv.getAdapter().getItemCount() == 20 && !AppRun.texts(rv).contains("钱租户");
        });
        // 23 cards minus the deleted one leaves 22 on the server.
        assertEquals(22, unit().getIntValue("dnNum"));
    }

    @Test
    public void anIdCardListRefreshThatFailsLeavesTheListUsable() throws Exception {
        Activity l = openCardList();
        RecyclerView rv = l.findViewById(R.id.rc_content);
        View refresh = l.findViewById(R.id.refresh);
        View root = l.getWindow().getDecorView();
        layout(root);
        // Keeps the normal YGetIdcardList answer, built over the same state, so it can be restored
        // after the failing reply.
        PmsServer plain = new PmsServer(AppRun.server.state);
        AppRun.server.op("YGetIdcardList", p -> PmsServer.fail(500, "服务器繁忙"));
        drag(refresh, 300, 900);
        // the list is scrolled while the refresh runs
        rv.scrollBy(0, 1500);
        LockScreens.toast("服务器繁忙");
        layout(root);
        // After the failed refresh the scrolled list stays where it was: the top row is not back
        // on screen.
        assertFalse(AppRun.texts(rv).contains("赵租户\n"));
        AppRun.server.op("YGetIdcardList", plain::answer);
        drag(refresh, 300, 900);
        // With the normal answer back, a second refresh fills the first page of 20 again.
        AppRun.waitFor(() -> rv.getAdapter().getItemCount() == 20);
    }
}
