/*
 * Shows the user's orders as five swipeable pages under five tab labels, with an underline bar
 * that slides beneath the active tab. initView finds the views and sizes the bar to one fifth of
 * the screen width. initData attaches the pager's fragments and opens the tab chosen by the "key"
 * intent extra. From then on, tab taps call change, which recolours the labels and moves the
 * pager; page swipes go through the page listener, which moves the bar and stores the current
 * index in positionId. onPageScrolled relies on positionId to know which slot the bar starts from.
 */
package com.obvanix.chali.activity.my;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.MainAdapter;
import com.obvanix.chali.fragment.dingdan.AllFragment;
import com.obvanix.chali.fragment.dingdan.DaiFaFragment;
import com.obvanix.chali.fragment.dingdan.DaiFuFragment;
import com.obvanix.chali.fragment.dingdan.DaiPingFragment;
import com.obvanix.chali.fragment.dingdan.DaiShouFragment;

import java.util.ArrayList;
import java.util.List;

public class MyDingDanActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout ll_xian;
    private ImageView iv_left,iv_right;
    private TextView tv_title,tv_1,tv_2,tv_3,tv_4,tv_5,tv_right;
    private View view_view;
    private ViewPager vp_ding_dan;
    /**
     * width is the screen width in pixels, saved by initTabLineWidth; positionId is the index (0
     * to 4) of the page last selected, the base slot for the underline's offset.
     */
    private int width,positionId;
    int key;
    @Override
    protected void setView() {
        setContentView(R.layout.activity_my_ding_dan);
        // A missing extra reads as 0, which opens the first tab.
        key = getIntent().getIntExtra("key",0);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView)findViewById(R.id.iv_left);
        iv_right = (ImageView)findViewById(R.id.iv_right);
        tv_right = (TextView)findViewById(R.id.tv_right);
        tv_title = (TextView)findViewById(R.id.tv_title);
        tv_title.setText("我的订单");
        tv_1 = (TextView)findViewById(R.id.tv_1);
        tv_2 = (TextView)findViewById(R.id.tv_2);
        tv_3 = (TextView)findViewById(R.id.tv_3);
        tv_4 = (TextView)findViewById(R.id.tv_4);
        tv_5 = (TextView)findViewById(R.id.tv_5);
        view_view = findViewById(R.id.view_view);
        ll_xian = (LinearLayout)findViewById(R.id.ll_xian);
        vp_ding_dan = (ViewPager)findViewById(R.id.vp_ding_dan);
        initTabLineWidth();
    }

    @Override
    protected void initData() {
        // Page order follows getFragment, so pager index i matches label tv_(i+1) in change and in
        // the page listener.
        vp_ding_dan.setAdapter(new MainAdapter(getSupportFragmentManager(),getFragment()));
        // positionId is written here as well as in onPageSelected, so the bar's first swipe is
        // measured from the tab that opened.
        if (key == 0) {
            change(R.id.tv_1);
            positionId = 0;
        } else {
            clear();
            switch (key) {
                case 1:
                    change(R.id.tv_2);
                    positionId = 1;
                    break;
                case 2:
                    change(R.id.tv_3);
                    positionId = 2;
                    break;
                case 3:
                    change(R.id.tv_4);
                    positionId = 3;
                    break;
                case 4:
                    positionId = 4;
                    change(R.id.tv_5);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        tv_4.setOnClickListener(this);
        tv_5.setOnClickListener(this);
        vp_ding_dan.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the underline by setting its left margin, worked out from the slot of
                // positionId plus or minus the fraction of the swipe done.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view_view.getLayoutParams();
                if (positionId == 0 && position == 0) {
                    // Swiping right from the current page: the bar starts at its own slot and
                    // moves right by positionOffset slots; with width 1080 (slot 216), positionId
                    // 0 and offset 0.5 give 108.
                    lp.leftMargin = (int) (positionOffset * (width * 1.0 / 5) + positionId * (width / 5));
                } else if(positionId == 1 && position == 0) {
                    // Swiping back to the previous page: position is one less than positionId, and
                    // the offset falls from 1 toward 0 as that page comes in, so the bar moves
                    // left from its own slot; with slot 216, positionId 1 and offset 0.25 give
                    // -0.75*216+216 = 54.
                    lp.leftMargin = (int) (-(1 - positionOffset) * (width * 1.0 / 5) + positionId * (width / 5));
                }else if (positionId == 1 && position == 1) {
                    // Same rule as the first branch for slot 1: offset 0.5 at width 1080 gives
                    // 108+216 = 324.
                    lp.leftMargin = (int) (positionOffset * (width * 1.0 / 5) + positionId * (width / 5));
                }else if(positionId == 2 && position == 1) {
                    lp.leftMargin = (int) (-(1 - positionOffset) * (width * 1.0 / 5) + positionId * (width / 5));
                }else if(positionId == 2 && position == 2) {
                    lp.leftMargin = (int) (positionOffset * (width * 1.0 / 5) + positionId * (width / 5));
                }else if (positionId == 3 && position == 2) {
                    lp.leftMargin = (int) (-(1 - positionOffset) * (width * 1.0 / 5) + positionId * (width / 5));
                }else if(positionId == 3 && position == 3) {
                    lp.leftMargin = (int) (positionOffset * (width * 1.0 / 5) + positionId * (width / 5));
                }else if (positionId == 4 && position == 3) {
                    lp.leftMargin = (int) (-(1 - positionOffset) * (width * 1.0 / 5) + positionId * (width / 5));
                }else if(positionId == 4 && position == 4) {
                    // On the last page nothing lies to the right, so offset stays at 0 and the bar
                    // sits at 4*216 = 864 for width 1080.
                    lp.leftMargin = (int) (positionOffset * (width * 1.0 / 5) + positionId * (width / 5));
                }
                view_view.setLayoutParams(lp);
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the label colours and positionId in step with pages reached by swiping.
                switch (position) {
                    case 0:
                        change(R.id.tv_1);
                        positionId = 0;
                        break;
                    case 1:
                        change(R.id.tv_2);
                        positionId = 1;
                        break;
                    case 2:
                        change(R.id.tv_3);
                        positionId = 2;
                        break;
                    case 3:
                        change(R.id.tv_4);
                        positionId = 3;
                        break;
                    case 4:
                        change(R.id.tv_5);
                        positionId = 4;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back arrow closes the screen; its id then goes on to change, which matches none of
        // its cases and so does nothing.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
        }
        change(v.getId());
    }
    /**
     * Builds the five pages in tab order: all orders, then the four status pages in the order of
     * tabs two to five.
     */
    private List<Fragment> getFragment() {
        List<Fragment> list = new ArrayList<>();
        AllFragment allFragment = new AllFragment();
        DaiFuFragment fuFragment = new DaiFuFragment();
        DaiFaFragment daiFaFragment = new DaiFaFragment();
        DaiShouFragment shouFragment = new DaiShouFragment();
        DaiPingFragment pingFragment = new DaiPingFragment();
        list.add(allFragment);
        list.add(fuFragment);
        list.add(daiFaFragment);
        list.add(shouFragment);
        list.add(pingFragment);
        return list;
    }
    /**
     * Resets every tab label to the grey colour so that change can then mark just one in red.
     */
    private void clear() {
        tv_1.setTextColor(ContextCompat.getColor(this,R.color.hui_black));
        tv_2.setTextColor(ContextCompat.getColor(this,R.color.hui_black));
        tv_3.setTextColor(ContextCompat.getColor(this,R.color.hui_black));
        tv_4.setTextColor(ContextCompat.getColor(this,R.color.hui_black));
        tv_5.setTextColor(ContextCompat.getColor(this,R.color.hui_black));
    }

    /**
     * Takes a view id, marks the matching label red and moves the pager to that index; ids of
     * other views fall through with no effect.
     */
    private void change(int i) {
        switch (i) {
            case R.id.tv_1:
                clear();
                tv_1.setTextColor(ContextCompat.getColor(this,R.color.red));
                vp_ding_dan.setCurrentItem(0);
                break;
            case R.id.tv_2:
                clear();
                tv_2.setTextColor(ContextCompat.getColor(this,R.color.red));
                vp_ding_dan.setCurrentItem(1);
                break;
            case R.id.tv_3:
                clear();
                tv_3.setTextColor(ContextCompat.getColor(this,R.color.red));
                vp_ding_dan.setCurrentItem(2);
                break;
            case R.id.tv_4:
                clear();
                tv_4.setTextColor(ContextCompat.getColor(this,R.color.red));
                vp_ding_dan.setCurrentItem(3);
                break;
            case R.id.tv_5:
                clear();
                tv_5.setTextColor(ContextCompat.getColor(this,R.color.red));
                vp_ding_dan.setCurrentItem(4);
                break;
        }
    }
    /**
     * Reads the screen width from the display metrics and sets the underline to one fifth of it,
     * one slot for each tab; the cast needs the underline's parent to be a LinearLayout.
     */
    private void initTabLineWidth() {
        DisplayMetrics dpMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dpMetrics);
        width = dpMetrics.widthPixels;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view_view.getLayoutParams();
        lp.width=width/5;
        view_view.setLayoutParams(lp);
    }

}
