/*
 * Logs in as own-company or third-party staff, opens the side drawer, and checks where each button
 * leads by reading the next started intent from the Robolectric shadow. The update check runs
 * against whatever setUpdate has published on the fake server. With no newer version it only logs
 * and shows a toast. With a newer one it shows a dot and a ConfirmDialog, and confirming enqueues
 * a DownloadManager request.
 */
package com.jalsavel.business.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.ammeter.AmmeterSearchActivity;
import com.jalsavel.business.ammeter.FdAmmeterWifiSetActivity;
import com.jalsavel.business.fujinmensuo.device.DeviceListActivity;
import com.jalsavel.business.gateway.SearchGwActivity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.property.thirdparty.PropertyActivity;
import com.jalsavel.business.pwd.PwdModifyActivity;
import com.jalsavel.business.view.dialog.ConfirmDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The drawer of both property screens, the logout and the update check. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Before
    public void setUp() throws Exception {
        // appBean is static on both activities; clearing it keeps a value set in an earlier test
        // from being seen here.
        PropertyJalsavelActivity.appBean = null;
        PropertyActivity.appBean = null;
    }

    @Test
    public void ownCompanyDrawerOpensEachTool() {
        // The company code jalsavel leads to the own-company screen, whose drawer has the password
        // row and the check button.
        Activity list = AppRun.login(AppRun.start(), "staff", "123456", "jalsavel");
        assertTrue(list instanceof PropertyJalsavelActivity);
        DrawerLayout drawer = openDrawer(list);
        // AppRun.texts joins the drawer's texts with line breaks. The expected block is the
        // staff's display name, the version label and version, and the password row, in drawer
        // order.
        assertTrue(AppRun.texts(drawer).contains("李维修\n当前版本：\n1.15.3.0031602\n修改密码"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnCheck).getVisibility());

        // opened consumes the started intent, so each check sees only the screen its own button
        // started.
        assertEquals(SearchGwActivity.class, opened(list, R.id.gwCfgBtn));
        assertEquals(DeviceListActivity.class, opened(list, R.id.fjmsBtn));
        assertEquals(PwdModifyActivity.class, opened(list, R.id.modifyBtn));

        // This button opens a sheet of meter types instead of a screen. The second type starts
        // AmmeterSearchActivity; the third starts FdAmmeterWifiSetActivity with isHome 1, which
        // the default of 0 passed to getIntExtra would expose if the extra were missing.
        AppRun.click(list.findViewById(R.id.ammeterCfgBtn));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppRun.texts(sheet).contains("请选择电表类型\nAPS智能电表\n榉树电表\n蜂电电表"));
        AppRun.click(withText(sheet, "榉树电表"));
        assertEquals(AmmeterSearchActivity.class.getName(), next(list).getComponent().getClassName());
        AppRun.click(list.findViewById(R.id.ammeterCfgBtn));
        AppRun.click(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "蜂电电表"));
        Intent meter = next(list);
        assertEquals(FdAmmeterWifiSetActivity.class.getName(), meter.getComponent().getClassName());
        assertEquals(1, meter.getIntExtra("isHome", 0));
    }

    @Test
    public void thirdPartyDrawerOpensEachToolHidesTheOwnCompanyRowsAndOffersTheUpdate() {
        // The newer version is published before login, so the check that runs when the property
        // screen opens already finds it.
        AppRun.server.setUpdate(242, "1.15.4", "app-1.15.4.apk", "");
        Activity list = AppRun.login(AppRun.start(), "partner", "123456", "partnerco");
        assertTrue(list instanceof PropertyActivity);
        // For a third-party company both own-company rows are gone, and the meter button goes
        // straight to AmmeterSearchActivity with no type sheet.
        assertEquals(View.GONE, list.findViewById(R.id.modifyPwdRel).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.btnCheck).getVisibility());
        openDrawer(list);

        assertEquals(SearchGwActivity.class, opened(list, R.id.gwCfgBtn));
        assertEquals(DeviceListActivity.class, opened(list, R.id.fjmsBtn));
        assertEquals(AmmeterSearchActivity.class, opened(list, R.id.ammeterCfgBtn));

        View dot = list.findViewById(R.id.versionNew);
        // The check answers asynchronously, so the test waits for the dot before looking for the
        // dialog.
        AppRun.waitFor(() -> dot.getVisibility() == View.VISIBLE);
        assertTrue(updateDialog().isShowing());
    }

    @Test
    public void logoutReturnsToLoginAndEndsTheToken() {
        // The staff user's id on the fake server is 2. The test polls below until the server no
        // longer finds that user with the old token.
        Activity list = AppRun.login(AppRun.start(), "staff", "123456", "jalsavel");
        String token = AppRun.userPref("token");
        AppRun.click(list.findViewById(R.id.logoutBtn));
        assertTrue(list.isFinishing());
        Activity login = AppRun.next(list);
        assertTrue(login instanceof LoginActivity);
        // Logout clears the stored token to an empty string, keeps the username filled in, and
        // leaves the password blank.
        assertEquals("", AppRun.userPref("token"));
        assertEquals("staff", ((TextView) login.findViewById(R.id.usernameEdit)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.passwordEdit)).getText().toString());
        AppRun.waitFor(() -> AppRun.server.state.user("2", token) == null);
    }

    @Test
    public void updateCheckShowsTheDotAndDialogOnlyForANewerVersion() {
        Activity list = AppRun.login(AppRun.start(), "admin", "123456", "jalsavel");
        // With no newer version published, the check only writes a log line and leaves the dot
        // hidden. The explicit button then reports the result in a toast.
        AppRun.waitFor(() -> ShadowLog.getLogsForTag("蒲公英").size() > 0);
        assertEquals("nooooooooo", ShadowLog.getLogsForTag("蒲公英").get(0).msg);
        assertEquals(View.GONE, list.findViewById(R.id.versionNew).getVisibility());
        AppRun.click(list.findViewById(R.id.updateBtn));
        assertEquals("未发现新版本", ShadowToast.getTextOfLatestToast());

        AppRun.server.setUpdate(242, "1.15.4", "app-1.15.4.apk", "");
        // A fresh start builds a new property screen, and its check sees the version published
        // just before.
        list = AppRun.start();
        View dot = list.findViewById(R.id.versionNew);
        AppRun.waitFor(() -> dot.getVisibility() == View.VISIBLE);
        ConfirmDialog dialog = updateDialog();
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("发现新版本"));
        // Confirming enqueues exactly one download, whose URI is the server base followed by the
        // file name given to setUpdate.
        AppRun.click(dialog.findViewById(R.id.dialog_confirm_sure));
        DownloadManager downloads = (DownloadManager) list.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = downloads.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals(AppRun.server.base() + "app-1.15.4.apk", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals(1, c.getCount());
    }

    /** Taps woImg and draws the screen once the drawer's slide has had its time; fails unless the drawer shows. */
    private static DrawerLayout openDrawer(Activity list) {
        AppRun.click(list.findViewById(R.id.woImg));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View screen = list.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        DrawerLayout drawer = list.findViewById(R.id.drawerlayout);
        // isDrawerVisible is true for any open offset, so a drawer that has only partly slid out
        // also passes.
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));
        return drawer;
    }

    private static ConfirmDialog updateDialog() {
        // Searches every dialog shown during the test, not only the latest one, and returns the
        // first ConfirmDialog. A dialog shown later therefore cannot hide it.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ConfirmDialog) return (ConfirmDialog) d;
        throw new AssertionError("no update dialog");
    }

    /** Taps a drawer button; the screen class it opened. */
    private static Class<?> opened(Activity list, int button) {
        AppRun.click(list.findViewById(button));
        try {
            // The class name is loaded so that tests compare Class objects. A name with no
            // matching class becomes an AssertionError.
            return Class.forName(next(list).getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent next(Activity list) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start; null means the tap started nothing.
        Intent i = shadowOf(list).getNextStartedActivity();
        if (i == null) throw new AssertionError("nothing opened");
        return i;
    }

    private static View withText(View root, String text) {
        // A depth-first search in child order that returns the first TextView whose whole text
        // equals the given text, or null if none does.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
