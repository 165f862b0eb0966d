package com.obvanix.chali.activity.shopping;

import com.obvanix.chali.BaseActivity;

// SKELETON: compiles only; its issue gives it its behaviour.
public class PingJiaActivity extends BaseActivity {

    @Override
    protected void setView() {
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initLister() {
    }
}
