/*
 * Drives the app from its launcher intent through the splash screen and the login screen, and
 * checks which property screen each session leads to. Each test either logs in through the UI with
 * AppRun.login or plants a session the server issued with signedIn, and then restarts the app with
 * AppRun.start. Results are read back from the user preferences file, so the token, userId and
 * code checks describe what the app stored. The expired-token test calls the server state's
 * expireTokens so that the next list request is refused.
 */
package com.jalsavel.business.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.permission.Constance;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;
import com.jalsavel.business.property.thirdparty.PropertyActivity;
import com.jalsavel.business.service.ScanService;
import com.jalsavel.business.splash.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start and the staff login, from the launcher activity on. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /**
     * Every test runs inside the world this rule provides, and the AppRun server and preference
     * calls below act on it.
     */
    @Rule
    public final AppRun.World world = new AppRun.World();

    @Test
    public void startShowsVersionStoresDeviceAndOpensLoginWithoutToken() {
        Context ctx = AppRun.context();
        // Opens the screen the way the launcher would, so the check also covers that the launch
        // intent resolves to SplashActivity.
        Activity splash = AppRun.open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
        assertTrue(splash instanceof SplashActivity);
        assertEquals("1.15.3.0031602", ((TextView) splash.findViewById(R.id.appVersionTv)).getText().toString());
        // On first start the device id is written as 32 hex digits, and the server url preference
        // is taken from the fake server, so both are in place before any login.
        assertTrue(AppRun.userPref("deviceId").matches("[0-9A-Fa-f]{32}"));
        assertEquals(AppRun.server.url(), AppRun.userPref("jalsavelUrl"));
        // The splash starts ScanService first; here the intent is only queued and the service is
        // never run.
        assertEquals(ScanService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        // MyApplication's push registration and account bind answered through their callbacks.
        ShadowLooper.idleMainLooper();
        // Both log lines appear only after the main looper has been idled, because they come from
        // callbacks posted to it.
        assertTrue(ShadowLog.getLogsForTag("Init").stream().anyMatch(l -> l.msg.contains("init cloudchannel success")));
        assertTrue(ShadowLog.getLogsForTag("Init").stream().anyMatch(l -> l.msg.contains("推送成功")));

        // Nothing is started before the splash delay ends. Idling 1500 ms lets the delayed step
        // fire, and it goes to LoginActivity because no token is stored.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(AppRun.next(splash) instanceof LoginActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startWithTokenOpensThePropertyScreenOfTheCompanyWithOrWithoutBluetooth() {
        // With a saved token the start skips login. The company code picks the screen: jalsavel
        // gives PropertyJalsavelActivity, and partnerco gives PropertyActivity.
        signedIn("admin", "jalsavel");
        assertTrue(AppRun.start() instanceof PropertyJalsavelActivity);
        signedIn("partner", "partnerco");
        assertTrue(AppRun.start() instanceof PropertyActivity);
        // A phone without Bluetooth has no default adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            // the start's signal survey finds nothing to scan
            Context ctx = AppRun.context();
            Activity splash = AppRun.open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
            // The queued ScanService intent is built and run by hand with start id 1, so its
            // survey meets a missing adapter. The partner session from signedIn is still stored,
            // so the delayed step still opens PropertyActivity.
            Robolectric.buildService(ScanService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            assertTrue(AppRun.next(splash) instanceof PropertyActivity);
            // Switching back to admin shows that the missing adapter does not change the company
            // choice either.
            signedIn("admin", "jalsavel");
            assertTrue(AppRun.start() instanceof PropertyJalsavelActivity);
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void propertyScreenAsksForTheDangerousPermissionsUntilGranted() {
        // All dangerous permissions start out denied, so the screen reached after login requests
        // the whole Constance.PERMS_DANGER array under DANGER_PERMISSION_CODE.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Constance.PERMS_DANGER);
        Activity list = AppRun.login(AppRun.start(), "admin", "123456", "jalsavel");
        assertArrayEquals(Constance.PERMS_DANGER, shadowOf(list).getLastRequestedPermission().requestedPermissions);
        assertEquals(Constance.DANGER_PERMISSION_CODE, shadowOf(list).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constance.PERMS_DANGER);
        // Once the permissions are granted, a fresh start reaches the same screen and makes no
        // request at all.
        Activity again = AppRun.start();
        assertTrue(again instanceof PropertyJalsavelActivity);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void loginChecksInputShowsRefusalAndSavesTheUser() {
        Activity login = AppRun.start();
        TextView warn = login.findViewById(R.id.warnTv);
        // The checks run in order: an empty username is reported first, then an empty password.
        // Neither case reaches the server.
        AppRun.click(login.findViewById(R.id.loginBtn));
        assertEquals("用户名不能为空", warn.getText().toString());
        ((TextView) login.findViewById(R.id.usernameEdit)).setText("admin");
        AppRun.click(login.findViewById(R.id.loginBtn));
        assertEquals("密码不能为空", warn.getText().toString());

        ((TextView) login.findViewById(R.id.passwordEdit)).setText("wrong");
        // A wrong password does reach the server, so the refusal arrives asynchronously. waitFor
        // polls until the text shows, and no token is saved.
        AppRun.click(login.findViewById(R.id.loginBtn));
        AppRun.waitFor(() -> warn.getText().toString().equals("用户名或密码错误"));
        assertNull(AppRun.userPref("token"));

        // A successful partner login stores userId 3, the company code, a non-empty token and a
        // privilege list, and it finishes the login screen.
        Activity property = AppRun.login(login, "partner", "123456", "partnerco");
        assertTrue(property instanceof PropertyActivity);
        assertEquals("3", AppRun.userPref("userId"));
        assertEquals("partnerco", AppRun.userPref("code"));
        assertFalse(AppRun.userPref("token").isEmpty());
        assertTrue(AppRun.userPref("privilegeList").contains("ble"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void expiredTokenSendsToLoginAndTheSameUserReturns() {
        AppRun.login(AppRun.start(), "admin", "123456", "jalsavel");
        // Only the server forgets the tokens; the app still holds its token and learns of the
        // expiry from the property screen's list request.
        AppRun.server.state.expireTokens();
        // The next start opens the property screen; its list request meets the expired token.
        Activity property = AppRun.start();
        // The refusal starts LoginActivity with the isTokenOverdue extra. It also sets the stored
        // token to an empty string rather than removing it.
        Activity login = AppRun.waitForNext(property);
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.getIntent().hasExtra("isTokenOverdue"));
        assertEquals("", AppRun.userPref("token"));

        // The user is filled in, the password is typed again: the preferences keep no password to fill in.
        assertEquals("admin", ((TextView) login.findViewById(R.id.usernameEdit)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.passwordEdit)).getText().toString());
        ((TextView) login.findViewById(R.id.passwordEdit)).setText("123456");
        // Logging in again from an overdue session finishes the login screen without starting any
        // new activity.
        AppRun.click(login.findViewById(R.id.loginBtn));
        AppRun.waitFor(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AppRun.userPref("token").isEmpty());
    }

    /** Saves a session the server issued, as an earlier login leaves it. */
    private static void signedIn(String user, String code) {
        // Calls the fake server's YLogin operation directly with password 123456, so no screen is
        // involved. The returned userId and token are then written together with the company code;
        // commit makes the write synchronous, so the next AppRun.start already reads it.
        com.alibaba.fastjson.JSONObject data = AppRun.server.answer(java.util.Map.of("op", "YLogin", "username", user,
                "passwd", "123456", "code", code)).getJSONObject("data");
        prefs().edit().putString("userId", data.getString("userId")).putString("token", data.getString("token"))
                .putString("code", code).commit();
    }

    private static android.content.SharedPreferences prefs() {
        // MyEntity.UserFile is the file the userPref checks above read the session from.
        return AppRun.context().getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
    }
}
