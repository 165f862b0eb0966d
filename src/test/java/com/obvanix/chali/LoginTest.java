/*
 * Drives the login flow end to end through the helpers of ShopTest, against the local server held
 * in `server`. A good login must store the session (logged-in flag, phone and a non-empty token)
 * and let the bottom tabs switch the main pager. Blank fields and a wrong password must each be
 * refused with a toast, leaving no session. A login reply that is HTML instead of JSON must close
 * the progress dialog and re-enable the login button.
 */
package com.obvanix.chali;

import android.widget.ImageView;

import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.NoScrollViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: log in against the stand-in. */
public class LoginTest extends ShopTest {

    @Test
    public void loginSavesTheSessionAndOpensTheGatedTabs() {
        // The returned MainActivity is the one the session is read from, so the stored values are
        // checked against the same context the app uses.
        MainActivity main = login(PHONE, PASSWORD);
        assertTrue(StringUtils.isLoggedIn(main));
        assertEquals(PHONE, StringUtils.getPhone(main));
        assertFalse(StringUtils.getToken(main).isEmpty());

        // Tapping ll_4 moves the pager to page 3 and swaps iv_4 to the myhover drawable; this
        // shows that, once logged in, the tab opens directly.
        NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.vp_show);
        click(main, R.id.ll_4);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(R.drawable.myhover,
                shadowOf(((ImageView) main.findViewById(R.id.iv_4)).getDrawable()).getCreatedFromResId());
        click(main, R.id.ll_3);
        assertEquals(2, pager.getCurrentItem());
        click(main, R.id.ll_1);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        MainActivity main = start();
        click(main, R.id.ll_4);
        LoginActivity login = follow(main, LoginActivity.class);
        // The phone is checked before the password, so the empty-phone toast comes first; the
        // password check is reached only once the phone is filled in.
        type(login, R.id.ed_phone, "");
        click(login, R.id.tv_login);
        waitForToast("账号不能为空");
        type(login, R.id.ed_phone, PHONE);
        type(login, R.id.ed_passwold, "");
        click(login, R.id.tv_login);
        waitForToast("密码不能为空");

        // The password does not match the seed account's PASSWORD, so the screen must stay open
        // and no session may be saved.
        type(login, R.id.ed_passwold, "654321");
        click(login, R.id.tv_login);
        waitForToast("账号或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(StringUtils.isLoggedIn(login));
    }

    @Test
    public void theLogInTravelsOverTlsAlone() {
        // Sets the plain-HTTP proxy port to 1 for this run; the login below must still succeed
        // with it set.
        System.setProperty("http.proxyPort", "1");
        assertTrue(StringUtils.isLoggedIn(login(PHONE, PASSWORD)));
    }

    @Test
    public void aBrokenReplyClosesTheDialogAndFreesTheButton() {
        // The login route answers with HTML where JSON is expected, and the screen reports this
        // with the same toast it uses for an unreachable server.
        server.route("login", req -> "<html>busy</html>");
        LoginActivity login = tryLogin(start(), PHONE, PASSWORD);
        waitForToast("连接不到服务器");
        assertTrue(login.findViewById(R.id.tv_login).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
