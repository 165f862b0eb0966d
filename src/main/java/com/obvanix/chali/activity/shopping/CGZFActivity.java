/*
 * Shows a fixed page after checkout with two ways out. The order-list link opens MyDingDanActivity
 * with key 0 and then closes this screen. The back icon and the home link only close it.
 */
package com.obvanix.chali.activity.shopping;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.my.MyDingDanActivity;

/** The success page after an order is paid, or placed for cash on delivery. */
public class CGZFActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_left;
    private TextView tv_title, tv_ding_dan, tv_shou_ye;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_cgzf);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("支付成功");
        tv_ding_dan = (TextView) findViewById(R.id.tv_ding_dan);
        tv_shou_ye = (TextView) findViewById(R.id.tv_shou_ye);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_ding_dan.setOnClickListener(this);
        tv_shou_ye.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ding_dan) {
            startActivity(new Intent(this, MyDingDanActivity.class).putExtra("key", 0));
        }
        // finish runs for every click, including the order-list link after its start, so this page
        // never stays on the back stack.
        finish();
    }
}
