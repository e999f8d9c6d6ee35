/*
 * Exercises smoke-detector flows for one property against the test server: binding a scanned code
 * from the task screen's add menu, refusals and expired logins, the info screen with silencing and
 * unbinding, paging in the events tab, and dropping late replies once the detail screen is gone.
 * Helpers lay the window out at a fixed 1080×1920 so texts can be read and rows found by their
 * label, and assertions compare the screens with the server's JSON state for property 101. Replies
 * arrive asynchronously, so most steps wait through AppRun.waitFor.
 */
package com.jalsavel.business.smoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pms.PmsServer;

/** Smoke detectors from the task screen of A-101: bind through the scanner, info and silencing, unbind, events. */
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Rule
    public final AppRun.World world = new AppRun.World();

    /**
     * Measures and lays out the whole window at a fixed 1080×1920 before collecting its texts, so
     * that views which were never laid out, such as recycler rows, also appear in the result.
     */
    static String screen(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return AppRun.texts(root);
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; returns null
     * when none matches.
     */
    static TextView withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Opens the shared smoke menu from the named detector's row on the task screen. */
    static void smokeMenu(Activity task, String name) {
        // Waits until the row has loaded, because withText would otherwise return null and the
        // chained getParent would throw.
        AppRun.waitFor(() -> screen(task).contains("烟雾报警器(" + name + ")"));
        // The label sits two levels below the row view that holds that row's more button.
        View row = (View) withText(task.getWindow().getDecorView(), "烟雾报警器(" + name + ")").getParent().getParent();
        AppRun.click(row.findViewById(R.id.btnMoreImg));
    }

    static Activity openInfo(Activity task, String name) {
        smokeMenu(task, name);
        AppRun.click(task.findViewById(R.id.llSmokeInfo));
        return AppRun.next(task);
    }

    /**
     * Reads the detector straight from the server's state for property 101; null means the code is
     * no longer bound there.
     */
    static JSONObject detector(String code) {
        for (Object o : AppRun.server.state.property("101").getJSONArray("sdetectors"))
            if (((JSONObject) o).getString("code").equals(code)) return (JSONObject) o;
        return null;
    }

    static void confirm() {
        // Presses the confirm button of the most recent dialog, so the caller must have just
        // opened it.
        Dialog d = ShadowDialog.getLatestDialog();
        AppRun.click(d.findViewById(R.id.dialog_confirm_sure));
    }

    /** From the task screen's add menu through the scanner: the scanned code is bound and shows on the task screen. */
    @Test
    public void bindFromAddMenuShowsDetectorOnTaskScreen() {
        Activity add = scanFromAddMenu("SD2002");
        // The scanned code arrives in the add screen's code field.
        assertEquals("SD2002", ((TextView) add.findViewById(R.id.et_smoke_content)).getText().toString());
        AppRun.click(add.findViewById(R.id.bt_bind));
        // A successful bind returns to the task screen and closes the add screen.
        Activity task = AppRun.waitForNext(add);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        AppRun.waitFor(() -> screen(task).contains("烟雾报警器(SD2002)"));
        assertEquals("SD2002", detector("SD2002").getString("name"));
        // Binding takes the code out of the server's smokeDevices list, which had one entry and is
        // now empty.
        assertTrue(AppRun.server.state.list("smokeDevices").isEmpty());
    }

    /** A code already bound is refused with the server's message; an expired login goes back to login. */
    @Test
    public void bindRefusedAndExpiredLogin() {
        // SD1001 is already bound in the seeded state.
        Activity add = scanFromAddMenu("SD1001");
        AppRun.click(add.findViewById(R.id.bt_bind));
        AppRun.waitFor(() -> "该设备已被绑定".equals(ShadowToast.getTextOfLatestToast()));
        // A refused bind keeps the add screen open, starts nothing and leaves smokeDevices at its
        // one entry.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals(1, AppRun.server.state.list("smokeDevices").size());

        // With every token expired, the same button now sends the user to the login screen.
        AppRun.server.state.expireTokens();
        AppRun.click(add.findViewById(R.id.bt_bind));
        Activity login = AppRun.waitForNext(add);
        AppRun.assertSentToLogin(login.getIntent());
    }

    /** The row's menu opens the info tab with every field; silencing changes the detector once; unbind removes it. */
    @Test
    public void infoSilenceAndUnbind() {
        Activity task = AppRun.openProperty("admin", "A-101");
        Activity room = openInfo(task, "101卧室");
        AppRun.waitFor(() -> screen(room).contains("SD1002"));
        // The info tab shows label and value pairs in order, and the exact newline-joined text
        // checks every field and its format.
        assertTrue(screen(room).contains("设备编号\nSD1002\n在线状态\n在线\n设备状态\n正常\n电量\n100%\n自检状态\n"
                + "自检正常\n固件版本\nSD-V1.2.0\n添加时间\n2024-03-02 11:00:00\n激活时间\n2024-03-02 11:02:00\n"
                + "状态更新时间\n2024-03-02 11:02:00\n"));
        // A normal detector's state is not drawn in red.
        assertTrue(Color.RED != ((TextView) room.findViewById(R.id.tv_state)).getCurrentTextColor());
        room.finish();
        // back on the task screen, which reloads (a new list row) on resume
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(task);

        Activity info = openInfo(task, "一楼走廊");
        AppRun.waitFor(() -> screen(info).contains("设备状态\n烟雾报警\n"));
        // An alarming detector's state is drawn in red.
        assertEquals(Color.RED, ((TextView) info.findViewById(R.id.tv_state)).getCurrentTextColor());

        AppRun.click(info.findViewById(R.id.clearVoiceImg));
        confirm();
        AppRun.waitFor(() -> "消音操作成功!".equals(ShadowToast.getTextOfLatestToast()));
        // Silencing sets the server state to silenced and puts a silence event at the head of its
        // event list.
        assertEquals("报警已消音", detector("SD1001").getString("stateName"));
        assertEquals("消音", detector("SD1001").getJSONArray("events").getJSONObject(0).getString("eventType"));
        // A second silence is refused, because the detector is no longer alarming.
        AppRun.click(info.findViewById(R.id.clearVoiceImg));
        confirm();
        AppRun.waitFor(() -> "设备未在报警".equals(ShadowToast.getTextOfLatestToast()));
        // Only the first silence added an event: the three seeded ones plus one make four.
        assertEquals(4, detector("SD1001").getJSONArray("events").size());

        // as after the app was restarted on this screen: the built-in server is back, the one set for the app stays
        String set = MyEntity.jalsavelUrl;
        // Points the static address at a port nothing listens on; the unbind must still reach the
        // test server, so the flow cannot depend on this field.
        MyEntity.jalsavelUrl = "http://127.0.0.1:1/index.php?";
        smokeMenu(task, "一楼走廊");
        AppRun.click(task.findViewById(R.id.llUnBindSmoke));
        confirm();
        AppRun.waitFor(() -> "解绑操作成功!".equals(ShadowToast.getTextOfLatestToast()));
        // Restores the address so the later steps and tests see the one set for the app.
        MyEntity.jalsavelUrl = set;
        assertNull(detector("SD1001"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(task);
        // After the reload, the unbound detector's row is gone and the other one remains.
        AppRun.waitFor(() -> screen(task).contains("烟雾报警器(101卧室)") && !screen(task).contains("烟雾报警器(一楼走廊)"));
        // Unbinding returns SD1001 to smokeDevices, which now holds two entries.
        assertEquals(2, AppRun.server.state.list("smokeDevices").size());
    }

    /** The events tab lists the detector's events under the header row; pulling down reloads them, pulling up at the end loads the next 20. */
    @Test
    public void eventsTabRefreshesAndLoadsMore() {
        Activity info = openInfo(AppRun.openProperty("admin", "A-101"), "一楼走廊");
        ((TabLayout) info.findViewById(R.id.smoke_tabs)).getTabAt(1).select();
        RecyclerView list = info.findViewById(R.id.rv_event_content);
        // The header row, then type and time pairs, newest first, for the three seeded events.
        String seeded = "事件类型\n上报时间\n烟雾报警\n2024-05-06 21:14:00\n低电量\n2024-04-20 08:30:00\n自检\n2024-03-01 10:05:00\n";
        AppRun.waitFor(() -> events(info).equals(seeded));

        JSONObject report = new JSONObject();
        report.put("eventType", "低电量");
        report.put("eventTime", "2024-06-01 07:00:00");
        // One newer event at the head and 20 older self-tests at the tail, dated from the 28th
        // down to the 9th (29 minus day, for days 1 to 20), give 24 events.
        detector("SD1001").getJSONArray("events").add(0, report);
        for (int day = 1; day <= 20; day++) {
            JSONObject old = new JSONObject();
            old.put("eventType", "自检");
            old.put("eventTime", String.format("2024-02-%02d 10:00:00", 29 - day));
            detector("SD1001").getJSONArray("events").add(old);
        }
        View refresh = info.findViewById(R.id.refresh);
        // A 600-pixel drag downward starts a refresh.
        pull(refresh, 600);
        // After the refresh the new event sits right under the header, and 21 items are shown: the
        // header plus the first 20 of the 24 events, so one page is 20.
        AppRun.waitFor(() -> events(info).startsWith(seeded.replace("时间\n烟", "时间\n低电量\n2024-06-01 07:00:00\n烟"))
                && list.getAdapter().getItemCount() == 21);
        springsBack(list);

        // Scrolled to the end of the first page, an upward drag loads more.
        list.scrollToPosition(20);
        pull(refresh, -600);
        // 25 items: the header plus all 24 events, the last 4 from the second page.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(24);
        // The oldest added event, day 20, comes last.
        assertTrue(events(info).endsWith("自检\n2024-02-09 10:00:00\n"));

        // Loading more at the very end finds nothing new, and the list still springs back with the
        // count unchanged.
        pull(refresh, -600);
        springsBack(list);
        assertEquals(25, list.getAdapter().getItemCount());

        // A refused refresh shows the server's message and ends too.
        AppRun.server.op("YSDetectorEvent", p -> PmsServer.fail(500, "服务器繁忙"));
        list.scrollToPosition(0);
        // Lays out the list at the top, so the pull starts from position 0 and counts as a
        // refresh.
        events(info);
        pull(refresh, 600);
        AppRun.waitFor(() -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
        springsBack(list);
    }

    /** Leaving the detail screen before its replies arrive (here: an expired login): they are dropped, and its
     * request queues stop. */
    @Test
    public void leavingTheDetailScreenDropsItsLateRepliesAndStopsItsQueues() {
        Activity task = AppRun.openProperty("admin", "A-101");
        smokeMenu(task, "一楼走廊");
        AppRun.click(task.findViewById(R.id.llSmokeInfo));
        // Counts the request threads before the detail screen opens, so the test can later see
        // that its queues were stopped.
        long before = AppRun.volleyThreads();
        CountDownLatch left = new CountDownLatch(1);
        // Both replies are held until the screen is destroyed, then answer with an expired-login
        // error that would otherwise send the user to login.
        PmsServer.Op late = p -> {
            try {
                left.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return PmsServer.fail(410, "登录已过期，请重新登录");
        };
        AppRun.server.op("YSDetectorInfo", late);
        AppRun.server.op("YSDetectorEvent", late);
        ActivityController<SmokeAlarmInfoActivity> info =
                Robolectric.buildActivity(SmokeAlarmInfoActivity.class, shadowOf(task).getNextStartedActivity()).setup();
        screen(info.get());
        // Tears the screen down completely while both requests are still held.
        info.pause().stop().destroy();
        // Releases the held replies only after the destroy.
        left.countDown();
        // The detail screen's request threads end, bringing the count back to where it was.
        AppRun.waitFor(() -> AppRun.volleyThreads() <= before);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // No login screen was started, so the late expired-login replies were ignored.
        assertNull(shadowOf(info.get()).getNextStartedActivity());
    }

    /** Lets the pull's animation run (in steps of the looper's clock) until the list is back in place, as once the
     * server's reply has ended the refresh or load-more. */
    static void springsBack(RecyclerView list) {
        // Each check advances the main looper by 100 ms, so the wait itself drives the animation;
        // it ends once the list's Y offset is back at zero.
        AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return list.getTranslationY() == 0;
        });
    }

    static String events(Activity info) {
        screen(info);
        return AppRun.texts(info.findViewById(R.id.rv_event_content));
    }

    /**
     * Fakes a drag at x=500 from y=1000 by dy in ten equal moves, all with one timestamp; a
     * positive dy pulls down (refresh) and a negative one pulls up (load more).
     */
    static void pull(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 1000, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, 1000 + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 1000 + dy, 0));
    }

    static Activity scanFromAddMenu(String code) {
        Activity task = AppRun.openProperty("admin", "A-101");
        // Waits for the seeded detector's row, so the screen has loaded before the add menu is
        // used.
        AppRun.waitFor(() -> screen(task).contains("烟雾报警器(一楼走廊)"));
        AppRun.click(task.findViewById(R.id.btnAdd));
        AppRun.click(task.findViewById(R.id.btnAddSmoke));
        Activity scanner = AppRun.openScanner(task);
        AppRun.scan(scanner, code);
        // Returns the screen that the scanner opens with the scanned code.
        return AppRun.next(scanner);
    }
}
