package com.obvanix.chali.activity.my;

import com.obvanix.chali.BaseActivity;

// SKELETON: compiles only; its issue gives it its behaviour.
public class MyZiLiaoActivity extends BaseActivity {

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
