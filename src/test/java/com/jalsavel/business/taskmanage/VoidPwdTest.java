/*
 * Robolectric tests void a password from PwdManageActivity's void list, either by handing a void
 * task to a person through FafangZuofeiActivity or directly on the lock through
 * ZhijieZuofeiActivity. voidScreen taps a row's button, keeps the intent started for a result and
 * opens the screen it names, so a test can later feed that screen's result code back to
 * PwdManageActivity with receiveResult. Lock passwords and clock come from SimDevices, records and
 * tasks from the server state, and tearDown stops the server after every test.
 */
package com.jalsavel.business.taskmanage;

import static com.jalsavel.business.AppRun.click;
import static com.jalsavel.business.taskmanage.LockScreens.pwdTask;
import static com.jalsavel.business.taskmanage.LockScreens.record;
import static com.jalsavel.business.taskmanage.LockScreens.row;
import static com.jalsavel.business.taskmanage.LockScreens.text;
import static com.jalsavel.business.taskmanage.LockScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import cn.jalsavel.lockprotocol.SimDevices;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.AppRun;
import com.jalsavel.business.R;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.fafangzuofei.FafangZuofeiActivity;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.zhijiezuofei.ZhijieZuofeiActivity;

import pms.PmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A password on the lock voided from PwdManageActivity's void list (tab tabZfmm). */
@RunWith(RobolectricTestRunner.class)
public class VoidPwdTest {
    static final String MAC = "C0:11:22:33:44:01";

    @After
    public void tearDown() {
        AppRun.server.stop();
    }

    /** Opens the void list with a password that is on the lock; returns the screen the row's button starts. */
    private static Activity voidScreen(Activity a, String pwd, int button, IntentForResult[] started) {
        click(a.findViewById(R.id.tabZfmm));
        click(row(a.findViewById(R.id.zuofeiList), "密码 : " + pwd).findViewById(button));
        // Passed out through the array because the test needs this intent later to deliver the
        // result to the same request.
        started[0] = shadowOf(a).getNextStartedActivityForResult();
        return AppRun.open(started[0].intent);
    }

    @Test
    public void handTheVoidTaskToAPersonAndReload() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        JSONObject done = pwdTask("333444", "周女士", true);
        IntentForResult[] started = {null};
        Activity f = voidScreen(a, "333444", R.id.btnRtrzf, started);
        assertTrue(f instanceof FafangZuofeiActivity);
        // The screen shows the password's end time with seconds.
        assertEquals("失效时间 :  2099-01-01 00:00:00", text(f, R.id.validEnd));
        click(f.findViewById(R.id.btnFafangZuofei));
        toast("请选择指派人员");
        LockScreens.pick(f.findViewById(R.id.zhipaiEt), "李维修");
        click(f.findViewById(R.id.btnFafangZuofei));
        toast("发放成功");
        assertTrue(f.isFinishing());
        // The void request's log under this tag never contains the login token.
        assertFalse(ShadowLog.getLogsForTag("delPwdTask").stream().anyMatch(l -> l.msg.contains(AppRun.userPref("token"))));
        // Delivers the person screen's result code back to the list.
        shadowOf(a).receiveResult(started[0].intent, shadowOf(f).getResultCode(), null);
        row(a.findViewById(R.id.zuofeiList), "状态：作废中");
        // The voided record points to its void record through voidTaskId; that record names the
        // assignee and has a task holding the password.
        JSONObject v = record(record(done.getString("taskId")).getString("voidTaskId"));
        assertEquals("李维修", v.getString("userName"));
        assertEquals("333444", AppRun.server.state.task(v.getString("taskId"))[0].getString("pwd"));
    }

    @Test
    public void voidDirectlyOnTheLock() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        // Puts the password on the simulated lock first, so its removal can be checked.
        SimDevices.lock(MAC).passwords.put("777888", "");
        JSONObject done = pwdTask("777888", "周女士", true);
        IntentForResult[] started = {null};
        Activity z = voidScreen(a, "777888", R.id.btnZjzf, started);
        assertTrue(z instanceof ZhijieZuofeiActivity);
        // a lock whose clock is behind refuses the void task's time window
        SimDevices.lock(MAC).clockOffset = -600_000;
        click(z.findViewById(R.id.btnZuofei));
        toast("不在指令有效期内");
        assertEquals("作废失败", text(z, R.id.zuofeiTv));
        // The refused void leaves the password on the lock.
        assertTrue(SimDevices.lock(MAC).passwords.containsKey("777888"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        SimDevices.lock(MAC).clockOffset = 0;
        click(z.findViewById(R.id.btnZuofei));
        toast("作废成功");
        assertFalse(SimDevices.lock(MAC).passwords.containsKey("777888"));
        // ZhijieZuofeiActivity finishes with result code 111, which is then fed back to the list.
        assertEquals(111, shadowOf(z).getResultCode());
        shadowOf(a).receiveResult(started[0].intent, 111, null);
        ListView list = a.findViewById(R.id.zuofeiList);
        // The list empties and the server record ends in invalid state.
        AppRun.waitFor(() -> LockScreens.rows(list) == 0);
        assertEquals("invalid", LockScreens.op("op", "YGetSendRecord", "number", "101", "opType", "SPWD")
                .getJSONObject("data").getJSONArray("taskList").getJSONObject(0).getString("status"));
    }

    @Test
    public void theVoidButtonWorksAgainAfterAFailedRequest() throws Exception {
        Activity a = LockScreens.open(R.id.btnPwdImg);
        SimDevices.lock(MAC).passwords.put("777888", "");
        pwdTask("777888", "周女士", true);
        Activity z = voidScreen(a, "777888", R.id.btnZjzf, new IntentForResult[1]);
        View button = z.findViewById(R.id.btnZuofei);
        // no network, then a refused task: each time the button comes back after the failure
        ConnectivityManager cm = (ConnectivityManager) z.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info to restore it after the offline attempt.
        NetworkInfo info = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(button);
        toast("不能访问网络了，请确保网络通畅");
        shadowOf(cm).setActiveNetworkInfo(info);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Keeps the normal YDelPwdTask answer, over the same state, for the final tap.
        PmsServer plain = new PmsServer(AppRun.server.state);
        AppRun.server.op("YDelPwdTask", p -> PmsServer.fail(500, "服务器繁忙"));
        click(button);
        toast("服务器繁忙");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AppRun.server.op("YDelPwdTask", plain::answer);
        click(button);
        toast("作废成功");
        // The third tap works again, and the password is gone from the lock.
        assertFalse(SimDevices.lock(MAC).passwords.containsKey("777888"));
    }
}
