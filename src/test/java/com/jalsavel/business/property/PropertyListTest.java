/*
 * Exercises both property lists against the fake server. A test can replace one operation's answer
 * with AppRun.server.op, usually by wrapping the answer of a real PmsServer that uses the same
 * state. Rows are found by their text and tapped through performItemClick; the list pages by
 * clicking its footer, searches through the search box, and refreshes with a synthetic pull-down.
 * The tests also check the answer saved in the property preferences file, the single text watcher
 * left after repeated answers, the start of the upload service, and the return to login on an
 * expired token.
 */
package com.jalsavel.business.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.property.jalsavel.MyTextWatcherJalsavel;
import com.jalsavel.business.property.thirdparty.MyTextWatcher;
import com.jalsavel.business.property.thirdparty.PropertyActivity;
import com.jalsavel.business.service.DataUploadService;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;
import com.jalsavel.business.task.thirdparty.TaskActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pms.PmsServer;

/** The own-company property list and the third-party property list. */
@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Test
    public void ownCompanyListFiltersByTasksAndOpensARow() {
        // B-202 gets a room without tasks, which the server's answer carries as "tasks": null.
        AppRun.server.state.unit("102").put("rooms", JSON.parseArray("[{\"roomId\":\"10201\",\"roomNumber\":\"201\"}]"));
        // The real PmsServer computes the normal answer over the shared state. Only YTaskListV2 is
        // replaced, so rooms whose task arrays are empty are sent with null tasks.
        PmsServer real = new PmsServer(AppRun.server.state);
        AppRun.server.op("YTaskListV2", p -> withNullTasks(real.answer(p)));
        Activity list = AppRun.login(AppRun.start(), "admin", "123456", "jalsavel");
        ListView rows = list.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "B-202") >= 0);
        assertTrue(AppRun.rowWithText(rows, "A-101") >= 0);

        // The checkbox hides properties that have no tasks, and a second tap brings them back, so
        // B-202 with its null tasks has to work both ways.
        AppRun.click(list.findViewById(R.id.checkbox));
        assertEquals(-1, AppRun.rowWithText(rows, "B-202"));
        AppRun.click(list.findViewById(R.id.checkbox));
        assertTrue(AppRun.rowWithText(rows, "B-202") >= 0);

        // Tapping A-101 starts TaskJalsavelActivity with that row's propertyId, 101.
        Intent opened = tap(list, rows, "A-101");
        assertEquals(TaskJalsavelActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", opened.getStringExtra("propertyId"));
    }

    @Test
    public void ownCompanyListLoadsMoreSearchesTheServerAndRefreshes() {
        JSONObject admin = AppRun.server.state.userByName("admin");
        // Adds P-0 to P-99, with ids 90 to 999, to admin's properties. With the two existing
        // properties that makes 102, and the first page shows 100 of them.
        for (int i = 0; i < 100; i++) {
            JSONObject p = new JSONObject();
            p.put("propertyId", "9" + i);
            p.put("propertyNumber", "P-" + i);
            p.put("propertyAddress", "批量路" + i + "号");
            AppRun.server.state.list("properties").add(p);
            admin.getJSONObject("properties").put("9" + i, 1);
        }
        Activity list = AppRun.login(AppRun.start(), "admin", "123456", "jalsavel");
        ListView rows = list.findViewById(R.id.listView);
        AppRun.waitFor(() -> shown(rows) == 100);

        // Each footer click asks for the next page. The first click brings the last two
        // properties, so P-99 sits at position 102, counting the header at position 0. The second
        // click finds nothing more, shows a toast and leaves 102 rows.
        AppRun.click(footer(rows));
        AppRun.waitFor(() -> shown(rows) == 102);
        assertEquals("P-99", number(rows, 102));
        AppRun.click(footer(rows));
        AppRun.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(102, shown(rows));

        TextView search = list.findViewById(R.id.searchView);
        // The server-side search for P-5 matches P-5 and P-50 to P-59, which is 11 rows, with P-5
        // first.
        search.setText("P-5");
        AppRun.click(list.findViewById(R.id.sousuoImg));
        AppRun.waitFor(() -> shown(rows) == 11);
        assertEquals("P-5", number(rows, 1));
        // The list kept is the server's answer: only the matching properties.
        AppRun.waitFor(() -> JSON.parseObject(AppRun.context().getSharedPreferences(MyEntity.PropertyFile,
                Context.MODE_PRIVATE).getString("1", "")).getJSONObject("data").getJSONArray("list").size() == 11);

        // With the search cleared, a pull reloads the first page: 100 rows again, with A-101
        // first.
        search.setText("");
        pull(rows);
        AppRun.waitFor(() -> shown(rows) == 100);
        assertEquals("A-101", number(rows, 1));
        // Each of these list answers set up the search; one watcher of the text is left.
        assertEquals(1, shadowOf(search).getWatchers().stream().filter(w -> w instanceof MyTextWatcherJalsavel).count());
    }

    @Test
    public void thirdPartyListRefreshesStartsTheUploadAndOpensARow() {
        PmsServer real = new PmsServer(AppRun.server.state);
        // The third-party list uses YTaskList rather than YTaskListV2 and gets the same null-tasks
        // patch.
        AppRun.server.op("YTaskList", p -> withNullTasks(real.answer(p)));
        Activity list = AppRun.login(AppRun.start(), "partner", "123456", "partnerco");
        assertTrue(list instanceof PropertyActivity);
        ListView rows = list.findViewById(R.id.listView);
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "C-301") >= 0);

        // D-404 is added to the state and to partner's properties only after the list has loaded,
        // so it can appear only through the pull refresh.
        JSONObject p = new JSONObject();
        p.put("propertyId", "202");
        p.put("propertyNumber", "D-404");
        p.put("propertyAddress", "合作路4号");
        p.put("mac", "C0:11:22:33:44:09");
        // a room without tasks, which the answer carries as "tasks": null
        p.put("rooms", JSON.parseArray("[{\"roomId\":\"20201\",\"roomNumber\":\"101\"}]"));
        AppRun.server.state.list("properties").add(p);
        AppRun.server.state.userByName("partner").getJSONObject("properties").put("202", 0);
        pull(rows);
        AppRun.waitFor(() -> AppRun.rowWithText(rows, "D-404") >= 0);
        // Services come out of the queue in start order, and the loop skips them until
        // DataUploadService. If that service was never started, the queue returns null and the
        // loop fails with a NullPointerException.
        Intent service;
        do service = shadowOf(list).getNextStartedService();
        while (!service.getComponent().getClassName().equals(DataUploadService.class.getName()));
        // Each list answer set up the search; one watcher of the text is left.
        TextView search = list.findViewById(R.id.searchView);
        assertEquals(1, shadowOf(search).getWatchers().stream().filter(w -> w instanceof MyTextWatcher).count());

        // Tapping C-301 starts TaskActivity with that row's propertyId, 201.
        Intent opened = tap(list, rows, "C-301");
        assertEquals(TaskActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("201", opened.getStringExtra("propertyId"));

        // An expired token: the refresh sends the user to login.
        AppRun.server.state.expireTokens();
        // The refresh meets the expired token, and assertSentToLogin checks the intent that the
        // list started.
        pull(rows);
        Activity login = AppRun.waitForNext(list);
        AppRun.assertSentToLogin(login.getIntent());
    }

    /** The answer with "tasks": null for each room that has none. */
    private static JSONObject withNullTasks(JSONObject answer) {
        // Changes the answer in place, replacing each empty tasks array with null.
        for (Object property : answer.getJSONObject("data").getJSONArray("list")) {
            for (Object room : ((JSONObject) property).getJSONArray("rooms")) {
                if (((JSONObject) room).getJSONArray("tasks").isEmpty()) ((JSONObject) room).put("tasks", null);
            }
        }
        // fastjson leaves out keys whose value is null by default. Overriding toJSONString with
        // WriteMapNullValue makes the null tasks go out as "tasks": null instead of being dropped.
        return new JSONObject(answer) {
            @Override
            public String toJSONString() {
                return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
            }
        };
    }

    private static Intent tap(Activity list, ListView rows, String text) {
        int at = AppRun.rowWithText(rows, text);
        // getChildAt takes an index among the visible children, so the adapter position, which
        // counts the header, is shifted by the first visible position.
        rows.performItemClick(rows.getChildAt(at - rows.getFirstVisiblePosition()), at, rows.getItemIdAtPosition(at));
        return shadowOf(list).getNextStartedActivity();
    }

    /** Rows shown, without the header and footer. */
    private static int shown(ListView rows) {
        return rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    private static String number(ListView rows, int position) {
        // Each row item is a map, and String.valueOf gives "null" when it has no propertyNumber.
        return String.valueOf(((java.util.Map<?, ?>) rows.getItemAtPosition(position)).get("propertyNumber"));
    }

    /** The "load more" text of the list's footer. */
    private static TextView footer(ListView rows) {
        ListAdapter a = rows.getAdapter();
        // The last adapter position is the footer. For a footer position, the wrapping adapter
        // returns the footer view itself, so its first child is the text that the list reacts to.
        return (TextView) ((ViewGroup) a.getView(a.getCount() - 1, null, rows)).getChildAt(0);
    }

    /** A user's pull-down from the list's top. */
    private static void pull(ListView rows) {
        // All four events share the down time t and x 100. Moving from y 0 to 3000 drags far past
        // any refresh distance before the finger lifts, and each event is recycled after it is
        // dispatched.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 3000}, {MotionEvent.ACTION_UP, 3000}}) {
            MotionEvent ev = MotionEvent.obtain(t, t, e[0], 100, e[1], 0);
            rows.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }
}
