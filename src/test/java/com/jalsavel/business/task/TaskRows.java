/*
 * Shared helpers for the task screen tests. reset prepares the server and the static MyEntity
 * flags, open logs in and waits for rows, and rows/views walk the view tree in layout order. run
 * and resetFails tap a row and poll until MyEntity.CanClickFlag is true again and a result shows,
 * so each task ends before the next one starts. Server lists are scanned under PmsState's monitor,
 * and the last matching record is kept. failEachResetStep stacks server overrides so that each
 * step of a reset fails in turn.
 */
package com.jalsavel.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.jalsavel.lockprotocol.LockTimeoutException;
import cn.jalsavel.lockprotocol.SimDevices;

import pms.PmsServer;
import pms.PmsState;

/** Test support for the task screens: their task rows, and the server state the rows change. */
final class TaskRows {
    private TaskRows() {
    }

    /** A fresh stand-in server and simulated devices; no run of an earlier test left in the app's shared flags. */
    static void reset() throws Exception {
        AppRun.startServer();
        // With CanClickFlag true the first tap can act; run waits for it to be true again after
        // each task.
        MyEntity.CanClickFlag = true;
        MyEntity.isReading = false;
        MyEntity.isReady = true;
    }

    static PmsState state() {
        return AppRun.server.state;
    }

    /** Logs in from the app's start, opens the property from the list and waits for its task rows. */
    static Activity open(String user, String property) {
        Activity a = AppRun.openProperty(user, property);
        // A non-empty row list means the screen has loaded its tasks.
        AppRun.waitFor(() -> !rows(a).isEmpty());
        return a;
    }

    /** The task rows of the screen, in order. */
    static List<View> rows(Activity a) {
        List<View> out = new ArrayList<>();
        // Starting from the decor view finds rows in any part of the window.
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // taskStartTime marks a task row. Its ancestor whose parent is the tasks container is the
        // row, so each marker adds one row and the walk does not go below it.
        if (v.getId() == R.id.taskStartTime) {
            while (((View) v.getParent()).getId() != R.id.tasks) v = (View) v.getParent();
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The views with this id under root, in layout order. */
    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        // The root counts first and children are visited depth-first, so index 0 is the topmost
        // match.
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the row's button and waits until the row shows the result and the next task may run. */
    static void run(View row) {
        AppRun.click(row.findViewById(R.id.taskImg));
        // A row is done when the flag is free again and the result text ends in 成功 or 失败. Waiting
        // on both keeps a following run from tapping while the task still holds the flag.
        AppRun.waitFor(() -> MyEntity.CanClickFlag && text(row, R.id.taskResultTv).matches(".*(成功|失败)"));
    }

    /** Waits for the server to take a report of the task; returns the last one. */
    static JSONObject report(String taskId) {
        // The one-slot array lets the lambda keep the match it found.
        JSONObject[] r = new JSONObject[1];
        // Polls until a report for taskId exists; a task reported more than once gives its latest
        // report.
        AppRun.waitFor(() -> (r[0] = lastIn("taskReports", "taskId", taskId)) != null);
        return r[0];
    }

    /** The last record of a server list whose field has this value, or null. */
    static JSONObject lastIn(String list, String field, String value) {
        // The whole scan holds the state's monitor. r is overwritten on each match, so the last
        // one wins, and no match gives null.
        synchronized (state()) {
            JSONObject r = null;
            for (Object o : state().list(list)) {
                if (value.equals(((JSONObject) o).getString(field))) r = (JSONObject) o;
            }
            return r;
        }
    }

    /** The first opInfo entry of a report. */
    static JSONObject opInfo(JSONObject report) {
        // opInfo is stored as a JSON array string, so it is parsed before the first element is
        // taken.
        return com.alibaba.fastjson.JSON.parseArray(report.getString("opInfo")).getJSONObject(0);
    }

    static boolean serverHasTask(String taskId) {
        synchronized (state()) {
            return state().task(taskId) != null;
        }
    }

    /**
     * Resets the row's lock (in reset mode each time) while the steps of the chain fail in turn, from its end back:
     * every failure ends the loading (the next task may run) and says why, and the row's requests after the first
     * start no more request queues.
     */
    static void failEachResetStep(View reset, SimDevices.Lock lock) {
        // The first override answers YClearPwd with an empty object, which the screen reports with
        // the generic request-failure text.
        AppRun.server.op("YClearPwd", p -> new JSONObject());
        resetFails(reset, lock, "接口请求失败，重置失败");
        // Thread count after the first reset has started the row's queue; later resets must not
        // raise it.
        long threads = AppRun.volleyThreads();
        // Each further override makes an earlier step fail with its own server message, which the
        // screen must show as the toast.
        AppRun.server.op("YClearPwd", p -> PmsServer.fail(500, "清空密码失败"));
        resetFails(reset, lock, "清空密码失败");
        AppRun.server.op("YShareKeyEffect", p -> PmsServer.fail(500, "密钥生效失败"));
        resetFails(reset, lock, "密钥生效失败");
        // the lock stops answering in the key exchange
        resetFails(reset, SimDevices.register(new SimDevices.Lock(lock.mac) {
            @Override
            public String nowText() {
                throw new LockTimeoutException("蓝牙连接超时");
            }
        }), "通讯超时");
        // Finally the share-key request answers ok with no data; run then waits for the row's
        // result as well as the flag.
        AppRun.server.op("YGetShareKey", p -> PmsServer.ok(null));
        run(reset);
        assertEquals("重置失败", text(reset, R.id.taskResultTv));
        assertEquals("接口请求失败，重置失败", ShadowToast.getTextOfLatestToast());
        // No reset after the first may leave more request threads than were counted then.
        assertTrue(AppRun.volleyThreads() <= threads);
    }

    private static void resetFails(View reset, SimDevices.Lock lock, String message) {
        // Set on the lock passed in before every tap, including the replacement lock registered
        // for the timeout case.
        lock.reset = true;
        AppRun.click(reset.findViewById(R.id.taskImg));
        // Waiting on both the flag and the toast makes each failure finish before the next
        // override is installed.
        AppRun.waitFor(() -> MyEntity.CanClickFlag && message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the rows' 3-second result display pass. */
    static void later() {
        // Advances the main looper's clock by three seconds, so posts delayed by up to that much
        // run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
}
