/*
 * Drives the launcher flow through ShopTest's start helper and checks the shell while no one is
 * logged in. Page 0 stays current and the home icon is highlighted, while the second, third and my
 * tabs each start LoginActivity instead of turning the pager. A first back press only warns and a
 * second one finishes. The splash's fade is sampled at its end through a private field, and one
 * closeDialog after two loading dialogs must leave neither showing.
 */
package com.obvanix.chali;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.obvanix.chali.activity.ShanPingActivity;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.view.NoScrollViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the splash, the shell with its tabs, and leaving with two backs. */
public class StartTest extends ShopTest {

    /**
     * Robolectric's drawable shadow reports the resource id the image was created from, so a tab's
     * highlight can be compared with an R.drawable id.
     */
    private static int icon(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashOpensShellWithHomeSelectedAndGatesTabsWhileLoggedOut() {
        MainActivity main = start();
        NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.vp_show);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.homehover, icon(main, R.id.iv_1));

        // Each follow asserts that the next started intent is LoginActivity and takes it off the
        // queue, so every tab click is checked on its own.
        click(main, R.id.ll_4);
        follow(main, LoginActivity.class);
        click(main, R.id.ll_2);
        follow(main, LoginActivity.class);
        click(main, R.id.ll_3);
        follow(main, LoginActivity.class);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity main = start();
        // onKeyDown is called directly, with no clock advance between the two presses, so the
        // first only toasts and the second finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSplashFadesIn() {
        ShanPingActivity splash = Robolectric.buildActivity(ShanPingActivity.class).setup().get();
        // alphaAnimation is private and is read by reflection.
        Animation fade = ReflectionHelpers.getField(splash, "alphaAnimation");
        Transformation end = new Transformation();
        // With a start time of 0, asking for the transformation at its own duration samples the
        // final frame, so an alpha near 1 means the fade ends fully opaque.
        fade.setStartTime(0);
        fade.getTransformation(fade.getDuration(), end);
        assertEquals(1f, end.getAlpha(), 0.01f);
    }

    @Test
    public void aSecondLoadingDialogTakesThePlaceOfTheFirst() {
        MainActivity main = start();
        MyDialog.showDiaLog(main);
        Dialog first = ShadowDialog.getLatestDialog();
        MyDialog.showLoginDiaLog(main);
        // Neither dialog may still show after this single close, which holds only if showing the
        // login dialog dismissed or replaced the first one.
        MyDialog.closeDialog();
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
