package com.obvanix.chali;

import android.view.KeyEvent;
import android.widget.ImageView;

import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.view.NoScrollViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the splash, the shell with its tabs, and leaving with two backs. */
public class StartTest extends ShopTest {

    private static int icon(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashOpensShellWithHomeSelectedAndGatesTabsWhileLoggedOut() {
        MainActivity main = start();
        NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.vp_show);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.homehover, icon(main, R.id.iv_1));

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
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
