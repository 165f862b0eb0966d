/*
 * Shows the withdrawal screen with its title set, hides the gone_ll section, and closes when the
 * left icon is tapped.
 */
package com.obvanix.chali.activity.my.wallet;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;

public class TiXian extends BaseActivity {
    private LinearLayout gone_ll;
    private ImageView iv_left;
    private TextView tv_title;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_ti_xian);
    }

    @Override
    protected void initView() {
        gone_ll = (LinearLayout) findViewById(R.id.gone_ll);
        // Hidden as soon as the layout is inflated, so that section never appears on this screen.
        gone_ll.setVisibility(View.GONE);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("提现");
    }

    /**
     * This screen loads no data.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
