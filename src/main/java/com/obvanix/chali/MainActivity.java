/*
 * Hosts a four-page pager that cannot be swiped, driven by a bottom bar of four tab layouts, each
 * with an icon and a label. A click on a tab first resets every icon to its normal drawable
 * through clear(), then change() highlights the clicked tab and moves the pager. Tabs 3 and 4 are
 * gated on login. The back key must be pressed twice within 2 seconds to finish the activity.
 */
package com.obvanix.chali;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.adapter.MainAdapter;
import com.obvanix.chali.fragment.main.HomeFragment;
import com.obvanix.chali.fragment.main.MessageFragment;
import com.obvanix.chali.fragment.main.MyFragment;
import com.obvanix.chali.fragment.main.ShoppingFragment;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tab containers; change() maps ll_1, ll_3 and ll_4 to pager pages 0, 2 and 3.
     */
    private LinearLayout ll_1;
    private LinearLayout ll_2;
    private LinearLayout ll_3;
    private LinearLayout ll_4;

    /**
     * Tab icons, switched between the normal drawables in clear() and the hover drawables in
     * change().
     */
    private ImageView iv_1;
    private ImageView iv_2;
    private ImageView iv_3;
    private ImageView iv_4;

    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;

    private NoScrollViewPager vp_show;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        ll_1 = (LinearLayout) findViewById(R.id.ll_1);
        ll_2 = (LinearLayout) findViewById(R.id.ll_2);
        ll_3 = (LinearLayout) findViewById(R.id.ll_3);
        ll_4 = (LinearLayout) findViewById(R.id.ll_4);
        iv_1 = (ImageView) findViewById(R.id.iv_1);
        iv_2 = (ImageView) findViewById(R.id.iv_2);
        iv_3 = (ImageView) findViewById(R.id.iv_3);
        iv_4 = (ImageView) findViewById(R.id.iv_4);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        vp_show = (NoScrollViewPager) findViewById(R.id.vp_show);
        // Selects tab 1 at startup, so the first icon starts highlighted and page 0 is requested.
        initSrart();
    }

    @Override
    protected void initData() {
        // The fragment list order (Home, Shopping, Message, My) fixes the page index for each tab:
        // the tab number minus one.
        vp_show.setAdapter(new MainAdapter(getSupportFragmentManager(), getFragment()));
    }

    @Override
    protected void initLister() {
        // ll_2 gets no listener here; instead, it is passed with iv_2 and the pager to
        // ShoppingFragment in getFragment().
        ll_1.setOnClickListener(this);
        ll_3.setOnClickListener(this);
        ll_4.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // clear() must come first so that at most the clicked tab ends up with a hover icon.
        clear();
        change(view.getId());
    }

    /**
     * Time of the last back press that showed the toast; starting at 0 means the first press
     * always shows it.
     */
    long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isDown = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500
            // gives 1500, which is not over 2000, so the activity finishes. A press at 12500 would
            // give 2500, so the toast shows again and the window restarts.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                //弹出提示
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Back key-down is consumed in both branches, while back key-up and all other keys go
            // to super.
            isDown = true;
        } else {
            isDown = super.onKeyDown(keyCode, event);
        }
        return isDown;
    }

    /**
     * Builds new fragment instances on each call; ShoppingFragment receives the tab-2 views and
     * the pager.
     */
    private List<Fragment> getFragment() {
        List<Fragment> list = new ArrayList<>();
        HomeFragment homeFragment = new HomeFragment();
        ShoppingFragment shoppingFragment = new ShoppingFragment(ll_2, iv_2, vp_show);
        MessageFragment messageFragment = new MessageFragment();
        MyFragment myFragment = new MyFragment();
        list.add(homeFragment);
        list.add(shoppingFragment);
        list.add(messageFragment);
        list.add(myFragment);
        return list;
    }

    public void clear() {
        iv_1.setImageResource(R.drawable.home);
        iv_2.setImageResource(R.drawable.cart);
        iv_3.setImageResource(R.drawable.xiaoxi);
        iv_4.setImageResource(R.drawable.my);
    }

    /**
     * Tabs 3 and 4 need StringUtils.isLoggedIn to be true; otherwise LoginActivity opens, the
     * pager stays put and every icon keeps the normal drawable set by clear().
     */
    private void change(int id) {
        // Login state is read once per click, before the switch.
        boolean loggedIn = StringUtils.isLoggedIn(MainActivity.this);
        // An id that matches no case leaves every icon in the normal state that clear() set, and
        // the page is unchanged.
        switch (id) {
            case R.id.ll_1:
                iv_1.setImageResource(R.drawable.homehover);
                vp_show.setCurrentItem(0);
                break;
            case R.id.ll_3:
                if (!loggedIn) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    iv_3.setImageResource(R.drawable.xiaoxihover);
                    vp_show.setCurrentItem(2);
                }
                break;
            case R.id.ll_4:
                if (!loggedIn) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    iv_4.setImageResource(R.drawable.myhover);
                    vp_show.setCurrentItem(3);
                }
                break;
        }
    }

    public void initSrart() {
        clear();
        change(R.id.ll_1);
    }

}
