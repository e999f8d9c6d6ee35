/*
 * Static steps shared by the meter tests. taskScreen logs in as admin, opens A-101 and waits until
 * a row containing the meter label shows; menu must come after it, since it finds a meter's row by
 * code and opens that row's menu. find, tap and tapInDialog walk the live view tree by text. meter
 * reads the fake server's property state, and inReach and wifi feed the shadowed WifiManager the
 * networks its next scan returns.
 */
package com.jalsavel.business.ammeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps the meter tests share: the seeded meter's row on A-101's task screen, WiFi in reach, taps by text. */
final class Meters {
    static final String CODE = "201805000001";

    /**
     * Only static helpers; no instances.
     */
    private Meters() {
    }

    /** A-101's task screen, once its meter row shows. */
    static Activity taskScreen() {
        Activity task = AppRun.openProperty("admin", "A-101");
        ListView rows = task.findViewById(R.id.listView);
        // rowWithText gives a negative index while no row holds the text, so this blocks until the
        // list has loaded a meter row.
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "电表(") >= 0);
        return task;
    }

    /** Opens the row menu of the meter with this code and taps one of its buttons. */
    static void menu(Activity task, String code, int button) {
        ListView rows = task.findViewById(R.id.listView);
        // Its index is unused; the call gets the row with this code laid out so find, which skips
        // views not shown, can reach it.
        AppRun.rowWithText(rows, code);
        View name = find(rows, code);
        // Climbs from the matched text to the nearest ancestor holding btnMoreImg, so the click
        // opens this row's menu and not another row's; the code must be shown for find to return a
        // view.
        View part = name;
        while (part.findViewById(R.id.btnMoreImg) == null) part = (View) part.getParent();
        AppRun.click(part.findViewById(R.id.btnMoreImg));
        // The menu's buttons are looked up on the activity, not under the row.
        AppRun.click(task.findViewById(button));
    }

    /** The server's record of a bound meter, or null. */
    static JSONObject meter(String code) {
        // Checks each property and then each of its rooms; the first meter whose emcode equals the
        // code wins, and units without lemeters are skipped.
        for (Object p : AppRun.server.state.list("properties")) {
            List<JSONObject> units = new ArrayList<>();
            units.add((JSONObject) p);
            for (Object r : ((JSONObject) p).getJSONArray("rooms")) units.add((JSONObject) r);
            for (JSONObject u : units) {
                if (u.getJSONArray("lemeters") == null) continue;
                for (Object m : u.getJSONArray("lemeters"))
                    if (((JSONObject) m).getString("emcode").equals(code)) return (JSONObject) m;
            }
        }
        return null;
    }

    /** WiFi networks in reach (2.4 GHz channel 6), as the phone's next scan finds them. */
    static void inReach(String... ssids) {
        List<ScanResult> list = new ArrayList<>();
        for (String s : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = s;
            r.frequency = 2437;
            list.add(r);
        }
        shadowOf(wifi()).setScanResults(list);
    }

    static WifiManager wifi() {
        return (WifiManager) AppRun.context().getSystemService(Context.WIFI_SERVICE);
    }

    /** Taps the shown view with this text (or its nearest clickable parent). */
    static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        AppRun.click(v);
    }

    /** Taps an item of the dialog shown last (an action sheet). */
    static void tapInDialog(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Searches depth-first in child order, and a view that is not shown hides its whole subtree.
     * Matching is by substring, so the first TextView whose text contains the target wins, even
     * when the target is only part of a longer label.
     */
    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }
}
