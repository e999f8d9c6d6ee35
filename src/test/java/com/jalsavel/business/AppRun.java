/*
 * Test helpers that drive the app through Robolectric the way a user would. They start a local PMS
 * server and point the app at it through a system property, launch the launcher activity, follow
 * each activity an activity starts, and feed it taps, text, touches, scans and BLE adverts. Server
 * replies arrive on the main looper, so every helper that waits idles the looper in a loop with a
 * ten-second limit instead of sleeping once. Tests normally use the World rule, so each one starts
 * with a fresh server; the static server field is shared by the rule and the later helpers.
 */
package com.jalsavel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.permission.Constance;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.jalsavel.lockprotocol.SimDevices;

import pms.PmsServer;

/** Runs the app as a user does: the stand-in server, the launcher activity, and the screens each one opens. */
public final class AppRun {
    public static PmsServer server;

    private AppRun() {
    }

    /** A fresh stand-in server on a free port, with the app pointed at it, the simulated devices as seeded, and the
     * permissions the app asks for granted, as a user has done after the first start. */
    public static PmsServer startServer() throws Exception {
        // Stops a server left from an earlier start, so that two never run at once.
        if (server != null) server.stop();
        SimDevices.reload();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constance.PERMS_DANGER);
        // Port 0 asks for any free port; the resulting base address goes into the "pms.server"
        // property.
        server = new PmsServer().start(0);
        System.setProperty("pms.server", server.base());
        return server;
    }

    /** A JUnit rule: a fresh world (startServer) before each test, the server stopped after it. */
    public static class World extends org.junit.rules.ExternalResource {
        @Override
        protected void before() throws Exception {
            startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity and runs past the splash; returns the screen it opens. */
    public static Activity start() {
        Context ctx = context();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity splash = open(launch);
        // Runs main-looper tasks due within 1.5 seconds, so anything the splash posted with a
        // delay up to that runs before its started activity is read.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return next(splash);
    }

    /** Starts the activity an intent names, through its whole creation, as the system would. */
    public static Activity open(Intent intent) {
        try {
            // The class is loaded by name from the intent's component; an implicit intent without
            // a component throws a NullPointerException here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible, as the system would for a
            // screen that is shown.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that `from` started last (opened); fails when it started none. */
    public static Activity next(Activity from) {
        // getNextStartedActivity consumes the intent, so a second next for the same start fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        return open(intent);
    }

    /** Runs the main looper until the condition holds (server answers arrive there), at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        // The condition is checked before each idle, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            // idle runs only what is queued now; the short sleep lets network threads post their
            // answers before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until `from` starts another activity and opens it. */
    public static Activity waitForNext(Activity from) {
        Intent[] started = new Intent[1];
        // The one-element array carries the consumed intent out of the lambda, since
        // getNextStartedActivity cannot return it a second time.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(started[0]);
    }

    /** Taps a view as a user does, and lets the main looper run what the tap posted. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen as a user does; returns the screen opened after login. */
    public static Activity login(Activity loginScreen, String user, String password, String company) {
        ((TextView) loginScreen.findViewById(R.id.usernameEdit)).setText(user);
        ((TextView) loginScreen.findViewById(R.id.passwordEdit)).setText(password);
        ((TextView) loginScreen.findViewById(R.id.companyEdit)).setText(company);
        click(loginScreen.findViewById(R.id.loginBtn));
        return waitForNext(loginScreen);
    }

    /** Logs in from the app's start and opens a property's task screen from the property list, as a user does;
     * returns it once it shows the property. */
    public static Activity openProperty(String user, String propertyNumber) {
        Activity list = login(start(), user, "123456", "");
        ListView rows = list.findViewById(R.id.listView);
        // Holds the found position outside the lambda; -1 until a row shows the number.
        int[] at = {-1};
        waitFor(() -> (at[0] = rowWithText(rows, propertyNumber)) >= 0);
        // performItemClick needs the row view, which is the child at the position minus the first
        // visible position; positions also count the list's header rows.
        rows.performItemClick(rows.getChildAt(at[0] - rows.getFirstVisiblePosition()), at[0], rows.getItemIdAtPosition(at[0]));
        Activity task = next(list);
        // Waits on the screen's text, since the property details arrive from the server after the
        // screen opens.
        waitFor(() -> texts(task.getWindow().getDecorView()).contains(propertyNumber));
        return task;
    }

    /** The list position of the first row showing the text, or -1. */
    public static int rowWithText(ListView rows, String text) {
        // Laying the list out at 1080 wide and up to 4000 tall makes its rows exist as children;
        // rows that do not fit in that height are not found.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Child i is at list position first visible + i, so header rows are counted as well.
            if (texts(rows.getChildAt(i)).contains(text)) return rows.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    /** The visible texts of a screen, in layout order, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Skips hidden views and everything under them; isShown also requires every parent to be
        // visible.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** What an expired login leads to: the login screen, told so, with the saved token blanked. */
    public static void assertSentToLogin(Intent login) {
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isTokenOverdue", false));
        // "" passes only if the saved token was blanked, not removed, because a missing key reads
        // as null.
        assertEquals("", userPref("token"));
    }

    public static String userPref(String key) {
        // null when the key was never saved.
        return context().getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE).getString(key, null);
    }

    /** Opens the QR scanner (CaptureActivity) that `from` started; its beep file plays as on a device. */
    public static Activity openScanner(Activity from) {
        // Every data source gets media info of 200 ms length and no preparation delay, so loading
        // the scanner's beep file goes through.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        return next(from);
    }

    /** The scanner's camera surface comes up with `code` in front of it (setting scan.code): the code is decoded. */
    public static void scan(Activity scanner, String code) {
        System.setProperty("scan.code", code);
        View root = scanner.getWindow().getDecorView();
        // Measuring and laying out the window as a 1080 by 1920 screen gives the preview surface a
        // size before its callbacks run.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        android.view.SurfaceView preview = scanner.findViewById(R.id.capture_preview);
        android.view.SurfaceHolder holder = preview.getHolder();
        // Calls surfaceCreated on each callback registered with the preview's holder, as the
        // platform does when a surface appears.
        for (android.view.SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // Lets everything the callbacks posted, including the decode result, run before the
        // property is cleared, so later scans do not see this code.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("scan.code");
    }

    /** A BLE device in reach advertises: every running LE scan gets its name, signal and scan record. */
    public static void advertise(String mac, String name, int rssi, byte[] scanRecord) {
        android.bluetooth.BluetoothDevice device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // The callback list is copied because a callback may stop its scan while it is being
        // called.
        for (android.bluetooth.BluetoothAdapter.LeScanCallback c : new java.util.ArrayList<>(
                shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            c.onLeScan(device, rssi, scanRecord);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Volley request queue threads (cache and network dispatchers) still running. */
    public static long volleyThreads() {
        // Counts live threads of Volley's two dispatcher types; comparing the count before and
        // after shows whether a request queue was stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && (t instanceof com.android.volley.NetworkDispatcher || t instanceof com.android.volley.CacheDispatcher))
                .count();
    }

    /** Pulls a pull-to-refresh list (MyListView) down past its header and lets go, as a user does. */
    public static void pullToRefresh(ListView list) {
        long t = android.os.SystemClock.uptimeMillis();
        // Each pair is an action and a y: a press at 0, a first move at 10 that starts the pull
        // when the list is at its top, then a long move and a release at 3000, far past any header
        // height.
        int[][] moves = {{android.view.MotionEvent.ACTION_DOWN, 0}, {android.view.MotionEvent.ACTION_MOVE, 10},
                {android.view.MotionEvent.ACTION_MOVE, 3000}, {android.view.MotionEvent.ACTION_UP, 3000}};
        // Events go straight to onTouchEvent at x 100, bypassing dispatch and touch interception;
        // the whole gesture shares down time t.
        for (int[] m : moves) list.onTouchEvent(android.view.MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
