/*
 * Reaches the admin screens of A-101's gate lock the way a user does. open starts the server; task
 * reloads the simulated locks, turns Bluetooth on and logs in; next taps a button and returns the
 * screen it starts. The other helpers read and fill those screens: rows by text, typed fields,
 * toasts, the people picker, the date wheels and started intents. op and record go straight to
 * AppRun.server with the saved userId and token, to seed tasks or check what the screens changed.
 */
package com.jalsavel.business.taskmanage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.SimDevices;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The lock section's admin screens of property A-101, reached as a user does, and what they show. */
final class LockScreens {
    private LockScreens() {
    }

    /** Logs in as admin, opens A-101 and taps the gate lock's admin button (btnKeyImg, btnPwdImg, btnOtherImg). */
    static Activity open(int button) throws Exception {
        // The server must be running before task logs in against it.
        AppRun.startServer();
        return next(task(), button);
    }

    /** Logs in as admin and opens A-101's task screen (the server started), the simulated locks as seeded. */
    static Activity task() {
        // reload puts the simulated locks back to their seeded data, and the enabled adapter lets
        // the screens use Bluetooth.
        SimDevices.reload();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return AppRun.openProperty("admin", "A-101");
    }

    /** Taps the first button with this id on the screen; returns the screen it opens. */
    static Activity next(Activity from, int button) {
        // The button may not exist until the sections have loaded; findViewById then gives the
        // first match in the tree.
        AppRun.waitFor(() -> from.findViewById(button) != null);
        AppRun.click(from.findViewById(button));
        // AppRun.next returns the activity started from this one.
        return AppRun.next(from);
    }

    /** The row of a list showing the text (the list laid out first). */
    static View row(ListView list, String text) {
        // at holds the adapter position found inside the lambda.
        int[] at = {-1};
        AppRun.waitFor(() -> (at[0] = AppRun.rowWithText(list, text)) >= 0);
        // getChildAt counts only visible children, so the first visible position is subtracted;
        // the row must be on screen.
        return list.getChildAt(at[0] - list.getFirstVisiblePosition());
    }

    static int rows(ListView list) {
        // Gives -1 before any adapter is set, otherwise the adapter count less the header rows: 4
        // entries with 1 header gives 3.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text. */
    static void toast(String text) {
        AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Picks a person in the people picker (MyPeopleSelect) that a tap on `field` opens. */
    static void pick(View field, String name) {
        // until the screen's user list has come, a tap fetches it again
        AppRun.click(field);
        // sheet() stays null until the picker dialog shows. Each retry first waits for one more
        // log line under that tag, then taps again.
        while (sheet() == null) {
            int seen = ShadowLog.getLogsForTag("获取公司成员response").size();
            AppRun.waitFor(() -> ShadowLog.getLogsForTag("获取公司成员response").size() > seen);
            AppRun.click(field);
        }
        ListView list = sheet().findViewById(R.id.lv_list);
        View r = row(list, name);
        // performItemClick needs the row's adapter position, which is passed as the id too.
        int at = list.getPositionForView(r);
        list.performItemClick(r, at, at);
        // sheet() is read again so that the confirm button comes from the dialog now showing.
        AppRun.click(sheet().findViewById(R.id.confirmBtn));
    }

    private static Dialog sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog that holds lv_list counts, so other dialogs such as the date
        // picker are ignored.
        return d != null && d.isShowing() && d.findViewById(R.id.lv_list) != null ? d : null;
    }

    /** Waits for the next screen the activity opens (the SMS app of MyUtil.sendSMS, ...); returns its intent. */
    static Intent sms(Activity a) {
        Intent[] i = {null};
        // getNextStartedActivity removes each intent it returns, so each call reaches a later
        // start.
        AppRun.waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Answers an op on the stand-in server as the logged-in user. */
    static JSONObject op(String... kv) {
        Map<String, String> p = new HashMap<>();
        // kv is read in pairs: a repeated name keeps its last value, and an odd length fails on
        // the missing value.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        // userId and token are put last, so they override any values passed in kv.
        p.put("userId", AppRun.userPref("userId"));
        p.put("token", AppRun.userPref("token"));
        return AppRun.server.answer(p);
    }

    static JSONObject record(String taskId) {
        for (Object o : AppRun.server.state.list("sendRecords"))
            if (((JSONObject) o).getString("taskId").equals(taskId)) return (JSONObject) o;
        return null;
    }

    /** Turns the wheels of the date picker dialog now open (null leaves one as it is) and confirms. */
    static void wheels(Integer... values) {
        // The wheels are the dialog's NumberPickers in layout order; the cast to AlertDialog gives
        // access to its positive button.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> found = new ArrayList<>();
        collect(d.getWindow().getDecorView(), found);
        // values[i] sets the i-th wheel: wheels(null, 5) leaves the first wheel and sets the
        // second to 5.
        for (int i = 0; i < values.length; i++) if (values[i] != null) found.get(i).setValue(values[i]);
        AppRun.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void collect(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** A password task of A-101's gate lock for 李维修; done: its success reported as the task screen does. */
    static JSONObject pwdTask(String pwd, String user, boolean done) {
        // Creates the password task for user 2 on unit 101, with the same range for the task and
        // for the password.
        JSONObject d = op("op", "YSyncPwd", "number", "101", "taskStartDate", "2024-01-01 00:00", "taskEndDate",
                "2099-01-01 00:00", "startDate", "2024-01-01 00:00", "endDate", "2099-01-01 00:00", "outerUserName", user,
                "assignUserId", "2", "password", pwd).getJSONObject("data");
        // Reports success with ret 200 in opInfo, the form the task screen sends, so the task
        // counts as done.
        if (done) op("op", "YTaskSuc", "taskId", d.getString("taskId"), "opInfo", "[{\"ret\":\"200\"}]");
        return d;
    }
}
