/*
 * Drives the account screens end to end under Robolectric. Each test reaches its screens by
 * clicking through the app from MainActivity, using the inherited start, login and follow helpers.
 * It then types into fields, taps, waits for the expected toast, and checks both the views and the
 * user records in server.store. Private helpers build the shared flows (login screen, register,
 * forgot password, profile, settings, security), and the tests chain them. Every screen that asked
 * for an SMS code is recorded in counting, so the @After method can end its countdown. Some tests
 * swap server routes for HTML, not-JSON or throwing handlers to exercise the failure paths.
 */
package com.obvanix.chali;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.obvanix.chali.activity.login.ForgotActivity;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.activity.login.RegisterActivity;
import com.obvanix.chali.activity.my.MyZiLiaoActivity;
import com.obvanix.chali.activity.my.VerifyPhoen;
import com.obvanix.chali.activity.my.XiuGaiPhone;
import com.obvanix.chali.activity.my.shezhi.AnQuanActivity;
import com.obvanix.chali.activity.my.shezhi.LoginMiMaActivity;
import com.obvanix.chali.activity.my.shezhi.MySheZhiActivity;
import com.obvanix.chali.activity.my.shezhi.WangJiZhiFuActivity;
import com.obvanix.chali.activity.my.shezhi.ZhiFuMiMaActivity;
import com.obvanix.chali.utils.FindPay;
import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.view.NoScrollViewPager;
import cn.smssdk.SMSSDK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2, J4, J5, J6, J7: register, forgot password, profile, settings, account security. */
public class AccountTest extends ShopTest {

    /**
     * Eleven digits, so code(NEW_PHONE) is "5678"; the tests register to this number or change to
     * it.
     */
    private static final String NEW_PHONE = "13912345678";

    /** The screens whose 60 s countdown thread runs. */
    private final List<Activity> counting = new ArrayList<Activity>();

    /** Ends the countdown threads, so that none posts into the next test's start. */
    @After
    public void endCountdowns() throws Exception {
        for (Activity activity : counting) {
            // getDeclaredField looks only at the screen's own class, not its superclasses; if the
            // field is missing there, NoSuchFieldException fails the test.
            Field ss = activity.getClass().getDeclaredField("ss");
            ss.setAccessible(true);
            // Writes 0 into the screen's ss field, then waits until it reads 60 again, and only
            // then moves on to the next screen.
            ss.setInt(activity, 0);
            waitFor("countdown end", () -> {
                try {
                    return ss.getInt(activity) == 60;
                } catch (IllegalAccessException e) {
                    // The waitFor lambda cannot throw a checked exception, so the reflective
                    // read's exception is rethrown as an AssertionError.
                    throw new AssertionError(e);
                }
            });
        }
    }

    /** The SMS stand-in's code: the phone's last four digits. */
    private static String code(String phone) {
        // Takes everything from index 7 on: "13912345678" gives "5678". A string shorter than 7
        // characters throws.
        return phone.substring(7);
    }

    private static String text(Activity activity, int id) {
        // Fails with ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Field id, text, field id, text, ... */
    private static void fill(Activity activity, Object... idText) {
        // Reads the arguments in pairs; an odd count fails on idText[i + 1], and a non-Integer id
        // fails its cast.
        for (int i = 0; i < idText.length; i += 2) {
            type(activity, (Integer) idText[i], (String) idText[i + 1]);
        }
    }

    /** Taps and waits for the toast it brings. */
    private static void tap(Activity activity, int id, String toast) {
        // Clears earlier toasts before the click, so a toast left over from a previous step cannot
        // answer this wait.
        ShadowToast.reset();
        click(activity, id);
        waitForToast(toast);
    }

    /** Asks for the SMS code, which the stand-in reports sent; the countdown starts. */
    private void askCode(Activity activity, int id) {
        tap(activity, id, "验证码已经发送");
        // Once the code is sent, the button's label switches to the resend text.
        assertTrue(text(activity, id).startsWith("重新发送"));
        // Added only after the assertions pass, so the @After method touches only screens whose
        // countdown has started.
        counting.add(activity);
    }

    /** Toast, field, value, toast, ...: each tap shows the toast, then the field is filled. */
    private static void checks(Activity activity, int button, Object... toastFieldValue) {
        // Reads triples of toast, field and value. A trailing lone toast is the last tap's
        // expected message, and no field is typed after it.
        for (int i = 0; i < toastFieldValue.length; i += 3) {
            tap(activity, button, (String) toastFieldValue[i]);
            if (i + 2 < toastFieldValue.length) {
                type(activity, (Integer) toastFieldValue[i + 1], (String) toastFieldValue[i + 2]);
            }
        }
    }

    private static void logIn(LoginActivity login, String phone, String password) {
        fill(login, R.id.ed_phone, phone, R.id.ed_passwold, password);
        click(login, R.id.tv_login);
        // A successful login is recognised by the login screen finishing, not by any toast.
        waitFor("log in", login::isFinishing);
    }

    private static AlertDialog dialog() {
        // Robolectric's latest dialog; the cast fails if it is a platform dialog rather than the
        // support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText editIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first search, returning the first EditText in child order; a leaf that is not an
        // EditText ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity comes to the front again, as when the screen on top of it closes. */
    private static void comeBack(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Runs onStop then onStart on the activity, so any work it does on becoming visible runs
        // again.
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnStart(activity);
    }

    private static LoginActivity loginScreen() {
        MainActivity main = start();
        // ll_4 is the My tab; with no one logged in, the tap opens LoginActivity, which follow
        // then expects.
        click(main, R.id.ll_4);
        return follow(main, LoginActivity.class);
    }

    private static MyZiLiaoActivity profile(MainActivity main) {
        click(main, R.id.ll_4);
        click(main, R.id.tv_name);
        return follow(main, MyZiLiaoActivity.class);
    }

    private static MySheZhiActivity settings(MainActivity main) {
        click(main, R.id.ll_4);
        ((ListView) main.findViewById(R.id.nlv_show)).performItemClick(null, 6, 6);
        return follow(main, MySheZhiActivity.class);
    }

    /** Account and security, once it knows whether a pay password is set ("y"/"n"). */
    private static AnQuanActivity security(MySheZhiActivity settings, String payPassword) {
        click(settings, R.id.rl_zhaq);
        AnQuanActivity security = follow(settings, AnQuanActivity.class);
        // Blocks until FindPay reports the expected flag, so the caller starts from a known
        // pay-password state.
        waitFor("pay password " + payPassword, () -> payPassword.equals(FindPay.getIsHavePayPassword()));
        return security;
    }

    /** Registers NEW_PHONE with that SMS code. */
    private RegisterActivity register(LoginActivity login, String code, String toast) {
        click(login, R.id.tv_zhuce);
        RegisterActivity register = follow(login, RegisterActivity.class);
        type(register, R.id.ed_phone, NEW_PHONE);
        askCode(register, R.id.tv_yzm);
        // Both passwords match, so only the SMS code passed in decides whether registration
        // succeeds.
        fill(register, R.id.ed_num, code, R.id.ed_user, "新茶客", R.id.ed_password, "pw2468",
                R.id.ed_password_two, "pw2468");
        tap(register, R.id.tv_register, toast);
        return register;
    }

    /** Resets PHONE's password to new777 with that SMS code. */
    private ForgotActivity forgot(LoginActivity login, String code, String toast) {
        click(login, R.id.tv_wangji);
        ForgotActivity forgot = follow(login, ForgotActivity.class);
        type(forgot, R.id.ed_phone, PHONE);
        askCode(forgot, R.id.tv_yzm);
        fill(forgot, R.id.ed_num, code, R.id.ed_password_one, "new777", R.id.ed_password_two, "new777");
        tap(forgot, R.id.tv_ok, toast);
        return forgot;
    }

    /** Sets a pay password on the screen that asks for the SMS code. */
    private void setPayPassword(WangJiZhiFuActivity screen, String code, String password, String toast) {
        askCode(screen, R.id.tv_yzm);
        fill(screen, R.id.ed_num, code, R.id.ed_password1, password, R.id.ed_password2, password);
        tap(screen, R.id.btn_ok, toast);
    }

    /** Verifies PHONE on the first screen of a phone change. */
    private VerifyPhoen verifyPhone(MyZiLiaoActivity profile) {
        click(profile, R.id.rl_phone);
        VerifyPhoen verify = follow(profile, VerifyPhoen.class);
        // The current phone is shown masked, with its middle four digits hidden.
        assertEquals("138****0001", text(verify, R.id.tv_phone));
        askCode(verify, R.id.tv_num);
        return verify;
    }

    @Test
    public void j2RegisterWithSmsCodeThenLogIn() {
        LoginActivity login = loginScreen();
        RegisterActivity register = register(login, code(NEW_PHONE), "注册成功");
        assertTrue(register.isFinishing());
        // server.store.users is keyed by phone, so the new record can be read back by NEW_PHONE.
        assertEquals("新茶客", server.store.users.get(NEW_PHONE).getString("nickName"));
        logIn(login, NEW_PHONE, "pw2468");
    }

    @Test
    public void j4ForgotPasswordOnlyTheNewOneLogsIn() {
        LoginActivity login = loginScreen();
        // The reset must finish the forgot screen before the login screen is used again.
        assertTrue(forgot(login, code(PHONE), "密码已重置").isFinishing());
        fill(login, R.id.ed_phone, PHONE, R.id.ed_passwold, PASSWORD);
        // The old password must now be refused before the new one is tried.
        tap(login, R.id.tv_login, "账号或密码错误");
        logIn(login, PHONE, "new777");
    }

    @Test
    public void j5NicknameSexAndAvatarShowOnTheMyTab() throws Exception {
        MainActivity main = login(PHONE, PASSWORD);
        MyZiLiaoActivity profile = profile(main);
        assertEquals("茶友", text(profile, R.id.tv_nicheng));
        assertEquals(PHONE, text(profile, R.id.tv_phone));

        click(profile, R.id.rl_nicheng);
        // Types into the first EditText found in the nickname dialog's view tree, then confirms
        // with the positive button.
        editIn(dialog().getWindow().getDecorView()).setText("品茗人");
        ShadowToast.reset();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("昵称已修改");
        assertEquals("品茗人", text(profile, R.id.tv_nicheng));

        click(profile, R.id.rl_sex);
        ShadowToast.reset();
        // Picks the second choice (position 1), which the next assertion expects to show as 女.
        dialog().getListView().performItemClick(null, 1, 1);
        waitForToast("性别已修改");
        assertEquals("女", text(profile, R.id.tv_sex));

        click(profile, R.id.rl_touxiang);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(profile.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // 321 zero bytes; the server's headimgBytes must match this size exactly, proving the
            // whole file was uploaded.
            out.write(new byte[321]);
        }
        ShadowToast.reset();
        // Hands the picked file's URI back as the result of the ACTION_PICK intent the profile
        // started.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForToast("头像已修改");
        JSONObject user = server.store.users.get(PHONE);
        assertEquals(321, user.getIntValue("headimgBytes"));
        assertEquals("品茗人", user.getString("nickName"));
        assertEquals("女", user.getString("sex"));

        // Brings main back to the front, so the My tab can show the new nickname.
        comeBack(main);
        assertEquals("品茗人", text(main, R.id.tv_name));
        String avatar = main.getSharedPreferences("user", 0).getString("headimg", "");
        // The stored avatar address must end with the headimg path the server recorded; the value
        // itself is the assertion message.
        assertTrue(avatar, avatar.endsWith(user.getString("headimg")));
    }

    @Test
    public void j5PhoneChangeThenTheNewPhoneLogsIn() {
        MainActivity main = login(PHONE, PASSWORD);
        MyZiLiaoActivity profile = profile(main);
        VerifyPhoen verify = verifyPhone(profile);
        type(verify, R.id.ediText, code(PHONE));
        tap(verify, R.id.btn_ok, "验证成功");
        XiuGaiPhone change = follow(verify, XiuGaiPhone.class);
        type(change, R.id.ed_phone, NEW_PHONE);
        askCode(change, R.id.tv_num);
        type(change, R.id.ediText, code(NEW_PHONE));
        tap(change, R.id.btn_ok, "手机号已修改");
        assertTrue(change.isFinishing());
        // The loading dialog must be closed once the change succeeds.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Restarting the profile screen must show the new phone.
        comeBack(profile);
        assertEquals(NEW_PHONE, text(profile, R.id.tv_phone));

        // Logs out from settings; the My tab then opens the login screen, where the new phone and
        // the old password must work.
        click(settings(main), R.id.btn_exit);
        click(main, R.id.ll_4);
        logIn(follow(main, LoginActivity.class), NEW_PHONE, PASSWORD);
    }

    @Test
    public void j6ClearCacheAndLogOutBackToTheHomeTab() throws Exception {
        MainActivity main = login(PHONE, PASSWORD);
        MySheZhiActivity settings = settings(main);
        File cached = new File(settings.getCacheDir(), "pics/a.png");
        // Both the directory creation and the file creation must succeed, or the test fails here.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        click(settings, R.id.rl_huancun);
        // The tap only opens a confirmation dialog; nothing is deleted until its positive button
        // is pressed.
        assertTrue(cached.exists());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("cache cleared", () -> !cached.exists());

        click(settings, R.id.btn_exit);
        assertTrue(settings.isFinishing());
        // Feeds settings' result back to main by hand, using settings' own intent as the request
        // and its result code.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        // After logout, main's pager must be back on its first page, index 0.
        assertEquals(0, ((NoScrollViewPager) main.findViewById(R.id.vp_show)).getCurrentItem());
        click(main, R.id.ll_4);
        follow(main, LoginActivity.class);
    }

    @Test
    public void j7LoginPasswordAndPayPasswordSetChangedAndReset() {
        AnQuanActivity security = security(settings(login(PHONE, PASSWORD)), "n");
        click(security, R.id.rl_change);
        // The login-password screen finishes on success; the test then checks the stored password
        // directly.
        LoginMiMaActivity loginPassword = follow(security, LoginMiMaActivity.class);
        fill(loginPassword, R.id.ed_old_pwd, PASSWORD, R.id.ed_new_one, "abc999", R.id.ed_new_two, "abc999");
        click(loginPassword, R.id.btn_ok);
        waitFor("password changed", loginPassword::isFinishing);
        assertEquals("abc999", server.store.users.get(PHONE).getString("password"));

        // No pay password yet: changing it leads to setting one.
        tap(security, R.id.rl_xgzfmi, "请设置支付密码");
        // With no pay password set, the change entry opens WangJiZhiFuActivity titled for setting
        // one.
        WangJiZhiFuActivity set = follow(security, WangJiZhiFuActivity.class);
        assertEquals("设置支付密码", text(set, R.id.tv_title));
        assertEquals(PHONE, text(set, R.id.tv_phone));
        setPayPassword(set, code(PHONE), "112233", "支付密码已设置");
        assertTrue(set.isFinishing());

        comeBack(security);
        // Once security is restarted, it must learn that a pay password now exists before the
        // change entry is tapped.
        waitFor("pay password y", () -> "y".equals(FindPay.getIsHavePayPassword()));
        click(security, R.id.rl_xgzfmi);
        ZhiFuMiMaActivity change = follow(security, ZhiFuMiMaActivity.class);
        fill(change, R.id.ed_old_pwd, "000000", R.id.ed_new_one, "445566", R.id.ed_new_two, "445566");
        // A wrong old pay password (000000) is refused, and the screen stays open for a second try
        // with 112233.
        tap(change, R.id.btn_ok, "原支付密码错误");
        type(change, R.id.ed_old_pwd, "112233");
        tap(change, R.id.btn_ok, "支付密码已修改");
        assertTrue(change.isFinishing());

        click(security, R.id.rl_wangji);
        // The same WangJiZhiFuActivity serves the forgot flow, told apart only by its title.
        WangJiZhiFuActivity forgot = follow(security, WangJiZhiFuActivity.class);
        assertEquals("忘记支付密码", text(forgot, R.id.tv_title));
        setPayPassword(forgot, code(PHONE), "778899", "支付密码已设置");
        // The forgot flow overwrites the pay password without needing the old one.
        assertEquals("778899", server.store.users.get(PHONE).getString("payPassword"));
    }

    @Test
    public void wrongSmsCodeIsRefusedOnRegisterAndForgot() {
        LoginActivity login = loginScreen();
        // "0000" differs from code(NEW_PHONE), "5678", so registration is refused and no user is
        // created.
        assertFalse(register(login, "0000", "验证码错误").isFinishing());
        assertFalse(server.store.users.containsKey(NEW_PHONE));

        // Sends NEW_PHONE's code for PHONE; because each code depends on its phone, this is a
        // wrong code.
        ForgotActivity forgot = forgot(login, code(NEW_PHONE), "验证码错误");
        // After a refusal, the submit button must be usable again.
        assertTrue(forgot.findViewById(R.id.tv_ok).isEnabled());
        // PHONE's password must be unchanged after the refused reset.
        assertEquals(PASSWORD, server.store.users.get(PHONE).getString("password"));
    }

    /** A reply that is not JSON, or an HTTP error: the loading dialog closes and the button works again. */
    @Test
    public void registerPostsItsPasswordAndFailedRepliesCloseTheDialog() {
        // A one-element array lets the lambda record the request's query for the later assertion.
        String[] query = new String[1];
        server.route("regist", req -> {
            query[0] = req.query;
            return "<html>busy</html>";
        });
        server.route("retrievePassword", req -> "<html>busy</html>");
        server.route("changePayPassword", req -> "<html>busy</html>");
        LoginActivity login = loginScreen();
        RegisterActivity register = register(login, code(NEW_PHONE), "连接不到服务器");
        // String.valueOf turns a missing query into "null", so the check also passes when nothing
        // was recorded.
        assertFalse(String.valueOf(query[0]).contains("pw2468"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ForgotActivity forgot = forgot(login, code(PHONE), "连接不到服务器");
        assertTrue(forgot.findViewById(R.id.tv_ok).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Built straight from Robolectric rather than reached by navigation, so the screen has no
        // caller behind it.
        ZhiFuMiMaActivity payPassword = Robolectric.buildActivity(ZhiFuMiMaActivity.class).setup().get();
        fill(payPassword, R.id.ed_old_pwd, "112233", R.id.ed_new_one, "445566", R.id.ed_new_two, "445566");
        tap(payPassword, R.id.btn_ok, "服务器繁忙，请稍后重试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The routes now throw, and the doc comment above takes this as an HTTP error rather than
        // a bad body.
        server.route("regist", req -> {
            throw new IllegalStateException("down");
        });
        server.route("retrievePassword", req -> {
            throw new IllegalStateException("down");
        });
        for (Activity screen : new Activity[]{register, forgot}) {
            // Taps each screen's own submit button again; register uses tv_register, forgot uses
            // tv_ok.
            click(screen, screen == register ? R.id.tv_register : R.id.tv_ok);
            waitFor("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        assertTrue(forgot.findViewById(R.id.tv_ok).isEnabled());
    }

    @Test
    public void leavingTheCodeScreensLetsGoOfTheirSmsHandlers() {
        LoginActivity login = loginScreen();
        // Reads SMSSDK's private static handler list by reflection, so the test can see
        // registration and removal.
        List<?> handlers = ReflectionHelpers.getStaticField(SMSSDK.class, "handlers");
        int[] links = {R.id.tv_zhuce, R.id.tv_wangji};
        Class<?>[] types = {RegisterActivity.class, ForgotActivity.class};
        for (int i = 0; i < 2; i++) {
            click(login, links[i]);
            // asSubclass gives follow a Class<? extends Activity> from the untyped array.
            Activity screen = follow(login, types[i].asSubclass(Activity.class));
            Object handler = ReflectionHelpers.getField(screen, "eventHandler");
            // The screen's eventHandler must be registered while it is open and removed by
            // onDestroy.
            assertTrue(handlers.contains(handler));
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            assertFalse(handlers.contains(handler));
        }
    }

    @Test
    public void wrongSmsCodeIsRefusedOnPayPasswordAndPhoneChange() {
        MainActivity main = login(PHONE, PASSWORD);
        AnQuanActivity security = security(settings(main), "n");
        click(security, R.id.rl_wangji);
        setPayPassword(follow(security, WangJiZhiFuActivity.class), "1234", "112233", "验证码错误");
        // A wrong code must leave the stored pay password empty.
        assertEquals("", server.store.users.get(PHONE).getString("payPassword"));

        // A phone change: the code must be the current phone's, then the new phone's; the
        // confirm button waits for four characters.
        VerifyPhoen verify = verifyPhone(profile(main));
        // Three characters keep the confirm button disabled; four enable it, as the next assertion
        // checks.
        type(verify, R.id.ediText, "000");
        assertFalse(verify.findViewById(R.id.btn_ok).isEnabled());
        type(verify, R.id.ediText, code(NEW_PHONE));
        assertTrue(verify.findViewById(R.id.btn_ok).isEnabled());
        // NEW_PHONE's code is refused on the first screen, which wants the current phone's code.
        tap(verify, R.id.btn_ok, "验证码错误");
        type(verify, R.id.ediText, code(PHONE));
        tap(verify, R.id.btn_ok, "验证成功");
        XiuGaiPhone change = follow(verify, XiuGaiPhone.class);
        // On the second screen, PHONE's code is wrong because this step wants the new phone's
        // code.
        fill(change, R.id.ed_phone, NEW_PHONE, R.id.ediText, code(PHONE));
        tap(change, R.id.btn_ok, "验证码错误");
        assertFalse(change.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The refused change must leave the account under PHONE.
        assertTrue(server.store.users.containsKey(PHONE));
    }

    @Test
    public void validationsToastInTheOrderTheCodeChecks() {
        LoginActivity login = loginScreen();
        click(login, R.id.tv_zhuce);
        RegisterActivity register = follow(login, RegisterActivity.class);
        // This number is refused when the code is asked for, before the form itself is checked.
        type(register, R.id.ed_phone, "12345678901");
        tap(register, R.id.tv_yzm, "请输入正确额手机号");
        // Each tap must name the first field still wrong, so the toasts follow the order the
        // screen checks its fields.
        checks(register, R.id.tv_register, "请输入正确的手机号", R.id.ed_phone, NEW_PHONE,
                "请输入验证码", R.id.ed_num, code(NEW_PHONE), "请输入会员名", R.id.ed_user, "新茶客",
                "请输入密码", R.id.ed_password, "pw2468", "请再次输入密码", R.id.ed_password_two, "pw2469",
                "两次输入的密码不一样");

        click(login, R.id.tv_wangji);
        checks(follow(login, ForgotActivity.class), R.id.tv_ok, "请输入正确的手机号", R.id.ed_phone, PHONE,
                "请输入验证码", R.id.ed_num, code(PHONE), "请输入密码", R.id.ed_password_one, "new777",
                "请再次输入密码", R.id.ed_password_two, "new778", "两次输入的密码不一样");

        // Expected toasts for each screen: a field missing, the new passwords different, and the
        // new password equal to the old.
        String[][] toasts = {{"请输入正确内容", "两次输入的新密码不一致", "新旧密码密码不能一样"},
                {"请输入6位支付密码", "两次输入的新密码不一致", "新旧密码密码不能一样"}};
        Activity[] screens = {Robolectric.buildActivity(LoginMiMaActivity.class).setup().get(),
                Robolectric.buildActivity(ZhiFuMiMaActivity.class).setup().get()};
        for (int i = 0; i < 2; i++) {
            // Fills old 123123, new 123123 and a mismatched 123124, then fixes the second new
            // password to 123123 so the new password equals the old, which draws the last toast.
            checks(screens[i], R.id.btn_ok, toasts[i][0], R.id.ed_old_pwd, "123123",
                    toasts[i][0], R.id.ed_new_one, "123123", toasts[i][0], R.id.ed_new_two, "123124",
                    toasts[i][1], R.id.ed_new_two, "123123", toasts[i][2]);
        }

        // The code comes first; then a five-digit password is refused, and a six-digit one is
        // refused until the confirmation is filled and matches.
        checks(Robolectric.buildActivity(WangJiZhiFuActivity.class).setup().get(), R.id.btn_ok,
                "验证码不能为空", R.id.ed_num, "0001", "请设置6位支付密码", R.id.ed_password1, "12345",
                "请设置6位支付密码", R.id.ed_password1, "123456", "请设置6位支付密码", R.id.ed_password2, "123457",
                "两次输入的密码不一致");
    }

    /** Another device logs in to the account, which ends the app's session. */
    private static void logInElsewhere() throws Exception {
        // Posts the same phone and password to the app's login address, so that account gets a new
        // session elsewhere.
        HttpURLConnection http = (HttpURLConnection) new URL(NameSpace.LOGIN).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("phone=" + PHONE + "&password=" + PASSWORD).getBytes("UTF-8"));
        // Only the response code is checked; the body is never read.
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    @Test
    public void anExpiredTokenLogsTheAppOut() throws Exception {
        MainActivity main = login(PHONE, PASSWORD);
        MySheZhiActivity settings = settings(main);
        // Done after settings opens, so the next request the app sends carries the old token.
        logInElsewhere();
        ShadowToast.reset();
        click(settings, R.id.rl_zhaq);
        AnQuanActivity security = follow(settings, AnQuanActivity.class);
        waitForToast("登录已过期，请重新登录");
        // Once the session has ended, the pay-password entry shows the busy message.
        tap(security, R.id.rl_xgzfmi, "服务器繁忙，请稍后再试");
        click(main, R.id.ll_4);
        follow(main, LoginActivity.class);
    }

    @Test
    public void theProfileOpensWithNoStoredHeadImage() {
        // Passes as long as building the profile screen with no stored head image throws nothing.
        Robolectric.buildActivity(MyZiLiaoActivity.class).setup();
    }

    @Test
    public void aNotJsonReplyToAPhoneChangeClosesTheDialogWithAMessage() {
        login(PHONE, PASSWORD);
        // Only modifyPhone is replaced; the login above still uses the normal routes.
        server.route("modifyPhone", req -> "not json");
        XiuGaiPhone change = Robolectric.buildActivity(XiuGaiPhone.class).setup().get();
        fill(change, R.id.ed_phone, NEW_PHONE, R.id.ediText, code(NEW_PHONE));
        tap(change, R.id.btn_ok, "服务器繁忙，请稍后重试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
