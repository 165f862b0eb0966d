package com.obvanix.chali;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obvanix.chali.activity.ShanPingActivity;
import com.obvanix.chali.activity.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.http.HttpTask;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its launcher against a fresh shop server stand-in, which the JVM's proxy
 * settings point every request at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    /** An account of the stand-in's seed data. */
    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "123456";

    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = new ShopServer().start(0).useAsProxy();
    }

    /** Lets the app's requests answer first: one left waiting would hold an xUtils thread for good. */
    @After
    public void stopServer() throws Exception {
        waitForRequests();
        server.stop();
    }

    /** Runs the main looper until the condition holds, for the app's HTTP callbacks. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no request of the app is in flight (xUtils' two pools idle) and its callbacks have run. */
    protected static void waitForRequests() {
        waitFor("the app's requests", () -> idle("CACHE_EXECUTOR") && idle("HTTP_EXECUTOR"));
    }

    private static boolean idle(String pool) {
        ThreadPoolExecutor executor = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(HttpTask.class, pool), "mThreadPoolExecutor");
        return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
    }

    /** Waits for a toast with that text. */
    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The launcher: the splash, then after its 2 s the main shell. */
    protected static MainActivity start() {
        ShanPingActivity splash = Robolectric.buildActivity(ShanPingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        MainActivity main = follow(splash, MainActivity.class);
        assertEquals(true, splash.isFinishing());
        return main;
    }

    /** Builds the activity that from started last, which must be of that class. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Logs in through the log in screen that the my tab opens; returns the shell. */
    protected static MainActivity login(String phone, String password) {
        MainActivity main = start();
        LoginActivity login = tryLogin(main, phone, password);
        waitFor("log in", login::isFinishing);
        return main;
    }

    /** Opens the log in screen from the my tab and taps 登录 with that phone and password. */
    protected static LoginActivity tryLogin(MainActivity main, String phone, String password) {
        click(main, R.id.ll_4);
        LoginActivity login = follow(main, LoginActivity.class);
        type(login, R.id.ed_phone, phone);
        type(login, R.id.ed_passwold, password);
        click(login, R.id.tv_login);
        return login;
    }
}
