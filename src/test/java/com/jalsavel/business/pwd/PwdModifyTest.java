/*
 * Drives the password-change screen reached from the logged-in list's drawer: local checks on the
 * old password, the new password's length and its confirmation come first, then two server round
 * trips, one refused and one accepted, and finally a logout and re-login showing that the server
 * now wants the new password. All steps share one activity and its fields, so each step depends on
 * the text left in them by the steps before it.
 */
package com.jalsavel.business.pwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.property.jalsavel.PropertyJalsavelActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Change password from the drawer; the next login needs the new one. */
@RunWith(RobolectricTestRunner.class)
public class PwdModifyTest {

    @Rule
    public final AppRun.World world = new AppRun.World();

    @Test
    public void changePasswordChecksInputAndTheNextLoginNeedsTheNewOne() {
        // Logs in as staff with the first password; the result is the list whose drawer holds the
        // modify and logout buttons.
        Activity list = AppRun.login(AppRun.start(), "staff", "123456", "jalsavel");
        AppRun.click(list.findViewById(R.id.modifyBtn));
        Activity pwd = AppRun.next(list);
        TextView orig = pwd.findViewById(R.id.origPwd), fresh = pwd.findViewById(R.id.newPwd),
                confirm = pwd.findViewById(R.id.confirmPwd), err = pwd.findViewById(R.id.errTv);
        View ok = pwd.findViewById(R.id.confirmBtn);

        // The old password is checked against the saved one when the field loses focus.
        orig.requestFocus();
        orig.setText("654321");
        // The check runs when focus leaves the old-password field, so it is the focus change, not
        // setText, that brings up the error.
        fresh.requestFocus();
        assertEquals(View.VISIBLE, err.getVisibility());
        // The error line says the old password is incorrect.
        assertEquals("原密码不正确", err.getText().toString());
        orig.requestFocus();
        orig.setText("123456");
        fresh.requestFocus();
        // With the right old password the same focus change hides the error again.
        assertEquals(View.GONE, err.getVisibility());

        // With the new-password field still empty, the button only toasts a request to enter the
        // new password first.
        AppRun.click(ok);
        assertEquals("请先输入新密码", ShadowToast.getTextOfLatestToast());
        // Both bounds of the 6 to 16 character rule: 5 characters and 17 characters each give the
        // length toast.
        for (String bad : new String[]{"12345", "12345678901234567"}) {
            fresh.setText(bad);
            AppRun.click(ok);
            assertEquals("新密码要求6~16位字符", ShadowToast.getTextOfLatestToast());
        }
        fresh.setText("abcd123456");
        // The confirmation differs only in its last character; the mismatch goes to the error
        // line, not to a toast.
        confirm.setText("abcd12345");
        AppRun.click(ok);
        assertEquals("两次密码输入不一致", err.getText().toString());

        // The server refuses a wrong old password; the saved one stays. Only a digest (SHA-256) of it is saved.
        confirm.setText("abcd123456");
        // 000000 passes the local checks and reaches the server, which answers that the old
        // password is wrong.
        orig.setText("000000");
        AppRun.click(ok);
        AppRun.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The saved digest is the same as before the refused request.
        assertEquals("8d9caeac5a93e26669b2d5ad07f466b4917cbcd35cfb6ac113aeb16e17c32365", AppRun.userPref("Password"));

        orig.setText("123456");
        AppRun.click(ok);
        AppRun.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // After success the saved digest has changed to that of the new password.
        assertEquals("5fadea9a8590ea2e6570b53dd5b07ad14ef436c1c8b5537e9896eb2ff7e801d1", AppRun.userPref("Password"));
        // The screen does not close at once: it finishes about a second after the success toast.
        assertFalse(pwd.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(pwd.isFinishing());

        AppRun.click(list.findViewById(R.id.logoutBtn));
        Activity login = AppRun.next(list);
        TextView warn = login.findViewById(R.id.warnTv);
        ((TextView) login.findViewById(R.id.passwordEdit)).setText("123456");
        // The old password is now rejected with the wrong username-or-password warning, and the
        // same screen then accepts the new one and opens the property list.
        AppRun.click(login.findViewById(R.id.loginBtn));
        AppRun.waitFor(() -> warn.getText().toString().equals("用户名或密码错误"));
        assertTrue(AppRun.login(login, "staff", "abcd123456", "jalsavel") instanceof PropertyJalsavelActivity);
    }
}
