/*
 * Exercises the screens opened from a meter row's menu on the task list for Meters.CODE: recharge,
 * info, period usage and instant readings, the operation log, timed power-off tasks, and relay,
 * clear and unbind. setUp opens the task screen after the AppRun.World rule has run. Each test
 * opens a screen through Meters.menu, then asserts on screen text and on the server's stored
 * record from Meters.meter, which tests also edit directly (online flag, usage entries, outage
 * tasks) to set up a case. pick drives the platform date dialogs, and daysFromNow builds time
 * strings for the same days.
 */
package com.jalsavel.business.ammeter;

import static com.jalsavel.business.ammeter.Meters.CODE;
import static com.jalsavel.business.ammeter.Meters.text;
import static com.jalsavel.business.ammeter.Meters.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Recharge, info, energy used and instant readings, operation log, timed power-off, relay. */
@RunWith(RobolectricTestRunner.class)
public class AmmeterManageTest {
    /**
     * setUp sets this fresh for every test, as JUnit builds a new instance per test.
     */
    private Activity task;

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Before
    public void setUp() throws Exception {
        // Meters.taskScreen runs after the World rule, so the list it returns is the one
        // Meters.menu opens CODE's menu on.
        task = Meters.taskScreen();
    }

    @Test
    public void rechargeChecksPriceAndEnergyThenAddsTheEnergy() {
        Meters.menu(task, CODE, R.id.btnChongzhi);
        Activity pay = AppRun.next(task);
        // The remaining energy loads after the screen opens, so it is awaited; it shows in whole
        // kWh.
        AppRun.waitFor(() -> text(pay, R.id.rechargeBeforTv).equals("剩余电量：56度"));
        // A lone "." is no number: no energy is worked out from it, nor is the energy of the amount before it kept.
        String[][] refused = {{"0.5", ".", "请填写用充值金额"}, {".", "10", "请填写用电单价"},
                {"", "", "请填写用电单价"}, {"3", "", "请填写用充值金额"}, {"3", "10", "用电单价最大值为2元/度"},
                {"0.1", "10", "用电单价最小值为0.2元/度"}, {"0.5", "1500", "充值电量不能大于2000"},
                {"0.5", ".", "请填写用充值金额"}};
        // Each row holds a price, an amount and the expected toast, typed in order so that fields
        // carry over. The limits work out as follows: price 3 is over 2, price 0.1 is under 0.2,
        // and 1500 at 0.5 per kWh is 3000 kWh, over 2000. The last row repeats the first to check
        // that the lone '.' still blocks after the earlier amounts.
        for (String[] r : refused) {
            type(pay, R.id.yddjEdit, r[0]);
            type(pay, R.id.jineEdit, r[1]);
            AppRun.click(pay.findViewById(R.id.chongzhiBtn));
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        // With price 0.5 left from the table, amount 10 gives 10 / 0.5 = 20 kWh, and 56 + 20 shows
        // as 76.
        type(pay, R.id.jineEdit, "10");
        assertEquals("20", text(pay, R.id.czdlEdit));
        assertEquals("充值后电量：76度", text(pay, R.id.rechargeAfterTv));
        // online 2 makes the recharge fail as offline, shown both as the status text and as a
        // toast.
        Meters.meter(CODE).put("online", "2");
        AppRun.click(pay.findViewById(R.id.chongzhiBtn));
        AppRun.waitFor(() -> "充值失败".equals(text(pay, R.id.chongzhiTv)));
        assertEquals("电表离线，无法充值", ShadowToast.getTextOfLatestToast());

        Meters.meter(CODE).put("online", "1");
        // The 3 s idle lets the failure state pass before the button is tapped again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppRun.click(pay.findViewById(R.id.chongzhiBtn));
        AppRun.waitFor(() -> "充值成功".equals(text(pay, R.id.chongzhiTv)));
        // The record moves to 76.5 while the screen showed 76, so the screen drops the fraction of
        // the stored energy.
        assertEquals("76.5", Meters.meter(CODE).getString("enablekwh"));
        // The newest log entry sits at index 0.
        assertTrue(Meters.meter(CODE).getJSONArray("oplog").getJSONArray(0).toString().contains("充值"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A successful recharge closes the screen within 3 s.
        assertTrue(pay.isFinishing());
    }

    @Test
    public void infoShowsTheMeterAndRenamesAndRetypesIt() {
        Meters.menu(task, CODE, R.id.btnAmmeterInfo);
        Activity info = AppRun.next(task);
        AppRun.waitFor(() -> text(info, R.id.ammeterNameTv).equals("公共照明"));
        assertEquals("总表", text(info, R.id.ammterType));
        assertEquals("示例电表", text(info, R.id.ammterCompany));

        AppRun.click(info.findViewById(R.id.ammeterNameRel));
        assertEquals("公共照明", text(info, R.id.nameEdit));
        AppRun.click(info.findViewById(R.id.clearImg));
        AppRun.click(info.findViewById(R.id.btnConfirm));
        assertEquals("请输入电表名称", ShadowToast.getTextOfLatestToast());
        // The spaces around the name are trimmed before it is stored, as the awaited record shows.
        type(info, R.id.nameEdit, " 走廊照明 ");
        AppRun.click(info.findViewById(R.id.btnConfirm));
        AppRun.waitFor(() -> "走廊照明".equals(Meters.meter(CODE).getString("emname")));
        AppRun.waitFor(() -> text(info, R.id.ammeterNameTv).equals("走廊照明"));

        AppRun.click(info.findViewById(R.id.typeChangeRel));
        // Choosing the type in the dialog sends it at once, and the label then follows the stored
        // type.
        Meters.tapInDialog("分表");
        AppRun.waitFor(() -> "submeter".equals(Meters.meter(CODE).getString("emtype")));
        assertEquals("分表", text(info, R.id.ammterType));

        // A rename that cannot reach the server says so and closes its loading dialog.
        AppRun.server.stop();
        AppRun.click(info.findViewById(R.id.ammeterNameRel));
        type(info, R.id.nameEdit, "楼梯照明");
        AppRun.click(info.findViewById(R.id.btnConfirm));
        // The loading dialog is the latest one shown; its tv_load text is awaited, then its
        // dismissal after one more second.
        Dialog loading = ShadowDialog.getLatestDialog();
        TextView said = loading.findViewById(R.id.tv_load);
        AppRun.waitFor(() -> "修改失败".equals(said.getText().toString()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(loading.isShowing());
    }

    @Test
    public void energyUsedInAPeriodAndInstantReadings() {
        // Two usage entries are added, 2.5 kWh a day ago and 4 kWh three days ago; a range from
        // two days ago to today takes in only the first, so the total is 2.5.
        JSONArray usage = Meters.meter(CODE).getJSONArray("usage");
        usage.add(JSONObject.parseObject("{\"time\":\"" + daysFromNow(-1) + ":00\",\"kwh\":2.5}"));
        usage.add(JSONObject.parseObject("{\"time\":\"" + daysFromNow(-3) + ":00\",\"kwh\":4}"));
        Meters.menu(task, CODE, R.id.btnAmmeterUsed);
        Activity used = AppRun.next(task);
        // Start and end are checked in that order, each with its own toast, before any query runs.
        AppRun.click(used.findViewById(R.id.btnQuery));
        assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
        pick(used, R.id.startTime, -2);
        AppRun.click(used.findViewById(R.id.btnQuery));
        assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
        pick(used, R.id.endTime, 0);
        AppRun.click(used.findViewById(R.id.btnQuery));
        AppRun.waitFor(() -> "查询成功".equals(text(used, R.id.queryTv)));
        assertEquals("2.5", text(used, R.id.totalPowerUsed));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Moving the start to tomorrow puts it after the end, set to today, so the query is
        // refused with its own toast.
        pick(used, R.id.startTime, 1);
        AppRun.click(used.findViewById(R.id.btnQuery));
        AppRun.waitFor(() -> "查询失败".equals(text(used, R.id.queryTv)));
        assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());

        AppRun.click(used.findViewById(R.id.shunshiRel));
        Activity now = AppRun.next(used);
        // The instant screen fetches its readings, so they are awaited; each value shows with its
        // unit appended.
        AppRun.waitFor(() -> text(now, R.id.totalPowerUsed).equals("1203.4度"));
        assertEquals("56.5度", text(now, R.id.powerRemaind));
        assertEquals("通电", text(now, R.id.powerStatus));
        assertEquals("220.3V", text(now, R.id.dianyaTv));
        assertEquals("1.52A", text(now, R.id.dianliuTv));
        assertEquals("335w", text(now, R.id.ssglTv));
    }

    @Test
    public void operationLogShowsEachOperationAsRowsNewestFirst() {
        Meters.menu(task, CODE, R.id.btnCaozuojilu);
        Activity log = AppRun.next(task);
        ListView rows = log.findViewById(R.id.operateListView);
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "张管理") >= 0);
        // The regex drops everything before the first 操作 line, leaving the newest entry's label
        // and value pairs.
        assertEquals("操作\n充值\n时间\n2024-05-01 09:00:00\n操作人\n张管理\n内容\n50元，单价0.5元/度，100度\n",
                AppRun.texts(rows).replaceFirst("(?s).*?(?=操作\n)", ""));
        assertEquals(1 + 5, rows.getAdapter().getCount());

        Meters.menu(task, CODE, R.id.btnDuandian);
        AppRun.click(task.findViewById(R.id.relayControlDialog).findViewById(R.id.delBtn));
        AppRun.waitFor(() -> "1".equals(Meters.meter(CODE).getString("relay")));
        // A pull to refresh reloads the log, after which the power-off entry is the first row.
        AppRun.pullToRefresh(rows);
        AppRun.waitFor(() -> rows.getAdapter().getCount() == 1 + 10);
        assertTrue(AppRun.texts(rows).replaceFirst("(?s).*?(?=操作\n)", "").startsWith("操作\n断电\n"));
    }

    @Test
    public void timedPowerOffListPagesAndCancels() {
        // Twenty failed tasks with ids 4000 to 4019 are appended after the two already stored,
        // 3002 then 3001, making 22.
        JSONArray tasks = Meters.meter(CODE).getJSONArray("outageTasks");
        for (int i = 0; i < 20; i++)
            tasks.add(JSONObject.parseObject("{\"id\":\"" + (4000 + i) + "\",\"taskstime\":\"2098-01-01 08:00:00\",\"status\":\"fail\"}"));
        Meters.menu(task, CODE, R.id.btnAmmeterTiming);
        Activity list = AppRun.next(task);
        ListView rows = list.findViewById(R.id.timingListView);
        // The count is 2 plus the tasks loaded: with 22 stored, the first load shows 20 and the
        // 查看更多 tap loads the other 2. Child 0 is not a task, since child 1 holds 3002.
        AppRun.waitFor(() -> rows.getCount() == 2 + 20);
        assertEquals("任务编号：\n3002\n待执行\n任务类型：\n定时断电\n断电时间：\n2099-01-01 08:00\n修改\n取消\n",
                AppRun.texts(rows.getChildAt(1)));
        assertTrue(AppRun.texts(rows.getChildAt(2)).contains("3001\n执行成功"));
        // Selecting the last row brings the 查看更多 row into view so Meters.tap can find it.
        rows.setSelection(rows.getCount() - 1);
        AppRun.rowWithText(rows, "查看更多");
        Meters.tap(rows, "查看更多");
        AppRun.waitFor(() -> rows.getCount() == 2 + 22);

        rows.setSelection(0);
        AppRun.rowWithText(rows, "3002");
        AppRun.click(rows.getChildAt(1).findViewById(R.id.taskCancel));
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The cancel is confirmed in the alert dialog and reaches the stored task 3002 at index 0.
        AppRun.waitFor(() -> "cancel".equals(tasks.getJSONObject(0).getString("status")));
        AppRun.waitFor(() -> AppRun.texts(rows.getChildAt(1)).startsWith("任务编号：\n3002\n取消"));
        // Only a task still waiting can be changed.
        AppRun.click(rows.getChildAt(1).findViewById(R.id.taskCancel));
        // Tapping cancel on a cancelled task opens no new dialog, so the latest one is still the
        // closed confirmation.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void timedPowerOffAddedAndModified() {
        Meters.menu(task, CODE, R.id.btnAmmeterTiming);
        Activity list = AppRun.next(task);
        AppRun.click(list.findViewById(R.id.timingTaskAddBtn));
        Activity set = AppRun.next(list);
        AppRun.click(set.findViewById(R.id.btnSaveImg));
        assertEquals("请设置断电时间", ShadowToast.getTextOfLatestToast());
        // A date of today is refused as not later than now, while tomorrow is accepted.
        pick(set, R.id.timeDpv, 0);
        AppRun.click(set.findViewById(R.id.btnSaveImg));
        AppRun.waitFor(() -> "保存失败".equals(text(set, R.id.saveTv)));
        assertEquals("断电时间须晚于当前时间", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        pick(set, R.id.timeDpv, 1);
        AppRun.click(set.findViewById(R.id.btnSaveImg));
        AppRun.waitFor(() -> "保存成功".equals(text(set, R.id.saveTv)));
        JSONObject added = Meters.meter(CODE).getJSONArray("outageTasks").getJSONObject(0);
        // The stored time is the field's minute text with :00 seconds added.
        assertEquals(text(set, R.id.timeDpv) + ":00", added.getString("taskstime"));
        // A new task starts as init and is stored first, at index 0.
        assertEquals("init", added.getString("status"));

        ListView rows = list.findViewById(R.id.timingListView);
        AppRun.pullToRefresh(rows);
        // There are now three tasks plus the two other rows; the new task is child 1, so child 2
        // is 3002.
        AppRun.waitFor(() -> rows.getCount() == 2 + 3);
        AppRun.click(rows.getChildAt(2).findViewById(R.id.taskModify));
        Activity modify = AppRun.next(list);
        assertEquals("2099-01-01 08:00", text(modify, R.id.timeDpv));
        pick(modify, R.id.timeDpv, 2);
        AppRun.click(modify.findViewById(R.id.btnSaveImg));
        AppRun.waitFor(() -> "保存成功".equals(text(modify, R.id.saveTv)));
        JSONObject changed = Meters.meter(CODE).getJSONArray("outageTasks").getJSONObject(1);
        assertEquals("3002", changed.getString("id"));
        // Only the date part is compared, since the picker moves the day alone.
        assertEquals(daysFromNow(2).substring(0, 10), changed.getString("taskstime").substring(0, 10));

        // A save refused for an expired login goes to login; the screen can save again once back.
        AppRun.click(list.findViewById(R.id.timingTaskAddBtn));
        Activity again = AppRun.next(list);
        pick(again, R.id.timeDpv, 3);
        // With the tokens expired the save is refused, and the next screen's intent must be the
        // login one.
        AppRun.server.state.expireTokens();
        AppRun.click(again.findViewById(R.id.btnSaveImg));
        AppRun.assertSentToLogin(AppRun.waitForNext(again).getIntent());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Three seconds later the save button's label and listener are back, so the screen can
        // save again after login.
        assertEquals("保存", text(again, R.id.saveTv));
        assertTrue(again.findViewById(R.id.btnSaveImg).hasOnClickListeners());
    }

    @Test
    public void readingsAndOperationLogScreensStopTheirRequestQueuesWhenClosed() {
        // Counts the Volley threads before the screens start; once both are destroyed the count
        // must drop back to at most this baseline, showing each screen stopped its queue.
        long before = AppRun.volleyThreads();
        ActivityController<AmmeterInstantActivity> now = Robolectric.buildActivity(AmmeterInstantActivity.class,
                new Intent().putExtra("emCode", CODE)).setup();
        AppRun.waitFor(() -> text(now.get(), R.id.totalPowerUsed).equals("1203.4度"));
        ActivityController<AmmeterOperateListActivity> log = Robolectric.buildActivity(AmmeterOperateListActivity.class,
                new Intent().putExtra("emCode", CODE)).setup();
        ListView rows = log.get().findViewById(R.id.operateListView);
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "张管理") >= 0);
        now.pause().stop().destroy();
        log.pause().stop().destroy();
        AppRun.waitFor(() -> AppRun.volleyThreads() <= before);
    }

    @Test
    public void relayClearAndUnbindFromTheTaskScreen() {
        ListView rows = task.findViewById(R.id.listView);
        Meters.menu(task, CODE, R.id.btnDuandian);
        // delBtn in the relay dialog confirms the action, and the awaited row status shows the
        // relay state the server now holds.
        AppRun.click(task.findViewById(R.id.relayControlDialog).findViewById(R.id.delBtn));
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "在线(断电)") >= 0);
        assertEquals("1", Meters.meter(CODE).getString("relay"));
        Meters.menu(task, CODE, R.id.btnTongdian);
        AppRun.click(task.findViewById(R.id.relayControlDialog).findViewById(R.id.delBtn));
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "在线(通电)") >= 0);
        assertEquals("0", Meters.meter(CODE).getString("relay"));

        Meters.menu(task, CODE, R.id.btnAmmeterClear);
        AppRun.click(task.findViewById(R.id.relayControlDialog).findViewById(R.id.delBtn));
        // Clearing sets the stored energy to 0, which the row then shows.
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "0度") >= 0);
        assertEquals("0", Meters.meter(CODE).getString("enablekwh"));

        Meters.meter(CODE).put("online", "2");
        // A pull to refresh is needed for the row to show the offline flag just set in the record.
        AppRun.pullToRefresh(rows);
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "离线(通电)") >= 0);
        Meters.menu(task, CODE, R.id.btnDuandian);
        // While offline, the power-off is refused with a toast from the menu itself, and the relay
        // stays 0.
        assertEquals("当前电表已离线", ShadowToast.getTextOfLatestToast());
        assertEquals("0", Meters.meter(CODE).getString("relay"));

        Meters.menu(task, CODE, R.id.btnUnbindAmmeter);
        AppRun.click(task.findViewById(R.id.unbindDialog).findViewById(R.id.delBtn));
        AppRun.waitFor(() -> Meters.meter(CODE) == null);
        // After unbinding, the room's row remains with no meter row under it.
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "101室") >= 0 && AppRun.rowWithText(rows, "电表(") < 0);
    }

    /** Opens the date picker of a field, moves it `days` from today and confirms, as a user does. */
    private static void pick(Activity screen, int field, int days) {
        // Clicking the field opens a date picker dialog, which is taken as the latest alert
        // dialog.
        AppRun.click(screen.findViewById(field));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Calendar months are zero-based, as DatePicker.updateDate expects, so the month passes
        // through unchanged.
        datePicker(dialog.getWindow().getDecorView()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        AppRun.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Searches the dialog's views depth first and returns the first DatePicker found, or null when
     * there is none.
     */
    private static DatePicker datePicker(View v) {
        if (v instanceof DatePicker) return (DatePicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DatePicker d = datePicker(((ViewGroup) v).getChildAt(i));
                if (d != null) return d;
            }
        }
        return null;
    }

    /** "yyyy-MM-dd HH:mm" this many days from now. */
    private static String daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // %tF gives the yyyy-MM-dd date, and %<tH:%<tM reuse the same Calendar for hours and
        // minutes; callers add :00 where seconds are needed.
        return String.format("%tF %<tH:%<tM", c);
    }
}
