/*
 * Drives the tenant screens end to end under Robolectric against the simulated server in AppRun
 * and the simulated locks in SimDevices. Each test first has staff send a key (send), then types
 * its gain code on the extract screen reached from the login screen's tenant button, and checks
 * the task list, the simulated locks and the tasks cached as a JSON array under "data" in the
 * TenantTaskFile preferences. Server answers and screen changes come asynchronously, so checks
 * wait with AppRun.waitFor. rendered and shown force a layout of the list before its row texts and
 * buttons are read.
 */
package com.jalsavel.business.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.tenant.extract.ExtractTaskActivity;
import com.valteto.MyUtil;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import cn.jalsavel.lockprotocol.LockCommands;
import cn.jalsavel.lockprotocol.SimDevices;

import pms.PmsServer;

/** Extracting a task by its code, the tenant task list and opening the door, from the login screen on. */
@RunWith(RobolectricTestRunner.class)
public class TenantTest {
    /**
     * The MAC the extracted task for number "101" must carry, and the simulated lock whose battery
     * and open counts the open-door test sets and reads.
     */
    static final String GATE = "C0:11:22:33:44:01";
    /**
     * An hour in milliseconds. Keys start one hour back so they are already in force, and send
     * ends them 48 hours ahead.
     */
    static final long HOUR = 3600 * 1000L;

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Test
    public void extractRefusesAWrongCodeAndStoresTheTaskOfASentOne() throws Exception {
        // Three opens; the list must later show that count for this row.
        JSONObject rec = send("101", 3, System.currentTimeMillis() - HOUR);
        Activity login = AppRun.start();
        AppRun.click(login.findViewById(R.id.iamTenant));
        Activity extract = AppRun.next(login);
        assertTrue(extract instanceof ExtractTaskActivity);
        TextView msg = extract.findViewById(R.id.extractMsgTv);
        // With the code field still empty, the click only sets the prompt message.
        AppRun.click(extract.findViewById(R.id.extractBtn));
        assertEquals("请输入提取码", msg.getText().toString());
        // A code that was never sent is refused asynchronously, and nothing is written to the
        // cache, so the stored string stays null.
        enter(extract, "12345");
        AppRun.waitFor(() -> msg.getText().toString().equals("提取码无效或已失效"));
        assertNull(cached());

        // The code that was really sent moves on to the task list.
        enter(extract, rec.getString("gainCode"));
        Activity list = AppRun.waitForNext(extract);
        assertTrue(list instanceof TenantTaskActivity);
        org.json.JSONObject task = new JSONArray(cached()).getJSONObject(0);
        assertEquals(rec.getString("taskId"), task.getString("taskId"));
        assertEquals(GATE, task.getString("mac"));
        // Number "101" is the gate: the task has no room id, and its row shows the gate line.
        assertEquals("", task.getString("roomId"));
        assertEquals("A-101", task.getString("numberName"));
        assertEquals(rec.getString("gainCode"), task.getString("gainCode"));
        ListView rows = list.findViewById(R.id.tenantListView);
        // The remaining count shows up only after the list has drawn its row, hence the wait.
        AppRun.waitFor(() -> shown(rows).contains("剩余次数：3次"));
        assertTrue(AppRun.texts(rows).contains("A-101\n大门：\nA-101\n"));
    }

    @Test
    public void taskListGroupsAddsPrunesDeletesAndGoesToStaffLogin() throws Exception {
        // The gate key (0 opens) and the room key (number 10101, 2 opens) are both sent before the
        // list opens, but only the gate's code is extracted at first.
        JSONObject gate = send("101", 0, System.currentTimeMillis() - HOUR);
        JSONObject room = send("10101", 2, System.currentTimeMillis() - HOUR);
        ActivityController<TenantTaskActivity> c = listWith(gate.getString("gainCode"));
        TenantTaskActivity list = c.get();
        ListView rows = list.findViewById(R.id.tenantListView);
        AppRun.waitFor(() -> shown(rows).contains("A-101"));

        // The add button must start the extract screen for a result with request code 101.
        AppRun.click(list.findViewById(R.id.btnAdd));
        IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(101, add.requestCode);
        // The extract screen is opened from the captured intent and given the list as its caller,
        // so finishing it records a result code that can be read back.
        Activity extract = AppRun.open(add.intent);
        shadowOf(extract).setCallingActivity(list.getComponentName());
        enter(extract, room.getString("gainCode"));
        // After a good code the extract screen finishes itself with RESULT_OK.
        AppRun.waitFor(extract::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(extract).getResultCode());
        // A pause and resume, as on coming back from the extract screen, makes the list redraw
        // with both tasks.
        c.pause().resume();
        AppRun.waitFor(() -> shown(rows).contains("101室"));
        String shown = AppRun.texts(rows);
        // The text is passed as the message so a failure shows what the list held.
        assertTrue(shown, shown.contains("大门：\nA-101\n") && shown.contains("房间：\n101室\n") && shown.contains("剩余次数：2次"));
        assertFalse(shown.contains("不限次数"));

        // The room key's send ends on the server: the next visit drops it from the cache and the list.
        record(room.getString("taskId")).put("endTime", "2000-01-01 00:00:00");
        // This resume must drop the ended room key: one task, the gate's, is left in the cache.
        c.pause().resume();
        AppRun.waitFor(() -> !shown(rows).contains("101室"));
        JSONArray left = new JSONArray(cached());
        assertEquals(1, left.length());
        assertEquals(gate.getString("taskId"), left.getJSONObject(0).getString("taskId"));

        // Only the gate row is left, so this finds its delete button. The confirmation box must
        // show before delBtn deletes.
        AppRun.click(rows.findViewById(R.id.btnDel));
        View box = list.findViewById(R.id.delInclude);
        assertEquals(View.VISIBLE, box.getVisibility());
        AppRun.click(list.findViewById(R.id.delBtn));
        // Deleting the last task leaves an empty array and sends the list to the extract screen.
        assertEquals("[]", cached());
        // started consumes Robolectric's queue of started intents in order, so the extract screen
        // must be read before the login screen that btnToLogin starts.
        assertEquals(ExtractTaskActivity.class.getName(), started(list));
        AppRun.click(list.findViewById(R.id.btnToLogin));
        assertEquals(LoginActivity.class.getName(), started(list));
    }

    @Test
    public void openDoorCountsDownRefetchesAnExpiredKeyAndShowsLowBattery() throws Exception {
        // A battery of 5 on the gate lock must make the low-power mark visible after an open.
        SimDevices.lock(GATE).battery = 5;
        JSONObject rec = send("101", 2, System.currentTimeMillis() - HOUR);
        String keyid = rec.getString("keyid");
        ActivityController<TenantTaskActivity> c = listWith(rec.getString("gainCode"));
        ListView rows = c.get().findViewById(R.id.tenantListView);
        // With null as the previous button, the first button drawn is accepted.
        View open = rendered(rows, null);
        AppRun.click(open);
        TextView openTv = rows.findViewById(R.id.btnOpenTv);
        AppRun.waitFor(() -> openTv.getText().toString().equals("开锁成功"));
        // The simulated lock counts this key's opens down from 2 to 1.
        assertEquals(1, (int) SimDevices.lock(GATE).opensLeft.get(keyid));
        // After an open the row text has a space before the colon, unlike the text the list draws
        // on loading, so the exact string matters.
        assertEquals("剩余次数 ：1次", ((TextView) rows.findViewById(R.id.usenumTv)).getText().toString());
        assertEquals(1, new JSONArray(cached()).getJSONObject(0).getInt("usenum"));
        assertEquals(View.VISIBLE, rows.findViewById(R.id.lowPowerGateRel).getVisibility());

        // A day on: the cached key has ended; a tap fetches a fresh one by the code and opens with it.
        Map<String, Object> old = new HashMap<>();
        // The same key id with 2 opens but an end date in 2000, so the lock would take it as
        // ended. keyEndTime is set to match.
        old.put("id", keyid);
        old.put("count", 2);
        old.put("end", "2000-01-02 00:00:00");
        org.json.JSONObject task = new JSONArray(cached()).getJSONObject(0);
        task.put("keyEndTime", "2000-01-02 00:00:00").put("key", LockCommands.issue(GATE, "OPEN", old));
        // commit writes at once, so the resume below reads the altered task.
        prefs().edit().putString("data", new JSONArray().put(task).toString()).commit();
        c.pause().resume();
        // Passing the old button waits until the row is drawn anew.
        open = rendered(rows, open);
        AppRun.click(open);
        TextView openTv2 = rows.findViewById(R.id.btnOpenTv);
        AppRun.waitFor(() -> openTv2.getText().toString().equals("开锁成功"));
        // The fresh key still carries the same id: the lock counts it down from 1 to 0.
        assertEquals(0, (int) SimDevices.lock(GATE).opensLeft.get(keyid));
        // The cache holds -1 after the refetch and open, yet the reloaded row below shows 0.
        assertEquals(-1, new JSONArray(cached()).getJSONObject(0).getInt("usenum"));

        // No opens left: the row shows 0 and the button no longer reaches the lock.
        c.pause().resume();
        open = rendered(rows, open);
        assertEquals("剩余次数：0次", ((TextView) rows.findViewById(R.id.usenumTv)).getText().toString());
        // With no opens left, the button has no click listener at all.
        assertFalse(open.hasOnClickListeners());
    }

    /** A fresh key that cannot be had (refused, unreadable, no network) stops the spinner and says so. */
    @Test
    public void aFailedKeyFetchEndsTheSpinner() throws Exception {
        JSONObject rec = send("101", 0, System.currentTimeMillis() - HOUR);
        ActivityController<TenantTaskActivity> c = listWith(rec.getString("gainCode"));
        ListView rows = c.get().findViewById(R.id.tenantListView);
        View open = rendered(rows, null);
        // Only keyEndTime is set to the past; the key text is kept, so a tap must ask the server
        // for a fresh key.
        org.json.JSONObject task = new JSONArray(cached()).getJSONObject(0).put("keyEndTime", "2000-01-02 00:00:00");
        prefs().edit().putString("data", new JSONArray().put(task).toString()).commit();
        c.pause().resume();
        View expired = rendered(rows, open);
        View circle = rows.findViewById(R.id.circleImg);
        // First the server refuses with a status and its own message, which the toast must repeat.
        AppRun.server.openOp("YGetTaskByCode", p -> PmsServer.fail(500, "服务器忙"));
        AppRun.click(expired);
        AppRun.waitFor(() -> circle.getVisibility() == View.GONE);
        assertEquals("服务器忙", ShadowToast.getTextOfLatestToast());
        // An answer without the expected data gives the generic key-failure toast.
        AppRun.server.openOp("YGetTaskByCode", p -> new JSONObject());
        AppRun.click(expired);
        AppRun.waitFor(() -> circle.getVisibility() == View.GONE);
        assertEquals("获取钥匙失败", ShadowToast.getTextOfLatestToast());
        // With the server stopped, the failed request gives that same toast. Each case waits for
        // the spinner to be hidden again.
        AppRun.server.stop();
        AppRun.click(expired);
        AppRun.waitFor(() -> circle.getVisibility() == View.GONE);
        assertEquals("获取钥匙失败", ShadowToast.getTextOfLatestToast());
    }

    /** The list's request queue stops with the screen. */
    @Test
    public void closingTheListStopsItsRequestQueue() throws Exception {
        JSONObject rec = send("101", 0, System.currentTimeMillis() - HOUR);
        Activity list = listWith(rec.getString("gainCode")).get();
        // The first list is never destroyed, so this count already includes its queue's threads.
        // Only the second list's threads must go.
        long before = AppRun.volleyThreads();
        ActivityController<TenantTaskActivity> again =
                Robolectric.buildActivity(TenantTaskActivity.class, list.getIntent()).setup();
        // The wait lets the second list load, so its queue has really run before it is closed.
        AppRun.waitFor(() -> shown(again.get().findViewById(R.id.tenantListView)).contains("A-101"));
        again.pause().stop().destroy();
        AppRun.waitFor(() -> AppRun.volleyThreads() <= before);
    }

    @Test
    public void lockRefusalShowsItsReason() throws Exception {
        // The room lock's clock runs 95 s slow: a key starting this minute has not begun for it.
        JSONObject rec = send("10101", 0, System.currentTimeMillis());
        ActivityController<TenantTaskActivity> c = listWith(rec.getString("gainCode"));
        ListView rows = c.get().findViewById(R.id.tenantListView);
        AppRun.click(rendered(rows, null));
        TextView openTv = rows.findViewById(R.id.btnOpenTv);
        AppRun.waitFor(() -> openTv.getText().toString().equals("开锁失败"));
        // The toast must be the text MyUtil.getWrongCode gives for code 3, the refusal the room
        // lock sends back.
        AppRun.waitFor(() -> MyUtil.getWrongCode((byte) 3).equals(ShadowToast.getTextOfLatestToast()));
        // The refused attempt still leaves one log entry on the room lock.
        assertEquals(1, SimDevices.lock("C0:11:22:33:44:02").logs.size());
    }

    /** A key sent by staff to an outside phone (YGetBleKey, as the key screen sends it); returns the server's record. */
    private static JSONObject send(String number, int openNum, long start) {
        // Logs in as staff first, since YGetBleKey needs that user's id and token.
        JSONObject user = AppRun.server.answer(form("op", "YLogin", "username", "staff", "passwd", "123456", "code", ""))
                .getJSONObject("data");
        // Every key ends 48 hours from now, whatever start is passed.
        String end = MyUtil.getTime(new Date(System.currentTimeMillis() + 48 * HOUR));
        JSONObject d = AppRun.server.answer(form("op", "YGetBleKey", "userId", user.getString("userId"), "token",
                user.getString("token"), "number", number, "isInner", "0", "outerUserName", "租客", "phone", "13800000000",
                "openNum", String.valueOf(openNum), "isNowOpen", "0", "startDate", MyUtil.getTime(new Date(start)),
                "endDate", end)).getJSONObject("data");
        return record(d.getString("taskId"));
    }

    /**
     * Scans the server's send records linearly. A task id that is not there fails the test with
     * that id as the message.
     */
    private static JSONObject record(String taskId) {
        for (Object o : AppRun.server.state.list("sendRecords"))
            if (((JSONObject) o).getString("taskId").equals(taskId)) return (JSONObject) o;
        throw new AssertionError(taskId);
    }

    private static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Takes the arguments as key/value pairs; an odd count throws on the last key, and a
        // repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** From the login screen's tenant button: extracts the code and opens the task list it leads to. */
    private static ActivityController<TenantTaskActivity> listWith(String code) {
        Activity login = AppRun.start();
        AppRun.click(login.findViewById(R.id.iamTenant));
        Activity extract = AppRun.next(login);
        enter(extract, code);
        AppRun.waitFor(extract::isFinishing);
        // setup runs the list through create, start and resume, built from the intent the extract
        // screen started.
        return Robolectric.buildActivity(TenantTaskActivity.class, shadowOf(extract).getNextStartedActivity()).setup();
    }

    private static void enter(Activity extract, String code) {
        ((TextView) extract.findViewById(R.id.gainCodeEdit)).setText(code);
        AppRun.click(extract.findViewById(R.id.extractBtn));
    }

    /** The open button once the list has (re)drawn its row after the server's answer. */
    private static View rendered(ListView rows, View before) {
        // A one-element array lets the lambda hand back the button it found.
        View[] open = new View[1];
        AppRun.waitFor(() -> shown(rows).contains("A-101")
                && (open[0] = rows.findViewById(R.id.btnOpenImg)) != before);
        return open[0];
    }

    /**
     * The list's texts after a layout at the screen's exact size (as the activity's window lays it out: a measure
     * at most a height would draw the one row anew, and the panel of that unseen copy would own the buttons).
     */
    private static String shown(ListView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Layout follows measure so the rows get their positions before their texts are read.
        rows.layout(0, 0, 1080, 4000);
        return AppRun.texts(rows);
    }

    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static android.content.SharedPreferences prefs() {
        return AppRun.context().getSharedPreferences(MyEntity.TenantTaskFile, Context.MODE_PRIVATE);
    }

    private static String cached() {
        // Gives null while nothing has been cached, as the wrong-code check needs.
        return prefs().getString("data", null);
    }
}
