/*
 * Robolectric tests for the password reset screen, driven through its views: type a phone, tap the
 * code button, confirm the SMS dialog, then enter a code and a new password. The first test enters
 * a code that cannot match SMSSDK's last code and expects the wrong-code toast with the password
 * unchanged. It then asks for a fresh code, and expects the activity to finish and the new
 * password to be stored. The second test expects the not-registered toast for a phone with no user
 * row. Replies are polled with waitFor before each assertion.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import cn.smssdk.SMSSDK;

import com.eltevio.seldefen.MainApplication;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import selnotia.seldefen.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ForgetPwdTest extends AccountTestBase {
    @Test
    public void theSmsCodeResetsThePasswordLoginChecks() throws Exception {
        Map<String, Object> u = user("13700000011", "erin11", "oldpass");
        ForgetPwdActivity a = start(ForgetPwdActivity.class, new Intent());
        type(a.getWindow().getDecorView(), R.id.phone, "13700000011");
        a.findViewById(R.id.yz_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.sms_ok_btn).performClick();
        // Picks a code that cannot equal the one just sent: if the last code is "0000" it types
        // "0001", otherwise "0000".
        type(a.getWindow().getDecorView(), R.id.yz_num, SMSSDK.getLastCode().equals("0000") ? "0001" : "0000");
        type(a.getWindow().getDecorView(), R.id.new_pwd, "newpass1");
        a.findViewById(R.id.next_btn).performClick();
        waitFor(() -> "验证码错误".equals(lastToast()));
        // A rejected code must leave the password the user row was created with.
        assertEquals("oldpass", u.get("pwd"));

        // a second code can be asked after the wrong one
        a.findViewById(R.id.yz_btn).performClick();
        // Comparing against d matters: the first dialog stays the latest until the second one
        // shows, so a plain non-null check could pass too early.
        waitFor(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(d, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.sms_ok_btn).performClick();
        type(a.getWindow().getDecorView(), R.id.yz_num, SMSSDK.getLastCode());
        a.findViewById(R.id.next_btn).performClick();
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals("密码修改成功", lastToast());
        assertEquals("newpass1", u.get("pwd"));
    }

    @Test
    public void anUnknownPhoneGetsNoCode() throws Exception {
        ForgetPwdActivity a = start(ForgetPwdActivity.class, new Intent());
        type(a.getWindow().getDecorView(), R.id.phone, "13700000012");
        a.findViewById(R.id.yz_btn).performClick();
        waitFor(() -> "该手机号码未注册".equals(lastToast()));
        assertEquals("该手机号码未注册", lastToast());
    }
}
